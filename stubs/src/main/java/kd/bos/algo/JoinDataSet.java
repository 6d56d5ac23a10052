/*
 * Stand-in for the platform's algo join: on(...) pairs, select(left items, right items) and
 * finish() run as one H2 join over the rows of both sides (a full join as left join plus the
 * unmatched right rows).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.impl.Sql;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final boolean nullAsZero;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right, JoinType type, JoinHint hint) {
        this.left = left;
        this.right = right;
        this.type = type;
        this.nullAsZero = hint != null && hint.isNullAsZero();
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftItems, String[] rightItems) {
        this.leftItems = leftItems;
        this.rightItems = rightItems;
        return this;
    }

    public JoinDataSet select(String[] leftItems) {
        return select(leftItems, null);
    }

    public DataSet finish() {
        if (type == JoinType.FULL) {
            DataSet matched = query("LEFT JOIN", left, right, "", false);
            return matched.union(query("LEFT JOIN", right, left, " WHERE l." + Sql.RN + " IS NULL", true));
        }
        return query(type.sql, left, right, "", false);
    }

    /** SELECT items FROM a [join] b ON ...; with swapped, a is the right side (alias r). */
    private DataSet query(String join, DataSet a, DataSet b, String where, boolean swapped) {
        String aAlias = swapped ? "r" : "l";
        String bAlias = swapped ? "l" : "r";
        Function<String, String> lres = side(left, "l");
        Function<String, String> rres = side(right, "r");
        StringBuilder sb = new StringBuilder("SELECT ");
        String[] li = leftItems == null && rightItems == null ? left.getRowMeta().getFieldNames() : leftItems;
        String[] ri = leftItems == null && rightItems == null ? right.getRowMeta().getFieldNames() : rightItems;
        int n = item(sb, li, left.getRowMeta(), lres, 0);
        if (item(sb, ri, right.getRowMeta(), rres, n) == 0) {
            sb.append("1 AS \"__none\"");
        }
        List<Object> params = new ArrayList<>();
        sb.append(" FROM ").append(Sql.table(a, params)).append(' ').append(aAlias).append(' ').append(join).append(' ')
                .append(Sql.table(b, params)).append(' ').append(bAlias);
        if (type != JoinType.CROSS) {
            sb.append(" ON ");
            for (int i = 0; i < on.size(); i++) {
                sb.append(i == 0 ? "" : " AND ").append(Sql.expr(on.get(i)[0], Sql.resolver(left.getRowMeta(), "l")))
                        .append(" = ").append(Sql.expr(on.get(i)[1], Sql.resolver(right.getRowMeta(), "r")));
            }
            if (on.isEmpty()) {
                sb.append("TRUE");
            }
        }
        sb.append(where).append(" ORDER BY ").append(aAlias).append('.').append(Sql.RN).append(", ")
                .append(bAlias).append('.').append(Sql.RN);
        return Sql.query(sb.toString(), params);
    }

    private Function<String, String> side(DataSet ds, String prefix) {
        Function<String, String> res = Sql.resolver(ds.getRowMeta(), prefix);
        if (!nullAsZero) {
            return res;
        }
        return name -> {
            String ref = res.apply(name);
            int i = ds.getRowMeta().getFieldIndex(name, false);
            return ref != null && ds.getRowMeta().getDataType(i).isNumeric() ? "COALESCE(" + ref + ", 0)" : ref;
        };
    }

    private static int item(StringBuilder sb, String[] items, RowMeta meta, Function<String, String> res, int n) {
        for (int i = 0; items != null && i < items.length; i++) {
            String[] ea = Sql.alias(items[i]);
            int f = meta.getFieldIndex(ea[0], false);
            String name = ea[1] != null ? ea[1] : f >= 0 ? meta.getFieldName(f) : ea[0];
            sb.append(n++ == 0 ? "" : ", ").append(Sql.expr(ea[0], res)).append(" AS ").append(Sql.quote(name));
        }
        return n;
    }
}
