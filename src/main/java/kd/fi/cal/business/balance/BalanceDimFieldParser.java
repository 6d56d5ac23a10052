/*
 * Builds select lists of the balance dimension fields for cost records and cost adjustments by
 * looking each field up in the entity metadata. Fields on an entry get the entry name as prefix
 * and an alias back to the plain field name, so result columns always carry the dimension field
 * names.
 */
package kd.fi.cal.business.balance;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 余额维度字段（不含成本要素、子要素），及其在成本记录、成本调整单上的查询字段
 */
public class BalanceDimFieldParser {

    private final Set<String> dimFields = CalBalanceModelHelper.getDimField();

    public Set<String> getDimFields() {
        return dimFields;
    }

    /**
     * 成本记录的维度查询字段，分录字段取别名，如 "costaccount,entry.material as material,"
     */
    public String getCostRecordFields() {
        return getSelectFields("cal_costrecord_subentity");
    }

    /**
     * 成本调整单的维度查询字段，格式同成本记录
     */
    public String getCostAdjustFields() {
        return getSelectFields("cal_costadjustbill");
    }

    private String getSelectFields(String entity) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        StringBuilder select = new StringBuilder();
        for (String dimField : dimFields) {
            IDataEntityProperty property = entityType.findProperty(dimField);
            // Dimensions the entity lacks are left out, and BalanceCalculator then keys them as 0.
            if (property == null) {
                continue;
            }
            if (property.getParent() instanceof EntryType) {
                select.append(((EntryType) property.getParent()).getName()).append('.').append(dimField)
                        .append(" as ").append(dimField).append(',');
            } else {
                // Every field, including the last, is followed by a comma; callers rely on this to
                // append more selects or trim the end.
                select.append(dimField).append(',');
            }
        }
        return select.toString();
    }
}
