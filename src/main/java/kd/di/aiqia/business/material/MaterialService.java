/*
 * Reads materials from bd_material and joins in brand and category from aiqa_goodsinfo in memory.
 * Here find turns text conditions into filters, rows runs the two queries and merges them, and
 * toMaterial or the paging code shape the result. It also works on the entries of aiqa_prequote
 * bills: listing them, writing single attributes, and filling them in bulk from their chosen
 * materials. Separately, it turns knowledge-base hits into de-duplicated clarification option
 * maps.
 */
package kd.di.aiqia.business.material;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.di.aiqia.common.assertion.Assert;
import kd.di.aiqia.common.entity.PageData;
import kd.di.aiqia.common.entity.material.Material;
import kd.di.aiqia.common.entity.material.MaterialPopBO;
import kd.di.aiqia.common.entity.prequote.EditMaterial;
import kd.di.aiqia.common.entity.rag.RagMaterial;
import kd.di.aiqia.common.utils.CSRFUtils;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

/** Materials (bd_material, brand and category from aiqa_goodsinfo) and the entries of pre-quotations. */
public class MaterialService {

    /**
     * This is the material entity name shared by the queries and by the reference loaded in
     * updateMaterialAttribute.
     */
    private static final String MATERIAL = "bd_material";
    /**
     * This is the entry collection of the pre-quotation bill used by every entry method.
     */
    private static final String ENTRY = "entryentity";

    /** Flat material rows (id, number, name, modelnum, picturefield, brand, category) passing the filters. */
    private DynamicObjectCollection rows(QFilter... filters) {
        // Material rows are sorted by number, so every list built from them, including the
        // in-memory pages, follows that order.
        DynamicObjectCollection rows = QueryServiceHelper.query(MATERIAL, "id,number,name,modelnum,picturefield", filters, "number");
        List<Long> ids = rows.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        Map<Long, DynamicObject> goods = new HashMap<>();
        // One query fetches the goods info of every loaded material, with the material id aliased
        // to "material". If two goods rows share a material, the later one in the result
        // overwrites the earlier.
        QueryServiceHelper.query("aiqa_goodsinfo", "material.id material,brand,category", new QFilter[]{new QFilter("material", "in", ids)})
                .forEach(g -> goods.put(g.getLong("material"), g));
        for (DynamicObject row : rows) {
            DynamicObject g = goods.get(row.getLong("id"));
            // Materials without goods info get null brand and category, not empty strings.
            row.set("brand", g == null ? null : g.getString("brand"));
            row.set("category", g == null ? null : g.getString("category"));
        }
        return rows;
    }

    /** The materials whose name, model, brand and category contain the texts; a blank text is no condition. */
    DynamicObjectCollection find(String name, String modelnum, String brand, String category) {
        List<QFilter> filters = new ArrayList<>();
        like(filters, "name", name);
        like(filters, "modelnum", modelnum);
        List<QFilter> goods = new ArrayList<>();
        like(goods, "brand", brand);
        like(goods, "category", category);
        if (!goods.isEmpty()) {
            // Brand and category live on goods info, so they first become a list of matching
            // material ids that filters the materials.
            filters.add(new QFilter("id", "in", QueryServiceHelper.query("aiqa_goodsinfo", "material.id material", goods.toArray(new QFilter[0]))
                    .stream().map(g -> g.getLong("material")).collect(Collectors.toList())));
        }
        // When every text is blank, no filter is added and the query covers all materials.
        return rows(filters.toArray(new QFilter[0]));
    }

    /**
     * The value is trimmed and wrapped in %, so " M8 " becomes "%M8%". Null or blank adds nothing.
     */
    private static void like(List<QFilter> filters, String field, String value) {
        if (StringUtil.isNotBlank(value)) {
            filters.add(new QFilter(field, "like", "%" + value.trim() + "%"));
        }
    }

