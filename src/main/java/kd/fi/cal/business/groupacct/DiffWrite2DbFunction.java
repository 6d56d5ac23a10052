/*
 * Reduces one group of cost-difference rows into new bills under a group cost account and saves
 * them. reduce turns the rows into a DataSet and drops excluded rows through
 * GroupAcctBillExcludeHelper. It sorts the rest so each bill's rows are contiguous, then builds
 * one head per source bill id, one entry per entry id and detail rows per cost element pair,
 * converting amounts into the account currency. Rows flagged not to generate, or carrying an error
 * message, fail their bill; error rows go to the collector in the getResultRowMeta layout. Built
 * bills accumulate and writeDiffBillsDb saves them in batches, each in a new transaction.
 */
package kd.fi.cal.business.groupacct;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.helper.GroupAcctDataHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostAccount;

/**
 * Account settings are read once in the constructor. reduce keeps all other working state in
 * locals, so each call starts with empty caches, dedupe sets and batch.
 */
public class DiffWrite2DbFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Layout of the incoming rows; it builds the DataSet, locates the errmsg column and is handed
     * to the error-log helper.
     */
    private final RowMeta rowMeta;
    /**
     * The three id sets are only passed to GroupAcctBillExcludeHelper, which decides which rows
     * are dropped before any bill is built.
     */
    private final Set<Long> rangeOrgIds;
    private final Set<Long> innerSupIds;
    private final Set<Long> innerCusIds;
    /**
     * Written as the costaccount of every new head and used to look up periods by book date.
     */
    private Long groupAcctId;
    /**
     * Target currency of every conversion; compared with each bill's currency and written as the
     * head currency.
     */
    private long groupAccCurrencyId;
    /**
     * Passed as the precision argument to every GroupAcctDataHelper.getCalCost call.
     */
    private int amtPrecision;
    /**
     * Rate table used in every rate lookup and part of every rate cache key.
     */
    private Long exratetable;
    /**
     * When true, every cost element pair of an entry gets its own detail row; when false, only one
     * fixed pair does.
     */
    private Boolean calbycostelement;
    private String currencyName;
    /**
     * Default period for new heads; replaced only when a bill's bookdate falls after groupEnddate.
     */
    private Long currentPeriod;
    private Long calOrgId;
    private Date groupEnddate;

    /**
     * Entry-level amount fields. Only standard cost entries get them converted, and
     * writeDiffBillsDb later overwrites them with sums of the detail fields.
     */
    private static final List<String> AMT_FIELDS = Arrays.asList("diff_g", "diff_h", "diff_k", "diff_p", "diff_q", "diff_r", "diff_m", "diff_s", "diff_t", "diff_c", "diff_x", "diff_w", "diff_y");
    /**
     * Detail counterparts of AMT_FIELDS in the same order; removing the first "d" gives the entry
     * field, e.g. "ddiff_g" becomes "diff_g".
     */
    private static final List<String> SUB_AMT_FIELDS = Arrays.asList("ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q", "ddiff_r", "ddiff_m", "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y");

    public DiffWrite2DbFunction(RowMeta rowMeta, Long groupAcctId, Map<Long, CostAccount> costAccountMap, Set<Long> rangeOrgIds,
                                Set<Long> innerSupIds, Set<Long> innerCusIds) {
        this.rowMeta = rowMeta;
        this.groupAcctId = groupAcctId;

        // Settings come from the account matching groupAcctId; if the map has none, the fields
        // keep their null or zero defaults.
        final CostAccount costAccount = costAccountMap.get(groupAcctId);
        if (costAccount != null) {
            groupAccCurrencyId = costAccount.getCurrencyId();
            amtPrecision = costAccount.getAmtPrecision();
            exratetable = costAccount.getExratetable();
            calbycostelement = costAccount.getCalbycostelement();
            currencyName = costAccount.getCurrencyName();
            currentPeriod = costAccount.getCurrentPeriod();
            calOrgId = costAccount.getCalOrgId();
            groupEnddate = costAccount.getGroupEnddate();
        }

        this.rangeOrgIds = rangeOrgIds;
        this.innerSupIds = innerSupIds;
        this.innerCusIds = innerCusIds;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        // Wraps the whole group as a DataSet so exclusion, sorting and row iteration can use
        // DataSet operations.
        DataSet srcDataSet = RowXIterator.createDataSet(iter, rowMeta);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill"); // 成本调差单

        // Field names of the standard cost bill at head, entry and detail level, taken from
        // metadata; the adjust entity below supplies the matching sets for non-standard bills.
        // These sets decide which row columns get copied.
        Set<String> headKeys = entityType.getAllEntities().get("cal_stdcostdiffbill").getFields().keySet();
        Set<String> entryKeys = entityType.getAllEntities().get("entryentity").getFields().keySet();
        Set<String> entryDetailKeys = entityType.getAllEntities().get("subentryentity").getFields().keySet();

        // Source column names, lowercased below so the metadata field sets can be cut down to
        // columns the rows actually carry.
        String[] fieldNames = srcDataSet.getRowMeta().getFieldNames();
        MainEntityType adjustEntityType = EntityMetadataCache.getDataEntityType("cal_costadjust_subentity");

        Set<String> adjustheadKeys = adjustEntityType.getAllEntities().get("cal_costadjust_subentity").getFields().keySet();
        Set<String> adjustentryKeys = adjustEntityType.getAllEntities().get("entryentity").getFields().keySet();
        Set<String> adjustentryDetailKeys = adjustEntityType.getAllEntities().get("subentryentity").getFields().keySet();

        // Heads built but not yet saved. The same head object is added for every row of its bill
        // and the set keeps it once, so the size counts bills.
        Set<DynamicObject> dbResults = new HashSet<>(16);
        // Flush threshold: a batch is written only when it holds more than this many bills and the
        // next row starts a different bill.
        int size = 5000;

        // Ids of bills that must not be generated; later rows with these ids are skipped.
        Set<Long> errIds = new HashSet<>(16);

        List<String> lFields = Arrays.stream(fieldNames).map(k -> k.toLowerCase()).collect(Collectors.toList());

        // Keeps only fields that are also row columns, so the head and entry copy loops never read
        // a missing column; detail keys are not cut and are filtered key by key instead.
        headKeys.retainAll(lFields);
        entryKeys.retainAll(lFields);
        adjustheadKeys.retainAll(lFields);
        adjustentryKeys.retainAll(lFields);

        // Per-batch dedupe and lookup state: bill id for heads, head_entry key for entries,
        // head_entry_element_subelement key for details; all are cleared together on flush.
        Set<Long> hasExHeadIdSet = new HashSet<>(16);
        Set<String> hasExHeadEntryStr = new HashSet<>(16);
        Map<Long, DynamicObject> headDyMap = new HashMap<>(16);

        Set<String> hasExHeadEntrySubelementStr = new HashSet<>(16);
        Map<Long, DynamicObject> entryIdDyMap = new HashMap<>(16);

        // Rows removed by the exclusion step never reach the loop. The errmsg and needgen sort
        // keys order rows within one bill, and the skip checks drop a bill's later rows only once
        // a failing row has been met.
        DataSet dataSet = new GroupAcctBillExcludeHelper().dealGroupAcctBillExclude("cal_stdcostdiffbill", srcDataSet, rangeOrgIds, innerSupIds, innerCusIds);
        //按单据排序，同一单据的行连续处理，分批写库时才不会拆开单据
        dataSet = dataSet.orderBy(new String[]{"id", "errmsg desc", "needgen"});

        // Conversion state is set on the first row of each bill and reused for all its later rows.
        // A convert mode is "2" for an indirect quote and "1" otherwise. The 4TargetUSD and
        // 4sourceUSD pairs hold the two legs through currency 6, used when no direct rate exists.
        String convertMode = "1";
        String convertMode4TargetUSD = null;
        String convertMode4sourceUSD = null;
        BigDecimal exchangeRate4TargetUSD = null;
        BigDecimal exchangeRate4sourceUSD = null;
        BigDecimal exchangeRate = null;
        boolean isSameLocalCurrency = false;
        Long beforeOldGroupId = null;
        // Caches keyed by from_to_date for quote direction and by from_to_table_date_direction for
        // rates, so each distinct lookup hits BaseDataServiceHelper once per reduce call; e.g.
        // currencies 10 to 20 give a direction key of "10_20_" plus the yyyy-MM-dd text.
        Map<String, Boolean> isIndirectMap = new HashMap<>(16);
        Map<String, BigDecimal> exchangeRateMap = new HashMap<>(16);

        Map<String, Boolean> isIndirect4TargetUSDMap = new HashMap<>(16);
        Map<String, BigDecimal> exchangeRate4TargetUSDMap = new HashMap<>(16);

        Map<String, Boolean> isIndirect4sourceUSDMap = new HashMap<>(16);
        Map<String, BigDecimal> exchangeRate4sourceUSDMap = new HashMap<>(16);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        //按记账日期缓存期间
        Map<Date, Long> bookDatePeriodMap = new HashMap<>(16);
        // Per row: skip checks, batch flush, head on the bill's first row, entry on the entry's
        // first row, detail on the first row of a cost element pair, then the head joins
        // dbResults.
        for (Row row : dataSet) {
            // A false needgen fails the whole bill: its id is recorded, so this row and later rows
            // of that bill are skipped without an error-log row.
            if (!row.getBoolean("needgen")) {
                errIds.add(row.getLong("id"));
                continue;
            }

            if (errIds.contains(row.getLong("id"))) {
                continue;
            }

            // A row with an error message is emitted to the collector as an error-log row and
            // fails its bill.
            String errMsg = row.getString(rowMeta.getFieldIndex("errmsg"));
            if(StringUtils.isNotEmpty(errMsg)){
                RowMeta resultRowMeta = getResultRowMeta();
                new GroupAcctErrorLogHelper().collectNewRow(collector, row, errIds, rowMeta, resultRowMeta, null);
                errIds.add(row.getLong("id"));
                continue;
            }

            Long headId = row.getLong("id");

            String accounttype = row.getString("accounttype");

            // Flushing only at a bill boundary keeps one bill's rows in one batch. Because rows
            // are sorted by id, the cleared maps and errIds hold nothing that later rows still
            // need.
            boolean isDiffGroupId = beforeOldGroupId != null && !beforeOldGroupId.equals(headId);
            beforeOldGroupId = headId;
            if (isDiffGroupId && dbResults.size() > size) {
                writeDiffBillsDb(dbResults);
                dbResults.clear();
                hasExHeadIdSet.clear();
                hasExHeadEntryStr.clear();
                headDyMap.clear();
                hasExHeadEntrySubelementStr.clear();
                entryIdDyMap.clear();
                errIds.clear();
            }
            // add returns true only on the bill's first row, so rates, head fields, period and id
            // are set once per bill.
            if (hasExHeadIdSet.add(headId)) {
                String errorhead = row.getString("billno");
                Long billLocalCurrencyId = row.getLong("currency");
                // groupAccCurrencyId is a primitive long, so the Long from the row is unboxed and
                // compared by value.
                isSameLocalCurrency = groupAccCurrencyId == billLocalCurrencyId;
                Date date = row.getDate("bookdate");
                if (!isSameLocalCurrency) {//不同币别进行汇率转换
                    // A bill currency of 0 uses rate 1 with no lookup and no fallback.
                    if (billLocalCurrencyId == 0) {//本位币为0时汇率取1
                        exchangeRate = BigDecimal.ONE;
                    } else {
                        // The quote direction is resolved first because it is part of the rate
                        // cache key and an argument of the rate lookup.
                        String indirectkey = billLocalCurrencyId + "_" + groupAccCurrencyId + "_" + sdf.format(date);
                        boolean isIndirect = false;
                        if (isIndirectMap.containsKey(indirectkey)) {
                            isIndirect = isIndirectMap.get(indirectkey);
                        } else {
                            isIndirect = BaseDataServiceHelper.getRateConversionConfig(billLocalCurrencyId, groupAccCurrencyId, date);
                            isIndirectMap.put(indirectkey, isIndirect);
                        }
                        convertMode = "1";
                        if (isIndirect) {
                            convertMode = "2";
                        }
                        String exchangeRatekey = billLocalCurrencyId + "_" + groupAccCurrencyId + "_" + exratetable + "_" + sdf.format(date) + "_" + isIndirect;
                        if (exchangeRateMap.containsKey(exchangeRatekey)) {
                            exchangeRate = exchangeRateMap.get(exchangeRatekey);
                        } else {
                            exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(billLocalCurrencyId, groupAccCurrencyId, exratetable, date, isIndirect);
                            exchangeRateMap.put(exchangeRatekey, exchangeRate);
                        }
                    }
                    // With no direct rate, conversion goes through currency 6 in two legs: bill
                    // currency to 6, then 6 to the account currency. If either side already is 6
                    // there is no second leg to try, so the row is logged through
                    // GroupAcctDataHelper and skipped.
                    if (exchangeRate == null) {
                        //如果本位币 有一个是美元， 找不到汇率默认做成当前业务失败
                        if(billLocalCurrencyId == 6 || groupAccCurrencyId == 6){
                            GroupAcctDataHelper.checkBillLocalCurrencyId(collector, errIds, row, errorhead, billLocalCurrencyId, currencyName,
                                    getResultRowMeta(), rowMeta);
                            continue;
                        }

                        // 查询账簿币到美元转换模式
                        String isIndirect4TargetUSDKey = billLocalCurrencyId + "_" + 6 + "_" + sdf.format(date);
                        // First leg: direction and rate from the bill currency to 6, cached with
                        // the same key pattern as the direct pair.
                        boolean isIndirect4TargetUSD = false;
                        if(isIndirect4TargetUSDMap.containsKey(isIndirect4TargetUSDKey)) {
                            isIndirect4TargetUSD = isIndirect4TargetUSDMap.get(isIndirect4TargetUSDKey);
                        }else {
                            isIndirect4TargetUSD = BaseDataServiceHelper.getRateConversionConfig(billLocalCurrencyId, 6L, date);
                            isIndirect4TargetUSDMap.put(isIndirect4TargetUSDKey, isIndirect4TargetUSD);
                        }

                        convertMode4TargetUSD = "1";
                        if(isIndirect4TargetUSD) {
                            convertMode4TargetUSD = "2";
                        }

                        // 查询账簿币转美元币汇率
                        String exchangeRate4TargetUSDKey = billLocalCurrencyId + "_" + 6 + "_" + exratetable + "_" + sdf.format(date) + "_" + isIndirect4TargetUSD;
                        if (exchangeRate4TargetUSDMap.containsKey(exchangeRate4TargetUSDKey)) {
                            exchangeRate4TargetUSD = exchangeRate4TargetUSDMap.get(exchangeRate4TargetUSDKey);
                        } else {
                            exchangeRate4TargetUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(billLocalCurrencyId, 6L, exratetable, date, isIndirect4TargetUSD);
                            exchangeRate4TargetUSDMap.put(exchangeRate4TargetUSDKey, exchangeRate4TargetUSD);
                        }

                        // 查询美元到组织本位币币模式
                        String isIndirect4sourceUSDKey = 6 + "_" + groupAccCurrencyId + "_" + sdf.format(date);
                        // Second leg: direction and rate from 6 to the account currency.
                        boolean isIndirect4sourceUSD = false;
                        if(isIndirect4sourceUSDMap.containsKey(isIndirect4sourceUSDKey)) {
                            isIndirect4sourceUSD = isIndirect4sourceUSDMap.get(isIndirect4sourceUSDKey);
                        }else {
                            isIndirect4sourceUSD = BaseDataServiceHelper.getRateConversionConfig(6L, groupAccCurrencyId, date);
                            isIndirect4sourceUSDMap.put(isIndirect4sourceUSDKey, isIndirect4sourceUSD);
                        }

                        convertMode4sourceUSD = "1";
                        if(isIndirect4sourceUSD) {
                            convertMode4sourceUSD = "2";
                        }

                        // 查询美元转组织本位币汇率
                        String exchangeRate4sourceUSDKey = 6 + "_" + groupAccCurrencyId + "_" + exratetable + "_" + sdf.format(date) + "_" + isIndirect4sourceUSD;
                        if (exchangeRate4sourceUSDMap.containsKey(exchangeRate4sourceUSDKey)) {
                            exchangeRate4sourceUSD = exchangeRate4sourceUSDMap.get(exchangeRate4sourceUSDKey);
                        } else {
                            exchangeRate4sourceUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(6L, groupAccCurrencyId, exratetable, date, isIndirect4sourceUSD);
                            exchangeRate4sourceUSDMap.put(exchangeRate4sourceUSDKey, exchangeRate4sourceUSD);
                        }

                        // Both leg rates are fetched before either is checked. A missing one logs
                        // the row and skips it; the bill then has no head in headDyMap, so its
                        // later rows add nothing.
                        if(exchangeRate4TargetUSD == null) {
                            GroupAcctDataHelper.checkExchangeRate4TargetUSD(collector, errIds, row, errorhead,
                                    billLocalCurrencyId, currencyName, getResultRowMeta(), rowMeta);
                            continue;
                        }

                        if(exchangeRate4sourceUSD == null){
                            GroupAcctDataHelper.checkExchangeRate4sourceUSD(collector, errIds, row, errorhead,
                                    billLocalCurrencyId, currencyName, getResultRowMeta(), rowMeta);
                            continue;
                        }
                    }

                }

                // The bill type follows the accounttype of the bill's first row: standard cost
                // builds cal_stdcostdiffbill, any other value builds cal_costadjust_subentity.
                MainEntityType billEntityType = entityType;
                if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
                    billEntityType = adjustEntityType;
                }
                DynamicObject newDyc = new DynamicObject(billEntityType);
                // Voucher fields are never copied, so the new bill carries no voucher link;
                // non-standard bills copy only keys that both head layouts share.
                for (String key : headKeys) {
                    if(AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
                        if(!"vouchernum".equals(key) && !"isvoucher".equals(key) && !"voucherid".equals(key)){
                            newDyc.set(key, row.get(key));
                        }
                    } else if(adjustheadKeys.contains(key)){
                        if(!"vouchernum".equals(key) && !"isvoucher".equals(key) && !"voucherid".equals(key)){
                            newDyc.set(key, row.get(key));
                        }
                    }

                }
                // Set after the copy so these overwrite copied values, tying the bill to the group
                // account, its org and its currency.
                newDyc.set("costaccount", groupAcctId);
                newDyc.set("calorg", calOrgId);
                newDyc.set("currency", groupAccCurrencyId);
                // A bookdate after groupEnddate gets the period containing that date, looked up
                // once per date and cached. Otherwise, or when no period is found, currentPeriod
                // is used. A failed lookup is not cached and is retried for the next bill with
                // that date.
                Date bookdate = row.getDate("bookdate");
                Long period = currentPeriod;
                if (bookdate != null && groupEnddate!=null && bookdate.compareTo(groupEnddate) > 0) {
                    Long currentPeriodtemp =  bookDatePeriodMap.get(bookdate);
                    if(currentPeriodtemp == null) {
                        DynamicObject periodDy = PeriodHelper.getPeriodByDate(bookdate, groupAcctId);
                        if (periodDy != null) {
                            period = periodDy.getLong("id");
                            bookDatePeriodMap.put(bookdate, period);
                        }
                    }else {
                        period = currentPeriodtemp;
                    }
                }
                newDyc.set("period", period);

                // Non-standard bills get difftype "B". Each head takes a fresh id from its own
                // entity's generator, while the source id still keys headDyMap.
                if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
                    newDyc.set("difftype", "B");
                    IDGenerator idGenerator = new IDGenerator("cal_costadjust_subentity");
                    newDyc.set("id", idGenerator.getId());
                } else {
                    IDGenerator idGenerator = new IDGenerator("cal_stdcostdiffbill");
                    newDyc.set("id", idGenerator.getId());
                }
                headDyMap.put(headId, newDyc);
            }

            // newDyc is null for a bill whose rate checks failed, so such rows add no entry or
            // detail.
            DynamicObject newDyc = headDyMap.get(headId);
            Long entryId = row.getLong("ENTRYENTITY.ID");
            if (newDyc != null) {
                // One entry per head and source entry id; later rows of the same entry only add
                // details.
                String headEntryKey = headId + "_" + entryId;
                if (hasExHeadEntryStr.add(headEntryKey)) {
                    DynamicObjectCollection entryDycs = newDyc.getDynamicObjectCollection("entryentity");
                    DynamicObject newEntryDyc = entryDycs.addNew();

                    // Per entry field: non-standard bills skip keys their entry layout lacks;
                    // adjustamt is always converted; AMT_FIELDS are converted only for standard
                    // cost; other fields are copied, except the two groupdiffbill fields on
                    // non-standard bills.
                    for (String key : entryKeys) {
                        BigDecimal adjustamt = BigDecimal.ZERO;
                        if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) && !adjustentryKeys.contains(key)) {
                            continue;
                        }
                        if ("adjustamt".equals(key)) {
                            adjustamt = GroupAcctDataHelper.getCalCost(row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD, convertMode4sourceUSD,
                                    exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, key);
                            newEntryDyc.set(key, adjustamt);
                            continue;
                        }
                        if (AMT_FIELDS.contains(key)) {
                            if(AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
                                adjustamt = GroupAcctDataHelper.getCalCost(row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD, convertMode4sourceUSD,
                                        exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, key);
                                newEntryDyc.set(key, adjustamt);
                            }
                            continue;
                        }
                        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
                            newEntryDyc.set(key, row.get(key));
                        }else {
                            if(!"groupdiffbillid".equals(key) && !"groupdiffbillnum".equals(key)){
                                newEntryDyc.set(key, row.get(key));
                            }
                        }
                    }
                    // Keyed by entry id alone; the detail step below finds its entry through this
                    // map.
                    entryIdDyMap.put(entryId, newEntryDyc);
                }
            }

            DynamicObject entryDy = entryIdDyMap.get(entryId);
            if (entryDy != null) {
                Long costelement = row.getLong("costelement");
                Long costsubelement = row.getLong("costsubelement");
                // One detail per cost element pair within an entry; repeated pairs add nothing.
                String headEntrySubelementKey = headId + "_" + entryId + "_" + costelement + "_" + costsubelement;
                if (hasExHeadEntrySubelementStr.add(headEntrySubelementKey)) {
                    DynamicObjectCollection entryDetailDycs = entryDy.getDynamicObjectCollection("subentryentity");
                    // Element mode: sub_adjustamt and, for standard cost only, SUB_AMT_FIELDS are
                    // converted by getCalCost under their own key.
                    if (calbycostelement) {
                        DynamicObject entryDetailDy = entryDetailDycs.addNew();
                        for (String key : entryDetailKeys) {
                            if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) && !adjustentryDetailKeys.contains(key)) {
                                continue;
                            }
                            BigDecimal cost = BigDecimal.ZERO;
                            if ("sub_adjustamt".equals(key)) {
                                cost = GroupAcctDataHelper.getCalCost(row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD, convertMode4sourceUSD,
                                        exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, key);
                                entryDetailDy.set(key, cost);
                                continue;
                            }
                            if (SUB_AMT_FIELDS.contains(key)) {
                                if(AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
                                    cost = GroupAcctDataHelper.getCalCost(row,  isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD, convertMode4sourceUSD,
                                            exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, key);

                                    entryDetailDy.set(key, cost);
                                }
                                continue;
                            }
                            if(AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
                                // sub_material and sub_currency read the row column without the
                                // "sub_" prefix, e.g. sub_material from material. For standard
                                // cost, costelement and costsubelement go into their "_id"
                                // variants, since the row holds their ids as longs.
                                if("sub_material".equals(key) || "sub_currency".equals(key)) {
                                    String newKey = key.replace("sub_", "");
                                    entryDetailDy.set(key, row.get(newKey));
                                } else {
                                    if("costelement".equals(key) || "costsubelement".equals(key)) {
                                        entryDetailDy.set(key + "_id", row.get(key));
                                    }else {
                                        entryDetailDy.set(key, row.get(key));
                                    }
                                }
                            }else {
                                if("sub_material".equals(key) || "sub_currency".equals(key)) {
                                    String newKey = key.replace("sub_", "");
                                    entryDetailDy.set(key, row.get(newKey));
                                }else {
                                    entryDetailDy.set(key, row.get(key));
                                }
                            }
                        }
                    } else {
                        // Outside element mode, only the one fixed element pair gets a detail, and
                        // it carries entry-level amounts: sub_adjustamt converted from the row's
                        // adjustamt, and each ddiff field from its diff field.
                        String hasMatSubelementKey = costelement + "_" + costsubelement;
                        // 材料成本要素_材料成本子要素
                        String matSubelementKey = "773126985240072192_773175233367685120";
                        if (matSubelementKey.equals(hasMatSubelementKey)) {
                            DynamicObject entryDetailDy = entryDetailDycs.addNew();
                            for (String key : entryDetailKeys) {
                                if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) && !adjustentryDetailKeys.contains(key)) {
                                    continue;
                                }
                                if ("sub_adjustamt".equals(key)) {
                                    BigDecimal cost =  GroupAcctDataHelper.getCalCost(row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD, convertMode4sourceUSD,
                                            exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, "adjustamt");
                                    entryDetailDy.set(key, cost);
                                    continue;
                                }
                                if (SUB_AMT_FIELDS.contains(key)) {
                                    if(AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
                                        // A null or zero detail amount leaves the field unset. A
                                        // nonzero one is converted from the entry field named by
                                        // removing the first "d", e.g. "ddiff_k" is read as
                                        // "diff_k".
                                        BigDecimal amt = row.getBigDecimal(key);
                                        if(amt == null || amt.compareTo(BigDecimal.ZERO) == 0){
                                            continue;
                                        }

                                        String newKey =key.replaceFirst("d", "");
                                        BigDecimal cost =  GroupAcctDataHelper.getCalCost(row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD, convertMode4sourceUSD,
                                                exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, newKey);

                                        entryDetailDy.set(key, cost);
                                    }
                                    continue;
                                }
                                if(AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
                                    if("sub_material".equals(key) || "sub_currency".equals(key)) {
                                        String newKey = key.replace("sub_", "");
                                        entryDetailDy.set(key, row.get(newKey));
                                    } else {
                                        if("costelement".equals(key) || "costsubelement".equals(key)) {
                                            entryDetailDy.set(key + "_id", row.get(key));
                                        }else {
                                            entryDetailDy.set(key, row.get(key));
                                        }
                                    }
                                }else {
                                    if("sub_material".equals(key) || "sub_currency".equals(key)) {
                                        String newKey = key.replace("sub_", "");
                                        entryDetailDy.set(key, row.get(newKey));
                                    }else {
                                        entryDetailDy.set(key, row.get(key));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Every row that passes the skip checks re-adds its bill's head, and the set holds one
            // reference per bill.
            dbResults.add(newDyc);
        }
        // The last partial batch is written after the loop whatever its size.
        if (dbResults.size() > 0) {
            writeDiffBillsDb(dbResults);
        }

    }

    /**
     * In a new transaction, splits heads into standard cost and adjust bills by entry accounttype
     * and rebuilds standard cost amounts from their details. It then saves each kind and updates
     * balances through GroupAcctDataHelper.updatebal. Only after the transaction closes without
     * error are the batch's error logs deleted.
     */
    private void writeDiffBillsDb(Set<DynamicObject> dbResults) {
        try (TXHandle tx = TX.requiresNew()) {
            try (TraceSpan span = Tracer.create("DiffWrite2DbFunction-writeDiffBillsDb", "DiffWrite2DbFunction-writeDiffBillsDb");) {

            //非标准成本的调整单据
            Set<DynamicObject> adjustResults = new HashSet<>(16);
            //标准成本调差单据
            Set<DynamicObject> diffResults = new HashSet<>(16);
            // Shared by both kinds, so a bill lands only in the set chosen by its first entry's
            // accounttype.
            Set<Long> insertEdIds = new HashSet<>(16);
            for (DynamicObject info : dbResults) {
                DynamicObjectCollection entryDycs = info.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryDy : entryDycs) {
                    String accounttype = entryDy.getString("accounttype");
                    Long headId = info.getLong("id");
                    if( AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {

                        if (insertEdIds.add(headId)) {
                            diffResults.add(info);
                        }

                        // Standard cost entry amounts are rebuilt from the details, replacing the
                        // converted values set in reduce. Example, other fields zero: details with
                        // ddiff_g 3 and ddiff_h 2, and with ddiff_g 1, give sub_adjustamt 5 and 1,
                        // and the entry gets diff_g 4, diff_h 2 and adjustamt 6. An entry without
                        // details ends with all at zero.
                        BigDecimal diff_g = BigDecimal.ZERO;
                        BigDecimal diff_h = BigDecimal.ZERO;
                        BigDecimal diff_k = BigDecimal.ZERO;
                        BigDecimal diff_p = BigDecimal.ZERO;
                        BigDecimal diff_q = BigDecimal.ZERO;
                        BigDecimal diff_r = BigDecimal.ZERO;
                        BigDecimal diff_m = BigDecimal.ZERO;
                        BigDecimal diff_s = BigDecimal.ZERO;
                        BigDecimal diff_t = BigDecimal.ZERO;
                        BigDecimal diff_c = BigDecimal.ZERO;
                        BigDecimal diff_x = BigDecimal.ZERO;
                        BigDecimal diff_w = BigDecimal.ZERO;
                        BigDecimal diff_y = BigDecimal.ZERO;
                        DynamicObjectCollection subentryEntitys = entryDy.getDynamicObjectCollection("subentryentity");
                        for (DynamicObject subentryentity : subentryEntitys) {
                            // sub_adjustamt is overwritten with the sum of the thirteen detail
                            // fields.
                            BigDecimal subTotalAmt = BigDecimal.ZERO;
                            for(String field:SUB_AMT_FIELDS){
                                subTotalAmt = subTotalAmt.add(subentryentity.getBigDecimal(field));
                            }
                            subentryentity.set("sub_adjustamt", subTotalAmt);

                            // A null detail field is left out of its entry total.
                            if (subentryentity.getBigDecimal("ddiff_g") != null) {
                                diff_g = diff_g.add(subentryentity.getBigDecimal("ddiff_g"));
                            }
                            if (subentryentity.getBigDecimal("ddiff_h") != null) {
                                diff_h = diff_h.add(subentryentity.getBigDecimal("ddiff_h"));
                            }
                            if (subentryentity.getBigDecimal("ddiff_k") != null) {
                                diff_k = diff_k.add(subentryentity.getBigDecimal("ddiff_k"));
                            }
                            if (subentryentity.getBigDecimal("ddiff_p") != null) {
                                diff_p = diff_p.add(subentryentity.getBigDecimal("ddiff_p"));
                            }
                            if (subentryentity.getBigDecimal("ddiff_q") != null) {
                                diff_q = diff_q.add(subentryentity.getBigDecimal("ddiff_q"));
                            }
                            if (subentryentity.getBigDecimal("ddiff_r") != null) {
                                diff_r = diff_r.add(subentryentity.getBigDecimal("ddiff_r"));
                            }
                            if (subentryentity.getBigDecimal("ddiff_m") != null) {
                                diff_m = diff_m.add(subentryentity.getBigDecimal("ddiff_m"));
                            }
                            if (subentryentity.getBigDecimal("ddiff_s") != null) {
                                diff_s = diff_s.add(subentryentity.getBigDecimal("ddiff_s"));
                            }
                            if (subentryentity.getBigDecimal("ddiff_t") != null) {
                                diff_t = diff_t.add(subentryentity.getBigDecimal("ddiff_t"));
                            }
                            if (subentryentity.getBigDecimal("ddiff_c") != null) {
                                diff_c = diff_c.add(subentryentity.getBigDecimal("ddiff_c"));
                            }
                            if (subentryentity.getBigDecimal("ddiff_x") != null) {
                                diff_x = diff_x.add(subentryentity.getBigDecimal("ddiff_x"));
                            }
                            if (subentryentity.getBigDecimal("ddiff_w") != null) {
                                diff_w = diff_w.add(subentryentity.getBigDecimal("ddiff_w"));
                            }
                            if (subentryentity.getBigDecimal("ddiff_y") != null) {
                                diff_y = diff_y.add(subentryentity.getBigDecimal("ddiff_y"));
                            }
                        }

                        BigDecimal totalAdjustamt = BigDecimal.ZERO;
                        totalAdjustamt = diff_g.add(diff_h).add(diff_k).add(diff_p).add(diff_q).add(diff_r).add(diff_m)
                                .add(diff_s).add(diff_t).add(diff_c).add(diff_x).add(diff_w).add(diff_y);

                        entryDy.set("diff_g", diff_g);
                        entryDy.set("diff_h", diff_h);
                        entryDy.set("diff_k", diff_k);
                        entryDy.set("diff_p", diff_p);
                        entryDy.set("diff_q", diff_q);
                        entryDy.set("diff_r", diff_r);
                        entryDy.set("diff_m", diff_m);
                        entryDy.set("diff_s", diff_s);
                        entryDy.set("diff_t", diff_t);
                        entryDy.set("diff_c", diff_c);
                        entryDy.set("diff_x", diff_x);
                        entryDy.set("diff_w", diff_w);
                        entryDy.set("diff_y", diff_y);
                        entryDy.set("adjustamt", totalAdjustamt);
                    } else {
                        if (insertEdIds.add(headId)) {
                            adjustResults.add(info);
                        }
                    }
                }
            }
            // Standard cost bills are saved before adjust bills; updatebal receives the saved
            // objects together with their entity name.
            if (!diffResults.isEmpty()) {
                DynamicObject[] infos = SaveServiceHelper.save(diffResults.toArray(new DynamicObject[diffResults.size()]));
                GroupAcctDataHelper.updatebal(infos,"cal_stdcostdiffbill");
            }
            if (!adjustResults.isEmpty()) {
                DynamicObject[] infos = SaveServiceHelper.save(adjustResults.toArray(new DynamicObject[adjustResults.size()]));
                GroupAcctDataHelper.updatebal(infos,"cal_costadjust_subentity");
            }
            } catch (Throwable e) {
                // Marks the transaction for rollback before rethrowing, so none of this batch's
                // saves or balance updates are committed and the error-log deletion below is not
                // reached.
                tx.markRollback();
                throw e;
            }
        }
        //删除错误日志
        new GroupAcctErrorLogHelper().deleteLog(dbResults);
    }


    // 返回错误日志的RowMeta
    @Override
    public RowMeta getResultRowMeta() {
        // Error-log row layout; the collector receives only error-log rows, so the function's
        // output is errors while the bills go straight to the database.
        RowMeta rowMeta = new GroupAcctErrorLogHelper().getErrRowMeta();
        return rowMeta;
    }

}
