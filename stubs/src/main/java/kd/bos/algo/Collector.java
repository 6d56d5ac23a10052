/*
 * Stand-in for the platform's algo collector: receives the rows a reduce function emits.
 */
package kd.bos.algo;

public interface Collector {

    void collect(Object[] row);
}
