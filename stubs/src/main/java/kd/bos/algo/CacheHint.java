/*
 * Stand-in for the platform's algo cache hint. The in-process cache keeps its entries for the
 * run, so the timeout is not needed.
 */
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {

    public void setTimeout(long timeout, TimeUnit unit) {
    }
}
