/*
 * Stand-in for the platform's row data model: the values an expression reads for the current
 * row. A field of the bill or of an upper entry is read from the row's parent at that level.
 */
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

    private final MainEntityType type;
    private DynamicObject row;

    public RowDataModel(String entityKey, MainEntityType type) {
        // The entityKey argument is ignored in this stub, while the platform's row data model uses
        // it to pick the entity whose rows it reads.
        this.type = type;
    }

    public void setRowContext(DynamicObject row, int rowIndex) {
        this.row = row;
    }

    public Object getValue(String fieldPath) {
        String first = fieldPath.contains(".") ? fieldPath.substring(0, fieldPath.indexOf('.')) : fieldPath;
        IDataEntityProperty p = type.findProperty(first);
        Object obj = row;
        if (p != null && p.getParent() != null) {
            String owner = p.getParent().getName();
            while (obj instanceof DynamicObject && !owner.equals(((DynamicObject) obj).getDataEntityType().getName())) {
                obj = ((DynamicObject) obj).getParent();
            }
        }
        return obj instanceof DynamicObject ? ((DynamicObject) obj).get(fieldPath) : null;
    }
}
