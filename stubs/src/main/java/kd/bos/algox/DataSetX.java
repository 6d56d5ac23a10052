/*
 * Stand-in for the platform's AlgoX data set: each step runs at once, in this process, over the
 * algo DataSet engine.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public class DataSetX {

    private final JobSession session;
    private final DataSet data;

    DataSetX(JobSession session, DataSet data) {
        this.session = session;
        this.data = data;
    }

    private DataSetX with(DataSet ds) {
        return new DataSetX(session, ds);
    }

    public RowMeta getRowMeta() {
        return data.getRowMeta();
    }

    public DataSetX select(String[] items) {
        return with(data.copy().select(items));
    }

    public DataSetX filter(String expr) {
        return with(data.copy().filter(expr));
    }

    public DataSetX union(DataSetX other) {
        return with(data.copy().union(other.data));
    }

    /** The first row of each distinct value of the fields. */
    public DataSetX distinct(String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = data.getRowMeta().getFieldIndex(fields[i]);
        }
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : data.rows()) {
            if (seen.add(DataSet.key(row, idx))) {
                out.add(row);
            }
        }
        return with(new DataSet(data.getRowMeta().copy(), out));
    }

    public DataSetX map(MapFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : data.rows()) {
            out.add(function.map(new RowX(row.clone())).values());
        }
        return with(DataSet.of(function.getResultRowMeta(), out.iterator()));
    }

    public JoinX leftJoin(DataSetX other) {
        return new JoinX(data.copy().leftJoin(other.data));
    }

    public GroupX groupBy(String[] fields) {
        return new GroupX(fields);
    }

    public void output(Output output) {
        session.output(data, output);
    }

    /** A join being built: on(...) pairs, then select(...) gives the joined data set. */
    public class JoinX {

        private final JoinDataSet join;

        JoinX(JoinDataSet join) {
            this.join = join;
        }

        public JoinX on(String leftField, String rightField) {
            join.on(leftField, rightField);
            return this;
        }

        public DataSetX select(String[] leftItems, String[] rightItems) {
            return with(join.select(leftItems, rightItems).finish());
        }
    }

    /** Rows grouped by key fields (first-seen order), each group given to a reduce function. */
    public class GroupX {

        private final int[] keys;

        GroupX(String[] fields) {
            keys = new int[fields.length];
            for (int i = 0; i < fields.length; i++) {
                keys[i] = data.getRowMeta().getFieldIndex(fields[i]);
            }
        }

        public DataSetX reduceGroup(GroupReduceFunction function) {
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            for (Object[] row : data.rows()) {
                groups.computeIfAbsent(DataSet.key(row, keys), k -> new ArrayList<>()).add(new RowX(row.clone()));
            }
            List<Object[]> out = new ArrayList<>();
            for (List<RowX> group : groups.values()) {
                function.reduce(group, r -> out.add(r.values()));
            }
            return with(DataSet.of(function.getResultRowMeta(), out.iterator()));
        }
    }
}
