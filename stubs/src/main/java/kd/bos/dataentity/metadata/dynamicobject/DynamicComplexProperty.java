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

    @Override
    public String sqlType() {
        return "BIGINT DEFAULT 0";
    }

    @Override
    public Object defaultValue() {
        return null;
    }
}
