/*
 * Stand-in for the platform's request context: who runs the current thread's work (user,
 * account/tenant, trace id, language). One per thread; a thread without one gets a fresh one.
 */
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId = "0";
    /**
     * User name and account id are fixed values here, with no setter, unlike the platform's
     * context, which carries those of the signed-in user.
     */
    private final String userName = "";
    private final String accountId = "0";
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    /** A copy for another thread or task: same user and language, same trace id. */
    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.userId = userId;
        c.traceId = traceId;
        c.lang = lang;
        return c;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
