/*
 * Stand-in for the platform's dynamic object: typed values by property name, entries as
 * collections, references as objects (loaded from the store when first read), pk and state.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.impl.ObjectStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private final Set<String> changed = new HashSet<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), ((DynamicProperty) p).defaultValue());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object getPkValue() {
        if (type.getPrimaryKey() != null) {
            return values.get(type.getPrimaryKey().getName());
        }
        return type.getProperties().containsKey("id") ? get("id") : null;
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) {
            if (name.endsWith("_id") && type.getProperties().get(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty) {
                return refId(values.get(type.getProperties().get(name.substring(0, name.length() - 3)).getName()));
            }
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperties().containsKey(name.substring(0, dot))) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            throw new IllegalArgumentException("property " + name + " not in " + type.getName());
        }
        Object v = values.get(p.getName());
        if (p instanceof DynamicComplexProperty && v != null && !(v instanceof DynamicObject)) {
            v = ObjectStore.loadRef((DynamicComplexProperty) p, v);
            values.put(p.getName(), v);
        } else if (p instanceof DynamicCollectionProperty && v == null) {
            v = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            values.put(p.getName(), v);
        }
        return v;
    }

    /** The stored value without loading a reference (a reference gives its id). */
    public Object getRaw(IDataEntityProperty p) {
        Object v = values.get(p.getName());
        return p instanceof DynamicComplexProperty ? refId(v) : v;
    }

    private static Object refId(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null && name.endsWith("_id")) {
            p = type.getProperties().get(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("property " + name + " not in " + type.getName());
        }
        Object old = values.get(p.getName());
        if (p instanceof DynamicCollectionProperty || p instanceof DynamicComplexProperty) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    row.setParent(this);
                }
            }
            values.put(p.getName(), value);
        } else {
            values.put(p.getName(), ((DynamicProperty) p).convert(value));
        }
        if (!same(p instanceof DynamicComplexProperty ? String.valueOf(refId(old)) : old, p instanceof DynamicComplexProperty
                ? String.valueOf(refId(value)) : values.get(p.getName()))) {
            changed.add(p.getName());
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a instanceof Date && b instanceof Date ? ((Date) a).getTime() == ((Date) b).getTime() : Objects.equals(a, b);
    }

    /** Whether the property was set to another value since the object was loaded (or made). */
    public boolean isChanged(IDataEntityProperty p) {
        return changed.contains(p.getName());
    }

    /** The object stands as the store holds it: no property counts as changed. */
    public void clearChanged() {
        changed.clear();
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : (Long) DynamicProperty.convert(v, Long.class);
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : (Integer) DynamicProperty.convert(v, Integer.class);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? BigDecimal.ZERO : (BigDecimal) DynamicProperty.convert(v, BigDecimal.class);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && (Boolean) DynamicProperty.convert(v, Boolean.class);
    }

    public Date getDate(String name) {
        return (Date) DynamicProperty.convert(get(name), Date.class);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
