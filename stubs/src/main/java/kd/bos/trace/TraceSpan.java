/* Stand-in for the platform's trace span: records its name and duration in the log when closed. */
package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {

    private static final Log LOG = LogFactory.getLog(TraceSpan.class);

    private final String name;
    private final String type;
    private final long start = System.currentTimeMillis();

    TraceSpan(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public void close() {
        LOG.debug("span {} ({}) {} ms", name, type, System.currentTimeMillis() - start);
    }
}
