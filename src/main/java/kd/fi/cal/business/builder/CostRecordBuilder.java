/*
 * Builds a cost record (entity cal_costrecord_subentity) from an inbound or outbound costing bill,
 * with one entry for each bill line and amounts restated in the cost book's local currency. The
 * constructor does all lookups up front. It classifies the bill and resolves the book's current,
 * start and book-date periods, its discharge type and its rebuild parameter, using a
 * CostAccountCache map keyed by book id that callers share across builders. It also fixes the
 * exchange rate, either a direct rate or two legs through currency id 6. createCostRecord then
 * runs buildHeader, which decides the period, write-off and voucher flags, and then buildEntry,
 * which copies lines and converts costs through convertAmount and getTargetAmount.
 */
package kd.fi.cal.business.builder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 由核算单生成核算成本记录
 * 
 */
public class CostRecordBuilder {

    /**
     * 源单
     */
    private DynamicObject calBill;

    /**
     * 成本账簿
     */
    private DynamicObject costAccount;

    /**
     * 当前期间
     */
    private DynamicObject currentperiod;

    /**
     * 启用期间
     */
    private DynamicObject startperiod;

    /**
     * 错误信息前缀
     */
    private String errorhead;

    /**
     * 是否是采购入库
     */
    private boolean isPur;

    /**
     * 是否是销售出库或销售退货
     */
    private boolean isSale;

    /**
     * 是否是委外
     */
    private boolean isOmin;

    /**
     * Set in init when the business entity number is im_osmaterialreqoutbill; together with isSale
     * it decides how buildHeader picks the period of an initial bill.
     */
    private boolean isOmReqOut;// 委外领料出库
    /**
     * 汇率折算方式
     */
    private String convertMode;

    /**
     * Only set when no direct rate exists: "1" makes getTargetAmount multiply by
     * exchangeRate4TargetUSD and "2" makes it divide, depending on the indirect-quote config for
     * that leg.
     */
    private String convertMode4TargetUSD;

    /**
     * Same rule as convertMode4TargetUSD, applied to the second leg from currency id 6 into the
     * book currency.
     */
    private String convertMode4sourceUSD;

    /**
     * 单据本位币到账簿本位币的汇率
     */
    private BigDecimal exchangeRate = null;

    /**
     * 本币转美元 汇率
     */
    private BigDecimal exchangeRate4TargetUSD = null;

    /**
     * 美元转本币 汇率
     */
    private BigDecimal exchangeRate4sourceUSD = null;

    /**
     * 金额精度
     */
    private int amtPrecision;

    /**
     * 单价精度
     */
    private int pricePrecision;

    /**
     * Either "IN" or "OUT", taken from the source entity name in init; buildEntry uses it to
     * choose whether to copy the balance supplier or the balance customer and product fields.
     */
    private String calBillType;

    /**
     * 本币源单本位币和目标成本核算的本位币是否一致
     */
    private boolean isSameLocalCurrency;

    /**
     * 扩展字段集合
     */
    private Set<String> exFieldSet;

    /**
     * Metadata of the source bill's entity; buildEntry looks up extension fields here to tell
     * base-data properties, which are copied through their "_id" key, from plain ones.
     */
    private MainEntityType calEntityType;

    /**
     * 冲销方式
     */
    private String dischargetype;

    /**
     * 源单记账日期所在期间
     */
    private Long bizDatePeriod;

    /**
     * 过账重建是否启用业务发生日期所在期间启用临时凭证
     */
    private boolean isRepeatTemp;

    /**
     * When false, init skips the book-date-before-current-period check, and buildHeader puts
     * initial purchase or outsourced bills into the start period.
     */
    private boolean checkPeriod = true;

    /**
     * Validates the book date against the current period; equivalent to the five-argument form
     * with true.
     */
    public CostRecordBuilder(DynamicObject calbill, DynamicObject account, Set<String> exFieldSet,
            Map<Long, CostAccountCache> costAccountCache) {
        init(calbill, account, exFieldSet, costAccountCache, true);
    }

    /**
     * Lets the caller turn off the current-period check, for example when rebuilding initial bills
     * into the start period.
     */
    public CostRecordBuilder(DynamicObject calbill, DynamicObject account, Set<String> exFieldSet,
                             Map<Long, CostAccountCache> costAccountCache,boolean isCheckPeriod) {
        init(calbill, account, exFieldSet, costAccountCache, isCheckPeriod);
    }

