/*
 * Copies a DynamicObject's values into another object, possibly of a different type, matching
 * properties by name. Entry collections are handled by recursion: a fresh row is added on the
 * target for each source row, and that row is copied the same way.
 */
package kd.fi.cal.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectUtils {

    /**
     * 把源对象的属性值复制到目标对象（只复制目标也有的属性），分录逐行新增复制；主键不复制，保存时目标是新对象。
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        IDataEntityType targetType = target.getDataEntityType();
        String pk = source.getDataEntityType().getPrimaryKey().getName();
        for (IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
            String name = prop.getName();
            // The source's primary key and any property the target type lacks are skipped. Because
            // entry rows go through this same method, their keys are skipped too.
            if (name.equals(pk) || !targetType.getProperties().containsKey(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    // Rows are appended to whatever the target collection already holds, so
                    // copying twice into the same target doubles its entries.
                    copy(row, targetRows.addNew());
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
