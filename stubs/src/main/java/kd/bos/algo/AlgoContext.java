/*
 * Stand-in for the platform's algo context: the scope of a block of DataSet work (nothing to free
 * here, rows live on the heap).
 */
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
