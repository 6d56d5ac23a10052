/*
 * Rebuilds the ordering of cost-domain group rows and stores it as cal_sortresult records. Each
 * group row links a source dimension to a target dimension, and the ordering comes from a
 * topological sort of the directed graph those links form. The public entry points either publish
 * a request to a message queue or sort synchronously under a RedisBatchLock. The synchronous path
 * runs getCurrSortCostDms/getReSortCostDms into doSort, which splits the rows by material and
 * feeds each graph through doSortDetail, GraphNodeManager.groupSort, saveSort2DB and updateDmKey.
 * The acctIds and calOrgIds fields are instance state set by setAcctIds that turns every query and
 * delete into an account-scoped one, and the SortAlgorithmSwitch mode is re-read on each call: NEW
 * skips this sorting entirely and COMPARE also runs SortRouter and compares.
 */
package kd.fi.cal.business.calculate.billgroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.autosort.graphmodel.GraphNodeManager;
import kd.fi.cal.business.autosort.tarjan.SortAlgorithmMode;
import kd.fi.cal.business.autosort.tarjan.SortAlgorithmSwitch;
import kd.fi.cal.business.autosort.tarjan.SortResultComparator;
import kd.fi.cal.business.autosort.tarjan.SortRouter;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.lock.RedisBatchLock;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 计算对象排序服务：
 * 1.相同物料的计算对象按物料分批排序
 * 2.涉及不同物料的计算对象一次性排序
 * 3.保存排序结果并回写计算对象的排序编号
 */
public class AutoSortServic {
    private static final Log logger = LogFactory.getLog(AutoSortServic.class);
    private static final String ALGOX_KEY = "kd.fi.cal.business.calculate.billgroup.AutoSortServic";
    /**
     * Both statements are run with the same parameter pairs, so one sort list id is written to
     * every group row whose source key or target key equals the dimension key.
     */
    private static final String UPDATE_SQL_BY_SRCKEY = "UPDATE T_CAL_COSTDOMAINGROUP SET FSORTID = ? WHERE FSDIMENSIONKEY = ?";
    private static final String UPDATE_SQL_BY_TARKEY = "UPDATE T_CAL_COSTDOMAINGROUP SET FSORTID = ? WHERE FTDIMENSIONKEY = ?";
    /**
     * Fixed columns read from cal_costdomain; getCostDmFieldsStr appends the divide-basis and
     * calculation-dimension fields after these.
     */
    private static final String[] CONSTANT_DMS =
        new String[] {"id", "dimensionkey", "costaccount", "calrange", "dividebasis", "caldimension", "dividebasisval", "caldimensionval",
                "period", "material", "accounttype", "calorg"};
    // 用于批量更新数据的batch size
    private int BATCH_SIZE = 5000;
    /**
     * Group sequence paired with groupno -1 for sort results whose whole sort list contains a
     * single head key.
     */
    private static final long DEFUALT_GROUP_SEQ = 99999999;
    /**
     * Overwritten in the constructor by a database parameter; passed to every RedisBatchLock as
     * its expiry.
     */
    private int expire_time = 30;
    /**
     * Number of group ids handled per locked round in sort(Set); overwritten in the constructor by
     * a database parameter.
     */
    private int autosort_batchsize = 300;
    // redis排它锁标记
    private static final String REDIS_KEY = "cal_auto_sort";
    // 计算对象全部排序标记
    private static final String ALL_DMKEY = "all_dm_key";
    public static final String FI_REGION = "fi";
    // 抛送队列名称
    public static final String SORT_QUEUE = "fi.cal.sortService";
    /**
     * Supplies one groupno per graph group in saveSort2DB.
     */
    private IDGenerator idGenerator = new IDGenerator("t_cal_sortresult");

    /**
     * Field names copied by name from cal_costdomain into each sort-result entry and appended to
     * the query field list.
     */
    private String[] divideBasis;

    /**
     * Handled exactly like divideBasis, after it, both in the field list and in addSortEntry.
     */
    private String[] calDimension;
    // 按账簿重建时传入的账簿
    private Set<Long> acctIds = null;
    // 账簿所对应的核算组织
    private Set<Long> calOrgIds = null;

