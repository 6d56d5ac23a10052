/*
 * Stand-in for the platform's algo group-by: rows grouped by key fields (in first-seen order),
 * then aggregated (sum, max, min, count, maxP, groupConcat; a field or an expression) or given to a reduce function.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.impl.RowImpl;

/**
 * Builder calls each append one output column after the key columns and record an aggregation,
 * where an expression is first computed into an extra column of the source rows; finish or
 * reduceGroup then splits the rows into groups keyed by the key values, in first-seen order, and
 * builds one result row per group, or passes each group's rows to the reduce function.
 */
public class GroupbyDataSet {

    private DataSet src;
    private final int[] keys;
    private final List<Field> outFields = new ArrayList<>();
    private final List<Object[]> aggs = new ArrayList<>(); // {kind, field index, order index, separator}

    GroupbyDataSet(DataSet src, String[] fields) {
        this.src = src;
        RowMeta meta = src.getRowMeta();
        keys = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            keys[i] = meta.getFieldIndex(fields[i]);
            outFields.add(new Field(meta.getFieldName(keys[i]), meta.getDataType(keys[i])));
        }
    }

    private GroupbyDataSet agg(String kind, String field, String alias, DataType type, int order, String sep) {
        if (src.getRowMeta().getFieldIndex(field, false) < 0) {
            // an expression such as Int(type): computed into an extra column of the rows
            String column = "agg_" + aggs.size();
            src = src.select(String.join(",", src.getRowMeta().getFieldNames()) + "," + field + " as " + column);
            field = column;
        }
        int f = src.getRowMeta().getFieldIndex(field);
        DataType t = type != null ? type : src.getRowMeta().getDataType(f);
        outFields.add(new Field(alias != null ? alias : src.getRowMeta().getFieldName(f), t));
        aggs.add(new Object[]{kind, f, order, sep});
        return this;
    }

    private DataType sumType(String field) {
        DataType t = src.getRowMeta().getField(field).getDataType();
        return t.equals(DataType.LongType) || t.equals(DataType.IntegerType) ? DataType.LongType : DataType.BigDecimalType;
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, null, sumType(field), 0, null);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return agg("sum", field, alias, sumType(field), 0, null);
    }

    public GroupbyDataSet max(String field) {
        return agg("max", field, null, null, 0, null);
    }

    public GroupbyDataSet max(String field, String alias) {
        return agg("max", field, alias, null, 0, null);
    }

    public GroupbyDataSet min(String field, String alias) {
        return agg("min", field, alias, null, 0, null);
    }

    /** The value of {@code field} in the row where {@code orderField} is greatest. */
    public GroupbyDataSet maxP(String orderField, String field) {
        return maxP(orderField, field, null);
    }

    public GroupbyDataSet maxP(String orderField, String field, String alias) {
        return agg("maxP", field, alias, null, src.getRowMeta().getFieldIndex(orderField), null);
    }

    public GroupbyDataSet groupConcat(String field, String alias, String separator) {
        return agg("concat", field, alias, DataType.StringType, 0, separator);
    }

    private Map<List<Object>, List<Object[]>> groups() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : src.rows()) {
            groups.computeIfAbsent(DataSet.key(row, keys), k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    public DataSet finish() {
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Object[] r = new Object[outFields.size()];
            for (int i = 0; i < keys.length; i++) {
                r[i] = group.get(0)[keys[i]];
            }
            for (int a = 0; a < aggs.size(); a++) {
                r[keys.length + a] = aggregate(aggs.get(a), group);
            }
            out.add(r);
        }
        return DataSet.of(new RowMeta(outFields.toArray(new Field[0])), out.iterator());
    }

    private static Object aggregate(Object[] agg, List<Object[]> group) {
        String kind = (String) agg[0];
        int f = (Integer) agg[1];
        Object acc = null;
        Object best = null;
        StringBuilder sb = null;
        for (Object[] row : group) {
            Object v = row[f];
            switch (kind) {
                case "sum":
                    if (v != null) {
                        acc = acc == null ? DataType.toBigDecimal(v) : ((BigDecimal) acc).add(DataType.toBigDecimal(v));
                    }
                    break;
                case "max":
                case "min":
                    int c = DataSet.compare(v, acc);
                    if (v != null && (acc == null || (kind.equals("max") ? c > 0 : c < 0))) {
                        acc = v;
                    }
                    break;
                case "maxP":
                    Object o = row[(Integer) agg[2]];
                    if (o != null && (best == null || DataSet.compare(o, best) > 0)) {
                        best = o;
                        acc = v;
                    }
                    break;
                default:
                    if (v != null) {
                        sb = sb == null ? new StringBuilder() : sb.append((String) agg[3]);
                        sb.append(v);
                    }
            }
        }
        return sb != null ? sb.toString() : acc;
    }

    public DataSet reduceGroup(ReduceGroupFunction function) {
        RowMeta meta = src.getRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Iterator<Object[]> it = group.iterator();
            Iterator<Object[]> res = function.reduce(new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Row next() {
                    return new RowImpl(meta, it.next());
                }
            });
            while (res != null && res.hasNext()) {
                out.add(res.next());
            }
        }
        return DataSet.of(function.getResultRowMeta(), out.iterator());
    }
}
