/*
 * Drives MaterialVectorListPlugin's sync button over vector-sync rows and checks the
 * notifications, the Milvus collection summary, the knowledge-base files the runner prints, and
 * the sync and log rows left in the store. run() builds one scenario with Milvus and web test
 * servers, three knowledge-base repos, one enabled sync config and six materials; the collection
 * name and the brand repo id vary per test, so config checks and failing steps can be triggered.
 * Each selection becomes one itemClick step, run in order within the same scenario.
 */
package kd.di.aiqia.formplugin.material;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.servicehelper.QueryServiceHelper;
import standin.HostRunner;

class MaterialVectorListPluginTest {

    /** Rows 1-3 (materials 1-3, pictures on 1 and 2), 7 (material 1, synced), 8 (material 5, not audited). */
    private static final String ROWS = """
            {"id": 1, "material": {"entity": "bd_material", "id": 1}, "brand": "Acme", "syncstatus": "0", "billstatus": "C", "pictureplane": "p"},
            {"id": 2, "material": {"entity": "bd_material", "id": 2}, "brand": "Zeta", "syncstatus": "0", "billstatus": "C", "pictureoverlook": "p"},
            {"id": 3, "material": {"entity": "bd_material", "id": 3}, "brand": "Kor", "syncstatus": "0", "billstatus": "C"},
            {"id": 7, "material": {"entity": "bd_material", "id": 1}, "brand": "Acme", "syncstatus": "1", "billstatus": "C"},
            {"id": 8, "material": {"entity": "bd_material", "id": 5}, "brand": "Acme", "syncstatus": "0", "billstatus": "A"}""";

    /**
     * repo1 is the gai_repo id set as the brand repo; gai_repo holds only ids 1 to 3, so 0 or 9
     * names a repo that does not exist.
     */
    private static List<String> run(String collection, int repo1, String rows, String... selections) {
        // Each selection is a JSON array of vector-sync row ids.
        String steps = List.of(selections).stream().map(s -> "{\"itemClick\": \"sync\", \"selected\": " + s + "}").collect(Collectors.joining(","));
        return HostRunner.run("""
                {"servers": ["milvus", "web"], "web": {"token": "t"}, "files": {"p": "image"},
                 "data": {"gai_repo": [{"id": 1}, {"id": 2}, {"id": 3}],
                  "aiqa_sync_config": [{"enable": "1", "ip": "127.0.0.1", "port": ${milvus.port}, "username": "u", "pwd": "p", "collection": "%s",
                   "serviceaddress": "${web.address}", "token": "t", "brandrag": {"entity": "gai_repo", "id": %d},
                   "brandnamerag": {"entity": "gai_repo", "id": 2}, "brandnamemodelrag": {"entity": "gai_repo", "id": 3}}],
                  "bd_material": [{"id": 1, "name": "Bolt", "modelnum": "M8"}, {"id": 2, "name": "Nut", "modelnum": "M8"}, {"id": 3, "name": "Washer"},
                   {"id": 4, "name": "Bolt", "modelnum": "M10"}, {"id": 5, "name": "Nut", "modelnum": "M8"}, {"id": 6, "name": "Bolt", "modelnum": "M8"}],
                  "aiqa_vector_sync": [%s]},
                 "steps": [{"open": "kd.di.aiqia.formplugin.material.MaterialVectorListPlugin", "form": "aiqa_vector_sync", "view": "list"}, %s]}"""
                .formatted(collection, repo1, rows, steps));
    }

    /**
     * Keeps only notification lines, stripped of indentation and joined with ';'.
     */
    private static String notes(List<String> out) {
        return out.stream().filter(l -> l.contains("notification")).map(String::strip).collect(Collectors.joining(";"));
    }

    /**
     * Lists the stored rows ordered by id, field values joined by ':' and rows by spaces; a null
     * value shows as the text "null", as in row 8's batch number.
     */
    private static String column(String entity, String fields) {
        return QueryServiceHelper.query(entity, fields, null, "id").stream()
                .map(r -> List.of(fields.split(",")).stream().map(r::getString).collect(Collectors.joining(":"))).collect(Collectors.joining(" "));
    }

