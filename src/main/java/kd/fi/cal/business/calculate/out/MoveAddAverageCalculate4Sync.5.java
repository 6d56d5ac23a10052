package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * Prices bill entries under a fixed priority of price types and records on each entry which type
 * produced its cost, for the moving-average calculation.
 */
public class MoveAddAverageCalculate4Sync {

    private String opType;
    //同步取价
    private Map<Long, CostPriceResultInfo> billCostPriceMap = new HashMap<>();
    //计算选项“无成本暂估时取零成本”，取值
    private Map<Long, CostPriceResultInfo> billCostPriceMap4ZeroPrice = new HashMap<>();
    //允许负库存，负价格获取
    private Map<Long, CostPriceResultInfo> billCostPriceMap4NegativePrice = new HashMap<>();

    //外购启用无成本暂估时取零成本
    private Map<Long, Boolean> calOrgPurZeroCostMap = new HashMap<>();

    private String zeroCostPriceName =
            ResManager.loadKDString("零成本", "FIFOCalculate_10", "fi-cal-business", new Object[0]);

    private String presentPriceName =
            ResManager.loadKDString("赠品", "MoveAddAverageCalculate4Sync_0", "fi-cal-business",
                    new Object[0]);

    /**
     * Price-type tags stored on each entry and compared by equals. Their order of use is set by
     * inBillFetchPrice and outBillFetchPrice, not here.
     */
    private static String GROUP_PRICE = "group_price";
    private static String INVENTORY_TRANSACTION_ZEROCOST =
            "inventory_transaction_zerocost";
    private static String STRATEGY_SYNC_PRICE = "strategy_sync_price";
    private static String BILL_PRICE = "bill_price";
    private static String RECENT_PRICE = "recent_price";
    private static String STRAGE_ZERO_PRICE = "strage_zero_price";
    private static String PROFITCENTER_FAIL_PRICE = "profitcenter_fail_price";

    private String auditType;

    private Map<Long, Long> entryInvOrgIdMap = new HashMap<>(16);
    //不允许负结存的组织参数
    private final Map<String, String> keyOrgValueMap = CalDbParamServiceHelper
            .getKeyOrgValueMap(CalDbParamConstant.NOT_NEG_QTY);
    private String bizBillEntity = null;

    private void fetchSuggestedPrice() {
    }

    /**
     * 是否标记该明细按负成本来结算<br>
     */
    public static void isNeedNegPrice(Long entryId, List<BillInfo> list,
            BillInfo parentBillInfo, Set<Long> negativeEntryIds) {
        // A recent price on any one entry clears the price types and names of every entry and of
        // the parent, and marks the entry id for negative-cost pricing.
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
        String negEndQtyErrMsg = "";
        if (!isCostRecPostOp()) {
            return negEndQtyErrMsg;
        }
        // No check is made when no organisation forbids negative balance, or for transfer-in
        // bills.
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
            // Only the first offending entry is reported. The detail must have a recent-cost
            // record whenever the entry is outbound, or this dereference fails.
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
                // Placeholders are positional: %1 material number, %2 material name, %3 the
                // cost-account phrase, which is empty when no account name is found.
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
            // The flag is only ever raised here, never cleared. An out-queue parent is flagged
            // when its balance quantity is non-zero but its balance cost is zero.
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

        // True for any non-purchase bill, and for a purchase bill only when its accounting
        // organisation has the zero-cost option on. The map must hold the organisation, or
        // unboxing the missing value throws.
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
        // Returns null, not an empty set, when not in the cost-record post operation or when the
        // zero-cost step does not run. Callers must handle both null and an empty set.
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
        // Only the inventory zero-cost type blocks this step, so bill price still runs after group
        // or sync pricing. Entries already priced that way are skipped inside fetchPrice.
        if (!hasPrice(list, INVENTORY_TRANSACTION_ZEROCOST)) {
            // 单据上取值
            fetchPrice(list, detailKeyMap, billCostMap, BILL_PRICE, detailRecentCostMap);
        }
        if (!hasPrice(list, GROUP_PRICE, STRATEGY_SYNC_PRICE, BILL_PRICE,
                INVENTORY_TRANSACTION_ZEROCOST)) {
            // Recent and zero-cost pricing are both barred once the parent is flagged to ignore
            // zero cost. The inventory zero-cost step and the out-queue check in
            // reGetNewRecentCostInfo can set that flag.
            if (!parentBillInfo.isIgnoreZeroCost() && isNotPurBill(parentBillInfo)) {
                // 最新成本
                fetchPrice(list, detailKeyMap, billCostMap, RECENT_PRICE, detailRecentCostMap);
            }
        }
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

        // Unlike inbound pricing, there is no profit-center step here and the recent price is
        // taken unconditionally. Zero cost is refused for any purchase bill, whatever the
        // organisation option.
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
        // The last element of the list is taken as the parent bill, so the list must be non-empty
        // and end with the parent.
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
                    // A gift counts as zero cost only on an in-queue parent. Setting the parent
                    // flag stops the later recent-price and zero-cost steps.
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
                    // Bill price never overrides group, sync or inventory zero-cost pricing on the
                    // same entry.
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
                    // Zero-cost entries get no cached cost here; their entry ids are only
                    // collected and returned to the caller.
                    continue;
                }
                // Cached cost and unit price are written only when this type is now on the entry,
                // so entries whose fetch failed keep their earlier values. billCostMap must hold
                // the entry+detail key of every such entry.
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

