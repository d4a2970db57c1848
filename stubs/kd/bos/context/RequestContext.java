// Stand-in for the request context, so the scheduler can run outside the platform.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private Long currUserId;

    public static RequestContext get() { return getOrCreate(); }

    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            rc.tenantId = System.getProperty("tenant.id", "default");
            rc.accountId = System.getProperty("account.id", "default");
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) { CURRENT.set(rc); }

    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public Long getCurrUserId() { return currUserId; }
    public void setCurrUserId(Long currUserId) { this.currUserId = currUserId; }
}
