/*
 * Buffers the results of one fee-share allocation run in memory and then writes them all in one
 * database transaction. Callers invoke the add methods once per allocated cost record entry. These
 * methods build grouped cost adjustment bills and standard cost difference bills, fee-share detail
 * objects, and arrays of parameters for the batched SQL below. saveToDB then saves and audits the
 * bills, applies the cost record updates in a fixed order, and refreshes balances. The add calls
 * must all happen before saveToDB, and nothing in the class empties the buffers after a save.
 */
package kd.fi.cal.business.calculate.in;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.process.inner.PrevCostAdjustProcessHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.DBUtil;

/**
 * Stateful per-run collector. Its maps, lists and sets are plain HashMap, ArrayList and HashSet
 * with no synchronization, and every add method only appends to them until saveToDB flushes them.
 */
public class FeeShareResultHolder {


    private static Log log = LogFactory.getLog(FeeShareResultHolder.class);

    /**
     * Supplies the fee sub-element id, the cost element lists, the by-element test for a cost
     * record entry, and the later of two bills' dates. Every bill-building path depends on it.
     */
    private FeeShareConfigHelper feeShareConfigHelper;
    /**
     * Fixed once in the constructor. It selects the bill create type, whether the grouping key
     * ends with the book date or the entry id, and which cost-price-source specification is
     * written.
     */
    private boolean isActualFeeShare = false;

    /**
     * The helper must be non-null, because its isActualFeeShare flag is read here and cached for
     * the lifetime of the holder.
     */
    public FeeShareResultHolder(FeeShareConfigHelper feeShareConfigHelper) {
        this.feeShareConfigHelper = feeShareConfigHelper;
        this.isActualFeeShare = feeShareConfigHelper.isActualFeeShare();
    }


    // <往来单位 + 单据类型 + 核算账簿 + 生成方式 + 差异类型 + 分摊单id + 记账日期/成本记录单行id, DynamicObject (cal_costadjust_subentity)>
    private Map<String,DynamicObject> costAdjustBillMap = new HashMap<>(16);
    // <往来单位 + 单据类型 + 核算账簿 + 生成方式 + 差异类型 + 分摊单id + 记账日期/成本记录单行id, DynamicObject (cal_stdcostdiffbill)>
    private Map<String,DynamicObject> stdDiffBillMap = new HashMap<>(16);
    /**
     * One element per cost element row of every standard difference entry. The whole list is
     * serialized into the audit option of each cal_stdcostdiffbill batch, because those entries
     * carry no sub-entry rows of their own.
     */
    private List<CostAdjustDetailParams> stdDiffBillDetailParams = new ArrayList<>(16);

    // cal_fee_totalsharefee
    private List<DynamicObject> totalShareFeeRecords = new ArrayList<>(16);
    /**
     * Cost record header ids touched by amount updates. They drive the sharding hint for the first
     * update block and are the input to the new-model balance operation.
     */
    private Set<Long> costRecordAmtUpdateIds = new HashSet<>(16);

    // 更新成本记录单entry的参数。
    private Set<Long> costRecordAmtUpdateEntryIds = new HashSet<>(16);

    // 要按照定义重新计算成本金额的单据行ids。
    private Set<Long> needCalCostRecordAmtEntryIds = new HashSet<>(16);

    // 成本记录单实际完工子单据体、子单据体单位成本
    private List<Object[]> costRecordDetailUpdateParams = new ArrayList<>(16);
    /**
     * Pairs of [entryId, subElementId]. Each pair recomputes the unit cost from the detail total,
     * so it is executed only after COSTRECORD_DETAIL_UPDATESQL has added the amounts.
     */
    private List<Object[]> costRecordDetailUnitCostUpdateParams = new ArrayList<>(16);
    // 成本记录单实际完工、直接材料、费用、加工费、设定成本价源
    private List<Object[]> costRecordEntryCostUpdateParams = new ArrayList<>(16);
    /**
     * Single-element arrays [entryId]. They recompute all four unit costs after the entry cost
     * increments have been applied.
     */
    private List<Object[]> costRecordEntryUnitCostUpdateParams = new ArrayList<>(16);
    // 费用分摊明细、暂估单明细
    private List<DynamicObject> feeShareDetails = new ArrayList<>(16);
    /**
     * Nine values per row, in the exact column order of COSTRECORD_ESTFEEDETAIL_INSERT, with the
     * first value a freshly generated detail id.
     */
    private List<Object[]> insertEstFeeShareDetailParams = new ArrayList<>(16);
    /**
     * Arrays of [amount, entryId] matching COSTRECORD_TOTALFEE_UPDATESQL. Two calls for the same
     * entry add the amount twice.
     */
    private List<Object[]> costRecordTotalFeeParams = new ArrayList<>(16);
    /**
     * Header ids for the second sharding hint. They are kept apart from costRecordAmtUpdateIds
     * because the total-fee updates can touch a different set of cost records.
     */
    private Set<Long> costRecordTotalFeeIds = new HashSet<>(16);

    /**
     * Arrays of [bizcurrency, exchangerate, bizshareamount, entryId] in the placeholder order of
     * FEESHARERECORD_UPDATESQL.
     */
    private List<Object[]> feeShareRecordUpdateParams = new ArrayList<>(16);
    /**
     * Arrays of [costpricesource, designated, entryId]. They are filled only for by-element
     * entries, whose amounts are recomputed instead of incremented.
     */
    private List<Object[]> costRecordCostPriceSourceUpdateParams = new ArrayList<>(16);

    /**
     * Every raw batch statement in this class runs on the "cal" route.
     */
    private DBRoute calRoute = new DBRoute("cal");
    
