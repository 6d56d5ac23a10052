/*
 * Stand-in for the platform's AlgoX collector: receives the rows a reduce function emits.
 */
package kd.bos.algox;

public interface Collector {

    void collect(RowX row);
}
