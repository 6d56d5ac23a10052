/*
 * Fills in missing cost sub-element detail rows for the document entries of entities that are
 * costed by element. handle maps the entity name to the sub-entity that carries the costsubelement
 * field. It then loads every sub-element with its element into a shared map, queries the matching
 * entry rows, and walks them in entry-id order. For each batch of entries it finds the cached
 * sub-elements that the entry lacks and inserts zero-amount detail rows into the opening,
 * cost-record or cost-adjustment detail table, chosen by entity. Setters must run before handle,
 * and the cache must be loaded before any insert; two static helpers configure and run it for
 * given bill ids.
 */
package kd.fi.cal.business.calculate.domain;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.task.CalSubElementUpdateTask;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.util.CommonUtils;

/**
 * <p>（根据单据或要素）重算时处理子要素数据，如果明细不存在，则生成
 *
 */
public class SubEleReCalHandle {

    // 按单或按要素
    // 查询条件：核算主体、时间范围、物料、批号、单据分表
    // 单据分录缺少的子要素明细补充生成

    private List<Long> costActIds; // 成本核算主体id
    private List<Long> matIds; // 物料
    private Set<String> lotNums; // 批号
    private QFilter billFs; // 单据
    private Date startDate; // 单据起始日期
    private Date endDate; // 单据终止日期
    private int updateBatch; // 批量插入时的分录数
    private String entity; // 实体名称

    /**
     * Counts processed rows that carry a sub-element, not distinct entries: an entry with three
     * sub-element rows adds three.
     */
    private int entryCount = 0; // 分录行数

    /**
     * Maps each sub-element id to its element id. It is filled by cacheSubEleELeIdMap, and its key
     * set is the full list every entry is compared against. It is never cleared, so a second
     * handle call on the same instance adds to what the first loaded.
     */
    private final Map<Long, Long> subELeEleIdMap = new HashMap<>(16);

    /**
     * True makes each batch insert run in a new transaction; false joins the caller's transaction,
     * as both static helpers choose.
     */
    private boolean newTx = true;

    /**
     * When true, getBillDs restricts the query to bills in status C; the static helpers turn this
     * off.
     */
    private boolean filterStatus = true;

    /**
     * When true, only sub-elements with syncflag 1 are cached, so only those can be added as
     * missing details.
     */
    private boolean filterSyncflag = false;

    public void handle(String entity) {
        // Cost records and cost adjustment bills keep sub-elements in a sub-entity, so the name is
        // swapped to that sub-entity before metadata lookup and insert selection.
        if ("cal_costrecord".equals(entity)) {
            entity = "cal_costrecord_subentity";
        } else if ("cal_costadjustbill".equals(entity)) {
            entity = "cal_costadjust_subentity";
        }
        // entity must be stored before any other step, because the filter, query and insert
        // methods all read this field.
        this.entity = entity;
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(entity).findProperty("costsubelement");
        // 标准成本差异单以及不存在子要素属性的实体不需要处理
        if (!"cal_stdcostdiffbill".equals(entity) && prop != null) {
            // The cache must be loaded before inserting, since the insert methods take the missing
            // set from its key set.
            cacheSubEleELeIdMap();
            DataSet billDs = getBillDs();
            insertSubEle(billDs);
        }
    }

