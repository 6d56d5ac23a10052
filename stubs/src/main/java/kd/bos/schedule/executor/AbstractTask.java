/* Stand-in for the platform's scheduled-task base class. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    public MessageHandler getMessageHandle() {
        return null;
    }

    /** Whether the scheduler may run the task again after a failure. */
    public boolean isSupportReSchedule() {
        return false;
    }
}
