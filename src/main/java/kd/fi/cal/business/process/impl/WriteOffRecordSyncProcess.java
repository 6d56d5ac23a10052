/*
 * Syncs material write-off records into inventory costing by reconciling each record's cost
 * records with the cost of its bill group. doProcessor first waits for every write-off bill's cost
 * records to exist and be audited, and puts the bills back on the queue with an error if they
 * never are. It then builds bill-group relations, uses WFGroupCostCalculator to total the group
 * cost per key across cost accounts, and splits the matched cost record entries into
 * already-calculated and not-yet-calculated sets. Calculated entries are corrected through saved
 * and audited cost adjustment bills or the standard-cost difference helper. Uncalculated entries
 * go either to the in-time buffer pool or to move-average recalculation, which is followed by
 * order-difference adjustment bills, a balance update, cost-domain grouping, cost record auditing
 * and an AP write-off recompute. The omInBills set is instance state that each doProcessor call
 * reloads and that the private helpers read.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.adjbill.AdjBillDeleteHelper;
import kd.fi.cal.business.adjbill.OrderDiffAdjBillCreateHelper;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.billgroup.BillGroupWfRelationHelper;
import kd.fi.cal.business.calculate.billgroup.CostDomainGroupHelper;
import kd.fi.cal.business.calculate.billgroup.WFGroupCostCalculator;
import kd.fi.cal.business.calculate.out.CalMoveInvoker;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.CostRecordAuditInvoker;
import kd.fi.cal.business.process.inner.SyncOpLegalChecker;
import kd.fi.cal.business.process.inner.WfDiffHelper;
import kd.fi.cal.business.service.CalProcessReExcuteHandle;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalBillRuleCheckHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SyncSimpleDycHelper;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * @Description: 核销同步
 */
public class WriteOffRecordSyncProcess extends AbstractBizProcessor {

    /**
     * Read once per instance; it decides which group-record entry field links back to a cost
     * record entry.
     */
    private Boolean isNewGroupModel = AcctGroupModelHelper.isNewGroupModel();
    private String calEntryIdKey = isNewGroupModel ? "calentryid" : "billentryid";
    private static final Log logger = LogFactory.getLog(WriteOffRecordSyncProcess.class);

    /**
     * Entity numbers of the outsourcing-in bill types; doProcessor replaces it on each call, and
     * opLegalCheck and getInEIdOutEIdsMap only act on entries whose bill type is in this set.
     */
    private Set<String> omInBills = new HashSet<>(16);

    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        WFGroupCostCalculator calculator = new WFGroupCostCalculator();

        List<DynamicObject> allCostRecordDycs = new ArrayList<>(16);
        List<DynamicObject> newBizBillDycs = new ArrayList<>(16);
        boolean isAllBillAudit = true;
        String errorMsg = "";
        // Must be loaded before the retry loop, because opLegalCheck inside the loop filters on
        // it.
        omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");

        //检测核算成本记录是否已生成并审核
        int retryTimes = 5;
        // Each pass clears and rebuilds every list and flag, so only the result of the final pass
        // decides whether processing goes on; a failing pass sleeps one second before the next.
        for (int i = 0; i < retryTimes; i++) {
            //重置
            allCostRecordDycs.clear();
            newBizBillDycs.clear();
            isAllBillAudit = true;
            errorMsg = "";

            for (DynamicObject bizBill : bizBills) {
                // Per write-off bill: bill type number to its bill ids, used by the rule check and
                // the legality check below.
                Map<String, Set<Long>> entityBillIdsMap = new HashMap<>(16);
                Set<Long> billIdSet = new HashSet<>(bizBills.length);
                Set<Long> billEntryIdSet = new HashSet<>(bizBills.length);
                DynamicObjectCollection recordEntrys = bizBill.getDynamicObjectCollection("entry");
                for (DynamicObject recordEntry: recordEntrys) {
                    billIdSet.add(recordEntry.getLong("billid"));
                    billEntryIdSet.add(recordEntry.getLong("billentryid"));

                    // billtype_id is used as an entity number, the same form as the entries of
                    // omInBills.
                    Set<Long> entityBillIds = entityBillIdsMap.computeIfAbsent(recordEntry.getString("billtype_id"), k -> new HashSet<>(16));
                    entityBillIds.add(recordEntry.getLong("billid"));
                }

                // The existence query uses cal_costrecord without the issplitcreate filter, so any
                // cost record for the bill counts as existing.
                QFilter billFilter = new QFilter("bizbillid", "in", billIdSet);
                //业务单据有没有核算记录
                Set<Long> existBizBillIds = new HashSet<>();
                // try-with-resources closes the DataSet even if reading a row fails.
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                        "bizbillid", billFilter.toArray(), null)) {
                    for (Row row : ds) {
                        existBizBillIds.add(row.getLong("bizbillid"));
                    }
                }
                //不需要同步的业务单据去掉
                removeNotSyncBillIds(entityBillIdsMap, billIdSet);
                //单据操作合法性校验
                opLegalCheck(entityBillIdsMap);

