/*
 * Stand-in for the platform's ORM data access: queries, loads, saves and deletes entity data in the
 * store's tables, as the metadata files describe them. Not a platform class.
 */
package kd.bos.orm.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QFilter;

/**
 * Builds SQL from entity metadata and runs it over Store.connection(): selectSql and query turn
 * fields, filters and an order into a SELECT whose rows become ad hoc objects, primaryKeys
 * collects distinct keys, and load fetches headers, then recursively their entry rows by parent
 * key, or parses sub-entry rows from a JSON field. save writes each object with a MERGE keyed on
 * its primary key, giving new objects ids and writing only changed properties for loaded ones,
 * then writes entry rows with seq and deletes the rows dropped since the stored ids were recorded.
 * delete removes children depth-first before the header rows, and every SQLException becomes an
 * IllegalStateException carrying its message.
 */
public final class ObjectStore {

    private ObjectStore() {
    }

    /** SELECT of an entity query; the parameters go to params. Labels are the aliases, quoted. */
    public static String selectSql(String entity, String fields, QFilter[] filters, String orderBy, int top, List<Object> params) {
        EntitySql q = new EntitySql(EntityMetadataCache.getDataEntityType(entity));
        StringBuilder sel = new StringBuilder();
        java.util.Set<String> labels = new java.util.HashSet<>();
        for (EntitySql.Item it : q.select(fields)) {
            sel.append(sel.length() == 0 ? "" : ", ").append(it.sql).append(" AS \"").append(it.label).append('"');
            labels.add(it.label);
        }
        String where = q.where(filters);
        String order = null;
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // an order item may name a select alias
            StringBuilder ob = new StringBuilder();
            for (String part : orderBy.split(",")) {
                String[] w = part.trim().split("\\s+", 2);
                ob.append(ob.length() == 0 ? "" : ", ").append(labels.contains(w[0]) ? "\"" + w[0] + "\"" : q.expr(w[0]))
                        .append(w.length > 1 ? " " + w[1] : "");
            }
            order = ob.toString();
        }
        params.addAll(q.params);
        return "SELECT " + sel + " FROM " + q.from() + (where == null ? "" : " WHERE " + where)
                + (order == null ? "" : " ORDER BY " + order) + (top > 0 ? " FETCH FIRST " + top + " ROWS ONLY" : "");
    }

    /** Rows of an entity query as objects whose properties are the select labels. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<Object> params = new ArrayList<>();
        String sql = selectSql(entity, fields, filters, orderBy, top, params);
        try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
            DB.bind(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                DynamicObjectType type = new DynamicObjectType(entity);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    type.addProperty(new DynamicSimpleProperty(md.getColumnLabel(i), md.getColumnLabel(i), javaType(md, i)));
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
                while (rs.next()) {
                    DynamicObject row = new DynamicObject(type);
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.set(md.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Java type of a result column. */
    public static Class<?> javaType(ResultSetMetaData md, int i) throws SQLException {
        try {
            Class<?> c = Class.forName(md.getColumnClassName(i));
            return java.util.Date.class.isAssignableFrom(c) ? Date.class : c;
        } catch (ClassNotFoundException e) {
            return Object.class;
        }
    }

    /** Primary keys of the objects that pass the filters, in order, each once. */
    public static List<Object> primaryKeys(MainEntityType t, QFilter[] filters, String orderBy, int top) {
        EntitySql q = new EntitySql(t);
        String pk = q.pkColumn();
        String where = q.where(filters);
        String order = orderBy == null || orderBy.trim().isEmpty() ? null : q.expr(orderBy);
        String sql = "SELECT " + pk + " FROM " + q.from() + (where == null ? "" : " WHERE " + where)
                + (order == null ? "" : " ORDER BY " + order);
        LinkedHashSet<Object> keys = new LinkedHashSet<>();
        try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
            DB.bind(ps, q.params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next() && (top <= 0 || keys.size() < top)) {
                    keys.add(rs.getObject(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
        return new ArrayList<>(keys);
    }

    /** Full objects (entries, sub-entries; references load when read) in the order of the keys. */
    public static DynamicObject[] load(MainEntityType t, Object[] pks) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : loadRows(t, t.getPrimaryKey().getAlias(), Arrays.asList(pks), null)) {
            byId.put(key(o.getPkValue()), o);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = byId.get(key(pk));
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** The key as text, so that an id given as text ("3") finds the row of the number id 3. */
    private static Object key(Object pk) {
        return pk instanceof Number ? String.valueOf(((Number) pk).longValue()) : pk == null ? null : pk.toString();
    }

    private static List<DynamicObject> loadRows(EntityType t, String keyColumn, List<Object> keys, Map<Object, DynamicObject> parents) {
        List<DynamicObject> rows = new ArrayList<>();
        if (keys.isEmpty()) {
            return rows;
        }
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(t.getAlias()).append(" WHERE ").append(keyColumn).append(" IN (");
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        if (t instanceof EntryType) {
            sql.append(" ORDER BY fseq, ").append(t.getPrimaryKey().getAlias());
        }
        try (PreparedStatement ps = Store.connection().prepareStatement(sql.toString())) {
            DB.bind(ps, keys.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(t);
                    for (IDataEntityProperty p : t.getProperties()) {
                        if (p instanceof DynamicComplexProperty) {
                            Object id = ((DynamicComplexProperty) p).keyType() == String.class ? rs.getString(p.getAlias()) : (Object) rs.getLong(p.getAlias());
                            o.set(p, Long.valueOf(0).equals(id) || "".equals(id) ? null : id);
                        } else if (!(p instanceof DynamicCollectionProperty)) {
                            o.set(p, rs.getObject(p.getAlias()));
                        }
                    }
                    o.getDataEntityState().setFromDatabase(true);
                    o.clearChanged();
                    if (parents != null) {
                        DynamicObject parent = parents.get(key(rs.getObject(keyColumn)));
                        parent.getDynamicObjectCollection(((DynamicObjectType) t).getName()).add(o);
                    }
                    rows.add(o);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : rows) {
            byId.put(key(o.getPkValue()), o);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntryType e = (EntryType) ((DynamicCollectionProperty) p).getItemType();
                for (DynamicObject o : rows) {
                    o.getDynamicObjectCollection(p.getName());
                }
                if (jsonField(e) == null) {
                    loadRows(e, e.getParentKeyColumn(), new ArrayList<>(byId.keySet()), byId);
                }
                for (DynamicObject o : rows) {
                    DynamicObjectCollection coll = o.getDynamicObjectCollection(p.getName());
                    if (jsonField(e) != null) {
                        readJsonRows(o.getString(jsonField(e)), e, coll);
                    }
                    List<Object> ids = new ArrayList<>();
                    for (DynamicObject row : coll) {
                        ids.add(row.getPkValue());
                    }
                    coll.setStoredIds(ids);
                }
            }
        }
        return rows;
    }

    /** The entry field that keeps the rows of that entry as JSON, or null. */
    private static String jsonField(EntryType e) {
        return e instanceof SubEntryType ? ((SubEntryType) e).getJsonField() : null;
    }

    /** The rows of a JSON sub-entry field ({"index":[names],"data":[[values],...]}) as objects from the store. */
    private static void readJsonRows(String text, EntryType e, DynamicObjectCollection coll) {
        JSONObject json = text == null || text.isEmpty() ? null : JSON.parseObject(text);
        if (json == null || json.getJSONArray("data") == null) {
            return;
        }
        JSONArray index = json.getJSONArray("index");
        for (Object data : json.getJSONArray("data")) {
            JSONArray values = (JSONArray) data;
            DynamicObject row = new DynamicObject(e);
            for (int i = 0; i < index.size(); i++) {
                if (e.getProperties().containsKey(index.getString(i))) {
                    row.set(index.getString(i), values.get(i));
                }
            }
            row.getDataEntityState().setFromDatabase(true);
            row.clearChanged();
            coll.add(row);
        }
    }

    /** The rows as the JSON of their field: "id", "seq", the other fields in order, then each reference again as name_id. */
    private static String jsonRows(DynamicObjectCollection rows, EntryType e) {
        if (rows.isEmpty()) {
            return null;
        }
        List<IDataEntityProperty> fields = new ArrayList<>();
        List<String> index = new ArrayList<>(Arrays.asList("id", "seq"));
        for (IDataEntityProperty p : e.getProperties()) {
            if (p != e.getPrimaryKey() && !"seq".equals(p.getName())) {
                fields.add(p);
                index.add(p.getName());
            }
        }
        for (IDataEntityProperty p : e.getProperties()) {
            if (p instanceof DynamicComplexProperty) {
                fields.add(p);
                index.add(p.getName() + "_id");
            }
        }
        JSONArray data = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (row.getPkValue() == null || row.getPkValue() instanceof Number && ((Number) row.getPkValue()).longValue() == 0) {
                row.set(e.getPrimaryKey(), DB.genLongId(e.getAlias()));
            }
            JSONArray values = new JSONArray();
            values.add(row.getPkValue());
            values.add(i + 1);
            for (IDataEntityProperty p : fields) {
                values.add(row.getRaw(p));
            }
            data.add(values);
        }
        JSONObject json = new JSONObject();
        json.put("index", index);
        json.put("data", data);
        return json.toJSONString();
    }

    /** The referenced object of an id (null for 0 or when it is not in the store). */
    public static Object loadRef(DynamicComplexProperty p, Object id) {
        if (id instanceof Number && ((Number) id).longValue() == 0 || "".equals(id)) {
            return null;
        }
        MainEntityType t = Metadata.find(p.getBaseEntityId());
        if (t == null) {
            return null;
        }
        DynamicObject[] found = load(t, new Object[] {id});
        return found.length == 0 ? null : found[0];
    }

    /** Writes the objects (header, entries, sub-entries); new objects and rows get ids. An object from the store writes
     * only the properties changed since it was loaded (a new object: all of them; saved again, all that were set since
     * it was made), and deletes only the entry rows it held then and holds no more. */
    public static void save(DynamicObject[] objects) {
        try {
            for (DynamicObject o : objects) {
                write(o, (EntityType) o.getDynamicObjectType(), null);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void write(DynamicObject o, EntityType t, Object parentId) throws SQLException {
        Object pk = o.getPkValue();
        boolean stored = o.getDataEntityState().getFromDatabase();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0 || "".equals(pk)) {
            pk = DB.genLongId(t.getAlias());
            o.set(t.getPrimaryKey(), pk);
            stored = false;
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add(t.getPrimaryKey().getAlias());
        vals.add(pk);
        if (t instanceof EntryType && parentId != null) {
            cols.add(((EntryType) t).getParentKeyColumn());
            vals.add(parentId);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty && jsonField((EntryType) ((DynamicCollectionProperty) p).getItemType()) != null) {
                EntryType e = (EntryType) ((DynamicCollectionProperty) p).getItemType();
                o.set(jsonField(e), jsonRows(o.getDynamicObjectCollection(p.getName()), e));
            }
        }
        List<DynamicCollectionProperty> entries = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                if (jsonField((EntryType) ((DynamicCollectionProperty) p).getItemType()) == null) {
                    entries.add((DynamicCollectionProperty) p);
                }
            } else if (p != t.getPrimaryKey() && (!stored || o.isChanged(p))) {
                Object v = o.getRaw(p);
                cols.add(p.getAlias());
                Class<?> kt = p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).keyType() : null;
                vals.add(kt == null ? v : v == null ? (kt == String.class ? "" : (Object) 0L) : DynamicProperty.convert(v, kt));
            }
        }
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(t.getAlias()).append(" (").append(String.join(",", cols))
                .append(") KEY (").append(cols.get(0)).append(") VALUES (");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        try (PreparedStatement ps = Store.connection().prepareStatement(sql.append(')').toString())) {
            DB.bind(ps, vals.toArray());
            ps.executeUpdate();
        }
        o.getDataEntityState().setFromDatabase(true);
        for (DynamicCollectionProperty ep : entries) {
            EntryType e = (EntryType) ep.getItemType();
            DynamicObjectCollection rows = o.getDynamicObjectCollection(ep.getName());
            List<Object> kept = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (e.getProperties().containsKey("seq")) {
                    row.set("seq", i + 1);
                }
                write(row, e, pk);
                kept.add(row.getPkValue());
            }
            List<Object> gone = new ArrayList<>();
            if (stored) {
                for (Object id : rows.getStoredIds() == null ? kept : rows.getStoredIds()) {
                    if (!kept.contains(id)) {
                        gone.add(id);
                    }
                }
            } else {
                String find = "SELECT " + e.getPrimaryKey().getAlias() + " FROM " + e.getAlias() + " WHERE " + e.getParentKeyColumn() + " = ?";
                try (PreparedStatement ps = Store.connection().prepareStatement(find)) {
                    DB.bind(ps, new Object[] {pk});
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            if (!kept.contains(rs.getObject(1))) {
                                gone.add(rs.getObject(1));
                            }
                        }
                    }
                }
            }
            deleteRows(e, gone);
            rows.setStoredIds(kept);
        }
    }

    /** Deletes the objects of the keys with their entries and sub-entries; gives the count of headers. */
    public static int delete(MainEntityType t, List<Object> pks) {
        try {
            return deleteRows(t, pks);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static int deleteRows(EntityType t, List<Object> ids) throws SQLException {
        if (ids.isEmpty()) {
            return 0;
        }
        String in = String.join(",", Collections.nCopies(ids.size(), "?"));
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntryType e = (EntryType) ((DynamicCollectionProperty) p).getItemType();
                List<Object> children = new ArrayList<>();
                try (PreparedStatement ps = Store.connection().prepareStatement("SELECT " + e.getPrimaryKey().getAlias()
                        + " FROM " + e.getAlias() + " WHERE " + e.getParentKeyColumn() + " IN (" + in + ")")) {
                    DB.bind(ps, ids.toArray());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            children.add(rs.getObject(1));
                        }
                    }
                }
                deleteRows(e, children);
            }
        }
        try (PreparedStatement ps = Store.connection().prepareStatement("DELETE FROM " + t.getAlias() + " WHERE "
                + t.getPrimaryKey().getAlias() + " IN (" + in + ")")) {
            DB.bind(ps, ids.toArray());
            return ps.executeUpdate();
        }
    }
}
