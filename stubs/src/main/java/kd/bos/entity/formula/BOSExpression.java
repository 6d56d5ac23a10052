/*
 * Stand-in for the platform's parsed expression. Grammar (keywords in any case):
 *   expr := and ("or" and)* ; and := not ("and" not)* ; not := "not" not | cmp
 *   cmp  := value [ op value | ["not"] "in" "(" value, ... ")" | ["not"] "like" value | "is" ["not"] "null" ]
 *   op   := = | <> | != | > | >= | < | <=
 *   value := "(" expr ")" | 'text' | number | true | false | null | field.path
 * Fields are read through the RowDataModel. A base-data value compares by its id; two values
 * that both read as numbers compare as numbers, dates as "yyyy-MM-dd HH:mm:ss" text (a shorter
 * text compares with the same-length prefix), anything else as text; like takes % and _.
 */
package kd.bos.entity.formula;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class BOSExpression {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z0-9_.]*)|(<>|!=|>=|<=|[=<>(),]))");

    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private RowDataModel row;

    public BOSExpression(String text) {
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length() && m.find(at) && m.start() == at) {
            tokens.add(m.group().trim());
            at = m.end();
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }
        if (at < text.length()) {
            throw new IllegalArgumentException("bad expression at " + at + ": " + text);
        }
    }

    synchronized Object evaluate(RowDataModel model) {
        row = model;
        pos = 0;
        return or();
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private Object or() {
        Object v = and();
        while (accept("or")) {
            Object r = and();
            v = truth(v) || truth(r);
        }
        return v;
    }

    private Object and() {
        Object v = not();
        while (accept("and")) {
            Object r = not();
            v = truth(v) && truth(r);
        }
        return v;
    }

    private Object not() {
        return accept("not") ? !truth(not()) : cmp();
    }

    private Object cmp() {
        Object left = value();
        if (accept("is")) {
            boolean neg = accept("not");
            accept("null");
            return (left == null) != neg;
        }
        boolean neg = accept("not");
        if (accept("in")) {
            accept("(");
            boolean found = false;
            do {
                found |= compare(left, value()) == 0;
            } while (accept(","));
            accept(")");
            return found != neg;
        }
        if (accept("like")) {
            String pattern = String.valueOf(value()).replace("%", "\u0001").replace("_", "\u0002");
            String regex = Pattern.quote(pattern).replace("\u0001", "\\E.*\\Q").replace("\u0002", "\\E.\\Q");
            return (left != null && text(left).matches(regex)) != neg;
        }
        String op = peek();
        switch (op) {
            case "=": case "<>": case "!=": case ">": case ">=": case "<": case "<=":
                pos++;
                Object right = value();
                int c = compare(left, right);
                if (c == Integer.MIN_VALUE) {
                    return "<>".equals(op) || "!=".equals(op);
                }
                return "=".equals(op) ? c == 0 : "<>".equals(op) || "!=".equals(op) ? c != 0
                        : ">".equals(op) ? c > 0 : ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c <= 0;
            default:
                return left;
        }
    }

    private Object value() {
        String t = tokens.get(pos++);
        if ("(".equals(t)) {
            Object v = or();
            accept(")");
            return v;
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-') {
            return new BigDecimal(t);
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            return Boolean.valueOf(t.toLowerCase());
        }
        if (t.equalsIgnoreCase("null")) {
            return null;
        }
        return row.getValue(t);
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : v != null && !"0".equals(text(v)) && !"false".equals(text(v));
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return String.valueOf(v);
    }

    private static BigDecimal number(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Integer.MIN_VALUE when either side is null. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : Integer.MIN_VALUE;
        }
        String x = text(a);
        String y = text(b);
        BigDecimal nx = number(x);
        BigDecimal ny = number(y);
        if (nx != null && ny != null) {
            return nx.compareTo(ny);
        }
        if (a instanceof Date && y.length() < x.length()) {
            x = x.substring(0, y.length());
        } else if (b instanceof Date && x.length() < y.length()) {
            y = y.substring(0, x.length());
        }
        return x.compareTo(y);
    }
}
