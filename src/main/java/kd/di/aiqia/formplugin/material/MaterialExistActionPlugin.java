/*
 * GPT action that reports whether a material exists. It parses the materialId parameter as a Long,
 * asks MaterialService.isExist, and returns errCode "0" with data "true" or "false". A missing or
 * non-numeric materialId makes Long.valueOf throw NumberFormatException before any lookup.
 */
package kd.di.aiqia.formplugin.material;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.di.aiqia.business.material.MaterialService;
import kd.di.aiqia.common.utils.JsonUtils;

/**
 * 功能描述：物料是否存在
 *
 */
public class MaterialExistActionPlugin implements IGPTAction {

    private static final Log logger = LogFactory.getLog(MaterialExistActionPlugin.class);

    @Override
    public Map<String, String> invokeAction(String s, Map<String, String> map) {
        logger.info("MaterialExistActionPlugin action plugin param: {}", JsonUtils.serializeObject(map));
        String materialId = map.get("materialId");

        MaterialService materialService = new MaterialService();
        boolean exist = materialService.isExist(Long.valueOf(materialId));

        logger.info("MaterialExistActionPlugin action plugin result exist : {}", exist);

        // Double-brace initialisation creates an anonymous HashMap subclass that captures the
        // exist value.
        return new HashMap<String, String>(16) {
            {
                put("errCode", "0");
                put("data", String.valueOf(exist));
            }
        };

    }


}
