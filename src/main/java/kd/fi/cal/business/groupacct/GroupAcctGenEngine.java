/*
 * Regenerates the bills of one group cost account and the records that follow from them. The
 * constructor adjusts the context first: it pairs each requested bill number with its sibling, and
 * for sub-tasks it drops adjustment and difference bills. doStart then deletes bills from earlier
 * runs and builds up to three AlgoX pipelines: adjustment, standard cost difference and cost
 * record. Each pipeline joins material group numbers, matches calculation ranges and reduces rows
 * grouped by "mod"; their log fields are unioned and committed in one session. Afterwards it
 * writes the error log and creation times, handles sub-task group records and creates standard
 * cost difference bills, all through the shared context and factory.
 */
package kd.fi.cal.business.groupacct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.adjbill.AdjBillDeleteHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.business.calculate.billgroup.CostDomainGroupHelper;
import kd.fi.cal.business.helper.GroupAcctDataHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.model.CostAccount;
import kd.fi.cal.common.util.BatchExcuteHelper;

public class GroupAcctGenEngine {

    private final static Log logger = LogFactory.getLog(GroupAcctGenEngine.class);

    /**
     * Shared with every step and also changed by init, which replaces its bill numbers and may
     * remove entities from its bill entity set.
     */
    GroupAcctGenContext ctx = null;

    /**
     * Built from ctx only after init has run, so whatever it reads from the context sees the
     * widened bill numbers and the pruned entity set.
     */
    private GroupAcctDataFactory factory;

    public GroupAcctGenEngine(GroupAcctGenContext ctx) {
        this.ctx = ctx;
        // Must run before the factory is created; see init for how bill numbers and entities
        // change.
        init();
        factory=new GroupAcctDataFactory(ctx);
    }

    /**
     * Any failure is logged and rethrown unchanged; the trace span is already closed when the
     * catch block runs because try-with-resources closes it first.
     */
    public void start() {
        try(TraceSpan traceSpan = Tracer.create("GroupAcctGenEngine-start", "GroupAcctGenEngine-start")) {
            doStart();
        }catch(Throwable ex) {
            logger.error("GroupAcctGenEngine-error",ex);
            throw ex;
        }
    }

    private void doStart() {
        // With no bill entities nothing is deleted and no AlgoX session is opened.
        if(ctx.getBillEntities().isEmpty()){
            logger.info("GroupAcctGenEngine-start-nobill");
            return;
        }
        logger.info("GroupAcctGenEngine-start");
        JobSession session = AlgoX.createSession(GroupAcctGenEngine.class.getName());

        // The calculation functions receive a one-entry map holding only the group account; the
        // singleton map cannot be changed by them.
        Map<Long, CostAccount> costAccountMap = Collections.singletonMap(ctx.getGroupAcctId(), new CostAccount(ctx.getGroupAcctId()));

        // Deletion runs before any pipeline is built, so bills from an earlier run are gone even
        // when no new result is produced below.
        clearOldBills();

        // One material group input is shared by all three pipelines, each left-joining it on
        // material to add materialGroupNo.
        DataSetX matGroupDsX = session.fromInput(factory.createMatGroupNoDsX());

        //生成调整单
        DataSetX adjDsX = createAdj(session, costAccountMap, matGroupDsX);

        //差异处理单
        DataSetX diffDsX = createDiff(session, costAccountMap, matGroupDsX);

        //核算单据
        DataSetX costRecDsX = createCostRec(session, costAccountMap, matGroupDsX);

        // Null when none of the three main entities is requested, for example when only subentity
        // names are present; deletion has still happened in that case.
        DataSetX resultDsX = getResultUnionDsX(adjDsX, diffDsX, costRecDsX);

        if (resultDsX != null) {
            // The pipelines are lazy; nothing is read or written until commit, which waits up to
            // ten hours.
            DataSetOutput resultSetOutput = new DataSetOutput(resultDsX.getRowMeta());
            String resultId = resultSetOutput.getId();

            resultDsX.output(resultSetOutput);

            logger.info("GroupAcctGenEngine-start-commit-genbill-algox");
            session.commit(10, TimeUnit.HOURS);
            logger.info("GroupAcctGenEngine-end-commit-genbill-algox");

            // Can only be read after commit, because the output is filled while the session runs.
            DataSet resultDs = session.readDataSet(resultId);

            // 生成错误日志
            GroupAcctErrorLogHelper logHelper = new GroupAcctErrorLogHelper();
            logHelper.writeGroupAcctGenLog(ctx, resultDs);

            logger.info("GroupAcctGenEngine-readDataSet-genbill-algox");
            // Creation times are written before sub-task handling and standard bill creation,
            // which both depend on the bills generated above.
            GroupAcctDataHelper.writeCreateTimeDycs(ctx);
            dealGroupSubTask(factory);


            logger.info("GroupAcctGenEngine-start-createStdBill");
            createStdBill(factory);
            logger.info("GroupAcctGenEngine-end-createStdBill");
        }else{
            logger.info("GroupAcctGenEngine-end-resultDsX is null");
        }
    }

