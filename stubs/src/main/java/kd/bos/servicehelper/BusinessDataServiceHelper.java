/* Stand-in for the platform's business data service: loads whole objects (with entries) from the store. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.ObjectStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return ObjectStore.load((MainEntityType) type, pks);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    /**
     * The fields argument is ignored in this stub, so whole objects with every entry come back;
     * the platform loads only the named properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        return ObjectStore.load(t, ObjectStore.primaryKeys(t, filters, orderBy, -1).toArray());
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] found = ObjectStore.load(EntityMetadataCache.getDataEntityType(entity), new Object[] {pk});
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /**
     * As in load, fields is ignored here, while the platform's loadSingle with fields fills in
     * only those properties.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        List<Object> pks = ObjectStore.primaryKeys(t, filters, null, 1);
        return pks.isEmpty() ? null : ObjectStore.load(t, pks.toArray())[0];
    }

    /**
     * This stub keeps no cache, so each FromCache call reads the store again, where the platform
     * can serve objects it has cached.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    /** Objects by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(ObjectStore.load(EntityMetadataCache.getDataEntityType(entity), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return byPk(load(entity, fields, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(load(entity, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return byPk(load(type.getName(), null, filters));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    /** A new object of the entity with default values (no id until it is saved). */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
