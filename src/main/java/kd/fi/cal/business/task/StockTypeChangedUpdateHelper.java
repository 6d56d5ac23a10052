/*
 * Builds and dispatches background jobs that refresh costing data after a stock type change.
 * construactTaskParams first runs initParam, which reads enabled cost accounts and their periods
 * and turns them into parameter maps, one per job. It then caches material costing info as split
 * datasets whose cache ids go into the "cal" app cache under keys built from pageOpTime, and
 * finally labels each map with a batch string. dispatchBatchTask sends one scheduled job per map,
 * building the maps first when no batch string exists yet. paramsList, batchstrs and
 * enableCalorgIds are only appended to, so building twice on one instance adds the same entries
 * again.
 */
package kd.fi.cal.business.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;

public class StockTypeChangedUpdateHelper {

    /**
     * Holds the cache ids of the material datasets, keyed by pageOpTime plus MATCALINFO, with an
     * org id appended for private-material subsets.
     */
    private IAppCache CACHE = AppCache.get("cal");
    public final static String MATCALINFO = "#matcalinfo#";

    /**
     * Prefixes every cache key written here and is copied into each job's params, so the jobs of
     * one operation share the same cache keys.
     */
    private String pageOpTime;

    /**
     * Null means the cost account query gets no org filter, so every org with an enabled cost
     * account is used.
     */
    private Set<Object> calorgIds = null;
    /**
     * initParam adds one entry per returned row, so an org can appear more than once; the org set
     * built from it in cacheAllMaterialCalInfo removes the duplicates.
     */
    private List<Long> enableCalorgIds = new ArrayList(4);
    /**
     * Null or empty means material info is cached for all materials. The same Set instance is also
     * put into every parameter map.
     */
    private Set<Object> materialIds = null;
    private Set<Object> entityIds = null;
    /**
     * Selects addTaskContainsPre for every cost account, unless currentAndAfter is set.
     */
    private boolean containspre = false;
    /**
     * Used only by addTaskNotContainsPre, where it adds an opening map for the enable period and
     * maps for the periods before the current one.
     */
    private boolean containsinit = false;
    //true：包括当前期间和以后期间;false:包括起用期间和以后期间
    private boolean currentAndAfter = false;

    /**
     * One map per job, appended by addParams and tagged with BATCHSTR in construactTaskParams.
     */
    private List<Map<String, Object>> paramsList = new ArrayList(4);
    /**
     * Kept in the same order as paramsList; dispatchBatchTask also checks whether it is empty to
     * decide if params still need building.
     */
    private List<String> batchstrs = new ArrayList(4);


    public StockTypeChangedUpdateHelper(final Set<Object> calorgIds, final Set<Object> materialIds, final Set<Object> entityIds, final boolean containspre, final boolean containsinit, final boolean currentAndAfter, String pageOpTime) {
        this.calorgIds = calorgIds;
        this.materialIds = materialIds;
        this.entityIds = entityIds;
        this.containspre = containspre;
        this.containsinit = containsinit;
        this.currentAndAfter = currentAndAfter;
        this.pageOpTime = pageOpTime;
    }