    /**
     * Runs once per builder and fills every field that buildHeader and buildEntry read, throwing
     * KDBizException on any condition that would make the record unusable. The per-book cache is
     * filled on the first builder for a book and reused afterwards.
     */
    private void init(DynamicObject calbill, DynamicObject account, Set<String> exFieldSet,
                      Map<Long, CostAccountCache> costAccountCache, boolean isCheckPeriod) {
        this.checkPeriod = isCheckPeriod;
        this.calBill = calbill;
        this.costAccount = account;
        this.exFieldSet = exFieldSet;
        // The entity name, not the business entity, decides the IN/OUT type; any other entity is
        // rejected before any period or rate lookup runs.
        String calbillEntityName = calBill.getDataEntityType().getName();
        calEntityType = MetadataServiceHelper.getDataEntityType(calbillEntityName);
        if ("cal_outcalbill".equals(calbillEntityName)) {
            calBillType = "OUT";
        } else if ("cal_incalbill".equals(calbillEntityName)) {
            calBillType = "IN";
        } else {
            String msg = String.format(
                    ResManager.loadKDString("当前单据类型“%1$s”不能生成核算成本记录。", "CostRecordBuilder_15",
                            "fi-cal-business", new Object[0]),
                    calbillEntityName);
            throw new KDBizException(msg);
        }

        // Prefix that later messages pass as their first argument, built from the book number and
        // name.
        String errorMsg = String.format(ResManager.loadKDString("在成本账簿“%1$s”下生成核算成本记录失败：",
                "CostRecordBuilder_16", "fi-cal-business", new Object[0]),
                account.getString("number") + "（" + account.getString("name"));
        this.errorhead = errorMsg;

        // The book date, not the business date, drives both the period lookup and the
        // current-period check.
        Date bookDate = calBill.getDate("bookdate");//冲销期间根据过账日期来
        Set<String> purBizEntityNumSet = null;
        // Cache miss means this is the first bill for this book in the shared map, so the period
        // and parameter queries run here and the result is stored for later builders.
        CostAccountCache cache = costAccountCache.get(account.getLong("id"));
        boolean isInitBill = calBill.getBoolean("isinitbill");
        if (cache == null) {
            cache = new CostAccountCache();

            // A book with no current period cannot take records, so generation stops here with a
            // setup message.
            DynamicObject currentperiod = PeriodHelper.getCurrentPeriod(account.getLong("id"));
            if (currentperiod == null) {
                String accountDesc = account.getString("number") + "（" + account.getString("name") + "）";
                String msg = String.format(ResManager.loadKDString(
                        "成本账簿未设置当前期间，导致核算成本记录生成失败。请到“存货核算>初始化>初始化设置>核算期间设置”菜单下进行设置成本账簿的当前期间并结束初始化后再重新执行同步。相关账簿：“%1$s”",
                        "CostRecordBuilder_4", "fi-cal-business", new Object[0]), accountDesc);
                throw new KDBizException(msg);

            }
            cache.setCurPeriod(currentperiod);
            this.currentperiod = currentperiod;

            DynamicObject startPeriod = PeriodHelper.getStartPeriod(account.getLong("id"));
            this.startperiod = startPeriod;
            cache.setStartPeriod(startPeriod);

            // The discharge type is read per costing org; it may be null, which buildHeader only
            // rejects for purchase or outsourced bills.
            dischargetype = (String) ParamsHelper.getAppParam(
                    Long.parseLong(this.costAccount.get("calorg").toString()), "dischargetype");
            cache.setDischargetype(dischargetype);
            // Fills bizDatePeriod for this bill's book date and records it in the cache's date
            // map.
            getBizDatePeriod(account.getLong("id"), bookDate, cache, isInitBill);
            //过账重建参数
            this.isRepeatTemp = (Boolean) ParamsHelper
                    .getAppParam(Long.parseLong(this.costAccount.get("calorg").toString()), "initbill_need_repeattemp");
            cache.setRepeatTemp(isRepeatTemp);
            //采购入库单类型
            purBizEntityNumSet = CommonSettingHelper.getBizEntityNumbers("purbiztype");
            // The purchase business-type set is cached by the key "purbiztype" so that later
            // builders for the same book skip the query.
            cache.getCacheMap().put("purbiztype", purBizEntityNumSet);
            // Publishes the filled cache; the caller's map is changed in place.
            costAccountCache.put(account.getLong("id"), cache);
        } else {
            // Cache hit: values are copied from the cache, and only a book-date period not yet
            // seen is queried, since bills of one book can carry different dates.
            this.currentperiod = cache.getCurPeriod();
            this.startperiod = cache.getStartPeriod();
            this.dischargetype = cache.getDischargetype();
            // Keyed by the Date value, so two bills share an entry only when their book dates are
            // equal to the millisecond.
            bizDatePeriod = (Long) cache.getBizDatePeriodMap().get(bookDate);
            if (bizDatePeriod == null) {
                getBizDatePeriod(account.getLong("id"), bookDate, cache, isInitBill);
            }
            this.isRepeatTemp = cache.isRepeatTemp();
            // Unchecked cast back from the generic cache map, relying on the set stored under
            // "purbiztype" on the miss path.
            purBizEntityNumSet = (Set<String>) cache.getCacheMap().get("purbiztype");
        }

        //非初始化单据，当前单据记账日期不能小于当前期间第一天
        if (!isInitBill) {
            // Initial bills skip this check because their period is chosen later in buildHeader
            // rather than from the book date.
            Date startDate = this.currentperiod.getDate("begindate");
            // Example: with a current period starting 2-1, a non-initial bill booked on 1-31 is
            // rejected unless checkPeriod is false.
            if (isCheckPeriod&&bookDate.before(startDate)) {
                String msg = String.format(
                        ResManager.loadKDString("“%1$s”记账日期“%2$s”小于成本账簿的当前期间第一天“%3$s”。", "CostRecordBuilder_17",
                                "fi-cal-business", new Object[0]),
                        errorhead, DateFormatUtils.format(bookDate, "yyyy-MM-dd"),
                        DateFormatUtils.format(startDate, "yyyy-MM-dd"));
                throw new KDBizException(msg);
            }
        }

        // The number of the bizentityobject reference sets the purchase, outsourced, sale and
        // material-requisition flags that steer both cost sourcing and period choice.
        String bizEntityNumber = this.calBill.getDynamicObject("bizentityobject").getString("number");//业务实体

        isPur = purBizEntityNumSet.contains(bizEntityNumber);
        // Unlike the purchase set, the outsourced set is fetched on every construction and is not
        // kept in the cache.
        Set<String> ominBizEntityNumSet = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
        isOmin = ominBizEntityNumSet.contains(bizEntityNumber);
        isSale = "im_saloutbill".equals(bizEntityNumber) || "im_salreturnbill".equals(bizEntityNumber);
        isOmReqOut = "im_osmaterialreqoutbill".equals(bizEntityNumber) ? true : false;

        // Amounts are rounded to the book currency's amount precision; unit prices are held at a
        // fixed 10 decimal places here.
        amtPrecision = costAccount.getInt("calpolicy.currency.amtprecision");
        pricePrecision = 10;

        // The rate date is the bill's exratedate when present and the book date otherwise.
        Object exratetable = costAccount.get("calpolicy.exratetable");
        Date exratedate = this.calBill.getDate("exratedate");
        Date date = bookDate;

        long billLocalCurrencyId = this.calBill.getLong("localcurrency_id");
        long localCurrencyId = this.costAccount.getLong("calpolicy.currency");
        isSameLocalCurrency = (localCurrencyId == billLocalCurrencyId);
        if (exratedate != null)
            date = exratedate;
        // The default "1" means multiply; it is switched to "2" (divide) below when the currency
        // pair is quoted indirectly.
        this.convertMode = "1";//汇率折算方式
        if (!isSameLocalCurrency) {
            // A bill with no local currency (id 0) is treated as already in book currency, with a
            // rate of 1.
            if (billLocalCurrencyId == 0) {//为空
                exchangeRate = BigDecimal.ONE;
            } else {
                boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(billLocalCurrencyId, localCurrencyId,
                        date);
                if (isIndirect)
                    this.convertMode = "2";
                exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(billLocalCurrencyId, localCurrencyId,
                        Long.valueOf(exratetable.toString()), date, isIndirect);
            }
            // A null rate here means the direct pair has no rate in the book's rate table, so the
            // code tries a route through currency id 6.
            if (exchangeRate == null) {
                // If either side already is currency id 6, a route through it gives nothing new,
                // so the missing rate is reported at once.
                if (billLocalCurrencyId == 6 || localCurrencyId == 6) {
                    DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(billLocalCurrencyId,
                            "bd_currency");
                    String msg = String.format(ResManager.loadKDString(
                                    "“%1$s”单据本位币“%2$s”与成本账簿本位币“%3$s”没有汇率关系，请先维护汇率表再重新执行。", "CostRecordBuilder_18", "fi-cal-business",
                                    new Object[0]), errorhead, currency.getString("name"),
                            costAccount.getString("calpolicy.currency.name"));

                    throw new KDBizException(msg);
                }
                // 无直接汇率时经美元折算
                boolean isIndirect4TargetUSD = BaseDataServiceHelper.getRateConversionConfig(billLocalCurrencyId, 6L,
                        date);
                // First leg: from the bill currency into currency id 6, with its own quote
                // direction.
                this.convertMode4TargetUSD = "1";
                if (isIndirect4TargetUSD)
                    this.convertMode4TargetUSD = "2";
                exchangeRate4TargetUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(billLocalCurrencyId, 6L,
                        Long.valueOf(exratetable.toString()), date, isIndirect4TargetUSD);

                // Second leg: from currency id 6 into the book currency.
                boolean isIndirect4sourceUSD = BaseDataServiceHelper.getRateConversionConfig(6L, localCurrencyId, date);
                this.convertMode4sourceUSD = "1";
                if (isIndirect4sourceUSD)
                    this.convertMode4sourceUSD = "2";
                exchangeRate4sourceUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(6L, localCurrencyId,
                        Long.valueOf(exratetable.toString()), date, isIndirect4sourceUSD);

                // Both legs are needed; each missing one gets its own message naming which pair
                // lacks a rate.
                if (exchangeRate4TargetUSD == null) {
                    DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(billLocalCurrencyId,
                            "bd_currency");
                    String msg = String.format(ResManager.loadKDString(
                                    "“%1$s”单据本位币“%2$s”与成本账簿本位币“%3$s”没有汇率关系，并且单据本位币“%4$s”与“美元”没有汇率关系，请先维护汇率表再重新执行。",
                                    "CostRecordBuilder_19", "fi-cal-business", new Object[0]), errorhead,
                            currency.getString("name"), costAccount.getString("calpolicy.currency.name"),
                            currency.getString("name"));

                    throw new KDBizException(msg);
                }
                if (exchangeRate4sourceUSD == null) {
                    DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(billLocalCurrencyId,
                            "bd_currency");
                    String msg = String.format(ResManager.loadKDString(
                                    "“%1$s”单据本位币“%2$s”与成本账簿本位币“%3$s”没有汇率关系，并且“美元”与成本账簿本位币“%4$s”没有汇率关系，请先维护汇率表再重新执行。",
                                    "CostRecordBuilder_20", "fi-cal-business", new Object[0]), errorhead,
                            currency.getString("name"), costAccount.getString("calpolicy.currency.name"),
                            costAccount.getString("calpolicy.currency.name"));

                    throw new KDBizException(msg);
                }
            }
        }
    }

