// Stand-in for the host platform (kd.bos API): a cache of temporary files reached by URL, kept in memory.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;

public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String saveAsFullUrl(String name, byte[] bytes, int timeoutSeconds) {
        String url = RequestContext.get().getClientFullContextPath() + "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, bytes);
        return url;
    }

    public InputStream getInputStream(String url) {
        if (!files.containsKey(url)) {
            throw new KDBizException("temporary file not found: " + url);
        }
        return new ByteArrayInputStream(files.get(url));
    }
}
