/*
 * Rebuilds grouped cost-record rows as records booked under one group cost account. reduce
 * converts each bill's amounts into the account currency, builds head, entry and cost-element
 * sub-entry objects, and passes them in batches to writeCostRecordsDb. Each batch is saved in a
 * new transaction. handleStandardCost then prices the sub-entries from material cost information,
 * and handleActualCost, handleActualCostZero and CostElementHelper adjust the actual amounts
 * before the update and the balance posting. Heads with no cost type or no non-zero standard cost
 * are logged to the collector and deleted. The entry-level maps are filled by handleStandardCost,
 * read by handleActualCost, and cleared by reduce between batches.
 */
package kd.fi.cal.business.groupacct;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.cal.adjbill.AdjBillDeleteHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.datacheck.helper.DiffAllocationCheckHelper;
import kd.fi.cal.business.helper.GroupAcctDataHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.StandardCostHelper;
import kd.fi.cal.common.model.CostAccount;

/**
 * 集团核算单据记录核算结果及集团核算日志
 * 实际成本(材料)=标准成本
 */
public class DealActAndStdCostFunction extends GroupReduceFunction {
    private static final Log logger = LogFactory.getLog(DealActAndStdCostFunction.class);
    private static final long serialVersionUID = -2988542183100897435L;
    /**
     * Column layout of the incoming rows; reduce uses it to rebuild a DataSet from the row
     * iterator and to find the errmsg column by index.
     */
    private final RowMeta rowMeta;
    /**
     * Passed with rangeOrgIds to GroupAcctBillExcludeHelper, which drops rows of bills that fall
     * outside the group accounting scope before any conversion starts.
     */
    private final Set<Long> innerSupIds;
    private final Set<Long> innerCusIds;
    /**
     * Id of the group cost account; it selects the settings in the constructor and is written as
     * costaccount onto each head that reduce creates.
     */
    private Long groupAcctId;
    /**
     * Target currency of every conversion; keeps its default of 0 when costAccountMap has no entry
     * for groupAcctId, because the settings are copied only when the account is found.
     */
    private long groupAccCurrencyId;
    /**
     * Scale handed to the amount and unit-cost conversions in reduce and its entry helpers;
     * handleStandardCost uses the cost type currency's precision instead.
     */
    private int amtPrecision;
    /**
     * Exchange rate table used in every rate lookup and in the rate cache keys, so cached rates
     * never mix tables.
     */
    private Long exratetable;
    /**
     * Chooses between copying amounts per cost element and the single fixed material element path,
     * both when entries are built in reduce and when standard prices are matched in
     * handleStandardCost.
     */
    private Boolean calbycostelement;
    /**
     * Default period written onto new heads; replaced only when the bill's book date is after
     * groupEnddate.
     */
    private Long currentPeriod;
    /**
     * Written as calorg onto each new head, and used to read the dischargetype application
     * parameter.
     */
    private Long calOrgId;

    /**
     * Business types whose records do not update the balance; their heads get standard cost
     * pricing, only their sub-elements typed 005 are priced, and handleActualCost leaves them
     * alone.
     */
    private Set<Long> notUpdBalBizTypeIdSet = new HashSet<>(16);
    /**
     * Ids of inventory schemes flagged isforwardamount; a head whose scheme is in this set is
     * priced in handleStandardCost even when its business type updates the balance.
     */
    private Set<Long> isCalInvSchemeIds = new HashSet<>(16);

    /**
     * Entry fields added as extra match dimensions to each standard cost query parameter, unless
     * the entry lists them in noupdatecalfields.
     */
    private Set<String> calDimensionSet = new HashSet<>(16);
    /**
     * Sub-element id to type code, for sub-elements loaded with syncflag 1; the code decides which
     * sub-elements count as material in handleEntryStd and which are skipped in handleActualCost.
     */
    private Map<Long, String> subElesTypeMap = new HashMap<>(16);

    /**
     * Per saved entry id, the sum of standard cost over its material sub-elements; matZeroStd2Act
     * compares the entry's material cost with it. Cleared by reduce with each batch.
     */
    private Map<Long, BigDecimal> entryMatEleStdAmtMap = new HashMap<>(16);
    /**
     * Per saved entry id, the material sub-elements gathered by handleEntryStd; their standard
     * amounts may later be copied into the actual amounts.
     */
    private Map<Long, Set<Long>> entryMatSubElesMap = new HashMap<>(16);
    /**
     * Per saved entry id, the sub-elements that are not material, gathered only for entries whose
     * business type updates the balance.
     */
    private Map<Long, Set<Long>> entryNotMatSubElesMap = new HashMap<>(16);
    /**
     * Bill entity numbers configured under purbiztype; matZeroStd2Act leaves entries of these
     * bills unchanged.
     */
    private Set<String> purOutSourceBills = new HashSet<>(16);
    /**
     * Default material elements; handleStandardCost reads index 0 as the sub-element and index 1
     * as the element when cost elements are not tracked.
     */
    private Long[] materialDefualtElements = null;
    /**
     * Account currency name handed to the error-log helpers when a conversion rate is missing.
     */
    private String currencyName = null;


    /**
     * Entry fields set to zero for weighted-average accounts without cost elements, so that only
     * material and actual cost carry values.
     */
    private static final List<String> UNSTAND_ZERO_FIELD_LIST = Arrays.asList("unitstandardcost", "standardcost", "unitfee", "fee",
            "unitprocesscost", "processcost", "unitmanufacturecost", "manufacturecost", "unitresource", "resource");
    /**
     * Entry fields set to zero for standard-cost accounts without cost elements; unlike the list
     * above, it keeps standardcost and unitstandardcost.
     */
    private static final List<String> STAND_ZERO_FIELD_LIST = Arrays.asList("unitfee", "fee",
            "unitprocesscost", "processcost", "unitmanufacturecost", "manufacturecost", "unitresource", "resource");
    /**
     * Unit fields whose value is converted from the matching total field; removing "unit" from the
     * name gives that field, e.g. unitfee reads fee.
     */
    private static final List<String> UNIT_COST_FIELD_LIST = Arrays.asList("unitstandardcost", "unitfee",
            "unitprocesscost", "unitmanufacturecost", "unitresource", "unitactualcost", "unitmaterialcost");
    /**
     * Total cost fields converted from the same-named row column in the per-element paths.
     */
    private static final List<String> COST_FIELD_LIST = Arrays.asList("standardcost", "fee", "processcost", "manufacturecost", "resource",
            "actualcost", "materialcost");
    /**
     * Sub-entry unit fields; the helpers strip a prefix from the name to find the total column
     * that getCalUnitCost divides.
     */
    private static final List<String> UNIT_COST_ELEMENT_FIELD_LIST = Arrays.asList("sub_unitstandardcost", "sub_unitactualcost");
    /**
     * Sub-entry total fields converted from row columns by the detail helpers.
     */
    private static final List<String> COST_ELEMENT_FIELD_LIST = Arrays.asList("sub_standardcost", "sub_actualcost");

    /**
     * Voucher status fields that are not copied from the source row onto new heads.
     */
    private static final List<String> VOUCHER_FIELD_LIST = Arrays.asList("isfivoucher", "fivouchernum", "fivoucherid", "tempvoucherid",
            "dischargevoucherid", "carryovervoucherid", "feevoucherid", "istempvoucher", "tempvouchernum", "isdischargevoucher", "dischargevouchernum",
            "iscostcarryover", "carryovervouchernum", "isfeevoucher", "feevouchernum", "isvoucher");