    /**
     * 生成成本核算成本记录
     *
     * @param generator        单据编号生成器
     * @param costAccountCache 成本账簿缓存
     * @return
     */
    public DynamicObject createCostRecord(IBillNoGenerator generator, Map<Long, CostAccountCache> costAccountCache) {
        // The header must be built before the entries, because buildHeader creates the record that
        // buildEntry appends lines to.
        DynamicObject recordInfo = buildHeader(generator, costAccountCache);

        buildEntry(recordInfo);
        return recordInfo;
    }

    /**
     * Adds one record entry per source entry in the same order, copying identifiers and dimensions
     * and recomputing each cost in book currency. baseqty must be non-zero on lines whose unit
     * cost is derived, or divide throws ArithmeticException.
     */
    protected void buildEntry(DynamicObject recordInfo) {

        DynamicObjectCollection entryCol = recordInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection calBillEntryCol = calBill.getDynamicObjectCollection("entry");
        // Ids are generated in one batch sized to the source entries, so the index i must advance
        // exactly once per loop pass.
        long[] entryIds = DBServiceHelper.genLongIds("t_cal_calcostrecordentry", calBillEntryCol.size());
        int i = 0;
        for (DynamicObject calbillEntryInfo : calBillEntryCol) {

            DynamicObject entryInfo = entryCol.addNew();

            entryInfo.set("id", entryIds[i]);
            // A new entry is its own ancestor, so ancestorentryid equals its own id.
            entryInfo.set("ancestorentryid", entryIds[i]);
            i++;

            entryInfo.set("seq", calbillEntryInfo.get("seq"));
            entryInfo.set("calentryid", Long.valueOf(calbillEntryInfo.getLong("id")));
            entryInfo.set("bizbillentryid", Long.valueOf(calbillEntryInfo.getLong("bizbillentryid")));
            entryInfo.set("material_id", calbillEntryInfo.get("material_id"));
            entryInfo.set("assist_id", calbillEntryInfo.get("assistproperty_id"));
            entryInfo.set("ownertype", calbillEntryInfo.get("ownertype"));
            entryInfo.set("owner_id", calbillEntryInfo.get("owner_id"));
            entryInfo.set("ecostcenter_id", calbillEntryInfo.get("ecostcenter_id"));
            entryInfo.set("lot", calbillEntryInfo.get("lot"));
            entryInfo.set("project_id", calbillEntryInfo.get("project_id"));
            entryInfo.set("ispresent", calbillEntryInfo.get("ispresent"));
            entryInfo.set("weight", calbillEntryInfo.getBigDecimal("weight"));
            entryInfo.set("baseqty", calbillEntryInfo.getBigDecimal("baseqty"));
            entryInfo.set("basewfqty", calbillEntryInfo.getBigDecimal("basewfqty"));
            entryInfo.set("baseunit_id", calbillEntryInfo.get("baseunit_id"));
            entryInfo.set("basewfunit_id", calbillEntryInfo.get("basewfunit_id"));
            // Standard cost fields start at zero here; the record carries no standard cost from
            // the bill.
            entryInfo.set("unitstandardcost", BigDecimal.ZERO);
            entryInfo.set("standardcost", BigDecimal.ZERO);
            boolean supportTaxAmt = this.costAccount.getBoolean("calpolicy.supporttaxamt");//是否支持含税金额
            BigDecimal calMaterialCost = BigDecimal.ZERO;
            // Purchase receipts prefer a non-zero internal settlement cost; otherwise they take
            // the tax-inclusive local amount when the book policy supports tax amounts, and
            // materialcost otherwise. Other bills always use materialcost.
            if (this.isPur) {//采购入库成本处理
                BigDecimal interCostAmt = calbillEntryInfo.getBigDecimal("intercostamt");//内部结算成本金额
                if (interCostAmt != null && interCostAmt.compareTo(BigDecimal.ZERO) != 0)
                    calMaterialCost = interCostAmt;
                else {
                    if (supportTaxAmt) {
                        calMaterialCost = calbillEntryInfo.getBigDecimal("localtaxamount");
                    } else {
                        calMaterialCost = calbillEntryInfo.getBigDecimal("materialcost");
                    }
                }
            } else
                calMaterialCost = calbillEntryInfo.getBigDecimal("materialcost");
            BigDecimal materialcost = BigDecimal.ZERO;
            BigDecimal unitMaterialCost = BigDecimal.ZERO;
            // With the same currency only rounding is needed; otherwise convertAmount applies the
            // direct or two-leg rate. Example: 100 at rate 7.2 in mode "1" with precision 2 gives
            // 720.00.
            if (isSameLocalCurrency) {
                materialcost = calMaterialCost.setScale(amtPrecision, RoundingMode.HALF_UP);
                unitMaterialCost = materialcost.divide(entryInfo.getBigDecimal("baseqty"), pricePrecision,
                        RoundingMode.HALF_UP);
            } else {
                materialcost = convertAmount(calMaterialCost);
                unitMaterialCost = materialcost.divide(entryInfo.getBigDecimal("baseqty"), pricePrecision,
                        RoundingMode.HALF_UP);
            }
            // When the converted material cost is zero but the bill has a unit cost, the bill's
            // own unit cost is kept, unconverted, so that zero-amount lines still carry a price.
            if (materialcost.compareTo(BigDecimal.ZERO) == 0
                    && calbillEntryInfo.getBigDecimal("unitmaterialcost").compareTo(BigDecimal.ZERO) != 0) {
                unitMaterialCost = calbillEntryInfo.getBigDecimal("unitmaterialcost");
            }
            entryInfo.set("materialcost", materialcost);
            entryInfo.set("unitmaterialcost", unitMaterialCost);

            // The bill's unit fee is kept unless the converted fee is non-zero, in which case it
            // is recomputed as fee / baseqty to 10 places.
            BigDecimal unitFee = calbillEntryInfo.getBigDecimal("unitfee");
            BigDecimal fee = calbillEntryInfo.getBigDecimal("fee");
            fee = convertAmount(fee);
            if (fee.compareTo(BigDecimal.ZERO) != 0) {
                unitFee = fee.divide(entryInfo.getBigDecimal("baseqty"), pricePrecision,
                        RoundingMode.HALF_UP);
            }
            entryInfo.set("fee", fee);
            entryInfo.set("unitfee", unitFee);

            BigDecimal processCost;
            BigDecimal unitProcessCost;
            unitProcessCost = calbillEntryInfo.getBigDecimal("unitprocesscost");
            // Outsourced bills take processing cost with the same priority as the purchase
            // material cost: a non-zero internal settlement cost, then the tax-inclusive amount or
            // processcost.
            if (isOmin) {
                BigDecimal interCostAmt = calbillEntryInfo.getBigDecimal("intercostamt");//内部结算成本金额
                if (interCostAmt != null && interCostAmt.compareTo(BigDecimal.ZERO) != 0)
                    processCost = interCostAmt;
                else {
                    if (supportTaxAmt) {
                        processCost = calbillEntryInfo.getBigDecimal("localtaxamount");
                    } else {
                        processCost = calbillEntryInfo.getBigDecimal("processcost");
                    }
                }
            } else {
                processCost = calbillEntryInfo.getBigDecimal("processcost");
            }

            // Unlike material cost, processing cost is converted on both paths; in the
            // same-currency case convertAmount only rounds.
            processCost = convertAmount(processCost);
            if (processCost.compareTo(BigDecimal.ZERO) != 0) {
                unitProcessCost = processCost.divide(entryInfo.getBigDecimal("baseqty"), pricePrecision,
                        RoundingMode.HALF_UP);
            }
            entryInfo.set("processcost", processCost);
            entryInfo.set("unitprocesscost", unitProcessCost);

            // Actual cost is read back from the entry after rounding, so it is the sum of the
            // stored process, material and fee amounts.
            entryInfo.set("actualcost", entryInfo.getBigDecimal("processcost")
                    .add(entryInfo.getBigDecimal("materialcost")).add(entryInfo.getBigDecimal("fee")));

            // The unit actual cost is the sum of the three stored unit values, not actualcost /
            // baseqty, so the two can differ in the last places.
            entryInfo.set("unitactualcost", entryInfo.getBigDecimal("unitprocesscost")
                    .add(entryInfo.getBigDecimal("unitmaterialcost")).add(entryInfo.getBigDecimal("unitfee")));
            BigDecimal localtax = calbillEntryInfo.getBigDecimal("localtax");
            localtax = convertAmount(localtax);
            entryInfo.set("localtax", localtax);

            BigDecimal localSettleAmount = calbillEntryInfo.getBigDecimal("localsettleamount");
            BigDecimal interSettlePrice = calbillEntryInfo.getBigDecimal("intersettleprice");
            // With the same currency the settle price is only replaced when the recomputed price
            // differs at the currency's price precision. Example: 100.00 / 3 gives 33.3333333333,
            // which floors to 33.33; a bill price of 33.33 is kept and 33.34 is replaced.
            if (isSameLocalCurrency) {
                localSettleAmount = localSettleAmount.setScale(amtPrecision, RoundingMode.HALF_UP);
                BigDecimal interSettlePriceScale = localSettleAmount.divide(entryInfo.getBigDecimal("baseqty"),
                        pricePrecision, RoundingMode.HALF_UP);
                int realPricePrecision = costAccount.getInt("calpolicy.currency.priceprecision");
                // 按本位币单价精度比较，有差异时才取重算的结算价
                boolean priceDiff = interSettlePriceScale.setScale(realPricePrecision, RoundingMode.FLOOR)
                        .compareTo(interSettlePrice.setScale(realPricePrecision, RoundingMode.FLOOR)) != 0;
                if (priceDiff) {
                    interSettlePrice = interSettlePriceScale;
                }
            } else {
                // With a different currency the price is always recomputed from the converted
                // settle amount.
                localSettleAmount = convertAmount(localSettleAmount);
                interSettlePrice = localSettleAmount.divide(entryInfo.getBigDecimal("baseqty"), pricePrecision,
                        RoundingMode.HALF_UP);
            }

            entryInfo.set("intersettleprice", interSettlePrice);//成本结算价
            entryInfo.set("localsettleamount", localSettleAmount);
            entryInfo.set("audittime", calbillEntryInfo.get("audittime"));

            entryInfo.set("tax", calbillEntryInfo.get("tax"));
            entryInfo.set("taxrate", calbillEntryInfo.get("taxrate"));
            entryInfo.set("taxamt", calbillEntryInfo.get("taxamount"));
            entryInfo.set("loctaxamt", calbillEntryInfo.get("localtaxamount"));
            entryInfo.set("warehouse_id", calbillEntryInfo.get("warehouse_id"));
            entryInfo.set("location_id", calbillEntryInfo.get("location_id"));
            entryInfo.set("invtype_id", calbillEntryInfo.get("invtype_id"));

            entryInfo.set("invstatus_id", calbillEntryInfo.get("invstatus_id"));
            entryInfo.set("tracknumber_id", calbillEntryInfo.get("tracknumber_id"));

            entryInfo.set("wbs_id", calbillEntryInfo.get("wbs_id"));
            entryInfo.set("profitcenter_id", calbillEntryInfo.get("profitcenter_id"));
            entryInfo.set("cprofitcenter_id", calbillEntryInfo.get("cprofitcenter_id"));
            entryInfo.set("requiretype_id", calbillEntryInfo.get("requiretype_id"));
            entryInfo.set("configuredcode_id", calbillEntryInfo.get("configuredcode_id"));
            entryInfo.set("adjustamount", BigDecimal.ZERO);
            entryInfo.set("srcbillentity", calbillEntryInfo.get("srcbillentity"));
            entryInfo.set("srcbillentryid", calbillEntryInfo.get("srcbillentryid"));
            entryInfo.set("srcbillid", calbillEntryInfo.get("srcbillid"));
            entryInfo.set("srcbillnumber", calbillEntryInfo.get("srcbillnumber"));
            entryInfo.set("srcbillentryseq", calbillEntryInfo.get("srcbillentryseq"));
            entryInfo.set("mainbillentity", calbillEntryInfo.get("mainbillentity"));
            entryInfo.set("mainbillnumber", calbillEntryInfo.get("mainbillnumber"));
            entryInfo.set("mainbillid", calbillEntryInfo.get("mainbillid"));
            entryInfo.set("mainbillentryid", calbillEntryInfo.get("mainbillentryid"));
            entryInfo.set("mainbillentryseq", calbillEntryInfo.get("mainbillentryseq"));
            entryInfo.set("mversion_id", calbillEntryInfo.get("mversion_id"));
            entryInfo.set("islastentry", calbillEntryInfo.get("islastentry"));
            entryInfo.set("srcsysbillentryid", calbillEntryInfo.get("srcsysbillentryid"));
            entryInfo.set("srcsystem", calbillEntryInfo.get("srcsystem"));
            entryInfo.set("srcsysbillno", calbillEntryInfo.get("srcsysbillno"));
            entryInfo.set("srcsysbillid", calbillEntryInfo.get("srcsysbillid"));
            entryInfo.set("groupnumber", calbillEntryInfo.get("groupnumber"));
            entryInfo.set("groupseq", calbillEntryInfo.get("groupseq"));
            entryInfo.set("pid", calbillEntryInfo.get("pid"));
            entryInfo.set("productnum", calbillEntryInfo.get("productnum"));

            // Inbound records take the balance supplier; outbound records take the balance
            // customer, rework flag and product.
            if ("IN".equals(calBillType))
                entryInfo.set("balancesupplier_id", calbillEntryInfo.get("balancesupplier_id"));

            if ("OUT".equals(calBillType)) {
                entryInfo.set("balancecustomer_id", calbillEntryInfo.get("balancecustomer_id"));
                entryInfo.set("isrework", calbillEntryInfo.get("isrework"));
                entryInfo.set("product_id", calbillEntryInfo.get("product_id"));
            }

            // Each new entry starts with status "B" and costing status "A", the same pending value
            // the header's calstatus starts with.
            entryInfo.set("entrystatus", "B");
            entryInfo.set("ecalstatus", "A");

            entryInfo.set("productline_id", calbillEntryInfo.get("productline_id"));
            entryInfo.set("noupdatecalfields", calbillEntryInfo.get("noupdatecalfields"));
            // 赋值扩展字段值
            if (exFieldSet != null && !exFieldSet.isEmpty()) {
                // Extension field names are resolved against the source entity's metadata; names
                // it does not know are skipped without error.
                for (String exField : exFieldSet) {
                    IDataEntityProperty property = calEntityType.findProperty(exField);
                    if (property != null) {
                        // Base-data properties are copied through their "_id" key so that only the
                        // referenced id is copied, not the whole object.
                        if (property instanceof BasedataProp) {
                            entryInfo.set(exField + "_id", calbillEntryInfo.get(exField + "_id"));
                        } else {
                            entryInfo.set(exField, calbillEntryInfo.get(exField));
                        }

                    }
                }
            }
        }
    }

