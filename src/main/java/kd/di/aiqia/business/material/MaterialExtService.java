package kd.di.aiqia.business.material;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.di.aiqia.common.entity.material.MaterialSelect;
import kd.di.aiqia.common.entity.material.MaterialSelect.PropName;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

/**
 * Material look-ups for the GPT actions.
 */
public class MaterialExtService {

    private final MaterialService materialService = new MaterialService();

    /**
     * Finds the materials matching {brand, name, modelnum, category} and picks the first property on which
     * they have more than one distinct non-blank value (brand, then category, then name, then modelnum) with
     * those values as items; else id. The rows are the matching materials.
     */
    public MaterialSelect getSelectItems(Map<String, String> param) {
        DynamicObjectCollection rows = materialService.find(param.get("name"), param.get("modelnum"), param.get("brand"), param.get("category"));
        MaterialSelect select = new MaterialSelect();
        select.setPropName(PropName.ID);
        select.setRowList(rows.stream().map(r -> (Row) r::get).collect(Collectors.toList()));
        select.setList(new ArrayList<>());
        for (PropName prop : new PropName[]{PropName.BRAND, PropName.CATEGORY, PropName.NAME, PropName.MODELNUM}) {
            Set<String> values = rows.stream().map(r -> r.getString(prop.getValue())).filter(StringUtil::isNotBlank).collect(Collectors.toCollection(LinkedHashSet::new));
            if (values.size() > 1) {
                select.setPropName(prop);
                for (String value : values) {
                    MaterialSelect.SelectItem item = new MaterialSelect.SelectItem();
                    item.setBrand(value);
                    select.getList().add(item);
                }
                break;
            }
        }
        return select;
    }

    /** {errCode "0", data: the details of the materials matching materialName, specification, brand and category, as JSON}. */
    public Map<String, String> queryKnowledgeData(Map<String, String> map) {
        List<?> materials = materialService.find(map.get("materialName"), map.get("specification"), map.get("brand"), map.get("category"))
                .stream().map(MaterialService::toMaterial).collect(Collectors.toList());
        Map<String, String> result = new HashMap<>();
        result.put("errCode", "0");
        result.put("data", JsonUtils.serializeObject(materials));
        return result;
    }
}
