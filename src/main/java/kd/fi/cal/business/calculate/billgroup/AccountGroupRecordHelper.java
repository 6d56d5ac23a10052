/*
 * Splits group records into one record per cost account they touch. buildAccountRecords collects
 * the core entry ids of all records and finds the non-split cost records for them, optionally
 * limited to given business bills and accounts. For each source record it then creates one
 * cal_account_grouprecord per account, copying head fields and adding an entry for every matching
 * cost record entry, and save stores the result. setCostAccountIds only takes effect if called
 * before buildAccountRecords or save.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 账簿级成组记录：把成组记录按成本账簿拆开，每个账簿一条（分录带该账簿的成本记录分录、期间），保存到 cal_account_grouprecord。
 * 源成组记录为 cal_groupbillrecord（旧模型）时，分录的核算单据/分录取 billid/billentryid，并记下业务成组记录id。
 */
public class AccountGroupRecordHelper {

    private static final String[] HEAD_FIELDS = {"groupsettingtype", "groupsetting", "costfields", "costcolumn", "iscompleted", "groupvalue"};
    private static final String[] ENTRY_FIELDS = {"type", "weight", "baseqty", "occupiedqty", "bizbillid", "billno", "bookdate", "material", "groupno"};

    /**
     * A null or empty set leaves the cost record query unrestricted by business bill.
     */
    private final Set<Long> bizBillIds;
    private final List<DynamicObject> records;
    private Set<Long> costAccountIds;

    public AccountGroupRecordHelper(Set<Long> bizBillIds, List<DynamicObject> records) {
        this.bizBillIds = bizBillIds;
        this.records = records;
    }

    /**
     * 只生成这些账簿的记录（为空不限）
     */
    void setCostAccountIds(Set<Long> costAccountIds) {
        this.costAccountIds = costAccountIds;
    }

    public void save() {
        List<DynamicObject> acctRecords = buildAccountRecords();
        if (!acctRecords.isEmpty()) {
            SaveServiceHelper.save(acctRecords.toArray(new DynamicObject[0]));
        }
    }

    List<DynamicObject> buildAccountRecords() {
        List<DynamicObject> result = new ArrayList<>(16);
        if (records.isEmpty()) {
            return result;
        }
        // All records are taken to share the first record's entity, whose name decides which
        // fields hold the core bill and entry ids.
        boolean isOld = "cal_groupbillrecord".equals(records.get(0).getDataEntityType().getName());
        String billKey = isOld ? "billid" : "calbillid";
        String entryKey = isOld ? "billentryid" : "calentryid";
        Set<Long> calEntryIds = new HashSet<>(16);
        for (DynamicObject record : records) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                calEntryIds.add(entry.getLong(entryKey));
            }
        }
        // 核算分录id -> 各账簿的成本记录分录 [账簿, 账簿类型, 期间, 成本记录分录id]
        QFilter filter = new QFilter("entry.calentryid", "in", calEntryIds);
        if (bizBillIds != null && !bizBillIds.isEmpty()) {
            filter.and("bizbillid", "in", bizBillIds);
        }
        if (costAccountIds != null && !costAccountIds.isEmpty()) {
            filter.and("costaccount", "in", costAccountIds);
        }
        // Split-created cost records are left out, so each account entry comes from a record that
        // was not split-created.
        filter.and("issplitcreate", "=", Boolean.FALSE);
        DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord",
                "costaccount,costaccount.booktype as booktype,period,entry.calentryid as calentryid,entry.id as entryid",
                filter.toArray());
        Map<Long, List<DynamicObject>> calEntryCostRecordMap = new HashMap<>(16);
        for (DynamicObject costRecord : costRecords) {
            // One core entry can have cost records in several accounts, so each id maps to a list.
            calEntryCostRecordMap.computeIfAbsent(costRecord.getLong("calentryid"), k -> new ArrayList<>(4)).add(costRecord);
        }
        for (DynamicObject record : records) {
            // A new map per source record keeps different records' accounts apart, and account
            // records come out in the order their accounts are first met.
            Map<Long, DynamicObject> acctRecordMap = new LinkedHashMap<>(4);
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                List<DynamicObject> list = calEntryCostRecordMap.get(entry.getLong(entryKey));
                // Entries without a cost record in the filtered accounts add nothing, and a record
                // where every entry lacks one yields no account record.
                if (list == null) {
                    continue;
                }
                for (DynamicObject costRecord : list) {
                    long acctId = costRecord.getLong("costaccount");
                    DynamicObject acctRecord = acctRecordMap.get(acctId);
                    if (acctRecord == null) {
                        acctRecord = BusinessDataServiceHelper.newDynamicObject("cal_account_grouprecord");
                        for (String field : HEAD_FIELDS) {
                            // Only head fields the source entity actually has are copied, since
                            // the two source entities differ.
                            if (record.containsProperty(field)) {
                                acctRecord.set(field, record.get(field));
                            }
                        }
                        // Account type and create time are set from the first cost record met for
                        // that account.
                        acctRecord.set("costaccounttype", costRecord.getLong("booktype"));
                        acctRecord.set("createtime", TimeServiceHelper.now());
                        if (isOld) {
                            // Only the old model links back to the source record by its primary
                            // key.
                            acctRecord.set("bizgrouprecordid", record.getPkValue());
                        }
                        acctRecordMap.put(acctId, acctRecord);
                    }
                    // Each matching cost record adds its own entry, so an entry recorded in two
                    // accounts appears once in each account record.
                    DynamicObject acctEntry = acctRecord.getDynamicObjectCollection("entryentity").addNew();
                    for (String field : ENTRY_FIELDS) {
                        if (entry.containsProperty(field)) {
                            acctEntry.set(field, entry.get(field));
                        }
                    }
                    // Core ids are written under the new-model names whatever field names the
                    // source uses.
                    acctEntry.set("calbillid", entry.get(billKey));
                    acctEntry.set("calentryid", entry.get(entryKey));
                    acctEntry.set("costaccount", acctId);
                    acctEntry.set("costrecordentryid", costRecord.getLong("entryid"));
                    acctEntry.set("period", costRecord.getLong("period"));
                }
            }
            result.addAll(acctRecordMap.values());
        }
        return result;
    }
}
