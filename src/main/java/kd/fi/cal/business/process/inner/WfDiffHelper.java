/*
 * Builds standard cost difference bills for calculated cost record entries whose group cost has
 * moved, then saves and audits them in one pass. dealCalculatedStdDiff walks the group cost map
 * and keeps only standard-cost entries with a nonzero amount. Each difference is added to one bill
 * per cost record and one entry per record entry, and also per sub-element into a side map.
 * removeZeroAmtEntryBill prunes zero totals and empty bills before saving. The side map is keyed
 * by the record entry id that each diff entry stores in invbillentryid, and it becomes the
 * per-sub-element detail parameters passed to the audit operation.
 */
package kd.fi.cal.business.process.inner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * 委外核销（材料核销）差异单处理：去掉零金额的调整单；已核算的标准成本分录按组成本生成标准成本差异单并审核
 */
public class WfDiffHelper {

    /**
     * Entity used for the new bills, their metadata, their bill numbers and the audit call.
     */
    private static final String STD_DIFF = "cal_stdcostdiffbill";

    /** 去掉调整金额为0的分录，没有分录的单据从map中移除 */
    public void removeZeroAmtEntryBill(Map<String, DynamicObject> costAdjustHeadMap) {
        // Edits the caller's map in place through iterators, so rows can be removed during the
        // walk.
        for (Iterator<Map.Entry<String, DynamicObject>> it = costAdjustHeadMap.entrySet().iterator(); it.hasNext();) {
            DynamicObjectCollection entries = it.next().getValue().getDynamicObjectCollection("entryentity");
            for (Iterator<DynamicObject> entryIt = entries.iterator(); entryIt.hasNext();) {
                BigDecimal adjustAmt = entryIt.next().getBigDecimal("adjustamt");
                // A null amount is treated like zero and the entry is dropped.
                if (adjustAmt == null || adjustAmt.signum() == 0) {
                    entryIt.remove();
                }
            }
            // A bill whose entries were all zero or null leaves the map entirely.
            if (entries.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * 组成本key为 账簿id|核算分录id|子要素id或成本字段，已核算分录key为 账簿id|核算分录id。
     * 标准成本分录的差异 = 组成本 - 分录当前成本（子要素实际成本或该成本字段），每张成本记录一张标准成本差异单
     */
    public void dealCalculatedStdDiff(Map<String, DynamicObject> calculatedCostRecordEntry,
            Map<String, BigDecimal> totalAddedGroupCost) {
        // Bills are keyed by cost record id and entries by record entry id, so several group cost
        // keys on one record entry share one diff entry.
        Map<String, DynamicObject> diffBillMap = new HashMap<>(16);
        Map<Long, DynamicObject> diffEntryMap = new HashMap<>(16);
        // Maps record entry id to sub-element id to summed difference; it feeds the audit detail
        // parameters after saving.
        Map<Long, Map<Long, BigDecimal>> entrySubEleAmtMap = new HashMap<>(16);
        for (Map.Entry<String, BigDecimal> groupCostEntry : totalAddedGroupCost.entrySet()) {
            // Key parts are the book id, the record entry id, then either a sub-element id or a
            // cost field name.
            String[] keys = groupCostEntry.getKey().split("\\|");
            DynamicObject costRecordEntry = calculatedCostRecordEntry.get(keys[0] + "|" + keys[1]);
            // Skipped when the book and entry pair has no calculated entry, the group cost is
            // zero, or the entry's account type is not standard cost.
            if (costRecordEntry == null || groupCostEntry.getValue().signum() == 0
                    || !AccountTypeEnum.STANDARDCOST.getValue().equals(costRecordEntry.getString("accounttype"))) {
                continue;
            }
            DynamicObject costRecord = (DynamicObject) costRecordEntry.getParent();
            long entryId = costRecordEntry.getLong("id");
            // Null when the third part is not a number, which selects the cost-field branch below.
            Long subElementId = parseLong(keys[2]);
            BigDecimal diff;
            // Example: group cost 150 for sub-element 30 whose sub_actualcost is 100 gives a
            // difference of 50. If no sub-entry has that id, the current cost stays zero and the
            // whole 150 is the difference.
            if (subElementId != null) {
                BigDecimal current = BigDecimal.ZERO;
                for (DynamicObject subEntry : costRecordEntry.getDynamicObjectCollection("subentrycostelement")) {
                    if (subEntry.getLong("costsubelement_id") == subElementId) {
                        current = subEntry.getBigDecimal("sub_actualcost");
                        break;
                    }
                }
                diff = groupCostEntry.getValue().subtract(current);
            } else {
                // The third part names a field on the record entry, and the difference is booked
                // under the first default material element.
                diff = groupCostEntry.getValue().subtract(costRecordEntry.getBigDecimal(keys[2]));
                subElementId = CostElementHelper.getDefaultMaterialElements()[0];
            }
            // A bill or entry is created only on the first hit for its key, so each record gets
            // one bill and each record entry one diff entry.
            DynamicObject bill = diffBillMap.computeIfAbsent(String.valueOf(costRecord.getLong("id")),
                    k -> createDiffBill(costRecord));
            DynamicObject diffEntry = diffEntryMap.computeIfAbsent(entryId,
                    k -> createDiffEntry(bill, costRecord, costRecordEntry));
            // adjustamt starts at zero and adds every difference for this entry, e.g. 50 and -20
            // give 30; diff_h follows the running total.
            diffEntry.set("adjustamt", diffEntry.getBigDecimal("adjustamt").add(diff));
            diffEntry.set("diff_h", diffEntry.getBigDecimal("adjustamt"));
            // The same amounts are also split by sub-element, e.g. 50 under sub-element 30 and -20
            // under the default element.
            entrySubEleAmtMap.computeIfAbsent(entryId, k -> new HashMap<>(4)).merge(subElementId, diff, BigDecimal::add);
        }
        // Entries whose differences net to zero are dropped before saving, along with bills left
        // empty.
        removeZeroAmtEntryBill(diffBillMap);
        if (diffBillMap.isEmpty()) {
            return;
        }
        DynamicObject[] bills = diffBillMap.values().toArray(new DynamicObject[0]);
        // Detail parameters are built from the saved bills so each one carries the entry id
        // assigned on save.
        bills = SaveServiceHelper.save(bills);
        List<CostAdjustDetailParams> detailParams = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // invbillentryid holds the record entry id used as the key above, which links each
                // saved diff entry back to its sub-element amounts.
                for (Map.Entry<Long, BigDecimal> subEleAmt : entrySubEleAmtMap.get(entry.getLong("invbillentryid")).entrySet()) {
                    CostAdjustDetailParams param = new CostAdjustDetailParams();
                    param.setEntryid(entry.getLong("id"));
                    param.setCostSubElementId(subEleAmt.getKey());
                    param.setCostElementId(CostElementHelper.getCostElementBySub(subEleAmt.getKey()));
                    param.setAdjustAmt(subEleAmt.getValue());
                    param.setDdiff_h(subEleAmt.getValue());
                    detailParams.add(param);
                }
            }
        }
        OperateOption option = OperateOption.create();
        // All detail rows reach the audit as one JSON string under this variable.
        option.setVariableValue("CostAdjustDetailParms", SerializationUtils.toJsonString(detailParams));
        option.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("audit", STD_DIFF, bills, option);
        // On failure, every error or validation message is joined with new lines, followed by the
        // overall message, and thrown as one KDBizException.
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder(ResManager.loadKDString("标准成本差异单审核失败：", "WfDiffHelper_0",
                    "fi-cal-business"));
            for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
                msg.append(error.getMessage()).append('\n');
            }
            msg.append(result.getMessage());
            throw new KDBizException(msg.toString());
        }
    }

    /**
     * Returns null instead of throwing for non-numeric text, including a null string.
     */
    private static Long parseLong(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Fills a new header from the cost record; the calculation organisation and bill number come
     * from the cost account loaded from cache.
     */
    private DynamicObject createDiffBill(DynamicObject costRecord) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(STD_DIFF);
        // "IN" picks the supplier side and biz type A; any other value, null included, picks the
        // customer side and biz type B.
        boolean isIn = "IN".equals(costRecord.getString("calbilltype"));
        bill.set("cstype", isIn ? "bd_supplier" : "bd_customer");
        bill.set("custsupplier", isIn ? costRecord.get("supplier_id") : costRecord.get("customer_id"));
        bill.set("currency", costRecord.get("localcurrency_id"));
        bill.set("bizdate", costRecord.getDate("bizdate"));
        bill.set("bookdate", costRecord.getDate("bookdate"));
        bill.set("biztype", isIn ? "A" : "B");
        bill.set("billstatus", "B");
        bill.set("createtype", CostAdjustBilCreateTypeEnum.BILL_SYNC.getValue());
        bill.set("difftype", "G");
        bill.set("costaccount", costRecord.getLong("costaccount_id"));
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costRecord.get("costaccount_id"),
                "cal_bd_costaccount", "calorg");
        bill.set("calorg", costAccount.get("calorg"));
        bill.set("billtype", costRecord.get("billtype_id"));
        bill.set("createtime", new Date());
        bill.set("creator_id", Long.valueOf(RequestContext.get().getUserId()));
        bill.set("adminorg", costRecord.get("adminorg_id"));
        // The bill number is requested after the header fields are set and is scoped by the cost
        // account's calorg id.
        bill.set("billno", BillNoHelper.getBillNo(STD_DIFF, bill, costAccount.get("calorg_id").toString()));
        return bill;
    }

    /**
     * Adds a new row to the bill's entry collection and copies its dimensions from the record
     * entry.
     */
    private DynamicObject createDiffEntry(DynamicObject bill, DynamicObject costRecord, DynamicObject recordEntry) {
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("storageorgunit", costRecord.get("storageorgunit_id"));
        entry.set("material", recordEntry.get("material_id"));
        entry.set("lot", recordEntry.get("lot"));
        entry.set("warehouse", recordEntry.get("warehouse_id"));
        entry.set("location", recordEntry.get("location_id"));
        entry.set("ownertype", "bos_org");
        entry.set("owner", recordEntry.get("owner_id"));
        entry.set("assist", recordEntry.get("assist_id"));
        entry.set("accounttype", recordEntry.get("accounttype"));
        // Starts at zero because dealCalculatedStdDiff adds each difference onto it.
        entry.set("adjustamt", BigDecimal.ZERO);
        entry.set("invbilltype", costRecord.get("billtype_id"));
        entry.set("invbizdate", costRecord.get("bookdate"));
        entry.set("invbillnum", costRecord.getString("billno"));
        entry.set("inventryseq", recordEntry.get("seq"));
        // The inv fields point back to the source cost record and entry; invbillentryid is the key
        // used to match detail parameters after save.
        entry.set("invbillid", costRecord.get("id"));
        entry.set("invbizentityobject", "cal_costrecord");
        entry.set("invbillentryid", recordEntry.get("id"));
        entry.set("baseunit", recordEntry.get("baseunit_id"));
        entry.set("project", recordEntry.get("project_id"));
        entry.set("invtype", recordEntry.get("invtype_id"));
        entry.set("invstatus", recordEntry.get("invstatus_id"));
        entry.set("noupdatecalfields", recordEntry.get("noupdatecalfields"));
        entry.set("stocktype", recordEntry.get("stocktype"));
        // Extended field values are copied from the record entry using the metadata of both entity
        // types.
        CommonSettingHelper.setExFieldValue(MetadataServiceHelper.getDataEntityType(STD_DIFF),
                MetadataServiceHelper.getDataEntityType("cal_costrecord"), entry, recordEntry);
        return entry;
    }
}
