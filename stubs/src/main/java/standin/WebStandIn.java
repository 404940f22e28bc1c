// Stand-in: a small replacement for the outside web services (image embedding, WeChat token and jsapi ticket, online search), for local runs and tests.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WebStandIn {
    private static final int DIM = 1024;

    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private volatile String token;
    private volatile String appId;
    private volatile String secret;
    private volatile List<Map<String, String>> pages = List.of();

    private WebStandIn(HttpServer server) {
        this.server = server;
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static WebStandIn start(int port) {
        try {
            WebStandIn w = new WebStandIn(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
            w.server.start();
            return w;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public WebStandIn token(String token) {
        this.token = token;
        return this;
    }

    public WebStandIn wechat(String appId, String secret) {
        this.appId = appId;
        this.secret = secret;
        return this;
    }

    public WebStandIn searchPages(List<Map<String, String>> pages) {
        this.pages = new ArrayList<>(pages);
        return this;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            boolean get = ex.getRequestMethod().equals("GET");
            switch (path) {
                case "/image/embedding" -> {
                    if (ex.getRequestMethod().equals("POST")) {
                        embedding(ex, q.get("token"));
                    } else {
                        send(ex, 405, fail("use POST"));
                    }
                }
                case "/cgi-bin/token" -> send(ex, get ? 200 : 405, get ? wechatToken(q) : fail("use GET"));
                case "/cgi-bin/ticket/getticket" -> send(ex, get ? 200 : 405, get ? ticket(q) : fail("use GET"));
                case "/search" -> send(ex, get ? 200 : 405, get ? Map.of("results", search(q.getOrDefault("q", ""))) : fail("use GET"));
                default -> send(ex, 404, fail("not found: " + path));
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                String k = eq < 0 ? part : part.substring(0, eq);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", null);
        m.put("message", message);
        return m;
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = JSON.toJSONString(body, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void embedding(HttpExchange ex, String given) throws IOException {
        String expected = token;
        if (expected != null && !expected.equals(given)) {
            send(ex, 401, fail("invalid token"));
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String image;
        try {
            JSONObject json = JSON.parseObject(body);
            image = json == null ? null : json.getString("imageBase64");
        } catch (RuntimeException e) {
            send(ex, 400, fail("request body is not JSON"));
            return;
        }
        if (image == null || image.isBlank()) {
            send(ex, 400, fail("imageBase64 is required"));
            return;
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1).replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            send(ex, 400, fail("imageBase64 is not valid base64"));
            return;
        }
        if (bytes.length == 0) {
            send(ex, 400, fail("image is empty"));
            return;
        }
        send(ex, 200, Map.of("data", Map.of("vector", vector(bytes))));
    }

    private static float[] vector(byte[] image) {
        double[] v = new double[DIM];
        for (int i = 0; i < image.length; i++) {
            int u = (image[i] & 0xFF) + 1;
            v[i % DIM] += u;
            v[Math.floorMod(31 * i + 131 * u, DIM)] += 0.5 * u;
        }
        double norm = Math.sqrt(Arrays.stream(v).map(x -> x * x).sum());
        float[] out = new float[DIM];
        for (int i = 0; i < DIM; i++) {
            out[i] = (float) (v[i] / norm);
        }
        return out;
    }

    private String randomString() {
        byte[] b = new byte[48];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private Map<String, Object> wechatToken(Map<String, String> q) {
        String id = appId;
        if (!"client_credential".equals(q.get("grant_type"))) {
            return Map.of("errcode", 40002, "errmsg", "invalid grant_type");
        }
        // A wrong appid gets the same 40125 as a wrong secret here, whereas WeChat answers an
        // unknown appid with 40013.
        if (id == null || !id.equals(q.get("appid")) || !Objects.equals(secret, q.get("secret"))) {
            return Map.of("errcode", 40125, "errmsg", "invalid appsecret");
        }
        String t = randomString();
        accessTokens.add(t);
        // Tokens stay valid in this stub until it stops, despite the reported 7200 seconds; WeChat
        // tokens expire after that time.
        return Map.of("access_token", t, "expires_in", 7200);
    }

    private Map<String, Object> ticket(Map<String, String> q) {
        // The type parameter of the ticket request is ignored, so any type gets a ticket; WeChat
        // uses it to choose between jsapi and other ticket kinds.
        String t = q.get("access_token");
        if (t == null || !accessTokens.contains(t)) {
            return Map.of("errcode", 40001, "errmsg", "invalid credential");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errcode", 0);
        m.put("errmsg", "ok");
        m.put("ticket", randomString());
        m.put("expires_in", 7200);
        return m;
    }

    private List<Map<String, String>> search(String text) {
        List<String> terms = Arrays.stream(text.toLowerCase(Locale.ROOT).trim().split("\\s+")).filter(s -> !s.isEmpty()).distinct().toList();
        List<Map.Entry<Map<String, String>, Integer>> hits = new ArrayList<>();
        for (Map<String, String> page : pages) {
            String hay = (page.getOrDefault("title", "") + "\n" + page.getOrDefault("snippet", "")).toLowerCase(Locale.ROOT);
            int n = (int) terms.stream().filter(hay::contains).count();
            if (n > 0) {
                hits.add(Map.entry(page, n));
            }
        }
        return hits.stream().sorted(Map.Entry.<Map<String, String>, Integer>comparingByValue(Comparator.reverseOrder())).limit(5)
                .map(e -> {
                    Map<String, String> r = new LinkedHashMap<>();
                    for (String k : List.of("title", "url", "snippet")) {
                        r.put(k, e.getKey().getOrDefault(k, ""));
                    }
                    return r;
                }).toList();
    }
}