    /**
     * Creates the record head from the bill and book and chooses its period, discharge type,
     * voucher flags and write-off period and date from the bill kind and the initial-bill flag.
     */
    protected DynamicObject buildHeader(IBillNoGenerator generator, Map<Long, CostAccountCache> costAccountCache) {
        DynamicObject recordInfo = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_subentity");
        recordInfo.set("calbilltype", calBillType);
        recordInfo.set("calbillid", calBill.getPkValue());
        recordInfo.set("costaccount_id", costAccount.get("id"));
        recordInfo.set("calorg_id", costAccount.get("calorg"));
        recordInfo.set("bizbillid", Long.valueOf(calBill.getLong("bizbillid")));
        // billno
        recordInfo.set("billno", generator.getNumber());
        // 库存单据编号
        recordInfo.set("billnumber", calBill.getString("billno"));
        recordInfo.set("billtype_id", calBill.get("billtype_id"));
        recordInfo.set("billstatus", calBill.get("billstatus"));
        // 成本核算单据状态，默认待核算
        recordInfo.set("calstatus", "A");
        // 业务实体编码
        recordInfo.set("bizentityobject", calBill.get("bizentityobject"));
        recordInfo.set("storageorgunit_id", calBill.get("org_id"));
        recordInfo.set("currency_id", calBill.get("currency_id"));
        recordInfo.set("biztype", calBill.get("biztype_id"));
        // A missing or zero scheme id is replaced by the fixed default scheme id below.
        Long invschemeId = calBill.getLong("invscheme_id");// 为空时取默认值
        if (invschemeId == null || invschemeId.equals(0L))
            invschemeId = 688309880632690688L;
        recordInfo.set("invscheme", invschemeId);
        recordInfo.set("isinitbill", calBill.get("isinitbill"));
        boolean isInitBill = calBill.getBoolean("isinitbill");

        // 汇率相关
        recordInfo.set("localcurrency_id", costAccount.get("calpolicy.currency"));
        // A new in-memory currency object that carries only the book currency id and amount
        // precision is attached as the local currency.
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("id", this.costAccount.get("calpolicy.currency"));
        currency.set("amtprecision", this.costAccount.get("calpolicy.currency.amtprecision"));
        recordInfo.set("localcurrency", currency);
        recordInfo.set("exchangerate", calBill.get("exchangerate"));
        recordInfo.set("exratetable_id", calBill.get("exratetable_id"));
        recordInfo.set("exratedate", calBill.get("exratedate"));

        Date bizdate = calBill.getDate("bizdate");
        recordInfo.set("bizdate", bizdate);
        //初始化单据无业务发生期间
        if (!isInitBill) {
            // Non-initial bills use the period of their book date; initial bills get their period
            // in the branches below or none at all.
            recordInfo.set("period_id", this.bizDatePeriod);
        }

        recordInfo.set("auditdate", calBill.get("auditdate"));
        recordInfo.set("isvirtualbill", calBill.get("isvirtualbill"));

        Date bookdate = calBill.getDate("bookdate");
        recordInfo.set("bookdate", bookdate);
        recordInfo.set("createtime", calBill.get("createtime"));
        recordInfo.set("creator_id", calBill.get("creator_id"));
        recordInfo.set("modifytime", calBill.get("modifytime"));
        recordInfo.set("modifier_id", calBill.get("modifier_id"));
        recordInfo.set("auditor_id", calBill.get("auditor_id"));
        recordInfo.set("lastupdatetime", calBill.get("lastupdatetime"));
        recordInfo.set("lastupdateuser_id", calBill.get("lastupdateuser_id"));
        recordInfo.set("adminorg_id", calBill.get("adminorg_id"));
        recordInfo.set("transtype", calBill.get("transtype"));
        recordInfo.set("invorg_id", calBill.get("invorg_id"));
        recordInfo.set("comment", calBill.get("comment"));

        // Overrides the status copied from the bill earlier, so every generated record is saved
        // with status "B".
        recordInfo.set("billstatus", "B");
        recordInfo.set("ischargeoffed", calBill.get("ischargeoffed"));
        recordInfo.set("ischargeoff", calBill.get("ischargeoff"));
        // 冲销方式：采购、委外入库必须设置
        if (isPur || isOmin) {
            // Purchase and outsourced records cannot be written without a discharge type, so a
            // null parameter stops generation here.
            if (this.dischargetype == null) {
                String msg = String.format(ResManager.loadKDString("“%1$s”没有在参数中设置核算组织“%2$s”的冲销方式。",
                                "CostRecordBuilder_21", "fi-cal-business", new Object[0]), errorhead,
                        costAccount.getString("calorg.number") + "（" + costAccount.getString("calorg.name"));
                throw new KDBizException(msg);
            }
            recordInfo.set("dischargetype", this.dischargetype);
        }

        // Purchase, sale and outsourced records start with write-off status 'B'; other kinds leave
        // it unset.
        if (isPur || isSale || isOmin)
            recordInfo.set("writeoffstatus", 'B');

        recordInfo.set("customer_id", calBill.get("customer_id"));
        recordInfo.set("supplier_id", calBill.get("supplier_id"));
        // Period for initial purchase or outsourced bills: the start period when checkPeriod is
        // false; otherwise the current period if the book date is on or before its end date, else
        // the period of the book date.
        if ((isPur || isOmin) && isInitBill) {
            Date endDate = this.currentperiod.getDate("enddate");
            //不校验期间时取启用期间
            if (!checkPeriod) {
                recordInfo.set("period_id",Long.valueOf(startperiod.getLong("id")));
            } else if (bookdate.compareTo(endDate) <= 0){
                recordInfo.set("period_id", Long.valueOf(currentperiod.getLong("id")));
            } else{
                recordInfo.set("period_id", this.bizDatePeriod);
            }

            // Read back from the record, so it is the value set just above; only these initial
            // bills get the voucher flags below.
            String dischargeType = recordInfo.getString("dischargetype");
            //期初一次性冲销/过账重建参数处理
            if (DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType)) {
                if (isRepeatTemp) {
                    //过账重建勾选，保持期初一次性冲销
                    recordInfo.set("dischargetype", DischargeTypeEnum.BEGINPERIODCLEAR.getValue());
                } else {
                    //过账重建未勾选，冲销方式改成单到冲回并生成临时凭证
                    recordInfo.set("dischargetype", DischargeTypeEnum.BILLCOMECLEAR.getValue());
                    recordInfo.set("istempvoucher", true);
                }
            } else if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)) {
                //生成临时凭证
                recordInfo.set("istempvoucher", true);
            } else if (DischargeTypeEnum.UNCLEAR.getValue().equals(dischargeType)) {
                //不冲回时生成财务凭证
                recordInfo.set("isfivoucher", true);
            }
        }
        // Initial sale and outsourced requisition-out bills use the current period when the book
        // date is on or before its end, and the book-date period otherwise; checkPeriod does not
        // apply here.
        if ((isSale || isOmReqOut) && isInitBill) {
            Date endDate = this.currentperiod.getDate("enddate");
            if (bookdate.compareTo(endDate) <= 0)
                recordInfo.set("period_id", Long.valueOf(currentperiod.getLong("id")));
            else
                recordInfo.set("period_id", this.bizDatePeriod);
        }

        // 冲销处理
        Object periodId = recordInfo.get("period_id");
        // The write-off period copies whatever period_id holds at this point, including null for
        // initial bills that no branch above covered.
        recordInfo.set("writeoffperiod_id", periodId);
        // 冲销日期 处理
        Date writeOffDate = null;
        // Initial bills write off on the first day of their period, looked up from bd_period;
        // other bills write off on their book date.
        if (isInitBill) {
            // 初始化单取所在期间的开始日期
            DynamicObject periodDyc = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
            if (periodDyc != null) {
                writeOffDate = periodDyc.getDate("begindate");
            }
        } else {
            writeOffDate = recordInfo.getDate("bookdate");
        }
        recordInfo.set("writeoffdate", writeOffDate);

        return recordInfo;
    }

    /**
     * 获取目标币别金额 根据币别精度
     *
     * @param exchangeRate 汇率
     * @param convertMode  折算方式
     * @param sourceAmount 原币别金额
     * @param amtPrecision 精度
     * @return
     */
    private BigDecimal getTargetAmount(BigDecimal exchangeRate, String convertMode, BigDecimal sourceAmount, int amtPrecision) {
        // Returns zero for a null or zero amount and for a null rate; otherwise it multiplies in
        // mode "1" and divides in any other mode, rounding half up to amtPrecision. Example: 100 /
        // 7.2 in mode "2" with precision 2 gives 13.89.
        BigDecimal targetAmount = BigDecimal.ZERO;

        if (sourceAmount == null) {
            return targetAmount;
        } else if (sourceAmount.compareTo(BigDecimal.ZERO) == 0)
            return targetAmount;
        if (exchangeRate != null) {
            if ("1".equals(convertMode))
                targetAmount = sourceAmount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
            else
                targetAmount = sourceAmount.divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP);
        }

        return targetAmount;
    }

    /**
     * Converts a bill-currency amount to the book currency. When the direct rate is null, the
     * amount goes through currency id 6 in two legs, each rounded to the book's amount precision.
     * With the same currency it only rounds.
     */
    private BigDecimal convertAmount(BigDecimal amount) {
        BigDecimal newAmount = amount;
        if (!isSameLocalCurrency) {
            if (exchangeRate != null) {
                newAmount = getTargetAmount(exchangeRate, convertMode, amount, amtPrecision);
            } else {
                BigDecimal USDAmount = getTargetAmount(exchangeRate4TargetUSD, convertMode4TargetUSD, amount, amtPrecision);
                newAmount = getTargetAmount(exchangeRate4sourceUSD, convertMode4sourceUSD, USDAmount, amtPrecision);
            }
        } else {
            newAmount = newAmount.setScale(amtPrecision, RoundingMode.HALF_UP);
        }
        return newAmount;
    }

    /**
     * 获取记账日期所在期间并缓存
     *
     * @param acctId
     * @param bookdate
     * @param cache
     * @param isInitBill
     */
    private void getBizDatePeriod(Long acctId, Date bookdate, CostAccountCache cache, boolean isInitBill) {
        // Initial bills use the non-checking period lookup and leave bizDatePeriod unchanged when
        // no period matches, so nothing is cached for that date. Non-initial bills use the
        // checking lookup, and its id is always cached.
        if (isInitBill) {
            DynamicObject periodDyc = PeriodHelper.getPeriodByDateNotCheck(bookdate, acctId);
            if (periodDyc != null) {
                this.bizDatePeriod = periodDyc.getLong("id");
                cache.getBizDatePeriodMap().put(bookdate, this.bizDatePeriod);
            }
        } else {
            this.bizDatePeriod = PeriodHelper.getPeriodByDate(bookdate, acctId).getLong("id");
            cache.getBizDatePeriodMap().put(bookdate, this.bizDatePeriod);
        }
    }

}
