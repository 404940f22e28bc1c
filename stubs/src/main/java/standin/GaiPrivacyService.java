// Stand-in for the host platform's AI cloud: the privacy agreement service, keeping which users agreed.
package standin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;

public final class GaiPrivacyService {

    private static final Set<Long> AGREED = new HashSet<>();

    private GaiPrivacyService() {
    }

    public static synchronized void clear() {
        AGREED.clear();
    }

    public static synchronized Boolean isUserAgree() {
        return AGREED.contains(RequestContext.get().getCurrUserId());
    }

    public static synchronized boolean signPrivacyAgreement(String policy, boolean agree) {
        if (agree) {
            AGREED.add(RequestContext.get().getCurrUserId());
        } else {
            AGREED.remove(RequestContext.get().getCurrUserId());
        }
        return true;
    }
}