    /**
     * initParam must run first because caching reads enableCalorgIds; when no enabled cost account
     * is found, nothing is cached and no batch string is made.
     */
    public void construactTaskParams() {
        initParam();
        if (enableCalorgIds == null || enableCalorgIds.isEmpty()) {
            return;
        }
        cacheAllMaterialCalInfo();
        int size = paramsList.size();
        int i = 0;
        // Dates travel in the maps as epoch-millisecond strings and are turned back into dates
        // here only for the label.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (Map<String, Object> map : paramsList) {
            i++;
            Set<Object> materialIds = (Set<Object>) map.get("materialIds");
            String begindate = (String) map.get("begindate");
            String enddate = (String) map.get("enddate");
            // Example: the third of five maps, for cost account A01 in period 202403 with no
            // material filter, gives
            // "[CostAccountNumber:A01]-[3/5]-[PeriodNumber:202403]-[begin~end]-[MaterialSize:0]";
            // a null date or period prints as "null".
            String batchStr = String.format("[%s]-[%s/%s]-[%s]-[%s~%s]-[%s]",
                    "CostAccountNumber:" + map.get("costAccountNum"),
                    i,
                    size,
                    "PeriodNumber:" + map.get("periodEq"),
                    begindate == null ? null : sdf.format(Long.parseLong(begindate)),
                    enddate == null ? null : sdf.format(Long.parseLong(enddate)),
                    "MaterialSize:" + (materialIds == null ? 0 : materialIds.size()));
            batchstrs.add(batchStr);
            map.put("BATCHSTR", batchStr);
        }

    }

    /**
     * Queries bd_materialcalinfo rows with status C through one input for global materials
     * (ctrlstrategy 5) plus one input per org for that org's private materials (ctrlstrategy 7).
     * Each input is limited to materialIds when that set has entries.
     */
    private void cacheAllMaterialCalInfo() {

        List<String> splitFilters = new ArrayList(4);
        List<Input> inputs = new ArrayList(4);

        //#region 通用过滤
        QFilter filter = new QFilter("status", "=", "C");
        QFilter materialFilter = new QFilter("masterid", "in", materialIds);
        //#endregion

        //#region 全局物料
        QFilter publicFilter = new QFilter("ctrlstrategy", "=", "5");
        // splitFilters must keep the order of the inputs: index 0 is the global subset and index
        // k+1 is the org at allorgIdArr[k], which the caching loop relies on.
        splitFilters.add(publicFilter.toString());
        if (materialIds != null && !materialIds.isEmpty()) {
            Input input = new OrmInput(this.getClass().getName(), "bd_materialcalinfo", "createorg,masterid,ctrlstrategy,group", new QFilter[]{filter, publicFilter, materialFilter});
            inputs.add(input);
        } else {
            Input input = new OrmInput(this.getClass().getName(), "bd_materialcalinfo", "createorg,masterid,ctrlstrategy,group", new QFilter[]{filter, publicFilter});
            inputs.add(input);
        }

        //#endregion

        //#region 私有物料
        //1.获取核算范围
        Set<Long> allorgIds = new HashSet(4);
        // The org scope is the enabled costing orgs, the owners AccountingSysHelper returns for
        // them and the storage org units from OrgHelper; a set, so an org reached several ways is
        // queried once.
        allorgIds.addAll(enableCalorgIds);

        Map<Long, Set<Long>> ownersByCalorgIds = AccountingSysHelper.getOwnersByCalorgIds(new HashSet(enableCalorgIds));
        for (Set<Long> value : ownersByCalorgIds.values()) {
            allorgIds.addAll(value);
        }
        for (Long enableCalorgId : enableCalorgIds) {
            allorgIds.addAll(OrgHelper.getStorageOrgUnitByCalOrg(enableCalorgId));
        }

        // Turned into an array once, so building the filters and mapping split results back to
        // orgs use the same order.
        Long[] allorgIdArr = allorgIds.toArray(new Long[0]);
        for (Object calorgId : allorgIdArr) {
            QFilter privateFilter = new QFilter("ctrlstrategy", "=", "7");
            privateFilter.and("createorg", "=", calorgId);
            splitFilters.add(privateFilter.toString());
            if (materialIds != null && !materialIds.isEmpty()) {
                Input input = new OrmInput(this.getClass().getName(), "bd_materialcalinfo", "createorg,masterid,ctrlstrategy,group", new QFilter[]{filter, privateFilter, materialFilter});
                inputs.add(input);
            } else {
                Input input = new OrmInput(this.getClass().getName(), "bd_materialcalinfo", "createorg,masterid,ctrlstrategy,group", new QFilter[]{filter, privateFilter});
                inputs.add(input);
            }
        }

        //#endregion
        DataSet allDataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0]));
        // The loop below treats result i as the subset for filter string i.
        DataSet[] dataSets = allDataSet.splitByFilter(splitFilters.toArray(new String[0]), false);

        CacheHint cacheHint = new CacheHint();
        // Cache lifetime in seconds, read from a costing database parameter.
        cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.STOCKTYPE_CACHE_TIMEOUT).intValue(), TimeUnit.SECONDS);

        for (int i = 0; i < dataSets.length; i++) {
            DataSet dataSet = dataSets[i];
            CachedDataSet cache = dataSet.cache(cacheHint);
            String cacheId = cache.getCacheId();
            // Example: with allorgIdArr [10, 20], dataset 0 is stored under pageOpTime +
            // "#matcalinfo#" and dataset 2 under pageOpTime + "#matcalinfo#20".
            if (i == 0) {
                CACHE.put(pageOpTime + MATCALINFO, cacheId);
            } else {
                Object orgId = allorgIdArr[i - 1];
                CACHE.put(pageOpTime + MATCALINFO + orgId, cacheId);
            }

        }

    }

    /**
     * Reads every enabled cost account and records its org, number, period type, current period
     * and start period. It widens the date range from those rows, loads the matching periods and
     * lets one of the three addTask methods build that account's maps.
     */
    private void initParam() {
        // 查询出所有的 核算范围
        //已使用成本账簿
        QFilter capFilter = new QFilter("entry.costaccount.enable", "=", "1");
        // Without calorgIds every org with an enabled cost account is read.
        if (calorgIds != null) {
            capFilter.and("org", "in", calorgIds);
        }

        Set<Long> allPeriodTypeIds = new HashSet<>(4);
        Map<Long, Long> costAccount2PeriodTypeMap = new HashMap<>(4);
        Map<Long, Long> costAccount2OrgMap = new HashMap<>(4);
        Map<Long, String> costAccount2NumMap = new HashMap<>(4);
        Map<Long, Long> costAccount2CurPeriodMap = new HashMap<>(4);
        Map<Long, Long> costAccount2EnablePeriodMap = new HashMap<>(4);

        // minDate becomes the earliest start-period begin date. maxDate starts at now and only
        // moves later when a current period ends after now, so periods up to the later of the two
        // are loaded.
        Date minDate = null;
        Date maxDate = TimeServiceHelper.now();
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_sysctrlentity",
                "org,entry.costaccount,entry.costaccount.number,entry.calpolicy.periodtype,"
                        + "entry.startperiod.periodyear,entry.startperiod.periodnumber,"
                        + "entry.currentperiod.periodyear,entry.currentperiod.periodnumber,"
                        + "entry.startperiod,entry.currentperiod,"
                        + "entry.startperiod.begindate,"
                        + "entry.currentperiod.enddate,"
                        + "entry.isenabled",
                capFilter.toArray(), null)) {
            for (Row row : ds) {

                Long calorgId = row.getLong("org");
                Long costaccoutId = row.getLong("entry.costaccount");
                String costAccountNum = row.getString("entry.costaccount.number");
                Long periodtypeId = row.getLong("entry.calpolicy.periodtype");
                Long startperiod = row.getLong("entry.startperiod");
                Long currentperiod = row.getLong("entry.currentperiod");
                Date startBookdate = row.getDate("entry.startperiod.begindate");
                Date endBookdate = row.getDate("entry.currentperiod.enddate");

                if (startBookdate != null && (minDate == null || startBookdate.before(minDate))) {
                    minDate = startBookdate;
                }
                if (endBookdate != null && endBookdate.after(maxDate)) {
                    maxDate = endBookdate;
                }
                allPeriodTypeIds.add(periodtypeId);

                enableCalorgIds.add(calorgId);
                costAccount2OrgMap.put(costaccoutId, calorgId);
                costAccount2NumMap.put(costaccoutId, costAccountNum);
                costAccount2PeriodTypeMap.put(costaccoutId, periodtypeId);
                costAccount2CurPeriodMap.put(costaccoutId, currentperiod);
                costAccount2EnablePeriodMap.put(costaccoutId, startperiod);
            }
        }

        //#region 获取期间数据
        Map<Long, List<DynamicObject>> periodtype2PeriodMap = getPeriodData(minDate, maxDate, allPeriodTypeIds);
        //3.获取期间对应的任务
        for (Map.Entry<Long, String> entry : costAccount2NumMap.entrySet()) {
            Long costAccountId = entry.getKey();
            String costAccountNum = entry.getValue();
            Long periodType = costAccount2PeriodTypeMap.get(costAccountId);
            List<DynamicObject> periodList = periodtype2PeriodMap.get(periodType);
            // A cost account whose period type has no loaded periods gets no maps.
            if (periodList == null) {
                continue;
            }
            Long enablePeriod = costAccount2EnablePeriodMap.get(costAccountId);
            Long curPeriod = costAccount2CurPeriodMap.get(costAccountId);
            Long calorg = costAccount2OrgMap.get(costAccountId);

            //当前期间和以后的期间
            if (currentAndAfter) {
                // currentAndAfter takes precedence over containspre, so each cost account gets its
                // maps from exactly one of the three methods.
                addTaskCurrentAndAfter(curPeriod, costAccountId, costAccountNum, periodList, calorg);
                continue;
            }
            //从启用到当前(实际日期大于等于结束日期)，以后的期间
            if (containspre) {
                addTaskContainsPre(enablePeriod, costAccountId, costAccountNum, periodList, calorg);
                continue;
            }
            //从启用到当前(实际日期小于结束日期)， 以后的期间
            addTaskNotContainsPre(enablePeriod, curPeriod, costAccountId, costAccountNum, periodList, calorg);
        }
        //#endregion
    }

    /**
     * Walks periods in ascending id order and skips ids below curPeriod. The current period yields
     * a map with periodEq, its begin and end dates and periodIdEq. The first id above it yields a
     * map with periodLa, that period's begin date and periodIdLa, and the walk stops there. If no
     * later period was loaded, only the current-period map is made.
     */
    private void addTaskCurrentAndAfter(Long curPeriod, Long costAccountId, String costAccountNum, List<DynamicObject> periodList, Long calorg) {
        for (DynamicObject period : periodList) {
            Long periodId = period.getLong("id");
            Date begindate = period.getDate("begindate");
            Date enddate = period.getDate("enddate");
            int year = period.getInt("periodyear");
            int number = period.getInt("periodnumber");

            if (periodId.compareTo(curPeriod) < 0) {
                continue;
            }
            // Period number as year times 100 plus number, e.g. year 2024 and number 3 give
            // 202403.
            Integer periodnum = year * 100 + number;
            if (periodId.compareTo(curPeriod) == 0) {
                addParams(costAccountId, costAccountNum, periodnum, null,
                        begindate, enddate,
                        null, calorg, periodId, null);
                continue;
            }
            if (periodId.compareTo(curPeriod) > 0) {
                addParams(costAccountId, costAccountNum, null, periodnum,
                        begindate, null,
                        null, calorg, null, periodId);
                break;
            }
        }
    }

    /**
     * Example: periods E < P < C, with E the enable period, C the current period and now inside C.
     * With containsinit, E yields an opening map and a map without periodEq, P yields the same
     * kind of map, and C yields a periodEq map plus a periodLa map. Without containsinit, E and P
     * yield nothing unless now lies inside them.
     */
    private void addTaskNotContainsPre(Long enablePeriod, Long curPeriod, Long costAccountId, String costAccountNum, List<DynamicObject> periodList, Long calorg) {
        Date now = TimeServiceHelper.now();
        for (DynamicObject period : periodList) {
            Long periodId = period.getLong("id");
            Date begindate = period.getDate("begindate");
            Date enddate = period.getDate("enddate");
            int year = period.getInt("periodyear");
            int number = period.getInt("periodnumber");

            if (periodId.compareTo(enablePeriod) < 0) {
                continue;
            }
            // A period starting after now ends the walk, so later ids are never examined.
            if (begindate.after(now)) {
                break;
            }
            Integer periodnum = year * 100 + number;
            // The opening map has no period numbers; its enddate is the enable period's begin date
            // and it carries curPeriod.
            if (containsinit && periodId.equals(enablePeriod)) {
                addParams(costAccountId, costAccountNum, null, null,
                        null, begindate,
                        curPeriod, calorg, null, null);
            }
            // continue keeps these earlier periods out of the periodEq and periodLa checks below.
            if (containsinit && periodId.compareTo(curPeriod) < 0) {
                addParams(costAccountId, costAccountNum, null, null,
                        begindate, enddate,
                        curPeriod, calorg, periodId, null);
                continue;
            }
            if (periodId.compareTo(curPeriod) >= 0) {
                addParams(costAccountId, costAccountNum, periodnum, null,
                        begindate, enddate,
                        null, calorg, periodId, null);
            }
            // Bounds are inclusive here. The period containing now gets a periodLa map whose
            // begindate is that period's enddate.
            if (enddate.compareTo(now) >= 0 && begindate.compareTo(now) <= 0) {
                addParams(costAccountId, costAccountNum, null, periodnum,
                        enddate, null,
                        null, calorg, null, periodId);
            }
        }
    }

    /**
     * Every period from the enable one up to the first that starts after now gets a periodEq map.
     * The enable period also gets an opening map with periodEq 0 whose enddate is its own begin
     * date. Here the containment test is strict, so a period that begins or ends exactly at now
     * gets no periodLa map.
     */
    private void addTaskContainsPre(Long enablePeriod, Long costAccountId, String costAccountNum, List<DynamicObject> periodList, Long calorg) {
        Date now = TimeServiceHelper.now();
        for (DynamicObject period : periodList) {
            Long periodId = period.getLong("id");
            Date begindate = period.getDate("begindate");
            Date enddate = period.getDate("enddate");
            int year = period.getInt("periodyear");
            int number = period.getInt("periodnumber");
            if (periodId.compareTo(enablePeriod) < 0) {
                continue;
            }
            if (begindate.after(now)) {
                break;
            }
            Integer periodnum = year * 100 + number;
            if (periodId.equals(enablePeriod)) {
                addParams(costAccountId, costAccountNum, 0, null,
                        null, begindate,
                        null, calorg, null, null);
            }

            addParams(costAccountId, costAccountNum, periodnum, null,
                    begindate, enddate,
                    null, calorg, periodId, null);
            if (enddate.after(now) && begindate.before(now)) {
                addParams(costAccountId, costAccountNum, null, periodnum,
                        enddate, null,
                        null, calorg, null, periodId);
            }
        }
    }


    /**
     * Builds one job's parameter map. Dates become epoch-millisecond strings and ids become
     * decimal strings, while nulls stay null. The Eq keys describe the period itself and the La
     * keys the period after it.
     */
    private void addParams(Long costAccountId,
                           String costAccountNum,
                           Integer periodEq,
                           Integer periodLa,
                           Date begindate,
                           Date enddate,
                           Long curPeriod,
                           Long calorg,
                           Long periodIdEq,
                           Long periodIdLa) {
        Map<String, Object> map = new HashMap(4);
        map.put("calorg", calorg);
        map.put("costAccountId", costAccountId);
        map.put("costAccountNum", costAccountNum);
        map.put("periodEq", periodEq);
        map.put("periodLa", periodLa);
        map.put("begindate", begindate == null ? null : begindate.getTime() + "");
        map.put("enddate", enddate == null ? null : enddate.getTime() + "");
        map.put("curPeriod", curPeriod == null ? null : curPeriod.toString());
        map.put("periodIdEq", periodIdEq == null ? null : periodIdEq.toString());
        map.put("periodIdLa", periodIdLa == null ? null : periodIdLa.toString());

        // The same materialIds and entityIds references go into every map instead of per-map
        // copies.
        map.put("materialIds", this.materialIds);
        map.put("entityIds", entityIds);
        map.put("pageOpTime", pageOpTime);
        this.paramsList.add(map);
    }


    /**
     * 获取 minDate 到 maxDate之间的所有期间数据
     * In current-and-after mode maxDate is not applied, so the period after the current one is
     * also loaded.
     */
    private Map<Long, List<DynamicObject>> getPeriodData(Date minDate, Date maxDate, Set<Long> allPeriodTypeIds) {
        QFilter f = new QFilter("begindate", ">=", minDate);
        QFilter g = new QFilter("begindate", "<=", maxDate);
        QFilter t = new QFilter("periodtype", "in", allPeriodTypeIds);
        // Adjustment periods are excluded.
        QFilter q = new QFilter("isadjustperiod", "=", Character.valueOf('0'));

        // Sorted by id ascending, which the addTask loops rely on for their skip, break and
        // next-period steps; without maxDate, periods after the current one are also returned.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period",
                "id,name,number,periodtype,begindate,enddate,periodyear,periodnumber",
                currentAndAfter ? new QFilter[]{f, t, q} : new QFilter[]{f, g, t, q},
                "id asc");
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(4);
        for (DynamicObject period : periods) {
            Long periodtype = period.getLong("periodtype");
            // Periods are grouped per period type, and each list keeps the id order of the query.
            List<DynamicObject> periodList = resultMap.computeIfAbsent(periodtype, k -> new ArrayList(4));
            periodList.add(period);
        }
        return resultMap;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getBatchstrs() {
        return batchstrs;
    }

    public void dispatchBatchTask() {
        // An empty list means no maps have been built, so building happens here; calling
        // construactTaskParams first lets this method reuse the maps already made.
        if (batchstrs.isEmpty()) {
            construactTaskParams();
        }
        for (Map<String, Object> map : paramsList) {
            JobInfo job = new JobInfo();
            // The localized job label includes the current user's name; the batch string is
            // appended so each job name is unique within the run.
            String opName = String.format(ResManager.loadKDString("存货类别变更，更新核算数据;操作人:“%1$s”", "StockTypeChangedUpdateHelper_0", "fi-cal-business", new Object[0]), RequestContext.get().getUserName());
            String batchStr = (String) map.get("BATCHSTR");
            job.setName(opName + "-" + batchStr);
            job.setMsgContent(opName + "-" + batchStr);
            job.setTaskDefineId("5EIPKDI3ZEOB");
            // The job type comes from a costing database parameter, upper-cased before JobType
            // lookup.
            job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE, null).toUpperCase()));
            job.setParams(map);
            job.setAppId("cal");
            job.setTaskClassname("kd.fi.cal.business.task.StockTypeChangedUpdateTask");
            // Each job runs as the user who started the dispatch; the user id string is parsed to
            // a long.
            job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            JobClient.dispatch(job);
        }
    }
}
