/*
 * Opens two test forms through HostRunner and checks the output lines by index: the callback
 * form's button click and two process F7 lookups, then the quote form's open alone.
 */
package kd.di.aiqia.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.HostRunner;

class TestFormsTest {

    @Test
    void callbackFormPrintsThePhoneAndFiltersTheProcessList() {
        // The current user 7 has phone 13800000007; user 8's row must not be the one printed.
        List<String> out = HostRunner.run("""
                {"context": {"userId": 7}, "data": {"bos_user_information": [{"id": 7, "phone": "13800000007"}, {"id": 8, "phone": "139"}]},
                 "steps": [{"open": "kd.di.aiqia.formplugin.TestAiCallbackPlugin", "form": "aiqa_test"},
                           {"click": "buttonap"}, {"f7": "process"}, {"f7": "process", "list": false}]}""");
        assertEquals("  print: 13800000007", out.get(2));
        // The first process F7 opens a list filtered to status A, B or C, with
        // SentenceShowListFormPlugin added.
        assertEquals("  f7 process: form=null caption=null showType=MainNewTabPage customParams={CustomListQFilter=status in [A, B, C]}"
                + " callback=null billFormId=null lookUp=false multiSelect=false filter=null"
                + " custPlugins=[kd.bos.ext.di.formplugin.SentenceShowListFormPlugin]", out.get(4));
        // With list false the F7 carries no custom params and no list details.
        assertEquals("  f7 process: form=null caption=null showType=MainNewTabPage customParams={} callback=null", out.get(6));
    }

    @Test
    void quoteFormOpens() {
        List<String> out = HostRunner.run("""
                {"steps": [{"open": "kd.di.aiqia.formplugin.TestQuotePlugin", "form": "aiqa_quote", "view": "bill"}]}""");
        // The open yields a single output line, so opening the quote bill prints nothing else.
        assertEquals(1, out.size());
    }
}
