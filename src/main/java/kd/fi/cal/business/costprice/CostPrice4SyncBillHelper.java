/*
 * Prices synchronized business bills at cost. The constructor loads the enabled cost price schemes
 * for one bill type. getCostPrice ranks those schemes and runs them against the cost record
 * entries of the given bills and costing orgs. For each scheme, getDestCostRecordDS builds the
 * target dataset, and each scheme entry row narrows it by price range, then either runs a price
 * plugin or fetches source data and matches it. Entries priced by one scheme are excluded from
 * later schemes and later rows, so the first match in ranked order wins. Success and failure logs
 * build up in the inherited calCostLogDys and are saved once at the end, or just before an error
 * is rethrown.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CostPriceLogHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;

/***
 * 同步业务单据取价辅助类
 */
public class CostPrice4SyncBillHelper extends  AbstractCostPriceHelper{


    private static Log log = LogFactory.getLog(CostPrice4SyncBillHelper.class);

    /**
     * 取价方案集合
     */
    private Set<DynamicObject> priceSchemeSet = new HashSet<>(16);

    /**
     * 取价结果map<成本记录分录id,取价结果信息>
     */
    private Map<Long,CostPriceResultInfo> costPriceResultInfoMap = new HashMap<>(16);

    /**
     * 业务单据类型(成本记录分录的来源单据类型)
     */
    private String bizBillType = "";

    /**
     * 业务单据分录id关键字
     */
    private String bizBillEntryIdKey = "";

    /**
     * 待取价的业务单据id
     */
    private Set<Long> bizBillIds = null;

    /**
     * 核算组织
     */
    private Set<Long> calOrgIds = null;

    /**
     * Upper bookkeeping date bound; it is only passed on to getSrcDataSet when source price data
     * is fetched.
     */
    private Date maxBoodate = null;


    /**
     * Stores the inputs and loads schemes whose entity object is the bill type, with price object
     * C and enable flag 1. The entry key gets ".id" appended, so "billentry" becomes
     * "billentry.id".
     */
    public CostPrice4SyncBillHelper(String bizBillType, String bizbillentrykey, Set<Long> bizBillIds, Set<Long> calOrgIds, Date maxBoodate) {
        log.info("CostPrice4SyncBillHelper-取价取价初始化父类结束"+ System.currentTimeMillis());
        this.bizBillEntryIdKey = bizbillentrykey + ".id";
        this.bizBillType = bizBillType;
        this.bizBillIds = bizBillIds;
        this.calOrgIds = calOrgIds;
        this.maxBoodate = maxBoodate;
        // 查询取价方案
        QFilter schemeFilter = new QFilter("entityobject", "=", bizBillType);
        schemeFilter.and("priceobject","=","C");
        schemeFilter.and("enable","=","1");
        DynamicObject[] costPriceSchemes = BusinessDataServiceHelper.load(
                "cal_pricescheme", getSchemeSelectFields(), schemeFilter.toArray());
        // With no matching scheme the constructor returns early and priceSchemeSet stays empty, so
        // getCostPrice has nothing to rank.
        if (null == costPriceSchemes || costPriceSchemes.length < 1) {
            return;
        }
        for (DynamicObject dynamicObject : costPriceSchemes) {
            this.priceSchemeSet.add(dynamicObject);
        }
        log.info("CostPrice4SyncBillHelper-取价取价初始化子类结束"+ System.currentTimeMillis());
    }