    /**
     * Number maps to uniCode and modelnum to specification, and the picture path becomes a preview
     * URL.
     */
    static Material toMaterial(DynamicObject row) {
        Material material = new Material();
        material.setId(row.getLong("id"));
        material.setUniCode(row.getString("number"));
        material.setMaterialName(row.getString("name"));
        material.setSpecification(row.getString("modelnum"));
        material.setBrand(row.getString("brand"));
        material.setCategory(row.getString("category"));
        material.setUrl(previewUrl(row.getString("picturefield")));
        return material;
    }

    /** The preview URL of a stored picture, "" for none. */
    private static String previewUrl(String picture) {
        // The stored picture path is resolved through the image file service before the preview
        // URL is built.
        return StringUtil.isEmpty(picture) ? "" : UrlService.getAttachmentPreviewUrl(FileServiceExtFactory.getImageFileServiceExt().getRealPath(picture));
    }

    public List<Material> queryMaterials(List<Long> ids) {
        return rows(new QFilter("id", "in", ids)).stream().map(MaterialService::toMaterial).collect(Collectors.toList());
    }

    /** One page (pageIndex from 0) of the materials whose number, name or model contains the key. */
    public PageData<EditMaterial> queryMaterials(String key, int pageIndex, int pageSize) {
        String text = "%" + ConvertUtil.toString(key).trim() + "%";
        // A row matches if any one of number, name or model contains the key.
        QFilter filter = new QFilter("number", "like", text).or(new QFilter("name", "like", text)).or(new QFilter("modelnum", "like", text));
        DynamicObjectCollection rows = rows(filter);
        // Paging happens in memory after every match is loaded. With 25 matches and size 10, index
        // 2 gives rows 20 to 24, index 3 gives an empty page, and a negative index is treated as
        // 0.
        int from = Math.min(rows.size(), Math.max(0, pageIndex) * pageSize);
        List<EditMaterial> page = rows.subList(from, Math.min(rows.size(), from + pageSize)).stream().map(row -> {
            EditMaterial m = new EditMaterial();
            m.setMaterialId(row.getLong("id"));
            m.setNumber(row.getString("number"));
            m.setMaterialName(row.getString("name"));
            m.setSpecification(row.getString("modelnum"));
            m.setBrand(row.getString("brand"));
            m.setCategory(row.getString("category"));
            m.setPicture(CSRFUtils.appendCsrfToken(previewUrl(row.getString("picturefield"))));
            return m;
        }).collect(Collectors.toList());
        // The total is every match, and the page index is returned as the caller passed it, even
        // when negative.
        return new PageData<>(page, rows.size(), pageIndex, pageSize);
    }

    public List<Material> queryMaterialByParam(String name, String modelnum, String brand) {
        // Category is always passed as null, so only name, model and brand narrow the search.
        return find(name, modelnum, brand, null).stream().map(MaterialService::toMaterial).collect(Collectors.toList());
    }

