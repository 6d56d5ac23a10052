/*
 * Stand-in for the platform's query filter: a condition (property, operator, value) or an
 * expression (of), with and/or nests evaluated left to right. The ORM turns it into SQL.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Holds either a property-operator-value condition or an expression with ? parameters, plus a list
 * of and/or links to further filters. toString renders it as SQL-like text: parameters and values
 * become literals with single quotes doubled, an empty in-list becomes 1 = 0 (or 1 = 1 for not
 * in), and each link wraps the text so far, so a.and(b).or(c) gives ((a) AND (b)) OR (c). copy
 * duplicates the nested filters but shares the value and the parameter array.
 */
public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private String expression;
    private Object[] expressionParams;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A condition written as an expression over property names, with ? parameters. */
    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter(null, null, null);
        f.expression = expression;
        f.expressionParams = params;
        return f;
    }

    /** A null filter adds nothing. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** A copy with copies of the nested filters. */
    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        c.expression = expression;
        c.expressionParams = expressionParams;
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String getExpression() {
        return expression;
    }

    public Object[] getExpressionParams() {
        return expressionParams;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The nests of this filter (with recursive, also those of the nested filters). */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            if (recursive) {
                all.addAll(n.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** The filter as an expression over property names with the values written in. */
    @Override
    public String toString() {
        String s;
        if (expression != null) {
            s = expression;
            for (Object p : expressionParams) {
                s = s.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(literal(p)));
            }
        } else {
            String op = cp.trim().toLowerCase();
            if (op.endsWith("in")) {
                List<Object> vs = values(value);
                if (vs.isEmpty()) {
                    s = op.startsWith("not") ? "1 = 1" : "1 = 0";
                } else {
                    StringBuilder b = new StringBuilder(property).append(' ').append(op.toUpperCase()).append(" (");
                    for (int i = 0; i < vs.size(); i++) {
                        b.append(i == 0 ? "" : ",").append(literal(vs.get(i)));
                    }
                    s = b.append(')').toString();
                }
            } else if (op.startsWith("is")) {
                s = property + " " + op.toUpperCase();
            } else {
                s = property + " " + ("!=".equals(op) ? "<>" : op) + " " + literal(value);
            }
        }
        for (QFilterNest n : nests) {
            s = "(" + s + ") " + n.getOp() + " (" + n.getFilter() + ")";
        }
        return s;
    }

    public String toSerializedString() {
        return toString();
    }

    /** The values of an in-operand: a collection, an array or one value. */
    public static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        } else if (v instanceof Number) {
            return v.toString();
        } else if (v instanceof Boolean) {
            return v.toString();
        } else if (v instanceof Date) {
            return "'" + new java.sql.Timestamp(((Date) v).getTime()) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** An and/or link to another filter. */
    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