                // Any bill id still to sync that has no cost record means some bill has no record
                // yet, and the attempt is marked not ready.
                if (!existBizBillIds.containsAll(billIdSet)) {
                    errorMsg = ResManager.loadKDString("未找到核算成本记录。", "WriteOffRecordSyncProcess_0", "fi-cal-business",
                            new Object[0]);
                    isAllBillAudit = false;
                    // Stops scanning the remaining bills of this pass; the flag set here makes the
                    // pass count as not ready.
                    break;
                }
                QFilter q = new QFilter("bizbillid", "in", billIdSet);
                // Cost records produced by splitting are excluded from the audit check and from
                // later processing.
                q.and("issplitcreate", "=", false);
                DynamicObject[] currentCostRecordDycs = BusinessDataServiceHelper
                        .load("cal_costrecord_subentity",
                                "id,costaccount,billstatus,bizbillid", q.toArray());
                for (DynamicObject costRecordDyc : currentCostRecordDycs) {
                    // Only status "C" counts as audited; this break leaves only the record loop,
                    // so the bill is still added below, but the cleared flag marks the pass as
                    // failed.
                    if (!"C".equals(costRecordDyc.getString("billstatus"))) {
                        errorMsg = ResManager.loadKDString("存在未审核的核算成本记录。", "WriteOffRecordSyncProcess_1",
                                "fi-cal-business", new Object[0]);
                        isAllBillAudit = false;
                        break;
                    }
                }

