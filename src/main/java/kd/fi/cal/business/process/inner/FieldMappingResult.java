/*
 * Records which business-bill field feeds each cost-side field. Header and entry mappings go into
 * two maps keyed by the cost field. The owner, calOrg, profitCenter and cprofitCenter fields are
 * set on their own and stay null until their setters run.
 */
package kd.fi.cal.business.process.inner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

public class FieldMappingResult {

    private Field ownerField = null;
    private Field calOrgField = null;
    private Field profitCenterField = null;//利润中心
    private Field cprofitCenterField = null;

    @SdkDeprecated
    public Field getCalOrgField() {
        return this.calOrgField;
    }

    @SdkDeprecated
    public void setCalOrgField(Field calOrgField) {
        this.calOrgField = calOrgField;
    }

    @SdkDeprecated
    public Field getProfitCenterField() {
        return this.profitCenterField;
    }

    @SdkDeprecated
    public void setProfitCenterField(Field profitCenterField) {
        this.profitCenterField = profitCenterField;
    }

    @SdkDeprecated
    public Field getCprofitCenterField() {
        return this.cprofitCenterField;
    }

    @SdkDeprecated
    public void setCprofitCenterField(Field cprofitCenterField) {
        this.cprofitCenterField = cprofitCenterField;
    }

    /**
     * 成本与业务不同字段类型参与计算的字段映射
     */
    private Map<Field, Field> headmap = new HashMap<Field, Field>(16);
    private Map<Field, Field> entrymap = new HashMap<Field, Field>(16);

    @SdkDeprecated
    public Field getOwnerField() {
        return ownerField;
    }

    @SdkDeprecated
    public Map<Field, Field> getHeadmap() {
        return headmap;
    }

    @SdkDeprecated
    public Map<Field, Field> getEntrymap() {
        return entrymap;
    }

    /**
     * 设置权益主体字段
     */
    @SdkDeprecated
    public void setOwnerField(Field ownerField) {
        this.ownerField = ownerField;
    }

    @SdkDeprecated
    public boolean hasOwnerField() {
        return ownerField != null;
    }

    /**
     * 添加字段映射
     *
     * @param calField 成本字段
     * @param bizField 业务字段
     */
    @SdkDeprecated
    public void addMapping(Field calField, Field bizField) {
        // Only the cost field's entry flag decides the map; the business field can be a header or
        // an entry field.
        if (calField.isIsentryfield()) {
            entrymap.put(calField, bizField);
        } else {
            headmap.put(calField, bizField);
        }
    }

    /**
     * 获取业务字段
     */
    @SdkDeprecated
    public Set<Field> getBizFieldSet() {
        // Business fields mapped from several cost fields appear once, since the set compares them
        // by full key.
        Set<Field> set = new HashSet<Field>();
        set.addAll(headmap.values());
        set.addAll(entrymap.values());
        return set;
    }

}
