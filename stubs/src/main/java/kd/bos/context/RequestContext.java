// Stand-in for the platform's request context: one mutable context per JVM (tenant, account, user, org, trace id, language) that the host sets.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();

    private volatile String tenantCode = "";
    private volatile String accountId = "";
    private volatile long currUserId;
    private volatile long orgId;
    private volatile String traceId = UUID.randomUUID().toString().replace("-", "");
    private volatile Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return INSTANCE;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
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

    public void setTraceId(String traceId) {
        this.traceId = traceId == null ? "" : traceId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
