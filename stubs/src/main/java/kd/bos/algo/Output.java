/*
 * Stand-in for the platform's algo output: where an AlgoX job writes a data set.
 */
package kd.bos.algo;

import java.io.Serializable;

public interface Output extends Serializable {

    /** Takes the finished rows of the job. */
    void write(DataSet ds);
}
