/* Stand-in for the platform's save service: writes objects (and their entries) to the store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ObjectStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        ObjectStore.save(objects);
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        ObjectStore.save(objects);
    }
}
