/*
 * Answers a GPT action with the materials of one pre-quote bill as a JSON string. The caller
 * passes preQuoteId and an isDeal flag, and MaterialService loads the Material records. Each
 * record is copied into a MaterialOther whose id and qty become strings. The list is then
 * serialized into the "data" entry next to errCode "0".
 */
package kd.di.aiqia.formplugin.material;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.di.aiqia.business.material.MaterialService;
import kd.di.aiqia.common.entity.material.Material;
import kd.di.aiqia.common.entity.material.MaterialOther;
import kd.di.aiqia.common.utils.JsonUtils;

public class MaterialQueryPlugin implements IGPTAction {

    private static final Log logger = LogFactory.getLog(MaterialQueryPlugin.class);



    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        logger.info("MaterialQueryPlugin action plugin param: {}", JsonUtils.serializeObject(map));
        String preQuoteId = map.get("preQuoteId");
        String isDeal = map.get("isDeal");

        // errCode is "0" on every path of this method, including a missing preQuoteId; the two
        // outcomes differ only in whether data is null or holds the serialized list.
        Map<String, String> resultMap = new HashMap<String, String>(16) {
            {
                put("errCode", "0");
                put("data", null);
            }
        };

        // With no preQuoteId the service is never called and data stays null, so the caller gets
        // no list at all rather than an empty one.
        if (StringUtils.isEmpty(preQuoteId)) {
           resultMap.put("data",null );
            return resultMap;
        }

        MaterialService materialService = new MaterialService();
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
        // different isDeal value becomes false.
        List<Material> materialList = materialService.queryMaterialByPreId(Long.valueOf(preQuoteId), Boolean.parseBoolean(isDeal));

        // Starts as an empty list so that a null or empty query result still serializes as an
        // empty list rather than as null.
        List<MaterialOther> materialOthers = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(materialList)) {
            materialOthers = materialList.stream().map(x -> {
                MaterialOther materialOther = new MaterialOther();
                // MaterialOther carries id and qty as text, so those two are converted with
                // String.valueOf; the other fields are copied as they are.
                materialOther.setId(String.valueOf(x.getId()));
                materialOther.setUniCode(x.getUniCode());
                materialOther.setMaterialName(x.getMaterialName());
                materialOther.setBrand(x.getBrand());
                materialOther.setCategory(x.getCategory());
                materialOther.setSpecification(x.getSpecification());
                materialOther.setQty(String.valueOf(x.getQty()));
                return materialOther;
            }).collect(Collectors.toList());
        }

        String result = JsonUtils.serializeObject(materialOthers);
        resultMap.put("data", result);
        logger.info("MaterialQueryPlugin action plugin result: {}", JsonUtils.serializeObject(resultMap));
        return resultMap;
    }

}
