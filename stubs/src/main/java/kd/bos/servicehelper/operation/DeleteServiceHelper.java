/* Stand-in for the platform's delete service: removes objects with their entries from the store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.ObjectStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(IDataEntityType type, Object[] pks) {
        return ObjectStore.delete((MainEntityType) type, java.util.Arrays.asList(pks));
    }

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        return ObjectStore.delete(t, ObjectStore.primaryKeys(t, filters, null, -1));
    }
}