    /**
     * Returns null when either id set is null or empty, or when ranking leaves no scheme.
     * Otherwise it returns one result per priced cost record entry, taken from a HashMap's values,
     * so in no fixed order.
     */
    public List<CostPriceResultInfo> getCostPrice() {
        // 核算组织或者取价ids为空直接返回，不执行取价
        if (null == calOrgIds || calOrgIds.isEmpty() || null == bizBillIds || bizBillIds.isEmpty()) {
            return null;
        }
        long methodStartTime  = System.currentTimeMillis();

        log.info("CostPrice4SyncBillHelper-取价开始：待取价的核算组织:"+calOrgIds+"\\n待取价的业务单据ids:"+bizBillIds+"\\n"+System.currentTimeMillis());
        // Ranking sets the order in which schemes are tried. Later schemes skip entries that are
        // already priced, so this order decides which scheme's price is kept.
        DynamicObject[] allSchemeRange = new ArrayList<>(priceSchemeSet).toArray(new DynamicObject[0]);
        DynamicObject[] priceSchemes =  costPriceRangeHelper.reset_rank(allSchemeRange);
        if (priceSchemes == null || priceSchemes.length == 0) {
            return null;
        }
        boolean getPriceFlag = false;
        // The log value map is built with the first ranked scheme's price object, which is C for
        // every scheme the constructor loads.
        String pricetype = priceSchemes[0].getString("priceobject");
        entryId_calCostLogvalueMap = CostPriceLogHelper.buildEntryIdValueMapByOrgAndBill(calOrgIds, bizBillIds,pricetype);

        // 获取待取价的成本记录分录Ids
        List<Long> costRecordEntryIds = new ArrayList<>(16);
        // These keys cover every entry in the log map. A whole-scheme failure, either no filter
        // match or an exception, is logged against all of them, not only the entries that scheme
        // touched.
        costRecordEntryIds.addAll(entryId_calCostLogvalueMap.keySet());

        for (DynamicObject priceScheme : priceSchemes) {

            String schemeNum = priceScheme.getString("number");
            // priceSchemeId, priceobject and priceDimension are inherited fields reset for each
            // scheme. The failure logs, the catch block and the result stamping below all read
            // them.
            priceSchemeId = priceScheme.getLong("id");
            priceobject = priceScheme.getString("priceobject");
            log.info("CostPrice4SyncBillHelper-通过取价配置:【"+ schemeNum + "】进行取价开始!"+System.currentTimeMillis());

            // 汇总对应的源数据过滤条件
            String billFilter = priceScheme.getString("billfilter_tag");
            priceDimension = priceScheme.getString("pricedimension");

            DataSet destCostRecordDS = null;
            DataSet destDSCopy = null;
            DataSet destDsCopy2 = null;
            DataSet srcDataSet = null;

            try (AlgoContext context = Algo.newContext()) {
                destCostRecordDS = getDestCostRecordDS(billFilter);
                // Emptiness is tested on a copy so destCostRecordDS itself is still unread when
                // the row loop uses it. A null comes back when no bill entry passes the scheme's
                // bill filter.
                if (destCostRecordDS == null || destCostRecordDS.copy().isEmpty()){
                    // 没有满足单据过滤条件的目标数据，记录取价失败日志
                    CostPriceResultInfo info = getErrorCostPriceResultInfo(
                            ResManager.loadKDString("单据同步取价失败，不满足单据过滤条件：1.“成本取价配置”中的过滤条件配置是否满足。2.入库方向的赠品分录行不走取价", "CostPrice4Others_5", "fi-cal-business"));
                    info.setPriceschemeId(priceSchemeId);
                    info.setPricedimension(priceDimension);
                    info.setPriceobject("C");
                    calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(
                            info, costRecordEntryIds, entryId_calCostLogvalueMap, null));
                    // Skips to the next scheme with no results. The context and the datasets are
                    // still closed by try-with-resources and finally.
                    continue;
                }
                getPriceFlag = true;

                // 当前方案取到的取价结果 成本记录分录id -> 取价结果
                DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
                // Holds prices found by this scheme's rows only. It is merged into
                // costPriceResultInfoMap after all rows, and meanwhile its keys keep later rows
                // away from entries already priced.
                Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap = new HashMap<>(16);
                for (DynamicObject schemeRow : entryentitys) {
                    // 当前分录行带出的成本记录扩展编辑行id（成本记录分录id）
                    Set<Long> needLogEntryIds = new HashSet<>(16);

                    // 取价范围过滤 过滤某个取价分段
                    destCostRecordDS = costPriceRangeHelper.rangeFilter(destCostRecordDS,priceScheme);
                    Map<Long, Integer> destEntryId_priceLevel = costPriceRangeHelper.getDestEntryId_priceLevel();
                    log.info("CostPrice4Others-进行取价【" + schemeNum + " : " + schemeRow.getString("costprice")
                            + "】优先级判定分录数据" + destEntryId_priceLevel);
                    Set<Long> currentHasPriceEntryIds = currentSchemePriceInfoMap.keySet();
                    // Drops entries priced by an earlier row of this scheme. For example, if row
                    // one priced entries 11 and 12, row two sees only the rest.
                    if(!currentHasPriceEntryIds.isEmpty()){
                        destCostRecordDS = destCostRecordDS.where(new QFilter("entryid", "not in", currentHasPriceEntryIds).toString());
                    }

                    // 目标成本记录分录数据集合
                    Set<Long> materialIds = new HashSet<>(16);
                    Set<Long> costAccountIds = new HashSet<>(16);
                    Set<String> divideBasisStrSet = new HashSet<>(16);
                    Set<String> dimensionStrSet = new HashSet<>(16);
                    Set<Long> destEntryIds = new HashSet<>(16);
                    Set<Long> costRecordIds = new HashSet<>(16);
                    Map<Long, Long> destEntryId_costAccountId = new HashMap<>(16);
                    Map<Long, Long> destEntryId_calOrgId = new HashMap<>();

                    // Ids are gathered from a copy, which keeps destCostRecordDS readable for the
                    // copy taken later in the dimension branch.
                    destDSCopy = destCostRecordDS.copy();
                    // 拉平收集的 ids, 给源数据过滤
                    for (Row row : destDSCopy) {
                        costRecordIds.add(row.getLong("id"));
                        materialIds.add(row.getLong("material"));
                        costAccountIds.add(row.getLong("costaccount"));
                        divideBasisStrSet.add(row.getString("dividebasis"));
                        dimensionStrSet.add(row.getString("caldimension"));
                        destEntryIds.add(row.getLong("entryid"));
                        // One entry id can appear on several rows; putIfAbsent keeps the cost
                        // account and org of the first such row.
                        destEntryId_costAccountId.putIfAbsent(row.getLong("entryid"), row.getLong("costaccount"));
                        destEntryId_calOrgId.putIfAbsent(row.getLong("entryid"),row.getLong("calorg"));
                        costPriceRangeHelper.initDestEntryId_priceLevel(row.getLong("entryid"));
                    }

                    // Ends the row loop for this scheme. Any prices found by earlier rows are
                    // still stamped and merged below.
                    if (destEntryIds.isEmpty()) {
                        break;
                    }
                    // 获取对应的取价数据集合（源数据）
                    prepareSrcDataSet(schemeRow);
                    // 判断是否使用了取价插件
                    if (StringUtils.isNotEmpty(costPricePlugin)) {
                        // 使用了取价插件，源数据为目标数据
                        handleCostPricePlugin(destEntryIds, costRecordIds.toArray(new Long[0]),
                                currentSchemePriceInfoMap);
                        // A failure is logged only while the map is still empty. Once an earlier
                        // row of this scheme has priced any entry, a plugin that returns nothing
                        // leaves no log entry.
                        if (currentSchemePriceInfoMap.isEmpty()) {
                            // 取结果为空,取价失败，添加取价日志
                            CostPriceResultInfo info = getErrorCostPriceResultInfo(
                                    String.format(ResManager.loadKDString("取价插件：“%1$s” 未返回价格", "CostPrice4Others_2", "fi-cal-business"),costPricePlugin));
                            info.setPriceschemeId(priceScheme.getLong("id"));
                            info.setPricedimension(priceDimension);
                            info.setPriceobject(priceobject);
                            needLogEntryIds.addAll(destEntryIds);
                            calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(
                                    info, new ArrayList<>(needLogEntryIds), entryId_calCostLogvalueMap,schemeRow.getString("pricedisplay")));
                            needLogEntryIds.removeAll(destEntryIds);
                        }
                    } else {
                        // 根据取价来源维度和取价来源对象，处理各规则的取价数据集
                        srcDataSet = getSrcDataSet(schemeRow, costAccountIds, materialIds, bizBillIds, destEntryIds, maxBoodate,priceSchemeId);
                        // With no source data the loop moves on to the next row and writes no
                        // failure log for this row.
                        if (srcDataSet == null || srcDataSet.copy().isEmpty()) {
                            continue;
                        }
                        // 取价类型
                        String costPriceType = getCostPriceType(schemeRow);
                        // 执行取价规则，并将取价结果更新到目标成本记录信息中
                        if ("C".equals(costPriceType)) {
                            // 计算结果
                            srcDataSet = srcDataSet.select("srcentryid as entryid,costsubelement,billno,bookdate,baseunit," + currentSrcVarsStr);
                            handleCostPriceResults(srcDataSet, costPriceType, currentSchemePriceInfoMap, schemeNum);
                        } else {
                            // 取价维度
                            // 目标记录集复制以便重复使用
                            destDsCopy2 = destCostRecordDS.copy();
                            handlePriceDimension(priceDimension, destDsCopy2, srcDataSet, divideBasisStrSet, dimensionStrSet, costPriceType,
                                    currentSchemePriceInfoMap, schemeNum);

                            // As in the plugin branch, the failure is logged only when no row of
                            // this scheme has yet produced any price.
                            if (currentSchemePriceInfoMap.isEmpty()) {
                                CostPriceResultInfo info = getErrorCostPriceResultInfo(
                                        ResManager.loadKDString("取价来源数据根据取价维度未返回价格，请检查取价维度对应的维度值是否匹配", "CostPrice4Others_4", "fi-cal-business"));
                                info.setPriceschemeId(priceScheme.getLong("id"));
                                info.setPricedimension(priceDimension);
                                info.setPriceobject(priceobject);
                                needLogEntryIds.addAll(destEntryIds);
                                calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(
                                        info, new ArrayList<>(needLogEntryIds), entryId_calCostLogvalueMap,schemeRow.getString("pricedisplay")));
                                needLogEntryIds.removeAll(destEntryIds);
                            }
                        }

                    }
                    // 将这部分取到价格的分录移除
                    costPriceRangeHelper.setDestEntryId_priceLevel(currentSchemePriceInfoMap, priceScheme);
                }
                // Stamps the scheme id and dimension onto each result from this scheme; the price
                // object is not set here.
                for (CostPriceResultInfo schemeResultInfo : currentSchemePriceInfoMap.values()) {
                    schemeResultInfo.setPriceschemeId(priceSchemeId);
                    schemeResultInfo.setPricedimension(priceDimension);
                }
                // Keys merged here are excluded by getDestCostRecordDS for every later scheme.
                costPriceResultInfoMap.putAll(currentSchemePriceInfoMap);
            } catch (Exception ex) {
                // Any exception aborts the whole run. Failure logs go to all covered entries, the
                // logs gathered so far are saved at once, and the message is rethrown as
                // KDBizException, so results from earlier schemes are never returned.
                String errmsg = ex.getMessage();
                log.error("CostPrice4Others getPrice4MoveAddAverage", ex);
                CostPriceResultInfo info = getErrorCostPriceResultInfo(errmsg);
                info.setPriceschemeId(priceSchemeId);
                info.setPricedimension(priceDimension);
                info.setPriceobject(priceobject);
                calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(
                        info, costRecordEntryIds, entryId_calCostLogvalueMap,currentCostPriceTypeName));
                // 同步业务单据，取价异常时，先记录异常日志，再将异常报错。
                CostPriceLogHelper.saveCalCostLogDys(calCostLogDys,"C");
                throw new KDBizException(errmsg);
            } finally {
                // rangeFilter and where may have reassigned destCostRecordDS; only the dataset it
                // refers to last is closed here.
                if (null != destCostRecordDS) {
                    destCostRecordDS.close();
                }
                if (null != destDSCopy) {
                    destDSCopy.close();
                }
                if (null != destDsCopy2) {
                    destDsCopy2.close();
                }
                if (null != srcDataSet) {
                    srcDataSet.close();
                }
            }
            log.info("CostPrice4SyncBillHelper-通过取价配置:" + priceScheme.getString("number") + "进行取价结束!"+System.currentTimeMillis());
        }

        // Builds one success log per result, carrying the milliseconds elapsed since the method
        // started. A result whose entry has no log values gets no log.
        for(CostPriceResultInfo priceResultInfo : costPriceResultInfoMap.values()) {
            // 添加取价日志
            Map<String, Object> valueMap = entryId_calCostLogvalueMap.get(priceResultInfo.getEntryId());
            if(valueMap == null || valueMap.isEmpty()){
                continue;
            }
            calCostLogDys.addAll(CostPriceLogHelper.buildCostPriceLogByResult(
                    priceResultInfo, valueMap,(System.currentTimeMillis() - methodStartTime)));
        }
        // 保存取价日志
        CostPriceLogHelper.saveCalCostLogDys(calCostLogDys,"C");

        // Logs are saved once here, together with the failure logs collected from every scheme.
        log.info("CostPrice4SyncBillHelper-同步单据取价结束，取价结果为:"+costPriceResultInfoMap.toString()+System.currentTimeMillis());

        return new ArrayList<>(costPriceResultInfoMap.values());
    }

    /**
     * 回写成本记录的取价结果
     *
     */
    @Override
    public void updateCostRecordCost(Set<Long> bizBillIds, Map<Long, BigDecimal> entryBaseQtyMap, Map<Long, Integer> entryAmtPrecision, List<CostPriceResultInfo> resultInfos) {
        // Passes every argument unchanged to the parent's write-back.
        super.updateCostRecordCost(bizBillIds,entryBaseQtyMap,entryAmtPrecision,resultInfos);
    }

    /**
     * 获取目标集合
     */
    private DataSet getDestCostRecordDS(String billFilter) {
        // Bills are first matched by id within bizBillIds. When the scheme has a bill filter, it
        // is parsed from JSON, built into a QFilter against the bill type's metadata, and ANDed
        // in.
        QFilter bizBillFilter = new QFilter("id", "in", this.bizBillIds);
        if (StringUtils.isNotEmpty(billFilter)) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(billFilter, FilterCondition.class);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.bizBillType);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
            filterBuilder.buildFilter();
            bizBillFilter.and(filterBuilder.getQFilter());
        }
        Set<Long> matchBizBillEntryIds = new HashSet<>(16);
        // Selects the id of every entry collection on the bill type, joined by commas with the
        // trailing comma trimmed. For example, keys a and b give "a.id,b.id" in set order.
        Set<String> entryKeyS = SynBizBillHelper.getAllEntryKeys(this.bizBillType,true);
        Set<String> entryIdKeys = new HashSet<>(16);
        StringBuilder selSb = new StringBuilder(16);
        for (String entryKey : entryKeyS) {
            String entryIdKey = entryKey + ".id";
            entryIdKeys.add(entryIdKey);
            selSb.append(entryIdKey).append(",");
        }
        if (selSb.length() > 0) {
            selSb.deleteCharAt(selSb.length()-1);
        }
        try(DataSet bizBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.bizBillType, selSb.toString(), bizBillFilter.toArray(), null)) {
            // Each row carries one id per entry key, so entry ids from all entry collections of
            // the matching bills end up in one set.
            for (Row row : bizBillDS) {
                for (String entryIdKey : entryIdKeys) {
                    matchBizBillEntryIds.add(row.getLong(entryIdKey));
                }
            }
        }

        // A null return tells getCostPrice that no entry passed the bill filter, which it logs as
        // a filter failure.
        if (matchBizBillEntryIds.isEmpty()) {
            return null;
        }
        // A cost record entry must point at a matched bill entry and a requested bill, belong to a
        // requested costing org, and not yet be priced by an earlier scheme.
        QFilter destDsFilter = new QFilter("entry.bizbillentryid", "in", matchBizBillEntryIds);
        destDsFilter.and("bizbillid","in",this.bizBillIds);

        // 已经取到了价格的成本记录分录id
        Set<Long> hasPriceCostRecordEntryIds = costPriceResultInfoMap.keySet();
        if (!hasPriceCostRecordEntryIds.isEmpty()){
            destDsFilter.and("entry.id", "not in", hasPriceCostRecordEntryIds);
        }
        destDsFilter.and("calorg.id","in",this.calOrgIds);
        // Entries with the moving-average or FIN_FOUT account type are left out of this pricing.
        destDsFilter.and("entry.accounttype","not in",new String[]{AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(),AccountTypeEnum.FIN_FOUT.getValue()});
        // Outbound records always pass; any other record passes only when ispresent is 0. This
        // keeps inbound gift lines out, matching the filter failure message.
        destDsFilter.and(new QFilter("calbilltype","=","OUT").or("entry.ispresent","=","0"));
        DataSet destDs  = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                selectFields("dest"), destDsFilter.toArray(), null);
        return destDs;

    }

    /**
     * 取异常的取价结果
     */
    private CostPriceResultInfo getErrorCostPriceResultInfo(String errmsg){
        // Marks the result as failed and wraps the reason in the localized "no price obtained,
        // reason: %1$s" template. Callers then set the scheme id, dimension and price object.
        CostPriceResultInfo info = new CostPriceResultInfo();
        info.setSuccess(false);
        String  errorMsg = String.format(ResManager.loadKDString("未取到价格。原因为：%1$s。",
                "CostPriceHelper_1", "fi-cal-business"), errmsg);
        info.setErrMsg(errorMsg);
        return info;
    }

}
