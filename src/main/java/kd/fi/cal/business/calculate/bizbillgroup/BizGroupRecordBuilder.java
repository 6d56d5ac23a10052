/*
 * Collects cost-accounting group rows from three sources and merges them: business group records
 * joined to cost records, special group records from a helper builder, and stored account group
 * records. Callers scope the work in one of two ways: by business bill ids per form, or by cost
 * accounts with optional material ids and query periods. The cost-account path derives owner and
 * profit-center filters and bookdate ranges from the periods of each calculation organization.
 * Business and special rows are unioned and reduced per id, group setting and book type by
 * BizGroupRecordBuilderFunction. The flags set in the constructor and setter shape every filter,
 * so they must be set before any query method runs.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 构建业务分组记录与核算分组记录
 */
public class BizGroupRecordBuilder {
    /**
     * Largest number of ids put into one IN filter. Larger id sets are split with Lists.partition
     * into several filters or inputs. For example, 120000 bill ids become batches of 50000, 50000
     * and 20000.
     */
    private static final int BATCH_IN_SIZE = 50000;
    /**
     * Written as-is into every built record's costcolumn field and passed to the reducing
     * function. The leading and trailing commas are part of the value.
     */
    private static final String costcolumn = ",materialcost,processcost,fee,manufacturecost,resource,";

    /**
     * 需要在查询出去的字段
     */
    public final static String ACCOUNT_GROUP_SELECT = "id,groupsetting,iscompleted,"
            + "costcolumn,costfields,groupvalue,"
            + "entryentity.type as type,entryentity.bizbillid as bizbillid,entryentity.billno as billno,"
            + "costaccounttype as booktype,costaccounttype.isingroup as isingroup,"
            + "entryentity.calbillid as calbillid,entryentity.calentryid as calentryid,entryentity.costrecordentryid as costrecordentryid,"
            + "entryentity.costaccount as costaccount, entryentity.material as material,"
            + "entryentity.bookdate as bookdate,"
            + "entryentity.period as period,entryentity.period.enddate as periodenddate,"
            + "entryentity.baseqty as baseqty,entryentity.occupiedqty as occupiedqty, "
            + "entryentity.weight as weight,entryentity.groupno as groupno,entryentity.isbeforeperiod as isbeforeperiod,"
            + "TO_CHAR(id) as groupid,'C' as billstatus";

    /**
     * 需要load出去的字段
     */
    public final static String ACCOUNT_GROUP_LOAD = "id,costaccounttype,groupsetting,"
            + "iscompleted,costcolumn,costfields,bizgrouprecordid,groupvalue,"
            + "entryentity.type,entryentity.calentryid,entryentity.bizbillid,entryentity.billno,"
            + "entryentity.calbillid,entryentity.costrecordentryid,"
            + "entryentity.costaccount, entryentity.material,"
            + "entryentity.bookdate,"
            + "entryentity.period,"
            + "entryentity.baseqty,entryentity.occupiedqty, "
            + "entryentity.weight,entryentity.groupno,entryentity.isbeforeperiod";
    /**
     * 组装分组数据需要查询的字段
     */
    public final static String IM_BGGROUP_SELECT = "id,bgsetting,bgsetting.grouptype,"
            + "iscompleted,groupvalue,"
            + "entryentity.type as type,entryentity.bizbillid as bizbillid,entryentity.bookdate as bookdate,entryentity.bizentryid as bizentryid,"
            + "entryentity.billno as billno,entryentity.owner as owner,entryentity.profitcenter as profitcenter,entryentity.formid as bizentityobject,"
            + "mulaccounttype";

    /**
     * 计算规则罗列的字段
     */
    private final static String CALRULEFIELDS = "id,number,"
            + "calbill.id,calbill.number," + "fieldmap.calfield,fieldmap.sourcefield,"
            + "fieldmap.isorgfield,fieldmap.orgtype,"
            + "filter,filter_tag," + "fieldmap.isextendfield,"
            + "errortip";

    /**
     * 自定义参数
     */
    private Map<String, Object> bizGroupCusParamMap = new HashMap(16);
    /**
     * 同步的成本子要素id，逗号分隔
     */
    private String costfields = null;

    /**
     * 考虑后续分组过账
     */
    private boolean needAfterGroup = true;

    /**
     * Supplies the special group record rows and the charge-off entry to calparamstr map. One
     * instance serves every call on this builder.
     */
    private BizGroupRecordSpecialBuilder specialGroupRecordBuilder = new BizGroupRecordSpecialBuilder();

    /**
     * 是否忽略集团账簿
     */
    private boolean filterGroupAcct = false;

    /**
     * 是否重算23期初的业务组
     */
    private boolean is23not13Group = false;

    /**
     * Keeps every default: needAfterGroup true, is23not13Group false, filterGroupAcct false, and
     * an empty parameter map, so getCostAccount2QueryPeriodMap returns null.
     */
    public BizGroupRecordBuilder() {
    }

    /**
     *
     * @param map 自定义属性
     *            key值对应
     *            costAccount2QueryPeriodMapKey 查询成本账户与查询期间的map，value可为null
     *            needAfterGroup 参数
     *            is23not13Group 是否重算23期初的业务组标识
     */
    public BizGroupRecordBuilder(Map<String, Object> map) {
        // A null map leaves all defaults in place, including the empty parameter map created at
        // field initialisation.
        if (map == null) {
            return;
        }
        // The map is kept by reference. getCostAccount2QueryPeriodMap reads its
        // costAccount2QueryPeriodMapKey entry at query time, so entries the caller adds after
        // construction are still seen.
        this.bizGroupCusParamMap = map;
        Boolean after = (Boolean)map.get("needAfterGroup");
        if (after != null) {
            // The flag is ORed with the NEED_AFTER_GROUP system parameter. Passing false still
            // gives true when that parameter is on, and later periods are left out only when both
            // are false. An absent key keeps the default true without reading the parameter.
            this.needAfterGroup = after || CalDbParamServiceHelper
                    .getBoolean(CalDbParamConstant.NEED_AFTER_GROUP);
        }

        // The cast assumes the value, when present, is a Boolean; another type would fail here
        // with a ClassCastException.
        Boolean is23not13GroupObj = (Boolean)map.get("is23not13Group");
        if (is23not13GroupObj != null) {
            // Uses AND, unlike needAfterGroup: the flag becomes true only when the caller passes
            // true and the IS_23_NOT_13_GROUP parameter is on. An absent key keeps false.
            this.is23not13Group = is23not13GroupObj && CalDbParamServiceHelper
                    .getBoolean(CalDbParamConstant.IS_23_NOT_13_GROUP);
        }
    }

    /**
     * Returns cal_account_grouprecord entities for the given bills. Business and special group
     * rows are reduced and converted into new entities by buildGroupRecordDyn, then stored account
     * group records whose entries reference any of the bill ids are loaded and appended. The map's
     * keys are form ids, and each value is the set of bill ids of that form.
     */
    public DynamicObject[] getAllGroupRecordByBizBillIds(Map<String, Set<Long>> formId2BizbillidMap) {
        Set<QFilter> bgFilters = new HashSet<>(16);
        Set<QFilter> spBgFilters = new HashSet<>(16);
        Set<Long> allBizbillids = new HashSet<>(16);

        for (Map.Entry<String, Set<Long>> mapEntry : formId2BizbillidMap.entrySet()) {
            String formid = mapEntry.getKey();
            Set<Long> bizBillids = mapEntry.getValue();
            allBizbillids.addAll(bizBillids);
            // Each batch of at most 50000 ids yields one business filter (entry form id plus bill
            // ids) and one special filter (bizentityobject plus bizbillid). A form with 70000 ids
            // therefore adds two of each.
            Lists.partition(new ArrayList(bizBillids), BATCH_IN_SIZE).forEach(list -> {
                QFilter bgFilter = new QFilter("entryentity.formid", QCP.equals, formid);
                bgFilter.and("entryentity.bizbillid", QCP.in, list);
                bgFilters.add(bgFilter);
                QFilter spFilter = new QFilter("bizentityobject", QCP.equals, formid);
                spFilter.and("bizbillid", QCP.in, list);
                spBgFilters.add(spFilter);
            });
        }
        // needQuerTwice is false and both period maps are null. The reducing step then looks up
        // current periods for every enabled cost account itself.
        DataSet dataSet = getBizGroupRecordAndSpecialRecordDataSet(bgFilters, spBgFilters, false, null, null);
        Set<DynamicObject> buildRecords = buildGroupRecordDyn(dataSet);

        // The stored records are matched on bill id alone. All bill ids of every form go into one
        // IN filter, without form id and without batching.
        QFilter filter = new QFilter("entryentity.bizbillid", QCP.in, allBizbillids);
        DynamicObject[] loadRecords = BusinessDataServiceHelper.load("cal_account_grouprecord", ACCOUNT_GROUP_LOAD, filter.toArray());
        // A null or empty load result leaves only the records built from the business and special
        // rows.
        if (loadRecords != null && loadRecords.length > 0) {
            buildRecords.addAll(Arrays.asList(loadRecords));
        }
        // The order of the array follows HashSet iteration, so callers must not rely on it.
        return buildRecords.toArray(new DynamicObject[0]);
    }

