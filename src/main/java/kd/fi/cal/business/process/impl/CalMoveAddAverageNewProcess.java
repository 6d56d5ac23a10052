/*
 * Runs immediate cost calculation for a batch of business bills whose cost records use moving
 * weighted average, FIFO or standard cost. doProcessor first queries the matching cost records and
 * sorts each one by direction (inbound or outbound), by virtual or ordinary, and by accounting
 * type. It then checks bill groups for source bills not yet synchronised, optionally
 * pre-calculates to cache zero-price, negative-price and negative-quantity results, takes locks,
 * and drops outsourced inbound bills that must not be calculated. Next it either calculates every
 * bucket in a fixed order, removing failed bills and repeating until a pass succeeds, or writes
 * the records to the buffer pool when entry-split calculation is switched on. Instance fields
 * carry state between these steps: the group-to-target map filled by the group check feeds the
 * standard-cost group step, and the pre-calculation caches feed every later moving-average run.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.business.bizfinint.BizFinIntOrderRedisLock;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.calculate.out.FIFOCalculate;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.business.calculate.out.MoveAddAverageCalculate4Sync;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.process.inner.CalMoveDlock;
import kd.fi.cal.business.process.inner.OmInBillInfoHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.BizGroupRecordHelper;
import kd.fi.cal.common.helper.CalCustomEventCallHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.CommonUtils;
import kd.sdk.fi.cal.extpoint.calintime.ICalMoveGroupCost;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 移动加权成本核算
 */
public class CalMoveAddAverageNewProcess extends AbstractBizProcessor {
    private static final Log logger = LogFactory.getLog(CalMoveAddAverageNewProcess.class);

    /**
     * Entity numbers of the bill types set up under the ominbiztype business type; reloaded at the
     * start of every doProcessor run and read by both outsourced-inbound filters to decide whether
     * the batch needs extra filtering.
     */
    private Set<String> omInBills = new HashSet<>(16);

    /**
     * Mode value passed to OmInBillInfoHelper.getSubTypeAndBizId, which fills the needRemove set
     * that both outsourced-inbound filters then take out of calculation.
     */
    private static final String NO_FEED = "N";

    /**
     * Group id, as a string, mapped to the target business bill ids of that group; filled by
     * whichever group check runs and later read in full by dealGroupCost4StandardType, so the
     * check must run before any standard-cost group step. Entries are only ever added in this
     * class, so they build up if one instance processes more than one batch.
     */
    private Map<String, Set<Long>> billGroupIdTgtBillIdMap = new HashMap<>(16);

    /**
     * Zero-price results gathered by doCalMovePreCal across all its calls, keyed as the calculator
     * returns them, and handed to every later moving-average calculator in doCalMoved.
     */
    private Map<Long, CostPriceResultInfo> preZeroPrice = new HashMap<>(16);
    /**
     * Same as preZeroPrice, for negative prices found during pre-calculation.
     */
    private Map<Long, CostPriceResultInfo> preNegativePrice = new HashMap<>(16);
    /**
     * Same as preZeroPrice, for negative quantities found during pre-calculation.
     */
    private Map<Long, CostPriceResultInfo> preNegativeQty = new HashMap<>(16);
    // 已取到0成本的分录id
    private Set<Long> hasGetZeroPriceEntryIds = new HashSet<>(16);
    /**
     * Entry ids for which pre-calculation already fetched a negative price; like the zero-price
     * set above, it only grows, and doCalMoved hands each calculator a fresh copy so the
     * calculator's changes do not flow back into this field.
     */
    private Set<Long> hasGetNegPriceEntryIds = new HashSet<>(16);

    /**
     * Entity name of the first bill in the current batch, set by doProcessor and passed to every
     * MoveAddAverageCalculate4Sync; all bills in one call are treated as this entity.
     */
    private String bizBillEntity = null;

    /**
     * 移动加权平均成本核算
     */
    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        // An empty batch, or one whose first bill is an initial bill, needs no calculation; only
        // the first bill's entity is checked, so bizBills is assumed to hold a single entity type.
        if (bizBills.length == 0) {
            return;
        }
        if ("im_initbill".equals(bizBills[0].getDataEntityType().getName())){
            return;
        }

        bizBillEntity = bizBills[0].getDataEntityType().getName();

        Map<Long, DynamicObject> billIdDycMap = new HashMap<>(16);
        Set<Long> idSet = new HashSet<>();
        // Bill ids drive the cost record query; the id-to-bill map is used later to hand bills
        // that must be retried back to calProcessContext. Null entries are skipped here.
        for (DynamicObject bill : bizBills) {
            if (Objects.isNull(bill)) {
                continue;
            }
            idSet.add(Long.valueOf(bill.getLong("id")));
            billIdDycMap.put(Long.valueOf(bill.getLong("id")), bill);
        }
        // 委外入库业务类型对应的单据
        omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
        // 成本核算类型
        String auditType = String.valueOf((params.get("type")));
        // 成本记录
        String entityName = "cal_costrecord";

        // Only cost records of this batch that are not initial bills and were not created by
        // splitting take part.
        QFilter qs = new QFilter("bizbillid", "in", idSet);

        qs.and("isinitbill", "=", false);

        qs.and("issplitcreate", "=", false);

        // Moving average, FIFO and standard cost are the only accounting types fetched, so every
        // row sorted below falls into one of these three.
        qs.and("entry.accounttype", "in", new String[] {AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(), AccountTypeEnum.FIN_FOUT.getValue(),
            AccountTypeEnum.STANDARDCOST.getValue()});

        // Both the inventory scheme and the entry's inventory type must carry amounts forward, and
        // business types on the not-update-balance list are left out.
        qs.and("invscheme.isforwardamount", "=", true);
        qs.and("entry.invtype.isforwardamount", "=", true);

        qs.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

        CalGroupAccountHelper groupAccountHelper = new CalGroupAccountHelper();
        // The helper adds a further condition to qs for group accounts before the filter is turned
        // into an array.
        groupAccountHelper.addNotGroupAcctFilter4Bill(qs);

        QFilter[] filter6 = qs.toArray();

        // Entry fields are selected alongside header fields, so the rows are per cost record
        // entry: one record with several entries shows up several times with the same id and
        // bizbillid.
        DynamicObjectCollection coll = QueryServiceHelper.query(entityName,
                "id,bizbillid,calbilltype,auditdate,costaccount,entry.material as material,entry.accounttype as accounttype,entry.id as entryid,entry.bizbillentryid as bizbillentryid,bookdate,entry.queuetype as queuetype,datatype,costaccount.accountcosttype as accountcosttype,bizentityobject",
                filter6);
        // No matching cost records means nothing to calculate, lock or pool.
        if (coll.isEmpty()) {
            return;
        }
        // 是否存在转销售虚拟和转成本
        Set<Long> transBizBillId = new HashSet<>(coll.size());
        Set<Long> profitAccountId = new HashSet<>(16);
        // First pass: transBizBillId collects bills that have any row with datatype "A", and
        // profitAccountId collects cost accounts whose accountcosttype is "C". The second pass
        // needs both sets complete before it can send a row to the virtual buckets.
        for (DynamicObject info : coll) {
            String datatype = info.getString("datatype");
            long bizbillid = info.getLong("bizbillid");
            if ("A".equals(datatype)) {
                transBizBillId.add(bizbillid);
            }
            String accountcosttype = info.getString("accountcosttype");
            if ("C".equals(accountcosttype)) {
                profitAccountId.add(info.getLong("costaccount"));
            }
        }
        // 入库单FIFO成本
        Map<Long, Map<Long, Long>> inBillFifoMap = new HashMap<>(coll.size());
        // 出库单FIFO成本
        Map<Long, Map<Long, Long>> outBillFifoMap = new HashMap<>(coll.size());
        // 入库单移动平均加权
        Map<Long, Set<Long>> inBillMap = new HashMap<>(coll.size());
        // 出库单移动平均加权
        Map<Long, Set<Long>> outBillMap = new HashMap<>(coll.size());

        // Standard-cost buckets hold business bill entry ids per bill, not cost record ids,
        // because dealGroupCost4StandardType reloads the records by entry id.
        Map<Long, Set<Long>> outStdMap = new HashMap<>(coll.size());
        Map<Long, Set<Long>> inStdMap = new HashMap<>(coll.size());

        // 虚拟入库单移动平均加权
        Map<Long, Set<Long>> inVirBillMap = new HashMap<>(coll.size());
        // 虚拟出库单移动平均加权
        Map<Long, Set<Long>> outVirBillMap = new HashMap<>(coll.size());
        // 虚拟出库标准成本
        Map<Long, Set<Long>> outVirStdMap = new HashMap<>(coll.size());
        // 虚拟入库标准成本
        Map<Long, Set<Long>> inVirStdMap = new HashMap<>(coll.size());

        // 虚拟入库单FIFO成本
        Map<Long, Map<Long, Long>> inVirBillFifoMap = new HashMap<>(coll.size());
        // 虚拟出库单FIFO成本
        Map<Long, Map<Long, Long>> outVirBillFifoMap = new HashMap<>(coll.size());

