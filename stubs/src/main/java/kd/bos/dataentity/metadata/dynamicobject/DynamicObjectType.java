/* Stand-in for the platform's dynamic object type: a name, a table and named properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    protected String alias;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected ISimpleProperty primaryKey;
    protected IDataEntityType parent;
    protected LocaleString displayName;

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String text) {
        this.displayName = new LocaleString(text);
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public void addProperty(DynamicProperty p) {
        p.setParent(this);
        properties.add(p);
    }

    /** Adds the primary key property (first in the list). */
    public void setPrimaryKey(DynamicSimpleProperty pk) {
        pk.setParent(this);
        properties.add(pk);
        primaryKey = pk;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /** A property of this type or of one of its entries, by name. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty c : properties) {
            if (c instanceof DynamicCollectionProperty) {
                p = ((DynamicCollectionProperty) c).getItemType().findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
