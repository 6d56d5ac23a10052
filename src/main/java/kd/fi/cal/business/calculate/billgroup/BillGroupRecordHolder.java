/*
 * Collects unsaved group records keyed by setting primary key plus group value, and remembers
 * which entries were added to each so callers can skip duplicates. addEntry creates the record
 * from the setting on first use and stores an entry key of core entry id and groupno.
 * isComtainEntry tests against the same key, so callers must pass entryKey in that id,groupno
 * form.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;

/**
 * 成组记录容器：按成组方案+成组值归集成组记录（未保存），记录已加入的分录（核算分录id,核销记录id）防止重复
 */
public class BillGroupRecordHolder {
    private final Map<String, DynamicObject> groupRecords = new LinkedHashMap<>(16);
    /**
     * Holds a setting@groupValue|entryId,groupno string for every entry added through addEntry.
     */
    private final Set<String> entryKeys = new HashSet<>(16);

    public Map<String, DynamicObject> getGroupRecords() {
        return groupRecords;
    }

    public void setGroupRecord(String key, DynamicObject record) {
        // Replacing a record leaves entryKeys untouched, so entries of the replaced record still
        // count as present.
        groupRecords.put(key, record);
    }

    public boolean isComtainEntry(DynamicObject setting, String groupValue, String entryKey) {
        return entryKeys.contains(getKey(setting, groupValue) + '|' + entryKey);
    }

    /**
     * 加入成组分录，成组记录不存在时按成组方案新建（成组方案类型、成本子要素、成本项取自方案）
     */
    public void addEntry(DynamicObject setting, String groupValue, Map<String, Object> entry) {
        String key = getKey(setting, groupValue);
        DynamicObject record = groupRecords.get(key);
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(AcctGroupModelHelper.getGroupRecKey());
            record.set("groupsettingtype", setting.getDataEntityType().getName());
            record.set("groupsetting", setting.getPkValue());
            record.set("costfields", setting.getString("costfields"));
            record.set("costcolumn", setting.getString("costcolumn"));
            // New records start as not completed, and the group value itself is not set here.
            record.set("iscompleted", Boolean.FALSE);
            groupRecords.put(key, record);
        }
        DynamicObject recordEntry = record.getDynamicObjectCollection("entryentity").addNew();
        for (Map.Entry<String, Object> item : entry.entrySet()) {
            recordEntry.set(item.getKey(), item.getValue());
        }
        entryKeys.add(key + '|' + entry.get(AcctGroupModelHelper.getCalEntryIdKey()) + ',' + entry.get("groupno"));
    }

    private String getKey(DynamicObject setting, String groupValue) {
        // For example setting id 5 and value A give 5@A, and an entry with id 9 and groupno 2 is
        // then recorded as 5@A|9,2.
        return setting.getPkValue() + "@" + groupValue;
    }
}
