/*
 * Creates adjustment bills that carry inbound cost adjustments on to outbound stock, then saves
 * and audits them; it can also find, unaudit and delete bills it made earlier. The inbound source
 * adjustments are bills of the create types in CREATETYPES, with MOVE_ADD_AVERAGE entries.
 * dealOutAdjustSet drives the work. It reads the source entries, fills the range and retro-active
 * lookup fields, matches each entry to outbound cost records and to period-end stock, and sends
 * row batches to dealMoveAddAveRageOutCost. That method scales the amount and builds heads and
 * entries through addCostAdjustBillEntry. The instance fields gather bills, rates and caches
 * across these calls and are never cleared. After saving, buildCostAdjustDetail splits each amount
 * by cost element using the recorded rates.
 */
package kd.fi.cal.business.process.inner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.business.helper.CalRetroActiveHelper;
import kd.fi.cal.business.profitcenter.ProfitWfHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.model.CalRetroActiveInfo;
import kd.fi.cal.common.model.CostAccount;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * <p>
 * 前期成本处理 生成的成本调整单
 * </p>
 */
public class PrevCostAdjustProcessHelper {
    
    private static final Log logger = LogFactory.getLog(PrevCostAdjustProcessHelper.class);
    
    /**
     * Supplies the balance dimension field names and the select fragments for cost record and cost
     * adjustment queries; those fragments are expected to end with a comma because fixed fields
     * are appended straight after them.
     */
    private BalanceDimFieldParser balanceDimFieldParser;
    
    /**
     * Cache of the prevcostadjustparam app parameter per calculation org. "no" stops generation,
     * "all" forces a rate of 1, and any other value keeps the proportional rate. A null value is
     * looked up again each time, because null also marks a cache miss.
     */
    private Map<Long,String> prevCostParamMap;
    
    /**
     * Generated bill heads for the non-retro path. The key is the source adjust id, account type
     * and customer id joined as text, so entries of the same source bill and customer share one
     * head.
     */
    private Map<String,DynamicObject> inOutAdjustMap;
    
    /**
     * Rate per source adjustment entry id. addCostAdjustBillEntry writes it, and
     * buildCostAdjustDetail reads it after saving to scale the cost-element amounts.
     */
    private Map<Long, BigDecimal> inAdjEntryRateMap;
    
    /**
     * Ids of the source adjustment bills that received generated entries; they are reloaded after
     * saving to read their cost-element sub-entries.
     */
    private Set<Long> inAdjBillIdSet;
    
    /**
     * getDealType returns this value or FEE; its only caller tests the result for null alone.
     */
    private final String APPURIN = "appurin";
    
    private final String FEE = "fee";
    
    /**
     * Field names of cal_recentcost, used to keep only the dimension fields that the recent-cost
     * select and grouping can use.
     */
    private Set<String> recentCostFields;
    
    /**
     * Ids of calculation ranges with no entry rows. setEmptyEntryRangeInfo fills it, and it is
     * passed to the dimension-key builders and map functions.
     */
    private Set<Long> emptyRanges;
    
    /**
     * Cost account id to one of its empty ranges; when an account has several, the last range
     * loaded wins.
     */
    private Map<Long, Long> accountAndEmptyRangeMap;
    
    /**
     * Range id to the divide-basis field text of that range.
     */
    private Map<Long, String> rangeAndDivideStr;
    
    /**
     * Range id to its calculation-dimension field text, prefixed with any retro-active summary
     * keys that the range does not already cover.
     */
    private Map<Long, String> rangeAndDimenSionStr;
    
    /**
     * Balance dimension field names, used as grouping keys and to build the recent-cost select.
     */
    private Set<String> dimFields;
    
    /**
     * Create types of the source adjustments that dealOutAdjustSet reads; ids of other types are
     * dropped by its query filter.
     */
    private final String[] CREATETYPES = new String[] {CostAdjustBillEnum.PURCHASEAUTO.getValue(), CostAdjustBillEnum.OUTSOURCEAUTO_DIFF.getValue(), CostAdjustBillEnum.FEESHARE.getValue(),
        CostAdjustBillEnum.COST_ESTIMATE.getValue(), CostAdjustBillEnum.COST_STRIKE.getValue(), "B-A1"};
    
    /**
     * Entity metadata handed to PreDimBuilder when buildOutInfoKey builds the dimension key of a
     * source entry.
     */
    private final MainEntityType adjEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
    
    /**
     * Cache of cost account id to calculation org id, filled by loading cal_bd_costaccount on the
     * first miss.
     */
    private final Map<Long, Long> acctIdOrgIdMap = new HashMap<>(16);
    
    /**
     * Extension field names that setCostAdjustEntry copies from each source entry to its generated
     * entry.
     */
    private final Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
    
    private final MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
    
    /**
     * Cost account id to book type, filled by getAccountBookTypeMap. Retro-active rules are looked
     * up by calorg and book type, so this map must be filled before setEmptyEntryRangeInfo runs.
     */
    private Map<Long, Long> accountBookTypeMap;
    
    /**
     * Heads made on the retro-active path, one per CalRetroActiveInfo; they are saved and audited
     * together with the heads in inOutAdjustMap.
     */
    private Set<DynamicObject> calRetroActiveAdjustBillSet;
    
    /**
     * Every collection starts empty and only grows; nothing in the class clears them, so state
     * left by one dealOutAdjustSet call carries into the next call on the same instance.
     */
    public PrevCostAdjustProcessHelper() {
        this.balanceDimFieldParser = new BalanceDimFieldParser();
        this.dimFields = this.balanceDimFieldParser.getDimFields();
        this.prevCostParamMap = new HashMap<Long, String>(16);
        this.inOutAdjustMap = new HashMap<String, DynamicObject>(16);
        this.inAdjEntryRateMap = new HashMap<Long, BigDecimal>(16);
        this.inAdjBillIdSet = new HashSet<Long>(16);
        this.emptyRanges = new HashSet<>(16);
        this.accountAndEmptyRangeMap = new HashMap<>(16);
        this.rangeAndDivideStr = new HashMap<>(16);
        this.rangeAndDimenSionStr = new HashMap<>(16);
        this.recentCostFields = MetadataServiceHelper.getDataEntityType("cal_recentcost").getAllFields().keySet();
        this.accountBookTypeMap = new HashMap<>(16);
        this.calRetroActiveAdjustBillSet = new HashSet<DynamicObject>(16);
    }
    
