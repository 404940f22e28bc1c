package kd.di.aiqia.business.service;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.util.HttpClientUtils;

/**
 * Online search at the address in the system property aiqa.search.address.
 */
public class OnlineQueryService {

    /** The search results for the query as numbered text: title, then url and snippet indented; throws when the service can't be reached. */
    public static String prettify(String query) throws IOException {
        String url = System.getProperty("aiqa.search.address") + "/search?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
        JSONArray results = JSON.parseObject(HttpClientUtils.get(url)).getJSONArray("results");
        StringBuilder text = new StringBuilder();
        for (int i = 0; results != null && i < results.size(); i++) {
            JSONObject r = results.getJSONObject(i);
            text.append(i + 1).append(". ").append(r.getString("title")).append("\n   ").append(r.getString("url"))
                    .append("\n   ").append(r.getString("snippet")).append('\n');
        }
        return text.toString().strip();
    }
}