    /**
     * Dataset form of getAllGroupRecordByBizBillIds. Each batch of bill ids also gets a filter on
     * stored account group entries, so one batch produces three filters. Stored rows are unioned
     * with the reduced rows, which relies on both datasets having matching columns.
     */
    public DataSet getAllGroupRecordDataSetByBizBillIds(Map<String, Set<Long>> formId2BizbillidMap) {
        Set<QFilter> bgFilters = new HashSet<>(16);
        Set<QFilter> spBgFilters = new HashSet<>(16);
        Set<QFilter> accFilters = new HashSet<>(16);

        for (Map.Entry<String, Set<Long>> mapEntry : formId2BizbillidMap.entrySet()) {
            String formid = mapEntry.getKey();
            Set<Long> bizBillids = mapEntry.getValue();
            Lists.partition(new ArrayList(bizBillids), BATCH_IN_SIZE).forEach(list -> {
                QFilter bgFilter = new QFilter("entryentity.formid", QCP.equals, formid);
                bgFilter.and("entryentity.bizbillid", QCP.in, list);
                bgFilters.add(bgFilter);
                QFilter spFilter = new QFilter("bizentityobject", QCP.equals, formid);
                spFilter.and("bizbillid", QCP.in, list);
                spBgFilters.add(spFilter);

                QFilter accFilter = new QFilter("entryentity.bizbillid", QCP.in, list);
                accFilters.add(accFilter);
            });
        }
        // As in the entity method, the null period maps make the reducer fetch current periods for
        // all enabled cost accounts.
        DataSet dataSet = getBizGroupRecordAndSpecialRecordDataSet(bgFilters, spBgFilters, false, null, null);
        DataSet accGroupDataSet = getAccGroupDataSet(accFilters, null, null);
        dataSet = dataSet.union(accGroupDataSet);
        return dataSet;
    }

