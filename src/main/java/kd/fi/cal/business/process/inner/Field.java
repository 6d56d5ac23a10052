/*
 * Describes one field by its metadata property and a full key, which is prefixed with the entry
 * key for entry fields. Equality and hashing use only that full key, so two Field objects with the
 * same key count as one map key or set member.
 */
package kd.fi.cal.business.process.inner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.sdk.annotation.SdkDeprecated;

public class Field {
    private boolean isentryfield;
    private String totalkey;
    private IDataEntityProperty property;

    /**
     * 描述一个字段信息
     *
     * @param key          字段标识
     * @param isentryfield 是否分录字段
     * @param entrykey     分录标识
     * @param property     字段属性
     */
    @SdkDeprecated
    public Field(String key, boolean isentryfield, String entrykey, IDataEntityProperty property) {
        super();
        this.isentryfield = isentryfield;
        // Key material on entry "entry" gives "entry.material"; a header field keeps its bare key.
        this.totalkey = isentryfield ? entrykey + "." + key : key;
        this.property = property;
    }

    public boolean isIsentryfield() {
        return isentryfield;
    }

    @SdkDeprecated
    public String getTotalkey() {
        return totalkey;
    }

    @Override
    public int hashCode() {
        return this.totalkey.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Field) {
            Field field = (Field) obj;
            return this.totalkey.equals(field.getTotalkey());
        }
        return false;
    }

    @SdkDeprecated
    public IDataEntityProperty getProperty() {

        // Base-data fields return their reference id property, so callers work with the id;
        // getPropertyNotId returns the property exactly as given.
        if (this.property instanceof BasedataProp) {
            BasedataProp basedata = (BasedataProp) property;
            return basedata.getRefIdProp();
        } else {
            return property;
        }
    }

    public IDataEntityProperty getPropertyNotId() {
        return property;
    }
}
