package kd.di.aiqia.formplugin;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import standin.HostRunner;

/** A HostRunner run of a scenario whose steps {"m": method, ...} post messages to the chat page's iframe. */
final class StepLines {
    final List<String> out;

    StepLines(String scenario) {
        out = HostRunner.run(scenario.replace("{\"m\":", "{\"postMessage\":\"qa_chat_iframe\",\"method\":"));
    }

    /** What step n (from 1) printed. */
    String step(int n) {
        StringBuilder b = new StringBuilder();
        int i = 0;
        for (String line : out) {
            i += line.startsWith("> ") ? 1 : 0;
            b.append(i == n && line.startsWith("  ") ? line + "\n" : "");
        }
        return b.toString();
    }

    /** The MessageResult that step n posted back to the page. */
    JSONObject result(int n) {
        String s = step(n);
        return JSON.parseObject(s.substring(s.indexOf("message: {") + 9, s.indexOf('\n', s.indexOf("message: {"))), Feature.OrderedField).getJSONObject("result");
    }
}
