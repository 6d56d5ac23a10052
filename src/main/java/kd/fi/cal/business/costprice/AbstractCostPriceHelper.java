/*
 * Works out cost prices for cost-record entries from configured pricing schemes and writes them
 * back to the cost records. The constructor loads the price library, the price-acquisition types,
 * the current period of each enabled cost account and the calc ranges into maps shared by all
 * later calls. For each scheme row, prepareSrcDataSet must run first: it sets the current* fields
 * that getSrcDataSet, handlePriceDimension and handleCostPriceResults read. getSrcDataSet queries
 * cost records, balances or recent cost into a source DataSet, and handlePriceDimension joins
 * destination rows to it by the scheme's dimension. handleCostPriceResults reduces the joined rows
 * to one CostPriceResultInfo per entry, and updateCostRecordCost persists those results, while
 * failures pile up in calCostLogDys.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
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
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.business.process.inner.QueryInvOrgHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostPriceLogHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.plugin.IBizPlugin;

/**
 * 分录取价方式的取价抽象类
 */
public class AbstractCostPriceHelper {

    private static Log log = LogFactory.getLog(AbstractCostPriceHelper.class);

    /**
     * 取价方式id
     */
    private static final long costPricePageId = 752057291171328000L;
    /*
     * 价格库id
     */
    private static final long priceLibPageId = 747819409392815104L;

    /**
     * Extra dimension fields, each as ",field", for the dimensions that are divide-basis or
     * calc-dimension fields; the constructor fills it, and selectFields appends it to the
     * cal_recentcost and base lists.
     */
    private StringBuilder cal_dim_ex = new StringBuilder();
    /**
     * Every extra dimension, from the pricing dimensions and from BalanceDimFieldParser, in bare
     * ",field" form; selectFields appends it to the cal_balance and cal_balance_base lists, so
     * both balance sources carry the same columns.
     */
    private StringBuilder cal_balance_ex = new StringBuilder();
    /**
     * The same extra dimensions as they are selected from cal_costrecord_subentity; a field that
     * lives in an entry becomes ",<entry>.field as field", so the column keeps the bare name that
     * the other sources use.
     */
    private StringBuilder cal_costrecord_ex = new StringBuilder();
    /**
     * The cal_costadjustbill counterpart of cal_costrecord_ex, built with the same
     * entry-qualify-and-alias rule, and used only by the costadjustbilldest select list.
     */
    private StringBuilder cal_costadjustbill_ex = new StringBuilder();

    // 价格库Map,key:价格编码,value:价格库分录
    protected Map<String, DynamicObject> priceLibMap = new HashMap<>(32);
    // 取价方式Map,key:价格编码,value:取价方式分录
    protected Map<String, DynamicObject> costPriceTypeMap = new HashMap<>(16);

    /*
     * 成本核算期间对应map,key：成本核算账簿id value：当前期间id
     */
    private Map<Long, Long> costAccountPeriodIdMap = new HashMap<>(16);
    /*
     * 成本核算期间对应结束日期map,key：成本核算账簿id value：当前期间结束日期
     */
    private Map<Long, Date> costAccountPeriodEndDateMap = new HashMap<>(16);
    /*
     * 成本核算期间对应开始日期map,key：成本核算账簿id value：当前期间开始日期
     */
    private Map<Long, Date> costAccountPeriodBeginDateMap = new HashMap<>(16);
    /*
     * 成本核算期间对应期间类型map,key：成本核算账簿id value：期间类型
     */
    private Map<Long, Long> costAccountPeriodTypeMap = new HashMap<>(16);
    /*
     * 成本核算账簿对应当前期间Int值(年份*100+期间号)
     */
    private Map<Long, Integer> costAccountPeriodIntMap = new HashMap<>(16);
    /**
     * 当前期间id对应的之前期间记录
     */
    private Map<Long, DynamicObjectCollection> beforePeriodCols = new HashMap<>(16);
    /**
     * 非空核算范围FilterStr
     */
    private String notEmptyCalRangeFilterStr = "1 = 1";
    /**
     * The rows that fail notEmptyCalRangeFilterStr, because calrange is not in the non-empty id
     * set; the two filters split every dataset into disjoint halves. Both hold "1 = 1" until the
     * constructor replaces them.
     */
    private String emptyCalRangeFilterStr = "1 = 1";
    /**
     * 取值实体类型
     */
    private String currentEntityTypeNum = null;
    /**
     * 是否按成本要素明细取价
     */
    private boolean currentIsDetail = false;
    /**
     * 方案对应成本子要素map,key:方案id,value:成本子要素id
     */
    private Map<Long, Set<Long>> currentSubElementsMap = new HashMap<>();
    /**
     * 源价格表达式中的变量
     */
    protected String currentSrcVarsStr = null;
    /**
     * 目标价格变量
     */
    private Set<String> currentDestVars = new HashSet<>(16);
    /**
     * 取值方案执行语句
     */
    private String currentSrcExt2DestVarStr = null;
    /**
     * 取值方案取价方式
     */
    private DynamicObject currentCostPriceType = null;
    /**
     * 取价插件
     */
    protected String costPricePlugin = null;

    /**
     * 取值方案取价方式显示值
     */
    protected String currentCostPriceTypeName = null;
    /**
     * 取价对象
     */
    protected String priceobject = "";


    /**
     * 更新成本记录详情分录SQL
     */
    private static final String detailUpdateSql =
            "update t_cal_costrecord_detail set funitactualcost = ?,factualcost = ? where fentryid = ? and fcostsubelementid = ?";
    /**
     * The sub-element id written as fcostsubelementid when updateCostEntry mirrors summary prices
     * into t_cal_costrecord_detail; it is read once, when the object is built.
     */
    private Long costSubElementId = CostElementHelper.getDefalutMaterialId();

    /**
     * 更新物料分录字段
     */
    private static final String entryUpdateSelectFields =
            "entry.id,"
                    + "entry.baseqty,"
                    + "entry.unitmaterialcost,"
                    + "entry.materialcost,"
                    + "entry.unitfee,"
                    + "entry.fee,"
                    + "entry.unitprocesscost,"
                    + "entry.processcost,"
                    + "entry.unitmanufacturecost,"
                    + "entry.manufacturecost,"
                    + "entry.unitresource,"
                    + "entry.resource,"
                    + "entry.unitactualcost,"
                    + "entry.actualcost";

    /**
     * Splits a price expression on + - * / ( and ), leaving the operand tokens; for example
     * "actualcost/baseqty" gives ["actualcost", "baseqty"]. getSrcVars and getRealExp both rely on
     * it.
     */
    private static final String splitReg = "[\\+\\-\\*\\/\\(\\)]";
    /**
     * A template in which "aa" is swapped for one variable, so the pattern matches that variable
     * only as a whole token bounded by an operator, a parenthesis or either end of the string. For
     * example, with aa = "cost" it matches inside "cost*2" but not inside "actualcost*2".
     */
    private String replaceReg =
            "^aa(?=[\\)*\\+\\-\\*\\/])|(?<=[(\\+\\-\\*\\/])aa(?=[\\)*\\+\\-\\*\\/])|(?<=[\\+\\-\\*\\/])aa$|^aa$";

    /**
     * Picks between the two balance sources in getSrcDataSet: the uncompressed detail from
     * BalanceUncompressHelper when true, and the stored cal_balance or cal_balance_subentity
     * tables when false.
     */
    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * 取价时是否合并待核算的出库数据
     */
    private boolean inqueueWeighCostPrice = CalDbParamServiceHelper
            .getBoolean("inqueueweightedcostprice");

    /**
     * 允许为负标志
     */
    private boolean lessZeroFlag = false;

    /**
     * Built in the constructor and given the ids of all enabled cost accounts; its
     * isPriceOut_profitCenter flag switches the recent-cost handling in getSrcDataSet and
     * handleCostPriceResults.
     */
    protected CostPriceRangeHelper costPriceRangeHelper;
    /**
     * 取价失败日志
     */
    protected Set<DynamicObject> calCostLogDys = new HashSet<>(16);
    /**
     * 取价方案id
     */
    protected Long priceSchemeId = 0L;
    /**
     * 取值维度
     */
    protected String priceDimension = "";
    /**
     * The last failure reason text. getBeforePeriodFilters sets it to the date-range message, and
     * the empty-source checks set it to source-specific messages; getSrcDataSet places it into the
     * failure log text.
     */
    private String errorMsgInfo;

    /**
     * 用于计价日志的数据缓存
     */
    protected Map<Long, Map<String, Object>> entryId_calCostLogvalueMap = new HashMap<>(16);


    /**
     * Loads all configuration that later calls share, in this order: dimension select clauses,
     * price library, price types, account periods, range-helper account types, calc-range filters
     * and the scheme sub-element map. Each query runs once per instance, so a new instance is
     * needed to pick up changed configuration.
     */
    public AbstractCostPriceHelper() {
        //计价维度，用于查询取值源
        String dividebasisStr = CommonSettingHelper.getDivideBasisStr();
        String caldimensionStr = CommonSettingHelper.getCalDimensionStr();
        // Joins the divide-basis and calc-dimension settings into one list; for example
        // "owner,warehouse" and "lot" give [owner, warehouse, lot].
        String[] calRealDims = (dividebasisStr + "," + caldimensionStr).split(",");
        List<String> calRealDimList = Arrays.asList(calRealDims);
        // The set merges the pricing dimensions with the balance dimension fields and drops
        // duplicates, so each extra field is appended only once to each clause.
        Set<String> alldimList = new HashSet<>(4);
        alldimList.addAll(calRealDimList);
        alldimList.addAll(new BalanceDimFieldParser().getDimFields());

        // 成本记录与成本调整单的实体元数据
        MainEntityType costRecordDataEntity = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        MainEntityType costAdjustDataEntity = EntityMetadataCache.getDataEntityType("cal_costadjustbill");
        //基础维度已包含在查询字段中
        List<String> calDimList = Arrays
                .asList("calorg,costaccount,material,owner,storageorgunit,warehouse,location,lot,project,assist".split(","));
        // Base dimensions are already in every select list, and cost element fields are handled
        // separately, so they are skipped. Any other field x goes into cal_balance_ex, and also
        // into cal_dim_ex when it is a pricing dimension.
        for (String dim : alldimList) {
            //基础维度及成本要素不追加
            if (calDimList.contains(dim) || "costelement".equals(dim) || "costsubelement".equals(dim)) {
                continue;
            }
            if (calRealDimList.contains(dim)) {
                // 计价维度语句拼接处理
                cal_dim_ex.append(",");
                cal_dim_ex.append(dim);
            }
            // 余额标准表的数据处理
            cal_balance_ex.append(",");
            cal_balance_ex.append(dim);

            // 成本记录数据取值处理
            IDataEntityProperty costRecordEntity = costRecordDataEntity.findProperty(dim);
            if (costRecordEntity != null && costRecordEntity.getParent() instanceof EntryType) {
                cal_costrecord_ex.append(",");
                cal_costrecord_ex.append(((EntryType) costRecordEntity.getParent()).getName());
                cal_costrecord_ex.append(".");
                cal_costrecord_ex.append(dim);
                cal_costrecord_ex.append(" as ");
                cal_costrecord_ex.append(dim);
            } else {
                cal_costrecord_ex.append(",");
                cal_costrecord_ex.append(dim);
            }

            // 成本调整单数据处理
            IDataEntityProperty costAdjustEntity = costAdjustDataEntity.findProperty(dim);
            if (costAdjustEntity != null && costAdjustEntity.getParent() instanceof EntryType) {
                cal_costadjustbill_ex.append(",");
                cal_costadjustbill_ex.append(((EntryType) costAdjustEntity.getParent()).getName());
                cal_costadjustbill_ex.append(".");
                cal_costadjustbill_ex.append(dim);
                cal_costadjustbill_ex.append(" as ");
                cal_costadjustbill_ex.append(dim);
            } else {
                cal_costadjustbill_ex.append(",");
                cal_costadjustbill_ex.append(dim);
            }
        }

        // 查询价格库
        QFilter priceLibFilter = new QFilter("id", "=", priceLibPageId);
        // Reads the entries of one fixed price library record, keyed by price number; a repeated
        // number keeps its last row. Each entry's priceexp_tag is the expression that
        // prepareSrcDataSet parses.
        DynamicObjectCollection priceLibs = QueryServiceHelper.query("cal_pricelib",
                "entry.id,entry.pricenum,entry.pricename," + "entry.isdetail,entry.costsubelement,entry.priceexp_tag",
                priceLibFilter.toArray());
        for (DynamicObject dynamicObject : priceLibs) {
            priceLibMap.put(dynamicObject.getString("entry.pricenum"), dynamicObject);
        }

        // 查询取价方式
        QFilter costPriceFilter = new QFilter("id", "=", costPricePageId);
        // Reads the entries of one fixed price-type record, keyed by price number.
        // entityobject.number picks the source entity, type and beforeperiod shape the date
        // filters, billfilter_tag adds a user filter, and priceplugin.plugin switches to a plugin.
        DynamicObjectCollection costPrices = QueryServiceHelper.query("cal_costprice",
                "entry.pricenum,entry.entityobject.number," + "entry.billfilter_tag,entry.priceplugin.plugin,"
                        + "entry.beforeperiod, entry.type",
                costPriceFilter.toArray());
        for (DynamicObject dynamicObject : costPrices) {
            costPriceTypeMap.put(dynamicObject.getString("entry.pricenum"), dynamicObject);
        }

        // 查询成本核算账簿
        QFilter costAccountPeriodFilter = new QFilter("entry.isenabled", "=", true);
        costAccountPeriodFilter.and("entry.currentperiod", "!=", 0L);
        costAccountPeriodFilter.and("entry.currentperiod", "is not null", null);
        // Only enabled accounts that have a non-zero current period are loaded. Each account gets
        // its period id, begin and end dates, period type and a numeric period key in the maps
        // below; an account missing here has no entry in those maps.
        DynamicObjectCollection costAccountPeriods = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.costaccount,entry.currentperiod,entry.currentperiod.enddate,entry.currentperiod.begindate,"
                        + "entry.currentperiod.periodtype,entry.currentperiod.periodyear,entry.currentperiod.periodnumber",
                costAccountPeriodFilter.toArray());
        Set<Long> costAccountIds = new HashSet<>(costAccountPeriods.size());
        for (DynamicObject dynamicObject : costAccountPeriods) {
            Long costAccountId = dynamicObject.getLong("entry.costaccount");
            Long peridId = dynamicObject.getLong("entry.currentperiod");
            Date periodEndDate = dynamicObject.getDate("entry.currentperiod.enddate");
            Date periodBeginDate = dynamicObject.getDate("entry.currentperiod.begindate");
            Long periodType = dynamicObject.getLong("entry.currentperiod.periodtype");
            // The numeric key is year*100 + period number; for example period 3 of year Y gives
            // Y*100+3. Keys therefore sort by time, and the balance filters compare them with the
            // balance rows' period and endperiod columns.
            int curPeriodInt =
                    dynamicObject.getInt("entry.currentperiod.periodyear") * 100 + dynamicObject.getInt("entry.currentperiod.periodnumber");

            costAccountPeriodIdMap.put(costAccountId, peridId);
            costAccountPeriodEndDateMap.put(costAccountId, periodEndDate);
            costAccountPeriodBeginDateMap.put(costAccountId, periodBeginDate);
            costAccountPeriodTypeMap.put(costAccountId, periodType);
            costAccountPeriodIntMap.put(costAccountId, curPeriodInt);
            costAccountIds.add(costAccountId);
        }

