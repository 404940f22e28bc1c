/*
 * Handles a GPT action that writes the materials of one pre-quote bill back in a single batch
 * through MaterialService.updateBatchPreQuoteBill, keyed by the preQuoteId parameter.
 */
package kd.di.aiqia.formplugin.material;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.di.aiqia.business.material.MaterialService;
import kd.di.aiqia.common.utils.JsonUtils;

public class MaterialWriteBackPlugin implements IGPTAction {

    private static final Log logger = LogFactory.getLog(MaterialWriteBackPlugin.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        logger.info("MaterialWriteBackPlugin action plugin param: {}", JsonUtils.serializeObject(map));

        String preQuoteId = map.get("preQuoteId");
        MaterialService materialService = new MaterialService();
        // preQuoteId must parse as a long. errCode "0" is returned once this call finishes without
        // throwing; the action reports no other code.
        materialService.updateBatchPreQuoteBill(Long.valueOf(preQuoteId));
        return new HashMap<String, String>(16) {
            {
                put("errCode", "0");
            }
        };
    }
}