    /**
     * 按分录汇总已有的子要素，分批补齐缺失的子要素明细。
     *
     * @param billDs 需统计的单据
     */
    private void insertSubEle(DataSet billDs) {
        // Sorting by entry id keeps all rows of one entry together, so the entry-change check
        // below can tell when an entry is complete.
        billDs = billDs.orderBy(new String[]{"entryid"});
        Map<Long, Set<Long>> entryIdEleIdsMap = new HashMap<>(16);
        // 按分录id排序后逐行处理，达到指定批量后统一插入明细
        Map<Long, Map<String, Object>> entryIdInfosMap = new HashMap<>(16);
        Long beforeEntryId = null;
        for (Row row : billDs) {
            Long costSubElement = row.getLong("costsubelement");
            // Rows without a sub-element add nothing to either map, so an entry whose rows all
            // lack one never gets details here.
            if (costSubElement == null) {
                continue;
            }
            Long entryId = row.getLong("entryid");
            // The first row has no previous entry, so it never counts as a change.
            boolean diffEntryId = beforeEntryId != null && !beforeEntryId.equals(entryId);
            // 同一分录要素分录处理完才能处理下一分录
            if (diffEntryId && entryIdEleIdsMap.size() > updateBatch) {
                insertSubEle(entryIdEleIdsMap, entryIdInfosMap);
                entryIdEleIdsMap = new HashMap<>(16);
                entryIdInfosMap = new HashMap<>(16);
            }
            // Every row of an entry overwrites the same info map, so the last row's values are the
            // ones used for all inserted details of that entry.
            Map<String, Object> entryInfos = entryIdInfosMap.computeIfAbsent(entryId, k -> new HashMap<>(16));
            entryInfos.put("material", row.getLong("material"));
            entryInfos.put("baseqty", row.getBigDecimal("baseqty"));
            entryInfos.put("baseunit", row.getLong("baseunit"));
            entryInfos.put("localcurrency", row.getLong("localcurrency"));
            entryInfos.put("entryid", row.getLong("entryid"));
            entryInfos.put("yearinqty", row.getBigDecimal("yearinqty"));
            entryInfos.put("yearissueqty", row.getBigDecimal("yearissueqty"));
            entryInfos.put("id", row.getLong("id"));
            // Collects every sub-element already present on the entry; duplicates collapse in the
            // set.
            Set<Long> subEleIds = entryIdEleIdsMap.computeIfAbsent(row.getLong("entryid"), k -> new HashSet<>(16));
            subEleIds.add(costSubElement);
            beforeEntryId = entryId;
            entryCount++;
        }
        // 处理剩余的数据
        if (entryIdEleIdsMap.size() > 0) {
            // Flushes the last partial batch, which the in-loop check never reaches.
            insertSubEle(entryIdEleIdsMap, entryIdInfosMap);
        }
    }