        // 取成本核算类型
        costPriceRangeHelper = new CostPriceRangeHelper();
        costPriceRangeHelper.prepareCostAccountType(costAccountIds);

        // 核算范围列表
        QFilter filter = new QFilter("status", "=", "C");
        // Only calc ranges in status C with enable = 1 are considered.
        filter.and("enable", "=", "1");
        Map<Object, DynamicObject> calrangeMap =
                BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
        Set<Long> notEmptyCalRangeIds = new HashSet<>(16);
        // Id 0 is put into the non-empty set together with each range that has at least one entry
        // row. Rows whose calrange is 0 or null therefore take the calc-range join in
        // getDimJoinDataSet, not the divide-basis join.
        notEmptyCalRangeIds.add(0L);
        for (DynamicObject info : calrangeMap.values()) {
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            if (entry != null && entry.size() > 0) {
                notEmptyCalRangeIds.add(info.getLong("id"));
            }
        }

        // Non-empty means calrange is in the set or is null; empty means not in the set. For
        // example, with ranges 5 (has entries) and 6 (no entries), rows with 0, 5 or null go to
        // the first half and rows with 6 to the second.
        notEmptyCalRangeFilterStr = new QFilter("calrange", "in", notEmptyCalRangeIds)
                .or(QFilter.of("calrange is null")).toString();
        emptyCalRangeFilterStr = new QFilter("calrange", "not in", notEmptyCalRangeIds).toString();
        // 成本要素map
        currentSubElementsMap = CostPriceSubelementHelper.getSubelementMapByScheme();

    }

    /**
     * Sets the current* state from one scheme row: the price type, the source entity and either a
     * plugin name or the parsed expressions. A plugin row returns early after setting only the
     * display name, so the expression fields keep their previous values and handleCostPricePlugin
     * must be used for it.
     */
    protected void prepareSrcDataSet(DynamicObject schemeRow) {
        String costPriceNum = schemeRow.getString("costprice");
        currentCostPriceType = costPriceTypeMap.get(costPriceNum);
        // cal_costrecord,cal_costrecord_subentity,cal_balance
        currentEntityTypeNum = currentCostPriceType.getString("entry.entityobject.number");
        costPricePlugin = currentCostPriceType.getString("entry.priceplugin.plugin");
        // 取价插件
        if (StringUtils.isNotEmpty(costPricePlugin)) {
            currentCostPriceTypeName = schemeRow.getString("pricedisplay");
            return;
        }
        // cal_costrecord is renamed to the sub-entity, because the branches in getSrcVars,
        // getSrcFilter and getSrcDataSet compare against cal_costrecord_subentity.
        if ("cal_costrecord".equals(currentEntityTypeNum)) {
            currentEntityTypeNum = "cal_costrecord_subentity";
        }

        // 基准
        String srcPrices = schemeRow.getString("srcprice");
        // 结果
        String destPrices = schemeRow.getString("destprice");

        // srcprice and destprice are comma lists paired by position; remove("") drops one empty
        // token, such as the leading one in ",P1,P2". The destination list must be at least as
        // long as the source list.
        List<String> srcNumbers = new ArrayList<>(Arrays.asList(srcPrices.split(",")));
        srcNumbers.remove("");
        List<String> destNumbers = new ArrayList<>(Arrays.asList(destPrices.split(",")));
        destNumbers.remove("");
        // The first source price decides detail mode for the whole row. In detail mode only the
        // first source and destination pair is used, and getSrcVars must see currentIsDetail
        // already set.
        DynamicObject prices = priceLibMap.get(srcNumbers.get(0));
        currentIsDetail = prices.getBoolean("entry.isdetail");
        // Detail mode keeps the raw expressions as "<src> as <dest>". handleCostPriceResults later
        // reads a column named unitactualcost, so the destination expression has to produce that
        // name. currentDestVars is not refreshed here.
        if (currentIsDetail) {
            DynamicObject srcPrice = priceLibMap.get(srcNumbers.get(0));
            DynamicObject destPrice = priceLibMap.get(destNumbers.get(0));
            String srcPriceExp = srcPrice.getString("entry.priceexp_tag");
            String destPriceExp = destPrice.getString("entry.priceexp_tag");
            currentSrcVarsStr = String.join(",", getSrcVars(srcPriceExp));
            currentSrcExt2DestVarStr = srcPriceExp + " as " + destPriceExp;
        } else {
            // Summary mode turns each pair into "<rewritten src> as <dest var>" and collects every
            // source variable and destination variable. For example, two pairs give "e1 as d1,e2
            // as d2"; the substring call strips the trailing comma. currentDestVars is cleared
            // first so that variables from earlier rows do not leak in.
            int size = srcNumbers.size();
            Set<String> srcVarSet = new HashSet<>(16);
            currentDestVars.clear();
            StringBuilder srcExp2DestStrBuilder = new StringBuilder();
            for (int i = 0; i < size; i++) {
                DynamicObject srcPrice = priceLibMap.get(srcNumbers.get(i));
                DynamicObject destPrice = priceLibMap.get(destNumbers.get(i));
                String srcPriceExp = srcPrice.getString("entry.priceexp_tag");
                String destPriceVar = destPrice.getString("entry.priceexp_tag").trim();
                srcVarSet.addAll(getSrcVars(srcPriceExp));
                currentDestVars.add(destPriceVar);
                srcExp2DestStrBuilder.append(getRealExp(srcPriceExp));
                srcExp2DestStrBuilder.append(" as ");
                srcExp2DestStrBuilder.append(destPriceVar);
                srcExp2DestStrBuilder.append(",");
            }
            // The source variables joined by commas, in set order; later selects and groupBy sums
            // use this string to name the columns.
            currentSrcVarsStr = String.join(",", srcVarSet);
            currentSrcExt2DestVarStr = srcExp2DestStrBuilder.substring(0, srcExp2DestStrBuilder.length() - 1);
        }
        currentCostPriceTypeName = schemeRow.getString("pricedisplay");
    }

    /**
     * 取价插件处理
     *
     * @param needCostPriceEntryIds
     * @param costRecordIds
     * @param currentSchemePriceInfoMap
     */
    protected void handleCostPricePlugin(Set<Long> needCostPriceEntryIds, Long[] costRecordIds,
                                         Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap) {
        // Builds a new plugin instance on each call and passes the target entry ids under
        // "entryIds" and the record ids under "costRecordIds". The returned map of entry id to
        // price becomes successful detail results; a result that already exists for that entry is
        // replaced.
        IBizPlugin plugin = getProcessByName(costPricePlugin);
        // 定义Map,存放参数
        Map<String, Object> tMap = new HashMap<>(4);
        tMap.put("entryIds", needCostPriceEntryIds);
        tMap.put("costRecordIds", costRecordIds);
        log.info("取价插件开始共" + needCostPriceEntryIds.size() + "条分录");
        Map<Long, BigDecimal> entryid2PriceMap = (Map<Long, BigDecimal>) plugin.doPlugin(tMap, null);
        log.info("取价插件取值为" + entryid2PriceMap);
        for (Map.Entry<Long, BigDecimal> entryid2Price : entryid2PriceMap.entrySet()) {
            Long entryId = entryid2Price.getKey();
            BigDecimal price = entryid2Price.getValue();
            CostPriceResultInfo costPriceResultInfo = new CostPriceResultInfo();
            currentSchemePriceInfoMap.put(entryId, costPriceResultInfo);
            costPriceResultInfo.setSuccess(true);
            costPriceResultInfo.setDetail(true);
            costPriceResultInfo.setEntryId(entryId);
            costPriceResultInfo.setSrcSchemeNum(costPricePlugin);
            costPriceResultInfo.setSrcPriceName(currentCostPriceTypeName);
            costPriceResultInfo.setPriceobject(priceobject);
            // The plugin price is stored under a fixed sub-element id literal. The profit-center
            // branch of handleCostPriceResults uses the same literal.
            costPriceResultInfo.putCostSubElementUnitcostMap(773175233367685120L, price);
        }
    }

    /**
     * 获取插件实例
     *
     * @param className
     * @return
     */
    public static IBizPlugin getProcessByName(String className) {
        // Loads the class by name and calls its no-argument constructor. A missing class, an
        // abstract class or an inaccessible constructor turns into a KDBizException that carries
        // the original message.
        try {
            Class<IBizPlugin> process = (Class<IBizPlugin>) Class.forName(className);
            return process.newInstance();
        } catch (ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        } catch (InstantiationException e) {
            throw new KDBizException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 不同计价维度下的处理
     *
     * @param priceDimension            取价维度
     * @param destCostRecordDS          目标成本记录数据
     * @param srcDataSet                取价数据
     * @param divideBasisStrSet         划分依据集合
     * @param dimensionStrSet           核算维度集合
     * @param costPriceType             取值方式编码
     * @param currentSchemePriceInfoMap 当前方案取价信息
     */
    protected void handlePriceDimension(String priceDimension, DataSet destCostRecordDS, DataSet srcDataSet,
                                        Set<String> divideBasisStrSet, Set<String> dimensionStrSet,
                                        String costPriceType, Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap, String schemeNum) {
        // Only the dataset made in the "A" branch is closed here; the split and joined sets in the
        // other branch are closed by handleCostPriceResults, which closes its input.
        DataSet dataSet = null;
        try {
            // Dimension "A" matches source to destination on cost account and material alone. The
            // destination bookdate is renamed destbookdate, so handleCostPriceResults can keep
            // only source rows booked on or before it.
            if ("A".equals(priceDimension)) {
                // 按成本账簿+物料关联
                dataSet = destCostRecordDS.join(srcDataSet, JoinType.INNER).on("costaccount", "costaccount")
                        .on("material", "material").select(new String[] {"entryid", "bookdate destbookdate"},
                                ("srcentryid,billno,baseunit,bookdate,auditdate,costsubelement," + currentSrcVarsStr)
                                        .split(","))
                        .finish();
                // 结果
                handleCostPriceResults(dataSet, costPriceType, currentSchemePriceInfoMap, schemeNum);
            } else {
                // 根据核算范围拆分取值数据
                DataSet[] srcDSArr = srcDataSet
                        .splitByFilter(new String[] {notEmptyCalRangeFilterStr, emptyCalRangeFilterStr}, false);
                // The three lists grow in step, so position i of destFilters,
                // divideBasisStrSetList and dimensionStrSetList describes the same split.
                List<String> destFilters = new ArrayList<>(16);
                List<String> divideBasisStrSetList = new ArrayList<>(16);
                List<String> dimensionStrSetList = new ArrayList<>(16);
                List<DataSet> resDataSets = new ArrayList<>(16);

                // "B" makes one destination filter per divide basis; any other value makes one per
                // divide-basis and calc-dimension pair. For example, bases {d1, d2} and dimensions
                // {k1, k2} give four filters. An empty dimension set yields no filters outside
                // "B".
                for (String divideBasis : divideBasisStrSet) {
                    QFilter divideBasisFilter = new QFilter("dividebasis", "=", divideBasis);
                    // 按计价维度取价
                    if ("B".equals(priceDimension)) {
                        destFilters.add(divideBasisFilter.toString());
                        divideBasisStrSetList.add(divideBasis);
                        dimensionStrSetList.add(null);
                    } else {
                        // 按计价维度取价，且按核算维度核算
                        for (String dimension : dimensionStrSet) {
                            QFilter dimensionFilter = new QFilter("caldimension", "=", dimension);
                            destFilters.add(dimensionFilter.and(divideBasisFilter).toString());
                            divideBasisStrSetList.add(divideBasis);
                            dimensionStrSetList.add(dimension);
                        }
                    }
                }
                // 根据先计算出来的过滤条件过滤出每个计价维度+核算维度的成本记录单
                DataSet[] destDataSets = destCostRecordDS.splitByFilter(destFilters.toArray(new String[] {}), false);
                for (int i = 0; i < destDataSets.length; i++) {
                    DataSet destDataSet = destDataSets[i];
                    String divideBasis = divideBasisStrSetList.get(i);
                    String dimension = dimensionStrSetList.get(i);

                    //按维度关联源数据
                    DataSet tempDataSet = getDimJoinDataSet(srcDSArr, destDataSet, divideBasis, dimension);
                    resDataSets.add(tempDataSet);
                }

                //处理取价结果
                for (DataSet resDataSet : resDataSets) {
                    handleCostPriceResults(resDataSet, costPriceType, currentSchemePriceInfoMap, schemeNum);
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 维度取价-按核算范围、划分依据及核算维度关联源数据与目标数据
     *
     * @param srcDSArr     原数据集
     * @param destDataSet  篩選出的数据集
     * @param divideBasis  划分依据
     * @param dimension    计价维度
     * @return DataSet
     */
    private DataSet getDimJoinDataSet(DataSet[] srcDSArr, DataSet destDataSet, String divideBasis, String dimension) {

        // Splits the destination the same way as the source, so half 0 (non-empty or null calc
        // range) only meets source half 0 and half 1 only meets half 1. Each pair is inner joined
        // on cost account and material and then narrowed by dimension values.
        DataSet[] destDSArr =
                destDataSet.splitByFilter(new String[] {notEmptyCalRangeFilterStr, emptyCalRangeFilterStr}, false);

        /* 1、关联-1
         * 使用核算范围 ++ 计价维度 作为取值范围
         */
        //[0]为核算范围有分录或为空的数据
        JoinDataSet joinDataSet0 = destDSArr[0].join(srcDSArr[0], JoinType.INNER).on("costaccount", "costaccount")
                .on("material", "material");
        // The first join compares calrange plus the calc-dimension fields; the divide basis is not
        // used there.
        Set<String> dimSet0 = new HashSet<>(16);
        dimSet0.add("calrange");
        if (StringUtils.isNotEmpty(dimension)) {
            String[] fields = dimension.split(",");
            for (String field : fields) {
                if(StringUtils.isNotEmpty(field)) {
                    dimSet0.add(field);
                }
            }
        }
        // Each dimension d is selected from both sides under different aliases, for example "lot
        // destlot" and "lot srclot", so the two values can be compared after the join.
        Set<String> srcDimSet0 = getSrcDestDimSet(dimSet0, "src");
        Set<String> destDimSet0 = getSrcDestDimSet(dimSet0, "dest");

        DataSet dataSet0 =
                joinDataSet0
                        .select(("entryid,bookdate destbookdate," + String.join(",", destDimSet0)).split(","),
                                ("srcentryid,billno,baseunit,bookdate,auditdate,costsubelement,"
                                        + String.join(",", srcDimSet0) + "," + currentSrcVarsStr).split(","))
                        .finish();

        // Keeps a joined pair only when every compared destination value equals the source value
        // or is blank. A destination with no lot, for example, accepts source rows of any lot.
        dataSet0 = getFiterNullOrEqualsDataSet(dataSet0, dimSet0);
        /* 1、关联-1 end */

        /* 2、关联-2
         * 使用计价维度+ 划分依据 作为取值维度
         */
        //[1]为核算范围无分录的数据
        JoinDataSet joinDataSet1 = destDSArr[1].join(srcDSArr[1], JoinType.INNER).on("costaccount", "costaccount")
                .on("material", "material");
        Set<String> dimSet1 = new HashSet<>(16);
        // The second join compares the divide-basis fields plus the calc-dimension fields,
        // skipping empty tokens such as the one in "owner,".
        String[] fields = divideBasis.split(",");
        for (String field : fields) {
            if(StringUtils.isNotEmpty(field)) {
                dimSet1.add(field);
            }
        }
        if (StringUtils.isNotEmpty(dimension)) {
            fields = dimension.split(",");
            for (String field : fields) {
                if(StringUtils.isNotEmpty(field)) {
                    dimSet1.add(field);
                }
            }
        }
        Set<String> srcDimSet1 = getSrcDestDimSet(dimSet1, "src");
        Set<String> destDimSet1 = getSrcDestDimSet(dimSet1, "dest");
        DataSet dataSet1 =
                joinDataSet1
                        .select(("entryid,bookdate destbookdate," + String.join(",", destDimSet1)).split(","),
                                ("srcentryid,billno,baseunit,bookdate,auditdate,costsubelement,"
                                        + String.join(",", srcDimSet1) + "," + currentSrcVarsStr).split(","))
                        .finish();


        dataSet1 = getFiterNullOrEqualsDataSet(dataSet1, dimSet1);
        /* 2、关联-2 end */

        //对关联1和关联2的结果合并
        dataSet0.getRowMeta().getField("costsubelement").setDataType(DataType.LongType);
        dataSet1.getRowMeta().getField("costsubelement").setDataType(DataType.LongType);
        dataSet0 = dataSet0.union(dataSet1);

        return dataSet0;
    }
    /**
     * 根据字段值是否相等过滤源数据
     * @param dataSet0
     * @param dimSet0
     * @return
     */
    private DataSet getFiterNullOrEqualsDataSet(DataSet dataSet0, Set<String> dimSet0){
        // Builds one condition per dimension based on the source column type. Long treats null or
        // 0L as blank, String treats null, '' or ' ' as blank, and other types treat only null as
        // blank. For example, lot as String gives "(destlot= srclot or destlot= null or destlot =
        // '' or destlot =' ')".
        RowMeta rowMeta = dataSet0.getRowMeta();
        Set<String> filterSet = new HashSet<>(16);
        for (String dim : dimSet0) {
            if (rowMeta.getField("src" + dim).getDataType().equals(DataType.LongType)){
                filterSet.add("(dest" + dim + "= src" + dim + " or dest" + dim + "= null or dest" + dim + " = 0L)");
            } else if (rowMeta.getField("src" + dim).getDataType().equals(DataType.StringType)){
                filterSet.add("(dest" + dim + "= src" + dim + " or dest" + dim + "= null or dest" + dim + " = '' or dest" + dim + " =' ')");
            } else {
                filterSet.add("(dest" + dim + "= src" + dim + " or dest" + dim + "= null)");
            }
        }

        dataSet0 = dataSet0.where(String.join("and", filterSet));
        // Drops the src/dest dimension columns and returns a fixed column list, so both joins from
        // getDimJoinDataSet share one schema and can be unioned.
        dataSet0 = dataSet0.select("entryid,destbookdate,srcentryid,billno,baseunit,bookdate,auditdate,costsubelement," + currentSrcVarsStr);
        return dataSet0;
    }

    /**
     * 源取值字段集合拼接
     *
     * @param dimSet0 计价字段
     * @param src     "src" "dest"
     * @return Set<String>
     */
    private Set<String> getSrcDestDimSet(Set<String> dimSet0, String src) {
        // Turns each field into a "field prefixfield" select alias; for example "lot" with "src"
        // gives "lot srclot".
        Set<String> asDims = new HashSet<>(16);
        for (String dim : dimSet0) {
            asDims.add(dim + " " + src + dim);
        }
        return asDims;
    }

    /**
     * @param bizBillIds       单据id集合
     * @param entryBaseQtyMap  分录基本数量
     * @param entryAmtPrecision
     * @param resultInfos      取价结果集合
     */
    public void updateCostRecordCost(Set<Long> bizBillIds, Map<Long, BigDecimal> entryBaseQtyMap, Map<Long, Integer> entryAmtPrecision, List<CostPriceResultInfo> resultInfos) {
        // entryBaseQtyMap and entryAmtPrecision need a value for every result's entry id, because
        // the precision is unboxed to int before the success check. Failed results are then
        // skipped.
        if (resultInfos == null || resultInfos.size() == 0) {
            return;
        }
        // 成本详情分录更新
        List<Object[]> costRecordDetailUpdateList = new ArrayList<>(16);
        // 成本详情分录更新记录id
        Set<Long> costRecordDetailEntryIdSet = new HashSet<>(16);
        // 物料分录更新
        Map<Long, Map<String, BigDecimal>> costRecordEntryUpdateMap = new HashMap<>(16);

        // The first element of each array is taken as a cost sub-element id; every one of these
        // ids gets a detail update row.
        List<Long[]> allCostEle = CostElementHelper.getAllCostEle4InitBill();
        // 构建分录要素参数
        List<Object[]> entryEleParamList = DiffSubelementsHelper.buildEntryEleParam4Price(resultInfos);
        for (CostPriceResultInfo costPriceResultInfo : resultInfos) {
            boolean isSuccess = costPriceResultInfo.isSuccess();
            boolean isDetail = costPriceResultInfo.isDetail();
            // 分录id
            long entryId = costPriceResultInfo.getEntryId();
            // 物料基本数量
            BigDecimal baseqty = entryBaseQtyMap.get(entryId);
            // 金额精度
            int amtprecision = entryAmtPrecision.get(entryId);

            if (!isSuccess) {
                continue;
            }

            // Detail results write one row per known sub-element. A sub-element without a price is
            // written as zero unit cost and zero cost. For example, unit 2.5, baseqty 4 and
            // precision 2 give a cost of 10.00.
            if (isDetail) {
                costRecordDetailEntryIdSet.add(entryId);
                Map<Long, BigDecimal> costSubElementUnitCost = costPriceResultInfo.getCostSubElementUnitcostMap();
                for (Long[] longs : allCostEle) {
                    Long costSubElementId = longs[0];
                    BigDecimal unitCost = costSubElementUnitCost.get(costSubElementId);
                    if (unitCost == null) {
                        costRecordDetailUpdateList.add(new Object[] {BigDecimal.ZERO, BigDecimal.ZERO, entryId, costSubElementId});
                        continue;
                    }
                    BigDecimal actCost = unitCost.multiply(baseqty).setScale(amtprecision, RoundingMode.HALF_UP);
                    costRecordDetailUpdateList.add(new Object[] {unitCost, actCost, entryId, costSubElementId});
                }
            } else {
                // Summary results carry a field-to-unit-cost map; an empty map is skipped,
                // otherwise updateCostEntry applies it.
                Map<String, BigDecimal> entryUnitCostMap = costPriceResultInfo.getEntryUnitcostMap();
                if (entryUnitCostMap == null || entryUnitCostMap.isEmpty()) {
                    continue;
                }
                costRecordEntryUpdateMap.put(entryId, entryUnitCostMap);
            }
        }
        // 按业务单据分片更新
        ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[] {new ShardingHintContext.ShardingHintCondition(
                        "fbizbillid", FilterType.in_range, bizBillIds)});
        try {
            ctx.set();
            // Sub-entry completion runs before the batch update of t_cal_costrecord_detail, and
            // both run only when there are detail rows.
            if (!costRecordDetailUpdateList.isEmpty() && !costRecordDetailEntryIdSet.isEmpty()) {
                // 特殊成本要素拆分
                DiffSubelementsHelper.completeCostRecordSubentry(entryEleParamList, 0, 1);
                updateCostDetail(costRecordDetailUpdateList, costRecordDetailEntryIdSet.toArray(new Long[] {}));
            }
            if (!costRecordEntryUpdateMap.isEmpty()) {
                updateCostEntry(costRecordEntryUpdateMap);
            }
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }

    }

    // 更新物料(详情)分录
    private void updateCostDetail(List<Object[]> costRecordDetailUpdateList, Long[] costRecordDetailEntryIds) {
        // Batch-updates unit cost and cost by entry id and sub-element id, then has
        // CostElementHelper recalculate the totals of the touched entries.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailUpdateSql, costRecordDetailUpdateList);
        CostElementHelper.calCostRecordAllCost(costRecordDetailEntryIds);
    }

    // 更新物料(汇总)分录
    private void updateCostEntry(Map<Long, Map<String, BigDecimal>> costRecordEntryUpdateMap) {

        // Loads every cost record that holds a priced entry, changes the priced rows in memory,
        // saves them and mirrors the result into t_cal_costrecord_detail.
        List<Object[]> costRecordMaterialDetailUpdateList = new ArrayList<>(16);

        QFilter q = new QFilter("entry.id", "in", costRecordEntryUpdateMap.keySet());
        DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord",
                entryUpdateSelectFields + ",localcurrency.amtprecision", q.toArray());
        // 成本记录单据id,用于分片更新
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject costRecord : costRecords) {
            ids.add(costRecord.getLong("id"));
            int amtPrecision = costRecord.getInt("localcurrency.amtprecision");
            DynamicObjectCollection costRecordRows = costRecord.getDynamicObjectCollection("entry");
            for (DynamicObject costRecordRow : costRecordRows) {
                BigDecimal baseqty = costRecordRow.getBigDecimal("baseqty");
                Object entryId = costRecordRow.get("id");
                Map<String, BigDecimal> map = costRecordEntryUpdateMap.get(entryId);
                if (map != null) {
                    // Each key sets a unit field, and the amount field is the key with "unit"
                    // removed, set only when the row has that property. For example, unitfee = 3
                    // with baseqty 4 and precision 2 also sets fee = 12.00.
                    for (Map.Entry<String, BigDecimal> entry : map.entrySet()) {
                        costRecordRow.set(entry.getKey().trim(), entry.getValue());
                        String amount = entry.getKey().trim().replaceAll("^unit", "");
                        if (costRecordRow.getDataEntityType().getProperties().containsKey(amount)) {
                            costRecordRow.set(amount,
                                    baseqty.multiply(entry.getValue()).setScale(amtPrecision, RoundingMode.HALF_UP));
                        }
                    }

                    BigDecimal unitmaterialcost = costRecordRow.getBigDecimal("unitmaterialcost");
                    BigDecimal unitfee = costRecordRow.getBigDecimal("unitfee");
                    BigDecimal unitprocesscost = costRecordRow.getBigDecimal("unitprocesscost");
                    BigDecimal unitmanufacturecost = costRecordRow.getBigDecimal("unitmanufacturecost");
                    BigDecimal unitresource = costRecordRow.getBigDecimal("unitresource");
                    BigDecimal unitactualcost = costRecordRow.getBigDecimal("unitactualcost");
                    BigDecimal actualcost = costRecordRow.getBigDecimal("actualcost");
                    // When unitactualcost was priced, material is the residual: for example actual
                    // 10, process 2, fee 1 and the others 0 give 7. Otherwise actual is rebuilt as
                    // the sum of the five unit parts. The local actualcost is read after the loop,
                    // so it already holds the amount set there.
                    if (map.containsKey("unitactualcost")) {
                        unitmaterialcost = unitactualcost.subtract(unitprocesscost).subtract(unitfee)
                                .subtract(unitmanufacturecost).subtract(unitresource);
                        costRecordRow.set("unitmaterialcost", unitmaterialcost);
                        costRecordRow.set("materialcost",
                                unitmaterialcost.multiply(baseqty).setScale(amtPrecision, RoundingMode.HALF_UP));
                    } else {
                        unitactualcost =
                                unitmaterialcost.add(unitfee).add(unitprocesscost).add(unitmanufacturecost).add(unitresource);
                        actualcost = unitactualcost.multiply(baseqty).setScale(amtPrecision, RoundingMode.HALF_UP);
                        costRecordRow.set("unitactualcost", unitactualcost);
                        costRecordRow.set("actualcost", actualcost);
                    }

                    // Each updated row also yields a detail-table update for costSubElementId
                    // carrying the new actual unit cost and amount.
                    Object[] updateObjects = new Object[] {unitactualcost, actualcost, entryId, costSubElementId};
                    costRecordMaterialDetailUpdateList.add(updateObjects);
                }
            }
        }
        // Shards on the ids of the loaded cost records; the save and the detail batch both run
        // inside the hint, and the save comes first.
        ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[] {new ShardingHintContext.ShardingHintCondition(
                        "fid", FilterType.in_range, ids)});
        try {
            ctx.set();
            SaveServiceHelper.save(costRecords);
            //更新成本记录物料分录
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailUpdateSql, costRecordMaterialDetailUpdateList);
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
    }

    /**
     * Builds the SQL-side expression for one source price. Balances use a fixed average: with
     * periodinqty, (begin cost + in cost) / (begin qty + in qty), for example (100+50)/(10+5) =
     * 10; without it, begin cost / begin qty. Both give 0 when the quantity is 0.
     */
    private Object getRealExp(String srcPriceExp) {
        if ("cal_balance".equals(currentEntityTypeNum)) {
            if (srcPriceExp.contains("periodinqty")) {
                srcPriceExp =
                        "case when periodbeginqty+periodinqty =0 then 0 " + "else (periodbeginactualcost+periodinactualcost)/(periodbeginqty+periodinqty) end ";
            } else {
                srcPriceExp = "case when periodbeginqty =0 then 0 " + "else periodbeginactualcost/periodbeginqty end ";
            }
        } else if ("cal_recentcost".equals(currentEntityTypeNum)) {
            // For recent cost, an expression that mentions recentqty becomes recentcost/recentqty,
            // with 0 when the quantity is 0; other recent-cost expressions pass through unchanged.
            if (srcPriceExp.contains("recentqty")) {
                srcPriceExp = "case when recentqty =0 then 0 else recentcost/recentqty end ";
            }
        } else {
            // For cost records, each token is prefixed with "entry." wherever it stands as a whole
            // token; for example "actualcost/baseqty" becomes "entry.actualcost/entry.baseqty".
            String[] vars = srcPriceExp.split(splitReg);
            for (String var : vars) {
                if (StringUtils.isEmpty(var)) {
                    continue;
                }
                srcPriceExp = srcPriceExp.replaceAll(replaceReg.replace("aa", var), "entry." + var.trim());
            }
        }
        return srcPriceExp;
    }

    /**
     * Returns the tokens of an expression as column names. Summary cost-record mode prefixes them
     * with "entry.", matching the select lists that getRealExp rewrites against; for example it
     * gives {entry.actualcost, entry.baseqty}. It depends on currentIsDetail and
     * currentEntityTypeNum being set first.
     */
    private Set<String> getSrcVars(String srcPriceExp) {
        Set<String> srcVarSet = new HashSet<>(16);
        if (!currentIsDetail && "cal_costrecord_subentity".equals(currentEntityTypeNum)) {
            String[] srcVars = srcPriceExp.split(splitReg);
            for (String string : srcVars) {
                if (StringUtils.isNotEmpty(string)) {
                    srcVarSet.add("entry." + string.trim());
                }
            }
        } else {
            String[] srcVars = srcPriceExp.split(splitReg);
            for (String string : srcVars) {
                if (StringUtils.isNotEmpty(string)) {
                    srcVarSet.add(string.trim());
                }
            }
        }
        return srcVarSet;
    }

    /**
     * 获取取值源数据
     *
     * @param schemeEntryRow
     * @param costAccountIds
     * @param materialIds
     * @return DataSet
     */
    protected DataSet getSrcDataSet(DynamicObject schemeEntryRow, Set<Long> costAccountIds, Set<Long> materialIds,
                                    Set<Long> bizBillIds, Set<Long> destEntryIds, Date maxBookdate, Long schemeId) {
        // Starts from the entity-specific source filter. periodInFields only feeds the old-balance
        // summary query: it holds zeros unless the expression uses periodinqty, and then maps the
        // stored or the new-balance inbound columns.
        QFilter filter =
                getSrcFilter(costAccountIds, materialIds, bizBillIds, destEntryIds, maxBookdate);
        // 默认为空
        String periodInFields = ",0 as periodinqty, 0 as periodinactualcost";
        if (currentSrcVarsStr.contains("periodinqty") && !isNewBalance) {
            periodInFields = ",periodinqty,periodinactualcost";
        } else if (currentSrcVarsStr.contains("periodinqty") && isNewBalance) {
            periodInFields = ",baseqty_in as periodinqty,actualcost_in as periodinactualcost";
        }
        DataSet tempDataSet = null, beginTempDataSet = null, endTempDataSet = null;
        DataSet srcDataSet = null;
        DataSet beginDataSet = null;
        DataSet endDataSet = null;
        QueryInvOrgHelper queryInvOrgHelper = new QueryInvOrgHelper();
        // When the parameter is on, there are target bills and the dimension is B or C, the source
        // is limited to the storage org units of those bills' cost records. This applies only if
        // the source entity has a storageorgunit property.
        Boolean invOrgSplit = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.GET_PRICE_INVORG_SPLIT);
        DynamicObject scheme = (DynamicObject) schemeEntryRow.getParent();
        String priceDimension = scheme.getString("pricedimension");
        if (invOrgSplit && bizBillIds.size() > 0 && ("B".equals(priceDimension) || "C".equals(priceDimension))) {
            List<Long> costRecordInvOrgIds = queryInvOrgHelper.getCostRecordBillInvOrgIdListByBizBill(bizBillIds);
            if (!costRecordInvOrgIds.isEmpty()) {
                DataEntityPropertyCollection properties =
                        EntityMetadataCache.getDataEntityType(currentEntityTypeNum).getProperties();
                String invOrgKey = "storageorgunit";
                if (properties.containsKey(invOrgKey)) {
                    filter.and(new QFilter(invOrgKey, "in", costRecordInvOrgIds));
                }
            }
        }
        try {
            // Detail mode reads per-sub-element rows, narrowed to the scheme's sub-elements when
            // the scheme lists any.
            if (currentIsDetail) {
                Set<Long> currentSubElements = currentSubElementsMap.get(schemeId);
                if ("cal_costrecord_subentity".equals(currentEntityTypeNum)) {
                    // 成本记录单据
                    if (currentSubElements != null && currentSubElements.size() > 0) {
                        filter.and("entry.subentrycostelement.costsubelement", "in", currentSubElements);
                    }

                    // The date windows come from getBeforePeriodFilters; one filter means a single
                    // query, several are merged through Algo with one OrmInput each. Rows whose
                    // sub-element unit cost is null or 0 are dropped.
                    String priceType = currentCostPriceType.getString("entry.type");
                    int beforePeriodInt = currentCostPriceType.getInt("entry.beforeperiod");
                    // 按取价类型及之前期间数生成过滤条件
                    List<QFilter> filters =
                            getBeforePeriodFilters(beforePeriodInt, priceType, filter, maxBookdate, costAccountIds);
                    if (filters.size() == 1) {
                        srcDataSet =
                                QueryServiceHelper.queryDataSet(this.getClass().getName() + "-costrecord",
                                        "cal_costrecord_subentity",
                                        (selectFields("cal_costrecord_subentity")
                                                + ",entry.subentrycostelement.costsubelement as costsubelement,"
                                                + "entry.subentrycostelement.sub_baseqty as baseqty,entry.subentrycostelement.sub_actualcost as actualcost,"
                                                + "entry.subentrycostelement.sub_unitactualcost as unitactualcost"),
                                        filters.get(0).toArray(), null).where("unitactualcost <> null and unitactualcost <> 0");
                    } else {
                        List<OrmInput> ormInputs = new ArrayList<>(16);
                        for (QFilter qFilter : filters) {
                            OrmInput input =
                                    new OrmInput(this.getClass().getName() + "-costrecord",
                                            "cal_costrecord_subentity",
                                            (selectFields("cal_costrecord_subentity")
                                                    + ",entry.subentrycostelement.costsubelement as costsubelement,"
                                                    + "entry.subentrycostelement.sub_baseqty as baseqty,entry.subentrycostelement.sub_actualcost as actualcost,"
                                                    + "entry.subentrycostelement.sub_unitactualcost as unitactualcost"),
                                            qFilter.toArray());
                            ormInputs.add(input);
                        }
                        if (!ormInputs.isEmpty()) {
                            srcDataSet = Algo.create(this.getClass().getName()).createDataSet(ormInputs.toArray(new OrmInput[0]))
                                    .where("unitactualcost <> null and unitactualcost <> 0");
                        }
                    }
                    // An empty source logs a failure for every target entry using errorMsgInfo,
                    // which getBeforePeriodFilters has just set. The possibly empty dataset is
                    // still returned.
                    if (null == srcDataSet || srcDataSet.copy().isEmpty()) {
                        CostPriceResultInfo info = getErrorCostPriceResultInfo(String.format(
                                ResManager.loadKDString("取价来源数据不满足过滤条件：“%1$s” 未返回价格", "CostPrice4Others_3", "fi-cal-business",
                                        new Object[0]), errorMsgInfo));
                        info.setPriceschemeId(priceSchemeId);
                        info.setPricedimension(priceDimension);
                        info.setPriceobject(priceobject);
                        calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, new ArrayList<>(destEntryIds), entryId_calCostLogvalueMap, schemeEntryRow.getString("pricedisplay")));
                    }
                } else if ("cal_balance".equals(currentEntityTypeNum)) {
                    // New balances: "end" rows, which start before the current period and still
                    // cover it, supply their balance as the opening figures. "Begin" rows for the
                    // current period supply the inbound figures. The union is summed per field
                    // list and sub-element, and all-zero rows are dropped.
                    if (isNewBalance) {
                        // 期末取数
                        QFilter qend = getEndBalanceFilter(costAccountIds, isNewBalance).and(filter);
                        DataSet endDetailDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qend));
                        if (currentSubElements != null && currentSubElements.size() > 0) {
                            endDetailDataSet = endDetailDataSet.where(new QFilter("costsubelement", "in", currentSubElements).toString());
                        }
                        endDetailDataSet = endDetailDataSet.select(selectFields("cal_balance_base")
                                + ",costsubelement,actualcost_bal as periodbeginactualcost,baseqty_bal as periodbeginqty," + "0 as periodinqty, 0 as periodinactualcost");
                        // 期初
                        QFilter qbegin = getBeginBalanceFilter(costAccountIds).and(filter);
                        DataSet beginDetailDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qbegin));
                        if (currentSubElements != null && currentSubElements.size() > 0) {
                            beginDetailDataSet = beginDetailDataSet.where(new QFilter("costsubelement", "in", currentSubElements).toString());
                        }
                        beginDetailDataSet = beginDetailDataSet.select(selectFields("cal_balance_base")
                                + ",costsubelement,0 as periodbeginactualcost,0 as periodbeginqty," + "baseqty_in as periodinqty, actualcost_in as periodinactualcost");

                        srcDataSet =
                                beginDetailDataSet.union(endDetailDataSet).groupBy((selectFields(currentEntityTypeNum) + ",costsubelement").split(","))
                                        .sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish()
                                        .where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
                        if (null == srcDataSet || srcDataSet.copy().isEmpty()) {
                            errorMsgInfo = ResManager.loadKDString(
                                    "在当前对应的成本账簿，物料，核算范围场景下没有期初或者当期的数据，请先至“存货核算>报表分析>存货收发存汇总表”路径，根据当前对应的取价维度和期间去查询报表观察是否存在期初或者当期数据。",
                                    "AbstractCostPriceHelper_1", "fi-cal-business", new Object[0]);
                            CostPriceResultInfo info = getErrorCostPriceResultInfo(
                                    String.format(ResManager.loadKDString("取价来源数据不满足过滤条件：“%1$s” 未返回价格", "CostPrice4Others_3", "fi-cal-business", new Object[0])
                                            , errorMsgInfo));
                            info.setPriceschemeId(priceSchemeId);
                            info.setPricedimension(priceDimension);
                            info.setPriceobject(priceobject);
                            calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, new ArrayList<>(destEntryIds),
                                    entryId_calCostLogvalueMap, schemeEntryRow.getString("pricedisplay")));
                        }
                    } else {
                        if (currentSubElements != null && currentSubElements.size() > 0) {
                            filter.and("entryentity.costsubelement", "in", currentSubElements);
                        }
                        // 期末取数
                        QFilter qend = getEndBalanceFilter(costAccountIds, isNewBalance).and(filter);
                        endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balanceend",
                                "cal_balance_subentity",
                                (selectFields("cal_balance_base")
                                        + ",entryentity.costsubelement as costsubelement,entryentity.sub_periodendactualcost as periodbeginactualcost,"
                                        + "entryentity.sub_periodendqty as periodbeginqty,0 as periodinqty, 0 as periodinactualcost"),
                                qend.toArray(), null);
                        // 期初
                        QFilter qbegin = getBeginBalanceFilter(costAccountIds).and(filter);
                        beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balancebegin",
                                "cal_balance_subentity",
                                (selectFields("cal_balance_base")
                                        + ",entryentity.costsubelement as costsubelement,entryentity.sub_periodbeginactualcost as periodbeginactualcost,"
                                        + "entryentity.sub_periodbeginqty as periodbeginqty,entryentity.sub_periodinqty as periodinqty, "
                                        + "entryentity.sub_periodinactualcost as periodinactualcost"),
                                qbegin.toArray(), null);
                        srcDataSet =
                                endDataSet.union(beginDataSet).groupBy((selectFields("cal_balance") + ",costsubelement").split(","))
                                        .sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish()
                                        .where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
                        if (null == srcDataSet || srcDataSet.copy().isEmpty()) {
                            errorMsgInfo = ResManager.loadKDString(
                                    "在当前对应的成本账簿，物料，核算范围场景下没有期初或者当期的数据，请先至“存货核算>报表分析>存货收发存汇总表”路径，根据当前对应的取价维度和期间去查询报表观察是否存在期初或者当期数据。",
                                    "AbstractCostPriceHelper_1", "fi-cal-business", new Object[0]);
                            CostPriceResultInfo info = getErrorCostPriceResultInfo(
                                    String.format(ResManager.loadKDString("取价来源数据不满足过滤条件：“%1$s” 未返回价格", "CostPrice4Others_3", "fi-cal-business", new Object[0])
                                            , errorMsgInfo));
                            info.setPriceschemeId(priceSchemeId);
                            info.setPricedimension(priceDimension);
                            info.setPriceobject(priceobject);
                            calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, new ArrayList<>(destEntryIds),
                                    entryId_calCostLogvalueMap, schemeEntryRow.getString("pricedisplay")));
                        }
                    }
                    // 合并待核算出库数据
                    if (inqueueWeighCostPrice && currentSrcVarsStr.contains("periodinqty")) {
                        DataSet outCalInqueueDataSet = getOutCalInqueueDataSet(costAccountIds, materialIds, currentSubElements,
                                destEntryIds, schemeEntryRow.getString("pricedisplay"));
                        srcDataSet = srcDataSet.union(outCalInqueueDataSet);
                    }

                } else if ("cal_recentcost".equals(currentEntityTypeNum)) {
                    // 取价数据
                    if (currentSubElements != null && currentSubElements.size() > 0) {
                        // Recent-cost detail filters on the scheme's sub-elements and selects the
                        // expression variables as they are.
                        filter.and("costsubelement", "in", currentSubElements);
                    }
                    srcDataSet =
                            QueryServiceHelper.queryDataSet(this.getClass().getName() + "-recentcost", "cal_recentcost",
                                    selectFields("cal_recentcost") + ",costsubelement," + currentSrcVarsStr,
                                    filter.toArray(), null);
                    if (null == srcDataSet || srcDataSet.copy().isEmpty()) {
                        errorMsgInfo = ResManager.loadKDString(
                                "在当前对应的成本账簿，物料，核算范围场景下没有即时成本数据，请先至“开发平台>搜索“即时成本”切换到列表后预览>”路径，根据当前对应的取价维度去查询即时成本观察是否存在即时成本数据。",
                                "AbstractCostPriceHelper_2", "fi-cal-business", new Object[0]);
                        CostPriceResultInfo info = getErrorCostPriceResultInfo(
                                String.format(ResManager.loadKDString("取价来源数据不满足过滤条件：“%1$s” 未返回价格", "CostPrice4Others_3", "fi-cal-business", new Object[0])
                                        , errorMsgInfo));
                        info.setPriceschemeId(priceSchemeId);
                        info.setPricedimension(priceDimension);
                        info.setPriceobject(priceobject);
                        calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, new ArrayList<>(destEntryIds),
                                entryId_calCostLogvalueMap, schemeEntryRow.getString("pricedisplay")));
                    }
                }
            } else {
                if ("cal_balance".equals(currentEntityTypeNum)) {
                    if (isNewBalance) {
                        // 期末取数
                        QFilter qend = getEndBalanceFilter(costAccountIds, isNewBalance).and(filter);
                        // New-balance summary: per field list, the end and begin parts are grouped
                        // separately (quantities by max, costs by sum), then unioned, summed and
                        // given a literal 0 costsubelement.
                        endDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qend))
                                .select(selectFields("cal_balance_base")
                                        + ",actualcost_bal as periodbeginactualcost,baseqty_bal as periodbeginqty,0 as periodinqty,0 as periodinactualcost")
                                .groupBy(selectFields("cal_balance").split(",")).max("periodbeginqty").max("periodinqty")
                                .sum("periodbeginactualcost").sum("periodinactualcost").finish();
                        // 期初
                        QFilter qbegin = getBeginBalanceFilter(costAccountIds).and(filter);
                        beginDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qbegin))
                                .select(selectFields("cal_balance_base")
                                        + ",0 as periodbeginactualcost,0 as periodbeginqty,baseqty_in as periodinqty, actualcost_in as periodinactualcost")
                                .groupBy(selectFields("cal_balance").split(",")).max("periodbeginqty").max("periodinqty")
                                .sum("periodbeginactualcost").sum("periodinactualcost").finish();

                        srcDataSet =
                                endDataSet.union(beginDataSet).groupBy(selectFields(currentEntityTypeNum).split(",")).sum("periodbeginactualcost")
                                        .sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish()
                                        .where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0")
                                        .select(selectFields("cal_balance") + ",0 as costsubelement,"
                                                + "periodbeginactualcost,periodbeginqty,periodinqty,periodinactualcost");

                        if (null == srcDataSet || srcDataSet.copy().isEmpty()) {
                            errorMsgInfo = ResManager.loadKDString(
                                    "在当前对应的成本账簿，物料，核算范围场景下没有期初或者当期的数据，请先至“存货核算>报表分析>存货收发存汇总表”路径，根据当前对应的取价维度和期间去查询报表观察是否存在期初或者当期数据。",
                                    "AbstractCostPriceHelper_1", "fi-cal-business", new Object[0]);
                            CostPriceResultInfo info = getErrorCostPriceResultInfo(
                                    String.format(ResManager.loadKDString("取价来源数据不满足过滤条件：“%1$s” 未返回价格", "CostPrice4Others_3", "fi-cal-business", new Object[0])
                                            , errorMsgInfo));
                            info.setPriceschemeId(priceSchemeId);
                            info.setPricedimension(priceDimension);
                            info.setPriceobject(priceobject);
                            calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, new ArrayList<>(destEntryIds),
                                    entryId_calCostLogvalueMap, schemeEntryRow.getString("pricedisplay")));
                        }
                    } else {
                        // 期末取数
                        QFilter qend = getEndBalanceFilter(costAccountIds, isNewBalance).and(filter);
                        // Old-balance summary reads cal_balance: period-end values of earlier rows
                        // as opening, plus current-period opening and the periodInFields inbound
                        // columns.
                        endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balanceend", "cal_balance",
                                (selectFields("cal_balance_base")
                                        + ",periodendactualcost as periodbeginactualcost,periodendqty as " + "periodbeginqty,0 as periodinqty,0 as periodinactualcost"),
                                qend.toArray(), null);
                        // 期初
                        QFilter qbegin = getBeginBalanceFilter(costAccountIds).and(filter);
                        beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balancebegin",
                                "cal_balance",
                                (selectFields("cal_balance_base")
                                        + ",periodbeginactualcost,periodbeginqty" + periodInFields),
                                qbegin.toArray(), null);

                        srcDataSet =
                                endDataSet.union(beginDataSet).groupBy(selectFields("cal_balance").split(",")).sum("periodbeginactualcost")
                                        .sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish()
                                        .where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0")
                                        .select(selectFields("cal_balance") + ",0 as costsubelement,"
                                                + "periodbeginactualcost,periodbeginqty,periodinqty,periodinactualcost");

                        if (null == srcDataSet || srcDataSet.copy().isEmpty()) {
                            errorMsgInfo = ResManager.loadKDString(
                                    "在当前对应的成本账簿，物料，核算范围场景下没有期初或者当期的数据，请先至“存货核算>报表分析>存货收发存汇总表”路径，根据当前对应的取价维度和期间去查询报表观察是否存在期初或者当期数据。",
                                    "AbstractCostPriceHelper_1", "fi-cal-business", new Object[0]);
                            CostPriceResultInfo info = getErrorCostPriceResultInfo(
                                    String.format(ResManager.loadKDString("取价来源数据不满足过滤条件：“%1$s” 未返回价格", "CostPrice4Others_3", "fi-cal-business", new Object[0])
                                            , errorMsgInfo));
                            info.setPriceschemeId(priceSchemeId);
                            info.setPricedimension(priceDimension);
                            info.setPriceobject(priceobject);
                            calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, new ArrayList<>(destEntryIds),
                                    entryId_calCostLogvalueMap, schemeEntryRow.getString("pricedisplay")));
                        }

                    }
                    // 合并待核算出库数据
                    if (inqueueWeighCostPrice && currentSrcVarsStr.contains("periodinqty")) {
                        DataSet outCalInqueueDataSet = getOutCalInqueueDataSet(costAccountIds, materialIds, null, destEntryIds,
                                schemeEntryRow.getString("pricedisplay"));
                        srcDataSet = srcDataSet.union(outCalInqueueDataSet);
                    }

                } else if ("cal_recentcost".equals(currentEntityTypeNum)) {
                    // Recent cost keeps the real sub-element only for profit-center pricing whose
                    // expression uses recentqty; handleCostPriceResults then regroups those rows
                    // per entry. Otherwise the column is a literal 0.
                    String subElementField = "0 as costsubelement";
                    if (costPriceRangeHelper.isPriceOut_profitCenter() && currentSrcVarsStr.contains("recentqty")) {
                        subElementField = "costsubelement";
                    }
                    srcDataSet =
                            QueryServiceHelper.queryDataSet(this.getClass().getName() + "-recentcost", "cal_recentcost",
                                    selectFields("cal_recentcost") + "," + subElementField + "," + currentSrcVarsStr,
                                    filter.toArray(), null);
                    if (null == srcDataSet || srcDataSet.copy().isEmpty()) {
                        errorMsgInfo = ResManager.loadKDString(
                                "在当前对应的成本账簿，物料，核算范围场景下没有即时成本数据，请先至“开发平台>搜索“即时成本”切换到列表后预览>”路径，根据当前对应的取价维度去查询即时成本观察是否存在即时成本数据。",
                                "AbstractCostPriceHelper_2", "fi-cal-business", new Object[0]);
                        CostPriceResultInfo info = getErrorCostPriceResultInfo(
                                String.format(ResManager.loadKDString("取价来源数据不满足过滤条件：“%1$s” 未返回价格", "CostPrice4Others_3", "fi-cal-business", new Object[0])
                                        , errorMsgInfo));
                        info.setPriceschemeId(priceSchemeId);
                        info.setPricedimension(priceDimension);
                        info.setPriceobject(priceobject);
                        calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, new ArrayList<>(destEntryIds),
                                entryId_calCostLogvalueMap, schemeEntryRow.getString("pricedisplay")));
                    }
                } else if ("cal_costrecord_subentity".equals(currentEntityTypeNum)) {
                    // 按分录取数
                    String priceType = currentCostPriceType.getString("entry.type");
                    int beforePeriodInt = currentCostPriceType.getInt("entry.beforeperiod");
                    // 按取价类型及之前期间数生成过滤条件
                    List<QFilter> filters =
                            getBeforePeriodFilters(beforePeriodInt, priceType, filter, maxBookdate, costAccountIds);
                    if (filters.size() == 1) {
                        srcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-costrecord", "cal_costrecord",
                                selectFields("cal_costrecord_subentity") + ",0 as costsubelement," + currentSrcVarsStr, filters.get(0).toArray(),
                                null);
                    } else {
                        List<OrmInput> ormInputs = new ArrayList<>(16);
                        // In the multi-filter case every input shares a prebuilt row meta whose
                        // costsubelement is Long, so the inputs have one schema.
                        RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord_subentity",
                                selectFields("cal_costrecord_subentity") + ",0 as costsubelement," + currentSrcVarsStr);
                        //costsubelement字段为整数时,转long型,用于执行union操作
                        rowMeta.getField("costsubelement").setDataType(DataType.LongType);
                        for (QFilter qFilter : filters) {
                            OrmInput input =
                                    new OrmInput(this.getClass().getName() + "-costrecord", "cal_costrecord",
                                            selectFields("cal_costrecord_subentity") + ",0 as costsubelement," + currentSrcVarsStr,
                                            qFilter.toArray(), rowMeta);
                            ormInputs.add(input);
                        }
                        if (!ormInputs.isEmpty()) {
                            srcDataSet = Algo.create(this.getClass().getName()).createDataSet(ormInputs.toArray(new OrmInput[0]));
                        }
                    }
                    if (null == srcDataSet || srcDataSet.copy().isEmpty()) {
                        CostPriceResultInfo info = getErrorCostPriceResultInfo(
                                String.format(ResManager.loadKDString("取价来源数据不满足过滤条件：“%1$s” 未返回价格", "CostPrice4Others_3", "fi-cal-business", new Object[0])
                                        , errorMsgInfo));
                        info.setPriceschemeId(priceSchemeId);
                        info.setPricedimension(priceDimension);
                        info.setPriceobject(priceobject);
                        calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, new ArrayList<>(destEntryIds),
                                entryId_calCostLogvalueMap, schemeEntryRow.getString("pricedisplay")));
                    }
                }
            }
            // No dataset is produced when the entity matches no branch or when the window list is
            // empty; callers receive null.
            if (srcDataSet == null) {
                return null;
            }
            String priceType = currentCostPriceType.getString("entry.type");
            // 非手工取价类型时剔除目标单据自身的数据
            boolean isNotManual = !priceType.equals("C");
            Field bizBillField = srcDataSet.getRowMeta().getField("bizbillid", false);
            if (bizBillIds != null && !bizBillIds.isEmpty() && bizBillField != null && isNotManual) {
                QFilter notInFilter = new QFilter("bizbillid", "not in", bizBillIds);
                srcDataSet = srcDataSet.filter(notInFilter.toString());
            }
        } catch (Exception e) {
            // Any failure is logged and replaced by a KDBizException naming the scheme number.
            // Intermediate datasets are closed in finally; the returned dataset belongs to the
            // caller.
            log.error("AbstractCostPriceHelper getSrcDataSet", e);
            String costPriceHelper_01 = ResManager.loadKDString("请检查成本取价配置【%1$s】，以及成本价类别--单价类别设置项。", "CostPriceHelper_02", "fi-cal-business", new Object[0]);
            costPriceHelper_01 = String.format(costPriceHelper_01 , (scheme.getString("number")));
            throw new KDBizException(costPriceHelper_01);
        } finally {
            if (tempDataSet != null) {
                tempDataSet.close();
            }
            if (endDataSet != null) {
                endDataSet.close();
            }
            if (beginDataSet != null) {
                beginDataSet.close();
            }
            if (beginTempDataSet != null) {
                beginTempDataSet.close();
            }
            if (endTempDataSet != null) {
                endTempDataSet.close();
            }
        }
        log.info("AbstractCostPriceHelper-取价缓存取价数据源结束:" + currentCostPriceTypeName + System.currentTimeMillis());
        return srcDataSet;
    }

    /**
     * 取本期待核算的出库单据
     *
     * @param costAccountIds      核算账簿
     * @param materialIds         物料
     * @param currentSubElements  成本子要素
     * @param destEntryIds        目标数据
     * @param pricedisplay        取价方式显示值
     */
    private DataSet getOutCalInqueueDataSet(Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> currentSubElements,
            Set<Long> destEntryIds, String pricedisplay) {
        // Selects outbound cost records whose entries have queue type 0, that were not
        // split-created, and that match the given materials and, in detail mode, the sub-elements.
        QFilter commonFilter = new QFilter("calbilltype", "=", "OUT");
        commonFilter.and("entry.queuetype", "=", "0");
        if (materialIds != null && !materialIds.isEmpty()) {
            commonFilter.and("entry.material", "in", materialIds);
        }
        if (currentSubElements != null && !currentSubElements.isEmpty()) {
            commonFilter.and("entry.subentrycostelement.costsubelement", "in", currentSubElements);
        }
        commonFilter.and("issplitcreate", "=", Boolean.FALSE);
        String outCalInqueueSelects = selectFields("cal_costrecord_subentity_outcalinqueue");
        if (currentIsDetail) {
            outCalInqueueSelects = selectFields("cal_costrecord_subentity_outcalinqueue_detail");
        }
        RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord_subentity", outCalInqueueSelects);
        // The column types are fixed so that this dataset can be unioned with the balance source
        // rows in getSrcDataSet.
        rowMeta.getField("srcentryid").setDataType(DataType.IntegerType);
        rowMeta.getField("billno").setDataType(DataType.StringType);
        rowMeta.getField("bookdate").setDataType(DataType.IntegerType);
        rowMeta.getField("auditdate").setDataType(DataType.IntegerType);
        rowMeta.getField("periodbeginactualcost").setDataType(DataType.BigDecimalType);
        rowMeta.getField("periodbeginqty").setDataType(DataType.BigDecimalType);
        rowMeta.getField("periodinqty").setDataType(DataType.BigDecimalType);
        rowMeta.getField("periodinactualcost").setDataType(DataType.BigDecimalType);
        if (!currentIsDetail) {
            rowMeta.getField("costsubelement").setDataType(DataType.IntegerType);
        }
        List<Input> inputs = new ArrayList<>(4);
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(commonFilter.toString());
        Map<Long, DynamicObject> currentPeriodMap = PeriodHelper.getCurrentPeriods(costAccountIds);
        // Adds one input per cost account whose current period PeriodHelper finds, limited to
        // bookdates inside that period; accounts without a period add nothing.
        for (Long costAccountId : costAccountIds) {
            DynamicObject curperiod = currentPeriodMap.get(costAccountId);
            if (curperiod == null) {
                continue;
            }
            QFilter costAccountBookdateFilter = new QFilter("costaccount", "=", costAccountId);
            costAccountBookdateFilter.and("bookdate", ">=", curperiod.getDate("begindate"));
            costAccountBookdateFilter.and("bookdate", "<=", curperiod.getDate("enddate"));
            Input input = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", outCalInqueueSelects,
                    new QFilter[] {commonFilter, costAccountBookdateFilter}, rowMeta);
            errorMsg.append(",");
            errorMsg.append(costAccountBookdateFilter.toString());
            inputs.add(input);
        }
        DataSet dataSet = null;
        // With no inputs, an empty dataset with the same row meta is returned, so the union in
        // getSrcDataSet still has a matching schema; the empty result is also logged as a failure,
        // with the built filter text as the reason.
        if (inputs.isEmpty()) {
            dataSet = Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(), rowMeta);
        } else {
            dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0]));
        }
        if (null == dataSet || dataSet.copy().isEmpty()) {
            CostPriceResultInfo info = getErrorCostPriceResultInfo(
                    String.format(ResManager.loadKDString("取价来源数据不满足过滤条件：“%1$s” 未返回价格", "CostPrice4Others_3", "fi-cal-business", new Object[0])
                            , errorMsg));
            info.setPriceschemeId(priceSchemeId);
            info.setPricedimension(priceDimension);
            info.setPriceobject(priceobject);
            calCostLogDys.addAll(
                    CostPriceLogHelper.buildFailCostPriceLogByResult(info, new ArrayList<>(destEntryIds), entryId_calCostLogvalueMap, pricedisplay));
        }

        return dataSet;
    }

    /**
     * 获得相应的取值过滤条件
     *
     * @param beforePeriod
     * @param priceType
     * @param q
     * @param maxBookDate
     * @return
     */
    private List<QFilter> getBeforePeriodFilters(Integer beforePeriod, String priceType, QFilter q, Date maxBookDate
            , Set<Long> costAccountIds) {
        // Price type "C" uses one filter over all accounts with no date bound. Every other type
        // gets per-account date windows, each split by DateUtils into several bookdate filters
        // that are ANDed with the account and with q.
        if ("C".equals(priceType)) {
            return Collections.singletonList(new QFilter("costaccount", "in", costAccountIds).and(q));
        } else {
            List<QFilter> filters = new ArrayList<>(16);
            for (Long costAccountId : costAccountIds) {
                QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
                Date startDate = null;
                Date endDate = null;
                // With beforeperiod 0, type "B" uses the current period's begin and end dates.
                // Other types end at maxBookDate, or at the period end when it is null, and start
                // one calendar year earlier.
                if (beforePeriod.intValue() == 0) {
                    if ("B".equals(priceType)) {
                        // 成本核算期间
                        startDate = costAccountPeriodBeginDateMap.get(costAccountId);
                        endDate = costAccountPeriodEndDateMap.get(costAccountId);
                    } else {
                        // 截止日期往前一年
                        endDate = costAccountPeriodEndDateMap.get(costAccountId);
                        if (maxBookDate != null) {
                            endDate = maxBookDate;
                        }
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(endDate);
                        calendar.add(Calendar.YEAR, -1);
                        startDate = calendar.getTime();
                    }
                } else if (beforePeriod.intValue() > 0) {
                    // 之前n期间(不含本期间)
                    DynamicObjectCollection beforePeriods = this.getCurrentPeriodBeforePeriod(costAccountId);
                    if (beforePeriod != null && beforePeriods.size() > 0) {
                        endDate = beforePeriods.get(0).getDate("enddate");
                        int size = beforePeriods.size();
                        if (size >= beforePeriod.intValue()) {
                            startDate = beforePeriods.get(beforePeriod.intValue() - 1).getDate("begindate");
                        } else {
                            startDate = beforePeriods.get(size - 1).getDate("begindate");
                        }
                    } else {
                        continue;
                    }
                }
                // errorMsgInfo is rewritten for each account, so after the loop it shows the last
                // account's date range.
                SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
                errorMsgInfo = String.format(ResManager.loadKDString(
                        "在当前对应的成本账簿，物料，核算范围场景下记账日期必须大于等于“%1$s”且小于等于“%2$s”且单据状态必须为已审核。",
                        "AbstractCostPriceHelper_0", "fi-cal-business", new Object[0]), sdf.format(startDate), sdf.format(endDate));
                List<QFilter> costAccountBookdatefilters = DateUtils.getDateSplitFilters(startDate, endDate, "bookdate");
                for (QFilter costAccountBookdatefilter : costAccountBookdatefilters) {
                    costAccountBookdatefilter.and(qFilter);
                    costAccountBookdatefilter.and(q);
                }
                filters.addAll(costAccountBookdatefilters);
            }
            return filters;
        }
    }

    /**
     * 取当前期间之前的期间，按id倒序
     *
     * @param costAccountId
     * @return
     */
    private DynamicObjectCollection getCurrentPeriodBeforePeriod(Long costAccountId) {
        // Results are cached per current period id, and the query runs once per period. A lower id
        // is treated as an earlier period, and adjustment periods are left out.
        Long currentPeriodId = costAccountPeriodIdMap.get(costAccountId);
        DynamicObjectCollection cols = beforePeriodCols.get(currentPeriodId);
        if (cols != null) {
            return cols;
        }

        // 之前期间记录
        QFilter periodFilter = new QFilter("periodtype", "=", costAccountPeriodTypeMap.get(costAccountId));
        periodFilter.and("id", "<", currentPeriodId);
        periodFilter.and("isadjustperiod", "=", false);
        cols = QueryServiceHelper.query("bd_period", "id,begindate,enddate", new QFilter[] {periodFilter}, "id desc");
        beforePeriodCols.put(currentPeriodId, cols);
        return cols;
    }

    /**
     * 获取期初取值过滤条件
     *
     * @param costAccountIds
     * @return
     */
    private QFilter getBeginBalanceFilter(Set<Long> costAccountIds) {
        // ORs one clause per account: that account and the current period key. An account without
        // a period key adds an always-false clause, and an empty account set gives an always-false
        // filter.
        QFilter q = null;
        for (Long costAccountId : costAccountIds) {
            QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
            Integer curPeriodInt = costAccountPeriodIntMap.get(costAccountId);
            if (curPeriodInt != null) {
                qFilter.and("period", "=", curPeriodInt);
            } else {
                qFilter.and(QFilter.of("1 <> 1"));
            }
            if (q == null) {
                q = qFilter;
            } else {
                q.or(qFilter);
            }
        }
        if (q == null) {
            q = QFilter.of("1 <> 1");
        }
        return q;
    }

    /**
     * 获取期末取值过滤条件
     *
     * @param costAccountIds
     * @return
     */
    private QFilter getEndBalanceFilter(Set<Long> costAccountIds, boolean isNewBalance) {
        // Matches balance rows that started before the current period and still cover it. For
        // current key K, new balances need period < K and endperiod >= K, while old balances need
        // endperiod > K.
        QFilter q = null;
        for (Long costAccountId : costAccountIds) {
            QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
            Integer curPeriodInt = costAccountPeriodIntMap.get(costAccountId);
            if (curPeriodInt != null) {
                qFilter.and("period", "<", curPeriodInt);
                if (isNewBalance) {
                    qFilter.and("endperiod", ">=", curPeriodInt);
                } else {
                    qFilter.and("endperiod", ">", curPeriodInt);
                }
            } else {
                qFilter.and(QFilter.of("1 <> 1"));
            }
            if (q == null) {
                q = qFilter;
            } else {
                q.or(qFilter);
            }
        }
        if (q == null) {
            q = QFilter.of("1 <> 1");
        }
        return q;
    }

    private QFilter getSrcFilter(Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> bizBillIds
            , Set<Long> destEntryIds, Date maxBookdate) {
        // Starts from an always-false filter, so an unknown entity selects nothing. A non-empty
        // billfilter_tag is parsed from JSON into a FilterCondition, built against the source
        // entity's metadata and ANDed in.
        QFilter filter = QFilter.of("1 <> 1");
        if ("cal_costrecord_subentity".equals(currentEntityTypeNum)) {
            filter = getSrcFilter4CostRecord(costAccountIds, materialIds, bizBillIds, destEntryIds, maxBookdate);
        } else if ("cal_balance".equals(currentEntityTypeNum)) {
            filter = getSrcFilter4Balance(costAccountIds, materialIds);
        } else if ("cal_recentcost".equals(currentEntityTypeNum)) {
            filter = getSrcFilter4RecentCost(costAccountIds, materialIds);
        }
        // 可编辑过滤条件
        String billFilter = currentCostPriceType.getString("entry.billfilter_tag");
        if (StringUtils.isNotEmpty(billFilter)) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(billFilter, FilterCondition.class);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(currentEntityTypeNum);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
            filterBuilder.buildFilter();
            filter.and(filterBuilder.getQFilter());
        }
        return filter;
    }

    /**
     * Recent cost and balance sources are limited by account and material only; dates come from
     * the balance filters or not at all.
     */
    private QFilter getSrcFilter4RecentCost(Set<Long> costAccountIds, Set<Long> materialIds) {
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        filter.and("material", "in", materialIds);
        return filter;
    }

    private QFilter getSrcFilter4Balance(Set<Long> costAccountIds, Set<Long> materialIds) {
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        filter.and("material", "in", materialIds);
        return filter;
    }

    private QFilter getSrcFilter4CostRecord(Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> bizBillIds
            , Set<Long> destEntryIds, Date maxBookdate) {
        // For type "C" the source is the target entries themselves within the target bills, with a
        // non-zero unit cost; without target entries nothing matches. Other types take audited (C)
        // records of the materials, and type "A" also requires a non-zero unit cost.
        QFilter costRecordFilter = null;
        String priceType = currentCostPriceType.getString("entry.type");
        currentCostPriceType.getInt("entry.beforeperiod");
        if ("C".equals(priceType)) {
            if (destEntryIds != null && !destEntryIds.isEmpty()) {
                costRecordFilter = new QFilter("entry.id", "in", destEntryIds);
                // 根据单据过滤
                costRecordFilter.and("bizbillid", "in", bizBillIds);
                costRecordFilter.and("entry.unitactualcost", "!=", 0);
            } else {
                costRecordFilter = QFilter.of("1 <> 1");
            }
        } else {
            costRecordFilter = new QFilter("entry.material", "in", materialIds);
            costRecordFilter.and("billstatus", "=", "C");
            if ("A".equals(priceType)) {
                costRecordFilter.and("entry.unitactualcost", "!=", 0);
            }
        }
        return costRecordFilter;
    }

    protected String getSchemeSelectFields() {
        // The header and entry fields that a pricing scheme is read with, including the
        // pricedimension and the per-row costprice, srcprice, destprice and pricedisplay fields
        // that the other methods use.
        String selects =
                "id,name,number,priceobject,groupcost,entityobject,billfilter_tag,pricedimension"
                        + ",entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice,rangetype,accountcosttype,entryentity.org";
        return selects;
    }


    // 处理取价结果
    protected void handleCostPriceResults(DataSet srcDataSet, String costPriceType,
                                          Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap, String schemeNum) {
        try {
            // Type "B" first collapses rows to one per entry, unit and sub-element, summing the
            // expression variables, so the price is taken over the whole window.
            if ("B".equals(costPriceType)) {
                // Profit-center recent cost is grouped twice. After the sub-element grouping,
                // recentqty is taken by max and the costs are summed, because each sub-element row
                // repeats the same quantity. For example, two rows with qty 10 and costs 30 and 20
                // give 10 and 50, a price of 5.
                if (costPriceRangeHelper.isPriceOut_profitCenter() && currentSrcVarsStr.contains("recentqty")) {
                    GroupbyDataSet groupbyDataSet =
                            srcDataSet.groupBy(new String[] {"entryid", "billno", "baseunit", "auditdate", "bookdate", "costsubelement"});
                    groupbyDataSet = groupbyDataSet.max("entryid").max("baseunit").max("auditdate").max("bookdate").max("costsubelement");
                    for (String string : currentSrcVarsStr.split(",")) {
                        groupbyDataSet = groupbyDataSet.sum(string);
                    }
                    srcDataSet = groupbyDataSet.finish().select("entryid,billno,baseunit,costsubelement,auditdate,bookdate," + currentSrcVarsStr);

                    groupbyDataSet = srcDataSet.groupBy(new String[] {"entryid", "billno", "baseunit", "auditdate", "bookdate"});
                    groupbyDataSet = groupbyDataSet.max("entryid").max("baseunit").max("auditdate").max("bookdate");
                    for (String string : currentSrcVarsStr.split(",")) {
                        if("recentqty".equals(string)){
                            groupbyDataSet = groupbyDataSet.max("recentqty");
                        }else{
                            groupbyDataSet = groupbyDataSet.sum(string);
                        }
                    }
                    srcDataSet = groupbyDataSet.finish()
                            .select("entryid,billno,baseunit,773175233367685120 as costsubelement,auditdate,bookdate,"
                                    + currentSrcVarsStr);
                } else {
                    GroupbyDataSet groupbyDataSet =
                            srcDataSet.groupBy(new String[] {"entryid", "baseunit", "costsubelement"}).max("billno").max("auditdate").max("bookdate");
                    // 基于成本核算期间取价使用分录进行汇总
                    for (String string : currentSrcVarsStr.split(",")) {
                        groupbyDataSet = groupbyDataSet.sum(string);
                    }
                    srcDataSet = groupbyDataSet.finish().select("entryid,billno,baseunit,costsubelement,auditdate,bookdate," + currentSrcVarsStr);
                }

            }
            // Type "A" keeps only source rows booked no later than the target; a target without a
            // bookdate accepts every row.
            if ("A".equals(costPriceType)) {
                // 只取记账日期不晚于目标记账日期的数据
                srcDataSet = srcDataSet.where("destbookdate == null or destbookdate >= bookdate");
            }

            // Each zero filter applies only when its column is present, so that divisions in the
            // expressions never see a zero quantity. When both opening and inbound columns are
            // present, their sum is checked instead.
            List<String> fieldNames = Arrays.asList(srcDataSet.getRowMeta().getFieldNames());
            if (fieldNames.contains("entry.baseqty")) {
                srcDataSet = srcDataSet.where("entry.baseqty <> 0");
            }
            if (fieldNames.contains("entry.unitactualcost")) {
                srcDataSet = srcDataSet.where("entry.unitactualcost <> 0");
            }
            if (fieldNames.contains("entry.actualcost")) {
                srcDataSet = srcDataSet.where("entry.actualcost <> 0");
            }
            if (fieldNames.contains("unitactualcost")) {
                srcDataSet = srcDataSet.where("unitactualcost <> 0");
            }
            if (fieldNames.contains("periodbeginqty")
                    && !fieldNames.contains("periodinqty")) {
                srcDataSet = srcDataSet.where("periodbeginqty <> 0");
            }
            if (fieldNames.contains("periodbeginqty")
                    && fieldNames.contains("periodinqty")) {
                srcDataSet = srcDataSet.where("periodbeginqty+periodinqty <> 0");
            }
            if (fieldNames.contains("periodbeginactualcost")
                    && !fieldNames.contains("periodinactualcost")) {
                srcDataSet = srcDataSet.where("periodbeginactualcost <> 0");
            }
            if (fieldNames.contains("periodbeginactualcost")
                    && fieldNames.contains("periodinactualcost")) {
                srcDataSet = srcDataSet
                        .where("periodbeginactualcost+periodinactualcost <> 0");
            }
            if (fieldNames.contains("recentqty")) {
                srcDataSet = srcDataSet.where("recentqty <> 0");
            }
            // Zero recent cost is kept when lessZeroFlag is set.
            if (fieldNames.contains("recentcost") && !lessZeroFlag) {
                srcDataSet = srcDataSet.where("recentcost <> 0");
            }
            // Type "A" keeps one source row per entry: the one with the latest bookdate, then,
            // within that date, the latest auditdate, whose srcentryid maxP picks. Joining back on
            // all four keys fetches that row's values.
            if ("A".equals(costPriceType)) {
                // 取记账日期最大、其次审核日期最大的数据
                srcDataSet = srcDataSet.groupBy(new String[] {"entryid"}).max("bookdate").finish()
                        .join(srcDataSet, JoinType.LEFT).on("entryid", "entryid").on("bookdate", "bookdate")
                        .select(new String[] {"entryid", "bookdate"}, new String[] {"auditdate", "srcentryid"}).finish()
                        .groupBy(new String[] {"entryid", "bookdate"})
                        .max("auditdate").maxP("auditdate", "srcentryid").finish()
                        .join(srcDataSet, JoinType.LEFT).on("entryid", "entryid").on("bookdate", "bookdate").on("auditdate", "auditdate")
                        .on("srcentryid", "srcentryid")
                        .select(new String[]{"entryid"}, ("billno,baseunit,bookdate,auditdate,costsubelement,"+ currentSrcVarsStr).split(","))
                        .finish();
            }
            // Evaluates currentSrcExt2DestVarStr, so the destination price columns now sit beside
            // the identifying columns.
            srcDataSet = srcDataSet
                    .select(("entryid,billno,baseunit,costsubelement,bookdate," + currentSrcExt2DestVarStr).split(","));
            // Detail rows each add a sub-element unit cost to the entry's result. An existing
            // result for the entry keeps its header values and only gains sub-elements.
            if (currentIsDetail) {
                // 过滤单价为空或为零的数据
                srcDataSet = srcDataSet.where("unitactualcost <> null and unitactualcost <> 0 and unitactualcost <> 0");
                Map<Long, BigDecimal> entryId_pricesum = new HashMap<>();
                for (Row row : srcDataSet) {
                    Long entryId = row.getLong("entryid");
                    String billno = row.getString("billno");
                    Date bookdate = null;
                    if ("A".equals(costPriceType) || "C".equals(costPriceType)) {
                        bookdate = row.getDate("bookdate");
                    }
                    Long baseunit = row.getLong("baseunit");
                    Long costSubElement = row.getLong("costsubelement");
                    BigDecimal unitActualCost = row.getBigDecimal("unitactualcost");
                    CostPriceResultInfo costPriceResultInfo = currentSchemePriceInfoMap.get(entryId);
                    // 累加取价,用于过滤取价为负的情况
                    entryId_pricesum.putIfAbsent(entryId, BigDecimal.ZERO);
                    if (costPriceResultInfo == null) {
                        costPriceResultInfo = new CostPriceResultInfo();
                        currentSchemePriceInfoMap.put(entryId, costPriceResultInfo);
                        costPriceResultInfo.setSuccess(true);
                        costPriceResultInfo.setDetail(true);
                        costPriceResultInfo.setEntryId(entryId);
                        costPriceResultInfo.setSrcBillno(billno);
                        costPriceResultInfo.setBaseunit(baseunit);
                        costPriceResultInfo.setSrcSchemeNum(schemeNum);
                        costPriceResultInfo.setPriceobject(priceobject);
                        costPriceResultInfo.setSrcPriceName(currentCostPriceTypeName);
                        costPriceResultInfo.setSrcBookdate(bookdate);
                    }
                    costPriceResultInfo.putCostSubElementUnitcostMap(costSubElement, unitActualCost);
                    BigDecimal price = unitActualCost == null ? BigDecimal.ZERO : unitActualCost;
                    entryId_pricesum.put(entryId, entryId_pricesum.get(entryId).add(price));
                }
                // 过滤取价为负的情况
                Set<Long> negativePrice_entryIds = entryId_pricesum.entrySet().stream().filter(entry -> entry.getValue().compareTo(BigDecimal.ZERO) < 0)
                        .map(Map.Entry::getKey).collect(Collectors.toSet());
                if (!negativePrice_entryIds.isEmpty()) {
                    log.info("AbstractCostPriceHelper-过滤的数据：" + entryId_pricesum);
                    currentSchemePriceInfoMap.keySet().removeAll(negativePrice_entryIds);
                }
            } else {
                // Summary rows store each destination variable whose value is above 0. For
                // recent-cost sources any non-zero value is stored, and with lessZeroFlag every
                // value is stored, zero and null included.
                for (Row row : srcDataSet) {
                    Long entryId = row.getLong("entryid");
                    String billno = row.getString("billno");
                    Long baseunit = row.getLong("baseunit");
                    Date bookdate = null;
                    if ("A".equals(costPriceType) || "C".equals(costPriceType)) {
                        bookdate = row.getDate("bookdate");
                    }
                    for (String field : currentDestVars) {
                        BigDecimal unitCost = row.getBigDecimal(field);
                        if (fieldNames.contains("recentcost") ? ((unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0) || lessZeroFlag)
                                : (unitCost != null && unitCost.compareTo(BigDecimal.ZERO) > 0)) {
                            CostPriceResultInfo costPriceResultInfo = currentSchemePriceInfoMap.get(entryId);
                            if (costPriceResultInfo == null) {
                                costPriceResultInfo = new CostPriceResultInfo();
                                currentSchemePriceInfoMap.put(entryId, costPriceResultInfo);
                                costPriceResultInfo.setSuccess(true);
                                costPriceResultInfo.setDetail(false);
                                costPriceResultInfo.setEntryId(entryId);
                                costPriceResultInfo.setSrcBillno(billno);
                                costPriceResultInfo.setBaseunit(baseunit);
                                costPriceResultInfo.setSrcSchemeNum(schemeNum);
                                costPriceResultInfo.setPriceobject(priceobject);
                                costPriceResultInfo.setSrcPriceName(currentCostPriceTypeName);
                                costPriceResultInfo.setSrcBookdate(bookdate);
                            }
                            costPriceResultInfo.putEntryUnitcostMap(field, unitCost);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The exception is logged and rethrown; the input dataset is closed in finally either
            // way, so callers must not read it afterwards.
            log.error("AbstractCostPriceHelper handleCostPriceResults", e);
            throw e;
        } finally {
            if (srcDataSet != null) {
                srcDataSet.close();
            }
        }
        log.info(this.getClass().getName() + "-处理取价结果结束:" + currentCostPriceTypeName + System.currentTimeMillis());
    }

    /**
     * Returns the type of the scheme row's price type ("A", "B" or "C" elsewhere in this class);
     * the row's costprice number must exist in costPriceTypeMap.
     */
    protected String getCostPriceType(DynamicObject schemeRow) {
        String costPriceNum = schemeRow.getString("costprice");
        DynamicObject costPrice = costPriceTypeMap.get(costPriceNum);
        return costPrice.getString("entry.type");
    }


    /**
     * Returns the select list for a source or destination kind; an unknown kind gives an empty
     * string. The source lists expose the same column names (srcentryid, billno, baseunit,
     * dimension columns, bookdate, auditdate) so that they can be joined and unioned.
     */
    protected String selectFields(String s) {
        String resultStr = "";
        switch (s) {
            // Destination cost records: the entry id is aliased entryid, and the divide basis and
            // calc dimension are read through the cost account and the entry, which
            // handlePriceDimension filters on.
            case "dest":
                // 目标取值字段
                resultStr =
                        "id,bizentityobject,invscheme.zerocost,ischargeoff,entry.calentryid as calentryid,"
                                + "period, bizbillid,bookdate,entry.id as entryid,calorg,costaccount,"
                                + "entry.material as material,entry.calrange as calrange,entry.owner as owner, "
                                + "storageorgunit as storageorgunit, entry.warehouse as warehouse, "
                                + "entry.location as location, entry.lot as lot, entry.project as project, "
                                + "entry.assist as assist,costaccount.dividebasis.dividebasis as dividebasis,"
                                + "entry.caldimension.caldimension as caldimension" + cal_costrecord_ex.toString();
                break;
            case "costadjustbilldest":
                // 目标取值字段
                resultStr =
                        "0 as bizbillid,entryentity.id as entry.id,calorg,costaccount,"
                                + "entryentity.material as material,entryentity.calrange as calrange,entryentity.owner as owner, "
                                + "entryentity.storageorgunit as storageorgunit, entryentity.warehouse as warehouse, "
                                + "entryentity.location as location, entryentity.lot as lot, entryentity.project as project, "
                                + "entryentity.assist as assist,costaccount.dividebasis.dividebasis as dividebasis,"
                                + "entryentity.caldimension.caldimension as caldimension" + cal_costadjustbill_ex.toString();
                break;
            case "cal_costrecord_subentity":
                // 取值字段
                resultStr = "bizbillid,entry.id as srcentryid,billno,entry.baseunit as baseunit,calorg,costaccount,"
                        + "entry.material as material,entry.calrange as calrange,entry.owner as owner, "
                        + "storageorgunit as storageorgunit, entry.warehouse as warehouse, entry.location as location, "
                        + "entry.lot as lot, entry.project as project, entry.assist as " + "assist,bookdate,auditdate" + cal_costrecord_ex.toString();
                break;
            case "cal_balance":
                // 取值字段cal_balance
                resultStr = "srcentryid,billno,baseunit,calorg,costaccount,material,calrange,owner,"
                        + "storageorgunit,warehouse,location,lot,project,assist,bookdate,auditdate" + cal_balance_ex;
                break;
            // Balance rows have no bill number or bookdate, so literals fill those columns and the
            // rows line up with the other sources.
            case "cal_balance_base":
                // 取值字段cal_balance,没有srcentryid和billno，为构造对应的union dataset,只用于balance
                resultStr = "0 as srcentryid,'' as billno,baseunit,calorg,costaccount,material,calrange,owner,"
                        + "storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate" + cal_balance_ex;
                break;

            case "cal_recentcost":
                // 取值字段
                resultStr = "id as srcentryid,'' as billno,baseunit," + "calorg,costaccount,material,calrange,owner,"
                        + "storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate" + cal_dim_ex;
                break;
            case "base":
                // 通用取值字段
                resultStr = "srcentryid,billno,baseunit,calorg,costaccount,material,calrange,owner,"
                        + "storageorgunit,warehouse,location,lot,project,assist,bookdate,auditdate" + cal_dim_ex;
                break;
            // Pending outbound entries are expressed as negative inbound quantity and cost with
            // zero opening figures, so they reduce the weighted average when unioned with
            // balances.
            case "cal_costrecord_subentity_outcalinqueue":
                // 待核算出库数据的取值字段
                resultStr = "0 as srcentryid,'' as billno,entry.baseunit as baseunit,calorg,costaccount,entry.material as material,"
                        + "entry.calrange as calrange,entry.owner as owner,storageorgunit,entry.warehouse as warehouse,"
                        + "entry.location as location,entry.lot as lot,entry.project as project,entry.assist as assist,"
                        + "0 as bookdate,0 as auditdate" + cal_costrecord_ex.toString()
                        + ",0 as costsubelement,0 as  periodbeginactualcost, "
                        + "0 as periodbeginqty,(0-entry.baseqty) as periodinqty,(0-entry.actualcost) as periodinactualcost";
                break;
            case "cal_costrecord_subentity_outcalinqueue_detail":
                // 待核算出库数据的取值字段(按成本要素)
                resultStr = "0 as srcentryid,'' as billno,entry.baseunit as baseunit,calorg,costaccount,entry.material as material,"
                        + "entry.calrange as calrange,entry.owner as owner,storageorgunit,entry.warehouse as warehouse,"
                        + "entry.location as location,entry.lot as lot,entry.project as project,entry.assist as assist,"
                        + "0 as bookdate,0 as auditdate" + cal_costrecord_ex.toString() + ",entry.subentrycostelement.costsubelement as costsubelement,"
                        + "0 as  periodbeginactualcost, "
                        + "0 as periodbeginqty,(0-entry.subentrycostelement.sub_baseqty) as periodinqty,(0-entry.subentrycostelement.sub_actualcost) as periodinactualcost ";
                break;
            default:
                break;
        }
        return resultStr;
    }


    /**
     * Read by handleCostPriceResults; set it before results are handled to let zero or negative
     * recent-cost prices through.
     */
    public void setLessZeroFlag(boolean lessZeroFlag) {
        this.lessZeroFlag = lessZeroFlag;
    }

    /**
     * 获取失败信息
     *
     * @param errmsg 错误信息
     * @return CostPriceResultInfo
     */
    private CostPriceResultInfo getErrorCostPriceResultInfo(String errmsg) {
        // Returns a failed result whose message embeds errmsg in the localized "no price found"
        // text.
        CostPriceResultInfo info = new CostPriceResultInfo();
        info.setSuccess(false);
        String errorMsg = String
                .format(ResManager.loadKDString("未取到价格。原因为：%1$s。", "CostPriceHelper_1", "fi-cal-business", new Object[0]), errmsg);
        info.setErrMsg(errorMsg);
        return info;
    }

    /**
     * 创建失败日志
     *
     * @param errMsg               错误信息
     * @param priceSchemeId        方案
     * @param priceDimension       维度
     * @param priceobject          对象名称
     * @param destEntryIds         目标源ID
     * @param entryId_calCostLogvalueMap key
     * @param pricedisplay         取值方案取价方式显示值
     * @param calCostLogDys        日志缓存
     */
    private void addFailCostPriceLog(String errMsg, Long priceSchemeId, String priceDimension
            , String priceobject, Set<Long> destEntryIds, Map<Long, Map<String, Object>> entryId_calCostLogvalueMap,
                                     String pricedisplay, List<DynamicObject> calCostLogDys) {
        // Builds one failed result stamped with the scheme, dimension and object, and appends the
        // failure log records that CostPriceLogHelper makes for each destination entry to the
        // given list.
        CostPriceResultInfo info = getErrorCostPriceResultInfo(errMsg);
        info.setPriceschemeId(priceSchemeId);
        info.setPricedimension(priceDimension);
        info.setPriceobject(priceobject);
        calCostLogDys.addAll(
                CostPriceLogHelper.buildFailCostPriceLogByResult(info, new ArrayList<>(destEntryIds), entryId_calCostLogvalueMap, pricedisplay));
    }

}