    /**
     * 直接计算本次需要生成的成本调整单的值，直接保存。不生成，计算，保存逻辑
     * @param prevInAdjustIds
     *            传入的sourcebillid，应该是采购自动调整单id、外加工、费用分摊单id
     */
    public void dealOutAdjustSet(Set<Long> prevInAdjustIds) {
        // Only source bills of the listed create types are read, even if other ids are passed in.
        QFilter adjFilter = new QFilter("id", "in", prevInAdjustIds);
        adjFilter.and("createtype", "in", CREATETYPES);
        
        DataSet inAdjustSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity", getCostAdjustBizField(), adjFilter.toArray(), null);
        // Re-selects every column except periodid and adds periodid back cast to Int, so the
        // year*100+period value becomes an integer column for grouping.
        inAdjustSet = inAdjustSet.select(getCostAdjustBizFieldToInt(inAdjustSet) + ",Int(periodid) as periodid");
        
        Set<Long> recordEntryIds = new HashSet<>(16);
        Set<Long> materialIds = new HashSet<>(16);
        Set<Long> costAccountIds = new HashSet<>(16);
        Set<Long> reActCostAccountIds = new HashSet<>(16);
        Set<Long> unReActCostAccountIds = new HashSet<>(16);
        Set<Long> recordIds = new HashSet<>(16);
        Set<Long> calcRangeIds = new HashSet<>(16);
        // Stays TRUE only if the org of every qualifying row has the parameter "no". With no
        // qualifying rows it also stays TRUE, and the method returns below.
        Boolean allIsNO = Boolean.TRUE;
        
        Date minCostRecordBookdate = null;
        Date curCostRecBookdate = null;
        Set<Long> wfIds = new HashSet<>(16);
        
        Map<Long, Long> costaccountCalorgMap = new HashMap<Long, Long>(16);
        
        Date maxCostRecordAuditdate = null;
        Date curCostRecAuditdate = null;
        
        // Iterates a copy so that inAdjustSet is still available for the groupBy further down.
        for (Row row : inAdjustSet.copy()) {
            
            // Only MOVE_ADD_AVERAGE entries feed the id sets and parameter checks; entries of
            // other account types are skipped here and again when rows are batched.
            if (!AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(row.getString("accounttype"))) {
                continue;
            }
            
            recordEntryIds.add(row.getLong("invbillentryid"));
            recordIds.add(row.getLong("invbillid"));
            materialIds.add(row.getLong("material"));
            costAccountIds.add(row.getLong("costaccount"));
            calcRangeIds.add(row.getLong("calrange"));
            curCostRecBookdate = row.getDate("invbizdate");
            curCostRecAuditdate = row.getDate("auditdate");
            // Tracks the earliest invbizdate, ignoring nulls; getOutRecordInfos uses it as the
            // lower bound on outbound bookdate.
            boolean isLessThanMin = (curCostRecBookdate != null && (minCostRecordBookdate == null || curCostRecBookdate.before(minCostRecordBookdate)));
            if (isLessThanMin) {
                minCostRecordBookdate = curCostRecBookdate;
            }
            
            // True when this audit date is later than the current maximum, so the loop ends with
            // the latest auditdate. That date bounds the current-period cost records read for
            // retro-active accounts.
            boolean isLessThanMax = (curCostRecAuditdate != null && (maxCostRecordAuditdate == null || curCostRecAuditdate.after(maxCostRecordAuditdate)));
            if (isLessThanMax) {
                maxCostRecordAuditdate = curCostRecAuditdate;
            }
            
            Long calOrgId = row.getLong("calorg");
            
            // Later rows overwrite earlier ones, so each cost account ends up mapped to the calorg
            // of its last row.
            costaccountCalorgMap.put(row.getLong("costaccount"), calOrgId);
            
            // Loads the parameter only on a cache miss for this org.
            String prevCostParam = prevCostParamMap.get(calOrgId);
            if (null == prevCostParam) {
                AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
                String prevCostAdjustParam = (String)SystemParamServiceHelper.loadAppParameterFromCache(appParam, "prevcostadjustparam");
                prevCostParamMap.put(calOrgId, prevCostAdjustParam);
                prevCostParam = prevCostAdjustParam;
            }
            
            if (!"no".equals(prevCostParam)) {
                allIsNO = Boolean.FALSE;
            }
            wfIds.add(row.getLong("wfid"));
            
        }
        
        // Nothing is generated when every involved org has the parameter set to "no".
        if (allIsNO) {
            return;
        }
        
        if (recordEntryIds.isEmpty()) {
            return;
        }
        // Book types must be loaded first, because setEmptyEntryRangeInfo reads accountBookTypeMap
        // to find retro-active rules.
        this.getAccountBookTypeMap(costAccountIds);
        // Fills the range fields and splits the accounts: those whose summary keys add dimensions
        // go to reActCostAccountIds, the rest to unReActCostAccountIds. An account with several
        // ranges can land in both sets.
        setEmptyEntryRangeInfo(costAccountIds, calcRangeIds, emptyRanges, accountAndEmptyRangeMap, rangeAndDivideStr, rangeAndDimenSionStr, reActCostAccountIds, unReActCostAccountIds);
        
        
        QFilter recordF = new QFilter("entry.id", "in", recordEntryIds);
        recordF.and("id", "in", recordIds);
        recordF.and("costaccount", "in", costAccountIds);
        
        String recordFields = "entry.id as entryid,entry.baseqty as baseqty,period.begindate as begindate";
        
        // Reads the inbound cost record entries to get each entry's base quantity and its period
        // begin date.
        DataSet inRecordSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", recordFields, recordF.toArray(), null);
        Date minBookDate = null;
        
        // Finds the earliest period begin date. A null first value is replaced by the next row,
        // and later nulls are skipped. The result bounds the outbound records read for
        // retro-active accounts.
        for (Row row : inRecordSet.copy()) {
            Date begindate = row.getDate("begindate");
            if (minBookDate == null) {
                minBookDate = begindate;
                continue;
            }
            
            if (null == begindate) {
                continue;
            }
            int compare = minBookDate.compareTo(begindate);
            if (compare > 0) {
                minBookDate = begindate;
            }
        }
        
        // Grouping on these fields plus the dimension fields folds the per-cost-element sub-entry
        // rows into one row per adjustment entry; adjustamt is a group key, not a sum.
        String[] adjGroups = (String[])ArrayUtils.concatAll(new String[] {"calorg", "id", "entryid", "invbillentryid", "createtype", "accounttype", "periodid", "entryseq", "adjustamt", "invbizdate",
            "amtprecision", "calrange", "dividevalue", "caldimvalue", "materialgrouplnum", "wfid"}, new String[][] {dimFields.toArray(new String[0])});
        DataSet inAdjustNoSubSet = inAdjustSet.groupBy(adjGroups).finish();
        
        // The left join keeps adjustment rows that have no matching cost record entry; their
        // baseqty is null, and dealMoveAddAveRageOutCost treats null as zero.
        inAdjustNoSubSet = inAdjustNoSubSet.leftJoin(inRecordSet).on("invbillentryid", "entryid").select(adjGroups, new String[] {"baseqty"}).finish();
        
        // Passes the wfid values gathered in the first loop.
        inAdjustNoSubSet = ProfitWfHelper.joinWfBaseQty(inAdjustNoSubSet, wfIds);
        
        // Dimension key to an outbound info array; the array layout is set in getOutRecordInfos.
        Map<String, Object[]> outRecordInfos = new HashMap<String, Object[]>();
        
        // Dimension key to the retro-active infos for that key, filled only from accounts whose
        // rules return results.
        Map<String, List<CalRetroActiveInfo>> caldimensionListDyMap = new HashMap<String, List<CalRetroActiveInfo>>(16);
        
        // Each account gets its outbound matching info either from retro-active rules or from
        // plain outbound cost records. Both maps are later looked up with the key that
        // buildOutInfoKey builds from the source entry.
        for (Long costAccountId : costAccountIds) {
            
            Map<String, Map<String, Set<String>>> retroActiveRuleMap = CalRetroActiveHelper.getRetroActiveRuleMap(costaccountCalorgMap.get(costAccountId), accountBookTypeMap.get(costAccountId));
            
            if (retroActiveRuleMap != null && !retroActiveRuleMap.isEmpty()) {
                // The rule map is keyed by calorg and book type joined with an underscore.
                String key = costaccountCalorgMap.get(costAccountId) + "_" + accountBookTypeMap.get(costAccountId);
                Map<String, Set<String>> map = retroActiveRuleMap.get(key);
                Set<String> muladjustsumkeySet = new HashSet<String>(16);
                Set<String> muloutsumkeySets = new HashSet<String>(16);
                Set<String> redataranfilterSets = new HashSet<String>(16);
                if (map != null && !map.isEmpty()) {
                    muladjustsumkeySet.addAll(map.get("muladjustsumkey"));
                    muloutsumkeySets.addAll(map.get("muloutsumkey"));
                    redataranfilterSets.addAll(map.get("redataranfilter"));
                }
                DataSet outCostRecord =
                    CalRetroActiveHelper.getOutCostRecordDataSet(muladjustsumkeySet, muloutsumkeySets, costAccountId, redataranfilterSets, minBookDate, materialIds, emptyRanges, rangeAndDivideStr,
                        rangeAndDimenSionStr);
                Map<String, List<CalRetroActiveInfo>> accountRetroActiveMap = CalRetroActiveHelper.getCalRetroActiveInfoListMap(outCostRecord, costaccountCalorgMap.get(costAccountId));
                // If the rules produce no infos, the account falls back to the plain outbound
                // lookup, the same as an account without rules.
                if (accountRetroActiveMap.isEmpty()) {
                    getOutRecordInfos(materialIds, minCostRecordBookdate, outRecordInfos, costAccountId);
                } else {
                    caldimensionListDyMap.putAll(accountRetroActiveMap);
                }
            } else {
                getOutRecordInfos(materialIds, minCostRecordBookdate, outRecordInfos, costAccountId);
                
            }
        }
        
        logger.info("PrevCostAdjustProcessHelper_>outRecordInfos-Key:" + outRecordInfos.keySet());
        logger.info("PrevCostAdjustProcessHelper_>caldimensionListDyMap-Key:" + caldimensionListDyMap.keySet());
        
        // For accounts without retro-active dimensions, the remaining quantity comes from
        // cal_recentcost.
        QFilter costFilter = new QFilter("material", "in", materialIds);
        costFilter.and("costaccount", "in", unReActCostAccountIds);
        DataSet recentCostDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_recentcost", getRecentCostField(), costFilter.toArray(), null);
        recentCostDS = groupIgnoreElement(recentCostDS);
        // For retro-active accounts, the remaining quantity instead comes from the current
        // period's balance plus its cost records up to the latest audit date. Both sets are
        // projected to the recent-cost columns so the unions share one column list.
        if (!reActCostAccountIds.isEmpty()) {
            for (Long reActCostAccountId : reActCostAccountIds) {
                DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(reActCostAccountId);
                DataSet balanceSet = CalRetroActiveHelper.getBalanceSetQty(reActCostAccountId, materialIds, currentPeriod);
                balanceSet = balanceSet.select(recentCostDS.getRowMeta().getFieldNames());
                DataSet curCostRecordSet = CalRetroActiveHelper.getCurCostRecordQty(reActCostAccountId, materialIds, currentPeriod, maxCostRecordAuditdate);
                curCostRecordSet = curCostRecordSet.select(recentCostDS.getRowMeta().getFieldNames());
                recentCostDS = recentCostDS.union(balanceSet).union(curCostRecordSet);
            }
        }
        Map<Long, CostAccount> costAccountMap = new HashMap<>(16);
        
        for (Long costAccountId : costAccountIds) {
            costAccountMap.put(costAccountId, createCostAccount(costAccountId));
        }
        // Both data sets are mapped with the same cost accounts and range maps, so dividevalue and
        // caldimvalue are computed the same way on each side of the join below.
        DealDivideAndDimValueMapFunction adjRangeFun =
            new DealDivideAndDimValueMapFunction(costAccountMap, this.emptyRanges, this.accountAndEmptyRangeMap, this.rangeAndDivideStr, this.rangeAndDimenSionStr, inAdjustNoSubSet.getRowMeta());
        
        DealDivideAndDimValueMapFunction recentCostFun =
            new DealDivideAndDimValueMapFunction(costAccountMap, this.emptyRanges, this.accountAndEmptyRangeMap, this.rangeAndDivideStr, this.rangeAndDimenSionStr, recentCostDS.getRowMeta());
        
        inAdjustNoSubSet = inAdjustNoSubSet.map(adjRangeFun);
        
        recentCostDS = recentCostDS.map(recentCostFun);
        
        // Sums quantities per account, material, range and dimension values, so several stock rows
        // add up to one period-end quantity.
        recentCostDS = recentCostDS.groupBy(new String[] {"costaccount", "material", "calrange", "dividevalue", "caldimvalue"}).sum("periodendqty").finish();
        
        JoinDataSet joinDataSet = inAdjustNoSubSet.leftJoin(recentCostDS);
        
        // Matches on material, range and the two computed dimension values; unmatched rows get a
        // null periodendqty, which is later treated as zero.
        joinDataSet = joinDataSet.on("material", "material").on("calrange", "calrange").on("dividevalue", "dividevalue").on("caldimvalue", "caldimvalue");
        
        // Keeps all adjustment columns and adds the summed periodendqty.
        inAdjustNoSubSet = joinDataSet.select(inAdjustNoSubSet.getRowMeta().getFieldNames(), new String[] {"periodendqty"}).finish();
        
        String[] orderFields = new String[] {"id", "entryseq"};
        
        // Ordering by bill id and entry sequence keeps each bill's entries together and in order,
        // so entries added to a shared head follow the source order.
        inAdjustNoSubSet = inAdjustNoSubSet.orderBy(orderFields);
        
        List<Row> rows = new ArrayList<Row>(16);
        for (Row row : inAdjustNoSubSet) {
            String accountType = row.getString("accounttype");
            if (AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(accountType)) {
                rows.add(row);
            }
            // Processes rows in batches of 1000, so each batch loads its source bills with one
            // query.
            if (rows.size() >= 1000) {
                this.dealMoveAddAveRageOutCostBatch(outRecordInfos, rows, caldimensionListDyMap);
                rows = new ArrayList<Row>(16);
            }
        }
        // Flushes the last partial batch.
        if (rows.size() > 0) {
            this.dealMoveAddAveRageOutCostBatch(outRecordInfos, rows, caldimensionListDyMap);
        }
        
        // No head was created on either path, because every row was skipped, blocked by the
        // parameter or rounded to a zero amount.
        if (this.inOutAdjustMap.isEmpty() && calRetroActiveAdjustBillSet.isEmpty()) {
            logger.info("PrevCostAdjustProcessHelper->noInOutAdjustMap");
            return;
        }
        List<DynamicObject> costAdjustList = new ArrayList<DynamicObject>(16);
        for (Map.Entry<String, DynamicObject> mapEntry : inOutAdjustMap.entrySet()) {
            costAdjustList.add(mapEntry.getValue());
        }
        costAdjustList.addAll(calRetroActiveAdjustBillSet);
        // Bill numbers must be set before saving; heads from both paths are saved in one call.
        this.setBillNoBatch(costAdjustList);
        SaveServiceHelper.save(costAdjustList.toArray(new DynamicObject[costAdjustList.size()]));
        
        Set<Long> costAdjustIdSet = new HashSet<Long>(costAdjustList.size());
        for (DynamicObject info : costAdjustList) {
            costAdjustIdSet.add(info.getLong("id"));
        }
        // Reloads the saved bills so their entries carry ids, which buildCostAdjustDetail passes
        // on as entryid.
        DynamicObject[] outCostAdjusts = BusinessDataServiceHelper.load(costAdjustIdSet.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
        
        // Reloads the source bills to read their cost-element sub-entries.
        DynamicObject[] inCostAdjusts = BusinessDataServiceHelper.load(this.inAdjBillIdSet.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
        Map<Long, DynamicObject> inAdjEntryInfoMap = this.getInAdjEntryInfoMap(inCostAdjusts);
        
        List<CostAdjustDetailParams> paramsList = this.buildCostAdjustDetail(outCostAdjusts, inAdjEntryInfoMap);
        
        OperateOption option = OperateOption.create();
        String params = SerializationUtils.toJsonString(paramsList);
        
        // The per-cost-element amounts reach the audit operation as JSON in this variable.
        option.setVariableValue("CostAdjustDetailParms", params);
        
        option.setVariableValue("ishasright", "true");
        // Audits the reloaded generated bills, with ishasright passed as "true".
        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", outCostAdjusts, option);
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        // Joins every error or validation message and the overall message into one exception.
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            msg.append(ResManager.loadKDString("成本调整单审核失败：", "PrevCostAdjustProcessHelper_0", "fi-cal-business", new Object[0]));
            if (!errors.isEmpty()) {
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo)error;
                    msg.append(operror.getMessage()).append('\n');
                }
            }
            msg.append(result.getMessage()).append('\n');
            throw new KDBizException(msg.toString());
        }
    }
    
    /**
     * Loads the outbound cost records of one account for the given materials: billstatus C,
     * calbilltype OUT, not split-created, and booked on or after the earliest inbound business
     * date when that date is known. It stores one info array per dimension key. Keys from
     * different accounts share outRecordInfos, so a repeated key overwrites the earlier value.
     */
    private void getOutRecordInfos(Set<Long> materialIds, Date minCostRecordBookdate, Map<String, Object[]> outRecordInfos, Long costAccountId) {
        QFilter outBillFilter = new QFilter("entry.material", "in", materialIds);
        outBillFilter.and("costaccount", "=", costAccountId);
        outBillFilter.and("billstatus", "=", "C");
        outBillFilter.and("calbilltype", "=", "OUT");
        if (minCostRecordBookdate != null) {
            outBillFilter.and("bookdate", ">=", minCostRecordBookdate);
        }
        outBillFilter.and("issplitcreate", "=", false);
        
        String dyNamicFileds = this.balanceDimFieldParser.getCostRecordFields();
        // calorg is added when the parser's field list lacks it, with a trailing comma because the
        // fixed fields follow directly.
        if (!dyNamicFileds.contains("calorg")) {
            dyNamicFileds += ("calorg" + ",");
        }
        
        String outRecordFields =
            dyNamicFileds + "id,billno,bizdate,bookdate,auditdate,customer.id,entry.calrange.id as calrangeid,entry.id,entry.seq,billtype,biztype";
        
        DataSet outCostRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", outRecordFields, outBillFilter.toArray(), null);
        
        // The map function receives the range fields and adds the dimstr column that serves as the
        // grouping and map key.
        MapFunction mapFunction = new PrevCalRangeFunction(this.emptyRanges, this.rangeAndDivideStr, this.rangeAndDimenSionStr, outCostRecDs.getRowMeta());
        
        outCostRecDs = outCostRecDs.map(mapFunction);
        // 求出分组后对应的最大值
        PrevMaxFunction prevMaxFunction = new PrevMaxFunction(outCostRecDs.getRowMeta());
        outCostRecDs = outCostRecDs.groupBy(new String[] {"dimstr"}).reduceGroup(prevMaxFunction);
        
        for (Row row : outCostRecDs) {
            // Array layout read by addCostAdjustBillEntry and setCostAdjustEntry: 0 customer, 1
            // bill type, 2 warehouse, 3 record id, 4 entry id, 5 bill number, 6 entry sequence, 7
            // business type.
            Object[] values = new Object[] {row.getLong("customer.id"), row.getLong("billtype"), row.getLong("warehouse"), row.getLong("id"), row.getLong("entry.id"), row.getString("billno"),
                row.getInteger("entry.seq"), row.getLong("biztype")};
            outRecordInfos.put(row.getString("dimstr"), values);
        }
    }
    
    /**
     * Fills accountBookTypeMap from cal_bd_costaccount; an empty id set skips the query.
     */
    private void getAccountBookTypeMap(Set<Long> costAccountIds) {
        if (!costAccountIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", costAccountIds);
            DataSet costaccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id,booktype", filter.toArray(), null);
            
            for (Row account : costaccountDataSet) {
                Long booktype = account.getLong("booktype");
                this.accountBookTypeMap.put(account.getLong("id"), booktype);
            }
        }
        
    }
    
    /**
     * Code-rule numbers are matched to bills by list position. When a number is missing or empty,
     * the current time in milliseconds is used as text instead.
     */
    private void setBillNoBatch(List<DynamicObject> costAdjustList) {
        List<String> numbers = CodeRuleServiceHelper.getNumbers("cal_costadjust_subentity", costAdjustList);
        String billno = null;
        for (int i = 0; i < costAdjustList.size(); i++) {
            if (numbers == null || StringUtils.isEmpty(numbers.get(i))) {
                billno = String.valueOf(System.currentTimeMillis());
            } else {
                billno = numbers.get(i);
            }
            DynamicObject bill = costAdjustList.get(i);
            bill.set("billno", billno);
        }
    }
    
    /**
     * Loads every source adjustment bill of the batch in one call, then handles each row against
     * the loaded bills.
     */
    private void dealMoveAddAveRageOutCostBatch(Map<String, Object[]> outRecordInfos, List<Row> rows, Map<String, List<CalRetroActiveInfo>> caldimensionListDyMap) {
        Set<Long> adjIds = new HashSet<Long>(16);
        for (Row curRow : rows) {
            Long adjId = curRow.getLong("id");
            adjIds.add(adjId);
        }
        Map<Long, DynamicObject> adjIdBillDycMap = new HashMap<Long, DynamicObject>(16);
        DynamicObject[] adjBillDycs = BusinessDataServiceHelper.load(adjIds.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjustbill"));
        for (DynamicObject adjBillDyc : adjBillDycs) {
            adjIdBillDycMap.put(adjBillDyc.getLong("id"), adjBillDyc);
        }
        
        for (Row curRow : rows) {
            this.dealMoveAddAveRageOutCost(outRecordInfos, curRow, adjIdBillDycMap, caldimensionListDyMap);
        }
    }
    
    /**
     * Builds the cost-element amounts for the audit, for each generated entry whose source entry
     * is known. An entry with an amount (retro-active path) puts that whole amount on the first
     * source sub-entry with a non-zero amount. An entry with a zero amount (shared-head path) gets
     * one param per source sub-entry: its amount times the recorded rate, rounded half-up to the
     * currency precision. For example, sub-entries of 80.00 and 20.00 at rate 0.6 give 48.00 and
     * 12.00.
     */
    private List<CostAdjustDetailParams> buildCostAdjustDetail(DynamicObject[] costAdjusts, Map<Long, DynamicObject> inAdjEntryInfoMap) {
        List<CostAdjustDetailParams> paramsList = new ArrayList<CostAdjustDetailParams>();
        for (DynamicObject dynamic : costAdjusts) {
            DynamicObjectCollection costadjustEntry = dynamic.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : costadjustEntry) {
                long entryId = entry.getLong("id");
                Long srcBillEntryId = entry.getLong("srcbillentryid");
                
                // Rate that addCostAdjustBillEntry recorded for the source entry this entry links
                // to.
                BigDecimal rate = inAdjEntryRateMap.get(srcBillEntryId);
                
                WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper.buildCostAdjustDetail->rate:" + rate, new Object[0]);
                if (inAdjEntryInfoMap.containsKey(srcBillEntryId)) {
                    DynamicObjectCollection adjEntryDetails = inAdjEntryInfoMap.get(srcBillEntryId).getDynamicObjectCollection("subentryentity");
                    
                    BigDecimal adjustAmt = entry.getBigDecimal("adjustamt");
                    if (null != adjustAmt && adjustAmt.compareTo(BigDecimal.ZERO) != 0) {
                        for (DynamicObject detail : adjEntryDetails) {
                            BigDecimal subAdjustamt = detail.getBigDecimal("sub_adjustamt");
                            if (null != subAdjustamt && subAdjustamt.compareTo(BigDecimal.ZERO) != 0) {
                                CostAdjustDetailParams param = new CostAdjustDetailParams();
                                param.setAdjustAmt(entry.getBigDecimal("adjustamt"));
                                param.setEntryid(entryId);
                                param.setCostElementId(detail.getLong("costelement.id"));
                                param.setCostSubElementId(detail.getLong("costsubelement.id"));
                                paramsList.add(param);
                                break;
                            }
                        }
                    } else {
                        for (DynamicObject detail : adjEntryDetails) {
                            CostAdjustDetailParams param = new CostAdjustDetailParams();
                            param.setAdjustAmt(detail.getBigDecimal("sub_adjustamt").multiply(rate).setScale(dynamic.getInt("currency.amtprecision"), RoundingMode.HALF_UP));
                            param.setEntryid(entryId);
                            param.setCostElementId(detail.getLong("costelement.id"));
                            param.setCostSubElementId(detail.getLong("costsubelement.id"));
                            paramsList.add(param);
                        }
                    }
                }
            }
        }
        return paramsList;
    }
    
    /**
     * Reads costtype_id from the entity's costaccount reference.
     */
    protected Long getCostTypeId(DynamicObject entity) {
        DynamicObject costTypeDynamic = entity.getDynamicObject("costaccount");
        long costTypeId = costTypeDynamic.getLong("costtype_id");
        return costTypeId;
    }
    
    /**
     * Decides whether a source entry needs an outbound adjustment, and for how much. It goes on
     * only when 0 <= periodEndQty < baseQty, that is, when part of the inbound quantity is no
     * longer in stock. In that case baseQty is positive, so the division below cannot be by zero.
     */
    private void dealMoveAddAveRageOutCost(Map<String, Object[]> outRecordInfos, Row row, Map<Long, DynamicObject> adjIdBillDycMap, Map<String, List<CalRetroActiveInfo>> caldimensionListDyMap) {
        
        BigDecimal periodEndQty = row.getBigDecimal("periodendqty") == null ? BigDecimal.ZERO : row.getBigDecimal("periodendqty");
        BigDecimal baseQty = row.getBigDecimal("baseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("baseqty");
        WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper->baseQty:" + baseQty, new Object[0]);
        WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper->periodEndQty:" + periodEndQty, new Object[0]);
        if (baseQty.compareTo(periodEndQty) <= 0 || BigDecimal.ZERO.compareTo(periodEndQty) > 0) {
            // 数量大于结余生成,数量小于0不生成,肯定还在途
            return;
        }
        Long calOrgId = row.getLong("calorg");
        
        // Checked again per row, because the early return in dealOutAdjustSet applies only when
        // every org has "no".
        String prevCostParam = prevCostParamMap.get(calOrgId);
        if (null == prevCostParam) {
            AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
            
            String prevCostAdjustParam = (String)SystemParamServiceHelper.loadAppParameterFromCache(appParam, "prevcostadjustparam");
            prevCostParamMap.put(calOrgId, prevCostAdjustParam);
            prevCostParam = prevCostAdjustParam;
        }
        
        WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper_>prevCostParam:" + prevCostParam, new Object[0]);
        
        if ("no".equals(prevCostParam)) {
            return;
        }
        
        BigDecimal adjustAmt = row.getBigDecimal("adjustamt");
        
        // Share of the inbound quantity no longer in stock, kept to 10 decimals: base 100 and
        // period-end 40 give (100-40)/100 = 0.6.
        BigDecimal rate = baseQty.subtract(periodEndQty).divide(baseQty, 10, RoundingMode.HALF_UP);
        
        String dealType = this.getDealType(row.getString("createtype"));
        
        WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper->ivnentryid:" + row.getLong("invbillentryid"), new Object[0]);
        
        WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper->baseQty.subtract(periodEndQty):" + baseQty.subtract(periodEndQty), new Object[0]);
        // Create types outside both groups produce nothing.
        if (dealType == null) {
            return;
        }
        
        // With no stock left, or with the parameter "all", the whole adjustment moves out at rate
        // 1.
        if (periodEndQty.compareTo(BigDecimal.ZERO) == 0 || "all".equals(prevCostParam)) {
            rate = BigDecimal.ONE;
        }
        
        // Example: adjustamt 250.00 at rate 0.6 and precision 2 gives 150.00. A zero result
        // creates nothing; the unrounded rate is what gets recorded for the later split.
        adjustAmt = adjustAmt.multiply(rate).setScale(row.getInteger("amtprecision"), RoundingMode.HALF_UP);
        
        WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper->adjustAmt:" + adjustAmt, new Object[0]);
        
        WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper->rate:" + rate, new Object[0]);
        Long adjustId = row.getLong("id");
        Long ivnentryid = row.getLong("invbillentryid");
        if (adjustAmt.compareTo(BigDecimal.ZERO) != 0) {
            createRetroCostAdjustBill(outRecordInfos, adjustId, ivnentryid, rate, AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(), adjIdBillDycMap, caldimensionListDyMap, adjustAmt,
                row.getInteger("amtprecision"));
        }
    }
    
    /**
     * Overridable factory for the CostAccount objects handed to the map functions.
     */
    protected CostAccount createCostAccount(Long costAccountId) {
        return new CostAccount(costAccountId);
    }
    
    /**
     * Dimension key of a source entry, built from the range fields; it is the lookup key into
     * outRecordInfos and the retro-active info map.
     */
    protected String buildOutInfoKey(DynamicObject costAdjustInfo, DynamicObject costAdjustEntry) {
        PreDimBuilder preDimBuilder = new PreDimBuilder(this.emptyRanges, this.rangeAndDivideStr, this.rangeAndDimenSionStr);
        return preDimBuilder.creataAdjustDimKey(adjEntityType, costAdjustInfo, costAdjustEntry);
    }
    
    /**
     * Sorts create types into two groups; the sets are rebuilt on each call, and any other type
     * returns null.
     */
    private String getDealType(String createType) {
        
        Set<String> apSet = new HashSet<String>(6);
        apSet.add(CostAdjustBillEnum.PURCHASEAUTO.getValue());
        apSet.add(CostAdjustBillEnum.OUTSOURCEAUTO_DIFF.getValue());
        
        Set<String> feeSet = new HashSet<String>(6);
        feeSet.add(CostAdjustBillEnum.FEESHARE.getValue());
        feeSet.add(CostAdjustBillEnum.COST_ESTIMATE.getValue());
        feeSet.add(CostAdjustBillEnum.COST_STRIKE.getValue());
        feeSet.add(CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue());
        
        if (apSet.contains(createType)) {
            return APPURIN;
        } else if (feeSet.contains(createType)) {
            return FEE;
        } else {
            return null;
        }
        
    }
    
    /**
     * 生成成本调整单
     * 
     * @param outRecordInfos
     */
    public void createCostAdjustBill(Map<String, Object[]> outRecordInfos, Long adjustId, Long invenrtyid, BigDecimal rate, String accountType, Map<Long, DynamicObject> adjIdBillDycMap) {
        // Passes null for the info map and amount, so addCostAdjustBillEntry always takes the
        // shared-head path for these calls.
        DynamicObject costAdjustInfo = adjIdBillDycMap.get(adjustId);
        this.addCostAdjustBillEntry(outRecordInfos, invenrtyid, rate, costAdjustInfo, accountType, null, null, null);
    }
    
    /**
     * 按成本项目生成成本调整单
     * 
     * @param outRecordInfos
     */
    public void createRetroCostAdjustBill(Map<String, Object[]> outRecordInfos, Long adjustId, Long invenrtyid, BigDecimal rate, String accountType,
        Map<Long, DynamicObject> adjIdBillDycMap, Map<String, List<CalRetroActiveInfo>> caldimensionListDyMap, BigDecimal adjustAmt, int amtprecision) {
        // Passes the retro-active info map and the already-scaled amount on to
        // addCostAdjustBillEntry.
        DynamicObject costAdjustInfo = adjIdBillDycMap.get(adjustId);
        this.addCostAdjustBillEntry(outRecordInfos, invenrtyid, rate, costAdjustInfo, accountType, caldimensionListDyMap, adjustAmt, amtprecision);
    }
    
    /**
     * Builds an unsaved head for a generated bill from a source adjustment bill. With
     * outRecordInfos, the bill type comes from the first source entry whose dimension key has
     * outbound info. With null, as on the retro-active path, no bill type is set here, and the
     * CalRetroActiveInfo fills head fields at the end.
     */
    private DynamicObject createCostAdjustHead(Map<String, Object[]> outRecordInfos, DynamicObject costAdjustInfo, CalRetroActiveInfo result) {
        
        DynamicObjectCollection costAdjustEntrys = costAdjustInfo.getDynamicObjectCollection("entryentity");
        
        Object[] outRecordInfo = null;
        
        PreDimBuilder preDimBuilder = new PreDimBuilder(this.emptyRanges, this.rangeAndDivideStr, this.rangeAndDimenSionStr);
        // 遍历一次分录，然后找到有匹配项的出库单值
        for (DynamicObject costAdjustEntry : costAdjustEntrys) {
            
            String outInfoKey = this.buildOutInfoKey(costAdjustInfo, costAdjustEntry);
            if (outRecordInfos == null) {
                continue;
            }
            outRecordInfo = outRecordInfos.get(outInfoKey);
            if (outRecordInfo != null) {
                break;
            }
            
        }
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        costAdjustBill.set("currency", costAdjustInfo.get("currency"));
        
        // The calculation org is found from the cost account's masterid through acctIdOrgIdMap,
        // and the account is loaded only on a cache miss.
        Object accountID = costAdjustInfo.getDynamicObject("costaccount").get("masterid");
        
        Long calOrgId = acctIdOrgIdMap.get(accountID);
        if (calOrgId == null) {
            DynamicObject costAccont = BusinessDataServiceHelper.loadSingle(accountID, "cal_bd_costaccount", "id,calorg");
            calOrgId = costAccont.getLong("calorg_id");
            acctIdOrgIdMap.put(costAccont.getLong("id"), calOrgId);
        }
        costAdjustBill.set("bizdate", costAdjustInfo.getDate("bizdate"));
        
        costAdjustBill.set("bookdate", costAdjustInfo.getDate("bookdate"));
        
        // This biztype is replaced by "B" when setCostAdjustEntry adds an entry to the head.
        costAdjustBill.set("biztype", "A");
        costAdjustBill.set("billstatus", "B");
        costAdjustBill.set("createtype", CostAdjustBillEnum.PREV_COST_ADJUST.getValue());
        
        costAdjustBill.set("costaccount", costAdjustInfo.getDynamicObject("costaccount"));
        costAdjustBill.set("calorg", calOrgId);
        if (outRecordInfo != null) {
            costAdjustBill.set("billtype", outRecordInfo[1]);
        }
        Date date = TimeServiceHelper.now();
        costAdjustBill.set("createtime", date);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        costAdjustBill.set("creator_id", userId);

        costAdjustBill.set("adminorg", costAdjustInfo.getDynamicObject("adminorg"));

        costAdjustBill.set("cstype", "bd_customer");
        CalRetroActiveHelper.setAdjustBillHeadByCalRetro(costAdjustBill, result);
        return costAdjustBill;
        
    }
    
    /**
     * Adds the generated entry or entries for one source entry, which is found by invbillentryid.
     * Without a match, nothing is added and no rate is recorded.
     */
    private void addCostAdjustBillEntry(Map<String, Object[]> outRecordInfos, Long invenrtyid, BigDecimal rate, DynamicObject costAdjustInfo, String accountType,
        Map<String, List<CalRetroActiveInfo>> caldimensionListDyMap, BigDecimal adjustAmt, Integer amtprecision) {
        DynamicObjectCollection costAdjustEntrys = costAdjustInfo.getDynamicObjectCollection("entryentity");
        DynamicObject costAdjustEntry = null;
        for (DynamicObject entry : costAdjustEntrys) {
            if (invenrtyid.compareTo(entry.getLong("invbillentryid")) == 0) {
                costAdjustEntry = entry;
                break;
            }
        }
        if (costAdjustEntry == null) {
            return;
        }
        
        String outInfoKey = this.buildOutInfoKey(costAdjustInfo, costAdjustEntry);
        
        Object accountID = costAdjustInfo.getDynamicObject("costaccount").get("masterid");
        
        Long calOrgId = acctIdOrgIdMap.get(accountID);
        if (calOrgId == null) {
            DynamicObject costAccont = BusinessDataServiceHelper.loadSingle(accountID, "cal_bd_costaccount", "id,calorg");
            calOrgId = costAccont.getLong("calorg_id");
            acctIdOrgIdMap.put(costAccont.getLong("id"), calOrgId);
        }
        Map<String, Map<String, Set<String>>> retroActiveRuleMap = CalRetroActiveHelper.getRetroActiveRuleMap(calOrgId, accountBookTypeMap.get(Long.valueOf(String.valueOf(accountID))));
        List<CalRetroActiveInfo> resultList = new ArrayList<CalRetroActiveInfo>(16);
        
        if (caldimensionListDyMap != null) {
            resultList = caldimensionListDyMap.get(outInfoKey);
        }
        // Retro-active path, used only when rules exist for the account's org and book type and
        // the info map has a non-empty list for this entry's key. Each CalRetroActiveInfo gets its
        // own head with a single entry.
        if (retroActiveRuleMap != null && !retroActiveRuleMap.isEmpty() && resultList != null && !resultList.isEmpty()) {
            WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper->addCostAdjustBillEntry resultListSize :" + resultList.size(), new Object[0]);
            // 等于1 则没有按比例分摊
            if (resultList.size() == 1) {
                CalRetroActiveInfo result = resultList.get(0);
                DynamicObject costAdjustBillHead = createCostAdjustHead(null, costAdjustInfo, result);
                this.setCostAdjustEntry(costAdjustInfo, costAdjustEntry, null, costAdjustBillHead, result, adjustAmt);
                calRetroActiveAdjustBillSet.add(costAdjustBillHead);
            } else {
                // Splits the amount by each info's ratio, rounded half-up to amtprecision, and
                // gives the remainder to the last share so the parts add up exactly to adjustAmt.
                // For example, 100.00 with ratios 0.333, 0.333 and 0.334 gives 33.30, 33.30 and
                // 33.40.
                BigDecimal totalCost = BigDecimal.ZERO;
                for (int i = 0; i < resultList.size(); i++) {
                    // 最后一个需要做倒挤
                    if (i == resultList.size() - 1) {
                        CalRetroActiveInfo result = resultList.get(i);
                        BigDecimal outAdjustAmt = (adjustAmt.subtract(totalCost));
                        DynamicObject costAdjustBillHead = createCostAdjustHead(null, costAdjustInfo, result);
                        this.setCostAdjustEntry(costAdjustInfo, costAdjustEntry, null, costAdjustBillHead, result, outAdjustAmt);
                        calRetroActiveAdjustBillSet.add(costAdjustBillHead);
                    } else {
                        CalRetroActiveInfo result = resultList.get(i);
                        BigDecimal ratio = result.getRatio();
                        BigDecimal outAdjustAmt = adjustAmt.multiply(ratio).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
                        totalCost = totalCost.add(outAdjustAmt);
                        DynamicObject costAdjustBillHead = createCostAdjustHead(null, costAdjustInfo, result);
                        this.setCostAdjustEntry(costAdjustInfo, costAdjustEntry, null, costAdjustBillHead, result, outAdjustAmt);
                        calRetroActiveAdjustBillSet.add(costAdjustBillHead);
                    }
                    
                }
            }
        } else {
            
            // Shared-head path. The customer comes from the outbound info, or 0 when there is
            // none, and entries with the same source bill, account type and customer go to one
            // head. The entry is stored with a zero amount, and its cost-element amounts are
            // worked out after saving from the rate recorded below.
            Object[] outRecordInfo = outRecordInfos.get(outInfoKey);
            Long customerId = 0L;
            if (null != outRecordInfo) {
                customerId = (Long)outRecordInfo[0];
            }
            
            DynamicObject outCostAdjustBill = null;
            
            Long adjustId = costAdjustInfo.getLong("id");
            
            String inAdjKey = adjustId + accountType + customerId;
            if (!this.inOutAdjustMap.containsKey(inAdjKey)) {
                outCostAdjustBill = createCostAdjustHead(outRecordInfos, costAdjustInfo, null);
                if (outCostAdjustBill == null) {
                    return;
                }
                this.inOutAdjustMap.put(inAdjKey, outCostAdjustBill);
                
            }
            
            DynamicObject costAdjustBillHead = this.inOutAdjustMap.get(inAdjKey);
            
            this.setCostAdjustEntry(costAdjustInfo, costAdjustEntry, outRecordInfo, costAdjustBillHead, null, null);
        }
        
        // Recorded on both paths; buildCostAdjustDetail applies the rate only to entries whose
        // amount is zero.
        this.inAdjEntryRateMap.put(costAdjustEntry.getLong("id"), rate);
        this.inAdjBillIdSet.add(costAdjustInfo.getLong("id"));
        
    }
    
    /**
     * Appends one entry to the given head, copying dimension fields from the source entry and
     * linking back to it through the src fields. buildCostAdjustDetail later uses those links to
     * find the rate and the sub-entries.
     */
    private void setCostAdjustEntry(DynamicObject costAdjustInfo, DynamicObject costAdjustEntry, Object[] outRecordInfo, DynamicObject costAdjustBillHead, CalRetroActiveInfo result,
        BigDecimal outAdjustAmt) {
        
        DynamicObject entry = costAdjustBillHead.getDynamicObjectCollection("entryentity").addNew();
        entry.set("storageorgunit", costAdjustEntry.get("storageorgunit"));
        entry.set("material", costAdjustEntry.get("material"));
        entry.set("lot", costAdjustEntry.get("lot"));
        costAdjustBillHead.set("biztype", "B");
        // A null or zero amount is stored as zero; for these entries buildCostAdjustDetail derives
        // the amounts from the source sub-entries.
        if (null == outAdjustAmt || outAdjustAmt.compareTo(BigDecimal.ZERO) == 0) {
            entry.set("adjustamt", BigDecimal.ZERO);
        } else {
            WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper->setCostAdjustEntry outAdjustAmt :" + outAdjustAmt, new Object[0]);
            entry.set("adjustamt", outAdjustAmt);
        }
        entry.set("warehouse", costAdjustEntry.get("warehouse"));
        entry.set("location", costAdjustEntry.get("location"));
        entry.set("ownertype", "bos_org");
        entry.set("owner", costAdjustEntry.get("owner"));
        
        entry.set("ecostcenter", costAdjustEntry.get("ecostcenter"));
        entry.set("assist", costAdjustEntry.get("assist"));
        entry.set("invbizdate", costAdjustEntry.get("invbizdate"));
        entry.set("invauditdate", costAdjustEntry.get("invauditdate"));
        entry.set("invbizentityobject", "cal_costrecord");
        entry.set("srcbilltype", 986031578352241664L);
        entry.set("srcbizentityobject", "cal_costadjust_subentity");
        entry.set("srcbillnum", costAdjustInfo.get("billno"));
        entry.set("srcentryseq", costAdjustEntry.get("seq"));
        entry.set("srcbillid", costAdjustInfo.get("id"));
        
        entry.set("srcbillentryid", costAdjustEntry.get("id"));
        entry.set("baseunit", costAdjustEntry.get("baseunit"));
        entry.set("project", costAdjustEntry.get("project"));
        entry.set("invtype", costAdjustEntry.get("invtype"));
        entry.set("invstatus", costAdjustEntry.get("invstatus"));
        entry.set("mversion", costAdjustEntry.get("mversion"));
        entry.set("tracknumber", costAdjustEntry.get("tracknumber"));
        entry.set("wbs", costAdjustEntry.get("wbs"));
        entry.set("profitcenter", costAdjustEntry.get("profitcenter"));
        entry.set("cprofitcenter", costAdjustEntry.get("cprofitcenter"));
        entry.set("requiretype", costAdjustEntry.get("requiretype"));
        entry.set("configuredcode", costAdjustEntry.get("configuredcode"));
        entry.set("stocktype", costAdjustEntry.get("stocktype"));
        // When outbound info is present, it points the entry at the outbound cost record and sets
        // the head's customer; the array indexes follow getOutRecordInfos.
        if (outRecordInfo != null) {
            entry.set("warehouse_id", outRecordInfo[2]);
            costAdjustBillHead.set("custsupplier_id", outRecordInfo[0]);
            entry.set("invbillid", outRecordInfo[3]);
            entry.set("invbillentryid", outRecordInfo[4]);
            entry.set("invbillnum", outRecordInfo[5]);
            entry.set("inventryseq", outRecordInfo[6]);
            entry.set("invbiztype", outRecordInfo[7]);
            entry.set("invbilltype", outRecordInfo[1]);
        }
        // Replaces the invbizentityobject value set above, so the entry keeps
        // cal_costrecord_subentity.
        entry.set("invbizentityobject", "cal_costrecord_subentity");
        // Applies the retro-active values (the result is null on the shared-head path), then
        // copies extension fields from the source entry.
        CalRetroActiveHelper.setAdjustBillEntryByCalRetro(entry, result);
        CommonSettingHelper.setExFieldValue(this.exFieldSet, costAdjustEntityType, costAdjustEntityType, entry, costAdjustEntry);
        
    }

    /**
     * Select list for the source adjustments: parser fields first, then fixed fields. periodid is
     * periodyear*100+periodnumber, so period 7 of year Y becomes Y*100+7 and ids sort by year and
     * then period. dividevalue and caldimvalue start blank so the columns exist before mapping.
     * The sub-entry fields give one row per cost sub-element, which dealOutAdjustSet groups away.
     */
    private String getCostAdjustBizField() {
        StringBuilder select = new StringBuilder();
        String costAdjustFields = this.balanceDimFieldParser.getCostAdjustFields();
        select.append(costAdjustFields);
        select.append("id,billno,entryentity.id as entryid,entryentity.seq as entryseq,calorg");
        select.append(",isvoucher,period.periodyear*100+period.periodnumber as periodid,billstatus,createtype,entryentity.adjustamt as adjustamt");
        select.append(",entryentity.subentryentity.costsubelement as elementid,entryentity.subentryentity.sub_adjustamt as sub_adjustamt");
        select.append(",currency as localcurrency,currency.amtprecision as amtprecision,currency.priceprecision as priceprecision");
        select.append(",entryentity.accounttype as accounttype,entryentity.invbizdate as invbizdate,entryentity.calrange as calrange");
        select.append(",entryentity.invbillid as invbillid,entryentity.invbillentryid as invbillentryid,entryentity.caldimension as caldimension,bookdate");
        select.append(",' ' as dividevalue,' ' as caldimvalue,entryentity.material.group.longnumber as materialgrouplnum,entryentity.wfid as wfid,auditdate");
        return select.toString();
    }
    
    /**
     * Names of all columns except periodid, comma-joined in set order; the caller appends the Int
     * cast of periodid.
     */
    private String getCostAdjustBizFieldToInt(DataSet dataset) {
        Set<String> set = new HashSet<>(16);
        for (Field field : dataset.getRowMeta().getFields()) {
            set.add(field.getName());
        }
        set.remove("periodid");
        return String.join(",", set);
    }
    
    /**
     * Recent-cost select: the dimension fields that exist on cal_recentcost, recentqty renamed to
     * periodendqty, blank dividevalue and caldimvalue, and calorg when it is not already a
     * dimension. These are the columns that groupIgnoreElement groups by.
     */
    private String getRecentCostField() {
        StringBuilder select = new StringBuilder();

        for (String dimField : dimFields) {
            if (!recentCostFields.contains(dimField)) {
                continue;
            }
            select.append(dimField).append(",");
        }
        select.append("recentqty as periodendqty");
        select.append(",calrange,' ' as dividevalue,' ' as caldimvalue");
        select.append(",material.group.longnumber as materialgrouplnum");
        if (!dimFields.contains("calorg")) {
            select.append(",calorg");
        }
        return select.toString();
    }
    
    /**
     * 获取前期成本生成的成本调整单
     * @param inAdjustIds
     *            采购调整单、外加工调整单、费用分摊单生成的成本调整单
     * @return 前期成本生成的成本调整单ID
     */
    public Long[] getPrevAdjIds(Set<Long> inAdjustIds) {
        // Finds generated bills, with create type PREV_COST_ADJUST, that have an entry whose
        // source bill is in the set; the id set drops duplicates coming from multi-entry bills.
        QFilter outQ =
            new QFilter("entryentity.srcbillid", "in", inAdjustIds).and("createtype", "=", CostAdjustBillEnum.PREV_COST_ADJUST.getValue());
        DynamicObjectCollection outAdjusts =
            QueryServiceHelper.query("cal_costadjustbill", "id", outQ.toArray());
        Set<Long> prevAdjIds = new HashSet<>(outAdjusts.size());
        for (DynamicObject outAdjust : outAdjusts) {
            prevAdjIds.add(outAdjust.getLong("id"));
        }
        return prevAdjIds.toArray(new Long[0]);
    }
    
    /**
     * 反审核并删除成本调整单
     * @param inAdjustIds
     *            采购调整单、外加工调整单、费用分摊单生成的成本调整单
     */
    public void unAduitAndDelAdjustBill(Set<Long> inAdjustIds) {
        // Loads every field of the generated bills, unaudits them and then deletes the ids
        // returned by the buffer-pool helper. Unaudit runs first, and any unaudit error stops the
        // method before deletion.
        StringBuilder fields = new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType("cal_costadjust_subentity");
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();
        for (String selector : selectorsSet) {
            fields.append(selector).append(',');
        }
        // Drops the trailing comma of the field list.
        fields.setLength(fields.length() - 1);
        QFilter outQ =
            new QFilter("entryentity.srcbillid", "in", inAdjustIds).and("createtype", "=", CostAdjustBillEnum.PREV_COST_ADJUST.getValue());
        DynamicObject[] outAdjusts = BusinessDataServiceHelper.load("cal_costadjust_subentity", fields.toString(), outQ.toArray());
        if (null == outAdjusts || outAdjusts.length == 0) {
            return;
        }
        OperateOption op = OperateOption.create();
        op.setVariableValue("unwriteoff", "true");
        op.setVariableValue("ishasright", "true");
        logger.info("前期成本处理调用接口：成本调整单反审核开始:" + outAdjusts[0].getString("billno"));
        
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity", outAdjusts, op);
        
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        // Unlike the audit in dealOutAdjustSet, any error or validation message aborts here, even
        // if the operation reports success.
        if (!errors.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            msg.append(ResManager.loadKDString("成本调整单反审核失败：", "PurUnWriteOffServiceProcess_0", "fi-cal-business", new Object[0]));
            for (IOperateInfo error : errors) {
                OperateInfo operror = (OperateInfo) error;
                msg.append(operror.getMessage()).append('\n');
            }
            throw new KDBizException(msg.toString());
        }
        logger.info("前期成本处理调用接口：成本调整单反审核结束:" + outAdjusts[0].getString("billno"));
        logger.info("前期成本处理调用接口：成本调整单反审核信息:" + result.getMessage());
        logger.info("前期成本处理调用接口：成本调整单反审核成功ID:" + result.getSuccessPkIds().get(0));
        
        Set<Long> billids = new HashSet<>(16);
        for (DynamicObject outAdjust : outAdjusts) {
            billids.add(outAdjust.getLong("id"));
        }
        logger.info("前期成本处理调用接口：成本调整单删除开始:" + billids);
        // Only the ids that removeBufferPoolRevBill returns are deleted.
        billids = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_costadjust_subentity", billids);
        logger.info("前期成本处理调用接口：成本调整单删除开始:" + billids);
        if (!billids.isEmpty()) {
            QFilter deleteFilter = new QFilter("id", "in", billids);
            DeleteServiceHelper.delete("cal_costadjust_subentity", new QFilter[] {deleteFilter});
        }
        logger.info("前期成本处理调用接口：成本调整单删除结束:" + outQ);
    }

    /**
     * Groups the recent-cost rows on every dimension except costelement and costsubelement, plus
     * the range fields, and keeps the largest periodendqty. Rows that differ only by cost element
     * therefore give one quantity instead of adding up. The final select restores the original
     * column list that the unions in dealOutAdjustSet rely on.
     */
    private DataSet groupIgnoreElement(DataSet recentCostDS) {
        StringBuilder groupFields = new StringBuilder();
        for (String dimField : dimFields) {
            if (!recentCostFields.contains(dimField) || "costsubelement".equals(dimField)
                || "costelement".equals(dimField)) {
                continue;
            }
            groupFields.append(dimField).append(",");
        }
        groupFields.append("calrange,dividevalue,caldimvalue,materialgrouplnum");
        if (!dimFields.contains("calorg")) {
            groupFields.append(",calorg");
        }
        GroupbyDataSet groupByDataSet = recentCostDS.groupBy(groupFields.toString().split(","));
        groupByDataSet.max("periodendqty");
        recentCostDS = groupByDataSet.finish().select(recentCostDS.getRowMeta().getFieldNames());
        return recentCostDS;
    }
    
    /**
     * Maps each entry id of the reloaded source bills to its entry, for the sub-entry lookup in
     * buildCostAdjustDetail.
     */
    private Map<Long, DynamicObject> getInAdjEntryInfoMap(DynamicObject[] inCostAdjusts) {
        Map<Long, DynamicObject> entryInfosMap = new HashMap<>(16);
        
        for (DynamicObject inCostAdjust : inCostAdjusts) {
            
            DynamicObjectCollection entrys = inCostAdjust.getDynamicObjectCollection("entryentity");
            
            for (DynamicObject entry : entrys) {
                entryInfosMap.put(entry.getLong("id"), entry);
            }
        }
        
        return entryInfosMap;
    }
    
    private void setEmptyEntryRangeInfo(Set<Long> costAccountIds, Set<Long> calcRangeIds, Set<Long> emptyEntryRanges, Map<Long, Long> accountAndEmptyRangeMap,
        Map<Long, String> rangeAndDivideStr, Map<Long, String> rangeAndDimenSionStr, Set<Long> reActCostAccountIds, Set<Long> unReActCostAccountIds) {
        // Loads the enabled ranges with status C for the given accounts and ids, and fills the
        // maps passed in. A range's account counts as retro-active when one of its rules'
        // muladjustsumkey values is not material, calrange or caldimension and does not occur in
        // the range's divide basis or dimension text. The org and book type of the range select
        // those rules.
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        filter.and("id", "in", calcRangeIds);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        String fields = "id,entry,costaccount,dividebasis,dividebasis.dividebasis,caldimension,caldimension.caldimension,headcalorg";
        DynamicObject[] calRanges = BusinessDataServiceHelper.load("cal_bd_calrange", fields, filter.toArray());
        for (DynamicObject calRange : calRanges) {
            DynamicObjectCollection entryDycs = calRange.getDynamicObjectCollection("entry");
            Long accountId = calRange.getDynamicObject("costaccount").getLong("id");
            Long calrangeId = calRange.getLong("id");
            Long calorgId = calRange.getDynamicObject("headcalorg").getLong("id");
            // The divide basis text goes through CommonUtils.trimComma; the checks below compare
            // against it with plain substring contains.
            String dividebasisStr = CommonUtils.trimComma(calRange.getDynamicObject("dividebasis").getString("dividebasis"));
            DynamicObject caldimension = calRange.getDynamicObject("caldimension");
            String caldimensionStr = null;
            if (caldimension != null) {
                caldimensionStr = CommonUtils.trimComma(caldimension.getString("caldimension"));
            }
            
            if (entryDycs.isEmpty()) {
                emptyEntryRanges.add(calrangeId);
                accountAndEmptyRangeMap.put(accountId, calrangeId);
            }
            rangeAndDivideStr.put(calrangeId, dividebasisStr);
            StringBuilder muladjustsumkeyBuilder = new StringBuilder();
            boolean unReActCostAccountflag = true;
            Map<String, Map<String, Set<String>>> retroActiveRuleMap = CalRetroActiveHelper.getRetroActiveRuleMap(calorgId, accountBookTypeMap.get(accountId));
            if (retroActiveRuleMap != null && !retroActiveRuleMap.isEmpty()) {
                String key = calorgId + "_" + accountBookTypeMap.get(accountId);
                Map<String, Set<String>> map = retroActiveRuleMap.get(key);
                if (map != null && !map.isEmpty()) {
                    Set<String> muladjustsumkeys = map.get("muladjustsumkey");
                    if (muladjustsumkeys != null && !muladjustsumkeys.isEmpty()) {
                        for (String muladjustsumkey : muladjustsumkeys) {
                            // 汇总维度不在物料、核算范围、核算维度及划分依据中时，按追溯规则处理
                            if (!StringUtils.isEmpty(muladjustsumkey) && !"material".equals(muladjustsumkey) && !"calrange".equals(muladjustsumkey) && !"caldimension".equals(muladjustsumkey)
                                && (StringUtils.isEmpty(dividebasisStr) || !dividebasisStr.contains(muladjustsumkey))
                                && (StringUtils.isEmpty(caldimensionStr) || !caldimensionStr.contains(muladjustsumkey))) {
                                unReActCostAccountflag = false;
                                muladjustsumkeyBuilder.append(muladjustsumkey);
                                muladjustsumkeyBuilder.append(",");
                                reActCostAccountIds.add(accountId);
                            }
                        }
                    }
                }
            }
            // The flag is kept per range, so an account with one retro-active range and one plain
            // range is added to both sets.
            if (unReActCostAccountflag) {
                unReActCostAccountIds.add(accountId);
            }
            // Extra summary keys are put in front of the dimension list in set order. Keys lot and
            // project with dimension warehouse give "lot,project,warehouse". With no dimension,
            // the trailing comma is cut and the result is "lot,project".
            if (!StringUtils.isEmpty(caldimensionStr)) {
                if (muladjustsumkeyBuilder.length() > 0) {
                    caldimensionStr = muladjustsumkeyBuilder + caldimensionStr;
                }
                rangeAndDimenSionStr.put(calrangeId, caldimensionStr);
            } else {
                if (muladjustsumkeyBuilder.length() > 0) {
                    caldimensionStr = muladjustsumkeyBuilder.substring(0, muladjustsumkeyBuilder.length() - 1);
                    rangeAndDimenSionStr.put(calrangeId, caldimensionStr);
                }
            }
            
            
        }
        logger.info("PrevCostAdjustProcessHelper_>rangeAndDivideStr:" + rangeAndDivideStr);
        
        logger.info("PrevCostAdjustProcessHelper_>rangeAndDimenSionStr:" + rangeAndDimenSionStr);
        
        logger.info("PrevCostAdjustProcessHelper_>accountAndEmptyRangeMap:" + accountAndEmptyRangeMap);
        
    }
    
    
}
