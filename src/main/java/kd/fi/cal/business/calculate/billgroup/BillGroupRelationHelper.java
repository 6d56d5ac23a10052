/*
 * Detaches accounting bills from the group records that hold them. getAndRemoveRelations first
 * queries only the ids of records with a matching entry, then loads those records in full and
 * strips entries in memory. It then writes in a fixed order: clean up dependent data (cost-domain
 * groups in the new group model, account-level records in the old one), delete records left with
 * no entries, and save the shrunk records marked not completed. The filterGroupAcct flag must be
 * set before the call, and it only affects the query in the new group model.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;

/**
 * 核算单据的成组关系维护
 */
public class BillGroupRelationHelper {

    /**
     * Passed to addNotGroupAcctFilterByAcctFieldIf only when the new group model is active; the
     * old model never reads it.
     */
    private boolean filterGroupAcct = false;

    public void setFilterGroupAcct(boolean filterGroupAcct) {
        this.filterGroupAcct = filterGroupAcct;
    }

    /**
     * 取出并解除这些核算单据所在的成组关系：isDeleteRecord 为 true 时删除整条成组记录，
     * 否则只移除这些单据的分录、成组记录置为未完成（分录移空则删除）。返回涉及的成组记录。
     */
    public DynamicObject[] getAndRemoveRelations(Set<Object> calBillIds, boolean isDeleteRecord) {
        boolean isNewGroupModel = AcctGroupModelHelper.isNewGroupModel();
        String groupRecKey = AcctGroupModelHelper.getGroupRecKey();
        // The entry field that holds the accounting bill id depends on the model, and the same key
        // is used both in the query filter and when matching entries below.
        String calBillIdKey = isNewGroupModel ? "calbillid" : "billid";
        String calEntryIdKey = AcctGroupModelHelper.getCalEntryIdKey();
        QFilter filter = new QFilter("entryentity." + calBillIdKey, "in", calBillIds);
        if (isNewGroupModel) {
            new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("entryentity.costaccount", filter, filterGroupAcct);
        }
        Set<Object> recordIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(groupRecKey, "id", filter.toArray())) {
            recordIds.add(row.get("id"));
        }
        // Loading by the collected id set gives each record once, even when several of its entries
        // matched the filter.
        DynamicObject[] records = BusinessDataServiceHelper.load(recordIds.toArray(), MetadataServiceHelper.getDataEntityType(groupRecKey));
        if (records.length == 0) {
            return records;
        }
        Set<Long> removeCalEntryIds = new HashSet<>(16);
        Set<Object> deleteIds = new HashSet<>(16);
        List<DynamicObject> saveRecords = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            Iterator<DynamicObject> it = record.getDynamicObjectCollection("entryentity").iterator();
            while (it.hasNext()) {
                DynamicObject entry = it.next();
                // With isDeleteRecord every entry is removed, so every loaded record becomes empty
                // and is deleted. Otherwise only entries of the given bills go. Removing through
                // the iterator keeps the loop valid while the collection shrinks.
                if (isDeleteRecord || calBillIds.contains(entry.getLong(calBillIdKey))) {
                    removeCalEntryIds.add(entry.getLong(calEntryIdKey));
                    it.remove();
                }
            }
            if (record.getDynamicObjectCollection("entryentity").isEmpty()) {
                deleteIds.add(record.getPkValue());
            } else {
                record.set("iscompleted", Boolean.FALSE);
                saveRecords.add(record);
            }
        }
        // Called before the deletes and saves below, while the stored records still contain the
        // removed entries.
        if (isNewGroupModel) {
            new CostDomainGroupHelper().deleteAndUpdateCostDomainGroup(removeCalEntryIds);
        } else {
            // In the old model, account-level records linked by bizgrouprecordid are dropped for
            // every loaded record, including records that were only shrunk and not deleted.
            DeleteServiceHelper.delete("cal_account_grouprecord", new QFilter("bizgrouprecordid", "in", recordIds).toArray());
        }
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete(groupRecKey, new QFilter("id", "in", deleteIds).toArray());
        }
        if (!saveRecords.isEmpty()) {
            SaveServiceHelper.save(saveRecords.toArray(new DynamicObject[0]));
        }
        // Returns the loaded records as changed in memory, including those just deleted from the
        // database.
        return records;
    }
}