    public boolean isExist(long id) {
        return QueryServiceHelper.exists(MATERIAL, new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * A missing bill fails here through Assert, while queryMaterialByPreId returns an empty list
     * for one.
     */
    private static DynamicObject preQuote(long preQuoteId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(preQuoteId, "aiqa_prequote");
        Assert.notNull(bill, "Pre-quotation not found: " + preQuoteId);
        return bill;
    }

    /**
     * The entries of a pre-quotation that are (or are not) dealt, each as a Material whose id is the entry id;
     * none for a pre-quotation that doesn't exist.
     */
    public List<Material> queryMaterialByPreId(long preQuoteId, boolean isDeal) {
        List<Material> list = new ArrayList<>();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(preQuoteId, "aiqa_prequote");
        for (DynamicObject entry : bill == null ? List.<DynamicObject>of() : bill.getDynamicObjectCollection(ENTRY)) {
            // Entries are kept whose dealt flag equals isDeal, so true lists dealt entries and
            // false lists the others.
            if (entry.getBoolean("isdeal") == isDeal) {
                Material material = new Material();
                // The entry id is used as the Material id, so a caller can pass it back as entryId
                // to updateMaterialAttribute.
                material.setId(entry.getLong("id"));
                // Only the number comes from the referenced material. Name, brand, category and
                // model are the entry's own copies, which updateBatchPreQuoteBill fills.
                material.setUniCode(entry.getString("material.number"));
                material.setMaterialName(entry.getString("materialname"));
                material.setBrand(entry.getString("brand"));
                material.setCategory(entry.getString("category"));
                material.setSpecification(entry.getString("specification"));
                material.setQty(entry.getBigDecimal("qty"));
                list.add(material);
            }
        }
        return list;
    }

    /**
     * Writes the attributes onto the entry, each key as the field of that name in lower case
     * (materialName gives materialname); the key material takes a bd_material id and sets the reference.
     */
    public void updateMaterialAttribute(long preQuoteId, long entryId, Map<String, String> attributes) {
        DynamicObject bill = preQuote(preQuoteId);
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            if (entry.getLong("id") == entryId) {
                // For example, {"materialName":"Bolt","material":"123"} sets materialname to
                // "Bolt" and material to the bd_material 123 it loads. If entryId matches no
                // entry, the bill is saved unchanged.
                attributes.forEach((k, v) -> entry.set(k.toLowerCase(), "material".equalsIgnoreCase(k) ? BusinessDataServiceHelper.loadSingle(v, MATERIAL) : v));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /** Copies each chosen material's name, model, brand and category into its entry and marks the entry dealt. */
    public void updateBatchPreQuoteBill(long preQuoteId) {
        DynamicObject bill = preQuote(preQuoteId);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        // All referenced materials are read in one query through rows, which also supplies their
        // brand and category.
        Map<Long, DynamicObject> materials = rows(new QFilter("id", "in", entries.stream().map(e -> e.getLong("material.id")).collect(Collectors.toList())))
                .stream().collect(Collectors.toMap(r -> r.getLong("id"), r -> r));
        for (DynamicObject entry : entries) {
            DynamicObject material = materials.get(entry.getLong("material.id"));
            // Entries whose material is unset or not found keep their fields and are not marked
            // dealt.
            if (material != null) {
                entry.set("materialname", material.getString("name"));
                entry.set("specification", material.getString("modelnum"));
                entry.set("brand", material.getString("brand"));
                entry.set("category", material.getString("category"));
                entry.set("isdeal", true);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * Knowledge-base hits (a JSON array of stored lines: RagNameData, or RagData titled by a RagMaterial) as
     * clarification options: a text title as it is, a material title as JSON, its picture with the CSRF token.
     */
    public List<Map<String, String>> parseVectorData(MaterialPopBO bo) {
        List<Map<String, String>> result = new ArrayList<>();
        // Blank output yields an empty list, not an error.
        if (StringUtil.isBlank(bo.getOutputList())) {
            return result;
        }
        // Each array element is turned back into text and parsed again as an object, so both
        // string and object elements are read.
        for (Object hit : JSON.parseArray(bo.getOutputList())) {
            Object title = JSON.parseObject(String.valueOf(hit)).get("title");
            String content = ConvertUtil.toString(title);
            // A title that is a JSON object is read as a RagMaterial. Any other title stays as its
            // text form.
            if (title instanceof JSONObject) {
                RagMaterial material = ((JSONObject) title).toJavaObject(RagMaterial.class);
                material.setPicture(CSRFUtils.appendCsrfToken(ConvertUtil.toString(material.getPicture())));
                content = JsonUtils.serializeObject(material);
            }
            Map<String, String> map = new HashMap<>();
            map.put("prequoteId", String.valueOf(bo.getPrequoteId()));
            // An entry id of 0 leaves the entryId key out of the map.
            if (bo.getEntryId() != 0) {
                map.put("entryId", String.valueOf(bo.getEntryId()));
            }
            map.put("clarifyType", bo.getClarifyType());
            map.put("clarifyContentType", bo.getClarifyContentType());
            map.put("clarifyContent", content);
            // Maps equal in every key and value are dropped, keeping the first occurrence and the
            // hit order.
            if (!result.contains(map)) {
                result.add(map);
            }
        }
        return result;
    }
}
