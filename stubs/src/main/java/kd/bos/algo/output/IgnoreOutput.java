/*
 * Stand-in for the platform's ignore output: the job runs, its rows are dropped.
 */
package kd.bos.algo.output;

import kd.bos.algo.DataSet;
import kd.bos.algo.Output;

public class IgnoreOutput implements Output {

    @Override
    public void write(DataSet ds) {
    }
}
