/*
 * Removes entry 212 from pre-quote 21 through UpdatePreQuotePlugin and checks the message pushed
 * to the conversation's page, the renumbered entries and the stored messages; a second call, for a
 * pre-quote that does not exist, is expected to return null.
 */
package kd.di.aiqia.formplugin.material;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.HostRunner;

class UpdatePreQuotePluginTest {

    @Test
    void removesTheEntryRenumbersAndTellsTheConversation() {
        List<String> out = HostRunner.run("""
            {"data":{"aiqa_prequote":[{"id":21,"entryentity":[{"id":211,"seq":1},{"id":212,"seq":2},{"id":213,"seq":3}]}],
              "aiqa_conversation":[{"id":11,"pageid":"pg9"}]},
             "steps":[{"gpt":"kd.di.aiqia.formplugin.material.UpdatePreQuotePlugin","params":{"prequoteId":"21","entryId":"212","conversationId":"11"}},
              {"gpt":"kd.di.aiqia.formplugin.material.UpdatePreQuotePlugin","params":{"prequoteId":"99","entryId":"1","conversationId":"11"}}]}""");
        // Indexes 1 and 2 belong to the first call: a push to conversation 11's page pg9 carrying
        // a "material not found" message, then errCode 0.
        assertTrue(out.get(1).startsWith("  push to page pg9: [{\"conversationId\":\"11\"") && out.get(1).contains("抱歉，当前系统中未查询到您需要的物料"));
        assertEquals("  result: {\"errCode\":\"0\"}", out.get(2));
        // Entry 212 is gone and 213 moves from seq 3 to seq 2.
        assertEquals("[211/1, 213/2]", BusinessDataServiceHelper.loadSingle(21, "aiqa_prequote").getDynamicObjectCollection("entryentity")
            .stream().map(e -> e.get("id") + "/" + e.get("seq")).toList().toString());
        // Exactly one message row is expected for conversation 11.
        assertEquals(1, QueryServiceHelper.query("aiqa_message", "role", new QFilter("conversationid", "=", 11).toArray()).size());
        // Index 4 is the result of the call for pre-quote 99.
        assertEquals("  result: null", out.get(4));
    }
}
