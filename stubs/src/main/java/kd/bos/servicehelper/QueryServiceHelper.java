/* Stand-in for the platform's query service: entity queries (property paths, filters) over the store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.SqlDataSets;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.ObjectStore;
import kd.bos.orm.query.QFilter;

/**
 * Each query is handed to ObjectStore; overloads without a top pass -1, and queryOne and exists
 * ask for one row.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return ObjectStore.query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return ObjectStore.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return ObjectStore.query(entity, fields, filters, orderBy, top);
    }

    /**
     * This overload ignores algoKey, unlike queryDataSet, which passes it on to SqlDataSets.
     */
    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return ObjectStore.query(entity, fields, filters, orderBy, -1);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = ObjectStore.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<Object> params = new ArrayList<>();
        String sql = ObjectStore.selectSql(entity, fields, filters, orderBy, top, params);
        return SqlDataSets.query(algoKey, sql, params.toArray());
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !ObjectStore.primaryKeys(EntityMetadataCache.getDataEntityType(entity), filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return ObjectStore.primaryKeys(EntityMetadataCache.getDataEntityType(entity), filters, orderBy, top);
    }
}