    /**
     * Reads all settings eagerly; getBatchSize runs a SQL query, so constructing the service
     * touches the database.
     */
    public AutoSortServic(){
        divideBasis = CommonSettingHelper.getDivideBasis();
        calDimension = CommonSettingHelper.getCalDimension();
        BATCH_SIZE = getBatchSize();
        expire_time = CalDbParamServiceHelper.getInteger(CalDbParamConstant.AUTOSORT_REDIS_EXPIRE_TIME);
        autosort_batchsize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.AUTOSORT_BATCHSIZE);

    }

    /**
     * 各单据操作，异步触发计算对象前后处理，避免出现长时间等待
     * @param costDomainGroupIds
     */
    public void sortByAsync(Set<Long> costDomainGroupIds) {
        // 新算法模式下，此处不再push
        if (isNewSortAlgorithmOnly()) {
            logger.info("AutoSortServic.sortByAsync: NEW algorithm mode, skip routine async sort. ids=" + costDomainGroupIds);
            return;
        }
        // Outside NEW mode the given ids, possibly null, are published to SORT_QUEUE inside a
        // database transaction.
        this.pushSortRequest(costDomainGroupIds);
    }

    /**
     * 按账簿异步触发排序，避免出现长时间等待
     * @param acctIds
     */
    public void sortByAsyncByAccountId(Set<Long> acctIds) {
        logger.info("按账簿重建成本域和排序结果->{}",acctIds);
        // 新算法模式下，此处不再push
        if (isNewSortAlgorithmOnly()) {
            logger.info("AutoSortServic.sortByAsyncByAccountId: NEW algorithm mode, skip routine async sort. acctIds=" + acctIds);
            return;
        }
        // With one enabled account or none, an account-scoped rebuild covers the same data as a
        // full rebuild, so a null id set is published instead of the account map.
        Set<Long> allEnableAcctIds = AccountingSysHelper.getAllEnableAcctIds();
        if (allEnableAcctIds.size() <= 1) {
            logger.info("按账簿重建排序结果且只有一个可用账簿，走全量排序->{}",acctIds);
            // 只有一个账簿则按账簿为其排序为全量排序
            sortByAsync(null);
            return;
        }

        logger.info("AutoSortServic-开始push队列-sortByAccountIdAsync");
        // The payload is a map keyed by "sortacctids", unlike pushSortRequest, which publishes the
        // bare id set.
        MessagePublisher pub = MQFactory.get().createSimplePublisher(FI_REGION, SORT_QUEUE);
        // TX.required joins the caller's transaction or opens one, so the message is published
        // within the same database transaction as the caller's work.
        try (TXHandle txHandle = TX.required()) {
            pub.publishInDbTranscation("cal", Collections.singletonMap("sortacctids",acctIds));
        } catch (Exception e) {
            logger.info("AutoSortServic-push队列-sortByAccountIdAsync出现异常："+e.getClass().getName());
            logger.error("AutoSortServic pushSortRequest", e);
            // Exceptions are logged and rethrown; the finally block closes the publisher whether
            // or not publishing succeeded.
            throw e;
        }finally {
            logger.info("AutoSortServic-结束push队列-sortByAccountIdAsync");
            pub.close();
        }

    }

    /**
     * 排序服务定时任务触发排序前后的计算对象处理
     * @param costDomainGroupIds
     */
    public void sort(Set<Long> costDomainGroupIds) {
        // Ids are cut into chunks of autosort_batchsize, each handled under its own lock; for
        // example, 700 ids with a chunk size of 300 give rounds of 300, 300 and 100.
        logger.info("AutoSortServic_sort_costDomainGroupIds.size:"+costDomainGroupIds);
        // 执行计算对象排序处理
        // 大数据情况进行分组
        Lists.partition(new ArrayList<>(costDomainGroupIds), autosort_batchsize).forEach(list ->{
            try (RedisBatchLock batchLock = new RedisBatchLock(REDIS_KEY,expire_time, REDIS_KEY)) {
                // 1.查询本次排序需要排序的计算对象
                Set<Long> affectSortListIds = getAffectSortListIds(new HashSet<>(list));
                DataSet reSortCostDms = getReSortCostDms(affectSortListIds);
                // Adds the requested groups themselves, since a new group may not belong to any
                // earlier sort list yet.
                reSortCostDms = reSortCostDms.union(getCurrSortCostDms(new HashSet<>(list)));
                // 执行排序并持久化排序结果
                doSort(reSortCostDms, Boolean.FALSE, batchLock);
            } catch (KDBizException kde) {
                logger.error("AutoSortServic.sort(java.util.Set<java.lang.Long>)", kde);
                throw kde;
            }
        });

    }

    /**
     * 排序服务定时任务触发排序前后的计算对象处理
     * @param
     */
    public void sort(){
        // Full sort: with no ids, getCurrSortCostDms reads every group row, or only the rows of
        // acctIds if setAcctIds was called earlier on this instance.
        try (RedisBatchLock batchLock = new RedisBatchLock(REDIS_KEY, expire_time, REDIS_KEY)) {
            DataSet reSortCostDms = getCurrSortCostDms(null);
            // 执行排序并持久化排序结果
            doSort(reSortCostDms, Boolean.TRUE, batchLock);
        } catch (KDBizException kde) {
            logger.error("AutoSortServic sort()", kde);
            throw kde;
        }
    }

    // 按账簿重建成本域和排序结果
    public void sortByAcctIds(Set<Long> acctIds) {
        // Must run before the queries, because getCurrSortCostDms and doSort both read acctIds and
        // calOrgIds to scope their filters and deletes.
        this.setAcctIds(acctIds);
        try (RedisBatchLock batchLock = new RedisBatchLock(REDIS_KEY, expire_time, REDIS_KEY)) {
            DataSet reSortCostDms = getCurrSortCostDms(null);
            // 执行排序并持久化排序结果
            doSort(reSortCostDms, Boolean.TRUE, batchLock);
        } catch (KDBizException kde) {
            logger.error("AutoSortServic sortByAcctIds()", kde);
            throw kde;
        }
    }

    /**
     * 获取本次排序，需要重新排序的单据以及受影响的计算对象涉及的排序编号
     * @param costDomainGroupIds
     * @return
     */
    private Set<Long> getAffectSortListIds(Set<Long> costDomainGroupIds){
        logger.info("getAffectSortListIds-begin");
        Long starTime = System.currentTimeMillis();
        Set<Long> affectSortListIds = new HashSet<>(16);
        // 1.查询本次排序需要排序的计算对象
        if(costDomainGroupIds == null || costDomainGroupIds.isEmpty()){
            // Null or empty input yields an empty set, and getReSortCostDms then runs with an
            // empty in-filter.
            return affectSortListIds;
        }
        // 2.根据计算对象源找到上次所在的排序编号
        QFilter filter = new QFilter("id", "in", costDomainGroupIds);
        DataSet costDmData = QueryServiceHelper.queryDataSet("kd.fi.cal.business.calculate.billgroup.AutoSortServic.getAffectSortListIds",
            "cal_costdomaingroup", "id,sdimension,tdimension", filter.toArray(), null);
        // 拼接参与排序的维度id
        Set<Long> dmKeys = new HashSet<>(16);
        // The seeded 1L also keeps the set non-empty when no group rows are found.
        dmKeys.add(1L);
        for(Row costDmInfo : costDmData){
            dmKeys.add(costDmInfo.getLong("sdimension"));
            dmKeys.add(costDmInfo.getLong("tdimension"));
        }
        QFilter tarFilter = new QFilter("entryentity.dimension", "in", dmKeys);
        DataSet tarSortData = QueryServiceHelper.queryDataSet("kd.fi.cal.business.calculate.billgroup.AutoSortServic.getAffectSortListIds",
            "cal_sortresult", "sortlistid", tarFilter.toArray(), null);
        // 3.需要找到本次排序计算对象的作为源或目标在之前出现过的排序编号，将其包括在本次排序里面
        for(Row tarSortInfo : tarSortData){
            affectSortListIds.add(tarSortInfo.getLong("sortlistid"));
        }
        logger.info("getAffectSortListIds-end");
        Long endTime = System.currentTimeMillis();
        logger.info("getAffectSortListIds-time:" + (endTime - starTime)/1000 + "s");
        return affectSortListIds;
    }
    /**
     * 通过受影响的排序编号查找需要受影响的计算对象数据
     * 返回本次排序涉及的全部计算对象
     * @param affectSortListIds
     * @return
     */
    private DataSet getReSortCostDms(Set<Long> affectSortListIds){
        Long starTime = System.currentTimeMillis();
        logger.info("getReSortCostDms-begin");
        // Selects the group rows whose sort field equals one of the affected sort list ids.
        QFilter filter = new QFilter("sort", "in", affectSortListIds);
        DataSet tarSortData = QueryServiceHelper.queryDataSet("kd.fi.cal.business.calculate.billgroup.AutoSortServic.getReSortCostDms",
            "cal_costdomaingroup", "id,sdimension,"
            + " tdimension,sdimensionkey, tdimensionkey,count,smaterial,tmaterial,issamematerial", filter.toArray(), null);
        logger.info("getReSortCostDms-end");
        Long endTime = System.currentTimeMillis();
        logger.info("getReSortCostDms-time:" + (endTime - starTime)/1000 + "s");
        return tarSortData;
    }

    private DataSet getCurrSortCostDms(Set<Long> costDomainGroupIds){
        logger.info("getCurrSortCostDms-begin");
        Long starTime = System.currentTimeMillis();
        QFilter filter = null;
        // Null or empty ids add no id condition; if the account filter is absent too, the query
        // runs without a filter and returns every group row.
        if(costDomainGroupIds != null && !costDomainGroupIds.isEmpty()){
            filter = new QFilter("id", "in", costDomainGroupIds);
        }
        if (this.isRebuildByAcctId()) {
            QFilter groupDomainAcctFilter = new QFilter("sdimension.costaccount", "in", acctIds);
            filter = filter == null ? groupDomainAcctFilter : filter.and(groupDomainAcctFilter);
        }
        // Selects the same columns as getReSortCostDms, so that sort(Set) can union the two data
        // sets.
        DataSet tarSortData = QueryServiceHelper.queryDataSet("kd.fi.cal.business.calculate.billgroup.AutoSortServic.getReSortCostDms",
            "cal_costdomaingroup", "id,sdimension,"
            + " tdimension,sdimensionkey,tdimensionkey,count,smaterial,tmaterial,issamematerial", filter == null? null : filter.toArray(), null);
        logger.info("getCurrSortCostDms-end");
        Long endTime = System.currentTimeMillis();
        logger.info("getCurrSortCostDms-time:" + (endTime - starTime)/1000 + "s");
        return tarSortData;
    }

    /**
     * 计算对象排序算法，按物料相同与不相同有所区别：
     *   1.不同物料为两类不同物料交汇点，需要先准备好所有拓补结构然后一次排序
     *   2.同物料可保证单据先出现先排序
     * 排序通过图的拓扑排序（GraphNodeManager.groupSort）处理
     */

    private void doSort(DataSet reSortCostDms, Boolean isAllSort, RedisBatchLock batchLock){
        logger.info("doSort-begin");
        // 新算法模式下，此处跳过排序
        if (isNewSortAlgorithmOnly()) {
            logger.info("doSort: NEW algorithm mode, skip sort here (sort runs only before lock in CalculateOut). isAllSort=" + isAllSort);
            return;
        }
        Long starTime = System.currentTimeMillis();
        // 定义排序结果变量
        Long maxId = 0L;
        // Captured before new results are saved; the clean-up at the end deletes by id <= this
        // value, so it targets rows that existed when the value was read, scoped to the accounts
        // and their organisations when rebuilding by account.
        if(isAllSort){
            // 获取旧排序编号的最大编号
            QFilter sortF = null;
            if (this.isRebuildByAcctId()) {
                sortF = new QFilter("headcalorg", "in", calOrgIds);
                sortF.and("costaccount", "in", acctIds);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("cal_sortresult", "max(id) as id", new QFilter[] {sortF});
            if(query != null && !query.isEmpty() && query.get(0) != null){
                maxId = query.get(0)
                    .getLong("id");
            }
        }
        // 1.查询涉及的不同物料计算对象，并将排序后的数据按物料分为两拨分别进行处理
        // 1.1涉及不同物料的单据进行排序
        DataSet sameMatDataCopy = reSortCostDms.copy().filter("issamematerial = false");
        Set<Long> diffMatIds = new HashSet<>(16);
        diffMatIds.add(1L);
        for (Row row : sameMatDataCopy) {
            diffMatIds.add(row.getLong("smaterial"));
            diffMatIds.add(row.getLong("tmaterial"));
        }
        // 1.2相同物料数据分别排序，排序后将所有结果放入结果集
        QFilter sameMatFilter = new QFilter("smaterial", "not in", diffMatIds);
        sameMatFilter.and("tmaterial", "not in", diffMatIds);
        DataSet sameMatData = reSortCostDms.filter(sameMatFilter.toString());
        // doSortByBatch counts material changes row by row, so the rows must arrive grouped by
        // smaterial.
        sameMatData = sameMatData.orderBy(new String[] {"smaterial", "id"});
        QFilter differentMatFilter = new QFilter("smaterial", "in", diffMatIds);
        differentMatFilter.or("tmaterial", "in", diffMatIds);
        DataSet differentMatData = reSortCostDms.filter(differentMatFilter.toString());
        // Every row touching a cross-material material goes into one graph, because the links
        // between materials would be broken if the rows were split into batches.
        differentMatData = differentMatData.orderBy(new String[] {"id"});

        // 全量排序时加排它锁
        if(isAllSort){
            // A full sort locks account ids when rebuilding by account and otherwise one global
            // key; partial sorts lock dimension keys later, in doSortDetail.
            Set<String> allSortDMKey = new HashSet<>(1);
            if (this.isRebuildByAcctId()) {
                for (Long acctId : acctIds) {
                    allSortDMKey.add(String.valueOf(acctId));
                }
            }else{
                allSortDMKey.add(ALL_DMKEY);
            }
            batchLock.setLockKeys(allSortDMKey);
            batchLock.lock();
            Map<Object, String> lockFailIdMsgMap = batchLock.getLockFailIdMsgMap();
            // 判断结果中是否存在标识
            if (!lockFailIdMsgMap.isEmpty()) {
                String erroMsg = ResManager.loadKDString("正在执行排序维度，同当前排序维度冲突，请稍后。", "AutoSortServic_1", "fi-cal-business", new Object[0]);
                ErrorCode errorCode = new ErrorCode("runingSort", erroMsg);
                throw new KDBizException(errorCode, new Object[0]);
            }
        }

        // 2.按算法模式执行排序
        SortAlgorithmMode algorithmMode = SortAlgorithmSwitch.getAlgorithmMode();
        logger.info("doSort: algorithm mode = " + algorithmMode);
        // COMPARE persists the results of this class's own sort first; a failure in the new
        // algorithm or in the comparison is only logged and does not undo those results.
        if (algorithmMode == SortAlgorithmMode.COMPARE) {
            // COMPARE模式：正常执行旧算法+持久化，同时额外执行新算法+对比
            logger.info("doSort: routing to COMPARE mode (running both algorithms)");
            // The same-material batches are written before the cross-material graph, and both
            // write through the same saveSort2DB/updateDmKey path.
            doSortByBatch(sameMatData, isAllSort, batchLock);
            doSortByNoBatch(differentMatData, isAllSort, batchLock);
            // 额外执行新算法并对比结果
            try {
                Map<String, Object> newResult = SortRouter.executeNewAlgorithmAndReturn(acctIds, null);
                SortResultComparator.compareAndReport(acctIds, newResult);
            } catch (Exception e) {
                logger.error("doSort: COMPARE mode - new algorithm execution or comparison failed", e);
            }
        } else {
            // 其他模式：仅走原始算法+持久化
            doSortByBatch(sameMatData, isAllSort, batchLock);
            doSortByNoBatch(differentMatData, isAllSort, batchLock);
        }
        // 3.全量排序时删除本次排序前已存在的旧排序结果
        if (isAllSort) {
            // The old-result delete runs in its own new transaction, separate from the per-batch
            // save transactions.
            try (TXHandle tx = TX.requiresNew()) {
                QFilter filter2 = new QFilter("id", "<=", maxId);
                if (this.isRebuildByAcctId()) {
                    filter2.and("headcalorg", "in", calOrgIds);
                    filter2.and("costaccount", "in", acctIds);
                }
                DeleteServiceHelper.delete("cal_sortresult", new QFilter[] {filter2});
            }
        }
        logger.info("doSort-end");
        Long endTime = System.currentTimeMillis();
        logger.info("doSort-time:" + (endTime - starTime)/1000 + "s");

    }

    /**
     * 该算法适用于相同物料，已经排好顺序，单据先出现的单据会先被分析处理，因此适合使用分批处理
     * @param reSortCostDms
     * @return
     */
    private void doSortByBatch(DataSet reSortCostDms, Boolean isAllSort, RedisBatchLock batchLock){
        logger.info("doSortByBatch-begin");
        Long starTime = System.currentTimeMillis();
        // 本次排序的所有维度对象源/目标集合
        Set<String> sortDimensionKeys = new HashSet<>(16);
        Set<Long> sortDimensionIds = new HashSet<>(16);
        // 本次排序的结点对象集合
        GraphNodeManager<String> outManager = new GraphNodeManager<>();
        // 当前批次的物料个数
        int sortSize = 0;
        // 上一个物料id
        Long lastMatId = 0L;
        // 每批次按物料处理个数
        int sorMatSize = getBatchSize();
        for(Row costDmInfo : reSortCostDms){
            // lastMatId starts at 0, so the first row counts as a material change; a flush happens
            // when the next material would exceed the cap, for example with cap 2 and materials
            // 5,5,7,9, the graph for 5 and 7 is sorted when 9 arrives and 9 starts a new batch
            // counted as 1.
            if(lastMatId.compareTo(costDmInfo.getLong("smaterial")) != 0 ){
                sortSize ++;
                lastMatId = costDmInfo.getLong("smaterial");
                if (sortSize > sorMatSize) {
                    // The dimension sets are cleared inside doSortDetail, which is why they can be
                    // reused for the next batch without being recreated.
                    doSortDetail(outManager, sortDimensionIds, sortDimensionKeys, isAllSort, batchLock);
                    outManager = new GraphNodeManager<>();
                    sortSize = 1;
                }
            }
            // count大于0时才加入有向图
            if (costDmInfo.getLong("count") > 0) {
                outManager.addVector(costDmInfo.getString("sdimension"), costDmInfo.getString("tdimension"));
            }
            sortDimensionKeys.add(costDmInfo.getString("sdimensionkey"));
            sortDimensionKeys.add(costDmInfo.getString("tdimensionkey"));
            sortDimensionIds.add(costDmInfo.getLong("sdimension"));
            sortDimensionIds.add(costDmInfo.getLong("tdimension"));
        }
        // An empty data set leaves sortSize at 0, so no final sort is run.
        if (sortSize > 0) {
            doSortDetail(outManager, sortDimensionIds, sortDimensionKeys, isAllSort, batchLock);
        }
        logger.info("doSortByBatch-end");
        Long endTime = System.currentTimeMillis();
        logger.info("doSortByBatch-time:" + (endTime - starTime)/1000 + "s");
    }

    /**
     * 该算法用于涉及不同物料的计算对象，不分批，一次性排序
     * @param reSortCostDms
     * @return
     */
    private void doSortByNoBatch(DataSet reSortCostDms, Boolean isAllSort, RedisBatchLock batchLock){
        // 本次排序的所有维度对象源/目标集合
        Set<String> sortDimensionKeys = new HashSet<>(16);
        Set<Long> sortDimensionIds = new HashSet<>(16);
        // 本次排序的结点对象集合
        GraphNodeManager<String> outManager = new GraphNodeManager<>();
        for(Row costDmInfo : reSortCostDms){
            String sdimension = costDmInfo.getString("sdimension");
            String tdimension = costDmInfo.getString("tdimension");
            // count大于0且源与目标不同时才加入有向图
            if (costDmInfo.getLong("count") > 0 && !sdimension.equals(tdimension)) {
                outManager.addVector(sdimension, tdimension);
            }
            sortDimensionKeys.add(costDmInfo.getString("sdimensionkey"));
            sortDimensionKeys.add(costDmInfo.getString("tdimensionkey"));
            sortDimensionIds.add(costDmInfo.getLong("sdimension"));
            sortDimensionIds.add(costDmInfo.getLong("tdimension"));
        }
        // Called even when no rows were read; doSortDetail returns early on an empty dimension
        // set.
        doSortDetail(outManager, sortDimensionIds, sortDimensionKeys, isAllSort, batchLock);
    }

    private void doSortDetail(GraphNodeManager<String> outManager, Set<Long> sortDimensionIds, Set<String> sortDimensionKeys, Boolean isAllSort, RedisBatchLock batchLock){
        // Nothing to lock, sort or delete without dimensions.
        if(sortDimensionIds == null || sortDimensionIds.isEmpty()){
            return;
        }
        logger.info("doSortDetail-begin");
        Long starTime = System.currentTimeMillis();
        // Partial sorts lock the dimension keys of this batch on the shared lock object; a full
        // sort already holds its lock from doSort.
        if(!isAllSort){
            batchLock.setLockKeys(sortDimensionKeys);
            batchLock.lock();
            Map<Object, String> lockFailIdMsgMap = batchLock.getLockFailIdMsgMap();
            // 判断结果中是否存在标识
            if (!lockFailIdMsgMap.isEmpty()) {
                String erroMsg = ResManager.loadKDString("正在执行排序维度，同当前排序维度冲突，请稍后。", "AutoSortServic_1", "fi-cal-business", new Object[0]);
                ErrorCode errorCode = new ErrorCode("runingSort", erroMsg);
                throw new KDBizException(errorCode, new Object[0]);
            }
        }
        // 图排序操作
        Map<Integer, List<String>> sortResultMap = outManager.groupSort();
        // 保存排序结果
        Map<String, Long> dmKeyAndSortListId = this.saveSort2DB(sortResultMap, isAllSort, sortDimensionIds);
        // 根据排序关系更新排序编号
        this.updateDmKey(dmKeyAndSortListId);
        // Clears the caller's sets, so doSortByBatch can keep filling the same objects for its
        // next batch.
        sortDimensionIds.clear();
        sortDimensionKeys.clear();
        logger.info("doSortDetail-end");
        Long endTime = System.currentTimeMillis();
        logger.info("doSortDetail-time:" + (endTime - starTime)/1000 + "s");
    }

    /**
     * 计算排序结果，并保存排序关系表
     * 返回维度key与排序编号的对应关系
     * @param sortResultMap
     */
    private Map<String, Long> saveSort2DB(Map<Integer, List<String>> sortResultMap, Boolean isAllSort, Set<Long> sortDimensionIds){
        Map<String, Long> dmKeyAndSortListId = new HashMap<>(16);
        // 没有排序结果时，删除参与排序维度的旧排序结果
        if(sortResultMap == null || sortResultMap.isEmpty()){
            this.deleteSortResult(sortDimensionIds, "entryentity.dimension");
            return dmKeyAndSortListId;
        }

        Set<Long> sortKeys = new HashSet<>(16);
        for (Map.Entry<Integer, List<String>> sortList : sortResultMap.entrySet()) {
            for (String sortKey : sortList.getValue()) {

                // The node strings are parsed as Long ids of cal_costdomain rows.
                sortKeys.add(Long.valueOf(sortKey));
            }
        }
        // 维度id与计算对象明细的对应关系
        Map<String, Map<String, Object>> costDmInfoMap = this.getCostDmInfoMap(sortKeys);
        // 申请对应sortlistid ids
        long[] sortListIds = DBServiceHelper.genLongIds("cal_sortresult", sortResultMap.size());
        int index = 0;
        // 要保存到数据库中的排序结果集
        Set<DynamicObject> saveSorts = new HashSet<>(16);
        for (Map.Entry<Integer, List<String>> sortList : sortResultMap.entrySet()) {
            List<DynamicObject> sortInfoList = new ArrayList<>(4);
            // 标记上一次单据的头部组合字段 账簿@核算组织@核算范围@物料@存货类型@期间
            String lastHeadKey = null;
            // 标记上一次单据头部数据
            DynamicObject lastSortInfo = null;
            // 当前分组号
            Long groupno = idGenerator.getId();
            // 当前分组分录号
            int groupseq = 1;
            // 当前分组的排序编号
            Long sortId = sortListIds[index++];
            Map<Long, Set<String>> sortIdToKeys = new HashMap<>(16);
            // Consecutive nodes sharing a head key share one cal_sortresult record; for example,
            // heads h1,h1,h2,h1 give three records with groupseq 1, 2 and 3 holding 2, 1 and 1
            // entries.
            for (String sortKey : sortList.getValue()) {
                Map<String, Object> currCostDmInfo = costDmInfoMap.get(sortKey);
                // 获取头部维度组合key，主体-组织-范围-物料-存货类型-期间
                String headKey = this.getSortInfoKey(currCostDmInfo);
                if (lastHeadKey != null && lastHeadKey.equals(headKey)) {
                    // 头部相同时，为上次的sortInfo添加分录
                    this.addSortEntry(lastSortInfo, currCostDmInfo, dmKeyAndSortListId);
                } else {
                    // 头部不同时，新建sortInfo并赋值
                    DynamicObject sortInfo = BusinessDataServiceHelper.newDynamicObject("cal_sortresult");
                    sortInfoList.add(sortInfo);
                    lastSortInfo = sortInfo;
                    lastHeadKey = headKey;
                    // 填写sortinfo抬头数据（分组号+排序编号+分组内顺序）
                    sortInfo.set("groupno", groupno);
                    sortInfo.set("groupseq", groupseq++);
                    sortInfo.set("headcalorg_id", currCostDmInfo.get("calorg"));
                    sortInfo.set("costaccount_id", currCostDmInfo.get("costaccount"));
                    sortInfo.set("calrange_id", currCostDmInfo.get("calrange"));
                    sortInfo.set("material_id", currCostDmInfo.get("material"));
                    sortInfo.set("period_id", currCostDmInfo.get("period"));
                    sortInfo.set("accounttype", currCostDmInfo.get("accounttype"));
                    sortInfo.set("sortlistid", sortId);
                    sortInfo.set("isloop", '0');
                    // 添加分录
                    this.addSortEntry(sortInfo, currCostDmInfo, dmKeyAndSortListId);
                }
                // Within this loop the map holds only the current sortId, and it collects the
                // distinct head keys of the group.
                if (sortIdToKeys.containsKey(sortId)) {
                    sortIdToKeys.get(sortId)
                        .add(headKey);
                } else {
                    Set<String> headKeys = new HashSet<>();
                    headKeys.add(headKey);
                    sortIdToKeys.put(sortId, headKeys);
                }
            }
            // headKey个数等于1，说明只在这个大组里出现过一次，说明只出现该维度对象单据，此时可以保存为组序号-1
            for (DynamicObject sortInfo : sortInfoList) {
                if (sortIdToKeys.get(sortInfo.getLong("sortlistid"))
                    .size() == 1) {
                    sortInfo.set("groupno", -1);
                    sortInfo.set("groupseq", DEFUALT_GROUP_SEQ);
                }
            }
            saveSorts.addAll(sortInfoList);
        }

        // 在新事务中先删除旧排序结果，再分批保存
        if (saveSorts.size() > 0) {
            // Delete and save share one new transaction; any throwable marks it for rollback and
            // is rethrown, so old results survive a failed save.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 先删除已存在的排序编码分录（更新时先删除后新增）
                    this.deleteOldSortResult(saveSorts, isAllSort, sortDimensionIds);
                    // Saves in chunks of BATCH_SIZE records.
                    Lists.partition(Arrays.asList(saveSorts.toArray(new DynamicObject[0])), BATCH_SIZE).forEach(list -> {
                        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                    });
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
            saveSorts.clear();
        } else {
            // 本次没有排序结果时，删除参与排序维度的旧排序结果
            if(!sortDimensionIds.isEmpty()){
                this.deleteSortResult(sortDimensionIds, "entryentity.dimension");
            }
        }
        return dmKeyAndSortListId;
    }

    private void deleteOldSortResult(Set<DynamicObject> saveSorts, Boolean isAllSort, Set<Long> sortDimensionIds){
        // The dimensions of all new entries are merged with every involved dimension, so the
        // delete also covers dimensions that no longer appear in any result.
        Set<Long> delDimIds = new HashSet<>(16);
        for(DynamicObject saveSort : saveSorts){
            DynamicObjectCollection entryDycs = saveSort.getDynamicObjectCollection("entryentity");
            for(DynamicObject entryDyc : entryDycs){
                Long dimId = entryDyc.getLong("dimension");
                delDimIds.add(dimId);
            }
        }
        delDimIds.addAll(sortDimensionIds);
        // The set passed here is a local copy, so the caller's sortDimensionIds is not cleared by
        // this call.
        this.deleteSortResult(delDimIds, "entryentity.dimension");
    }
    /**
     * 通过计算对象源主键查询计算对象明细
     * @param sortKeys
     * @return
     */
    private Map<String, Map<String, Object>> getCostDmInfoMap(Set<Long> sortKeys) {
        Map<String, Map<String, Object>> costDmInfoMap = new HashMap<>(16);
        QFilter srcFilter = new QFilter("id", "in", sortKeys);
        DataSet costDmData =
            QueryServiceHelper.queryDataSet("kd.fi.cal.business.calculate.billgroup.AutoSortServic.saveSort2DB", "cal_costdomain",
                getCostDmFieldsStr(), srcFilter.toArray(), null);

        // Only the first row per id is kept; the keys are the id strings, matching the graph's
        // node strings.
        for(Row row : costDmData){
            if (!costDmInfoMap.containsKey(row.getString("id"))) {
                Map<String, Object> costDomainGroupInfo = new HashMap<>(16);
                // getCostDmFields rebuilds the field list on every call, once per row here.
                for(String field : getCostDmFields()){
                    costDomainGroupInfo.put(field, row.get(field));
                }
                costDmInfoMap.put(row.getString("id"), costDomainGroupInfo);
            }
        }
        return costDmInfoMap;
    }

    /**
     * 计算头部组合字段：主体-组织-范围-物料-存货类型-期间
     * @param currCostDmInfo
     * @return
     */
    private String getSortInfoKey(Map<String, Object> currCostDmInfo){
        // Order is account, calorg, range, material, account type, period, joined with '@'; for
        // example, 101@202@303@404@1@505, and a missing value appears as "null".
        StringBuilder sortInfoKey = new StringBuilder();
        sortInfoKey.append(currCostDmInfo.get("costaccount")).append("@");
        sortInfoKey.append(currCostDmInfo.get("calorg")).append("@");
        sortInfoKey.append(currCostDmInfo.get("calrange")).append("@");
        sortInfoKey.append(currCostDmInfo.get("material")).append("@");
        sortInfoKey.append(currCostDmInfo.get("accounttype")).append("@");
        sortInfoKey.append(currCostDmInfo.get("period"));
        return sortInfoKey.toString();
    }
    /**
     * 往排序结果中添加分录信息
     * @param sortInfo 排序结果对象
     * @param currCostDmInfo    计算对象明细
     */
    private void addSortEntry(DynamicObject sortInfo, Map<String, Object> currCostDmInfo,
        Map<String, Long> dmKeyAndSortListId){
        DynamicObjectCollection entrys = sortInfo.getDynamicObjectCollection("entryentity");
        // 从1开始记录
        int seq = entrys.size() + 1;
        DynamicObject entry = entrys.addNew();
        int index;
        for(index = 0; index < divideBasis.length; index++){
            String dmField = divideBasis[index];
            entry.set(dmField, currCostDmInfo.get(dmField));
        }
        for(index = 0; index < calDimension.length; index++){
            String dmField = calDimension[index];
            entry.set(dmField, currCostDmInfo.get(dmField));
        }
        // The fixed fields are copied after the configured ones; two of them change name, from
        // dividebasisval and caldimensionval to the entry's *value fields.
        entry.set("dividebasis", currCostDmInfo.get("dividebasis"));
        entry.set("caldimension", currCostDmInfo.get("caldimension"));
        entry.set("dividebasisvalue", currCostDmInfo.get("dividebasisval"));
        entry.set("caldimensionvalue", currCostDmInfo.get("caldimensionval"));
        entry.set("dimension", currCostDmInfo.get("id"));
        entry.set("seq", seq);
        // 添加已经处理过的维度Key，并记录其所在的排序编号id，后面更新计算对象源/目标排序号使用
        if (!dmKeyAndSortListId.containsKey(currCostDmInfo.get("dimensionkey"))) {
            dmKeyAndSortListId.put(currCostDmInfo.get("dimensionkey")
                .toString(), sortInfo.getLong("sortlistid"));
        }
    }

    /**
     * 更新计算对象排序编号
     * @param dmKeyAndSortListId
     */
    private void updateDmKey(Map<String, Long> dmKeyAndSortListId){
        List<Object[]> updateParams = new ArrayList<>(16);
        for(Map.Entry<String, Long> dmKeyAndSortIdInfo : dmKeyAndSortListId.entrySet()){
            // The parameter order matches the SQL: the sort id goes to FSORTID and the key to the
            // WHERE clause.
            updateParams.add(new Object[] {dmKeyAndSortIdInfo.getValue(), dmKeyAndSortIdInfo.getKey()});
        }
        if (updateParams.size() > 0) {
            Lists.partition(updateParams, BATCH_SIZE).forEach(list -> {
                // Lists.partition returns views, so this sorts each chunk of updateParams in place
                // by ascending dimension key before both updates run.
                list.sort(new Comparator<Object[]>() {
                    @Override
                    public int compare(Object[] row1, Object[] row2) {
                        return ((String)row1[1]).compareTo((String)row2[1]);
                    }
                });
                // The source-key update and the target-key update run as two separate batches on
                // the calculation database route.
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), UPDATE_SQL_BY_SRCKEY, list);
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), UPDATE_SQL_BY_TARKEY, list);
            });
        }
    }

    /**
     * 删除计算对象在排序维度的所有排序结果
     * @param sortDimensionIds
     */
    private void deleteSortResult(Set<Long> sortDimensionIds, String conditionField){
        // 分批进行删除
        Set<Long> tempSortDmIds = new HashSet<>(16);
        for(Long dmId : sortDimensionIds){
            tempSortDmIds.add(dmId);
            // A chunk is deleted once it passes BATCH_SIZE ids, i.e. at BATCH_SIZE + 1 ids.
            if (tempSortDmIds.size() > BATCH_SIZE) {
                QFilter filter = new QFilter(conditionField, "in", tempSortDmIds);
                DeleteServiceHelper.delete("cal_sortresult", filter.toArray());
                tempSortDmIds.clear();
            }
        }
        if(!tempSortDmIds.isEmpty()){
            QFilter filter = new QFilter(conditionField, "in", sortDimensionIds);
            DeleteServiceHelper.delete("cal_sortresult", filter.toArray());
            // Empties the caller's set, which matters for callers that reuse it, such as
            // saveSort2DB via doSortDetail.
            sortDimensionIds.clear();
        }


    }

    /**
    * 固定字段+拆分依据字段+核算维度字段
    */
    private String getCostDmFieldsStr(){
        // For example, the 12 fixed fields plus 2 divide-basis and 1 calculation-dimension field
        // give 15 comma-separated names; the trailing comma is removed below.
        StringBuilder costDmFieldsStr = new StringBuilder();
        int index = 0;
        for(index = 0; index < CONSTANT_DMS.length; index++){
            costDmFieldsStr.append(CONSTANT_DMS[index]).append(",");
        }
        for(index = 0; index < divideBasis.length; index++){
            costDmFieldsStr.append(divideBasis[index]).append(",");
        }
        for(index = 0; index < calDimension.length; index++){
            costDmFieldsStr.append(calDimension[index]).append(",");
        }
        // 去掉末尾逗号
        if(costDmFieldsStr.toString().endsWith(",")){
            return costDmFieldsStr.substring(0, costDmFieldsStr.length() - 1);
        }else{
            return costDmFieldsStr.toString();
        }
    }


    private String[] getCostDmFields(){
        return this.getCostDmFieldsStr().split(",");
    }


    /**
     * 在数据库事务中推送排序请求到队列
     * @param costDomainGroupIds
     */
    private void pushSortRequest(Set<Long> costDomainGroupIds){
        logger.info("AutoSortServic-开始push队列");
        // Publishes the set as given, including null; exceptions are logged and rethrown, and the
        // publisher is always closed.
        MessagePublisher pub = MQFactory.get().createSimplePublisher(FI_REGION, SORT_QUEUE);
        try (TXHandle txHandle = TX.required()) {
            pub.publishInDbTranscation("cal", costDomainGroupIds);
        } catch (Exception e) {
            logger.info("AutoSortServic-push队列出现异常："+e.getClass().getName());
            logger.error("AutoSortServic pushSortRequest", e);
            throw e;
        }finally {
            logger.info("AutoSortServic-结束push队列");
            pub.close();
        }
    }

    /**
     * 从参数表读取每批排序的物料数量，默认5000
     * @return
     */
    private int getBatchSize(){

        // 通过参数配置表设置单次排序的物料数量
        DBRoute dbRoute = new DBRoute("scm");
        // Used unless the parameter row exists; a non-numeric FVALUE makes Integer.parseInt throw
        // NumberFormatException.
        int defaultSize = 5000;
        String strSql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FID = 987514040806803560 AND FKEY = 'sortMatSize'";
        // Only the first row returned is read; the data set is closed in the finally block.
        DataSet batSizeData = DB.queryDataSet("kd.fi.calx.mservice.DiffAllocServiceImpl.getBatchSize", dbRoute, strSql);
        try {
            Iterator<Row> it = batSizeData.iterator();
            if (batSizeData != null && it.hasNext()) {
                defaultSize = Integer.parseInt(it.next()
                    .get("FVALUE")
                    .toString());
            }
        } finally {
            batSizeData.close();
        }

        return defaultSize;
    }

    /**
     * 按账簿重建排序的参数赋值
     * @param acctIds 账簿
     */
    public void setAcctIds(Set<Long> acctIds) {
        // The parameter is replaced by the key set of the association map, so the accounts
        // actually used may differ from those passed in.
        Map<Long, String> associationCostAccountNameMap = AccountingSysHelper.getAssociationCostAccountNameMap(acctIds);
        acctIds = associationCostAccountNameMap.keySet();
        this.acctIds = acctIds;
        QFilter acctIdsF = new QFilter("id", "in", acctIds);
        // Collects the calculation organisation of each account; doSort uses these to scope the
        // max-id lookup and the old-result delete.
        DataSet acctDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "calorg", acctIdsF.toArray(), null);
        calOrgIds = new HashSet<>(16);
        for(Row row : acctDs){
            calOrgIds.add(row.getLong("calorg"));
        }
    }

    /**
     * 判断当前是否为按账簿重建排序
     * @return
     */
    private boolean isRebuildByAcctId() {
        // Nothing in this class resets acctIds, so once setAcctIds has run, every later sort on
        // this instance is account-scoped.
        return acctIds != null;
    }

    /**
     * 判断当前是否为仅使用新算法模式
     * NEW模式：sortByAsync/sortByAsyncByAccountId/doSort 不执行原有排序
     * @return true 仅新算法模式
     */
    private boolean isNewSortAlgorithmOnly() {
        // The mode is re-read on every call, so it can differ between the enqueue methods and
        // doSort.
        return SortAlgorithmSwitch.getAlgorithmMode() == SortAlgorithmMode.NEW;
    }

}