    /**
     * Incremental. The amount is added to the running total and the entry is flagged as allocated,
     * so executing the same parameters twice doubles the share.
     */
    private static final String COSTRECORD_TOTALFEE_UPDATESQL = "update t_cal_calcostrecordentry set ftotalsharefee = ftotalsharefee + ?,fisallocate = '1'  where fentryid = ?";
    /**
     * Adds to an existing detail row for the entry and sub-element. A missing row would update
     * nothing, which is why the parameters are completed before execution.
     */
    private static final String COSTRECORD_DETAIL_UPDATESQL = "update t_cal_costrecord_detail set factualcost = factualcost + ?   where fentryid = ? and fcostsubelementid = ?";
    /**
     * Reads the already updated factualcost, so it must run after the detail increment in the same
     * transaction.
     */
    private static final String COSTRECORD_DETAILUNITCOST_UPDATESQL = "update t_cal_costrecord_detail set funitactualcost = factualcost/fbaseqty where fentryid = ? and fcostsubelementid = ?";
    /**
     * Seven placeholders: four increments (actual, material, fee, processing), then the cost price
     * source, the designated flag and the entry id. This matches the arrays built in
     * addCostRecordAmtUpdateParams.
     */
    private static final String COSTRECORD_ENTRY_UPDATESQL = "update t_cal_calcostrecordentry set factualcost = factualcost+?, fmaterialcost=fmaterialcost+?, ffee=ffee+?, fprocesscost=fprocesscost+?, fcostpricesource = ?,fdesignatedcost = ?  where fentryid = ?";
    /**
     * Recomputes unit values from the totals just incremented by COSTRECORD_ENTRY_UPDATESQL, so it
     * runs after that statement.
     */
    private static final String COSTRECORD_ENTRYUNITCOST_UPDATESQL = "update t_cal_calcostrecordentry set funitactualcost = factualcost/fbaseqty,funitmaterialcost = fmaterialcost/fbaseqty,funitfee=ffee/fbaseqty,funitprocesscost=fprocesscost/fbaseqty where fentryid = ?";
    /**
     * A plain SQL insert assigns no ids itself, so fdetailid comes from esBillDetailIdGenerator.
     */
    private static final String COSTRECORD_ESTFEEDETAIL_INSERT = "insert into t_cal_esbilldetailentry(fdetailid,fentryid,festimatebillid,fsharedetailexitemid,fexitemseq,fsharedetailatype,fsharedetailasstactid,fsharedetailamt,fsharedetailamount)values(?,?,?,?,?,?,?,?,?)";
    /**
     * Overwrites rather than adds: each fee share record entry receives its current business
     * currency, rate and amount.
     */
    private static final String FEESHARERECORD_UPDATESQL = "update t_cal_feerecordentry set fbizcurrencyid =?,fexchangerate=?,fbizshareamount=? where fentryid = ?";

    /**
     * Generates primary keys for the raw inserts into t_cal_esbilldetailentry.
     */
    private IDGenerator esBillDetailIdGenerator = new IDGenerator("t_cal_esbilldetailentry");
    /**
     * Entry ids are assigned before saving so that CostAdjustDetailParams can refer to a standard
     * difference entry that does not exist in the database yet.
     */
    private IDGenerator stdBillEntryIdGenerator = new IDGenerator("t_cal_stdcostdiffentry");

    /**
     * Writes in this order: cost adjustment bills, standard difference bills, total share fee
     * records, cost record updates, then fee share record amounts. All of it runs under one
     * TX.required handle, and any exception marks a rollback and is rethrown, so a failed audit
     * undoes the earlier saves.
     */
    public void saveToDB() {

        TXHandle txHandle = TX.required();
        try {
            // Each bill is numbered, saved and audited here. For this entity the outbound
            // adjustments are then processed per batch.
            saveToDB4CostAdjustBill(this.costAdjustBillMap.values(), "cal_costadjust_subentity");
            log.info("saveToDB4CostAdjustBill--end");

            // 标准差异调整单 已生成单据
            saveToDB4CostAdjustBill( this.stdDiffBillMap.values(),"cal_stdcostdiffbill");
            log.info("saveToDB4StdDiffBill--end");
            // 费用分摊单汇总
            if (!totalShareFeeRecords.isEmpty()) {
                // One cal_fee_totalsharefee object per addTotalShareFeeRecord call, saved in a
                // single call.
                SaveServiceHelper.save(totalShareFeeRecords.toArray(new DynamicObject[0]));
                log.info("saveTotalShareFeeRecords--end");
            }

            // The cost record updates run after the bill audits, inside the same transaction.
            this.saveToDB4CostRecord();
            log.info("saveToDB4CostRecord--end");

            if (! feeShareRecordUpdateParams.isEmpty()) {
                // Runs only when addFeeShareRecordBizShareAmount supplied at least one entry row.
                DB.executeBatch(calRoute,FEESHARERECORD_UPDATESQL,this.feeShareRecordUpdateParams);
            }
            log.info("saveToDB4UpdateFeeShareRecord--end");

        } catch (Exception e) {
            // A rollback is marked before rethrowing, so close() in the finally block ends the
            // transaction without committing.
            txHandle.markRollback();
            log.error(e);
            throw e;
        } finally {
            if (txHandle != null) {
                // Always reached, on success and on failure, so the handle is released in both
                // cases.
                txHandle.close();
            }
        }

    }

