// Stand-in for the platform's request context: one mutable context per JVM (tenant, user, org, trace id) that the host sets.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();

    private volatile String tenantCode = "";
    private volatile long currUserId;
    private volatile long orgId;
    private volatile String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return INSTANCE;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }
}
