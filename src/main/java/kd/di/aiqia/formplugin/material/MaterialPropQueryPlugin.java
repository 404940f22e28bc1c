/*
 * GPT action that works out which material property to ask the user about and lists the choices.
 * invokeAction renames the incoming brand, materialName, specification and category parameters to
 * the keys that MaterialExtService.getSelectItems takes. dealData then turns the returned
 * selection into clarification entries, using getClarifyType to map the chosen property name to a
 * type code. The result holds the entries as JSON under data, the property name under dim and the
 * entry count under totalCount. When there is exactly one entry, its content is also returned
 * under oneClarifyContent.
 */
package kd.di.aiqia.formplugin.material;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.di.aiqia.business.material.MaterialExtService;
import kd.di.aiqia.common.entity.material.MaterialSelect;
import kd.di.aiqia.common.utils.CSRFUtils;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

public class MaterialPropQueryPlugin implements IGPTAction {

    private MaterialExtService materialExtService = new MaterialExtService();
    private static final Log logger = LogFactory.getLog(MaterialPropQueryPlugin.class);
    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> map) {

        Map<String, String> returnMap = new HashMap<>();

        // Incoming keys map to lookup keys: materialName becomes name and specification becomes
        // modelnum, while brand and category keep their names.
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("brand", map.get("brand"));
        paramMap.put("name", map.get("materialName"));
        paramMap.put("modelnum", map.get("specification"));
        paramMap.put("category", map.get("category"));


        logger.info("MaterialPropQueryPlugin.invokeAction paramMap={}", JsonUtils.serializeObject(paramMap));
        MaterialSelect selectItems = materialExtService.getSelectItems(paramMap);

        List<Map<String, String>> returnList = new ArrayList<>();
        // clarifyType 澄清问题类型（如品牌：2，型号：3，物料：4，名称：6，分类：7）
        String value = selectItems.getPropName().getValue();
        // dealData receives the original input map, not paramMap, so preQuoteId is read from the
        // caller's parameters.
        dealData(map, returnList, selectItems);

        logger.info("MaterialPropQueryPlugin.invokeAction returnList={}", JsonUtils.serializeObject(returnList));
        returnMap.put("data", JsonUtils.serializeObject(returnList));
        returnMap.put("dim", value);
        returnMap.put("totalCount", ConvertUtil.toString(returnList.size()));
        // With a single entry, its content is also returned on its own: the brand text, or the
        // material JSON for types 3 and 4.
        if (returnList.size() == 1) {
            returnMap.put("oneClarifyContent", ConvertUtil.toString(returnList.get(0).get("clarifyContent")));
        }
        return returnMap;
    }



    /**
     * For types "3" and "4", each row with a non-empty id becomes one entry whose content is JSON
     * with the material id, name, specification, brand and picture. For other types, each select
     * item with a non-empty brand becomes one entry whose content is that brand. Every entry also
     * carries preQuoteId, the type and content type "0".
     */
    private void dealData(Map<String, String> paramMap, List<Map<String, String>> returnList, MaterialSelect materialSelect) {
        String clarifyType = getClarifyType(materialSelect.getPropName().getValue());
        if ("4".equals(clarifyType) || "3".equals(clarifyType)) {

            for (Row row : materialSelect.getRowList()) {
                if (StringUtil.isEmpty(row.getString("id"))) {
                    continue;
                }
                Map<String, String> map = new HashMap<>();
                map.put("prequoteId", paramMap.get("preQuoteId"));
                map.put("clarifyType", clarifyType);
                map.put("clarifyContentType", "0");
                Map<String, Object> rowMap = new HashMap<>();

                // A failure while reading the row is only logged; the entry is still added,
                // holding whatever fields were filled before the failure.
                try {
                    logger.info("MaterialPropQueryPlugin.dealData id={}, name={}, modelnum={},brand={}"
                            , row.getString("id"), row.getString("name"), row.getString("modelnum"), row.getString("brand"));
                    rowMap.put("materialId", row.getString("id"));
                    rowMap.put("materialName", row.getString("name"));
                    rowMap.put("specification", row.getString("modelnum"));
                    rowMap.put("brand", row.getString("brand"));
                    // The stored picture path is resolved to a preview URL and passed through
                    // CSRFUtils.appendCsrfToken; an empty picture field gives an empty string.
                    if (!StringUtil.isEmpty(row.getString("picturefield"))) {
                        rowMap.put("picture", CSRFUtils.appendCsrfToken(UrlService.getAttachmentPreviewUrl(FileServiceExtFactory.getImageFileServiceExt().getRealPath(row.getString("picturefield")))));
                    } else {
                        rowMap.put("picture", "");
                    }
                } catch (Exception e) {
                    logger.error("MaterialPropQueryPlugin.dealData 提取物料信息出错 e={}", e.toString());
                }
                map.put("clarifyContent", JsonUtils.serializeObject(rowMap));
                returnList.add(map);

            }
        } else {
            for (MaterialSelect.SelectItem selectItem : materialSelect.getList()) {
                String brand = selectItem.getBrand();
                if (!StringUtil.isEmpty(brand)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("prequoteId", paramMap.get("preQuoteId"));
                    map.put("clarifyType", clarifyType);
                    map.put("clarifyContentType", "0");
                    map.put("clarifyContent", brand);
                    returnList.add(map);
                }
            }

        }
    }

    /**
     * The codes are name "6", brand "2", modelnum "3", id "4", category "7", and anything else
     * "2". A null type throws NullPointerException from the switch.
     */
    private String getClarifyType(String type){
        String clarifyType = "2";
        switch (type) {
            case "name":
                clarifyType = "6";
                break;
            case "brand":
                clarifyType = "2";
                break;
            case "modelnum":
                clarifyType = "3";
                break;
            case "id":
                clarifyType = "4";
                break;
            case "category":
                // With no break, this case falls into default, which only breaks, so the code
                // stays "7".
                clarifyType = "7";
            default:
                break;
        }
        return clarifyType;
    }
}
