/*
 * Stand-in for the platform's algo cache hint (the in-process cache keeps entries for the run).
 */
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {

    private long timeout;
    private TimeUnit unit;

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeout = timeout;
        this.unit = unit;
    }

    @Override
    public String toString() {
        return "CacheHint(" + timeout + " " + unit + ")";
    }
}
