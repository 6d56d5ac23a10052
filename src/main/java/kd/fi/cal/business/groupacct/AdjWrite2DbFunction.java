/*
 * Turns grouped cost-adjustment rows into group-account cost adjustment bills
 * (cal_costadjust_subentity) and saves them. reduce wraps the rows in a DataSet, drops rows
 * removed by GroupAcctBillExcludeHelper and sorts by bill id. It then walks the rows once. Rows
 * flagged not to generate, or carrying an error message, go to the error log through the
 * collector. The other rows build a head per bill, an entry per entry id and cost-element detail
 * lines, with amounts converted into the group account's currency. Finished heads collect in a set
 * that writeCostAdjustsDb saves in its own transaction, in batches split only at bill boundaries.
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
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostAccount;

/**
 * 调整单:集团核算单据写入数据库
 */
public class AdjWrite2DbFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Metadata of the incoming rows; used to rebuild them as a DataSet and to find the errmsg
	 * column index.
	 */
	private final RowMeta rowMeta;

	/**
	 * Organisation, inner-supplier and inner-customer id sets are only handed on to the bill
	 * exclusion step in reduce.
	 */
	private final Set<Long> rangeOrgIds;

    private final Set<Long> innerSupIds;

    private final Set<Long> innerCusIds;

	private Long groupAcctId;

	/**
	 * Group account currency; bills in another local currency are converted into it, either
	 * directly or through currency id 6.
	 */
	private long groupAccCurrencyId;

	private int amtPrecision;

	/**
	 * Exchange-rate table id used in every rate lookup and in the rate cache keys.
	 */
	private Long exratetable;

	/**
	 * When true, every cost element/sub-element row becomes a detail line; otherwise only one
	 * fixed pair does.
	 */
	private Boolean calbycostelement;

	private String currencyName;

	private Long currentPeriod;

	private Long calOrgId;

	/**
	 * Bills booked after this date get the period found for their book date instead of
	 * currentPeriod.
	 */
	private Date groupEnddate;

	public AdjWrite2DbFunction(RowMeta rowMeta, Long groupAcctId, Map<Long, CostAccount> costAccountMap, Set<Long> rangeOrgIds, Set<Long> innerSupIds, Set<Long> innerCusIds) {
		this.rowMeta = rowMeta;
		this.groupAcctId = groupAcctId;
		// If the map has no account for groupAcctId, the account-derived fields keep their
		// defaults: zero for the primitive currency id and precision, null for the rest.
		CostAccount costAccount = costAccountMap.get(groupAcctId);
		if (costAccount != null){
		    this.groupAccCurrencyId = costAccount.getCurrencyId();
			this.amtPrecision = costAccount.getAmtPrecision();
			this.exratetable = costAccount.getExratetable();
			this.calbycostelement = costAccount.getCalbycostelement();
			this.currencyName = costAccount.getCurrencyName();
			this.currentPeriod = costAccount.getCurrentPeriod();
			this.calOrgId = costAccount.getCalOrgId();
			this.groupEnddate = costAccount.getGroupEnddate();
		}
		this.rangeOrgIds = rangeOrgIds;
        this.innerSupIds = innerSupIds;
        this.innerCusIds = innerCusIds;
	}

	/**
	 * Builds the group account cost adjustment bills from the grouped rows and saves them in batches.
	 */
	@Override
	public void reduce(Iterable<RowX> iter, Collector collector) {
		DataSet srcDataSet = RowXIterator.createDataSet(iter, rowMeta);

        // Metadata of the target bill; the field sets of its head, entryentity and subentryentity
        // levels decide which row columns are copied to each level.
        MainEntityType fdt = EntityMetadataCache.getDataEntityType("cal_costadjust_subentity");
        Set<String> headKeys = ((EntityType) fdt.getAllEntities().get("cal_costadjust_subentity")).getFields().keySet();
        Set<String> entryKeys = ((EntityType) fdt.getAllEntities().get("entryentity")).getFields().keySet();
        Set<String> entryDetailKeys = ((EntityType) fdt.getAllEntities().get("subentryentity")).getFields().keySet();

        // Heads of the current batch; the head of every processed row is added here.
        Set<DynamicObject> dbResults = new HashSet<>(16);
        // Batch threshold: a write happens once more than 5000 heads are pending and a new bill id
        // starts.
        int size = 5000;
        // Ids of rejected bills; any later row of the same bill is skipped.
        Set<Long> errIds = new HashSet<>(16);
        String[] fieldNames = srcDataSet.getRowMeta().getFieldNames();
        List<String> lFields = Arrays.stream(fieldNames).map(k -> k.toLowerCase()).collect(Collectors.toList());
        // Head and entry fields are narrowed to the columns the rows actually carry, compared in
        // lower case; detail fields are not narrowed.
        headKeys.retainAll(lFields);
        entryKeys.retainAll(lFields);

        // Per-batch dedup state: bill ids that have a head, head_entry keys that have an entry,
        // and head_entry_element_subelement keys that have a detail line, plus lookups from bill
        // id to head and from entry id to entry.
        Set<Long> hasExHeadIdSet = new HashSet<>(16);
        Set<String> hasExHeadEntryStr = new HashSet<>(16);
        Map<Long, DynamicObject> headDyMap = new HashMap<>(16);
        Set<String> hasExHeadEntrySubelementStr = new HashSet<>(16);
        Map<Long, DynamicObject> entryIdDyMap = new HashMap<>(16);

        DataSet dataSet = new GroupAcctBillExcludeHelper().dealGroupAcctBillExclude("cal_costadjustbill", srcDataSet, rangeOrgIds, innerSupIds, innerCusIds);
        // Sorting by id keeps each bill's rows together, which the per-bill rejection, the reuse
        // of the rate variables and the bill-boundary flush all depend on.
        dataSet = dataSet.orderBy(new String[] { "id", "errmsg desc", "needgen" });
        // Conversion state is set when a bill's first row is seen and reused for its later rows;
        // "1" marks a direct quote and "2" an indirect one.
        String convertMode = "1";
        String convertMode4TargetUSD = null,convertMode4sourceUSD = null;
        BigDecimal exchangeRate4TargetUSD = null,exchangeRate4sourceUSD = null,exchangeRate = null;
        boolean isSameLocalCurrency = false;
        // Caches keyed by currency pair and formatted book date (rate caches also by rate table
        // and quote type), so each lookup runs once per reduce call; a batch flush does not clear
        // them.
        Map<String, Boolean> isIndirectMap = new HashMap<>(16);
        Map<String, BigDecimal> exchangeRateMap = new HashMap<>(16);
        Map<String, Boolean> isIndirect4TargetUSDMap = new HashMap<>(16);
        Map<String, BigDecimal> exchangeRate4TargetUSDMap = new HashMap<>(16);
        Map<String, Boolean> isIndirect4sourceUSDMap = new HashMap<>(16);
        Map<String, BigDecimal> exchangeRate4sourceUSDMap = new HashMap<>(16);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Period id per book date, filled only for dates after groupEnddate.
        Map<Date, Long> bookDatePeriodMap = new HashMap<>(16);
        Long beforeOldGroupId = null;
        for (Row row : dataSet) {
            // A row with needgen false rejects its whole bill, rows of an already rejected bill
            // are dropped, and a row with an error message is written to the collector as an
            // error-log row and rejects its bill.
            if (!row.getBoolean("needgen")) {
                errIds.add(row.getLong("id"));
                continue;
            } else if (errIds.contains(row.getLong("id"))) {
                continue;
            } else {
                String errMsg = row.getString(rowMeta.getFieldIndex("errmsg"));
                if (StringUtils.isNotEmpty(errMsg)) {
                    RowMeta resultRowMeta = getResultRowMeta();
                    new GroupAcctErrorLogHelper().collectNewRow(collector, row, errIds, rowMeta, resultRowMeta, null);
                    errIds.add(row.getLong("id"));
                    continue;
                }
            }

            String errorhead = row.getString("billno");
            Long headId = row.getLong("id");
            // The first row never counts as a bill change; after it, any id that differs from the
            // previous row's id does.
            boolean isDiffGroupId = beforeOldGroupId == null ? false : !beforeOldGroupId.equals(headId);
            beforeOldGroupId = headId;
            // The flush runs before the current row is handled, so the new bill starts in an empty
            // batch; e.g. with 5001 heads pending, the first row of the next bill writes them and
            // clears all per-batch state, rejected ids included.
            if (isDiffGroupId && dbResults.size() > size) {
                this.writeCostAdjustsDb(dbResults);
                dbResults.clear();
                hasExHeadIdSet.clear();
                hasExHeadEntryStr.clear();
                headDyMap.clear();
                hasExHeadEntrySubelementStr.clear();
                entryIdDyMap.clear();
                errIds.clear();
            }

            // Only a bill's first row resolves its currency conversion, period and head fields.
            if (hasExHeadIdSet.add(headId)) {
                Long billLocalCurrencyId = row.getLong("currency");
                // The Long is unboxed, so values are compared; a match skips every rate lookup.
                isSameLocalCurrency = groupAccCurrencyId ==  billLocalCurrencyId;
                Date date = row.getDate("bookdate");
                if (!isSameLocalCurrency) {
                    // A bill currency id of 0 converts at rate 1 with no lookup.
                    if (billLocalCurrencyId.longValue() == 0) { // no currency
                        exchangeRate = BigDecimal.ONE;
                    } else {
                        // Quote type (direct or indirect) for the pair on the book date, cached
                        // per pair and date.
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

                    // With no direct rate: if either side is already currency 6 there is no other
                    // route, so an error row is emitted and the row skipped; otherwise conversion
                    // takes two legs, bill currency to 6 and 6 to group currency, each with its
                    // own quote type and rate.
                    if (exchangeRate == null) {
                        if (billLocalCurrencyId.longValue() == 6 || groupAccCurrencyId == 6) {
                            GroupAcctDataHelper.checkBillLocalCurrencyId(collector, errIds, row, errorhead, billLocalCurrencyId, currencyName, this.getResultRowMeta(), rowMeta);
                            continue;
                        }

                        String isIndirect4TargetUSDKey = billLocalCurrencyId + "_" + 6 + "_" + sdf.format(date);
                        boolean isIndirect4TargetUSD = false;
                        if (isIndirect4TargetUSDMap.containsKey(isIndirect4TargetUSDKey)) {
                            isIndirect4TargetUSD = isIndirect4TargetUSDMap.get(isIndirect4TargetUSDKey);
                        } else {
                            isIndirect4TargetUSD = BaseDataServiceHelper.getRateConversionConfig(billLocalCurrencyId, 6L, date);
                            isIndirect4TargetUSDMap.put(isIndirect4TargetUSDKey, isIndirect4TargetUSD);
                        }
                        convertMode4TargetUSD = "1";
                        if (isIndirect4TargetUSD) {
                            convertMode4TargetUSD = "2";
                        }
                        String exchangeRate4TargetUSDKey = billLocalCurrencyId + "_" + 6 + "_" + exratetable + "_" + sdf.format(date) + "_" + isIndirect4TargetUSD;
                        if (exchangeRate4TargetUSDMap.containsKey(exchangeRate4TargetUSDKey)) {
                            exchangeRate4TargetUSD = exchangeRate4TargetUSDMap.get(exchangeRate4TargetUSDKey);
                        } else {
                            exchangeRate4TargetUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(billLocalCurrencyId, 6L, exratetable, date, isIndirect4TargetUSD);
                            exchangeRate4TargetUSDMap.put(exchangeRate4TargetUSDKey, exchangeRate4TargetUSD);
                        }

                        String isIndirect4sourceUSDKey = 6 + "_" + groupAccCurrencyId + "_" + sdf.format(date);
                        boolean isIndirect4sourceUSD = false;
                        if (isIndirect4sourceUSDMap.containsKey(isIndirect4sourceUSDKey)) {
                            isIndirect4sourceUSD = isIndirect4sourceUSDMap.get(isIndirect4sourceUSDKey);
                        } else {
                            isIndirect4sourceUSD = BaseDataServiceHelper.getRateConversionConfig(6L, groupAccCurrencyId, date);
                            isIndirect4sourceUSDMap.put(isIndirect4sourceUSDKey, isIndirect4sourceUSD);
                        }
                        convertMode4sourceUSD = "1";
                        if (isIndirect4sourceUSD) {
                            convertMode4sourceUSD = "2";
                        }
                        String exchangeRate4sourceUSDKey = 6 + "_" + groupAccCurrencyId + "_" + exratetable + "_" + sdf.format(date) + "_" + isIndirect4sourceUSD;
                        if (exchangeRate4sourceUSDMap.containsKey(exchangeRate4sourceUSDKey)) {
                            exchangeRate4sourceUSD = exchangeRate4sourceUSDMap.get(exchangeRate4sourceUSDKey);
                        } else {
                            exchangeRate4sourceUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(6L, groupAccCurrencyId, exratetable, date, isIndirect4sourceUSD);
                            exchangeRate4sourceUSDMap.put(exchangeRate4sourceUSDKey, exchangeRate4sourceUSD);
                        }

                        // A missing rate on either leg logs an error row and skips the row before
                        // any head is stored for the bill.
                        if (exchangeRate4TargetUSD == null) {
                            GroupAcctDataHelper.checkExchangeRate4TargetUSD(collector, errIds, row, errorhead, billLocalCurrencyId, currencyName, getResultRowMeta(), rowMeta);
                            continue;
                        }

                        if (exchangeRate4sourceUSD == null) {
                            GroupAcctDataHelper.checkExchangeRate4sourceUSD(collector, errIds, row, errorhead, billLocalCurrencyId, currencyName, getResultRowMeta(), rowMeta);
                            continue;
                        }
                    }
                }

                DynamicObject newDyc = new DynamicObject(fdt);
                for (String key : headKeys) {
                    // Voucher fields are never copied; costaccount, calorg and currency are then
                    // overwritten with the group account's values.
                    if (!"vouchernum".equals(key) && !"isvoucher".equals(key) && !"voucherid".equals(key)) {
                        newDyc.set(key, row.get(key));
                    }
                }
                newDyc.set("costaccount", groupAcctId);
                newDyc.set("calorg", calOrgId);
                newDyc.set("currency", groupAccCurrencyId);
                Date bookdate = row.getDate("bookdate");
				// The default is the account's current period. A book date after groupEnddate uses
				// the period PeriodHelper finds, cached per date. If none is found, currentPeriod
				// stays and nothing is cached.
				Long period = currentPeriod;
				if (bookdate != null && groupEnddate != null && bookdate.compareTo(groupEnddate) > 0) {
					Long currentPeriodtemp = bookDatePeriodMap.get(bookdate);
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
                headDyMap.put(headId, newDyc);
            }
            // Null when the bill's first row failed the rate checks; no entry or detail is then
            // built for this row.
            DynamicObject newDyc = headDyMap.get(headId);

            Long entryId = row.getLong("entryId");
            if (newDyc != null) {
                String headEntryKey = headId + "_" + entryId;
                // One entry per bill and entry id; adjustamt is converted into the group currency
                // and the other entry fields are copied as they stand.
                if (hasExHeadEntryStr.add(headEntryKey)) {
                    DynamicObjectCollection entryDycs = newDyc.getDynamicObjectCollection("entryentity");
                    DynamicObject newEntryDyc = entryDycs.addNew();
                    for (String key : entryKeys) {
                        BigDecimal adjustamt = BigDecimal.ZERO;
                        if ("adjustamt".equals(key)) {
                            adjustamt = GroupAcctDataHelper.getCalCost(row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD, convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD, amtPrecision, key);
                            newEntryDyc.set(key, adjustamt);
                        } else {
                            newEntryDyc.set(key, row.get(key));
                        }
                    }
                    // Keyed by entry id alone, so later rows of the same entry find it here.
                    entryIdDyMap.put(entryId, newEntryDyc);
                }
            }
            DynamicObject entryDy = entryIdDyMap.get(entryId);

            if (entryDy != null) {
            	Long costelement = row.getLong("costelement");
            	Long costsubelement = row.getLong("costsubelement");
            	// One detail line per bill, entry, cost element and sub-element combination;
            	// repeat rows for the same combination add nothing.
            	String headEntrySubelementKey = headId + "_" + entryId + "_"+ costelement + "_" + costsubelement;
                if (hasExHeadEntrySubelementStr.add(headEntrySubelementKey)) {
                    DynamicObjectCollection entryDetailDycs = entryDy.getDynamicObjectCollection("subentryentity");
                    // Per-element accounting copies every detail field and converts the row's own
                    // sub_adjustamt.
                    if(calbycostelement) {
                        DynamicObject entryDetailDy = entryDetailDycs.addNew();
                        for (String key : entryDetailKeys) {
                            if ("sub_adjustamt".equals(key)) {
                                BigDecimal cost = GroupAcctDataHelper.getCalCost(row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD, convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD,amtPrecision, key);
                                entryDetailDy.set(key, cost);
                            } else {
                                entryDetailDy.set(key, row.get(key));
                            }
                        }
                    }else{
                    	// 不按成本要素核算时只保留该固定成本要素/子要素的明细，金额取分录金额
                        String hasMatSubelementKey = costelement + "_" + costsubelement;
                        String matSubelementKey = "773126985240072192_773175233367685120";
                        // Only rows whose pair equals matSubelementKey produce a detail line; rows
                        // with any other pair add nothing to subentryentity.
                        if(matSubelementKey.equals(hasMatSubelementKey)) {
                        	DynamicObject entryDetailDy = entryDetailDycs.addNew();
                            for (String key : entryDetailKeys) {
                                if ("sub_adjustamt".equals(key)) {
                                	String newKey = key.replace("sub_", "");
                                    BigDecimal cost = GroupAcctDataHelper.getCalCost(row, isSameLocalCurrency, exchangeRate, convertMode, convertMode4TargetUSD, convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD,amtPrecision, newKey);
                                    entryDetailDy.set(key, cost);
                                } else {
                                    entryDetailDy.set(key, row.get(key));
                                }
                            }
                        } 
                    }
                }
            }
            // The bill's head is added for every row that reaches here, including rows that built
            // nothing new.
            dbResults.add(newDyc);
        }

        // Writes whatever is left pending after the last row.
        if (dbResults.size() > 0) {
            this.writeCostAdjustsDb(dbResults);
        }
	}

    /**
     * Recomputes each entry's adjustamt as the sum of its detail sub_adjustamt values, with null
     * counted as zero, replacing the converted entry amount set in reduce; e.g. details of 10.00
     * and 2.50 give 12.50, and an entry with no details gets zero. Then saves in a new transaction
     * and updates balances with updatebal.
     */
    private void writeCostAdjustsDb(Set<DynamicObject> dbResults) {
        try (TXHandle tx = TX.requiresNew()) {
            try (TraceSpan span = Tracer.create("AdjWrite2DbFunction-writeCostAdjustsDb", "AdjWrite2DbFunction-writeCostAdjustsDb")) {
                for (DynamicObject info : dbResults) {
                    DynamicObjectCollection entryDycs = info.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entryDy : entryDycs) {
                        DynamicObjectCollection subentryEntitys = entryDy.getDynamicObjectCollection("subentryentity");
                        BigDecimal totalCost = BigDecimal.ZERO;
                        for (DynamicObject subentryEntity : subentryEntitys) {
                            BigDecimal sub_adjustamt = subentryEntity.getBigDecimal("sub_adjustamt");
                            if (sub_adjustamt == null) {
                                sub_adjustamt = BigDecimal.ZERO;
                            }
                            totalCost = totalCost.add(sub_adjustamt);
                        }
                        entryDy.set("adjustamt", totalCost);
                    }
                }
                DynamicObject[] infos = SaveServiceHelper.save(dbResults.toArray(new DynamicObject[dbResults.size()]));
                GroupAcctDataHelper.updatebal(infos, "cal_costadjust_subentity");
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        // Runs after the transaction has closed, passing the batch to deleteLog.
        new GroupAcctErrorLogHelper().deleteLog(dbResults);
    }

    /**
     * Row metadata of the error-log rows emitted to the collector.
     */
    public RowMeta getResultRowMeta() {
        RowMeta rowMeta = new GroupAcctErrorLogHelper().getErrRowMeta();
        return rowMeta;
    }

}
