/*
 * Reverses a purchase write-off in inventory costing, one batch of write-off records at a time.
 * Each batch is locked and routed to its cost-record shards. It first checks whether the costing
 * run for each write-off has finished, then gives the quantities and costs held by child cost
 * records back to their parent records. Next it unaudits and deletes the daily and standard-cost
 * adjustment bills tied to those children, deletes the children, and runs parent-class updates on
 * the ancestor records. The set noWriteChildEntryIds is shared and consumed across the two
 * writeBackRecordB calls, and deleteCostAdjustBill adds 0 to writeOffIDSet. Any failure in a batch
 * closes its lock and records the same error on every bill of that batch.
 */
package kd.fi.cal.business.process.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.process.inner.CalMoveDlock;
import kd.fi.cal.business.process.inner.PrevCostAdjustProcessHelper;
import kd.fi.cal.business.profitcenter.ProfitWfHelper;
import kd.fi.cal.business.service.SyncLockHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.WhiteListHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Write-off reversal for the purchase inbound side; locking, error recording and most record
 * updates come from AbstractWriteOffServiceProcess.
 */
public class PurUnWriteOffServiceProcess extends AbstractWriteOffServiceProcess {
    private static final Log logger = LogFactory.getLog(PurUnWriteOffServiceProcess.class);

    public PurUnWriteOffServiceProcess() {
        // The parent class reads calBillType; "IN" selects the inbound bill type for this process.
        this.calBillType = "IN";
    }

