/*
 * Groups write-off and flow records by their main bill and passes them to the "CalBizService"
 * business service in batches for costing. The set-based invokeWfByBatch sorts verify records into
 * payable and receivable maps keyed by main bill id. It drops bills that fail the bill-rule check,
 * then dispatches each map in pages sized by the "wf_split_mainbill_size" parameter.
 * invokeBatchWfByIds reads record and main bill ids through an Algo DataSet sorted by bill id, so
 * each batch closes only at a bill boundary, and invokeWf loads the full records before dispatch.
 * updateUnitActCostStdCost separately rewrites unit costs on cost record entries whose stored unit
 * cost no longer matches the total.
 */
package kd.fi.cal.business.wf;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalBillRuleCheckHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * wf记录记账处理工具类
 *
 */
public class WfHelper {

    /**
     * 移除不需要同步核算成本记录的记录
     *
     * @param mainBillEntityBillIdsMap
     * @param mainBillIdWfIdsMaps
     */
    public void removeNotSyncCalWfIds(Map<String, Set<Long>> mainBillEntityBillIdsMap, Map<Long, Set<Long>>... mainBillIdWfIdsMaps) {
        // An empty map has no bills to check, so no rule check is built and the record maps stay
        // as they are.
        if (mainBillEntityBillIdsMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Set<Long>> entry : mainBillEntityBillIdsMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> billIds = entry.getValue();
            CalBillRuleCheckHelper calBillRuleCheckHelper = new CalBillRuleCheckHelper(entity, billIds);
            calBillRuleCheckHelper.addSkipProperty("billstatus");
            // check yields the ids of bills that failed. The same set is removed from every map
            // passed in, because a failed bill's records must not be dispatched under either
            // payable or receivable.
            Set<Long> failBillIds = calBillRuleCheckHelper.check();

            for (Map<Long, Set<Long>> mainBillIdWfIdsMap : mainBillIdWfIdsMaps) {
                if (!mainBillIdWfIdsMap.isEmpty()) {
                    // Removing through keySet drops the whole entry, so every record of a failed
                    // main bill goes at once.
                    mainBillIdWfIdsMap.keySet().removeAll(failBillIds);
                }
            }

        }

    }

    /**
     * 执行核销记录记账处理
     * @param verifyRecords
     */
    public void invokeWfByBatch(Set<DynamicObject> verifyRecords, String wfRecordEntity) {
        if ((verifyRecords == null) || verifyRecords.isEmpty()) {
            return;
        }
        // Bill ids are grouped by bill-type entity only for the rule check. The ap and ar maps
        // hold record ids per main bill, and only the one matching wfRecordEntity is filled.
        Map<String, Set<Long>> mainBillEntityBillIdsMap = new HashMap<>(16);
        Map<Long, Set<Long>> apMainBillIdWfIdsMap = new HashMap<>(16);
        Map<Long, Set<Long>> arMainBillIdWfIdsMap = new HashMap<>(16);

        for (DynamicObject verifyRecord : verifyRecords) {
            Long wfId = verifyRecord.getLong("id");
            // With any other entity name no record enters either map, though its bill is still
            // collected for the rule check, so nothing is dispatched for it.
            if ("ap_verifyrecord".equals(wfRecordEntity)) {
                Set<Long> wfIds = apMainBillIdWfIdsMap.computeIfAbsent(verifyRecord.getLong("billid"), k -> new HashSet<>(16));
                wfIds.add(wfId);
            }
            else if ("ar_verifyrecord".equals(wfRecordEntity)){
                Set<Long> wfIds = arMainBillIdWfIdsMap.computeIfAbsent(verifyRecord.getLong("billid"), k -> new HashSet<>(16));
                wfIds.add(wfId);
            }

            Object mainBillEntityObj = verifyRecord.get("billtype");
            String mainBillEntity;
            // billtype may arrive as a loaded reference object or as a raw value; either way its
            // id string names the entity given to the rule check.
            if (mainBillEntityObj instanceof DynamicObject) {
                mainBillEntity = ((DynamicObject) mainBillEntityObj).getString("id");
            } else {
                mainBillEntity = mainBillEntityObj.toString();
            }
            Set<Long> billIds = mainBillEntityBillIdsMap.computeIfAbsent(mainBillEntity, k -> new HashSet<>(16));
            billIds.add(verifyRecord.getLong("billid"));
        }
        // The rule check must run before dispatch so failed bills are gone first. An empty map
        // makes its dispatch return at once.
        removeNotSyncCalWfIds(mainBillEntityBillIdsMap, apMainBillIdWfIdsMap, arMainBillIdWfIdsMap);
        invokeWfByBatch(apMainBillIdWfIdsMap, ActionEnum.PUR_WRITEOFF.getValue(), "ap_verifyrecord");
        invokeWfByBatch(arMainBillIdWfIdsMap, ActionEnum.SALE_WRITEOFF.getValue(), "ar_verifyrecord");
    }

