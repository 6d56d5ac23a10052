/*
 * Stand-in for the platform's algo DataSet: rows under a RowMeta, read once through
 * hasNext/next. Expressions (select, filter, where, addField) and joins run as H2 SQL over the
 * rows; grouping, ordering, union, distinct and the module's functions run in Java.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.impl.RowImpl;
import kd.bos.algo.impl.Sql;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Rows given from outside, each value converted to its field's type. */
    public static DataSet of(RowMeta meta, Iterator<Object[]> values) {
        List<Object[]> rows = new ArrayList<>();
        Field[] fields = meta.getFields();
        while (values.hasNext()) {
            Object[] v = values.next();
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length && i < v.length; i++) {
                row[i] = fields[i].getDataType().convert(v[i]);
            }
            rows.add(row);
        }
        return new DataSet(meta, rows);
    }

    /** All rows (whether read or not). */
    public List<Object[]> rows() {
        return rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new RowImpl(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    public DataSet copy() {
        return new DataSet(meta.copy(), rows);
    }

    /**
     * Builds its result from all rows, however many have already been read, and leaves this
     * DataSet usable. The platform's DataSet is used up once a result is derived from it, so
     * deriving twice from one DataSet works here but not there.
     */
    public DataSet select(String fields) {
        return select(Sql.split(fields).toArray(new String[0]));
    }

    public DataSet select(String[] items) {
        List<Object[]> list = new ArrayList<>();
        Sql.items(list, 0, meta, items);
        boolean plain = true;
        for (Object[] it : list) {
            plain &= meta.getFieldIndex((String) it[1], false) >= 0;
        }
        if (!plain) {
            List<Object> params = new ArrayList<>();
            String from = " FROM " + Sql.table(this, params) + " t ORDER BY t." + Sql.RN;
            return Sql.project(new DataSet[]{this}, new String[]{"t"}, list, from, params, false);
        }
        Field[] fields = new Field[list.size()];
        int[] idx = new int[list.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = meta.getFieldIndex((String) list.get(i)[1]);
            fields[i] = new Field((String) list.get(i)[2], meta.getDataType(idx[i]));
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] r = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                r[i] = idx[i] < row.length ? row[idx[i]] : null;
            }
            out.add(r);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet addField(String expr, String alias) {
        List<String> items = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        items.add(expr + " AS " + alias);
        return select(items.toArray(new String[0]));
    }

    public DataSet filter(String expr) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT t." + Sql.RN + " FROM " + Sql.table(this, params) + " t WHERE "
                + Sql.expr(expr, Sql.resolver(meta, "t")) + " ORDER BY t." + Sql.RN;
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : Sql.query(sql, params).rows()) {
            out.add(rows.get((Integer) r[0]));
        }
        return new DataSet(meta.copy(), out);
    }

    public DataSet where(String expr) {
        return filter(expr);
    }

    public DataSet filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (function.test(new RowImpl(meta, row))) {
                out.add(row);
            }
        }
        return new DataSet(meta.copy(), out);
    }

    /** One data set per filter (a row may match several); with {@code others}, one more of the rows that match none. */
    public DataSet[] splitByFilter(String[] filters, boolean others) {
        DataSet[] out = new DataSet[filters.length + (others ? 1 : 0)];
        Set<Object[]> matched = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (int i = 0; i < filters.length; i++) {
            out[i] = filter(filters[i]);
            matched.addAll(out[i].rows);
        }
        if (others) {
            List<Object[]> rest = new ArrayList<>();
            for (Object[] row : rows) {
                if (!matched.contains(row)) {
                    rest.add(row);
                }
            }
            out[filters.length] = new DataSet(meta.copy(), rest);
        }
        return out;
    }

    public DataSet reduceGroup(ReduceGroupFunction function) {
        return groupBy().reduceGroup(function);
    }

    public DataSet map(MapFunction function) {
        RowMeta rm = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            out.add(function.map(new RowImpl(meta, row)));
        }
        return of(rm, out.iterator());
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public GroupbyDataSet groupBy() {
        return groupBy(null);
    }

    public JoinDataSet join(DataSet other, JoinType type, JoinHint hint) {
        return new JoinDataSet(this, other, type, hint);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return join(other, type, null);
    }

    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER, null);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT, null);
    }

    public DataSet union(DataSet... others) {
        Field[] fields = meta.copy().getFields();
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet o : others) {
            for (int i = 0; i < fields.length && i < o.meta.getFieldCount(); i++) {
                DataType a = fields[i].getDataType();
                DataType b = o.meta.getDataType(i);
                if (!a.equals(b)) {
                    // numbers widen; a number meets another type as that type; else as strings
                    fields[i].setDataType(a.isNumeric() && b.isNumeric()
                            ? (a.equals(DataType.BigDecimalType) || b.equals(DataType.BigDecimalType) ? DataType.BigDecimalType : DataType.LongType)
                            : a.isNumeric() ? b : b.isNumeric() ? a : DataType.StringType);
                }
            }
            out.addAll(o.rows);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet orderBy(String[] items) {
        Comparator<Object[]> cmp = null;
        for (String item : items) {
            String[] p = item.trim().split("\\s+");
            int f = meta.getFieldIndex(p[0]);
            boolean desc = p.length > 1 && p[1].equalsIgnoreCase("desc");
            Comparator<Object[]> c = (x, y) -> compare(x[f], y[f]);
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        if (cmp != null) {
            out.sort(cmp);
        }
        return new DataSet(meta.copy(), out);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (seen.add(key(row, null))) {
                out.add(row);
            }
        }
        return new DataSet(meta.copy(), out);
    }

    public DataSet top(int n) {
        return new DataSet(meta.copy(), new ArrayList<>(rows.subList(0, Math.min(n, rows.size()))));
    }

    public int count(String field, boolean distinct) {
        int f = meta.getFieldIndex(field);
        Set<Object> seen = new LinkedHashSet<>();
        int n = 0;
        for (Object[] row : rows) {
            if (row[f] != null && (!distinct || seen.add(norm(row[f])))) {
                n++;
            }
        }
        return n;
    }

    public CachedDataSet cache(CacheHint hint) {
        return CachedDataSet.put(this);
    }

    /** Nulls first; numbers by value; dates by time; else by the natural or string order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return DataType.toBigDecimal(a).compareTo(DataType.toBigDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** A value's form for equality: numbers without scale, dates by time. */
    public static Object norm(Object v) {
        if (v instanceof Number) {
            BigDecimal d = DataType.toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    /** The normalised values at the given indexes (all when null). */
    public static List<Object> key(Object[] row, int[] idx) {
        List<Object> k = new ArrayList<>();
        if (idx == null) {
            for (Object v : row) {
                k.add(norm(v));
            }
        } else {
            for (int i : idx) {
                k.add(norm(row[i]));
            }
        }
        return k;
    }

    @Override
    public String toString() {
        return meta + " x " + rows.size();
    }
}