    /**
     * Runs doProcessorJob once per batch, in order, so a failure in one batch does not undo
     * batches already done. The UN_WRITEOFF_SIZE parameter must be a positive integer, since
     * Lists.partition rejects a size of zero or less.
     */
    @SuppressWarnings({ "rawtypes" })
    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        // 按参数配置的批次大小分割bizBills
        Integer batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.UN_WRITEOFF_SIZE);
        // With 250 bills and a batch size of 100, Lists.partition yields batches of 100, 100 and
        // 50, each copied to its own array.
        Lists.partition(Arrays.asList(bizBills), batchSize)
                .forEach(list -> doProcessorJob(params, list.toArray(new DynamicObject[0])));
    }

    /**
     * Handles one batch. Errors never escape this method: the outer catch takes any Throwable,
     * closes the sync lock and attaches the error to each bill in the batch, so the caller learns
     * of failures only through the recorded error messages.
     */
    private void doProcessorJob(@SuppressWarnings("rawtypes") Map params, DynamicObject[] bizBills) {
        // 判断是否有数据，若没有，则直接return
        if (bizBills == null || bizBills.length < 1) {
            return;
        }

        // 获得所有的单据id
        Set<Long> allBizBillIds = getAllBizBillIds(bizBills);

        // 批量串行加锁
        SyncLockHelper syncLockHelper = new SyncLockHelper(ActionEnum.PUR_UN_WRITEOFF.getValue(), bizBills);

        // 给加锁的这批数据设置切片
        try (TraceSpan span = Tracer.create("PurUnWriteOffServiceProcess-doProcessor",
                "PurUnWriteOffServiceProcess-doProcessor");
                ShardingHintContext ctx = ShardingHintContext
                        .create("t_cal_calcostrecord",
                                new ShardingHintContext.ShardingHintCondition[]{
                                        new ShardingHintContext.ShardingHintCondition("fbizbillid",
                                                FilterType.in_range, allBizBillIds)})) {
            // While ctx is open, queries on t_cal_calcostrecord are limited to shards whose
            // fbizbillid is one of this batch's bill ids.
            ctx.set();

            txCommitReleaseLock(syncLockHelper);

            syncLockHelper.setSyncParams(params);
            // With no retry, one lock conflict fails the whole batch at once instead of waiting.
            syncLockHelper.setNoRetry(true);
            // 加锁，不重试
            List<ErrorMsg> mutErrors = syncLockHelper.lock();

            StringBuilder sb = new StringBuilder();
            // The HashSet keeps each distinct lock message once, so ten bills blocked for the same
            // reason give one message. Order is not kept and no separator is added.
            Set<String> errMsgs = new HashSet<>(16);
            for (ErrorMsg err : mutErrors) {
                errMsgs.add(err.getErrorMsg());
            }
            for (String errMsg : errMsgs) {
                sb.append(errMsg);
            }
            if (sb.length() > 0) {
                // The outer catch takes this exception, closes the helper and records the joined
                // text on every bill.
                throw new KDBizException(sb.toString());
            }

            logger.info("反核销调用核算接口开始。。。" + System.currentTimeMillis());

            // A first bill whose number starts with test_delay holds the batch for 180000 ms,
            // three minutes, after the locks are taken.
            if (bizBills[0].getString("billno").startsWith("test_delay")) {
                logger.info("反核销测试,三分钟延时中");
                try {
                    Thread.sleep(180000L);
                } catch (InterruptedException e2) {
                    logger.info("PurUnWriteOffServiceProcess doProcessor", e2);
                }
            }

            // 批量加锁
            if (CalDbParamServiceHelper.getBoolean("purwrite_lock")) {
                // Only when the purwrite_lock parameter is on: one distributed lock per key
                // derived from the batch's cost records, each handed to addLock. The same flag
                // sets move_notlock for the adjustment-bill unaudit below.
                CalMoveDlock calMoveDlock = new CalMoveDlock();
                Map<String, DLock> keyLockMap = calMoveDlock.addLockBatchByCostRecord(allBizBillIds);
                for (Map.Entry<String, DLock> keyLockEntry : keyLockMap.entrySet()) {
                    addLock(keyLockEntry.getKey(), keyLockEntry.getValue());
                }
            }

            DynamicObject[] costRecords;

            int cSize = bizBills.length;
            // writeOffIDSet gets each write-off id. bizbillIds gets each header billid and each
            // entry e_billid. For example, write-off 7 with billid 100 and entries 200 and 201
            // gives {7} and {100, 200, 201}.
            Set<Long> writeOffIDSet = new HashSet<>(cSize);
            Set<Long> bizbillIds = new HashSet<>(16);
            for (DynamicObject info : bizBills) {
                writeOffIDSet.add(info.getLong("id"));
                bizbillIds.add(info.getLong("billid"));
                DynamicObjectCollection writeEntryColl = info.getDynamicObjectCollection("entry");
                for (DynamicObject writeOffEntry : writeEntryColl) {
                    bizbillIds.add(writeOffEntry.getLong("e_billid"));
                }
            }
            // 1)是否存在成本记录
            // 2)成本记录单据是否被下游单据关联存在被调整的调入单
            costRecords = checkMoreReocrd(writeOffIDSet, bizbillIds);
            // An empty result means no cost record refers to these write-offs, so the batch ends
            // with no change and no error.
            if (costRecords.length == 0) {
                return;
            }

            // checkUnWriteOff fills both lists, with child cost-record ids and their entry ids.
            ArrayList<Long> childIds = new ArrayList<>(8);
            ArrayList<Long> childEntryIds = new ArrayList<>(1024);

            // 核算单据是否可以反核销
            checkUnWriteOff(costRecords, childIds, childEntryIds, bizbillIds);

            // 外购入库单反核销
            // 调用核算接口 删除成本计算记录 反写源单关联字段
            try {
                logger.info("反核销调用核算接口：成本记录子单id:" + (childIds.isEmpty() ? ""
                        : childIds.get(0)));

                // A copy, so the writeBackRecordB passes can consume matched entries without
                // changing childEntryIds.
                Set<Long> noWriteChildEntryIds = new HashSet<>(childEntryIds);
                // Read before deletChildBills runs, because every later update on the ancestor
                // records uses these ids after the children are gone.
                Set<Long> ancestorIds = getAllAncestorBillId(childIds);
                // 子单更新生效数量
                writeBackRecordB(childIds, noWriteChildEntryIds, bizbillIds);
                // 新增匹配的父单据
                addNewRecordB(costRecords, noWriteChildEntryIds);
                // 子单更新生效数量
                if (!noWriteChildEntryIds.isEmpty()) {
                    // The second pass runs only for child entries that found no parent in the
                    // first pass. It gets the set addNewRecordB saw.
                    writeBackRecordB(childIds, noWriteChildEntryIds, bizbillIds);
                }

                // 外购入库单的发生成本记录，没有子单的情况，也要删除差价调整单
                Set<Long> profitCostRecIds = ProfitWfHelper.getProfitCostRecIds(bizbillIds);
                // Profit-related cost records join the child ids for the adjustment-bill and
                // voucher steps only; deletChildBills and the whitelist cleanup still use childIds
                // alone.
                ArrayList<Long> newChildIds = new ArrayList<>(childIds);
                newChildIds.addAll(profitCostRecIds);

                // 查询被成本记录引用的凭证数据
                Map<Long, List<String>> vouSourceMap = getVouSourceMap(new HashSet<>(newChildIds));

                // 删除日常差异调整单
                deleteCostAdjustBill(newChildIds, CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue(),
                        vouSourceMap, "cal_costadjust_subentity",
                        writeOffIDSet);
                // Together these four calls cover both create types, purchase write-off and
                // outsourcing write-off, for both the daily adjustment entity and the
                // standard-cost difference entity.
                deleteCostAdjustBill(newChildIds, CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue(),
                        vouSourceMap, "cal_costadjust_subentity",
                        writeOffIDSet);

                // 删除标准成本差异单
                deleteCostAdjustBill(newChildIds, CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue(),
                        vouSourceMap, "cal_stdcostdiffbill", writeOffIDSet);
                deleteCostAdjustBill(newChildIds, CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue(),
                        vouSourceMap, "cal_stdcostdiffbill", writeOffIDSet);

                // 删除子单
                deletChildBills(childIds);

                // 父单子单关联关系
                deleteRecordB(ancestorIds, bizbillIds);

                // 更改存货核算单据反核销状态
                setFatherRecordUnWriteoff(ancestorIds, bizbillIds);

                // 指定结束期间清空
                clearWriteOffEndPeriod(ancestorIds, bizbillIds);
                // 更新单据核销状态字段
                writeBackAncestorBillVerifyField(ancestorIds, bizbillIds);
                // 反写已生凭状态为未生凭
                writeBackIsVoucherUncheck(ancestorIds, bizbillIds);
                // 清理白名单
                deleteIepBusinesstask(childIds);
            } catch (Exception e2) {
                logger.info("反核销调用核算接口报错:", e2);
                // Logged here, then rethrown so the outer catch records it on each bill.
                throw e2;
            }
            logger.info("反核销调用核算接口结束。。。" + System.currentTimeMillis());
        } catch (Throwable e4) {
            // 出错时释放锁并封装errorMsg
            syncLockHelper.close();
            // Every bill gets the same message, wrapped in a new Exception.
            for (DynamicObject bizBill : bizBills) {
                addErrorMsg(bizBill, getErrorMsg(new Exception(e4)));
            }
        }
    }


    /**
     * Adds the amounts of child entries back onto their parent entries. A parent is a record with
     * writeoffstatus B and a bizbillid in bizbillIds that shares an entry.ancestorbillid with the
     * children. It joins parent and child entries on ancestorentryid, sums the child values per
     * parent entry, and writes them with one batched SQL update. Matched child entry ids are
     * removed from noWriteChildEntryIds, so a later call skips them.
     */
    private void writeBackRecordB(ArrayList<Long> childIds, Set<Long> noWriteChildEntryIds,
                                  Set<Long> bizbillIds) {
        Map<Long, String> updateIdsMap = new HashMap<>(16);
        // qa selects the child records and is reused for the child-field query below.
        QFilter qa = new QFilter("id", "in", childIds);
        // 查询子单的父关联id
        Set<Long> ancestorIds = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "entry.ancestorbillid", qa.toArray(), null)) {
            for (Row row : dataSet) {
                ancestorIds.add(row.getLong("entry.ancestorbillid"));
            }
        }
        // Only parents sharing an ancestor with a child, in state B and belonging to this batch's
        // bills, can take back amounts.
        QFilter qb = new QFilter("entry.ancestorbillid", "in", ancestorIds);
        qb.and("writeoffstatus", "=", "B");
        qb.and("bizbillid", "in", bizbillIds);
        // Keyed by parent entry id, holding running sums of the seven child fields for that entry.
        Map<Long, Map<String, BigDecimal>> bMap = new HashMap<>(16);
        Set<Long> aIDs = new HashSet<>(16);
        // 更新bill数量 金额
        String updateSql = "update t_cal_calcostrecordentry set fbasewfqty = fbasewfqty + ?,fbaseqty = fbaseqty + ?,"
                + "fmaterialcost = fmaterialcost + ?,fprocesscost = fprocesscost + ?,"
                + "fstandardcost = fstandardcost + ?,flocaltax = flocaltax + ?,"
                + "factualcost = factualcost + ? where fentryid = ?";

        // 查询子单原更新字段
        try (DataSet dataSetA = QueryServiceHelper.queryDataSet(
                this.getClass().getName(), "cal_costrecord",
                "id,entry.id,entry.basewfqty,entry.baseqty,entry.materialcost,entry.processcost,"
                        + "entry.standardcost,entry.localtax,entry.actualcost,entry.ancestorentryid,writeoffperiod",
                qa.toArray(), null)) {
            // 查询父单原更新字段
            try (DataSet dataSetB = QueryServiceHelper.queryDataSet(
                    this.getClass().getName(), "cal_costrecord",
                    "id,billno,entry.id,entry.ancestorentryid,writeoffperiod",
                    qb.toArray(), null)) {
                // An inner join on ancestorentryid gives one row per parent entry and child entry
                // pair. Parent columns get a b prefix and child columns an a prefix.
                try (DataSet joinSet = dataSetB.join(dataSetA)
                        .on("entry.ancestorentryid", "entry.ancestorentryid")
                        .select(new String[]{"id as bid", "billno",
                                        "entry.id as bentryid",
                                        "writeoffperiod as bwriteoffperiod"},
                                new String[]{"id as aid",
                                        "entry.id as aentryid",
                                        "entry.baseqty as abaseqty",
                                        "entry.basewfqty as abasewfqty",
                                        "entry.materialcost as amaterialcost",
                                        "entry.processcost as aprocesscost",
                                        "entry.standardcost as astandardcost",
                                        "entry.localtax as alocaltax",
                                        "entry.actualcost as aactualcost",
                                        "writeoffperiod as awriteoffperiod"})
                        .finish()) {
                    for (Row row : joinSet) {
                        // a期间大于b 忽略本次
                        Long aWriteoffperiod = row.getLong("awriteoffperiod");
                        Long bWriteoffperiod = row.getLong("bwriteoffperiod");
                        // A child written off in a later period than the parent does not give its
                        // amounts to that parent. For example, child period 202 against parent
                        // period 201 is skipped.
                        if (aWriteoffperiod > bWriteoffperiod) {
                            continue;
                        }
                        // Entries consumed by an earlier pass, or never listed by checkUnWriteOff,
                        // are skipped.
                        if (!noWriteChildEntryIds.contains(row.getLong("aentryid"))) {
                            continue;
                        }
                        aIDs.add(row.getLong("aentryid"));
                        Long bEntryId = row.getLong("bentryid");
                        updateIdsMap.put(row.getLong("bid"), row.getString("billno"));
                        // The first child for a parent entry seeds the sums, and later ones add to
                        // them. Child baseqty 3 and 5 on parent entry 100 give 100 → baseqty 8.
                        Map<String, BigDecimal> aMap = bMap.get(bEntryId);
                        if (aMap == null) {
                            aMap = new HashMap<>();
                            aMap.put("basewfqty", row.getBigDecimal("abasewfqty"));
                            aMap.put("baseqty", row.getBigDecimal("abaseqty"));
                            aMap.put("materialcost", row.getBigDecimal("amaterialcost"));
                            aMap.put("processcost", row.getBigDecimal("aprocesscost"));
                            aMap.put("standardcost", row.getBigDecimal("astandardcost"));
                            aMap.put("localtax", row.getBigDecimal("alocaltax"));
                            aMap.put("actualcost", row.getBigDecimal("aactualcost"));
                            bMap.put(bEntryId, aMap);
                        } else {
                            aMap.put("basewfqty", aMap.get("basewfqty")
                                    .add(row.getBigDecimal("abasewfqty")));
                            aMap.put("baseqty", aMap.get("baseqty")
                                    .add(row.getBigDecimal("abaseqty")));
                            aMap.put("materialcost", aMap.get("materialcost")
                                    .add(row.getBigDecimal("amaterialcost")));
                            aMap.put("processcost", aMap.get("processcost")
                                    .add(row.getBigDecimal("aprocesscost")));
                            aMap.put("standardcost", aMap.get("standardcost")
                                    .add(row.getBigDecimal("astandardcost")));
                            aMap.put("localtax", aMap.get("localtax")
                                    .add(row.getBigDecimal("alocaltax")));
                            aMap.put("actualcost", aMap.get("actualcost")
                                    .add(row.getBigDecimal("aactualcost")));
                        }
                    }
                }
            }
        }
        // Consumed entries leave the shared set, so the caller can tell whether a second pass is
        // needed.
        noWriteChildEntryIds.removeAll(aIDs);

        // 凭证检测
        if (!updateIdsMap.isEmpty()) {
            // The voucher check gets the parent record id to bill number map before anything is
            // written.
            checkVoucher(updateIdsMap);
        }
        List<Object[]> paramList = new ArrayList<>(bMap.size());
        for (Map.Entry<Long, Map<String, BigDecimal>> entry : bMap.entrySet()) {
            Map<String, BigDecimal> aMap = entry.getValue();
            paramList.add(new Object[]{
                    aMap.get("basewfqty"),
                    aMap.get("baseqty"),
                    aMap.get("materialcost"),
                    aMap.get("processcost"),
                    aMap.get("standardcost"),
                    aMap.get("localtax"),
                    aMap.get("actualcost"),
                    entry.getKey()
            });
        }
        if (!paramList.isEmpty()) {
            // This hint limits t_cal_calcostrecord access to shards matching the child ids in fid
            // while the update batch runs.
            try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                    new ShardingHintContext.ShardingHintCondition[]{
                            new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, childIds)})) {
                ctx.set();
                // Each parameter row adds the summed values to one parent entry identified by
                // fentryid. The fields are added in place, not overwritten.
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, paramList);
            }
        }
    }

    /**
     * Removes the auditvoucher whitelist rows of the child cost-record sub-entity for these ids. A
     * copy of the list is passed.
     */
    private void deleteIepBusinesstask(ArrayList<Long> recordIds) {
        WhiteListHelper.deleteWhiteList("cal_costrecord_subentity", new ArrayList<>(recordIds),
                "auditvoucher");
    }

    /**
     * 删除成本调整单
     *
     * @param childIds          成本记录Id
     * @param createType        生成方式
     * @param vouSourceMap      凭证数据
     * @param entityNnumber     实体名称
     * @param writeOffIDSet     核销记录Id
     */
    private void deleteCostAdjustBill(ArrayList<Long> childIds, String createType,
                                      Map<Long, List<String>> vouSourceMap, String entityNnumber,
                                      Set<Long> writeOffIDSet) {
        /*
         * 1：子单id是否与成本调整单存在关联（关联方式：但据entry_subentry根据childid关联到源单id）
         * 2：是否存在被凭证引用的数据
         * 3：执行反审核删除
         */
        if (childIds.isEmpty()) {
            // With no child ids there is nothing to match, and the query is never built.
            return;
        }
        QFilter invBillIdsF = new QFilter("entryentity.invbillid", "in", childIds);
        // Adds 0 to the caller's set, so adjustment bills whose entry wfid is 0 also match. The 0
        // stays in the set for the later calls and for doProcessorJob.
        writeOffIDSet.add(0L);
        invBillIdsF.and("entryentity.wfid", "in", writeOffIDSet);
        QFilter q = invBillIdsF.and("createtype", "=", createType);
        StringBuilder fields = new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(entityNnumber);
        // Every field of the entity is loaded, because the unaudit operation gets these full
        // objects.
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();
        for (String o : selectorsSet) {
            fields.append(o).append(',');
        }
        // Drops the trailing comma. This relies on the entity having at least one field.
        fields.setLength(fields.length() - 1);
        DynamicObject[] infos = BusinessDataServiceHelper.load(entityNnumber, fields.toString(),
                new QFilter[]{q});
        if (null == infos || infos.length == 0) {
            return;
        }
        Map<String, String> ignoreVoucherMap = new HashMap<>(16);
        Set<Long> costadjustbillIds = new HashSet<>(16);
        // A bill is marked to ignore vouchers when any of its entries points to a cost record
        // whose voucher source list is exactly one "C". The inner loop stops at the first such
        // entry.
        for (DynamicObject info : infos) {
            costadjustbillIds.add(info.getLong("id"));
            // 这里对日新单的凭证处理
            for (DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
                List<String> sourceMapList = vouSourceMap.get(entry.getLong("invbillid"));
                if (sourceMapList != null && sourceMapList.size() == 1 && sourceMapList.contains("C")) {
                    ignoreVoucherMap.put(info.getString("id"), "1");
                    break;
                }
            }
        }

        OperateOption op = OperateOption.create();
        if (!ignoreVoucherMap.isEmpty()) {
            op.setVariableValue("ignorevouchermap", SerializationUtils.toJsonString(ignoreVoucherMap));
        }
        // These option flags are passed to the unaudit operation for use by its handlers.
        op.setVariableValue("unwriteoff", "true");
        op.setVariableValue("ishasright", "true");
        op.setVariableValue("ignoreValidation", "true");
        if (CalDbParamServiceHelper.getBoolean("purwrite_lock")) {
            op.setVariableValue("move_notlock", "true");
        }
        logger.info("反核销调用核算接口：成本调整单反审核开始:" + infos[0].getString("billno"));
        // All matched bills are unaudited in one operation. Any failure stops the reversal before
        // anything is deleted.
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", entityNnumber, infos, op);
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            msg.append(ResManager.loadKDString("成本调整单反审核失败：", "PurUnWriteOffServiceProcess_0",
                    "fi-cal-business", new Object[0]));
            if (!errors.isEmpty()) {
                // Each error or validation message goes on its own line, followed by the overall
                // result message.
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    msg.append(operror.getMessage()).append('\n');
                }
            }
            msg.append(result.getMessage()).append('\n');
            throw new KDBizException(msg.toString());
        }
        logger.info("反核销调用核算接口：成本调整单反审核结束:" + infos[0].getString("billno"));
        logger.info("反核销调用核算接口：成本调整单反审核信息:" + result.getMessage());
        logger.info("反核销调用核算接口：成本调整单反审核成功ID:" + result.getSuccessPkIds().get(0));
        //在执行删除之前先清理预热池缓存数据
        logger.info("反核销调用核算接口：成本调整单删除开始:" + costadjustbillIds);
        // The buffer-pool helper takes the bills out of the real-time pool and returns the ids
        // left to delete. Only those ids are deleted here.
        costadjustbillIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill(entityNnumber, costadjustbillIds);
        logger.info("反核销调用核算接口：成本调整单删除开始:" + costadjustbillIds);
        if (!costadjustbillIds.isEmpty()) {
            QFilter deleteFilter = new QFilter("id", "in", costadjustbillIds);
            DeleteServiceHelper.delete(entityNnumber, new QFilter[]{deleteFilter});
        }
        logger.info("反核销调用核算接口：成本调整单删除结束:" + q);
        // Only when createType equals the PURCHASEAUTO value does the helper also get every loaded
        // bill id, whether or not it was deleted above.
        if (CostAdjustBillEnum.PURCHASEAUTO.getValue().equals(createType)) {
            Set<Long> inAdjustIds = new HashSet<>(infos.length);
            for (DynamicObject info : infos) {
                inAdjustIds.add(info.getLong("id"));
            }
            PrevCostAdjustProcessHelper helper = new PrevCostAdjustProcessHelper();
            helper.unAduitAndDelAdjustBill(inAdjustIds);
        }
    }

    private void deletChildBills(ArrayList<Long> ids) {
        // An empty list returns early, so no delete runs with an empty in filter.
        if (ids.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", ids);
        DeleteServiceHelper.delete("cal_costrecord", new QFilter[]{filter});
    }

    /**
     * Returns the cost records that hold these write-offs, or an empty array when none do.
     * hasMoreRecord may throw first when a costing run for a write-off has not finished.
     */
    private DynamicObject[] checkMoreReocrd(Set<Long> writeOffIDSet, Set<Long> bizbillIds) {
        // 1)是否存在多条成本记录
        // 2)成本记录单据是否被下游单据关联存在被调整的调入单
        int cSize = writeOffIDSet.size();
        Set<Long> costRecordAidSet = new HashSet<>(cSize);
        // 检测核销后的核算服务是否仍在执行
        if (hasMoreRecord(writeOffIDSet, costRecordAidSet, bizbillIds) && costRecordAidSet.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter q = new QFilter("id", "in", costRecordAidSet);
        String field = getCostReorcdField();
        DynamicObject[] costRecords = BusinessDataServiceHelper
                .load("cal_costrecord",
                        field, q.toArray());
        return costRecords;
    }

    private boolean hasMoreRecord(Set<Long> writeOffIDSet, Set<Long> costRecordAidSet, Set<Long> bizbillIds) {
        // copySet starts as every write-off id. Ids with a cost-record entry are removed, which
        // leaves the write-offs not yet reflected in cost records.
        Set<Long> copySet = new HashSet<>(writeOffIDSet);
        Set<Long> runningSet = new HashSet<>();
        // Write-off ids with a PUR_WRITEOFF business-log row whose success is '2' go into
        // runningSet. This reversal logs under a different action, so its own log rows are not
        // counted.
        QFilter q = new QFilter("bizbillid", "in", writeOffIDSet);
        q.and("success", "=", Character.valueOf('2'));
        // 核销的服务日志，不含本次反核销自身的执行中日志
        q.and("actionname", "=", ActionEnum.PUR_WRITEOFF.getValue());
        try (DataSet rs = QueryServiceHelper.queryDataSet(this.getClass() + "hasMoreRecord", "cal_businesslog",
                "success,bizbillid", q.toArray(), null)) {
            for (Row row : rs) {
                runningSet.add(row.getLong("bizbillid"));
            }
        }
        // Cost records from this batch's bills whose entries carry one of the write-off ids. Their
        // ids go to costRecordAidSet for the caller.
        q = new QFilter("entry.writeoffid", "in", writeOffIDSet);
        q.and("bizbillid", "in", bizbillIds);
        try (DataSet rs = QueryServiceHelper.queryDataSet(this.getClass() + "hasMoreRecord", "cal_costrecord",
                "id,billno,costaccount,entry.id,entry.fatherentryid,entry.writeoffid",
                q.toArray(), null)) {
            while (rs.hasNext()) {
                Row row = rs.next();
                costRecordAidSet.add(row.getLong("id"));
                copySet.remove(row.getLong("entry.writeoffid"));
            }
        }
        // Reached only when some write-off has no cost-record entry. Each is checked against its
        // verification record before the method returns true.
        if (!copySet.isEmpty()) {
            Set<Long> hasBillWriteOffSet = new HashSet<>(128);
            Set<Long> hasRedBillWriteOffSet = new HashSet<>(128);
            QFilter q1 = new QFilter("id", "in", writeOffIDSet);
            // One red-blue row anywhere in the query sets this flag for every unmatched write-off
            // in the loop below.
            boolean isRedBlueWrite = false;
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_verifyrecord",
                    "id,billid,verifyrelation,entry.e_billid",
                    q1.toArray(), null)) {
                Set<Long> billIdSet = new HashSet<>(writeOffIDSet.size());
                Set<Long> redBillIdSet = new HashSet<>(writeOffIDSet.size());
                // copy() lets dataSet be read here and joined twice more below.
                for (Row row : dataSet.copy()) {
                    billIdSet.add(row.getLong("billid"));
                    String verifyRelation = row.getString("verifyrelation");
                    // purself and apfinself mark a red-blue write-off, whose entry bills are also
                    // checked for cost records.
                    if ("purself".equals(verifyRelation) || "apfinself".equals(verifyRelation)) {
                        isRedBlueWrite = true;
                        redBillIdSet.add(row.getLong("entry.e_billid"));
                    }
                }
                QFilter q2 = new QFilter("bizbillid", "in", billIdSet);
                try (DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                        "id,bizbillid",
                        q2.toArray(), null)) {
                    // Write-off ids whose header bill already has a cost record go into
                    // hasBillWriteOffSet.
                    try (DataSet joinSet = dataSet.copy().join(dataSet1)
                            .on("billid", "bizbillid")
                            .select(new String[]{"id as writeoffid"},
                                    new String[]{"id as billid"}).finish()) {
                        for (Row row : joinSet) {
                            hasBillWriteOffSet.add(row.getLong("writeoffid"));
                        }
                    }
                }
                if (isRedBlueWrite) {
                    q2 = new QFilter("bizbillid", "in", redBillIdSet);
                    try (DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                            "id,bizbillid",
                            q2.toArray(), null)) {
                        // In the red-blue case, write-off ids whose entry bill has a cost record
                        // go into hasRedBillWriteOffSet.
                        try (DataSet joinSet = dataSet.join(dataSet1).on("entry.e_billid", "bizbillid")
                                .select(new String[]{"id as writeoffid"},
                                        new String[]{"id as billid"}).finish()) {
                            for (Row row : joinSet) {
                                hasRedBillWriteOffSet.add(row.getLong("writeoffid"));
                            }
                        }
                    }
                }
            }

            // An unmatched write-off counts only if it also has a status '2' log row. Then it is
            // refused when its bill has a cost record; in the red-blue case, both its bill and an
            // entry bill need a cost record.
            for (long id : copySet) {
                if (!runningSet.contains(id)) {
                    continue;
                }
                if (isRedBlueWrite) {
                    if (hasBillWriteOffSet.contains(id) && hasRedBillWriteOffSet.contains(id)) {
                        throw new KDBizException(ResManager.loadKDString("核销后的存货核算服务未执行完成或者执行失败，请进入“存货核算>核算单据>服务执行日志”确认，如失败，请重新执行。",
                                "PurUnWriteOffServiceProcess_7",
                                "fi-cal-business", new Object[0]));
                    }
                } else {
                    if (hasBillWriteOffSet.contains(id)) {
                        throw new KDBizException(ResManager.loadKDString("核销后的存货核算服务未执行完成或者执行失败，请进入“存货核算>核算单据>服务执行日志”确认，如失败，请重新执行。",
                                "PurUnWriteOffServiceProcess_7",
                                "fi-cal-business", new Object[0]));
                    }
                }
            }
            // True when some write-off had no cost-record entry and none caused an exception.
            return true;
        }
        return false;
    }

}
