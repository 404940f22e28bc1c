// Stand-in for the host platform (kd.bos API): URLs of the platform's pages.
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;

public class UrlService {

    public static String getAttachmentPreviewUrl(String path) {
        return RequestContext.get().getClientFullContextPath() + "attachment/preview.do?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }
}
