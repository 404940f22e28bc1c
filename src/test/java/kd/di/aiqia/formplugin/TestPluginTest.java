/*
 * Drives TestPlugin's toolbar buttons through StepLines, first on a form filled with customer,
 * material and text values, then on a reopened form with no values. It checks the daily price
 * rows, the printed separators, the conversation created for the customer with id
 * 2066779283825198080, and that no step reports an exception.
 */
package kd.di.aiqia.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class TestPluginTest {

    @Test
    void buttonsSavePricesAndChangeToTheFixedCustomer() {
        // Steps 2 to 5 click tbtest, tbtest1, tbtest3 and tbtest5; step 6 reopens the form without
        // values and step 7 clicks tbtest1 again.
        StepLines run = new StepLines("""
            {"context":{"userId":7},"data":{"bd_customer":[{"id":1,"name":"Acme"},{"id":2066779283825198080,"name":"Fixed Co"}]},
             "steps":[{"open":"kd.di.aiqia.formplugin.TestPlugin","form":"aiqa_test","values":{"conversationid":"1","first":"a","skuname":"b","modelnum":"c",
               "category":"d","materialid":{"entity":"bd_material","id":101},"customerid":{"entity":"bd_customer","id":1}}},
              {"click":"tbtest"},{"click":"tbtest1"},{"click":"tbtest3"},{"click":"tbtest5"},
              {"open":"kd.di.aiqia.formplugin.TestPlugin","form":"aiqa_test"},{"click":"tbtest1"}]}""");
        QFilter[] prices = new QFilter("customerid", "=", 1).and("materialid", "=", 101).toArray();
        // One of the clicks leaves 365 distinct bizdate values for customer 1 and material 101.
        assertEquals(365, QueryServiceHelper.query("aiqa_avgprice_cusmats", "bizdate", prices).stream().map(r -> r.getDate("bizdate")).distinct().count());
        assertEquals("  print: =====\n", run.step(3));
        // tbtest1 prints the same separator on the empty form as on the filled one.
        assertEquals("  print: =====\n", run.step(7));
        // Exactly one conversation must exist for that customer with creator 7.
        assertEquals(1, QueryServiceHelper.query("aiqa_conversation", "id", new QFilter("customerid", "=", 2066779283825198080L).and("creator", "=", 7).toArray()).size());
        assertFalse(String.join("\n", run.out).contains("exception"));
    }
}