        // 出库核算是否执行成功
        Map<Long, Boolean> isOutMoveAddSuccessMap = new HashMap<>(coll.size());
        // 入库核算是否执行成功
        Map<Long, Boolean> isInMoveAddSuccessMap = new HashMap<>(coll.size());
        // Set only when a moving-average or FIFO row exists; standard-cost rows alone do not need
        // the locks taken by addLock.
        boolean isHasMoveFifo = false;
        // Second pass sorts every row into one of twelve buckets: first by calbilltype OUT versus
        // anything else, then virtual versus ordinary, then by accounting type.
        for (DynamicObject info : coll) {
            long bizBillId = info.getLong("bizbillid");
            String bizEntityObject = info.getString("bizentityobject");
            Map<Long, Map<Long, Long>> thisFifoMap = null;
            Map<Long, Set<Long>> thisMap = null;
            Map<Long, Set<Long>> stdMap = null;

            String datatype = info.getString("datatype");
            long costAccount = info.getLong("costaccount");
            // 出库单
            if ("OUT".equals(info.getString("calbilltype"))) {
                // An outbound row goes to the virtual buckets when all of these hold: its own
                // datatype is not "A", its bill has another row with datatype "A", its cost
                // account is in profitAccountId, and the entity is one of the five listed. For
                // example, a non-"A" im_saloutbill row on such an account, in a bill that also has
                // an "A" row, lands in outVirBillMap. Any other outbound row uses the ordinary
                // buckets.
                if (!"A".equals(datatype) && transBizBillId.contains(bizBillId) && profitAccountId.contains(costAccount)
                        && ("im_materialreqoutbill".equals(bizEntityObject) || "im_mdc_mftproorder".equals(bizEntityObject)
                        || "im_mdc_mftreturnorder".equals(bizEntityObject) || "im_mdc_mftfeedorder".equals(bizEntityObject)
                        || "im_saloutbill".equals(bizEntityObject))) {
                    thisFifoMap = outVirBillFifoMap;
                    thisMap = outVirBillMap;
                    stdMap = outVirStdMap;
                } else {
                    thisFifoMap = outBillFifoMap;
                    thisMap = outBillMap;
                    stdMap = outStdMap;
                }
            } else {
                // Same rule for inbound rows, limited to the three listed inbound entities; every
                // row whose calbilltype is not OUT is handled as inbound.
                if (!"A".equals(datatype) && transBizBillId.contains(bizBillId) && profitAccountId.contains(costAccount)
                        && ("im_purinbill".equals(bizEntityObject) || "im_mdc_mftmanuinbill".equals(bizEntityObject)
                        || "im_mdc_mftreturnbill".equals(bizEntityObject))) {
                    thisFifoMap = inVirBillFifoMap;
                    thisMap = inVirBillMap;
                    stdMap = inVirStdMap;
                } else {
                    thisFifoMap = inBillFifoMap;
                    thisMap = inBillMap;
                    stdMap = inStdMap;
                }
            }

            // Moving-average rows collect cost record ids per bill; repeated ids from multi-entry
            // records collapse in the set.
            if (AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(info.getString("accounttype"))) {
                Set<Long> costRecordSet = thisMap.computeIfAbsent(bizBillId, k -> new HashSet<>());
                costRecordSet.add(Long.valueOf(info.getLong("id")));
                isHasMoveFifo = true;
            }
            // FIFO rows keep one cost record id per bill and cost account, so a later row for the
            // same bill and account replaces the earlier id.
            if (AccountTypeEnum.FIN_FOUT.getValue().equals(info.getString("accounttype"))) {
                Map<Long, Long> costRecordMap = thisFifoMap.computeIfAbsent(bizBillId, k -> new HashMap<>());
                costRecordMap.put(Long.valueOf(info.getLong("costaccount")), Long.valueOf(info.getLong("id")));
                isHasMoveFifo = true;
            }
            // Standard-cost rows store the business bill entry id and leave isHasMoveFifo
            // unchanged.
            if (AccountTypeEnum.STANDARDCOST.getValue().equals(info.getString("accounttype"))) {
                Set<Long> costRecordSet = stdMap.computeIfAbsent(bizBillId, k -> new HashSet<>());
                costRecordSet.add(Long.valueOf(info.getLong("bizbillentryid")));
            }
        }
        // Every bill with at least one matching cost record goes through the group source check.
        Set<Long> realTimeBizBillIds = new HashSet<>(16);
        for (DynamicObject costRecordDyc : coll) {
            realTimeBizBillIds.add(costRecordDyc.getLong("bizbillid"));
        }
        String bizEntity = bizBills[0].getDataEntityType().getName();
        List<Long> retryBillIds;
        // Under the business-group model, checkSrcBillByBizBillGroup reads im_bgrecord; otherwise
        // checkSrcBillByBillGroup reads the account group records. Both record an error for each
        // blocked bill and return its id for retry.
        if (AcctGroupModelHelper.isBizGroupModel()) {
            retryBillIds = this.checkSrcBillByBizBillGroup(bizEntity, realTimeBizBillIds);
        } else {
            retryBillIds = this.checkSrcBillByBillGroup(realTimeBizBillIds);
        }

        // 预核算，先处理虚拟入库
        doCalMovePreCal(entityName, inVirBillMap, bizBills, auditType);
        // The four moving-average buckets are pre-calculated before locking and before any bill is
        // dropped. Each call only adds to the instance caches that doCalMoved later hands to the
        // real calculators; FIFO and standard-cost buckets are never pre-calculated.
        doCalMovePreCal(entityName, outBillMap, bizBills, auditType);
        doCalMovePreCal(entityName, inBillMap, bizBills, auditType);
        doCalMovePreCal(entityName, outVirBillMap, bizBills, auditType);
        // 加锁
        addLock(idSet, isHasMoveFifo);

        // Bills filtered out of the inbound moving-average and FIFO buckets are gathered into one
        // mutable set, which the buffer-pool branch uses to skip them too.
        Set<Long> noCalMoveBizBillIds = removeOmInBillCalMove(bizEntity, inBillMap);
        Set<Long> noCalFifoBizBillIds = removeOmInBillFifo(inBillFifoMap, bizBills);
        noCalMoveBizBillIds.addAll(noCalFifoBizBillIds);

