/*
 * Runs the balance-update operation ("updatebal", or "updatebal_reverse" to reverse it) on cost
 * bills in fixed-size batches, then can write one balance update record per bill entry as a log.
 * The four public entry points open an Algo context and call invokeCostRecordBalOp. That method
 * tags each batch with a fresh global sequence flag, runs it and gathers every error, then throws
 * once after all batches have run. If logging is on, addBalanceUpdateRecord queries the bill
 * headers, entries and cost details, derives in/out amounts in the dataset layer and groups the
 * rows into records. The entity field chosen by setEntity, and the dimension caches that init()
 * fills, are state shared by all these steps.
 */
package kd.fi.cal.business.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bal.util.BalQuery;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.GlobalIntSequence;
import kd.fi.cal.common.util.ArrayUtils;

public class BalanceOpInvoker {

    private static final Log logger = LogFactory.getLog(BalanceOpInvoker.class);

    private String billStatus;

    /**
     * Number of ids passed to one executeOperate call; Lists.partition rejects a size below 1, and
     * a null parameter fails when unboxed.
     */
    private Integer batch = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_BALUPDATE_BATCHSIZE);

    /**
     * When true, each batch runs in its own requiresNew transaction, except for the cost
     * adjustment and standard cost difference entities.
     */
    Boolean isNewTx = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BALUPDATE_NEWTX);

    // 本次运算单据类型
    private String entity ="cal_costrecord_subentity";

    // 维度字段
    private List<String> dimFieldSet = new ArrayList<>();

    // 维度字段字符串用逗号分割
    private String dimFields = "";

    //成本要素字段
    private String costElementFields = "costelement,costsubelement";

    // 成本记录单中正常维度表达式
    private StringBuilder costRecordAliasSelectsFields = new StringBuilder();
    // 成本调整单中正常维度表达式
    private StringBuilder costAdjustAliasSelectsFields = new StringBuilder();

    /**
     * Only entry point that returns the per-batch flags, so a caller can pass them to
     * waitingBalUpdate later; it never waits itself.
     */
    public Set<String> invokeCostRecordUpdateBalOp(Set<Long> idSet, BalanceSourceEnum opAliasEnum) {
        // operationkey
        String balOpKey = "updatebal";
        try (AlgoContext context = Algo.newContext()) {
            return invokeCostRecordBalOp(idSet, opAliasEnum, balOpKey, false);
        }
    }

    /**
     * Same operation and result as invokeCostRecordUpdateBalOp, but the batch flags are discarded.
     */
    public void invokeBalOp(Set<Long> idSet, BalanceSourceEnum opAliasEnum) {
        // operationkey
        String balOpKey = "updatebal";
        try (AlgoContext context = Algo.newContext()) {
            this.invokeCostRecordBalOp(idSet, opAliasEnum, balOpKey, false);
        }
    }

    /**
     * Reverses a balance update for the given bills; the flags are not returned, so this call
     * cannot be waited on by flag.
     */
    public void invokeCostRecordUpdateBalReverseOp(Set<Long> idSet, BalanceSourceEnum opAliasEnum) {
        // operationkey
        String balOpKey = "updatebal_reverse";
        try (AlgoContext context = Algo.newContext()) {
            this.invokeCostRecordBalOp(idSet, opAliasEnum, balOpKey, false);
        }
    }

    /**
     * Identical to invokeCostRecordUpdateBalReverseOp.
     */
    public void invokeBalReverseOp(Set<Long> idSet, BalanceSourceEnum opAliasEnum) {
        // operationkey
        String balOpKey = "updatebal_reverse";
        try (AlgoContext context = Algo.newContext()) {
            this.invokeCostRecordBalOp(idSet, opAliasEnum, balOpKey, false);
        }
    }

    /**
     * All four public callers pass isWait as false, so the polling at the end only runs if another
     * caller sets it.
     */
    @SuppressWarnings("rawtypes")
    private Set<String> invokeCostRecordBalOp(Set<Long> idSet, BalanceSourceEnum opAliasEnum, String balOpKey, Boolean isWait) {
        // The option already carries a bal_op_flag from builderOperateOption; the batch loop
        // overwrites it for each batch.
        OperateOption option = builderOperateOption();
        // operation variables
        opAliasEnum = opAliasEnum == null ? BalanceSourceEnum.OTHER : opAliasEnum;
        if (opAliasEnum != null) {
            String name = opAliasEnum.getName();
            name = balOpKey + name;
            // The alias is stored only when the key plus the source name is shorter than 20
            // characters. "updatebal" (9 chars) leaves room for a name of up to 10 chars,
            // "updatebal_reverse" (17) for only 2. Only the name is stored, not the joined string.
            if (name.length() < 20) {
                option.setVariableValue("balance_update_op_alias", opAliasEnum.getName());
            }
        }
        // Messages from all batches are collected here, so a failing batch does not stop later
        // batches from executing.
        StringBuilder msg = new StringBuilder();
        // 成本调整单和标准成本差异单不开启新事务
        boolean notCostAdjust = !"cal_costadjust_subentity".equals(entity) && !"cal_stdcostdiffbill".equals(entity);
        // Holds one flag per executed batch; it is what invokeCostRecordUpdateBalOp returns.
        Set<String> intSeqs = new HashSet<>(16);

        // Example: 2500 ids with a batch of 1000 give three calls of 1000, 1000 and 500 ids, each
        // with its own flag. An empty id set runs no batch and returns no flags, but logging below
        // still runs.
        Lists.partition(new ArrayList<>(idSet), batch).forEach(list -> {

            // The option object is shared by every batch, so the flag must be reset before each
            // executeOperate call. Otherwise two batches' balance writes could not be told apart
            // when waiting.
            Integer intSeq = GlobalIntSequence.nextVal();
            option.setVariableValue("bal_op_flag", intSeq.toString());
            intSeqs.add(intSeq.toString());
            // operate
            OperationResult result;
            // New-transaction path; a second Algo context is nested inside the transaction for the
            // duration of the operation.
            if (isNewTx && notCostAdjust) {
                try (TXHandle handle = TX.requiresNew()) {
                    try (AlgoContext context = Algo.newContext()) {
                        result = OperationServiceHelper.executeOperate(balOpKey, entity, list.toArray(), option);
                    }
                }
            } else {
                result = OperationServiceHelper.executeOperate(balOpKey, entity, list.toArray(), option);
            }
            // Each validation or error entry is cast to OperateInfo so its message can be read.
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            if (!errors.isEmpty()) {
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo)error;
                    msg.append(operror.getMessage()).append('\n');
                }
            }
            // A failed result can carry an overall message besides its detail entries, so both are
            // kept.
            if (!result.isSuccess()) {
                msg.append(result.getMessage()).append('\n');
            }
        });
        // The exception is raised before logging, so a run with any failed batch writes no update
        // records.
        if (msg.length() > 0) {
            throw new KDBizException(msg.toString());
        }
        addBalanceUpdateRecord(idSet, opAliasEnum);
        // Waits on the balance entity "cal_bal" for every batch flag collected above.
        if (isWait) {
            waitingBalUpdate("cal_bal", intSeqs);
        }
        return intSeqs;
    }

    /**
     * Must be set before invoking when the bills are not cost record sub-entities. It decides the
     * transaction mode, the operation target and which logging path is taken.
     */
    public void setEntity(String entity) {
        this.entity = entity;
    }

    // 是否保存余额模型运算日志
    private void addBalanceUpdateRecord(Set<Long> idSet, BalanceSourceEnum sourceEnum) {
        // Returns at once when the SAVE_BAL_RECORD parameter is false; a null parameter would fail
        // on unboxing.
        Boolean saveBalRecord = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.SAVE_BAL_RECORD);
        if (!saveBalRecord) {
            return;
        }
        // Lazily fills the dimension field list and alias strings that both query methods
        // concatenate.
        init();
        // This set differs from the one in invokeCostRecordBalOp: here cal_costadjustbill counts
        // as an adjustment, while cal_stdcostdiffbill takes the cost record path.
        boolean isCostAdjust = "cal_costadjust_subentity".equals(entity) || "cal_costadjustbill".equals(entity);

        // 成本调整单
        if (isCostAdjust) {
            DataSet costAdjusts = getCostAdjusts(idSet);
            createBalanceRecord4CostAdjust(costAdjusts, sourceEnum);
        }
        // 成本记录单
        else {
            // The sharding hint limits t_cal_calcostrecord access to fid values in the id set;
            // ctx.set() activates it before the queries run.
            try (AlgoContext context = Algo.newContext(); ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[] {
                    new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, idSet)})) {

                    ctx.set();
                    DataSet costRecords = getCostRecords(idSet);
                    createBalanceRecord4CostRecord(costRecords, sourceEnum);

            } catch (Exception e) {
                // Logs and rethrows unchanged, so a logging failure reaches the caller after the
                // balance batches have already run.
                logger.info("新余额模型生成存货成本日志发生异常==>{}", e);
                throw e;
            }
        }

    }


    /**
     * Turns joined cost record rows into update records, one per entry, with one entry line per
     * cost detail row. A new record starts whenever the entry id differs from the previous row's,
     * so the rows of one entry must arrive consecutively, or that entry yields several records.
     */
    private void createBalanceRecord4CostRecord(DataSet recordset, BalanceSourceEnum source) {
        // 以成本记录单的分录id为锚点
        Long entryid = null;
        DynamicObject updateRecord = null;
        List<DynamicObject> recordList = new LinkedList<>();
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        // Flush threshold. The flush happens just before a new header is added, so only records
        // whose rows are all read get saved early.
        int batchSize = 100000;
        // 暂估 成本记录 移动标准 有单独开关
        boolean isWriteLog = CalDbParamServiceHelper.getBoolean("movestd_write_costlog");
        while (recordset.hasNext()) {
            Row row = recordset.next();
            String acctype = row.getString("acctype");
            if (!isWriteLog && ("C".equals(acctype) || "E".equals(acctype) || "D".equals(acctype))) {
                continue;
            }

            if (!row.getLong("entryid").equals(entryid)) {
                entryid = row.getLong("entryid");
                updateRecord = BusinessDataServiceHelper.newDynamicObject("cal_balance_updaterecord");
                updateRecord.set("billno", row.get("billno"));
                updateRecord.set("billentity", "cal_costrecord_subentity");
                updateRecord.set("period", row.get("periodid"));
                updateRecord.set("inorout", row.get("calbilltype"));
                updateRecord.set("billid", row.get("id"));
                updateRecord.set("billentryid", row.get("entryid"));
                updateRecord.set("user", userId);
                updateRecord.set("actualcost", BigDecimal.ZERO);
                // Quantity comes from the inbaseqty or outbaseqty column computed in
                // getCostRecords, chosen by the bill's direction.
                BigDecimal baseqty = null;
                if ("IN".equals(updateRecord.getString("inorout"))) {
                    baseqty = row.getBigDecimal("inbaseqty");
                } else {
                    baseqty = row.getBigDecimal("outbaseqty");
                }
                updateRecord.set("baseqty", baseqty);
                // For abnormal-cost handling, the given source is kept when the bill status is "C"
                // or the entry's account type is C or E. Otherwise the record is logged as created
                // by the cost record. The account type is read from the entry's first row.
                if (source.getValue().equals(BalanceSourceEnum.DEAL_ABNORMAL_COST.getValue())) {
                    if ("C".equals(this.getBillStatus())) {
                        updateRecord.set("source", source.getValue());
                    } else {
                        String accType = row.getString("acctype");
                        if ("C".equals(accType) || "E".equals(accType)) {
                            updateRecord.set("source", source.getValue());
                        } else {
                            updateRecord.set("source", BalanceSourceEnum.COSTRECORD_CREATE.getValue());
                        }
                    }
                } else {
                    updateRecord.set("source", source.getValue());
                }
                updateRecord.set("updatetime", date);
                // Copies each dimension value by the same name, which works because both queries
                // alias the dimension columns to these names.
                for (String field : this.dimFieldSet) {
                    updateRecord.set(field, row.get(field));
                }
                if (recordList.size() >= batchSize) {
                    SaveServiceHelper.save(recordList.toArray(new DynamicObject[recordList.size()]));
                    recordList.clear();
                }
                recordList.add(updateRecord);
            }

            if (updateRecord == null) {
                return;
            } else {
                // Each detail row adds its amount to the header total. Example: an IN entry with
                // rows of inactualcost 30 and 12.5 ends with actualcost 42.5.
                DynamicObject entry = updateRecord.getDynamicObjectCollection("entryentity").addNew();
                entry.set("costsubelement", row.getLong("costsubelement"));
                // 余额记录行也就是一个记录行，分别取出入库出库的金额
                BigDecimal subactualcost = null;
                if ("IN".equals(updateRecord.getString("inorout"))) {
                    subactualcost = row.getBigDecimal("inactualcost");
                } else {
                    subactualcost = row.getBigDecimal("outactualcost");
                }
                entry.set("subactualcost", subactualcost);
                // 更新余额声明到表头-- 也就是一个成本记录
                updateRecord.set("actualcost", updateRecord.getBigDecimal("actualcost").add(subactualcost));
            }
        }
        // Saves the records left after the last flush, if any.
        if (!recordList.isEmpty()) {
            SaveServiceHelper.save(recordList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Runs three queries: headers with entries, the entry ids alone, and the cost details for
     * those entries. It joins details to entries on entryid and derives signed in/out columns. The
     * inner join drops entries that have no detail rows.
     */
    private DataSet getCostRecords(Set<Long> idSet) {
        logger.info("BalanceCalculatorNew-开始查询成本记录：" + System.currentTimeMillis());
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_costrecord",
            "id,billno,bizdate,period as periodid,period.periodyear as year,period.periodnumber as month,calbilltype,"
            + "costaccount.calsystem as calsystem,costaccount.calorg as calorg,costaccount.calpolicy as calpolicy,"
            + "entry.id as entryid,"
            + costRecordAliasSelectsFields + "costaccount.enablestandardcost as enablestd,entry.accounttype as acctype,entry.baseunit as baseunit,"
            + "entry.baseqty as baseqty,entry.calrange as calrange,entry.caldimension caldimension,invscheme.isforwardamount as isinvschecal,"
            + "entry.invtype.isforwardamount as isinvtypecal", new QFilter("id","in", idSet).toArray(), null);
        // 条件是分录的Id
        Set<Long> entryIds = new HashSet<>();
        // A separate query collects the entry ids of the same bills, so cal_costrecord_detail can
        // be filtered by entry id.
        DataSet entryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
            "entry.id as entryid", new QFilter("id","in", idSet).toArray(), null);
        for (Row row : entryDataSet) {
            entryIds.add(row.getLong("entryid"));
        }
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_detail",
            "id,entryid,costelement,costsubelement,standardcost,actualcost", new QFilter("entryid","in", entryIds).toArray(), null);
        // Keeps the header/entry columns plus every dimension column from the left side, and
        // renames the detail id to detailid so it does not clash with the bill id.
        DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("entryid","entryid").
            select(ArrayUtils.concatAll(new String[] {"id","billno","bizdate","periodid","year","month","calbilltype","calsystem",
                "calorg","calpolicy","entryid","baseunit","baseqty","acctype","enablestd","calrange","caldimension", "isinvschecal","isinvtypecal"}, new String[][] {dimFieldSet.toArray(new String[0])}),
                new String[] { "id as detailid", "costelement", "costsubelement", "standardcost", "actualcost" }).finish();
        // dimFields ends with a comma, so costElementFields follows it directly. Example: an OUT
        // row of account type D with both forward-amount flags true gets outactualcost =
        // standardcost. The same row with either flag false gets 0, and a non-D OUT row gets
        // actualcost.
        joinDataSet = joinDataSet.select("id,billno,bizdate,periodid,year,month,calbilltype,calsystem,calorg,calpolicy,entryid,baseunit"
            + ",baseqty,detailid,acctype,enablestd,calrange,caldimension," + dimFields + costElementFields
            + ",standardcost as standardcost,actualcost as actualcost,case when calbilltype = 'IN' then baseqty else 0 end as inbaseqty"
            + ",case when calbilltype = 'IN' and (enablestd = TRUE or acctype = 'D') then standardcost else 0 end as instandardcost"
            + ",case when (calbilltype = 'IN' and acctype <> 'D') then actualcost when (calbilltype = 'IN' and (acctype = 'D' and isinvschecal and isinvtypecal)) then standardcost else 0 end as inactualcost"
            + ",case when calbilltype = 'IN' then 0 else baseqty end as outbaseqty"
            + ",case when calbilltype = 'IN' or (enablestd = FALSE and acctype <> 'D') then 0 else standardcost end as outstandardcost"
            + ",case when calbilltype = 'IN' then 0 when (calbilltype = 'OUT' and acctype <> 'D') then actualcost when (calbilltype = 'OUT' and (acctype = 'D' and isinvschecal and isinvtypecal)) then standardcost else 0 end as outactualcost"
            + ",0 as incostdiff,0 as outcostdiff");
        return joinDataSet;
    }

    /**
     * Reads adjustment bills that update cost: biztype 'A' becomes IN and every other type OUT. It
     * then joins their entries to the adjustment details and derives in/out amounts the way
     * getCostRecords does.
     */
    private DataSet getCostAdjusts(Set<Long> idSet) {
        QFilter qFilter = new QFilter("id","in", idSet);
        // 只取更新成本的调整单
        qFilter.and("isupdatecost", "=", Boolean.TRUE);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_costadjustbill",
            "id,billno,bizdate,period as periodid,period.periodyear as year,period.periodnumber as month,"
            + "case when biztype = 'A' then 'IN' else 'OUT' end as calbilltype,createtype,difftype,billsrctype,"
            + "costaccount.calsystem as calsystem,costaccount.calorg as calorg,costaccount.calpolicy as calpolicy,"
            + "entryentity.id as entryid,entryentity.accounttype as acctype,entryentity.stocktype as stocktype,entryentity.calrange as calrange,entryentity.caldimension caldimension,"
            + costAdjustAliasSelectsFields + "entryentity.baseunit as baseunit", qFilter.toArray(), null);
        // 条件是分录的Id
        Set<Long> entryIds = new HashSet<>();
        // This entry-id query omits the isupdatecost filter, but details of excluded bills still
        // drop out at the inner join below.
        DataSet entryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
            "entryentity.id as entryid", new QFilter("id","in", idSet).toArray(), null);
        for (Row row : entryDataSet) {
            entryIds.add(row.getLong("entryid"));
        }
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_detail",
            "id,entryid,costelement,costsubelement,adjustamt", new QFilter("entryid","in", entryIds).toArray(), null);
        DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("entryid","entryid").
            select(ArrayUtils.concatAll(new String[] {"id","billno","bizdate","periodid","year","month","calbilltype","createtype",
                "calsystem","calorg","calpolicy","entryid","baseunit","difftype","billsrctype","acctype","stocktype","calrange","caldimension"}, new String[][] {dimFieldSet.toArray(new String[0])}),
                new String[]{"id as detailid", "costelement", "costsubelement", "adjustamt"}).finish();
        // Quantities are fixed at 0, so adjustments log amounts only. Example: an IN row with
        // account type other than D and difftype 'B' puts adjustamt into inactualcost and 0 into
        // incostdiff. A D-type row with another difftype and createtype not C1 puts adjustamt into
        // both.
        joinDataSet = joinDataSet.select("id,billno,bizdate,periodid,year,month,calbilltype,createtype,calsystem,calorg,calpolicy,entryid,baseunit,detailid,acctype,stocktype,calrange,caldimension,"
            + dimFields + costElementFields
            + ",0 as inbaseqty"
            + ",case when createtype= 'C1' and difftype ='M' and calbilltype = 'IN' then 0-adjustamt else 0 end as instandardcost"
            + ",case when calbilltype = 'IN' and ((acctype = 'D' and difftype <> 'B' and createtype <> 'C1') or (acctype <> 'D' and difftype = 'B') ) then adjustamt else 0 end as inactualcost"
            + ",0 as outbaseqty"
            + ",case when createtype ='C1' and difftype ='M' and calbilltype = 'OUT' then 0-adjustamt else 0 end as outstandardcost"
            + ",case when calbilltype = 'OUT' and ((acctype = 'D' and difftype <> 'B' and createtype <> 'C1') or (acctype <> 'D' and difftype = 'B') ) then adjustamt else 0 end as outactualcost"
            + ",case when calbilltype = 'IN' and difftype <> 'B'  then adjustamt else 0 end as incostdiff,case when calbilltype = 'OUT' and difftype <> 'B' then adjustamt else 0 end as outcostdiff");
        return joinDataSet;
    }

    /**
     * Same grouping by consecutive entry id as the cost record path, but with no quantity and no
     * early flush. The given source is used as is, and the bill entity is logged as
     * cal_costadjust_subentity even when the entity is cal_costadjustbill.
     */
    @SuppressWarnings("rawtypes")
    private void createBalanceRecord4CostAdjust(DataSet recordset, BalanceSourceEnum source) {
        Long entryid = null;
        DynamicObject updateRecord = null;
        List<DynamicObject> recordList = new LinkedList<>();
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        boolean isWriteLog = CalDbParamServiceHelper.getBoolean("movestd_write_costlog");
        while (recordset.hasNext()) {
            Row row = recordset.next();
            String acctype = row.getString("acctype");
            if (!isWriteLog && ("C".equals(acctype) || "E".equals(acctype) || "D".equals(acctype))) {
                continue;
            }
            if (!row.getLong("entryid").equals(entryid)) {
                entryid = row.getLong("entryid");
                updateRecord = BusinessDataServiceHelper.newDynamicObject("cal_balance_updaterecord");
                // The header is listed before its entry lines are added; the one save at the end
                // stores the filled object.
                recordList.add(updateRecord);
                updateRecord.set("billno", row.get("billno"));
                updateRecord.set("billentity","cal_costadjust_subentity");
                updateRecord.set("period", row.get("periodid"));
                updateRecord.set("inorout", row.get("calbilltype"));
                updateRecord.set("billid", row.get("id"));
                updateRecord.set("billentryid", row.get("entryid"));
                updateRecord.set("user", userId);
                updateRecord.set("actualcost", BigDecimal.ZERO);
                updateRecord.set("source", source.getValue());
                updateRecord.set("updatetime", date);
                for (String field : this.dimFieldSet) {
                    updateRecord.set(field, row.get(field));
                }
            }
            if (updateRecord != null) {
                DynamicObject entry = updateRecord.getDynamicObjectCollection("entryentity").addNew();
                entry.set("costsubelement", row.getLong("costsubelement"));
                // 余额记录行也就是一个记录行，分别取出入库出库的金额
                BigDecimal subactualcost = null;
                if ("IN".equals(updateRecord.getString("inorout"))) {
                    subactualcost = row.getBigDecimal("inactualcost");
                } else {
                    subactualcost = row.getBigDecimal("outactualcost");
                }
                entry.set("subactualcost", subactualcost);
                // 更新余额声明到表头
                updateRecord.set("actualcost", updateRecord.getBigDecimal("actualcost").add(subactualcost));
            }
        }
        // Saves all records in one call, including when the list is empty.
        SaveServiceHelper.save(recordList.toArray(new DynamicObject[recordList.size()]));
    }

    /**
     * Each cache is filled only while it is empty, so repeated calls add nothing twice. dimFields
     * becomes "costaccount,storageorgunit,...,profitcenter," with a trailing comma, and both alias
     * strings also end with commas, which the query concatenation relies on.
     */
    private void init() {
        if (this.dimFieldSet.isEmpty()) {
            this.dimFieldSet.add("costaccount");
            this.dimFieldSet.add("storageorgunit");
            this.dimFieldSet.add("ownertype");
            this.dimFieldSet.add("owner");
            this.dimFieldSet.add("material");
            this.dimFieldSet.add("assist");
            this.dimFieldSet.add("lot");
            this.dimFieldSet.add("warehouse");
            this.dimFieldSet.add("location");
            this.dimFieldSet.add("invtype");
            this.dimFieldSet.add("invstatus");
            this.dimFieldSet.add("project");
            this.dimFieldSet.add("mversion");
            this.dimFieldSet.add("configuredcode");
            this.dimFieldSet.add("tracknumber");
            this.dimFieldSet.add("wbs");
            this.dimFieldSet.add("profitcenter");
        }

        if (costRecordAliasSelectsFields.length() == 0) {
            costRecordAliasSelectsFields.append("costaccount as costaccount,storageorgunit as storageorgunit,");
            costRecordAliasSelectsFields
                    .append("entry.ownertype as ownertype,entry.owner as owner,entry.material as material,");
            costRecordAliasSelectsFields.append("entry.assist as assist,entry.lot as lot,entry.warehouse as warehouse,");
            costRecordAliasSelectsFields.append("entry.location as location,entry.invtype as invtype,");
            costRecordAliasSelectsFields
                    .append("entry.invstatus as invstatus,entry.project as project,entry.mversion as mversion,");
            costRecordAliasSelectsFields.append(
                "entry.configuredcode as configuredcode,entry.tracknumber as tracknumber,entry.wbs as wbs,entry.profitcenter as profitcenter,");
        }

        if (costAdjustAliasSelectsFields.length() == 0) {
            // Unlike the cost record alias, the adjustment takes storageorgunit from its entry
            // rather than the header.
            costAdjustAliasSelectsFields.append("costaccount as costaccount,entryentity.storageorgunit as storageorgunit,");
            costAdjustAliasSelectsFields
                    .append("entryentity.ownertype as ownertype,entryentity.owner as owner,entryentity.material as material,");
            costAdjustAliasSelectsFields.append("entryentity.assist as assist,entryentity.lot as lot,entryentity.warehouse as warehouse,");
            costAdjustAliasSelectsFields.append("entryentity.location as location,entryentity.invtype as invtype,");
            costAdjustAliasSelectsFields.append("entryentity.invstatus as invstatus,entryentity.project as project,entryentity.mversion as mversion,");
            costAdjustAliasSelectsFields.append("entryentity.configuredcode as configuredcode,entryentity.tracknumber as tracknumber,entryentity.wbs as wbs,entryentity.profitcenter as profitcenter,");
        }

        if (dimFields.isEmpty()) {
            for (String dimField : dimFieldSet) {
                dimFields += dimField + ",";
            }
        }
    }

    /**
     * Reads the field map of a balance update rule and appends one "source as target," alias for
     * each item with convert type "0" and a source field. A source on an entry is prefixed with
     * the entry name, so material on an entry named entry becomes "entry.material as material,".
     */
    private void initBalanceFields(DynamicObject balRule, String entityName, StringBuilder aliasFields) {
        BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
        MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        String balUpdateRuleId = balRule.getString("id");

        BalanceUpdateRuleMetadata ruleMetadata = reader.loadMeta(balUpdateRuleId, false);
        BalanceFieldMapPolicy fieldMapPolicy = ruleMetadata.getRuleElement().getFieldMapPolicy();
        for (BalanceFieldMapItem fieldMapItem : fieldMapPolicy.getBalanceFieldMapItems()) {
            String convertType = fieldMapItem.getConvertType();
            String targetField = fieldMapItem.getTargetField();
            if ("0".equals(convertType)) {
                String sourceField = fieldMapItem.getSourceField();
                if (sourceField != null) {
                    if (bizEntityType.findProperty(sourceField).getParent() instanceof EntryType) {
                        sourceField = bizEntityType.findProperty(sourceField).getParent().getName() + "." + sourceField;
                    }
                    aliasFields.append(sourceField + " as " + targetField + ',');
                }
            }
        }
    }

    public String getBillStatus() {
        return billStatus;
    }

    /**
     * Read only when logging an abnormal-cost source for cost records, where "C" keeps the given
     * source on every record.
     */
    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /**
     * Builds the option for balance operations. The wait variables are set only when
     * cal_bal_waittype_timeout is above 0, with a fixed interval of 600. The flag set here is
     * replaced per batch in invokeCostRecordBalOp.
     */
    public OperateOption builderOperateOption() {
        // option
        OperateOption option = OperateOption.create();
        Integer balWaitTimeout = CalDbParamServiceHelper.getInteger("cal_bal_waittype_timeout");
        if (balWaitTimeout > 0) {
            // 运算结束等待余额回写必要参数 回写等待间隔
            option.setVariableValue("bal_waittype_interval", "600");
            // 回写等待最大时长
            option.setVariableValue("bal_waittype_timeout", String.valueOf(balWaitTimeout));
        }
        Integer intSeq = GlobalIntSequence.nextVal();
        option.setVariableValue("bal_op_flag", intSeq.toString());
        return option;
    }

    /**
     * Waits on the flags one after another, so the total wait can reach the timeout times the
     * number of flags. Example: 3 flags with a 10-minute timeout can take 30 minutes.
     */
    public void waitingBalUpdate(String balEntityNum, Set<String> intSeqs ) {
        if (intSeqs == null || intSeqs.isEmpty()) {
            return;
        }
        for (String intSeq : intSeqs) {
            waitingBalUpdate(balEntityNum, intSeq);
        }
    }
    /**
     * Polls BalQuery once a second on the "cal" route until the flagged update is complete or
     * cal_bal_update_wait minutes pass. It returns normally either way, so a timeout is not
     * reported to the caller. A non-numeric flag throws NumberFormatException.
     */
    public void waitingBalUpdate(String balEntityNum, String opFlag ) {
        Integer opFlagInt = Integer.valueOf(opFlag);
        DBRoute dbRoute = new DBRoute("cal");
        BalanceTB balTb = BalanceTB.getBalanceTB(balEntityNum);
        int timeoutMinutes = CalDbParamServiceHelper.getInteger("cal_bal_update_wait");
        long startTime = System.currentTimeMillis();
        // The 1000L factor makes the result a long; 5 minutes gives 300000 ms.
        long timeoutMillis = timeoutMinutes * 60 * 1000L;
        while (!BalQuery.isUpdateComplete(balTb, dbRoute, opFlagInt)) {
            if (System.currentTimeMillis() - startTime > timeoutMillis ) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt ends the wait by rethrowing it wrapped in an unchecked exception.
                throw new RuntimeException(e);
            }

        }

    }
}