    private DataSetX createCostRec(JobSession session, Map<Long, CostAccount> costAccountMap, DataSetX matGroupDsX) {
        DataSetX costRecDsX = null;
        // Only runs when cost records are requested, and the result stays null otherwise.
        if (ctx.getBillEntities().contains("cal_costrecord")) {
            costRecDsX = session.fromInput(factory.createCostRecDsX());
            //关联物料分组
            costRecDsX = costRecDsX.leftJoin(matGroupDsX)
                    .on("material", "material")
                    .select(costRecDsX.getRowMeta().getFieldNames(), new String[]{"materialGroupNo"});

            // Keeps only the bills whose grouping state matches this task type; see
            // joinMainAcctGroup.
            costRecDsX = joinMainAcctGroup(session, costRecDsX);

            //匹配核算维度，配置的范围/核算维度层级
            costRecDsX = costRecDsX.map(new MatchCalRangeFunction(costRecDsX.getRowMeta(), costAccountMap));

            // When this database parameter is on, rows of one business bill that share an account
            // and production dimension are not spread; grouping by bizbillid gives the function
            // all rows of a bill at once.
            boolean groupdatamodel = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.GROUP_ACCTDATA_MODEL);
            // 同一单据内，相同账户，相同生产维度下不抛算
            if(groupdatamodel){
                // Tells the function whether an exclusion extension exists, so certain bills can
                // be skipped.
                boolean isHasExcludeBillExt = new GroupAcctBillExcludeHelper().isHasExt();
                costRecDsX = costRecDsX.groupBy(new String[]{"bizbillid"})
                        .reduceGroup(new SameDimNotGenFunction(costRecDsX.getRowMeta(), isHasExcludeBillExt));
            }

            //处理按实际成本、按标准成本调整
            costRecDsX = costRecDsX
                    .groupBy(new String[]{"mod"})
                    .reduceGroup(new DealActAndStdCostFunction(costRecDsX.getRowMeta(), ctx.getGroupAcctId(), costAccountMap, ctx.getRangeOrgIds(), ctx.getInnerSupIds(), ctx.getInnerCusIds(), ctx.getStarDate()));
        }
        return costRecDsX;
    }

    private DataSetX createDiff(JobSession session, Map<Long, CostAccount> costAccountMap, DataSetX matGroupDsX) {
        DataSetX diffDsX = null;
        if (ctx.getBillEntities().contains("cal_stdcostdiffbill")) {
            // Unlike the other two pipelines, the factory builds this DataSetX from the session
            // itself instead of going through session.fromInput.
            diffDsX = factory.createDiffDsX(session);
            diffDsX = diffDsX.leftJoin(matGroupDsX)
                    .on("material", "material")
                    .select(diffDsX.getRowMeta().getFieldNames(), new String[]{"materialGroupNo"});
            //匹配核算维度，配置的范围/核算维度层级
            diffDsX = diffDsX.map(new MatchCalRangeFunction(diffDsX.getRowMeta(), costAccountMap));
            // Same partitioning by mod as the other pipelines, but without the start date that the
            // cost record function receives.
            diffDsX = diffDsX.groupBy(new String[]{"mod"})
                    .reduceGroup(new DiffWrite2DbFunction(diffDsX.getRowMeta(), ctx.getGroupAcctId(), costAccountMap, ctx.getRangeOrgIds(), ctx.getInnerSupIds(), ctx.getInnerCusIds()));
        }
        return diffDsX;
    }

    private DataSetX createAdj(JobSession session, Map<Long, CostAccount> costAccountMap, DataSetX matGroupDsX) {
        DataSetX adjDsX = null;
        if (ctx.getBillEntities().contains("cal_costadjustbill")) {
            adjDsX = session.fromInput(factory.createAdjDsX());
            adjDsX = adjDsX.leftJoin(matGroupDsX)
                    .on("material", "material")
                    .select(adjDsX.getRowMeta().getFieldNames(), new String[]{"materialGroupNo"});
            //匹配核算维度，配置的范围/核算维度层级
            adjDsX = adjDsX.map(new MatchCalRangeFunction(adjDsX.getRowMeta(), costAccountMap));
            // Each mod partition is reduced with the group account, ranges and inner supplier and
            // customer ids.
            adjDsX = adjDsX.groupBy(new String[]{"mod"})
                    .reduceGroup(new AdjWrite2DbFunction(adjDsX.getRowMeta(), ctx.getGroupAcctId(), costAccountMap, ctx.getRangeOrgIds(), ctx.getInnerSupIds(), ctx.getInnerCusIds()));
        }
        return adjDsX;
    }

    private DataSetX getResultUnionDsX(DataSetX adjDsX, DataSetX diffDsX, DataSetX costRecDsX) {
        // Every branch is projected to the same log fields so that union gets matching columns;
        // the order is adjustment, then difference, then cost record.
        String[] fields = new GroupAcctErrorLogHelper().getLogNeedFields();
        DataSetX resultDsX = null;
        if(adjDsX!=null){
            resultDsX = adjDsX.select(fields);
        }
        if(diffDsX!=null) {
            resultDsX = resultDsX == null ? diffDsX.select(fields) : resultDsX.union(diffDsX.select(fields));
        }
        if(costRecDsX!=null) {
            resultDsX = resultDsX == null ? costRecDsX.select(fields) : resultDsX.union(costRecDsX.select(fields));
        }
        return resultDsX;
    }

    private DataSetX joinMainAcctGroup(JobSession session, DataSetX costRecDsX) {
        DataSetX groupDsX = session.fromInput(factory.createMainAcctGroupDsX());
        // Made distinct on bizbillid so that the left join below adds at most one match per cost
        // record row instead of duplicating rows.
        groupDsX = groupDsX.distinct(new String[]{"bizbillid"});
        costRecDsX = costRecDsX.leftJoin(groupDsX)
                .on("bizbillid", "bizbillid")
                .select(costRecDsX.getRowMeta().getFieldNames(), new String[]{"bizbillid gbizbillid"});
        // A sub-task works on bills already grouped by the main account; the main task works on
        // the others, so the two never process the same bill.
        if (ctx.isGroupSubTask()) {
            //过滤出已抛分组核算成本核算的单据
            costRecDsX = costRecDsX.filter("gbizbillid is not null");
        } else {
            //过滤出未抛分组核算成本核算的单据
            costRecDsX = costRecDsX.filter("gbizbillid is null");
        }
        return costRecDsX;
    }

    /**
     * 清除单据
     */
    private void clearOldBills() {
        //删除核算单
        if (ctx.getBillEntities().contains("cal_costrecord") || ctx.getBillEntities().contains("cal_costrecord_subentity")) {
            // Grouping by bizbillid with no aggregates leaves one row per business bill for the
            // join.
            DataSet groupDs = factory.getCurMainAcctGroupDs()
                    .groupBy(new String[]{"bizbillid"})
                    .finish();
            //再从分组核算核算单据里过滤出来并删除
            DataSet groupAcctCostRecDs = factory.createGroupAcctCostRec4Clear();
            groupAcctCostRecDs = groupAcctCostRecDs.leftJoin(groupDs)
                    .on("bizbillid", "bizbillid")
                    .select(groupAcctCostRecDs.getRowMeta().getFieldNames(), new String[]{"bizbillid as gbizbillid"}).finish();
            // Sub-tasks also remove their link records from cal_account_grouprecord before the
            // cost records themselves are deleted.
            if (ctx.isGroupSubTask()) {
                logger.info("GroupAcctGenEngine-start-deleteGroupAcctGroupRec");
                deleteGroupAcctGroupRec(factory);
                logger.info("GroupAcctGenEngine-end-deleteGroupAcctGroupRec");

                //过滤出已抛分组核算成本核算的单据
                groupAcctCostRecDs = groupAcctCostRecDs.filter("gbizbillid is not null");
            } else {
                //过滤出未抛分组核算成本核算的单据
                groupAcctCostRecDs = groupAcctCostRecDs.filter("gbizbillid is null");
            }

            batchDelBills(groupAcctCostRecDs, "cal_costrecord");
        }

        //删除生成的成本调整单
        if (ctx.getBillEntities().contains("cal_costadjustbill") || ctx.getBillEntities().contains("cal_costadjust_subentity")) {
            // Adjustment bills are deleted without the group-state split that cost records use.
            DataSet mainAdjBillDs = factory.createGroupAcctAdjBill4Clear();
            batchDelBills(mainAdjBillDs, "cal_costadjustbill");
        }

        //删除成差异处理单
        if (ctx.getBillEntities().contains("cal_stdcostdiffbill")) {
            DataSet mainDiffBillDs = factory.createMainDiffBill4Clear();
            batchDelBills(mainDiffBillDs, "cal_stdcostdiffbill");
            // The query is built again instead of reusing mainDiffBillDs, which batchDelBills has
            // already iterated; the same bill numbers are also deleted as adjustment bills.
            batchDelBills(factory.createMainDiffBill4Clear(), "cal_costadjustbill");
        }
    }

    /**
     * Collects bill numbers in batches and tracks each batch's book-date range, so every delete
     * filters by account, date range and number. Rows dated d3, d1, d5 give the range d1 to d5.
     */
    private void batchDelBills(DataSet mainCostRecDs, String entity) {
        Set<String> billNos = new HashSet<>(16);
        Date minBookDate = null;
        Date maxBookDate = null;
        int size = 100000;
        for (Row row : mainCostRecDs) {
            String billNo = row.getString("billno");
            Date bookDate = row.getDate("bookDate");
            if (minBookDate == null || bookDate.before(minBookDate)) {
                minBookDate = bookDate;
            }
            if (maxBookDate == null || bookDate.after(maxBookDate)) {
                maxBookDate = bookDate;
            }
            billNos.add(billNo);
            // The batch flushes when it holds 100001 numbers, one more than size; the set and the
            // date range then restart empty.
            if (billNos.size() > size) {

                QFilter billF = new QFilter("costaccount", "=", ctx.getGroupAcctId());
                billF.and("bookdate", ">=", minBookDate);
                billF.and("bookdate", "<=", maxBookDate);
                billF.and("billno", "in", billNos);
                deleteBill(entity, size, billF);

                billNos = new HashSet<>(16);
                minBookDate = null;
                maxBookDate = null;
            }
        }

        // Deletes the remaining partial batch; an empty dataset causes no query at all.
        if (billNos.size() > 0) {

            QFilter billF = new QFilter("costaccount", "=", ctx.getGroupAcctId());
            billF.and("bookdate", ">=", minBookDate);
            billF.and("bookdate", "<=", maxBookDate);
            billF.and("billno", "in", billNos);
            deleteBill(entity, size, billF);
        }
    }

    /**
     * Looks up the ids first and returns early when none match. Otherwise it reverses balances for
     * those ids and deletes the bills in one new transaction, which is marked for rollback on any
     * failure.
     */
    private void deleteBill(String entity, int size, QFilter billF) {
        Set<Long> ids = getBillIdsByFilter(entity, billF);
        if (ids.isEmpty()) {
            return;
        }
        try (TXHandle tx = TX.requiresNew()) {
            try (TraceSpan traceSpan = Tracer.create("GroupAcctGenEngine-deleteBill-" + entity, "GroupAcctGenEngine-deleteBill-" + entity)) {
                try {
                    if ("cal_costrecord".equals(entity)) {
                        // Cost records reverse their balance updates first. Adjustment bills whose
                        // entries point at these records are then deleted, from the context start
                        // date onward and excluding the diff-share create type.
                        new BalanceOpInvoker().invokeCostRecordUpdateBalReverseOp(ids, BalanceSourceEnum.COSTRECORD_DELETE);

                        //批量删除调整单
                        QFilter adjustFilter = new QFilter("entryentity.invbillid", "in", ids);
                        adjustFilter.and("bookdate", ">=", ctx.getStarDate());
                        QFilter typeFilter = new QFilter("createtype", "<>", CostAdjustBilCreateTypeEnum.DIFF_SHARE.getValue());
                        adjustFilter.and(typeFilter);
                        AdjBillDeleteHelper adjBillDeleteHelper = new AdjBillDeleteHelper();
                        adjBillDeleteHelper.delete(adjustFilter);

                    } else if ("cal_costadjustbill".equals(entity)) {
                        // Adjustment bills reverse their balance through the subentity, not the
                        // bill entity.
                        BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
                        balanceOpInvoker.setEntity("cal_costadjust_subentity");
                        balanceOpInvoker.invokeBalReverseOp(ids, null);
                    } else if ("cal_stdcostdiffbill".equals(entity)) {
                        BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
                        balanceOpInvoker.setEntity("cal_stdcostdiffbill");
                        balanceOpInvoker.invokeBalReverseOp(ids, null);
                    }

                    // The same filter used for the id lookup drives the batched delete, so the
                    // rows deleted match the ids whose balances were reversed.
                    BatchExcuteHelper.batchDelete(entity, billF, size, false);

                } catch (Throwable ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }
    }

    private Set<Long> getBillIdsByFilter(String entity, QFilter billF) {
        Set<Long> ids = new HashSet<>(16);
        // Only the id column is read; duplicate ids collapse in the set.
        DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "id", billF.toArray(), null);
        for (Row row : billDs) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Collects calentryid values and deletes link records in batches; like batchDelBills, a batch
     * flushes at 100001 ids.
     */
    private void deleteGroupAcctGroupRec(GroupAcctDataFactory factory) {
        DataSet groupAcctCostRecDs = factory.getGroupAcctCostRecDs();
        int size = 100000;
        Set<Long> calEIds = new HashSet<>(16);
        for (Row row : groupAcctCostRecDs) {
            Long calEId = row.getLong("calentryid");
            calEIds.add(calEId);
            if (calEIds.size() > size) {
                deleteGroupAcctGroupRecBatch(calEIds);
                calEIds = new HashSet<>(16);
            }
        }
        if (calEIds.size() > 0) {
            deleteGroupAcctGroupRecBatch(calEIds);
        }
    }

    private void deleteGroupAcctGroupRecBatch(Set<Long> calEIds) {
        int size = 100000;
        // Limits deletion to the group account, the group period, this batch of cost record
        // entries and all related owners.
        QFilter acctIdF = new QFilter("entryentity.costaccount", "=", ctx.getGroupAcctId());
        acctIdF.and("entryentity.period", "=", ctx.getGroupPeriodId());
        acctIdF.and("entryentity.calentryid", "in", calEIds);
        acctIdF.and("entryentity.owner", "in", ctx.getAllRelOwnerIds());
        BatchExcuteHelper.batchDelete("cal_account_grouprecord", acctIdF, size, true);
    }



    /**
     * 重新创建核算单到分组核算关联表
     */
    private void createGroupAcctGroupRec(GroupAcctDataFactory factory) {
        // Uses its own session with two commits. The first materializes the main-account group
        // rows so the factory can build the matching group-account cost records from them.
        JobSession session = AlgoX.createSession("kd.fi.cal.business.groupacct.createGroupAcctGroupRec");
        DataSetX mainGroupDsX = session.fromInput(factory.createMainGroupDs4CreateGroupRec());
        DataSetOutput resultSetOutput = new DataSetOutput(mainGroupDsX.getRowMeta());
        String resultId = resultSetOutput.getId();
        mainGroupDsX.output(resultSetOutput);
        session.commit(10, TimeUnit.HOURS);
        DataSet groupRecDs = session.readDataSet(resultId);

        DataSetX groupAcctCostRecDsX = session.fromInput(factory.createGroupAcctRecDs4CreateGroupRec(groupRecDs));

        //关联核算单和分组核算核算单。要先查分组记录，然后根据分组记录去查核算单
        mainGroupDsX = session.fromInput(factory.createMainGroupDs4CreateGroupRec());
        // calentryid on the group rows is matched to calentryid_rec on the group-account cost
        // records; unmatched group rows keep null fields.
        mainGroupDsX = mainGroupDsX.leftJoin(groupAcctCostRecDsX)
                .on("calentryid", "calentryid_rec")
                .select(mainGroupDsX.getRowMeta().getFieldNames(), groupAcctCostRecDsX.getRowMeta().getFieldNames());

        // Each group, keyed by id and groupno, is turned into group-account group info by the
        // function, using the context.
        mainGroupDsX = mainGroupDsX
                .groupBy(new String[]{"id", "groupno"})
                .reduceGroup(new GenGroupAcctGroupInfoFunction(mainGroupDsX.getRowMeta(), ctx));


        //按mod分组写入分组核算记录
        mainGroupDsX = mainGroupDsX.groupBy(new String[]{"mod"})
                .reduceGroup(new GroupAcctGroupRecWrite2Db(mainGroupDsX.getRowMeta(), ctx));
        // An output is needed for the session to run; the rows are discarded, so only the reduce
        // functions' work matters.
        mainGroupDsX.output(new IgnoreOutput());
        session.commit(10, TimeUnit.HOURS);
    }

    private void createStdBill(GroupAcctDataFactory factory){
        // Standard bills are only built for cost records and only when the group account has the
        // standard-cost type.
        if(!ctx.getBillEntities().contains("cal_costrecord")){
            return;
        }
        boolean isHasStdAcct = AccountingSysHelper.isHasAcctType(Collections.singleton(ctx.getGroupAcctId()), Collections.singleton(AccountTypeEnum.STANDARDCOST.getValue()));
        if(!isHasStdAcct){
            return;
        }
        DataSet bizBillIdBookDateDs = factory.createBizBookDateDsCreateStdBill(ctx,factory);
        Set<Long> bizBillIds = new HashSet<>(16);
        Date minBookDate = null;
        Date maxBookDate = null;
        // Batches business bill ids with their book-date range, flushing at 100001 ids as in
        // batchDelBills, and hands each batch to the difference helper.
        for(Row row : bizBillIdBookDateDs){
            Long bizBillId = row.getLong("bizbillid");
            bizBillIds.add(bizBillId);

            Date curBillBookDate = row.getDate("bookdate");
            if(minBookDate==null || curBillBookDate.before(minBookDate)){
                minBookDate = curBillBookDate;
            }
            if(maxBookDate==null || curBillBookDate.after(maxBookDate)){
                maxBookDate = curBillBookDate;
            }
            if(bizBillIds.size() > 100000){
                GroupAcctStdOrderDiffHelper stdHelper  = new GroupAcctStdOrderDiffHelper();
                stdHelper.createStdDiff(ctx.getGroupAcctId(),minBookDate,maxBookDate,bizBillIds);
                bizBillIds = new HashSet<>(16);
                minBookDate = null;
                maxBookDate = null;
            }
        }
        if(bizBillIds.size() >0){
            GroupAcctStdOrderDiffHelper stdHelper  = new GroupAcctStdOrderDiffHelper();
            stdHelper.createStdDiff(ctx.getGroupAcctId(),minBookDate,maxBookDate,bizBillIds);
        }
    }

    /**
     * 重建核算维度+分摊排序
     */
    private void rebuildDomainAndSort() {
        // The cost domain groups are rebuilt before sorting, so the sort runs on the new domains.
        Set<Long> acctIds = Collections.singleton(ctx.getGroupAcctId());
        try(TraceSpan traceSpan = Tracer.create("rebuildCostDomainGroupByAcctIds", "rebuildCostDomainGroupByAcctIds")){
            CostDomainGroupHelper costDomainGroupHelper = new CostDomainGroupHelper();
            costDomainGroupHelper.rebuildCostDomainGroupByAcctIds(acctIds);
        }
        AutoSortServic sortService = new AutoSortServic();
        try(TraceSpan traceSpan = Tracer.create("sortByAcctIds", "sortByAcctIds")){
            sortService.sortByAcctIds(acctIds);
        }
    }

    /**
     * 有标准成本账簿时调用出库核算服务
     */
    public void dispatchCalOutService() {

        // Does nothing unless the group account has the standard-cost type; it is public and also
        // called from dealGroupSubTask.
        boolean isHasStdAcct = AccountingSysHelper.isHasAcctType(Collections.singleton(ctx.getGroupAcctId()), Collections.singleton(AccountTypeEnum.STANDARDCOST.getValue()));
        if(!isHasStdAcct){
            return;
        }

        Map<String, Object> commonParamMap = new HashMap<>(16);
        // The report flag and the concurrency flag are copied from the context; the error report
        // is always off, and the service is told it runs for a group account.
        Boolean writerpt = ctx.getWriteRpt() ? Boolean.TRUE : Boolean.FALSE;
        commonParamMap.put("writeRpt", writerpt);

        commonParamMap.put("writeErrRpt", Boolean.FALSE);

        Boolean isConcurrency = ctx.getConcurrency() ? Boolean.TRUE : Boolean.FALSE;
        commonParamMap.put("isConcurrency", isConcurrency);
        commonParamMap.put("matConditionType", "A");
        commonParamMap.put("calGroupAcct", Boolean.TRUE);
        commonParamMap.put("calInTime", Boolean.TRUE);

        List<Map<String, Object>> bizParamList = new ArrayList<>(16);
        Map<String, Object> bizMap = new HashMap<>(16);
        bizMap.put("costaccount", ctx.getGroupAcctId());
        // When the factory has no material ids the key is left out, so the call carries only the
        // cost account.
        Set<Long> matIds = factory.getMatIds();
        if(matIds!=null){
            bizMap.put("materials", matIds);
        }
        bizParamList.add(bizMap);
        try {
            logger.info("GroupAcctGenEngine-start-calOut");
            // Calls the out-calculation service of the fi/calx app with the common and business
            // parameters; errors are logged and rethrown.
            DispatchServiceHelper.invokeBizService("fi", "calx", "CalculateOutService", "calculateOutForResult", new Object[]{commonParamMap, bizParamList});
            logger.info("GroupAcctGenEngine-end-calOut");
        } catch (Throwable throwable) {
            logger.error("GroupAcctGenEngine-calOutError", throwable);
            throw throwable;
        }

    }

    /**
     * 处理分组核算:生成分组核算记录表，重建核算维度，执行分摊排序，提交核算线程
     */
    private void dealGroupSubTask(GroupAcctDataFactory factory) {
        if (!ctx.getBillEntities().contains("cal_costrecord")) {
            return;
        }
        // Only sub-tasks rebuild group records, domains and sort order and run out-calculation;
        // the main task stops after the union is committed.
        if (ctx.isGroupSubTask()) {
            logger.info("GroupAcctGenEngine-start-createGroupAcctGroupRec");
            createGroupAcctGroupRec(factory);
            logger.info("GroupAcctGenEngine-end-createGroupAcctGroupRec");

            logger.info("GroupAcctGenEngine-start-rebuildDomainAndSort");
            rebuildDomainAndSort();
            logger.info("GroupAcctGenEngine-end-rebuildDomainAndSort");
            logger.info("GroupAcctGenEngine-start-dispatchCalOutService");
            dispatchCalOutService();
            logger.info("GroupAcctGenEngine-end-dispatchCalOutService");
        }

    }

    private void groupSubTaskRemoveAdjDiffBill() {
        //分组子核算忽略生成的成本调整单跟成差异处理单
        if (ctx.isGroupSubTask()) {
            // Changes the context's own entity set, which must be modifiable; later entity checks
            // in doStart and clearOldBills then skip these bills.
            ctx.getBillEntities().remove("cal_costadjustbill");
            ctx.getBillEntities().remove("cal_stdcostdiffbill");
        }
    }

    /**
     * 初始化是否处理两个分组的单据
     */
    private void init() {
        // Each requested bill number brings its sibling group: "X-1" also adds "X-2" and "X-2"
        // adds "X-1", so both groups of a bill are handled together. Other numbers pass through
        // unchanged, and the set removes duplicates.
        Set<String> newBillNos = new HashSet<>(16);
        for (String billNo : ctx.getBillNos()) {
            newBillNos.add(billNo);
            if (billNo.endsWith("-1")) {
                String groupNo2 = billNo.substring(0, billNo.length() - 2) + "-2";
                newBillNos.add(groupNo2);
            } else if (billNo.endsWith("-2")) {
                String groupNo1 = billNo.substring(0, billNo.length() - 2) + "-1";
                newBillNos.add(groupNo1);
            }
        }
        ctx.setBillNos(newBillNos);
        // Runs after the bill numbers are replaced, and before the factory is created in the
        // constructor.
        groupSubTaskRemoveAdjDiffBill();
    }



}
