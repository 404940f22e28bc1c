// Stand-in for the host platform (kd.bos API): who and where the current request is; the host runner
// sets it from the scenario.
package kd.bos.context;

/**
 * Holds one static context shared by every thread, which the host runner replaces through set;
 * fields stay null or zero until set.
 */
public class RequestContext {

    private static RequestContext current = new RequestContext();
    private long currUserId;
    private String tenantId;
    private String accountId;
    private String globalSessionId;
    private String clientFullContextPath;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
