package kd.fi.cal.business.calculate.out;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.calculate.domain.SubEleReCalHandle;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.business.process.inner.PriceFluctHolder;
import kd.fi.cal.business.process.inner.QueryCalBillDimValueHelper;
import kd.fi.cal.business.process.inner.QueryInvOrgHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

public class MoveAddAverageCalculate4Sync {

    private static final Log logger = LogFactory.getLog(MoveAddAverageCalculate4Sync.class);
    /**
     * Column list and placeholders must stay in step: 23 columns and 23 placeholders, bound by
     * position, so any parameter array built for this statement has to follow this exact column
     * order.
     */
    private static final String insertSql = "insert into t_cal_caloutrpt(FID,FCOSTACCOUNTID,FDIVIDEBASISID,FCALDIMENSIONID,FDIVIDEBASISVALUE,FCALDIMENSIONVALUE,FMATERIALID,FACCOUNTTYPE,FPERIODID,FCALTIME,FCALSTATUS,FNEXTSEQ,FCALORGID,FCALRANGEID,foperationuserid,fassistid,fconfiguredcodeid,fprojectid,ftracknumberid,fstoragetype,fdatafileid,fcalnumber,fcostdomainkey) values (?,?,?,?,?,?,?,?,?,?,?," +
                    "        ?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * 15 columns and 15 placeholders, bound by position; FID links each entry row to its
     * t_cal_caloutrpt header row.
     */
    private static final String insertEntrySql = "insert into t_cal_caloutrptentry(FID,FENTRYID,FSEQ,FBIZBILLID,FBIZBILLENTRYID,FBILLTYPENUM,FBILLTYPE,FBILLNUMBER,FINSTR,FOUTSTR,FBALANCESTR," +
                    "FPARENTENTRYID,FBIZDATE,FAUDITDATE,FDESCRIBE) values (?,?,?,?,?,?,?,?,?,?,?," +
                    "        ?,?,?,?)";
    /**
     * The record id is the last parameter; the first seven follow the SET order.
     */
    private static final String updateSql = "update t_cal_caloutrpt set FNEXTSEQ = ?,fcaltime = ?,fassistid=?,fconfiguredcodeid=?,fprojectid=?,ftracknumberid=?,foperationuserid = ? where fid = ?";
    private static final String updateEntryStorSql = "update t_cal_caloutrpt set fstoragetype=?,fdatafileid=? where fid=?";
    private static final String DATAFILE_TASKKEY_PREFIX = "caloutrpt";
    private String entityName;
    private Long[] billIds;
    private String divideStr;
    private String caldimensionStr;
    private String totalKey;
    private String opType;
    private Map<String, BigDecimal> billGroupMap = new HashMap<>();
    private Map<String, String> srcBillNoMap = new HashMap<>();
    private Map<Long, CostPriceResultInfo> billCostPriceMap = new HashMap<>();
    private Map<Long, CostPriceResultInfo> billCostPriceMap4ZeroPrice = new HashMap<>();
    private Map<Long, CostPriceResultInfo> billCostPriceMap4NegativePrice = new HashMap<>();
    private Map<Long, CostPriceResultInfo> billCostPriceMap4NegativeQty = new HashMap<>(16);
    private Map<Long, CostPriceResultInfo> billCostPriceMap4StockNegativePrice = new HashMap<>(16);
    private Set<Long> preNeedNegQtyPriceEntryIds = new HashSet<>(16);
    private Set<Long> hasGetZeroPriceEntryIds = new HashSet<>(16);
    private Set<Long> hasGetNegPriceEntryIds = new HashSet<>(16);
    private Set<Long> costRecordEntrySet = new HashSet<>();
    private Set<Long> byElementCostRecordEntrySet = new HashSet<>();
    private Set<Long> noneElementCostRecordEntrySet = new HashSet<>();
    private Map<Long, DynamicObject> costAdjustMap = new HashMap<>();
    private Map<Long, DynamicObject> costAdjustEntryMap = new HashMap<>();
    private Map<Long, DynamicObject> loadBillMap = new HashMap<>(16);
    private Map<Long, DynamicObject> loadEntryMap = new HashMap<>();
    /**
     * Default entry collection name; init switches it to "entryentity" for cost adjustment, cost
     * adjustment sub-entity and initial bills.
     */
    private String entryName = "entry";
    private Map<Long, DynamicObject> calOrgCostAdjustOutBillTypeMap = new HashMap<>(16);
    private Map<Long, Long> periodMap = new HashMap<>(8);
    private Map<Long, Date> begindateMap = new HashMap<>(8);
    private Map<Long, Boolean> calByElementMap = new HashMap<>();
    private Map<Long, Boolean> calOrgPurZeroCostMap = new HashMap<>();
    private Map<Long, String> createDiffbillTypeMap = new HashMap<>();
    private Set<Long> zeroInOutBizTypeIds = new HashSet<>(16);
    private Map<String, DynamicObject> rptMap = new HashMap<>();
    private Map<String, BigDecimal[]> recordMap = new HashMap<>();
    private Set<DynamicObject> insertRecentCost = new HashSet<>();
    private List<Object[]> updateRecentCostList = new ArrayList<>();
    private List<Object[]> updateCostPricesParams = new ArrayList<>(16);
    private Map<Long, BigDecimal[]> materialCostMap = new HashMap<>();
    private Map<Long, BigDecimal[]> feeMap = new HashMap<>();
    private Map<Long, BigDecimal[]> processCostMap = new HashMap<>();
    private Map<Long, BigDecimal[]> manufactureCostMap = new HashMap<>();
    private Map<Long, BigDecimal[]> resourceMap = new HashMap<>();
    private Map<Long, BigDecimal> failEidPriceMap = new HashMap<>(16);
    private String realTimePriceName = ResManager.loadKDString("即时成本", "FIFOCalculate_9", "fi-cal-business");
    private String zeroCostPriceName = ResManager.loadKDString("零成本", "FIFOCalculate_10", "fi-cal-business");
    private String presentPriceName = ResManager.loadKDString("赠品", "MoveAddAverageCalculate4Sync_0", "fi-cal-business");
    private static String GROUP_PRICE = "group_price";
    private static String INVENTORY_TRANSACTION_ZEROCOST = "inventory_transaction_zerocost";
    private static String STRATEGY_SYNC_PRICE = "strategy_sync_price";
    private static String BILL_PRICE = "bill_price";
    private static String RECENT_PRICE = "recent_price";
    private static String STRAGE_ZERO_PRICE = "strage_zero_price";
    private static String PROFITCENTER_FAIL_PRICE = "profitcenter_fail_price";



