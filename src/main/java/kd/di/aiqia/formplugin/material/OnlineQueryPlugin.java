/*
 * Builds a search text from brand, material name and specification, passes it to
 * OnlineQueryService.prettify and returns that service's text. A successful call returns errCode
 * "0", the result in "data" and the search text in "queryItem". Any exception from the service is
 * logged and turned into errCode "1" with null data.
 */
package kd.di.aiqia.formplugin.material;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Stream;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.di.aiqia.business.service.OnlineQueryService;
import kd.di.aiqia.common.utils.JsonUtils;

public class OnlineQueryPlugin implements IGPTAction {
    private static final Log logger = LogFactory.getLog(OnlineQueryPlugin.class);
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        logger.info("OnlineQueryPlugin action plugin param: {}", JsonUtils.serializeObject(map));
        String brand = map.get("brand");
        String materialName = map.get("materialName");
        String specification = map.get("specification");
        // The search text is brand, name and specification joined by single spaces in that order,
        // e.g. "Acme bolt M8"; a value that is not given is left out.
        StringJoiner queryItem = new StringJoiner(" ");
        // Only null values are left out; an empty string still takes a slot, so an empty brand
        // with "bolt" and "M8" gives " bolt M8".
        Stream.of(brand, materialName, specification).filter(Objects::nonNull).forEach(queryItem::add);
        String result;
        try {
            // If all three values are absent, the search text is empty and prettify is still
            // called with it.
            result = OnlineQueryService.prettify(queryItem.toString());
        } catch (Exception e) {
            logger.error("OnlineQueryPlugin query faild,errMessage :{}" + e.getMessage());
            return new HashMap<String, String>(16) {
                {
                    put("errCode", "1");
                    put("data", null);
                }
            };
        }

        logger.info("OnlineQueryPlugin action plugin result: {}", result);
        return new HashMap<String, String>(16) {
            {
                put("errCode", "0");
                put("data", result);
                // The success map also returns the exact text that was searched, next to the
                // service result.
                put("queryItem", queryItem.toString());
            }
        };
    }

}
