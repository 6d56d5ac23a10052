/*
 * Looks up unit cost prices for lines of supply-chain and external-system documents, keyed by line
 * id, with one map of dimension values per line. An entry method first derives the material,
 * storage-organization and cost-account ids and the calorg-to-cost-account map through
 * PriceDimensionHelperNew. It then loads the enabled price schemes for the lines' entity objects.
 * Next it caches the price-library entries, the cost-price settings, each cost account's current
 * period, and one source DataSet per entityObject_costPriceNum key. getCostPriceResult tries each
 * line against its ranked schemes, and referenceCostFallback4SCM fills the lines still without a
 * price from reference cost. All of this state lives in instance fields that the shown code never
 * clears, so a second call on the same instance starts with the first call's schemes, caches and
 * results.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * 供应链及外部系统单据取成本价
 */
public class CostPrice4SCMHelper {

    private static Log log = LogFactory.getLog(CostPrice4SCMHelper.class);
    /**
     * 价格库主键
     */
    private static final long CAL_PRICELIB_PAGEID = 747819409392815104L;

    /**
     * 取价维度的物料Id (用于取数据来源过滤)
     */
    private Set<Object> materialIds = new HashSet<>(16);

    /**
     * 取价维度的库存组织Id (用于取数据来源过滤)
     */
    private Set<Object> storageorgunitIds = new HashSet<>(16);

    /**
     * 取价维度的成本账簿ID (用于取数据来源过滤)
     */
    private Set<Long> costAccountIds = new HashSet<>(16);

    /**
     * 取价来源数据
     * < 实体对象_成本价编号, 来源数据集 >
     */
    private Map<String, DataSet> srcDataSetMap = new HashMap<>(16);

    /**
     * 取价来源变量
     * < 实体对象_成本价编号, 来源变量 >
     */
    private Map<String, String> srcPriceVars = new HashMap<>(16);

    /**
     * 来源表达式到目标价格的映射
     * < 实体对象_成本价编号, 来源表达式 as 目标价格 >
     */
    private Map<String, String> srcExp2DestVars = new HashMap<>(16);

    /**
     * 取价结果的存储表
     * < 分录 , 结果信息 >
     */
    private Map<Object, Map<String, Object>> resultMap = new HashMap<>(16);

    /**
     * 成本价配置 < 成本价编号 , 成本价配置 >
     */
    private Map<String, DynamicObject> costPriceMap = new HashMap<>(16);

    /**
     * 价格库分录缓存 < 价格编号 , 价格库分录 >
     */
    private Map<String, DynamicObject> priceLibMap = new HashMap<>(16);

    /**
     * 取价参数
     */
    private Map<Object, Map<String, Object>> params = null;

    /**
     * 取价方案值 < 价格单据的实体 , 取价方案实体 >
     */
    private Map<String, Set<DynamicObject>> priceSchemes = new HashMap<>(16);

    /**
     * 取价维度辅助类
     */
    private PriceDimensionHelperNew priceDimensionHelper = null;

    /**
     * 成本账簿当前期间
     * < 成本账簿 , 当前期间实体 >
     */
    private Map<Long, DynamicObject> currentPeriodMap = new HashMap<>(16);

    /**
     * < 期间主键, 期间类型 >
     */
    private Map<Long, Long> currentPeriodTypeMap = new HashMap<>(16);

    /**
     * 之前期间的缓存 < 当前期间的主键 ,之前期间集合 >
     */
    private Map<Long, DynamicObjectCollection> beforePeriodCols = new HashMap<>(16);

    /**
     * 余额表扩充的的取价维度
     */
    private StringBuilder cal_balance_ex = new StringBuilder();

    /**
     * 核算成本记录 扩充的取价维度
     */
    private StringBuilder cal_costrecord_ex = new StringBuilder();

    /**
     * < 分录Id , 币别Id >
     */
    private Map<Object, Object> entryIdCurrencyIdMap = new HashMap<>(16);

    /**
     * 取价参数中最晚的记账日期
     */
    private Date maxBookDate = null;

