package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 同步计算移动平均类
 *
 */
public class MoveAddAverageCalculate4Sync {

    private static final Log logger = LogFactory.getLog(MoveAddAverageCalculate4Sync.class);

    private String opType;
    //分组成本，key：成本账簿|核算分录|成本要素或成本项
    private Map<String, BigDecimal> billGroupMap = new HashMap<>();
    private Map<String, String> srcBillNoMap = new HashMap<>();
    //核算策略同步成本
    private Map<Long, CostPriceResultInfo> billCostPriceMap = new HashMap<>();
    private Map<Long, CostPriceResultInfo> billCostPriceMap4NegativeQty = new HashMap<>(16);
    /**
     * Entry ids seen during pre-calculation whose negative-quantity price still has to be loaded.
     */
    private Set<Long> preNeedNegQtyPriceEntryIds = new HashSet<>(16);
    //成本账簿是否按成本要素核算
    private Map<Long, Boolean> calByElementMap = new HashMap<>();
    private Set<Long> zeroInOutBizTypeIds = new HashSet<>(16);
    /**
     * Per-entry group results for bill-line accounting, each as [amount, unit price]; the same
     * layout is used for the maps below.
     */
    private Map<Long, BigDecimal[]> materialCostMap = new HashMap<>(); //eid,[材料费,单位材料费]
    private Map<Long, BigDecimal[]> feeMap = new HashMap<>(); //eid,[费用,单位费用]
    private Map<Long, BigDecimal[]> processCostMap = new HashMap<>(); //eid,[加工费,单位加工费]
    private Map<Long, BigDecimal[]> manufactureCostMap = new HashMap<>(); //eid,[制造费,单位制造费]
    private Map<Long, BigDecimal[]> resourceMap = new HashMap<>(); //eid,[资源费,单位资源费]
    /**
     * Unit price keyed by fail entry id, used by the profit-center price lookup.
     */
    private Map<Long, BigDecimal> failEidPriceMap = new HashMap<>(16);
    private String realTimePriceName = ResManager.loadKDString("即时成本", "FIFOCalculate_9", "fi-cal-business", new Object[0]);

    private static String GROUP_PRICE = "group_price"; //分组成本
    private static String STRATEGY_SYNC_PRICE = "strategy_sync_price";//核算策略
    private static String BILL_PRICE = "bill_price";//单据行上的单价、成本
    private static String RECENT_PRICE = "recent_price";//即时成本
    private static String PROFITCENTER_FAIL_PRICE = "profitcenter_fail_price";
    private boolean preCal = false;
    private boolean isEnableNegQtyPrice = false;
    /**
     * Loaded once, when the object is built.
     */
    private Set<String> ominBizEntityNumSet = CommonSettingHelper.getBizEntityNumbers("ominbiztype");

