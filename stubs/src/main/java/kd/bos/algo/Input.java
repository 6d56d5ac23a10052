/*
 * Stand-in for the platform's algo input: a source of rows for Algo.createDataSet.
 */
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {

    /** The rows of this input. */
    DataSet read();
}
