/*
 * Loads and prepares what is needed to turn a batch of fee-share records into cost adjustments. It
 * reads the payable bill rows the records point at, the main and non-main cost record rows they
 * share onto, each cost account's exchange rate table and the share configuration. All of this
 * happens in the constructor, which fills the maps the getters expose. It also finds which records
 * of the batch already have an adjustment or standard cost difference bill and drops those from
 * the list passed in. On each remaining record it writes business currency, business share amount
 * and exchange rate onto the main and non-main rows.
 */
package kd.fi.cal.business.calculate.in;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.util.DateUtils;

/**
 * Its state is built once in the constructor and no method here changes it afterwards, but the
 * getters return the mutable collections themselves.
 */
public class FeeShareDataHolder {
    private FeeShareConfigHelper feeShareConfigHelper;

    //分摊补差
    private List<DynamicObject> feeShareRecords = new ArrayList<>(16);
    //成本记录主供应商单据行
    private Map<Long, DynamicObject> mainCostRecordEntryMap = new HashMap<>(16);

    /**
     * Maps a cost account id to the id of the exchange rate table set on its calculation policy,
     * filled from cal_bd_costaccount for every account seen in main and non-main cost records.
     */
    private Map<Long,Long> costAccountExrateTableMap=new HashMap<>(16);

    //成本记录非主供应商单据行
    private Map<Long, List<DynamicObject>> notMainCostRecordEntryMap = new HashMap<>(16);
    //收集业务单据id,用于加载非主供应商成本记录
    private Set<Long> bizbillids = new HashSet<>(16);
    //分摊补差记录主单据行id
    private Map<Long, DynamicObject> recordId2FeeShareRecMainEntryMap = new HashMap<>(16);
    //应付单据行序号
    private Map<Long, Integer> apBillEntryId2SeqMap = new HashMap<>(16);
    /**
     * Maps a payable entry id to the exchange rate date of its bill, as read by the payable query.
     */
    private Map<Long, Date> apBillEntryId2ExratedateMap = new HashMap<>(16);
    //应付业务币种
    private Map<Long, Long> apBillEntryId2BizCurrencyMap = new HashMap<>(4);
    //应付业务币种汇率
    private Map<Long, BigDecimal> apBillEntryId2ExchangerateMap = new HashMap<>(4);
    //应付业务币种精度
    private Map<Long, Integer> bizCurrency2AmtprecisionMap = new HashMap<>(4);
    // 主币分摊金额
    private Map<Long, BigDecimal> apBillEntryId2CurAmtMap = new HashMap<>(4);
    //应付业务币种分摊金额
    private Map<Long, BigDecimal> apBillEntryId2CurBizAmtMap = new HashMap<>(4);
    //是否实际费用分摊
    private boolean isActualFeeShare;
    //应付业务单调整单id
    private Set<Long> adjustBusApBillIds=new HashSet<>(16);

    /**
     * Starts as every record id of the batch; after the constructor it keeps only the ids not yet
     * claimed by a bill or cost record sub row, and handleCurBizAmtMap uses it to keep this batch
     * out of the share history.
     */
    private Set<Long> currentFeeShareIds = new HashSet<>(16);

    /**
     * Ids of share records already applied, taken from cost record sub rows and from adjustment
     * and standard cost difference bills, then cut down to ids of this batch.
     */
    private Set<Long> feeSharedIds = new HashSet<>(16);

