// Stand-in for the host platform (kd.bos API): the attachment file service, keeping files in memory by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * Keeps uploaded bytes in memory keyed by path; an upload to an existing path replaces it, and a
 * missing path reports size 0.
 */
public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            files.put(item.getPath(), in.readAllBytes());
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public long getFileSize(String path) {
        return path == null || !files.containsKey(path) ? 0L : files.get(path).length;
    }

    public boolean exists(String path) {
        return path != null && files.containsKey(path);
    }

    private InputStream getInputStream(String path) {
        if (!exists(path)) {
            throw new KDBizException("file not found: " + path);
        }
        return new ByteArrayInputStream(files.get(path));
    }

    public void download(String path, OutputStream out, String userAgent) {
        try {
            out.write(getInputStream(path).readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void clear() {
        files.clear();
    }
}
