/*
 * Stand-in for the platform's filter builder: turns a FilterCondition into a QFilter over the
 * bill (entry fields get their entry path) and into an expression script over one row's values
 * (see BOSExpression). AND binds tighter than OR; brackets group.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter qFilter;
    private List<Object> tokens;
    private int pos;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public void buildFilter() {
        Object tree = parse();
        qFilter = tree == null ? QFilter.of("1=1") : toQFilter(tree);
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** The built filter as a new, modifiable list. */
    public List<QFilter> getQFilters() {
        List<QFilter> list = new ArrayList<>();
        list.add(qFilter);
        return list;
    }

    public String[] buildFilterScript() {
        Object tree = parse();
        return new String[]{tree == null ? "true" : toScript(tree)};
    }

    // ---- rows -> tree: a SimpleFilterRow, or Object[]{"and"|"or", left, right}

    private Object parse() {
        tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null ? null : condition.getFilterRow();
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            addBrackets(r.getLeftBracket(), "(");
            tokens.add(r);
            addBrackets(r.getRightBracket(), ")");
            if (i < rows.size() - 1) {
                String l = r.getLogic();
                tokens.add("1".equals(l) || "or".equalsIgnoreCase(l) ? "or" : "and");
            }
        }
        pos = 0;
        return parseOr();
    }

    private void addBrackets(String brackets, String b) {
        if (brackets != null) {
            for (char c : brackets.toCharArray()) {
                if (b.charAt(0) == c) {
                    tokens.add(b);
                }
            }
        }
    }

    private Object parseOr() {
        Object left = parseAnd();
        while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
            pos++;
            left = new Object[]{"or", left, parseAnd()};
        }
        return left;
    }

    private Object parseAnd() {
        Object left = parseFactor();
        while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
            pos++;
            left = new Object[]{"and", left, parseFactor()};
        }
        return left;
    }

    private Object parseFactor() {
        Object t = tokens.get(pos++);
        if ("(".equals(t)) {
            Object inner = parseOr();
            if (pos < tokens.size() && ")".equals(tokens.get(pos))) {
                pos++;
            }
            return inner;
        }
        return t;
    }

    private static String op(SimpleFilterRow r) {
        String c = r.getCompareType() == null ? "=" : r.getCompareType().trim().toLowerCase();
        return "17".equals(c) ? "in" : "!=".equals(c) ? "<>" : c;
    }

    private static List<String> values(SimpleFilterRow r) {
        List<String> vs = new ArrayList<>();
        if (r.getValue() != null) {
            for (FilterValue v : r.getValue()) {
                vs.add(v.getValue());
            }
        }
        return vs;
    }

    // ---- tree -> QFilter

    private String path(String fieldName) {
        String first = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        IDataEntityProperty p = type.findProperty(first);
        IDataEntityType parent = p == null ? null : p.getParent();
        if (parent instanceof SubEntryType) {
            return parent.getParent().getName() + "." + parent.getName() + "." + fieldName;
        }
        return parent instanceof EntryType ? parent.getName() + "." + fieldName : fieldName;
    }

    private QFilter toQFilter(Object node) {
        if (node instanceof Object[]) {
            Object[] n = (Object[]) node;
            QFilter left = toQFilter(n[1]);
            QFilter right = toQFilter(n[2]);
            return "and".equals(n[0]) ? QFilter.of("1=1").and(left).and(right) : QFilter.of("1=0").or(left).or(right);
        }
        SimpleFilterRow r = (SimpleFilterRow) node;
        String op = op(r);
        String path = path(r.getFieldName());
        List<String> vs = values(r);
        if (op.startsWith("is ")) {
            return new QFilter(path, op, null);
        }
        if (op.endsWith("in")) {
            return new QFilter(path, op, vs);
        }
        return new QFilter(path, "<>".equals(op) ? "!=" : op, vs.isEmpty() ? null : vs.get(0));
    }

    // ---- tree -> script

    private static String literal(String v) {
        return v == null ? "null" : "'" + v.replace("'", "''") + "'";
    }

    private String toScript(Object node) {
        if (node instanceof Object[]) {
            Object[] n = (Object[]) node;
            return "(" + toScript(n[1]) + " " + n[0] + " " + toScript(n[2]) + ")";
        }
        SimpleFilterRow r = (SimpleFilterRow) node;
        String op = op(r);
        List<String> vs = values(r);
        if (op.startsWith("is ")) {
            return "(" + r.getFieldName() + " " + op + ")";
        }
        if (op.endsWith("in")) {
            StringBuilder sb = new StringBuilder("(").append(r.getFieldName()).append(' ').append(op).append(" (");
            for (int i = 0; i < vs.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(literal(vs.get(i)));
            }
            return sb.append("))").toString();
        }
        return "(" + r.getFieldName() + " " + op + " " + literal(vs.isEmpty() ? null : vs.get(0)) + ")";
    }
}
