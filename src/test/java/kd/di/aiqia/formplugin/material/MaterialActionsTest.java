/*
 * Runs the material plugins in host-runner scenarios over one shared data set and checks either
 * their printed results or the rows they saved. GPT action plugins are called as gpt() steps
 * passed through run(), which wraps DATA and the steps into one scenario object; the vector form
 * plugin is driven with open, f7, change and operate steps instead. The runner prints results as
 * JSON whose data field is often a JSON string itself, so expected texts carry one or two levels
 * of escaped quotes. entries() reloads pre-quote 500 after a run, so assertions see what the
 * plugin stored.
 */
package kd.di.aiqia.formplugin.material;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.Test;
import standin.HostRunner;

public class MaterialActionsTest {

    /**
     * Only the body of a scenario object, without outer braces: run() adds them and appends the
     * steps array. Material 105 has no goods-info row, only 101 already has a vector-sync row,
     * entry 502 has no material and entry 503 is already dealt; the tests below rely on these
     * gaps.
     */
    public static final String DATA = """
        "context": {"sessionId": "tok"}, "data": {
          "bd_material": [{"id": 101, "number": "M-101", "name": "Hex bolt", "modelnum": "M8x40"},
            {"id": 102, "number": "M-102", "name": "Hex bolt", "modelnum": "M8x40"},
            {"id": 103, "number": "M-103", "name": "Hex bolt", "modelnum": "M10x50", "picturefield": "p/103.png"},
            {"id": 104, "number": "M-104", "name": "Hex nut", "modelnum": "M8"}, {"id": 105, "number": "M-105", "name": "Washer"}],
          "aiqa_goodsinfo": [{"id": 1, "material": {"entity": "bd_material", "id": 101}, "brand": "Acme", "category": "Bolts"},
            {"id": 2, "material": {"entity": "bd_material", "id": 102}, "brand": "BoltCo", "category": "Bolts"},
            {"id": 3, "material": {"entity": "bd_material", "id": 103}, "brand": "Acme", "category": "Bolts"},
            {"id": 4, "material": {"entity": "bd_material", "id": 104}, "brand": "Acme", "category": "Nuts"}],
          "aiqa_vector_sync": [{"id": 11, "material": {"entity": "bd_material", "id": 101}}],
          "aiqa_prequote": [{"id": 500, "entryentity": [
            {"id": 501, "materialname": "bolt", "qty": 10, "isdeal": false, "material": {"entity": "bd_material", "id": 101}},
            {"id": 502, "materialname": "nut", "qty": 5, "isdeal": false}, {"id": 503, "materialname": "Washer", "isdeal": true}]}]}
        """;

    /**
     * Joins the runner's output lines with newlines, so a test can search across all its steps in
     * one string.
     */
    private static String run(String steps) {
        return String.join("\n", HostRunner.run("{" + DATA + ", \"steps\": [" + steps + "]}"));
    }

    /**
     * Each step ends with a comma, so several calls can be concatenated straight into the steps
     * array.
     */
    private static String gpt(String plugin, String params) {
        return "{\"gpt\": \"kd.di.aiqia.formplugin.material." + plugin + "\", \"params\": {" + params + "}},";
    }

    /**
     * Reads from the store rather than through a runner step, so it must be called after run() to
     * see saved changes; index 0 is entry 501 and index 1 is entry 502.
     */
    private static DynamicObjectCollection entries() {
        return BusinessDataServiceHelper.loadSingle(500L, "aiqa_prequote").getDynamicObjectCollection("entryentity");
    }

    @Test
    void materialExists() {
        String out = run(gpt("MaterialExistActionPlugin", "\"materialId\": \"101\"") + gpt("MaterialExistActionPlugin", "\"materialId\": \"999\""));
        // The true result must be followed by a newline, so another output line comes after it;
        // material 999 is not in DATA and is expected to give "false".
        assertTrue(out.contains("result: {\"data\":\"true\",\"errCode\":\"0\"}\n") && out.contains("result: {\"data\":\"false\",\"errCode\":\"0\"}"), out);
    }