    /**
     * Runs the cost-account query and keeps only rows with billstatus 'C'. Each groupid is reduced
     * through BizGroupRecordBuilderStatusFunction, and selectFields is projected. The result is
     * cached and only its cache id is returned. The cache lives for the number of seconds given by
     * BIZGROUP_CACHE_TIMEOUT, and callers fetch rows through the id within that time.
     */
    public String getAllGroupRecordDataSetByCostAccountByCache(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields) {
        DataSet dataSet = getAllGroupRecordDataSetByCostAccount(costAccount2MaterialidMap);
        // The filter runs before grouping, so the status function only ever sees 'C' rows.
        dataSet = dataSet.where("billstatus = 'C'");
        dataSet = dataSet.groupBy(new String[]{"groupid"})
                .reduceGroup(new BizGroupRecordBuilderStatusFunction(dataSet.getRowMeta()));
        // selectFields must name columns present after the status reduction, or the select fails.
        dataSet = dataSet.select(selectFields);

        CacheHint cacheHint = new CacheHint();
        cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.BIZGROUP_CACHE_TIMEOUT), TimeUnit.SECONDS);
        CachedDataSet cache = dataSet.cache(cacheHint);
        String cacheId = cache.getCacheId();
        return cacheId;
    }

    /**
     * @param costAccount2MaterialidMap 成本账户对应的物料id,可能为空，如果为null，不关联物料
     * @return
     */
    public DataSet getAllGroupRecordDataSetByCostAccount(Map<Long, Set<Object>> costAccount2MaterialidMap) {
        // Query periods come from the custom parameter map. The value is null when the constructor
        // got no map or the key is absent, and the overload then treats every cost account by its
        // current period.
        Map<Long, Long> costAccount2QueryPeriodMap = getCostAccount2QueryPeriodMap();
        DataSet dataSet = getAllGroupRecordDataSetByCostAccount(costAccount2MaterialidMap, costAccount2QueryPeriodMap);
        return dataSet;
    }

    /**
     * @param costAccount2MaterialidMap 成本账户对应的物料id,可能为空，如果为null，不关联物料
     * @param costAccount2QueryPeriodMap 成本账户和期间的对应关系，如果成本账户没有该期间参数，那么就是直接查成本账户的当前期间， 可为null
     * @return
     */
    public DataSet getAllGroupRecordDataSetByCostAccount(Map<Long, Set<Object>> costAccount2MaterialidMap, Map<Long, Long> costAccount2QueryPeriodMap) {
        // Runs in four stages. It loads the query periods' dates and resolves cost accounts with
        // their calorg and profit centers. It folds each calorg's bookdate range and material ids
        // into per-owner and per-profit-center business filters. It then builds a special filter
        // and an account group filter per cost account, and all three filter sets feed the final
        // union. A null query-period map becomes empty, so every cost account falls back to its
        // current period.
        if (costAccount2QueryPeriodMap == null) {
            costAccount2QueryPeriodMap = Collections.emptyMap();
        }
        //期间id -> 开始时间
        Map<Long, Date> periodBeginDateMap = new HashMap(4);
        //期间id -> 结束时间
        Map<Long, Date> periodEndDateMap = new HashMap(4);
        // Only the explicitly requested query periods are loaded here; current periods come from
        // PeriodHelper further down. An empty map gives an empty IN list, leaving both date maps
        // empty.
        QFilter filter = new QFilter("id", QCP.in, costAccount2QueryPeriodMap.values());
        //查询  期间 (id  开始期间 结束期间)
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id,begindate,enddate",
                filter.toArray(), null);
        // try-with-resources closes the period dataset once all rows have been copied into the two
        // maps.
        try (DataSet dataSet1 = dataSet) {
            for (Row row : dataSet1) {
                //期间id
                Long id = row.getLong("id");
                //成本计算期间 开始时间  结束时间
                Date begindate = row.getDate("begindate");
                Date enddate = row.getDate("enddate");
                periodBeginDateMap.put(id, begindate);
                periodEndDateMap.put(id, enddate);
            }
        } catch (final Throwable e2) {
            throw e2;
        }

        // A null material map means no material restriction. An empty map also makes the id filter
        // below be skipped, so every cost account is read.
        if (costAccount2MaterialidMap == null) {
            costAccount2MaterialidMap = new HashMap(16);
        }


        // "1=1" selects all cost accounts when no ids were given. The CalGroupAccountHelper call
        // then receives this filter together with filterGroupAcct before the query runs.
        QFilter costAccountFilter = QFilter.of("1=1");
        if (!costAccount2MaterialidMap.isEmpty()) {
            costAccountFilter = new QFilter("id", "in", costAccount2MaterialidMap.keySet());
        }
        new CalGroupAccountHelper().addNotGroupAcctFilterSelfIf(costAccountFilter, this.filterGroupAcct);
        //核算组织 : 成本账户
        Map<Long, Set<Long>> calOrg2CostAccountMap = new HashMap(16);

        Set<Long> allCostaccountIds = new HashSet(16);
        Map<Long, Set<Long>> calorgProfitCenterMap = new HashMap(16);

        // The profit-center entry column yields one row per cost account and profit center. An
        // account with two profit centers appears twice, which the sets absorb.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id,calorg,profitcenterentry.profitcenter as profitcenter",
                costAccountFilter.toArray(), null);

        try (DataSet ds2 = ds) {
            for (Row row : ds2) {
                //成本账户id,核算组织
                Long costAccountId = row.getLong("id");
                Long calorgId = row.getLong("calorg");
                Set<Long> costaccountIds = calOrg2CostAccountMap.computeIfAbsent(calorgId, k -> new HashSet(4));
                costaccountIds.add(costAccountId);
                allCostaccountIds.add(costAccountId);
                //利润中心
                Long profitcenter = row.getLong("profitcenter");
                // A null or 0 profit center marks an account without one and adds nothing to the
                // calorg's profit-center set.
                if (profitcenter != null && profitcenter != 0L) {
                    Set<Long> profitcenterIds = calorgProfitCenterMap.computeIfAbsent(calorgId, k -> new HashSet(4));
                    profitcenterIds.add(profitcenter);
                }
            }
        } catch (final Throwable e2) {
            throw e2;
        }
        //key:成本账户id  value :期间数据
        Map<Long, DynamicObject> currentPeriodMap = PeriodHelper.getCurrentPeriods(allCostaccountIds);
        //key:成本账户id  value :期间id
        Map<Long, Long> currentPeriodIdMap = new HashMap(16);
        // Accounts with no current period are stored with 0. The later equality filter on period
        // then compares with 0 for such an account.
        for (Long allCostaccountId : allCostaccountIds) {
            DynamicObject periodDyn = currentPeriodMap.get(allCostaccountId);
            Long periodid = 0L;
            if (periodDyn != null) {
                periodid = periodDyn.getLong("id");
            }
            currentPeriodIdMap.put(allCostaccountId, periodid);
        }
        //key：核算组织id ,value：业务组织
        Map<Long, Set<Long>> ownersByCalorgIds;
        // The owner lookup depends on filterGroupAcct: getGroupAccount_OwnersByCalOrgIds when
        // group accounts are kept, and getOwnersByCalorgIds when they are filtered out.
        if (!this.filterGroupAcct) {
            ownersByCalorgIds = AccountingSysHelper.getGroupAccount_OwnersByCalOrgIds(calOrg2CostAccountMap.keySet());
        } else {
            //成本核算会计主体关联业务组织
            ownersByCalorgIds = AccountingSysHelper.getOwnersByCalorgIds(calOrg2CostAccountMap.keySet());
        }

        //业务组织对应的最早开始日期
        Map<Long, Date> owner2StartBookdate = new HashMap(16);
        //业务组织对应的最晚结束日期
        Map<Long, Date> owner2EndBookdate = new HashMap(16);

        Map<Long, Date> profitcenter2StartBookdate = new HashMap(16);
        Map<Long, Date> profitcenter2EndBookdate = new HashMap(16);

        //key:业务组织id或者利润中心id
        //value : 对应的物料id
        Map<Long, Set<Object>> owner2MaterialIdsMap = new HashMap(16);
        Map<Long, Set<Object>> profitcenter2MaterialIdsMap = new HashMap(16);

        // Receives one filter per profit center, added on each calorg pass, and one filter per
        // owner, added after all calorgs.
        Set<QFilter> bgFilters = new HashSet(16);
        for (Map.Entry<Long, Set<Long>> longSetEntry : calOrg2CostAccountMap.entrySet()) {

            Long calorgId = longSetEntry.getKey();
            Set<Long> costAccountIds = longSetEntry.getValue();

            Date minBookdate = null;
            Date maxBookdate = null;

            // Computes the calorg's bookdate window as the earliest begin and latest end over its
            // cost accounts' periods. For example, accounts whose periods cover days 1–31 and days
            // 32–59 give a window from day 1 to day 59. An account with neither a query period nor
            // a current period sets minBookdate to null and ends the scan, so the calorg loses its
            // lower bound.
            for (Long costAccountId : costAccountIds) {
                // An explicit query period always wins over the account's current period.
                Long queryPeriod = costAccount2QueryPeriodMap.get(costAccountId);
                if (queryPeriod != null) {
                    Date startDate = periodBeginDateMap.get(queryPeriod);
                    if (minBookdate == null || minBookdate.after(startDate)) {
                        minBookdate = startDate;
                    }

                    Date endDate = periodEndDateMap.get(queryPeriod);
                    if (maxBookdate == null || maxBookdate.before(endDate)) {
                        maxBookdate = endDate;
                    }
                } else {
                    // Fallback when the account has no query period: the current period from
                    // PeriodHelper supplies the dates.
                    DynamicObject currentPeriod = currentPeriodMap.get(costAccountId);
                    if (currentPeriod == null) {
                        minBookdate = null;
                        break;
                    }
                    Date startDate = currentPeriod.getDate("begindate");
                    if (minBookdate == null || minBookdate.after(startDate)) {
                        minBookdate = startDate;
                    }
                    if (currentPeriod == null) {
                        maxBookdate = null;
                        break;
                    }
                    Date endDate = currentPeriod.getDate("enddate");
                    if (maxBookdate == null || maxBookdate.before(endDate)) {
                        maxBookdate = endDate;
                    }
                }
            }

            //所有成本账户对应的物料id
            Set<Object> materialIds = new HashSet<>(16);
            // Unions the material ids of all the calorg's accounts. If any account has no entry in
            // the map, the whole set becomes null, meaning no material restriction. For example,
            // A→{1,2} and B absent gives null, while A→{1,2} and B→{3} gives {1,2,3}.
            for (Long costAccountId : costAccountIds) {
                Set<Object> curMaterialIds = costAccount2MaterialidMap.get(costAccountId);
                if (curMaterialIds == null) {
                    materialIds = null;
                    break;
                }
                materialIds.addAll(curMaterialIds);
            }

            //获取机构下所有利润中心
            Set<Long> profitcenters = calorgProfitCenterMap.get(calorgId);
            // Merges this calorg's window and materials into each of its profit centers. The first
            // calorg seen sets the values, and a later one widens them: an earlier start or a
            // later end replaces the stored one, and a null on either side makes that bound open.
            // Material sets are unioned, becoming null if either side is null.
            if (profitcenters != null && !profitcenters.isEmpty()) {
                for (Long profitcenter : profitcenters) {
                    if (profitcenter2StartBookdate.containsKey(profitcenter)) {
                        Date curStartBookdate = profitcenter2StartBookdate.get(profitcenter);
                        Date curEndBookdate = profitcenter2EndBookdate.get(profitcenter);
                        Set<Object> curMaterialIds = profitcenter2MaterialIdsMap.get(profitcenter);
                        if (curStartBookdate != null && minBookdate != null) {
                            if (minBookdate.before(curStartBookdate)) {
                                profitcenter2StartBookdate.put(profitcenter, minBookdate);
                            }
                        } else {
                            // A null start here means the profit center gets no lower bookdate
                            // bound at all.
                            profitcenter2StartBookdate.put(profitcenter, null);
                        }

                        if (curEndBookdate != null && maxBookdate != null) {
                            if (maxBookdate.after(curEndBookdate)) {
                                profitcenter2EndBookdate.put(profitcenter, maxBookdate);
                            }
                        } else {
                            profitcenter2EndBookdate.put(profitcenter, null);
                        }

                        if (curMaterialIds == null || materialIds == null) {
                            profitcenter2MaterialIdsMap.put(profitcenter, null);
                        } else {
                            // addAll changes the set already stored in the map in place, so no put
                            // is needed.
                            curMaterialIds.addAll(materialIds);
                        }
                    } else {
                        profitcenter2StartBookdate.put(profitcenter, minBookdate);
                        profitcenter2EndBookdate.put(profitcenter, maxBookdate);
                        profitcenter2MaterialIdsMap.put(profitcenter, materialIds);
                    }
                }
            }

            // This loop sits inside the calorg loop and walks every profit center collected so
            // far. A profit center's filter is therefore added again on each later calorg pass,
            // using the window known at that moment.
            for (Map.Entry<Long, Date> mapEntry : profitcenter2StartBookdate.entrySet()) {
                Long profitCenterId = mapEntry.getKey();
                Date startbookdate = mapEntry.getValue();
                Date endbookdate = profitcenter2EndBookdate.get(profitCenterId);
                QFilter bgFilter = new QFilter("entryentity.profitcenter", QCP.equals, profitCenterId);
                if (startbookdate != null) {
                    bgFilter.and("entryentity.bookdate", QCP.large_equals, startbookdate);
                }
                // The upper bound is applied only when later groups are excluded. With
                // needAfterGroup true, rows booked after the window still qualify.
                if (!this.needAfterGroup && endbookdate != null) {
                    bgFilter.and("entryentity.bookdate", QCP.less_equals, endbookdate);
                }
                Set<Object> materialids = profitcenter2MaterialIdsMap.get(profitCenterId);
                if (materialids != null && !materialids.isEmpty()) {
                    bgFilter.and("entryentity.material", QCP.in, materialids);
                }
                bgFilters.add(bgFilter);
            }

            // Owners are merged with the same widening rules as profit centers. Their filters,
            // however, are built once after all calorgs, each with its final window and materials.
            Set<Long> owners = ownersByCalorgIds.get(calorgId);
            if (owners != null && !owners.isEmpty()) {

                for (Long owner : owners) {
                    if (owner2StartBookdate.containsKey(owner)) {
                        Date curStartBookdate = owner2StartBookdate.get(owner);
                        Date curEndBookdate = owner2EndBookdate.get(owner);
                        Set<Object> curMaterialIds = owner2MaterialIdsMap.get(owner);

                        if (curStartBookdate != null && minBookdate != null) {
                            if (minBookdate.before(curStartBookdate)) {
                                owner2StartBookdate.put(owner, minBookdate);
                            }
                        } else {
                            owner2StartBookdate.put(owner, null);
                        }

                        if (curEndBookdate != null && maxBookdate != null) {
                            if (maxBookdate.after(curEndBookdate)) {
                                owner2EndBookdate.put(owner, maxBookdate);
                            }
                        } else {
                            owner2EndBookdate.put(owner, null);
                        }

                        if (curMaterialIds == null || materialIds == null) {
                            owner2MaterialIdsMap.put(owner, null);
                        } else {
                            curMaterialIds.addAll(materialIds);
                        }
                    } else {
                        owner2StartBookdate.put(owner, minBookdate);
                        owner2EndBookdate.put(owner, maxBookdate);
                        owner2MaterialIdsMap.put(owner, materialIds);
                    }
                }
            }
        }
        Set<QFilter> spBgFilters = new HashSet(16);
        Set<QFilter> accFilters = new HashSet(16);
        // Set to true as soon as any cost account has a non-empty material set, and passed to the
        // special builder.
        boolean needQuerTwice = false;
        for (Map.Entry<Long, Date> mapEntry : owner2StartBookdate.entrySet()) {
            Long owner = mapEntry.getKey();
            Date startbookdate = mapEntry.getValue();
            Date endbookdate = owner2EndBookdate.get(owner);
            Set<Object> materialids = owner2MaterialIdsMap.get(owner);

            QFilter bgFilter = new QFilter("entryentity.owner", QCP.equals, owner);
            if (startbookdate != null) {
                bgFilter.and("entryentity.bookdate", QCP.large_equals, startbookdate);
            }
            if (!this.needAfterGroup && endbookdate != null) {
                bgFilter.and("entryentity.bookdate", QCP.less_equals, endbookdate);
            }
            if (materialids != null && !materialids.isEmpty()) {
                bgFilter.and("entryentity.material", QCP.in, materialids);
            }
            bgFilters.add(bgFilter);

        }
        // Every resolved cost account gets one special filter on costaccount and bookdate, and one
        // account group filter on entry cost account and period.
        for (Long costaccountId : allCostaccountIds) {
            QFilter spFilter = new QFilter("costaccount", QCP.equals, costaccountId);
            QFilter accFilter = new QFilter("entryentity.costaccount", QCP.equals, costaccountId);

            Long queryPeriod = costAccount2QueryPeriodMap.get(costaccountId);
            // With a query period, needAfterGroup selects entries whose period id is greater than
            // or equal to it; otherwise it selects exactly that period. The special filter always
            // starts at the period's begin date and also ends at its end date only when later
            // groups are excluded.
            if (queryPeriod != null) {
                if (this.needAfterGroup) {
                    accFilter.and("entryentity.period", QCP.large_equals, queryPeriod);
                } else {
                    accFilter.and("entryentity.period", QCP.equals, queryPeriod);
                }
                spFilter.and("bookdate", QCP.large_equals, periodBeginDateMap.get(queryPeriod));
                if (!this.needAfterGroup) {
                    spFilter.and("bookdate", QCP.less_equals, periodEndDateMap.get(queryPeriod));
                }
            } else {
                // Without a query period, needAfterGroup keeps entries not flagged isbeforeperiod;
                // otherwise it keeps the current period id, which is 0 when none was found. If
                // there is no current period, the special filter keeps no bookdate bound.
                if (this.needAfterGroup) {
                    accFilter.and("entryentity.isbeforeperiod", QCP.equals, false);
                } else {
                    accFilter.and("entryentity.period", QCP.equals, currentPeriodIdMap.get(costaccountId));
                }
                DynamicObject currentPeriod = currentPeriodMap.get(costaccountId);
                if (currentPeriod != null) {
                    spFilter.and("bookdate", QCP.large_equals, currentPeriod.getDate("begindate"));
                    if (!this.needAfterGroup) {
                        spFilter.and("bookdate", QCP.less_equals, currentPeriod.getDate("enddate"));
                    }
                }
            }

            // A null or empty material set leaves both filters unrestricted by material.
            Set<Object> materialids = costAccount2MaterialidMap.get(costaccountId);
            if (materialids != null && !materialids.isEmpty()) {
                needQuerTwice = true;
                accFilter.and("entryentity.material", QCP.in, materialids);
                spFilter.and("entry.material", QCP.in, materialids);
            }
            spBgFilters.add(spFilter);
            accFilters.add(accFilter);

        }


        // The same period maps go to the reducer and to the account group query, so both apply the
        // same period per cost account.
        DataSet dataSet1 = getBizGroupRecordAndSpecialRecordDataSet(bgFilters, spBgFilters, needQuerTwice, currentPeriodIdMap, costAccount2QueryPeriodMap);
        DataSet accGroupDataSet = getAccGroupDataSet(accFilters, currentPeriodIdMap, costAccount2QueryPeriodMap);
        dataSet1 = dataSet1.union(accGroupDataSet);
        return dataSet1;
    }

    /**
     * 构建grouprecord动态实体对象
     *
     * @param dataSet
     * @return
     */
    private Set<DynamicObject> buildGroupRecordDyn(DataSet dataSet) {
        // Rows are folded into one entity per key id#groupsetting#costaccount#booktype. When the
        // book type takes part in grouping, 0 replaces the cost account. For example, id 7,
        // setting 3 and book type 2 give "7#3#0#2" for accounts 11 and 12 if isingroup is true. If
        // it is false they give "7#3#11#2" and "7#3#12#2", two entities with the same id.
        Map<String, DynamicObject> resultMap = new HashMap(16);
        for (Row row : dataSet) {
            Long id = row.getLong("id");
            Long groupsetting = row.getLong("groupsetting");
            Long bookType = row.getLong("booktype");

            Long costAccountId = row.getLong("costaccount");
            // getBoolean on a primitive assumes the column holds no null for every row.
            boolean isIngroup = row.getBoolean("isingroup");
            String curKey = "";
            //账簿类型参与分组时不区分成本账户
            if (isIngroup) {
                curKey = id + "#" + groupsetting + "#" + 0 + "#" + bookType;
            } else {
                curKey = id + "#" + groupsetting + "#" + costAccountId + "#" + bookType;
            }

            DynamicObject record = resultMap.get(curKey);
            // Only the first row of a key fills the header; later rows with the same key just add
            // entries.
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject("cal_account_grouprecord");
                record.set("id", row.getLong("id"));
                record.set("costaccounttype", bookType);
                record.set("groupsetting", groupsetting);
                record.set("groupsetting_id", groupsetting);
                record.set("costaccounttype_id", bookType);
                record.set("iscompleted", row.getBoolean("iscompleted"));
                record.set("costfields", row.getString("costfields"));
                // The class constant is used here, not the row's costcolumn value.
                record.set("costcolumn", costcolumn);

                //业务id -》 对应id
                record.set("bizgrouprecordid", row.getLong("id"));

                //分组数据记录分组字段与值的信息
                record.set("groupvalue", row.getString("groupvalue"));

                resultMap.put(curKey, record);
            }

            DynamicObjectCollection entry = record.getDynamicObjectCollection("entryentity");
            // Each row becomes one entry. groupno is reset to 0 rather than copied from the row.
            DynamicObject entryRow = entry.addNew();
            entryRow.set("type", row.getString("type"));
            entryRow.set("calentryid", row.getLong("calentryid"));
            entryRow.set("calbillid", row.getLong("calbillid"));
            entryRow.set("costrecordentryid", row.getLong("costrecordentryid"));
            entryRow.set("costaccount", row.getLong("costaccount"));
            entryRow.set("costaccount_id", row.getLong("costaccount"));
            entryRow.set("period", row.getLong("period"));
            entryRow.set("bookdate", row.getDate("bookdate"));
            entryRow.set("material", row.getLong("material"));
            entryRow.set("baseqty", row.getBigDecimal("baseqty"));
            entryRow.set("occupiedqty", row.getBigDecimal("occupiedqty"));
            entryRow.set("weight", row.getBigDecimal("weight"));
            entryRow.set("bizbillid", row.getBigDecimal("bizbillid"));
            entryRow.set("billno", row.getString("billno"));
            entryRow.set("groupno", 0L);
            entryRow.set("isbeforeperiod", row.getBoolean("isbeforeperiod"));

        }
        // The records are returned as an unordered set of the map's values.
        Set<DynamicObject> records = new HashSet(resultMap.values());
        return records;
    }

    /**
     * 通过业务单据与分组记录进行关联，生成分组信息
     *
     * @param dataSet
     * @return
     */
    private DataSet getBizGroupJoinCostRecordDS(DataSet dataSet) {
        // Attaches cost accounts and cost record entries to each business group row. Owners map to
        // cost accounts through the accounting system, and profit centers can redirect entries to
        // other cost accounts. Each business entry and cost account pair is then left-joined to
        // cal_costrecord_subentity. Pairs without a cost record keep placeholder values and
        // billstatus 'A'. This select lists the cost record columns; costaccount, booktype and
        // isingroup are dropped from the right side of the join.
        String costRecordSelect = "billstatus,invscheme.isinupdate,invscheme.isoutupdate,"
                + "calbilltype,entry.bizbillentryid as bizbillentryid,bookdate,period,period.enddate as periodenddate,costaccount.booktype as booktype,costaccount.booktype.isingroup as isingroup,calbillid,entry.calentryid as calentryid, entry.id as costrecordentryid,"
                + "costaccount,entry.material as material,entry.baseqty as baseqty,"
                + "entry.weight as weight,entry.accounttype as accounttype,entry.isrework as isrework,entry.calparamstr as calparamstr";

        Set<Long> allBizBillIds = new HashSet(16);

        Set<Long> allOwnerids = new HashSet(16);

        Date minBookdate = null;
        Date maxBookdate = null;

        Set<Long> profitCenterIds = new HashSet(16);

        Map<Long, Long> bizEntryProfitCenterIdMap = new HashMap(16);

        // A copy is grouped, so dataSet stays usable for the owner join below. One pass over the
        // groups collects the bill and owner ids, the profit center of each business entry, and
        // the overall min and max bookdate; null bookdates are ignored.
        for (Row row : dataSet.copy().groupBy(new String[]{"bizbillid", "owner", "profitcenter", "bizentryid"})
                .min("bookdate", "minbookdate").max("bookdate", "maxbookdate").finish()) {
            allBizBillIds.add(row.getLong("bizbillid"));
            allOwnerids.add(row.getLong("owner"));
            Long profitCenterId = row.getLong("profitcenter");
            if (profitCenterId != null && profitCenterId != 0L) {
                profitCenterIds.add(row.getLong("profitcenter"));
                // A business entry that appears with several profit centers keeps the one read
                // last.
                bizEntryProfitCenterIdMap.put(row.getLong("bizentryid"), row.getLong("profitcenter"));
            }
            Date curMinBookdate = row.getDate("minbookdate");
            Date curMaxBookdate = row.getDate("maxbookdate");

            if (curMinBookdate != null && (minBookdate == null || minBookdate.getTime() > curMinBookdate.getTime())) {
                minBookdate = curMinBookdate;
            }

            if (curMaxBookdate != null && (maxBookdate == null || maxBookdate.getTime() < curMaxBookdate.getTime())) {
                maxBookdate = curMaxBookdate;
            }
        }
        // Maps each owner to its cost accounts with booktype and isingroup. The owner join later
        // needs exactly these columns.
        DataSet costAccountDs = AccountingSysHelper.getAccountingSysCostaccountDataSetByOwners(allOwnerids);

        DataSet profitCenterDs = AccountingSysHelper.getCostaccountDataSetByProfitCenters(profitCenterIds);

        //获取所有成本账户id
        Set<Long> allCostAccountIds = new HashSet(4);

        Map<Long, Set<Long>> profitCenterCostAccountIdsMap = new HashMap(16);

        //key ：costaccountid , value : map<String,Object> key为booktype、isingroup，value 为成本账簿类型及其是否参与分组
        Map<Long, Map<String, Object>> costAccountIdTypeValueMap = new HashMap(16);

        // For each profit center, collects its cost account ids, and for each such account, its
        // book type and isingroup flag. Both maps are handed to the profit-center reduce function.
        if (profitCenterDs != null && !profitCenterDs.isEmpty()) {
            for (Row row : profitCenterDs) {
                allCostAccountIds.add(row.getLong("costaccount"));
                // Get-or-create on the set; the put stores it again even when it already existed.
                Set<Long> costAccountIds = profitCenterCostAccountIdsMap.get(row.getLong("profitcenter"));
                if (costAccountIds == null) {
                    costAccountIds = new HashSet(16);
                }
                costAccountIds.add(row.getLong("costaccount"));
                profitCenterCostAccountIdsMap.put(row.getLong("profitcenter"), costAccountIds);

                Map<String, Object> typeValueMap = new HashMap(16);
                typeValueMap.put("booktype", row.getLong("booktype"));
                typeValueMap.put("isingroup", row.getBoolean("isingroup"));
                costAccountIdTypeValueMap.put(row.getLong("costaccount"), typeValueMap);

            }
        }

        // Iterated through a copy because costAccountDs is consumed again by the inner join below.
        for (Row row : costAccountDs.copy()) {
            allCostAccountIds.add(row.getLong("costaccount"));
        }


        DataSet costRecordSet = null;

        // Cost records are restricted to non-split rows of the collected accounts, within the
        // bookdate span of the business rows. The bill-id filter is added separately for each
        // batch.
        QFilter filter = new QFilter("issplitcreate", QCP.equals, false);
        filter.and("costaccount", QCP.in, allCostAccountIds);
        filter.and("bookdate", QCP.large_equals, minBookdate);
        filter.and("bookdate", QCP.less_equals, maxBookdate);

        // Exactly 50000 ids or more take the batched path, with one OrmInput per batch and the
        // shared filter added to each.
        if (allBizBillIds.size() >= BATCH_IN_SIZE) {
            List<Input> crInputs = new ArrayList(16);
            Lists.partition(new ArrayList<>(allBizBillIds), BATCH_IN_SIZE).forEach(list -> {
                QFilter crFilter1 = new QFilter("bizbillid", QCP.in, list);
                //排除核算集团
                new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("costaccount", crFilter1, this.filterGroupAcct);
                Input crInput = new OrmInput(getClass().getName(), "cal_costrecord_subentity", costRecordSelect,
                        new QFilter[]{crFilter1, filter});
                crInputs.add(crInput);
            });
            costRecordSet = Algo.create(getClass().getName())
                    .createDataSet(crInputs.toArray(new Input[crInputs.size()]));
        } else {
            // With no bill ids, -1 is added so the IN list is never empty.
            if (allBizBillIds.isEmpty()) {
                allBizBillIds.add(-1L);
            }
            QFilter crFilter = new QFilter("bizbillid", QCP.in, allBizBillIds);
            new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("costaccount", crFilter, this.filterGroupAcct);
            costRecordSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord_subentity",
                    costRecordSelect, new QFilter[]{crFilter, filter}, null);

        }
        // The inner join on owner drops business rows whose owner has no cost account. It repeats
        // each row once per account of the owner; for example, an owner with two accounts doubles
        // each of its business entries.
        DataSet groupRecord = dataSet
                .join(costAccountDs, JoinType.INNER).on("owner", "owner")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"costaccount", "booktype", "isingroup"})
                .finish();
        // Runs only when some business row had a profit center. Rows are regrouped per business
        // entry through BizGroupRecordProfitCenterReFunction, and duplicates are removed
        // afterwards.
        if (!profitCenterIds.isEmpty()) {
            groupRecord = groupRecord.groupBy(new String[]{"bizentryid"})
                    .reduceGroup(new BizGroupRecordProfitCenterReFunction(groupRecord.getRowMeta(), bizEntryProfitCenterIdMap, profitCenterCostAccountIdsMap, costAccountIdTypeValueMap));
            groupRecord = groupRecord.distinct();
        }

        // Lists the business columns followed by every cost record column. It fixes the final
        // column order that the placeholder select below reproduces.
        String allFields = "id,groupsetting,iscompleted,type,bizbillid,bgsetting.grouptype,groupvalue,billno,owner,bizentityobject,mulaccounttype," + String.join(",", costRecordSet.getRowMeta().getFieldNames());
        List<String> costRecordFieldslist = new ArrayList(Arrays.asList(costRecordSet.getRowMeta().getFieldNames()));
        // Removed from the right side because the left side already provides columns with these
        // names.
        costRecordFieldslist.remove("costaccount");
        costRecordFieldslist.remove("booktype");
        costRecordFieldslist.remove("isingroup");
        // The left join keeps every business row. A row without a cost record for the same
        // business entry and cost account gets nulls in all cost record columns, billstatus
        // included.
        groupRecord = groupRecord.join(costRecordSet, JoinType.LEFT)
                .on("bizentryid", "bizbillentryid")
                .on("costaccount", "costaccount")
                .select(new String[]{"id", "bgsetting as groupsetting", "iscompleted",
                        "type", "bizbillid", "bgsetting.grouptype",
                        "groupvalue", "billno", "owner",
                        "bizentityobject", "costaccount", "booktype", "isingroup",
                        "mulaccounttype"},
                        costRecordFieldslist.toArray(new String[0]))
                .finish();
        groupRecord = groupRecord.select(allFields);

        // billstatus is null only where the left join found no cost record. Unmatched rows are
        // split out so they can be refilled.
        DataSet[] groupRecords = groupRecord.splitByFilter(new String[]{"billstatus == null"}, true);
        // Unmatched rows get placeholder values in the same column order: billstatus 'A', both
        // update flags true, calbilltype 'OUT', zero ids and quantities, and null bookdate and
        // period end. Null cost account, book type and isingroup become 0, 0 and false.
        groupRecords[0] = groupRecords[0]
                .select("id,groupsetting,iscompleted,"
                        + "type,bizbillid,bgsetting.grouptype,"
                        + "groupvalue,billno,owner,bizentityobject,mulaccounttype,'A' as billstatus,"
                        + "true as invscheme.isinupdate,true as invscheme.isoutupdate,"
                        + "'OUT' calbilltype,0L as bizbillentryid,"
                        + "null as bookdate,"
                        + "0L as period,null as periodenddate,case when booktype = null then 0L else booktype end as booktype,case when isingroup = null then false else isingroup end as isingroup,"
                        + "0L as calbillid,0L as calentryid,0L as costrecordentryid,"
                        + "case when costaccount = null then 0L else costaccount end as costaccount,"
                        + "0L as material,0 as baseqty,"
                        + "0 as weight,' ' as accounttype,False as isrework,' ' as calparamstr");
        // The union requires both parts to have identical columns, which the placeholder select
        // guarantees by repeating allFields' order.
        groupRecord = groupRecords[1].union(groupRecords[0]);
        return groupRecord;
    }

    private String getCostFields() {
        // Lazily reads the ids of cad_subelement rows whose syncflag is "1", joined by commas and
        // kept on the instance. Their order follows the HashSet and is not fixed. An empty result
        // leaves an empty string, so the query runs again on the next call.
        if (StringUtils.isEmpty(this.costfields)) {
            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_subelement", "id", (new QFilter("syncflag", QCP.equals, "1")).toArray(), null);

            try (DataSet ds2 = ds) {
                Set<String> set = new HashSet(16);
                for (Row row : ds2) {
                    set.add(row.getString("id"));
                }
                this.costfields = String.join(",", set);
            } catch (final Throwable e2) {
                throw e2;
            }
        }
        return this.costfields;
    }

    /**
     * Finds the ids of stored account group records that match any filter, then reads their entry
     * rows. A single filter is queried directly, and several filters become one Algo dataset over
     * OrmInputs. A null or empty filter set yields an empty dataset with the same columns.
     */
    private DataSet getAccGroupDataSet(Set<QFilter> accFilters, Map<Long, Long> currentPeriodIdMap, Map<Long, Long> costAccount2QueryPeriodMap) {
        Set<Long> accIds = new HashSet(16);
        if (accFilters != null && accFilters.size() == 1) {

            QFilter accFilter = accFilters.iterator().next();

            // The group-account condition is added onto the caller's filter object itself, so the
            // filter in the set is changed.
            new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("entryentity.costaccount", accFilter, this.filterGroupAcct);

            DataSet accIdDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord", "id", accFilter.toArray(), null);
            // Ids go into a set, so a record matched by several filters is read only once.
            for (Row row : accIdDS) {
                accIds.add(row.getLong("id"));
            }
        } else if (accFilters != null && accFilters.size() > 1) {

            List<Input> accidInputs = new ArrayList<>(16);
            for (QFilter accFilter : accFilters) {

                new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("entryentity.costaccount", accFilter, this.filterGroupAcct);

                Input accinput = new OrmInput(this.getClass().getName(), "cal_account_grouprecord", "id", accFilter.toArray());
                accidInputs.add(accinput);
            }
            DataSet accIdDS = Algo.create(this.getClass().getName()).createDataSet(accidInputs.toArray(new OrmInput[0]));
            for (Row row : accIdDS) {
                accIds.add(row.getLong("id"));
            }
        }

        DataSet accReocrdDS = null;
        // Built up front for both the empty result and the batched inputs. groupid and billstatus
        // come from expressions, so their types are set to string explicitly.
        RowMeta rowMeta = ORM.create().createRowMeta("cal_account_grouprecord", "id,groupsetting,"
                + "iscompleted,costcolumn,"
                + "costfields,groupvalue,"
                + "entryentity.type as type,entryentity.bizbillid as bizbillid,entryentity.billno as billno,"
                + "costaccounttype as booktype,costaccounttype.isingroup as isingroup,"
                + "entryentity.calbillid as calbillid,entryentity.calentryid as calentryid,entryentity.costrecordentryid as costrecordentryid,"
                + "entryentity.costaccount as costaccount, entryentity.material as material,"
                + "entryentity.bookdate as bookdate,"
                + "entryentity.period as period,entryentity.period.enddate as periodenddate,"
                + "entryentity.baseqty as baseqty,entryentity.occupiedqty as occupiedqty, "
                + "entryentity.weight as weight,entryentity.groupno as groupno,entryentity.isbeforeperiod as isbeforeperiod,"
                + "TO_CHAR(id) as groupid,'C' as billstatus");
        rowMeta.getField("groupid").setDataType(DataType.StringType);
        rowMeta.getField("billstatus").setDataType(DataType.StringType);
        // Returning a typed empty dataset instead of null lets the callers' union and join still
        // work.
        if (accIds.isEmpty()) {
            DataSet emptyDs = Algo.create(this.getClass().getName()).createDataSet(new ArrayList(16), rowMeta);
            return emptyDs;
        }

        // Up to 50000 ids are read with one query; more are split into OrmInputs of at most 50000
        // ids each.
        if (accIds.size() <= BATCH_IN_SIZE) {
            QFilter accFilter = new QFilter("id", QCP.in, accIds);
            accReocrdDS = QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), "cal_account_grouprecord",
                            "id,groupsetting,"
                                    + "iscompleted,costcolumn,"
                                    + "costfields,groupvalue,"
                                    + "entryentity.type as type,entryentity.bizbillid as bizbillid,entryentity.billno as billno,"
                                    + "costaccounttype as booktype,costaccounttype.isingroup as isingroup,"
                                    + "entryentity.calbillid as calbillid,entryentity.calentryid as calentryid,entryentity.costrecordentryid as costrecordentryid,"
                                    + "entryentity.costaccount as costaccount, entryentity.material as material,"
                                    + "entryentity.bookdate as bookdate,"
                                    + "entryentity.period as period,entryentity.period.enddate as periodenddate,"
                                    + "entryentity.baseqty as baseqty,entryentity.occupiedqty as occupiedqty, "
                                    + "entryentity.weight as weight,entryentity.groupno as groupno,entryentity.isbeforeperiod as isbeforeperiod,"
                                    + "TO_CHAR(id) as groupid,'C' as billstatus",
                            accFilter.toArray(), null);

        } else {
            List<Input> accReocrdInputs = new ArrayList<>(16);
            Lists.partition(new ArrayList<>(accIds), BATCH_IN_SIZE).forEach(list -> {
                QFilter accFilter1 = new QFilter("id", QCP.in, list);
                Input accinput1 = new OrmInput(this.getClass().getName(), "cal_account_grouprecord",
                        "id,groupsetting,"
                                + "iscompleted,costcolumn,"
                                + "costfields,groupvalue,"
                                + "entryentity.type as type,entryentity.bizbillid as bizbillid,entryentity.billno as billno,"
                                + "costaccounttype as booktype,costaccounttype.isingroup as isingroup,"
                                + "entryentity.calbillid as calbillid,entryentity.calentryid as calentryid,entryentity.costrecordentryid as costrecordentryid,"
                                + "entryentity.costaccount as costaccount, entryentity.material as material,"
                                + "entryentity.bookdate as bookdate,"
                                + "entryentity.period as period,entryentity.period.enddate as periodenddate,"
                                + "entryentity.baseqty as baseqty,entryentity.occupiedqty as occupiedqty, "
                                + "entryentity.weight as weight,entryentity.groupno as groupno,entryentity.isbeforeperiod as isbeforeperiod,"
                                + "TO_CHAR(id) as groupid,'C' as billstatus", accFilter1.toArray(), rowMeta);
                accReocrdInputs.add(accinput1);
            });
            accReocrdDS = Algo.create(this.getClass().getName())
                    .createDataSet(accReocrdInputs.toArray(new OrmInput[0]));
        }
        // When later groups are not considered, only rows whose (costaccount, period) pair is in
        // the map are kept. A non-empty query-period map overrides the current-period map per
        // cost account, and cost accounts absent from it keep their current period.
        if (!this.needAfterGroup) {
            DataSet costAccountPeriodDS = null;
            if (costAccount2QueryPeriodMap != null && !costAccount2QueryPeriodMap.isEmpty()) {
                Map<Long, Long> periodIdMap = new HashMap<>(16);
                if (currentPeriodIdMap != null) {
                    periodIdMap.putAll(currentPeriodIdMap);
                }
                periodIdMap.putAll(costAccount2QueryPeriodMap);
                costAccountPeriodDS = getResolveCostAccountCurPeriodDS(periodIdMap);

            } else if (currentPeriodIdMap != null && !currentPeriodIdMap.isEmpty()) {

                costAccountPeriodDS = getResolveCostAccountCurPeriodDS(currentPeriodIdMap);

            }
            // When both period maps are null or empty, no period restriction is applied even
            // though later groups are excluded. The inner join keeps only the account group
            // columns.
            if (costAccountPeriodDS != null) {
                accReocrdDS = accReocrdDS.join(costAccountPeriodDS, JoinType.INNER).on("costaccount", "costaccount")
                        .on("period", "period")
                        .select(accReocrdDS.getRowMeta().getFieldNames(), null)
                        .finish();
            }
        }
        return accReocrdDS;
    }

    /**
     * Builds an in-memory two-column dataset with one row per map entry. An account mapped to 0
     * therefore matches only rows whose period is 0.
     */
    private DataSet getResolveCostAccountCurPeriodDS(Map<Long, Long> currentPeriodIdMap) {
        RowMeta rowMeta = new RowMeta(
                new Field[]{new Field("costaccount", DataType.LongType), new Field("period", DataType.LongType)});
        DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, Long> entry : currentPeriodIdMap.entrySet()) {
            Long costAccountid = entry.getKey();
            Long period = entry.getValue();
            builder.append(new Object[]{costAccountid, period});
        }
        return builder.build();
    }

    /**
     * @param bgFilters
     * @param spBgFilters
     * @param needQuerTwice        是否查询两次
     * @param currentPeriodMap     成本账户对应的当前期间id，为空时按启用的成本账户重新获取
     * @param costAccount2PeriodId 成本账户与查询期间的对应关系
     * @return
     */
    private DataSet getBizGroupRecordAndSpecialRecordDataSet(Set<QFilter> bgFilters, Set<QFilter> spBgFilters, boolean needQuerTwice, Map<Long, Long> currentPeriodMap, Map<Long, Long> costAccount2PeriodId) {
        // Reads business rows and removes identical ones, then joins them to cost records. The
        // result is narrowed to the special dataset's columns, unioned with the special rows, and
        // reduced per id, group setting and book type.
        DataSet bgRecordDS = getBizGrouopRecordDataSet(bgFilters);
        bgRecordDS = bgRecordDS.distinct();
        DataSet groupRecordDS = getBizGroupJoinCostRecordDS(bgRecordDS);

        DataSet specialGroupRecordDS = this.specialGroupRecordBuilder.getSpecialGroupRecord(spBgFilters, needQuerTwice);

        // Built from the same special filters as the special rows, and passed to the reducer.
        Map<Long, String> chargeOffEidCalparamstrMap = this.specialGroupRecordBuilder.getChargeOffEidCalparamstrMap(spBgFilters);

        // Every column of the special dataset must exist in the joined business dataset. The
        // select also puts them in the special dataset's order so the union lines up.
        groupRecordDS = groupRecordDS.select(specialGroupRecordDS.getRowMeta().getFieldNames());
        groupRecordDS = groupRecordDS.union(specialGroupRecordDS);

        // Only cost accounts with status "C" and enable "1" are read. Their account cost type is
        // passed to the reducer, and their ids feed the current-period fallback.
        QFilter costFilter = new QFilter("status", QCP.equals, "C");
        costFilter.and("enable", QCP.equals, "1");
        Set<Long> allCostaccountIds = new HashSet(16);
        Map<Long, String> accountCosttypeMap = new HashMap(16);
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                "id,accountcosttype", costFilter.toArray(), null);
        try (DataSet ds2 = ds) {
            for (Row row : ds2) {
                Long costAccountId = row.getLong("id");
                allCostaccountIds.add(costAccountId);
                accountCosttypeMap.put(costAccountId, row.getString("accountcosttype"));
            }
        } catch (final Throwable e2) {
            throw e2;
        }
        // The bill-id paths pass no current periods, so the periods of every enabled cost account
        // are looked up here.
        if (currentPeriodMap == null || currentPeriodMap.isEmpty()) {
            currentPeriodMap = getCurrentPeriodMap(allCostaccountIds);
        }
        // The reducer gets the period maps, cost column and sub-element constants, and both flags.
        // All output rows therefore come from this reduction.
        groupRecordDS = groupRecordDS.groupBy(new String[]{"id", "groupsetting", "booktype"})
                .reduceGroup(new BizGroupRecordBuilderFunction(currentPeriodMap, costcolumn, getCostFields(), this.needAfterGroup, costAccount2PeriodId, this.is23not13Group, accountCosttypeMap, chargeOffEidCalparamstrMap));
        return groupRecordDS;
    }

    private Map<Long, Long> getCurrentPeriodMap(Set<Long> allCostaccountIds) {
        // Accounts are sent to PeriodHelper in batches of 500. Accounts with no current period map
        // to 0, as in the cost-account path.
        Map<Long, DynamicObject> currentPeriodDynMap = new HashMap(allCostaccountIds.size());
        // toArray yields Object elements, so each id is cast back to Long while building the batch
        // set.
        Lists.partition(Arrays.asList(allCostaccountIds.toArray()), 500).forEach(list -> {
            Set<Long> idSet = new HashSet(list.size());
            for (Object id : list) {
                idSet.add((Long) id);
            }
            Map<Long, DynamicObject> periodsMap = PeriodHelper.getCurrentPeriods(idSet);
            currentPeriodDynMap.putAll(periodsMap);
        });
        Map<Long, Long> currentPeriodMap = new HashMap(16);
        for (Long allCostaccountId : allCostaccountIds) {
            DynamicObject periodDyn = currentPeriodDynMap.get(allCostaccountId);
            Long periodid = 0L;
            if (periodDyn != null) {
                periodid = periodDyn.getLong("id");
            }
            currentPeriodMap.put(allCostaccountId, periodid);
        }
        return currentPeriodMap;
    }

    /**
     * 过滤条件通过前面的filter
     *
     * @param bgFilters
     * @return
     */
    private DataSet getBizGrouopRecordDataSet(Set<QFilter> bgFilters) {
        // Works in two phases like the account group read: first the ids of im_bgrecord rows
        // matching any filter, then their entry rows. A null or empty filter set gives an empty
        // dataset with the im_bgrecord columns.
        Set<Long> bgIds = new HashSet(16);
        if (bgFilters != null && bgFilters.size() == 1) {
            DataSet bgIdDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_bgrecord", "id", ((QFilter) bgFilters.iterator().next()).toArray(), null);
            for (Row row : bgIdDS) {
                bgIds.add(row.getLong("id"));
            }
        } else if (bgFilters != null && bgFilters.size() > 1) {
            List<Input> idInputs = new ArrayList<>(16);
            for (QFilter filter : bgFilters) {
                Input input = new OrmInput(this.getClass().getName(), "im_bgrecord", "id", filter.toArray());
                idInputs.add(input);
            }
            DataSet bgIdDS = Algo.create(this.getClass().getName()).createDataSet(idInputs.toArray(new OrmInput[0]));
            // The id set absorbs records matched by more than one filter, such as an owner filter
            // and a profit-center filter on the same record.
            for (Row row : bgIdDS) {
                bgIds.add(row.getLong("id"));
            }
        }

        DataSet bgRecordDS = null;
        // A typed empty dataset keeps the later distinct, joins and unions working when nothing
        // matched.
        if (bgIds.isEmpty()) {
            RowMeta rowMeta = ORM.create().createRowMeta("im_bgrecord", "id,bgsetting,bgsetting.grouptype,"
                    + "iscompleted,groupvalue,"
                    + "entryentity.type as type,entryentity.bizbillid as bizbillid,entryentity.bookdate as bookdate,entryentity.bizentryid as bizentryid,"
                    + "entryentity.billno as billno,entryentity.owner as owner,entryentity.profitcenter as profitcenter,entryentity.formid as bizentityobject,"
                    + "mulaccounttype");
            bgRecordDS = Algo.create(this.getClass().getName()).createDataSet(new ArrayList(16), rowMeta);
        } else if (bgIds.size() <= BATCH_IN_SIZE) {
            QFilter filter = new QFilter("id", QCP.in, bgIds);
            bgRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_bgrecord", "id,bgsetting,bgsetting.grouptype,"
                    + "iscompleted,groupvalue,"
                    + "entryentity.type as type,entryentity.bizbillid as bizbillid,entryentity.bookdate as bookdate,entryentity.bizentryid as bizentryid,"
                    + "entryentity.billno as billno,entryentity.owner as owner,entryentity.profitcenter as profitcenter,entryentity.formid as bizentityobject,"
                    + "mulaccounttype",
                    filter.toArray(), null);
        } else {

            List<Input> bgReocrdInputs = new ArrayList<>(16);
            Lists.partition(new ArrayList<>(bgIds), BATCH_IN_SIZE).forEach(list -> {
                QFilter filter1 = new QFilter("id", QCP.in, list);
                Input input1 = new OrmInput(this.getClass().getName(), "im_bgrecord", "id,bgsetting,bgsetting.grouptype,"
                        + "iscompleted,groupvalue,"
                        + "entryentity.type as type,entryentity.bizbillid as bizbillid,entryentity.bookdate as bookdate,entryentity.bizentryid as bizentryid,"
                        + "entryentity.billno as billno,entryentity.owner as owner,entryentity.profitcenter as profitcenter,entryentity.formid as bizentityobject,"
                        + "mulaccounttype",
                        filter1.toArray());
                bgReocrdInputs.add(input1);
            });
            bgRecordDS = Algo.create(this.getClass().getName())
                    .createDataSet(bgReocrdInputs.toArray(new OrmInput[0]));
        }
        return bgRecordDS;
    }

    /**
     * 设置是否忽略集团账簿
     *
     * @param filterGroupAcct
     */
    public void setFilterGroupAcct(boolean filterGroupAcct) {
        // Must be called before any query method. The flag selects the owner lookup and is handed
        // to every group-account filter helper call.
        this.filterGroupAcct = filterGroupAcct;
    }

    public Map<Long, Long> getCostAccount2QueryPeriodMap() {
        // Returns null when the parameter map is null or has no costAccount2QueryPeriodMapKey
        // entry. The unchecked cast expects Long keys and values.
        Map<Long, Long> costAccount2QueryPeriodMap = null;
        if (this.bizGroupCusParamMap != null) {
            costAccount2QueryPeriodMap = (Map) this.bizGroupCusParamMap.get("costAccount2QueryPeriodMapKey");
        }
        return costAccount2QueryPeriodMap;
    }

    private Collection<DynamicObject> getCalBillRules(String bizbillentityname) {
        // Matches rules by the source bill's number and keeps only rules with enable "1".
        QFilter filter = new QFilter("sourcebill.number", "=", bizbillentityname);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] billRules = BusinessDataServiceHelper.load("cal_calbillrule", BizGroupRecordBuilder.CALRULEFIELDS,
                filter.toArray());
        // Null entries in the loaded array are skipped; the returned set has no defined order.
        Set<DynamicObject> billRuleSet = new HashSet(billRules.length);
        for (DynamicObject rull : billRules) {
            if (rull != null) {
                billRuleSet.add(rull);
            }
        }
        return billRuleSet;
    }
}