        // 移除已记录错误的单据
        for (ErrorMsg item : getErrors()) {
            // Every bill id reported by getErrors() is removed from all twelve buckets so it is
            // not calculated in this run.
            Long bizBillid = item.getId();
            removeErrorDyMap(bizBillid, inBillFifoMap, outBillFifoMap, outBillMap, inBillMap, inStdMap, outStdMap,
                    inVirBillMap, outVirBillMap, outVirStdMap, inVirStdMap, inVirBillFifoMap, outVirBillFifoMap);
        }
        // 有失败的单据，重试
        for (Long billId : retryBillIds) {
            // Bills blocked by the group check are handed back for retry now and added to the
            // not-calculated set, so the buffer pool leaves them out as well.
            calProcessContext.addRetryBillDyc(billIdDycMap.get(billId));
        }
        noCalMoveBizBillIds.addAll(retryBillIds);
        // With entry-split immediate calculation off, every bucket is calculated here in a fixed
        // order: virtual inbound, ordinary outbound, ordinary inbound, then virtual outbound, each
        // as moving average, then FIFO, then standard cost. With it on, the else branch only
        // writes the records to the buffer pool.
        if(!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)){
            if (!inVirBillMap.isEmpty()) {
                Collection<Object[]> outErrors;
                // Each pass recalculates all bills left in the bucket. Failed bills are removed
                // from every bucket and get an error, and the loop repeats until a pass returns
                // null or an empty collection. Each error array carries the bill id at index 0 and
                // the message at index 1.
                do {
                    outErrors = doCalMoved(entityName, inVirBillMap, bizBills, auditType);
                    if (outErrors == null || outErrors.isEmpty()) {
                        break;
                    }
                    for (Object[] objs : outErrors) {
                        // 移除失败单据
                        Long bizBillid = (Long) objs[0];
                        String errorMsg = (String) objs[1];
                        removeErrorDyMap(bizBillid, inBillFifoMap, outBillFifoMap, outBillMap, inBillMap, inStdMap,
                                outStdMap, inVirBillMap, outVirBillMap, outVirStdMap, inVirStdMap, inVirBillFifoMap,
                                outVirBillFifoMap);
                        // 记录失败消息
                        this.addErrorMsg(bizBillid, "3", errorMsg);
                    }
                } while (true);
                // Every bill still in the bucket after the loop passed moving-average calculation;
                // this flag makes a later FIFO failure for the same bill abort the whole run.
                Iterator successIterator = inVirBillMap.entrySet().iterator();

                while (successIterator.hasNext()) {
                    Entry<Long, Set<Long>> e = (Entry) successIterator.next();
                    isInMoveAddSuccessMap.put(e.getKey(), true);
                }
            }
            // FIFO for virtual inbound bills follows the same remove-and-repeat loop through
            // doCalFifo.
            if (!inVirBillFifoMap.isEmpty()) {
                Collection<Object[]> inErrors;
                do {
                    inErrors = doCalFifo(entityName, inVirBillFifoMap, auditType);
                    if (inErrors == null || inErrors.isEmpty()) {
                        break;
                    }
                    for (Object[] objs : inErrors) {
                        Long bizBillid = (Long) objs[0];
                        String errorMsg = (String)objs[1];

                        Boolean isInMoveAddSuccess = isInMoveAddSuccessMap.get(bizBillid);
                        // A bill whose moving-average part already succeeded in this run is not
                        // simply dropped: the error is thrown and ends the whole processor
                        // instead.
                        if (isInMoveAddSuccess != null && isInMoveAddSuccess == true) {
                            throw new KDBizException(errorMsg);
                        }
                        removeErrorDyMap(bizBillid, inBillFifoMap, outBillFifoMap, outBillMap, inBillMap, inStdMap,
                                outStdMap, inVirBillMap, outVirBillMap, outVirStdMap, inVirStdMap, inVirBillFifoMap,
                                outVirBillFifoMap);
                        // 记录失败消息
                        this.addErrorMsg(bizBillid, "3", errorMsg);
                    }
                } while (true);
            }

            // Standard-cost bills only receive group cost here, and only if they are group
            // targets; records are reloaded with calbilltype IN.
            if (!inVirStdMap.isEmpty()) {
                this.dealGroupCost4StandardType(inVirStdMap, "IN");
            }

            // Ordinary outbound moving average runs after all virtual inbound work.
            if (!outBillMap.isEmpty()) {
                Collection<Object[]> outErrors;
                do {
                    outErrors = doCalMoved(entityName, outBillMap, bizBills, auditType);
                    if (outErrors == null || outErrors.isEmpty()) {
                        break;
                    }
                    for (Object[] objs : outErrors) {
                        // 重试失败单据
                        Long bizBillid = (Long) objs[0];
                        String errorMsg = (String) objs[1];
                        removeErrorDyMap(bizBillid, inBillFifoMap, outBillFifoMap, outBillMap, inBillMap, inStdMap,
                                outStdMap, inVirBillMap, outVirBillMap, outVirStdMap, inVirStdMap, inVirBillFifoMap,
                                outVirBillFifoMap);
                        // 记录失败消息
                        this.addErrorMsg(bizBillid, "3", errorMsg);
                        // Unlike inbound failures, an outbound moving-average failure also queues
                        // the bill for retry at the end of this branch.
                        retryBillIds.add(bizBillid);
                    }
                } while (true);
                // Records outbound success so that an outbound FIFO failure for the same bill
                // throws instead of being dropped.
                Iterator successIterator = outBillMap.entrySet().iterator();
                while (successIterator.hasNext()) {
                    Entry<Long, Set<Long>> e = (Entry) successIterator.next();
                    isOutMoveAddSuccessMap.put(e.getKey(), true);
                }
            }
            // Ordinary outbound FIFO, guarded by isOutMoveAddSuccessMap in the same way the
            // inbound FIFO loops use the inbound map.
            if (!outBillFifoMap.isEmpty()) {
                Collection<Object[]> inErrors;
                do {
                    inErrors = doCalFifo(entityName, outBillFifoMap, auditType);
                    if (inErrors == null || inErrors.isEmpty()) {
                        break;
                    }
                    for (Object[] objs : inErrors) {
                        Long bizBillid = (Long)objs[0];
                        String errorMsg = (String)objs[1];

                        Boolean isOutMoveAddSuccess = isOutMoveAddSuccessMap.get(bizBillid);
                        if (isOutMoveAddSuccess != null && isOutMoveAddSuccess == true) {
                            throw new KDBizException(errorMsg);
                        }
                        removeErrorDyMap(bizBillid, inBillFifoMap, outBillFifoMap, outBillMap, inBillMap, inStdMap,
                                outStdMap, inVirBillMap, outVirBillMap, outVirStdMap, inVirStdMap, inVirBillFifoMap,
                                outVirBillFifoMap);
                        // 记录失败消息
                        this.addErrorMsg(bizBillid, "3", errorMsg);
                    }
                } while (true);
            }

            // Group cost for ordinary outbound standard-cost bills, reloading records with
            // calbilltype OUT.
            if (!outStdMap.isEmpty()) {
                this.dealGroupCost4StandardType(outStdMap, "OUT");
            }

            if (!inBillMap.isEmpty()) {
                Collection<Object[]> outErrors;
                // Collects objs[2], objs[3] and objs[4] of each failed inbound row, joined by
                // commas, so the failures can be reported together; only the first two parts are
                // read back when the message is built.
                List<String> errBilNoAndMatNoList = new ArrayList<>(16);
                // Captured before the loop because removeErrorDyMap also removes from outBillMap
                // and could empty it; the check below needs to know whether outbound bills were
                // present when this bucket started.
                boolean isOutBillEmpty = outBillMap.isEmpty();
                do {
                    outErrors = doCalMoved(entityName, inBillMap, bizBills, auditType);
                    if (outErrors == null || outErrors.isEmpty()) {
                        break;
                    }
                    for (Object[] objs : outErrors) {
                        // 移除失败单据
                        Long bizBillid = (Long) objs[0];
                        String errorMsg = (String) objs[1];
                        errBilNoAndMatNoList.add(objs[2] + "," + objs[3] + "," + objs[4]);
                        removeErrorDyMap(bizBillid, inBillFifoMap, outBillFifoMap, outBillMap, inBillMap, inStdMap,
                                outStdMap, inVirBillMap, outVirBillMap, outVirStdMap, inVirStdMap, inVirBillFifoMap,
                                outVirBillFifoMap);
                        // 记录失败消息
                        this.addErrorMsg(bizBillid, "3", errorMsg);
                    }
                } while (true);
                // When outbound bills were present and any inbound moving-average bill failed, the
                // run is aborted with one message that lists each failed bill number and material
                // number. With no outbound bills, the failures stay as per-bill errors and the run
                // continues.
                if (!isOutBillEmpty && !errBilNoAndMatNoList.isEmpty()) {
                    // 以下单据对应物料取到即时成本小于等于0，无法同步成功。请到“财务云>存货核算>出入库核算>异常成本处理”维护单价。
                    StringBuilder errMsg = new StringBuilder();
                    errMsg.append(ResManager.loadKDString("以下单据对应物料取到即时成本小于等于0，无法同步成功。请到“财务云>存货核算>出入库核算>异常成本处理”维护单价。", "FIFOCalculate_10", "fi-cal-business"));
                    for (String errBilNoAndMatNo : errBilNoAndMatNoList) {
                        errMsg.append("\n");
                        // errs[0] is the bill number and errs[1] the material number, in the order
                        // objs[2] and objs[3] were joined; for example "IN-001,MAT-9,x" adds a
                        // line with IN-001 and MAT-9.
                        String[] errs = errBilNoAndMatNo.split(",");
                        String billNoError = ResManager.loadKDString("单据编号：", "FIFOCalculate_11", "fi-cal-business");
                        errMsg.append(billNoError).append(errs[0]).append(" ").append(ResManager.loadKDString("物料编码：", "FIFOCalculate_12", "fi-cal-business")).append(errs[1]);
                    }
                    throw new KDBizException(errMsg.toString());
                }
                // Marks the inbound bills that passed, so an inbound FIFO failure for them throws.
                Iterator successIterator = inBillMap.entrySet().iterator();

                while (successIterator.hasNext()) {
                    Entry<Long, Set<Long>> e = (Entry) successIterator.next();
                    isInMoveAddSuccessMap.put(e.getKey(), true);
                }
            }
            // Ordinary inbound FIFO, using isInMoveAddSuccessMap the same way as the virtual
            // inbound FIFO loop.
            if (!inBillFifoMap.isEmpty()) {
                Collection<Object[]> outErrors;
                do {
                    outErrors = doCalFifo(entityName, inBillFifoMap, auditType);
                    if (outErrors == null || outErrors.isEmpty()) {
                        break;
                    }
                    for (Object[] objs : outErrors) {
                        // 移除失败单据
                        Long bizBillid = (Long) objs[0];
                        String errorMsg = (String)objs[1];

                        Boolean isInMoveAddSuccess = isInMoveAddSuccessMap.get(bizBillid);
                        if (isInMoveAddSuccess != null && isInMoveAddSuccess == true) {
                            throw new KDBizException(errorMsg);
                        }
                        removeErrorDyMap(bizBillid, inBillFifoMap, outBillFifoMap, outBillMap, inBillMap, inStdMap,
                                outStdMap, inVirBillMap, outVirBillMap, outVirStdMap, inVirStdMap, inVirBillFifoMap,
                                outVirBillFifoMap);
                        // 记录失败消息
                        this.addErrorMsg(bizBillid, "3", errorMsg);
                    }
                } while (true);
            }
            // Group cost for ordinary inbound standard-cost bills.
            if (!inStdMap.isEmpty()) {
                this.dealGroupCost4StandardType(inStdMap, "IN");
            }

            // Virtual outbound runs last, after ordinary inbound has been calculated.
            if (!outVirBillMap.isEmpty()) {
                Collection<Object[]> outErrors;
                do {
                    outErrors = doCalMoved(entityName, outVirBillMap, bizBills, auditType);
                    if (outErrors == null || outErrors.isEmpty()) {
                        break;
                    }
                    for (Object[] objs : outErrors) {
                        // 移除失败单据
                        Long bizBillid = (Long) objs[0];
                        String errorMsg = (String) objs[1];
                        removeErrorDyMap(bizBillid, inBillFifoMap, outBillFifoMap, outBillMap, inBillMap, inStdMap,
                                outStdMap, inVirBillMap, outVirBillMap, outVirStdMap, inVirStdMap, inVirBillFifoMap,
                                outVirBillFifoMap);
                        // 记录失败消息
                        this.addErrorMsg(bizBillid, "3", errorMsg);
                        // Failed virtual outbound bills are also queued for retry.
                        retryBillIds.add(bizBillid);
                    }
                } while (true);
                Iterator successIterator = outVirBillMap.entrySet().iterator();

                while (successIterator.hasNext()) {
                    Entry<Long, Set<Long>> e = (Entry) successIterator.next();
                    isOutMoveAddSuccessMap.put(e.getKey(), true);
                }
            }
            // Virtual outbound FIFO, checked against isOutMoveAddSuccessMap.
            if (!outVirBillFifoMap.isEmpty()) {
                Collection<Object[]> inErrors;
                do {
                    inErrors = doCalFifo(entityName, outVirBillFifoMap, auditType);
                    if (inErrors == null || inErrors.isEmpty()) {
                        break;
                    }
                    for (Object[] objs : inErrors) {
                        // 移除失败单据
                        Long bizBillid = (Long) objs[0];
                        String errorMsg = (String) objs[1];

                        Boolean isOutMoveAddSuccess = isOutMoveAddSuccessMap.get(bizBillid);
                        if (isOutMoveAddSuccess != null && isOutMoveAddSuccess == true) {
                            throw new KDBizException(errorMsg);
                        }
                        removeErrorDyMap(bizBillid, inBillFifoMap, outBillFifoMap, outBillMap, inBillMap, inStdMap,
                                outStdMap, inVirBillMap, outVirBillMap, outVirStdMap, inVirStdMap, inVirBillFifoMap,
                                outVirBillFifoMap);
                        // 记录失败消息
                        this.addErrorMsg(bizBillid, "3", errorMsg);
                    }
                } while (true);
            }
            // Group cost for virtual outbound standard-cost bills closes the fixed order.
            if (!outVirStdMap.isEmpty()) {
                this.dealGroupCost4StandardType(outVirStdMap, "OUT");
            }
            // The custom immediate-accounting event receives the full set of batch bill ids,
            // including bills that failed or were filtered out.
            CalCustomEventCallHelper.calImmediateAccountingEventCall(idSet);
            // 有失败的单据，重试
            for (Long billId : retryBillIds) {
                // The retry list now holds the group-check bills plus any outbound failures added
                // above, so the group-check bills are handed to the context a second time here.
                calProcessContext.addRetryBillDyc(billIdDycMap.get(billId));
            }
        }else{
            // Entry-split mode: records of bills not in noCalMoveBizBillIds go to the buffer pool,
            // and none of the buckets built above are calculated in this call.
            insertBufferPool(coll, noCalMoveBizBillIds);
            CalCustomEventCallHelper.calImmediateAccountingEventCall(idSet);
        }
    }

    /**
     * Removes one bill id from all twelve buckets at once, so a failure in any bucket keeps the
     * bill out of every later bucket; a missing key is ignored by Map.remove.
     */
    private void removeErrorDyMap(Long bizBillid, Map<Long, Map<Long, Long>> inBillFifoMap, Map<Long, Map<Long, Long>> outBillFifoMap, Map<Long, Set<Long>> outBillMap, Map<Long, Set<Long>> inBillMap, Map<Long, Set<Long>> inStdMap, Map<Long, Set<Long>> outStdMap, Map<Long, Set<Long>> inVirBillMap, Map<Long, Set<Long>> outVirBillMap, Map<Long, Set<Long>> outVirStdMap, Map<Long, Set<Long>> inVirStdMap, Map<Long, Map<Long, Long>> inVirBillFifoMap, Map<Long, Map<Long, Long>> outVirBillFifoMap) {
        inBillFifoMap.remove(bizBillid);
        outBillFifoMap.remove(bizBillid);
        outBillMap.remove(bizBillid);
        inBillMap.remove(bizBillid);
        inStdMap.remove(bizBillid);
        outStdMap.remove(bizBillid);
        inVirBillMap.remove(bizBillid);
        outVirBillMap.remove(bizBillid);
        outVirStdMap.remove(bizBillid);
        inVirStdMap.remove(bizBillid);
        inVirBillFifoMap.remove(bizBillid);
        outVirBillFifoMap.remove(bizBillid);
    }

    /**
     * 按照业务组检查源单据是否有未同步的，是否同步
     * @param bizEntity
     * @param realTimeBizBillIds
     * @return
     */
    private List<Long> checkSrcBillByBizBillGroup(String bizEntity, Set<Long> realTimeBizBillIds) {
        // Returns the bills that must wait for their group's source bills. Along the way it stores
        // per-group source data and a target-entry-to-group map in calProcessContext for later
        // steps.
        List<Long> retryBillIds = new ArrayList<>(16);
        if (realTimeBizBillIds.isEmpty()) {
            return retryBillIds;
        }
        // 查询未同步的源单
        Map<Long, Set<String>> tgtBillIdSrcBillNosMap = this.getSrcNoSyncMap(bizEntity, realTimeBizBillIds);

        // 查询业务成组记录
        Map<String, Set<Long>> map = new HashMap<>(4);
        map.put(bizEntity, realTimeBizBillIds);
        BizGroupRecordBuilder builder = new BizGroupRecordBuilder();
        // All group record rows for the batch, carrying the group id, entry type, source status,
        // period, quantity and bill number read in the loop below.
        DataSet groupds = builder.getAllGroupRecordDataSetByBizBillIds(map);
        Map<Long, String> tgCalentryIdGroupIdMap = new HashMap<>(16);
        // 源单据信息
        Map<String, String> groupIdSrcBillValueStrMap = new HashMap<>(16);
        // 成组中未同步源单据
        Map<String, Set<String>> unAuditGroupId2SrcBillnos = new HashMap<>(16);
        // 成组id集合
        Set<Long> groupIds = new HashSet<>(16);
        // A copy is iterated so that groupds can still be joined afterwards.
        for (Row row : groupds.copy()) {
            Long groupId = row.getLong("id");
            groupIds.add(groupId);
        }
        // This query finds the entries of these groups that are flagged as deleted. Grouping makes
        // each (id, bizbillid, isdel) triple appear once, so the left join below cannot multiply
        // rows.
        QFilter groupIdF = new QFilter("id", "in", groupIds);
        // 过滤删除的成组记录
        groupIdF.and("entryentity.isdel", "=", true);
        DataSet delBizGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_bgrecord",
                "id,entryentity.bizbillid bizbillid,entryentity.isdel isdel",
                groupIdF.toArray(), null);
        delBizGroupDs = delBizGroupDs.groupBy(new String[]{"id", "bizbillid", "isdel"}).finish();
        // After the join, isdel is true for deleted entries and null otherwise; the loop skips the
        // deleted ones.
        groupds = groupds.leftJoin(delBizGroupDs).on("id", "id").on("bizbillid", "bizbillid").select(groupds.getRowMeta().getFieldNames(), new String[]{"isdel"}).finish();
        for (Row row : groupds) {
            Boolean isDel = row.getBoolean("isdel");
            if (isDel != null && isDel) {
                continue;
            }
            String entryentitytype = row.getString("type");
            // Type "0" rows are handled as the group's source side; all other rows are handled as
            // targets.
            if ("0".equals(entryentitytype)) {
                String groupId = row.getString("groupid");
                String status = row.getString("billstatus");
                // A source row counts as synchronised when its bill is in this batch or its
                // billstatus is "C". In that case its period and the sign of its base quantity are
                // stored; for example period 1001 with baseqty -5 gives "1001_-1". Otherwise its
                // bill number is kept as unsynchronised for the group. With several source rows in
                // one group, the last stored value wins.
                if (realTimeBizBillIds.contains(row.getLong("bizbillid")) || status != null && "C".equals(status)) {
                    String valueStr = row.getLong("period") + "_" + row.getBigDecimal("baseqty").signum();
                    groupIdSrcBillValueStrMap.put(groupId, valueStr);
                } else {
                    Set<String> srcnos = unAuditGroupId2SrcBillnos.computeIfAbsent(groupId, k -> new HashSet<>(4));
                    srcnos.add(row.getString("billno"));
                }
            } else {
                // Target rows register the bill under its group and map the target calculation
                // entry id to the group id.
                Set<Long> destBizBillIds = billGroupIdTgtBillIdMap.computeIfAbsent(row.getString("groupid"), k -> new HashSet<>(4));
                destBizBillIds.add(row.getLong("bizbillid"));
                tgCalentryIdGroupIdMap.put(row.getLong("calentryid"), row.getString("groupid"));
            }
        }
        logger.info("CalMoveAddAverageNewProcess checkSrcBillByBillGroup tgCalentryIdGroupIdMap=" + tgCalentryIdGroupIdMap);
        // Stored in the context under this key for later steps; the other group check stores the
        // same key.
        this.calProcessContext.putCustomerParams("tgCalentryIdGroupIdMap", tgCalentryIdGroupIdMap);

        // Every target bill of a group that has an unsynchronised source gets that source's bill
        // numbers added to its blocked list.
        for (Entry<String, Set<String>> longSetEntry : unAuditGroupId2SrcBillnos.entrySet()) {
            String groupid = longSetEntry.getKey();
            Set<String> srcbillnumbers = longSetEntry.getValue();
            Set<Long> tgBillids = billGroupIdTgtBillIdMap.get(groupid);
            for (Long tgBillid : tgBillids) {
                Set<String> unAuditSrcBillNums = tgtBillIdSrcBillNosMap.computeIfAbsent(tgBillid, (k) -> {
                    return new HashSet(16);
                });
                unAuditSrcBillNums.addAll(srcbillnumbers);
            }
        }

        this.calProcessContext.putCustomerParams("groupIdSrcBillValueStrMap", groupIdSrcBillValueStrMap);
        String msgFormat = ResManager.loadKDString("成组单据的源单（%1$s）尚未同步到存货核算系统。请等待源单完成同步后再执行本单据的同步操作。", "CalMoveAddAverageNewProcess_4", "fi-cal-business");
        logger.info("CalMoveAddAverageNewProcess checkSrcBillByBillGroup groupIdSrcBillValueStrMap=" + groupIdSrcBillValueStrMap);
        // Each blocked target gets one error that lists its missing source bill numbers joined by
        // commas, and is returned for retry.
        for (Entry<Long, Set<String>> item : tgtBillIdSrcBillNosMap.entrySet()) {
            this.addErrorMsg(item.getKey(), "3", String.format(msgFormat, String.join(",", item.getValue())));
            retryBillIds.add(item.getKey());
        }

        return retryBillIds;
    }

    /**
     * Builds, for each target bill of the batch, the bill numbers of source bills in its group
     * that have no cost record yet, and cleans up those group records. If an enabled type-B group
     * setting exists for this entity, source bills of charged-off cost records that lack a cost
     * record are added too.
     */
    private Map<Long, Set<String>> getSrcNoSyncMap(String bizEntity, Set<Long> realTimeBizBillIds) {
        Map<Long, Set<String>> tgtBillIdSrcBillNosMap = new HashMap<>(16);

        QFilter destFilter = new QFilter("entryentity.bizbillid", "in", realTimeBizBillIds);
        destFilter.and(new QFilter("entryentity.type", "=", "1"));
        DataSet destDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_bgrecord"
                , "id,entryentity.bizbillid as destBizBillid"
                , destFilter.toArray(), null);
        Set<Long> bgIds = new HashSet<>(16);
        // Iterates a copy so destDS can still be joined further down.
        Iterator destRowIterator = destDS.copy().iterator();

        while(destRowIterator.hasNext()) {
            Row row = (Row)destRowIterator.next();
            bgIds.add(row.getLong("id"));
        }

        QFilter srcFilter = new QFilter("id", "in", bgIds);
        srcFilter.and(new QFilter("entryentity.type", "=", "0"));
        DataSet srcDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_bgrecord"
                , "id,entryentity.bizbillid as srcBizBillid,entryentity.bizentryid as srcBizBillEntryId,entryentity.billno as srcBillno,entryentity.formid.number as srcBillEntity"
                , srcFilter.toArray(), null);

        Set<Long> srcBizBillIds = new HashSet<>(16);
        Iterator rowIterator = srcDS.copy().iterator();
        while(rowIterator.hasNext()) {
            Row row = (Row)rowIterator.next();
            srcBizBillIds.add(row.getLong("srcBizBillid"));
        }

        // Source bills that belong to this batch are dropped from the cost record lookup below.
        srcBizBillIds.removeAll(realTimeBizBillIds);

        QFilter crFilter = new QFilter("bizbillid", "in", srcBizBillIds);
        DataSet crDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord"
                , "bizbillid,id as crid"
                , crFilter.toArray(), null);

        // Targets are joined to their group's sources, then left-joined to source cost records;
        // keeping rows where crid is null leaves the sources with no matching cost record row. For
        // example, target 10 in group 5 with outside sources 20 and 21, where only 21 has a cost
        // record, yields one row linking 10 to 20.
        DataSet dest2srcDS = destDS.join(srcDS, JoinType.INNER).on("id", "id").select(new String[]{"destBizBillid"}, new String[]{"id", "srcBizBillid", "srcBizBillEntryId", "srcBillno", "srcBillEntity"}).finish().join(crDS, JoinType.LEFT).on("srcBizBillid", "bizbillid").select(new String[]{"id", "destBizBillid", "srcBizBillid", "srcBizBillEntryId", "srcBillno", "srcBillEntity"}, new String[]{"crid"}).finish().where("crid == null");

        Map<String, Set<Long>> srcBillEntity2SrcBizBillIdMap = new HashMap<>(16);
        Map<String, Set<Long>> srcBillEntity2SrcBizBillEntryIdMap = new HashMap<>(16);
        Set<Long> groupRecordIds = new HashSet<>(16);

        rowIterator = dest2srcDS.iterator();

        while(rowIterator.hasNext()) {
            Row row = (Row)rowIterator.next();
            Long tgBillid = row.getLong("destBizBillid");
            Long srcBillid = row.getLong("srcBizBillid");
            String srcBillno = row.getString("srcBillno");
            String srcBillEntity = row.getString("srcBillEntity");
            Set<String> unAuditSrcBillNums = tgtBillIdSrcBillNosMap.computeIfAbsent(tgBillid, (k) -> {
                return new HashSet(16);
            });
            unAuditSrcBillNums.add(srcBillno);
            Set<Long> srcBizBillIdSet = srcBillEntity2SrcBizBillIdMap.computeIfAbsent(srcBillEntity, (k) -> {
                return new HashSet(16);
            });
            srcBizBillIdSet.add(srcBillid);
            Set<Long> srcBizBillEntryIdSet = srcBillEntity2SrcBizBillEntryIdMap.computeIfAbsent(srcBillEntity, (k) -> {
                return new HashSet(16);
            });
            srcBizBillEntryIdSet.add(row.getLong("srcBizBillEntryId"));
            groupRecordIds.add(row.getLong("id"));
        }

        // The group records and source bill and entry ids gathered above are passed to the cleanup
        // helper, keyed by source entity.
        BizGroupRecordHelper.cleanUpBizGroupRecord(groupRecordIds, srcBillEntity2SrcBizBillIdMap, srcBillEntity2SrcBizBillEntryIdMap);
        QFilter bgSetFitler = new QFilter("grouptype", "=", "B");
        bgSetFitler.and(new QFilter("enable", "=", "1"));
        bgSetFitler.and(new QFilter("groupbillentry.formid", "=", bizEntity));
        // Only one matching group setting is read; its reltype decides which source field of the
        // charge-off records is followed.
        DynamicObject bgSet = QueryServiceHelper.queryOne("im_bizgroupsetting"
                , "groupbillentry.reltype as reltype"
                , bgSetFitler.toArray());
        if (bgSet != null) {
            String reltype = bgSet.getString("reltype");
            String select = "bizbillid as destBizBillid,entry.srcbillid as srcbillid";
            // Reltype "E" follows entry.mainbillid; any other value follows entry.srcbillid.
            if ("E".equals(reltype)) {
                select = "bizbillid as destBizBillid,entry.mainbillid as srcbillid";
            }
            QFilter ischargeoffCrFilter = new QFilter("bizbillid", "in", realTimeBizBillIds);
            ischargeoffCrFilter.and(new QFilter("ischargeoff", "=", true));
            DataSet chargeoffDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", select, ischargeoffCrFilter.toArray(), null);

            Set<Long> isChargeoffedBizBillids = new HashSet<>(16);
            Iterator chargeoffIterator = chargeoffDS.copy().iterator();

            while(chargeoffIterator.hasNext()) {
                Row row = (Row)chargeoffIterator.next();
                isChargeoffedBizBillids.add(row.getLong("srcbillid"));
            }

            // Sources that are part of this batch are not looked up.
            isChargeoffedBizBillids.removeAll(realTimeBizBillIds);

            QFilter ischargeoffedFilter = new QFilter("bizbillid", "in", isChargeoffedBizBillids);
            DataSet chargeoffedDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "bizbillid as srcBizBillid", ischargeoffedFilter.toArray(), null);

            Row row;
            // The for-update clause removes each source bill that does have a cost record, leaving
            // only sources with none.
            for(chargeoffIterator = chargeoffedDS.iterator(); chargeoffIterator.hasNext(); isChargeoffedBizBillids.remove(row.getLong("srcBizBillid"))) {
                row = (Row)chargeoffIterator.next();
            }

            if (!isChargeoffedBizBillids.isEmpty()) {
                QFilter bizFilter = new QFilter("id", "in", isChargeoffedBizBillids);
                // Bill numbers of the remaining sources are read from the batch's own entity, then
                // joined back to the charge-off rows to find each target bill.
                DataSet bizDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), bizEntity, "id as srcBizBillid,billno as srcBillno", bizFilter.toArray(), null);

                dest2srcDS = chargeoffDS.join(bizDS, JoinType.INNER).on("srcbillid", "srcBizBillid").select(new String[]{"destBizBillid"}, new String[]{"srcBillno"}).finish();
                chargeoffIterator = dest2srcDS.iterator();

                while(chargeoffIterator.hasNext()) {
                    row = (Row)chargeoffIterator.next();
                    Long tgBillid = row.getLong("destBizBillid");
                    String srcBillno = row.getString("srcBillno");
                    Set<String> unAuditSrcBillNums = tgtBillIdSrcBillNosMap.computeIfAbsent(tgBillid, (k) -> {
                        return new HashSet(16);
                    });
                    unAuditSrcBillNums.add(srcBillno);
                }
            }
        }

        return tgtBillIdSrcBillNosMap;
    }

    /**
     * Takes locks only when moving-average or FIFO records exist. It first locks the batch ids
     * with the business-finance order lock, then takes the distributed locks CalMoveDlock builds
     * from their cost records, registering each one with the processor by key through
     * addLock(String, DLock).
     */
    private void addLock(Set<Long> idSet, boolean isHasMoveFifo) {
        if (!isHasMoveFifo) {
            return;
        }
        // 加锁
        // 1、加业务财务一体化业务源单分布式锁
        BizFinIntOrderRedisLock bizFinIntOrderRedisLock = new BizFinIntOrderRedisLock();
        bizFinIntOrderRedisLock.tryLock(idSet);
        // 2、加即时分布式锁
        CalMoveDlock calMoveDlock = new CalMoveDlock();
        Map<String, DLock> keyLockMap = calMoveDlock.addLockBatchByCostRecord(idSet);
        for (Entry<String, DLock> keyLockEntry : keyLockMap.entrySet()) {
            this.addLock(keyLockEntry.getKey(), keyLockEntry.getValue());
        }
    }

    /**
     *  前端同步处理需要插入到缓存池中
     * @param coll
     * @param noCalMoveBizBillIds
     */
    private void insertBufferPool(DynamicObjectCollection coll, Set<Long> noCalMoveBizBillIds) {
        // Keeps every cost record row except those of filtered-out or blocked bills, then inserts
        // them into the buffer pool for cal_costrecord_subentity with the audit action. The bill
        // ids the handle reports are stored in the context under bufferPoolBizBills.
        DynamicObjectCollection bufferPoolCalDycs = new DynamicObjectCollection();
        for (DynamicObject costReDyc : coll) {
            if (noCalMoveBizBillIds.contains((costReDyc.getLong("bizbillid")))) {
                continue;
            }
            bufferPoolCalDycs.add(costReDyc);
        }
        IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(bufferPoolCalDycs, "cal_costrecord_subentity",ActionEnum.AUDIT.getValue() , false);
        handle.insertIntoPool();
        calProcessContext.putCustomerParams("bufferPoolBizBills",handle.getBufferPoolBizBillids());
    }

    /**
     * 移除委外入库类单据中不参与即时核算的单据
     *
     * @param entityName
     * @param inBillMap
     */
    private Set<Long> removeOmInBillCalMove(String entityName, Map<Long, Set<Long>> inBillMap) {
        // Acts only when the batch entity is an outsourced inbound bill type; the returned ids are
        // the bills removed from inBillMap.
        Set<Long> noCalBizBillIds = new HashSet<>(16);
        if (omInBills.contains(entityName)) {
            // For entities other than im_ospurinbill, any cost record in the bucket with an entry
            // base quantity above zero removes its whole bill. For example, a bill with records
            // 100 (qty 5) and 101 (qty -2) is removed because of record 100, so only bills without
            // a positive-quantity entry stay in moving-average calculation.
            if (!"im_ospurinbill".equals(entityName)) {
                Map<Long, Long> realTimeCostRecordIdBizBillIdMap = new HashMap<>(16);
                for (Entry<Long, Set<Long>> bizBillIdCostIds : inBillMap.entrySet()) {
                    for (Long costId : bizBillIdCostIds.getValue()) {
                        realTimeCostRecordIdBizBillIdMap.put(costId, bizBillIdCostIds.getKey());
                    }
                }
                QFilter idf = new QFilter("id", "in", realTimeCostRecordIdBizBillIdMap.keySet());
                idf.and(new QFilter("entry.baseqty", ">", BigDecimal.ZERO));
                List<Object> notCalIds = QueryServiceHelper.queryPrimaryKeys("cal_costrecord", idf.toArray(), null, -1);
                for (Object notCalId : notCalIds) {
                    Long bizBillId = realTimeCostRecordIdBizBillIdMap.get(notCalId);
                    inBillMap.remove(bizBillId);
                    noCalBizBillIds.add(bizBillId);
                }
            }
            // For im_ospurinbill, the helper decides which bills to drop, using the bill and entry
            // ids of their subentity cost records.
            if ("im_ospurinbill".equals(entityName)) {
                Set<Long> needRemove = new HashSet<>(16);
                Set<Long> curBizbillIds = inBillMap.keySet();
                QFilter q = new QFilter("bizbillid", "in", curBizbillIds);
                DynamicObjectCollection costRecordAndEntrys = QueryServiceHelper.query(this.getClass().getName(), "cal_costrecord_subentity",
                        "id,bizbillid,entry.bizbillentryid", new QFilter[]{q}, null);
                Set<Long> bizbillIds = new HashSet<>(16);
                Set<Long> bizbillentryIds = new HashSet<>(16);
                for (DynamicObject costRecord : costRecordAndEntrys) {
                    bizbillIds.add(costRecord.getLong("bizbillid"));
                    long bizbillentryid = costRecord.getLong("entry.bizbillentryid");
                    bizbillentryIds.add(bizbillentryid);
                }
                OmInBillInfoHelper omHelper = new OmInBillInfoHelper();
                omHelper.getSubTypeAndBizId(bizbillIds, bizbillentryIds, NO_FEED, needRemove);
                for (Long bizbillId : needRemove) {
                    inBillMap.remove(bizbillId);
                    noCalBizBillIds.add(bizbillId);
                }
            }
        }
        return noCalBizBillIds;
    }

    /**
     * 移除委外入库类单据中不参与即时核算的单据
     *
     * @param inBillFifoMap
     */
    private Set<Long> removeOmInBillFifo(Map<Long, Map<Long, Long>> inBillFifoMap, DynamicObject[] bizBills) {
        // FIFO counterpart of removeOmInBillCalMove with the same two rules; the im_ospurinbill
        // branch takes its ids from bizBills rather than from the bucket.
        Set<Long> noCalBizBillIds = new HashSet<>(16);
        if (omInBills.contains(bizBills[0].getDataEntityType().getName())) {
            if ("im_ospurinbill".equals(bizBills[0].getDataEntityType().getName())) {
                Set<Long> needRemove = new HashSet<>(16);
                Set<Long> curBizbillIds = new HashSet<>(16);
                for (DynamicObject bizBill : bizBills) {
                    curBizbillIds.add(bizBill.getLong("id"));
                }
                QFilter q = new QFilter("bizbillid", "in", curBizbillIds);
                DynamicObjectCollection costRecords = QueryServiceHelper.query(this.getClass().getName(), "cal_costrecord_subentity",
                        "id,bizbillid,entry.bizbillentryid", new QFilter[]{q}, null);
                Set<Long> bizbillIds = new HashSet<>(16);
                Set<Long> bizbillentryIds = new HashSet<>(16);
                for (DynamicObject costRecord : costRecords) {
                    bizbillIds.add(costRecord.getLong("bizbillid"));
                    long bizbillentryid = costRecord.getLong("entry.bizbillentryid");
                    bizbillentryIds.add(bizbillentryid);
                }
                OmInBillInfoHelper omHelper = new OmInBillInfoHelper();
                omHelper.getSubTypeAndBizId(bizbillIds, bizbillentryIds, NO_FEED, needRemove);
                // needRemove ids are counted as not calculated only when the FIFO bucket has
                // entries, even if some of those ids are not in it.
                if (!inBillFifoMap.isEmpty() && !needRemove.isEmpty()) {
                    inBillFifoMap.keySet().removeAll(needRemove);
                    noCalBizBillIds.addAll(needRemove);
                }
            }
            if (!"im_ospurinbill".equals(bizBills[0].getDataEntityType().getName())) {
                Set<Long> notCalBizBillIds = new HashSet<>(16);
                Map<Long, Long> realTimeCostRecordIdBizBillIdMap = new HashMap<>(16);
                // Each FIFO bill contributes one cost record id per cost account.
                for (Entry<Long, Map<Long, Long>> bizBillIdAcctIdCostRecordId : inBillFifoMap.entrySet()) {
                    for (Long costId : bizBillIdAcctIdCostRecordId.getValue().values()) {
                        realTimeCostRecordIdBizBillIdMap.put(costId, bizBillIdAcctIdCostRecordId.getKey());
                    }
                }
                QFilter idf = new QFilter("id", "in", realTimeCostRecordIdBizBillIdMap.keySet());
                idf.and(new QFilter("entry.baseqty", ">", BigDecimal.ZERO));
                List<Object> notCalIds = QueryServiceHelper.queryPrimaryKeys("cal_costrecord", idf.toArray(), null, -1);
                for (Object notCalId : notCalIds) {
                    notCalBizBillIds.add(realTimeCostRecordIdBizBillIdMap.get(notCalId));
                }
                // 这些单据不参与即时核算
                for (Long notCalBizBillId : notCalBizBillIds) {
                    inBillFifoMap.remove(notCalBizBillId);
                    noCalBizBillIds.add(notCalBizBillId);
                }
            }
        }
        return noCalBizBillIds;
    }

    /**
     * 按照成组检查源单据是否有未同步的，是否同步
     *
     * @param billIds
     * @return
     */
    private List<Long> checkSrcBillByBillGroup(Set<Long> billIds) {
        // Group check for the account group model. It reads cal_account_grouprecord under the new
        // group model and cal_groupbillrecord otherwise; the two name their target entry id field
        // differently.
        List<Long> retryBillIds = new ArrayList<>(16);
        if (billIds.isEmpty()) {
            return retryBillIds;
        }
        // 查询成组信息
        QFilter tgtIdF = new QFilter("entryentity.bizbillid", "in", billIds);
        QFilter isTgtF = new QFilter("entryentity.type", "=", "1");
        Map<Long, String> tgCalentryIdGroupIdMap = new HashMap<>(16);

        final String groupRecKey = AcctGroupModelHelper.isNewGroupModel() ? "cal_account_grouprecord" : "cal_groupbillrecord";

        String tgSelectFields = "id,entryentity.bizbillid as tgtbillid,entryentity.billno as tgtbillno,entryentity.billentryid as tgcalentryid,groupsetting";
        if ("cal_account_grouprecord".equals(groupRecKey)) {
            tgSelectFields = "id,entryentity.bizbillid as tgtbillid,entryentity.billno as tgtbillno,entryentity.calentryid as tgcalentryid,groupsetting";
        }

        Set<Long> calEntryIdSet = new HashSet<>(16);
        Set<Long> bizBillIdSet = new HashSet<>(16);

        DataSet billGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), groupRecKey,
            tgSelectFields,
            new QFilter[]{tgtIdF, isTgtF}, null);
        DataSet billGroupDsCy = billGroupDs.copy();
        Set<Long> groupIds = new HashSet<>(16);
        // Target rows: each group maps to its target bills, and each target calculation entry id
        // maps to its group id as a string.
        Iterator rowIterator = billGroupDs.iterator();
        while (rowIterator.hasNext()) {
            Row row = (Row) rowIterator.next();
            groupIds.add(row.getLong("id"));
            Set<Long> destBizBillIds = billGroupIdTgtBillIdMap.computeIfAbsent(row.getLong("id").toString(), (k) -> new HashSet(4));
            destBizBillIds.add(row.getLong("tgtbillid"));
            tgCalentryIdGroupIdMap.put(row.getLong("tgcalentryid"), row.getLong("id").toString());
            calEntryIdSet.add(row.getLong("tgcalentryid"));
            bizBillIdSet.add(row.getLong("tgtbillid"));
        }
        // 退货成组设置下，核算类型为D的目标分录不记录成组信息
        if (!AcctGroupModelHelper.isNewGroupModel() && !calEntryIdSet.isEmpty()) {
            QFilter recordFilter = new QFilter("issplitcreate", "=", false);
            recordFilter.and(new QFilter("costaccount.status", "=", 'C'));
            recordFilter.and(new QFilter("costaccount.enable", "=", true));
            if (!calEntryIdSet.isEmpty()) {
                recordFilter.and(new QFilter("entry.calentryid", "in", calEntryIdSet));
            }
            if (!bizBillIdSet.isEmpty()) {
                recordFilter.and(new QFilter("bizbillid", "in", bizBillIdSet));
            }
            CalGroupAccountHelper groupAccountHelper = new CalGroupAccountHelper();
            groupAccountHelper.addNotGroupAcctFilter4Bill(recordFilter);
            DataSet costrecordDataSet = QueryServiceHelper.queryDataSet(CalMoveAddAverageNewProcess.class.getName(), "cal_costrecord",
                "entry.calentryid as calentryid,entry.accounttype as accounttype",
                    recordFilter.toArray(), null);
            DataSet accountGroupRecordSet = billGroupDsCy.join(costrecordDataSet, JoinType.INNER)
                    .on("tgcalentryid", "calentryid")
                    .select(new String[]{"groupsetting", "tgcalentryid"}, new String[]{"accounttype"}).finish();
            Set<Long> isReturnBillSetting = this.getIsReturnBillGroupBillSetting();
            for (Row row : accountGroupRecordSet) {
                String accounttype = row.getString("accounttype");
                Long groupSettingId = row.getLong("groupsetting");
                Long calentryid = row.getLong("tgcalentryid");
                if ("D".equals(accounttype) &&
                        isReturnBillSetting.contains(groupSettingId)) {
                    tgCalentryIdGroupIdMap.remove(calentryid);
                }
            }
        }
        calProcessContext.putCustomerParams("tgCalentryIdGroupIdMap", tgCalentryIdGroupIdMap);

        Set<Long> srcbillIds = new HashSet<>(16);
        srcbillIds.add(1L);
        QFilter billGroupIdF = new QFilter("id", "in", groupIds);
        QFilter isSrcF = new QFilter("entryentity.type", "=", "0");
        // Source rows of the same groups, read from the same record entity as the targets.
        DataSet billGroupRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            groupRecKey,
            "id as groupid,entryentity.bizbillid as srcbizbillid,entryentity.type as type"
                , new QFilter[]{billGroupIdF, isSrcF}, null);
        // primaryError lets the finally block attach a failure from closing billGroupRecordDs to
        // the original error instead of replacing it.
        Throwable primaryError = null;
        try {
            // 源单
            rowIterator = billGroupRecordDs.copy().iterator();
            while (rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                srcbillIds.add(row.getLong("srcbizbillid"));
            }
            QFilter bizBillIdF = new QFilter("bizbillid", "in", srcbillIds);
            CalGroupAccountHelper groupAccountHelper = new CalGroupAccountHelper();
            groupAccountHelper.addNotGroupAcctFilter4Bill(bizBillIdF);
            DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "billno,bizbillid,period,entry.baseqty as baseqty,billstatus",
                new QFilter[]{bizBillIdF}, null);
            // Attaches each source's cost record bill number, period, base quantity and bill
            // status to its group.
            costRecordDs = billGroupRecordDs.join(costRecordDs)
                .on("srcbizbillid", "bizbillid")
                .select(new String[]{"groupid", "srcbizbillid"}, new String[]{"billno", "period", "baseqty", "billstatus"})
                .finish();
            Map<Long, Set<String>> tgtBillIdSrcBillNosMap = new HashMap(16);
            Map<String, String> groupIdSrcBillValueStrMap = new HashMap<>(16);
            // The value string per group is period and quantity sign, as in the business-group
            // check; with several sources, the last row processed wins.
            for (Row row : costRecordDs.copy()) {
                String groupId = row.getLong("groupid").toString();
                String valueStr = row.getLong("period") + "_" + row.getBigDecimal("baseqty").signum();
                groupIdSrcBillValueStrMap.put(groupId, valueStr);
            }
            // Only sources whose cost record billstatus is A or B block their targets, and a
            // source that is itself a target of the same group is skipped.
            QFilter billStatusF = new QFilter("billstatus", "in", new String[]{"A", "B"});
            costRecordDs = costRecordDs.filter(billStatusF.toString());
            for (Row row : costRecordDs) {
                String groupId = row.getLong("groupid").toString();
                Set<Long> tgtBillIds = billGroupIdTgtBillIdMap.get(groupId);
                Long srcbillid = row.getLong("srcbizbillid");
                if (tgtBillIds.contains(srcbillid)) {
                    continue;
                }
                for (Long tgtBillId : tgtBillIds) {
                    Set<String> unAuditSrcBillNums = tgtBillIdSrcBillNosMap.computeIfAbsent(tgtBillId, (k) -> {
                        return new HashSet(16);
                    });
                    unAuditSrcBillNums.add(row.getString("billno"));
                }
            }
            this.calProcessContext.putCustomerParams("groupIdSrcBillValueStrMap", groupIdSrcBillValueStrMap);
            String msgFormat = ResManager.loadKDString("成组单据的源单（%1$s）尚未同步到存货核算系统。请等待源单完成同步后再执行本单据的同步操作。", "CalMoveAddAverageNewProcess_4", "fi-cal-business");
            logger.info("CalMoveAddAverageNewProcess checkSrcBillByBillGroup groupIdSrcBillValueStrMap=" + groupIdSrcBillValueStrMap);
            for (Entry<Long, Set<String>> item : tgtBillIdSrcBillNosMap.entrySet()) {
                this.addErrorMsg(item.getKey(), "3", String.format(msgFormat, String.join(",", item.getValue())));
                retryBillIds.add(item.getKey());
            }
        }catch(Throwable error){
            primaryError = error;
            throw error;
        }finally{
            if(billGroupRecordDs != null){
                if (primaryError != null) {
                    try {
                        billGroupRecordDs.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    billGroupRecordDs.close();
                }
            }
        }
        return retryBillIds;
    }

    /**
     * Runs one real moving-average calculation over every cost record id in the bucket. The
     * extension plugin may adjust the group cost map before calculation, and the pre-calculation
     * caches are applied. The calculator's error arrays, or null for an empty bucket, drive the
     * caller's retry loop.
     */
    private Collection<Object[]> doCalMoved(String entityName, Map<Long, Set<Long>> outBillMap,
        DynamicObject[] bizBills, String auditType) {
        if (outBillMap.isEmpty()) {
            return null;
        }
        Set<Long> allBills = new HashSet<>();
        for (Set<Long> ids : outBillMap.values()) {
            allBills.addAll(ids);
        }
        // All records of all bills in the bucket go into one calculator, with entityName as passed
        // from doProcessor.
        MoveAddAverageCalculate4Sync outCalMov = new MoveAddAverageCalculate4Sync(allBills.toArray(new Long[0]), entityName, "1", auditType);
        outCalMov.setBizBillEntity(bizBillEntity);

        // 核算前准备数据
        DataSet dataSet = outCalMov.beforeCalculate();
        Map<String,BigDecimal> billGroupMap = outCalMov.getBillGroupMap();
        // 调用成组成本扩展
        this.doCalGroupCostEx(billGroupMap,bizBills);

        outCalMov.setBillCostPriceMap4ZeroPrice(preZeroPrice);
        outCalMov.setBillCostPriceMap4NegativePrice(preNegativePrice);
        outCalMov.setBillCostPriceMap4NegativeQty(preNegativeQty);
        // Fresh copies keep the calculator from changing the instance sets.
        outCalMov.setHasGetZeroPriceEntryIds(new HashSet<>(hasGetZeroPriceEntryIds));
        outCalMov.setHasGetNegPriceEntryIds(new HashSet<>(hasGetNegPriceEntryIds));
        // 执行核算
        return outCalMov.doCalculate(dataSet);
    }

    /**
     * Regroups the bucket from bill, to cost account, to record id into cost account to record
     * ids, and runs one FIFOCalculate per account. For example, bills 10 {acct 1: 100, acct 2:
     * 101} and 11 {acct 1: 102} give a calculator for account 1 with {100, 102} and one for
     * account 2 with {101}.
     */
    private Collection<Object[]> doCalFifo(String entityName, Map<Long, Map<Long, Long>> outBillFifoMap,
        String auditType) {
        if (outBillFifoMap.isEmpty()) {
            return null;
        }

        Map<Long, Set<Long>> allBillMap = new HashMap<>();
        for (Map<Long, Long> costAccBillidMap : outBillFifoMap.values()) {
            for (Entry<Long, Long> e : costAccBillidMap.entrySet()) {
                Set<Long> costRecordSet = allBillMap.computeIfAbsent(e.getKey(), k -> new HashSet<>());
                costRecordSet.add(e.getValue());
            }
        }
        List<FIFOCalculate> list = new ArrayList<>(allBillMap.size());

        for (Entry<Long, Set<Long>> e : allBillMap.entrySet()) {
            long costAccountId = e.getKey();
            Set<Long> billIds = e.getValue();
            FIFOCalculate fifoCal = new FIFOCalculate(billIds.toArray(new Long[0]), entityName, "1", costAccountId, true, auditType);
            TraceSpan span = Tracer.create("fifoCal.calculate4Sync-" + billIds.size(), "fifoCal.calculate4Sync");
            try (AlgoContext context = Algo.newContext()) {
                // Each calculate4Sync runs inside its own AlgoContext. The first non-empty error
                // collection is returned at once, before writeToDB runs for any account, so a
                // failing pass writes nothing.
                Collection<Object[]> coll = fifoCal.calculate4Sync();
                if (coll != null && !coll.isEmpty()) {
                    return coll;
                }
            } finally {
                if (span != null) {
                    span.close();
                }
            }
            list.add(fifoCal);
        }

        // Results are written only after every account calculated without errors; the method then
        // returns null, which ends the caller's loop.
        for (FIFOCalculate cal : list) {
            TraceSpan span = Tracer.create("fifoCal.writeToDB-" + list.size(), "fifoCal.writeToDB");
            try {
                cal.writeToDB();
            } finally {
                if (span != null) {
                    span.close();
                }
            }
        }
        return null;
    }


    /**
     * Overwrites standard-cost entries that are bill-group targets with their group cost, then
     * saves the records. It depends on billGroupIdTgtBillIdMap from the group check; bills that
     * are not group targets keep their standard cost.
     */
    private void dealGroupCost4StandardType(Map<Long, Set<Long>> stdMap, String calBillType) {
        // 如果目标单据不属于成组单据，则接着走原来逻辑
        Map<Long, Set<Long>> newStdMap = new HashMap<>(stdMap);
        // All target bill ids across groups are collected and newStdMap is cut down to them;
        // stdMap itself was copied first and stays unchanged.
        Set<Long> allTgtBizBillIds = new HashSet<>(16);
        for (Set<Long> value : this.billGroupIdTgtBillIdMap.values()) {
            allTgtBizBillIds.addAll(value);
        }
        // 保留成组目标单据，其他的属于源单据，不用算
        newStdMap.keySet().retainAll(allTgtBizBillIds);

        if (newStdMap.isEmpty()) {
            return;
        }

        // 按单据分录id查询标准成本的成本记录
        Set<Long> bizBillEntryIds = new HashSet<>(newStdMap.size());
        Iterator entryIdIterator = newStdMap.values().iterator();
        while (entryIdIterator.hasNext()) {
            Set<Long> entryIds = (Set) entryIdIterator.next();
            bizBillEntryIds.addAll(entryIds);
        }
        // Records are reloaded in full by business bill entry id and record type, with the same
        // base conditions as the main query.
        QFilter qs = new QFilter("entry.bizbillentryid", "in", bizBillEntryIds);
        qs.and("isinitbill", "=", false);
        qs.and("issplitcreate", "=", false);
        qs.and("calbilltype", "=", calBillType);
        qs.and("entry.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
        qs.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

        DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord_subentity", "billno,costaccount,costaccount.calpolicy,costaccount.calpolicy.calbycostelement,"
            + "period,invscheme,localcurrency,entry.id,entry.calentryid,entry.baseqty,entry.accounttype,entry.invtype,entry.material,entry.baseunit,entry.baseqty,entry.materialcost,entry.fee,entry.manufacturecost"
            + ",entry.resource,entry.processcost,entry.actualcost,entry.unitmaterialcost,entry.unitfee,entry.unitmanufacturecost,entry.unitresource,entry.unitprocesscost,entry.unitactualcost,subentrycostelement.costsubelement," + "subentrycostelement.sub_material,subentrycostelement.sub_baseunit,subentrycostelement.sub_currency,subentrycostelement.sub_baseqty,subentrycostelement.seq,subentrycostelement.costelement,"
            + "subentrycostelement.costelement.type,subentrycostelement.sub_actualcost,subentrycostelement.sub_unitactualcost,entry.costpricesource,entry.designatedcost", qs.toArray());
        if (costRecords == null || costRecords.length == 0) {
            return;
        }
        // 核算单元的id
        Set<Long> costAccountIds = new HashSet<>(16);
        // 核算单元id|期间id -> 核算分录id
        Map<String, Set<Long>> costAccount_calEntryIdMap = new HashMap<>(16);
        List<DynamicObject> recordEntryList = new ArrayList<>(10);
        for (DynamicObject costRecord : costRecords) {
            for (DynamicObject recordEntry : costRecord.getDynamicObjectCollection("entry")) {
                // Entries are checked again because a loaded record can also hold entries of other
                // accounting types or without amount carry-forward.
                if (!AccountTypeEnum.STANDARDCOST.getValue().equals(recordEntry.getString("accounttype"))
                    || !costRecord.getDynamicObject("invscheme").getBoolean("isforwardamount")
                    || !recordEntry.getDynamicObject("invtype").getBoolean("isforwardamount")) {
                    continue;
                }
                recordEntryList.add(recordEntry);
                long costAccount = costRecord.getLong("costaccount_id");
                long calentryId = recordEntry.getLong("calentryid");
                // 成本期间
                long period = costRecord.getLong("period_id");
                costAccountIds.add(costAccount);
                // Entries are grouped by cost account and period because group cost is calculated
                // per account and period; for example, account 7 in period 1001 gives the key
                // "7|1001".
                if (costAccount_calEntryIdMap.containsKey(costAccount + "|" + period)) {
                    costAccount_calEntryIdMap.get(costAccount + "|" + period).add(calentryId);
                } else {
                    Set<Long> set = new HashSet<>();
                    set.add(calentryId);
                    costAccount_calEntryIdMap.put(costAccount + "|" + period, set);
                }
            }
        }
        // Cost accounts are loaded from cache once for all entries.
        Map<Object, DynamicObject> costAccountMap = BusinessDataServiceHelper.loadFromCache(costAccountIds.toArray(), "cal_bd_costaccount");

        Map<String, BigDecimal> billGroupMap = new HashMap<>(16);
        for (Entry<String, Set<Long>> entry : costAccount_calEntryIdMap.entrySet()) {
            String key = entry.getKey();
            // calculateCost receives the account id, period id and calculation entry ids, and only
            // the first map of the returned array is used. Its keys have the form
            // account|calculation entry|field or sub-element id.
            Map<String, BigDecimal>[] balances = GroupRelationCostCalculator.calculateCost(key.split("\\|")[0], Long.parseLong(key.split("\\|")[1]), entry.getValue());
            Map<String, BigDecimal> map = balances[0];
            billGroupMap.putAll(map);
        }
        logger.info("成组关系获取：" + billGroupMap);
        if (billGroupMap.isEmpty()) {
            return;
        }

        // 取到成组成本的核算分录id
        Set<Long> targetEntryIds = new HashSet<>(billGroupMap.size());
        // The second key segment is the calculation entry id; for example, "7|300|materialcost"
        // marks entry 300.
        for (String key : billGroupMap.keySet()) {
            targetEntryIds.add(Long.parseLong(key.split("\\|")[1]));
        }
        // 补齐成本记录分录中缺少的子元素
        Map<Long,Set<Long>> entryIdSubEleIdsMap = getEntryIdSubEleIdsMap(costRecords,billGroupMap);

        // Sub-element rows that carry a non-zero group cost but are missing from an entry are
        // added first, so the element-level loop finds a row for each of them.
        DiffSubelementsHelper.completeCostRecordSubentryDyc(Arrays.asList(costRecords),entryIdSubEleIdsMap);

        // 按分录为单位做
        for (DynamicObject recordEntry : recordEntryList) {
            DynamicObject record = (DynamicObject) recordEntry.getParent();
            DynamicObject costAccount = record.getDynamicObject("costaccount");
            BigDecimal qty = recordEntry.getBigDecimal("baseqty");
            long costAccountId = costAccount.getLong("id");
            // calbycostelement comes from the cached cost account's calculation policy and chooses
            // between the element-level and the field-level update.
            boolean calbycostelement = costAccountMap.get(costAccountId).getDynamicObject("calpolicy").getBoolean("calbycostelement");
            long calentryId = recordEntry.getLong("calentryid");
            String billno = record.getString("billno");
            logger.info("CalMoveAddAverageNewProcess dealGroupCost4StandardType billno=" + billno);
            logger.info("CalMoveAddAverageNewProcess dealGroupCost4StandardType calentryId=" + calentryId);
            // Entries that got no group cost keep their standard values.
            if (!targetEntryIds.contains(calentryId)) {
                continue;
            }
            // 键：核算单元id|核算分录id|成本字段或子元素id
            String keyPfefix = costAccountId + "|" + calentryId + "|";
            if (calbycostelement) {
                logger.info("CalMoveAddAverageNewProcess dealGroupCost4StandardType keyPfefix=" + keyPfefix);
                this.dealElementEntry(billGroupMap, recordEntry, qty, keyPfefix);
            } else {
                this.dealNoneElementEntry(billGroupMap, recordEntry, qty, keyPfefix);
            }
        }
        // All loaded records are saved, including entries that were not changed.
        SaveServiceHelper.save(costRecords);

    }

    /**
     * Maps each cost record entry to the sub-element ids that have a non-zero group cost. Keys
     * whose third part is numeric are treated as sub-element ids, and field-name keys such as
     * materialcost are skipped. For example, "7|300|9001" worth 50, on entry 88 of account 7 with
     * calculation entry 300, gives 88 -> {9001}.
     */
    private Map<Long, Set<Long>> getEntryIdSubEleIdsMap(DynamicObject[] costRecords, Map<String, BigDecimal> billGroupMap) {
        Map<String,Long> acctCalEntIdCostRecEntIdMap = new HashMap<>(16);
        for (DynamicObject costRecDyc : costRecords){
            Long acctId = CommonUtils.getBaseId(costRecDyc,"costaccount");
            for (DynamicObject entDyc : costRecDyc.getDynamicObjectCollection("entry")){
                long calEntId = entDyc.getLong("calentryid");
                long costRecEntId = entDyc.getLong("id");
                // The key account|calculation entry links billGroupMap keys back to cost record
                // entry ids.
                acctCalEntIdCostRecEntIdMap.put(acctId + "|" + calEntId, costRecEntId);
            }
        }

        Map<Long,Set<Long>> entryIdSubEleIdsMap = new HashMap<>(16);
        for (Entry<String, BigDecimal> entry : billGroupMap.entrySet()) {
            String key = entry.getKey();
            // {costAccountId}|{calentryId}|{costFieldOrSubEleId}
            String[] keySplitStr = key.split("\\|");
            String costFieldOrSubEleId = keySplitStr[2];

            boolean isSubId = NumberUtils.isCreatable(costFieldOrSubEleId);
            BigDecimal cost = entry.getValue();
            boolean costNotZero = cost.compareTo(BigDecimal.ZERO) != 0;
            if(isSubId && costNotZero){
                String costAcctIdStr = keySplitStr[0];
                String calEntIdStr = keySplitStr[1];

                Long costRecEntId = acctCalEntIdCostRecEntIdMap.get(costAcctIdStr + "|" + calEntIdStr);
                Set<Long> subEleIds = entryIdSubEleIdsMap.computeIfAbsent(costRecEntId, k -> new HashSet<>(16));
                subEleIds.add(Long.valueOf(costFieldOrSubEleId));
            }

        }

        return entryIdSubEleIdsMap;
    }

    /**
     * Field-level update: each of the five cost fields is replaced by its group cost when
     * billGroupMap has one, and its unit cost is cost divided by qty at 10 decimals, HALF_UP.
     * Fields without a group cost keep their loaded value. For example, materialcost 100 and qty 3
     * give unitmaterialcost 33.3333333333; a zero qty makes divide throw ArithmeticException.
     */
    private void dealNoneElementEntry(Map<String, BigDecimal> billGroupMap, DynamicObject recordEntry, BigDecimal qty, String keyPfefix) {
        BigDecimal cost = billGroupMap.get(keyPfefix + "materialcost");
        if (cost != null) {
            recordEntry.set("materialcost", cost);
            recordEntry.set("unitmaterialcost", cost.divide(qty, 10, RoundingMode.HALF_UP));
        }
        BigDecimal materialcost = recordEntry.getBigDecimal("materialcost");
        cost = billGroupMap.get(keyPfefix + "fee");
        if (cost != null) {
            recordEntry.set("fee", cost);
            recordEntry.set("unitfee", cost.divide(qty, 10, RoundingMode.HALF_UP));
        }
        BigDecimal fee = recordEntry.getBigDecimal("fee");
        cost = billGroupMap.get(keyPfefix + "manufacturecost");
        if (cost != null) {
            recordEntry.set("manufacturecost", cost);
            recordEntry.set("unitmanufacturecost", cost.divide(qty, 10, RoundingMode.HALF_UP));
        }
        BigDecimal manufacturecost = recordEntry.getBigDecimal("manufacturecost");
        cost = billGroupMap.get(keyPfefix + "resource");
        if (cost != null) {
            recordEntry.set("resource", cost);
            recordEntry.set("unitresource", cost.divide(qty, 10, RoundingMode.HALF_UP));
        }
        BigDecimal resource = recordEntry.getBigDecimal("resource");
        cost = billGroupMap.get(keyPfefix + "processcost");
        if (cost != null) {
            recordEntry.set("processcost", cost);
            recordEntry.set("unitprocesscost", cost.divide(qty, 10, RoundingMode.HALF_UP));
        }
        BigDecimal processcost = recordEntry.getBigDecimal("processcost");

        // 处理实际成本和单位实际成本
        BigDecimal actualCost = materialcost.add(fee).add(manufacturecost).add(resource).add(processcost);
        recordEntry.set("actualcost", actualCost);
        recordEntry.set("unitactualcost", actualCost.divide(qty, 10, RoundingMode.HALF_UP));

        // 处理成本价源
        recordEntry.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue()));
        recordEntry.set("designatedcost", CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getDesignated());
        // 更新子项
        DynamicObject detail = (DynamicObject) recordEntry.getDynamicObjectCollection("subentrycostelement").get(0);
        detail.set("sub_actualcost", actualCost);
        detail.set("sub_unitactualcost", actualCost.divide(qty, 10, RoundingMode.HALF_UP));
    }

    /**
     * Element-level update: each sub-element row takes its group cost when present, then the rows
     * are summed into the five fields by element type 001 to 005; rows of any other type add to
     * none of them. For example, type-001 rows costing 60 and 40 and a type-002 row costing 10
     * give materialcost 100, fee 10 and actualcost 110.
     */
    private void dealElementEntry(Map<String, BigDecimal> billGroupMap, DynamicObject recordEntry, BigDecimal qty, String keyPfefix) {
        BigDecimal materialCost = BigDecimal.ZERO;
        BigDecimal fee = BigDecimal.ZERO;
        BigDecimal processCost = BigDecimal.ZERO;
        BigDecimal resource = BigDecimal.ZERO;
        BigDecimal manufactureCost = BigDecimal.ZERO;

        for (DynamicObject detail : recordEntry.getDynamicObjectCollection("subentrycostelement")) {
            long subElementId = detail.getDynamicObject("costsubelement").getLong("id");
            BigDecimal cost = billGroupMap.get(keyPfefix + subElementId);
            String type = detail.getDynamicObject("costelement").getString("type");
            if (cost != null) {
                detail.set("sub_actualcost", cost);
                detail.set("sub_unitactualcost", cost.divide(qty, 10, RoundingMode.HALF_UP));
            }
            cost = detail.getBigDecimal("sub_actualcost");
            if ("001".equals(type)) {
                materialCost = materialCost.add(cost);
            }
            if ("002".equals(type)) {
                fee = fee.add(cost);
            }
            if ("003".equals(type)) {
                manufactureCost = manufactureCost.add(cost);
            }
            if ("004".equals(type)) {
                resource = resource.add(cost);
            }
            if ("005".equals(type)) {
                processCost = processCost.add(cost);
            }
        }
        BigDecimal actualCost = materialCost.add(fee).add(manufactureCost).add(resource).add(processCost);
        // 处理实际成本和单位实际成本
        recordEntry.set("materialcost", materialCost);
        recordEntry.set("unitmaterialcost", materialCost.divide(qty, 10, RoundingMode.HALF_UP));
        recordEntry.set("fee", fee);
        recordEntry.set("unitfee", fee.divide(qty, 10, RoundingMode.HALF_UP));
        recordEntry.set("manufacturecost", manufactureCost);
        recordEntry.set("unitmanufacturecost", manufactureCost.divide(qty, 10, RoundingMode.HALF_UP));
        recordEntry.set("resource", resource);
        recordEntry.set("unitresource", resource.divide(qty, 10, RoundingMode.HALF_UP));
        recordEntry.set("processcost", processCost);
        recordEntry.set("unitprocesscost", processCost.divide(qty, 10, RoundingMode.HALF_UP));
        recordEntry.set("actualcost", actualCost);
        recordEntry.set("unitactualcost", actualCost.divide(qty, 10, RoundingMode.HALF_UP));

        // 处理成本价源
        recordEntry.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue()));
        recordEntry.set("designatedcost", CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getDesignated());
    }
    /**
     * Lets the FI_CAL_CALINTIME_CALMOVEGROUPCOST extension work on the group cost map of a
     * moving-average run, given the cost record entity name and the ids of all bills in the batch.
     */
    public void doCalGroupCostEx(Map<String, BigDecimal> billGroupMap, DynamicObject[] bizBills) {
        Set<Long> bizBillIds = new HashSet<>(100);
        for (DynamicObject bill : bizBills) {
            bizBillIds.add(bill.getLong("id"));
        }
        PluginProxy<ICalMoveGroupCost> pluginProxy = PluginProxy.create(null, ICalMoveGroupCost.class, "FI_CAL_CALINTIME_CALMOVEGROUPCOST", null);
        pluginProxy.callReplace(calMoveGroupCost -> {
            calMoveGroupCost.doCalGroupCostEx(billGroupMap , "cal_costrecord" , bizBillIds);
            return null;
        });
    }

    /**
     * Returns the ids of cal_billgroupsetting rows with isreturnbill true. The dataset is closed
     * on every path, and a close failure after an earlier error is attached to that error as
     * suppressed.
     */
    private Set<Long> getIsReturnBillGroupBillSetting() {
        Set<Long> isReturnBillSettings = new HashSet<>(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet(CalMoveAddAverageNewProcess.class.getName(), "cal_billgroupsetting",
            "id", new QFilter("isreturnbill", "=", true).toArray(), null);
        Throwable primaryError = null;
        try {
            for (Row row : dataSet) {
                isReturnBillSettings.add(row.getLong("id"));
            }
        }catch(Throwable error){
            primaryError = error;
            throw error;
        }finally {
            if(dataSet != null){
                if (primaryError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }
        }
        return isReturnBillSettings;
    }

    /**
     * 预核算，缓存0价、负价和负数量的成本信息供正式核算使用
     *
     * @param entityName
     * @param outBillMap
     * @param bizBills
     * @param auditType
     * @return
     */
    private Collection<Object[]> doCalMovePreCal(String entityName, Map<Long, Set<Long>> outBillMap,
                                                 DynamicObject[] bizBills, String auditType) {
        // Pre-calculation runs only when the CAL_MOVE_PRE_CAL parameter is on and the bucket is
        // not empty. It builds a pre-cal-mode calculator over every cost record id in the bucket,
        // applies the group cost extension and runs it. It then adds the zero-price,
        // negative-price and negative-quantity results and the fetched entry ids to the instance
        // caches; since calls only add, results from all four buckets accumulate.
        Boolean needPreCal = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_MOVE_PRE_CAL);
        // 无单据或未开启预核算参数时不预核算
        if (outBillMap.isEmpty() || !needPreCal) {
            return null;
        }
        Collection<Object[]> allErrros = new ArrayList<>(16);
        Set<Long> outAllBills = new HashSet<>();
        for (Set<Long> ids : outBillMap.values()) {
            outAllBills.addAll(ids);
        }
        MoveAddAverageCalculate4Sync outPreCalMov = new MoveAddAverageCalculate4Sync(outAllBills.toArray(new Long[0]),
                entityName,"1",auditType);
        outPreCalMov.setBizBillEntity(bizBillEntity);
        outPreCalMov.setPreCal(true);
        DataSet outPreDataSet = outPreCalMov.beforeCalculate();
        Map<String,BigDecimal> outBillGroupMap = outPreCalMov.getBillGroupMap();
        this.doCalGroupCostEx(outBillGroupMap,bizBills);


        Collection<Object[]> outErrors = outPreCalMov.doCalculate(outPreDataSet);

        if (Objects.nonNull(outErrors)) {
            allErrros.addAll(outErrors);
        }
        // 保存预核算取到的0价、负价和负数量成本信息
        Map<Long, CostPriceResultInfo> outZeroPrice = outPreCalMov.getBillCostPriceMap4ZeroPrice();
        Map<Long, CostPriceResultInfo> outNegativePrice = outPreCalMov.getBillCostPriceMap4NegativePrice();
        Map<Long, CostPriceResultInfo> outNegativeQty = outPreCalMov.getBillCostPriceMap4NegativeQty();

        Set<Long> hasGetZeroPriceEntryIds = outPreCalMov.getHasGetZeroPriceEntryIds();
        Set<Long> hasGetNegPriceEntryIds = outPreCalMov.getHasGetNegPriceEntryIds();
        this.hasGetZeroPriceEntryIds.addAll(hasGetZeroPriceEntryIds);
        this.hasGetNegPriceEntryIds.addAll(hasGetNegPriceEntryIds);

        preZeroPrice.putAll(outZeroPrice);
        preNegativePrice.putAll(outNegativePrice);
        preNegativeQty.putAll(outNegativeQty);
        return allErrros;
    }

}
