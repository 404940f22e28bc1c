/*
 * Applies attribute changes from a GPT action to one material entry of a pre-quote bill. The
 * attribute text, such as "brand:Acme;category:bolt", is turned into a map by parse. Only a
 * non-empty map is passed, with preQuoteId and entryId, to
 * MaterialService.updateMaterialAttribute. errCode "0" is returned whether or not anything was
 * updated.
 */
package kd.di.aiqia.formplugin.material;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.di.aiqia.business.material.MaterialService;
import kd.di.aiqia.common.utils.JsonUtils;

public class MaterialUpdateActionPlugin implements IGPTAction {

    private static final Log logger = LogFactory.getLog(MaterialUpdateActionPlugin.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        logger.info("MaterialActionPlugin action plugin param: {}", JsonUtils.serializeObject(map));

        Map<String, String> result = new HashMap<String, String>(16) {
            {
                put("errCode", "0");
            }
        };
        String preQuoteId = map.get("preQuoteId");
        String entryId = map.get("entryId");
        String attribute = map.get("attribute");

        Map<String, String> attributeMap = parse(attribute);
        // With no usable pair nothing is written and the two ids are never parsed, so they only
        // have to be valid numbers when there is something to update.
        if (attributeMap.size() == 0) {
            return result;
        }

        MaterialService materialService = new MaterialService();
        materialService.updateMaterialAttribute(Long.valueOf(preQuoteId), Long.valueOf(entryId), attributeMap);
        return result;
    }

    // Parses "key:value;key:value" into a map, skipping malformed pairs
    private Map<String, String> parse(String attribute) {
        Map<String, String> result = new HashMap<>();
        if (attribute == null || attribute.isEmpty()) {
            return result;
        }
        String[] pairs = attribute.split(";");

        for (String pair : pairs) {
            // Example: "brand: Acme ;qty;a:b:c;x:" gives {brand=Acme}, because "qty" has no colon,
            // "a:b:c" has three parts, and split drops the trailing empty part of "x:". A repeated
            // key keeps its last value.
            String[] keyValue = pair.split(":");
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();
                result.put(key, value);
            }
        }

        return result;
    }
}
