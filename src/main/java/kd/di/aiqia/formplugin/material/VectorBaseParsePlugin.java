/*
 * Passes a clarification request from a GPT action to MaterialService.parseVectorData and returns
 * the parsed rows as JSON. getMaterialPopBO copies entryId, preQuoteId, clarifyType,
 * clarifyContentType and outputList from the parameters into a MaterialPopBO. The service returns
 * a list of string maps, which is serialized into "data" next to errCode "0".
 */
package kd.di.aiqia.formplugin.material;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.di.aiqia.business.material.MaterialService;
import kd.di.aiqia.common.entity.material.MaterialPopBO;
import kd.di.aiqia.common.utils.JsonUtils;

public class VectorBaseParsePlugin implements IGPTAction {

    private static final Log log = LogFactory.getLog(VectorBaseParsePlugin.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        log.info("VectorBaseParsePlugin action plugin param: {}", JsonUtils.serializeObject(map));

        MaterialPopBO materialPopBO = getMaterialPopBO(map);
        MaterialService materialService = new MaterialService();
        List<Map<String, String>> maps = materialService.parseVectorData(materialPopBO);

        String result = JsonUtils.serializeObject(maps);
        log.info("VectorBaseParsePlugin action plugin result: {}", result);
        return new HashMap<String, String>(16) {
            {
                put("errCode", "0");
                put("data", result);
            }
        };
    }

    /**
     * A missing entryId or preQuoteId becomes 0, while a present but non-numeric one throws
     * NumberFormatException. The three text parameters are copied as given, null included.
     */
    private MaterialPopBO getMaterialPopBO(Map<String, String> map) {
        String entryId = map.get("entryId");
        String preQuoteId = map.get("preQuoteId");
        String clarifyType = map.get("clarifyType");
        String clarifyContentType = map.get("clarifyContentType");

        String outputList = map.get("outputList");
        // The double-brace form creates an anonymous subclass of MaterialPopBO and runs the
        // setters in its instance initializer. That initializer can read the local variables
        // because they are effectively final.
        return new MaterialPopBO() {
            {
                setEntryId(entryId == null ? 0L : Long.parseLong(entryId));
                setPrequoteId(preQuoteId == null ? 0L : Long.parseLong(preQuoteId));
                setClarifyType(clarifyType);
                setClarifyContentType(clarifyContentType);
                setOutputList(outputList);
            }
        };
    }


}
