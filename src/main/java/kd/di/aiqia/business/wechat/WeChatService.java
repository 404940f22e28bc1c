/*
 * Builds the signed configuration a page needs for the WeChat JS-SDK by chaining two remote calls.
 * The app id and secret from system properties fetch an access token, and that token fetches the
 * jsapi ticket. The ticket is then hashed with a fresh nonce, the current time and the page url.
 * Every remote failure surfaces as a KDBizException thrown from get.
 */
package kd.di.aiqia.business.wechat;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.di.aiqia.common.utils.StringUtil;

/** WeChat JS-SDK configuration, with the jsapi ticket from the WeChat web API at "aiqa.wechat.address". */
public class WeChatService {

    /** appId, timestamp (seconds), nonceStr and signature: SHA-1 hex of "jsapi_ticket=..&noncestr=..&timestamp=..&url=..". */
    public HashMap<String, String> weChatJSSDKSignature(String url) {
        String address = System.getProperty("aiqa.wechat.address");
        String appId = System.getProperty("aiqa.wechat.appid");
        String token = get(address + "/cgi-bin/token?grant_type=client_credential&appid=" + encode(appId) + "&secret="
            + encode(System.getProperty("aiqa.wechat.secret")), "access_token");
        String ticket = get(address + "/cgi-bin/ticket/getticket?type=jsapi&access_token=" + encode(token), "ticket");
        // A UUID without its four hyphens, which leaves 32 hex characters.
        String nonceStr = UUID.randomUUID().toString().replace("-", "");
        // Whole seconds, so 12345 ms becomes "12".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        HashMap<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("timestamp", timestamp);
        map.put("nonceStr", nonceStr);
        // The pairs must keep this order and spelling; any change gives a different SHA-1 hex.
        map.put("signature", sha1("jsapi_ticket=" + ticket + "&noncestr=" + nonceStr + "&timestamp=" + timestamp + "&url=" + url));
        return map;
    }

    private static String get(String url, String key) {
        JSONObject json;
        try {
            json = JSON.parseObject(HttpClientUtils.get(url));
        } catch (IOException e) {
            throw new KDBizException("WeChat API unreachable: " + e.getMessage());
        }
        // A missing or empty field counts as an error, and the response's errmsg becomes the
        // exception message.
        if (StringUtil.isEmpty(json.getString(key))) {
            throw new KDBizException("WeChat API: " + json.getString("errmsg"));
        }
        return json.getString(key);
    }

    private static String encode(String value) {
        // String.valueOf turns a null property into the text "null" instead of throwing.
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    private static String sha1(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
