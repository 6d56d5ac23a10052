/*
 * Stand-in for the platform's algo expression engine: DataSet expressions ("a+b as c",
 * "case when x = 'A' then y else 0 end", "f == null", ...) become H2 SQL over the rows of the
 * DataSets, which are given to H2 as TABLE(column = array) parameters.
 */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.Store;

public final class Sql {

    /** Name of the row-number column that every TABLE(...) source carries. */
    public static final String RN = "\"__rn\"";

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else", "end",
            "and", "or", "not", "null", "is", "in", "like", "between", "as", "true", "false", "exists", "distinct"));

    private Sql() {
    }

    public static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** TABLE(...) over the rows of a data set; adds its column arrays to params. */
    public static String table(DataSet ds, List<Object> params) {
        RowMeta meta = ds.getRowMeta();
        List<Object[]> rows = ds.rows();
        Field[] fields = meta.getFields();
        StringBuilder sb = new StringBuilder("TABLE(").append(RN).append(" INT = ?");
        Integer[] rn = new Integer[rows.size()];
        for (int i = 0; i < rn.length; i++) {
            rn[i] = i;
        }
        params.add(rn);
        for (int c = 0; c < fields.length; c++) {
            DataType type = fields[c].getDataType();
            sb.append(", ").append(quote(fields[c].getName())).append(' ').append(type.sqlType()).append(" = ?");
            Object[] col = new Object[rows.size()];
            for (int i = 0; i < col.length; i++) {
                Object[] row = rows.get(i);
                col[i] = c < row.length ? type.convert(row[c]) : null;
            }
            params.add(col);
        }
        return sb.append(')').toString();
    }

    /** Runs a query on the store and reads all rows with a meta from the result's labels. */
    public static DataSet query(String sql, List<Object> params) {
        try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            return read(ps, false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /**
     * All rows. External SQL ({@code fold}): labels that H2 upper-cased (unquoted aliases) are given
     * in lower case. Else decimals lose their trailing zeros.
     */
    static DataSet read(PreparedStatement ps, boolean fold) throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            Field[] fields = new Field[n];
            for (int i = 0; i < n; i++) {
                String label = md.getColumnLabel(i + 1);
                if (fold && label.equals(label.toUpperCase(Locale.ROOT))) {
                    label = label.toLowerCase(Locale.ROOT);
                }
                fields[i] = new Field(label, DataType.of(md.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object v = rs.getObject(i + 1);
                    if (v instanceof Clob) {
                        v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
                    }
                    row[i] = fields[i].getDataType().convert(v);
                    if (!fold && row[i] instanceof BigDecimal) {
                        BigDecimal d = ((BigDecimal) row[i]).stripTrailingZeros();
                        row[i] = d.scale() < 0 ? d.setScale(0) : d;
                    }
                }
                rows.add(row);
            }
            return new DataSet(new RowMeta(fields), rows);
        }
    }

    /**
     * SELECT over the sources (each a TABLE(...) under its alias, joined by {@code from}): items
     * that name a field of their source are copied from its rows (nulls as zero when asked), the
     * others are evaluated by H2. Each item is {side, expression, name}.
     */
    public static DataSet project(DataSet[] sides, String[] aliases, List<Object[]> items, String from, List<Object> params,
            boolean nullAsZero) {
        StringBuilder sb = new StringBuilder("SELECT ");
        for (int s = 0; s < sides.length; s++) {
            sb.append(s == 0 ? "" : ", ").append(aliases[s]).append('.').append(RN);
        }
        Field[] fields = new Field[items.size()];
        int[] plain = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Object[] it = items.get(i);
            RowMeta meta = sides[(Integer) it[0]].getRowMeta();
            plain[i] = meta.getFieldIndex((String) it[1], false);
            if (plain[i] >= 0) {
                fields[i] = new Field((String) it[2], meta.getDataType(plain[i]));
            } else {
                Function<String, String> res = resolver(meta, aliases[(Integer) it[0]]);
                if (nullAsZero) {
                    Function<String, String> r0 = res;
                    res = name -> {
                        int f = meta.getFieldIndex(name, false);
                        return f >= 0 && meta.getDataType(f).isNumeric() ? "COALESCE(" + r0.apply(name) + ", 0)" : r0.apply(name);
                    };
                }
                sb.append(", ").append(expr((String) it[1], res));
            }
        }
        sb.append(from);
        DataSet result = query(sb.toString(), params);
        List<Object[]> out = new ArrayList<>(result.rows().size());
        for (Object[] r : result.rows()) {
            Object[] row = new Object[fields.length];
            int col = sides.length;
            for (int i = 0; i < fields.length; i++) {
                if (plain[i] < 0) {
                    row[i] = r[col++];
                    continue;
                }
                Integer rn = (Integer) r[(Integer) items.get(i)[0]];
                Object[] src = rn == null ? null : sides[(Integer) items.get(i)[0]].rows().get(rn);
                row[i] = src == null || plain[i] >= src.length ? null : src[plain[i]];
                if (row[i] == null && nullAsZero && fields[i].getDataType().isNumeric()) {
                    row[i] = fields[i].getDataType().convert(0);
                }
            }
            out.add(row);
        }
        int col = sides.length;
        for (int i = 0; i < fields.length; i++) {
            if (plain[i] < 0) {
                fields[i] = new Field((String) items.get(i)[2], result.getRowMeta().getDataType(col++));
            }
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** {side, expression, name} of each select item (name: the alias, else the field's own name). */
    public static void items(List<Object[]> into, int side, RowMeta meta, String[] items) {
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i].isBlank()) {
                continue;
            }
            String[] ea = alias(items[i]);
            int f = meta.getFieldIndex(ea[0], false);
            into.add(new Object[]{side, ea[0], ea[1] != null ? ea[1] : f >= 0 ? meta.getFieldName(f) : ea[0]});
        }
    }

    /** Splits at the commas that are outside brackets and quotes. */
    public static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    /** Splits a select item into {expression, alias}; alias is null when none is written. */
    public static String[] alias(String item) {
        String s = item.trim();
        List<String> words = new ArrayList<>();
        List<Integer> at = new ArrayList<>();
        int pos = 0;
        for (String t : tokens(s)) {
            if (!t.isBlank()) {
                words.add(t);
                at.add(pos);
            }
            pos += t.length();
        }
        int w = words.size();
        String last = words.get(w - 1);
        if (w >= 2 && isIdent(last) && !KEYWORDS.contains(last.toLowerCase(Locale.ROOT))) {
            String prev = words.get(w - 2);
            String p = prev.toLowerCase(Locale.ROOT);
            if (p.equals("as") && w >= 3) {
                return new String[]{s.substring(0, at.get(w - 2)).trim(), last};
            }
            // "expr alias": an operand followed by a name
            if (p.equals("end") || prev.equals(")") || prev.startsWith("'") || Character.isDigit(prev.charAt(0))
                    || (isIdent(prev) && !KEYWORDS.contains(p))) {
                return new String[]{s.substring(0, at.get(w - 1)).trim(), last};
            }
        }
        return new String[]{s, null};
    }

    static boolean isIdent(String t) {
        char c = t.charAt(0);
        return Character.isLetter(c) || c == '_';
    }

    /** Words, numbers, 'strings', "quoted names", runs of spaces, operators and single chars. */
    static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int j = i + 1;
            if (c == '\'' || c == '"') {
                while (j < s.length()) {
                    if (s.charAt(j) == c) {
                        if (j + 1 < s.length() && s.charAt(j + 1) == c) {
                            j += 2;
                            continue;
                        }
                        j++;
                        break;
                    }
                    j++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
            } else if (Character.isDigit(c)) {
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
            } else if (Character.isWhitespace(c)) {
                while (j < s.length() && Character.isWhitespace(s.charAt(j))) {
                    j++;
                }
            } else if ("=<>!".indexOf(c) >= 0) {
                while (j < s.length() && "=<>".indexOf(s.charAt(j)) >= 0) {
                    j++;
                }
            }
            out.add(s.substring(i, j));
            i = j;
        }
        return out;
    }

    /**
     * The expression in H2 SQL: field names become quoted column references through the resolver,
     * "==" becomes "=", comparing with null becomes IS [NOT] NULL, and int(x) becomes a cast.
     */
    public static String expr(String e, Function<String, String> resolver) {
        List<String> tokens = tokens(e);
        StringBuilder sb = new StringBuilder();
        java.util.Deque<String> closers = new java.util.ArrayDeque<>();
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            if (t.equals("(")) {
                closers.push(")");
                sb.append(t);
            } else if (t.equals(")")) {
                sb.append(closers.isEmpty() ? ")" : closers.pop());
            } else if (t.equalsIgnoreCase("int") && i + 1 < tokens.size() && tokens.get(i + 1).equals("(")) {
                sb.append("CAST(");
                closers.push(" AS INT)");
                i++;
            } else if (isIdent(t)) {
                String ref = resolver.apply(t);
                sb.append(ref != null ? ref : t);
            } else if (t.equals("==") || t.equals("=") || t.equals("<>") || t.equals("!=")) {
                int k = i + 1;
                while (k < tokens.size() && tokens.get(k).isBlank()) {
                    k++;
                }
                if (k < tokens.size() && tokens.get(k).equalsIgnoreCase("null")) {
                    sb.append(t.equals("==") || t.equals("=") ? " IS NULL" : " IS NOT NULL");
                    i = k;
                } else {
                    sb.append(t.equals("==") ? "=" : t);
                }
            } else {
                sb.append(t);
            }
        }
        return sb.toString();
    }

    /** Resolves the fields of a meta to prefix."Name" (case-insensitive). */
    public static Function<String, String> resolver(RowMeta meta, String prefix) {
        return name -> {
            int i = meta.getFieldIndex(name, false);
            return i < 0 ? null : prefix + "." + quote(meta.getFieldName(i));
        };
    }
}
