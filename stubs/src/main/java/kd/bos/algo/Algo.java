/*
 * Stand-in for the platform's algo entry point: makes DataSets from inputs, rows and builders, and
 * finds cached DataSets.
 */
package kd.bos.algo;

import java.util.Collection;
import java.util.Iterator;

public class Algo {

    private Algo() {
    }

    public static Algo create(String key) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }

    /** The rows of all inputs one after another, under the first input's meta. */
    public DataSet createDataSet(Input[] inputs) {
        DataSet ds = inputs[0].read();
        for (int i = 1; i < inputs.length; i++) {
            ds = ds.union(inputs[i].read());
        }
        return ds;
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        return DataSet.of(meta, rows);
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta meta) {
        return DataSet.of(meta, rows.iterator());
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