    /**
     * Entry ids stay null here, so the whole of each bill is processed; the audit type is kept.
     */
    public MoveAddAverageCalculate4Sync(Long[] billIds, String entityName, String opType, String auditType) {
        init(billIds, null, entityName, opType, auditType);
    }

    /**
     * Limits work to the given entries; the audit type stays null.
     */
    public MoveAddAverageCalculate4Sync(Long[] billIds, Long[] billEntryIds, String entityName, String opType) {
        init(billIds, billEntryIds, entityName, opType, null);
    }

    /**
     * 额外读取成本账簿是否启用标准成本
     */
    public MoveAddAverageCalculate4Sync(Long[] billIds, String entityName, String opType,long costAccId) {
        // Runs init first, then reads whether the cost account uses standard cost; the other
        // constructors leave enableStd false.
        init(billIds, null, entityName, opType, null);
        DynamicObject costAcc = QueryServiceHelper.queryOne("cal_bd_costaccount", "enablestandardcost", new QFilter[] { new QFilter("id", "=", costAccId) });
        this.enableStd = costAcc.getBoolean("enablestandardcost");
    }

    private void init(Long[] billIds, Long[] billEntryIds, String entityName, String opType, String auditType) {
        this.entityName = entityName;
        if ("cal_costadjustbill".equals(entityName)
                || "cal_costadjust_subentity".equals(entityName)
                || "cal_initbill".equals(entityName)) {
            this.entryName = "entryentity";
        }

        this.billIds = billIds;
        this.billEntryIds = billEntryIds;

        // The single cal_setting record gives the divide-basis and dimension column lists;
        // totalKey joins them and is later used both as a select list and as group-by keys.
        DynamicObject calSetInfo = QueryServiceHelper.queryOne("cal_setting", "dividebasiscols,caldimensioncols", new QFilter("id", "=", Long.valueOf(683799445774680063L)).toArray());
        this.divideStr = calSetInfo.getString("dividebasiscols");
        this.caldimensionStr = calSetInfo.getString("caldimensioncols");
        this.totalKey = CommonUtils.trimComma(this.divideStr) + "," + CommonUtils.trimComma(this.caldimensionStr);
        this.opType = opType;
        this.auditType = auditType;

        // Zero in/out business types are only needed, and only loaded, for cost records.
        if ("cal_costrecord".equals(entityName)) {
            DynamicObject settingObj = CommonSettingHelper.getSettingObj();
            DynamicObjectCollection bizTypes = settingObj.getDynamicObjectCollection("zeroinoutbiztype");
            for (DynamicObject bizType : bizTypes) {
                zeroInOutBizTypeIds.add(bizType.getDynamicObject("fbasedataid").getLong("id"));
            }
        }


        QFilter idF = new QFilter("id", "in", billIds);
        DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, "costaccount.id,calorg.id", idF.toArray(), null);
        // Per-org and per-account settings are cached so each org or account is queried once,
        // however many bills share it.
        for (Row info : billDs) {
            Long costAccountId = info.getLong("costaccount.id");
            Long calOrgId = info.getLong("calorg.id");

            Boolean isPurZeroCost = calOrgPurZeroCostMap.get(calOrgId);
            if (isPurZeroCost == null) {
                isPurZeroCost = (Boolean) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgId, 0L, "ispurfetchzerocost");
                calOrgPurZeroCostMap.put(calOrgId, isPurZeroCost);
            }

