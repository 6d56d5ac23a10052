/*
 * Recomputes the stock type of cost-accounting rows for one cost account and writes changed values
 * back to the database. initParams reads the task parameters and resolves the account's owners and
 * the storage units of the accounting org. Then, for each requested entity, getBillDS loads rows
 * by account, period or book date and materials, and the rows are matched to material accounting
 * info in a fixed order: storage unit, owner, accounting org, then org-independent info. Rows
 * whose matched group differs from the stored stock type are batched into SQL updates under a
 * sharding hint, and if any changed, the current user gets a message.
 */
package kd.fi.cal.business.task;

import com.alibaba.fastjson.JSONArray;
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
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * 处理存货类别变更，更新需要修改存货类别的表
 */
public class StockTypeChangedUpdateTask extends AbstractTask {

    /**
     * Shared logger; it records the batch string, the query filters per entity and cache restore
     * failures.
     */
    private static final Log logger = LogFactory.getLog(StockTypeChangedUpdateTask.class);

    /**
     * Entities handled when the task parameters name none; cal_balance and cal_bal have SQL and
     * filters below but run only when named in entityIds.
     */
    private static final List allEntityIds = Arrays.asList("cal_costrecord_subentity",
            "cal_costadjust_subentity", "cal_costdiffgroupbill", "cal_initbill", "cal_price_provbill",
            "cal_price_revbill", "cal_standcost_bal", "cal_stdcostdiffbill");
    /**
     * Application cache of the "cal" app; it holds only cache ids of material accounting DataSets,
     * keyed by pageOpTime.
     */
    private IAppCache CACHE = AppCache.get("cal");

    /**
     * Prefix of every material-info cache key, so runs that pass the same pageOpTime reuse the
     * same cached DataSets.
     */
    private String pageOpTime = null;
    private Long costAccountId = null;
    private Long calorg = null;
    /**
     * Period numbers for the balance tables: periodEq selects one period, periodLa selects every
     * later period, and periodEq wins when both are set.
     */
    private Integer periodEq = null;
    private Integer periodLa = null;
    private Date begindate = null;
    private Date enddate = null;
    /**
     * Period ids; periodIdEq and periodIdLa filter the cost difference group bill, and with
     * curPeriod they pick the period named in the message.
     */
    private Long curPeriod = null;
    private Long periodIdEq = null;
    private Long periodIdLa = null;
    /**
     * Material master ids limiting both the rows read and the material info queried; null or empty
     * means no material limit.
     */
    private Set<Object> materialIds = null;

    /**
     * Entities processed by execute, in this order; filled once by initParams.
     */
    private List<String> needHandleEntitys = new ArrayList<>(4);

    private Set<Long> allOwners = new HashSet<>(4);
    private List<Long> storageOrgUnits = new ArrayList<>(4);
    /**
     * Update parameters per entity, each an array of new stock type and row id; filled by
     * collectDBParams and read by saveToDB.
     */
    private Map<String, List<Object[]>/*参数*/> entity2DBParams = new HashMap<>(4);
    /**
     * Count of rows queued for the entity being processed; reset by execute before each entity and
     * returned by doTask.
     */
    private int updateSize = 0;


