/*
 * A reduce function called once per group of rows. It passes every row through unchanged and, as a
 * side effect, adds to the shared allGroupDims set the key of each group whose rows all carry a
 * non-zero groupid. The set is filled as groups are reduced, so it is complete only after every
 * group has passed through.
 */
package kd.fi.cal.business.datacheck.funtion;

import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 差异分摊维度分组内的出库分录全部在成组关系中(groupid 不为空)时，把该维度键(维度值以@连接)
 * 放入 allGroupDims。输出该组的行，结构与输入相同。
 */
public class DiffActCostIsAllGroupFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 1L;

    private final String[] dims;
    private final RowMeta rowMeta;
    private final Set<String> allGroupDims;

    public DiffActCostIsAllGroupFunction(String diffAllocDims, RowMeta rowMeta, Set<String> allGroupDims) {
        // diffAllocDims is a comma-separated list of field names, and their order here is the
        // order of the values in the key.
        this.dims = diffAllocDims.split(",");
        this.rowMeta = rowMeta;
        this.allGroupDims = allGroupDims;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterator<Row> rows, Collector collector) {
        int fieldCount = rowMeta.getFieldCount();
        String dimsKey = null;
        boolean isAllGroup = true;
        while (rows.hasNext()) {
            Row row = rows.next();
            if (dimsKey == null) {
                StringBuilder key = new StringBuilder();
                for (String field : dims) {
                    key.append(row.getString(field)).append("@");
                }
                // The key is built from the first row only and has its trailing @ removed.
                // Example: dims a,b with values 1001 and 2002 give the key 1001@2002.
                dimsKey = key.substring(0, key.length() - 1);
            }
            Long groupId = row.getLong("groupid");
            // One row with a null or zero groupid marks the whole group as not fully grouped.
            if (groupId == null || groupId == 0L) {
                isAllGroup = false;
            }
            Object[] values = new Object[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                values[i] = row.get(i);
            }
            collector.collect(values);
        }
        // An empty group leaves dimsKey null and adds nothing.
        if (isAllGroup && dimsKey != null) {
            allGroupDims.add(dimsKey);
        }
    }
}
