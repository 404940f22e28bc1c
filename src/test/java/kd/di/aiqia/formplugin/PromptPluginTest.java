/*
 * Opens the prompt form, clicks its six toolbar items in order through StepLines, then checks the
 * printed output and the rows the clicks left in the data.
 */
package kd.di.aiqia.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class PromptPluginTest {

    /** Eleven approved "mbnb客户": baritemap1 loads page 1 (counted from 0) of 10, so it prints the eleventh id. */
    @Test
    void toolbarCallsTheCustomerAndMaterialServices() {
        // Builds ids 50 to 60, eleven customers that all share the same name and status C.
        String mbnb = IntStream.range(50, 61).mapToObj(i -> "{\"id\":" + i + ",\"name\":\"mbnb客户\",\"status\":\"C\"}").collect(Collectors.joining(","));
        StepLines run = new StepLines("""
            {"data":{"bd_customer":[MBNB],
              "bd_material":[{"id":2032703343650019328,"number":"A","name":"Valve","status":"C"},{"id":103,"number":"B","name":"lwf999888","modelnum":"lwf999888po","status":"C"}],
              "aiqa_goodsinfo":[{"id":1,"material":{"entity":"bd_material","id":103},"brand":"阿玛尼"}]},
             "steps":[{"open":"kd.di.aiqia.formplugin.PromptPlugin","form":"aiqa_prompt"},{"itemClick":"baritemap"},{"itemClick":"baritemap1"},
              {"itemClick":"baritemap2"},{"itemClick":"baritemap3"},{"itemClick":"baritemap4"},{"itemClick":"baritemap5"}]}""".replace("MBNB", mbnb));
        // "Sample Customer" is not in the seeded data, so a toolbar click must have created it
        // with this phone.
        assertTrue(QueryServiceHelper.exists("bd_customer", new QFilter("name", "=", "Sample Customer").and("bizpartner_phone", "=", "13800000000").toArray()));
        // Step 1 is the open and step 2 is baritemap, so step 3 is baritemap1.
        assertEquals("  print: 60\n", run.step(3));
        // Step 6 is baritemap4, whose printed robot message starts with the customer list,
        // including the created customer and its phone.
        assertTrue(run.step(6).matches("(?s)  print: \\{\"msg\":\\[\\{\"content\":\"Customers:\\\\nSample Customer, 13800000000, No. 1 .*\"role\":\"robot\".*"));
        // No output line of any step may mention an exception.
        assertFalse(String.join("\n", run.out).contains("exception"));
    }
}
