/*
 * Computes moving weighted average costs synchronously for a batch of cost records, cost
 * adjustment bills, initial bills or balance initializations; the entity name decides which. The
 * constructor caches per-organization and per-account parameters and the period of each account.
 * beforeCalculate queries the bill rows and, for cost record posting, caches group relation costs
 * and strategy sync prices. doCalculate joins the rows with recent cost balances, then walks each
 * entry to choose prices, roll balances forward, build calculation report rows and queue tail
 * adjustment bills. It then writes cost record amounts, saves and audits adjustment bills, writes
 * reports and updates recent cost rows. State builds up in instance maps across these calls, which
 * run in that order.
 */
package kd.fi.cal.business.calculate.out;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.business.calculate.domain.SubEleReCalHandle;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.business.process.inner.PriceFluctHolder;
import kd.fi.cal.business.process.inner.QueryCalBillDimValueHelper;
import kd.fi.cal.business.process.inner.QueryInvOrgHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoQuery;
import kd.fi.cal.common.file.parquet.helper.FileHelper;
import kd.fi.cal.common.file.parquet.helper.FileInfoHelper;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostDomainKeyHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.helper.profitcenter.CostRecCalParamHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Holds all state of one calculation run. The inner classes carry data between the steps:
 * RecentCostInfo holds balance snapshots and BillInfo holds the values of one bill row.
 */
public class MoveAddAverageCalculate4Sync {

    private static final Log logger = LogFactory.getLog(MoveAddAverageCalculate4Sync.class);
    private static final String insertSql = "insert into t_cal_caloutrpt(FID,FCOSTACCOUNTID,FDIVIDEBASISID,FCALDIMENSIONID,FDIVIDEBASISVALUE,FCALDIMENSIONVALUE,FMATERIALID,FACCOUNTTYPE,FPERIODID,FCALTIME,FCALSTATUS,FNEXTSEQ,FCALORGID,FCALRANGEID,foperationuserid,fassistid,fconfiguredcodeid,fprojectid,ftracknumberid,fstoragetype,fdatafileid,fcalnumber,fcostdomainkey) values (?,?,?,?,?,?,?,?,?,?,?," +
                    "        ?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String insertEntrySql = "insert into t_cal_caloutrptentry(FID,FENTRYID,FSEQ,FBIZBILLID,FBIZBILLENTRYID,FBILLTYPENUM,FBILLTYPE,FBILLNUMBER,FINSTR,FOUTSTR,FBALANCESTR," +
                    "FPARENTENTRYID,FBIZDATE,FAUDITDATE,FDESCRIBE) values (?,?,?,?,?,?,?,?,?,?,?," +
                    "        ?,?,?,?)";
    private static final String updateSql = "update t_cal_caloutrpt set FNEXTSEQ = ?,fcaltime = ?,fassistid=?,fconfiguredcodeid=?,fprojectid=?,ftracknumberid=?,foperationuserid = ? where fid = ?";
    private static final String updateEntryStorSql = "update t_cal_caloutrpt set fstoragetype=?,fdatafileid=? where fid=?";
    private static final String DATAFILE_TASKKEY_PREFIX = "caloutrpt";
    /**
     * Entity being calculated. It picks the query in getBillDataSet, the entry collection name,
     * the currency field of new adjustment bills, and whether the steps meant only for cost
     * records run.
     */
    private String entityName;
    private Long[] billIds;
    /**
     * Divide basis column list read from cal_setting. Together with caldimensionStr it forms
     * totalKey, the extra fields selected from every bill row and every recent cost row.
     */
    private String divideStr;
    private String caldimensionStr;
	/**
	 * 汇总KEY，逗号分隔的字段
	 */
    private String totalKey;
    /**
     * "1" is a forward (posting) run. Any other value reverses the bill: quantities and costs are
     * negated before they are rolled into balances. "0" also skips the calculated flag and the
     * bill checks, and labels report rows with the reversal text.
     */
    private String opType;
    //分组成本，key：成本账簿|核算分录|成本要素或成本项
    private Map<String, BigDecimal> billGroupMap = new HashMap<>();
    /**
     * Uses the same keys as billGroupMap and holds the source bill number that fetchGroupPrice
     * shows in a row's price type name.
     */
    private Map<String, String> srcBillNoMap = new HashMap<>();
	/**
	 * Keyed by entry id. Each map holds only successful detail-level price results for one price
	 * object code.
	 */
    //同步取价
    //核算策略同步成本
    private Map<Long, CostPriceResultInfo> billCostPriceMap = new HashMap<>();
    //计算选项“无成本暂估时取零成本”，取值
	/**
	 * 零价单据的成本单价
	 */
    private Map<Long, CostPriceResultInfo> billCostPriceMap4ZeroPrice = new HashMap<>();
	// 负单价存一份，负数量存一份
    //允许负库存，负价格获取
	/**
	 * billCostPriceMap4NegativePrice 负价单据的成本单价
	 */
    private Map<Long, CostPriceResultInfo> billCostPriceMap4NegativePrice = new HashMap<>();
	/**
	 * billCostPriceMap4NegativeQty 负数量单据的成本单价
	 */
    private Map<Long, CostPriceResultInfo> billCostPriceMap4NegativeQty = new HashMap<>(16);
    //负结存时重新获取的成本价
    private Map<Long, CostPriceResultInfo> billCostPriceMap4StockNegativePrice = new HashMap<>(16);
    // 前置需要计算负数量单价的分录
    private Set<Long> preNeedNegQtyPriceEntryIds = new HashSet<>(16);
    /**
     * Entry ids already sent to the zero price query in this run. cacheZeroPrice does not ask for
     * them again, even when the earlier query found no price.
     */
    private Set<Long> hasGetZeroPriceEntryIds = new HashSet<>(16);
    /**
     * Entry ids already sent to the negative price query in this run. cacheNegativePrice leaves
     * them out the same way.
     */
    private Set<Long> hasGetNegPriceEntryIds = new HashSet<>(16);
    // 需要写入成本记录表的分录
    private Set<Long> costRecordEntrySet = new HashSet<>();
    // 需要写入成本记录表的分录（按成本要素）
    private Set<Long> byElementCostRecordEntrySet = new HashSet<>();
    // 需要写入成本记录表的分录（不按成本要素）
    private Set<Long> noneElementCostRecordEntrySet = new HashSet<>();
    /**
     * Keyed by bill entry id, like costAdjustEntryMap. Both must hold the entry for adjustment
     * rows to be added.
     */
    //存放 出库需要生成的调整单
    private Map<Long, DynamicObject> costAdjustMap = new HashMap<>();
    //存放 出库需要生成的调整单的分录
    private Map<Long, DynamicObject> costAdjustEntryMap = new HashMap<>();
    //获取需要生成调整单的单据。
    private Map<Long, DynamicObject> loadBillMap = new HashMap<>(16);
    //获取需要生成调整单的单据分录。
    private Map<Long, DynamicObject> loadEntryMap = new HashMap<>();
    /**
     * Name of the entry collection read when bills are loaded to build adjustment bills. init
     * switches it to entryentity for adjustment and initial bills.
     */
    private String entryName = "entry";
    //获取成本核算组织对应的调整单出库类型
    private Map<Long, DynamicObject> calOrgCostAdjustOutBillTypeMap = new HashMap<>(16);
	/**
	 * Cost account id to the period id used for new reports.
	 */
    //会计期间
    private Map<Long, Long> periodMap = new HashMap<>(8);
    //会计期间对应的期初日期
    private Map<Long, Date> begindateMap = new HashMap<>(8);
    /**
     * Keyed by cost account id. True means cost is taken by cost element.
     */
    //成本账簿是否按成本要素核算
    private Map<Long, Boolean> calByElementMap = new HashMap<>();
    //外购启用无成本暂估时取零成本
    private Map<Long, Boolean> calOrgPurZeroCostMap = new HashMap<>();
    //计算参数：差异生成方式
    private Map<Long, String> createDiffbillTypeMap = new HashMap<>();
    /**
     * Business types whose zero-cost cost record rows pass checkBillInfo without an error. The set
     * is filled only when the entity is cal_costrecord.
     */
    private Set<Long> zeroInOutBizTypeIds = new HashSet<>(16);
	/**
	 * Reports built in this run, keyed by the group key of their rows.
	 */
    // 结果缓存
    private Map<String, DynamicObject> rptMap = new HashMap<>();
    // <billentryid|costsubelementid, [cost, price]> 成本记录数据容器
    private Map<String, BigDecimal[]> recordMap = new HashMap<>();
    /**
     * New recent cost objects built by writeRecentCost(Map...). The no-argument writeRecentCost
     * saves them at the end of doCalculate.
     */
    private Set<DynamicObject> insertRecentCost = new HashSet<>();
    /**
     * Parameter rows for the recent cost update, in the order the SQL expects: cost, quantity,
     * report id, price, price update time, row id.
     */
    private List<Object[]> updateRecentCostList = new ArrayList<>();
    /**
     * Rows of cost price source text, designated flag and entry id. writeCostRecordEntry converts
     * them with the helper and updates the cost record entries.
     */
    private List<Object[]> updateCostPricesParams = new ArrayList<>(16);
    /**
     * Per entry id, the signed group cost and the unit cost of the material column, filled by
     * fetchGroupPrice for accounts not calculated by cost element. The next four maps do the same
     * for fee, process cost, manufacture cost and resource.
     */
    private Map<Long, BigDecimal[]> materialCostMap = new HashMap<>();
    private Map<Long, BigDecimal[]> feeMap = new HashMap<>();
    private Map<Long, BigDecimal[]> processCostMap = new HashMap<>();
    private Map<Long, BigDecimal[]> manufactureCostMap = new HashMap<>();
    private Map<Long, BigDecimal[]> resourceMap = new HashMap<>();
    // 入库分录id与其单价合计
    private Map<Long, BigDecimal> failEidPriceMap = new HashMap<>(16);
    /**
     * Price type labels that are appended to the bill type names of report rows.
     */
    private String realTimePriceName = ResManager.loadKDString("即时成本", "FIFOCalculate_9", "fi-cal-business");
    private String zeroCostPriceName = ResManager.loadKDString("零成本", "FIFOCalculate_10", "fi-cal-business");
    private String presentPriceName = ResManager.loadKDString("赠品", "MoveAddAverageCalculate4Sync_0", "fi-cal-business");
    /**
     * Price type tags stored in BillInfo.priceTypes. The fetch chains test them to see which
     * source has already priced a detail row.
     */
    private static String GROUP_PRICE = "group_price";
    private static String INVENTORY_TRANSACTION_ZEROCOST = "inventory_transaction_zerocost";
    private static String STRATEGY_SYNC_PRICE = "strategy_sync_price";
    private static String BILL_PRICE = "bill_price";
    private static String RECENT_PRICE = "recent_price";
    private static String STRAGE_ZERO_PRICE = "strage_zero_price";
    private static String PROFITCENTER_FAIL_PRICE = "profitcenter_fail_price";



    /**
     * Constructor used when auditing. auditType later tells CostPriceSourceTypeHelper whether cost
     * price sources may be overwritten.
     */
    public MoveAddAverageCalculate4Sync(Long[] billIds, String entityName, String opType, String auditType) {
        init(billIds, null, entityName, opType, auditType);
    }

    /**
     * Constructor that limits the cost record query to the given entry ids, in addition to the
     * bill ids.
     */
    public MoveAddAverageCalculate4Sync(Long[] billIds, Long[] billEntryIds, String entityName, String opType) {
        init(billIds, billEntryIds, entityName, opType, null);
    }

    /**
     * 额外读取成本账簿是否启用标准成本
     */
    public MoveAddAverageCalculate4Sync(Long[] billIds, String entityName, String opType,long costAccId) {
        // Same setup as the other constructors. It then reads whether the given cost account
        // enables standard cost; when it does, initial bill costs include the cost difference.
        init(billIds, null, entityName, opType, null);
        DynamicObject costAcc = QueryServiceHelper.queryOne("cal_bd_costaccount", "enablestandardcost", new QFilter[] { new QFilter("id", "=", costAccId) });
        this.enableStd = costAcc.getBoolean("enablestandardcost");
    }

    /**
     * Runs once per instance. It loads the settings, caches parameters for the organizations and
     * accounts of the bills, fixes the period of each account and prepares helper caches. It
     * throws KDBizException when an account has no start period (balance and initial bills) or no
     * current period (all other bills).
     */
    private void init(Long[] billIds, Long[] billEntryIds, String entityName, String opType, String auditType) {
        this.entityName = entityName;
        // Adjustment and initial bills keep their rows in entryentity; the other entities use
        // entry.
        if ("cal_costadjustbill".equals(entityName)
                || "cal_costadjust_subentity".equals(entityName)
                || "cal_initbill".equals(entityName)) {
            this.entryName = "entryentity";
        }

        this.billIds = billIds;
        this.billEntryIds = billEntryIds;

        // Reads the divide basis and dimension column lists from a fixed cal_setting record.
        DynamicObject calSetInfo = QueryServiceHelper.queryOne("cal_setting", "dividebasiscols,caldimensioncols", new QFilter("id", "=", Long.valueOf(683799445774680063L)).toArray());
        this.divideStr = calSetInfo.getString("dividebasiscols");
        this.caldimensionStr = calSetInfo.getString("caldimensioncols");
        // Each list is first passed through trimComma and the two are joined with a comma.
        // Example: if trimComma strips the outer commas, ",material,lot," and ",assist," give
        // material,lot,assist.
        this.totalKey = CommonUtils.trimComma(this.divideStr) + "," + CommonUtils.trimComma(this.caldimensionStr);
        this.opType = opType;
        this.auditType = auditType;

        // Only cost record runs load the zero-cost business types.
        if ("cal_costrecord".equals(entityName)) {
            DynamicObject settingObj = CommonSettingHelper.getSettingObj();
            DynamicObjectCollection bizTypes = settingObj.getDynamicObjectCollection("zeroinoutbiztype");
            for (DynamicObject bizType : bizTypes) {
                zeroInOutBizTypeIds.add(bizType.getDynamicObject("fbasedataid").getLong("id"));
            }
        }


        QFilter idF = new QFilter("id", "in", billIds);
        DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, "costaccount.id,calorg.id", idF.toArray(), null);
        // Each bill row gives a calorg and a costaccount. The purchase zero-cost flag, the
        // difference bill type and the by-element flag are fetched only the first time their key
        // appears.
        for (Row info : billDs) {
            Long costAccountId = info.getLong("costaccount.id");
            Long calOrgId = info.getLong("calorg.id");

            Boolean isPurZeroCost = calOrgPurZeroCostMap.get(calOrgId);
            if (isPurZeroCost == null) {
                // Organization flag saying whether purchase bills without an estimated cost may
                // take zero cost. isNotPurBill reads it.
                isPurZeroCost = (Boolean) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgId, 0L, "ispurfetchzerocost");
                calOrgPurZeroCostMap.put(calOrgId, isPurZeroCost);
            }

            //获取生成差异单据类型参数
            String diffbillType = createDiffbillTypeMap.get(calOrgId);
            if (diffbillType == null) {
                // Difference bill setting of the organization. The value "no" stops adjustment
                // bills in checkRecentCost and makes getIsNoAdj return true.
                diffbillType = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgId, 0L, "creatediffbilltype");
                createDiffbillTypeMap.put(calOrgId, diffbillType);
            }

            // Bill type given to tail adjustment bills created for this organization. It is
            // fetched again for every row.
            DynamicObject billType = ParamsHelper.getTailCostAdjustOutBillType(calOrgId, "costsumbilltype");
            calOrgCostAdjustOutBillTypeMap.put(calOrgId, billType);
            Boolean calByElement = calByElementMap.get(costAccountId);
            if (calByElement == null) {
                // True when the account's policy calculates by cost element. This changes how unit
                // costs and group prices are derived.
                calByElement = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount", "calpolicy.calbycostelement").getDynamicObject("calpolicy").getBoolean("calbycostelement");
                calByElementMap.put(costAccountId, calByElement);
            }