    @Test
    void queriesEntriesByDeal() {
        // Three calls: pre-quote 500 with isDeal false, a call without preQuoteId, and pre-quote
        // 999, which does not exist.
        String out = run(gpt("MaterialQueryPlugin", "\"preQuoteId\": \"500\", \"isDeal\": \"false\"") + gpt("MaterialQueryPlugin", "\"isDeal\": \"true\"")
                + gpt("MaterialQueryPlugin", "\"preQuoteId\": \"999\""));
        // Entry 501 is expected first, with its id as a string and its uniCode taken from material
        // 101's number M-101.
        assertTrue(out.contains("[{\\\"id\\\":\\\"501\\\",\\\"uniCode\\\":\\\"M-101\\\",\\\"materialName\\\":\\\"bolt\\\""), out);
        // Entry 502 is listed although it has no material; 503 is absent because its isdeal is
        // true.
        assertTrue(out.contains("\\\"id\\\":\\\"502\\\"") && !out.contains("503"), out);
        // Of the call without preQuoteId and the call for 999, one is expected to return null data
        // and the other an empty JSON array, both with errCode 0.
        assertTrue(out.contains("result: {\"data\":null,\"errCode\":\"0\"}") && out.contains("result: {\"data\":\"[]\",\"errCode\":\"0\"}"), out);
    }

    @Test
    void updatesAttributes() {
        // With an empty attribute on entry 503, the output must show no saved aiqa_prequote row.
        assertFalse(run(gpt("MaterialUpdateActionPlugin", "\"preQuoteId\": \"500\", \"entryId\": \"503\", \"attribute\": \"\"")).contains("aiqa_prequote:"));
        // The attribute is semicolon-separated key:value pairs; "qty: 6" with its space and the
        // material id 104 are expected to become qty 6 and the reference whose number is M-104.
        run(gpt("MaterialUpdateActionPlugin", "\"preQuoteId\": \"500\", \"entryId\": \"502\", \"attribute\": \"materialName:Hex nut;qty: 6;material:104\""));
        // Index 1 is entry 502, the one just updated.
        DynamicObject entry = entries().get(1);
        assertEquals("Hex nut|6|M-104", entry.get("materialname") + "|" + entry.get("qty") + "|" + entry.get("material.number"));
    }

    @Test
    void writesBackMatchedMaterials() {
        // Entry 501 references material 101, so it is expected to take name and specification from
        // bd_material, brand and category from goods-info row 1, and to be marked dealt.
        run(gpt("MaterialWriteBackPlugin", "\"preQuoteId\": \"500\""));
        DynamicObject e = entries().get(0);
        assertEquals("Hex bolt|M8x40|Acme|Bolts|true", String.join("|", e.getString("materialname"), e.getString("specification"),
                e.getString("brand"), e.getString("category"), e.getString("isdeal")));
        // Entry 502 has no material, so it is expected to keep its own name "nut" and stay
        // undealt.
        assertEquals("nut", entries().get(1).get("materialname"));
        assertFalse(entries().get(1).getBoolean("isdeal"));
    }

    @Test
    void parsesKnowledgeBaseHits() {
        // The first hit has a plain-string title, the second a title object with materialId 104
        // and a picture address.
        String out = run(gpt("VectorBaseParsePlugin", """
                "preQuoteId": "500", "clarifyType": "2", "clarifyContentType": "0", "outputList": [
                "{\\"businessId\\":1,\\"chunk\\":\\"Acme\\",\\"title\\":\\"Acme\\"}",
                "{\\"businessId\\":2,\\"chunk\\":\\"Acme Hex nut\\",\\"title\\":{\\"materialId\\":\\"104\\",\\"picture\\":\\"http://h/p\\"}}"]"""));
        // The plain-string hit is expected to become a clarify object echoing clarifyType,
        // clarifyContentType and the pre-quote id, with its chunk as clarifyContent.
        assertTrue(out.contains("{\\\"clarifyType\\\":\\\"2\\\",\\\"clarifyContent\\\":\\\"Acme\\\",\\\"clarifyContentType\\\":\\\"0\\\",\\\"prequoteId\\\":\\\"500\\\"}"), out);
        // The object title is expected inside a JSON string nested one level deeper, and its
        // picture address gains a kdcsrf_token parameter carrying the context's sessionId.
        assertTrue(out.contains("\\\\\\\"materialId\\\\\\\":\\\\\\\"104\\\\\\\"") && out.contains("http://h/p?kdcsrf_token=tok"), out);
    }