                allCostRecordDycs.addAll(Arrays.asList(currentCostRecordDycs));
                newBizBillDycs.add(bizBill);

            }
            // The one-second wait is skipped when every bill was ready; an interrupt is logged and
            // the loop carries on.
            if (!isAllBillAudit) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    logger.info("WriteOffRecordSyncProcess doProcessor : ", e);
                }
            }

        }

        //核算成本记录未就绪，将业务单据重新放入队列并报错
        if (!isAllBillAudit) {
            // The bills are dispatched again with a retry flag before the exception, so the caller
            // sees the failure while the same bills stay queued for another attempt.
            addQueue(bizBills);
            throw new KDBizException(errorMsg);
        }

        DynamicObject[] costRecordCol = allCostRecordDycs.toArray(new DynamicObject[0]);
        bizBills = newBizBillDycs.toArray(new DynamicObject[0]);

        //核销成本记录当前启用期间
        Map<Long, Long> costAccountPeriodMap = new HashMap<>();
        Set<Long> costRecordIdSet = new HashSet<>(costRecordCol.length);
        for (DynamicObject costRecord : costRecordCol) {
            costRecordIdSet.add(costRecord.getLong("id"));
            //当前启用期间
            costAccountPeriodMap.computeIfAbsent(costRecord.getLong("costaccount_id"), k -> PeriodHelper.getCurrentPeriod(k).getLong("id"));
        }

        Map<Long, DynamicObject> groupRecordMap = new HashMap<>(16);
        Map<String, BigDecimal> totalAddedGroupCost = new HashMap<>(16);
        Map<String, Set<String>> totalSrcBillNosMap = new HashMap<>(16);

        Set<Long> calbillids = new HashSet<Long>(4);
        Set<Long> calentryids = new HashSet<Long>(4);
        for (DynamicObject bizBill : bizBills) {
            // createRelations also adds to calbillids and calentryids, which are used much later
            // by the cost-domain group update.
            BillGroupWfRelationHelper helper = new BillGroupWfRelationHelper();
            DynamicObject groupRecord = helper.createRelations(bizBill, calbillids, calentryids);
            if (groupRecord != null) {
                groupRecordMap.put(groupRecord.getLong("id"), groupRecord);
                //按成本账簿计算并汇总组核销成本
                for (Long costAccountId : costAccountPeriodMap.keySet()) {
                    Map<String, Set<String>> srcBillNoMap = new HashMap<>(16);
                    // The result maps a key to added cost, and srcBillNoMap is filled under the
                    // same keys; dealCalculated splits these keys on "|" into cost account id,
                    // cost record entry id and either a sub-element id or a field name.
                    Map<String, BigDecimal> addedCost = calculator.calculateCost(groupRecord, bizBill.getLong("id"), costAccountId, srcBillNoMap);
                    for (Map.Entry<String, BigDecimal> addedCostEntry : addedCost.entrySet()) {
                        String key = addedCostEntry.getKey();
                        // Totals are summed across bills and accounts: if two bills each give
                        // 10.00 for the same key, the total is 20.00.
                        BigDecimal totalAddCost = totalAddedGroupCost.get(key);
                        if (totalAddCost == null) {
                            totalAddCost = addedCostEntry.getValue();
                        } else {
                            totalAddCost = totalAddCost.add(addedCostEntry.getValue());
                        }
                        totalAddedGroupCost.put(key, totalAddCost);

                        Set<String> srcBillNoSet = srcBillNoMap.get(key);
                        Set<String> totalSrcBillNos = totalSrcBillNosMap.get(key);
                        if (totalSrcBillNos == null) {
                            // The set is copied the first time so that later addAll calls do not
                            // change the calculator's own set.
                            totalSrcBillNos = new HashSet<>(srcBillNoSet);
                        } else {
                            totalSrcBillNos.addAll(srcBillNoSet);
                        }
                        totalSrcBillNosMap.put(key, totalSrcBillNos);
                    }
                }
            }
        }
        Map<String, String> totalSrcBillNos = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> e : totalSrcBillNosMap.entrySet()) {
            String key = e.getKey();
            Set<String> srcBillNos = e.getValue();
            //只取前3个
            String groupSrcBillnos = srcBillNos.stream().limit(3).collect(Collectors.joining(","));
            if (srcBillNos.size() > 3) {
                groupSrcBillnos += "...";
            }
            totalSrcBillNos.put(key, groupSrcBillnos);
        }

        //重新加载核算成本记录
        costRecordCol = BusinessDataServiceHelper
                .load(costRecordIdSet.toArray(), MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity"));

        Map<String, DynamicObject> calculatedCostRecordEntry = new HashMap<>();
        Map<Long, DynamicObject> notCalculatedCostRecordEntry = new HashMap<>();
        Set<Long> allTgtBillCostRecordIds = new HashSet<>(16);
        Set<Long> allTgtBillCostRecordEntryIds = new HashSet<>(16);
        // From here costRecordIdSet holds only the ids of records that have at least one
        // uncalculated matched entry.
        costRecordIdSet.clear();
        Set<Long> costAcctIds = new HashSet<>(16);
        //当前核销记录中委外入库单的分录id
        Set<Long> curWfRecInEIds = getInEIdOutEIdsMap(bizBills);

        for (DynamicObject costRecord : costRecordCol) {
            for (DynamicObject costRecordEntry : costRecord.getDynamicObjectCollection("entry")) {
                //是否有成本建账记录
                boolean isHasBillGroup = false;
                // Every group record is searched for each cost record entry; a match needs the
                // same linked entry id and group-entry type "1".
                for (DynamicObject groupRecord : groupRecordMap.values()) {
                    for (DynamicObject groupRecordEntry : groupRecord.getDynamicObjectCollection("entryentity")) {
                        if (groupRecordEntry.getLong(calEntryIdKey) == costRecordEntry.getLong("calentryid")
                                && "1".equals(groupRecordEntry.getString("type"))) {
                            isHasBillGroup = true;
                            //记录计算金额
                            if (isCalculated(costAccountPeriodMap, costRecord, costRecordEntry)) {
                                // Key is "costAccountId|calentryid", for example "101|202", which
                                // matches the first two parts of the totalAddedGroupCost keys read
                                // in dealCalculated.
                                calculatedCostRecordEntry.put(costRecord.getDynamicObject("costaccount").getLong("id") + "|" + costRecordEntry
                                        .getLong("calentryid"), costRecordEntry);
                            } else {
                                //未计算部分
                                costRecordIdSet.add(costRecord.getLong("id"));
                                // Uncalculated entries are keyed by their own entry id, not by
                                // calentryid, since dealNotCalculated and getBufferPoolColl work
                                // with entry ids.
                                notCalculatedCostRecordEntry.put(costRecordEntry.getLong("id"), costRecordEntry);
                                long costAccountId = costRecord.getDynamicObject("costaccount").getLong("id");
                                costAcctIds.add(costAccountId);
                            }
                            // Both calculated and uncalculated matches are collected here; these
                            // ids drive adjustment-bill deletion, balance updates and auditing.
                            allTgtBillCostRecordIds.add(costRecord.getLong("id"));
                            allTgtBillCostRecordEntryIds.add(costRecordEntry.getLong("id"));
                        }
                    }
                }
                //没有成本建账记录的委外入库分录
                String bizEntity = costRecord.getString("bizentityobject.number");
                long bizBillEId = costRecordEntry.getLong("bizbillentryid");
                boolean isOutEIdNotSynCal = curWfRecInEIds.contains(bizBillEId);
                // An outsourcing-in entry from the current write-off records that has no matching
                // group entry is handled the same way as a matched one.
                if (!isHasBillGroup && isOutEIdNotSynCal && omInBills.contains(bizEntity)) {
                    //记录计算金额
                    if (isCalculated(costAccountPeriodMap, costRecord, costRecordEntry)) {
                        calculatedCostRecordEntry.put(
                                costRecord.getDynamicObject("costaccount").getLong("id") + "|" + costRecordEntry
                                        .getLong("calentryid"), costRecordEntry);
                    } else {
                        //未计算部分
                        costRecordIdSet.add(costRecord.getLong("id"));
                        notCalculatedCostRecordEntry.put(costRecordEntry.getLong("id"), costRecordEntry);
                        long costAccountId = costRecord.getDynamicObject("costaccount").getLong("id");
                        costAcctIds.add(costAccountId);
                    }
                    allTgtBillCostRecordIds.add(costRecord.getLong("id"));
                    allTgtBillCostRecordEntryIds.add(costRecordEntry.getLong("id"));
                }
            }
        }
        //删除自动生成金额调整差异单
        dealAmtDiffAdjustBill(allTgtBillCostRecordIds, allTgtBillCostRecordEntryIds);
        // dealCalculated skips standard-cost entries, and dealCalculatedStdDiff then passes the
        // same maps to WfDiffHelper.
        dealCalculated(calculatedCostRecordEntry, totalAddedGroupCost);
        dealCalculatedStdDiff(calculatedCostRecordEntry, totalAddedGroupCost);
        //处理分录拆分的单据，当时核算，放重算队列重新计算
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)
                && !notCalculatedCostRecordEntry.isEmpty()) {
            DynamicObjectCollection coll = getBufferPoolColl(costRecordIdSet, notCalculatedCostRecordEntry.keySet());
            //插入缓存队列
            IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(coll, "cal_costrecord_subentity",
                    ActionEnum.MATERIALWRITEOFF.getValue(), false);
            handle.insertIntoPool();
        } else {
            // With the parameter off, this branch runs even when there are no uncalculated
            // entries.
            dealNotCalculated(notCalculatedCostRecordEntry, costRecordIdSet, totalAddedGroupCost, costAcctIds,
                    totalSrcBillNos);
            // Reloads all target cost records after dealNotCalculated so that the order-difference
            // helper builds its bills from their current state.
            costRecordCol = BusinessDataServiceHelper
                    .load(allTgtBillCostRecordIds.toArray(), MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity"));
            OrderDiffAdjBillCreateHelper adjBillHelper = new OrderDiffAdjBillCreateHelper(false, costRecordCol);
            adjBillHelper.createCostAdjustBill(null, null);

            if (!allTgtBillCostRecordIds.isEmpty()) {
                // Picks the balance model: the new model updates by cost record id, the old one by
                // entry ids under a distributed lock.
                boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                if (isNewBalance) {
                    updateNewBalance(allTgtBillCostRecordIds);
                } else {
                    updateBalance(allTgtBillCostRecordEntryIds, allTgtBillCostRecordIds);
                }

            }
            new CostDomainGroupHelper().insertAndUpdateCostDomainGroup(calbillids, calentryids);

            new CostRecordAuditInvoker().invoke(allTgtBillCostRecordIds);
            //应付核销记录自动重算
            autoExeApWfErrorLog(bizBills);

        }

    }

    /**
     * 应付核销日志自动重算
     */
    private void autoExeApWfErrorLog(DynamicObject[] bizBills) {
        // Catching Throwable here keeps errors of the recompute, including the inner transaction,
        // from reaching doProcessor.
        try {
            //新建事务
            try (TXHandle tx = TX.requiresNew()) {
                Set<Long> billIdSet = new HashSet<>(bizBills.length);
                for (DynamicObject bizBill : bizBills) {
                    DynamicObjectCollection recordEntrys = bizBill.getDynamicObjectCollection("entry");
                    for (DynamicObject recordEntry : recordEntrys) {
                        billIdSet.add(recordEntry.getLong("billid"));
                    }
                }
                Set<Long> apWfRecIds = new HashSet<>(16);
                // AP verify records are matched either by their head billid or by any entry's
                // e_billid, and the two queries add into one id set.
                QFilter mainBillQ = new QFilter("billid", "in", billIdSet);
                DataSet mainRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_verifyrecord",
                        "id,billid", mainBillQ.toArray(), null);
                for (Row row : mainRecDs) {
                    apWfRecIds.add(row.getLong("id"));
                }
                QFilter assBillQ = new QFilter("entry.e_billid", "in", billIdSet);
                DataSet assRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_verifyrecord",
                        "id,entry.e_billid as billid", assBillQ.toArray(), null);
                for (Row row : assRecDs) {
                    apWfRecIds.add(row.getLong("id"));
                }
                // Asks the re-execution handler to reprocess the found AP verify records under the
                // purchase write-off action.
                new CalProcessReExcuteHandle()
                        .writeOffBillReExcuter("ap_verifyrecord", apWfRecIds, ActionEnum.PUR_WRITEOFF.getValue());
            }
        } catch (Throwable e) {
            logger.error("WriteOffRecordSyncProcess-autoExeApWfErrorLog", e);
        }

    }

    /**
     * An entry counts as calculated if it is flagged iscalculated, if its record is vouchered or
     * split, or if the record's period is earlier than the cost account's current period; for
     * example, period 300 against current period 301 counts as calculated. The map must already
     * hold the record's cost account, which the first pass over the cost records ensures.
     */
    private boolean isCalculated(Map<Long, Long> costAccountPeriodMap, DynamicObject costRecord, DynamicObject costRecordEntry) {
        return costRecordEntry.getBoolean("iscalculated") || costRecord.getBoolean("isvoucher") ||
                costRecord.getBoolean("issplit") || costRecord.getLong("period_id") < costAccountPeriodMap
                .get(costRecord.getLong("costaccount_id")).longValue();
    }

    /**
     * 删除调整单
     *
     * @param allTgtBillCostRecordIds
     * @param allTgtBillCostRecordEntryIds
     */
    private void dealAmtDiffAdjustBill(Set<Long> allTgtBillCostRecordIds, Set<Long> allTgtBillCostRecordEntryIds) {
        // Targets adjustment bills whose entries point at the target cost records and entries;
        // createCostAdjustEntry writes these same invbillid and invbillentryid links.
        QFilter q = new QFilter("entryentity.invbillid", "in", allTgtBillCostRecordIds);
        q.and("entryentity.invbillentryid", "in", allTgtBillCostRecordEntryIds);
        q.and("createtype", "in"
                , new String[] { CostAdjustBilCreateTypeEnum.CAL_OUT_GROUP.getValue(),
                        CostAdjustBilCreateTypeEnum.BILL_SYNC.getValue() });
        // Bills with source type "D" are kept even when the other conditions match.
        q.and("billsrctype", "<>", "D");
        new AdjBillDeleteHelper().delete(q);
    }

    /**
     * 单据操作合法性校验
     */
    private void opLegalCheck(Map<String, Set<Long>> entityBillIdsMap) {
        // Only outsourcing-in bill types are checked; other entity types are skipped without
        // loading anything.
        for (Map.Entry<String, Set<Long>> entityBillIdsEntry : entityBillIdsMap.entrySet()) {
            if (!omInBills.contains(entityBillIdsEntry.getKey())) {
                continue;
            }
            DynamicObject[] omInBillDycs = new SyncSimpleDycHelper().getSimpleBillDycs(entityBillIdsEntry
                    .getKey(), entityBillIdsEntry.getValue());
            SyncOpLegalChecker opCheck = new SyncOpLegalChecker(omInBillDycs, ActionEnum.MATERIALWRITEOFF.getValue());
            opCheck.doCheck();
            Map<Long, SynBillErrInfo> billErrInfoMap = opCheck.getErrMap();
            // Only the first error is reported, as a KDBizException that stops the whole sync.
            if (billErrInfoMap.size() > 0) {
                throw new KDBizException(billErrInfoMap.values().iterator().next().getErrorMsg());
            }
        }
    }

    /**
     * 获取核算缓存队列集合
     *
     * @param costRecordIdSet
     * @param notCalculatedEntryIds
     * @return
     */
    private DynamicObjectCollection getBufferPoolColl(Set<Long> costRecordIdSet, Set<Long> notCalculatedEntryIds) {
        // Limits the rows to the uncalculated entries of those records, and then only to
        // non-initial, non-split records whose entry account type is move-average, FIN_FOUT or
        // standard cost.
        QFilter qs = new QFilter("id", "in", costRecordIdSet);
        qs.and(new QFilter("entry.id", "in", notCalculatedEntryIds));
        qs.and("isinitbill", "=", Boolean.FALSE);
        qs.and("issplitcreate", "=", Boolean.FALSE);
        qs.and("entry.accounttype", "in", new String[] { AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(),
                AccountTypeEnum.FIN_FOUT.getValue(), AccountTypeEnum.STANDARDCOST.getValue() });
        // Both the inventory scheme and the entry's inventory type must carry amounts forward, and
        // business types from getNotUpdBalBizType are excluded.
        qs.and("invscheme.isforwardamount", "=", Boolean.TRUE);
        qs.and("entry.invtype.isforwardamount", "=", Boolean.TRUE);
        qs.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
        // The column aliases such as entryid and queuetype are the names the buffer-pool handle
        // receives in each row.
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_costrecord",
                "id,bizbillid,calbilltype,auditdate,costaccount,entry.material as material,entry.accounttype as accounttype,"
                        + "entry.id as entryid,entry.bizbillentryid as bizbillentryid,bookdate,entry.queuetype as queuetype",
                new QFilter[] { qs });
        return coll;
    }

    /**
     * 过滤出不需核算的单据id
     *
     * @param entityBillIdsMap
     * @param billIdSet
     */
    private void removeNotSyncBillIds(Map<String, Set<Long>> entityBillIdsMap, Set<Long> billIdSet) {
        for (Map.Entry<String, Set<Long>> entityBillIdsEntry : entityBillIdsMap.entrySet()) {
            // Each bill type is checked separately, and billstatus is skipped so that the bill's
            // status alone does not fail it.
            CalBillRuleCheckHelper calBillRuleCheckHelper = new CalBillRuleCheckHelper(entityBillIdsEntry.getKey(), entityBillIdsEntry.getValue());
            calBillRuleCheckHelper.addSkipProperty("billstatus");
            Set<Long> failBillIds = calBillRuleCheckHelper.check();
            // Failed ids from every type are removed from the one shared set.
            billIdSet.removeAll(failBillIds);
        }
    }

    /**
     * For each summed group cost whose first two key parts match a calculated entry, adds the
     * difference between the group cost and the entry's current cost to a cost adjustment bill. It
     * then saves and audits the bills, throwing if the audit fails.
     */
    private void dealCalculated(Map<String, DynamicObject> calculatedCostRecordEntry,
            Map<String, BigDecimal> totalGroupCost) {
        Map<String, DynamicObject> costAdjustHeadMap = new HashMap<>(16);
        Map<Long, DynamicObject> costAdjustEntryMap = new HashMap<>();
        for (Map.Entry<String, BigDecimal> groupCostEntry : totalGroupCost.entrySet()) {
            // A key like "101|202|303" gives cost account 101, entry link 202 and group key 303.
            String[] keys = groupCostEntry.getKey().split("\\|");
            String groupKey = keys[2];
            BigDecimal groupCost = groupCostEntry.getValue();

            long elementId = 0;
            boolean isCalByElement = false;
            try {
                elementId = Long.parseLong(groupKey);
                isCalByElement = true;
            } catch (NumberFormatException e) {
                isCalByElement = false;
            }

            BigDecimal adjustCost = groupCost;
            // A zero group cost creates nothing for that key.
            if (adjustCost.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            DynamicObject costRecordEntry = calculatedCostRecordEntry.get(keys[0] + "|" + keys[1]);
            if (costRecordEntry == null) {
                continue;
            }

            DynamicObject costRecord = (DynamicObject)costRecordEntry.getParent();
            Long costRecordId = costRecord.getLong("id");
            String accountType = costRecordEntry.getString("accounttype");
            // Standard-cost entries get no bill here; dealCalculatedStdDiff handles them.
            if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                continue;
            }

            // One bill head per cost record and account type, keyed by plain string concatenation
            // of the id and the type value.
            String adjKey = costRecordId + accountType;
            DynamicObject costAdjustHead = costAdjustHeadMap
                    .computeIfAbsent(adjKey, k -> createCostAdjust(costRecord, accountType));
            // One bill entry per cost record entry, so several keys for the same entry add up on
            // that one bill entry.
            DynamicObject costAdjustEntry = costAdjustEntryMap.computeIfAbsent(costRecordEntry.getLong("id"),
                    k -> createCostAdjustEntry(costAdjustHead, costRecord, costRecordEntry));

            DynamicObject subEntry = null;
            Long materialId = costRecordEntry.getLong("material_id");
            Long currency = costRecord.getLong("localcurrency_id");
            DynamicObjectCollection subEntryCol = costAdjustEntry.getDynamicObjectCollection("subentryentity");

            // In element mode every key adds its own sub-entry; the adjustment is the group cost
            // minus the matching sub-element's actual cost, for example 120 − 100 = 20. If no
            // sub-element matches, the full group cost is used and the cost element is looked up
            // from the sub-element.
            if (isCalByElement) {
                subEntry = subEntryCol.addNew();
                boolean hasEntry = false;
                for (DynamicObject subCostRecordEntry : costRecordEntry
                        .getDynamicObjectCollection("subentrycostelement")) {
                    if (subCostRecordEntry.getLong("costsubelement_id") == elementId) {
                        hasEntry = true;
                        adjustCost = groupCost.subtract(subCostRecordEntry.getBigDecimal("sub_actualcost"));
                        subEntry.set("costelement", subCostRecordEntry.getLong("costelement_id"));
                        break;
                    }
                }
                subEntry.set("costsubelement", elementId);
                if (!hasEntry) {
                    subEntry.set("costelement", CostElementHelper.getCostElementBySub(elementId));
                }
                subEntry.set("sub_adjustamt", adjustCost);
                subEntry.set("sub_material", materialId);
                subEntry.set("sub_currency", currency);
            } else {
                // In field mode the adjustment is the group cost minus the named field's value,
                // and every such adjustment for this bill entry is added into a single sub-entry
                // created with the default material elements.
                adjustCost = groupCost.subtract(costRecordEntry.getBigDecimal(groupKey));
                if (subEntryCol.isEmpty()) {
                    subEntry = subEntryCol.addNew();
                    subEntry.set("sub_material", materialId);
                    subEntry.set("sub_currency", currency);

                    Long[] elementIds = CostElementHelper.getDefaultMaterialElements();
                    subEntry.set("costsubelement", elementIds[0]);
                    subEntry.set("costelement", elementIds[1]);
                } else {
                    subEntry = subEntryCol.get(0);
                }
                subEntry.set("sub_adjustamt", subEntry.getBigDecimal("sub_adjustamt").add(adjustCost));
            }
            // The bill entry's adjustamt adds up every adjustment written to its sub-entries.
            costAdjustEntry.set("adjustamt", costAdjustEntry.getBigDecimal("adjustamt").add(adjustCost));
        }
        // Zero-amount entries are dropped, which can leave no bills at all, so the empty check
        // comes after this call.
        new WfDiffHelper().removeZeroAmtEntryBill(costAdjustHeadMap);
        if (!costAdjustHeadMap.isEmpty()) {
            OperateOption option = OperateOption.create();
            // The ishasright option is passed only to the audit operation, not to the save.
            option.setVariableValue("ishasright", "true");
            DynamicObject[] costAdjDycs = costAdjustHeadMap.values()
                    .toArray(new DynamicObject[costAdjustHeadMap.size()]);
            costAdjDycs = (DynamicObject[]) SaveServiceHelper
                    .save(costAdjDycs);
            Set<Object> ids = new HashSet<>(costAdjDycs.length);
            for (DynamicObject costAdjDyc : costAdjDycs) {
                ids.add(costAdjDyc.getPkValue());
            }
            OperationResult result = OperationServiceHelper.executeOperate(
                    "audit",
                    "cal_costadjust_subentity",
                    ids.toArray(new Object[0]),
                    option);
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            // On failure the message joins every error or validation message and the overall
            // result message, each on its own line.
            if (!result.isSuccess()) {
                StringBuilder msg = new StringBuilder();
                msg.append(ResManager.loadKDString("出库核算失败：", "CostAdjustDeleteFunction_2", "fi-cal-business"));
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo)error;
                    msg.append(operror.getMessage()).append('\n');
                }
                msg.append(result.getMessage()).append('\n');
                throw new KDBizException(msg.toString());
            }
        }
    }

    /**
     * Adds an entry to the bill head that copies the cost record's dimensions, such as
     * organisation, material, warehouse, owner and project, and links back through invbillid,
     * invbillentryid and invbizentityobject "cal_costrecord".
     */
    private DynamicObject createCostAdjustEntry(DynamicObject costAdjustBillHead, DynamicObject costRecordInfo,
            DynamicObject costRecordEntry) {
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        DynamicObject entry = costAdjustBillHead.getDynamicObjectCollection("entryentity").addNew();
        entry.set("storageorgunit", costRecordInfo.get("storageorgunit_id"));
        entry.set("material", costRecordEntry.get("material_id"));
        entry.set("lot", costRecordEntry.get("lot"));
        entry.set("warehouse", costRecordEntry.get("warehouse_id"));
        entry.set("location", costRecordEntry.get("location_id"));
        entry.set("ownertype", "bos_org");
        entry.set("owner", costRecordEntry.get("owner_id"));
        entry.set("ecostcenter", costRecordEntry.get("ecostcenter_id"));
        entry.set("assist", costRecordEntry.get("assist_id"));
        entry.set("invbilltype", costRecordInfo.get("billtype_id"));
        entry.set("invbizdate", costRecordInfo.get("bookdate"));
        entry.set("invbillnum", costRecordInfo.getString("billno"));
        entry.set("inventryseq", costRecordEntry.get("seq"));
        entry.set("invbillid", costRecordInfo.get("id"));
        entry.set("invbizentityobject", "cal_costrecord");
        entry.set("invbillentryid", costRecordEntry.get("id"));
        entry.set("baseunit", costRecordEntry.get("baseunit_id"));
        entry.set("project", costRecordEntry.get("project_id"));
        entry.set("invtype", costRecordEntry.get("invtype_id"));
        entry.set("invstatus", costRecordEntry.get("invstatus_id"));
        entry.set("mversion", costRecordEntry.get("mversion_id"));
        entry.set("tracknumber", costRecordEntry.get("tracknumber"));
        entry.set("wbs", costRecordEntry.get("wbs"));
        //利润中心
        entry.set("profitcenter", costRecordEntry.get("profitcenter"));
        //内部利润中心
        entry.set("cprofitcenter", costRecordEntry.get("cprofitcenter"));
        //需求类型
        entry.set("requiretype", costRecordEntry.get("requiretype"));
        //配置编码
        entry.set("configuredcode", costRecordEntry.get("configuredcode"));
        entry.set("noupdatecalfields", costRecordEntry.get("noupdatecalfields"));
        //库存类型
        entry.set("stocktype", costRecordEntry.get("stocktype"));
        // Copies extension fields between the cost record and adjustment bill types after the
        // fixed fields have been set.
        CommonSettingHelper.setExFieldValue(costAdjustEntityType, costRecordEntityType, entry, costRecordEntry);

        return entry;
    }

    /**
     * 构建并创建核算调整单实体对象
     *
     * @param info
     * @param accountType
     * @return
     */
    private DynamicObject createCostAdjust(DynamicObject info, String accountType) {
        // Builds the header from the cost record. "IN" records get a supplier and business type A;
        // all others get a customer and type B.
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        String calbilltype = info.getString("calbilltype");
        if ("IN".equals(calbilltype)) {
            costAdjustBill.set("cstype", "bd_supplier");
            costAdjustBill.set("custsupplier", info.get("supplier_id"));
        } else {
            costAdjustBill.set("cstype", "bd_customer");
            costAdjustBill.set("custsupplier", info.get("customer_id"));
        }
        costAdjustBill.set("currency", info.get("localcurrency_id"));
        costAdjustBill.set("bizdate", info.getDate("bizdate"));
        costAdjustBill.set("bookdate", info.getDate("bookdate"));
        if ("IN".equals(info.getString("calbilltype"))) {
            costAdjustBill.set("biztype", "A");
        } else {
            costAdjustBill.set("biztype", "B");
        }
        // Created with status "B"; dealCalculated then saves and audits it.
        costAdjustBill.set("billstatus", "B");
        costAdjustBill.set("createtype", "F");
        costAdjustBill.set("difftype", "B");
        //标准成本时的差异来源类型与差异类型
        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
            costAdjustBill.set("createtype", "X");
            costAdjustBill.set("difftype", "G");
        }
        costAdjustBill.set("costaccount", info.getLong("costaccount_id"));
        Object accountID = info.get("costaccount_id");
        // The cost account is read from cache for its calculation org, which sets both the bill's
        // calorg and the org used for the bill number.
        DynamicObject costAccont = BusinessDataServiceHelper
                .loadSingleFromCache(accountID, "cal_bd_costaccount", "calorg");
        costAdjustBill.set("calorg", costAccont.get("calorg"));
        costAdjustBill.set("billtype", info.get("billtype_id"));
        Date date = TimeServiceHelper.now();
        costAdjustBill.set("createtime", date);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        costAdjustBill.set("creator_id", userId);
        costAdjustBill.set("adminorg", info.get("adminorg_id"));
        String number = BillNoHelper.getBillNo("cal_costadjust_subentity", costAdjustBill,
                costAccont.get("calorg_id").toString());
        costAdjustBill.set("billno", number);

        return costAdjustBill;
    }

    /**
     * Hands the uncalculated entries, their record ids, the summed group costs, the affected cost
     * accounts and the source-number text to CalMoveInvoker.
     */
    private void dealNotCalculated(Map<Long, DynamicObject> notCalculatedCostRecordEntry, Set<Long> costRecordIdSet,
            Map<String, BigDecimal> totalGroupCost, Set<Long> costAcctIds, Map<String, String> totalSrcBillNos) {
        new CalMoveInvoker().doCalMoveAndFifoByMatWf(notCalculatedCostRecordEntry, costRecordIdSet, totalGroupCost,
                costAcctIds, totalSrcBillNos);

    }

    /**
     * Delegates to the single-argument createRelations, which does not collect bill or entry ids.
     */
    private DynamicObject getGroupRecord(BillGroupWfRelationHelper helper, DynamicObject bizBill) {
        return helper.createRelations(bizBill);
    }

    /**
     * Null or empty input does nothing; otherwise the bills are sent back to the costing business
     * service under the material write-off action with retry set to "1".
     */
    private void addQueue(DynamicObject[] bizBills) {
        if (bizBills == null || bizBills.length < 1) {
            return;
        }

        Map param = new HashMap(16);
        param.put("retry", "1");
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                new Object[] { ActionEnum.MATERIALWRITEOFF.getValue(), param, bizBills });
    }

    /**
     * 更新余额
     *
     * @param entryIds
     * @param ids
     */
    private void updateBalance(Set<Long> entryIds, Set<Long> ids) {

        // The lock key includes the current account id, so balance updates under the same account
        // run one at a time.
        String acctId = CacheKeyUtil.getAcctId();
        String lockKey = "fi-cal-billsynclock_updatebal" + acctId;
        DLock dlock = DLock.createReentrant(lockKey, "fi-cal-billsynclock_updatebal");
        addLock(lockKey, dlock);
        try {
            dlock.lock();
            // Any exception, including one from taking the lock, is turned into a KDBizException
            // that carries the original error text.
            new BalanceCalculator().updateBalance4Others(entryIds.toArray(), BalanceSourceEnum.WRITE_OFF, ids);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("更新余额错误：%1$s",
                    "SyncBizBill4AuditServiceProcess_8", "fi-cal-business"), getErrorMsg(e));
            throw new KDBizException(msg);
        }
    }

    /**
     * 更新余额
     * 
     * @param balIdSet
     */
    private void updateNewBalance(Set<Long> balIdSet) {
        // Updates the balance by cost record ids through the balance operation, tagged as a
        // write-off source.
        new BalanceOpInvoker().invokeCostRecordUpdateBalOp(balIdSet, BalanceSourceEnum.WRITE_OFF);
    }

    /**
     * Standard-cost entries that dealCalculated skipped are handled here by WfDiffHelper with the
     * same maps.
     */
    private void dealCalculatedStdDiff(Map<String, DynamicObject> calculatedCostRecordEntry,
        Map<String, BigDecimal> totalAddedGroupCost) {

        new WfDiffHelper().dealCalculatedStdDiff(calculatedCostRecordEntry, totalAddedGroupCost);
    }

    /**
     * 获取委外入库单的分录id
     * @param bizBills
     * @return
     */
    private Set<Long> getInEIdOutEIdsMap(DynamicObject[] bizBills) {
        // Returns the billentryid of each write-off entry whose bill type is in omInBills, which
        // must already be loaded.
        Set<Long> omInBillEIds = new HashSet<>(16);
        for (DynamicObject bizBill : bizBills) {
            DynamicObjectCollection recordEntrys = bizBill.getDynamicObjectCollection("entry");
            for (DynamicObject recordEntry : recordEntrys) {
                String billType = recordEntry.getString("billtype_id");
                if (omInBills.contains(billType)) {
                    long billEId = recordEntry.getLong("billentryid");
                    omInBillEIds.add(billEId);
                }
            }
        }
        return omInBillEIds;
    }

    /**
     * 查询委外核销记录数据
     * @param billIdF
     * @return
     */
    private DataSet getWfDs(QFilter billIdF){
        // Combines the outsourcing write-off records from im_oswfrecord and im_mdc_omwrfrecord
        // into one DataSet with the same aliased columns, both filtered by billIdF.
        List<OrmInput> inputs = new ArrayList<>(16);
        OrmInput omPurBillInput = new OrmInput(this.getClass().getName(), "im_oswfrecord",
                "id,entry.billid billid,entry.billentryid billentryid,entry.billtype billtype",
                billIdF.toArray());
        OrmInput omSimpleBillInput = new OrmInput(this.getClass().getName(), "im_mdc_omwrfrecord",
                "id,entry.billid billid,entry.billentryid billentryid,entry.billtype billtype",
                billIdF.toArray());
        inputs.add(omPurBillInput);
        inputs.add(omSimpleBillInput);
        DataSet srcDataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
        return srcDataSet;
    }

}