    /**
     * 按主单据分批执行记账处理
     * @param mainBillIdWfIdsMap 主单据id与wf记录id集合的映射
     */
    public void invokeWfByBatch(
            Map<Long, Set<Long>> mainBillIdWfIdsMap, String actionName, String wfRecordEntity) {
        if (mainBillIdWfIdsMap.isEmpty()) {
            return;
        }
        //获取每次分页的数量
        int size = CalDbParamServiceHelper.getInteger("wf_split_mainbill_size");
        // Main bill ids are split into consecutive pages of size. For example, 250 bills with size
        // 100 give pages of 100, 100 and 50, and each page makes one service call, so one bill's
        // records never span two calls.
        Lists.partition(new ArrayList<>(mainBillIdWfIdsMap.keySet()), size)
                .forEach(list -> {
                    Set<Long> allWfIds = new HashSet<>(16);
                    for (Long billId : list) {
                        Set<Long> wfIds = mainBillIdWfIdsMap.get(billId);
                        // Union of the record ids of all bills on this page.
                        allWfIds.addAll(wfIds);
                    }
                    //记账
                    DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService",
                            "doService", new Object[]{actionName, null, allWfIds, wfRecordEntity});
                });
    }

    /**
     * Reads id and billid of the given records from entityName, groups them by main bill in
     * bill-id order, and dispatches them through invokeWf in batches of whole main bills.
     */
    public void invokeBatchWfByIds(String actionName, String entityName, Set<Long> bizBillIds) {
        List<OrmInput> inputs = new ArrayList<>(16);
        // Ids are cut into chunks of 50000, each its own ORM input with an "in" filter, and the
        // Algo DataSet reads all chunks as one set.
        Lists.partition(new ArrayList<>(bizBillIds), 50000)
                .forEach(list -> {
                    QFilter wfIdF = new QFilter("id", "in", list);
                    OrmInput input = new OrmInput(this.getClass().getName(), entityName, "id,billid", wfIdF.toArray());
                    inputs.add(input);
                });
        Algo algo = Algo.create(this.getClass().getName());
        DataSet totalDataSet = algo.createDataSet(inputs.toArray(new OrmInput[inputs.size()]));
        // Sorting by billid makes every record of a main bill adjacent, which the batch boundary
        // test below relies on.
        totalDataSet = totalDataSet.orderBy(new String[]{"billid"});
        Long beforeMainBillId = 0L;
        Map<Long, Set<Long>> mainBillIdWfIdsMap = new HashMap<>(16);
        int size = CalDbParamServiceHelper.getInteger("wf_split_mainbill_size");
        for (Row row : totalDataSet) {
            Long wfId = row.getLong("id");
            Long mainBillId = row.getLong("billid");
            // Records with no main bill are skipped and never dispatched; since 0 is skipped, the
            // first kept row always counts as a new bill.
            if (mainBillId == null || mainBillId.equals(0L)) {
                continue;
            }
            boolean diffMainBillId = !mainBillId.equals(beforeMainBillId);
            // A batch is flushed only when a new bill starts and the map already holds size bills,
            // so a batch has at most size bills. For example, size 2 and bills 1,1,2,3 flush {1,2}
            // on reaching 3.
            if (diffMainBillId && mainBillIdWfIdsMap.size() >= size) {
                invokeWf(mainBillIdWfIdsMap, actionName, entityName);
                mainBillIdWfIdsMap = new HashMap<>(16);
            }
            Set<Long> wfIds = mainBillIdWfIdsMap.computeIfAbsent(mainBillId, k -> new HashSet<>(16));
            wfIds.add(wfId);
            beforeMainBillId = mainBillId;
        }
        // 最后一批处理
        invokeWf(mainBillIdWfIdsMap, actionName, entityName);
    }

    /**
     * Merges the record ids of every bill in the batch, loads those records with a fixed field
     * list, and passes the loaded objects, not ids, to the service. An empty batch returns without
     * a call, which covers a data set with no rows.
     */
    private void invokeWf(Map<Long, Set<Long>> mainBillIdWfIdsMap, String actionName, String entityName) {
        Set<Long> allWfIds = new HashSet<>(16);
        for (Set<Long> wfIds : mainBillIdWfIdsMap.values()) {
            allWfIds.addAll(wfIds);
        }
        if(allWfIds.isEmpty()){
            return;
        }
        String wfRecordFields = "id,billid,verifyseq,billentryid,billtype,billno,verifyqty,billstatus,createtime,auditor,modifytime,auditdate,org,entry.e_billid,entry.e_billentryid,entry.e_billno,entry.e_billtype";
        // Only these two entities also load wfseq.
        if("cal_purwfrecord".equals(entityName) || "cal_salwfrecord".equals(entityName)){
            wfRecordFields = wfRecordFields + ",wfseq";
        }
        DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityName, wfRecordFields,
                new QFilter("id", "in", allWfIds).toArray());
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService",
                "doService", new Object[]{actionName, null, bizBills});
    }

    /**
     * Reloads the given cost record entries and rewrites unit actual and unit standard cost where
     * the stored unit no longer reproduces the total.
     */
    public void updateUnitActCostStdCost(Set<Long> entryIds) {
        // Parameter order is unit actual cost, unit standard cost, entry id, matching the arrays
        // built below.
        String updateEntrysql = "update t_cal_calcostrecordentry set funitactualcost = ?, funitstandardcost = ?  where fentryid = ?";

        List<Object[]> paramList = new ArrayList<>();
        QFilter costRecF = new QFilter("entry.id", "in", entryIds);
        DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "entry.baseqty baseqty,entry.unitstandardcost unitstandardcost,entry.standardcost standardcost, entry.unitactualcost unitactualcost, entry.actualcost actualcost,localcurrency.amtprecision amtprecision,entry.id entryid",
                costRecF.toArray(), null);
        try(DataSet ds = costRecDs){
            for (Row row: ds) {
                // Rounding precision comes from the cost record's local currency.
                Integer amtPrecision = row.getInteger("amtprecision");

                BigDecimal baseQty = row.getBigDecimal("baseqty");
                BigDecimal actCost = row.getBigDecimal("actualcost");
                BigDecimal unitActCost = row.getBigDecimal("unitactualcost");
                BigDecimal stdCost = row.getBigDecimal("standardcost");
                BigDecimal unitStdCost = row.getBigDecimal("unitstandardcost");
                // A unit cost is recomputed only when stored unit cost times quantity, rounded to
                // the currency precision, no longer equals the total. For example, cost 10.00,
                // quantity 3 and unit 3.33 give 9.99, so the unit becomes 3.3333333333. A zero
                // quantity keeps its unit costs.
                BigDecimal preUnitActMulQty = unitActCost.multiply(baseQty).setScale(amtPrecision, RoundingMode.HALF_UP);
                BigDecimal preUnitStdMulQty = unitStdCost.multiply(baseQty).setScale(amtPrecision, RoundingMode.HALF_UP);
                boolean actDiff = baseQty.signum() != 0 && actCost.compareTo(preUnitActMulQty) != 0;
                if (actDiff) {
                    // The recomputed unit keeps 10 decimal places whatever the currency precision.
                    unitActCost = actCost.divide(baseQty, 10, RoundingMode.HALF_UP);
                }
                boolean stdDiff = baseQty.signum() != 0 && stdCost.compareTo(preUnitStdMulQty) != 0;
                if (stdDiff) {
                    unitStdCost = stdCost.divide(baseQty, 10, RoundingMode.HALF_UP);
                }
                // If only one of the two differs, the other is written back unchanged, because the
                // update always sets both columns.
                if (actDiff || stdDiff) {
                    paramList.add(new Object[]{unitActCost, unitStdCost, row.getLong("entryid")});
                }
            }
        }
        if (paramList.size() > 0) {
            // All changed entries go in one batch update; with none changed there is no database
            // call.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateEntrysql, paramList);
        }
    }
}