            //获取生成差异单据类型参数
            String diffbillType = createDiffbillTypeMap.get(calOrgId);
            if (diffbillType == null) {
                diffbillType = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgId, 0L, "creatediffbilltype");
                createDiffbillTypeMap.put(calOrgId, diffbillType);
            }

            // Unlike the other lookups this one is not cached and runs once per bill row.
            DynamicObject billType = ParamsHelper.getTailCostAdjustOutBillType(calOrgId, "costsumbilltype");
            calOrgCostAdjustOutBillTypeMap.put(calOrgId, billType);
            Boolean calByElement = calByElementMap.get(costAccountId);
            if (calByElement == null) {
                calByElement = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount", "calpolicy.calbycostelement").getDynamicObject("calpolicy").getBoolean("calbycostelement");
                calByElementMap.put(costAccountId, calByElement);
            }

            // The period is resolved once per cost account; continue skips the rest of the loop
            // body.
            if (periodMap.get(costAccountId) != null) {
                continue;
            } else {
                //期初余额和期初单据取启用期间
                if ("cal_balance".equals(entityName) || "cal_initbill".equals(entityName)) {
                    DynamicObject period = PeriodHelper.getStartPeriod(costAccountId);
                    if (period == null) {
                        DynamicObject costaccDyn = QueryServiceHelper.queryOne("cal_bd_costaccount", "number,name", new QFilter[]{new QFilter("id", "=", costAccountId)});
                        String msg = ResManager.loadKDString("成本账簿“%1$s（%2$s）”未设置启用期间。", "MoveAddAverageCalculate_11", "fi-cal-business");
                        msg = String.format(msg, costaccDyn.getString("number"), costaccDyn.getString("name"));
                        throw new KDBizException(msg);
                    }
                    periodMap.put(costAccountId, period.getLong("id"));
                    begindateMap.put(costAccountId, period.getDate("begindate"));
                    continue;
                }

                // Other bills use the current period; none means initialization is not finished,
                // and construction fails.
                DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
                if (curPeriod == null) {
                    DynamicObject costaccDyn = QueryServiceHelper.queryOne("cal_bd_costaccount", "number,name", new QFilter[]{new QFilter("id", "=", costAccountId)});
                    String msg = ResManager.loadKDString("成本账簿“%1$s（%2$s）”未结束初始化。", "MoveAddAverageCalculate_12", "fi-cal-business");
                    msg = String.format(msg, costaccDyn.getString("number"), costaccDyn.getString("name"));
                    throw new KDBizException(msg);
                }
                periodMap.put(costAccountId, curPeriod.getLong("id"));
            }
        }

        // calByElementMap holds every cost account met above, so its keys cover all accounts of
        // these bills.
        this.cacheCostAcctIdNameMap(this.calByElementMap.keySet());
        this.pricFluctHolder = new PriceFluctHolder(entityName, billIds);

        //查询是否存在启用的出库核算价格方案
        QFilter qFilter = new QFilter("priceobject","=","M");
        qFilter.and("entityobject","=","cal_out_calculate");
        this.isEnableNegQtyPrice = new CostPrice4Others().isHasEnablePriceScheme(qFilter);
        //初始化调整单分录ID和成本记录ID的对应map
        this.cacheAdjEIdCostRecIdMap();
        //初始化数量小于0的成本记录ID缓存
        this.cacheQtyLessZeroCostRecIds();

        //补全成本子项目
        DiffSubelementsHelper.completeAllSubEle(entityName, billIds, billEntryIds);
        //补全调整单或期初单据的子项目
        SubEleReCalHandle.completeAllSubELe4AdjOrInitBill(billIds, entityName, billEntryIds);
    }

    /**
     * Cost record post operations also cache bill groups and prices. Each consumer gets its own
     * copy, because iterating a DataSet consumes it.
     */
    public DataSet beforeCalculate() {
        DataSet dataSet = getBillDataSet(billIds, entityName);
        boolean isCostRecPostOp = isCostRecPostOp();
        if(isCostRecPostOp){
            cacheBillGroup(dataSet.copy());
            cacheCostPrice(dataSet.copy());
        }
        return dataSet;
    }

    public Collection<Object[]> doCalculate(DataSet dataSet) {
        // Null here, and also after a successful run; a non-null result only comes from the error
        // or pre-calculation branch.
        if (dataSet == null || dataSet.isEmpty()) {
            return null;
        }

        DataSet finalDataSet = null;
        // Balance and initial rows are all type "1"; other rows are type "1" only when queuetype
        // is "0".
        if ("cal_balance".equals(entityName) || "cal_initbill".equals(entityName)) {
            finalDataSet = dataSet.copy().addField("1", "type");
        } else {
            DataSet copyDataSet = dataSet.copy();
            finalDataSet = copyDataSet.select(getAliasSelects()
                    + ",case when queuetype = '0' then '1' else '0' end as type");
        }

        DataSet copyFinalDataSet = finalDataSet.copy();
        Set<Long> calRangeSet = new HashSet<>(16);//存储所有合法的计算范围
        Set<Long> entryIdSet = new HashSet<>(16);//存储所有分录

        Set<Long> materialIdSet = new HashSet<>(16);//存储所有材料

        for (Row row : dataSet.copy()) {
            long calRangeId = row.getLong("calRange");
            // A zero calRange means the row has no calculation range.
            if (calRangeId != 0) {
                calRangeSet.add(calRangeId);
            }
            entryIdSet.add(row.getLong("eid"));

            //存储所有材料
            materialIdSet.add(row.getLong("material"));
        }

        //过滤不合法的计算范围（不含分录）
        DynamicObject[] calRanges = BusinessDataServiceHelper.load("cal_bd_calrange", "id,entry.id",
                new QFilter("id", "in", calRangeSet).toArray());
        calRangeSet.clear();

        // Ranges without entries are dropped, so their rows fall into the divide-basis branch
        // below.
        for (DynamicObject calRange : calRanges) {
            if (!calRange.getDynamicObjectCollection("entry").isEmpty()) {
                calRangeSet.add(calRange.getLong("id"));
            }
        }

        Set<DLock> lockSet = new HashSet<>();

        try {
            QFilter costAccountFilter = new QFilter("costaccount", "in", calByElementMap.keySet());
            QFilter recentCostFilter = new QFilter("material", "in", materialIdSet);//材料 + 批号
            // Storage orgs filter recent costs only when no calculation range applies; 0 is added
            // so records without a storage org still match.
            if (calRangeSet.isEmpty()) {
                QueryInvOrgHelper queryInvOrgHelper = new QueryInvOrgHelper();
                List<Long> invOrgIds = queryInvOrgHelper.queryInvOrgByEntity(entityName, Arrays.asList(billIds));
                if (!invOrgIds.isEmpty()) {
                    //增加仓储组织为0的条件
                    invOrgIds.add(0L);
                    recentCostFilter.and(new QFilter("storageorgunit", "in", invOrgIds));
                }
            }

            //按批号过滤，包含空批号
            Set<Object> lots = new QueryCalBillDimValueHelper().queryFieldValues(this.entityName, Arrays.asList(billIds), "lot");
            // Empty and blank lots are added so recent costs kept without a lot still match.
            lots.addAll(Arrays.asList("", " "));
            recentCostFilter.and("lot", "in", lots);

            DataSet recentCostDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_recentcost",
                    "id,material,costaccount,recentqty,recentcost,price,priceupdatetime,calrptid,calrange,to_char(costelement) as costelement,to_char(costsubelement) as costsubelement,"
                            + totalKey,
                    new QFilter[]{costAccountFilter, recentCostFilter}, null);

            // Adds one total row per material, account, quantity, report, range and dimension
            // values, with id -1 and element '-1'. E.g. element rows with recentcost 30 and 70
            // give one total row of 100. recentqty is a group key, so rows with different
            // quantities are never merged.
            DataSet groupRCDataSet = recentCostDataSet.copy()
                    .groupBy(ArrayUtils.concatAll(
                            new String[]{"material", "costaccount", "recentqty", "calrptid", "calrange"},
                            totalKey.split(",")))
                    .sum("recentcost").sum("price").max("priceupdatetime").finish().
                            select("-1L as id,material,costaccount,recentqty,recentcost,price,priceupdatetime,calrptid,calrange,'-1' as costelement,'-1' as costsubelement," + totalKey);

            // The result holds both the per-element rows and the '-1' total rows.
            DataSet rcDataSet = recentCostDataSet.union(groupRCDataSet);

            Map<String, Object[]> errorMsgMap = new HashMap<>(16);

            int entryCounts = 0;

            // Rows in valid ranges go through the range handler, the rest through the divide
            // handler. The first handler gets copies so that finalDataSet and rcDataSet are still
            // unread for the second one.
            if (!calRangeSet.isEmpty()) {
                DataSet calRangeDataSet = copyFinalDataSet.copy().filter(new QFilter("calrange", "in", calRangeSet).toString());
                if (!calRangeDataSet.isEmpty()) {
                    entryCounts += handleCalRangeDataSet(finalDataSet.copy(), calRangeDataSet, rcDataSet.copy(), errorMsgMap);

                }

                DataSet divideDataSet = copyFinalDataSet.copy().filter(new QFilter("calrange", "not in", calRangeSet).toString());
                if (!divideDataSet.isEmpty()) {
                    entryCounts += handleDivideDataSet(finalDataSet, divideDataSet, rcDataSet, errorMsgMap);
                }
            } else {
                entryCounts += handleDivideDataSet(finalDataSet, copyFinalDataSet, rcDataSet, errorMsgMap);
            }

            //检验不合法单据
            if (!errorMsgMap.isEmpty() || preCal) {
                DiffSubelementsHelper.deleteZeroSubEle(entityName, billIds, billEntryIds);
                return errorMsgMap.values();
            }

            //行情价格变动事件通知
            pricFluctHolder.sendFluctEvent();

            //写成本记录汇总分录
            if ("cal_costrecord".equals(entityName)) {
                // The sharding hint limits the cost record table to these bill ids while the
                // entries and the calculated flags are written.
                try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                        new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, billIds)})) {
                    ctx.set();
                    this.writeCostRecordEntry();
                    this.writeIsCal(entryIdSet);
                }
            }

            // 更新成本调整单
            this.writeCostAdjust();

            String writeModel = CalDbParamServiceHelper.getString(CalDbParamConstant.MOVEADDAVCAL_CALPRT_WRITEMODEL, null);
            // Only "B" selects the SQL writer; null or any other value uses writeRpt.
            if ("B".equals(writeModel)) {
                //使用SQL api写入核算结果
                this.writeRptBySql(entryCounts);
            } else {
                // 写出库核算结果
                this.writeRpt();
            }
            //更新近期成本
            this.writeRecentCost();

        } finally {
            // Locks are released whether the writes succeed or throw.
            for (DLock lock : lockSet) {
                lock.unlock();
            }
        }

        // 删除零成本子项数据
        DiffSubelementsHelper.deleteZeroSubEle(entityName, billIds, billEntryIds);

        return null;
    }


    private boolean enableStd = false;
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * 成本账簿ID:名称 缓存，减少查询
     */
    private Map<Long, String> costAcctIdNameMap = new HashMap<>(16);

    /**
     * 单据分录ID
     */
    private Long[] billEntryIds;

    private Map<Long, Integer> rptIdNextSeqDbMap = new HashMap<>(16);
    private Map<Long, Long> rptIdPeriodDbMap = new HashMap<>(16);

    /**
     * 成本项目/子项ID:名称
     */
    private Map<Long, String> elementNameMap = new HashMap<>(16);


    private String auditType;

    /**
     * 用来标志是否是预核算
     */
    private boolean preCal = false;

    /**
     * 分录ID与库存组织ID映射
     */
    private Map<Long, Long> entryInvOrgIdMap = new HashMap<>(16);

    /**
     * Like the other field initializers this is evaluated on every construction, before the
     * constructor body and init run.
     */
    private final Map<String, String> keyOrgValueMap = CalDbParamServiceHelper.getKeyOrgValueMap(CalDbParamConstant.NOT_NEG_QTY);
    private String bizBillEntity = null;
    private PriceFluctHolder pricFluctHolder;

    private Map<Long, String> prevCostParamMap = new HashMap<>(16);

    /**
     * 是否存在启用的出库核算价格方案
     */
    private boolean isEnableNegQtyPrice = false;

    /**
     * 调整单分录ID和成本记录ID映射
     */
    private Map<Long, Long> adjEIdCostRecIdMap = new HashMap<>(16);

    /**
     * 数量小于0的成本记录ID
     */
    private Set<Long> qtyLessZeroCostRecIds = new HashSet<>(16);

    /**
     * ominbiztype 业务实体编码
     */
    private Set<String> ominBizEntityNumSet = CommonSettingHelper.getBizEntityNumbers("ominbiztype");

    /**
     * 物料成本项目
     */
    private Long matEleId = CostElementHelper.getDefMatEleId4MatWf();

    /**
     * 工序成本项目
     */
    private Long processEleId = CostElementHelper.getDefProcessEleId4MatWf();


}