    /**
     * Organizations inside the group accounting scope; used only to exclude rows at the start of
     * reduce.
     */
    private final Set<Long> rangeOrgIds;
    private String costAccountNum;
    private String costAccountName;
    /**
     * Lower bound on bookdate when adjustment bills linked to deleted records are removed.
     */
    private Date starDate;
    /**
     * Discharge type parameter of calOrgId, written onto each new head.
     */
    private String dischargetype;
    /**
     * Group end date; a book date after it makes reduce look up the period by date instead of
     * using currentPeriod.
     */
    private Date groupEnddate;
    /**
     * Copies the account settings and loads reference data once per function instance: business
     * types that skip the balance, isforwardamount schemes, calculation dimensions, sub-element
     * types, purbiztype bill numbers and default material elements. The values are shared by every
     * reduce call on this instance.
     */
    public DealActAndStdCostFunction(RowMeta rowMeta, Long groupAcctId,
        Map<Long, CostAccount> costAccountMap, Set<Long> rangeOrgIds, Set<Long> innerSupIds, Set<Long> innerCusIds, Date starDate) {
        this.rowMeta = rowMeta;
        this.groupAcctId = groupAcctId;
        CostAccount costAccount = costAccountMap.get(groupAcctId);
        if (costAccount != null) {
            groupAccCurrencyId = costAccount.getCurrencyId();
            amtPrecision = costAccount.getAmtPrecision();
            exratetable = costAccount.getExratetable();
            calbycostelement = costAccount.getCalbycostelement();
            currencyName = costAccount.getCurrencyName();
            currentPeriod = costAccount.getCurrentPeriod();
            calOrgId = costAccount.getCalOrgId();
            this.costAccountNum = costAccount.getCostAccountNum();
            this.costAccountName = costAccount.getCostAccountName();
            groupEnddate = costAccount.getGroupEnddate();
        }
        this.rangeOrgIds = rangeOrgIds;
        // 不更新余额账的业务类型
        notUpdBalBizTypeIdSet = CommonSettingHelper.getNotUpdBalBizType();
        // isforwardamount 为 true 的核算方案ID
        QFilter invSchemeFilter = new QFilter("isforwardamount", "=", true);
        // loadFromCache returns objects keyed by primary key; only their ids are kept, for the
        // scheme test in handleStandardCost.
        DynamicObject[] invSchemeDycs = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("im_invscheme"),
                invSchemeFilter.toArray()).values().toArray(new DynamicObject[0]);
        for (DynamicObject dynamicObject : invSchemeDycs) {
            isCalInvSchemeIds.add(dynamicObject.getLong("id"));
        }
        calDimensionSet = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
        // 子要素类型
        QFilter q = new QFilter("syncflag", "=", "1");
        // Only sub-elements with syncflag 1 get a type entry; a sub-element missing here yields a
        // null type and matches none of the type-code checks.
        Map<Object, DynamicObject> subEleDycs = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("cad_subelement"),
                new QFilter[] {q});
        for (DynamicObject subEleDyc : subEleDycs.values()) {
            subElesTypeMap.put((Long)subEleDyc.getPkValue(), subEleDyc.getString("type"));
        }
        this.purOutSourceBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
        this.materialDefualtElements = CostElementHelper.getDefaultMaterialElements();
        this.innerSupIds = innerSupIds;
        this.innerCusIds = innerCusIds;
        this.starDate = starDate;
        // Read per calOrgId once here rather than per row, and stamped onto each head built in
        // reduce.
        this.dischargetype = (String)ParamsHelper.getAppParam(calOrgId, "dischargetype");
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        // The rows are materialised as a DataSet so that the exclusion helper and orderBy can work
        // on them.
        DataSet srcDataSet = RowXIterator.createDataSet(iter, rowMeta);

        // 记录不在集团核算的单据，用于判断分录是否需要处理
        Set<Long> errIds = new HashSet<>(16);
        // 记录已经有ExHead的id,不需要重复存入主表
        Set<Long> hasExHeadIdSet = new HashSet<>(16);
        // 记录已经有Head+Entry的id,key:headId_calentryid
        Set<String> hasExHeadEntryStr = new HashSet<>(16);
        // 存ExHead ， headId
        Map<Long, DynamicObject> headDyMap = new HashMap<>(16);

        // 记录已经有Head+Entry+Costelement的id,key:headId_calentryid_costelement_costsubelement
        Set<String> hasExHeadEntrySubelementStr = new HashSet<>(16);
        // 存ExEntry ， calentyid
        Map<Long, DynamicObject> entryIdDyMap = new HashMap<>(16);

        // 构建主表，分录，子分录行，后续用于回写成本记录和成本明细
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        // Field names of the head, entry and sub-entry of the target entity; only source columns
        // with these names are copied.
        Set<String> headKeys = entityType.getAllEntities().get("cal_costrecord_subentity").getFields().keySet();
        Set<String> entryKeys = entityType.getAllEntities().get("entry").getFields().keySet();
        Set<String> entryDetailKeys = entityType.getAllEntities().get("subentrycostelement").getFields().keySet();

        // Heads waiting to be saved; each row adds its head again, so the Set's size is the count
        // that the 5000 threshold is measured against.
        Set<DynamicObject> dbResults = new HashSet<>(16);
        // Flush threshold of pending heads; it is also passed as the first argument of each
        // getCalUnitCost call.
        int size = 5000;

        // 排除不在集团核算内的单据
        DataSet dataSet = new GroupAcctBillExcludeHelper().dealGroupAcctBillExclude("cal_costrecord", srcDataSet, rangeOrgIds, innerSupIds, innerCusIds);
        // Sorting by id keeps each head's rows contiguous, which the head-level state below relies
        // on; within a head, errmsg desc and needgen decide which row comes first, and once any
        // row puts the head into errIds the rest of its rows are skipped.
        dataSet = dataSet.orderBy(new String[] {"id", "errmsg desc", "needgen"});

        // Conversion state set on a head's first row and read by all later rows of that head; the
        // mode is "1" for a direct quote and "2" for an indirect one.
        String convertMode = "1";
        String convertMode4TargetUSD = null;
        String convertMode4sourceUSD = null;
        BigDecimal exchangeRate = null;
        BigDecimal exchangeRate4TargetUSD = null;
        BigDecimal exchangeRate4sourceUSD = null;

        // 是否是相同本位币
        boolean isSameLocalCurrency = false;
        Long beforeOldGroupId = null;

        // Caches kept for this reduce call, keyed by currency pair and rate date (and, for rates,
        // also the table and the indirect flag), so each distinct combination is queried once.
        Map<String, Boolean> isIndirectMap = new HashMap<>(16);
        Map<String, BigDecimal> exchangeRateMap = new HashMap<>(16);
        Map<String, Boolean> isIndirect4TargetUSDMap = new HashMap<>(16);
        Map<String, BigDecimal> exchangeRate4TargetUSDMap = new HashMap<>(16);
        Map<String, Boolean> isIndirect4sourceUSDMap = new HashMap<>(16);
        Map<String, BigDecimal> exchangeRate4sourceUSDMap = new HashMap<>(16);
        // 记录单据id和成本帐簿ID的关系
        Map<Long, Long> bizIdLeaIdMap = new HashMap<>(16);

        // Formats the rate date for the cache keys; its day granularity makes rows on the same day
        // share one cache entry.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Book date to period id cache for dates after groupEnddate.
        Map<Date, Long> bookDatePeriodMap = new HashMap<>(16);

        for (Row row : dataSet) {
            // 记录单据id和成本帐簿ID的关系
            Long bizbillid = row.getLong("bizbillid");
            Long costaccountid = row.getLong("costaccount");
            // Recorded before any skip, so bills that are filtered out below can still be mapped
            // to their cost account when logs are written.
            bizIdLeaIdMap.put(bizbillid, costaccountid);
            // 不需要生成的单据剔除
            if (!row.getBoolean("needgen")) {
                errIds.add(row.getLong("id"));
                continue;
            }
            // 有错误直接保存，单据分录不用在集团核算
            // 错误分录前面排好了序，正常分录的id
            if (errIds.contains(row.getLong("id"))) {
                continue;
            }
            // 假如单据有异常，并产生了日志，则不用集团核算。
            String errMsg = row.getString(rowMeta.getFieldIndex("errmsg"));
            if (StringUtils.isNotEmpty(errMsg)) {
                RowMeta resultRowMeta = getResultRowMeta();
                new GroupAcctErrorLogHelper().collectNewRow(collector, row, errIds, rowMeta, resultRowMeta, null);
                errIds.add(row.getLong("id"));
                continue;
            }

            // 大事务回写防止卡死
            Long headId = row.getLong("id");
            // True only on the first row of a new head, so a flush never splits one head's entries
            // across two saves.
            boolean isDiffGroupId = beforeOldGroupId != null && !beforeOldGroupId.equals(headId);
            beforeOldGroupId = headId;
            // Besides the pending heads, the flush resets the head, entry and sub-entry lookups,
            // errIds, the bill-to-account map and the shared entry maps, because those refer to
            // objects of the batch just written.
            if (isDiffGroupId && dbResults.size() > size) {
                writeCostRecordsDb(dbResults, collector, errIds, bizIdLeaIdMap);
                dbResults.clear();
                hasExHeadIdSet.clear();
                hasExHeadEntryStr.clear();
                headDyMap.clear();
                hasExHeadEntrySubelementStr.clear();
                entryIdDyMap.clear();
                // 清除之前操作分组数据
                errIds.clear();
                bizIdLeaIdMap.clear();
                entryMatEleStdAmtMap.clear();
                entryMatSubElesMap.clear();
                entryNotMatSubElesMap.clear();
            }

            String errorhead = row.getString("billno");
            String accounttype = row.getString("accounttype");

            // add returns true only on a head's first row; currency, rate, head copy and period
            // are computed there and reused for the head's other rows.
            if (hasExHeadIdSet.add(headId)) {
                Long billLocalCurrencyId = row.getLong("localcurrency");
                // groupAccCurrencyId is a primitive long, so the Long is unboxed and compared by
                // value.
                isSameLocalCurrency = (groupAccCurrencyId == billLocalCurrencyId);
                // 汇率日期取表头的汇率日期，如果没有，才取日期
                Date exratedate = row.getDate("exratedate");
                Date date = row.getDate("bookdate");
                // The header rate date takes precedence; the book date is used only when the rate
                // date is empty.
                if (exratedate != null) {
                    date = exratedate;
                }
                if (!isSameLocalCurrency) {
                    // 比较严谨的汇率获取
                    if (billLocalCurrencyId == 0L) {
                        exchangeRate = BigDecimal.ONE;
                    } else {
                        // Key format is billCurrency_accountCurrency_yyyy-MM-dd, so the quote
                        // direction is fetched once per pair and day.
                        String indirectkey = billLocalCurrencyId + "_" + groupAccCurrencyId + "_" + sdf.format(date);
                        boolean isIndirect = false;
                        if (isIndirectMap.containsKey(indirectkey)) {
                            isIndirect = isIndirectMap.get(indirectkey);
                        } else {
                            // Tells whether the pair is quoted indirectly on that date; the flag
                            // picks convertMode and is part of the rate lookup and its cache key.
                            isIndirect = BaseDataServiceHelper.getRateConversionConfig(billLocalCurrencyId, groupAccCurrencyId, date);
                            isIndirectMap.put(indirectkey, isIndirect);
                        }
                        convertMode = "1";
                        if (isIndirect) {
                            convertMode = "2";
                        }
                        // 另外的汇率类型
                        String exchangeRatekey =
                            billLocalCurrencyId + "_" + groupAccCurrencyId + "_" + exratetable + "_" + sdf.format(date) + "_" + isIndirect;
                        if (exchangeRateMap.containsKey(exchangeRatekey)) {
                            exchangeRate = exchangeRateMap.get(exchangeRatekey);
                        } else {
                            // A null result is cached as well, so a missing direct rate is not
                            // looked up again and goes straight to the two-step route below.
                            exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(billLocalCurrencyId, groupAccCurrencyId, exratetable, date,
                                isIndirect);
                            exchangeRateMap.put(exchangeRatekey, exchangeRate);
                        }
                    }
                    // With no direct rate, the amount is converted in two steps through currency
                    // 6: from the bill currency to 6, then from 6 to the account currency.
                    if (exchangeRate == null) {
                        // If either side already is currency 6, the two-step route would repeat
                        // the failed pair, so the head is logged and skipped.
                        if (billLocalCurrencyId == 6 || groupAccCurrencyId == 6) {
                            // 本位币或成本帐簿币种是美元时，无法经美元折算
                            GroupAcctDataHelper.checkBillLocalCurrencyId(collector, errIds, row, errorhead, billLocalCurrencyId, currencyName,
                                getResultRowMeta(), rowMeta);
                            continue;
                        }
                        // 本位币到美元
                        // 比较严谨的汇率获取,本位币和美元
                        String isIndirect4TargetUSDKey = billLocalCurrencyId + "_" + (long)6 + "_" + sdf.format(date);
                        boolean isIndirect4TargetUSD = false;
                        if (isIndirect4TargetUSDMap.containsKey(isIndirect4TargetUSDKey)) {
                            isIndirect4TargetUSD = isIndirect4TargetUSDMap.get(isIndirect4TargetUSDKey);

                        } else {
                            isIndirect4TargetUSD = BaseDataServiceHelper.getRateConversionConfig(billLocalCurrencyId, (long)6, date);
                            isIndirect4TargetUSDMap.put(isIndirect4TargetUSDKey, isIndirect4TargetUSD);

                        }
                        convertMode4TargetUSD = "1";
                        if (isIndirect4TargetUSD) {
                            convertMode4TargetUSD = "2";
                        }
                        // 另外的汇率类型,本位币和美元
                        String exchangeRate4TargetUSDKey =
                            billLocalCurrencyId + "_" + (long)6 + "_" + exratetable + "_" + sdf.format(date) + "_" + isIndirect4TargetUSD;
                        if (exchangeRate4TargetUSDMap.containsKey(exchangeRate4TargetUSDKey)) {
                            exchangeRate4TargetUSD = exchangeRate4TargetUSDMap.get(exchangeRate4TargetUSDKey);

                        } else {
                            exchangeRate4TargetUSD =
                                BaseDataServiceHelper.getExchangeRateByQuoteType(billLocalCurrencyId, (long)6, exratetable, date, isIndirect4TargetUSD);
                            exchangeRate4TargetUSDMap.put(exchangeRate4TargetUSDKey, exchangeRate4TargetUSD);
                        }

                        // Second step: quote direction and rate from currency 6 to the account
                        // currency.
                        String isIndirect4sourceUSDKey = (long)6 + "_" + groupAccCurrencyId + "_" + sdf.format(date);
                        boolean isIndirect4sourceUSD = false;
                        if (isIndirect4sourceUSDMap.containsKey(isIndirect4sourceUSDKey)) {
                            isIndirect4sourceUSD = isIndirect4sourceUSDMap.get(isIndirect4sourceUSDKey);

                        } else {
                            isIndirect4sourceUSD = BaseDataServiceHelper.getRateConversionConfig((long)6, groupAccCurrencyId, date);
                            isIndirect4sourceUSDMap.put(isIndirect4sourceUSDKey, isIndirect4sourceUSD);
                        }
                        convertMode4sourceUSD = "1";
                        if (isIndirect4sourceUSD) {
                            convertMode4sourceUSD = "2";
                        }
                        // 美元到成本币种
                        String exchangeRate4sourceUSDKey = (long)6 + "_" + groupAccCurrencyId + "_" + exratetable + "_" + sdf.format(date) + "_"
                            + isIndirect4sourceUSD;
                        if (exchangeRate4sourceUSDMap.containsKey(exchangeRate4sourceUSDKey)) {
                            exchangeRate4sourceUSD = exchangeRate4sourceUSDMap.get(exchangeRate4sourceUSDKey);
                        } else {
                            exchangeRate4sourceUSD =
                                BaseDataServiceHelper.getExchangeRateByQuoteType((long)6, groupAccCurrencyId, exratetable, date, isIndirect4sourceUSD);
                            exchangeRate4sourceUSDMap.put(exchangeRate4sourceUSDKey, exchangeRate4sourceUSD);
                        }

                        // A missing first-step rate logs the head and skips it before any head
                        // object is built, so its later rows find no head and add nothing.
                        if (exchangeRate4TargetUSD == null) {
                            // 本位币到美元取不到汇率，加日志
                            GroupAcctDataHelper.checkExchangeRate4TargetUSD(collector, errIds, row, errorhead, billLocalCurrencyId, currencyName,
                                getResultRowMeta(), rowMeta);
                            continue;
                        }
                        // The same applies when the second-step rate is missing.
                        if (exchangeRate4sourceUSD == null) {
                            // 美元到成本帐簿币种取不到汇率，加日志
                            GroupAcctDataHelper.checkExchangeRate4sourceUSD(collector, errIds, row, errorhead, billLocalCurrencyId, currencyName,
                                getResultRowMeta(), rowMeta);
                            continue;
                        }
                    }
                }

                // Copies every head field that exists on the target entity, except voucher fields
                // and the split, invoice-verify and write-off end period fields.
                DynamicObject newDyc = new DynamicObject(entityType);
                for (String key : headKeys) {
                    if (VOUCHER_FIELD_LIST.contains(key) || "issplit".equals(key) || "issubbillinvoiceverify".equals(key)
                        || "writeoffendperiod".equals(key)) {
                        continue;
                    }
                    newDyc.set(key, row.get(key));
                }
                // The copy is re-homed under the group account: cost account, calculation
                // organization and local currency are replaced by the account's own values.
                newDyc.set("costaccount", groupAcctId);
                newDyc.set("calorg", calOrgId);
                newDyc.set("localcurrency", groupAccCurrencyId);
                // 按单据日期重新设置期间
                Date bookdate = row.getDate("bookdate");
                Long period = currentPeriod;
                // Only a book date strictly after groupEnddate triggers the lookup; a date equal
                // to it keeps currentPeriod.
                if (bookdate != null && groupEnddate != null && bookdate.compareTo(groupEnddate) > 0) {
                    Long currentPeriodtemp = bookDatePeriodMap.get(bookdate);
                    // If no period is found for the date, currentPeriod stays and nothing is
                    // cached, so the same date is looked up again for the next head.
                    if (currentPeriodtemp == null) {
                        DynamicObject periodDy = PeriodHelper.getPeriodByDate(bookdate, groupAcctId);
                        if (periodDy != null) {
                            period = periodDy.getLong("id");
                            bookDatePeriodMap.put(bookdate, period);
                        }
                    } else {
                        period = currentPeriodtemp;
                    }
                }
                newDyc.set("period", period);
                newDyc.set("dischargetype", dischargetype);
                // New records start with write-off status B.
                newDyc.set("writeoffstatus", "B");
                headDyMap.put(headId, newDyc);
            }
            // Null when the head's first row failed a rate check; such a head then gets no entries
            // or sub-entries.
            DynamicObject newDyc = headDyMap.get(headId);
            // 记录分录
            Long calentryid = row.getLong("calentryid");

            if (newDyc != null) {
                // Several rows of one entry (one per cost element) share this key, so the entry is
                // built only from the first of them.
                String headEntryKey = headId + "_" + calentryid;
                // 是否已将分录存入表头
                if (hasExHeadEntryStr.add(headEntryKey)) {
                    DynamicObjectCollection entryDycs = newDyc.getDynamicObjectCollection("entry");
                    DynamicObject newEntryDyc = entryDycs.addNew();
                    for (String key : entryKeys) {
                        // 序号
                        newEntryDyc.set("seq", row.getInteger("seq"));
                        // 不复制isallocate、分摊金额，标准成本时不复制是否重工
                        if ("isallocate".equals(key) || "totalsharefee".equals(key)
                            || (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) && "isrework".equals(key))) {
                            continue;
                        }
                        BigDecimal cost = BigDecimal.ZERO;
                        BigDecimal unitCost = BigDecimal.ZERO;
                        // If the account type is neither weighted average nor standard cost, no
                        // branch matches and the new entry receives only seq.
                        if (AccountTypeEnum.ADD_AVERAGE.getValue().equals(accounttype)) {
                            // 加权平均
                            // 按成本要素出入库
                            if (calbycostelement) {
                                if (COST_FIELD_LIST.contains(key)) {
                                    if ("standardcost".equals(key)) {
                                        newEntryDyc.set(key, BigDecimal.ZERO);
                                    } else {
                                        cost = GroupAcctDataHelper.getCalCost(row, isSameLocalCurrency, exchangeRate, convertMode,
                                            convertMode4TargetUSD, convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision,
                                            key);
                                        newEntryDyc.set(key, cost);
                                    }
                                } else if (UNIT_COST_FIELD_LIST.contains(key)) {
                                    if ("unitstandardcost".equals(key)) {
                                        newEntryDyc.set(key, BigDecimal.ZERO);
                                    } else {
                                        // e.g. unitprocesscost becomes processcost, whose
                                        // converted total getCalUnitCost turns back into a unit
                                        // cost.
                                        String newKey = key.replace("unit", "");
                                        unitCost = GroupAcctDataHelper.getCalUnitCost(size, row, isSameLocalCurrency, exchangeRate, convertMode,
                                            convertMode4TargetUSD, convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision,
                                            newKey);
                                        newEntryDyc.set(key, unitCost);
                                    }
                                } else {
                                    newEntryDyc.set(key, row.get(key));
                                }
                            } else {
                                // 计算材料，并将标准成本和单位标准成本置为0
                                if ("materialcost".equals(key) || "actualcost".equals(key)) {
                                    cost = GroupAcctDataHelper.getCalCost(row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD,
                                        convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, "actualcost");
                                    newEntryDyc.set(key, cost);
                                } else if ("unitmaterialcost".equals(key) || "unitactualcost".equals(key)) {
                                    unitCost = GroupAcctDataHelper.getCalUnitCost(size, row, isSameLocalCurrency, exchangeRate, convertMode,
                                        convertMode4TargetUSD, convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision,
                                        "actualcost");
                                    newEntryDyc.set(key, unitCost);
                                } else if (UNSTAND_ZERO_FIELD_LIST.contains(key)) {
                                    newEntryDyc.set(key, BigDecimal.ZERO);
                                } else {
                                    newEntryDyc.set(key, row.get(key));
                                }
                            }
                        } else if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
                            // 标准成本
                            // 按成本要素计算标准成本
                            if (calbycostelement) {
                                // 取值与汇率计算都拆分
                                setCalByCostElementMatEntry(size, convertMode, convertMode4TargetUSD, convertMode4sourceUSD, exchangeRate4TargetUSD,
                                    exchangeRate4sourceUSD, exchangeRate, row, isSameLocalCurrency, newEntryDyc, key);
                            } else {
                                // Standard cost without cost elements: actual amounts come from
                                // actualcost and standard amounts from standardcost, while fee,
                                // process, manufacture and resource fields are zeroed.
                                String calbilltype = row.getString("calbilltype");
                                if ("materialcost".equals(key) || "actualcost".equals(key)) {
                                    // 实际成本取得值
                                    cost = GroupAcctDataHelper.getCalCost(row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD,
                                        convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, "actualcost");
                                    newEntryDyc.set(key, cost);
                                    // Outbound bills under standard cost keep no actual amounts
                                    // here; the value computed just above is overwritten with
                                    // zero.
                                    if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) && "OUT".equals(calbilltype)) {
                                        newEntryDyc.set(key, BigDecimal.ZERO);
                                    }
                                } else if ("standardcost".equals(key)) {
                                    // 标准成本取得值
                                    cost = GroupAcctDataHelper.getCalCost(row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD,
                                        convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, "standardcost");
                                    newEntryDyc.set(key, cost);
                                } else if ("unitstandardcost".equals(key)) {
                                    unitCost = GroupAcctDataHelper.getCalUnitCost(size, row, isSameLocalCurrency, exchangeRate, convertMode,
                                        convertMode4TargetUSD, convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision,
                                        "standardcost");
                                    newEntryDyc.set(key, unitCost);
                                } else if ("unitmaterialcost".equals(key) || "unitactualcost".equals(key)) {
                                    unitCost = GroupAcctDataHelper.getCalUnitCost(size, row, isSameLocalCurrency, exchangeRate, convertMode,
                                        convertMode4TargetUSD, convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision,
                                        "actualcost");
                                    newEntryDyc.set(key, unitCost);
                                    // Same zeroing for the unit actual and unit material cost of
                                    // outbound bills.
                                    if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) && "OUT".equals(calbilltype)) {
                                        newEntryDyc.set(key, BigDecimal.ZERO);
                                    }
                                } else if (STAND_ZERO_FIELD_LIST.contains(key)) {
                                    newEntryDyc.set(key, BigDecimal.ZERO);
                                } else {
                                    newEntryDyc.set(key, row.get(key));
                                }
                            }
                        }
                    }
                    // Keyed by calentryid alone; the rows of the same entry that follow find the
                    // entry here to attach their sub-entries.
                    entryIdDyMap.put(calentryid, newEntryDyc);
                }
            }
            // Null when the head was skipped; no sub-entry is then recorded for this row.
            DynamicObject entryDy = entryIdDyMap.get(calentryid);

            // 记录分录子分录行
            if (entryDy != null) {
                Long costelement = row.getLong("costelement");
                Long costsubelement = row.getLong("costsubelement");
                // One sub-entry per head, entry, element and sub-element combination; repeated
                // rows with the same combination are ignored.
                String headEntrySubelementKey = headId + "_" + calentryid + "_" + costelement + "_" + costsubelement;
                // 是否已将子分录存入分录
                if (hasExHeadEntrySubelementStr.add(headEntrySubelementKey)) {
                    // 存入分录
                    DynamicObjectCollection entryDetailDycs = entryDy.getDynamicObjectCollection("subentrycostelement");
                    // Weighted average by cost element: the sub-entry is filled from its row, then
                    // its standard amounts are zeroed like the entry's.
                    if (AccountTypeEnum.ADD_AVERAGE.getValue().equals(accounttype)) {
                        if (calbycostelement) {
                            DynamicObject entryDetailDy = entryDetailDycs.addNew();
                            setCalByCostElementDetailEntry(entryDetailKeys, size, convertMode, convertMode4TargetUSD, convertMode4sourceUSD,
                                exchangeRate4TargetUSD, exchangeRate4sourceUSD, exchangeRate, row, isSameLocalCurrency, entryDetailDy);
                            entryDetailDy.set("sub_standardcost", BigDecimal.ZERO);
                            entryDetailDy.set("sub_unitstandardcost", BigDecimal.ZERO);
                        } else {
                            // Without cost elements, only the single fixed material element pair
                            // produces a sub-entry; rows with other pairs add nothing.
                            setUnCalByCostElementDetailEntry(entryDetailKeys, size, convertMode, convertMode4TargetUSD, convertMode4sourceUSD,
                                exchangeRate4TargetUSD, exchangeRate4sourceUSD, exchangeRate, row, isSameLocalCurrency, costelement, costsubelement,
                                entryDetailDycs, accounttype);
                        }
                    } else if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
                        if (calbycostelement) {
                            DynamicObject entryDetailDy = entryDetailDycs.addNew();
                            setCalByCostElementDetailEntry(entryDetailKeys, size, convertMode, convertMode4TargetUSD, convertMode4sourceUSD,
                                exchangeRate4TargetUSD, exchangeRate4sourceUSD, exchangeRate, row, isSameLocalCurrency, entryDetailDy);
                        } else {
                            setUnCalByCostElementDetailEntry(entryDetailKeys, size, convertMode, convertMode4TargetUSD, convertMode4sourceUSD,
                                exchangeRate4TargetUSD, exchangeRate4sourceUSD, exchangeRate, row, isSameLocalCurrency, costelement, costsubelement,
                                entryDetailDycs, accounttype);
                        }
                    }
                }
            }
            // Even rows that added nothing new re-add their head, keeping the pending Set up to
            // date for the size check.
            dbResults.add(newDyc);
        }
        // Writes whatever is left after the last head boundary.
        if (dbResults.size() > 0) {
            writeCostRecordsDb(dbResults, collector, errIds, bizIdLeaIdMap);
        }
    }

    /**
     * Saves one batch of heads and completes them within one new transaction. Standard pricing
     * runs first because it decides which records are deleted and fills the entry maps that the
     * actual cost pass reads. Any exception marks the transaction for rollback and is rethrown, so
     * a batch is committed entirely or not at all.
     */
    private void writeCostRecordsDb(Set<DynamicObject> dbResults, Collector collector, Set<Long> errIds, Map<Long, Long> bizIdLeaIdMap) {
        // requiresNew gives the batch its own transaction, separate from any transaction of the
        // caller.
        try (TXHandle tx = TX.requiresNew();
                TraceSpan span = Tracer.create("DealActAndStdCostFunction-writeCostRecordsDb", "DealActAndStdCostFunction-writeCostRecordsDb")) {
            try {
                // The returned objects carry the generated entry and sub-entry ids that later
                // steps use as keys.
                DynamicObject[] infos = (DynamicObject[])SaveServiceHelper.save(dbResults.toArray(new DynamicObject[dbResults.size()]));
                // 按核算组织获取成本类型，用于取标准成本
                Set<Long> calStorageOrgSet = new HashSet<>(16);
                // Stamped as the audit date on saved heads that have none, before the standard
                // cost date is derived.
                Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());
                Map<Long, List<DynamicObject>> detailMap = new HashMap<>(16);
                DynamicObjectCollection detailColl = new DynamicObjectCollection();
                Map<Long, DynamicObject> entryMap = new HashMap<>(16);
                Map<String, DynamicObject> entryDetailMap = new HashMap<>(16);
                // Builds the entry and sub-entry lookups from the saved objects and collects the
                // storage and calculation organizations used to find cost types.
                setDetailEntryMap(infos, calStorageOrgSet, now, detailMap, detailColl, entryMap, entryDetailMap);

                Set<Long> deleteStandIdSet = new HashSet<>(16);
                // Fills deleteStandIdSet with saved records that have no cost type or only zero
                // standard costs.
                handleStandardCost(infos, calStorageOrgSet, detailMap, entryMap, entryDetailMap, collector, errIds, deleteStandIdSet, bizIdLeaIdMap);
                // Records found without standard cost are unwound: their balance effect is
                // reversed, linked adjustment bills are removed, and the records themselves are
                // deleted.
                if (!deleteStandIdSet.isEmpty()) {
                    // 反向更新余额表
                    new BalanceOpInvoker().invokeCostRecordUpdateBalReverseOp(deleteStandIdSet, BalanceSourceEnum.COSTRECORD_DELETE);
                    // 因标准成本取不到数据删除成本记录时需同步删除调整单
                    QFilter adjustFilter = new QFilter("entryentity.invbillid", "in", deleteStandIdSet);
                    // Only adjustment bills dated from starDate onward are removed.
                    adjustFilter.and("bookdate", ">=", this.starDate);
                    // Adjustment bills created by difference sharing are excluded from the
                    // deletion.
                    QFilter typeFilter = new QFilter("createtype", "<>", CostAdjustBilCreateTypeEnum.DIFF_SHARE.getValue());
                    adjustFilter.and(typeFilter);
                    new AdjBillDeleteHelper().delete(adjustFilter);
                    // 删除关联的成本记录
                    this.deleteErrorBillByIds("cal_costrecord", deleteStandIdSet);
                }

                // 剔除成本记录表排错后产生的成本记录的id
                Set<DynamicObject> resultInfos = new HashSet<>(16);
                // The records that remain are the ones completed and posted below.
                for (DynamicObject info : infos) {
                    Long id = info.getLong("id");
                    if (!deleteStandIdSet.contains(id)) {
                        resultInfos.add(info);
                    }
                }

                if (!resultInfos.isEmpty()) {
                    // The order matters: standard amounts are copied into actual amounts first,
                    // zero-cost schemes then clear them, and the total is recalculated from the
                    // final sub-entry values.
                    handleActualCost(resultInfos.toArray(new DynamicObject[0]), entryDetailMap, entryMap);
                    handleActualCostZero(resultInfos.toArray(new DynamicObject[0]));
                    Map<Long, Boolean> calByCostElementMap = new HashMap<>(16);
                    calByCostElementMap.put(groupAcctId, calbycostelement);
                    CostElementHelper.calCostRecordAllCost(resultInfos.toArray(new DynamicObject[0]), calByCostElementMap, subElesTypeMap);
                    // Persists the amounts changed in memory after the initial save.
                    SaveServiceHelper.update(resultInfos.toArray(new DynamicObject[0]));
                    // 更新余额
                    GroupAcctDataHelper.updatebal(resultInfos.toArray(new DynamicObject[0]), "cal_costrecord_subentity");
                    // 清除上一次日志
                    new GroupAcctErrorLogHelper().deleteLog(dbResults);
                }
            } catch (Exception e) {
                // Rolls back the save together with all deletions and updates of the batch, and
                // lets the caller see the failure.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Copies standard amounts into the actual amounts of selected sub-entries for standard-cost
     * entries whose business type updates the balance. Inbound bills other than assembly and
     * disassembly go through matZeroStd2Act. Other bills copy all of their sub-elements, but only
     * when no material sub-entry anywhere in the batch has a non-zero unit actual cost. Pairs are
     * collected first and applied at the end.
     */
    private void handleActualCost(DynamicObject[] infos, Map<String, DynamicObject> entryDetailMap, Map<Long, DynamicObject> entryMap) {
        List<Object[]> matStd2ActParamList = new ArrayList<>(1024);
        // Set across the whole batch, not per entry: a single non-zero material unit actual cost
        // in any entry blocks the copy for every outbound and assembly or disassembly entry.
        boolean allSubActualZero = true;
        for (DynamicObject info : infos) {
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                long entryId = entry.getLong("id");
                Set<Long> matSubEles = entryMatSubElesMap.get(entryId);
                if (matSubEles != null) {
                    for (Long matSubEle : matSubEles) {
                        DynamicObject detailDyc = entryDetailMap.get(entryId + "," + matSubEle);
                        if (detailDyc != null) {
                            BigDecimal sub_unitactualcost = detailDyc.getBigDecimal("sub_unitactualcost");
                            if (sub_unitactualcost != null && BigDecimal.ZERO.compareTo(sub_unitactualcost) != 0) {
                                allSubActualZero = false;
                            }
                        }
                    }
                }
            }
        }
        for (DynamicObject info : infos) {
            // Entries of heads whose business type does not update the balance are not touched
            // here.
            boolean notUpdBal = notUpdBalBizTypeIdSet.contains(info.getLong("biztype"));
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                BigDecimal actualCost = entry.getBigDecimal("materialcost");
                long entryId = entry.getLong("id");
                String accountType = entry.getString("accounttype");
                boolean stdAcct = AccountTypeEnum.STANDARDCOST.getValue().equals(accountType);
                // The account type is read from the entry; weighted-average entries are left
                // unchanged.
                if (!stdAcct || notUpdBal) {
                    continue;
                }
                String calBillType = info.getString("calbilltype");
                boolean inCalBill = calBillType.equals("IN");
                String entityNum = info.getString("bizentityobject.number");
                boolean isAssInBill = "im_assembbill".equals(entityNum) && inCalBill;
                boolean isDisAssInBill = "im_disassemblebill".equals(entityNum) && inCalBill;
                // 入库单 除了组装单入库、拆卸单入库
                if (inCalBill && !(isAssInBill || isDisAssInBill)) {
                    matZeroStd2Act(matStd2ActParamList, entityNum, actualCost, entryId);
                } else {
                    // Outbound and assembly or disassembly entries copy only when the batch-wide
                    // check found no non-zero material unit actual cost.
                    if (!allSubActualZero) {
                        continue;
                    }
                    Set<Long> notMatSubEles = entryNotMatSubElesMap.get(entryId);
                    // For inbound assembly or disassembly entries with a non-zero fee,
                    // sub-elements of type 002 keep their actual amounts.
                    boolean feeNotZero = !(entry.getBigDecimal("fee").compareTo(BigDecimal.ZERO) == 0);
                    if (notMatSubEles != null) {
                        for (Long notMatSubEle : notMatSubEles) {
                            String subEleType = subElesTypeMap.get(notMatSubEle);
                            if ("002".equals(subEleType) && feeNotZero && inCalBill) {
                                continue;
                            }
                            matStd2ActParamList.add(new Object[] {entryId, notMatSubEle});
                        }
                    }

                    Set<Long> matSubEles = entryMatSubElesMap.get(entryId);
                    if (matSubEles != null) {
                        for (Long matSubEle : matSubEles) {
                            matStd2ActParamList.add(new Object[] {entryId, matSubEle});
                        }
                    }
                }
            }
        }
        // Each pair selects its sub-entry by "entryId,subElementId", the key format of
        // entryDetailMap; unit and total standard values replace the actual ones.
        for (Object[] param : matStd2ActParamList) {
            Object entryId = param[0];
            Object subEle = param[1];
            DynamicObject detailDyc = entryDetailMap.get(entryId + "," + subEle);
            detailDyc.set("sub_unitactualcost", detailDyc.get("sub_unitstandardcost"));
            detailDyc.set("sub_actualcost", detailDyc.get("sub_standardcost"));
        }
    }

    /**
     * Prices the sub-entries of saved records whose business type skips the balance or whose
     * scheme is flagged isforwardamount. It resolves a cost type per head, queries the material
     * cost information for matching entries, and writes unit and total standard costs. Heads whose
     * entries all price at zero are logged and added to deleteStandIdSet. It also fills the shared
     * entry maps and writes back the matched cost information id.
     */
    private void handleStandardCost(DynamicObject[] infos, Set<Long> calStorageOrgSet, Map<Long, List<DynamicObject>> detailMap,
        Map<Long, DynamicObject> entryMap, Map<String, DynamicObject> entryDetailMap, Collector collector, Set<Long> errIds,
        Set<Long> deleteStandIdSet, Map<Long, Long> bizIdLeaIdMap) {
        // Keys of the result are "costAccountId@orgId", which is how storage and calculation
        // organizations are looked up below.
        Map<String, Set<DynamicObject>> calStorageOrgCostTypeMap = ParamsHelper.getCostTypeByOrg(calStorageOrgSet);

        Map<String, Object[]> entryStandardCostMap = new HashMap<>(1024);
        // 存放分录Id和物料成本信息id，为同步行记录赋值
        Map<Long, Long> entryMatCostIdMap = new HashMap<>(1024);

        // 校验成本类型
        String errorMsg =
            String.format(
                ResManager
                    .loadKDString("成本账簿“%1$s（%2$s）”未找到匹配的成本类型。请到“财务云>存货核算>基础配置>核算配置>成本类型与组织对应表”菜单下维护相应的成本类型数据。",
                        "CostTypeHelper_1", "fi-cal-common", new Object[0]),
                costAccountNum, costAccountName);
        // Logs and marks for deletion the heads without a usable cost type, and returns the cost
        // types that were found.
        Set<Long> costTypeSet =
            GroupAcctDataHelper.checkCostTypeByOrgAndBookDate(infos, collector, errIds, getResultRowMeta(), errorMsg, deleteStandIdSet, bizIdLeaIdMap);
        // 全是错误单据，后续处理单据为空，跳过
        if (costTypeSet.isEmpty()) {
            return;
        }
        // Cost type per head id, used later for the precision, the totals and the zero-cost
        // messages.
        Map<Long, Long> billCostTypeMap = GroupAcctDataHelper.getCostTypeByBillAndBookDate(infos);

        // Columns of the entry rows that are joined with the standard prices on entryid.
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("entryid", DateType.LongType), new Field("costtype", DateType.LongType),
            new Field("material", DateType.LongType), new Field("auditdate", DateType.TimestampType), new Field("bookdate", DateType.TimestampType)});
        DataSetBuilder billMatCostDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        Map<Long, DynamicObject> costTypeAccountMap = new HashMap<>(16);

        Map<String, List<Map<String, Object>>> paramsMap = new HashMap<>(16);
        Map<Long, String> entryIdCalbilltypeMap = new HashMap<>(16);

        // First pass: decides which entries need a standard price and builds one query parameter
        // and one join row for each of them.
        for (DynamicObject info : infos) {
            Long invscheme = this.getBaseId(info, "invscheme");
            Long bizType = this.getBaseId(info, "biztype");
            String calbilltype = info.getString("calbilltype");
            // 只处理不更新余额的业务类型或 isforwardamount 核算方案的单据
            if (!(notUpdBalBizTypeIdSet.contains(bizType) || isCalInvSchemeIds.contains(invscheme))) {
                continue;
            }
            DynamicObject costTypeInfo = null;
            Date auditdate = info.getDate("auditdate");
            Date bookdate = info.getDate("bookdate");
            // The standard cost date is derived from the audit date and the book date, and is used
            // both to choose the cost type and to match prices.
            bookdate = GroupAcctDataHelper.getStandardCostDate(auditdate, bookdate);
            Long calOrgId = info.getLong("calorg");
            // 成本核算组织进行是否取标准成本的参数获取
            Boolean isGetStdCost = this.getSysParamsIsGetStdCost(calOrgId);
            Long costAccountId = info.getLong("costaccount");
            Long storageorgunitId = info.getLong("storageorgunit");
            // Parameters are grouped by calculation organization and cost account, the shape that
            // StandardCostHelper.getStandardCost takes.
            String paramKey = calOrgId + "_" + costAccountId;

            // 按成本账簿和核算组织确定成本类型，用于取标准成本
            String storageOrgKey = info.getString("costaccount") + "@" + info.getLong("storageorgunit");
            String calOrgKey = info.getString("costaccount") + "@" + info.getLong("calorg");
            Set<DynamicObject> storageOrgCostTypeSet = calStorageOrgCostTypeMap.get(storageOrgKey);
            if (storageOrgCostTypeSet != null && !storageOrgCostTypeSet.isEmpty()) {
                for (DynamicObject storageOrgCostType : storageOrgCostTypeSet) {
                    // Both bounds are exclusive: a cost type whose effect date equals the standard
                    // cost date is not chosen.
                    if (storageOrgCostType.getDate("effectdate").before(bookdate)
                        && storageOrgCostType.getDate("invaliddate").after(bookdate)) {
                        costTypeInfo = storageOrgCostType;
                        break;
                    }
                }
            }
            if (costTypeInfo == null) {
                // 存货核算组织取不到成本类型，按核算组织取
                Set<DynamicObject> calOrgCostTypeSet = calStorageOrgCostTypeMap.get(calOrgKey);
                if (calOrgCostTypeSet != null && !calOrgCostTypeSet.isEmpty()) {
                    for (DynamicObject calOrgCostType : calOrgCostTypeSet) {
                        if (calOrgCostType.getDate("effectdate").before(bookdate) && calOrgCostType.getDate("invaliddate").after(bookdate)) {
                            costTypeInfo = calOrgCostType;
                            break;
                        }
                    }
                }
            }
            if (costTypeInfo != null) {
                // The last cost type found for a cost account wins; it later supplies the amount
                // precision for every head of that account.
                costTypeAccountMap.put(info.getLong("costaccount"), costTypeInfo);
                Long costTypeId = costTypeInfo.getLong("costtype.id");
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    Long entryId = entry.getLong("id");
                    entryIdCalbilltypeMap.put(entryId, calbilltype);
                    String accountType = entry.getString("accounttype");
                    // 标准成本、实际成本且核算方案不取标准成本的取数据
                    if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accountType) && !isGetStdCost) {
                        continue;
                    }
                    Map<String, Object> param = new HashMap<>(16);
                    Long materialId = entry.getLong("material");
                    // 对于物料范围存在不允许更新的，这里引入一下
                    String noupdatecalfields = entry.getString("noupdatecalfields");
                    param.put("uniqueID", entryId);
                    param.put("invorg", storageorgunitId);
                    param.put("date", bookdate);
                    param.put("material", materialId);
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cal_costrecord");
                    // Dimensions that the cost record entity does not define are skipped; basedata
                    // values are reduced to their id, and an empty value becomes 0L.
                    if (calDimensionSet != null && calDimensionSet.size() > 0) {
                        for (String calDimension : calDimensionSet) {
                            if (StringUtils.isNotEmpty(noupdatecalfields) && noupdatecalfields.contains(calDimension)) {
                                continue;
                            }
                            Object value = entry.get(calDimension);
                            IDataEntityProperty property = dataEntityType.findProperty(calDimension);
                            if (null == property) {
                                continue;
                            }
                            if (property instanceof BasedataProp) {
                                value = this.getBaseId(entry, calDimension);
                            }
                            if (value != null) {
                                if (value instanceof DynamicObject) {
                                    param.put(calDimension, ((DynamicObject)value).getPkValue());
                                } else {
                                    param.put(calDimension, value);
                                }
                            } else {
                                param.put(calDimension, 0L);
                            }
                        }
                    }
                    List<Map<String, Object>> params = paramsMap.get(paramKey);
                    if (null == params || params.size() == 0) {
                        params = new ArrayList<>(16);
                        params.add(param);
                        paramsMap.put(paramKey, params);
                    } else {
                        params.add(param);
                    }
                    // One join row per priced entry; uniqueID in the parameter carries the same
                    // entry id, so the join can bring the two together.
                    billMatCostDataSetBuilder.append(new Object[] {entryId, costTypeId, materialId, auditdate, bookdate});
                }
            }
        }
        // 根据标准成本与物料关系更新行记录单位成本,原材料子要素不能为空
        if (calbycostelement) {
            // Per cost element: each matched price row becomes one entry, element and sub-element
            // price.
            try (DataSet dataSet = new StandardCostHelper().getStandardCost(paramsMap, false)) {
                try (DataSet billDs = billMatCostDataSetBuilder.build()) {
                    // Inner join, so entries without a returned price produce no row; prices must
                    // satisfy effectdate <= date < expdate.
                    DataSet matCostDs =
                        billDs.join(dataSet, JoinType.INNER).on("entryid", "entryid")
                            .select(new String[] {"entryid", "material", "auditdate", "bookdate"},
                                new String[] {"effectdate", "expdate", "element", "subelement", "standardprice", "id"})
                            .finish().where("effectdate <= bookdate and expdate > bookdate");
                    for (Row row : matCostDs) {
                        // 获取物料+成本按要素直接取标准成本
                        long costElementId = row.getLong("element");
                        long costSubElementId = row.getLong("subelement");
                        BigDecimal unitStandardcost = row.getBigDecimal("standardprice");
                        Long entryId = row.getLong("entryid");
                        // The key is "entryId|elementId|subElementId", which getStdCost rebuilds
                        // from the sub-entry.
                        String entryMatSubKey = entryId + "|" + costElementId + "|" + costSubElementId;
                        entryStandardCostMap.put(entryMatSubKey, new Object[] {unitStandardcost});
                        // 存放到同步行记录取
                        Long matCostId = row.getLong("id");
                        // With several price rows per entry, the cost information id of the last
                        // row read is kept.
                        entryMatCostIdMap.put(entryId, matCostId);
                    }
                }
            }
        } else {
            // 根据标准成本与物料关系新增更新行记录单位成本
            try (DataSet dataSet = new StandardCostHelper().getStandardCost(paramsMap, false)) {
                try (DataSet billDs = billMatCostDataSetBuilder.build()) {
                    // Without cost elements, prices are summed per entry, cost type, material and
                    // cost information id, and the sum is booked against the default material
                    // element.
                    DataSet matCostDs =
                        billDs.join(dataSet, JoinType.INNER).on("entryid", "entryid")
                            .select(new String[] {"entryid", "costtype", "material", "auditdate", "bookdate"},
                                new String[] {"effectdate", "expdate", "standardprice", "id"})
                            .finish().where("effectdate <= bookdate and expdate > bookdate");
                    // 标准成本按材料成本分录保存
                    matCostDs = matCostDs.groupBy(new String[] {"entryid", "costtype", "material", "id"}).sum("standardprice").finish();
                    for (Row row : matCostDs) {
                        // e.g. an entry whose price rows sum to 12.5 stores 12.5 under its id with
                        // the default element and sub-element; a null sum is stored as zero.
                        long costSubElementId = materialDefualtElements[0];
                        long costElementId = materialDefualtElements[1];
                        BigDecimal unitStandardcost = row.getBigDecimal("standardprice");
                        if (unitStandardcost == null) {
                            unitStandardcost = BigDecimal.ZERO;
                        }
                        Long entryId = row.getLong("entryid");
                        String entryMatSubKey = entryId + "|" + costElementId + "|" + costSubElementId;
                        entryStandardCostMap.put(entryMatSubKey, new Object[] {unitStandardcost});
                        // 存放到同步行记录
                        Long matCostId = row.getLong("id");
                        entryMatCostIdMap.put(entryId, matCostId);
                    }
                }
            }
        }
        // 标准成本=单位标准成本*基本单位数量
        List<Object[]> paramList = new ArrayList<>(1024);
        // 标准成本全为0的物料
        Set<Long> allStdCostZeroMatIds = new HashSet<>(16);
        // Second pass over the same heads: computes each sub-entry's standard cost, feeds the
        // shared entry maps and finds entries whose every sub-element priced at zero.
        for (DynamicObject info : infos) {
            Long invscheme = this.getBaseId(info, "invscheme");
            Long bizType = this.getBaseId(info, "biztype");
            if (!(notUpdBalBizTypeIdSet.contains(bizType) || isCalInvSchemeIds.contains(invscheme))) {
                continue;
            }
            Long calOrgId = info.getLong("calorg");
            Boolean isGetStdCost = this.getSysParamsIsGetStdCost(calOrgId);
            Long costAccountId = info.getLong("costaccount");
            Date auditdate = info.getDate("auditdate");
            Date bookdate = info.getDate("bookdate");
            bookdate = GroupAcctDataHelper.getStandardCostDate(auditdate, bookdate);

            // Entries of heads that skip the balance only price their sub-elements typed 005 and
            // are never reported as zero-cost.
            boolean notUpdBalance = notUpdBalBizTypeIdSet.contains(info.getLong("biztype"));
            // 按业务单据、成本类型收集标准成本全为0的物料
            Map<Long, Map<Long, Set<Long>>> bizBillIdCostTypeMatIdsMap = new HashMap<>(16);
            // These maps are created per head, so the zero-cost check below reports one head at a
            // time.
            Map<Long, Long> entryIdMatIdMap = new HashMap<>(16);
            Set<Long> costTypeIds = new HashSet<>(16);
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                String accountType = entry.getString("accounttype");
                // 标准成本、实际成本且核算方案不取标准成本的取数据
                if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accountType) && !isGetStdCost) {
                    continue;
                }
                // Precision of the cost type's currency for this account, or 6 when no cost type
                // was recorded for it.
                int amtPrecision = (costTypeAccountMap.get(costAccountId) == null) ? 6
                    : costTypeAccountMap.get(costAccountId).getInt("costtype.currency.amtprecision");
                // 为标准成本明细更新标准成本、单位标准成本
                long costTypeId = billCostTypeMap.get(info.getLong("id"));
                // The head's cost type from billCostTypeMap, unboxed into a primitive long.
                costTypeIds.add(costTypeId);
                long entryId = entry.getLong("id");
                // An entry without sub-entries gets no price and is not reported as zero-cost.
                List<DynamicObject> detailList = detailMap.get(entryId);
                if (detailList == null) {
                    continue;
                }
                // 子要素是否有不为0的单位标准成本
                boolean matSubCostHasNotZero = false;
                // Every processed sub-entry gets a paramList row, and an unmatched one is written
                // back as zero.
                for (DynamicObject detail : detailList) {
                    long costElementId = detail.getLong("costelement_id");
                    long costSubElementId = detail.getLong("costsubelement_id");
                    String subEleType = subElesTypeMap.get(costSubElementId);
                    BigDecimal unitStandardcost = BigDecimal.ZERO;
                    BigDecimal standardcost = BigDecimal.ZERO;
                    // 当前子要素的单位标准成本
                    BigDecimal[] unitStdCost = new BigDecimal[1];
                    // Single-element array so that getStdCost can return the unit price alongside
                    // the total.
                    unitStdCost[0] = unitStandardcost;

                    // Both branches price the sub-entry the same way; they differ in which
                    // sub-elements are taken and in how handleEntryStd files them.
                    if (notUpdBalance) {
                        // 不更新余额分录只处理005类型的子要素
                        if (!"005".equals(subEleType)) {
                            continue;
                        }
                        standardcost = getStdCost(entryStandardCostMap, paramList, amtPrecision, costTypeId, bookdate, entry, costElementId,
                            costSubElementId, unitStdCost);
                        handleEntryStd(entryId, detail, costSubElementId, subEleType, standardcost, true);
                    } else {
                        standardcost = getStdCost(entryStandardCostMap, paramList, amtPrecision, costTypeId, bookdate, entry, costElementId,
                            costSubElementId, unitStdCost);
                        handleEntryStd(entryId, detail, costSubElementId, subEleType, standardcost, false);
                    }
                    // A single non-zero unit price among an entry's sub-elements is enough to keep
                    // the entry out of the zero-cost report.
                    if (unitStdCost[0].compareTo(BigDecimal.ZERO) != 0) {
                        matSubCostHasNotZero = true;
                    }
                }
                // 所有子要素的单位标准成本都为0的物料
                if (!matSubCostHasNotZero && !notUpdBalance) {
                    // The material joins the batch-wide zero set, the head's bill, cost type and
                    // material grouping, and the entry-to-material map, after which
                    // checkGroupAllStdCostZero is called for each head.
                    long matId = entry.getLong("material_id");
                    allStdCostZeroMatIds.add(matId);
                    // 按业务单据分组
                    Long bizBillId = info.getLong("bizbillid");
                    bizBillIdCostTypeMatIdsMap.putIfAbsent(bizBillId, new HashMap<>(16));
                    Map<Long, Set<Long>> costTypeMatIdsMap = bizBillIdCostTypeMatIdsMap.get(bizBillId);
                    costTypeMatIdsMap.putIfAbsent(costTypeId, new HashSet<>(16));
                    costTypeMatIdsMap.get(costTypeId).add(matId);
                    // 存储分录id对应的物料id
                    entryIdMatIdMap.put(entryId, matId);
                }
            }
            // 将物料单位标准成本都为0的单据拼成日志，并记录需删除的单据
            this.checkGroupAllStdCostZero(allStdCostZeroMatIds, bizBillIdCostTypeMatIdsMap, costTypeIds, info, collector, errIds, deleteStandIdSet,
                bizIdLeaIdMap, entryIdMatIdMap);
        }

        // 更新明细
        for (Object[] param : paramList) {
            // Each param is {unitStandardCost, standardCost, entryId, elementId, subElementId};
            // the sub-entry is looked up by entry and sub-element only.
            Object unitStdCost = param[0];
            Object stdCost = param[1];
            Object entryId = param[2];
            Object subEle = param[4];
            // Keyed like entryDetailMap, "entryId,subElementId".
            DynamicObject detailDyc = entryDetailMap.get(entryId + "," + subEle);
            detailDyc.set("sub_unitstandardcost", unitStdCost);
            detailDyc.set("sub_standardcost", stdCost);
        }
        // 回写物料成本信息id，出库单指定成本来源为标准成本
        if (!entryMatCostIdMap.isEmpty()) {
            // Stores the matched cost information id on the saved entry, so the entry is linked to
            // the price that was used.
            for (Map.Entry<Long, Long> entry : entryMatCostIdMap.entrySet()) {
                Long entryid = entry.getKey();
                Long matCostId = entry.getValue();
                DynamicObject entryDy = entryMap.get(entryid);
                if (entryDy != null) {
                    entryDy.set("matcostid", matCostId);
                    String calbilltype = entryIdCalbilltypeMap.get(entryid);
                    // Outbound entries are also marked as taking their cost price from the
                    // standard cost specification.
                    if ("OUT".equals(calbilltype)) {
                        entryDy.set("costpricesource", CostPriceSourceTypeEnum
                            .getCostPriceSourceValue(CostPriceSourceTypeEnum.STAND_COST_SPECIFICATION.getValue()));
                        entryDy.set("designatedcost", CostPriceSourceTypeEnum.STAND_COST_SPECIFICATION.getDesignated());
                    }
                }
            }
        }
    }

    /**
     * Layout of the error log rows emitted to the collector, taken from GroupAcctErrorLogHelper.
     */
    public RowMeta getResultRowMeta() {
        RowMeta rowMeta = new GroupAcctErrorLogHelper().getErrRowMeta();
        return rowMeta;
    }

    /**
     * Sets one entry field of a standard-cost account per cost element: total fields are converted
     * from their own column, unit fields from the matching total, and the rest is copied. For
     * outbound bills, every cost and unit cost field except the standard ones is then zeroed. This
     * happens on each call, so a field written by a later key is zeroed again, and the entry ends
     * with zero actual amounts whatever the order of the keys.
     */
    private void setCalByCostElementMatEntry(int size, String convertMode, String convertMode4TargetUSD, String convertMode4sourceUSD,
        BigDecimal exchangeRate4TargetUSD, BigDecimal exchangeRate4sourceUSD, BigDecimal exchangeRate, Row row, boolean isSameLocalCurrency,
        DynamicObject newEntryDyc, String key) {
        BigDecimal cost = BigDecimal.ZERO;
        BigDecimal unitCost = BigDecimal.ZERO;
        if (COST_FIELD_LIST.contains(key)) {
            cost = GroupAcctDataHelper.getCalCost(row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD, convertMode4sourceUSD,
                exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, key);
            newEntryDyc.set(key, cost);
        } else if (UNIT_COST_FIELD_LIST.contains(key)) {
            // e.g. unitresource becomes resource, the total that getCalUnitCost works from.
            String newKey = key.replace("unit", "");
            unitCost = GroupAcctDataHelper.getCalUnitCost(size, row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD,
                convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, newKey);
            newEntryDyc.set(key, unitCost);
        } else {
            newEntryDyc.set(key, row.get(key));
        }

        String calbilltype = row.getString("calbilltype");
        String accounttype = row.getString("accounttype");
        // Outbound standard-cost entries take their actual amounts from elsewhere, so every field
        // here except the two standard ones is reset to zero.
        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) && "OUT".equals(calbilltype)) {
            // 标准成本出单是按实际成本更新的，直接去掉默认为0
            for (String fieldKey : COST_FIELD_LIST) {
                if ("standardcost".equals(fieldKey)) {
                    continue;
                }
                newEntryDyc.set(fieldKey, BigDecimal.ZERO);
            }
            for (String fieldKey : UNIT_COST_FIELD_LIST) {
                if ("unitstandardcost".equals(fieldKey)) {
                    continue;
                }
                newEntryDyc.set(fieldKey, BigDecimal.ZERO);
            }
        }
    }

    /**
     * Fills the one sub-entry kept when cost elements are not tracked, and only for the fixed
     * element pair in matSubelementKey. Total and unit fields convert the standardcost or
     * actualcost columns. Weighted-average accounts get zero standard amounts, and outbound
     * standard-cost bills get zero actual amounts. Other element pairs add no sub-entry.
     */
    private void setUnCalByCostElementDetailEntry(Set<String> entryDetailKeys, int size, String convertMode, String convertMode4TargetUSD,
        String convertMode4sourceUSD, BigDecimal exchangeRate4TargetUSD, BigDecimal exchangeRate4sourceUSD, BigDecimal exchangeRate, Row row,
        boolean isSameLocalCurrency, Long costelement, Long costsubelement, DynamicObjectCollection entryDetailDycs, String accounttype) {
        String hasMatSubelementKey = costelement + "_" + costsubelement;
        // 只有存货子要素原材料才保存列表
        String matSubelementKey = "773126985240072192_773175233367685120";
        // The key has the form "elementId_subElementId" and must match the fixed pair exactly.
        if (matSubelementKey.equals(hasMatSubelementKey)) {
            DynamicObject entryDetailDy = entryDetailDycs.addNew();
            for (String key : entryDetailKeys) {
                if (COST_ELEMENT_FIELD_LIST.contains(key)) {
                    // e.g. sub_actualcost converts the row's actualcost column.
                    String newKey = key.replace("sub_", "");
                    BigDecimal cost = GroupAcctDataHelper.getCalCost(row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD,
                        convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, newKey);
                    entryDetailDy.set(key, cost);
                    if ("sub_standardcost".equals(key) && AccountTypeEnum.ADD_AVERAGE.getValue().equals(accounttype)) {
                        entryDetailDy.set("sub_standardcost", BigDecimal.ZERO);
                    }
                } else if (UNIT_COST_ELEMENT_FIELD_LIST.contains(key)) {
                    // e.g. sub_unitstandardcost becomes standardcost, from which the unit value is
                    // derived.
                    String newKey = key.replace("sub_unit", "");
                    BigDecimal unitCost = GroupAcctDataHelper.getCalUnitCost(size, row, isSameLocalCurrency, exchangeRate, convertMode,
                        convertMode4TargetUSD, convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, newKey);
                    entryDetailDy.set(key, unitCost);
                    if ("sub_unitstandardcost".equals(key) && AccountTypeEnum.ADD_AVERAGE.getValue().equals(accounttype)) {
                        entryDetailDy.set("sub_unitstandardcost", BigDecimal.ZERO);
                    }
                } else {
                    entryDetailDy.set(key, row.get(key));
                }
            }
            String calbilltype = row.getString("calbilltype");
            if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) && "OUT".equals(calbilltype)) {
                // 标准成本出单是按实际成本更新的，直接去掉默认为0
                entryDetailDy.set("sub_actualcost", BigDecimal.ZERO);
                entryDetailDy.set("sub_unitactualcost", BigDecimal.ZERO);
            }
        }
    }

    /**
     * Fills a per-element sub-entry from its row. Totals convert the same-named sub_ column, and
     * unit values convert the matching total, e.g. sub_unitactualcost reads sub_actualcost. Other
     * fields are copied as they are. Outbound standard-cost bills then get zero actual amounts.
     */
    private void setCalByCostElementDetailEntry(Set<String> entryDetailKeys, int size, String convertMode, String convertMode4TargetUSD,
        String convertMode4sourceUSD, BigDecimal exchangeRate4TargetUSD, BigDecimal exchangeRate4sourceUSD, BigDecimal exchangeRate, Row row,
        boolean isSameLocalCurrency, DynamicObject entryDetailDy) {
        for (String key : entryDetailKeys) {
            if (COST_ELEMENT_FIELD_LIST.contains(key)) {
                BigDecimal cost = GroupAcctDataHelper.getCalCost(row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD,
                    convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, key);
                entryDetailDy.set(key, cost);
            } else if (UNIT_COST_ELEMENT_FIELD_LIST.contains(key)) {
                // Removing "unit" turns sub_unitstandardcost into sub_standardcost, so the unit
                // cost is computed from the sub-entry's own total.
                String newKey = key.replace("unit", "");
                BigDecimal unitCost = GroupAcctDataHelper.getCalUnitCost(size, row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD,
                    convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, newKey);
                entryDetailDy.set(key, unitCost);
            } else {
                entryDetailDy.set(key, row.get(key));
            }
        }
        String calbilltype = row.getString("calbilltype");
        String accounttype = row.getString("accounttype");
        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) && "OUT".equals(calbilltype)) {
            // 标准成本出单是按实际成本更新的，直接去掉默认为0
            entryDetailDy.set("sub_actualcost", BigDecimal.ZERO);
            entryDetailDy.set("sub_unitactualcost", BigDecimal.ZERO);
        }
    }

    /**
     * Prepares the lookups used after saving. It collects calculation and storage organizations,
     * fills missing audit dates, maps entries by id, groups sub-entries by their parent entry and
     * indexes each sub-entry by "entryId,subElementId". Two sub-entries of one entry with the same
     * sub-element share a key, and the later one replaces the earlier.
     */
    private void setDetailEntryMap(DynamicObject[] infos, Set<Long> calstorageOrgSet, Timestamp now, Map<Long, List<DynamicObject>> detailMap,
        DynamicObjectCollection detailColl, Map<Long, DynamicObject> entryMap, Map<String, DynamicObject> entryDetailMap) {
        for (DynamicObject info : infos) {
            // Both organizations are gathered, because cost types are looked up first by storage
            // organization and then by calculation organization.
            calstorageOrgSet.add(info.getLong("calorg"));
            calstorageOrgSet.add(info.getLong("storageorgunit"));
            Date auditDate = info.getDate("auditdate");
            // A saved head without an audit date gets the current time, so the standard cost date
            // can be derived for it.
            if (auditDate == null) {
                info.set("auditdate", now);
            }
            DynamicObjectCollection entryDycs = info.getDynamicObjectCollection("entry");
            for (DynamicObject entryDyc : entryDycs) {
                Long entryId = entryDyc.getLong("id");
                entryMap.put(entryId, entryDyc);
                DynamicObjectCollection subEntryDycs = entryDyc.getDynamicObjectCollection("subentrycostelement");
                detailColl.addAll(subEntryDycs);
            }
        }
        for (DynamicObject detail : detailColl) {
            // Grouping uses the parent entry's primary key, which is set by the save.
            long entryId = (Long)((DynamicObject)detail.getParent()).getPkValue();
            if (detailMap.containsKey(entryId)) {
                detailMap.get(entryId).add(detail);
            } else {
                List<DynamicObject> list = new ArrayList<>(16);
                list.add(detail);
                detailMap.put(entryId, list);
            }
            entryDetailMap.put(entryId + "," + detail.getLong("costsubelement"), detail);
        }
    }

    /**
     * Reads a basedata id. The field value itself is used when it is a non-zero Long; otherwise
     * the value of the "<key>_id" property is returned, e.g. "invscheme_id".
     */
    private Long getBaseId(DynamicObject info, String baseIdKey) {
        Long baseId = info.getLong(baseIdKey + "_id");
        Object baseIdObj = info.get(baseIdKey);
        if (baseIdObj instanceof Long && !baseIdObj.equals(0L)) {
            baseId = (Long)baseIdObj;
        }
        return baseId;
    }

    /**
     * Reads the isgetstdcost parameter for the organization; the cast returns whatever Boolean the
     * parameter holds.
     */
    private Boolean getSysParamsIsGetStdCost(Long calOrgId) {
        Boolean result = (Boolean)ParamsHelper.getAppParam(calOrgId, "isgetstdcost");
        return result;
    }

    /**
     * Computes one sub-entry's standard cost as unit price × base quantity, rounded half up to
     * amtPrecision. e.g. a price of 12.345 and a quantity of 3 at precision 2 give 37.035, which
     * rounds to 37.04. If no price was stored for the entry, element and sub-element, both values
     * stay zero. A row is added to paramList in either case, so the sub-entry is always
     * overwritten.
     */
    private BigDecimal getStdCost(Map<String, Object[]> entryStandardCostMap, List<Object[]> paramList, int amtPrecision, long costTypeId, Date bookdate,
        DynamicObject entry, long costElementId, long costSubElementId, BigDecimal[] unitStdCost) {
        BigDecimal standardcost = BigDecimal.ZERO;
        BigDecimal unitStandardCost = BigDecimal.ZERO;
        long entryId = entry.getLong("id");
        String entryMatSubKey = entryId + "|" + costElementId + "|" + costSubElementId;
        // The key has to match the "entryId|elementId|subElementId" form used when the price rows
        // were read.
        if (entryStandardCostMap.containsKey(entryMatSubKey)) {
            unitStandardCost = (BigDecimal)entryStandardCostMap.get(entryMatSubKey)[0];
            if (unitStandardCost == null) {
                unitStandardCost = BigDecimal.ZERO;
            }
            BigDecimal baseQty = entry.getBigDecimal("baseqty");
            // HALF_UP rounds a trailing 5 away from zero, e.g. 37.035 becomes 37.04 and 37.034
            // becomes 37.03.
            standardcost = unitStandardCost.multiply(baseQty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
            unitStdCost[0] = unitStandardCost;
        }
        // Element id is kept at index 3, but only the entry id and sub-element id are used to find
        // the sub-entry later.
        paramList.add(new Object[] {unitStandardCost, standardcost, entryId, costElementId, costSubElementId});
        return standardcost;
    }

    /**
     * 为所有子要素单位标准成本都为0的物料拼接集团核算日志，并记录需删除的单据
     */
    private void checkGroupAllStdCostZero(Set<Long> allStdCostZeroMatIds, Map<Long, Map<Long, Set<Long>>> bizBillIdCostTypeMatIdsMap,
        Set<Long> costTypeIds, DynamicObject bill, Collector collector, Set<Long> errIds, Set<Long> deleteStandIdSet, Map<Long, Long> bizIdLeaIdMap,
        Map<Long, Long> entryIdMatIdMap) {
        // Material numbers are fetched for the whole zero set gathered so far in the batch, not
        // only for this head's materials.
        QFilter materialFilter = new QFilter("id", "in", allStdCostZeroMatIds);
        Map<Long, String> materialNumMap = new HashMap<>(16);
        // The query result is read fully inside try-with-resources, which closes the DataSet.
        try (DataSet materialDS =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id,number", materialFilter.toArray(), null)) {
            for (Row row : materialDS) {
                Long matId = row.getLong("id");
                String number = row.getString("number");
                materialNumMap.put(matId, number);
            }
        }

        Map<Long, String> costTypeNameMap = new HashMap<>(16);
        Map<Long, String> costTypeNumMap = new HashMap<>(16);
        // The caller's costTypeIds is extended with every cost type of this head's zero-cost
        // grouping, so the names for all of them are loaded.
        for (Map.Entry<Long, Map<Long, Set<Long>>> bizBillMapEntry : bizBillIdCostTypeMatIdsMap.entrySet()) {
            Map<Long, Set<Long>> costTypeMatIdsMap = bizBillMapEntry.getValue();
            for (Map.Entry<Long, Set<Long>> mapEntry : costTypeMatIdsMap.entrySet()) {
                Long costtypeId = mapEntry.getKey();
                costTypeIds.add(costtypeId);
            }
        }
        // Cost type names and numbers are used in the messages; an id that is not found prints as
        // an empty string.
        QFilter costTypef = new QFilter("id", "in", costTypeIds);
        try (DataSet costTypeDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_costtype", "id,name,number", costTypef.toArray(), null)) {
            for (Row row : costTypeDs) {
                Long costType = row.getLong("id");
                String name = row.getString("name");
                String number = row.getString("number");
                costTypeNameMap.put(costType, name);
                costTypeNumMap.put(costType, number);
            }
        }

        // 构造维度信息日志拼接所需的变量
        Long firstCosttypeId = costTypeIds.isEmpty() ? null : costTypeIds.iterator().next();
        // Dimensions are requested for the first cost type that the HashSet yields; when this head
        // has several cost types, which one comes first is not fixed.
        List<Long> allMatIdList = new ArrayList<>(allStdCostZeroMatIds);
        Map<Long, String> dimensionMap = null;
        // Without a cost type or a zero-cost material there is no dimension call, and dimensionMap
        // stays null.
        if (firstCosttypeId != null && !allMatIdList.isEmpty()) {
            try {
                // A failed remote call is logged and leaves dimensionMap null, so the messages
                // list material numbers only.
                dimensionMap = (Map<Long, String>)DispatchServiceHelper.invokeBizService("macc", "cad", "MatCostInfoPriceService",
                    "getMaterialDimension", new Object[] {firstCosttypeId, allMatIdList});
            } catch (Exception e) {
                logger.warn("getMaterialDimension error", e);
            }
        }
        // 维度名称映射
        Map<String, String> dimNameMap = new HashMap<>(8);
        // Maps dimension field names to display labels; unknown dimensions appear under their
        // field name.
        dimNameMap.put("configuredcode", ResManager.loadKDString("配置号", "DealActAndStdCostFunction_1", "fi-cal-business", new Object[0]));
        dimNameMap.put("tracknumber", ResManager.loadKDString("跟踪号", "DealActAndStdCostFunction_2", "fi-cal-business", new Object[0]));
        dimNameMap.put("assist", ResManager.loadKDString("辅助属性", "DealActAndStdCostFunction_3", "fi-cal-business", new Object[0]));
        dimNameMap.put("lot", ResManager.loadKDString("批号", "DealActAndStdCostFunction_4", "fi-cal-business", new Object[0]));
        dimNameMap.put("project", ResManager.loadKDString("项目号", "DealActAndStdCostFunction_5", "fi-cal-business", new Object[0]));
        dimNameMap.put("wbs", ResManager.loadKDString("WBS号", "DealActAndStdCostFunction_6", "fi-cal-business", new Object[0]));

        // 构造 entry id -> DynamicObject 映射
        DynamicObjectCollection billEntries = bill.getDynamicObjectCollection("entry");
        // Entries of this head by id, used to read dimension values for each reported material.
        Map<Long, DynamicObject> billEntryMap = new HashMap<>(16);
        for (DynamicObject ent : billEntries) {
            billEntryMap.put(ent.getLong("id"), ent);
        }
        // 批量预取辅助属性名称
        Set<Long> auxptyIds = new HashSet<>(16);
        // Assist values are collected for the reported entries only; "0" and unparsable values are
        // left out.
        for (Map.Entry<Long, Long> eidEntry : entryIdMatIdMap.entrySet()) {
            DynamicObject entryObj = billEntryMap.get(eidEntry.getKey());
            if (entryObj != null) {
                Object assistVal = entryObj.get("assist");
                if (assistVal != null && !"0".equals(String.valueOf(assistVal))) {
                    try {
                        auxptyIds.add(Long.parseLong(String.valueOf(assistVal)));
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        // A failed lookup of the names is logged, and the raw assist id is then shown instead.
        Map<Long, String> auxValueNameMap = new HashMap<>(16);
        if (!auxptyIds.isEmpty()) {
            try {
                auxValueNameMap = DiffAllocationCheckHelper.getAuxValueNameMap(auxptyIds);
            } catch (Exception e) {
                logger.warn("getAuxValueNameMap error", e);
            }
        }

        StringBuilder logMsgBuilder = new StringBuilder();
        // 当前单据中没有标准成本明细行的物料和核算成本类型
        for (Map.Entry<Long, Map<Long, Set<Long>>> bizBillMapEntry : bizBillIdCostTypeMatIdsMap.entrySet()) {
            // The grouping holds the single bill id of this head, so at most one message is built
            // per call.
            Map<Long, Set<Long>> costTypeMatIdsMap = bizBillMapEntry.getValue();
            StringBuilder msg = new StringBuilder();
            for (Map.Entry<Long, Set<Long>> mapEntry : costTypeMatIdsMap.entrySet()) {
                Long costtypeId = mapEntry.getKey();
                Set<Long> materialIds = mapEntry.getValue();
                String costTypeName = costTypeNameMap.get(costtypeId);
                String costTypeNum = costTypeNumMap.get(costtypeId);
                costTypeNum = costTypeNum == null ? "" : costTypeNum;
                costTypeName = costTypeName == null ? "" : costTypeName;
                // A cost type id of 0 or null means that none matched, so the message names the
                // cost account instead of the materials.
                if (null == costtypeId || costtypeId == 0L) {
                    // 未找到匹配的成本类型。请到“财务云>存货核算>基础配置>核算配置>成本类型与组织对应表”菜单下维护相应的成本类型数据。（成本账簿:cal_bd_costaccount）
                    Set<String> matNames = new HashSet<>(16);
                    for (Long matId : materialIds) {
                        matNames.add(materialNumMap.get(matId));
                    }
                    // The account display reads "name(number)", or is empty when the account is
                    // not found in the cache.
                    DynamicObject costAccInfo =
                        BusinessDataServiceHelper.loadSingleFromCache(bill.getLong("costaccount_id"), "cal_bd_costaccount", "id,number,name");
                    String costAccDisplay =
                        costAccInfo != null
                            ? new StringBuilder(costAccInfo.getString("name")).append("(").append(costAccInfo.getString("number")).append(")").toString()
                            : "";
                    String errorMsg = String.format(ResManager.loadKDString(
                        "成本账簿“%1$s”未找到匹配的成本类型。请到“财务云>存货核算>基础配置>核算配置>成本类型与组织对应表”菜单下维护相应的成本类型数据。",
                        "SyncBizBill4AuditServiceProcess_32", "fi-cal-business", new Object[0]), costAccDisplay);
                    msg.append(errorMsg);
                } else {
                    // 物料没有找到标准成本，拼接物料编码及维度信息
                    List<String> matDescs = new ArrayList<>(materialIds.size());
                    for (Long matId : materialIds) {
                        String materialNum = materialNumMap.get(matId);
                        // Each material is described as its number followed by ",label:value"
                        // pairs. e.g. number M-01 with dimension string "material,lot" and lot B1
                        // on its entry gives "M-01,<lot label>:B1".
                        StringBuilder dimDesc = new StringBuilder(materialNum);
                        String dimStr = dimensionMap != null ? dimensionMap.get(matId) : null;
                        if (dimStr != null && !dimStr.isEmpty()) {
                            // 查找该物料对应的一个分录行
                            DynamicObject entryObj = null;
                            // The dimension values come from the first reported entry of this
                            // material in this head.
                            for (Map.Entry<Long, Long> eidEntry : entryIdMatIdMap.entrySet()) {
                                if (eidEntry.getValue().equals(matId) && billEntryMap.containsKey(eidEntry.getKey())) {
                                    entryObj = billEntryMap.get(eidEntry.getKey());
                                    break;
                                }
                            }
                            if (entryObj != null) {
                                // The material dimension is skipped, because the number already
                                // leads the description.
                                for (String dim : dimStr.split(",")) {
                                    dim = dim.trim();
                                    if ("material".equals(dim)) {
                                        continue;
                                    }
                                    String dimName = dimNameMap.getOrDefault(dim, dim);
                                    String dimValue = "";
                                    try {
                                        // The assist dimension shows the resolved name when one is
                                        // known, and otherwise the stored id.
                                        if ("assist".equals(dim)) {
                                            Object v = entryObj.get(dim);
                                            if (v != null && !"0".equals(String.valueOf(v))) {
                                                Long auxId = Long.parseLong(String.valueOf(v));
                                                dimValue = auxValueNameMap.getOrDefault(auxId, String.valueOf(v));
                                            }
                                        } else {
                                            // Other dimensions are read as basedata and show their
                                            // number; a failed read is logged and the dimension is
                                            // left out.
                                            DynamicObject dimObj = entryObj.getDynamicObject(dim);
                                            dimValue = dimObj == null ? "" : dimObj.getString("number");
                                        }
                                    } catch (Exception ex) {
                                        logger.warn("get dimension value error: " + dim, ex);
                                    }
                                    // Empty dimension values are dropped, so a material without
                                    // dimension values is listed by number alone.
                                    if (!dimValue.isEmpty()) {
                                        dimDesc.append(",").append(dimName).append(":").append(dimValue);
                                    }
                                }
                            }
                        }
                        matDescs.add(dimDesc.toString());
                    }
                    // Descriptions are joined with " ; " and inserted into the message together
                    // with "costTypeNumber (costTypeName)".
                    if (!matDescs.isEmpty()) {
                        String matInfo = String.join(" ; ", matDescs);
                        String errorMsg = String.format(ResManager.loadKDString(
                            "物料“%1$s”没有找到标准成本，请联系成本会计在“管理会计云>标准成本核算>产品成本估算>价格管理>物料成本信息”菜单下维护该物料在成本类型为“%2$s”下的标准成本",
                            "SyncBizBill4AuditServiceProcess_31", "fi-cal-business", new Object[0]), matInfo,
                            new StringBuilder(costTypeNum).append(" (").append(costTypeName).append(")").toString());
                        msg.append(errorMsg);
                    }
                }
            }
            // 收集集团核算日志
            if (msg != null && msg.length() > 0) {
                logMsgBuilder.append(msg);
                logMsgBuilder.append("\r\n");
                // One log row per head, carrying the combined message and the head's cost account
                // from bizIdLeaIdMap.
                new GroupAcctErrorLogHelper().collectNewRowByDy(collector, bill, errIds, getResultRowMeta(), msg.toString(), bizIdLeaIdMap);
                // 记录错误单据id及需删除的单据id
                errIds.add(bill.getLong("id"));
                deleteStandIdSet.add(bill.getLong("id"));
            }
        }

        // The combined text also goes to the application log at info level.
        if (logMsgBuilder.length() > 0) {
            String logmsg = logMsgBuilder.toString();
            logger.info("DealActAndStdCostFunction->checkGroupAllStdCostZero msg\r\n" + logmsg);
        }
    }

    /**
     * Files one priced sub-entry in the shared entry maps. Sub-elements of type 001 (005 for heads
     * that skip the balance) add their standard cost to the entry's material total and join its
     * material set. Other types go to the non-material set, but only for heads that update the
     * balance. e.g. two 001 sub-entries of 10.00 and 5.50 give a material total of 15.50.
     */
    private void handleEntryStd(long entryId, DynamicObject detail, long costSubElementId, String subEleType, BigDecimal standardcost,
        boolean notUpdBalance) {
        // The type counted as material depends on whether the head skips the balance.
        String gatherSubEle = "001";
        if (notUpdBalance) {
            gatherSubEle = "005";
        }
        // 按单据分录收集指定类型子要素的标准成本及子要素
        if (gatherSubEle.equals(subEleType)) {
            // Totals add up across calls, so every sub-entry of the matching type in one entry
            // contributes to the same sum.
            BigDecimal matEleAmount = entryMatEleStdAmtMap.get(entryId);
            if (matEleAmount != null) {
                entryMatEleStdAmtMap.put(entryId, matEleAmount.add(standardcost));
            } else {
                entryMatEleStdAmtMap.put(entryId, standardcost);
            }
            entryMatSubElesMap.putIfAbsent(entryId, new HashSet<>(16));
            entryMatSubElesMap.get(entryId).add(costSubElementId);
        } else if (!notUpdBalance) {
            // 其余子要素单独收集
            entryNotMatSubElesMap.putIfAbsent(entryId, new HashSet<>(16));
            // Heads that skip the balance never reach this branch, because their entries only
            // price 005 sub-elements.
            entryNotMatSubElesMap.get(entryId).add(costSubElementId);
        }
    }

    /**
     * Decides which sub-entries of a plain inbound standard-cost entry take standard amounts as
     * actual amounts. Bills configured under purbiztype are left as they are. Non-material
     * sub-elements are copied when the material cost is zero or equals the material standard
     * total, and material sub-elements are copied only when it is zero. e.g. a material cost of
     * 15.5 against a total of 15.50 copies only the non-material sub-elements.
     */
    private void matZeroStd2Act(List<Object[] > matStd2ActParamList, String entityNum, BigDecimal actualCost, long entryId) {
        // purbiztype 配置的业务单据不处理
        if (purOutSourceBills.contains(entityNum)) {
            return;
        }
        // 材料成本为0或与原材料子要素标准成本合计相等时，
        // 需要将非材料子要素的实际单位成本和实际成本更新为标准成本
        BigDecimal matEleAmt = entryMatEleStdAmtMap.get(entryId);
        // compareTo ignores scale, so 15.5 and 15.50 count as equal; with no material total the
        // comparison is false.
        boolean matStdEqualAct = matEleAmt != null && actualCost.compareTo(matEleAmt) == 0;
        Set<Long> notMatSubEles = entryNotMatSubElesMap.get(entryId);
        boolean actAmtZero = actualCost.compareTo(BigDecimal.ZERO) == 0;
        // A zero material cost copies both groups; a cost equal to the material total copies only
        // the non-material group.
        boolean setStd2Act = matStdEqualAct || actAmtZero;
        if (setStd2Act && notMatSubEles != null) {
            for (Long notMatSubEle : notMatSubEles) {
                matStd2ActParamList.add(new Object[] {entryId, notMatSubEle});
            }
        }
        Set<Long> matSubEles = entryMatSubElesMap.get(entryId);
        // 实际成本为 0 需要将材料子要素的实际成本更新为标准成本
        if (actAmtZero && matSubEles != null) {
            for (Long matSubEle : matSubEles) {
                matStd2ActParamList.add(new Object[] {entryId, matSubEle});
            }
        }
    }

    /**
     * 核算方案为零成本，或入库且付前的分录，将实际成本清零
     *
     * @param infos
     */
    public void handleActualCostZero(DynamicObject[] infos) {
        // Collects the scheme id of each head so that the zerocost flags can be read in one query.
        Set<Long> invschemeIds = new HashSet<>(16);
        for (DynamicObject info : infos) {
            Long invscheme = this.getBaseId(info, "invscheme");
            invschemeIds.add(invscheme);
        }
        Map<Long, Boolean> invschemeMap = new HashMap<>();
        // Scheme id to zerocost flag; the flag decides whether all actual amounts of a head are
        // cleared.
        DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invscheme", "id,zerocost",
            new QFilter[] {new QFilter("id", "in", invschemeIds)}, null);
        for (Row row : rows) {
            invschemeMap.put(row.getLong("id"), row.getBoolean("zerocost"));
        }
        for (DynamicObject info : infos) {
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            Long invscheme = this.getBaseId(info, "invscheme");
            // The flag of the head's scheme is unboxed into a primitive boolean.
            boolean zerocost = invschemeMap.get(invscheme);
            String queuetype = info.getString("calbilltype");
            for (DynamicObject entry : entrys) {
                // 零成本或入库且付前判定,满足其一则清0
                boolean ispresent = entry.getBoolean("ispresent");
                // && binds tighter than ||, so the test reads zerocost || (inbound && ispresent):
                // every entry of a zero-cost scheme is cleared, and for other schemes only present
                // inbound entries.
                if (zerocost || "IN".equals(queuetype) && ispresent) {
                    entry.set("actualcost", BigDecimal.ZERO);
                    entry.set("unitactualcost", BigDecimal.ZERO);
                } else {
                    continue;
                }
                // Material, fee, process, manufacture and resource amounts are cleared along with
                // actual cost; standard cost fields keep their values.
                entry.set("unitmaterialcost", BigDecimal.ZERO);
                entry.set("materialcost", BigDecimal.ZERO);

                entry.set("unitfee", BigDecimal.ZERO);
                entry.set("fee", BigDecimal.ZERO);
                entry.set("unitprocesscost", BigDecimal.ZERO);
                entry.set("processcost", BigDecimal.ZERO);
                entry.set("unitmanufacturecost", BigDecimal.ZERO);
                entry.set("manufacturecost", BigDecimal.ZERO);
                entry.set("unitresource", BigDecimal.ZERO);
                entry.set("resource", BigDecimal.ZERO);
                // 同时更新分录明细
                DynamicObjectCollection detailDycs = entry.getDynamicObjectCollection("subentrycostelement");
                // Sub-entry actual amounts are cleared too, so the total recalculated afterwards
                // also comes out as zero.
                for (DynamicObject detailDyc : detailDycs) {
                    detailDyc.set("sub_unitactualcost", BigDecimal.ZERO);
                    detailDyc.set("sub_actualcost", BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * Deletes records of the given entity by primary key, inside a trace span named after the
     * entity and the number of ids.
     */
    private void deleteErrorBillByIds(String entity, Set<Long> ids) {
        try (TraceSpan span = Tracer.create("deleteErrorBillByIds-" + entity + "-" + ids.size(), "deleteErrorBillByIds-" + ids.size())) {
            // Delete takes entity metadata together with the ids as an object array.
            IDataEntityType dt = EntityMetadataCache.getDataEntityType(entity);
            DeleteServiceHelper.delete(dt, ids.toArray());
        }
    }
}
