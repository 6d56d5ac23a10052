/* Stand-in for the platform's dynamic property: a named value of a type, stored in one column. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected String alias;
    protected Class<?> propertyType;
    protected IDataEntityType parent;
    protected LocaleString displayName;

    public DynamicProperty(String name, String alias, Class<?> propertyType) {
        this.name = name;
        this.alias = alias;
        this.propertyType = propertyType;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String text) {
        this.displayName = new LocaleString(text);
    }

    /** Column type for CREATE TABLE. */
    public String sqlType() {
        if (propertyType == String.class) {
            return "VARCHAR DEFAULT ''";
        } else if (propertyType == Integer.class) {
            return "INT DEFAULT 0";
        } else if (propertyType == BigDecimal.class) {
            return "DECIMAL(38,10) DEFAULT 0";
        } else if (propertyType == Date.class) {
            return "TIMESTAMP";
        } else if (propertyType == Boolean.class) {
            return "CHAR(1) DEFAULT '0'";
        }
        return "BIGINT DEFAULT 0";
    }

    /** Value of a new object. */
    public Object defaultValue() {
        if (propertyType == String.class) {
            return "";
        } else if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        } else if (propertyType == Long.class) {
            return 0L;
        }
        return null;
    }

    /** A value as the property's type. */
    public Object convert(Object v) {
        return convert(v, propertyType);
    }

    public static Object convert(Object v, Class<?> type) {
        if (v == null || type == null || type.isInstance(v)) {
            if (v instanceof Timestamp) {
                return new Date(((Timestamp) v).getTime());
            }
            return v;
        }
        if (type == String.class) {
            return v.toString();
        } else if (type == Long.class) {
            return v instanceof Number ? ((Number) v).longValue() : v instanceof Boolean ? ((Boolean) v ? 1L : 0L) : Long.valueOf(v.toString().trim());
        } else if (type == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
        } else if (type == BigDecimal.class) {
            return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
        } else if (type == Boolean.class) {
            return DataType.BooleanType.convert(v);
        } else if (type == Date.class && v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    @Override
    public String toString() {
        return name;
    }
}
