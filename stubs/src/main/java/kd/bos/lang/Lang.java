/* Stand-in for the platform's language enum; the current one is the request context's. */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