    /**
     * 查询所有的子要素缓存到Map，用于为每个单据分录生成要素明细。
     */
    private void cacheSubEleELeIdMap() {
        // The always-true filter loads every sub-element unless the syncflag restriction applies.
        QFilter q = QFilter.of("1 = 1");
        if (filterSyncflag) {
            q = new QFilter("syncflag", "=", "1");
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CalSubElementUpdateTask.class.getName(), "cad_subelement", "id", q.toArray(), null)) {
            try (DataSet detailDataSet = QueryServiceHelper.queryDataSet(CalSubElementUpdateTask.class.getName(), "cad_elementdetail", "id,element,subelement", null, null)) {
                // The inner join keeps only sub-elements that have an element-detail row, taking
                // the sub-element id from the first set and the element from the second.
                try (DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement").select(new String[]{"id as subelement"}, new String[]{"element"}).finish()) {
                    for (Row row : joinDataSet) {
                        // If a sub-element appears in several detail rows, the last one read
                        // decides its element.
                        subELeEleIdMap.put(row.getLong("subelement"), row.getLong("element"));
                    }
                }
            }
        }
    }

    /**
     * <p>要素分录存在，要素明细不存在，则根据子要素分录生成明细
     *
     * @param entryIdEleIdsMap  要素分录对应的子要素Map
     * @param entryIdInfosMap   单据分录信息Map
     */
    private void insertSubEle(Map<Long, Set<Long>> entryIdEleIdsMap, Map<Long, Map<String, Object>> entryIdInfosMap) {
        // 期初
        this.insertInitSubEle(entryIdEleIdsMap, entryIdInfosMap);
        // 采集
        this.insertCostSubEle(entryIdEleIdsMap, entryIdInfosMap);
        // 调整
        this.insertAdjSubEle(entryIdEleIdsMap, entryIdInfosMap);
    }

    /**
     * Writes opening-balance details and runs only for cal_initbill. For each entry it takes the
     * cached sub-elements, removes those found on the entry, and inserts one row per remaining
     * sub-element. For example, with cache {A, B, C} and an entry holding {A}, rows for B and C
     * are added.
     */
    private void insertInitSubEle(Map<Long, Set<Long>> entryIdEleIdsMap, Map<Long, Map<String, Object>> entryIdInfosMap) {
        if (!"cal_initbill".equals(entity)) {
            return;
        }
        List<Object[]> insertParams = new ArrayList<>(16);
        IDGenerator idGenerator = new IDGenerator("");
        Set<Long> tmpBillIds = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> entry : entryIdEleIdsMap.entrySet()) {
            Long entryId = entry.getKey();
            // Never null: both maps get their key for an entry on the same row of the loop.
            Map<String, Object> fieldValuesMap = entryIdInfosMap.get(entryId);
            Object entryIdInfo = fieldValuesMap.get("entryid");
            Object materialInfo = fieldValuesMap.get("material");
            Object baseUnitInfo = fieldValuesMap.get("baseunit");
            Object baseQtyInfo = fieldValuesMap.get("baseqty");
            Object yearInQtyInfo = fieldValuesMap.get("yearinqty");
            Object yearIssueQtyInfo = fieldValuesMap.get("yearissueqty");
            Object idInfo = fieldValuesMap.get("id");
            Set<Long> subELeIds = entry.getValue();
            // A fresh copy per entry is needed, because removeAll would otherwise shrink the
            // shared cache.
            Set<Long> allSubELeIds = new HashSet<>(subELeEleIdMap.keySet());
            // 排除存在的子要素
            allSubELeIds.removeAll(subELeIds);
            for (Long subEleId : allSubELeIds) {
                Long detailId = idGenerator.getId();
                Long curELeId = subELeEleIdMap.get(subEleId);
                // 单价、金额、成本差异、本年累计入库成本及差异、累计发出成本及差异均为0
                insertParams.add(new Object[]{detailId, entryIdInfo, curELeId, subEleId, materialInfo, baseUnitInfo,
                        baseQtyInfo, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, yearInQtyInfo,
                        BigDecimal.ZERO, BigDecimal.ZERO, yearIssueQtyInfo, BigDecimal.ZERO, BigDecimal.ZERO});
                // The bill id is gathered only for entries that got at least one new row, and it
                // feeds the sharding hint below.
                tmpBillIds.add((Long) idInfo);
            }
        }
        String insertInitCalDetailSql = "insert into t_cal_initbill_detail(fdetailid,fentryid,fcostelementid,fcostsubelementid," +
                "fmaterialid,fbaseunitid,fbaseqty,funitprice,famount,fcostdiff,fsubyearinqty,fsubyearincost,fsubyearincostdiff," +
                "fsubyearissueqty,fsubyearissuecost,fsubyearissuecostdiff) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // Nothing is written, and no transaction or hint is opened, when every entry already had
        // all sub-elements.
        if (insertParams.size() > 0) {
            // Looks up the alias of the stored entity in its own metadata, which names the table
            // the hint is set on.
            String mainTalbe = getTableName(entity);
            try (ShardingHintContext ctx =
                         ShardingHintContext.create(mainTalbe, new ShardingHintContext.ShardingHintCondition("fid",
                                 FilterType.in_range, tmpBillIds))) {
                // The hint limits routing to the bills in tmpBillIds by fid and must be set before
                // the batch runs; closing the context ends it.
                ctx.set();
                try (final TXHandle txHandle = getTxHandle()) {
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), insertInitCalDetailSql, insertParams);
                }
            }
        }
    }

    private TXHandle getTxHandle() {
        // requiresNew commits the batch on its own, while required joins any transaction already
        // open.
        return newTx ? TX.requiresNew() : TX.required();
    }

    /**
     * Same missing-sub-element pass as the opening one, but only for the cost-record sub-entity.
     * Each new row holds quantity, unit and currency from the entry, with zero standard and actual
     * unit cost and amount.
     */
    private void insertCostSubEle(Map<Long, Set<Long>> entryIdEleIdsMap, Map<Long, Map<String, Object>> entryIdInfosMap) {
        if (!"cal_costrecord_subentity".equals(entity)) {
            return;
        }
        List<Object[]> insertParams = new ArrayList<>(16);
        IDGenerator idGenerator = new IDGenerator("");
        Set<Long> tmpBillIds = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> entry : entryIdEleIdsMap.entrySet()) {
            Long entryId = entry.getKey();
            Map<String, Object> fieldValuesMap = entryIdInfosMap.get(entryId);
            Object entryIdInfo = fieldValuesMap.get("entryid");
            Object materialInfo = fieldValuesMap.get("material");
            Object baseUnitInfo = fieldValuesMap.get("baseunit");
            Object baseQtyInfo = fieldValuesMap.get("baseqty");
            Object localCurrencyInfo = fieldValuesMap.get("localcurrency");
            Object idInfo = fieldValuesMap.get("id");
            Set<Long> subELeIds = entry.getValue();
            // Copied per entry so the cache is left unchanged for the next entry.
            Set<Long> allSubELeIds = new HashSet<>(subELeEleIdMap.keySet());
            // 排除存在的子要素
            allSubELeIds.removeAll(subELeIds);
            for (Long subEleId : allSubELeIds) {
                Long detailId = idGenerator.getId();
                Long curELeId = subELeEleIdMap.get(subEleId);
                // 标准成本、实际成本金额均为0
                insertParams.add(new Object[]{detailId, entryIdInfo, curELeId, subEleId, materialInfo, baseUnitInfo,
                        baseQtyInfo, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        localCurrencyInfo});
                tmpBillIds.add((Long) idInfo);
            }
        }
        String insertCostRecordDetailSql = "insert into t_cal_costrecord_detail(fdetailid,fentryid,fcostelementid,fcostsubelementid," +
                "fmaterialid,fbaseunitid,fbaseqty,funitstandardcost,fstandardcost,funitactualcost,factualcost,fcurrencyid) " +
                "values(?,?,?,?,?,?,?,?,?,?,?,?)";
        // Skips the database entirely when no entry lacks a sub-element.
        if (insertParams.size() > 0) {
            String mainTalbe = getTableName(entity);
            try (ShardingHintContext ctx =
                         ShardingHintContext.create(mainTalbe, new ShardingHintContext.ShardingHintCondition("fid",
                                 FilterType.in_range, tmpBillIds))) {
                ctx.set();
                try (final TXHandle txHandle = getTxHandle()) {
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), insertCostRecordDetailSql, insertParams);
                }
            }
        }
    }

    /**
     * Same pass for the cost-adjustment sub-entity. Each row carries only material, currency and a
     * zero adjustment amount, since the query supplies no quantity or unit columns that this table
     * uses.
     */
    private void insertAdjSubEle(Map<Long, Set<Long>> entryIdEleIdsMap, Map<Long, Map<String, Object>> entryIdInfosMap) {
        if (!"cal_costadjust_subentity".equals(entity)) {
            return;
        }
        List<Object[]> insertParams = new ArrayList<>(16);
        IDGenerator idGenerator = new IDGenerator("");
        Set<Long> tmpBillIds = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> entry : entryIdEleIdsMap.entrySet()) {
            Long entryId = entry.getKey();
            Map<String, Object> fieldValuesMap = entryIdInfosMap.get(entryId);
            Object entryIdInfo = fieldValuesMap.get("entryid");
            Object materialInfo = fieldValuesMap.get("material");
            Object localCurrencyInfo = fieldValuesMap.get("localcurrency");
            Object idInfo = fieldValuesMap.get("id");
            Set<Long> subELeIds = entry.getValue();
            // Copied per entry so the cache is left unchanged for the next entry.
            Set<Long> allSubELeIds = new HashSet<>(subELeEleIdMap.keySet());
            // 排除存在的子要素
            allSubELeIds.removeAll(subELeIds);
            for (Long subEleId : allSubELeIds) {
                Long detailId = idGenerator.getId();
                Long curELeId = subELeEleIdMap.get(subEleId);
                // 调整金额为0
                insertParams.add(new Object[]{detailId, entryIdInfo, curELeId, subEleId, materialInfo, BigDecimal.ZERO, localCurrencyInfo});
                tmpBillIds.add((Long) idInfo);
            }
        }
        String insertCostAdjustDetailSql = "insert into t_cal_costadjust_detail(fdetailid,fentryid,fcostelementid,fcostsubelementid," +
                "fmaterialid,fadjustamt,fcurrencyid) values(?,?,?,?,?,?,?)";
        // Skips the database entirely when no entry lacks a sub-element.
        if (insertParams.size() > 0) {
            String mainTalbe = getTableName(entity);
            try (ShardingHintContext ctx =
                         ShardingHintContext.create(mainTalbe, new ShardingHintContext.ShardingHintCondition("fid",
                                 FilterType.in_range, tmpBillIds))) {
                ctx.set();
                try (final TXHandle txHandle = getTxHandle()) {
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), insertCostAdjustDetailSql, insertParams);
                }
            }
        }
    }

    /**
     * Readable after handle returns; see the field for what is counted.
     */
    public int getEntryCount() {
        return entryCount;
    }

    /**
     * 根据期间、实体类型、物料条件获取单据数据。
     *
     * @return 返回需要处理的单据
     */
    private DataSet getBillDs() {
        // The filters from buildFilter are ANDed with the status and costing-by-element conditions
        // added here.
        List<QFilter> billFs = buildFilter();
        if (filterStatus) {
            billFs.add(new QFilter("billstatus", "=", "C")); // 审核状态的单据
        }

        // Bills whose cost account policy does not cost by element are always excluded, whatever
        // the flags.
        billFs.add(new QFilter("costaccount.calpolicy.calbycostelement", "=", "1")); // 需按要素核算

        String costSubElePath = CommonUtils.getFieldPath(entity, "costsubelement"); // 子要素属性
        // The id of the entry that holds the cost-domain key, selected as entryid; the batching
        // and insert keys rely on it.
        String entryName = getEntryName(entity) + ".id"; // 分录属性名，可能是entryentity/billentry等，不可直接使用id
        String subEntryName = getSubEntryNamePath(entity) + ".id";
        StringBuilder selSb = new StringBuilder();
        selSb.append("id,");
        selSb.append(entryName).append(" as entryid,");
        selSb.append(subEntryName).append(" as subentryid,");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        String matFieldPath = CommonUtils.getFieldPath(entity, "material"); // 物料属性
        selSb.append(matFieldPath).append(" as material,");
        // 实体不存在的字段以0代替
        String qtyField = "baseqty";
        if (entityType.findProperty(qtyField) == null) {
            selSb.append("0 as baseqty,");
        } else {
            selSb.append(CommonUtils.getFieldPath(entity, qtyField)).append(" as baseqty,");
        }
        String baseUnitField = "baseunit";
        if (entityType.findProperty(baseUnitField) == null) {
            selSb.append("0 as baseunit,");
        } else {
            selSb.append(CommonUtils.getFieldPath(entity, baseUnitField)).append(" as baseunit,");
        }
        // 核算币别
        String currencyField = "localcurrency";
        // The adjustment sub-entity keeps its currency in a field named currency, so it is read
        // under that name but aliased localcurrency.
        if ("cal_costadjust_subentity".equals(entity)) {
            currencyField = "currency";
        }
        selSb.append(CommonUtils.getFieldPath(entity, currencyField)).append(" as localcurrency,");
        // 数量
        String yearInQtyField = "yearinqty";
        // Year-to-date in and issue quantities exist only on opening bills; other entities get 0.
        if ("cal_initbill".equals(entity)) {
            selSb.append(CommonUtils.getFieldPath(entity, yearInQtyField)).append(" as yearinqty,");
        } else {
            selSb.append("0 as yearinqty,");
        }
        String yearIssueQtyField = "yearissueqty";
        if ("cal_initbill".equals(entity)) {
            selSb.append(CommonUtils.getFieldPath(entity, yearIssueQtyField)).append(" as yearissueqty,");
        } else {
            selSb.append("0 as yearissueqty,");
        }
        selSb.append(costSubElePath).append(" as costsubelement");
        DataSet billDs = QueryServiceHelper.queryDataSet(getClass().getName(), entity, selSb.toString(),
                billFs.toArray(new QFilter[0]), null);
        return billDs;
    }

    private String getSubEntryNamePath(String entity) {
        // Assumes the property exists, which handle checks before anything reaches here.
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(entity).findProperty("costsubelement");
        IDataEntityType parentProp = prop.getParent();
        // 子要素所在分录的字段路径
        String entryFieldPatch = CommonUtils.getFieldPath(entity, parentProp.getName());
        return entryFieldPatch;
    }

    /**
     * Conditions are added only for settings that were given, so an unset account list, date or
     * list of materials or lots does not narrow the query.
     */
    private List<QFilter> buildFilter() {
        List<QFilter> qFilters = new ArrayList<>(16);
        // 核算主体
        QFilter acctFilter = new QFilter("costaccount", "in", costActIds);
        // 期间
        QFilter startFilter = new QFilter("bookdate", ">=", startDate);
        if (endDate != null) {
            // The end date is exclusive and the start date inclusive. Setting start to the first
            // of a month and end to the first of the next covers exactly that month.
            QFilter endFilter = new QFilter("bookdate", "<", endDate);
            qFilters.add(endFilter);
        }

        if (costActIds != null) {
            qFilters.add(acctFilter);
        }
        if (startDate != null) {
            qFilters.add(startFilter);
        }

        // 物料过滤条件
        String entryName = getEntryName(entity);

        if (matIds != null && matIds.size() > 0) {
            // Material and lot filters go through the cost-domain entry, so they match bills
            // having at least one such entry.
            QFilter matFilter = new QFilter(entryName + ".material", "in", matIds);
            qFilters.add(matFilter);
        }

        // 批号
        if (lotNums != null && lotNums.size() > 0) {
            QFilter lotFilter = new QFilter(entryName + ".lot", "in", lotNums);
            qFilters.add(lotFilter);
        }
        if (billFs != null) {
            qFilters.add(billFs);
        }
        return qFilters;
    }

    /**
     * 成本域属性所在分录的名称。
     */
    private String getEntryName(String entity) {
        // The parent of the costdomainkey property is the entry that holds it; its name prefixes
        // entry-level fields in filters and selects.
        return EntityMetadataCache.getDataEntityType(entity).findProperty("costdomainkey").getParent().getName();
    }

    public void setCostActIds(List<Long> costActIds) {
        this.costActIds = costActIds;
    }

    public List<Long> getCostActIds() {
        return costActIds;
    }

    public void setMatIds(List<Long> matIds) {
        this.matIds = matIds;
    }

    public List<Long> getMatIds() {
        return matIds;
    }

    public void setLotNums(Set<String> lotNums) {
        this.lotNums = lotNums;
    }


    public void setBillFs(QFilter billFs) {
        this.billFs = billFs;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setUpdateBatch(int updateBatch) {
        this.updateBatch = updateBatch;
    }

    private String getTableName(String entityOrEntry) {
        // Looks up the name among all entities of the stored entity's own type and returns that
        // table alias; every caller passes the stored entity.
        String entryTable = ((EntityType) EntityMetadataCache.getDataEntityType(entity).getAllEntities().get(entityOrEntry)).getAlias();
        return entryTable;
    }

    public void setNewTx(boolean newTx) {
        this.newTx = newTx;
    }

    public void setFilterStatus(boolean filterStatus) {
        this.filterStatus = filterStatus;
    }

    public void setFilterSyncflag(boolean filterSyncflag) {
        this.filterSyncflag = filterSyncflag;
    }

    /**
     * 期初或成本调整单要素明细完整性处理。
     * @param billIds 同一种目标单据的id。
     */
    public static void completeAllSubELe4AdjOrInitBill(Long[] billIds, String entityName, Long[] billEntryIds) {
        // 开启了统筹开关才需要处理子要素明细。
        if (!DiffSubelementsHelper.isEnableDiffSubParam()) {
            return;
        }
        // Narrows to the given bills, and to the given entries by entryentity.id when entry ids
        // are passed.
        QFilter billFs = new QFilter("id", "in", billIds);
        if (billEntryIds != null) {
            billFs.and("entryentity.id", "in", billEntryIds);
        }
        // Only opening and cost-adjustment bills are handled; handle maps cal_costadjustbill to
        // its sub-entity, so two of these names lead to the same inserts.
        if ("cal_initbill".equals(entityName)
                || "cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)) {
            SubEleReCalHandle reCalHandle = new SubEleReCalHandle();
            reCalHandle.setBillFs(billFs);
            // With a batch of 1000, inserts are flushed after more than 1000 entries, at an entry
            // boundary.
            reCalHandle.setUpdateBatch(1000);
            // Joins the caller's transaction and ignores bill status, so bills still being saved
            // are included.
            reCalHandle.setNewTx(false);
            reCalHandle.setFilterStatus(false);
            reCalHandle.handle(entityName);
        }
    }

    /**
     * 期初或成本调整单审核时的要素明细完整性处理。
     * @param billIds 同一种目标单据的id。
     */
    public static void completeAllSubELe4AdjOrInitBillAudit(Long[] billIds, String entityName, Long[] billEntryIds) {
        // 开启了统筹开关时无需处理
        if (DiffSubelementsHelper.isEnableDiffSubParam()) {
            return;
        }
        QFilter billFs = new QFilter("id", "in", billIds);
        if (billEntryIds != null) {
            billFs.and("entryentity.id", "in", billEntryIds);
        }
        if ("cal_initbill".equals(entityName)
                || "cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)) {
            SubEleReCalHandle reCalHandle = new SubEleReCalHandle();
            // 只处理syncflag=1的子要素
            reCalHandle.setFilterSyncflag(true);
            reCalHandle.setBillFs(billFs);
            reCalHandle.setUpdateBatch(1000);
            // 使用当前事务
            reCalHandle.setNewTx(false);
            // 不过滤单据状态
            reCalHandle.setFilterStatus(false);
            reCalHandle.handle(entityName);
        }
    }
}
