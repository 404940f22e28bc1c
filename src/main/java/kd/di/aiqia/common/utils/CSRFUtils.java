/*
 * Appends the current session's global session id as a kdcsrf_token query parameter, joining with
 * '&' when the URL already has a '?' and with '?' otherwise; null or empty URLs come back
 * unchanged.
 */
package kd.di.aiqia.common.utils;

import kd.bos.context.RequestContext;

/** Adds the session's CSRF token to URLs. */
public class CSRFUtils {

    public static String appendCsrfToken(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "kdcsrf_token=" + RequestContext.get().getGlobalSessionId();
    }
}