        // Sources are joined with a trailing comma, in the unspecified order of a HashSet.
        if (!costPriceSourceSet.isEmpty()) {
            for (String costPriceSource : costPriceSourceSet) {
                costPriceSourceSb.append(costPriceSource).append(",");
            }
        }
        
        // Each call that priced something replaces the parent's source string with its own, so the
        // last pricing step that succeeds wins. The string is left alone when the parent is not
        // marked for source handling or the existing source comes from expense calculation.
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
        boolean hasBillPrice = false;
        // True as soon as any entry in the list holds any of the given types. The check covers the
        // whole list, not one entry, so a single priced entry makes the caller skip a later step
        // for all entries. With no types given it returns false.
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


    private BigDecimal[] fetchZeroPrice(BillInfo billInfo, StringBuilder costpricesourceSb, String costpricesourceStr) {
        BigDecimal billQty = billInfo.getQty();
        int amountPrecision = billInfo.getAmtPrecision();
        long eid = billInfo.getBillEntryId();
        long costSubElement = billInfo.getCostSubElementId();
        // [0] 实际成本，[1]单价
        BigDecimal unitCost = BigDecimal.ZERO;
        BigDecimal actualCost = BigDecimal.ZERO;
        // Results are loaded lazily per entry id and cached. If loading still yields nothing, cost
        // and unit price both stay zero.
        CostPriceResultInfo result = billCostPriceMap4ZeroPrice.get(eid);
        if (result == null) {
            List<Long> list = new ArrayList<>(8);
            list.add(eid);
            //缓存零成本暂估取分单单价数据
            cacheZeroPrice(list);
            result = billCostPriceMap4ZeroPrice.get(eid);
        }
        if (result != null) {
            // If the result has no unit cost for this cost sub-element, the returned unit price is
            // null and the cost is zero.
            unitCost = (BigDecimal) result.getCostSubElementUnitcostMap().get(Long.valueOf(costSubElement));
            if (unitCost != null && BigDecimal.ZERO.compareTo(unitCost) != 0) {
                // Cost is unit cost × quantity rounded HALF_UP to the amount precision, e.g. 2.345
                // × 3 = 7.035 → 7.04 at precision 2. A zero unit cost leaves the entry unmarked.
                actualCost = unitCost.multiply(billQty).setScale(amountPrecision, RoundingMode.HALF_UP);
                //处理取价成功后的单价来源
                dealGetPricePriceSrc(billInfo, costpricesourceSb, costpricesourceStr, result);
            }
        }
        return new BigDecimal[] {actualCost, unitCost};

    }

    private void dealGetPricePriceSrc(BillInfo billInfo, StringBuilder costpricesourceSb, String costpricesourceStr,
            CostPriceResultInfo result) {
        String srcBillno = result.getSrcBillno();
        if (StringUtils.isNotEmpty(srcBillno)) {
            // The display name is the source price name, followed by the source bill number when
            // there is one.
            billInfo.addPriceTypeName(result.getSrcPriceName() + srcBillno);
        } else {
            billInfo.addPriceTypeName(result.getSrcPriceName());
        }
        // Negative-price results are also tagged with the strategy zero-price type, since both
        // paths go through here.
        billInfo.addPriceType(STRAGE_ZERO_PRICE);
        boolean isUpdateFromExpCalcute = CostPriceSourceTypeHelper.isUpdateFromExpCalcute(auditType, costpricesourceStr);
        if (!isUpdateFromExpCalcute) {
            // The source is appended with a trailing comma unless the given source string comes
            // from expense calculation.
            costpricesourceSb.append(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
            costpricesourceSb.append(",");
        }

    }

    private BigDecimal[] fetchNegativePrice(BillInfo billInfo, StringBuilder costpricesourceSb,
            String costpricesourceStr) {
        BigDecimal billQty = billInfo.getQty();
        int amountPrecision = billInfo.getAmtPrecision();
        long eid = billInfo.getBillEntryId();
        long costSubElement = billInfo.getCostSubElementId();
        // [0] 实际成本，[1]单价
        BigDecimal unitCost = BigDecimal.ZERO;
        BigDecimal actualCost = BigDecimal.ZERO;
        // Same lazy per-entry caching and rounding as fetchZeroPrice, but it reads the
        // negative-price cache.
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
}