    @Test
    void clarifiesByBrandThenModelThenMaterial() {
        // Narrows in three calls. Without a brand, the "bolt" materials 101, 102 and 103 have
        // brands Acme, BoltCo and Acme, so brand choices are expected. With Acme and "bolt", 101
        // and 103 remain with models M8x40 and M10x50, two choices. With Acme and specification
        // M10, only 103 matches among Acme's 101, 103 and 104, so a single material is expected.
        String out = run(gpt("MaterialPropQueryPlugin", "\"preQuoteId\": \"5\", \"materialName\": \"bolt\"")
                + gpt("MaterialPropQueryPlugin", "\"brand\": \"Acme\", \"materialName\": \"bolt\"")
                + gpt("MaterialPropQueryPlugin", "\"brand\": \"Acme\", \"specification\": \"M10\""));
        assertTrue(out.contains("\\\"clarifyType\\\":\\\"2\\\",\\\"clarifyContent\\\":\\\"Acme\\\"") && out.contains("BoltCo\\\""), out);
        assertTrue(out.contains("\"dim\":\"modelnum\",\"totalCount\":\"2\""), out);
        // The single material carries name, specification, id, brand and a preview link whose
        // picture path is URL-encoded ('/' as %2F) with the session token appended.
        assertTrue(out.contains("\"dim\":\"id\",\"totalCount\":\"1\",\"oneClarifyContent\":\"{\\\"materialName\\\":\\\"Hex bolt\\\",\\\"specification\\\":\\\"M10x50\\\","
                + "\\\"materialId\\\":\\\"103\\\",\\\"brand\\\":\\\"Acme\\\",\\\"picture\\\":\\\"http://127.0.0.1:8080/ierp/attachment/preview.do?path=p%2F103.png&kdcsrf_token=tok\\\"}\""), out);
    }

    @Test
    void givesMaterialKnowledge() {
        // Of DATA's materials only Hex nut (104) has "nut" in its name; it is expected with brand
        // and category from goods info and a numeric id, unlike the string ids MaterialQueryPlugin
        // returns.
        String out = run(gpt("MaterialPropKnowQueryPlugin", "\"materialName\": \"nut\""));
        assertTrue(out.contains("[{\\\"id\\\":104,\\\"uniCode\\\":\\\"M-104\\\",\\\"materialName\\\":\\\"Hex nut\\\",\\\"brand\\\":\\\"Acme\\\",\\\"category\\\":\\\"Nuts\\\"")
                && !out.contains("Hex bolt"), out);
    }

    @Test
    void queriesOnline() {
        // Uses its own scenario with a web server whose address is substituted into the
        // aiqa.search.address property.
        String out = String.join("\n", HostRunner.run("""
                {"servers": ["web"], "properties": {"aiqa.search.address": "${web.address}"},
                 "web": {"pages": [{"title": "Acme bolt", "url": "https://a.example", "snippet": "M8 zinc"}, {"title": "Hose", "url": "u", "snippet": "s"}]},
                 "steps": [{"gpt": "kd.di.aiqia.formplugin.material.OnlineQueryPlugin", "params": {"brand": "Acme", "materialName": "bolt", "specification": "M8"}}]}"""));
        // The query item is brand, name and specification joined by spaces; the data holds only
        // the first page, numbered, with its link and snippet indented three spaces beneath the
        // title.
        assertTrue(out.contains("{\"queryItem\":\"Acme bolt M8\",\"data\":\"1. Acme bolt\\n   https://a.example\\n   M8 zinc\",\"errCode\":\"0\"}"), out);
        // Points the search address at port 1 on the local host before the next call, which runs
        // on DATA without a web server and is expected to fail with errCode 1 and null data.
        System.setProperty("aiqa.search.address", "http://127.0.0.1:1");
        assertTrue(run(gpt("OnlineQueryPlugin", "\"brand\": \"Acme\"")).contains("result: {\"data\":null,\"errCode\":\"1\"}"));
    }

    @Test
    void vectorFormFiltersAndFillsMaterial() {
        // The f7 step opens the material picker, the two changes pick material 104 and then 105,
        // and the save prints the stored row.
        String out = run("""
                {"open": "kd.di.aiqia.formplugin.material.MaterialVectorPlugin", "form": "aiqa_vector_sync", "view": "bill", "values": {"id": 12}},
                {"f7": "material"}, {"change": "material", "value": {"entity": "bd_material", "id": 104}},
                {"change": "material", "value": {"entity": "bd_material", "id": 105}}, {"operate": "save"}""");
        // Material 101 already has a vector-sync row, so the picker is expected to exclude it; 105
        // has no goods info, so the brand and category filled for 104 are expected to stay after
        // switching to 105.
        assertTrue(out.contains("filter=id not in [101]") && out.contains("aiqa_vector_sync: {\"id\":12,\"material\":105,\"brand\":\"Acme\",\"category\":\"Nuts\"}"), out);
    }
}
