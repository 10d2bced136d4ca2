// Stands in for the platform class kd.bos.context.RequestContext.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

/**
 * Who is working: current user, organisation, account and language of the run.
 * A thread sees the context set on it, else the run's shared one.
 */
public class RequestContext implements Cloneable {

    private static final RequestContext RUN = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    /**
     * These values stay fixed for the run here, while the platform fills them from the signed-in
     * session.
     */
    private String userId = "1";
    private String userName = "administrator";
    private long orgId = 100000L;
    private String accountId = "1";
    private Lang lang = Lang.zh_CN;
    private String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context == null ? RUN : context;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    /** A copy with its own trace id, to set on another thread or to change. */
    public RequestContext copy() {
        try {
            RequestContext copy = (RequestContext) super.clone();
            copy.traceId = UUID.randomUUID().toString().replace("-", "");
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getTraceId() {
        return traceId;
    }
}