    /**
     * Throws KDBizException when the list is null or empty, or when the first record has no
     * write-off type; that first record alone decides actual versus estimated sharing for the
     * whole batch.
     */
    public FeeShareDataHolder(List<DynamicObject> feeShareRecords) {
        if (feeShareRecords == null || feeShareRecords.isEmpty()) {
            String msg = ResManager.loadKDString("分摊记录为空，请检查数据。", "FeeShareDataHolder_1", "fi-cal-business", new Object[0]);
            throw new KDBizException(msg);
        }
        DynamicObject writeofftypeid = feeShareRecords.get(0).getDynamicObject("writeofftypeid");
        if (writeofftypeid == null) {
            String msg = ResManager.loadKDString("分摊类别为空，请检查数据。", "FeeShareDataHolder_0", "fi-cal-business", new Object[0]);
            throw new KDBizException(msg);
        }
        isActualFeeShare = CommonConstant.HXLB_ACTUALFEE_SHARE.compareTo(writeofftypeid.getLong("id")) == 0;
        this.feeShareRecords.addAll(feeShareRecords);
        Set<Long> costaccountIds = new HashSet<>(16);
        Set<Long> expenseitemIds = new HashSet<>(16);
        Set<Long> materialIds = new HashSet<>(16);
        Date minBookdate = null;
        Date maxBookdate = null;
        Set<Long> mainCostRecordIds = new HashSet<>(16);
        Set<Long> calEntryIds = new HashSet<>(16);
        Set<Long> apBillEntryIds = new HashSet<>(16);
        Set<Long> apBillIds = new HashSet<>(16);
        // 成本记录的核算期间
        Set<Long> periodIds = new HashSet<>(16);
        Date maxShareDate=null;
        // In each record, main-supplier rows (ismianbill true) point at a payable bill row and are
        // summed per payable entry, while the other rows point at a cost record entry through
        // calentryid.
        for (DynamicObject feeShareRecord : feeShareRecords) {
            Long feeShareRecordId = feeShareRecord.getLong("id");
            currentFeeShareIds.add(feeShareRecordId);
            Date shareDate = feeShareRecord.getDate("createtime");
            if (shareDate != null &&(maxShareDate==null|| maxShareDate.before(shareDate))){
                maxShareDate=shareDate;
            }
            DynamicObjectCollection entry = feeShareRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entryRow : entry) {
                //收集最新/旧的单据日期，用于成本调整单过滤
                Date bookdate = entryRow.getDate("bookdate");
                // Only the earliest bookdate is used later, as the lower date bound of the
                // adjustment bill query.
                if (minBookdate == null || bookdate.before(minBookdate)) {
                    minBookdate = bookdate;
                }
                if (maxBookdate == null || bookdate.after(maxBookdate)) {
                    maxBookdate = bookdate;
                }
                boolean isMainBill = entryRow.getBoolean("ismianbill");
                if (isMainBill) {
                    //收集主供应商单据行id,用于查询 应付入账单/应付单行
                    apBillIds.add(entryRow.getLong("billid"));
                    long apBillEntryid = entryRow.getLong("billentryid");
                    apBillEntryIds.add(apBillEntryid);
                    Long expenseitem = entryRow.getLong("expenseitem.id");
                    Long material = entryRow.getLong("material.id");
                    if (expenseitem != null && expenseitem != 0) {
                        //收集费用项目id，用于查询分摊配置
                        expenseitemIds.add(expenseitem);
                    }
                    if (material != null && material != 0) {
                        //收集物料id，用于查询分摊配置
                        materialIds.add(material);
                    }
                    //分摊补差记录主单据行id
                    recordId2FeeShareRecMainEntryMap.put(feeShareRecordId, entryRow);
                    //主供应商分摊金额
                    BigDecimal shareamount = apBillEntryId2CurAmtMap.get(apBillEntryid);
                    shareamount = shareamount == null ? BigDecimal.ZERO : shareamount;
                    // Several records of the batch can point at the same payable entry, e.g.
                    // shares of 100 and 200 give 300 here, the main amount this batch takes from
                    // that entry.
                    apBillEntryId2CurAmtMap.put(apBillEntryid, shareamount.add(entryRow.getBigDecimal("shareamount")));
                } else {
                    //成本记录主键id
                    mainCostRecordIds.add(entryRow.getLong("billid"));
                    //收集成本记录单据行id，用于查询成本记录
                    calEntryIds.add(entryRow.getLong("calentryid"));
                }
            }
        }
        //单据日期最小值取当天开始时间
        if (minBookdate != null) {
            // Moving to the start of the day lets adjustment bills dated on the same day as the
            // earliest row still pass the ">=" filter.
            minBookdate = DateUtils.getDayStartTime(minBookdate);
        }
        String apBillEntityKey;
        String selectFields;
        //应付单点行字段
        String entryidFields;
        // Actual sharing reads ap_finapbill with its detail entry, estimated sharing reads
        // ap_busbill with its entry and the isadjust flag; both are aliased to the same column
        // names so one loop reads either.
        if (isActualFeeShare) {
            apBillEntityKey = "ap_finapbill";
            selectFields = "id,istaxdeduction,detailentry.seq as seq,detailentry.id as entryid,exratedate,currency.amtprecision,detailentry.e_amount as e_amount,exchangerate,currency," +
                    "detailentry.e_unallocatedamt as e_unallocatedamt,detailentry.e_allocatedamt as e_allocatedamt";
            entryidFields = "detailentry.id";
        } else {
            apBillEntityKey = "ap_busbill";
            selectFields = "id,isadjust,entry.seq as seq,entry.id as entryid,exratedate,currency.amtprecision,entry.e_amount as e_amount,exchangerate,currency," +
                    "entry.e_unallocatedamt as e_unallocatedamt,entry.e_allocatedamt as e_allocatedamt";
            entryidFields = "entry.id";
        }
        Map<Long, BigDecimal> apBillEntryId2BizAmountMap = new HashMap<>(4);
        Map<Long, BigDecimal> apBillEntryIdUnallocatedamtMap = new HashMap<>(4);
        Map<Long, BigDecimal> apBillEntryId2AllBaseAmtMap = new HashMap<>(4);
        //查询入参应付单据行
        QFilter apBillFilter = new QFilter("id", "in", apBillIds);
        // Filtering on header ids and entry ids together limits the rows to the main entries named
        // by the batch.
        apBillFilter.and(entryidFields, "in", apBillEntryIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                apBillEntityKey,
                selectFields,
                apBillFilter.toArray(), null)) {
            for (Row row : ds) {
                // isadjust is selected only for business payables, so it is read only when sharing
                // is estimated.
                if (!isActualFeeShare && row.getBoolean("isadjust")) {
                    //应付业务单调整单id
                    adjustBusApBillIds.add(row.getLong("id"));
                }
                //应付单据行id
                Long entryid = row.getLong("entryid");
                //应付单据行序号
                apBillEntryId2SeqMap.put(entryid, row.getInteger("seq"));
                //应付单据行汇率日期
                apBillEntryId2ExratedateMap.put(entryid, row.getDate("exratedate"));
                //应付单据行汇率
                apBillEntryId2ExchangerateMap.put(entryid, row.getBigDecimal("exchangerate"));
                //应付业务币种
                Long bizcurrency = row.getLong("currency");
                apBillEntryId2BizCurrencyMap.put(entryid, bizcurrency);
                //应付业务币种精度
                Integer amtprecision = row.getInteger("currency.amtprecision");
                bizCurrency2AmtprecisionMap.put(bizcurrency, amtprecision);
                BigDecimal e_unallocatedamt = row.getBigDecimal("e_unallocatedamt");
                BigDecimal e_allocatedamt = row.getBigDecimal("e_allocatedamt");
                //分摊前的分摊基数
                BigDecimal allBaseAmonunt = e_allocatedamt.add(e_unallocatedamt);
                BigDecimal bizamount = row.getBigDecimal("e_amount");
                //获取主币分摊金额
                BigDecimal curMainShareAmt = apBillEntryId2CurAmtMap.get(entryid);
                // Three cases set this batch's business amount: if the whole base is shared now,
                // e_amount is taken as is; if the share equals the unallocated remainder (the
                // final share), the entry waits for handleCurBizAmtMap, which needs earlier share
                // records; otherwise the amount is prorated.
                if (allBaseAmonunt.compareTo(curMainShareAmt) == 0) {//全额分摊
                    apBillEntryId2CurBizAmtMap.put(entryid, bizamount);
                } else {
                    if (curMainShareAmt.compareTo(e_unallocatedamt) == 0) {//末次分摊
                        apBillEntryId2BizAmountMap.put(entryid, bizamount);
                        apBillEntryIdUnallocatedamtMap.put(entryid, e_unallocatedamt);
                        apBillEntryId2AllBaseAmtMap.put(entryid, allBaseAmonunt);
                    } else {
                        //按照主币分摊金额的稀释比例计算本次分摊的业务币种金额
                        BigDecimal curBizAmt = bizamount.multiply(curMainShareAmt).divide(allBaseAmonunt, amtprecision, RoundingMode.HALF_UP);
                        apBillEntryId2CurBizAmtMap.put(entryid, curBizAmt);
                    }
                }
            }
        }
        //主供应商成本记录
        QFilter mainCostRecordFilter = new QFilter("id", "in", mainCostRecordIds);
        // Cost accounts whose accountcosttype is B are left out of both cost record loads.
        mainCostRecordFilter.and("costaccount.accountcosttype", "!=", "B");
        String costRecordAllFields = FeeShareConfigHelper.getBillAllFields("cal_costrecord_subentity");
        DynamicObject[] mainCostRecords = BusinessDataServiceHelper.load("cal_costrecord_subentity", costRecordAllFields, mainCostRecordFilter.toArray());
        for (DynamicObject mainCostRecord : mainCostRecords) {
            // The bizbillid of each main cost record drives the non-main cost record query below,
            // so all main records must be loaded first.
            bizbillids.add(mainCostRecord.getLong("bizbillid"));
            costaccountIds.add(mainCostRecord.getDynamicObject("costaccount").getLong("id"));
            periodIds.add(mainCostRecord.getDynamicObject("period").getLong("id"));
            DynamicObjectCollection entry = mainCostRecord.getDynamicObjectCollection("entry");
            //成本记录主供应商单据行
            for (DynamicObject entryRow : entry) {
                Long calentryid = entryRow.getLong("calentryid");
                // Only entries named by a non-main share row are kept; their sub rows listing
                // earlier shares mark record ids as already shared, read from the actual or the
                // estimate sub entity by share type.
                if (calEntryIds.contains(calentryid)) {
                    mainCostRecordEntryMap.put(calentryid, entryRow);
                    //已经进行过分摊的单据行id
                    if (isActualFeeShare) {
                        addActFeeShardIds(entryRow);
                    } else {
                        addEstFeeShardIds(entryRow);
                    }
                }
            }
        }
        // Non-main cost records are those of other enabled, non-main, non-B accounts for the same
        // business bills, limited to inbound records not created by splitting.
        QFilter notMainCostRecordFilter = new QFilter("bizbillid", "in", bizbillids);
        //启用状态
        notMainCostRecordFilter.and("costaccount.enable", "=", "1");
        //非主核算账簿
        notMainCostRecordFilter.and("costaccount.ismainaccount", "=", Boolean.FALSE);
        //排除成本类型为B的账簿
        notMainCostRecordFilter.and("costaccount.accountcosttype", "!=", "B");
        //成本核算单据类型为入库
        notMainCostRecordFilter.and("calbilltype", "=", "IN");
        //非拆分生成的成本记录
        notMainCostRecordFilter.and("issplitcreate", "=", Boolean.FALSE);
        DynamicObject[] notMainCostRecords = BusinessDataServiceHelper.load("cal_costrecord_subentity", costRecordAllFields, notMainCostRecordFilter.toArray());
        // An empty array is used when load returns null, so the loop simply does nothing.
        if (notMainCostRecords == null) {
            notMainCostRecords = new DynamicObject[0];
        }
        for (DynamicObject costRecord : notMainCostRecords) {
            DynamicObjectCollection entry = costRecord.getDynamicObjectCollection("entry");
            //遍历成本记录单据行
            for (DynamicObject entryRow : entry) {
                Long calentryid = entryRow.getLong("calentryid");
                // Rows not referenced by the batch are skipped, and matched rows are grouped per
                // calentryid because one business entry can have a row in several accounts.
                if (!calEntryIds.contains(calentryid)) {
                    continue;
                }
                List<DynamicObject> costRecords = notMainCostRecordEntryMap.computeIfAbsent(calentryid, k -> new ArrayList<>(4));
                costRecords.add(entryRow);
                // Account and period ids are taken only from matched rows, so the rate table
                // lookup and the config helper cover just the accounts involved.
                costaccountIds.add(costRecord.getDynamicObject("costaccount").getLong("id"));
                periodIds.add(costRecord.getDynamicObject("period").getLong("id"));
            }
        }

        QFilter costAccountFilter=new QFilter("id","in",costaccountIds);
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calpolicy.exratetable.id exratetable", new QFilter[]{costAccountFilter});
        for (DynamicObject dynamicObject : costAccounts) {
            costAccountExrateTableMap.put(dynamicObject.getLong("id"),dynamicObject.getLong("exratetable"));
        }
        //分摊配置帮助类
        feeShareConfigHelper = new FeeShareConfigHelper(costaccountIds, expenseitemIds, periodIds, isActualFeeShare, materialIds);
        // Order matters: adjustment bills add to feeSharedIds, which is then cut to this batch,
        // and those ids leave currentFeeShareIds before handleCurBizAmtMap runs, so records
        // already turned into bills count as history there while the rest of the batch does not.
        addFeeShareIdsByCostAdjustBill(costaccountIds, minBookdate, currentFeeShareIds);
        feeSharedIds.retainAll(currentFeeShareIds);
        currentFeeShareIds.removeAll(feeSharedIds);
        // This passes the constructor argument, not the field copy, so records dropped there leave
        // the caller's list while getFeeShareRecords still returns the whole batch.
        handleCurBizAmtMap(apBillEntryId2BizAmountMap, apBillEntryIdUnallocatedamtMap, apBillEntryId2AllBaseAmtMap, feeShareRecords);
    }

    /**
     * 1、计算应付单据行本次可分摊的业务币种金额 2、移除已生成调整单的分摊记录，并更新分摊记录行业务币种信息
     */
    private void handleCurBizAmtMap(Map<Long, BigDecimal> apBillEntryId2BizAmountMap, Map<Long, BigDecimal> apBillEntryIdUnallocatedamtMap,
                                    Map<Long, BigDecimal> apBillEntryId2AllBaseAmtMap, List<DynamicObject> feeShareRecords) {
        // Only final-share entries need history: their business amount is e_amount minus the
        // business amounts already booked by earlier main share records of the same payable entry.
        if (!apBillEntryId2BizAmountMap.isEmpty()) {
            //根据单据行查询之前的成本分摊补差记录
            QFilter feeRecordFilter = new QFilter("entry.billentryid", "in", apBillEntryId2BizAmountMap.keySet());
            //主单据行
            feeRecordFilter.and("entry.ismianbill", "=", true);
            Set<Long> preZeroBizShareAmountIds = new HashSet<>(4);
            Map<Long, BigDecimal> preBizShareAmountMap = new HashMap<>(4);
            DataSet mainFeeRecord = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_feeshare_newrecord",
                    "id,entry.bizshareamount,entry.bizcurrency,entry.billentryid", feeRecordFilter.toArray(), null);
            for (Row row : mainFeeRecord) {
                Long id = row.getLong("id");
                Long bizcurrency = row.getLong("entry.bizcurrency");
                Long apbillentryid = row.getLong("entry.billentryid");
                BigDecimal bizshareamount = row.getBigDecimal("entry.bizshareamount");
                // Records of this batch still waiting for adjustment are not history, and a record
                // already counted under the zero case is not counted again.
                if (currentFeeShareIds.contains(id) || preZeroBizShareAmountIds.contains(id)) {
                    continue;
                }
                //业务币种分摊金额为0且无业务币种的历史分摊记录
                if (bizshareamount.compareTo(BigDecimal.ZERO) == 0 && (bizcurrency == null || bizcurrency == 0)) {
                    preZeroBizShareAmountIds.add(id);
                    BigDecimal bizamount = apBillEntryId2BizAmountMap.get(apbillentryid);
                    BigDecimal curMainShareAmt = apBillEntryIdUnallocatedamtMap.get(apbillentryid);
                    BigDecimal allBaseAmonunt = apBillEntryId2AllBaseAmtMap.get(apbillentryid);
                    Integer amtprecision = bizCurrency2AmtprecisionMap.get(apBillEntryId2BizCurrencyMap.get(apbillentryid));
                    //按照主币分摊金额的稀释比例计算本次分摊的业务币种金额
                    BigDecimal curBizAmt = bizamount.multiply(curMainShareAmt).divide(allBaseAmonunt, amtprecision, RoundingMode.HALF_UP);
                    apBillEntryId2CurBizAmtMap.put(apbillentryid, curBizAmt);
                } else {
                    // Any other history record adds its business share to the total already taken
                    // from that entry.
                    BigDecimal amount = preBizShareAmountMap.get(apbillentryid);
                    amount = amount == null ? BigDecimal.ZERO : amount;
                    preBizShareAmountMap.put(apbillentryid, amount.add(bizshareamount));
                }
            }
            for (Map.Entry<Long, BigDecimal> entry : preBizShareAmountMap.entrySet()) {
                Long apbillentryid = entry.getKey();
                BigDecimal bizshareamount = entry.getValue();
                // An entry set by the prorating fallback keeps that value even when other history
                // rows were summed for it.
                if (apBillEntryId2CurBizAmtMap.containsKey(apbillentryid)) {
                    //已按比例计算过业务币种金额的跳过
                    continue;
                }
                // E.g. e_amount 1000 with earlier business shares of 400 and 350 leaves 250 for
                // this batch.
                BigDecimal curBizAmt = apBillEntryId2BizAmountMap.get(apbillentryid).subtract(bizshareamount);
                //当前应付业务单据行可分摊业务币安金额
                apBillEntryId2CurBizAmtMap.put(apbillentryid, curBizAmt);
            }
        }
        Iterator<DynamicObject> iterator = feeShareRecords.iterator();
        while (iterator.hasNext()) {
            DynamicObject feeShareRecord = iterator.next();
            Long id = feeShareRecord.getLong("id");
            // A record that already has an adjustment bill is removed and gets no currency data.
            if (feeSharedIds.contains(id)) {
                //从feeShareRecords中移除已经生成了成本调整单的分摊记录
                iterator.remove();
                continue;
            }
            //当前应付业务单据行可分摊主币金额
            DynamicObject feeshareRecMainEntry = recordId2FeeShareRecMainEntryMap.get(id);
            Long apbillentryid = feeshareRecMainEntry.getLong("billentryid");
            // remainderAmt and remainderBizAmt are the entry's still undistributed main and
            // business amounts; each record takes its part and both are reduced, so the last
            // record on an entry gets whatever rounding has left.
            BigDecimal remainderAmt = apBillEntryId2CurAmtMap.get(apbillentryid);
            //当前应付业务单据行可分摊业务币安金额
            BigDecimal remainderBizAmt = apBillEntryId2CurBizAmtMap.get(apbillentryid);
            Long bizCurrencyid = apBillEntryId2BizCurrencyMap.get(apbillentryid);
            BigDecimal exchangerate = apBillEntryId2ExchangerateMap.get(apbillentryid);
            Integer bizAmtPrecision = bizCurrency2AmtprecisionMap.get(bizCurrencyid);
            //分摊记录单据行分摊金额
            BigDecimal curRemainderAmt = feeshareRecMainEntry.getBigDecimal("shareamount");
            //按比例稀释计算当前实际可分摊的业务币种金额
            BigDecimal curRemainderBizAmt = curRemainderAmt.multiply(remainderBizAmt).divide(remainderAmt, bizAmtPrecision, RoundingMode.HALF_UP);
            //将本次分摊的主币和业务币种金额扣减
            apBillEntryId2CurAmtMap.put(apbillentryid, remainderAmt.subtract(curRemainderAmt));
            apBillEntryId2CurBizAmtMap.put(apbillentryid, remainderBizAmt.subtract(curRemainderBizAmt));
            //更新分摊记录行币种信息
            feeshareRecMainEntry.set("bizcurrency_id", bizCurrencyid);
            //业务币种分摊金额
            feeshareRecMainEntry.set("bizshareamount", curRemainderBizAmt);
            //汇率
            feeshareRecMainEntry.set("exchangerate", exchangerate);
            //遍历非主供应商
            DynamicObjectCollection entry = feeShareRecord.getDynamicObjectCollection("entry");
            // Non-main rows split the record's business amount the same way, each taking its
            // fraction of what remains, so rows whose shares add up to the main share use up its
            // business amount; e.g. 600 over rows of 100 and 200 gives 200, then 400 × 200 / 200 =
            // 400.
            for (DynamicObject entryRow : entry) {
                boolean isMainBill = entryRow.getBoolean("ismianbill");
                if (!isMainBill) {
                    //辅助记录分摊金额
                    BigDecimal assShareamount = entryRow.getBigDecimal("shareamount");
                    BigDecimal bizShareamount;
                    // Once the remaining main amount reaches zero, the whole remaining business
                    // amount goes to the row instead of a division by zero.
                    if (curRemainderAmt.compareTo(BigDecimal.ZERO) == 0) {
                        bizShareamount = curRemainderBizAmt;
                    } else {
                        //辅助金额按比例稀释计算当前实际可分摊的业务币种金额
                        bizShareamount = curRemainderBizAmt.multiply(assShareamount)
                                .divide(curRemainderAmt, bizAmtPrecision, RoundingMode.HALF_UP);
                    }
                    //更新分摊记录非主供应商行币种信息
                    entryRow.set("bizcurrency_id", bizCurrencyid);
                    //业务币种分摊金额
                    entryRow.set("bizshareamount", bizShareamount);
                    //汇率
                    entryRow.set("exchangerate", exchangerate);
                    curRemainderAmt = curRemainderAmt.subtract(assShareamount);
                    curRemainderBizAmt = curRemainderBizAmt.subtract(bizShareamount);
                }
            }
        }
    }

    /**
     * Each bill made from a share record holds that record's id in feeshareflag; both bill types
     * are read with one filter: accounts of this batch, bookdate from minBookdate on, created by
     * fee estimate, fee share or fee share reversal, and flag among the batch ids.
     */
    private void addFeeShareIdsByCostAdjustBill(Set<Long> costaccountIds, Date minBookdate, Set<Long> currentFeeShareIds) {
        //用于查成本调整单和标准成本差异单
        QFilter costAdjustFilter = new QFilter("costaccount", "in", costaccountIds);
        costAdjustFilter.and("bookdate", ">=", minBookdate);
        costAdjustFilter.and("createtype", "in", new String[]{CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue(),
                CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue(),
                CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue()});
        costAdjustFilter.and("feeshareflag", "in", currentFeeShareIds);
        try (DataSet costAdjustDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
                "feeshareflag", costAdjustFilter.toArray(), null)) {
            for (Row row : costAdjustDS) {
                feeSharedIds.add(row.getLong("feeshareflag"));
            }
        }
        try (DataSet stdCostDiffDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill",
                "feeshareflag", costAdjustFilter.toArray(), null)) {
            for (Row row : stdCostDiffDS) {
                feeSharedIds.add(row.getLong("feeshareflag"));
            }
        }
    }

    /**
     * For estimated sharing, the subentryentityest rows list the estimate bill ids already applied
     * to this cost record row; an absent or empty collection adds nothing.
     */
    private void addEstFeeShardIds(DynamicObject entryRow) {
        DynamicObjectCollection feeEstSubEntity = entryRow.getDynamicObjectCollection("subentryentityest");
        if (feeEstSubEntity == null || feeEstSubEntity.isEmpty()) {
            return;
        }
        //已经进行过分摊的单据行id
        for (DynamicObject feeEstShareRow : feeEstSubEntity) {
            feeSharedIds.add(feeEstShareRow.getLong("estimatebillid"));
        }
    }

    /**
     * For actual sharing, the subentryentity rows list the share record ids already applied to
     * this cost record row; an absent or empty collection adds nothing.
     */
    private void addActFeeShardIds(DynamicObject entryRow) {
        DynamicObjectCollection feeShareSubEntity = entryRow.getDynamicObjectCollection("subentryentity");
        if (feeShareSubEntity == null || feeShareSubEntity.isEmpty()) {
            return;
        }
        //已经进行过分摊的单据行id
        for (DynamicObject feeShareRow : feeShareSubEntity) {
            feeSharedIds.add(feeShareRow.getLong("sharercdid"));
        }
    }

    /**
     * Like every getter here, this returns the internal collection itself, so changes by a caller
     * are seen by every other user of this holder.
     */
    public Map<Long, DynamicObject> getRecordId2FeeShareRecMainEntryMap() {
        return recordId2FeeShareRecMainEntryMap;
    }

    public Map<Long, Integer> getApBillEntryId2SeqMap() {
        return apBillEntryId2SeqMap;
    }

    public FeeShareConfigHelper getFeeShareConfigHelper() {
        return feeShareConfigHelper;
    }

    public List<DynamicObject> getFeeShareRecords() {
        return feeShareRecords;
    }

    public Map<Long, DynamicObject> getMainCostRecordEntryMap() {
        return mainCostRecordEntryMap;
    }

    public Map<Long, List<DynamicObject>> getNotMainCostRecordEntryMap() {
        return notMainCostRecordEntryMap;
    }

    public Map<Long, Date> getApBillEntryId2ExratedateMap() {
        return apBillEntryId2ExratedateMap;
    }

    /**
     * After construction it holds only ids of batch records found already applied.
     */
    public Set<Long> getFeeSharedIds() {
        return feeSharedIds;
    }


    /**
     * Filled only for estimated sharing, with ids of business payables flagged isadjust.
     */
    public Set<Long> getAdjustBusApBillIds() {
        return adjustBusApBillIds;
    }

    public Map<Long, Long> getCostAccountExrateTableMap() {
        return costAccountExrateTableMap;
    }
}
