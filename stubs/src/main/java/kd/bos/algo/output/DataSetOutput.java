/*
 * Stand-in for the platform's DataSet output: keeps a job's result rows under an id that
 * JobSession.readDataSet reads back.
 */
package kd.bos.algo.output;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public class DataSetOutput implements Output {

    private static final Map<String, DataSet> RESULTS = new ConcurrentHashMap<>();

    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    @Override
    public void write(DataSet ds) {
        RESULTS.put(id, DataSet.of(rowMeta, ds.rows().iterator()));
    }

    /** The rows written under the id (taken once). */
    public static DataSet take(String id) {
        return RESULTS.remove(id);
    }
}