    @Test
    void syncFillsTheKnowledgeBasesAndTheCollectionAndMarksTheMaterialsRows() {
        // [1, 7] includes the already synced row 7 and [1, 8] the unaudited row 8, so both are
        // refused with tips; only [1, 2, 3] is expected to sync.
        List<String> out = run("mats", 1, ROWS, "[1, 7]", "[1, 8]", "[1, 2, 3]");
        assertEquals("tip notification: 请勾选未同步的数据进行同步;tip notification: 请勾选已审核的数据进行同步;success notification: 知识库同步成功", notes(out));
        // Two collection rows are expected; of rows 1 to 3 only 1 and 2 have a picture.
        assertTrue(out.contains("milvus mats: 2 rows, index true"));
        // Expects every Milvus connection to be closed once the run ends.
        assertTrue(out.contains("milvus connections open: 0"));
        // Row 1's batch number serves as the batch expected on every synced row.
        String batch = QueryServiceHelper.query("aiqa_vector_sync", "batchno", null, "id").get(0).getString("batchno");
        // Row 7 was not in the successful selection but shares material 1 with row 1, so it is
        // expected to get the same status and batch; row 8 keeps status 0 and no batch.
        assertEquals(String.format("1:1:%1$s 2:1:%1$s 3:1:%1$s 7:1:%1$s 8:0:null", batch), column("aiqa_vector_sync", "id,syncstatus,batchno"));
        // Only the successful click is expected to write logs: three entries of three successes
        // and one of two, consistent with three rows per knowledge base and two collection rows.
        assertEquals("true:3:0 true:3:0 true:3:0 true:2:0", column("aiqa_vector_sync_log", "success,successcount,failcount"));
        // One printed file is expected per knowledge base.
        assertEquals(3, out.stream().filter(l -> l.startsWith("knowledge base ")).count());
    }

    @Test
    void incompleteOrMissingConfigIsRefused() {
        // A brand repo id of 0 and a scenario with no sync config at all are both expected to get
        // the same "configure the sync parameters correctly" tip.
        assertEquals("tip notification: 请正确配置同步参数", notes(run("mats", 0, ROWS, "[1]")));
        assertEquals("tip notification: 请正确配置同步参数", notes(HostRunner.run("""
                {"steps": [{"open": "kd.di.aiqia.formplugin.material.MaterialVectorListPlugin", "form": "aiqa_vector_sync", "view": "list"},
                 {"itemClick": "sync", "selected": [1]}]}""")));
    }

    @Test
    void eachKnowledgeBaseGetsItsOwnDeduplicatedLines() {
        String[] brands = {"Acme", "Zeta", "Kor", "Acme", "Acme", "Acme"};
        // Row i references material i; rows 1, 4, 5 and 6 share the brand Acme.
        String rows = IntStream.range(1, 7).mapToObj(i -> "{\"id\": %d, \"material\": {\"entity\": \"bd_material\", \"id\": %1$d}, \"brand\": \"%s\","
                .formatted(i, brands[i - 1]) + " \"syncstatus\": \"0\", \"billstatus\": \"C\"}").collect(Collectors.joining(","));
        List<String> out = run("mats", 1, rows, "[1, 2, 3, 4, 5, 6]");
        // "knowledge base " is 15 characters long, so charAt(15) is the single-digit base number;
        // each line after the first is one JSON object.
        String files = out.stream().filter(l -> l.startsWith("knowledge base ")).map(l -> l.charAt(15) + ": " + l.lines().skip(1)
                .map(JSON::parseObject).map(j -> j.getString("businessId") + " " + j.getString("chunk")).collect(Collectors.joining(","))).collect(Collectors.joining(";"));
        // Repeated chunks are expected once: base 1 keeps one Acme; base 2 drops rows 4 and 6,
        // both AcmeBolt like row 1; base 3 drops row 6 (AcmeBoltM8 like row 1) and row 3, whose
        // washer has no model. The businessId is not always the row id: row 5's AcmeNut is
        // expected as 4 in base 2.
        assertEquals("1: 1 Acme,2 Zeta,3 Kor;2: 1 AcmeBolt,2 ZetaNut,3 KorWasher,4 AcmeNut;3: 1 AcmeBoltM8,2 ZetaNutM8,4 AcmeBoltM10,5 AcmeNutM8", files);
    }

    /**
     * Case one names a brand repo that does not exist, so the brand step is expected to fail; case
     * two uses a collection name starting with a digit, expected to fail at the image
     * knowledge-base step.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "mats|9|tip notification: 品牌知识库同步失败|1:0 2:0 3:0|false:0 true:2 true:2 true:1",
        "9mats|1|tip notification: 图知识库同步失败|1:0 2:0 3:1|true:2 true:2 true:2 false:0"})
    void aFailedStepLeavesItsMaterialsUnsynced(String collection, int repo1, String notes, String statuses, String logs) {
        // Rows 1 and 3 are selected; only row 1 has a picture.
        assertEquals(notes, notes(run(collection, repo1, ROWS, "[1, 3]")));
        // Drops rows 7 and 8 so only rows 1 to 3 are compared. When the brand step fails, both
        // selected rows stay at 0; when the image step fails, only row 1, which has a picture,
        // stays at 0 and row 3 is expected synced.
        assertEquals(statuses, column("aiqa_vector_sync", "id,syncstatus").replaceAll(" [78]:\\d", ""));
        // Each step gets a log row, the failing one with success false and count 0; the others
        // count 2 per knowledge base and 1 for the collection's single picture row.
        assertEquals(logs, column("aiqa_vector_sync_log", "success,successcount"));
    }
}
