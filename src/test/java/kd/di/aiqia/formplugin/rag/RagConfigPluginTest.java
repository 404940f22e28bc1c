/*
 * Opens RagConfigPlugin on a config bill connected to Milvus and web test servers and drives its
 * toolbar items, dialogs and operations, checking notifications, shown forms, operation results
 * and the knowledge-base files and collection the runner reports. run() fills the bill with
 * connection values plus per-test values and appends the steps. The collection is expected as
 * demo_acct1, the context's tenant and account ids joined by an underscore.
 */
package kd.di.aiqia.formplugin.rag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import standin.HostRunner;

class RagConfigPluginTest {

    private static List<String> run(String values, String steps) {
        return HostRunner.run("""
                {"context": {"tenantId": "demo", "accountId": "acct1"}, "servers": ["milvus", "web"], "web": {"token": "t"}, "files": {"p": "image"},
                 "data": {"gai_repo": [{"id": 1}, {"id": 2}, {"id": 3}], "bd_material": [{"id": 1, "name": "Bolt", "modelnum": "M8", "picturefield": "p"},
                   {"id": 2, "name": "Nut", "modelnum": "M8", "picturefield": "p"}, {"id": 3, "name": "Bolt", "modelnum": "M10"}],
                  "aiqa_goodsinfo": [{"material": {"entity": "bd_material", "id": 1}, "brand": "Acme"},
                   {"material": {"entity": "bd_material", "id": 2}, "brand": "Zeta"}, {"material": {"entity": "bd_material", "id": 3}, "brand": "Acme"}],
                  "bd_customer": [{"id": 7, "name": "张三丰"}], "aiqa_conversation": [{"id": 1, "customerid": {"entity": "bd_customer", "id": 7}}, {"id": 2}]},
                 "steps": [{"open": "kd.di.aiqia.formplugin.rag.RagConfigPlugin", "form": "aiqa_ragconfig", "view": "bill", "values": {"ip": "127.0.0.1",
                   "port": ${milvus.port}, "username": "u", "pwd": "p", "serviceaddress": "${web.address}", "token": "t", %s}}, %s]}"""
                .formatted(values, steps));
    }

    /**
     * Keeps notifications, form openings and operation results, in output order.
     */
    private static List<String> notes(List<String> out) {
        return out.stream().filter(l -> l.contains("notification") || l.contains("show form") || l.contains("operation")).map(String::strip).toList();
    }

    @Test
    void testCreateAndSyncWorkOnTheTenantAccountCollection() {
        // Starts disabled, so the first create is refused; after enabling, create succeeds, sync
        // opens the material picker, closing it with materials 1 to 3 syncs them, and the change
        // to port 1 makes the last connection test fail.
        List<String> out = run("\"enable\": \"0\"", """
                {"itemClick": "test"}, {"itemClick": "createcollection"}, {"change": "enable", "value": "1"}, {"itemClick": "createcollection"},
                {"itemClick": "synccollection"}, {"closed": "btn_ok", "selected": [1, 2, 3]}, {"change": "port", "value": 1}, {"itemClick": "test"}""");
        List<String> notes = notes(out);
        assertEquals(List.of("success notification: 连接成功，Milvus版本：v2.3.4", "error notification: 未启用状态的单据无法创建collection",
                "success notification: 创建成功！"), notes.subList(0, 3));
        // The picker is expected to offer audited materials only (status C), with multi-select and
        // btn_ok as callback.
        assertTrue(notes.get(3).contains("callback=btn_ok billFormId=bd_material lookUp=true multiSelect=true filter=status = C"));
        // Index 4 directly follows the picker, so the sync after closing it adds no notification,
        // form or operation line.
        assertTrue(notes.get(4).startsWith("error notification: 连接失败：DEADLINE_EXCEEDED"));
        // Materials 1 and 2 have pictures and 3 has none, so two rows are expected in the
        // collection.
        assertEquals("milvus demo_acct1: 2 rows, index true", out.get(out.size() - 2));
    }

    @Test
    void syncragReplacesEachKnowledgeBaseFile() {
        // Starts disabled with two of the three repos set; the first sync is refused for the
        // state, the second for the missing third repo.
        List<String> out = run("\"name_rag\": {\"entity\": \"gai_repo\", \"id\": 1}, \"name_brand_rag\": {\"entity\": \"gai_repo\", \"id\": 2}", """
                {"itemClick": "syncrag"}, {"change": "enable", "value": "1"}, {"itemClick": "syncrag"},
                {"change": "name_brand_model_rag", "value": {"entity": "gai_repo", "id": 3}}, {"itemClick": "syncrag"},
                {"closed": "syn_rag_btn_ok", "selected": [1, 2]}, {"closed": "syn_rag_btn_ok", "selected": [1, 2, 3]}""");
        List<String> notes = notes(out);
        assertEquals(List.of("error notification: 未启用状态的单据无法同步知识库", "error notification: 未配置知识库无法进行同步"), notes.subList(0, 2));
        assertTrue(notes.get(2).contains("callback=syn_rag_btn_ok"));
        // Both picker closes, with materials 1 and 2 and then 1 to 3, are expected to sync.
        assertEquals(List.of("success notification: 知识库同步成功", "success notification: 知识库同步成功"), notes.subList(3, 5));
        String files = out.stream().filter(l -> l.startsWith("knowledge base ")).map(l -> l.charAt(15) + ": " + l.lines().skip(1)
                .map(JSON::parseObject).map(j -> j.getString("chunk")).collect(Collectors.joining(","))).collect(Collectors.joining(";"));
        // Only the three-material sync shows, one file per base: base 1 holds names with the
        // repeated Bolt dropped, base 2 brand and name, keeping Acme Bolt twice for materials 1
        // and 3, base 3 adds the model.
        assertEquals("1: Bolt,Nut;2: Acme Bolt,Zeta Nut,Acme Bolt;3: Acme Bolt M8,Zeta Nut M8,Acme Bolt M10", files);
    }

    @Test
    void customerNamesAreStoredInPinyin() {
        run("\"enable\": \"1\"", "{\"itemClick\": \"synccustomername\"}");
        // Conversation 1 comes first by id; its customer's Chinese name is expected back as
        // lowercase pinyin without spaces.
        assertEquals("zhangsanfeng", QueryServiceHelper.query("aiqa_conversation", "customername", null, "id").get(0).getString("customername"));
    }

    @Test
    void enableIsCancelledWhenAnotherConfigIsEnabled() {
        // The enable on the first form is expected to succeed; on a second config form opened
        // afterwards it is refused because one is already enabled, and the operation is cancelled.
        List<String> out = run("\"enable\": \"1\"", """
                {"operate": "enable"}, {"open": "kd.di.aiqia.formplugin.rag.RagConfigPlugin", "form": "aiqa_ragconfig", "view": "bill"}, {"operate": "enable"}""");
        assertTrue(notes(out).get(0).startsWith("operation enable done"));
        assertEquals(List.of("error notification: 已经存在启用的RAG配置，无法启用！", "operation enable cancelled"), notes(out).subList(1, 3));
    }
}
