/*
 * Stand-in for the platform's algo join: on(...) pairs, select(left items, right items) and
 * finish() run as one H2 join over the rows of both sides (a full join as left join plus the
 * unmatched right rows).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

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

    /** Items of either side, each taken from the left side when it has the field, else from the right. */
    public JoinDataSet select(String[] items) {
        List<String> l = new ArrayList<>();
        List<String> r = new ArrayList<>();
        for (String item : items) {
            (left.getRowMeta().getFieldIndex(Sql.alias(item)[0], false) >= 0 ? l : r).add(item);
        }
        return select(l.toArray(new String[0]), r.toArray(new String[0]));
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
        List<Object[]> items = new ArrayList<>();
        boolean all = leftItems == null && rightItems == null;
        Sql.items(items, 0, left.getRowMeta(), all ? left.getRowMeta().getFieldNames() : leftItems);
        Sql.items(items, 1, right.getRowMeta(), all ? right.getRowMeta().getFieldNames() : rightItems);
        List<Object> params = new ArrayList<>();
        String aAlias = swapped ? "r" : "l";
        String bAlias = swapped ? "l" : "r";
        StringBuilder sb = new StringBuilder(" FROM ").append(Sql.table(a, params)).append(' ').append(aAlias).append(' ')
                .append(join).append(' ').append(Sql.table(b, params)).append(' ').append(bAlias);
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
        return Sql.project(new DataSet[]{left, right}, new String[]{"l", "r"}, items, sb.toString(), params, nullAsZero);
    }
}
