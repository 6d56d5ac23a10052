/*
 * Stand-in for the platform's AlgoX job session. The steps run in this process as they are
 * built (over the algo DataSet engine); commit hands the outputs their rows.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {

    private final String name;
    private final List<Object[]> outputs = new ArrayList<>();

    JobSession(String name) {
        this.name = name;
    }

    public DataSetX fromInput(Input input) {
        return fromInput(new Input[]{input});
    }

    public DataSetX fromInput(Input[] inputs) {
        return new DataSetX(this, Algo.create(name).createDataSet(inputs));
    }

    void output(DataSet ds, Output output) {
        outputs.add(new Object[]{ds, output});
    }

    /**
     * Timeout and unit are ignored here; the platform's commit waits up to that long for the job
     * to finish.
     */
    public void commit(long timeout, TimeUnit unit) {
        for (Object[] o : outputs) {
            ((Output) o[1]).write((DataSet) o[0]);
        }
        outputs.clear();
    }

    public DataSet readDataSet(String id) {
        return DataSetOutput.take(id);
    }
}
