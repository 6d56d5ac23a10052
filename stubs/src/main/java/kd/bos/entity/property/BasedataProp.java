/* Stand-in for the platform's basedata field: a reference whose column (f + name + id) holds the id. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BasedataProp extends DynamicComplexProperty {
    private DynamicSimpleProperty refIdProp;

    public BasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias, baseEntityId);
    }

    /** The id of the reference as a property of its own (name + "_id", same column). */
    public IDataEntityProperty getRefIdProp() {
        if (refIdProp == null) {
            refIdProp = new DynamicSimpleProperty(name + "_id", alias, Long.class);
            refIdProp.setParent(parent);
        }
        return refIdProp;
    }
}