    private Long matEleId = CostElementHelper.getDefMatEleId4MatWf();
    private Long processEleId = CostElementHelper.getDefProcessEleId4MatWf();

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
            // In the pre-calculation pass the entry is only collected for a later batch load, and
            // zero cost and price are returned. Outside it, the entry is loaded on its own.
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
            // Returns a null unit cost when the result has no value for this sub-element.
            unitCost = result.getCostSubElementUnitcostMap().get(costSubElement);
            if (unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0) {
                // Rounding mode 4 is HALF_UP. Example: unit 2.345 × qty 3 = 7.035, which becomes
                // 7.04 at amount precision 2.
                actualCost = unitCost.multiply(billQty).setScale(amountPrecision, 4);
                dealGetPricePriceSrc(billInfo,costpricesourceSb,costpricesourceStr,result);
            }
        }

        return new BigDecimal[]{actualCost, unitCost};
    }

    private BigDecimal[] fetchRecentPrice(BillInfo billInfo, RecentCostInfo recentCostInfo) {
        BigDecimal billQty = billInfo.getQty();
        int pricePrecision = billInfo.getPricePrecision();
        int amountPrecision = billInfo.getAmtPrecision();
        // Unboxing throws if the cost account has no entry in calByElementMap, so the map must be
        // filled for every account first.
        boolean isCalByCostElement = calByElementMap.get(billInfo.getCostAccountId());

        BigDecimal unitCost = fetchCostByRecentCost(pricePrecision, amountPrecision, recentCostInfo, isCalByCostElement);
        BigDecimal actualCost = billQty.multiply(unitCost).setScale(amountPrecision, 4);

        //负数标识
        boolean isNotNegQty = recentCostInfo.getRecentQty().compareTo(BigDecimal.ZERO) > 0;
        // When negative-quantity pricing is off, a non-positive recent quantity no longer blocks
        // the recent-price tag.
        isNotNegQty = isEnableNegQtyPrice ? isNotNegQty : true;

        //最近实际成本标识
        boolean isGetRecentPrice = isCalByCostElement ? true : unitCost.compareTo(BigDecimal.ZERO) > 0;
        if ((unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0 && isNotNegQty && isGetRecentPrice)
        || (!isCalByCostElement && unitCost != null && unitCost.compareTo(BigDecimal.ZERO) >= 0 && recentCostInfo.isHasRecentCost())) {
            billInfo.addPriceTypeName(realTimePriceName);
            billInfo.addPriceType(RECENT_PRICE);
        }
        return new BigDecimal[]{actualCost, unitCost};
    }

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
            // ominbiztype bills take the failed-entry price only for the process element; other
            // bills take it only for the material element. Both null are returned when nothing
            // matches or the fail entry id is 0.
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

    private BigDecimal[] fetchBillPrice(BillInfo billInfo) {
        BigDecimal billCost = billInfo.getCost();
        BigDecimal billPrice = billInfo.getPrice();
        BigDecimal actualCost = null;
        BigDecimal unitCost = null;
        // Either a non-zero cost or a non-zero price is enough. Both are taken as-is, without
        // rescaling.
        if (billCost.compareTo(BigDecimal.ZERO) != 0 || billPrice.compareTo(BigDecimal.ZERO) != 0) {
            actualCost = billCost;
            unitCost = billPrice;
            billInfo.addPriceType(BILL_PRICE);
        }
        return new BigDecimal[]{actualCost, unitCost};
    }

    //获取核算策略同步成本
    private BigDecimal[] fetchSyncPrice(BillInfo billInfo) {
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
            // Returns null rather than an array, so callers must handle null before reading the
            // result.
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

        BigDecimal billQty = billInfo.getQty();
        long calEntryId = billInfo.getCalEntryId();
        long eid = billInfo.getBillEntryId();
        long costaccount = billInfo.getCostAccountId();
        long costSubElement = billInfo.getCostSubElementId();
        int pricePrecision = billInfo.getPricePrecision();
        BigDecimal queueSign = billInfo.getSignnum();
        // Sign of the quantity times the queue sign; the stored group amounts below are rebuilt
        // from their absolute value with this sign and the unit price's sign. Example: qty -4,
        // queue sign -1, group cost 100 gives sign 1, unit 25 and stored amount 100.
        BigDecimal sign = new BigDecimal(billQty.signum()).multiply(queueSign);

        BigDecimal actualCost = null;
        BigDecimal unitCost = null;
        boolean isCalByCostElement = calByElementMap.get(billInfo.getCostAccountId());
        // 核算维度行按成本要素时
        String groupSrcBillNo = null;
        if (isCalByCostElement) {
            // Group keys are account|calEntry|subElement here, and account|calEntry|part name in
            // the bill-line branch.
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
                // Quantity must be non-zero here, or the divide throws ArithmeticException.
                // Rounding mode 4 is HALF_UP, at price precision.
                BigDecimal unitMaterialCost = gmaterialCost.multiply(queueSign).divide(billQty, pricePrecision, 4);
                BigDecimal priceSignum = new BigDecimal(unitMaterialCost.signum());
                materialCostMap.put(eid, new BigDecimal[]{gmaterialCost.abs().multiply(sign).multiply(priceSignum), unitMaterialCost});
            }

            BigDecimal gfee = billGroupMap.get(costAccountKey + "|" + "fee");
            // The source bill number shown is the first one found in the order material, fee,
            // process, manufacture, resource.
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
                // Parts with no group entry keep the bill line's own value, so the total mixes
                // grouped and line costs.
                actualCost = materialCost.add(fee).add(processCost).add(manufactureCost).add(resource);
            }
        }

        if (actualCost != null) {
            // Same unit rule as the parts: cost × queue sign / qty at price precision.
            unitCost = actualCost.multiply(queueSign).divide(billQty, pricePrecision, 4);
            billInfo.addPriceTypeName(String.format(ResManager.loadKDString("来源单号：%1$s", "MoveAddAverageCalculate4Sync_3", "fi-cal-business", new Object[0]),groupSrcBillNo));
            billInfo.addPriceType(GROUP_PRICE);
        }
        return new BigDecimal[]{actualCost, unitCost};
    }

    /**
     * Returns null when the line passes, otherwise a formatted error message.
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
        // A positive price always passes. A zero price passes only if it came from a group or
        // recent price; a negative price never passes.
        if (billInfo.getPrice().compareTo(BigDecimal.ZERO) >= 0
                && (billInfo.getPrice().compareTo(BigDecimal.ZERO) != 0
                        || billInfo.getPriceTypes().contains(GROUP_PRICE)
                        || billInfo.getPriceTypes().contains(RECENT_PRICE))) {
            return null;
        }

        StringBuilder msg = new StringBuilder();
        // Queue type 1 (inbound) rejects a non-positive cost unless the line is a gift or zero
        // cost is allowed. Queue type 0 rejects it unless zero cost is allowed.
        if ("1".equals(billInfo.getQueueType()) ) {
            if (!billInfo.isPresent() && !billInfo.isIgnoreZeroCost()) {
                msg.append(ResManager.loadKDString("非赠品行入库单单位成本小于或等于0，生成核算成本记录失败。请联系业务人员反审核此单据，录入正确单价。%3$s物料“%1$s（%2$s）”", "FIFOCalculate_14", "fi-cal-business", new Object[0]));
            }
        } else if ("0".equals(billInfo.getQueueType())) {
            if (!billInfo.isIgnoreZeroCost()) {
                msg.append(ResManager.loadKDString("单据%4$s对应物料%1$s（%2$s）在%3$s下取到即时成本小于等于0，无法同步成功。请到“财务云>存货核算>出入库核算>异常成本处理”维护单价。", "FIFOCalculate_15", "fi-cal-business", new Object[0]));
            }
        }

        // When zero cost is allowed on queue type 0, the cost source is rewritten both in the cost
        // record and on the line. There is one row, keyed by entry id.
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
                // Sharding hint narrows the update to the cost record shard where fid equals the
                // bill id.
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
            // Arguments fill %1$s material number, %2$s material name, %3$s account text and %4$s
            // bill number. A template that skips some of them leaves them unused.
            return String.format(msg.toString(), billInfo.getMaterialNum(), billInfo.getMaterialName(),costAcctNameMsg, billInfo.getBillNo());

        }
        return null;
    }

    //去掉最后两段得到报表key
    private String getRptKey(String key) {
        // Needs at least two ",@#" separators, or substring gets -1 and throws. Example:
        // "a,@#b,@#c,@#d" gives "a,@#b".
        String rptkey = key.substring(0, key.lastIndexOf(",@#"));
        rptkey = rptkey.substring(0, rptkey.lastIndexOf(",@#"));
        return rptkey;
    }

    //最后一段为成本子要素，-1 表示非明细
    private boolean isDetail(String key) {
        // Example: "x,@#5" is detail, while "x,@#-1" is not.
        String[] keys = key.split(",@#");
        String subElementId = keys[keys.length - 1];
        return !"-1".equals(subElementId);
    }

    private String getEntryAndDetailKey(BillInfo billInfo) {
        // Example: entry 1001 with detail 7 gives "1001#7".
        String key = billInfo.getBillEntryId() + "#" + billInfo.getDetailId();
        return key;
    }
}
