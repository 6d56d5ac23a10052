/*
 * Stand-in for the platform's ORM query translation: property paths (entry.material.number),
 * expressions, select lists and QFilter trees become SQL over the entity's tables, joining
 * entries, sub-entries and referenced entities as the paths need. Not a platform class.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

public class EntitySql {
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList("and", "or", "not", "is", "null", "in",
            "like", "as", "case", "when", "then", "else", "end", "between", "exists", "distinct", "true", "false",
            "asc", "desc", "escape", "varchar", "char", "bigint", "int", "integer", "decimal", "numeric", "date",
            "timestamp", "nulls", "first", "last"));

    private final MainEntityType root;
    private final Map<String, String> joinAlias = new LinkedHashMap<>();
    private final StringBuilder joins = new StringBuilder();
    private Class<?> lastType;
    public final List<Object> params = new ArrayList<>();

    public EntitySql(MainEntityType root) {
        this.root = root;
    }

    /** A select item: its SQL and its column label. */
    public static class Item {
        public final String sql;
        public final String label;

        Item(String sql, String label) {
            this.sql = sql;
            this.label = label;
        }
    }

    public String from() {
        return root.getAlias() + " t0" + joins;
    }

    public String pkColumn() {
        return "t0." + root.getPrimaryKey().getAlias();
    }

    /** The column of a property path, joining what it passes through. */
    public String column(String path) {
        String[] segs = path.trim().split("\\.");
        EntityType cur = root;
        String alias = "t0";
        String canon = "";
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            IDataEntityProperty p = cur.getProperties().get(seg);
            if (p == null && seg.endsWith("_id") && last
                    && cur.getProperties().get(seg.substring(0, seg.length() - 3)) instanceof DynamicComplexProperty) {
                return alias + "." + cur.getProperties().get(seg.substring(0, seg.length() - 3)).getAlias();
            }
            if (p == null) {
                List<EntryType> chain = new ArrayList<>();
                if (findInEntries(cur, seg, chain)) {
                    for (EntryType e : chain) {
                        canon = canon + "." + e.getName();
                        alias = joinEntry(canon, alias, cur, e);
                        cur = e;
                    }
                    p = cur.getProperties().get(seg);
                }
            }
            if (p == null) {
                throw new IllegalArgumentException("entity " + root.getName() + ": no property " + path);
            }
            canon = canon + "." + p.getName();
            lastType = p instanceof DynamicComplexProperty || p instanceof DynamicCollectionProperty ? Long.class : p.getPropertyType();
            if (p == cur.getPrimaryKey() || !last && p instanceof DynamicSimpleProperty && p.getPropertyType() == Long.class
                    && i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1])) {
                return alias + "." + p.getAlias();
            } else if (p instanceof DynamicCollectionProperty) {
                EntryType e = (EntryType) ((DynamicCollectionProperty) p).getItemType();
                alias = joinEntry(canon, alias, cur, e);
                cur = e;
                if (last) {
                    return alias + "." + e.getPrimaryKey().getAlias();
                }
            } else if (p instanceof DynamicComplexProperty) {
                if (last || (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]))) {
                    return alias + "." + p.getAlias();
                }
                MainEntityType target = Metadata.find(((DynamicComplexProperty) p).getBaseEntityId());
                if (target == null) {
                    throw new IllegalArgumentException("entity " + ((DynamicComplexProperty) p).getBaseEntityId() + " has no metadata");
                }
                alias = join(canon, target.getAlias(), target.getPrimaryKey().getAlias(), alias + "." + p.getAlias());
                cur = target;
            } else {
                return alias + "." + p.getAlias();
            }
        }
        throw new IllegalArgumentException("entity " + root.getName() + ": bad path " + path);
    }

    private String joinEntry(String canon, String alias, EntityType owner, EntryType e) {
        return join(canon, e.getAlias(), e.getParentKeyColumn(), alias + "." + owner.getPrimaryKey().getAlias());
    }

    /** The alias of the path's joined table (LEFT JOIN table ON alias.column = on), joined once. */
    private String join(String canon, String table, String column, String on) {
        String a = joinAlias.get(canon);
        if (a == null) {
            a = "t" + (joinAlias.size() + 1);
            joinAlias.put(canon, a);
            joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(a).append('.').append(column)
                    .append(" = ").append(on);
        }
        return a;
    }

    /** The entries (outermost first) down to the one that has the property. */
    private static boolean findInEntries(EntityType t, String name, List<EntryType> chain) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntryType e = (EntryType) ((DynamicCollectionProperty) p).getItemType();
                chain.add(e);
                if (e.getProperties().containsKey(name) || findInEntries(e, name, chain)) {
                    return true;
                }
                chain.remove(chain.size() - 1);
            }
        }
        return false;
    }

    /** An expression with its property paths replaced by columns. */
    public String expr(String text) {
        StringBuilder out = new StringBuilder();
        int n = text.length();
        for (int i = 0; i < n;) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"') {
                int j = i + 1;
                while (j < n && !(text.charAt(j) == c && (j + 1 >= n || text.charAt(j + 1) != c))) {
                    j += text.charAt(j) == c ? 2 : 1;
                }
                out.append(text, i, Math.min(j + 1, n));
                i = j + 1;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (text.charAt(j) == 'L' || text.charAt(j) == 'l')
                        && (j + 1 >= n || !Character.isLetterOrDigit(text.charAt(j + 1)))) {
                    // a long literal (0L)
                    out.append("CAST(").append(text, i, j).append(" AS BIGINT)");
                    j++;
                } else {
                    out.append(text, i, j);
                }
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_' || text.charAt(j) == '.')) {
                    j++;
                }
                String word = text.substring(i, j);
                int k = j;
                while (k < n && text.charAt(k) == ' ') {
                    k++;
                }
                if ((k < n && text.charAt(k) == '(') || WORDS.contains(word.toLowerCase())) {
                    out.append(word);
                } else {
                    out.append(column(word));
                }
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** The items of a select list ("a, entry.b as x, to_char(c) y"). */
    public List<Item> select(String fields) {
        List<Item> items = new ArrayList<>();
        for (String raw : kd.bos.algo.impl.Sql.split(fields)) {
            String f = raw.trim();
            if (f.isEmpty()) {
                continue;
            }
            String label = f;
            String body = f;
            String[] w = f.split("\\s+");
            if (w.length >= 2 && w[w.length - 1].matches("[A-Za-z_][\\w.]*") && !WORDS.contains(w[w.length - 1].toLowerCase())) {
                String prev = w[w.length - 2];
                if ("as".equalsIgnoreCase(prev)) {
                    label = w[w.length - 1];
                    body = f.replaceAll("(?i)\\s+as\\s+\\S+$", "");
                } else if (!WORDS.contains(prev.toLowerCase()) && !prev.matches(".*[-+*/=<>,(]")) {
                    label = w[w.length - 1];
                    body = f.replaceAll("\\s+\\S+$", "");
                }
            }
            lastType = null;
            String sql = expr(body);
            // a boolean field (stored as '1'/'0') is selected as a boolean
            items.add(new Item(lastType == Boolean.class && body.matches("[A-Za-z_][\\w.]*") ? "(" + sql + " = '1')" : sql, label));
        }
        return items;
    }

    /** The SQL of filters joined by AND (null when there are none); values go to params. */
    public String where(QFilter[] filters) {
        StringBuilder b = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                b.append(b.length() == 0 ? "" : " AND ").append('(').append(filter(f)).append(')');
            }
        }
        return b.length() == 0 ? null : b.toString();
    }

    public String filter(QFilter f) {
        String s;
        if (f.getExpression() != null) {
            s = expr(f.getExpression());
            params.addAll(Arrays.asList(f.getExpressionParams()));
        } else {
            s = condition(f);
        }
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            s = "(" + s + ") " + nest.getOp() + " (" + filter(nest.getFilter()) + ")";
        }
        return s;
    }

    private String condition(QFilter f) {
        String col = expr(f.getProperty());
        String op = f.getCP().trim().toLowerCase();
        Object v = f.getValue();
        if (op.equals("in") || op.equals("not in")) {
            List<Object> vs = QFilter.values(v);
            if (vs.isEmpty()) {
                return op.equals("in") ? "1 = 0" : "1 = 1";
            }
            StringBuilder b = new StringBuilder(col).append(' ').append(op.toUpperCase()).append(" (");
            for (int i = 0; i < vs.size(); i++) {
                b.append(i == 0 ? "?" : ",?");
                params.add(param(vs.get(i)));
            }
            return b.append(')').toString();
        } else if (op.startsWith("is")) {
            return col + " " + op.toUpperCase();
        } else if (v instanceof QEmptyValue) {
            String empty = "(" + col + " IS NULL OR TRIM(CAST(" + col + " AS VARCHAR)) IN ('', '0'))";
            return op.equals("=") ? empty : "NOT " + empty;
        } else if (v == null) {
            return col + (op.equals("=") ? " IS NULL" : " IS NOT NULL");
        }
        params.add(param(v));
        return col + " " + ("!=".equals(op) ? "<>" : op.toUpperCase()) + " ?";
    }

    private static Object param(Object v) {
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        }
        return v;
    }
}
