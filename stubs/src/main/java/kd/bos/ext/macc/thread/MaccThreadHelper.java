/*
 * Stand-in for the cost-accounting extension's thread helper: the task runs at once on the
 * calling thread under the given request context, which is put back afterwards.
 */
package kd.bos.ext.macc.thread;

import kd.bos.context.RequestContext;

public final class MaccThreadHelper {

    private MaccThreadHelper() {
    }

    public static void execute(Runnable task, MaccTaskType type, RequestContext ctx) {
        RequestContext caller = RequestContext.get();
        RequestContext.set(ctx);
        try {
            task.run();
        } finally {
            RequestContext.set(caller);
        }
    }
}