    /**
     * Read once per instance. It picks between the uncompressed-balance query and the plain
     * balance query in createSrcDataMap. It also decides whether getEndBalanceFilter compares
     * endperiod with >= or with >.
     */
    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * Read once per instance and unboxed in the dimension filter of getCostPriceResult. When true,
     * a line whose dimension key is present but null or empty, on a Long-typed source column,
     * matches source rows holding 0 or null. When false, such a dimension adds no condition at
     * all.
     */
    private Boolean get_scm_price_null2zero = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.GET_SCM_PRICE_NULL2ZERO);

    /**
     * Created at the end of the constructor and shared by every step. It carries the three range
     * flags set from priceObject, the cost-account types, and the per-line priority levels that
     * getCostPriceResult seeds and updates.
     */
    private CostPriceRangeHelper costPriceRangeHelper;

    /**
     * 核算组织成本账簿的映射表
     * < 核算组织 , 成本账簿 >
     */
    private Map<Object, Object> calOrgCostAccountMap;

    /**
     * 获取成本单价(适用于供应链单据)
     *
     * @param params 单据参数 < 分录Id , 取价维度信息 >
     *
     * @param priceObject 取价对象
     *
     * @return 取价结果, 取不到时为空
     *      < 分录Id , 具体的取价结果 >
     */
    public Map<Object, Map<String, Object>> getCostPriceFromMap4SCM(Map<Object, Map<String, Object>> params, String priceObject) {

        // The whole parameter map is logged, so the log size grows with the number of lines.
        log.info("取价参数为:" + params);
        // Kept in a field because getCostPriceResult takes no arguments and iterates this map
        // itself.
        this.params = params;

        // 初始化取价范围
        costPriceRangeHelper.setIsPriceOut_profitCenter(priceObject);
        costPriceRangeHelper.setIsPriceOut_Inner(priceObject);
        costPriceRangeHelper.setIsPriceOut_outer(priceObject);

        // The dimension helper is built only after the three range flags have been set from
        // priceObject, and it receives the range helper. Every id set read below comes from this
        // helper.
        priceDimensionHelper = new PriceDimensionHelperNew(params, costPriceRangeHelper);
        // 得到取价维度Id
        materialIds = priceDimensionHelper.getMaterialIds();
        storageorgunitIds = priceDimensionHelper.getStorageorgunitIds();
        costAccountIds = priceDimensionHelper.getCostAccountIds();
        calOrgCostAccountMap = priceDimensionHelper.getCalOrgCostAccountMap();

        // 没有成本账簿则无法取价
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            // On a fresh instance resultMap is still empty here, so the caller gets an empty map.
            // No scheme, source data or reference-cost fallback is run.
            log.error("取价未传入核算组织，或者核算组织下没有启用的账簿");
            return resultMap;
        }
        // A calorg-to-cost-account map is also required, because rangeFilter receives it for every
        // line and scheme.
        if (calOrgCostAccountMap == null || calOrgCostAccountMap.isEmpty()) {
            log.error("取价未传入核算组织，或者核算组织下没有启用的账簿");
            return resultMap;
        }

        // The latest booking date over all lines. getBeforePeriodFilters uses it as the end of the
        // one-year window for latest-value prices, and the fallback uses it for lines without a
        // bookdate.
        maxBookDate = priceDimensionHelper.getMaxBookdate();
        Set<String> entityObjects = priceDimensionHelper.getEntityObjects();
        // The currency map uses the caller's original keys. A scheme result is stored only when
        // the line has a currency here.
        entryIdCurrencyIdMap = priceDimensionHelper.getEntryIdCurrencyIdMap();

        // 缓存取价方案
        buildPriceSchemesCache(entityObjects);
        // Must run after buildPriceSchemesCache, because the cost-price numbers and source
        // DataSets are collected from the cached schemes.
        buildSrcCostPriceDataCache();
        // 进行取价
        getCostPriceResult();

        // 取价兜底
        referenceCostFallback4SCM(params, maxBookDate);

        // resultMap holds scheme results and fallback results together; the fallback only fills
        // lines that have no scheme result.
        log.info("取价结果为:" + resultMap);
        return resultMap;
    }

    /**
     * 外部系统取价方法
     *
     * @param priceObject 取价对象
     * @param params 取价参数 < 分录Id , 取价维度信息 >
     *
     * @return 取价结果
     *         < 分录Id , 具体的取价结果 >
     */
    public Map<Object, Map<String, Object>> getCostPriceFromMap4ExtSys(String priceObject, Map<Object, Map<String, Object>> params) {

        // 取价对象不能为空
        if (StringUtils.isEmpty(priceObject)) {
            // An empty priceObject returns before params is stored or any range flag is set.
            return resultMap;
        }

        log.info("取价参数为:" + params);
        this.params = params;

        // 初始化取价范围
        costPriceRangeHelper.setIsPriceOut_profitCenter(priceObject);
        costPriceRangeHelper.setIsPriceOut_Inner(priceObject);
        costPriceRangeHelper.setIsPriceOut_outer(priceObject);

        // 取价涉及的利润中心处理
        if (costPriceRangeHelper.isPriceOut_profitCenter()) {
            // Collects only profitcenter values that are Longs; values of any other type take no
            // part in the substitution.
            Set<Long> profitcenterIds = new HashSet<>();
            for (Map<String, Object> value : params.values()) {
                if (value.containsKey("profitcenter")) {
                    Object o = value.get("profitcenter");
                    if (o instanceof Long) {
                        // 有利润中心的Id
                        profitcenterIds.add((Long) o);
                    }
                }
            }

            // <利润中心主键, { 核算组织, 成本账簿 }>
            Map<Long, Long[]> profitcenterId_calorgId_costaccountId = costPriceRangeHelper.prepareProfitCenterCostAccount(profitcenterIds);

            // 用利润中心对应的核算组织替换参数
            for (Map<String, Object> value : params.values()) {
                // The second pass writes into the caller's own parameter maps, so the caller sees
                // the substituted owner and calorg values after the call returns.
                if (value.containsKey("profitcenter")) {
                    Object o = value.get("profitcenter");
                    if (o instanceof Long) {

                        Long profitcenterId = (Long) o;

                        // The array holds the calorg and then the cost account, and only element 0
                        // is read. A profit center without a mapping returns null, and that line's
                        // keys stay unchanged.
                        Long[] calorgId_costAccountId = profitcenterId_calorgId_costaccountId.get(profitcenterId);

                        // Only keys that already exist are replaced; a line that has no owner key
                        // does not gain one.
                        if (value.containsKey("owner") && calorgId_costAccountId != null) {

                            // 货主替换为核算组织
                            value.put("owner", calorgId_costAccountId[0]);
                        }
                        if (value.containsKey("calorg") && calorgId_costAccountId != null) {

                            value.put("calorg", calorgId_costAccountId[0]);
                        }
                    }
                }
            }
            // Logged after substitution so the log shows the values the dimension helper will
            // actually see.
            log.info("利润中心外部单据取价【" + priceObject + "】取价替换后参数为:" + params);
        }

        // Built after the profit-center substitution so that the derived cost accounts come from
        // the replaced calorg values.
        priceDimensionHelper = new PriceDimensionHelperNew(params, costPriceRangeHelper);
        // 得到这次取价的所有维度Id
        materialIds = priceDimensionHelper.getMaterialIds();
        storageorgunitIds = priceDimensionHelper.getStorageorgunitIds();
        costAccountIds = priceDimensionHelper.getCostAccountIds();
        // 核算组织与成本账簿的映射
        calOrgCostAccountMap = priceDimensionHelper.getCalOrgCostAccountMap();

        // 没有成本账簿则无法取价
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            log.error("取价未传入核算组织，或者核算组织下没有启用的账簿");
            return resultMap;
        }
        if (calOrgCostAccountMap == null || calOrgCostAccountMap.isEmpty()) {
            log.error("取价未传入核算组织，或者核算组织下没有启用的账簿");
            return resultMap;
        }

        // 参数中最晚的记账日期
        maxBookDate = priceDimensionHelper.getMaxBookdate();
        // 参与取价的实体对象
        Set<String> entityObjects = priceDimensionHelper.getEntityObjects();

        // 以分录Id为主键, 存储币别
        entryIdCurrencyIdMap = priceDimensionHelper.getEntryIdCurrencyIdMap();

        // 构建涉及的单据类别的取价方案
        buildPriceSchemesCache(entityObjects, priceObject);
        // 基本取价的数据
        buildSrcCostPriceDataCache();
        // 计算价格
        getCostPriceResult();
        // 参考成本取价兜底
        referenceCostFallback4SCM(params, maxBookDate);

        log.info("取价结果为:" + resultMap);
        return resultMap;
    }

    /**
     * 按实体对象缓存指定取价对象的启用取价方案
     * @param entityObjects 需要取价的实体对象
     * @param priceObject 取价对象
     */
    private void buildPriceSchemesCache(Set<String> entityObjects, String priceObject) {

        // Selects enabled schemes of the given price object whose entity object is one of the
        // lines' entity objects.
        QFilter schemeFilter = new QFilter("priceobject", "=", priceObject);
        schemeFilter.and("enable", "=", "1");
        schemeFilter.and("entityobject", "in", entityObjects);

        // Only the listed fields are loaded. Later code reads entityobject, pricedimension and the
        // entry fields costprice, srcprice and destprice directly, and reset_rank and rangeFilter
        // get the whole object.
        DynamicObject[] costPriceSchemes = BusinessDataServiceHelper.load("cal_pricescheme", "entityobject,priceobject,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice,rangetype,accountcosttype,entryentity.org", schemeFilter.toArray());

        // Schemes are grouped by the number of their entity object; a scheme without an entity
        // object is dropped.
        for (DynamicObject dynamicObject : costPriceSchemes) {
            DynamicObject entityobject = dynamicObject.getDynamicObject("entityobject");
            if (entityobject != null) {
                // < 实体对象的标识 ,取价方案>
                priceSchemes.putIfAbsent(entityobject.getString("number"), new HashSet<>());
                priceSchemes.get(entityobject.getString("number")).add(dynamicObject);
            }
        }
    }

    /**
     * 按取价方案优先级逐行取价
     */
    private void getCostPriceResult() {

        // Each line is priced on its own. For each line the ranked schemes are tried, and inside a
        // scheme its cost-price entries are tried until one yields a usable price.
        for (Map.Entry<Object, Map<String, Object>> entryMap : params.entrySet()) {

            Object entryId = entryMap.getKey();

            Map<String, Object> paramMap = entryMap.getValue();

            // The entity object selects which cached schemes apply; a line with no schemes for it
            // also gets no fallback.
            String entityObject = (String) paramMap.get("entityobject");

            // A line without calorg is skipped here, but referenceCostFallback4SCM may still price
            // it from costaccount and material.
            Object calOrg = paramMap.get("calorg");

            // 没有核算组织则跳过
            if (calOrg == null) {
                continue;
            }

            // 根据实体对象得到取价方案
            Set<DynamicObject> priceSchemeSet = priceSchemes.get(entityObject);
            // 没有取价方案则跳过
            if (priceSchemeSet == null || priceSchemeSet.isEmpty()) {
                continue;
            }

            // 按优先级排序的取价方案
            DynamicObject[] priceSchemeArray = costPriceRangeHelper.reset_rank(new ArrayList<>(priceSchemeSet).toArray(new DynamicObject[0]));

            // Called again for every line with the same cost-account set, before the line's
            // schemes are tried.
            costPriceRangeHelper.prepareCostAccountType(costAccountIds);

            // 初始化分录的取价优先级
            if (entryId instanceof Long || entryId instanceof Integer) {
                // Long and Integer ids both seed the line's priority level as a long. That level
                // is what rangeFilter and setDestEntryId_priceLevelMap work with.
                costPriceRangeHelper.initDestEntryId_priceLevel(((Number) entryId).longValue());
            }
            // String ids are parsed with Long.parseLong, so a non-numeric string throws
            // NumberFormatException. An empty string seeds no level, and ids of other types seed
            // none either.
            if (entryId instanceof String) {
                if (!StringUtils.isEmpty((String)entryId)) {
                    costPriceRangeHelper.initDestEntryId_priceLevel(Long.parseLong((String)entryId));
                }
            }

            // 逐优先级取价
            for (DynamicObject priceScheme : priceSchemeArray) {

                // The scheme's dimension code. getPriceDimension turns it into the parameter keys
                // used to filter source rows, and getRecentCostFilter uses it for instant-cost
                // sources.
                String dimension = priceScheme.getString("pricedimension");

                // 取价维度
                Set<String> dimensionSet = priceDimensionHelper.getPriceDimension(paramMap, dimension);

                // The scheme's entries list the cost prices in the order they are tried for this
                // line.
                DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
                // 遍历取价方案的分录
                for (DynamicObject cp : entryentitys) {

                    // Reassigning the loop variable turns an Integer id into a Long. Later entries
                    // and resultMap then use the Long form, while the currency lookup below still
                    // uses the original key.
                    if(entryId instanceof Integer){
                        entryId = Long.parseLong(entryId.toString());
                    }

                    // 取价范围过滤
                    Map<String, Object> curMap = costPriceRangeHelper.rangeFilter(toLong(entryId), paramMap , priceScheme, calOrgCostAccountMap);

                    // Read here only for logging; the priority bookkeeping itself happens inside
                    // rangeFilter and setDestEntryId_priceLevelMap.
                    Map<Long, Integer> destEntryIdPriceLevel = costPriceRangeHelper.getDestEntryId_priceLevel();
                    log.info("CostPrice4SCM-进行取价" + cp.getString("costprice") + "优先级判定分录数据" + destEntryIdPriceLevel);
                    log.info("CostPrice4SCM-进行取价 destMap" + curMap);

                    // 不在取价范围内
                    if (curMap == null || curMap.isEmpty()) {
                        // The range check depends only on the line and the scheme, not on the
                        // entry. An out-of-range scheme therefore skips each of its entries in
                        // turn.
                        continue;
                    }

                    // Every cache lookup below uses the key entityObject_costPriceNum, which is
                    // the same key createSrcDataMap writes.
                    String costPriceNum = cp.getString("costprice");
                    // 来源价格变量
                    String srcVars = srcPriceVars.get(entityObject + "_" + costPriceNum);
                    // 来源表达式到目标价格
                    String srcExp2Dest = srcExp2DestVars.get(entityObject + "_" + costPriceNum);
                    // 取价来源数据
                    DataSet srcRowDataSet = srcDataSetMap.get(entityObject + "_" + costPriceNum);
                    // 成本价配置
                    DynamicObject costPrice = costPriceMap.get(costPriceNum);
                    // 价格来源的单据类别
                    String srcBillType = costPrice.getString("entry.entityobject.number");
                    // 取价类型 A最新取值，B合计取均价
                    String priceType = costPrice.getString("entry.type");

                    // There is no cached set when the source query was skipped or returned no
                    // rows, so this cost price cannot serve any line.
                    if (srcRowDataSet == null) {
                        continue;
                    }
                    // The cached DataSet is shared by all lines. Each line filters and aggregates
                    // its own copy so the cached one stays usable for the next line.
                    srcRowDataSet = srcRowDataSet.copy();
                    RowMeta rowMeta = srcRowDataSet.getRowMeta();
                    // Instant-cost rows are filtered by the helper's filter, which is built from
                    // the line, the dimension code and the row metadata; the plain per-dimension
                    // equality filter is not applied.
                    if ("cal_recentcost".equals(srcBillType)) {
                        QFilter recentCostFilter = priceDimensionHelper.getRecentCostFilter(paramMap, dimension, rowMeta);
                        log.info("外部单据分录取即时成本过滤条件：" + recentCostFilter);
                        srcRowDataSet = srcRowDataSet.where(recentCostFilter.toString());
                    } else {
                        // One equality condition per dimension with a value is ANDed into
                        // dimFilter. Since the result of and is not reassigned, this relies on and
                        // adding the condition to dimFilter itself.
                        QFilter dimFilter = null;
                        for(String dim : dimensionSet) {
                            // Both null and empty-string values count as missing.
                            Object dimValue = paramMap.get(dim);
                            if (dimValue == null || "".equals(dimValue)) {
                                // Example: with the flag on, a present warehouse key holding null,
                                // and a Long warehouse column, rows must satisfy warehouse = 0 or
                                // warehouse = null. With the flag off or the key absent, warehouse
                                // adds no condition.
                                if(get_scm_price_null2zero && paramMap.containsKey(dim) && rowMeta.getField(dim).getDataType() instanceof LongType) {
                                    // 维度值为空时，匹配0或空的数据
                                    QFilter q = new QFilter(dim, "=", 0).or(dim, "=", null);
                                    if (dimFilter == null) {
                                        dimFilter = q;
                                    } else {
                                        dimFilter.and(q);
                                    }
                                }
                                continue;
                            }
                            QFilter q = new QFilter(dim, "=", dimValue);
                            if(dimFilter == null) {
                                dimFilter = q;
                            } else {
                                dimFilter.and(q);
                            }
                        }

                        // A line with no usable dimension values keeps every cached row for this
                        // cost price.
                        if(dimFilter != null) {
                            srcRowDataSet = srcRowDataSet.where(dimFilter.toString());
                        }
                    }

                    // Emptiness is tested on a copy so the filtered set can still be read below.
                    if (srcRowDataSet.copy().isEmpty()) {
                        continue;
                    }

                    // A最新取值
                    if ("A".equals(priceType)) {
                        // Latest value: the highest bookdate wins, with auditdate breaking ties.
                        // Balance and instant-cost rows carry these columns as constant 0, so for
                        // them the sort does not rank rows.
                        srcRowDataSet = srcRowDataSet.orderBy("bookdate desc,auditdate desc".split(",")).top(1);
                    } else if ("B".equals(priceType)) { // B合计取均价
                        // Instant cost is first summed per cost subelement, then over all
                        // subelements taking the largest quantity. Example: subelement X with qty
                        // 10 and cost 30 and subelement Y with qty 10 and cost 20 give qty 10 and
                        // cost 50.
                        if ("cal_recentcost".equals(srcBillType)) {
                            // 先按成本子要素汇总，再汇总成本
                            srcRowDataSet = srcRowDataSet.groupBy(new String[]{"costsubelement"}).max("baseunit").sum("recentqty").sum("recentcost").finish();
                            srcRowDataSet = srcRowDataSet.groupBy().max("baseunit").max("recentqty").sum("recentcost").finish();
                        } else {
                            // Other sources sum every variable of the price expressions per base
                            // unit. If the rows hold several base units, several groups remain,
                            // and only the first is read below.
                            GroupbyDataSet groupbyDataSet = srcRowDataSet.groupBy(new String[]{"baseunit"});
                            for (String var : srcVars.split(",")) {
                                groupbyDataSet = groupbyDataSet.sum(var);
                            }
                            srcRowDataSet = groupbyDataSet.finish();
                        }
                    }

                    // 判断这个优先级中是否存在对应的取价数据
                    boolean hasPrice = hasPrice(srcRowDataSet.copy());
                    if (!hasPrice) {//没有数据可用，取下个单价类别的价格
                        continue;
                    }

                    // Keeps the base unit plus one column per target price, each computed as
                    // source expression as target price.
                    srcRowDataSet = srcRowDataSet.select(("baseunit," + srcExp2Dest).split(","));

                    // Only the first row is used. After top(1) or an ungrouped aggregate that is
                    // the only row.
                    Row srcRow = srcRowDataSet.next();
                    Map<String, Object> map = new HashMap<>();
                    String[] fields = srcRowDataSet.getRowMeta().getFieldNames();
                    // Stays 0 when no baseunit column is selected, and that 0 is what goes into
                    // the result.
                    Long unit = 0L;
                    for (int i = 0; i < fields.length; i++) {
                        if ("baseunit".equals(fields[i])) {
                            unit = srcRow.getLong("baseunit");
                        } else {

                            // Every price column is cast to BigDecimal. A negative price is left
                            // out and zero is kept, so a map holding only negative prices stays
                            // empty.
                            if (((BigDecimal) srcRow.get(i)).signum() >= 0) { // 只取非负价格
                                map.put(fields[i].trim(), srcRow.get(i));
                            }
                        }
                    }
                    // Looked up with the caller's original key, because the currency map was built
                    // from params as given.
                    Object currencyId = entryIdCurrencyIdMap.get(entryMap.getKey());

                    // Both a non-negative price and a currency are required. Otherwise the next
                    // cost-price entry is tried, and the line may still reach the fallback.
                    if (!map.isEmpty() && null != currencyId) {
                        map.put("currency", currencyId);
                        map.put("unit", unit);
                        // Stored under the Long id, which is also the key form the fallback checks
                        // with containsKey.
                        resultMap.put(toLong(entryId), map);
                        // Records that this scheme priced the line, so rangeFilter can compare
                        // later schemes against it.
                        costPriceRangeHelper.setDestEntryId_priceLevelMap(resultMap, priceScheme);
                        // break leaves only this scheme's entries; the loop over the remaining
                        // ranked schemes continues. Whether a later scheme can replace this result
                        // depends on what rangeFilter returns once this scheme's level has been
                        // recorded.
                        break;
                    }
                }
            }
        }
    }

    /**
     * 构建取价数据
     */
    private void buildSrcCostPriceDataCache() {
        // 1. 创建价格库Map
        createPriceLibMap();
        // 2. 创建成本价配置Map
        createCostPriceMap();
        // 3. 创建当前期间Map
        createCostAccountCurrentPeriods();
        // 4. 创建取价来源数据Map
        createSrcDataMap();
    }


    /**
     * 按实体对象缓存启用的取价方案(取价对象G)
     * @param entityObjects 需要取价的实体对象
     */
    private void buildPriceSchemesCache(Set<String> entityObjects) {

        // Same loading as the overload that takes a price object, but with the fixed price object
        // G used by getCostPriceFromMap4SCM.
        QFilter schemeFilter = new QFilter("priceobject", "=", "G");
        schemeFilter.and("enable", "=", "1");
        schemeFilter.and("entityobject", "in", entityObjects);

        // Loads the same field list as the other overload, so both entry methods give the later
        // steps the same scheme fields.
        DynamicObject[] costPriceSchemes = BusinessDataServiceHelper.load("cal_pricescheme", "entityobject,priceobject,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice,rangetype,accountcosttype,entryentity.org", schemeFilter.toArray());


        // Schemes without an entity object are dropped; the rest accumulate per entity number in
        // unordered sets.
        for (DynamicObject dynamicObject : costPriceSchemes) {
            DynamicObject entityobject = dynamicObject.getDynamicObject("entityobject");
            if (entityobject != null) {
                // < 实体对象的标识 ,取价方案>
                priceSchemes.putIfAbsent(entityobject.getString("number"), new HashSet<>());
                priceSchemes.get(entityobject.getString("number")).add(dynamicObject);
            }
        }
    }

    /**
     * 构造余额表与核算成本记录的扩展取价维度字段
     */
    public CostPrice4SCMHelper() {
        // Both settings are comma-joined dimension lists; they are concatenated and split into one
        // array.
        String dividebasisStr = CommonSettingHelper.getDivideBasisStr();
        String caldimensionStr = CommonSettingHelper.getCalDimensionStr();

        // 划分依据与核算维度中，非固定维度的属性为补充维度
        String[] calRealDims = (dividebasisStr + "," + caldimensionStr).split(",");

        // Metadata of the cost-record subentity tells whether an extra dimension lives on an
        // entry, in which case it needs an entry prefix in queries.
        MainEntityType billDataEntity = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");// 核算成本记录

        // These dimensions are already written into selectFields, so only the other configured
        // dimensions are added.
        List<String> calDimList = Arrays
                .asList("calorg,costaccount,material,owner,storageorgunit,warehouse,location,lot,project,assist".split(","));
        for (String dim : calRealDims) {
            if (calDimList.contains(dim)) {
                continue;
            }

            // Every extra dimension gets a leading comma so selectFields can append the builders
            // directly. Example: an entry-level dimension d on entry e adds ",d" to the balance
            // list and ",e.d as d" to the cost-record list.
            cal_balance_ex.append(","); // 余额表补充维度字段集合
            cal_balance_ex.append(dim);
            IDataEntityProperty dataEntity = billDataEntity.findProperty(dim);// 核算成本记录
            // Aliasing an entry field back to its plain name gives cost-record rows the same
            // column names as balance rows, so the dimension filters in getCostPriceResult apply
            // unchanged.
            if (dataEntity != null && dataEntity.getParent() instanceof EntryType) {// 维度在分录上
                cal_costrecord_ex.append(",");
                cal_costrecord_ex.append(dataEntity.getParent().getName());
                cal_costrecord_ex.append(".");
                cal_costrecord_ex.append(dim);
                cal_costrecord_ex.append(" as ");
                cal_costrecord_ex.append(dim);// 核算成本记录
            } else {
                cal_costrecord_ex.append(",");
                cal_costrecord_ex.append(dim);
            }
        }

        // Field initializers run before this body, so isNewBalance and the null-to-zero flag are
        // already read at this point.
        costPriceRangeHelper = new CostPriceRangeHelper();
    }

    /**
     * 创建当前期间Map
     * currentPeriodMap < 成本账簿 , 期间实体 >
     * currentPeriodTypeMap < 期间的主键 , 期间类型 >
     */
    private void createCostAccountCurrentPeriods() {
        // 查找成本账簿的当前期间
        currentPeriodMap = PeriodHelper.getCurrentPeriods(costAccountIds);
        // 当前期间的主键集合
        Set<Long> periodIds = new HashSet<>(16);
        // Keys to drop are collected first and removed after the loop, because removing from
        // currentPeriodMap while iterating it would throw ConcurrentModificationException.
        Set<Long> removeKeySet = new HashSet<>(16);
        for (Map.Entry<Long, DynamicObject> mapEntry : currentPeriodMap.entrySet()) {
            DynamicObject period = mapEntry.getValue();
            Long currentCostaccountId = mapEntry.getKey();

            // A cost account without a current period is removed. Every later filter builder
            // iterates currentPeriodMap, so such an account adds no source rows.
            if (currentPeriodMap.get(currentCostaccountId) == null) {
                // 成本账簿没有当前期间则移除
                removeKeySet.add(currentCostaccountId);
                continue;
            }
            // The ids gathered here feed the period-type query; getCurrentPeriodBeforePeriod needs
            // the type to find earlier periods of the same calendar.
            periodIds.add(period.getLong("id"));
        }
        for (Long removeKey : removeKeySet) {
            currentPeriodMap.remove(removeKey);
        }

        // Fetches only id and periodtype for the current periods.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id,periodtype", new QFilter("id", "in", periodIds).toArray(), null);
        // The DataSet is closed in finally, so it is released even when reading a row fails.
        try {
            for (Row row : ds) {
                // 当前期间主键 -> 期间类型
                Long id = row.getLong("id");
                Long periodType = row.getLong("periodtype");
                // Keyed by period id, not by cost account, so cost accounts that share a current
                // period share one entry.
                currentPeriodTypeMap.put(id, periodType);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * 创建取价来源数据Map
     * srcDataSetMap < 实体对象_成本价编号, 取价数据 >
     */
    private void createSrcDataMap() {

        // Reused across schemes; it only holds the current scheme's entries.
        DynamicObjectCollection entryentitys;
        // Source data is built for every cached scheme at once, before any line is priced.
        for (Set<DynamicObject> priceSchemeSet : priceSchemes.values()) {

            // 按优先级排序的取价方案
            DynamicObject[] ranks = costPriceRangeHelper.reset_rank(new ArrayList<>(priceSchemeSet).toArray(new DynamicObject[0]));

            // Each ranked scheme's entries produce one source DataSet per
            // entityObject_costPriceNum key. A later scheme with the same key overwrites the
            // variables and the DataSet.
            for (DynamicObject priceScheme : ranks) {

                // 实体对象
                String entityObject = priceScheme.getDynamicObject("entityobject").getString("number");
                // Only used to decide whether the storage-organization filter applies, for
                // dimension codes B and C.
                String priceDimension = priceScheme.getString("pricedimension"); // 取价维度

                entryentitys = priceScheme.getDynamicObjectCollection("entry");
                // A scheme without entries contributes nothing.
                if (entryentitys == null || entryentitys.size() <= 0) {
                    continue;
                }
                for (DynamicObject dynamicObject : entryentitys) {
                    // 成本价编号
                    String costPriceNum = dynamicObject.getString("costprice");

                    // 成本价配置
                    DynamicObject costPrice = costPriceMap.get(costPriceNum);
                    // 取价类型 A最新取值 , B合计取均价
                    String priceType = costPrice.getString("entry.type");
                    // 来源单据过滤条件
                    String billfilter = costPrice.getString("entry.billfilter_tag");
                    // 来源单据类型
                    String srcBillType = costPrice.getString("entry.entityobject.number");
                    // 来源价格
                    String srcPrices = dynamicObject.getString("srcprice");
                    // 目标价格
                    String destPrices = dynamicObject.getString("destprice");

                    // 来源价格用到的变量
                    String srcVars = getSrcVars(srcPrices);
                    // 来源表达式到目标价格
                    String srcExp2Dest = getSrcExp2Dest(srcPrices, destPrices);
                    // Variable list and expression map are stored before any query runs, so they
                    // exist even when the query is skipped or returns no rows.
                    srcPriceVars.put(entityObject + "_" + costPriceNum, srcVars);
                    srcExp2DestVars.put(entityObject + "_" + costPriceNum, srcExp2Dest);

                    // 来源单据过滤条件
                    QFilter q = QFilter.of("1=1");
                    q.and(getBillFilter(srcBillType, billfilter));
                    // Cost records are limited to status C. For latest-value prices, lines with a
                    // zero unit cost are excluded, so the newest row found is one with a cost.
                    if ("cal_costrecord".equals(srcBillType) || "cal_costrecord_subentity".equals(srcBillType)) {
                        q.and(new QFilter("billstatus", "=", "C"));
                        if ("A".equals(priceType)) {
                            q.and("entry.unitactualcost", "!=", 0);//最新取值过滤核算单价为0
                        }
                        // Without any material there is nothing to restrict cost records to, so
                        // this cost price gets no source DataSet and getCostPriceResult skips it.
                        if (materialIds.isEmpty()) {
                            continue;
                        }

                        // 只取取价维度的物料
                        q.and("entry.material", "in", materialIds);
                    }
                    // Balance and instant-cost sources are filtered by material only when
                    // materials exist; otherwise their query is not limited by material.
                    if (("cal_recentcost".equals(srcBillType) || "cal_balance".equals(srcBillType)) && !materialIds.isEmpty()) {
                        // 余额表和即时成本也按物料过滤
                        q.and("material", "in", materialIds);
                    }
                    // Instant cost is also limited to the cost accounts of this call.
                    if ("cal_recentcost".equals(srcBillType) && !costAccountIds.isEmpty()) {
                        // 即时成本按成本账簿过滤
                        q.and("costaccount", "in", costAccountIds);
                    }

                    // 只取取价维度的库存组织
                    Boolean invOrgSplit = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.GET_PRICE_INVORG_SPLIT);
                    // The storage-organization filter needs the database parameter, some
                    // storage-organization ids, and dimension code B or C. It is added only when
                    // the source entity has a storageorgunit property.
                    if (invOrgSplit && storageorgunitIds != null && storageorgunitIds.size() > 0 && ("B".equals(priceDimension) || "C".equals(priceDimension))) {
                        log.info("取价库存组织过滤" + srcBillType + storageorgunitIds);
                        // 过滤库存组织
                        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(srcBillType).getProperties();
                        String invOrgKey = "storageorgunit";
                        if (properties.containsKey(invOrgKey)) {
                            q.and(new QFilter("storageorgunit", "in", storageorgunitIds));
                        }
                    }
                    DataSet srcDataSet = null;
                    // Any failure while building the filter or querying is logged and rethrown as
                    // a KDBizException whose message points to the cost-price and price-category
                    // settings.
                    try {
                        // 余额表
                        if ("cal_balance".equals(srcBillType)) {

                            // Uncompressed balances: rows valid at earlier periods give the
                            // opening position, rows of the current period give the inflow, and
                            // the two are merged per dimension.
                            if (isNewBalance) {
                                // 维度字段
                                String balSelectField = CalBalanceModelHelper.getDimFields(false) + ",calorg,baseunit,calrange";
                                // bookdate and auditdate are constant 0 columns, but they are
                                // grouped on so the merged set keeps the columns that
                                // getCostPriceResult sorts on.
                                String[] groupFields = (balSelectField + ",bookdate,auditdate").split(",");

                                // 期末结存
                                QFilter qend = q.copy().and(getEndBalanceFilter(isNewBalance));
                                // Earlier balances become the opening columns with zero inflow.
                                // Quantities are merged with max and amounts with sum within each
                                // dimension group.
                                DataSet endDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qend))
                                        .select(balSelectField + ",0 as bookdate,0 as auditdate,actualcost_bal as periodbeginactualcost,baseqty_bal as periodbeginqty,0 as periodinqty,0 as periodinactualcost")
                                        .groupBy(groupFields)    // 数量取最大值，金额求和
                                        .max("periodbeginqty").max("periodinqty").sum("periodbeginactualcost").sum("periodinactualcost")
                                        .finish();
                                // Current-period rows supply only the inflow columns, with zero
                                // opening values.
                                QFilter qbegin = q.copy().and(getBeginBalanceFilter());
                                DataSet beginDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qbegin))
                                        .select(balSelectField + ",0 as bookdate,0 as auditdate,0 as periodbeginactualcost,0 as periodbeginqty,baseqty_in as periodinqty, actualcost_in as periodinactualcost")
                                        .groupBy(groupFields).max("periodbeginqty").max("periodinqty")// 数量取最大值，金额求和
                                        .sum("periodbeginactualcost").sum("periodinactualcost").finish();
                                // Union and sum give one row per dimension group. Example: opening
                                // qty 5 and cost 50 plus inflow qty 3 and cost 36 give one row,
                                // and rows that are all zeros are dropped.
                                srcDataSet = endDataSet.union(beginDataSet).groupBy(groupFields).sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost")
                                        .finish().where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
                            } else {
                                // 期末结存
                                QFilter qend = q.copy().and(getEndBalanceFilter(isNewBalance));
                                log.info("取价查询结存余额表过滤条件为:" + qend);
                                DataSet endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcBillType,
                                        selectFields(srcBillType + "_base") + ",periodendactualcost as periodbeginactualcost,periodendqty as periodbeginqty,0 as periodinqty,0 as periodinactualcost", qend.toArray(), null);

                                QFilter qbegin = q.copy().and(getBeginBalanceFilter());
                                log.info("取价查询期初余额表过滤条件为:" + qbegin);
                                // The current period's own rows supply the opening and inflow
                                // columns.
                                DataSet beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcBillType,
                                        selectFields(srcBillType + "_base") + ",periodbeginactualcost,periodbeginqty,periodinqty,periodinactualcost",
                                        qbegin.toArray(), null);

                                // Grouping on the plain balance fields, including the zero date
                                // columns, sums the two parts into one row per dimension.
                                srcDataSet = endDataSet.union(beginDataSet).groupBy(selectFields(srcBillType).split(",")).sum("periodbeginactualcost")
                                        .sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish().where("periodbeginactualcost <> 0 or periodbeginqty <> 0  or periodinqty <> 0 or periodinactualcost <> 0");
                            }
                        } else if ("cal_recentcost".equals(srcBillType)) {
                            // 即时成本
                            log.info("取价查询即时成本表过滤条件为:" + q);
                            // Instant-cost rows come with the base fields plus the variables the
                            // price expressions need.
                            srcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-recentcost", srcBillType,
                                    selectFields(srcBillType) + "," + srcVars, q.toArray(), null);
                        } else if ("cal_costrecord".equals(srcBillType) || "cal_costrecord_subentity".equals(srcBillType)) {

                            // 核算成本记录
                            log.info("取价查询核算成本记录过滤条件为:" + q);
                            // Number of earlier periods to read; 0 means the current period.
                            Integer beforePeriod = costPrice.getInt("entry.beforeperiod");
                            // 按成本账簿和日期拆分查询后合并
                            List<QFilter> filters = getBeforePeriodFilters(beforePeriod, priceType, q);
                            // One query input is made per split filter; several cost accounts or
                            // long date ranges give several inputs.
                            List<OrmInput> ormInputs = new ArrayList<>(16);
                            for (QFilter filter : filters) {
                                // Every input selects the same fields, so the inputs can be merged
                                // into one DataSet.
                                OrmInput input = new OrmInput(this.getClass().getName() + "-costrecord", srcBillType,
                                        selectFields(srcBillType) + "," + srcVars, filter.toArray());
                                ormInputs.add(input);
                            }
                            if (!ormInputs.isEmpty()) {
                                // Algo merges all inputs into one DataSet. With no filters at all,
                                // srcDataSet stays null and nothing is cached.
                                srcDataSet = Algo.create(this.getClass().getName()).createDataSet(ormInputs.toArray(new OrmInput[0]));
                            }
                        }

                    } catch (Exception e) {
                        log.error("CostPrice4SCMHelper createSrcDataMap",e);
                        String msg = String.format(ResManager.loadKDString("请检查对应成本取价配置，以及成本价类别--单价类别设置项“%1$s”。", "CostPriceHelper_0", "fi-cal-business", new Object[0]), this.getErrorMsg(e));
                        throw new KDBizException(msg);
                    }
                    // An empty source is not cached, so lines reaching this cost price skip it.
                    if (srcDataSet == null || srcDataSet.copy().isEmpty()) {
                        continue;
                    }

                    // A copy is cached, so the cache does not hold the DataSet that was just
                    // tested for emptiness.
                    DataSet copy = srcDataSet.copy();
                    srcDataSetMap.put(entityObject + "_" + costPriceNum, copy);
                }
            }
        }
    }

    /**
     * 根据来源期间的选择,拼接所有成本账簿过滤条件的list
     *
     * @param beforePeriod 取前几期, 0为当前期间
     * @param priceType    取价类型 A最新取值, B合计取均价
     * @param q            其他固定的过滤条件
     * @return 按成本账簿和记账日期拆分的过滤条件
     */
    private List<QFilter> getBeforePeriodFilters(Integer beforePeriod, String priceType, QFilter q) {

        // One group of filters per cost account that has a current period.
        List<QFilter> filters = new ArrayList<>(16);

        for (Map.Entry<Long, DynamicObject> entryMap : currentPeriodMap.entrySet()) {
            // 成本账簿
            Long costAccountId = entryMap.getKey();
            // 当前期间
            DynamicObject currentPeriod = entryMap.getValue();
            // Each cost account gets its own date range, taken from its own current period.
            QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
            Date startDate = null;
            Date endDate = null;
            // Current period only. Average prices span the whole period; latest-value prices look
            // back one year.
            if (beforePeriod == 0) {
                if ("B".equals(priceType)) {//合计取均价
                    startDate = currentPeriod.getDate("begindate");
                    endDate = currentPeriod.getDate("enddate");
                } else {
                    // 结束日期为当前期间结束日期或最晚记账日期
                    endDate = currentPeriod.getDate("enddate");
                    // When lines bring booking dates, the latest of them replaces the period end,
                    // even if it falls after that end.
                    if (maxBookDate != null) {
                        endDate = maxBookDate;
                    }
                    // Calendar field 1 is Calendar.YEAR, so the window starts one year before
                    // endDate.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(endDate);
                    // 前推一年
                    calendar.add(1, -1);
                    startDate = calendar.getTime();

                }
            } else if (beforePeriod > 0) {
                // 之前期间(降序)
                DynamicObjectCollection beforePeriods = getCurrentPeriodBeforePeriod(currentPeriod);
                // Earlier periods come newest first, so index 0 is the period just before the
                // current one and supplies the end date.
                if (beforePeriods != null && beforePeriods.size() > 0) {
                    endDate = beforePeriods.get(0).getDate("enddate");
                    int size = beforePeriods.size();
                    // Example: beforePeriod 3 with five earlier periods starts at the begin date
                    // of index 2, covering three whole periods. With only two earlier periods it
                    // starts at the oldest one.
                    if (size >= beforePeriod) {
                        startDate = beforePeriods.get(beforePeriod - 1).getDate("begindate");
                    } else {
                        startDate = beforePeriods.get(size - 1).getDate("begindate");
                    }
                }
            }

            // 按记账日期范围拆分过滤条件
            List<QFilter> costAccountBookdatefilters = DateUtils.getDateSplitFilters(startDate, endDate, "bookdate");
            // The shared filter q is ANDed into every split date filter, together with this cost
            // account's filter.
            for (QFilter costAccountBookdatefilter : costAccountBookdatefilters) {
                costAccountBookdatefilter.and(qFilter);
                costAccountBookdatefilter.and(q);
            }
            // With negative beforePeriod or no earlier periods, startDate and endDate stay null
            // and are passed to DateUtils in that state.
            filters.addAll(costAccountBookdatefilters);
        }
        return filters;
    }

    /**
     * 各成本账簿当前期间的余额过滤条件
     *
     * @return 过滤条件
     */
    private QFilter getBeginBalanceFilter() {
        // ORs one condition per cost account: that account and the code of its current period. It
        // returns null when no cost account has a current period.
        QFilter q = null;
        for (Map.Entry<Long, DynamicObject> entryMap : currentPeriodMap.entrySet()) {
            QFilter qFilter = new QFilter("costaccount", "=", entryMap.getKey());
            DynamicObject period = entryMap.getValue();
            // Periods are coded as year*100+number, so period 12 of year Y (Y*100+12) orders below
            // period 1 of year Y+1 ((Y+1)*100+1).
            int periodnumber = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
            qFilter.and("period", "=", periodnumber);
            if (q == null) {
                q = qFilter;
            } else {
                q.or(qFilter);
            }
        }
        return q;
    }

    /**
     * 各成本账簿当前期间之前的结存余额过滤条件
     *
     * @return 过滤条件
     */
    private QFilter getEndBalanceFilter(boolean isNewBalance) {
        // Matches balance rows that started before the current period and are still valid at it.
        // The comparison with endperiod is inclusive for the new model and strict for the old one.
        QFilter q = null;

        for (Map.Entry<Long, DynamicObject> entryMap : currentPeriodMap.entrySet()) {

            // 成本账簿
            QFilter qFilter = new QFilter("costaccount", "=", entryMap.getKey());
            // 当前期间
            DynamicObject period = entryMap.getValue();
            // Same year*100+number coding as getBeginBalanceFilter, so the comparisons hold across
            // year boundaries.
            int periodnumber = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
            // 当前期间之前
            qFilter.and("period", "<", periodnumber);
            if (isNewBalance) {
                qFilter.and("endperiod", ">=", periodnumber);
            } else {
                qFilter.and("endperiod", ">", periodnumber);
            }

            if (q == null) {
                q = qFilter;
            } else {
                q.or(qFilter);
            }
        }

        return q;
    }


    /**
     * 转化错误信息
     *
     * @param e
     * @return
     */
    public String getErrorMsg(Exception e) {
        // Turns the exception into text through CommonUtils for the user-facing message built in
        // createSrcDataMap.
        return CommonUtils.getLogMessage(e, 0);
    }


    /**
     * 创建成本价配置缓存（cal_costprice实体）
     *
     */
    private void createCostPriceMap() {
        // A set, so a cost price used by several schemes is queried once.
        Set<String> costPriceNumList = new HashSet<>(16);
        for (Set<DynamicObject> priceSchemeSet : priceSchemes.values()) {
            // The ranking has no effect here, because the numbers only go into a set.
            DynamicObject[] priceSchemeArray = costPriceRangeHelper.reset_rank(new ArrayList<>(priceSchemeSet).toArray(new DynamicObject[0]));
            for (DynamicObject priceScheme : priceSchemeArray) {

                DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
                if (entryentitys == null || entryentitys.size() <= 0) {
                    continue;
                }
                for (DynamicObject dynamicObject : entryentitys) {
                    // 成本价编号
                    String costPriceNum = dynamicObject.getString("costprice");
                    costPriceNumList.add(costPriceNum);
                }
            }
        }

        // Loads the settings of every cost price referenced by any cached scheme.
        QFilter costPriceFilter = new QFilter("entry.pricenum", "in", costPriceNumList);

        // The rows come back per entry; every later read uses these entry.-prefixed keys.
        DynamicObjectCollection costPrices = QueryServiceHelper.query("cal_costprice",
                "entry.pricenum,entry.entityobject.number,entry.billfilter_tag,entry.priceplugin,entry.beforeperiod, entry.type",
                costPriceFilter.toArray());

        // Keyed by price number; if two entries share a number, the last row read wins.
        for (DynamicObject costPrice : costPrices) {
            String costPriceNum = costPrice.getString("entry.pricenum");
            costPriceMap.put(costPriceNum, costPrice);
        }
    }


    /**
     * 创建价格库Map
     *
     */
    private void createPriceLibMap() {
        // Loads the one price-library record with the fixed key; its entries map price numbers to
        // expressions and source entities.
        DynamicObject priceLib = BusinessDataServiceHelper.loadSingleFromCache(CAL_PRICELIB_PAGEID, "cal_pricelib");
        DynamicObjectCollection entrys = priceLib.getDynamicObjectCollection("entry");

        for (DynamicObject dynamicObject : entrys) {
            // getSrcVars and getSrcExp2Dest resolve each configured price number through this map.
            priceLibMap.put(dynamicObject.getString("pricenum"), dynamicObject);//key=pricenum,val=priceLib
        }

    }


    /**
     * 查找当前期间之前的非调整期间
     *
     * @param currentPeriod 当前期间实体
     *
     * @return 同期间类型下当前期间之前的期间, 按年度和期间号降序
     */
    private DynamicObjectCollection getCurrentPeriodBeforePeriod(DynamicObject currentPeriod) {

        // 当前期间的Id
        Long currentPeriodId = currentPeriod.getLong("id");
        // Cached per current period id, so cost accounts sharing a period query bd_period only
        // once.
        DynamicObjectCollection cols = beforePeriodCols.get(currentPeriodId);
        if (cols != null) {
            return cols;
        }

        //期间类型
        QFilter filterType = new QFilter("periodtype", "=", currentPeriodTypeMap.get(currentPeriodId));
        //同一年度
        QFilter filterYear = new QFilter("periodyear", "=", currentPeriod.getInt("periodyear"));
        //之前的期间号
        QFilter filterNum = new QFilter("periodnumber", "<", currentPeriod.getInt("periodnumber"));
        // Earlier periods of the same year, or any period of an earlier year, restricted to the
        // current period's type.
        QFilter pfilter = filterYear.and(filterNum);

        //之前的年度
        QFilter pYear = new QFilter("periodyear", "<", currentPeriod.getInt("periodyear"));
        // The result of or is not reassigned, so this relies on or adding the year condition to
        // pfilter itself.
        pfilter.or(pYear);

        QFilter q = new QFilter("isadjustperiod", "=", false);
        // Adjustment periods are excluded, and the descending order puts the most recent earlier
        // period first.
        cols = QueryServiceHelper.query("bd_period", "id,begindate,enddate", new QFilter[]{filterType, pfilter, q},
                "periodyear desc, periodnumber desc");
        beforePeriodCols.put(currentPeriodId, cols);

        return cols;
    }

    /**
     * 判断DataSet里面是否有可用的单价值
     *
     * @param copy 取价数据
     * @return 这个优先级中是否存在对应的数据
     */
    private boolean hasPrice(DataSet copy) {

        // No rows means this cost price has no data for the line.
        if (!copy.hasNext()) {// 没有数据可用，取下个单价类别的价格
            return false;
        }

        // Each check applies only when its column is present; an absent column counts as passing.
        List<String> fieldNames = Arrays.asList(copy.getRowMeta().getFieldNames());
        // 只需要取第一条
        Row srcRow = copy.next();
        // 数量和金额不能为0
        return
                (!fieldNames.contains("entry.baseqty") || srcRow.getBigDecimal("entry.baseqty").compareTo(BigDecimal.ZERO) != 0)
                        &&
                        (!fieldNames.contains("periodbeginqty") || fieldNames.contains("periodinqty") || srcRow.getBigDecimal("periodbeginqty").compareTo(BigDecimal.ZERO) != 0)
                        &&
                        (!fieldNames.contains("periodbeginqty") || !fieldNames.contains("periodinqty") || srcRow.getBigDecimal("periodbeginqty").add(srcRow.getBigDecimal("periodinqty")).compareTo(BigDecimal.ZERO) != 0)
                        &&
                        (!fieldNames.contains("periodbeginactualcost") || fieldNames.contains("periodinactualcost") || srcRow.getBigDecimal("periodbeginactualcost").compareTo(BigDecimal.ZERO) != 0)
                        && (!fieldNames.contains("periodbeginactualcost") || !fieldNames.contains("periodinactualcost") || srcRow.getBigDecimal("periodbeginactualcost").add(srcRow.getBigDecimal("periodinactualcost")).compareTo(BigDecimal.ZERO) != 0)
                        && (!fieldNames.contains("entry.unitactualcost") || srcRow.getBigDecimal("entry.unitactualcost").compareTo(BigDecimal.ZERO) != 0)
                        && (!fieldNames.contains("entry.actualcost") || srcRow.getBigDecimal("entry.actualcost").compareTo(BigDecimal.ZERO) != 0)
                        && (!fieldNames.contains("recentqty") || srcRow.getBigDecimal("recentqty").compareTo(BigDecimal.ZERO) != 0);

    }

    /**
     * 来源单据类别、单据过滤设置，转为过滤对象
     *
     * @param billType
     * @param billfilter
     * @return
     */
    private QFilter getBillFilter(String billType, String billfilter) {

        // Returns null when no bill filter is configured.
        QFilter q = null;
        if (StringUtils.isNotEmpty(billfilter)) {
            //得到单据过滤条件
            FilterCondition filterCondition = SerializationUtils.fromJsonString(billfilter, FilterCondition.class);
            //单据元数据
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
            filterBuilder.buildFilter();
            q = filterBuilder.getQFilter();

        }
        return q;
    }

    /**
     * 根据取价方案的分录, 拼接来源表达式到目标价格的字符串
     *
     * @param srcPrice 来源价格编号
     * @param destPrice 目标价格编号
     * @return "来源表达式 as 目标价格" 以逗号拼接
     */
    private String getSrcExp2Dest(String srcPrice, String destPrice) {
        // Stays empty when there are no source numbers.
        String result = "";
        // List.remove(Object) drops only the first empty element. Example: "a,,b" splits to a, "",
        // b and becomes a, b; split already drops trailing empties.
        List<String> srcNumbers = new ArrayList<>(Arrays.asList(srcPrice.split(",")));
        srcNumbers.remove("");
        List<String> destNumbers = new ArrayList<>(Arrays.asList(destPrice.split(",")));
        destNumbers.remove("");
        // Source and target numbers are paired by position, so destPrice must list at least as
        // many numbers as srcPrice.
        int n = srcNumbers.size();
        StringBuilder result_tmp = new StringBuilder();
        //来源与目标价格按位置对应
        for (int i = 0; i < n; i++) {
            DynamicObject src = priceLibMap.get(srcNumbers.get(i));
            DynamicObject dest = priceLibMap.get(destNumbers.get(i));

            //来源实体对象
            String srcEntityObject = String.valueOf(src.getDynamicObject("entityobject").getPkValue());
            //是否明细
            boolean isDetail = src.getBoolean("isdetail");

            // For detail prices on cost records, the expression is resolved against the
            // cost-record detail entity instead.
            if (isDetail && ("cal_costrecord".equals(srcEntityObject) || "cal_costrecord_subentity".equals(srcEntityObject))) {
                srcEntityObject = "cal_costrecord_detail";
            }
            //来源价格的表达式
            String srcPriceExp = src.getString("priceexp_tag");
            //目标价格的表达式
            String destPriceExp = dest.getString("priceexp_tag");
            // Each pair becomes an expression aliased to the target price's expression, which
            // becomes the column name in the result map.
            result_tmp.append(getRealExp(srcEntityObject, srcPriceExp));
            result_tmp.append(" as ");
            result_tmp.append(destPriceExp);
            result_tmp.append(",");
        }
        // Drops the trailing comma. Example: two pairs give "e1 as d1,e2 as d2".
        if (result_tmp.length() > 0) {
            result = result_tmp.substring(0, result_tmp.length() - 1);
        }

        return result;
    }

    /**
     *
     * 根据来源价格配置取出用到的字段
     *
     * @param srcPrice 来源价格编号
     * @return 字段, 逗号拼接
     */
    private String getSrcVars(String srcPrice) {

        // A set removes variables shared by several expressions, so the joined order is not fixed.
        Set<String> result = new HashSet<>();

        if(StringUtils.isNotEmpty(srcPrice)) {

                List<String> srcNumbers = new ArrayList<>(Arrays.asList(srcPrice.split(",")));
                srcNumbers.remove("");

                // The source entity is taken from the first number only; every expression is
                // resolved against that entity.
                DynamicObject price = priceLibMap.get(srcNumbers.get(0));
                String srcEntityObject = String.valueOf(price.getDynamicObject("entityobject").getPkValue());
                //是否明细
                boolean isDetail = price.getBoolean("isdetail");
                if (isDetail && ("cal_costrecord".equals(srcEntityObject) || "cal_costrecord_subentity".equals(srcEntityObject))) {
                    srcEntityObject = "cal_costrecord_detail";
                }

                for (String priceNum : srcNumbers) {

                    price = priceLibMap.get(priceNum);
                    String srcPriceExp = price.getString("priceexp_tag");
                    // An empty expression contributes no variables.
                    if (!"".equals(srcPriceExp)) {
                        result.addAll(Arrays.asList(getRealVars(srcEntityObject, srcPriceExp).split(",")));
                    }
                }

        }
        else {
            // 未配置来源价格时默认取核算单价
            result.add("entry.unitactualcost");
        }

        // These variables are what getCostPriceResult sums per base unit for average prices, and
        // what the instant-cost and cost-record queries select.
        return String.join(",", result);
    }

    /**
     * 把取价表达式中的变量转换成实际字段（分录字段加分录前缀）
     *
     * @param entityObject 来源实体对象
     * @param priceExp 取价表达式
     *
     * @return 字段, 逗号拼接
     */
    private String getRealVars(String entityObject, String priceExp) {
        // Splits the expression on + - * / ( ) and maps each variable to its query field.
        StringBuilder varStr = new StringBuilder();
        // Example: "x*y" where x lives on entry e and y on the header gives "e.x,y".
        String op = "[\\+\\-\\*\\/\\(\\)]";

        String[] vars = priceExp.split(op);
        MainEntityType billDataEntity = EntityMetadataCache.getDataEntityType(entityObject);
        for (String var : vars) {
            var = var.trim();
            if (var.equals("")) {
                continue;
            }

            // A field found on an entry gets that entry's name as prefix; anything else is used as
            // written.
            IDataEntityProperty dataEntity = billDataEntity.findProperty(var);

            if (dataEntity != null && dataEntity.getParent() instanceof EntryType) {
                // 分录字段
                varStr.append(dataEntity.getParent().getName());
                varStr.append(".");
                varStr.append(var);
                varStr.append(",");
            } else {
                //主实体字段
                varStr.append(var);
                varStr.append(",");
            }
        }
        // Drops the trailing comma left by the loop.
        return varStr.substring(0, varStr.length() - 1);
    }

    /**
     * 获取实际表达式, 分录字段加分录前缀
     *
     * @param entityObject 来源实体对象
     * @param priceExp 取价表达式
     * @return 实际表达式
     */
    private String getRealExp(String entityObject, String priceExp) {
        // For balances the configured expression is replaced. Its only use is to check whether it
        // mentions periodinqty.
        if ("cal_balance".equals(entityObject)) {
            // 余额表按数量和金额计算单价
            if (priceExp.contains("periodinqty")) {
                // Example: opening qty 4 and cost 40 with inflow qty 6 and cost 80 gives
                // (40+80)/(4+6) = 12; a total quantity of 0 gives 0 instead of a division by zero.
                priceExp = "case when periodbeginqty+periodinqty =0 then 0 else (periodbeginactualcost+periodinactualcost)/(periodbeginqty+periodinqty) end ";
            } else {
                // Without inflow the price is opening cost over opening quantity, e.g. 40/4 = 10,
                // or 0 when the quantity is 0.
                priceExp = "case when periodbeginqty =0 then 0 else periodbeginactualcost/periodbeginqty end ";
            }
        } else {
            String op = "[\\+\\-\\*\\/\\(\\)]";

            // 匹配运算符之间的变量
            String reg = "^aa(?=[\\)*\\+\\-\\*\\/])|(?<=[(\\+\\-\\*\\/])aa(?=[\\)*\\+\\-\\*\\/])|(?<=[\\+\\-\\*\\/])aa$|^aa$";

            // Same split as getRealVars; each part that is an entry field is rewritten in place.
            String[] vars = priceExp.split(op);
            MainEntityType billDataEntity = EntityMetadataCache.getDataEntityType(entityObject);
            for (String var : vars) {
                if (var.equals("")) {
                    continue;
                }

                // Example: "x*y" with x on entry e becomes "e.x*y".
                IDataEntityProperty dataEntity = billDataEntity.findProperty(var.trim());
                if (dataEntity != null && dataEntity.getParent() instanceof EntryType) {
                    // 分录
                    priceExp = priceExp.replaceAll(reg.replace("aa", var), dataEntity.getParent().getName() + "." + var.trim());
                }
            }
        }
        return priceExp;
    }

    /**
     * 确定要取出的字段
     *
     * @param s
     * @return
     */
    private String selectFields(String s) {
        // An unknown key returns an empty string.
        String resultStr = "";
        switch (s) {
            case "cal_costrecord":
            case "cal_costrecord_subentity": // 核算成本记录
                // Cost-record entry fields are aliased to plain names, so rows from every source
                // share the column names that dimension filtering and grouping by baseunit expect.
                resultStr = "entry.id as detailid,calorg,costaccount,entry.material as material,entry.calrange as calrange,entry.baseunit as baseunit,entry.owner as owner, storageorgunit as storageorgunit, entry.warehouse as warehouse, entry.location as location, entry.lot as lot, entry.project as project, entry.assist as assist,bookdate,auditdate" + cal_costrecord_ex.toString();
                break;
            case "cal_balance":
                // The plain balance list keeps the real bookdate and auditdate columns; the
                // old-balance merge groups on it.
                resultStr = "calorg,costaccount,material,calrange,baseunit,owner,storageorgunit,warehouse,location,lot,project,assist,bookdate,auditdate" + cal_balance_ex;
                break;
            case "cal_balance_base": // 余额表基础字段
                // Base balance list with constant 0 date columns; the old-balance queries select
                // it as cal_balance_base.
                resultStr = "calorg,costaccount,material,calrange,baseunit,owner,storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate" + cal_balance_ex;
                break;
            case "cal_balance_end": // 期末余额, 作为期初字段取出以便合并
                // Closing columns are renamed to opening columns so closing rows can be unioned
                // with current-period rows.
                resultStr = "calorg,costaccount,material,calrange,baseunit,owner,storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate" + cal_balance_ex + ",periodendactualcost as periodbeginactualcost,periodendqty as periodbeginqty";
                break;
            case "cal_balance_begin":
                // 期初余额
                resultStr = "calorg,costaccount,material,calrange,baseunit,owner,storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate" + cal_balance_ex + ",periodbeginactualcost,periodbeginqty";
                break;
            case "cal_recentcost": // 即时成本表
                // Instant cost also carries costelement and costsubelement; the average-price path
                // groups by costsubelement.
                resultStr = "calorg,costaccount,material,calrange,baseunit,owner,storageorgunit,warehouse,location,lot,project,assist,costelement,costsubelement,0 as bookdate,0 as auditdate" + cal_balance_ex;
                break;
            case "cal_costrecord_price": // 核算成本记录的分录Id与成本
                // Entry id with quantity and the unit and total cost of each cost component.
                resultStr = "entry.id,entry.baseqty,entry.unitmaterialcost,entry.materialcost,entry.unitfee,entry.fee,entry.unitprocesscost,entry.processcost,entry.unitmanufacturecost,entry.manufacturecost,entry.unitresource,entry.resource,entry.unitactualcost,entry.actualcost";
                break;
            case "base":
                // 基础字段
                resultStr = "detailid,calorg,costaccount,material,calrange,baseunit,owner,storageorgunit,warehouse,location,lot,project,assist,bookdate,auditdate" + cal_balance_ex.toString();
                break;
            default:
                break;
        }
        return resultStr;
    }

    /**
     * 取价方案未取到价格的分录，按成本账簿 + 物料 + 业务日期取参考成本兜底
     *
     * @param params    原始取价参数（含 costaccount、material、bookdate 等）
     * @param maxBookDate 参数中没有日期时使用的业务日期
     */
    private void referenceCostFallback4SCM(Map<Object, Map<String, Object>> params,
            Date maxBookDate) {
        // A new helper for each call.
        ReferenceCostHelper refCostHelper = new ReferenceCostHelper();

        // Four maps keyed by the Long line id: cost account, material, booking date, and the
        // caller's original key. The original key is needed for the currency lookup.
        Map<Long, Long> entryCostAccountMap = new HashMap<>(16);
        Map<Long, Long> entryMaterialMap = new HashMap<>(16);
        Map<Long, Date> entryBookDateMap = new HashMap<>(16);
        Map<Long, Object> entryKeyMap = new HashMap<>(16);

        for (Map.Entry<Object, Map<String, Object>> entry : params.entrySet()) {
            Object entryIdObj = entry.getKey();
            Map<String, Object> paramMap = entry.getValue();
            // Lines with no parameter map are skipped.
            if (paramMap == null) {
                continue;
            }

            String entityObject = (String) paramMap.get("entityobject");
            // Only entity objects with cached schemes are eligible; lines of other entities get no
            // price at all.
            Set<DynamicObject> priceSchemeSet = priceSchemes.get(entityObject);
            // 无取价方案的实体可跳过
            if (priceSchemeSet == null || priceSchemeSet.isEmpty()) {
                continue;
            }

            // A non-numeric string id throws NumberFormatException in toLong; ids of other types
            // give null and are skipped.
            Long entryId = toLong(entryIdObj);
            if (entryId == null) {
                continue;
            }

            // 精确取价已有结果，不需要兜底
            if (resultMap.containsKey(entryId)) {
                // A line priced by a scheme keeps that price.
                continue;
            }

            // costaccount and material must be Long, Integer or numeric String; anything else
            // skips the line.
            Long costAccountId = toLong(paramMap.get("costaccount"));
            Long materialId = toLong(paramMap.get("material"));

            if (costAccountId == null || materialId == null) {
                continue;
            }

            // The date comes from the line's bookdate if it is a Date, otherwise from maxBookDate,
            // otherwise from the current server time.
            Date bookDate = extractBookDate(paramMap.get("bookdate"), maxBookDate);

            entryCostAccountMap.put(entryId, costAccountId);
            entryMaterialMap.put(entryId, materialId);
            entryBookDateMap.put(entryId, bookDate);
            entryKeyMap.put(entryId, entryIdObj);
        }

        // When no line qualifies, the reference-cost service is not called.
        if (entryCostAccountMap.isEmpty()) {
            return;
        }

        // All qualifying lines are priced in one batch, keyed by line id.
        Map<Long, CostPriceResultInfo> refResults = refCostHelper.batchGetReferenceCost(
                entryCostAccountMap, entryMaterialMap, entryBookDateMap, null, true);

        if (!refResults.isEmpty()) {
            for (Map.Entry<Long, CostPriceResultInfo> refEntry : refResults.entrySet()) {
                Long entryId = refEntry.getKey();
                CostPriceResultInfo refResult = refEntry.getValue();

                Map<String, Object> resultEntry = new HashMap<>(4);
                // Fallback results always use the unitactualcost key, whatever target prices the
                // schemes define.
                resultEntry.put("unitactualcost", refResult.getTotalUnitCost());

                // Unlike scheme results, a fallback result is kept even without a currency; only
                // the currency key is then left out.
                Object currencyId = entryIdCurrencyIdMap.get(entryKeyMap.get(entryId));
                if (currencyId != null) {
                    resultEntry.put("currency", currencyId);
                }
                // The unit is always 0 here, because the reference cost brings no base unit.
                resultEntry.put("unit", 0L);

                // Stored under the Long id, the same key form as scheme results.
                resultMap.put(entryId, resultEntry);
                log.info("CostPrice4SCMHelper-参考成本兜底取价成功 entryId=" + entryId + ", price=" + refResult.getTotalUnitCost());
            }
        }
    }

    /**
     * Long is returned as is, Integer is widened, and String goes through Long.valueOf, which
     * throws for non-numeric or empty text. Every other type, and null, gives null.
     */
    private Long toLong(Object obj) {
        if (obj instanceof Long) {
            return (Long) obj;
        }
        if (obj instanceof Integer) {
            return ((Integer) obj).longValue();
        }
        if (obj instanceof String) {
            return Long.valueOf(obj.toString());
        }
        return null;
    }

    /**
     * A non-Date value, including a date passed as text or a number, is ignored in favour of
     * maxBookDate or the current time.
     */
    private Date extractBookDate(Object bookDateObj, Date maxBookDate) {
        if (bookDateObj instanceof Date) {
            return (Date) bookDateObj;
        }
        if (maxBookDate != null) {
            return maxBookDate;
        }
        return TimeServiceHelper.now();
    }
}
