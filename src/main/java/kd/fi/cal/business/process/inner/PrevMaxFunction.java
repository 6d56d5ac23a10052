/*
 * Reduces each group of rows to the single greatest row, ordered by bookdate, then id, then
 * entry.id. It emits a copy of that row with the schema unchanged, and emits nothing for an empty
 * group.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 同一维度的出库成本记录取最近的一行：记账日期最大，相同时单据id、分录id最大
 */
public class PrevMaxFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    public PrevMaxFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> rows) {
        Row max = null;
        while (rows.hasNext()) {
            Row row = rows.next();
            // Strict greater-than keeps the first of several fully equal rows.
            if (max == null || compare(row, max) > 0) {
                max = row;
            }
        }
        List<Object[]> result = new ArrayList<>(1);
        if (max != null) {
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = max.get(i);
            }
            result.add(values);
        }
        return result.iterator();
    }

    private int compare(Row a, Row b) {
        int c = compareValue(dateOf(a), dateOf(b));
        if (c == 0) {
            c = compareValue(longOf(a, "id"), longOf(b, "id"));
        }
        // Later keys only break ties: equal dates compare ids, and equal ids compare entry ids.
        return c == 0 ? compareValue(longOf(a, "entry.id"), longOf(b, "entry.id")) : c;
    }

    private Date dateOf(Row row) {
        // A missing column gives null for every row, so that key never decides the order.
        int index = rowMeta.getFieldIndex("bookdate", false);
        return index < 0 ? null : row.getDate(index);
    }

    private Long longOf(Row row, String field) {
        int index = rowMeta.getFieldIndex(field, false);
        return index < 0 ? null : row.getLong(index);
    }

    private static <T extends Comparable<T>> int compareValue(T a, T b) {
        if (a == null || b == null) {
            // Null sorts lowest. A null compared with a value gives -1, so a row with a date
            // always beats a row without one.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