            // An earlier row has already fixed the period for this account.
            if (periodMap.get(costAccountId) != null) {
                continue;
            } else {
                //期初余额和期初单据取启用期间
                if ("cal_balance".equals(entityName) || "cal_initbill".equals(entityName)) {
                    // Balance and initial bills belong to the start period of the account.
                    // Adjustment bills made for initial bills are dated at its begin date.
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

                // All other bills go to the current period, which is also the period of any new
                // report.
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

        // The account names are used in the negative balance and bill error messages.
        this.cacheCostAcctIdNameMap(this.calByElementMap.keySet());
        // Collects the balances before and after each entry, so that price fluctuation events can
        // be sent after a successful run.
        this.pricFluctHolder = new PriceFluctHolder(entityName, billIds);

        //查询是否存在启用的出库核算价格方案
        QFilter qFilter = new QFilter("priceobject","=","M");
        qFilter.and("entityobject","=","cal_out_calculate");
        // True when an enabled price scheme exists for price object M on cal_out_calculate.
        // fetchRecentPrice then refuses the recent price when the balance quantity is not
        // positive.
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
     * Queries the unified bill row set. For cost record posting it also caches group relation
     * costs and strategy sync prices, so the price chain in doCalculate can use them.
     */
    public DataSet beforeCalculate() {
        DataSet dataSet = getBillDataSet(billIds, entityName);
        boolean isCostRecPostOp = isCostRecPostOp();
        if(isCostRecPostOp){
            // Each cache reads its own copy of the data set, as elsewhere in this class, leaving
            // the returned set for doCalculate.
            cacheBillGroup(dataSet.copy());
            cacheCostPrice(dataSet.copy());
        }
        return dataSet;
    }

    /**
     * Returns null when there is nothing to do or when results were written. Otherwise it returns
     * the error rows (business bill id, message, bill number, material number, account id, bill
     * id, entry id, material id). In pre-calculation it returns them as well, possibly empty, and
     * nothing is saved.
     */
    public Collection<Object[]> doCalculate(DataSet dataSet) {
        if (dataSet == null || dataSet.isEmpty()) {
            return null;
        }

        DataSet finalDataSet = null;
        if ("cal_balance".equals(entityName) || "cal_initbill".equals(entityName)) {
            // Balance and initial bill rows are all treated as inbound, type "1".
            finalDataSet = dataSet.copy().addField("1", "type");
        } else {
            DataSet copyDataSet = dataSet.copy();
            // Queue type '0' becomes type '1' and every other value becomes '0'. Later code treats
            // type "1" as inbound and "0" as outbound.
            finalDataSet = copyDataSet.select(getAliasSelects()
                    + ",case when queuetype = '0' then '1' else '0' end as type");
        }

        DataSet copyFinalDataSet = finalDataSet.copy();
        Set<Long> calRangeSet = new HashSet<>(16);//存储所有合法的计算范围
        Set<Long> entryIdSet = new HashSet<>(16);//存储所有分录

        Set<Long> materialIdSet = new HashSet<>(16);//存储所有材料

        // One pass over a copy gathers the calculation ranges, the entry ids for the calculated
        // flag and the materials for the recent cost filter.
        for (Row row : dataSet.copy()) {
            long calRangeId = row.getLong("calRange");
            // Range id 0 means the row has no range.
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

        for (DynamicObject calRange : calRanges) {
            if (!calRange.getDynamicObjectCollection("entry").isEmpty()) {
                calRangeSet.add(calRange.getLong("id"));
            }
        }

        Set<DLock> lockSet = new HashSet<>();

        try {
            // Recent costs are limited to the accounts and the materials of the batch.
            QFilter costAccountFilter = new QFilter("costaccount", "in", calByElementMap.keySet());
            QFilter recentCostFilter = new QFilter("material", "in", materialIdSet);//材料 + 批号
            // Without any valid range, rows are also limited to the storage organizations of the
            // bills, plus organization 0.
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
            // Lots are taken from the bills. The empty string and a single space are added so that
            // rows without a lot also match.
            lots.addAll(Arrays.asList("", " "));
            recentCostFilter.and("lot", "in", lots);

            // Each recent cost row holds one cost element and sub element. The element ids are
            // read as text so they match the bill rows, which select them with to_char.
            DataSet recentCostDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_recentcost",
                    "id,material,costaccount,recentqty,recentcost,price,priceupdatetime,calrptid,calrange,to_char(costelement) as costelement,to_char(costsubelement) as costsubelement,"
                            + totalKey,
                    new QFilter[]{costAccountFilter, recentCostFilter}, null);

            // Adds one summary row per balance group: element costs and prices are summed, the
            // latest price time is kept, both elements become '-1' and the id becomes -1. Bill
            // summary rows, whose elements are '-1', join to these rows. writeRecentCost skips
            // rows with id -1 when it writes updates.
            DataSet groupRCDataSet = recentCostDataSet.copy()
                    .groupBy(ArrayUtils.concatAll(
                            new String[]{"material", "costaccount", "recentqty", "calrptid", "calrange"},
                            totalKey.split(",")))
                    .sum("recentcost").sum("price").max("priceupdatetime").finish().
                            select("-1L as id,material,costaccount,recentqty,recentcost,price,priceupdatetime,calrptid,calrange,'-1' as costelement,'-1' as costsubelement," + totalKey);

            DataSet rcDataSet = recentCostDataSet.union(groupRCDataSet);

            Map<String, Object[]> errorMsgMap = new HashMap<>(16);

            int entryCounts = 0;

            // Rows in a valid range are handled per range and dimension; the rest are handled per
            // divide basis and dimension. Both paths return the number of report rows they added.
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
                // The cost record updates run under a sharding hint on the bill ids of the batch.
                try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                        new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, billIds)})) {
                    ctx.set();
                    this.writeCostRecordEntry();
                    // Marks the entries of the batch as calculated. Nothing is marked when opType
                    // is "0".
                    this.writeIsCal(entryIdSet);
                }
            }

            // 更新成本调整单
            this.writeCostAdjust();

            String writeModel = CalDbParamServiceHelper.getString(CalDbParamConstant.MOVEADDAVCAL_CALPRT_WRITEMODEL, null);
            // Mode "B" writes report heads and rows with batch SQL or to a file; any other mode
            // saves reports as entities. The same parameter chose between cacheRptByAsynchronous
            // and cacheRpt, so the report objects match the writer.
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
            for (DLock lock : lockSet) {
                lock.unlock();
            }
        }

        // 删除零成本子项数据
        DiffSubelementsHelper.deleteZeroSubEle(entityName, billIds, billEntryIds);

        return null;
    }


	/**
	 * enableStd 判断启用标准成本计算
	 */
    private boolean enableStd = false;
    /**
     * When false, writeCostAdjust also updates balances for the new adjustment entries.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
	/**
	 * 核算账簿id与名称
	 */
    /**
     * 成本账簿ID:名称 缓存，减少查询
     */
    private Map<Long, String> costAcctIdNameMap = new HashMap<>(16);

    /**
     * 单据分录ID
     */
    private Long[] billEntryIds;

	/**
	 * 计算报告id对应的数据库中的下一序号
	 */
    private Map<Long, Integer> rptIdNextSeqDbMap = new HashMap<>(16);
    /**
     * Database period of each report. cacheRptByAsynchronous gives a report a new id when this
     * period is before the account's current period.
     */
    private Map<Long, Long> rptIdPeriodDbMap = new HashMap<>(16);

    /**
     * 成本项目/子项ID:名称
     */
    private Map<Long, String> elementNameMap = new HashMap<>(16);


    /**
     * Passed to CostPriceSourceTypeHelper.isUpdateFromExpCalcute, which decides whether cost price
     * sources may be replaced.
     */
    private String auditType;

	/**
	 * 是否当前为预计算。默认为false
	 */
    /**
     * 用来标志是否是预核算
     */
    private boolean preCal = false;

    /**
     * 分录ID与库存组织ID映射
     */
    private Map<Long, Long> entryInvOrgIdMap = new HashMap<>(16);

    //不允许负结存的组织参数
    private final Map<String, String> keyOrgValueMap = CalDbParamServiceHelper.getKeyOrgValueMap(CalDbParamConstant.NOT_NEG_QTY);
    /**
     * Business bill entity, set by the caller. The entity im_transinbill skips the negative
     * balance check.
     */
    private String bizBillEntity = null;
    // 价格波动数据
    private PriceFluctHolder pricFluctHolder;

    /**
     * Organization id to prevcostadjustparam, loaded once per organization.
     */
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



	/**
	 * Saves new recent cost rows, then batch-updates existing ones using the parameter rows
	 * gathered by writeRecentCost(Map...).
	 */
	private void writeRecentCost() {
		String updateSql = "update t_cal_recentcost set frecentcost = ? ,frecentqty = ? , fcalrptid = ?, fprice= ?,fpriceupdatetime = ? where fid = ?";
		if (!insertRecentCost.isEmpty()) {
			SaveServiceHelper.save(insertRecentCost.toArray(new DynamicObject[0]));
		}
		if (!updateRecentCostList.isEmpty()) {
			DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, updateRecentCostList);
		}
	}

	private void writeCostAdjust() {
		// Runs only when checkRecentCost queued adjustment bills. Missing sub elements are added
		// first; the bills are then saved, reloaded and audited. Any error or validation message
		// throws a single exception with all messages joined by line breaks.
		if (!costAdjustMap.isEmpty()) {
			insertOtherElements();
			Set<Long> costAdjustEntryIdSet = new HashSet<>(128);
			Set<Long> costAdjustBillIdSet = new HashSet<>(costAdjustMap.size());
			// The bills are saved before reloading, because the audit works on loaded bills.
			SaveServiceHelper.save(costAdjustMap.values().toArray(new DynamicObject[0]));
			for (Map.Entry<Long, DynamicObject> entry : costAdjustMap.entrySet()) {
				DynamicObject info = entry.getValue();
				costAdjustBillIdSet.add(info.getLong("id"));
				for (DynamicObject entryInfo : info.getDynamicObjectCollection("entryentity")) {
					costAdjustEntryIdSet.add(entryInfo.getLong("id"));
				}
			}
			// The bills are reloaded as cal_costadjust_subentity, the entity the audit runs on.
			DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(costAdjustBillIdSet.toArray(),
					MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity"));
			OperateOption option = OperateOption.create();
			// The audit operation gets ignoreop and ishasright set to true.
			option.setVariableValue("ignoreop", "true");
			option.setVariableValue("ishasright", "true");
			OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity",
					costAdjusts, option);
			List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
			if (!errors.isEmpty()) {
				StringBuilder msg = new StringBuilder();
				for (IOperateInfo error : errors) {
					OperateInfo operror = (OperateInfo) error;
					msg.append(operror.getMessage()).append('\n');
				}
				throw new KDBizException(msg.toString());
			}
			if (!isNewBalance) {
				// With the old balance model only, balances are updated for the new adjustment
				// entries.
				new BalanceCalculator().updateBalance4CostAdjust(costAdjustEntryIdSet.toArray());
			}
		}
	}

	/**
	 * For accounts that calculate by cost element, gives every adjustment entry a zero-amount
	 * detail for each synced sub element it lacks, so the bill covers every element.
	 */
	private void insertOtherElements() {
		List<Long[]> costAllSubElements = new ArrayList<>(16);
		Map<Long, Boolean> costElementCache = new HashMap<>(costAdjustMap.size());
		for (Map.Entry<Long, DynamicObject> entry : costAdjustMap.entrySet()) {
			DynamicObject info = entry.getValue();
			// The account flag is looked up once per account.
			Long costAccountId = (Long) info.get("costaccount");
			Boolean isCostElement = costElementCache.get(costAccountId);
			if (isCostElement == null) {
				isCostElement = ParamsHelper.getCostElementByCostAccount(costAccountId);
				costElementCache.put(costAccountId, isCostElement);
			}
			if (!isCostElement) {
				continue;
			}
			// The sub element list is built once, when the first by-element bill is met.
			if (costAllSubElements.isEmpty()) {
				Set<String> dupSet = new HashSet<>(16);
				QFilter q = new QFilter("syncflag", "=", "1");
				try (
					DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
						"cad_subelement", "id", q.toArray(), null)) {
					try (DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
						"cad_elementdetail", "id,element,subelement", null, null)) {
						// Pairs each sub element that has syncflag 1 with its element, read from
						// the element detail table.
						try (DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement")
							.select(new String[] {"id as subelement"}, new String[] {"element"}).finish()) {
							for (Row row : joinDataSet) {
								// Drops repeated sub element and element pairs.
								if (!dupSet.add(row.getLong("subelement") + "|" + row.getLong("element"))) {
									continue;
								}
								costAllSubElements.add(new Long[] {row.getLong("subelement"), row.getLong("element")});
							}
						}
					}
				}
			}
			for (DynamicObject entryInfo : info.getDynamicObjectCollection("entryentity")) {
				DynamicObjectCollection details = entryInfo.getDynamicObjectCollection("subentryentity");
				// The first existing detail supplies the material and the currency of the added
				// rows.
				DynamicObject firstDetail = details.get(0);
				if (firstDetail == null) {
					continue;
				}
				for (Long[] elements : costAllSubElements) {
					boolean isExist = false;
					for (DynamicObject detail : details) {
						// A sub element counts as present when any detail has the same sub element
						// id; the element is not compared.
						if (detail.getLong("costsubelement") == elements[0]) {
							isExist = true;
							break;
						}
					}
					if (!isExist) {
						DynamicObject detailInfo = details.addNew();
						// The new detail gets its own id, the pair's element and sub element, and
						// a zero amount.
						long id = DB.genLongId("t_cal_costadjust_detail");
						detailInfo.set("id", id);
						detailInfo.set("sub_material", firstDetail.get("sub_material"));
						detailInfo.set("costelement", elements[1]);
						detailInfo.set("costsubelement", elements[0]);
						detailInfo.set("sub_currency", firstDetail.get("sub_currency"));
						detailInfo.set("sub_adjustamt", BigDecimal.ZERO);
					}
				}
			}
		}
	}

	/**
	 * Handles rows in a valid calculation range, one dimension at a time. Each dimension's rows
	 * are joined to recent costs on range, dimension fields, elements, account and material.
	 * Returns the number of report rows added.
	 */
	private int handleCalRangeDataSet(DataSet finalDataSet, DataSet calRangeDataSet, DataSet recentCostDataSet,
									  Map<String, Object[]> errorMsgMap) {
		// Gives the distinct dimension ids together with their field lists.
		finalDataSet = finalDataSet.groupBy(new String[] {"caldimension", "caldimensionstr"}).finish().select(
				new String[] {"caldimension", "caldimensionstr"});
		int entryCount = 0;
		for (Row row : finalDataSet) {
			DataSet copyCalRangeDataSet = calRangeDataSet.copy();
			long caldimensionid = row.getLong("caldimension");
			copyCalRangeDataSet = copyCalRangeDataSet.filter("caldimension = " + caldimensionid);
			String calKey = "";
			String caldimension = row.getString("caldimensionstr");
			// Example: dimension fields ",assist," give the join key
			// calrange,assist,costelement,costsubelement; without a dimension the key is
			// calrange,costelement,costsubelement.
			if (caldimensionid != 0) {
				calKey = "calrange," + CommonUtils.trimComma(caldimension);
			} else {
				calKey = "calrange";
			}
			calKey = calKey + ",costelement,costsubelement";
			String[] onFields = calKey.split(",");
			DataSet copyRCDataSet = recentCostDataSet.copy();
			// A left join keeps bill rows that have no recent cost. Their recent fields are null;
			// cacheMap treats them as zero with id 0, so a new recent cost row is inserted for
			// them.
			JoinDataSet joinDataSet = copyCalRangeDataSet.join(copyRCDataSet, JoinType.LEFT);
			for (String onField : onFields) {
				joinDataSet = joinDataSet.on(onField, onField);
			}
			joinDataSet = joinDataSet.on("costaccount", "costaccount").on("material", "material");
			// The sort keeps each entry's rows together in bill order. costsubelement is text and
			// '-' sorts below digits, so in descending order the '-1' summary row comes after the
			// element rows; later code takes that last row as the parent.
			DataSet detailDataSet = joinDataSet.select((getAliasSelects() + ",type").split(","),
				new String[] {"id as recentcostid", "recentqty", "recentcost", "price", "priceupdatetime",
					"calrptid"}).finish().orderBy(
							new String[] {"accountcosttype", "auditdate", "type", "billno", "entryseq", "costsubelement desc"});
			// This is the same mode parameter the writer reads; mode B builds report objects for
			// SQL writing.
			if ("B".equals(CalDbParamServiceHelper.getString(CalDbParamConstant.MOVEADDAVCAL_CALPRT_WRITEMODEL, null))) {
				cacheRptByAsynchronous(detailDataSet.copy(), onFields, false);
			} else {
				cacheRpt(detailDataSet.copy(), onFields, false);
			}
			// Report objects are cached from a copy before the rows are calculated, because the
			// calculation looks the reports up by key.
			entryCount += handleDetailDataSet(detailDataSet, onFields, errorMsgMap);
		}
		return entryCount;
	}

	/**
	 * Same as handleCalRangeDataSet, for rows outside a valid range, grouped by divide basis and
	 * dimension. The join here uses a hint with null-as-zero set.
	 */
	private int handleDivideDataSet(DataSet finalDataSet, DataSet divideDataSet, DataSet recentCostDataSet,
									Map<String, Object[]> errorMsgMap) {
		finalDataSet = finalDataSet.groupBy(
						new String[] {"dividebasis", "dividebasisstr", "caldimension", "caldimensionstr"}).finish()
				.select(new String[] {"dividebasis", "dividebasisstr", "caldimension", "caldimensionstr"});
		int entryCount = 0;
		for (Row row : finalDataSet) {
			DataSet copyDivideDataSet = divideDataSet.copy();
			long dividebasisid = row.getLong("dividebasis");
			long caldimensionid = row.getLong("caldimension");
			String dividebasis = row.getString("dividebasisstr");
			copyDivideDataSet = copyDivideDataSet
					.filter("dividebasis = " + dividebasisid + " and caldimension = " + caldimensionid);
			String calKey = "";
			String caldimension = row.getString("caldimensionstr");
			if (caldimensionid != 0) {
				// Example: basis fields "material,lot" and dimension ",assist," give
				// material,lot,assist,costelement,costsubelement.
				calKey = CommonUtils.trimComma(dividebasis) + "," + CommonUtils.trimComma(caldimension);
			} else {
				calKey = CommonUtils.trimComma(dividebasis);
			}
			calKey = calKey + ",costelement,costsubelement";
			String[] onFields = calKey.split(",");
			DataSet copyRCDataSet = recentCostDataSet.copy();
			JoinHint hint = new JoinHint();
			hint.setNullAsZero(true);
			JoinDataSet joinDataSet = copyDivideDataSet.join(copyRCDataSet, JoinType.LEFT, hint);
			for (String onField : onFields) {
				joinDataSet = joinDataSet.on(onField, onField);
			}
			joinDataSet = joinDataSet.on("costaccount", "costaccount").on("material", "material");
			DataSet detailDataSet = joinDataSet.select((getAliasSelects() + ",type").split(","),
				new String[] {"id as recentcostid", "recentqty", "recentcost", "price", "priceupdatetime",
				"calrptid"}).finish()
					.orderBy(new String[] {"accountcosttype", "auditdate", "type", "billno", "entryseq",
							"costsubelement desc"});

			if ("B".equals(CalDbParamServiceHelper.getString(CalDbParamConstant.MOVEADDAVCAL_CALPRT_WRITEMODEL, null))) {
				// true marks divide-basis groups; only their reports get a divide basis value.
				cacheRptByAsynchronous(detailDataSet.copy(), onFields, true);
			} else {
				cacheRpt(detailDataSet.copy(), onFields, true);
			}
			entryCount += handleDetailDataSet(detailDataSet, onFields, errorMsgMap);
		}
		
		return entryCount;
	}

	/**
	 * 核算成组关系金额
	 */
	private void cacheBillGroup(DataSet dataSet) {
		// Runs for cost records only. Entries are grouped by "costaccount|period" and each group
		// is sent to GroupRelationCostCalculator. Its first result map holds group costs and its
		// second the source bill numbers; both are merged into the instance maps.
		if ("cal_costrecord".equals(entityName)) {
			Map<String, Set<Long>> costAccount_calEntryIdMap = new HashMap<>();
			for (Row row : dataSet) {
				long costAccount = row.getLong("costaccount");
				long calentryId = row.getLong("calentryid");
				long period = row.getLong("period");
				// Example: account 11 in period 7 gives the key "11|7".
				if (costAccount_calEntryIdMap.containsKey(costAccount + "|" + period)) {
					costAccount_calEntryIdMap.get(costAccount + "|" + period).add(calentryId);
				} else {
					Set<Long> set = new HashSet<>();
					set.add(calentryId);
					costAccount_calEntryIdMap.put(costAccount + "|" + period, set);
				}
			}
			for (Map.Entry<String, Set<Long>> entry : costAccount_calEntryIdMap.entrySet()) {
				String key = entry.getKey();
				Map[] resultMaps = GroupRelationCostCalculator
						.calculateCost(key.split("\\|")[0], Long.parseLong(key.split("\\|")[1]), entry.getValue());
				billGroupMap.putAll(resultMaps[0]);
				srcBillNoMap.putAll(resultMaps[1]);
			}
			logger.info("成组关系获取：" + billGroupMap);
			logger.info("成组关系源单获取：" + srcBillNoMap);
		}
	}
	
	/**
	 * 核算存货取价
	 */
	private void cacheCostPrice(DataSet dataSet) {
		// Runs for cost records only. Entry ids are grouped by business entity without duplicates,
		// then priced with price object C for that entity. Only successful detail-level results
		// are kept; STRATEGY_SYNC_PRICE uses them.
		if ("cal_costrecord".equals(entityName)) {
			Map<String, List<Long>> entityObject_entryIdMap = new HashMap<>();
			for (Row row : dataSet) {
				long entryId = row.getLong("eid");
				String bizEntityObject = row.getString("bizentityobject");
				List<Long> list = entityObject_entryIdMap.get(bizEntityObject);
				if (list != null) {
					// List.contains keeps each entry only once per entity.
					if (!list.contains(entryId)) {
						list.add(entryId);
					}
				} else {
					list = new ArrayList<>();
					list.add(entryId);
					entityObject_entryIdMap.put(bizEntityObject, list);
				}
			}
		
			
			for (Map.Entry<String, List<Long>> entry : entityObject_entryIdMap.entrySet()) {
				CostPrice4Others priceHelper = new CostPrice4Others();
				// The helper is told whether this is a pre-calculation.
				priceHelper.setPreCal(preCal);
				String bizEntityObject = entry.getKey();
				QFilter qFilter = new QFilter("priceobject", "=", "C");
				qFilter.and("entityobject", "=", bizEntityObject);
				CostPriceResultInfo[] resultList = priceHelper.getPrice4MoveAddAverage(entry.getValue(), qFilter, billIds);
				if (resultList != null) {
					for (CostPriceResultInfo result : resultList) {
						if (result.isDetail() && result.isSuccess()) {
							billCostPriceMap.put(result.getEntryId(), result);
						}
					}
				}
			}
			logger.info("取价获取：" + billCostPriceMap);
		}
	}

	/**
	 * 需要进行0单价取价反算
	 */
	private void cacheZeroPrice(List<Long> entryIds) {
		// Looks up prices for object E on cal_out_calculate, for entries that need a zero-cost
		// fallback. Ids already queried in this run are left out, and outside pre-calculation so
		// are ids that already hold a result. The rest are marked as queried even when nothing is
		// found.
		WriteLogHelper.writeInfoLog(logger,"needZeroPriceEntryIds：" + entryIds.size());
		if (entryIds.isEmpty()) {
			return;
		}
		Set<Long> entryIdSet = new HashSet<>(entryIds);
		entryIdSet.removeAll(hasGetZeroPriceEntryIds);
		// 排除重复的记录
		entryIds = new ArrayList<>(entryIdSet);
		entryIds = getNeedPriceEntryIds(entryIds, billCostPriceMap4ZeroPrice.keySet());
		logger.info("needZeroPriceEntryIds1：" + entryIds.size());
		if (entryIds.isEmpty()) {
			return;
		}
		CostPrice4Others priceHelper = new CostPrice4Others();
		QFilter qFilter = new QFilter("priceobject", "=", "E");
		qFilter.and("entityobject", "=", "cal_out_calculate");
		CostPriceResultInfo[] resultList = priceHelper.getPrice4MoveAddAverage(entryIds, qFilter, billIds);
		if (resultList != null) {
			for (CostPriceResultInfo result : resultList) {
				if (result.isDetail() && result.isSuccess()) {
					billCostPriceMap4ZeroPrice.put(result.getEntryId(), result);
				}
			}
		}
		hasGetZeroPriceEntryIds.addAll(entryIds);
		WriteLogHelper.writeInfoLog(logger,"zeroPriceGet：" + billCostPriceMap4ZeroPrice);
	}

	/**
	 * Outside pre-calculation, drops ids already present in the given result keys. In
	 * pre-calculation it returns the list unchanged, so prices are fetched again.
	 */
	private List<Long> getNeedPriceEntryIds(List<Long> entryIds, Set<Long> curPriceEIds) {
		if (preCal) {
			return entryIds;
		}
		List<Long> newEntryIds = new ArrayList<>(16);
		for (Long entryId : entryIds) {
			boolean noPrice = !curPriceEIds.contains((entryId));
			if (noPrice) {
				newEntryIds.add(entryId);
			}
		}
		entryIds = newEntryIds;
		return entryIds;
	}

	/**
	 * 需要进行负单价取价反算
	 */
	private void cacheNegativePrice(List<Long> entryIds) {
		// Same flow as cacheZeroPrice, with price object H, for entries whose unit cost came out
		// negative.
		WriteLogHelper.writeInfoLog(logger,"needNegPriceEntryIds：" + entryIds.size());
		if (entryIds.isEmpty()) {
			return;
		}
		Set<Long> entryIdSet = new HashSet<>(entryIds);
		entryIdSet.removeAll(hasGetNegPriceEntryIds);
		entryIds = new ArrayList<>(entryIdSet);
		entryIds = getNeedPriceEntryIds(entryIds, billCostPriceMap4NegativePrice.keySet());
		logger.info("needNegPriceEntryIds1：" + entryIds.size());
		if (entryIds.isEmpty()) {
			return;
		}
		CostPrice4Others priceHelper = new CostPrice4Others();
		QFilter qFilter = new QFilter("priceobject", "=", "H");
		qFilter.and("entityobject", "=", "cal_out_calculate");
		CostPriceResultInfo[] resultList = priceHelper.getPrice4MoveAddAverage(entryIds, qFilter, billIds);
		if (resultList != null) {
			for (CostPriceResultInfo result : resultList) {
				if (result.isDetail() && result.isSuccess()) {
					billCostPriceMap4NegativePrice.put(result.getEntryId(), result);
				}
			}
		}
		hasGetNegPriceEntryIds.addAll(entryIds);
		WriteLogHelper.writeInfoLog(logger,"negZeroPriceGet：" + billCostPriceMap4NegativePrice);
	}

	/**
	 * Same lookup with price object M, for entries whose balance quantity is negative. It keeps no
	 * record of queried ids, so only ids that already hold a result are left out.
	 */
	private void cacheNegativeQty(List<Long> entryIds) {
		logger.info("需要负库存取价分录：" + entryIds.size());
		entryIds = getNeedPriceEntryIds(entryIds, billCostPriceMap4NegativeQty.keySet());
		logger.info("需要负库存取价分录：" + entryIds.size());
		if (entryIds.isEmpty()) {
			return;
		}
		CostPrice4Others priceHelper = new CostPrice4Others();
		QFilter qFilter = new QFilter("priceobject", "=", "M");
		qFilter.and("entityobject", "=", "cal_out_calculate");
		CostPriceResultInfo[] resultList = priceHelper.getPrice4MoveAddAverage(entryIds, qFilter, billIds);
		if (resultList != null) {
			for (CostPriceResultInfo result : resultList) {
				if (result.isDetail() && result.isSuccess()) {
					billCostPriceMap4NegativeQty.put(result.getEntryId(), result);
				}
			}
		}
		logger.info("负库存取价获取：==k>{}",resultList);
	}


	/**
	 * 根据明细数据构建计算报告并缓存到 rptMap
	 */
	private void cacheRpt(DataSet detailDataSet,String[] onFields, boolean isEmptyRange) {

		// Builds or updates the report object of each balance group and caches it in rptMap under
		// the group key. Reports whose ids appear in the rows are loaded first. A group with
		// neither a loaded nor a cached report gets a new report; otherwise its value strings are
		// merged into the existing one.
		char innerSplit = '_';//分隔符
		String outSplit = "&";//评估域key+计算维度之间的分隔符


		Set<Long> rptSet = new HashSet<>();// 存储已生成的计算报告
		for (Row row : detailDataSet.copy()) {
			// A row without a report id uses 0, which never matches a loaded report.
			long calrptid = row.get("calrptid") == null ? 0 : row.getLong("calrptid");
			if (calrptid != 0) {
				rptSet.add(calrptid);
			}
		}

		// The existing reports of all rows are loaded in one call.
		DynamicObject[] rptInfos = BusinessDataServiceHelper.load(rptSet.toArray(),
				MetadataServiceHelper.getDataEntityType("cal_calculateoutrpt"));
		/**
		 * 将已经生成的计算报告转成map key:id(主键) value :计算报告
		 */
		Map<Object, DynamicObject> rptCacheMap = new HashMap<>(rptInfos.length);
		for (DynamicObject info : rptInfos) {
			rptCacheMap.put(info.getPkValue(), info);
		}
		// Supplies the ids of new reports.
		IDGenerator idGenerator = new IDGenerator("t_cal_caloutrpt");

		// 循环滚动中的明细数据,构建计算报告
		for (Row row : detailDataSet) {
			// The key leaves out the element fields, so all element rows of one group share one
			// report.
			String key = getGroupKey(row, onFields, false);
			// 取出计算报告
			long calrptid = row.get("calrptid") == null ? 0 : row.getLong("calrptid");
			long costaccount = row.getLong("costaccount");
			long material = row.getLong("material");
			long dividebasisid = row.getLong("dividebasis");
			long caldimensionid = row.getLong("caldimension");
			long calOrgId = row.getLong("calorgid");
			long calRangeId = row.getLong("calrange");
			String dividebasisStr = row.getString("dividebasisstr");
			String caldimensionStr = row.getString("caldimensionstr");
			String divideBasisValue = "";
			StringBuilder divideBasisValueSB = new StringBuilder();
			String caldimensionValue = "";
			StringBuilder caldimensionValueSB = new StringBuilder();

			// Divide values are joined with '_' and blank values become '#'. Example: values 1001
			// and "" give "1001_#".
			if (StringUtils.isNotEmpty(dividebasisStr)) {

				String[] divideBasiss = dividebasisStr.split(",");
				for (String field : divideBasiss) {
					// 如果是核算维度的分组内容是空字符串，用 # 代替
					String value = row.get(field).toString();
					if (value.trim().isEmpty()) {
						value = "#";
					}
					divideBasisValueSB.append(value).append(innerSplit);
				}
				// Removes the trailing '_'.
				divideBasisValue = divideBasisValueSB.substring(0, divideBasisValueSB.length() - 1);
			}
			// 维度值本身含分隔符时改用 _@, 连接
			if (StringUtils.isNotEmpty(caldimensionStr)) {
				// Example: an assist value "a_b" switches the connector to "_@,", giving "a_b_@,".
				// Values 5 and "" with no underscore give "5_#_". Unlike the divide value, the
				// trailing connector is kept.
				String dimensionConnector = String.valueOf(innerSplit);
				for (String field : caldimensionStr.split(",")) {
					String value = row.get(field).toString();
					if (value.contains(String.valueOf(innerSplit))) {
						dimensionConnector = "_@,";
						break;
					}
				}
				for (String field : caldimensionStr.split(",")) {
					// 如果是核算维度的分组内容是空字符串，用 # 代替
					String value = row.get(field).toString();
					if (value.trim().isEmpty()) {
						value = "#";
					}
					caldimensionValueSB.append(value).append(dimensionConnector);
				}
				caldimensionValue = caldimensionValueSB.toString();

			}

			// 未生成计算报告
			if (!rptCacheMap.containsKey(calrptid) && !rptMap.containsKey(key)) {
				DynamicObject rptInfo = BusinessDataServiceHelper.newDynamicObject("cal_calculateoutrpt");
				rptInfo.set("costaccount", costaccount);
				rptInfo.set("calorg", calOrgId);
				// The period is the one chosen for the account in init.
				rptInfo.set("period", periodMap.get(costaccount));

				rptInfo.set("material", material);
				rptInfo.set("dividebasis", dividebasisid);
				rptInfo.set("caldimension", caldimensionid);
				rptInfo.set("calrange", calRangeId);
				// Only divide-basis groups store a divide basis value.
				if(isEmptyRange){
				rptInfo.set("dividebasisvalue", divideBasisValue);}
				rptInfo.set("caldimensionvalue", caldimensionValue);
				// The domain key combines account, range, material and both value strings.
				rptInfo.set("costdomainkey", getDomainKey(costaccount, calRangeId, material, divideBasisValue, caldimensionValue));

				// 核算维度数据设置进计算报告
				if (StringUtils.isNotEmpty(caldimensionStr)) {
					for (String field : caldimensionStr.split(",")) {
						Object valueObj = row.get(field);
						if (valueObj != null) {
							String value = String.valueOf(valueObj);
							// Only assist, configuredcode, project and tracknumber are copied onto
							// the report.
							if ("assist".equals(field)) {
								rptInfo.set(field, value);
							} else if ("configuredcode".equals(field)) {
								rptInfo.set(field, value);
							} else if ("project".equals(field)) {
								rptInfo.set(field, value);
							} else if ("tracknumber".equals(field)) {
								rptInfo.set(field, value);
							}
						}

					}
				}
				// 设置计算报告类型
				rptInfo.set("accounttype", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
				rptInfo.set("caltime", TimeServiceHelper.now());
				rptInfo.set("operationuser", RequestContext.get().getCurrUserId());
				rptInfo.set("calstatus", "A");
				// The new id comes from the generator. writeRpt later finds the id absent from the
				// database and inserts the report.
				rptInfo.set("id", idGenerator.getId());
				rptMap.put(key, rptInfo);
			} else {
				// 存在计算报告
				DynamicObject rptInfo = rptCacheMap.get(calrptid);
				if (rptInfo == null) {
					rptInfo = rptMap.get(key);
				}
				if (rptInfo != null) {
					// 计算依据值以 & 隔开，已包含时不再追加
					if (isEmptyRange){
						// This is a substring test: a value already contained in the stored string
						// is not appended; otherwise it is added after '&'.
						if( rptInfo.getString("dividebasisvalue").indexOf(divideBasisValue) < 0 ){
							rptInfo.set("dividebasisvalue", rptInfo.get("dividebasisvalue") + outSplit + divideBasisValue);
						}
					}
					// 相同评估域各自的计算维度值用 & 隔开，值本身含 & 时改用 &@,
					if (rptInfo.getString("caldimensionvalue").indexOf(caldimensionValue) < 0) {
						String outConnector=outSplit;
						// A value that itself contains '&' is joined with "&@," instead.
						if(caldimensionValue.contains(outSplit)){
							outConnector="&@,";
						}
						rptInfo.set("caldimensionvalue",
									rptInfo.get("caldimensionvalue") + outConnector + caldimensionValue);
					}
					rptInfo.set("caltime", TimeServiceHelper.now());
					rptInfo.set("operationuser", RequestContext.get().getCurrUserId());
					rptInfo.set("costdomainkey",
								getDomainKey(costaccount, calRangeId, material, divideBasisValue, caldimensionValue));
					// The report is cached again under this key, so later rows of the group find
					// it.
					rptMap.put(key, rptInfo);
				}
			}
		}
	}

	/**
	 * 异步模式下根据明细数据构建计算报告并缓存到 rptMap
	 */
	private void cacheRptByAsynchronous(DataSet detailDataSet,String[] onFields, boolean isEmptyRange) {

		// Version used in mode B. Reports are keyed the same way but take their ids from the rows,
		// together with the report number and data file id stored in the database. After the loop,
		// reports with id 0, or whose stored period is before the account's current period, get
		// new ids and are marked new, so they are inserted instead of updated.
		char innerSplit = '_';//分隔符

		// 计算报告ID-计算报告编号
		Map<Long, String> rptId2CalcNumber = new HashMap<>(16);
		// 计算报告ID-单据附件ID
		Map<Long, Long> rptId2FileId = new HashMap<>(16);
		// 循环滚动中的明细数据,构建计算报告
		for (Row row : detailDataSet) {
			String key = getGroupKey(row, onFields, false);
			// 取出计算报告
			long calrptid = row.get("calrptid") == null ? 0 : row.getLong("calrptid");
			// 已生成过的计算报告
			DynamicObject rptDyc = rptMap.get(key);
			// 查询计算报告的编码，存在一条明细数据对应多层的情况，所以缓存查询结果
			if (!rptId2CalcNumber.containsKey(calrptid)) {
				// 异步计算模式下，计算报告要维护编号和文件ID
				try (DataSet rptData = QueryServiceHelper.queryDataSet("kd.fi.cal.business.calculate.out.MoveAddAverageCalculate4Sync.cacheRptByAsynchronous",
						"cal_calculateoutrpt", "calnumber,datafileid", new QFilter("id", "=", calrptid).toArray(), null,
						1)) {
					for (Row rptRow : rptData) {
						// 计算报告-编号
						rptId2CalcNumber.put(calrptid, rptRow.getString("calnumber"));
						// 计算报告-单据附件ID
						rptId2FileId.put(calrptid, rptRow.getLong("datafileid"));
					}
				}
			}

			// 如果计算报告存在，则判断DB中是否存在
			if (rptDyc != null) {
				// A nonzero id from the row replaces the cached report's id.
				if (calrptid != 0L) {// db中存在相同的计算报告
					rptDyc.set("id", calrptid);
					if (rptId2CalcNumber.containsKey(calrptid)) {
						rptDyc.set("calnumber", rptId2CalcNumber.get(calrptid));
					}
					if (rptId2FileId.containsKey(calrptid)) {
						rptDyc.set("datafileid", rptId2FileId.get(calrptid));
					}
				}
				continue;
			}
			// 查到明细数据中字符串对应的字段
			long costaccount = row.getLong("costaccount");
			long material = row.getLong("material");
			long dividebasisid = row.getLong("dividebasis");
			long caldimensionid = row.getLong("caldimension");
			long calOrgId = row.getLong("calorgid");
			long calRangeId = row.getLong("calrange");
			String dividebasisStr = row.getString("dividebasisstr");
			String caldimensionStr = row.getString("caldimensionstr");
			String divideBasisValue = "";
			StringBuilder divideBasisValueSB = new StringBuilder();
			String caldimensionValue = "";
			StringBuilder caldimensionValueSB = new StringBuilder();

			// 计算依据值用 _ 拼接，去掉末尾的分隔符
			if (StringUtils.isNotEmpty(dividebasisStr)) {
				// The value strings are built exactly as in cacheRpt.
				for (String field : dividebasisStr.split(",")) {
					String value = row.get(field).toString();
					if (value.trim().isEmpty()) {
						value = "#";
					}

					divideBasisValueSB.append(value).append(innerSplit);
				}
				divideBasisValue = divideBasisValueSB.substring(0, divideBasisValueSB.length() - 1);
			}
			// 维度值本身含分隔符时改用 _@, 连接
			if (StringUtils.isNotEmpty(caldimensionStr)) {
				String dimensionConnector = String.valueOf(innerSplit);
				for (String field : caldimensionStr.split(",")) {
					String value = row.get(field).toString();
					if (value.contains(String.valueOf(innerSplit))) {
						dimensionConnector = "_@,";
						break;
					}
				}

				for (String field : caldimensionStr.split(",")) {
					String value = row.get(field).toString();
					if (value.trim().isEmpty()) {
						value = "#";
					}
					caldimensionValueSB.append(value).append(dimensionConnector);
				}
				caldimensionValue = caldimensionValueSB.toString();

			}
			// 未生成计算报告数据
			DynamicObject rptInfo = BusinessDataServiceHelper.newDynamicObject("cal_calculateoutrpt");
			rptInfo.set("costaccount", costaccount);
			rptInfo.set("calorg", calOrgId);
			rptInfo.set("period", periodMap.get(costaccount));

			rptInfo.set("material", material);
			rptInfo.set("dividebasis", dividebasisid);
			rptInfo.set("caldimension", caldimensionid);
			rptInfo.set("calrange", calRangeId);
			if(isEmptyRange){
			rptInfo.set("dividebasisvalue", divideBasisValue);}
			// 核算维度数据设置进计算报告
			if (StringUtils.isNotEmpty(caldimensionStr)) {
				for (String field : caldimensionStr.split(",")) {
					Object valueObj = row.get(field);
					if (valueObj != null) {
						String value = String.valueOf(valueObj);
						if ("assist".equals(field)) {
							rptInfo.set(field, value);
						} else if ("configuredcode".equals(field)) {
							rptInfo.set(field, value);
						} else if ("project".equals(field)) {
							rptInfo.set(field, value);
						} else if ("tracknumber".equals(field)) {
							rptInfo.set(field, value);
						}
					}

				}
			}
			rptInfo.set("caldimensionvalue", caldimensionValue);
			// 设置计算报告类型
			rptInfo.set("accounttype", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			rptInfo.set("caltime", TimeServiceHelper.now());
			rptInfo.set("calstatus", "A");
			// The id is the row's report id, or 0 when the row has none.
			rptInfo.set("id", calrptid);
			if (rptId2CalcNumber.containsKey(calrptid)) {
				rptInfo.set("calnumber", rptId2CalcNumber.get(calrptid));
			}
			if (rptId2FileId.containsKey(calrptid)) {
				rptInfo.set("datafileid", rptId2FileId.get(calrptid));
			}
			rptInfo.set("operationuser", RequestContext.get().getCurrUserId());
			rptInfo.set("costdomainkey", getDomainKey(costaccount, calRangeId, material, divideBasisValue, caldimensionValue));
			rptMap.put(key, rptInfo);
			// 标记为来自数据库，后续按更新处理
			rptInfo.getDataEntityState().setFromDatabase(true);

		}

		List<DynamicObject> newRptInfoDycs = new ArrayList<>(16);
		Set<Long> calRptIds = new HashSet<>(16);
		for (DynamicObject rptDyc : rptMap.values()) {
			calRptIds.add((Long) rptDyc.getPkValue());
		}
		// Reads the next sequence and the period of every cached report, including reports from
		// earlier groups.
		cacheRptInfo(calRptIds);
		for (DynamicObject rptInfo : rptMap.values()) {
			long rptId = rptInfo.getLong("id");
			Long rptPeriod = rptIdPeriodDbMap.get(rptId);
			Long acctPeriod = periodMap.get(rptInfo.getLong("costaccount"));
			// Period ids are compared as numbers.
			boolean isRptPeriodLessAcctPeriod = rptPeriod != null && acctPeriod != null && rptPeriod < acctPeriod;

			// 新增 or 取到的期间比方案的期间小，新增
			if (rptId == 0L || isRptPeriodLessAcctPeriod) {
				newRptInfoDycs.add(rptInfo);
			}
		}
		if (newRptInfoDycs.size() > 0) {
			// All new reports get their ids from one generator sized to their count.
			IDGenerator idGenerator = new IDGenerator("t_cal_caloutrpt", newRptInfoDycs.size());
			for (DynamicObject newRptInfoDyc : newRptInfoDycs) {
				newRptInfoDyc.set("id", idGenerator.getId());
				newRptInfoDyc.getDataEntityState().setFromDatabase(false);
			}
		}

	}

	/**
	 * 按计算报告ID查询 nextseq 与 period，缓存到 rptIdNextSeqDbMap、rptIdPeriodDbMap
	 */
	private void cacheRptInfo(Set<Long> calRptIds) {

		// Caches the stored next sequence and the period of each listed report.
		QFilter calRptIdsFilter = new QFilter("id", "in", calRptIds);
		try (DataSet rptDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calculateoutrpt", "id,nextseq,period", new QFilter[] { calRptIdsFilter }, null)) {
			for (Row rptD : rptDs) {
				rptIdNextSeqDbMap.put(rptD.getLong("id"), rptD.getInteger("nextseq"));
				rptIdPeriodDbMap.put(rptD.getLong("id"), rptD.getLong("period"));
			}
		}

	}

    /**
     * Calculates one sorted group of rows. Step 1 seeds the bill costs and, in forward runs, runs
     * the price chain once to find entries needing zero, negative or negative-quantity prices.
     * Step 2 fetches those prices in batches. Step 3 reruns the chain and applies the prices. Step
     * 4 rolls balances forward. Step 5 checks the results and adds report and adjustment rows.
     * Returns the number of report rows added.
     */
    private int handleDetailDataSet(DataSet detailDataSet, String[] onFields, Map<String, Object[]> errorMsgMap) {
        // 最新成本缓存
        Map<String, RecentCostInfo> costMap = new HashMap<>();
        // inserted key
        Set<String> insertSet = new HashSet<>();
        Map<String, Long> costIdMap = new HashMap<>();
        // <detailId, costinfo>
        Map<Long, RecentCostInfo> detailRecentCostMap = new HashMap<>();
        // <detailId, key>
        Map<Long, String> detailKeyMap = new HashMap<>();
        // <billentryid, billinfo[]>
        Map<Long, List<BillInfo>> dataMap = new HashMap<>();
        // 单据分录id
        List<Long> entryIdList = new ArrayList<>();

        int entryCount = 0;
        // 缓存数据，同时返回单据分录id集合
        cacheMap(detailDataSet, onFields, costMap, insertSet, costIdMap, detailRecentCostMap, detailKeyMap, dataMap, entryIdList);

        // 记录期初数据，key为分录id与明细key
        Map<String, RecentCostInfo> beginMap = new HashMap<>(16);
        // 记录单据各明细的成本数据，key为分录id与明细key
        Map<String, RecentCostInfo> billCostMap = new HashMap<>(16);
        // 零单价、负单价分录
        Set<Long> zeroEntryIds = new HashSet<>(16);
        Set<Long> negativeEntryIds = new HashSet<>(16);
        //负数期末数量
        Set<Long> negativeQtyEntryIds = new HashSet<>(16);

        // 第一步，计算所有单据的初始成本
        for (Long entryId : entryIdList) {
            List<BillInfo> list = dataMap.get(entryId);
            // The last row of an entry is its summary row, because of the sort on costsubelement.
            BillInfo parentBillInfo = list.get(list.size() - 1);
            // Entries that already have an error are skipped, except in pre-calculation.
            if (errorMsgMap.containsKey(parentBillInfo.getKey()) && !preCal) {
                continue;
            }
            String type = parentBillInfo.getQueueType();

            // 记录每一条明细的原期初数据
            for (BillInfo billInfo : list) {
                RecentCostInfo recentCostInfo = detailRecentCostMap.get(billInfo.getDetailId());
                // A copy of the balance before this entry, kept as the report's opening balance.
                RecentCostInfo beginInfo = recentCostInfo.copy();
                handlePrecision(beginInfo, billInfo.getQtyPrecision(), billInfo.getAmtPrecision(), billInfo.getPricePrecision());
                beginMap.put(getEntryAndDetailKey(billInfo), beginInfo);
            }

            // 入库单据按是否存在设置是否忽略零成本
            if ("1".equals(type)) {
                // Inbound gifts ignore zero cost.
                parentBillInfo.setIgnoreZeroCost(parentBillInfo.isPresent());
            }

            // Only forward runs price entries; reverse runs use the bill's own figures in step 3.
            if ("1".equals(opType)) {
                // 在计算明细时会更新billcostMap
                for (BillInfo billInfo : list) {
                    BigDecimal qty = billInfo.getQty();
                    BigDecimal cost = billInfo.getCost();
                    BigDecimal unitactualcost = billInfo.getPrice();
                    RecentCostInfo rcInfo = new RecentCostInfo();
                    rcInfo.setRecentQty(qty);
                    rcInfo.setRecentCost(cost);
                    rcInfo.setRecentPrice(unitactualcost);
                    // Seed value for each entry and detail; it is overwritten when a price is
                    // fetched.
                    billCostMap.put(getEntryAndDetailKey(billInfo), rcInfo);
                }
                if ("1".equals(type)) {
                    Set<Long> entryIds = inBillFetchPrice(list, detailKeyMap, detailRecentCostMap, parentBillInfo, billCostMap);
                    // 入库
                    if (entryIds != null) {
                        // 获取单条记录计算后的成本
                        RecentCostInfo recentCostInfo = detailRecentCostMap.get(parentBillInfo.getDetailId());
                        boolean isCalByCostElement = calByElementMap.get(parentBillInfo.getCostAccountId());
                        // 获取单价
                        BigDecimal unitCost = fetchCostByRecentCost(parentBillInfo.getPricePrecision(), parentBillInfo.getAmtPrecision(), recentCostInfo, isCalByCostElement);

                        // 数量先于金额校验
                        if (recentCostInfo.getRecentQty().compareTo(BigDecimal.ZERO) < 0) {
                            // Example: a balance of -5 units goes to the negative quantity lookup,
                            // even when its unit cost is also negative.
                            negativeQtyEntryIds.addAll(entryIds);
                        } else if (unitCost.signum() < 0 ) {
                            negativeEntryIds.addAll(entryIds);
                        } else {
                            zeroEntryIds.addAll(entryIds);
                        }
                    }
                } else { // 出库
                    // 出库和调拨出库
                    Set<Long> entryIds = outBillFetchPrice(list, detailKeyMap, detailRecentCostMap, parentBillInfo, billCostMap);
                    if (entryIds != null) {
                        // 获取单条记录计算后的成本
                        RecentCostInfo recentCostInfo = detailRecentCostMap.get(parentBillInfo.getDetailId());
                        boolean isCalByCostElement = calByElementMap.get(parentBillInfo.getCostAccountId());
                        // 获取单价
                        BigDecimal unitCost = fetchCostByRecentCost(parentBillInfo.getPricePrecision(), parentBillInfo.getAmtPrecision(), recentCostInfo, isCalByCostElement);
                        // 数量先于金额校验
                        if (recentCostInfo.getRecentQty().compareTo(BigDecimal.ZERO) < 0) {
                            negativeQtyEntryIds.addAll(entryIds);
                        } else if (unitCost.signum() < 0) {
                            negativeEntryIds.addAll(entryIds);
                        } else {
                            zeroEntryIds.addAll(entryIds);
                        }
                    }
                }
            }
        }

        // 第二步，缓存零单价、负单价信息
        cacheZeroPrice(new ArrayList<>(zeroEntryIds));
        cacheNegativePrice(new ArrayList<>(negativeEntryIds));
        //缓存负数量需要计算单价的分录
        cacheNegativeQty(new ArrayList<>(negativeQtyEntryIds));

        // 第三步，计算实际成本，获取所有单据的期末数量、期末单价、期末金额信息
        for (Long entryId : entryIdList) {
            List<BillInfo> list = dataMap.get(entryId);
            BillInfo parentBillInfo = list.get(list.size() - 1);
            String type = parentBillInfo.getQueueType();
            Map<Long, RecentCostInfo> costAdjustDetailMap = new HashMap<>(16);
            // Reverse run: the figures are negated. Example: an inbound of 10 units costing 100
            // becomes -10 and -100, so rolling it in removes it from the balance.
            if (!"1".equals(opType)) {
                for (BillInfo billInfo : list) {
                    BigDecimal qty = billInfo.getQty();
                    BigDecimal cost = billInfo.getCost();
                    BigDecimal unitactualcost = billInfo.getPrice();
                    // 数量和金额取反
                    RecentCostInfo inInfo = new RecentCostInfo();
                    inInfo.setRecentCost(cost.negate());
                    inInfo.setRecentQty(qty.negate());
                    inInfo.setRecentPrice(unitactualcost);
                    billCostMap.put(getEntryAndDetailKey(billInfo), inInfo);
                }
            } else {
                // 先重置状态量
                negativeEntryIds.clear();
                zeroEntryIds.clear();
                negativeQtyEntryIds.clear();

                for (BillInfo billInfo : list) {
                    //重置取价类型
                    billInfo.getPriceTypes().clear();
                    billInfo.getPriceTypeNames().clear();
                    billInfo.setDealCostPriceSource(true);
                }

                // 入库
                if ("1".equals(type)) {
                    Set<Long> entryIds = inBillFetchPrice(list, detailKeyMap, detailRecentCostMap, parentBillInfo, billCostMap);
                    if (entryIds != null) {
                        // 获取单条记录计算后的成本
                        RecentCostInfo recentCostInfo = detailRecentCostMap.get(parentBillInfo.getDetailId());
                        boolean isCalByCostElement = calByElementMap.get(parentBillInfo.getCostAccountId());
                        // 获取单价
                        BigDecimal unitCost = fetchCostByRecentCost(parentBillInfo.getPricePrecision(), parentBillInfo.getAmtPrecision(), recentCostInfo, isCalByCostElement);
                        // 数量先于金额校验
                        if (recentCostInfo.getRecentQty().compareTo(BigDecimal.ZERO) < 0 ) {
                            negativeQtyEntryIds.addAll(entryIds);
                        } else if ( unitCost.signum() < 0) {
                            negativeEntryIds.addAll(entryIds);
                        } else {
                            zeroEntryIds.addAll(entryIds);
                        }
                    }
                    String accountCostType = parentBillInfo.getAccountcosttype();
                    long eid = parentBillInfo.getBillEntryId();
                    // For accounts whose cost type is not "C", the prices recorded for this entry
                    // are summed and kept. These are the summary and detail keys starting with its
                    // id. A later entry whose failentryid points here can then take the sum as its
                    // profit center price.
                    if (!"C".equals(accountCostType) && billCostMap.size() > 0) {
                        BigDecimal totalFailPrice = BigDecimal.ZERO;
                        for (Map.Entry<String, RecentCostInfo> billCost : billCostMap.entrySet()) {
                            String key = billCost.getKey();
                            String[] keys = key.split("#");
                            // Keys have the form "entryId#detailId".
                            String entryIdStr = keys[0];
                            if (Long.parseLong(entryIdStr) == eid) {
                                totalFailPrice = totalFailPrice.add(billCost.getValue().getRecentPrice());
                            }
                        }
                        if (totalFailPrice.compareTo(BigDecimal.ZERO) != 0) {
                            failEidPriceMap.put(eid, totalFailPrice);
                        }
                    }

                }  else { // 出库
                    RecentCostInfo curRecentCostInfo = detailRecentCostMap.get(parentBillInfo.getDetailId());
                    // 结存数量不为0且结存金额为0时忽略零成本
                    parentBillInfo.setIgnoreZeroCost(curRecentCostInfo.getRecentQty().compareTo(BigDecimal.ZERO) != 0 &&
                            curRecentCostInfo.getRecentCost().compareTo(BigDecimal.ZERO) == 0);

                    // 出库和调拨出库
                    Set<Long> entryIds = outBillFetchPrice(list, detailKeyMap, detailRecentCostMap, parentBillInfo, billCostMap);
                    if (entryIds != null) {
                        RecentCostInfo recentCostInfo = detailRecentCostMap.get(parentBillInfo.getDetailId());
                        boolean isCalByCostElement = calByElementMap.get(parentBillInfo.getCostAccountId());
                        // 获取单价
                        BigDecimal unitCost = fetchCostByRecentCost(parentBillInfo.getPricePrecision(), parentBillInfo.getAmtPrecision(), recentCostInfo, isCalByCostElement);
                        // 数量先于金额校验
                        if (recentCostInfo.getRecentQty().compareTo(BigDecimal.ZERO) < 0) {
                            negativeQtyEntryIds.addAll(entryIds);
                        } else if (unitCost.signum() < 0) {
                            negativeEntryIds.addAll(entryIds);
                        } else {
                            zeroEntryIds.addAll(entryIds);
                        }
                    }
                }

                // 取价后单价为负时处理负单价
                RecentCostInfo recentCostInfo = detailRecentCostMap.get(parentBillInfo.getDetailId());

                boolean isCalByCostElement = calByElementMap.get(parentBillInfo.getCostAccountId());
                // 获取单价
                BigDecimal recentUnitCost = fetchCostByRecentCost(parentBillInfo.getPricePrecision(), parentBillInfo.getAmtPrecision(), recentCostInfo, isCalByCostElement);
                // A negative recent unit cost after pricing may switch the entry to the negative
                // price lookup.
                if (recentUnitCost.signum() < 0) {
                    isNeedNegPrice(entryId, list, parentBillInfo, negativeEntryIds);
                }

                // 成本价来源
                String costpricesourcestr = parentBillInfo.getCostpricesource();
                StringBuilder costpricesourceSb = new StringBuilder();
                if (StringUtils.isNotEmpty(costpricesourcestr)) {
                    // A source that does not end in a comma is first converted to its value list.
                    if(!costpricesourcestr.endsWith(",")){
                        costpricesourcestr = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesourcestr);
                    }
                    costpricesourceSb.append(costpricesourcestr);
                }

                // 遍历每一张子单据
                for (BillInfo billInfo : list) {
                    String key = detailKeyMap.get(billInfo.getDetailId());
                    // 是否明细数据（条目）
                    boolean isDetail = isDetail(key);
                    // Only element rows are priced; the summary row gets its totals from them
                    // below.
                    if (isDetail) {
                        // 赋值零值负值单价
                        if (zeroEntryIds.contains(billInfo.getBillEntryId())) {
                            // Zero, negative and negative-quantity results are applied in that
                            // order. When an entry is in more than one set, the result applied
                            // last is kept.
                            BigDecimal[] costs = {BigDecimal.ZERO, BigDecimal.ZERO};
                            costs = fetchZeroPrice(billInfo, costpricesourceSb, costpricesourcestr);
                            RecentCostInfo rcInfo = billCostMap.get(getEntryAndDetailKey(billInfo));
                            rcInfo.setRecentCost(costs[0]);
                            rcInfo.setRecentPrice(costs[1]);
                        }
                        if (negativeEntryIds.contains(billInfo.getBillEntryId())) {
                            BigDecimal[] costs = {BigDecimal.ZERO, BigDecimal.ZERO};
                            costs = fetchNegativePrice(billInfo, costpricesourceSb, costpricesourcestr);
                            RecentCostInfo rcInfo = billCostMap.get(getEntryAndDetailKey(billInfo));
                            rcInfo.setRecentCost(costs[0]);
                            rcInfo.setRecentPrice(costs[1]);
                        }
                        //当期数量为负数, 重新计算单价
                        if(negativeQtyEntryIds.contains(billInfo.getBillEntryId())){
                            BigDecimal[] costs = {BigDecimal.ZERO, BigDecimal.ZERO};
                            costs = fetchNegativeQty(billInfo, costpricesourceSb, costpricesourcestr);
                            RecentCostInfo rcInfo = billCostMap.get(getEntryAndDetailKey(billInfo));
                            rcInfo.setRecentCost(costs[0]);
                            rcInfo.setRecentPrice(costs[1]);
                        }

                        //未取到价格类型且非采购单据时，获取建议价
                        if (billInfo.getPriceTypes().isEmpty() && isNotPurBill(parentBillInfo)) {
                            fetchSuggestedPrice();
                        }

                        BigDecimal billQty = billInfo.getQty();
                        long eid = billInfo.getBillEntryId();
                        long costSubElement = billInfo.getCostSubElementId();

                        BigDecimal queueSign = billInfo.getSignnum();
                        // The sign is the quantity sign times signnum; the quantity was already
                        // signed in buildBillInfo.
                        BigDecimal sign = new BigDecimal(billQty.signum()).multiply(queueSign);
                        RecentCostInfo rcInfo = billCostMap.get(getEntryAndDetailKey(billInfo));
                        BigDecimal unitCost = BigDecimal.ZERO;
                        BigDecimal actualCost = BigDecimal.ZERO;
                        if (rcInfo != null) {
                            unitCost = rcInfo.getRecentPrice();
                            actualCost = rcInfo.getRecentCost();
                        }
                        // 数量为0时按成本取符号
                        sign = BigDecimal.ZERO.equals(sign) ? new BigDecimal(actualCost.signum()).multiply(queueSign) : sign;

                        // A zero unit cost counts as positive.
                        BigDecimal priceSignum = new BigDecimal(unitCost.signum());
                        priceSignum = BigDecimal.ZERO.equals(priceSignum) ? BigDecimal.ONE : priceSignum;

                        // Example: bill quantity 10 with signnum -1 is -10 here, so the sign is 1.
                        // A fetched cost of -20 at price 2 stays -20 here, while 20 goes to the
                        // record map, which lacks the last signnum factor.
                        actualCost = actualCost.abs().multiply(sign).multiply(priceSignum).multiply(queueSign);
                        // 缓存成本
                        if (!billInfo.getPriceTypes().contains(BILL_PRICE)) { // 单据原单价不进入成本记录表
                            recordMap.put(eid + "|" + costSubElement, new BigDecimal[]{actualCost.abs().multiply(sign).multiply(priceSignum), unitCost});
                            // Entries are split by whether their account calculates by element,
                            // for writeCostRecordEntry.
                            costRecordEntrySet.add(eid);
                            if (isCalByCostElement) {
                                byElementCostRecordEntrySet.add(eid);
                            } else {
                                noneElementCostRecordEntrySet.add(eid);
                            }
                        }

                        if (rcInfo != null) {
                            // 仅调整实际成本
                            rcInfo.setRecentCost(actualCost);
                            // The summary row takes on each detail's change in cost and in price.
                            parentBillInfo.setCost(parentBillInfo.getCost().add(rcInfo.getRecentCost().subtract(billInfo.getCost())));
                            parentBillInfo.setPrice(parentBillInfo.getPrice().add(rcInfo.getRecentPrice().subtract(billInfo.getPrice())));
                        }

                        parentBillInfo.addAllPriceTypeName(billInfo.getPriceTypeNames());
                        parentBillInfo.addAllPriceType(billInfo.getPriceTypes());
                    }
                }

                // 更新成本价来源
                if (costpricesourceSb.length() > 0 && isCostRec()) {
                    String costPriceSourceStr = costpricesourceSb.substring(0, costpricesourceSb.length() - 1);
                    String designated = "0";
                    String costPriceSource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costPriceSourceStr);
                    CostPriceSourceTypeEnum costPriceSourceTypeEnum = CostPriceSourceTypeEnum.getEnumByValue(costPriceSource);
                    if (costPriceSourceTypeEnum != null) {
                        designated = costPriceSourceTypeEnum.getDesignated();
                    }

                    String costPriceSourceStrs = CostPriceSourceTypeEnum.getCostPriceSourceValue(costPriceSourceStr);
                    if (StringUtils.isNotEmpty(costPriceSourceStrs)) {
                        boolean isUpdateFromExpCalcute =  CostPriceSourceTypeHelper.isUpdateFromExpCalcute(auditType, costPriceSourceStrs);
                        if (!isUpdateFromExpCalcute) {
                            updateCostPricesParams.add(new Object[]{costPriceSourceStrs, designated, entryId});
                            parentBillInfo.setCostpricesource(costPriceSourceStrs);
                        }
                    }

                }
                // 更新到单据信息
                RecentCostInfo parentInInfo = new RecentCostInfo();
                parentInInfo.setRecentCost(parentBillInfo.getCost());
                parentInInfo.setRecentQty(parentBillInfo.getQty());
                parentInInfo.setRecentPrice(parentBillInfo.getPrice());
                // The summary totals are stored for step 4.
                billCostMap.put(getEntryAndDetailKey(parentBillInfo), parentInInfo);
            }

            int pricePrecision = parentBillInfo.getPricePrecision();
            int amountPrecision = parentBillInfo.getAmtPrecision();
            int qtyPrecision = parentBillInfo.getQtyPrecision();

            // 第四步，处理期初、最新成本、发出信息（入库出库)，先处理非明细数据
            for (BillInfo billInfo : list) {
                String key = detailKeyMap.get(billInfo.getDetailId());
                boolean isDetail = isDetail(key);

                if (!isDetail) {
                    // 最近成本的计算
                    // 1.用期初的数量，金额；加上入库的数量，金额，计算入库后数量，金额
                    // 2.用本次的数量，金额；减去出库的数量，金额，计算出库后数量，金额
                    // 入库，出库互斥
                    RecentCostInfo recentCostInfo = detailRecentCostMap.get(billInfo.getDetailId());
                    // 缓存期初余额
                    RecentCostInfo beginInfo = recentCostInfo.copy();
                    handlePrecision(beginInfo, billInfo.getQtyPrecision(), billInfo.getAmtPrecision(), billInfo.getPricePrecision());
                    beginMap.put(getEntryAndDetailKey(billInfo), beginInfo);

                    RecentCostInfo inInfo = null;
                    RecentCostInfo outInfo = null;
                    if ("1".equals(type)) { // 入库
                        inInfo = billCostMap.get(getEntryAndDetailKey(billInfo));
                    } else { // 出库
                        outInfo = billCostMap.get(getEntryAndDetailKey(billInfo));
                    }

                    // End balance = balance + inbound − outbound. Example: 10 units worth 100,
                    // less an outbound of 2 units worth 20, gives 8 units worth 80.
                    BigDecimal endCost = recentCostInfo.getRecentCost().add(inInfo == null ? BigDecimal.ZERO : inInfo.getRecentCost()).subtract(outInfo == null ? BigDecimal.ZERO : outInfo.getRecentCost());
                    BigDecimal endQty = recentCostInfo.getRecentQty().add(inInfo == null ? BigDecimal.ZERO : inInfo.getRecentQty()).subtract(outInfo == null ? BigDecimal.ZERO : outInfo.getRecentQty());

                    recentCostInfo.setRecentCost(endCost);
                    recentCostInfo.setRecentQty(endQty);
                    // Rounded to the summary row's precisions.
                    handlePrecision(recentCostInfo, qtyPrecision, amountPrecision, pricePrecision);

                    // 更新业务明细数据
                    if (inInfo != null) {
                        // The bill row takes the figures that went into the balance, for the
                        // report text.
                        billInfo.setCost(inInfo.getRecentCost());
                        billInfo.setPrice(inInfo.getRecentPrice());
                        billInfo.setQty(inInfo.getRecentQty());
                    } else {
                        if (outInfo != null) {
                            billInfo.setCost(outInfo.getRecentCost());
                            billInfo.setPrice(outInfo.getRecentPrice());
                            billInfo.setQty(outInfo.getRecentQty());
                        }
                    }
                }
            }

            // 再处理明细数据
            for (BillInfo billInfo : list) {
                String key = detailKeyMap.get(billInfo.getDetailId());
                boolean isDetail = isDetail(key);
                if (isDetail) {
                    // 最近成本的计算
                    // 1.用期初的数量，金额；加上入库的数量，金额，计算入库后数量，金额
                    // 2.用本次的数量，金额；减去出库的数量，金额，计算出库后数量，金额
                    // 入库，出库互斥
                    RecentCostInfo recentCostInfo = detailRecentCostMap.get(billInfo.getDetailId());

                    // 缓存期初余额
                    RecentCostInfo beginInfo = recentCostInfo.copy();
                    handlePrecision(beginInfo, billInfo.getQtyPrecision(), billInfo.getAmtPrecision(), billInfo.getPricePrecision());
                    beginMap.put(getEntryAndDetailKey(billInfo), beginInfo);

                    RecentCostInfo inInfo = null;
                    RecentCostInfo outInfo = null;
                    if ("1".equals(type)) { // 入库
                        inInfo = billCostMap.get(getEntryAndDetailKey(billInfo));
                    } else { // 出库
                        outInfo = billCostMap.get(getEntryAndDetailKey(billInfo));
                    }

                    BigDecimal endCost = recentCostInfo.getRecentCost().add(inInfo == null ? BigDecimal.ZERO : inInfo.getRecentCost()).subtract(outInfo == null ? BigDecimal.ZERO : outInfo.getRecentCost());
                    BigDecimal endQty = recentCostInfo.getRecentQty().add(inInfo == null ? BigDecimal.ZERO : inInfo.getRecentQty()).subtract(outInfo == null ? BigDecimal.ZERO : outInfo.getRecentQty());
                    recentCostInfo.setRecentCost(endCost);
                    recentCostInfo.setRecentQty(endQty);
                    handlePrecision(recentCostInfo, qtyPrecision, amountPrecision, pricePrecision);

                    // 更新业务明细数据
                    if (inInfo != null) {
                        billInfo.setCost(inInfo.getRecentCost());
                        billInfo.setPrice(inInfo.getRecentPrice());
                        billInfo.setQty(inInfo.getRecentQty());
                    } else {
                        if (outInfo != null) {
                            billInfo.setCost(outInfo.getRecentCost());
                            billInfo.setPrice(outInfo.getRecentPrice());
                            billInfo.setQty(outInfo.getRecentQty());
                        }
                    }

                    RecentCostInfo parentRcInfo = detailRecentCostMap.get(parentBillInfo.getDetailId());

                    handlePrecision(billInfo, qtyPrecision, amountPrecision, pricePrecision);
                    // May queue an adjustment for this element when its balance needs correcting.
                    checkRecentCost(recentCostInfo, parentRcInfo, billInfo, costAdjustDetailMap);
                }
            }

            // 第五步：检查期末数量及单据信息，有错误时记录错误信息
            if ("cal_costrecord".equals(entityName)) {
                // Cost records only: the negative balance and bill checks. An error records the
                // entry's identifying values and skips its results.
                String negEndQtyErrMsg = checkNegEndQty(detailRecentCostMap, list);
                String errorMsg = checkBillInfo(parentBillInfo);
                errorMsg = errorMsg == null ? negEndQtyErrMsg : errorMsg + "\r\n" + negEndQtyErrMsg;
                if (!StringUtils.isEmpty(errorMsg)) {
                    errorMsgMap.put(parentBillInfo.getKey(), new Object[]{parentBillInfo.getBizbillId(), errorMsg,
                            parentBillInfo.getBillNo(), parentBillInfo.getMaterialNum(), parentBillInfo.getCostAccountId(),
                            parentBillInfo.getBillId(), parentBillInfo.getBillEntryId(), parentBillInfo.getMaterialId()});
                    continue;
                }
            }

            // 存在错误时不再生成结果
            if (!errorMsgMap.isEmpty()) {
                continue;
            }

            // 处理父单
            RecentCostInfo parentRcInfo = detailRecentCostMap.get(parentBillInfo.getDetailId());
            RecentCostInfo parentBeginInfo = beginMap.get(getEntryAndDetailKey(parentBillInfo));
            String parentKey = detailKeyMap.get(parentBillInfo.getDetailId());
            DynamicObject parentRptInfo = rptMap.get(getRptKey(parentKey));
            // The sequence starts from the report's next row number.
            int currSeq = getCurrSeq(parentRptInfo);
            // Post-increment: with currSeq 5, nextSeq is set to 5 for the summary row, which
            // addRptEntry uses and advances. Each element row sets the next number again before
            // its own addRptEntry.
            parentRptInfo.set("nextSeq", currSeq++);
            handlePrecision(parentBillInfo, parentBillInfo.getQtyPrecision(), parentBillInfo.getAmtPrecision(), parentBillInfo.getPricePrecision());
            addRptEntry(parentRptInfo, parentBillInfo, parentBeginInfo, parentRcInfo);
            entryCount++;

            BigDecimal befRecQty = parentBeginInfo.getRecentQty();
            BigDecimal befRecCOst = parentBeginInfo.getRecentCost();
            BigDecimal aftRecQty = parentRcInfo.getRecentQty();
            BigDecimal aftRecCost = parentRcInfo.getRecentCost();
            long eId = parentBillInfo.getBillEntryId();
            long billId = parentBillInfo.getBillId();
            // The balances before and after are collected for the fluctuation event.
            pricFluctHolder.addFuctuationParams(befRecQty, befRecCOst, aftRecQty, aftRecCost, eId, billId);

            // 处理子单
            for (int i = 0; i < list.size() - 1; i++) {
                BillInfo billInfo = list.get(i);
                long costSubElement = billInfo.getCostSubElementId();
                // A row with sub element -1 gets no element report row.
                if (costSubElement == -1) {
                    continue;
                }

                String key = detailKeyMap.get(billInfo.getDetailId());
                // An element key differs from the summary key only in its last two segments, so
                // this is the same report.
                DynamicObject rptInfo = rptMap.get(getRptKey(key));
                parentRptInfo.set("nextSeq", currSeq++);
                RecentCostInfo recentCostInfo = detailRecentCostMap.get(billInfo.getDetailId());
                RecentCostInfo beginInfo = beginMap.get(getEntryAndDetailKey(billInfo));

                addRptEntry(rptInfo, billInfo, beginInfo, recentCostInfo);
                entryCount++;
            }

            // 处理成本调整单
            DynamicObject costAdjustbill = costAdjustMap.get(parentBillInfo.getBillEntryId());
            DynamicObject costAdjustEntry = costAdjustEntryMap.get(parentBillInfo.getBillEntryId());

            // Adjustment rows are added only when both the bill and its entry were created for
            // this entry.
            if (costAdjustbill != null && costAdjustEntry != null) {
                entryCount += addRptEntry4CostAdjust(parentRptInfo, parentBillInfo, parentRcInfo, costAdjustDetailMap, costAdjustbill, costAdjustEntry);
            }
        }

        // 缓存前置需要计算负数量单价的分录
        cacheNegativeQty(new ArrayList<>(preNeedNegQtyPriceEntryIds));

        // No recent cost changes are kept when any entry failed.
        if (!errorMsgMap.isEmpty()) {
            return entryCount;
        }

        // 保存计算后的最新余额表（期末）成本信息
        writeRecentCost(costMap, insertSet, costIdMap, onFields);

        return entryCount;
    }

    private void fetchSuggestedPrice() {
    }

    /**
     * 是否标记该明细按负成本来结算<br>
     */
    public static void isNeedNegPrice(Long entryId, List<BillInfo> list,
            BillInfo parentBillInfo, Set<Long> negativeEntryIds) {
        // Static helper. If any row of the entry took the recent price, all price tags of the rows
        // and of the summary are cleared and the entry is added to the negative price set;
        // otherwise nothing changes.
        boolean isRecCost = false;
        for (BillInfo billInfo : list) {
            if (billInfo.getPriceTypes().contains(RECENT_PRICE)) {
                isRecCost = true;
                break;
            }
        }
        if (isRecCost) {
            //有明细取了最新成本时，清除所有明细及父单据的取价信息
            for (BillInfo billInfo : list) {
                billInfo.getPriceTypeNames().clear();
                billInfo.getPriceTypes().clear();
            }
            parentBillInfo.getPriceTypeNames().clear();
            parentBillInfo.getPriceTypes().clear();
            //记录需要按负成本取价的分录id
            negativeEntryIds.add(entryId);
        }
    }

    /**
     * @Description 检查负结存，并返回提示信息
     * @param detailRecentCostMap
     * @param list
     * @return
     */
    private String checkNegEndQty(Map<Long, RecentCostInfo> detailRecentCostMap,
            List<BillInfo> list) {
        // Returns the message for the first outbound row whose balance is negative in an
        // organization that forbids negative balances, or an empty string. The check is skipped
        // for non-posting runs, when no organization forbids negative balances, and for
        // im_transinbill.
        String negEndQtyErrMsg = "";
        if (!isCostRecPostOp()) {
            return negEndQtyErrMsg;
        }
        if (keyOrgValueMap.isEmpty() || "im_transinbill".equals(bizBillEntity)) {
            return negEndQtyErrMsg;
        }
        for (BillInfo billInfo : list) {
            //队列类型
            String queueType = billInfo.getQueueType();
            //数量
            BigDecimal qty = billInfo.getQty();
            //是否正向计算
            BigDecimal opType = "1".equals(this.opType) ? BigDecimal.ONE : new BigDecimal("-1");
            //明细最新成本、单价
            RecentCostInfo recentCostInfo = detailRecentCostMap.get(billInfo.getDetailId());
            long billEntryId = billInfo.getBillEntryId();
            Long invOrgId = entryInvOrgIdMap.get(Long.valueOf(billEntryId));
            boolean isNotAllowNegEndQty =
                    keyOrgValueMap.containsKey(CalDbParamConstant.NOT_NEG_QTY + invOrgId);
            //是否进队列
            boolean isInQueue = "1".equals(queueType);
            //是否出队列
            boolean isOutQueue = "0".equals(queueType);
            //判断是否出库
            boolean isOut = (isInQueue && qty.multiply(opType).signum() < 0)
                    || (isOutQueue && qty.multiply(opType).signum() > 0);
            // Outbound means an inbound-queue row with a negative quantity, or an outbound-queue
            // row with a positive quantity, each scaled by the run direction. Example: an
            // outbound-queue row of 3 units in a forward run is outbound.
            if (isOut && recentCostInfo.getRecentQty().compareTo(BigDecimal.ZERO) < 0
                    && isNotAllowNegEndQty) {
                // 出现负结存
                // 结存数量小于0，不允许计算。
                String msgFormat =
                        ResManager.loadKDString("结存数量小于0, 请确认。“%3$s“物料【%1$s（%2$s）】",
                                "MoveAddAverageCalculate4Sync_1", "fi-cal-business", new Object[0]);
                String costAcctName =
                        getCostAcctIdNameMap().get(Long.valueOf(billInfo.getCostAccountId()));
                String costAcctNameMsg = "";
                if (StringUtils.isNotEmpty(costAcctName)) {
                    costAcctNameMsg =
                            ResManager.loadKDString("成本账簿【%s】", "CalMoveAddAverageNewProcess_2",
                                    "fi-cal-business", new Object[0]);
                    costAcctNameMsg = String.format(costAcctNameMsg, costAcctName);
                }
                // %1 is the material number, %2 the material name and %3 the account text.
                negEndQtyErrMsg = String.format(msgFormat, billInfo.getMaterialNum(),
                        billInfo.getMaterialName(), costAcctNameMsg);
                break;
            }
        }
        return negEndQtyErrMsg;
    }

    /**
     * 
     * @Description 决定是否重新拿最新的成本单价信息
     * @param detailRecentCostMap
     * @param billCostMap
     * @param list
     * @param parentBillInfo
     */
    private void reGetNewRecentCostInfo(Map<Long, RecentCostInfo> detailRecentCostMap,
            Map<Long, String> detailKeyMap, Map<String, RecentCostInfo> billCostMap,
            List<BillInfo> list, BillInfo parentBillInfo) {
        // 队列类型
        String type = parentBillInfo.getQueueType();
        // 获取关联明细最新成本单价信息
        RecentCostInfo curRecentCostInfo = detailRecentCostMap.get(parentBillInfo.getDetailId());
        if ("0".equals(type)) {// 出队列

            //库存流水是否是零成本
            boolean ignoreZeroCost = parentBillInfo.isIgnoreZeroCost();
            if (!ignoreZeroCost) {
                //结存数量不为零,且成本为零
                parentBillInfo.setIgnoreZeroCost(
                        (curRecentCostInfo.getRecentQty().compareTo(BigDecimal.ZERO) != 0) && (curRecentCostInfo
                                .getRecentCost().compareTo(BigDecimal.ZERO) == 0));

            }
        }
        //是否取了最新单价或零成本
        boolean isRecOrZeroPrice = hasPrice(list, RECENT_PRICE, STRAGE_ZERO_PRICE);
        //重新取最新单价
        if (isRecOrZeroPrice) {
            fetchRecentPrice(parentBillInfo, curRecentCostInfo);
        }
    }

    /**
     * 当前计算组织对应的参数值:无成本暂估时取零成本，并且单据是外购单据
     * @param parentBillInfo
     * @return
     */
    private boolean isNotPurBill(BillInfo parentBillInfo) {
        //核算组织对应的 无成本暂估时取零成本
        boolean purZeroPrice = calOrgPurZeroCostMap.get(parentBillInfo.getCalOrgId()).booleanValue();
        //是否是外购
        boolean isPur = "im_purinbill".equals(parentBillInfo.getBizEntityObject())
                || "im_mdc_ominbill".equals(parentBillInfo.getBizEntityObject())
                || "im_ospurinbill".equals(parentBillInfo.getBizEntityObject());

        // True for bills that are not purchase bills. For im_purinbill, im_mdc_ominbill and
        // im_ospurinbill it returns the organization's purchase zero-cost flag.
        return !isPur || (isPur && purZeroPrice);
    }

    /**
     * 入库明细按顺序取价，返回需按零成本取价的分录id
     * 
     * @param list
     */
    private Set<Long> inBillFetchPrice(List<BillInfo> list, Map<Long, String> detailKeyMap,
            Map<Long, RecentCostInfo> detailRecentCostMap, BillInfo parentBillInfo,
            Map<String, RecentCostInfo> billCostMap) {
        // Runs the inbound price chain and returns the entry ids that still need a zero-cost
        // price, or null. The order is group price, inventory zero cost, strategy sync price, bill
        // price, recent price, profit center price and zero price. Each step runs only when the
        // tags it lists are absent. Recent and zero price also need the entry not to ignore zero
        // cost, and isNotPurBill to be true.
        if (!isCostRecPostOp()) {
            return null;
        }
        // 策略组价格
        fetchPrice(list, detailKeyMap, billCostMap, GROUP_PRICE, detailRecentCostMap);
        if (!hasPrice(list, GROUP_PRICE)) {
            // 库存流水零成本
            fetchPrice(list, detailKeyMap, billCostMap, INVENTORY_TRANSACTION_ZEROCOST,
                    detailRecentCostMap);
        }
        if (!hasPrice(list, GROUP_PRICE, INVENTORY_TRANSACTION_ZEROCOST)) {
            // 获取成本策略同步成本
            fetchPrice(list, detailKeyMap, billCostMap, STRATEGY_SYNC_PRICE, detailRecentCostMap);
        }
        // Bill price is gated only by the zero-cost tag; fetchPrice itself skips rows already
        // tagged with group or sync price.
        if (!hasPrice(list, INVENTORY_TRANSACTION_ZEROCOST)) {
            // 单据上取值
            fetchPrice(list, detailKeyMap, billCostMap, BILL_PRICE, detailRecentCostMap);
        }
        if (!hasPrice(list, GROUP_PRICE, STRATEGY_SYNC_PRICE, BILL_PRICE,
                INVENTORY_TRANSACTION_ZEROCOST)) {
            if (!parentBillInfo.isIgnoreZeroCost() && isNotPurBill(parentBillInfo)) {
                // 最新成本
                fetchPrice(list, detailKeyMap, billCostMap, RECENT_PRICE, detailRecentCostMap);
            }
        }
        // Profit center price applies only when none of the earlier sources succeeded.
        if (!hasPrice(list, GROUP_PRICE, STRATEGY_SYNC_PRICE, BILL_PRICE, RECENT_PRICE,
                INVENTORY_TRANSACTION_ZEROCOST)) {
            // 获取利润中心成本
            fetchPrice(list, detailKeyMap, billCostMap, PROFITCENTER_FAIL_PRICE, detailRecentCostMap);
        }
        if (!hasPrice(list, GROUP_PRICE, STRATEGY_SYNC_PRICE, BILL_PRICE, RECENT_PRICE,
                INVENTORY_TRANSACTION_ZEROCOST,PROFITCENTER_FAIL_PRICE)) {
            if (!parentBillInfo.isIgnoreZeroCost() && isNotPurBill(parentBillInfo)) {
                // 零成本(无成本暂估时取零成本)
                return fetchPrice(list, detailKeyMap, billCostMap, STRAGE_ZERO_PRICE, detailRecentCostMap);
            }
        }
        return null;
    }

    /**
     * 出库明细按顺序取价，返回需按零成本取价的分录id
     * 
     * @param list
     * @param billCostMap
     */
    private Set<Long> outBillFetchPrice(List<BillInfo> list, Map<Long, String> detailKeyMap,
            Map<Long, RecentCostInfo> detailRecentCostMap, BillInfo parentBillInfo,
            Map<String, RecentCostInfo> billCostMap) {

        // Outbound chain. The steps match the inbound chain except that there is no profit center
        // step, recent price has no further condition, and zero price is allowed only for
        // non-purchase entities, whatever the organization flag says.
        if (!isCostRecPostOp()) {
            return null;
        }
        // 策略组价格
        fetchPrice(list, detailKeyMap, billCostMap, GROUP_PRICE, detailRecentCostMap);
        if (!hasPrice(list, GROUP_PRICE)) {
            // 库存流水零成本
            fetchPrice(list, detailKeyMap, billCostMap, INVENTORY_TRANSACTION_ZEROCOST,
                    detailRecentCostMap);
        }
        if (!hasPrice(list, GROUP_PRICE, INVENTORY_TRANSACTION_ZEROCOST)) {
            // 获取成本策略同步成本
            fetchPrice(list, detailKeyMap, billCostMap, STRATEGY_SYNC_PRICE, detailRecentCostMap);
        }
        if (!hasPrice(list, INVENTORY_TRANSACTION_ZEROCOST)) {
            // 单据上取值
            fetchPrice(list, detailKeyMap, billCostMap, BILL_PRICE, detailRecentCostMap);
        }
        if (!hasPrice(list, GROUP_PRICE, STRATEGY_SYNC_PRICE, BILL_PRICE,
                INVENTORY_TRANSACTION_ZEROCOST)) {
            // 最新成本
            fetchPrice(list, detailKeyMap, billCostMap, RECENT_PRICE, detailRecentCostMap);
        }

        // 判断当前业务单据实体是否采购
        boolean isPur =
                "im_purinbill".equals(parentBillInfo.getBizEntityObject()) ||
                        "im_mdc_ominbill".equals(parentBillInfo.getBizEntityObject()) ||
                        "im_ospurinbill".equals(parentBillInfo.getBizEntityObject());

        if (!hasPrice(list, GROUP_PRICE, STRATEGY_SYNC_PRICE, BILL_PRICE, RECENT_PRICE,
                INVENTORY_TRANSACTION_ZEROCOST)) {
            if (!parentBillInfo.isIgnoreZeroCost() && !isPur) {
                // 零成本
                return fetchPrice(list, detailKeyMap, billCostMap, STRAGE_ZERO_PRICE, detailRecentCostMap);
            }
        }
        return null;
    }

    /**
     * 按指定的策略取价，明细循环
     * 并缓存每条单据明细策略取到的各种成本组成单价等信息
     * 
     * @param list
     * @param detailKeyMap 明细标识
     * @param billCostMap key: entryId + detailId
     * @param priceType
     * @param detailRecentCostMap
     */
    private Set<Long> fetchPrice(List<BillInfo> list, Map<Long, String> detailKeyMap,
            Map<String, RecentCostInfo> billCostMap, String priceType,
            Map<Long, RecentCostInfo> detailRecentCostMap) {
        // Applies one price type to the rows of an entry. Element rows that succeed get the price
        // type tag and have their cost and price written to billCostMap, and each kind of source
        // adds a cost price source code. Returns the entry ids that ask for zero price; the set is
        // empty for the other types.
        BillInfo parentBillInfo = list.get(list.size() - 1);
        Set<Long> zeroEntryIds = new HashSet<>(16);
        StringBuilder costPriceSourceSb = new StringBuilder();
        Set<String> costPriceSourceSet = new HashSet<>(16);
        String costPriceSourceStr = null;
        for (BillInfo billInfo : list) {
            long detailId = billInfo.getDetailId();
            String key = detailKeyMap.get(detailId);
            // 是否明细
            boolean isDetail = isDetail(key);
            // 只有核算明细需要取价
            // 最新价格 ，取单据明细对应的物料信息
            RecentCostInfo recentCostInfo = detailRecentCostMap.get(billInfo.getDetailId());
            if (isDetail) {
                // [0] 实际成本，[1]单价
                BigDecimal[] costs = new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO};
                // 策略组取价
                if (GROUP_PRICE.equals(priceType)) {
                    costs = fetchGroupPrice(billInfo);
                } else if (INVENTORY_TRANSACTION_ZEROCOST.equals(priceType)) {
                    // 库存流水明细零成本
                    BillInfo parentBill = list.get(list.size() - 1);
                    // Zero cost applies when the inventory scheme requires it or the row is an
                    // inbound gift. It also sets the entry to ignore zero cost, which later gates
                    // the zero price and, for inbound bills, the recent price.
                    if (billInfo.isInvTxZeroCost() || (parentBill.isPresent()
                            && "1".equals(parentBill.getQueueType()))) {
                        //后续不再取最新单价和零成本
                        parentBill.setIgnoreZeroCost(Boolean.TRUE);
                        costs[0] = BigDecimal.ZERO;
                        costs[1] = BigDecimal.ZERO;
                        billInfo.addPriceType(INVENTORY_TRANSACTION_ZEROCOST);
                        // 赠品优先显示
                        if (parentBill.isPresent() && "1".equals(parentBill.getQueueType())) {
                            billInfo.addPriceTypeName(presentPriceName);
                        } else if (billInfo.isInvTxZeroCost()) {
                            // 库存流水零成本时，显示零成本
                            billInfo.addPriceTypeName(zeroCostPriceName);
                        }
                    }

                } else if (STRATEGY_SYNC_PRICE.equals(priceType)) {
                    // 成本同步成本
                    costs = fetchSyncPrice(billInfo);
                } else if (BILL_PRICE.equals(priceType)) {
                    // Bill price does not replace a group, sync or zero-cost price.
                    if (billInfo.getPriceTypes().contains(GROUP_PRICE)
                            || billInfo.getPriceTypes().contains(STRATEGY_SYNC_PRICE)
                            || billInfo.getPriceTypes().contains(INVENTORY_TRANSACTION_ZEROCOST)) {
                        //已同步取价 || 库存流水零成本
                        continue;
                    }
                    //单据上的金额
                    costs = fetchBillPrice(billInfo);
                } else if (RECENT_PRICE.equals(priceType)) {
                    //最新成本和最新单价
                    costs = fetchRecentPrice(billInfo, recentCostInfo);
                } else if (PROFITCENTER_FAIL_PRICE.equals(priceType)) {
                    // 利润中心取价不成功，再次调用取价规则取价；
                    costs = fetchProfitCenterPrice(billInfo);
                } else if (STRAGE_ZERO_PRICE.equals(priceType)) {
                    // 零成本
                    zeroEntryIds.add(billInfo.getBillEntryId());
                    continue;
                }
                // The fetch methods add the tag only on success, so a failed source leaves the
                // seeded values in place.
                if (billInfo.getPriceTypes().contains(priceType)) {
                    //key: entryId + detailId
                    RecentCostInfo rcInfo = billCostMap.get(getEntryAndDetailKey(billInfo));
                    rcInfo.setRecentCost(costs[0]);
                    rcInfo.setRecentPrice(costs[1]);
                    if (GROUP_PRICE.equals(priceType)) {
                        // 策略组价格的成本/单价来源
                        String costpricesource = billInfo.getCostpricesource();
                        costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
                        String bizEntityObject = billInfo.getBizEntityObject();
                        boolean checkDisassemAdjustCostprice = CostPriceSourceTypeHelper
                                .checkDisassemAdjustCostprice(bizEntityObject, costpricesource);
                        // Prices adjusted by disassembly add no group source.
                        if (!(checkDisassemAdjustCostprice)) {
                            costPriceSourceSet.add(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue());
                        }
                    } else if (STRATEGY_SYNC_PRICE.equals(priceType)) {

                        String bizEntityObject = billInfo.getBizEntityObject();
                        // 策略同步成本的成本/单价来源
                        String costpricesource = billInfo.getCostpricesource();
                        costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
                        boolean checkDisassemAdjustCostprice = CostPriceSourceTypeHelper
                                .checkDisassemAdjustCostprice(bizEntityObject, costpricesource);

                        if (!(checkDisassemAdjustCostprice)) {
                            long entryId = billInfo.getBillEntryId();
                            CostPriceResultInfo result = this.billCostPriceMap.get(entryId);
                            if (result != null) {
                                //取价对象为C时记为单据指定
                                String priceobject = result.getPriceobject();
                                // Price object C means the price came from the bill.
                                if (!StringUtils.isEmpty(priceobject) && "C".equals(priceobject)) {
                                    costPriceSourceSet
                                            .add(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
                                } else {
                                    costPriceSourceSet.add(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                                }
                            } else {
                                costPriceSourceSet.add(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                            }
                        }

                    } else if (BILL_PRICE.equals(priceType)
                            || INVENTORY_TRANSACTION_ZEROCOST.equals(priceType)) {
                        costPriceSourceSet.add(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
                    } else if (RECENT_PRICE.equals(priceType)) {
                        costPriceSourceSet.add(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
                    }
                }
            }
        }

        if (!costPriceSourceSet.isEmpty()) {
            for (String costPriceSource : costPriceSourceSet) {
                costPriceSourceSb.append(costPriceSource).append(",");
            }
        }
        
        // Applies only once step 3 has set dealCostPriceSource. The result is a comma-terminated
        // list of codes.
        if (parentBillInfo.isDealCostPriceSource() && costPriceSourceSb.length() > 0) {
            String costpricesource = parentBillInfo.getCostpricesource();
            boolean isUpdateFromExpCalcute = CostPriceSourceTypeHelper.isUpdateFromExpCalcute(auditType, costpricesource);
            if (!isUpdateFromExpCalcute) {
                costPriceSourceStr = costPriceSourceSb.toString();
                parentBillInfo.setCostpricesource(costPriceSourceStr);
            }
            
        }
        return zeroEntryIds;
    }

    /**
     * 是否有该取价类型的取价成功，
     * 
     * @param list
     * @param priceType
     * @return
     */
    private boolean hasPrice(List<BillInfo> list, String... priceType) {
        // True when any row of the entry holds any of the given tags.
        boolean hasBillPrice = false;
        loop: for (BillInfo info : list) {
            for (String type : priceType) {
                if (info.getPriceTypes().contains(type)) {
                    hasBillPrice = true;
                    break loop;
                }
            }
        }
        return hasBillPrice;
    }


    /**
     * Uses the cached zero-cost price of the entry, querying that entry alone when it is missing.
     * Cost = unit cost of the row's sub element × quantity, rounded half-up to the amount
     * precision. Example: 2.5 × -4 at precision 2 gives -10.00. A missing or zero unit cost gives
     * zero cost and leaves the row untagged.
     */
    private BigDecimal[] fetchZeroPrice(BillInfo billInfo, StringBuilder costpricesourceSb, String costpricesourceStr) {
        BigDecimal billQty = billInfo.getQty();
        int amountPrecision = billInfo.getAmtPrecision();
        long eid = billInfo.getBillEntryId();
        long costSubElement = billInfo.getCostSubElementId();
        // [0] 实际成本，[1]单价
        BigDecimal unitCost = BigDecimal.ZERO;
        BigDecimal actualCost = BigDecimal.ZERO;
        CostPriceResultInfo result = billCostPriceMap4ZeroPrice.get(eid);
        if (result == null) {
            List<Long> list = new ArrayList<>(8);
            list.add(eid);
            //缓存零成本暂估取分单单价数据
            cacheZeroPrice(list);
            result = billCostPriceMap4ZeroPrice.get(eid);
        }
        if (result != null) {
            unitCost = (BigDecimal) result.getCostSubElementUnitcostMap().get(Long.valueOf(costSubElement));
            if (unitCost != null && BigDecimal.ZERO.compareTo(unitCost) != 0) {
                actualCost = unitCost.multiply(billQty).setScale(amountPrecision, RoundingMode.HALF_UP);
                //处理取价成功后的单价来源
                dealGetPricePriceSrc(billInfo, costpricesourceSb, costpricesourceStr, result);
            }
        }
        return new BigDecimal[] {actualCost, unitCost};

    }

    /**
     * Records a successful fallback price. The label is the source price name, plus the source
     * bill number when there is one. The tag is STRAGE_ZERO_PRICE, and the get-cost code is added
     * unless isUpdateFromExpCalcute forbids changes.
     */
    private void dealGetPricePriceSrc(BillInfo billInfo, StringBuilder costpricesourceSb, String costpricesourceStr,
            CostPriceResultInfo result) {
        String srcBillno = result.getSrcBillno();
        if (StringUtils.isNotEmpty(srcBillno)) {
            billInfo.addPriceTypeName(result.getSrcPriceName() + srcBillno);
        } else {
            billInfo.addPriceTypeName(result.getSrcPriceName());
        }
        billInfo.addPriceType(STRAGE_ZERO_PRICE);
        boolean isUpdateFromExpCalcute = CostPriceSourceTypeHelper.isUpdateFromExpCalcute(auditType, costpricesourceStr);
        if (!isUpdateFromExpCalcute) {
            costpricesourceSb.append(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
            costpricesourceSb.append(",");
        }

    }

    /**
     * Negative price fallback; the calculation is the same as in fetchZeroPrice but uses the
     * negative price cache.
     */
    private BigDecimal[] fetchNegativePrice(BillInfo billInfo, StringBuilder costpricesourceSb,
            String costpricesourceStr) {
        BigDecimal billQty = billInfo.getQty();
        int amountPrecision = billInfo.getAmtPrecision();
        long eid = billInfo.getBillEntryId();
        long costSubElement = billInfo.getCostSubElementId();
        // [0] 实际成本，[1]单价
        BigDecimal unitCost = BigDecimal.ZERO;
        BigDecimal actualCost = BigDecimal.ZERO;
        CostPriceResultInfo result = billCostPriceMap4NegativePrice.get(eid);
        if (result == null) {
            List<Long> list = new ArrayList<>(8);
            list.add(eid);
            cacheNegativePrice(list);
            result = billCostPriceMap4NegativePrice.get(eid);
        }
        if (result != null) {
            unitCost = (BigDecimal) result.getCostSubElementUnitcostMap().get(Long.valueOf(costSubElement));
            if (unitCost != null && BigDecimal.ZERO.compareTo(unitCost) != 0) {
                actualCost = unitCost.multiply(billQty).setScale(amountPrecision, RoundingMode.HALF_UP);
                //处理取价成功后的单价来源
                dealGetPricePriceSrc(billInfo, costpricesourceSb, costpricesourceStr, result);
            }
        }
        return new BigDecimal[] {actualCost, unitCost};
    }

    /**
     * Negative quantity fallback. In pre-calculation a missing result is deferred to the end of
     * handleDetailDataSet instead of being queried. Rounding mode 4 is BigDecimal's half-up
     * constant.
     */
    private BigDecimal[] fetchNegativeQty(BillInfo billInfo,StringBuilder costpricesourceSb,String costpricesourceStr) {
        BigDecimal billQty = billInfo.getQty();
        int amountPrecision = billInfo.getAmtPrecision();
        long eid = billInfo.getBillEntryId();
        long costSubElement = billInfo.getCostSubElementId();
        BigDecimal unitCost = BigDecimal.ZERO;
		BigDecimal actualCost = BigDecimal.ZERO;
        CostPriceResultInfo result;
        result = billCostPriceMap4NegativeQty.get(eid);

        if (result == null) {
            if (preCal) {
                preNeedNegQtyPriceEntryIds.add(eid);
            } else {
                ArrayList<Long> list = new ArrayList<>(8);
                list.add(eid);
                cacheNegativeQty(list);
                result = billCostPriceMap4NegativeQty.get(eid);
            }
        }

        if (result != null) {
            unitCost = result.getCostSubElementUnitcostMap().get(costSubElement);
            if (unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0) {
                actualCost = unitCost.multiply(billQty).setScale(amountPrecision, 4);
                dealGetPricePriceSrc(billInfo,costpricesourceSb,costpricesourceStr,result);
            }
        }

        return new BigDecimal[]{actualCost, unitCost};
    }

    /**
     * Prices a row from its balance: cost = quantity × unit cost, rounded half-up to the amount
     * precision. The row is tagged when the unit cost is nonzero, the balance quantity is positive
     * (checked only when a negative quantity scheme exists) and, for by-line accounts, the unit
     * cost is positive. A by-line account is also tagged when the unit cost is non-negative and a
     * recent cost row exists.
     */
    private BigDecimal[] fetchRecentPrice(BillInfo billInfo, RecentCostInfo recentCostInfo) {
        BigDecimal billQty = billInfo.getQty();
        int pricePrecision = billInfo.getPricePrecision();
        int amountPrecision = billInfo.getAmtPrecision();
        boolean isCalByCostElement = calByElementMap.get(billInfo.getCostAccountId());

        BigDecimal unitCost = fetchCostByRecentCost(pricePrecision, amountPrecision, recentCostInfo, isCalByCostElement);
        BigDecimal actualCost = billQty.multiply(unitCost).setScale(amountPrecision, 4);

        //负数标识
        boolean isNotNegQty = recentCostInfo.getRecentQty().compareTo(BigDecimal.ZERO) > 0;
        isNotNegQty = isEnableNegQtyPrice ? isNotNegQty : true;

        //最近实际成本标识
        boolean isGetRecentPrice = isCalByCostElement ? true : unitCost.compareTo(BigDecimal.ZERO) > 0;
        // Example: a by-line account with unit cost 0 is tagged when a recent cost row exists, so
        // zero is accepted; without such a row it is not tagged.
        if ((unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0 && isNotNegQty && isGetRecentPrice)
        || (!isCalByCostElement && unitCost != null && unitCost.compareTo(BigDecimal.ZERO) >= 0 && recentCostInfo.isHasRecentCost())) {
            billInfo.addPriceTypeName(realTimePriceName);
            billInfo.addPriceType(RECENT_PRICE);
        }
        return new BigDecimal[]{actualCost, unitCost};
    }

    /**
     * Uses the price summed in failEidPriceMap for the entry named by failentryid. Entities in
     * ominBizEntityNumSet take it only on the process element; others take it only on the material
     * element. Returns nulls when the price does not apply.
     */
    private BigDecimal[] fetchProfitCenterPrice(BillInfo billInfo) {
        BigDecimal billQty = billInfo.getQty();
        long failentryid = billInfo.getFailentryid();
        long costSubElement = billInfo.getCostSubElementId();
        int amountPrecision = billInfo.getAmtPrecision();
        String bizentityobjectName = billInfo.getBizEntityObject();
        boolean omInBill = false;
        if (ominBizEntityNumSet != null && !ominBizEntityNumSet.isEmpty() && ominBizEntityNumSet.contains(bizentityobjectName)) {
            omInBill = true;
        }
        BigDecimal actualCost = null;
        BigDecimal unitCost = null;
        logger.info("MoveAddAverageCalculate4Sync fetchProfitCenterPrice eid:" + billInfo.getBillEntryId() + ",failentryid:" + failentryid + ",failEidPriceMap:" + failEidPriceMap);
        if (failentryid != 0L) {
            if (omInBill) {
                //ominbiztype 单据只取加工费要素
                if (costSubElement == processEleId) {
                    unitCost = failEidPriceMap.get(failentryid);
                    if (unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0) {
                        actualCost = unitCost.multiply(billQty).setScale(amountPrecision, 4);
                        billInfo.addPriceType(PROFITCENTER_FAIL_PRICE);
                    }
                }
            } else {
                //取对应的材料成本
                if (costSubElement == matEleId) {
                    unitCost = failEidPriceMap.get(failentryid);
                    if (unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0) {
                        actualCost = unitCost.multiply(billQty).setScale(amountPrecision, 4);
                        billInfo.addPriceType(PROFITCENTER_FAIL_PRICE);
                    }
                }
            }
        }
        return new BigDecimal[]{actualCost, unitCost};
    }

    /**
     * Keeps the bill's own cost and price when either one is nonzero. When both are zero it
     * returns nulls and adds no tag.
     */
    private BigDecimal[] fetchBillPrice(BillInfo billInfo) {
        BigDecimal billCost = billInfo.getCost();
        BigDecimal billPrice = billInfo.getPrice();
        BigDecimal actualCost = null;
        BigDecimal unitCost = null;
        if (billCost.compareTo(BigDecimal.ZERO) != 0 || billPrice.compareTo(BigDecimal.ZERO) != 0) {
            actualCost = billCost;
            unitCost = billPrice;
            billInfo.addPriceType(BILL_PRICE);
        }
        return new BigDecimal[]{actualCost, unitCost};
    }

    //获取核算策略同步成本
    private BigDecimal[] fetchSyncPrice(BillInfo billInfo) {
        // Uses the strategy sync price cached in beforeCalculate: unit cost of the sub element ×
        // quantity. Returns null for prices synced from disassembly adjustment, and nulls when no
        // usable price exists.
        BigDecimal billQty = billInfo.getQty();
        long eid = billInfo.getBillEntryId();
        long costSubElement = billInfo.getCostSubElementId();
        int amountPrecision = billInfo.getAmtPrecision();
        BigDecimal actualCost = null;
        BigDecimal unitCost = null;
        String costpricesource = billInfo.getCostpricesource();
        costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
        //是否同步拆卸调价过来的单价
        String bizEntityObject = billInfo.getBizEntityObject();
        if (CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(bizEntityObject, costpricesource)) {
            return null;
        }
        CostPriceResultInfo result = billCostPriceMap.get(eid);
        if (result != null) {
            unitCost = result.getCostSubElementUnitcostMap().get(costSubElement);
            if (unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0) {
                actualCost = unitCost.multiply(billQty).setScale(amountPrecision, 4);
                String srcBillno = result.getSrcBillno();
                if (StringUtils.isNotEmpty(srcBillno)) {
                    billInfo.addPriceTypeName(result.getSrcPriceName() + srcBillno);
                }else {
                    billInfo.addPriceTypeName(result.getSrcPriceName());
                }
                billInfo.addPriceType(STRATEGY_SYNC_PRICE);//同步策略行金额
            }
        }
        return new BigDecimal[]{actualCost, unitCost};
    }

    //获取分组核算成本
    private BigDecimal[] fetchGroupPrice(BillInfo billInfo) {

        // Group relation cost. By-element accounts take the cost stored under
        // costaccount|calEntryId|subElement. Other accounts replace each cost column that has a
        // group cost and sum all five columns; each replaced column also goes to its own column
        // map. Unit cost = cost × signnum ÷ quantity at price precision, rounded half-up.
        BigDecimal billQty = billInfo.getQty();
        long calEntryId = billInfo.getCalEntryId();
        long eid = billInfo.getBillEntryId();
        long costaccount = billInfo.getCostAccountId();
        long costSubElement = billInfo.getCostSubElementId();
        int pricePrecision = billInfo.getPricePrecision();
        BigDecimal queueSign = billInfo.getSignnum();
        BigDecimal sign = new BigDecimal(billQty.signum()).multiply(queueSign);

        BigDecimal actualCost = null;
        BigDecimal unitCost = null;
        boolean isCalByCostElement = calByElementMap.get(billInfo.getCostAccountId());
        // 核算维度行按成本要素时
        String groupSrcBillNo = null;
        if (isCalByCostElement) {
            actualCost = billGroupMap.get(costaccount + "|" + calEntryId + "|" + costSubElement);
            groupSrcBillNo = srcBillNoMap.get(costaccount + "|" + calEntryId + "|" + costSubElement);
        } else {
            //按单据行核算时
            String costAccountKey = costaccount + "|" + calEntryId;
            boolean isGroup = false;
            BigDecimal materialCost = billInfo.getMaterialCost();
            BigDecimal fee = billInfo.getFee();
            BigDecimal processCost = billInfo.getProcessCost();
            BigDecimal manufactureCost = billInfo.getManufactureCost();
            BigDecimal resource = billInfo.getResource();

            BigDecimal gmaterialCost = billGroupMap.get(costAccountKey + "|" + "materialcost");
            groupSrcBillNo =  srcBillNoMap.get(costAccountKey + "|" + "materialcost");
            if (gmaterialCost != null) {
                //材料费取分组后的成本
                materialCost = gmaterialCost;
                isGroup = true;
                // Example: a group material cost of 100 with signnum -1 and quantity -10 gives a
                // unit cost of 10.
                BigDecimal unitMaterialCost = gmaterialCost.multiply(queueSign).divide(billQty, pricePrecision, 4);
                BigDecimal priceSignum = new BigDecimal(unitMaterialCost.signum());
                materialCostMap.put(eid, new BigDecimal[]{gmaterialCost.abs().multiply(sign).multiply(priceSignum), unitMaterialCost});
            }

            BigDecimal gfee = billGroupMap.get(costAccountKey + "|" + "fee");
            // The first source bill number found among the columns is kept.
            groupSrcBillNo = groupSrcBillNo == null?srcBillNoMap.get(costAccountKey + "|" + "fee"):groupSrcBillNo;
            if (gfee != null) {
                fee = gfee;
                isGroup = true;
                BigDecimal unitFee = gfee.multiply(queueSign).divide(billQty, pricePrecision, 4);
                BigDecimal priceSignum = new BigDecimal(unitFee.signum());
                feeMap.put(eid, new BigDecimal[]{gfee.abs().multiply(sign).multiply(priceSignum), unitFee});
            }

            BigDecimal gprocessCost = billGroupMap.get(costAccountKey + "|" + "processcost");
            groupSrcBillNo = groupSrcBillNo == null? srcBillNoMap.get(costAccountKey + "|" + "processcost"):groupSrcBillNo;
            if (gprocessCost != null) {
                processCost = gprocessCost;
                isGroup = true;
                BigDecimal unitProcessCost = gprocessCost.multiply(queueSign).divide(billQty, pricePrecision, 4);
                BigDecimal priceSignum = new BigDecimal(unitProcessCost.signum());
                processCostMap.put(eid, new BigDecimal[]{gprocessCost.abs().multiply(sign).multiply(priceSignum), unitProcessCost});
            }

            BigDecimal gmanufactureCost = billGroupMap.get(costAccountKey + "|" + "manufacturecost");
            groupSrcBillNo = groupSrcBillNo == null? srcBillNoMap.get(costAccountKey + "|" + "manufacturecost"):groupSrcBillNo;
            if (gmanufactureCost != null) {
                manufactureCost = gmanufactureCost;
                isGroup = true;
                BigDecimal unitManufactureCost = gmanufactureCost.multiply(queueSign).divide(billQty, pricePrecision, 4);
                BigDecimal priceSignum = new BigDecimal(unitManufactureCost.signum());
                manufactureCostMap.put(eid, new BigDecimal[]{gmanufactureCost.abs().multiply(sign).multiply(priceSignum), unitManufactureCost});
            }

            BigDecimal gresource = billGroupMap.get(costAccountKey + "|" + "resource");
            groupSrcBillNo = groupSrcBillNo == null?srcBillNoMap.get(costAccountKey + "|" + "resource"):groupSrcBillNo;
            if (gresource != null) {
                resource = gresource;
                isGroup = true;
                BigDecimal unitResource = gresource.multiply(queueSign).divide(billQty, pricePrecision, 4);
                BigDecimal priceSignum = new BigDecimal(unitResource.signum());
                resourceMap.put(eid, new BigDecimal[]{gresource.abs().multiply(sign).multiply(priceSignum), unitResource});
            }
            if (isGroup) {
                actualCost = materialCost.add(fee).add(processCost).add(manufactureCost).add(resource);
            }
        }

        if (actualCost != null) {
            unitCost = actualCost.multiply(queueSign).divide(billQty, pricePrecision, 4);
            // The label shows the source bill number.
            billInfo.addPriceTypeName(String.format(ResManager.loadKDString("来源单号：%1$s", "MoveAddAverageCalculate4Sync_3", "fi-cal-business", new Object[0]),groupSrcBillNo));
            billInfo.addPriceType(GROUP_PRICE);
        }
        return new BigDecimal[]{actualCost, unitCost};
    }

    /**
     * Returns an error text for a posting cost record row whose price cannot be used, or null. It
     * passes rows of zero-cost business types that have zero cost, rows with a positive price, and
     * rows with zero price that were priced by group or recent cost. Outbound rows that ignore
     * zero cost also get their cost price source rewritten in the database.
     */
    private String checkBillInfo(BillInfo billInfo) {
        if (!isCostRecPostOp()) {
            return null;
        }
        if ("0".equals(opType)) {
            return null;
        }
        if (zeroInOutBizTypeIds.contains(billInfo.getBiztypeId()) && billInfo.getCost().compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        // A negative price is not accepted by this test.
        if (billInfo.getPrice().compareTo(BigDecimal.ZERO) >= 0
                && (billInfo.getPrice().compareTo(BigDecimal.ZERO) != 0
                        || billInfo.getPriceTypes().contains(GROUP_PRICE)
                        || billInfo.getPriceTypes().contains(RECENT_PRICE))) {
            return null;
        }

        StringBuilder msg = new StringBuilder();
        if ("1".equals(billInfo.getQueueType()) ) {
            // An inbound row fails unless it is a gift or ignores zero cost; an outbound row fails
            // unless it ignores zero cost.
            if (!billInfo.isPresent() && !billInfo.isIgnoreZeroCost()) {
                msg.append(ResManager.loadKDString("非赠品行入库单单位成本小于或等于0，生成核算成本记录失败。请联系业务人员反审核此单据，录入正确单价。%3$s物料“%1$s（%2$s）”", "FIFOCalculate_14", "fi-cal-business", new Object[0]));
            }
        } else if ("0".equals(billInfo.getQueueType())) {
            if (!billInfo.isIgnoreZeroCost()) {
                msg.append(ResManager.loadKDString("单据%4$s对应物料%1$s（%2$s）在%3$s下取到即时成本小于等于0，无法同步成功。请到“财务云>存货核算>出入库核算>异常成本处理”维护单价。", "FIFOCalculate_15", "fi-cal-business", new Object[0]));
            }
        }

        // For outbound zero-cost rows, the source becomes document specification when the
        // inventory scheme zero-costs them, and calculated cost otherwise.
        if ("0".equals(billInfo.getQueueType()) && billInfo.isIgnoreZeroCost()) {

            List<Object[]> sqlParams = new ArrayList<Object[]>(16);
            Long billEntryId = billInfo.getBillEntryId();
            if (billInfo.isInvTxZeroCost()) {
                sqlParams.add(
                        new Object[] { CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()),
                        CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated(), billEntryId });
                billInfo.setCostpricesource(CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
            } else {
                sqlParams.add(new Object[] {
                        CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue()),
                        CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getDesignated(), billEntryId });
                billInfo.setCostpricesource(CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue()));
            }
            //更新核算成本记录中的成本来源
            if (sqlParams.size() > 0) {
                // The update runs under a sharding hint on the row's bill id.
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_calcostrecord",
                        new HintCondition[] { new HintCondition("fid", FilterType.eq, billInfo.getBillId())}))
                {
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostPriceSourceTypeEnum.getCostpriceSourceSql(), sqlParams);
                }
            }
        }
        if (msg.length() > 0) {
            String costAcctName = getCostAcctIdNameMap().get(billInfo.getCostAccountId());
            String costAcctNameMsg = "";
            if (StringUtils.isNotEmpty(costAcctName)) {
                costAcctNameMsg = ResManager.loadKDString("成本账簿“%1$s”", "CalMoveAddAverageNewProcess_3", "fi-cal-business", new Object[0]);
                costAcctNameMsg = String.format(costAcctNameMsg, costAcctName);
            }
            // The arguments are material number, material name, account text and bill number; each
            // message uses the ones it needs.
            return String.format(msg.toString(), billInfo.getMaterialNum(), billInfo.getMaterialName(),costAcctNameMsg, billInfo.getBillNo());

        }
        return null;
    }

    //去掉最后两段得到报表key
    private String getRptKey(String key) {
        // Drops the last two ",@#" segments, the cost element and the sub element. Example:
        // "1,@#2,@#3,@#4,@#L1,@#-1,@#-1" gives "1,@#2,@#3,@#4,@#L1".
        String rptkey = key.substring(0, key.lastIndexOf(",@#"));
        rptkey = rptkey.substring(0, rptkey.lastIndexOf(",@#"));
        return rptkey;
    }

    //最后一段为成本子要素，-1 表示非明细
    private boolean isDetail(String key) {
        // A key ending in -1 is a summary key; any other sub element marks an element row.
        String[] keys = key.split(",@#");
        String subElementId = keys[keys.length - 1];
        return !"-1".equals(subElementId);
    }

    private String getEntryAndDetailKey(BillInfo billInfo) {
        // Key "entryId#detailId", used by billCostMap and beginMap.
        String key = billInfo.getBillEntryId() + "#" + billInfo.getDetailId();
        return key;
    }

    /**
     * 构造计算单据
     */
    private BillInfo buildBillInfo(Row row, String key) {
        // Maps one query row to a BillInfo. Quantity, cost and the five cost columns are
        // multiplied by signnum; the price is kept as selected.
        BillInfo info = new BillInfo();
        info.setAmtPrecision(row.getInteger("amtprecision"));
        info.setBaseUnitId(row.getLong("baseunit"));
        info.setBillId(row.getLong("billid"));
        if ("cal_costrecord_subentity".equals(entityName) || "cal_costrecord".equals(entityName)) {
            // Only cost records select a business bill id.
            info.setBizbillId(row.getLong("bizbillid"));
        }
        info.setKey(key);
        info.setBillEntryId(row.getLong("eid"));

        // 明细id
        info.setDetailId(row.getLong("entryid"));

        //单据类型
        String billTypeName = row.getString("billtypename");
        String invbillnum = row.getString("invbillnum");
        if (StringUtils.isNotEmpty(invbillnum)) {
            // The stock bill number is appended to the bill type name when one exists.
            billTypeName = String.format(ResManager.loadKDString("%1$s(对应库存单据号：%2$s)", "MoveAddAverageCalculate_13", "fi-cal-business", new Object[0]),
                    billTypeName, invbillnum);
        }

        if (("cal_costadjustbill".equals(entityName))|| ("cal_costadjust_subentity".equals(entityName))){
            // Adjustment bills show the description of their creation type as the cost price
            // source.
            String createType=CostAdjustBilCreateTypeEnum.getEnumDesc( row.getString("createtype"));
            if(!StringUtils.isEmpty(createType)){
                info.setCostpricesource(createType);
            }
            info.setCreateType(row.getString("createtype"));
        }else if("cal_costrecord_subentity".equals(entityName) || "cal_costrecord".equals(entityName)){
            info.setCostpricesource(row.getString("costpricesource"));
        }

        if ("cal_costrecord".equals(entityName)){
            info.setBiztypeId(row.getLong("biztype"));
        }

        info.setBillTypeName(billTypeName);
        info.setBillTypeNum(row.getString("billtypenumber"));
        info.setCalEntryId(row.getLong("calentryid"));
        //根据符号位计算成本
        BigDecimal signnum = BigDecimal.valueOf(row.getInteger("signnum"));
        info.setSignnum(signnum);
        info.setCost(row.getBigDecimal("billcost").multiply(signnum));
        info.setCostElementId(Long.parseLong(row.getString("costelement")));
        info.setCostSubElementId(Long.parseLong(row.getString("costsubelement")));
        info.setCurrencyId(row.getLong("currency"));
        info.setDisplayPricePrecision(row.getInteger("displaypricepc"));
        info.setMaterialId(row.getLong("material"));
        info.setPrice(row.getBigDecimal("unitactualcost"));
        info.setPricePrecision(row.getInteger("priceprecision"));
        info.setQty(row.getBigDecimal("billqty").multiply(signnum));
        info.setQtyPrecision(row.getInteger("qtyprecision"));
        info.setPresent(row.getBoolean("ispresent"));
        info.setQueueType(row.getString("type"));
        info.setCostAccountId(row.getLong("costaccount")); // 成本账簿
        info.setBillNo(row.getString("billno"));
        info.setCalOrgId(row.getLong("calorgid"));
        info.setMaterialName(row.getString("materialname"));
        info.setMaterialNum(row.getString("materialnum"));
        info.setBizDate(row.getDate("bizdate"));
        info.setAuditDate(row.getDate("auditdate"));

        info.setFee(row.getBigDecimal("fee").multiply(signnum));// 费用
        info.setProcessCost(row.getBigDecimal("processcost").multiply(signnum));// 加工费
        info.setManufactureCost(row.getBigDecimal("manufacturecost").multiply(signnum));// 产品制造费用
        info.setResource(row.getBigDecimal("resource").multiply(signnum));// 资源费用
        info.setMaterialCost(row.getBigDecimal("materialcost").multiply(signnum));// 材料费
        info.setBizEntityObject(row.getString("bizentityobject"));

        info.setInvTxZeroCost(row.getBoolean("zerocost"));

        //取价为内部结算价时，记录对应的关联产品订单分录ID
        String calparamstr = row.getString("calparamstr");
        // A calparamstr containing "##" is not parsed. Otherwise, for a profit price, its
        // failentryid is kept for fetchProfitCenterPrice.
        if (!StringUtils.isEmpty(calparamstr)&&!calparamstr.contains("##")) {
            List<Object> calparamstrList= CostRecCalParamHelper.fromStr2ParamValues(calparamstr);
            if (calparamstrList != null && calparamstrList.size() > 0) {
                boolean isProfitPrice = CostRecCalParamHelper.isProfitPrice("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", calparamstrList);
                if (isProfitPrice) {
                    Long failentryid = (Long) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", calparamstrList, "failentryid");
                    if (failentryid != null) {
                        info.setFailentryid(failentryid);
                    }
                }
            }
        }

        //核算维度+业务对象组合共同费用核算类型
        String accountcosttype = row.getString("accountcosttype");
        info.setAccountcosttype(accountcosttype);
        return info;
    }


    /**
     * 更新成本记录单和结转单信息
     */
    private void writeCostRecordEntry() {
        // Writes element amounts to cost record details, then the entry totals. By-element entries
        // are recalculated by CostElementHelper. By-line entries get their total and column
        // amounts by SQL, then a material cost recalculation under a sharding hint. Last, the
        // queued cost price sources are updated.
        if(!recordMap.isEmpty()) {
            String recordUpateSql = "update t_cal_costrecord_detail set factualcost = ?,funitactualcost = ? where fentryid = ? and fcostsubelementid = ?";
            List<Object[]> recordList = new ArrayList<>(recordMap.size());
            for (Map.Entry<String, BigDecimal[]> entry : recordMap.entrySet()) {
                String key = entry.getKey();
                // The key has the form entryId|subElementId.
                String[] keys = key.split("\\|");

                BigDecimal[] costs = entry.getValue();
                Long entryId = Long.valueOf(keys[0]);
                Long subElementId = Long.valueOf(keys[1]);
                BigDecimal actualCost = costs[0];
                BigDecimal unitCost = costs[1];

                Object[] param = new Object[]{actualCost, unitCost, entryId, subElementId};
                recordList.add(param);
            }

            if(!recordList.isEmpty())
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), recordUpateSql, recordList);
        }

        if(!costRecordEntrySet.isEmpty()) {
            // 成本记录单按要素分录 先更新所有要素合计
            if(!byElementCostRecordEntrySet.isEmpty()) {
                // Entries of by-element accounts get their totals summed from their elements.
                CostElementHelper.calCostRecordAllCost(byElementCostRecordEntrySet.toArray(new Long[0]));

            }
            if(!noneElementCostRecordEntrySet.isEmpty()) {
                // 不按要素分录 更新各要素金额
                // 总金额
                if(!recordMap.isEmpty()) {

                    String sql = "update t_cal_calcostrecordentry set factualcost = ? ,funitactualcost = ? where fentryid = ?";

                    List<Object[]> paramList = new ArrayList<>(recordMap.size());

                    for (Map.Entry<String, BigDecimal[]> entry : recordMap.entrySet()) {
                        String key = entry.getKey();
                        String[] keys = key.split("\\|");

                        Long entryId = Long.valueOf(keys[0]);
                        // By-element entries are skipped in each by-line update.
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }

                    if (!paramList.isEmpty())
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                }

                // 材料费
                if (!materialCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fmaterialcost = ? ,funitmaterialcost = ? where fentryid = ?";

                    List<Object[]> paramList = new ArrayList<>(materialCostMap.size());

                    for (Map.Entry<Long, BigDecimal[]> entry : materialCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }

                    if (!paramList.isEmpty())
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                }

                // 费用
                if (!feeMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set ffee = ? ,funitfee = ? where fentryid = ?";

                    List<Object[]> paramList = new ArrayList<>(feeMap.size());

                    for (Map.Entry<Long, BigDecimal[]> entry : feeMap.entrySet()) {
                        long entryId = entry.getKey();
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }

                    if (!paramList.isEmpty())
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                }

                // 加工费
                if (!processCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fprocesscost = ? ,funitprocesscost = ? where fentryid = ?";

                    List<Object[]> paramList = new ArrayList<>(processCostMap.size());

                    for (Map.Entry<Long, BigDecimal[]> entry : processCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }

                    if (!paramList.isEmpty())
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                }

                // 制造费用
                if (!manufactureCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fmanufacturecost = ? ,funitmanufacturecost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(manufactureCostMap.size());

                    for (Map.Entry<Long, BigDecimal[]> entry : manufactureCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }

                    if (!paramList.isEmpty())
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                }

                // 资源费用
                if (!resourceMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fresource = ? ,funitresource = ? where fentryid = ?";

                    List<Object[]> paramList = new ArrayList<>(resourceMap.size());

                    for (Map.Entry<Long, BigDecimal[]> entry : resourceMap.entrySet()) {
                        long entryId = entry.getKey();
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }

                    if (!paramList.isEmpty())
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                }

                // 按单据分片更新成本记录分录的材料成本
                ShardingHintContext shardingHint = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, billIds));
                Throwable primaryError = null;

                try {
                    shardingHint.set();
                    CostElementHelper.calCostRecordMaterialCost(this.costRecordEntrySet.toArray(new Long[0]));
                } catch (Throwable error) {
                    primaryError = error;
                    throw error;
                } finally {
                    if (shardingHint != null) {
                        if (primaryError != null) {
                            try {
                                shardingHint.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            shardingHint.close();
                        }
                    }
                }

            }
        }

        if (this.updateCostPricesParams.size() > 0) {
            // The queued rows are converted by the helper before the update.
            List<Object[]> updateDbParams=CostPriceSourceTypeHelper.getUpdateCostPriceSourceParams(this.updateCostPricesParams);
            if (updateDbParams!=null&&updateDbParams.size()>0){
                String updatecostrecordentrysql = " update t_cal_calcostrecordentry set fcostpricesource = ?,fdesignatedcost = ? where fentryid = ?";
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updatecostrecordentrysql, updateDbParams);
            }
        }
    }

    /**
     * 回写中间表计算标识
     */
    private void writeIsCal(Set<Long> entryIdSet) {
        // Sets fiscalculated to "1" for the entries of the batch, in batches of the configured
        // size. Nothing is written for an empty set or when opType is "0".
        if(entryIdSet.isEmpty() || "0".equals(opType)) {
            return;
        }
        // 批量更新的数量
        Integer COSTRECORDUPDATE_BATCHSIZE = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COSTRECORDUPDATE_BATCHSIZE);
        String sql = "update t_cal_calcostrecordentry set fiscalculated = ? where fentryid = ?";

        List<Object[]> ids = new ArrayList<>(entryIdSet.size());
        for (long entryId : entryIdSet) {
            Object[] param = {"1", entryId};
            ids.add(param);
            // A full batch is written and then cleared.
            if (ids.size() >= COSTRECORDUPDATE_BATCHSIZE) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, ids);
                ids.clear();
            }
        }
        if(!ids.isEmpty())
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, ids);
    }



    /**
     * 处理单据精度问题
     */
    private void handlePrecision(BillInfo billInfo, int qtyPrecision, int amountPrecision,int pricePrecision) {
        // 金额精度 四舍五入
        billInfo.setCost(billInfo.getCost().setScale(amountPrecision, BigDecimal.ROUND_HALF_UP));
        // 数量精度 四舍五入
        billInfo.setQty(billInfo.getQty().setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP));
        // 根据精度计算最新价格
         billInfo.setPrice(getRecentPrice(billInfo, pricePrecision));
    }

    /**
     * 获取最新价
     */
    private BigDecimal getRecentPrice(BillInfo info, int pricePrecision) {
        // Unit price of a bill row: its own price when nonzero, otherwise cost ÷ quantity,
        // otherwise zero, scaled half-up to the given precision. Example: no price, cost 25 and
        // quantity 4 give 6.25 at precision 2.
        if (info.getPrice() != null && info.getPrice().compareTo(BigDecimal.ZERO) != 0) {
            return info.getPrice().setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
        } else if (info.getCost() != null && info.getCost().compareTo(BigDecimal.ZERO) != 0) {
            if (info.getQty().compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO;
            } else {
                BigDecimal price = info.getCost().divide(info.getQty(), pricePrecision, BigDecimal.ROUND_HALF_UP);
                return price;
            }
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Checks an element balance after a row and may queue an adjustment. It throws when the
     * balance quantity is negative, the check parameter is on and the run is a posting. A target
     * cost is set when the quantity is zero but the summary cost is not, or, with the recovery
     * parameter on, when the quantity and the summary cost have opposite signs.
     */
    private void checkRecentCost(RecentCostInfo recentCostInfo, RecentCostInfo parentCostInfo, BillInfo billInfo, Map<Long, RecentCostInfo> costAdjustDetailMap) {
        //最近库存成本
        BigDecimal balCost = recentCostInfo.getRecentCost();
        BigDecimal balQty = recentCostInfo.getRecentQty();
        BigDecimal parentBalCost = parentCostInfo.getRecentCost();
        Boolean checkNegQty = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CALINTIME_CHECK_NEG_QTY);
        //校验负库存 并且服务类型时，不允许负库存出现。
        if (balQty.signum() < 0 && checkNegQty && isCostRecPostOp()) {

            String msg = ResManager.loadKDString("物料“{0}（{1}）”产生负结存，同步失败。", "MoveAddAverageCalculate4Sync_2", "fi-cal-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(msg,
                    billInfo.getMaterialNum(), billInfo.getMaterialName()));
        }

        BigDecimal newCost = null;
        //数量为0，成本不为零的（需要出一笔调整单把成本调回0）
        if (balQty.signum() == 0 && parentBalCost.signum() != 0) {
            // Zero quantity with a nonzero cost gives a target cost of zero.
            newCost = BigDecimal.ZERO;
        }
        //错误恢复参数
        Boolean dealNegPrice = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CALINTIME_DEAL_NEG_PRICE);
        boolean isNegPrice = false;
        // Example: quantity 5 with summary cost -20 triggers a new price lookup. The element cost
        // becomes 5 × the fetched price, or 5 × the stored recent price when no price is found.
        if (dealNegPrice && (balQty.signum() * parentBalCost.signum() < 0)) {
            //结存金额计算不出来则重新获取价格
            CostPrice4Others priceHelper = new CostPrice4Others();
            CostPriceResultInfo result = billCostPriceMap4StockNegativePrice.get(billInfo.getBillEntryId());
            if (result == null) {
                QFilter qFilter = new QFilter("priceobject", "=", "H");
                qFilter.and("entityobject", "=", "cal_out_calculate");

                List<Long> entryIds = new ArrayList<>(1);
                entryIds.add(billInfo.getBillEntryId());

                // Price object H for this entry alone. A non-null empty result caches a blank
                // CostPriceResultInfo, so the entry is not asked again.
                CostPriceResultInfo[] resultList = priceHelper.getPrice4MoveAddAverage(entryIds, qFilter, billIds);
                if (resultList != null) {
                    result = new CostPriceResultInfo();
                    if (resultList.length > 0) {
                        result = resultList[0];
                    }
                    //将重新获取的成本价放进缓存
                    billCostPriceMap4StockNegativePrice.put(billInfo.getBillEntryId(), result);
                }
            }
            if (result != null && result.isSuccess() &&
                    result.getCostSubElementUnitcostMap() != null &&
                    result.getCostSubElementUnitcostMap().get(billInfo.getCostSubElementId()) != null) {
                BigDecimal price = (BigDecimal) result.getCostSubElementUnitcostMap().get(billInfo.getCostSubElementId());
                newCost = balQty.multiply(price).setScale(billInfo.getAmtPrecision(), BigDecimal.ROUND_HALF_UP);

                logger.info("checkRecentCost_negprice:newPrice:" + price + ",balQty:" + balQty + ",oldCost:" + balCost);
            } else {
                //错误恢复参数标识，使用最近的可用价格
                newCost = balQty.multiply(recentCostInfo.getRecentPrice()).setScale(billInfo.getAmtPrecision(), BigDecimal.ROUND_HALF_UP);
            }
            isNegPrice = true;
        }
        //组织没有勾选“差异金额生成调整单”且不属于“错误恢复参数为是时选用重新取价计算的负成本”这种情况，不生成调整单
        boolean isNoAdj = getIsNoAdj(billInfo);
        // (负成本)差异金额进行调整 是（可以继续，对isNoAdj没影响）否（跳过）
        if (isNoAdj && !isNegPrice) {
            // Without difference handling, only the re-priced case continues.
            return;
        }

        String diffBillType = createDiffbillTypeMap.get(billInfo.getCalOrgId());
        // An organization set to "no" creates no adjustment, except for re-priced balances.
        if ("no".equals(diffBillType) && !isNegPrice) {
            return;
        }
        if (newCost != null) {
            // 正常是加一个负数，实现减，所以这里是减取反
            BigDecimal adjustAmt = newCost.subtract(balCost).negate();
            if (adjustAmt.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            DynamicObject costAdjustInfo = costAdjustMap.get(billInfo.getBillEntryId());
            DynamicObject costAdjustEntry = costAdjustEntryMap.get(billInfo.getBillEntryId());
            // 余额初始化不缓存单据及分录，无法生成调整单
            if ("cal_balance".equals(entityName)) {
                return;
            }
            //获取需要生成调整单的单据信息
            loadBill4CreateAdj(billIds, entityName);
            DynamicObject loadBill = loadBillMap.get(billInfo.getBillId());
            DynamicObject loadEntry = loadEntryMap.get(billInfo.getBillEntryId());
            // One adjustment bill and entry per bill entry; both are reused for the entry's other
            // elements.
            if (costAdjustInfo != null) {
                if (costAdjustEntry == null) {
                    costAdjustEntry = createCostAdjustEntry(loadBill, loadEntry, costAdjustInfo);
                    costAdjustEntryMap.put(billInfo.getBillEntryId(), costAdjustEntry);
                }
            } else {
                costAdjustInfo = createCostAdjustHead(loadBill);
                costAdjustEntry = createCostAdjustEntry(loadBill, loadEntry, costAdjustInfo);
                costAdjustMap.put(billInfo.getBillEntryId(), costAdjustInfo);
                costAdjustEntryMap.put(billInfo.getBillEntryId(), costAdjustEntry);
            }
            DynamicObject detail = createCostAdjustDetail(costAdjustEntry, billInfo, adjustAmt);
            //构造详细信息使用
            costAdjustDetailMap.put(detail.getLong("id"), recentCostInfo);
        }
    }

    // 生成成本调整单单头
    private DynamicObject createCostAdjustHead(DynamicObject loadBill) {
        // Builds a new tail adjustment head with the current user as creator and auditor. It is
        // dated from the source bill, or at the start period's begin date for initial bills.
        DynamicObject costAdjustInfo = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        costAdjustInfo.set("cstype", "bd_customer");
        if ("cal_costrecord".equals(entityName) || "cal_initbill".equals(entityName)) {
            // Cost records and initial bills carry localcurrency; other bills carry currency.
            costAdjustInfo.set("currency", loadBill.get("localcurrency_id"));
        } else {
            costAdjustInfo.set("currency", loadBill.get("currency_id"));
        }
        costAdjustInfo.set("id", DB.genLongId("t_cal_costadjustbill"));
        costAdjustInfo.set("biztype", "B");
        costAdjustInfo.set("billstatus", "B");
        costAdjustInfo.set("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
        costAdjustInfo.set("createtype", CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getValue());
        long costaccountId = loadBill.getLong("costaccount_id");
        costAdjustInfo.set("costaccount", costaccountId);
        costAdjustInfo.set("calorg", loadBill.getLong("calorg_id"));
        costAdjustInfo.set("billtype", calOrgCostAdjustOutBillTypeMap.get(loadBill.getLong("calorg_id")));
        Date date = TimeServiceHelper.now();
        costAdjustInfo.set("createtime", date);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        costAdjustInfo.set("creator_id", userId);
        costAdjustInfo.set("auditdate", date);
        costAdjustInfo.set("auditor_id", userId);
        // The bill number comes from the numbering of cal_costadjust_subentity for the
        // organization.
        String number = BillNoHelper.getBillNo("cal_costadjust_subentity",costAdjustInfo, loadBill.getString("calorg_id"));
        costAdjustInfo.set("billno", number);
        //生成期初调整单的期初字段
        //把成本调整日期设成：数据所在的会计期间的期初月份日期
        if ("cal_initbill".equals(entityName)) {
            costAdjustInfo.set("period", periodMap.get(costaccountId));
            costAdjustInfo.set("bizdate", begindateMap.get(costaccountId));
            costAdjustInfo.set("bookdate", begindateMap.get(costaccountId));
        } else {
            costAdjustInfo.set("bizdate", loadBill.getDate("bizdate"));
            costAdjustInfo.set("bookdate", loadBill.getDate("bookdate"));
            costAdjustInfo.set("adminorg_id", loadBill.getLong("adminorg_id"));
        }
        return costAdjustInfo;
    }

    /**
     * Adds an entry that copies dimensions and source references from the loaded bill and entry.
     * Cost records take the storage organization from the bill head; other bills take it from the
     * entry.
     */
    private DynamicObject createCostAdjustEntry(DynamicObject loadInfo, DynamicObject loadEntry, DynamicObject costAdjustInfo) {
        DynamicObject costAdjustEntry = costAdjustInfo.getDynamicObjectCollection("entryentity").addNew();
        MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        long id = DB.genLongId("t_cal_costadjustbillentry");
        costAdjustEntry.set("id", id);
        if ("cal_costrecord".equals(entityName)) {
            costAdjustEntry.set("storageorgunit", loadInfo.get("storageorgunit_id"));
        } else {
            costAdjustEntry.set("storageorgunit", loadEntry.get("storageorgunit_id"));
        }

        costAdjustEntry.set("material", loadEntry.get("material_id"));//物料
        costAdjustEntry.set("lot", loadEntry.get("lot"));//批次
        costAdjustEntry.set("warehouse", loadEntry.get("warehouse_id"));//仓库
        costAdjustEntry.set("location", loadEntry.get("location_id"));//库位
        costAdjustEntry.set("ownertype", "bos_org");//货主类型
        costAdjustEntry.set("owner", loadEntry.get("owner_id"));//货主
        costAdjustEntry.set("ecostcenter", loadEntry.get("ecostcenter_id"));
        costAdjustEntry.set("assist", loadEntry.get("assist_id"));//辅助属性

        costAdjustEntry.set("invbilltype", loadInfo.get("billtype_id"));//来源单据类型
        costAdjustEntry.set("invbillnum", loadInfo.getString("billno"));//来源单据编号
        costAdjustEntry.set("inventryseq", loadEntry.get("seq"));//来源单据行号
        costAdjustEntry.set("invbillid", loadInfo.get("id"));//来源单据内码
        String entityObject = "";
        // The source entity is recorded on the entry.
        if (entityName.equals("cal_costrecord")) {
            entityObject = "cal_costrecord_subentity";
        } else if (entityName.equals("cal_initbill")) {
            entityObject = entityName;
        } else {
            entityObject = "cal_costadjust_subentity";
        }
        costAdjustEntry.set("invbizentityobject", entityObject);//来源单据实体标识
        costAdjustEntry.set("invbillentryid", loadEntry.get("id"));//来源单据分录内码

        costAdjustEntry.set("baseunit", loadEntry.get("baseunit_id"));//基本单位
        costAdjustEntry.set("project", loadEntry.get("project_id"));//项目
        costAdjustEntry.set("invtype", loadEntry.get("invtype_id"));//库存类型
        costAdjustEntry.set("invstatus", loadEntry.get("invstatus_id"));//库存状态

        costAdjustEntry.set("mversion", loadEntry.get("mversion_id"));//物料版本号
        costAdjustEntry.set("tracknumber", loadEntry.get("tracknumber"));//跟踪号
        costAdjustEntry.set("wbs", loadEntry.get("wbs"));//wbs
        costAdjustEntry.set("profitcenter", loadEntry.get("profitcenter"));//利润中心

        costAdjustEntry.set("cprofitcenter", loadEntry.get("cprofitcenter"));
        costAdjustEntry.set("configuredcode", loadEntry.get("configuredcode"));//配置属性
        costAdjustEntry.set("stocktype", loadEntry.get("stocktype"));

        // The helper copies the extra fields that both entity types share.
        CommonSettingHelper.setExFieldValue(costAdjustEntityType, billEntityType, costAdjustEntry, loadEntry);

        return costAdjustEntry;
    }

    /**
     * Adds an element detail with the given amount and adds that amount to the entry's adjustamt.
     */
    private DynamicObject createCostAdjustDetail(DynamicObject costAdjustEntry, BillInfo billInfo, BigDecimal balCost) {
        DynamicObject detailInfo = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
        long id = DB.genLongId("t_cal_costadjust_detail");
        detailInfo.set("id", id);
        detailInfo.set("sub_material", billInfo.getMaterialId());
        detailInfo.set("costelement", billInfo.getCostElementId());
        detailInfo.set("costsubelement", billInfo.getCostSubElementId());
        detailInfo.set("sub_currency", billInfo.getCurrencyId());
        detailInfo.set("sub_adjustamt", balCost);
        costAdjustEntry.set("adjustamt", costAdjustEntry.getBigDecimal("adjustamt").add(balCost));
        return detailInfo;
    }

    /**
     * Adds one report row for a bill row. Element rows with zero cost and a zero end balance are
     * skipped. Element rows show the sub element name as the bill number, point at the summary
     * entry and carry only costs; summary rows show quantity × price = cost.
     */
    private void addRptEntry(DynamicObject rptInfo, BillInfo billInfo, RecentCostInfo beginInfo, RecentCostInfo endInfo) {

        long costSubElement = billInfo.getCostSubElementId();
        boolean isSubEntry = costSubElement != -1L;
        if (isSubEntry && billInfo.getCost().compareTo(BigDecimal.ZERO) == 0
                && endInfo.getRecentCost().compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        int displaypricepc = billInfo.getDisplayPricePrecision();
        DynamicObject rptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();

        String inStr = getInRecentString(billInfo, displaypricepc, isSubEntry);
        String outStr = getOutRecentString(billInfo, displaypricepc, isSubEntry);
        // The balance text is the opening line followed by the closing line.
        String endStr = getRecentString(beginInfo, displaypricepc) + "\n" + getRecentString(endInfo, displaypricepc);

        String billno = billInfo.getBillNo();
        String billtypenumber = billInfo.getBillTypeNum();
        String billtypename = billInfo.getBillTypeName();
        long billId = billInfo.getBillId();
        long billEntryId = billInfo.getDetailId();

        // A row number of 0 becomes 1, and the report's next number is set one higher.
        int seq = rptInfo.getInt("nextSeq");
        long parentId = 0L;
        if (isSubEntry) {
            //多子要素
            billno = elementNameMap.get(costSubElement);
            if (billno == null) {
                billno = QueryServiceHelper.queryOne("cad_subelement", "id,name,number",
                        new QFilter("id", "=", Long.valueOf(costSubElement)).toArray()).getString("name");
                elementNameMap.put(costSubElement, billno);
            }
            parentId = billInfo.getBillEntryId();
            billtypename = ResManager.loadKDString("子要素", "MoveAddAverageCalculate_0", "fi-cal-business", new Object[0]);
        }

        Set<String> priceTypes = billInfo.getPriceTypeNames();
        StringBuilder billTypeSb = new StringBuilder();
        // Price type labels are appended in full-width brackets, separated by commas.
        if (!priceTypes.isEmpty()) {
            billTypeSb.append('（');
            for (String priceType : priceTypes) {
                billTypeSb.append(priceType).append(',');
            }
            billTypeSb = new StringBuilder(billTypeSb.substring(0, billTypeSb.length() - 1));
            billTypeSb.append('）');
            billtypename = billtypename + billTypeSb;
        }
        if ("0".equals(opType)) {
            String msg = String.format(
                    ResManager.loadKDString("%1$s（反审核）", "FIFOCalculate_13", "fi-cal-business", new Object[0]),
                    billtypename);
            billtypename = msg;
        }
        if (seq == 0) {
            seq = 1;
        }
        rptEntry.set("seq", seq);
        rptInfo.set("nextSeq", seq + 1);
        //这里记录详细的下推关系
        rptEntry.set("bizbillid", billId);
        rptEntry.set("bizbillentryid", billEntryId);
        rptEntry.set("billnumber", billno);
        rptEntry.set("billtypenum", billtypenumber);
        rptEntry.set("billtype", billtypename);
        rptEntry.set("bizdate", billInfo.getBizDate());
        rptEntry.set("auditdate", billInfo.getAuditDate());
        rptEntry.set("instr", inStr);
        rptEntry.set("outstr", outStr);
        rptEntry.set("balancestr", endStr);
        rptEntry.set("parententryid", parentId);

        //记录单据成本价来源，核算单子要素明细分录暂不处理
        String costpricesource = billInfo.getCostpricesource();
        // Summary rows of adjustment bills are described with their source text; summary rows of
        // cost records with the names of their sources.
        if ("cal_costadjustbill".equals(entityName)
                || "cal_costadjust_subentity".equals(entityName)) {
            if (!isSubEntry) {
                rptEntry.set("describe", costpricesource);
            }
        } else if (!isSubEntry
                && ("cal_costrecord_subentity".equals(entityName) || "cal_costrecord".equals(entityName))) {
            String costPriceSourceStr = CostPriceSourceTypeEnum.getAllNameByCostPriceSources(costpricesource);
            if (StringUtils.isNotEmpty(costPriceSourceStr)) {
                rptEntry.set("describe", costPriceSourceStr);
            }
        }
    }


    /**
     * Adds the adjustment rows: one for the entry, shown as 0 × 0 = amount, and one for each
     * element with a nonzero amount. Each row lowers the balance shown by its amount. Returns the
     * number of element rows added.
     */
    private int addRptEntry4CostAdjust(DynamicObject rptInfo, BillInfo billInfo, RecentCostInfo parentBalInfo , Map<Long,RecentCostInfo> detailBalMap , DynamicObject costAdjustbill,DynamicObject costAdjustEntry) {
        DynamicObject rptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();
        int displaypricepc = billInfo.getDisplayPricePrecision();
        int amtPrecision = billInfo.getAmtPrecision();
        int qtyPrecision = billInfo.getQtyPrecision();
        int pricePrecision = billInfo.getPricePrecision();
        int seq = rptInfo.getInt("nextSeq");
        int entryCount = 0;
        if(seq == 0){
            seq = 1;
        }
        rptEntry.set("seq",seq);
        rptInfo.set("nextSeq",seq + 1);
        rptEntry.set("bizbillid",costAdjustbill.get("id"));
        rptEntry.set("bizbillentryid",costAdjustEntry.get("id"));
        rptEntry.set("billnumber",costAdjustbill.getString("billno"));
        rptEntry.set("billtypenum","cal_costadjustbill");
        String msg = ResManager.loadKDString("成本调整单","MoveAddAverageCalculate_1","fi-cal-business" ,new Object[0]);
        String invbillnum = costAdjustEntry.getString("invbillnum");
        if(StringUtils.isNotEmpty(invbillnum)){
            msg = String.format(ResManager.loadKDString("成本调整单(对应库存单据号：%1$s)","MoveAddAverageCalculate_14","fi-cal-business" ,new Object[0]),invbillnum);
        }
        rptEntry.set("describe",CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getDesc());
        rptEntry.set("billtype", msg);
        rptEntry.set("bizdate",costAdjustbill.getDate("bookdate"));
        rptEntry.set("auditdate",costAdjustbill.getDate("auditdate"));
        StringBuilder str = new StringBuilder();
        str.append(BigDecimal.ZERO.setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP).toPlainString())
                .append(" * ")
                .append(BigDecimal.ZERO.setScale(displaypricepc, BigDecimal.ROUND_HALF_UP).toPlainString())
                .append(" = ")
                .append(toBigDecimalString(costAdjustEntry.getBigDecimal("adjustamt").setScale(amtPrecision, BigDecimal.ROUND_HALF_UP)));
        rptEntry.set("outstr",str.toString()) ;
        String endStr = getRecentString(parentBalInfo,displaypricepc) + "\n";

        // Balance after adjustment = balance − adjustamt.
        parentBalInfo.setRecentCost(parentBalInfo.getRecentCost().add(costAdjustEntry.getBigDecimal("adjustamt").negate()));
        handlePrecision(parentBalInfo,qtyPrecision,amtPrecision,pricePrecision);
        endStr += getRecentString(parentBalInfo,displaypricepc);
        rptEntry.set("balancestr",endStr);
        rptEntry.set("parententryid",0L);
        for (DynamicObject detail : costAdjustEntry.getDynamicObjectCollection("subentryentity")) {
            RecentCostInfo detailBalInfo = detailBalMap.get(detail.getLong("id"));
            if (detail.getBigDecimal("sub_adjustamt").compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            DynamicObject rpt1 = rptInfo.getDynamicObjectCollection("entryentity").addNew();
            entryCount++;
            long costSubElement = detail.getLong("costsubelement");
            seq = rptInfo.getInt("nextSeq");
            rpt1.set("seq",seq);
            rptInfo.set("nextSeq",seq + 1);
            rpt1.set("bizbillid",costAdjustbill.get("id"));
            rpt1.set("bizbillentryid",detail.get("id"));
            rpt1.set("billnumber", QueryServiceHelper.queryOne("cad_subelement","id,name,number",
                    new QFilter("id","=",costSubElement).toArray()).getString("name"));
            rpt1.set("billtypenum","cal_costadjustbill");
            String msg1 = ResManager.loadKDString("子要素","MoveAddAverageCalculate_10","fi-cal-business" ,new Object[0]);
            rpt1.set("billtype",msg1);
            rpt1.set("bizdate",costAdjustbill.getDate("bookdate"));
            rpt1.set("auditdate",costAdjustbill.getDate("auditdate"));
            str.setLength(0);
            str.append(BigDecimal.ZERO.setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP).toPlainString())
                    .append(" * ")
                    .append(BigDecimal.ZERO.setScale(displaypricepc, BigDecimal.ROUND_HALF_UP).toPlainString())
                    .append(" = ")
                    .append(detail.getBigDecimal("sub_adjustamt").setScale(amtPrecision, BigDecimal.ROUND_HALF_UP).toPlainString());
            rpt1.set("outstr",str.toString()) ;
            endStr = getRecentString(detailBalInfo,displaypricepc) + "\n";
            detailBalInfo.setRecentCost(detailBalInfo.getRecentCost().add(detail.getBigDecimal("sub_adjustamt").negate()));
            handlePrecision(detailBalInfo,qtyPrecision,amtPrecision,pricePrecision);
            endStr += getRecentString(detailBalInfo,displaypricepc);
            rpt1.set("balancestr",endStr);
            rpt1.set("parententryid",costAdjustEntry.getLong("id"));
        }
        return entryCount;
    }


    /**
     *获取出库明细
     */
    private String getOutRecentString(BillInfo billInfo,int displaypricepc,boolean isSubEntry){
        // Outbound text for rows of type "0"; empty for inbound rows.
        String type = billInfo.getQueueType();
        if (!"0".equals(type)){
            return "";
        }

        if (isSubEntry){
            return toBigDecimalString(billInfo.getCost());
        }
        return toBigDecimalString(billInfo.getQty()) + " * "
                + toBigDecimalString(billInfo.getPrice().setScale(displaypricepc,BigDecimal.ROUND_HALF_UP))
                + " = " + toBigDecimalString(billInfo.getCost());
    }

    /**
     *获取入库明细
     */
    private String getInRecentString(BillInfo billInfo,int displaypricepc,boolean isSubEntry){
        // Inbound text for rows of type "1"; empty for outbound rows.
        String type = billInfo.getQueueType();
        if (!"1".equals(type)){
            return "";
        }

        if (isSubEntry){
            return toBigDecimalString(billInfo.getCost());
        }
        return toBigDecimalString(billInfo.getQty()) + " * "
                + toBigDecimalString(billInfo.getPrice().setScale(displaypricepc,BigDecimal.ROUND_HALF_UP))
                + " = " + toBigDecimalString(billInfo.getCost());
    }


    /***
     * 处理成本、数量精度问题
     *
     */
    private void handlePrecision(RecentCostInfo info, int qtyPrecision, int amountPrecision, int pricePrecision) {
        // Rounds all three figures half-up; a null info is ignored.
        if (info == null){
            return;
        }
        info.setRecentCost(info.getRecentCost().setScale(amountPrecision, BigDecimal.ROUND_HALF_UP));
        info.setRecentQty(info.getRecentQty().setScale(qtyPrecision,BigDecimal.ROUND_HALF_UP));
        info.setRecentPrice(info.getRecentPrice().setScale(pricePrecision,BigDecimal.ROUND_HALF_UP));
    }


    /***
     * 获取最近成本、数量、单价字符串
     *
     */
    private String getRecentString(RecentCostInfo info, int displaypricepc) {
        // Text "qty * price = cost", with the price recomputed from cost and quantity at display
        // precision and negatives in brackets. Example: 10 units worth 25 at precision 2 give "10
        // * 2.50 = 25", given those scales.
        if(info == null){
            return "";
        }
        String inStr = toBigDecimalString(info.getRecentQty())+ " * "
                + toBigDecimalString(getRecentPrice(info,displaypricepc))
                + " = " + toBigDecimalString(info.getRecentCost());
        return inStr;
    }

    /***
     * 按最近成本与数量计算单价
     *
     */
    private BigDecimal getRecentPrice(RecentCostInfo info, int pricePrecision) {
        // Zero when the cost or the quantity is zero; otherwise cost ÷ quantity, rounded half-up.
        if(info.getRecentCost() == null || info.getRecentCost().compareTo(BigDecimal.ZERO) == 0){
            return BigDecimal.ZERO;
        }
        if(info.getRecentQty().compareTo(BigDecimal.ZERO) == 0){
            return BigDecimal.ZERO;
        }
        BigDecimal price = info.getRecentCost().divide(info.getRecentQty(),pricePrecision,BigDecimal.ROUND_HALF_UP);
        return price;
    }


    /**
     * Reports in rptMap are split into inserts and updates by checking which ids already exist in
     * the database; both groups are saved through SaveServiceHelper.
     */
    private void writeRpt() {
        Map<Long,DynamicObject> insertMap = new HashMap<>(rptMap.size());
        Map<Long,DynamicObject> updateMap = new HashMap<>(rptMap.size());
        for (Map.Entry<String,DynamicObject> entry : rptMap.entrySet()){
            insertMap.put(entry.getValue().getLong("id"),entry.getValue());
        }

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),"cal_calculateoutrpt","id",new QFilter("id","in",insertMap.keySet()).toArray(),null))
        {
            //已存在于数据库中的报告改为更新
            for (Row row : dataSet){
                updateMap.put(row.getLong("id"),insertMap.get(row.getLong("id")));
                insertMap.remove(row.getLong("id"));
            }
        }
        if (!insertMap.isEmpty()){
            SaveServiceHelper.save(insertMap.values().toArray(new DynamicObject[0]));
        }
        if (!updateMap.isEmpty()){
            SaveServiceHelper.save(updateMap.values().toArray(new DynamicObject[0]));
        }
    }

    /***
     * 写入报告分录
     */
    private void writeRptBySql(int entryCounts) {
        //分录放置到文件中
        String entryWriteMode = CalDbParamServiceHelper.getString("calrpt_entry_write_mode", null);
        // FILE mode writes report rows to a data file. If that throws, it falls back to writing
        // database rows.
        boolean isFileEntryWrite = "FILE".equalsIgnoreCase(entryWriteMode);
        if (isFileEntryWrite) {
            try {
                writeRptByParquet(entryCounts);
                return;
            } catch (Exception w) {
                logger.error("MoveAddAverageCalculate4Sync: 分录写入Parquet文件失败，降级为关系型数据库", w);
            }
        }
        //写入关系型数据库
        writeRptEntryToDB(entryCounts);
    }

    /**
     * Writes reports by SQL. New heads are inserted with storage type R and no file, entry rows
     * are inserted under a sharding hint on account and period, and existing heads are updated.
     * Each head's next sequence is its last row's seq plus one, or 1 when it has no new rows.
     */
    private void writeRptEntryToDB(int entryCounts) {
        List<Object[]> headParams = new ArrayList<>(16);
        List<Object[]> entryParams = new ArrayList<>(rptMap.size());
        List<Object[]> headUpdateParams = new ArrayList<>(16);
        Set<Long> costaccountIds = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        // Periods of reports read from the database are included in the hint.
        periods.addAll(rptIdPeriodDbMap.values());
        IDGenerator entryIdGenerator = new IDGenerator("t_cal_caloutrptentry");
        for (Map.Entry<String,DynamicObject> entry : rptMap.entrySet()) {
            DynamicObject caloutRptInfo = entry.getValue();
            DynamicObjectCollection rptEntryInfos = caloutRptInfo.getDynamicObjectCollection("entryentity");
            Long id = caloutRptInfo.getLong("id");
            int nextSeq = 0;
            for (DynamicObject rptEntryInfo : rptEntryInfos) {
                costaccountIds.add(caloutRptInfo.getLong("costaccount"));
                periods.add(caloutRptInfo.getLong("period"));
                Object[] entryParam = new Object[15];
                entryParam[0] = id;
                entryParam[1] = entryIdGenerator.getId();
                nextSeq = rptEntryInfo.getInt("seq");
                entryParam[2] = nextSeq;
                entryParam[3] = rptEntryInfo.getLong("bizbillid");
                entryParam[4] = rptEntryInfo.getLong("bizbillentryid");
                entryParam[5] = rptEntryInfo.getString("billtypenum");
                entryParam[6] = rptEntryInfo.getString("billtype");
                entryParam[7] = rptEntryInfo.getString("billnumber");
                entryParam[8] = rptEntryInfo.getString("instr");
                entryParam[9] = rptEntryInfo.getString("outstr");
                entryParam[10] = rptEntryInfo.getString("balancestr");
                entryParam[11] = rptEntryInfo.getLong("parententryid");
                Date bizDate = rptEntryInfo.getDate("bizdate");
                entryParam[12] = new Timestamp(bizDate.getTime());
                Date auditDate = rptEntryInfo.getDate("auditdate");
                entryParam[13] = new Timestamp(auditDate.getTime());
                entryParam[14] = rptEntryInfo.getString("describe");
                entryParams.add(entryParam);
            }
            //新增
            if (!entry.getValue().getDataEntityState().getFromDatabase()) {
                Object[] headParam = new Object[23];
                headParam[0] = id;
                headParam[1] = caloutRptInfo.getLong("costaccount");
                headParam[2] = caloutRptInfo.getLong("dividebasis");
                headParam[3] = caloutRptInfo.getLong("caldimension");
                headParam[4] = caloutRptInfo.getString("dividebasisvalue");
                headParam[5] = caloutRptInfo.getString("caldimensionValue");
                headParam[6] = caloutRptInfo.getLong("material");
                headParam[7] = caloutRptInfo.getString("accounttype");
                headParam[8] = caloutRptInfo.getLong("period");
                headParam[9] = caloutRptInfo.getDate("caltime");
                headParam[10] = caloutRptInfo.getString("calstatus");
                headParam[11] = nextSeq + 1;
                headParam[12] = caloutRptInfo.getLong("calorg");
                headParam[13] = caloutRptInfo.getLong("calrange");
                headParam[14] = caloutRptInfo.getLong("operationuser");
                headParam[15] = caloutRptInfo.getLong("assist");
                headParam[16] = caloutRptInfo.getLong("configuredcode");
                headParam[17] = caloutRptInfo.getLong("project");
                headParam[18] = caloutRptInfo.getLong("tracknumber");
                headParam[19] = "R";
                headParam[20] = 0L;
                headParam[21] = caloutRptInfo.getString("calnumber");
                headParam[22] = caloutRptInfo.getString("costdomainkey");
                headParams.add(headParam);
            } else {
                //已存在，更新
                Object[] headUpdateParam = new Object[8];
                headUpdateParam[0] = nextSeq + 1;
                headUpdateParam[1] = new Timestamp(TimeServiceHelper.now().getTime());
                headUpdateParam[2] = caloutRptInfo.getLong("assist");
                headUpdateParam[3] = caloutRptInfo.getLong("configuredcode");
                headUpdateParam[4] = caloutRptInfo.getLong("project");
                headUpdateParam[5] = caloutRptInfo.getLong("tracknumber");
                headUpdateParam[6] = caloutRptInfo.getLong("operationuser");
                headUpdateParam[7] = id;
                headUpdateParams.add(headUpdateParam);
            }

        }
        DBRoute dbRoute = new DBRoute("cal");
        if (!headParams.isEmpty()) {
            DB.executeBatch(dbRoute, "insert into t_cal_caloutrpt(FID,FCOSTACCOUNTID,FDIVIDEBASISID,FCALDIMENSIONID,FDIVIDEBASISVALUE,FCALDIMENSIONVALUE,FMATERIALID,FACCOUNTTYPE,FPERIODID,FCALTIME,FCALSTATUS,FNEXTSEQ,FCALORGID,FCALRANGEID,foperationuserid,fassistid,fconfiguredcodeid,fprojectid,ftracknumberid,fstoragetype,fdatafileid,fcalnumber,fcostdomainkey) values (?,?,?,?,?,?,?,?,?,?,?,        ?,?,?,?,?,?,?,?,?,?,?,?)",headParams);
        }
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_caloutrpt", new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("FCOSTACCOUNTID", FilterType.in_range, costaccountIds),
                new ShardingHintContext.ShardingHintCondition("FPERIODID", FilterType.in_range, periods)})) {
            ctx.set();
            if (!entryParams.isEmpty()) {
                DB.executeBatch(dbRoute, "insert into t_cal_caloutrptentry(FID,FENTRYID,FSEQ,FBIZBILLID,FBIZBILLENTRYID,FBILLTYPENUM,FBILLTYPE,FBILLNUMBER," +
                        "FINSTR,FOUTSTR,FBALANCESTR,FPARENTENTRYID,FBIZDATE,FAUDITDATE,FDESCRIBE) values (?,?,?,?,?,?,?,?,?,?,?," +
                        "        ?,?,?,?)",entryParams);
            }
        }
        if (!headUpdateParams.isEmpty()) {
            DB.executeBatch(dbRoute, "update t_cal_caloutrpt set FNEXTSEQ = ?,fcaltime = ?,fassistid=?,fconfiguredcodeid=?,fprojectid=?,ftracknumberid=?,foperationuserid = ? where fid = ?",headUpdateParams);
        }


    }

    /**
     * Writes each report's rows to a file under basePath/caloutrpt/<account>/. It creates a file
     * record named <report id>.txt, or appends to the report's existing file. New heads are
     * inserted with storage type O and the file id; existing heads get sequence, time and file id
     * updates.
     */
    private void writeRptByParquet(int entryCounts) throws IOException {
        logger.info("MoveAddAverageCalculate4Sync:[Parquet] 开始写入分录到文件");

        List<Object[]> headParams = new ArrayList<>(16);
        List<Object[]> headUpdateParams = new ArrayList<>(16);
        List<Object[]> entryStorUpdateParams = new ArrayList<>(16);

        String basePath = CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_LOCAL_FILE_PATH, null);

        if (basePath == null || basePath.isEmpty()) {

            // Default base path, used when the parameter is empty.
            basePath = "/cal/calculate/";
        }

        if (!basePath.endsWith("/")) {
            basePath = basePath + "/";
        }

        IDGenerator entryIdGenerator = new IDGenerator("t_cal_caloutrptentry");
        for (Map.Entry<String, DynamicObject> entry : rptMap.entrySet()) {
            DynamicObject caloutRptInfo = entry.getValue();
            DynamicObjectCollection rptEntryInfos = caloutRptInfo.getDynamicObjectCollection("entryentity");
            Long datafileid = caloutRptInfo.getLong("datafileid");
            Long id = caloutRptInfo.getLong("id");
            int nextSeq = 0;

            List<Object[]> entryRows = new ArrayList<>(rptEntryInfos.size());
            for (DynamicObject rptEntryInfo : rptEntryInfos) {
                Object[] entryParam = new Object[15];


                entryParam[0] = id;  // 报告ID
                entryParam[1] = entryIdGenerator.getId();
                nextSeq = rptEntryInfo.getInt("seq");
                entryParam[2] = nextSeq;
                entryParam[3] = rptEntryInfo.getLong("bizbillid");  //业务单据ID
                entryParam[4] = rptEntryInfo.getLong("bizbillentryid");  //业务单据分录ID
                entryParam[5] = rptEntryInfo.getString("billtypenum");  //单据类型编码
                entryParam[6] = rptEntryInfo.getString("billtype");
                entryParam[7] = rptEntryInfo.getString("billnumber");
                entryParam[8] = rptEntryInfo.getString("instr");
                entryParam[9] = rptEntryInfo.getString("outstr");
                entryParam[10] = rptEntryInfo.getString("balancestr");
                entryParam[11] = rptEntryInfo.getLong("parententryid");
                Date bizDate = rptEntryInfo.getDate("bizdate");
                // Dates are written as text, or empty when null.
                entryParam[12] = bizDate != null ? new Timestamp(bizDate.getTime()).toString() : "";  //业务日期
                Date auditDate = rptEntryInfo.getDate("auditdate");
                entryParam[13] = auditDate != null ? new Timestamp(auditDate.getTime()).toString() : "";  //审核日期
                entryParam[14] = rptEntryInfo.getString("describe");  //说明

                entryRows.add(entryParam);
            }

            String calcNum = caloutRptInfo.getString("calnumber");
            // Without a report number, the current time in milliseconds is used as the task key
            // and the number.
            if (calcNum == null || StringUtils.isEmpty(calcNum)) { //如果没有 就找当前系统日期 返回
                calcNum = String.valueOf(TimeServiceHelper.now().getTime());
            }

            Long datafileId = 0L;
            // Reports without rows keep file id 0.
            if (!entryRows.isEmpty()) {
                // The existing file is looked up by the report's data file id.
                FileInfoDTO existingFileInfo = FileInfoHelper.getFileInfo(FileInfoQuery.builder().id(datafileid).build());
                if (existingFileInfo == null) { //新文件
                    String filePath = basePath + "caloutrpt/" + caloutRptInfo.getLong("costaccount") + "/";

                    FileInfoDTO fileInfo = FileInfoDTO.builder()
                            .id(id)
                            .bizkey(caloutRptInfo.getString("costdomainkey"))
                            .filepath(filePath)
                            .fileName(id + ".txt")
                            .filetype("0")
                            .storagetype("1")
                            .isdelete("0")
                            .taskkey(calcNum)
                            .descr("caloutrpt")
                            .build();
                    datafileId = FileInfoHelper.createFileInfo(fileInfo);
                    FileHelper.write(entryRows, fileInfo, ENTRY_ROW_META);
                } else { //存在 - 追加
                    FileInfoDTO fileInfo = existingFileInfo.deepCopy();
                    // Append returns the file id, which is stored on the head.
                    datafileId = (long) FileHelper.append(entryRows, fileInfo, ENTRY_ROW_META);
                }
                logger.info("MoveAddAverageCalculate4Sync:[Parquet] 报告" + id + "分录写入完成，共" + entryRows.size() + "条");
            }


            if (!entry.getValue().getDataEntityState().getFromDatabase()) {
                Object[] headParam = new Object[23];
                headParam[0] = id;  // 报告ID
                headParam[1] = caloutRptInfo.getLong("costaccount");  //成本账簿ID
                headParam[2] = caloutRptInfo.getLong("dividebasis");  //分摊基准ID
                headParam[3] = caloutRptInfo.getLong("caldimension");  //分摊维度ID
                headParam[4] = caloutRptInfo.getString("dividebasisvalue");  //分摊基准值
                headParam[5] = caloutRptInfo.getString("caldimensionValue");  //分摊纬度值KEY
                headParam[6] = caloutRptInfo.getLong("material");  //物料ID
                headParam[7] = caloutRptInfo.getString("accounttype");  //核算类型
                headParam[8] = caloutRptInfo.getLong("period");  //会计期间ID
                headParam[9] = caloutRptInfo.getDate("caltime");  //核算时间
                headParam[10] = caloutRptInfo.getString("calstatus");  //核算状态
                headParam[11] = nextSeq + 1;        //下个序列值
                headParam[12] = caloutRptInfo.getLong("calorg");        //核算组织
                headParam[13] = caloutRptInfo.getLong("calrange");   //核算范围
                headParam[14] = caloutRptInfo.getLong("operationuser");   //核算人
                headParam[15] = caloutRptInfo.getLong("assist");   //辅助特征
                headParam[16] = caloutRptInfo.getLong("configuredcode");   //配置编码
                headParam[17] = caloutRptInfo.getLong("project");   //项目
                headParam[18] = caloutRptInfo.getLong("tracknumber");   //跟踪号
                headParam[19] = "O";   //文件存储
                headParam[20] = datafileId;
                headParam[21] = calcNum;//核算总任务编号
                headParam[22] = caloutRptInfo.getString("costdomainkey");

                headParams.add(headParam);
            } else {

                Object[] headUpdateParam = new Object[8];
                headUpdateParam[0] = nextSeq + 1;
                headUpdateParam[1] = new Timestamp(TimeServiceHelper.now().getTime());//核算时间变为核算的时间
                headUpdateParam[2] = caloutRptInfo.getLong("assist");   //辅助特征
                headUpdateParam[3] = caloutRptInfo.getLong("configuredcode");   //配置编码
                headUpdateParam[4] = caloutRptInfo.getLong("project");   //项目
                headUpdateParam[5] = caloutRptInfo.getLong("tracknumber");   //跟踪号
                headUpdateParam[6] = caloutRptInfo.getLong("operationuser");//核算人可以变更
                headUpdateParam[7] = id;  // 报告ID
                headUpdateParams.add(headUpdateParam);

                // Existing reports also get storage type O and the file id, which is 0 when no
                // rows were written.
                Object[] entryStorParam = new Object[3];
                entryStorParam[0] = "O";
                entryStorParam[1] = datafileId;
                entryStorParam[2] = id;
                entryStorUpdateParams.add(entryStorParam);
            }
        }


        DBRoute dbRoute = new DBRoute("cal");
        if (!headParams.isEmpty()) {
            DB.executeBatch(dbRoute, "insert into t_cal_caloutrpt(FID,FCOSTACCOUNTID,FDIVIDEBASISID,FCALDIMENSIONID,FDIVIDEBASISVALUE,FCALDIMENSIONVALUE,FMATERIALID,FACCOUNTTYPE," +
                    "FPERIODID,FCALTIME,FCALSTATUS,FNEXTSEQ,FCALORGID,FCALRANGEID,foperationuserid,fassistid,fconfiguredcodeid,fprojectid,ftracknumberid,fstoragetype,fdatafileid,fcalnumber,fcostdomainkey) " +
                    "values (?,?,?,?,?,?,?,?,?,?,?," +
                    "        ?,?,?,?,?,?,?,?,?,?,?,?)", headParams);
        }

        if (!headUpdateParams.isEmpty()) {
            //提交计算核算人变化也变
            DB.executeBatch(dbRoute, "update t_cal_caloutrpt set FNEXTSEQ = ?,fcaltime = ?,fassistid=?,fconfiguredcodeid=?,fprojectid=?,ftracknumberid=?,foperationuserid = ? where fid = ?", headUpdateParams);
        }

        if (!entryStorUpdateParams.isEmpty()) {
            DB.executeBatch(dbRoute, "update t_cal_caloutrpt set fstoragetype=?,fdatafileid=? where fid=?", entryStorUpdateParams);
        }

        logger.info("MoveAddAverageCalculate4Sync:[Parquet] 写入完成");
    }


    /**
     * Column layout of the file rows, in the same order as the entry arrays.
     */
    private static final RowMeta ENTRY_ROW_META = new RowMeta(new Field[]{
            new Field("fid", DataType.LongType),
            new Field("fentryid", DataType.LongType),
            new Field("fseq", DataType.IntegerType),
            new Field("fbizbillid", DataType.LongType),
            new Field("fbizbillentryid", DataType.LongType),
            new Field("fbilltypenum", DataType.StringType),
            new Field("fbilltype", DataType.StringType),
            new Field("fbillnumber", DataType.StringType),
            new Field("finstr", DataType.StringType),
            new Field("foutstr", DataType.StringType),
            new Field("fbalancestr", DataType.StringType),
            new Field("fparententryid", DataType.LongType),
            new Field("fbizdate", DataType.StringType),
            new Field("fauditdate", DataType.StringType),
            new Field("fdescribe", DataType.StringType)
    });

    /**
     * Indexes the rows of a group. All rows with the same element-level key share one
     * RecentCostInfo. A missing recent row (id 0) marks the key for insert; other keys record
     * their row id. Each row becomes a BillInfo listed under its entry.
     */
    private void cacheMap(DataSet dataSet, String[] onFields, Map<String, RecentCostInfo> costMap, Set<String> insertSet, Map<String, Long> costIdMap, Map<Long, RecentCostInfo> detailRecentCostMap, Map<Long, String> detailKeyMap, Map<Long, List<BillInfo>> dataMap, List<Long> entryIdList) {
        for (Row row : dataSet) {
            String key = getGroupKey(row, onFields, true);
            // The parent key leaves out the element fields; it is stored on the BillInfo as its
            // error key.
            String parentKey = getGroupKey(row, onFields, false);
            RecentCostInfo recentCostInfo = costMap.get(key);
            if (recentCostInfo == null) {
                recentCostInfo = new RecentCostInfo();
                BigDecimal qty = row.get("recentqty") == null ? BigDecimal.ZERO : row.getBigDecimal("recentqty");
                BigDecimal cost = row.get("recentcost") == null ? BigDecimal.ZERO : row.getBigDecimal("recentcost");
                BigDecimal price = row.get("price") == null ? BigDecimal.ZERO : row.getBigDecimal("price");
                long recentcostid = row.get("recentcostid") == null ? 0 : row.getLong("recentcostid");
                recentCostInfo.setId(recentcostid);
                recentCostInfo.setRecentQty(qty);
                recentCostInfo.setRecentCost(cost);
                recentCostInfo.setRecentPrice(price);
                recentCostInfo.setPriceUpdateTime(row.getDate("priceupdatetime"));
                if (recentcostid == 0) {
                    insertSet.add(key);
                } else {
                    costIdMap.put(key, recentcostid);
                }

                costMap.put(key, recentCostInfo);
            }

            BillInfo billInfo = buildBillInfo(row, parentKey);
            detailKeyMap.put(billInfo.getDetailId(), key);
            detailRecentCostMap.put(billInfo.getDetailId(), recentCostInfo);

            long entryId = billInfo.getBillEntryId();

            // List.contains keeps the first-seen order without duplicates.
            if (!entryIdList.contains(entryId)) {

                entryIdList.add(entryId);
            }

            entryInvOrgIdMap.put(entryId, row.getLong("storageorgunit"));

            List<BillInfo> dataList = dataMap.get(entryId);

            if (dataList != null) {

                dataList.add(billInfo);
            } else {

                dataList = new ArrayList<>();

                dataList.add(billInfo);
                dataMap.put(entryId, dataList);
            }
        }
    }

    /**
     * Turns the final balances into recent cost writes. First, a summary balance that is not new
     * and has quantity ≤ 0, or whose cost and quantity differ in sign, keeps its stored price, as
     * do all element balances under the same report key. Then new element rows are inserted and
     * existing rows updated; summary rows from the union (id -1) are not written.
     */
    private void writeRecentCost(Map<String, RecentCostInfo> costMap, Set<String> insertSet, Map<String, Long> costIdMap, String[] onFields) {
        for (Map.Entry<String, RecentCostInfo> entry : costMap.entrySet()) {
            String key = entry.getKey();
            String rptkey = key.substring(0, key.lastIndexOf(",@#"));
            rptkey = rptkey.substring(0, rptkey.lastIndexOf(",@#"));
            RecentCostInfo info = entry.getValue();

            if (!isDetail(key) && !insertSet.contains(key) && info.getRecentQty().compareTo(BigDecimal.ZERO) <= 0) {//如果父级的最新成本不变 则收发明细的最新成本也不变



                info.setUpdatePrice(false);
                for (Map.Entry<String, RecentCostInfo> entry1 : costMap.entrySet()) {


                    String key1 = entry1.getKey();
                    if (isDetail(key1)) {
                        String rptkey1 = key1.substring(0, key1.lastIndexOf(",@#"));
                        rptkey1 = rptkey1.substring(0, rptkey1.lastIndexOf(",@#"));
                        if (rptkey.equals(rptkey1)) {
                            entry1.getValue().setUpdatePrice(false);
                        }
                    }
                }
            } else if (!isDetail(key) && info.getRecentCost().signum() * info.getRecentQty().signum() < 0) {//库存数量和成本异号
                info.setUpdatePrice(false);

                for (Map.Entry<String, RecentCostInfo> entry1 : costMap.entrySet()) {


                    String key1 = entry1.getKey();
                    if (isDetail(key1)) {
                        String rptkey1 = key1.substring(0, key1.lastIndexOf(",@#"));
                        rptkey1 = rptkey1.substring(0, rptkey1.lastIndexOf(",@#"));
                        if (rptkey.equals(rptkey1)) {
                            entry1.getValue().setUpdatePrice(false);
                        }
                    }
                }
            }

        }
        for (Map.Entry<String, RecentCostInfo> entry : costMap.entrySet()) {
            String key = entry.getKey();
            RecentCostInfo info = entry.getValue();


            String rptkey = key.substring(0, key.lastIndexOf(",@#"));
            rptkey = rptkey.substring(0, rptkey.lastIndexOf(",@#"));
            DynamicObject rptInfo = rptMap.get(rptkey);
            if (insertSet.contains(key)) {
                DynamicObject recentCostInfo = BusinessDataServiceHelper.newDynamicObject("cal_recentcost");
                String[] value = key.split(",@#");
                long costAccount = Long.parseLong(value[0]);
                long currency = Long.parseLong(value[1]);
                long baseUnit = Long.parseLong(value[2]);
                long material = Long.parseLong(value[3]);
                recentCostInfo.set("costaccount", costAccount);
                recentCostInfo.set("currency", currency);
                recentCostInfo.set("baseunit", baseUnit);
                recentCostInfo.set("material", material);
                for (int i = 0; i < onFields.length; i++) {
                    recentCostInfo.set(onFields[i], value[i + 4]);
                }
                long costElement = Long.parseLong(recentCostInfo.get("costelement").toString());
                // Summary keys are never inserted.
                if (costElement == -1) {

                    continue;
                }

                recentCostInfo.set("recentqty", info.getRecentQty());
                recentCostInfo.set("recentcost", info.getRecentCost());
                recentCostInfo.set("calrptid", rptInfo.getLong("id"));
                if (info.isUpdatePrice()) {
                    // New price = cost ÷ quantity to 10 places, rounded half-up, or 0 for zero
                    // quantity. Example: 25 over 4 gives 6.2500000000.
                    recentCostInfo.set("price", info.getRecentQty().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : info.getRecentCost().divide(info.getRecentQty(), 10, RoundingMode.HALF_UP));
                    recentCostInfo.set("priceupdatetime", TimeServiceHelper.now());
                }
                insertRecentCost.add(recentCostInfo);
            } else {
                long recentCostId = costIdMap.get(key);
                // Summary rows from the grouped recent cost data carry id -1 and are skipped.
                if (recentCostId != -1) {
                    if (info.isUpdatePrice()) {
                        Object[] paramprice = new Object[]{info.getRecentCost(), info.getRecentQty(), rptInfo.getLong("id"), info.getRecentQty().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : info.getRecentCost().divide(info.getRecentQty(), 10, RoundingMode.HALF_UP), new Timestamp(TimeServiceHelper.now().getTime()), recentCostId};

                        updateRecentCostList.add(paramprice);
                    } else {
                        // For a frozen price, the stored price and time are written back
                        // unchanged.
                        Timestamp timestamp = info.getPriceUpdateTime() == null ? null : new Timestamp(info.getPriceUpdateTime().getTime());
                        Object[] param = new Object[]{info.getRecentCost(), info.getRecentQty(), rptInfo.getLong("id"), info.getRecentPrice(), timestamp, recentCostId};
                        updateRecentCostList.add(param);

                    }
                }
            }
        }
    }


    /**
     * Unit cost from a balance. By-element accounts use cost ÷ quantity at price precision, or 0
     * for zero quantity; other accounts use the stored price. It also sets hasRecentCost from
     * whether a recent row exists.
     */
    private BigDecimal fetchCostByRecentCost(int pricePrecision, int amountPrecision, RecentCostInfo recentCostInfo, boolean isCalByCostElement) {
        if (recentCostInfo.getId() == 0L) {

            recentCostInfo.setHasRecentCost(false);
        } else {

            recentCostInfo.setHasRecentCost(true);
        }

        BigDecimal unitCost = recentCostInfo.getRecentPrice();
        if (isCalByCostElement) {

            unitCost = recentCostInfo.getRecentQty() == null || recentCostInfo.getRecentQty().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : recentCostInfo.getRecentCost().divide(recentCostInfo.getRecentQty(), pricePrecision, 4);
        }
        return unitCost;
    }

    /**
     * Key = account, currency, base unit and material, then each join field, joined by ",@#"; the
     * element fields are included only when requested. Example: 1, 2, 3, 4, lot "L1" and elements
     * 7 and 8 give "1,@#2,@#3,@#4,@#L1,@#7,@#8".
     */
    private String getGroupKey(Row row, String[] onFields, boolean hasCostElement) {
        StringBuilder key = new StringBuilder();
        long costAccount = row.getLong("costaccount");
        long currecy = row.getLong("currency");
        long baseUnit = row.getLong("baseunit");
        long material = row.getLong("material");
        key.append(costAccount).append(",@#");
        key.append(currecy).append(",@#");
        key.append(baseUnit).append(",@#");
        key.append(material).append(",@#");
        for (String field : onFields) {

            Object value = row.get(field);
            if ("".equals(value)) {

                // An empty value becomes a single space in the key.
                value = " ";
            }
            if ("costelement".equals(field) || "costsubelement".equals(field)) {

                if (hasCostElement) {

                    key.append(value).append(",@#");
                }


            } else {

                key.append(value).append(",@#");
            }
        }
        // Removes the trailing three-character separator.
        return key.substring(0, key.length() - 3);
    }

	/**
	 * 查询参与计算单据,返回统一的结果集
	 */
	private DataSet getBillDataSet(Long[] billIds, String entityName) {
		// Returns rows with the same column set for every entity: summary rows with elements '-1'
		// plus element rows. Unknown entities get an empty set.
		if ("cal_costrecord".equals(entityName)) {
			QFilter q = new QFilter("id", "in", billIds);
			// 分录为移动加权平均收发存
			q.and("entry.accounttype", "=", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			// Cost records: moving average entries that are not initial bills and not
			// split-created, with a forwarding inventory scheme and inventory type.
			q.and("isinitbill", "=", false);
			// 拆卸产生的收发存不参与成本计算
			q.and("issplitcreate", "=", false);
			// 库存事务启用时参与单价计算
			q.and("invscheme.isforwardamount", "=", true);
			// 库存类型启用时参与单价计算
			q.and("entry.invtype.isforwardamount", "=", true);
			// 如果传了单据分录，就按照传进来的过滤
			if (billEntryIds != null) {
				q.and("entry.id", "in", billEntryIds);
			}
			// 分录与成本要素明细分两次查询
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, getCostRecordSelects(false), q.toArray(), null);
			DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", getCostRecordSelects(true), q.toArray(), null);
			// The summary and element rows are unioned.
			return dataSet.union(detailDataSet);
		} else if ("cal_costadjustbill".equals(entityName)||"cal_costadjust_subentity".equals(entityName)) {
			// 成本调整单
			QFilter q = new QFilter("id", "in", billIds);
			q.and("entryentity.accounttype", "=", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			// Adjustment bills are included only when isupdatecost is set.
			q.and("isupdatecost","=",true);
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, getCostAdjustSelects(false), q.toArray(), null);
			DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity", getCostAdjustSelects(true), q.toArray(), null);
			return dataSet.union(detailDataSet);
		} else if ("cal_balance".equals(entityName)) {// 余额初始化单据
			QFilter q = new QFilter("id", "in", billIds);
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, getInitBalanceSelects(), q.toArray(), null);
			DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_detail",
					"id,balid,to_char(costelement) as costelement,to_char(costsubelement) as costsubelement,periodendqty as billqty,periodendactualcost as billcost",
					new QFilter("balid", "in", billIds).toArray(), null);
			// 按照余额表主表ID分组，取数量并汇总总成本
			DataSet groupDataSet = QueryServiceHelper
					.queryDataSet(this.getClass().getName(), "cal_balance_detail",
							"id,balid,periodendqty as billqty,periodendactualcost as billcost,costelement,costsubelement",
							new QFilter("balid", "in", billIds).toArray(), null)
					.groupBy(new String[] { "balid" }) // 根据余额单id分组
					.max("billqty") // 数量取最大值
					.sum("billcost") // 取要素的总和，作为总成本
					.finish()
					.select("balid,billqty,billcost,'-1' as costelement,'-1' as costsubelement");

			// Balances: element rows from the detail table, plus one summary row per balance with
			// the largest quantity and the summed cost.
			dataSet = dataSet.copy().join(detailDataSet, JoinType.LEFT) // 按照成本要素分解
					.on("billid", "balid").select(getInitBalanceAlias().split(","),
							new String[] { "id as entryid", "balid as eid", "costelement", "costsubelement",
									"billqty", "billcost" })
					.finish()
					.union(dataSet.copy().join(groupDataSet, JoinType.LEFT) // 汇总行
							.on("billid", "balid").select(getInitBalanceAlias().split(","),
									new String[] { "balid as entryid", "balid as eid", "costelement",
											"costsubelement", "billqty", "billcost" })
							.finish());


			// This filter is added after the earlier queries, so the moving average condition
			// applies only to the range query.
			q.and("accounttype", "=", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());// 只处理移动加权平均收发存类型
			// 添加计算范围
			DataSet balDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_calrange",
					"id as balId,caldimension as caldimension,caldimension.caldimension as caldimensionstr,"
							+ "calrange as calrange,1 as entryseq,1 as signnum,'1' as zerocost,' ' as costpricesource,'' as invbillnum",
					q.toArray(), null);
			// 计算范围按余额表id关联
			return dataSet.join(balDataSet, JoinType.INNER).on("billid", "balId").select(getAliasSelects().split(","))
					.finish();
		} else if ("cal_initbill".equals(entityName)) {// 初始化核算单
			// 当金额不为0时或者数量不为0时都要查出来计算
			QFilter q = new QFilter("id", "in", billIds);
			q.and("entryentity.accounttype", "=", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			// Initial bills are included only where the quantity or the amount is nonzero.
			QFilter q1 = new QFilter("entryentity.baseqty", "!=", 0);
			q1.or("entryentity.amount", "!=", 0);
			q.and(q1);
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
					getInitBillSelects(false), q.toArray(), null);
			DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
					getInitBillSelects(true), q.toArray(), null);
			return dataSet.union(detailDataSet);
		} else {
			// Other entities return an empty set with cost record columns.
			RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord", getCostRecordSelects(false));
			DataSet emptyDs = Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16), rowMeta);
			return emptyDs;
		}
	}

	/**
	 * 获取成本记录查询字段
	 */
	private String getCostRecordSelects(boolean isDetail) {
		// totalKey fields that sit on the entry are read through entry. priceprecision is fixed at
		// 10 for the calculation, while displaypricepc comes from the currency.
		StringBuilder selects = new StringBuilder();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
		String entryName = "entry";
		String[] fields = totalKey.split(",");
		for (String field : fields) {
			String bizField = field;
			IDataEntityProperty p = entityType.findProperty(bizField);
			if (p.getParent() instanceof EntryType) {
				selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
			} else {
				selects.append(bizField).append(" as ").append(field).append(',');
			}
		}
		selects.append(
				"id as billid,bizbillid,billno as billno,billtype.number as billtypenumber,billtype.name as billtypename,bookdate as bizdate,");
		selects.append(
				"costaccount,costaccount.calorg as calorgid,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
		selects.append(
				"entry.caldimension as caldimension,entry.caldimension.caldimension as caldimensionstr,auditdate,entry.seq as entryseq,'0' as createtype,");
		selects.append(
				"entry.baseqty as billqty,entry.material as material,entry.material.name as materialname,entry.material.number as materialnum,localcurrency as currency,");
		selects.append(
				"10 as priceprecision,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,");
		selects.append(
				"entry.baseunit as baseunit,entry.baseunit.precision as qtyprecision,entry.calrange as calrange,entry.calentryid as calentryid,entry.queuetype as queuetype,bizentityobject.number as bizentityobject,");
		selects.append("period as period,entry.ispresent as ispresent");
		selects.append(
				",entry.fee as fee,entry.processcost as processcost,entry.manufacturecost as manufacturecost,entry.resource as resource,entry.materialcost as materialcost,");
		selects.append("entry.signnum as signnum,biztype,entry.costpricesource as costpricesource,'' as invbillnum"
				+ ",entry.calparamstr as calparamstr,costaccount.accountcosttype as accountcosttype");
		if (isDetail) {
			// 按成本要素明细查询
			selects.append(
					",to_char(entry.subentrycostelement.costelement) as costelement,to_char(entry.subentrycostelement.costsubelement) as costsubelement"
							+ ",entry.subentrycostelement.sub_actualcost as billcost,entry.subentrycostelement.sub_unitactualcost as unitactualcost,entry.subentrycostelement.id as entryid,entry.id as eid,invscheme.zerocost as zerocost");
		} else {
			selects.append(
					",'-1' as costelement,'-1' as costsubelement,entry.actualcost as billcost,entry.unitactualcost as unitactualcost,"
							+ "entry.id as entryid,entry.id as eid,invscheme.zerocost as zerocost");
		}
		return selects.toString();
	}

	/**
	 * Adjustment bills have no quantity or price: billqty, unitactualcost and the cost columns are
	 * 0, and the cost is the adjustment amount.
	 */
	private String getCostAdjustSelects(boolean isDetail) {
		StringBuilder selects = new StringBuilder();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
		String entryName = "entryentity";
		String[] fields = totalKey.split(",");
		for (String field : fields) {
			String bizField = field;
			IDataEntityProperty p = entityType.findProperty(bizField);
			if (p.getParent() instanceof EntryType) {
				selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
			} else {
				selects.append(bizField).append(" as ").append(field).append(',');
			}
		}
		String s = ResManager.loadKDString("成本调整单", "MoveAddAverageCalculate_1", "fi-cal-business");
		selects.append("id as billid, 0 as bizbillid,billno as billno,'cal_costadjustbill' as billtypenumber,'").append(s)
				.append(
						"' as billtypename,entryentity.invbizdate as bizdate,costaccount,costaccount.calorg as calorgid,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
		selects.append(
				"entryentity.caldimension as caldimension,entryentity.caldimension.caldimension as caldimensionstr,auditdate,entryentity.seq as entryseq,createtype,");
		selects.append(
				"0 as billqty,entryentity.material as material,entryentity.material.name as materialname,entryentity.material.number as materialnum,currency as currency,");
		selects.append(
				"10 as priceprecision,currency.amtprecision as amtprecision,currency.priceprecision as displaypricepc,");
		selects.append(
				"entryentity.baseunit as baseunit,entryentity.baseunit.precision as qtyprecision,entryentity.calrange as calrange,0 as calentryid,entryentity.queuetype as queuetype,'cal_costadjustbill' as bizentityobject,0 as unitactualcost,");
		selects.append("0 as period,'0' as ispresent");
		selects.append(
				",0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as materialcost,entryentity.signnum as signnum,"
						+ "' ' as costpricesource,entryentity.invbillnum as invbillnum,' ' as calparamstr,costaccount.accountcosttype as accountcosttype");
		if (isDetail) {
			selects.append(
					",to_char(entryentity.subentryentity.costelement) as costelement,to_char(entryentity.subentryentity.costsubelement) as costsubelement"
							+ ",entryentity.subentryentity.sub_adjustamt as billcost,entryentity.subentryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
		} else {
			selects.append(
					",'-1' as costelement,'-1' as costsubelement,entryentity.adjustamt as billcost,"
							+ "entryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
		}
		return selects.toString();
	}

	/**
	 * 余额初始化查询字段，计算范围另行关联
	 */
	private String getInitBalanceSelects() {
		// Balance fields are read directly; the range, the dimension and several other columns
		// come from the range join.
		StringBuilder selects = new StringBuilder();
		String[] fields = totalKey.split(",");
		for (String field : fields) {
			selects.append(field).append(" as ").append(field).append(',');
		}
		String s = ResManager.loadKDString("余额初始化", "MoveAddAverageCalculate_2", "fi-cal-business");
		selects.append("id as billid,' ' as billno,'cal_balance' as billtypenumber,'").append(s).append("' as billtypename,");
		selects.append("null as bizdate,costaccount,costaccount.calorg as calorgid,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,'0' as createtype,");
		selects.append(
				"null as auditdate,material as material,material.name as materialname,material.number as materialnum,calpolicy.currency as currency,");
		selects.append(
				"10 as priceprecision,calpolicy.currency.amtprecision as amtprecision,calpolicy.currency.priceprecision as displaypricepc,");
		selects.append(
				"baseunit as baseunit,baseunit.precision as qtyprecision,0 as calentryid,'cal_balance' as bizentityobject,0 as unitactualcost,");
		selects.append("0 as period,'0' as ispresent");
		selects.append(",0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as materialcost");
		return selects.toString();
	}

	/**
	 * 初始化核算单查询字段，根据分录成本要素可能会有多条
	 */
	private String getInitBillSelects(boolean isDetail) {
		// With standard cost enabled, the cost includes the cost difference.
		StringBuilder selects = new StringBuilder();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
		String entryName = "entryentity";
		String[] fields = totalKey.split(",");
		for (String field : fields) {
			IDataEntityProperty p = entityType.findProperty(field);
			if (p.getParent() instanceof EntryType) {
				selects.append(entryName).append('.').append(field).append(" as ").append(field).append(',');
			} else {
				selects.append(field).append(" as ").append(field).append(',');
			}
		}
		String s = ResManager.loadKDString("初始核算单", "MoveAddAverageCalculate_5", "fi-cal-business");
		selects.append("id as billid, 0 as bizbillid,billno,'cal_initbill' as billtypenumber,'").append(s).append("' as billtypename,bookdate as bizdate,costaccount,");
		selects.append(
				"calorg as calorgid,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
		selects.append(
				"entryentity.caldimension as caldimension,entryentity.caldimension.caldimension as caldimensionstr,auditdate,entryentity.seq as entryseq,'0' as createtype,");
		selects.append(
				"entryentity.baseqty as billqty,entryentity.material as material,entryentity.material.name as materialname,entryentity.material.number as materialnum,localcurrency as currency,");
		selects.append(
				"10 as priceprecision,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,");
		selects.append(
				"entryentity.baseunit as baseunit,entryentity.baseunit.precision as qtyprecision,entryentity.calrange as calrange,0 as calentryid,'0' as queuetype,'cal_initbill' as bizentityobject,0 as unitactualcost,");
		selects.append("period,'0' as ispresent");
		selects.append(
				",0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as materialcost,1 as signnum,' ' as costpricesource,'' as invbillnum,' ' as calparamstr,costaccount.accountcosttype as accountcosttype");
		if (isDetail) {
			if (enableStd) {
				selects.append(
						",to_char(entryentity.subentryentity.costelement) as costelement,to_char(entryentity.subentryentity.costsubelement) as costsubelement"
								+ ",entryentity.subentryentity.sub_amount+entryentity.subentryentity.sub_costdiff as billcost,entryentity.subentryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
			} else {
				selects.append(
						",to_char(entryentity.subentryentity.costelement) as costelement,to_char(entryentity.subentryentity.costsubelement) as costsubelement"
								+ ",entryentity.subentryentity.sub_amount as billcost,entryentity.subentryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
			}
		} else {
			if (enableStd) {
				selects.append(
						",'-1' as costelement,'-1' as costsubelement,entryentity.amount+entryentity.costdiff as billcost,entryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
			} else {
				selects.append(
						",'-1' as costelement,'-1' as costsubelement,entryentity.amount as billcost,entryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
			}
		}
		return selects.toString();
	}

	/**
	 * Columns kept from balance heads in the element and summary joins.
	 */
	private String getInitBalanceAlias() {
		StringBuilder selects = new StringBuilder();
		selects.append(totalKey);
		selects.append(
				",billid,billno,billtypenumber,billtypename,bizdate,costaccount,calorgid,dividebasis,dividebasisstr,createtype,");
		selects.append(
				"auditdate,material,materialname,materialnum,currency,priceprecision,amtprecision,displaypricepc,");
		selects.append(
				"baseunit,qtyprecision,calentryid,bizentityobject,unitactualcost,period,ispresent");
		selects.append(",fee,processcost,manufacturecost,resource,materialcost,' ' as costpricesource");
		return selects.toString();
	}

	/**
	 * Common column list of every bill row; biztype is added only for cost records.
	 */
	private String getAliasSelects() {
		StringBuilder selects = new StringBuilder();
		selects.append(totalKey);
		selects.append(
				",billid,bizbillid,billno,billtypenumber,billtypename,bizdate,costaccount,calorgid,entryid,dividebasis,dividebasisstr,createtype,");
		selects.append("caldimension,caldimensionstr,auditdate,period,ispresent,entryseq,materialname,materialnum,");
		selects.append("fee,processcost,manufacturecost,resource,materialcost,signnum,");
		selects.append(
				"billqty,billcost,material,currency,priceprecision,amtprecision,displaypricepc,baseunit,qtyprecision,");
		selects.append("calrange,calentryid,bizentityobject,unitactualcost,costelement,costsubelement,eid,zerocost,costpricesource,invbillnum,calparamstr,accountcosttype");
		if ("cal_costrecord".equals(entityName)) {
			selects.append(",biztype");
		}
		return selects.toString();
	}

	/**
	 * Next row number. For a loaded report whose value is 1 or less, the cached database value is
	 * used; if none is cached, the report gets a new id and is treated as new. Values below 1
	 * become 1.
	 */
	private int getCurrSeq(DynamicObject rptInfoDyc) {
		long calRptId = rptInfoDyc.getLong("id");
		int nextSeq = rptInfoDyc.getInt("nextSeq");
		boolean isFromDataBase = (calRptId != 0 && rptInfoDyc.getDataEntityState().getFromDatabase());

		if (isFromDataBase && nextSeq <= 1) {
			Integer nextSeqDb = rptIdNextSeqDbMap.get(calRptId);
			if (nextSeqDb != null) {
				nextSeq = nextSeqDb;
			} else {
				rptInfoDyc.set("id", DB.genLongId("t_cal_caloutrpt"));
				rptInfoDyc.getDataEntityState().setFromDatabase(false);
			}
		}
		if (nextSeq <= 1) {
			nextSeq = 1;
		}
		rptInfoDyc.set("nextSeq", nextSeq);
		return nextSeq;
	}

	public void setCostAcctIdNameMap(Map<Long, String> costAcctIdNameMap) {
		this.costAcctIdNameMap = costAcctIdNameMap;
	}

	public Map<Long, String> getCostAcctIdNameMap() {
		return costAcctIdNameMap;
	}

	public void setBillCostPriceMap4ZeroPrice(Map<Long, CostPriceResultInfo> billCostPriceMap4ZeroPrice) {
		this.billCostPriceMap4ZeroPrice = billCostPriceMap4ZeroPrice;
	}

	public Map<Long, CostPriceResultInfo> getBillCostPriceMap4ZeroPrice() {
		return billCostPriceMap4ZeroPrice;
	}

	public Map<Long, CostPriceResultInfo> getBillCostPriceMap4NegativePrice() {
		return billCostPriceMap4NegativePrice;
	}

	public void setBillCostPriceMap4NegativePrice(Map<Long, CostPriceResultInfo> billCostPriceMap4NegativePrice) {
		this.billCostPriceMap4NegativePrice = billCostPriceMap4NegativePrice;
	}

	public Map<Long, CostPriceResultInfo> getBillCostPriceMap4NegativeQty() {
		return billCostPriceMap4NegativeQty;
	}

	public void setBillCostPriceMap4NegativeQty(Map<Long, CostPriceResultInfo> billCostPriceMap4NegativeQty) {
		this.billCostPriceMap4NegativeQty = billCostPriceMap4NegativeQty;
	}

	public void setPreCal(boolean preCal) {
		// Must be set before doCalculate; it changes the lookups and stops all writing.
		this.preCal = preCal;
	}

	public void setBizBillEntity(String bizBillEntity) {
		// Set before doCalculate; im_transinbill exempts the run from the negative balance check.
		this.bizBillEntity = bizBillEntity;
	}
	
	/**
	 * Balance of one key: quantity, cost, price and price time, plus whether a stored row exists
	 * and whether its price may be updated.
	 */
	private static class RecentCostInfo {

		private long id;    // 单据ID
		private BigDecimal recentQty = BigDecimal.ZERO;// 最近数量
		private BigDecimal recentCost = BigDecimal.ZERO;// 最近成本
		private BigDecimal recentPrice = BigDecimal.ZERO;// 最近价格 单价
		private Date priceUpdateTime = null;  //变更时间
		private boolean hasRecentCost;   //是否存在最近成本
		private boolean updatePrice = true;   //是否更新价格

		/**
		 * Copy used for snapshots: the id is reset to 0 and the flags go back to their defaults.
		 */
		public RecentCostInfo copy() {
			RecentCostInfo newInfo = new RecentCostInfo();
			newInfo.setId(0);  //临时数据没有id
			newInfo.setRecentCost(this.getRecentCost());

			newInfo.setRecentPrice(this.getRecentPrice());
			newInfo.setRecentQty(this.getRecentQty());
			newInfo.setPriceUpdateTime(this.getPriceUpdateTime());
			return newInfo;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public BigDecimal getRecentQty() {
			// These getters return zero for null values.
			return recentQty == null ? BigDecimal.ZERO : recentQty;
		}

		public void setRecentQty(BigDecimal recentQty) {
			this.recentQty = recentQty;
		}

		public BigDecimal getRecentCost() {
			return recentCost == null ? BigDecimal.ZERO : recentCost;
		}

		public void setRecentCost(BigDecimal recentCost) {
			this.recentCost = recentCost;
		}

		public BigDecimal getRecentPrice() {
			return recentPrice == null ? BigDecimal.ZERO : recentPrice;
		}

		public void setRecentPrice(BigDecimal recentPrice) {
			this.recentPrice = recentPrice;
		}

		public boolean isHasRecentCost() {
			return hasRecentCost;
		}

		public void setHasRecentCost(boolean hasRecentCost) {
			this.hasRecentCost = hasRecentCost;
		}

		public Date getPriceUpdateTime() {
			return priceUpdateTime;
		}

		public void setPriceUpdateTime(Date priceUpdateTime) {
			this.priceUpdateTime = priceUpdateTime;
		}

		public void setUpdatePrice(boolean updatePrice) {
			this.updatePrice = updatePrice;
		}

		public boolean isUpdatePrice() {
			return updatePrice;
		}

	}

	/**
	 * One bill row: signed figures, precisions, identity, and the price tags and labels gathered
	 * while pricing.
	 */
	public static class BillInfo {
		private long billId;              //单据标识
		private long bizbillId;          //业务单据ID
		private String key;              //单据唯一标识
		private long billEntryId;      //单据分录ID
		private String billNo;          //单据编号
		private long costAccountId;   //成本账簿
		private long calOrgId;         //成本核算组织
		private BigDecimal qty = BigDecimal.ZERO;            //参与计算数量
		private BigDecimal cost = BigDecimal.ZERO;           //参与计算成本
		private BigDecimal price = BigDecimal.ZERO;
		private String queueType;       //队列类型
		private int qtyPrecision;       //数量精度
		private int amtPrecision;       //金额精度
		private int pricePrecision;       //单价精度
		private long currencyId;       //本位币
		private long baseUnitId;       //基本单位
		private long materialId;       //物料
		private String materialName;  //物料名称字段
		private String materialNum;  //物料编码字段

		private int displayPricePrecision;       //单价展示精度

		private String billTypeNum;          //单据类型
		private String billTypeName;             //单据类型名称
		private BigDecimal signnum = BigDecimal.ONE.stripTrailingZeros();                  //出入库标识
		private long calEntryId;                   //成本计算标识
		private long detailId;                     //成本对象标识
		private long costElementId;               //成本项目
		private long costSubElementId;            //成本子项目
		private boolean present;                    //是否赠品
		private boolean inventoryTx_ZeroCost;        //库存事务是否按0成本出库
		private Date bizDate;                    //业务发生日期
		private Date auditDate;                   //单据审核日期
		private BigDecimal materialCost;     //材料本期发生额
		private BigDecimal fee;               //费用本期发生额
		private BigDecimal processCost;    //工序成本
		private BigDecimal manufactureCost;//厂内委外加工费
		private BigDecimal resource;         //资源本期发生额
		private Set<String> priceTypeNames = new HashSet<>(3);                 //上期单价字段名

		/**
		 * Tags of the sources that priced this row; priceTypeNames holds the labels shown in
		 * reports.
		 */
		private Set<String> priceTypes = new HashSet<>(16);   // 上期成本类型
		private String bizEntityObject;         //单据表
		private long biztypeId;          //业务类型id
		/**
		 * When set, the zero price fallback, and the recent price for inbound bills, are skipped.
		 */
		private boolean ignoreZeroCost;       //是否忽略零成本
		private String costpricesource; // 成本单价来源
		private String createType; // 生成方式
		private boolean dealCostPriceSource = false; // 是否更新过成本单价来源
		/**
		 * Entry whose summed price the profit center fallback uses.
		 */
		private long failentryid ;
		private String accountcosttype;

		public boolean isDealCostPriceSource() {
			return dealCostPriceSource;
		}

		public void setDealCostPriceSource(boolean dealCostPriceSource) {
			this.dealCostPriceSource = dealCostPriceSource;
		}


		public long getBiztypeId() {
			return biztypeId;
		}

		public void setBiztypeId(long biztypeId) {
			this.biztypeId = biztypeId;
		}


		public String getQueueType() {
			return queueType;
		}

		public void setQueueType(String queueType) {
			this.queueType = queueType;
		}

		public int getQtyPrecision() {
			return qtyPrecision;
		}

		public void setQtyPrecision(int qtyPrecision) {
			this.qtyPrecision = qtyPrecision;
		}

		public int getAmtPrecision() {
			return amtPrecision;
		}

		public void setAmtPrecision(int amtPrecision) {
			this.amtPrecision = amtPrecision;
		}

		public long getBillId() {
			return billId;
		}

		public void setBillId(long billId) {
			this.billId = billId;
		}

		public long getBillEntryId() {
			return billEntryId;
		}

		public void setBillEntryId(long billEntryId) {
			this.billEntryId = billEntryId;
		}

		public BigDecimal getQty() {
			return qty == null ? BigDecimal.ZERO : qty;
		}

		public void setQty(BigDecimal qty) {
			this.qty = qty;
		}

		public BigDecimal getCost() {
			return cost;
		}

		public void setCost(BigDecimal cost) {
			this.cost = cost;
		}

		public long getCurrencyId() {
			return currencyId;
		}

		public void setCurrencyId(long currencyId) {
			this.currencyId = currencyId;
		}

		public long getBaseUnitId() {
			return baseUnitId;
		}

		public void setBaseUnitId(long baseUnitId) {
			this.baseUnitId = baseUnitId;
		}

		public long getMaterialId() {
			return materialId;
		}

		public void setMaterialId(long materialId) {
			this.materialId = materialId;
		}


		public int getDisplayPricePrecision() {
			return displayPricePrecision;
		}

		public void setDisplayPricePrecision(int displayPricePrecision) {
			this.displayPricePrecision = displayPricePrecision;
		}

		public int getPricePrecision() {
			return pricePrecision;
		}

		public void setPricePrecision(int pricePrecision) {
			this.pricePrecision = pricePrecision;
		}

		public String getBillTypeNum() {
			return billTypeNum;
		}

		public void setBillTypeNum(String billTypeNum) {
			this.billTypeNum = billTypeNum;
		}

		public String getBillTypeName() {
			return billTypeName;
		}

		public void setBillTypeName(String billTypeName) {
			this.billTypeName = billTypeName;
		}

		public BigDecimal getPrice() {
			return price;
		}

		public void setPrice(BigDecimal price) {
			this.price = price;
		}

		public long getCalEntryId() {
			return calEntryId;
		}

		public void setCalEntryId(long calEntryId) {
			this.calEntryId = calEntryId;
		}

		public long getDetailId() {
			return detailId;
		}

		public void setDetailId(long detailId) {
			this.detailId = detailId;
		}

		public long getCostElementId() {
			return costElementId;
		}

		public void setCostElementId(long costElementId) {
			this.costElementId = costElementId;
		}

		public long getCostSubElementId() {
			return costSubElementId;
		}

		public void setCostSubElementId(long costSubElementId) {
			this.costSubElementId = costSubElementId;
		}

		public boolean isPresent() {
			return present;
		}

		public void setPresent(boolean present) {
			this.present = present;
		}

		public boolean isInvTxZeroCost() {
			return inventoryTx_ZeroCost;
		}

		public void setInvTxZeroCost(boolean zeroCost) {
			this.inventoryTx_ZeroCost = zeroCost;
		}

		public long getCostAccountId() {
			return costAccountId;
		}

		public void setCostAccountId(long costAccountId) {
			this.costAccountId = costAccountId;
		}

		public String getBillNo() {
			return billNo;
		}

		public void setBillNo(String billNo) {
			this.billNo = billNo;
		}

		public long getCalOrgId() {
			return calOrgId;
		}

		public void setCalOrgId(long calOrgId) {
			this.calOrgId = calOrgId;
		}

		public String getMaterialName() {
			return materialName;
		}

		public void setMaterialName(String materialName) {
			this.materialName = materialName;
		}

		public String getMaterialNum() {
			return materialNum;
		}

		public void setMaterialNum(String materialNum) {
			this.materialNum = materialNum;
		}

		public Date getBizDate() {
			return bizDate;
		}

		public void setBizDate(Date bizDate) {
			this.bizDate = bizDate;
		}

		public Date getAuditDate() {
			return auditDate;
		}

		public void setAuditDate(Date auditDate) {
			this.auditDate = auditDate;
		}

		public BigDecimal getMaterialCost() {
			return materialCost;
		}

		public void setMaterialCost(BigDecimal materialCost) {
			this.materialCost = materialCost;
		}


		public BigDecimal getFee() {
			return fee == null ? BigDecimal.ZERO : fee;
		}

		public void setFee(BigDecimal fee) {
			this.fee = fee;
		}

		public BigDecimal getProcessCost() {
			return processCost == null ? BigDecimal.ZERO : processCost;
		}

		public void setProcessCost(BigDecimal processCost) {
			this.processCost = processCost;
		}

		public BigDecimal getManufactureCost() {
			return manufactureCost == null ? BigDecimal.ZERO : manufactureCost;
		}

		public void setManufactureCost(BigDecimal manufactureCost) {
			this.manufactureCost = manufactureCost;
		}

		public BigDecimal getResource() {
			return resource == null ? BigDecimal.ZERO : resource;
		}

		public void setResource(BigDecimal resource) {
			this.resource = resource;
		}

		//上期单价字段名
		public Set<String> getPriceTypeNames() {
			return priceTypeNames;

		}

		public void addPriceTypeName(String priceTypeName) {
			this.priceTypeNames.add(priceTypeName);
		}

		public void addAllPriceTypeName(Set<String> priceTypeNames) {
			this.priceTypeNames.addAll(priceTypeNames);
		}

		public BigDecimal getSignnum() {
			return signnum == null ? BigDecimal.ZERO : signnum;
		}

		public void setSignnum(BigDecimal signnum) {
			this.signnum = signnum;
		}

		public String getBizEntityObject() {
			return bizEntityObject;
		}

		public void setBizEntityObject(String bizEntityObject) {
			this.bizEntityObject = bizEntityObject;
		}

		public long getBizbillId() {
			return bizbillId;
		}

		public void setBizbillId(long bizbillId) {
			this.bizbillId = bizbillId;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public boolean isIgnoreZeroCost() {
			return ignoreZeroCost;
		}

		public void setIgnoreZeroCost(boolean ignoreZeroCost) {
			this.ignoreZeroCost = ignoreZeroCost;
		}

		public Set<String> getPriceTypes() {
			return priceTypes;
		}

		public void addPriceType(String priceType) {
			this.priceTypes.add(priceType);
		}

		public void addAllPriceType(Set<String> priceTypes) {
			this.priceTypes.addAll(priceTypes);
		}

		public String getCostpricesource() {
			return costpricesource;
		}

		public void setCostpricesource(String costpricesource) {
			this.costpricesource = costpricesource;
		}

		public String getCreateType() {
			return createType;
		}

		public void setCreateType(String createType) {
			this.createType = createType;
		}
		
		public String getAccountcosttype() {
			return accountcosttype;
		}

		public void setAccountcosttype(String accountcosttype) {
			this.accountcosttype = accountcosttype;
		}

		public long getFailentryid() {
			return failentryid;
		}

		public void setFailentryid(long failentryid) {
			this.failentryid = failentryid;
		}

	}

	/**
	 * Plain text, with negatives in brackets: -6 gives "(-6)".
	 */
	protected String toBigDecimalString(BigDecimal bigdecimal) {
		String bgStr = bigdecimal.toPlainString();
		if (bigdecimal.signum() < 0) {
			bgStr = "(" + bgStr + ")";
		}
		return bgStr;
	}

	public void putGroupCost(Map<String, BigDecimal> groupCost) {
		// Adds group costs supplied from outside, with the same keys as billGroupMap.
		this.billGroupMap.putAll(groupCost);
	}

	public void putSrcBillNoMap(Map<String, String> srcBillNoMap) {
		// Adds source bill numbers supplied from outside, keyed like billGroupMap.
		this.srcBillNoMap.putAll(srcBillNoMap);
	}

	public Map<String, BigDecimal> getBillGroupMap() {
		return this.billGroupMap;
	}

	private void cacheCostAcctIdNameMap(Set<Long> costAcctIds) {
		// Loads the account names used in error messages.
		QFilter costAcctIdFilter = new QFilter("id", "in", costAcctIds);
		try (DataSet costAcctDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id,name", costAcctIdFilter.toArray(), null)) {
			for (Row row : costAcctDs) {
				this.costAcctIdNameMap.put(row.getLong("id"), row.getString("name"));
			}
		}
	}

	public Set<Long> getHasGetZeroPriceEntryIds() {
		return hasGetZeroPriceEntryIds;
	}

	public void setHasGetZeroPriceEntryIds(Set<Long> hasGetZeroPriceEntryIds) {
		this.hasGetZeroPriceEntryIds = hasGetZeroPriceEntryIds;
	}

	private String getPrevCostParam(BillInfo billInfo) {
		Long calOrgId = billInfo.getCalOrgId();
		// Loads the organization's prevcostadjustparam once and caches it.
		String prevCostParam = this.prevCostParamMap.get(calOrgId);
		if (prevCostParam == null) {
			AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);

			String prevCostAdjustParam = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam,"prevcostadjustparam");
			this.prevCostParamMap.put(calOrgId, prevCostAdjustParam);
			prevCostParam = prevCostAdjustParam;
		}
		return prevCostParam;
	}

	// 是否不做差异计算
	private boolean getIsNoAdj(BillInfo billInfo) {

		// 成本记录表需要做差异计算
		if (isCostRec()) {
			// For cost records this returns false at once.
			return false;
		}
		// 期初单据不进行差异计算
		if ("cal_initbill".equals(this.entityName)) {
			// Initial bills never get difference handling.
			return true;
		}

		String createType = billInfo.getCreateType();
		String prevCostParam = this.getPrevCostParam(billInfo);
		boolean isAdjBill = "cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName);
		boolean isHandBill = CostAdjustBilCreateTypeEnum.HAND.getValue().equals(createType)
				|| CostAdjustBilCreateTypeEnum.HAND_IMPORT.getValue().equals(createType);

		// 启用上期成本参数且为自动生成的成本调整单时不做差异计算
		boolean enablePrevCost = !"no".equals(prevCostParam);
		boolean isAutoGenBil = CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createType) ||
				               CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue().equals(createType) ||
				               CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue().equals(createType);
		boolean enablePreCostAndIsAutoGenBill = enablePrevCost && isAutoGenBil;
		// Adjustment bills skip it when created by hand or by import, or when created by
		// write-off, fee share or fee estimate while the previous-cost parameter is not "no".
		boolean noAdj = isAdjBill && (isHandBill || enablePreCostAndIsAutoGenBill);

		String diffBillType = this.createDiffbillTypeMap.get(billInfo.getCalOrgId());
		long curAdjEntryId = billInfo.getBillEntryId();
		Long curCostRecId = this.adjEIdCostRecIdMap.get(curAdjEntryId);
		// A source cost record with a negative quantity overrides that.
		if (this.qtyLessZeroCostRecIds.contains(curCostRecId)) { // 对应成本记录数量小于0时需要做差异计算
			noAdj = false;
		}
		// An organization set to "no" overrides everything.
		if ("no".equals(diffBillType)) { //组织不创建差异时，不进行差异计算
			noAdj = true;
		}

		return noAdj;

	}

	public Set<Long> getHasGetNegPriceEntryIds() {
		return hasGetNegPriceEntryIds;
	}

	public void setHasGetNegPriceEntryIds(Set<Long> hasGetNegPriceEntryIds) {
		this.hasGetNegPriceEntryIds = hasGetNegPriceEntryIds;
	}

	private boolean isCostRec() {
		// True for cal_costrecord and cal_costrecord_subentity.
		return "cal_costrecord".equals(this.entityName) || "cal_costrecord_subentity".equals(this.entityName);
	}

	private void loadBill4CreateAdj(Long[] billIds, String entityName) {
		// Loads the bills of the batch and maps bills and entries by id, once per run. Balance
		// initialization loads the bills but maps nothing.
		if (this.loadBillMap.size() > 0) {
			return;
		}

		DynamicObject[] infos = BusinessDataServiceHelper.load(billIds, MetadataServiceHelper.getDataEntityType(entityName));
		// cal_balance 不缓存单据及分录
		if (!"cal_balance".equals(entityName)) {
			for (DynamicObject info : infos) {
				this.loadBillMap.put(info.getLong("id"), info);
				for (DynamicObject entry : info.getDynamicObjectCollection(this.entryName)) {
					this.loadEntryMap.put(entry.getLong("id"), entry);
				}
			}
		}

	}

	// 是否为成本记录表的过账操作,1
	private boolean isCostRecPostOp() {
		// A cost record in a forward run.
		boolean isPosOp = "1".equals(this.opType);
		boolean isCostRecPostOp = isCostRec() && isPosOp;
		return isCostRecPostOp;
	}

	// 缓存调整单分录id-》成本记录id
	private void cacheAdjEIdCostRecIdMap() {
		// 没有单据时直接返回
		if (this.billIds == null || this.billIds.length < 1) {
			// For adjustment bills only, maps each entry to its source bill id.
			return;
		}

		boolean isAdjBill = "cal_costadjustbill".equals(entityName)
				|| "cal_costadjust_subentity".equals(entityName);
		if (!isAdjBill) {
			return;
		}

		QFilter billIdF = new QFilter("id", "in", this.billIds);
		DataSet adjDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
				"entryentity.id entryid,entryentity.invbillid invbillid", billIdF.toArray(), null);
		for (Row row : adjDs) {
			adjEIdCostRecIdMap.put(row.getLong("entryid"), row.getLong("invBillId"));
		}

	}

	/**
	 * Finds the source cost records that have a negative entry quantity.
	 */
	private void cacheQtyLessZeroCostRecIds() {
		// 没有调整单分录对应的成本记录时直接返回
		if (this.adjEIdCostRecIdMap.isEmpty()) {
			return;
		}

		// 先查出，分录数量小于0的成本记录单
		QFilter costRecIdF = new QFilter("id", "in", this.adjEIdCostRecIdMap.values());
		costRecIdF.and("entry.baseqty", "<", BigDecimal.ZERO);
		DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				"id", costRecIdF.toArray(), null);

		for (Row row : costRecDs) {
			Long costRecId = row.getLong("id");
			this.qtyLessZeroCostRecIds.add(costRecId);
		}

	}

	/**
	 * Builds the domain key; a trailing '_' is added to the divide value.
	 */
	private String getDomainKey(Long costaccountId, Long calRangeId, Long material, String divideBasisValue, String caldimensionValue) {
		CostDomainKeyHelper costDomainKeyHelper = new CostDomainKeyHelper();
		costDomainKeyHelper.setCostaccount(costaccountId);
		costDomainKeyHelper.setCalrange(calRangeId);
		costDomainKeyHelper.setMaterial(material);
		costDomainKeyHelper.setDivideBasisValue(divideBasisValue + "_");
		costDomainKeyHelper.setCalDimensionValue(caldimensionValue);
		return costDomainKeyHelper.getCostDomainDimsionKey();
	}
}
