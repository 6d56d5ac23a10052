/* Stand-in for the platform's reference property: the column holds the id of an object of another entity. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    protected String baseEntityId;

    public DynamicComplexProperty(String name, String alias, String baseEntityId) {
        super(name, alias, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's name. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The type of the referenced entity's id: String for entities keyed by text, Long otherwise. */
    public Class<?> keyType() {
        kd.bos.entity.MainEntityType t = kd.bos.orm.impl.Metadata.find(baseEntityId);
        return t != null && t.getPrimaryKey().getPropertyType() == String.class ? String.class : Long.class;
    }

    @Override
    public String sqlType() {
        return keyType() == String.class ? "VARCHAR DEFAULT ''" : "BIGINT DEFAULT 0";
    }

    @Override
    public Object defaultValue() {
        return null;
    }
}