    /**
     * Entry point of the scheduled task; initParams must run first because every other method
     * reads the fields it sets.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        String batchStr = (String) paramMap.get("BATCHSTR");
        logger.info("StockTypeChangedUpdateTask：" + batchStr);
        this.pageOpTime = (String) paramMap.get("pageOpTime");
        this.initParams(paramMap);
        try {
            int entryCount = 0;
            for (String entityId : needHandleEntitys) {
                // Reset here so that doTask returns only the rows changed for this entity, which
                // execute then adds to the total.
                updateSize = 0;
                entryCount += this.doTask(entityId);
            }
            // The message is sent only when at least one row of any entity got a new stock type.
            if (entryCount > 0) {
                this.sendSysMsg(requestContext);
            }
        } finally {
        }
    }

    /**
     * Builds and sends an in-app message telling the user running the task which accounting org,
     * cost account and period were updated.
     */
    private void sendSysMsg(RequestContext ctx) {
        DynamicObject costAccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "id,number,calorg.name", new QFilter[]{new QFilter("id", "=", costAccountId)});
        // The period is taken from periodIdEq, else periodIdLa, else curPeriod; with periodIdEq
        // null and periodIdLa 42, period 42 is named.
        DynamicObject periodDy = QueryServiceHelper.queryOne("bd_period",
                "id,name", new QFilter[]{new QFilter("id", "=", periodIdEq != null ? periodIdEq : periodIdLa != null ? periodIdLa : curPeriod)});

        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());//直接发消息通知类型
        msgInfo.setEntityNumber("cal_queuesetting");//消息指向的实体编码
        //指定消息接收人
        List<Long> userList = new ArrayList<Long>();
        // The only receiver is the user whose request context runs the task.
        userList.add(Long.valueOf(ctx.getUserId()));
        msgInfo.setUserIds(userList);
        //主题
        String title = ResManager
                .loadKDString("核算组织：“%1$s”、账簿编码：“%2$s”、期间：“%3$s”；更新存货类别处理",
                        "StockTypeChangedUpdateTask_0", "fi-cal-business", new Object[0]);
        // The three placeholders are filled in order with the accounting org name, the cost
        // account number and the period name; the content below uses the same order.
        msgInfo.setTitle(String.format(title, costAccountDy.getString("calorg.name"), costAccountDy.getString("number"), periodDy.getString("name")));
        //内容
        String content = ResManager
                .loadKDString("核算组织：“%1$s”、账簿编码：“%2$s”、期间：“%3$s”；存货类别全部更新成功！",
                        "StockTypeChangedUpdateTask_1", "fi-cal-business", new Object[0]);
        msgInfo.setContent(String.format(content, costAccountDy.getString("calorg.name"), costAccountDy.getString("number"), periodDy.getString("name")));

        MessageCenterServiceHelper.sendMessage(msgInfo);

    }

    /**
     * Loads one entity's rows, matches them against material accounting info in four passes,
     * queues changed rows and writes them; returns 0 when the entity has no usable filter.
     */
    private int doTask(String entityId) {
        DataSet billDS = this.getBillDS(entityId);
        if (billDS == null) {
            return 0;
        }
        // Each pass returns only the rows it could not match, so a row is settled by the first
        // level that has info for its material: storage unit, then owner, then accounting org.
        billDS = this.joinAndCollectDBParams(billDS, entityId, "storageorgunit", storageOrgUnits);
        billDS = this.joinAndCollectDBParams(billDS, entityId, "owner", allOwners);
        billDS = this.joinAndCollectDBParams(billDS, entityId, "calorg", Collections.singleton(calorg));

        // Last pass joins on material alone with the org-independent info; rows still unmatched
        // after it keep their stock type, so its result is not used.
        joinAndCollectDBParams(billDS, entityId, null, null);

        // Writes the queued parameters before doTask returns the count for this entity.
        this.saveToDB();
        return updateSize;
    }

    /**
     * 与物料核算策略关联，并收集更新参数
     *
     * @param billDS
     * @param entityId
     * @param onField
     * @param orgIds
     * @return DataSet 返回无结果的数据集
     */
    private DataSet joinAndCollectDBParams(DataSet billDS, String entityId, String onField, Collection<Long> orgIds) {
        // Material accounting info for all given orgs, built as the union of one cached DataSet
        // per org.
        DataSet materialCalInfo = null;
        // A null or empty org collection falls through to the org-independent info loaded with a
        // null org.
        if (orgIds != null && !orgIds.isEmpty()) {
            for (Long orgId : orgIds) {
                DataSet infos = this.getMaterialCalInfoFromCache(orgId);
                if (materialCalInfo == null) {
                    materialCalInfo = infos;
                    continue;
                }
                materialCalInfo = materialCalInfo.union(infos);
            }
        } else {
            materialCalInfo = this.getMaterialCalInfoFromCache(null);
        }
        // Left join keeps every bill row; rows without matching info get a null group and go to
        // the unmatched half below.
        JoinDataSet joinDataSet = billDS.join(materialCalInfo, JoinType.LEFT).on("material", "masterid");
        // When an org field is given, the info must also have been created by the org in that
        // field of the row, so the match is per material and per org.
        if (onField != null) {
            joinDataSet.on(onField, "createorg");
        }

        // The selected bill columns keep the aliases set in getBillSelectFields, so the next pass
        // can join the unmatched rows again by the same names.
        DataSet dataSet = joinDataSet.select(
                new String[]{"id", "calorg", "owner", "storageorgunit", "material", "oristocktype"},
                new String[]{"group"}).finish();

        // 分割有物料核算信息和无物料核算信息的记录；
        // 有物料核算信息的参数收集，并返回无结果数据集用于下一次循环
        DataSet[] resultDSs = dataSet.splitByFilter(new String[]{"group <> null"}, true);
        // The first split holds rows that found a group; only these produce update parameters.
        this.collectDBParams(entityId, resultDSs[0]);
        // The second split, rows with no group, is handed to the next, broader pass.
        return resultDSs[1];
    }

    /**
     * Runs the queued updates entity by entity, each under its own sharding hint built from the
     * cost account and the period or date range.
     */
    private void saveToDB() {
        for (Map.Entry<String, List<Object[]>> entry : entity2DBParams.entrySet()) {
            String entity = entry.getKey();
            List<Object[]> params = entry.getValue();
            // try-with-resources closes the hint context after each entity, so its conditions
            // don't reach the next entity's statements.
            try (ShardingHintContext ctx = getShardingHintContext(entity)) {
                // getShardingHintContext returns null for an unknown entity, and then no hint is
                // set.
                if (ctx != null) {
                    ctx.set();
                }
                // Batches of at most 5000 rows per call; 12000 queued rows run as batches of 5000,
                // 5000 and 2000.
                Lists.partition(params, 5000).forEach(list -> {
                    // Each parameter array is new stock type then row id, matching the two
                    // placeholders of the SQL.
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), getDBUpdateSql(entity), list);
                });
            }
        }
    }

    /**
     * Maps an entity to the SQL that sets the stock type of one row; returns null for entities
     * without a mapping.
     */
    private String getDBUpdateSql(String entity) {
        switch (entity) {
            // Balance and difference group tables are updated by header id fid; the bill entities
            // by entry id fentryid, matching the entry id selected as id.
            case "cal_balance":
                return "update t_cal_balance set fstocktypeid = ? where fid = ?";
            case "cal_bal":
                return "update t_cal_bal set fstocktypeid = ? where fid = ?";
            case "cal_standcost_bal":
                return "update t_cal_standcost_bal set fstocktypeid = ? where fid = ?";
            case "cal_initbill":
                return "update t_cal_initbillentry set fstocktypeid = ? where fentryid = ?";
            case "cal_costdiffgroupbill":
                return "update t_cal_diffgroupbill set fstocktypeid = ? where fid = ?";
            case "cal_price_provbill":
                return "update t_cal_price_proventry set fstocktypeid = ? where fentryid = ?";
            case "cal_price_revbill":
                return "update t_cal_pricerevbillentry set fstocktypeid = ? where fentryid = ?";
            case "cal_stdcostdiffbill":
                return "update t_cal_stdcostdiffentry set fstocktypeid = ? where fentryid = ?";
            case "cal_costadjust_subentity":
                return "update t_cal_costadjustbillentry set fstocktypeid = ? where fentryid = ?";
            case "cal_costrecord_subentity":
                return "update t_cal_calcostrecordentry set fstocktypeid = ? where fentryid = ?";
            default:
        }
        return null;
    }

    /**
     * Builds the sharding hint for an entity's table: balance tables by cost account and period,
     * bill tables by cost account and book-date range.
     */
    private ShardingHintContext getShardingHintContext(String entity) {
        List<ShardingHintContext.ShardingHintCondition> costaccountidFilter = new ArrayList<>(8);
        // The two condition lists differ only in the cost account column name, fcostaccountid or
        // fcostaccount, as each table names it.
        List<ShardingHintContext.ShardingHintCondition> costaccountFilter = new ArrayList<>(8);

        costaccountidFilter.add(new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId));
        costaccountFilter.add(new ShardingHintContext.ShardingHintCondition("fcostaccount", FilterType.eq, this.costAccountId));
        // Each date bound is added only when given, so an open range hints on the cost account
        // alone.
        if (begindate != null) {
            costaccountidFilter.add(new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, this.begindate));
            costaccountFilter.add(new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, this.begindate));
        }
        if (enddate != null) {
            costaccountidFilter.add(new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, this.enddate));
            costaccountFilter.add(new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, this.enddate));
        }

        // Each case names the header table of the entity, so the hint is on the table whose
        // columns the conditions name.
        switch (entity) {
            case "cal_balance":
                // Same rule as getBillFilters: an exact period when periodEq is set, otherwise
                // every period after periodLa.
                if (periodEq != null) {
                    return ShardingHintContext.create("t_cal_balance",
                            new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId),
                            new ShardingHintContext.ShardingHintCondition("fperiod", FilterType.eq, this.periodEq));
                } else {
                    return ShardingHintContext.create("t_cal_balance",
                            new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId),
                            new ShardingHintContext.ShardingHintCondition("fperiod", FilterType.gt, this.periodLa)
                    );
                }

            case "cal_bal":
                if (periodEq != null) {
                    return ShardingHintContext.create("t_cal_bal",
                            new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId),
                            new ShardingHintContext.ShardingHintCondition("fperiod", FilterType.eq, this.periodEq));
                } else {
                    return ShardingHintContext.create("t_cal_bal",
                            new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId),
                            new ShardingHintContext.ShardingHintCondition("fperiod", FilterType.gt, this.periodLa)
                    );
                }
            case "cal_standcost_bal":
                if (periodEq != null) {
                    return ShardingHintContext.create("t_cal_standcost_bal",
                            new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId),
                            new ShardingHintContext.ShardingHintCondition("fperiod", FilterType.eq, this.periodEq));
                } else {
                    return ShardingHintContext.create("t_cal_standcost_bal",
                            new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId),
                            new ShardingHintContext.ShardingHintCondition("fperiod", FilterType.gt, this.periodLa)
                    );
                }
            // Bill tables all use the cost account and date conditions built above.
            case "cal_initbill":
                return ShardingHintContext.create("t_cal_initbill", costaccountidFilter.toArray(new ShardingHintContext.ShardingHintCondition[0]));
            case "cal_costdiffgroupbill":
                return ShardingHintContext.create("t_cal_diffgroupbill", costaccountidFilter.toArray(new ShardingHintContext.ShardingHintCondition[0]));
            case "cal_price_provbill":
                return ShardingHintContext.create("t_cal_price_provbill", costaccountidFilter.toArray(new ShardingHintContext.ShardingHintCondition[0]));
            case "cal_price_revbill":
                return ShardingHintContext.create("t_cal_price_revbill", costaccountidFilter.toArray(new ShardingHintContext.ShardingHintCondition[0]));
            case "cal_stdcostdiffbill":
                return ShardingHintContext.create("t_cal_stdcostdiff", costaccountFilter.toArray(new ShardingHintContext.ShardingHintCondition[0]));
            case "cal_costadjust_subentity":
                return ShardingHintContext.create("t_cal_costadjustbill", costaccountFilter.toArray(new ShardingHintContext.ShardingHintCondition[0]));
            case "cal_costrecord_subentity":
                return ShardingHintContext.create("t_cal_calcostrecord", costaccountidFilter.toArray(new ShardingHintContext.ShardingHintCondition[0]));
            default:
                return null;
        }
    }

    /**
     * Queues an update for each matched row whose group differs from its stored stock type and
     * counts it in updateSize.
     */
    private void collectDBParams(String entity, DataSet resultDS) {
        List<Object[]> params = new ArrayList<>(4);
        for (Row row : resultDS) {
            Long id = row.getLong("id");
            Long oristocktype = row.getLong("oristocktype");
            Long group = row.getLong("group");
            // With group 101 and oristocktype 100 the row queues {101, id}; with both 100 it is
            // skipped as already right.
            if (group != null && group.compareTo(oristocktype) != 0) {
                this.updateSize++;
                params.add(new Object[]{group, id});
            }
        }
        // Nothing is stored when no row changed, so saveToDB skips entities without updates.
        if (!params.isEmpty()) {
            // A later pass for the same entity adds its rows to the list already queued.
            if (entity2DBParams.containsKey(entity)) {
                entity2DBParams.get(entity).addAll(params);
            } else {
                entity2DBParams.put(entity, params);
            }
        }
    }

    /**
     * Reads one entity's rows for this run; returns null when getBillFilters gives no filter,
     * which doTask treats as nothing to do.
     */
    private DataSet getBillDS(String entityId) {
        List<QFilter> filters = this.getBillFilters(entityId);
        logger.info("存货类别重取查询" + entityId + "条件：" + filters);
        if (filters == null) {
            return null;
        }
        String selectFields = this.getBillSelectFields(entityId);

        List<Input> inputs = new ArrayList<>(4);
        // One ORM input per filter, so each date slice is read as its own query.
        for (QFilter filter : filters) {
            Input input = new OrmInput(this.getClass().getName(), entityId, selectFields,
                    new QFilter[]{filter}
            );
            inputs.add(input);
        }
        // The inputs are read together into one DataSet that holds the rows of all slices.
        DataSet billDataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0]));
        return billDataSet;
    }

    /**
     * Gives every entity the same column aliases, id, calorg, owner, storageorgunit, material and
     * oristocktype, so the joins and update parameters work the same for all; null for unknown
     * entities.
     */
    private String getBillSelectFields(String entityId) {
        switch (entityId) {
            case "cal_balance":
            case "cal_bal":
            case "cal_standcost_bal":
            case "cal_costdiffgroupbill":
                return "id,calorg,owner,storageorgunit,material,stocktype as oristocktype";
            case "cal_initbill":
            case "cal_stdcostdiffbill":
            case "cal_costadjust_subentity":
                // id is the entry id here, the key the entry-level update SQL uses.
                return "calorg,entryentity.owner as owner,entryentity.storageorgunit as storageorgunit," +
                        "entryentity.id as id,entryentity.material as material,entryentity.stocktype as oristocktype";
            // Cost records take the storage unit from the header, while owner, material and stock
            // type come from the entry.
            case "cal_costrecord_subentity":
                return "calorg,entry.owner as owner,storageorgunit,entry.id as id," +
                        "entry.material as material,entry.stocktype as oristocktype";
            // Price bills keep their org in a field named org, aliased to calorg like the others.
            case "cal_price_provbill":
            case "cal_price_revbill":
                return "org as calorg,entry.owner as owner,entry.storageorgunit as storageorgunit," +
                        "entry.id as id,entry.material as material,entry.stocktype as oristocktype";
            default:
        }
        return null;
    }

    /**
     * Builds the query filters for an entity; a null result means the entity is skipped.
     */
    private List<QFilter> getBillFilters(String entityId) {
        // Balance tables are filtered by period number; without periodEq or periodLa there is no
        // period to filter by and they are skipped.
        if ("cal_balance".equals(entityId) || "cal_bal".equals(entityId) || "cal_standcost_bal".equals(entityId)) {
            if (periodEq == null && periodLa == null) {
                return null;
            }
            QFilter filter = new QFilter("costaccount", "=", this.costAccountId);
            if (periodEq != null) {
                filter.and("period", "=", this.periodEq);
            } else if (periodLa != null) {
                filter.and("period", ">", this.periodLa);
            }
            if (materialIds != null && !materialIds.isEmpty()) {
                filter.and("material", "in", this.materialIds);
            }
            return Collections.singletonList(filter);
        }
        // The cost difference group bill uses period ids instead of period numbers and has no
        // material filter.
        if ("cal_costdiffgroupbill".equals(entityId)) {
            if (periodIdEq == null && periodIdLa == null) {
                return null;
            }
            QFilter filter = new QFilter("costaccount", "=", this.costAccountId);
            if (periodIdEq != null) {
                filter.and("period", "=", this.periodIdEq);
            } else if (periodIdLa != null) {
                filter.and("period", ">", this.periodIdLa);
            }
            return Collections.singletonList(filter);
        }

        // Remaining bill entities are filtered by cost account, materials and book date.
        QFilter filter = new QFilter("costaccount", "=", this.costAccountId);
        if (materialIds != null && !materialIds.isEmpty()) {
            // The material field lives on the entry, so its path takes the prefix from
            // getBillEntryKey.
            filter.and(getBillEntryKey(entityId) + ".material", "in", this.materialIds);
        }
        // With both dates set, DateUtils.getDateSplitFilters splits the range into several
        // book-date filters; each is ANDed with the common filter and read as a separate input by
        // getBillDS.
        if (begindate != null && enddate != null) {
            // xdb表单据表，需要拆分多个数据源查询
            List<QFilter> bookdateFilters = DateUtils.getDateSplitFilters(begindate, enddate, "bookdate");
            for (QFilter bookdateFilter : bookdateFilters) {
                bookdateFilter.and(filter);
            }
            return bookdateFilters;
        }
        // With only one date, the open bound is added to the single filter.
        if (begindate != null) {
            filter.and("bookdate", ">=", this.begindate);
        }
        if (enddate != null) {
            filter.and("bookdate", "<=", this.enddate);
        }

        return Collections.singletonList(filter);
    }

    /**
     * Returns the entry path of an entity: entryentity for cost adjustment, standard cost
     * difference and init bills, an empty string for cal_bal, cal_balance and the difference group
     * bill, and entry for all others.
     */
    public static String getBillEntryKey(String entity) {
        if ("cal_costadjust_subentity".equals(entity) || "cal_costadjustbill".equals(entity) ||
                "cal_stdcostdiffbill".equals(entity) || "cal_initbill".equals(entity)) {
            return "entryentity";
        }
        if ("cal_bal".equals(entity) || "cal_balance".equals(entity) || "cal_costdiffgroupbill".equals(entity)) {
            return "";
        }
        return "entry";
    }

    /**
     * Returns material accounting info for one org, or the org-independent info for a null org,
     * from the application cache or a fresh query.
     */
    private DataSet getMaterialCalInfoFromCache(Long calorg) {
        // Key is pageOpTime, the marker and the org; with pageOpTime "T1" and org 5 it is
        // "T1#matcalinfo#5", and with a null org "T1#matcalinfo#".
        String cachekey = this.pageOpTime + "#matcalinfo#";
        if (calorg != null) {
            cachekey += calorg;
        }
        String cacheId = (String) this.CACHE.get(cachekey, String.class);
        DataSet infoDS = null;
        // A missing or expired cache id makes this fail; the error is logged and the info is
        // queried again below.
        try {
            infoDS = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), false);
        } catch (Exception e) {
            logger.error(e);
        }
        if (infoDS == null) {
            // Only records with status C; an org gets its strategy 7 records created by it, a null
            // org the strategy 5 records.
            QFilter filter = new QFilter("status", "=", "C");
            if (calorg != null) {
                filter.and("ctrlstrategy", "=", "7");
                filter.and("createorg", "=", calorg);
            } else {
                filter.and("ctrlstrategy", "=", "5");
            }
            QFilter materialFilter = new QFilter("masterid", "in", materialIds);
            // The material filter is applied only when materials were given; otherwise all records
            // of the strategy are read.
            if (materialIds != null && !materialIds.isEmpty()) {
                infoDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialcalinfo",
                        "createorg,masterid,ctrlstrategy,group",
                        new QFilter[]{filter, materialFilter},
                        null);
            } else {
                infoDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialcalinfo",
                        "createorg,masterid,ctrlstrategy,group",
                        new QFilter[]{filter},
                        null);
            }
            CacheHint cacheHint = new CacheHint();
            // Cache lifetime in seconds comes from the STOCKTYPE_CACHE_TIMEOUT parameter, so later
            // calls with the same key reuse the data until it expires.
            cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.STOCKTYPE_CACHE_TIMEOUT).intValue(), TimeUnit.SECONDS);
            CachedDataSet cache = infoDS.cache(cacheHint);
            cacheId = cache.getCacheId();
            this.CACHE.put(cachekey, cacheId);
            // The result is read back from the cached copy, the same way as on a cache hit.
            infoDS = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), false);
        }
        return infoDS;
    }

    /**
     * Reads the task parameters into fields and resolves the owners and storage units that
     * doTask's join passes use.
     */
    private void initParams(Map<String, Object> paramMap) {
        // calorg is parsed from its string form; costAccountId and the period numbers are cast
        // directly and must already be Long and Integer.
        this.calorg = Long.parseLong(paramMap.get("calorg").toString());
        this.costAccountId = (Long) paramMap.get("costAccountId");
        this.periodEq = (Integer) paramMap.get("periodEq");
        this.periodLa = (Integer) paramMap.get("periodLa");
        String begindate = (String) paramMap.get("begindate");
        // Dates and period ids come as strings of epoch milliseconds or ids; a missing key leaves
        // the field null.
        this.begindate = begindate == null ? null : new Date(Long.parseLong(begindate));
        String enddate = (String) paramMap.get("enddate");
        this.enddate = enddate == null ? null : new Date(Long.parseLong(enddate));
        String curPeriod = (String) paramMap.get("curPeriod");
        this.curPeriod = curPeriod == null ? null : Long.valueOf(Long.parseLong(curPeriod));
        String periodIdEq = (String) paramMap.get("periodIdEq");
        this.periodIdEq = periodIdEq == null ? null : Long.valueOf(Long.parseLong(periodIdEq));
        String periodIdLa = (String) paramMap.get("periodIdLa");
        this.periodIdLa = periodIdLa == null ? null : Long.valueOf(Long.parseLong(periodIdLa));

        // Materials may come as a JSON array, copied into a set of Longs, or as a set used as is.
        Object materialIds = paramMap.get("materialIds");
        if (materialIds instanceof JSONArray) {
            JSONArray materialIdArr = (JSONArray) materialIds;
            this.materialIds = new HashSet<>(4);
            for (Object id : materialIdArr) {
                this.materialIds.add((Long) id);
            }
        } else {
            this.materialIds = (Set<Object>) materialIds;
        }

        Object entityIdsValue = paramMap.get("entityIds");
        Set<String> entityIds = null;
        if (entityIdsValue instanceof JSONArray) {
            JSONArray entityIdArr = (JSONArray) entityIdsValue;
            entityIds = new HashSet<>(4);
            for (Object o : entityIdArr) {
                entityIds.add((String) o);
            }
        } else {
            entityIds = (Set<String>) entityIdsValue;
        }
        // An empty or missing entity list means every entity in allEntityIds is processed.
        if (entityIds != null && !entityIds.isEmpty()) {
            for (String entityId : entityIds) {
                this.needHandleEntitys.add(entityId);
            }
        } else {
            this.needHandleEntitys.addAll(allEntityIds);
        }

        // Owners of the cost account feed the owner pass of doTask; duplicates collapse in the
        // set.
        Long[] owners = AccountingSysHelper.getOwners(costAccountId);
        for (Long owner : owners) {
            this.allOwners.add(owner);
        }
        // Storage units of the accounting org feed the first join pass of doTask.
        this.storageOrgUnits = OrgHelper.getStorageOrgUnitByCalOrg(calorg);
    }
}