    /**
     * Applies the buffered cost record changes in two sharding scopes. The first scope covers
     * amount, detail, price-source, estimate-detail, fee-share-detail and balance updates. The
     * second covers the total-fee updates, routed by their own header id set.
     */
    private void saveToDB4CostRecord() {
        // The hint limits t_cal_calcostrecord routing to the touched header ids.
        // Try-with-resources removes the hint when the block ends.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_calcostrecord",
                new HintCondition("fid", FilterType.in_range, costRecordAmtUpdateIds))) {

            // 更新成本记录单的明细
            if (! costRecordDetailUpdateParams.isEmpty()) {

                // Sorts by entry id and then sub-element id (indices 1 and 2 of each array), so
                // that rows are written in a stable order. The unit-cost list uses indices 0 and 1
                // for the same two keys.
                DBUtil.sortUpdateParams(costRecordDetailUpdateParams,new int[]{1,2});
                DBUtil.sortUpdateParams(costRecordDetailUnitCostUpdateParams,new int[]{0,1});

                // 补全成本记录单中对应成本子项还没有数据的明细记录
                DiffSubelementsHelper.completeCostRecordSubentry(costRecordDetailUpdateParams,1,2);
                // Runs only after missing detail rows exist, so every increment has a row to land
                // on.
                DB.executeBatch(calRoute,COSTRECORD_DETAIL_UPDATESQL,this.costRecordDetailUpdateParams);
                // Runs only after the detail increments, because the statement divides the new
                // factualcost by fbaseqty.
                DB.executeBatch(calRoute,COSTRECORD_DETAILUNITCOST_UPDATESQL,this.costRecordDetailUnitCostUpdateParams);
            }
            // 重新计算单据行的金额
            if (!needCalCostRecordAmtEntryIds.isEmpty()) {
                // For by-element entries the column increments are skipped. These rows get their
                // whole cost recomputed from the already updated detail rows, which is why this
                // call comes after the detail batch.
                CostElementHelper.calCostRecordAllCost(needCalCostRecordAmtEntryIds.toArray(new Long[0]));
            }
            // 更新成本来源
            /*
            根据成本记录单行传过来的成本来源，如果是实际费用分摊，则更新成本来源为“费用分摊规格”+成本来源；如果是暂估费用分摊，
         则更新“暂估费用分摊规格”+成本来源
         */
            if (! costRecordCostPriceSourceUpdateParams.isEmpty()) {
                // Index 2 is the entry id in [costpricesource, designated, entryId].
                DBUtil.sortUpdateParams(costRecordCostPriceSourceUpdateParams,new int[]{2});
                // The SQL text comes from the enum. The parameter arrays are built in the same
                // order as the placeholders it expects.
                DB.executeBatch(calRoute,CostPriceSourceTypeEnum.getCostpriceSourceSql(),this.costRecordCostPriceSourceUpdateParams);
            }
            if (! costRecordEntryCostUpdateParams.isEmpty()) {
                // Index 6 is the entry id in the seven-element entry cost arrays.
                DBUtil.sortUpdateParams(costRecordEntryCostUpdateParams,new int[]{6});
                DB.executeBatch(calRoute,COSTRECORD_ENTRY_UPDATESQL,this.costRecordEntryCostUpdateParams);
                // Unit costs are derived from the totals that the previous statement has just
                // incremented.
                DB.executeBatch(calRoute,COSTRECORD_ENTRYUNITCOST_UPDATESQL,this.costRecordEntryUnitCostUpdateParams);
            }

            // 暂估费用分摊单分摊明细
            if (! insertEstFeeShareDetailParams.isEmpty()) {

                // Inserts one estimate detail row per addEstFeeShareDetaiRecord call, with ids
                // taken from esBillDetailIdGenerator.
                DB.executeBatch(calRoute,COSTRECORD_ESTFEEDETAIL_INSERT,insertEstFeeShareDetailParams);
            }


            // 费用分摊单明细
            if (! feeShareDetails.isEmpty()) {
                // Persists the cal_fee_sharedetail objects built by addFeeShareDetaiRecord in one
                // save call.
                SaveServiceHelper.save(feeShareDetails.toArray(new DynamicObject[0]));
            }

            // 更新余额表
             if (! costRecordAmtUpdateIds.isEmpty()) {

                 // The new balance model is driven by cost record header ids, while the older
                 // calculator takes entry ids. Both are tagged with the FEE_DIVIDE source.
                 if (CalBalanceModelHelper.isNewBalance()) {
                     new BalanceOpInvoker().invokeCostRecordUpdateBalOp(costRecordAmtUpdateIds, BalanceSourceEnum.FEE_DIVIDE);
                 } else {
                     BalanceCalculator calculator =new BalanceCalculator();
                     // Passes every touched entry id at once, converted to an Object array.
                     calculator.updateBalance4Others(costRecordAmtUpdateEntryIds.toArray(new Object[costRecordAmtUpdateEntryIds.size()]),BalanceSourceEnum.FEE_DIVIDE);
                 }
             }
        }

        // A separate hint scope, because the total-fee updates are routed by costRecordTotalFeeIds
        // rather than by the amount-update header ids.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_calcostrecord",
                new HintCondition("fid", FilterType.in_range, costRecordTotalFeeIds))) {
            // 更新成本计算记录单的分摊总费用和费用分摊完成状态
            if (!costRecordTotalFeeParams.isEmpty()) {
                // Sorted by entry id, which is index 1 of [amount, entryId].
                DBUtil.sortUpdateParams(costRecordTotalFeeParams,new int[]{1});
                DB.executeBatch(calRoute, COSTRECORD_TOTALFEE_UPDATESQL, this.costRecordTotalFeeParams);
            }
        }

    }

    /**
     * Numbers, saves and audits one kind of grouped bill in batches. The values are copied into a
     * list so that the code-rule numbers can be matched to bills by position. A failed audit with
     * error details throws and aborts the whole transaction. For cal_costadjust_subentity, each
     * audited batch then has its outbound adjustments processed.
     */
    private void saveToDB4CostAdjustBill(Collection<DynamicObject> values, String billEntity) {
        List<DynamicObject> costAdjustBills = new ArrayList<>(16);
        costAdjustBills.addAll(values);
        // An empty collection returns before any code-rule or save call is made.
        if (costAdjustBills.isEmpty())
            return;
        // The returned list is read by index, so the i-th number belongs to the i-th bill.
        List<String> numbers = CodeRuleServiceHelper.getNumbers(billEntity, costAdjustBills);
        for (int i = 0; i < costAdjustBills.size(); i++) {
            // When the code rule returns no list or an empty number, the current time in
            // milliseconds becomes the bill number.
            String billno = null;
            if (null == numbers || StringUtils.isEmpty(numbers.get(i)))
                billno = String.valueOf(System.currentTimeMillis());
            else
                billno = numbers.get(i);

            DynamicObject bill = costAdjustBills.get(i);
            bill.set("billno", billno);
        }

        // The batch size is a database parameter. Lists.partition rejects a size of zero or less.
        // For example, 250 bills with a size of 100 give batches of 100, 100 and 50.
        int batchsize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.NEW_FEESHARE_ADJ_BATCHSIZE);
        List<List<DynamicObject>> billp = Lists.partition(costAdjustBills, batchsize);
        billp.forEach(list -> {
            // Ids are read from the objects after saving, so the audit targets exactly the bills
            // just saved.
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            Set<Long> costAdjustIds = new HashSet<>(16);
            for (DynamicObject info : list) {
                costAdjustIds.add(info.getLong("id"));
            }
            // 审核
            OperateOption option = OperateOption.create();
            // These options ask the audit to skip the rights check and validation.
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignoreValidation", "true");
            if ("cal_stdcostdiffbill".equals(billEntity)) {
                // The complete detail list for all standard difference entries is attached to
                // every batch's audit, whichever bills the batch contains.
                option.setVariableValue("CostAdjustDetailParms", SerializationUtils.toJsonString(stdDiffBillDetailParams));
            }
            OperationResult result = OperationServiceHelper.executeOperate("audit", billEntity, costAdjustIds.toArray(),
                    option);
            // A failed result throws only when it carries error or validation entries. A failure
            // with no entries falls through and processing continues.
            if (!result.isSuccess()) {
                StringBuilder errorInfo = new StringBuilder();
                errorInfo.append(ResManager.loadKDString("成本调整单审核失败：","FeeShareVerifyTask_11",
                        "fi-cal-business",new Object[0]));
                List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                if (null != errors && !errors.isEmpty()) {
                    for (IOperateInfo error : errors) {
                        // The cast assumes that every reported item is an OperateInfo, which
                        // provides the message.
                        OperateInfo operror = (OperateInfo)error;
                        errorInfo.append(operror.getMessage());
                    }
                    errorInfo.append(result.getMessage());

                    // This exception reaches saveToDB's catch block, which marks the whole
                    // transaction for rollback.
                    throw new KDBizException(errorInfo.toString());
                }

            }
            // Standard difference bills skip this step. Only audited cost adjustment bills feed
            // the outbound adjustment processing.
            if ("cal_costadjust_subentity".equals(billEntity)) {
                // 处理已审核调整单对应的出库调整
                PrevCostAdjustProcessHelper prevCostAdjustProcessHelper = new PrevCostAdjustProcessHelper();
                prevCostAdjustProcessHelper.dealOutAdjustSet(costAdjustIds);
            }
        });



    }

    /**
     * Builds one cal_fee_sharedetail object for a cost record entry and queues it for saving.
     * Expense item and counterparty come from the fee row, while cost account, record id and
     * currency come from the entry's parent cost record.
     */
    public void addFeeShareDetaiRecord(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow,
                                       BigDecimal substractAmt, BigDecimal asstshareCost, long shareId) {
        DynamicObject recordDetailObj = BusinessDataServiceHelper.newDynamicObject("cal_fee_sharedetail");
        // costaccount、costrecordid、entryid、expenseitem、sharedetailcurrency、shareamount、asstacttype、asstact、realshareamount
        DynamicObject asstParent = (DynamicObject)costRecordEntryRow.getParent();
        recordDetailObj.set("costaccount", asstParent.getLong("costaccount.id"));
        recordDetailObj.set("sharercdid", shareId);
        recordDetailObj.set("costrecordid", asstParent.getLong("id"));
        recordDetailObj.set("entryid", costRecordEntryRow.getLong("id"));
        recordDetailObj.set("expenseitem", mainEntryRow.getLong("expenseitem.id"));
        recordDetailObj.set("sharedetailcurrency", asstParent.getLong("localcurrency.id"));
        // Both amounts are stored side by side: substractAmt as shareamount and asstshareCost as
        // realshareamount.
        recordDetailObj.set("shareamount", substractAmt);
        recordDetailObj.set("realshareamount", asstshareCost);
        recordDetailObj.set("asstacttype", mainEntryRow.getString("asstacttype"));
        recordDetailObj.set("asstact", mainEntryRow.getLong("asstact.id"));

        this.feeShareDetails.add(recordDetailObj);
    }

    /**
     * Queues a total-fee increment and allocation flag for one cost record entry. headid only
     * feeds the sharding hint for that update.
     */
    public void addCostRecordTotalFeeIsAllocateUpdateParams(BigDecimal asstshareCost, long asstBillEntryId, long headid) {
        Object[] recordParam = new Object[2];
        recordParam[0] = asstshareCost;
        recordParam[1] = asstBillEntryId;
        costRecordTotalFeeParams.add(recordParam);
        costRecordTotalFeeIds.add(headid);
    }

    /**
     * Adds one adjustment entry for a cost record entry to a grouped cost adjustment bill, and
     * creates the bill head on first use of its key. A zero share returns early and produces no
     * entry. The bill's create type comes from isActualFeeShare and isAdjustBusApBill.
     */
    public void addCostAdjustBill(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow,
                                  BigDecimal asstshareCost,
                                  long shareId,
                                  String diffType,
                                  Map<Long, Integer> apBillEntryId2SeqMap,
                                  boolean isAdjustBusApBill,
                                  DynamicObject feeShareRecordEntryRow) {

        BigDecimal adjustCost = asstshareCost;
        String asstBillId = costRecordEntryRow.get("id").toString();
        // compareTo is used, so 0.00 and 0 both count as zero and are skipped.
        if (adjustCost.compareTo(BigDecimal.ZERO) == 0)
            return;

        DynamicObject asstParentBill = (DynamicObject)costRecordEntryRow.getParent();

        Long custsupplierid = mainEntryRow.getLong("asstact.id");
        Long billtypeid = asstParentBill.getLong("billtype.id");
        Object costaccountid = asstParentBill.getDynamicObject("costaccount").getPkValue();
        Object createtype; // 实际费用分摊、实际反冲、暂估费用分摊

        // Actual fee share takes precedence. The rush-back type is chosen only when the run is an
        // estimate run and the caller flags an adjusting payable bill; otherwise the estimate type
        // is used.
        if (this.isActualFeeShare) {
            createtype = CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue();
        } else if (isAdjustBusApBill) {
            createtype = CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue();
        } else {
            // 暂估费用分摊
            createtype = CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue();
        }

        // The key concatenates the values without separators. For example, supplier 101, bill type
        // 20, account 3, the create type, the diff type and share 7, followed by a book date,
        // produce one string. Every entry sharing all of these values lands in the same bill.
        StringBuilder key = new StringBuilder();
        key.append(custsupplierid);
        key.append(billtypeid);
        key.append(costaccountid);
        key.append(createtype);
        key.append(diffType);
        key.append(shareId);

        if (this.isActualFeeShare) {
            // 实际费用分摊，按记账日期合并
            Date date =
                    this.feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill,"bookdate");
            // In actual runs, entries whose later book date is the same are merged into one bill.
            // In estimate runs the entry id is appended instead, giving one bill per cost record
            // entry.
            key.append(date.getTime());
        }else{
            // 暂估费用分摊时，使用成本记录单行id自身来处理。
            key.append(asstBillId);
        }

        DynamicObject costadjustBill = this.costAdjustBillMap.get(key.toString());

        if (null == costadjustBill) {
            // The head is built from the first row that reaches this key, so later rows with the
            // same key reuse that row's currency, exchange rate and bizdate.
            costadjustBill = getCostAdjustBillHead(shareId, diffType, mainEntryRow, asstParentBill, createtype);
            this.costAdjustBillMap.put(key.toString(), costadjustBill);
        }
        createCostAdjustBillEntry(mainEntryRow, costRecordEntryRow,  adjustCost, asstBillId, costadjustBill,
                apBillEntryId2SeqMap, feeShareRecordEntryRow);

    }

    /**
     * Appends an entry to the bill that copies inventory dimensions from the cost record entry and
     * source references from the fee row. It then adds sub-entry rows that split the amount by
     * cost element.
     */
    private void createCostAdjustBillEntry(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow,
                                           BigDecimal adjustCost, String asstBillId, DynamicObject costadjustBill,
                                           Map<Long, Integer> apBillEntryId2SeqMap, DynamicObject feeShareRecordEntryRow) {
        DynamicObject asstParentBill = (DynamicObject) costRecordEntryRow.getParent();
        // addNew appends to the bill's entry collection in memory. Nothing is persisted until
        // saveToDB4CostAdjustBill.
        DynamicObject entry = costadjustBill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("storageorgunit", asstParentBill.getDynamicObject("storageorgunit"));
        entry.set("material", costRecordEntryRow.getDynamicObject("material"));
        entry.set("lot", costRecordEntryRow.get("lot"));
        entry.set("adjustamt", adjustCost);
        // The business-currency amount comes from the fee share record entry row, so that row is
        // required here. The standard difference variant has no such field.
        entry.set("bizadjustamt",feeShareRecordEntryRow.get("bizshareamount"));
        entry.set("warehouse", costRecordEntryRow.getDynamicObject("warehouse"));
        entry.set("location", costRecordEntryRow.getDynamicObject("location"));
        entry.set("ownertype", costRecordEntryRow.getString("ownertype"));
        entry.set("owner", costRecordEntryRow.getDynamicObject("owner"));
        entry.set("ecostcenter", costRecordEntryRow.getDynamicObject("ecostcenter"));
        entry.set("assist", costRecordEntryRow.getDynamicObject("assist"));
        entry.set("invbilltype", asstParentBill.getDynamicObject("billtype"));
        entry.set("invbillid", asstParentBill.getLong("id"));
        entry.set("invtype", costRecordEntryRow.getDynamicObject("invtype"));
        entry.set("invstatus", costRecordEntryRow.getDynamicObject("invstatus"));
        entry.set("baseunit", costRecordEntryRow.getDynamicObject("baseunit"));
        entry.set("invbillentryid", asstBillId);
        entry.set("invbillnum", asstParentBill.getString("billno"));
        entry.set("inventryseq", costRecordEntryRow.getInt("seq"));
        entry.set("invbizentityobject","cal_costrecord_subentity");
        //mainEntryRow
        entry.set("srcbilltype", mainEntryRow.getLong("billtypeid.id"));
        entry.set("srcbillnum", mainEntryRow.getString("billno"));
        // Looks up the fee row's source entry id in the caller's map. An id that is absent from
        // the map leaves the sequence null.
        entry.set("srcentryseq", apBillEntryId2SeqMap.get(mainEntryRow.getLong("billentryid")));
        entry.set("feeprojectid", mainEntryRow.getLong("expenseitem.id"));
        entry.set("srcbizentityobject", mainEntryRow.getString("billtype.id"));
        entry.set("srcbillId", mainEntryRow.getLong("billid"));
        entry.set("srcbillentryId", mainEntryRow.getLong("billentryid"));
        entry.set("mversion", costRecordEntryRow.getDynamicObject("mversion"));
        entry.set("project", costRecordEntryRow.getDynamicObject("project"));
        entry.set("tracknumber", costRecordEntryRow.get("tracknumber"));
        entry.set("wbs", costRecordEntryRow.get("wbs"));
        entry.set("profitcenter", costRecordEntryRow.get("profitcenter"));
        entry.set("cprofitcenter", costRecordEntryRow.get("cprofitcenter"));
        entry.set("requiretype", costRecordEntryRow.get("requiretype"));
        entry.set("configuredcode", costRecordEntryRow.get("configuredcode"));
        entry.set("productline", costRecordEntryRow.get("productline"));
        entry.set("noupdatecalfields", costRecordEntryRow.get("noupdatecalfields"));
        entry.set("stocktype", costRecordEntryRow.get("stocktype"));

        // 生成调整单子单据体数据  根据分摊规格，如果需要按照费用项对应的成本费项在调整单单据体插入相应的分录
        Long feeSubElementId = feeShareConfigHelper.getFeeSubElementId(costRecordEntryRow, mainEntryRow);
        // The by-element branch writes one sub-row per cost element and puts the amount only on
        // the fee sub-element. Otherwise a single default-material sub-row carries the whole
        // amount.
        if (feeShareConfigHelper.isCalByElement(costRecordEntryRow)) {
            // 如果是按照成本要素计算的情况，必须生成所有的成本要素。
                // 在调整单生成子单据体
                List<Long[]> allCostElements = this.feeShareConfigHelper.getAllCostElements();
                for (Long[] allCostElement : allCostElements) {
                    // With the diff sub-element parameter on, only the fixed id in this test and
                    // the fee's own sub-element get rows. For example, elements A, B and C with a
                    // fee sub-element of B yield rows for B and for the fixed id only. With the
                    // parameter off, every element gets a row.
                    if (DiffSubelementsHelper.isEnableDiffSubParam() && allCostElement[0].compareTo(773175233367685120L) != 0 &&
                            allCostElement[0].compareTo(feeSubElementId) != 0) {
                        // 如果需要分摊的成本费项对应到成本子项上与成本记录单单据体中的不一致，则不插入
                        continue;
                    }
                    // Each row records both the element (index 1) and the sub-element (index 0) of
                    // the pair returned by the helper.
                    DynamicObject subEntryRow = entry.getDynamicObjectCollection("subentryentity").addNew();
                    subEntryRow.set("costelement", allCostElement[1]);
                    subEntryRow.set("costsubelement", allCostElement[0]);
                    subEntryRow.set("sub_material",costRecordEntryRow.getDynamicObject("material"));
                    subEntryRow.set("sub_currency",asstParentBill.getDynamicObject("localcurrency"));
                    // Only the sub-element matching the fee receives adjustCost; every other
                    // written row carries zero, so the sub-rows sum to the entry amount.
                    if (feeSubElementId.compareTo(allCostElement[0]) == 0) {
                        // 需要根据分摊成本调整时，对应的成本项有金额，其余成本项默认为0
                        subEntryRow.set("sub_adjustamt",adjustCost);
                    }else {
                        subEntryRow.set("sub_adjustamt",BigDecimal.ZERO);
                    }
                }

        }else {
            // 按照默认的材料进行就行了
            Long[] defaMaterialElements = this.feeShareConfigHelper.getDefaMaterialElements();
            // A single sub-row on the default material element carries the full adjustment amount.
            DynamicObject subEntryRow = entry.getDynamicObjectCollection("subentryentity").addNew();
            subEntryRow.set("costelement", defaMaterialElements[1]);
            subEntryRow.set("costsubelement", defaMaterialElements[0]);
            subEntryRow.set("sub_material",costRecordEntryRow.getDynamicObject("material"));
            subEntryRow.set("sub_currency",asstParentBill.getDynamicObject("localcurrency"));
            subEntryRow.set("sub_adjustamt",adjustCost);
        }
    }

    /**
     * Builds a new cal_costadjust_subentity head. Counterparty, business currency and rate come
     * from the fee row; currency, bill type, account and organizations come from the cost record.
     * bizdate and bookdate are the later of the two bills' dates as chosen by the helper.
     */
    private DynamicObject getCostAdjustBillHead(long shareId, String diffType, DynamicObject mainEntryRow,
                                                DynamicObject asstParentBill, Object createtype) {
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        costAdjustBill.set("cstype", mainEntryRow.get("asstacttype"));
        costAdjustBill.set("custsupplier", mainEntryRow.getDynamicObject("asstact"));
        costAdjustBill.set("currency", asstParentBill.getDynamicObject("localcurrency"));
        costAdjustBill.set("bizcurrency", mainEntryRow.get("bizcurrency_id"));
        costAdjustBill.set("exchangerate", mainEntryRow.get("exchangerate"));
        costAdjustBill.set("bizdate",
                this.feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill,"bizdate")
        );
        costAdjustBill.set("bookdate",
                this.feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill,"bookdate")
        );
        costAdjustBill.set("biztype", "A");
        costAdjustBill.set("billstatus", "B");
        costAdjustBill.set("billtype", asstParentBill.getDynamicObject("billtype"));
        costAdjustBill.set("difftype", diffType);
        costAdjustBill.set("createtype", createtype);
        costAdjustBill.set("costaccount", asstParentBill.getDynamicObject("costaccount"));
        costAdjustBill.set("calorg", asstParentBill.getDynamicObject("calorg"));
        costAdjustBill.set("adminorg", asstParentBill.getDynamicObject("adminorg"));
        // feeshareflag links the bill back to the fee share id that produced it.
        costAdjustBill.set("feeshareflag", shareId);
        // The creator and modifier are the current request user, and both timestamps use the
        // current time.
        costAdjustBill.set("creator", RequestContext.get().getUserId());
        costAdjustBill.set("createtime", new Date());
        costAdjustBill.set("modifytime", new Date());
        costAdjustBill.set("modifier", RequestContext.get().getUserId());
        return costAdjustBill;
    }

    /**
     * Mirrors addCostAdjustBill, with the same zero skip, create-type choice and grouping key, but
     * collects into stdDiffBillMap and builds standard cost difference bills. No fee share record
     * row is needed.
     */
    public void addStdDiffBill(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow, BigDecimal asstshareCost, long shareId, String diffType, Map<Long, Integer> apBillEntryId2SeqMap, boolean isAdjustBusApBill) {
        BigDecimal adjustCost = asstshareCost;
        String asstBillId = costRecordEntryRow.get("id").toString();
        if (adjustCost.compareTo(BigDecimal.ZERO) == 0)
            return;

        DynamicObject asstParentBill = (DynamicObject)costRecordEntryRow.getParent();

        Long custsupplierid = mainEntryRow.getLong("asstact.id");
        Long billtypeid = asstParentBill.getLong("billtype.id");
        Object costaccountid = asstParentBill.getDynamicObject("costaccount").getPkValue();
        Object createtype; // 实际费用分摊、实际反冲、暂估费用分摊

        // Same precedence as in addCostAdjustBill: actual first, then rush-back, then estimate.
        if (this.isActualFeeShare) {
            createtype = CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue();
        } else if (isAdjustBusApBill) {
            createtype = CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue();
        } else {
            createtype = CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue();
        }

        // Keys are built exactly as in addCostAdjustBill but live in a separate map, so equal keys
        // never merge across the two bill kinds.
        StringBuilder key = new StringBuilder();
        key.append(custsupplierid);
        key.append(billtypeid);
        key.append(costaccountid);
        key.append(createtype);
        key.append(diffType);
        key.append(shareId);

        if (this.isActualFeeShare) {
            // 实际费用分摊，按记账日期合并
            Date date =
                    this.feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill,"bookdate");
            key.append(date.getTime());
        }else{
            // 暂估费用分摊时，使用成本记录单行id自身来处理。
            key.append(asstBillId);
        }

        DynamicObject costadjustBill = this.stdDiffBillMap.get(key.toString());

        if (null == costadjustBill) {
            // The first row for a key determines the head's dates and counterparty.
            costadjustBill = getStdDiffBillHead(shareId, diffType, mainEntryRow, asstParentBill, createtype);
            this.stdDiffBillMap.put(key.toString(), costadjustBill);
        }
        createStdDiffBillEntry(mainEntryRow, costRecordEntryRow,  adjustCost, asstBillId, costadjustBill,
                apBillEntryId2SeqMap);

    }

    /**
     * Appends an entry to a standard difference bill. Unlike the cost adjustment path, the
     * per-element split is not stored on the entry; it is recorded as CostAdjustDetailParams that
     * reference the pre-generated entry id and are passed to the audit.
     */
    private void createStdDiffBillEntry(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow,
                                        BigDecimal adjustCost, String asstBillId, DynamicObject costadjustBill,
                                        Map<Long, Integer> apBillEntryId2SeqMap) {
        DynamicObject asstParentBill = (DynamicObject) costRecordEntryRow.getParent();
        DynamicObject entry = costadjustBill.getDynamicObjectCollection("entryentity").addNew();
        // The id is set explicitly so that the detail parameters added below can refer to this
        // entry before it is saved.
        Long entryid = this.stdBillEntryIdGenerator.getId();
        entry.set("id",entryid);
        entry.set("storageorgunit", asstParentBill.getDynamicObject("storageorgunit"));
        entry.set("material", costRecordEntryRow.getDynamicObject("material"));
        entry.set("lot", costRecordEntryRow.get("lot"));
        entry.set("adjustamt", adjustCost);
        // diff_k receives the same value as adjustamt.
        entry.set("diff_k", adjustCost);
        entry.set("warehouse", costRecordEntryRow.getDynamicObject("warehouse"));
        entry.set("location", costRecordEntryRow.getDynamicObject("location"));
        entry.set("ownertype", costRecordEntryRow.getString("ownertype"));
        entry.set("owner", costRecordEntryRow.getDynamicObject("owner"));
        entry.set("ecostcenter", costRecordEntryRow.getDynamicObject("ecostcenter"));
        entry.set("assist", costRecordEntryRow.getDynamicObject("assist"));
        entry.set("invbilltype", asstParentBill.getDynamicObject("billtype"));
        entry.set("invbillid", asstParentBill.getLong("id"));
        entry.set("invtype", costRecordEntryRow.getDynamicObject("invtype"));
        entry.set("invstatus", costRecordEntryRow.getDynamicObject("invstatus"));
        entry.set("baseunit", costRecordEntryRow.getDynamicObject("baseunit"));
        entry.set("invbillentryid", asstBillId);
        entry.set("invbillnum", asstParentBill.getString("billno"));
        entry.set("inventryseq", costRecordEntryRow.getInt("seq"));
        entry.set("invbizentityobject","cal_costrecord_subentity");
        //mainEntryRow
        entry.set("srcbilltype", mainEntryRow.getLong("billtypeid.id"));
        entry.set("srcbillnum", mainEntryRow.getString("billno"));
        entry.set("srcentryseq", apBillEntryId2SeqMap.get(mainEntryRow.getLong("billentryid")));
        entry.set("feeprojectid", mainEntryRow.getLong("expenseitem.id"));
        entry.set("srcbizentityobject", mainEntryRow.getString("billtype.id"));
        entry.set("srcbillId", mainEntryRow.getLong("billid"));
        entry.set("srcbillentryId", mainEntryRow.getLong("billentryid"));
        entry.set("mversion", costRecordEntryRow.getDynamicObject("mversion"));
        entry.set("project", costRecordEntryRow.getDynamicObject("project"));
        entry.set("tracknumber", costRecordEntryRow.get("tracknumber"));
        entry.set("wbs", costRecordEntryRow.get("wbs"));
        entry.set("profitcenter", costRecordEntryRow.get("profitcenter"));
        entry.set("cprofitcenter", costRecordEntryRow.get("cprofitcenter"));
        entry.set("requiretype", costRecordEntryRow.get("requiretype"));
        entry.set("configuredcode", costRecordEntryRow.get("configuredcode"));
        entry.set("productline", costRecordEntryRow.get("productline"));
        entry.set("noupdatecalfields", costRecordEntryRow.get("noupdatecalfields"));
        entry.set("stocktype", costRecordEntryRow.get("stocktype"));

        // 生成调整单子单据体数据  根据分摊规格，如果需要按照费用项对应的成本费项在调整单单据体插入相应的分录
        Long feeSubElementId = feeShareConfigHelper.getFeeSubElementId(costRecordEntryRow, mainEntryRow);
        // The same element filtering as the cost adjustment path, but each kept element becomes a
        // CostAdjustDetailParams object instead of a sub-row.
        if (feeShareConfigHelper.isCalByElement(costRecordEntryRow)) {
            // 在调整单生成子单据体
            List<Long[]> allCostElements = this.feeShareConfigHelper.getAllCostElements();
            for (Long[] allCostElement : allCostElements) {
                // With the diff sub-element parameter on, only the fixed id and the fee's
                // sub-element are kept. With it off, every element is kept.
                if (DiffSubelementsHelper.isEnableDiffSubParam() && allCostElement[0].compareTo(773175233367685120L) != 0 &&
                        allCostElement[0].compareTo(feeSubElementId) != 0) {
                    // 如果需要分摊的成本费项对应到成本子项上与成本记录单单据体中的不一致，则不插入
                    continue;
                }
                // On the matching sub-element, adjustCost fills the first and the fourth amount
                // slots of the constructor and every other amount slot is zero.
                if (feeSubElementId.compareTo(allCostElement[0]) == 0) {
                    // 需要根据分摊成本调整时，对应的成本项有金额，其余成本项默认为0
                    stdDiffBillDetailParams.add(new CostAdjustDetailParams(entryid,allCostElement[1],allCostElement[0],adjustCost,
                            BigDecimal.ZERO,BigDecimal.ZERO,adjustCost,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                            BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO
                    ));
                }else {
                    // Non-matching elements are still recorded, with every amount slot zero.
                    stdDiffBillDetailParams.add(new CostAdjustDetailParams(entryid,allCostElement[1],allCostElement[0],
                            BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                            BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                            BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                            BigDecimal.ZERO,BigDecimal.ZERO));
                }
            }
        }else {
            // 按照默认的材料进行就行了
            Long[] defaMaterialElements = this.feeShareConfigHelper.getDefaMaterialElements();
            // Not by element: one parameter on the default material element, with adjustCost in
            // the same two slots as the matching case above.
            stdDiffBillDetailParams.add(new CostAdjustDetailParams(entryid,defaMaterialElements[1],defaMaterialElements[0],adjustCost,
                    BigDecimal.ZERO,BigDecimal.ZERO,adjustCost,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                    BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO));
        }
    }

    /**
     * Builds a new cal_stdcostdiffbill head from the fee row and the cost record header. The dates
     * are the helper's later date of the two bills, and the header is linked to the share through
     * feeshareflag.
     */
    private DynamicObject getStdDiffBillHead(long shareId, String diffType, DynamicObject mainEntryRow,
                                             DynamicObject asstParentBill, Object createtype) {
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        costAdjustBill.set("cstype", mainEntryRow.get("asstacttype"));
        costAdjustBill.set("custsupplier", mainEntryRow.getDynamicObject("asstact"));
        costAdjustBill.set("currency", asstParentBill.getDynamicObject("localcurrency"));

        costAdjustBill.set("bizdate",
                this.feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill,"bizdate")
        );
        costAdjustBill.set("bookdate",
                this.feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill,"bookdate")
        );
        costAdjustBill.set("biztype", "A");
        costAdjustBill.set("billstatus", "B");
        costAdjustBill.set("billtype", asstParentBill.getDynamicObject("billtype"));
        costAdjustBill.set("createtype", createtype);
        costAdjustBill.set("costaccount", asstParentBill.getDynamicObject("costaccount"));
        costAdjustBill.set("calorg", asstParentBill.getDynamicObject("calorg"));
        costAdjustBill.set("adminorg", asstParentBill.getDynamicObject("adminorg"));
        costAdjustBill.set("feeshareflag", shareId);
        costAdjustBill.set("creator", RequestContext.get().getUserId());
        costAdjustBill.set("createtime", new Date());
        costAdjustBill.set("modifytime", new Date());
        costAdjustBill.set("modifier", RequestContext.get().getUserId());
        return costAdjustBill;
    }

    /**
     * Queues one cal_fee_totalsharefee record per call, linking a share id to a cost record entry
     * and its total fee. Duplicate calls create duplicate records.
     */
    public void addTotalShareFeeRecord(long shareId, long asstBillId, BigDecimal shareBillAmount) {
        DynamicObject totalShareFee = BusinessDataServiceHelper.newDynamicObject("cal_fee_totalsharefee");
        totalShareFee.set("feeshareid", shareId);
        totalShareFee.set("costrecordentryid", asstBillId);
        totalShareFee.set("totalfee", shareBillAmount);
        this.totalShareFeeRecords.add(totalShareFee);
    }

    /**
     * Queues every cost record change for one allocated amount. The detail increment and unit-cost
     * recomputation are always queued. By-element entries then get only a price-source update and
     * a later full recomputation. Other entries get direct column increments chosen by expense
     * item and inbound type.
     */
    public void addCostRecordAmtUpdateParams(DynamicObject costRecordEntryRow, BigDecimal substractAmt, DynamicObject mainEntryRow) {

        DynamicObject asstBillParent = (DynamicObject)costRecordEntryRow.getParent();

        Long costRecordId = asstBillParent.getLong("id");
        Long costRecordEntryId = costRecordEntryRow.getLong("id");
        Long expenseItemId = mainEntryRow.getLong("expenseitem.id");
        //  根据成本记录单行传过来的成本来源，如果是实际费用分摊，则更新成本来源为“费用分摊规格”+成本来源；如果是暂估费用分摊，
        //则更新“暂估费用分摊规格”+成本来源
        String costpricesource = costRecordEntryRow.getString("costpricesource");
        // Both branches overwrite this default with the designated flag of the chosen
        // specification.
        String designated = "0";
        // The new source value combines the entry's current source with the fee-share or the
        // estimate specification, depending on the run type.
        if (this.isActualFeeShare) {
            costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(
                    costpricesource,CostPriceSourceTypeEnum.FEE_SHARE_SPECIFICATION.getValue());
            designated = CostPriceSourceTypeEnum.FEE_SHARE_SPECIFICATION.getDesignated();
        } else {
            // 暂估费用分摊，更新“暂估费用分摊”＋成本来源
            costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(
                    costpricesource,CostPriceSourceTypeEnum.FEE_TEMP_SPECIFICATION.getValue());
            designated = CostPriceSourceTypeEnum.FEE_TEMP_SPECIFICATION.getDesignated();
        }

        // The same sub-element id is used by the detail increment and its unit-cost recomputation,
        // so both statements touch the same detail row.
        Long subElementId = this.feeShareConfigHelper.getFeeSubElementId(costRecordEntryRow, mainEntryRow);
        // Element order matches COSTRECORD_DETAIL_UPDATESQL: amount, entry id, sub-element id.
        costRecordDetailUpdateParams.add(new Object[]{substractAmt, costRecordEntryId, subElementId,});
        costRecordDetailUnitCostUpdateParams.add(new Object[]{costRecordEntryId, subElementId});
        // Each header and entry id is recorded once because these are sets, even when several fee
        // rows hit the same entry.
        costRecordAmtUpdateIds.add(costRecordId);
        costRecordAmtUpdateEntryIds.add(costRecordEntryId);

            // By-element entries skip the column increments, because calCostRecordAllCost rebuilds
            // their totals from the detail rows during save.
            if (feeShareConfigHelper.isCalByElement(costRecordEntryRow)) {
                // 按成本要素重新计算金额，这里只记录需要计算的行
                this.needCalCostRecordAmtEntryIds.add(costRecordEntryId);
                // 只需更新成本来源和设定成本标识
                costRecordCostPriceSourceUpdateParams.add(new Object[]{costpricesource,designated,costRecordEntryId});
            } else {
                // 成本记录单的汇总单据体中实际完工补充为对应的分摊的金额，
                if (null == expenseItemId || expenseItemId == 0) {
                    // With no expense item, the inbound bill's entity decides the column. The two
                    // outsourcing entities listed add to processing cost, and all others add to
                    // direct material.
                    String bizentityobject = asstBillParent.getString("bizentityobject.id");
                    if ("im_mdc_ominbill".equals(bizentityobject) || "im_ospurinbill".equals(bizentityobject)) {
                        // 委外类入库，更新加工费
                        costRecordEntryCostUpdateParams.add(new Object[]{substractAmt, BigDecimal.ZERO,
                                BigDecimal.ZERO, substractAmt,
                                costpricesource,designated, costRecordEntryId});
                    } else {
                        // 其余入库，更新直接材料
                        costRecordEntryCostUpdateParams.add(new Object[]{substractAmt, substractAmt,
                                BigDecimal.ZERO, BigDecimal.ZERO,
                                costpricesource,designated, costRecordEntryId});
                    }

                } else {
                    // 有费用项时，更新费用的金额
                    costRecordEntryCostUpdateParams.add(new Object[]{substractAmt, BigDecimal.ZERO,
                            substractAmt, BigDecimal.ZERO,
                            costpricesource,designated, costRecordEntryId});
                }
                // Queued only in this branch, so unit costs are recomputed only for entries that
                // received column increments.
                costRecordEntryUnitCostUpdateParams.add(new Object[]{costRecordEntryId});
            }

    }

    /**
     * Queues one raw insert row for the estimate bill detail. The values come from the fee row and
     * the cost record entry, and the id comes from the generator. shareBillAmount fills
     * fsharedetailamt and shareBaseAmount fills fsharedetailamount.
     */
    public void addEstFeeShareDetaiRecord(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow,
                                          BigDecimal shareBillAmount, BigDecimal shareBaseAmount, long shareId, Map<Long, Integer> apBillEntryId2SeqMap) {
        Long expenseItemId = mainEntryRow.getLong("expenseitem.id");
        // The sequence is looked up by the fee row's source entry id and may be null when the map
        // lacks that id.
        Integer exitemseq = apBillEntryId2SeqMap.get(mainEntryRow.getLong("billentryid"));
        String asstacttype = mainEntryRow.getString("asstacttype");
        Long asstact = mainEntryRow.getLong("asstact.id");
        Long entryid = costRecordEntryRow.getLong("id");
        insertEstFeeShareDetailParams.add(new Object[]{this.esBillDetailIdGenerator.getId(),entryid,shareId,expenseItemId,
                exitemseq,asstacttype,asstact,shareBillAmount,shareBaseAmount});
    }

    /**
     * Queues one update per entry row of every given fee share record, copying its business
     * currency, rate and business share amount onto the stored entry with the same id.
     */
    public void addFeeShareRecordBizShareAmount(List<DynamicObject> feeShareRecords) {
        for (DynamicObject feeShareRecord : feeShareRecords) {
            DynamicObjectCollection entry = feeShareRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entryRow : entry) {
                feeShareRecordUpdateParams.add(new Object[]{entryRow.get("bizcurrency_id"), entryRow.get("exchangerate"),
                        entryRow.get("bizshareamount"), entryRow.get("id")});
            }
        }
    }
}
