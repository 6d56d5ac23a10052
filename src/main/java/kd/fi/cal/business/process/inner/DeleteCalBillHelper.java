/*
 * Deletes the cost-accounting data produced for a batch of business bills, all treated as having
 * the first bill's entity type. It first finds matching cost records in status B, excluding
 * group-account records, and collects their ids, entry ids and calculation bill ids. It then
 * removes the group relations of those calculation bills, deletes the cost records and their
 * details, and finally deletes the calculation bills. Which calculation-bill entities are deleted
 * depends on whether the biz group model is active.
 */
package kd.fi.cal.business.process.inner;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;

/**
 * 删除业务单据的核算单与未审核（提交状态）的核算成本记录：先解除单据分组关系，再删成本记录、成本明细、核算单
 */
public class DeleteCalBillHelper {

    public void deleteCalBills(DynamicObject[] bizBills) {
        if (bizBills == null || bizBills.length == 0) {
            return;
        }
        String entity = bizBills[0].getDataEntityType().getName();
        Set<Long> bizBillIds = new HashSet<>(bizBills.length);
        for (DynamicObject bizBill : bizBills) {
            bizBillIds.add(bizBill.getLong("id"));
        }
        QFilter billFilter = new QFilter("bizbillid", "in", bizBillIds);
        billFilter.and("bizentityobject", "=", entity);
        // The status and group filters go on a copy. This leaves billFilter unrestricted, so the
        // calculation bills deleted at the end match on bill id and entity alone.
        QFilter costRecordFilter = billFilter.copy();
        costRecordFilter.and("billstatus", "=", "B");
        new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(costRecordFilter);
        Set<Object> recordIds = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        Set<Object> calBillIds = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,calbillid,entry.id", costRecordFilter.toArray(), null)) {
            for (Row row : dataSet) {
                recordIds.add(row.getLong("id"));
                entryIds.add(row.getLong("entry.id"));
                calBillIds.add(row.getLong("calbillid"));
            }
        }
        if (!calBillIds.isEmpty()) {
            BillGroupRelationHelper relationHelper = new BillGroupRelationHelper();
            relationHelper.setFilterGroupAcct(true);
            relationHelper.getAndRemoveRelations(calBillIds, false);
        }
        if (!recordIds.isEmpty()) {
            DeleteServiceHelper.delete("cal_costrecord", new QFilter("id", "in", recordIds).toArray());
            // Details are matched by entry id, so only the details of the records found above are
            // deleted.
            DeleteServiceHelper.delete("cal_costrecord_detail", new QFilter("entryid", "in", entryIds).toArray());
        }
        if (AcctGroupModelHelper.isBizGroupModel()) {
            DeleteServiceHelper.delete("cal_calbill_pk", billFilter.toArray());
        } else {
            DeleteServiceHelper.delete("cal_incalbill", billFilter.toArray());
            DeleteServiceHelper.delete("cal_outcalbill", billFilter.toArray());
        }
    }
}
