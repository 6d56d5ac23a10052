package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.process.inner.PriceFluctHolder;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;

/**
 * Holds the state of one moving-average run. The sets and maps below accumulate across entries and
 * are not cleared in this method.
 */
public class MoveAddAverageCalculate4Sync {

    private String entityName;
    private String opType;

    // 前置需要计算负数量单价的分录
    private Set<Long> preNeedNegQtyPriceEntryIds = new HashSet<>(16);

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
    private Map<Long, DynamicObject> costAdjustMap = new HashMap<>();
    private Map<Long, DynamicObject> costAdjustEntryMap = new HashMap<>();
    /**
     * Keyed by cost account id. True means cost is taken by cost element.
     */
    private Map<Long, Boolean> calByElementMap = new HashMap<>();

    // 结果缓存
    private Map<String, DynamicObject> rptMap = new HashMap<>();

    // <billentryid|costsubelementid, [cost, price]> 成本记录数据容器
    private Map<String, BigDecimal[]> recordMap = new HashMap<>();

    /**
     * Rows of {cost price source values, designated flag, bill entry id} queued for updating the
     * cost price source.
     */
    private List<Object[]> updateCostPricesParams = new ArrayList<>(16);
    // 入库分录id与其单价合计
    private Map<Long, BigDecimal> failEidPriceMap = new HashMap<>(16);

    private static String BILL_PRICE = "bill_price";

    private String auditType;

    private boolean preCal = false;

    // 价格波动数据
    private PriceFluctHolder pricFluctHolder;

    /**
     * Runs the five calculation steps over all grouped bill entries and returns the number of
     * report rows added. Failures are collected in errorMsgMap under the parent key rather than
     * thrown.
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

        // Counts report rows added: parent, child and adjustment rows alike.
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
            // Each list ends with its parent row. The child loop further down stops one short of
            // it.
            BillInfo parentBillInfo = list.get(list.size() - 1);
            // Entries already in error are skipped here unless preCal is set. Step three still
            // handles every entry.
            if (errorMsgMap.containsKey(parentBillInfo.getKey()) && !preCal) {
                continue;
            }
            String type = parentBillInfo.getQueueType();

            // 记录每一条明细的原期初数据
            for (BillInfo billInfo : list) {
                RecentCostInfo recentCostInfo = detailRecentCostMap.get(billInfo.getDetailId());
                // Snapshots the balance before any bill is moved. Step four overwrites the same
                // key with the balance just before this bill is applied.
                RecentCostInfo beginInfo = recentCostInfo.copy();
                handlePrecision(beginInfo, billInfo.getQtyPrecision(), billInfo.getAmtPrecision(), billInfo.getPricePrecision());
                beginMap.put(getEntryAndDetailKey(billInfo), beginInfo);
            }

            // 入库单据按是否存在设置是否忽略零成本
            if ("1".equals(type)) {
                // Inbound rows ignore zero cost exactly when isPresent is true. The flag set here
                // is kept into step three.
                parentBillInfo.setIgnoreZeroCost(parentBillInfo.isPresent());
            }

            // With opType "1" prices are fetched twice. This pass only collects which entries need
            // zero, negative or negative-quantity prices so they can be cached in one batch. Step
            // three fetches again once those caches are filled.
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
                    billCostMap.put(getEntryAndDetailKey(billInfo), rcInfo);
                }
                if ("1".equals(type)) {
                    Set<Long> entryIds = inBillFetchPrice(list, detailKeyMap, detailRecentCostMap, parentBillInfo, billCostMap);
                    // 入库
                    if (entryIds != null) {
                        // 获取单条记录计算后的成本
                        RecentCostInfo recentCostInfo = detailRecentCostMap.get(parentBillInfo.getDetailId());
                        // calByElementMap must hold every cost account id reached here, since a
                        // missing key cannot be unboxed to boolean.
                        boolean isCalByCostElement = calByElementMap.get(parentBillInfo.getCostAccountId());
                        // 获取单价
                        BigDecimal unitCost = fetchCostByRecentCost(parentBillInfo.getPricePrecision(), parentBillInfo.getAmtPrecision(), recentCostInfo, isCalByCostElement);

                        // 数量先于金额校验
                        if (recentCostInfo.getRecentQty().compareTo(BigDecimal.ZERO) < 0) {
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
            // Other opType values fetch no prices and reuse the bill's own quantity and cost,
            // negated. The price keeps its sign.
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
                    if (!"C".equals(accountCostType) && billCostMap.size() > 0) {
                        BigDecimal totalFailPrice = BigDecimal.ZERO;
                        for (Map.Entry<String, RecentCostInfo> billCost : billCostMap.entrySet()) {
                            String key = billCost.getKey();
                            // Relies on billCostMap keys starting with the numeric entry id before
                            // "#". billCostMap is never cleared in this method, so this scans the
                            // keys of every entry handled so far. Only a non-zero total is stored.
                            String[] keys = key.split("#");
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
                if (recentUnitCost.signum() < 0) {
                    isNeedNegPrice(entryId, list, parentBillInfo, negativeEntryIds);
                }

                // 成本价来源
                String costpricesourcestr = parentBillInfo.getCostpricesource();
                StringBuilder costpricesourceSb = new StringBuilder();
                if (StringUtils.isNotEmpty(costpricesourcestr)) {
                    // A value not ending in "," is first converted with getCostPriceSourceValue.
                    // The builder is expected to end with a separator, which is cut off before the
                    // source is written back.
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
                    if (isDetail) {
                        // 赋值零值负值单价
                        if (zeroEntryIds.contains(billInfo.getBillEntryId())) {
                            BigDecimal[] costs = {BigDecimal.ZERO, BigDecimal.ZERO};
                            costs = fetchZeroPrice(billInfo, costpricesourceSb, costpricesourcestr);
                            RecentCostInfo rcInfo = billCostMap.get(getEntryAndDetailKey(billInfo));
                            rcInfo.setRecentCost(costs[0]);
                            rcInfo.setRecentPrice(costs[1]);
                        }
                        // An entry found in more than one set ends with the cost and price of the
                        // last matching fetch. negativeEntryIds is also handed to isNeedNegPrice
                        // above.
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
                        BigDecimal sign = new BigDecimal(billQty.signum()).multiply(queueSign);
                        RecentCostInfo rcInfo = billCostMap.get(getEntryAndDetailKey(billInfo));
                        BigDecimal unitCost = BigDecimal.ZERO;
                        BigDecimal actualCost = BigDecimal.ZERO;
                        // Without a cost entry the detail counts as zero cost and zero price, and
                        // is still recorded.
                        if (rcInfo != null) {
                            unitCost = rcInfo.getRecentPrice();
                            actualCost = rcInfo.getRecentCost();
                        }
                        // 数量为0时按成本取符号
                        sign = BigDecimal.ZERO.equals(sign) ? new BigDecimal(actualCost.signum()).multiply(queueSign) : sign;

                        BigDecimal priceSignum = new BigDecimal(unitCost.signum());
                        priceSignum = BigDecimal.ZERO.equals(priceSignum) ? BigDecimal.ONE : priceSignum;

                        // This folds the signs together. For qty 5, queue sign -1, cost 100 and
                        // price 20: sign = -1, price sign = 1, and actual cost = 100 × -1 × 1 × -1
                        // = 100. A zero price counts as sign 1.
                        actualCost = actualCost.abs().multiply(sign).multiply(priceSignum).multiply(queueSign);
                        // 缓存成本
                        if (!billInfo.getPriceTypes().contains(BILL_PRICE)) { // 单据原单价不进入成本记录表
                            // The record keeps the cost without the final queue sign (-100 in the
                            // same example), together with the unit price, under
                            // "entryId|costSubElementId". A later detail with the same key
                            // replaces the earlier one.
                            recordMap.put(eid + "|" + costSubElement, new BigDecimal[]{actualCost.abs().multiply(sign).multiply(priceSignum), unitCost});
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
                            // The parent takes each detail's change, not its value. With parent
                            // cost 300 and a detail going from 100 to 120, the parent becomes 320.
                            // billInfo still holds its earlier figures here because step four
                            // updates it later.
                            parentBillInfo.setCost(parentBillInfo.getCost().add(rcInfo.getRecentCost().subtract(billInfo.getCost())));
                            parentBillInfo.setPrice(parentBillInfo.getPrice().add(rcInfo.getRecentPrice().subtract(billInfo.getPrice())));
                        }

                        parentBillInfo.addAllPriceTypeName(billInfo.getPriceTypeNames());
                        parentBillInfo.addAllPriceType(billInfo.getPriceTypes());
                    }
                }

                // 更新成本价来源
                if (costpricesourceSb.length() > 0 && isCostRec()) {
                    // Drops the trailing separator.
                    String costPriceSourceStr = costpricesourceSb.substring(0, costpricesourceSb.length() - 1);
                    // Stays "0" when the last cost price source has no matching enum.
                    String designated = "0";
                    String costPriceSource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costPriceSourceStr);
                    CostPriceSourceTypeEnum costPriceSourceTypeEnum = CostPriceSourceTypeEnum.getEnumByValue(costPriceSource);
                    if (costPriceSourceTypeEnum != null) {
                        designated = costPriceSourceTypeEnum.getDesignated();
                    }

                    String costPriceSourceStrs = CostPriceSourceTypeEnum.getCostPriceSourceValue(costPriceSourceStr);
                    if (StringUtils.isNotEmpty(costPriceSourceStrs)) {
                        // When isUpdateFromExpCalcute holds for this audit type, the source is
                        // neither queued for update nor set on the parent.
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
                // Replaces the parent's entry with the totals built above, so step four moves the
                // balance by the adjusted amounts.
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

                    // When opType is not "1", billCostMap holds the bill's negated quantity and
                    // cost, so this takes the bill back out of the balance. For example, a balance
                    // of 10 qty / 200 cost and an inbound bill of 5 / 100 ends at 5 / 100, not 15
                    // / 300.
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

                    // Precision is applied to the detail before it is compared with its own and
                    // the parent's balance.
                    handlePrecision(billInfo, qtyPrecision, amountPrecision, pricePrecision);
                    checkRecentCost(recentCostInfo, parentRcInfo, billInfo, costAdjustDetailMap);
                }
            }

            // 第五步：检查期末数量及单据信息，有错误时记录错误信息
            if ("cal_costrecord".equals(entityName)) {
                String negEndQtyErrMsg = checkNegEndQty(detailRecentCostMap, list);
                String errorMsg = checkBillInfo(parentBillInfo);
                // When checkBillInfo returns a message, the negative-end-quantity message follows
                // it after a line break.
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
            // currSeq is stored and then incremented. Starting at 7, the parent stores 7 and two
            // kept children store 8 and 9, all on the parent's report object. currSeq ends at 10.
            int currSeq = getCurrSeq(parentRptInfo);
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
            // Price fluctuation is measured between the parent's balance before and after this
            // bill.
            pricFluctHolder.addFuctuationParams(befRecQty, befRecCOst, aftRecQty, aftRecCost, eId, billId);

            // 处理子单
            for (int i = 0; i < list.size() - 1; i++) {
                BillInfo billInfo = list.get(i);
                long costSubElement = billInfo.getCostSubElementId();
                // Children with cost sub-element -1 get no report row and use no sequence number.
                if (costSubElement == -1) {
                    continue;
                }

                String key = detailKeyMap.get(billInfo.getDetailId());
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

            // Adjustment rows are added only when both the adjustment bill and its entry exist for
            // the parent entry. Their count adds to the total.
            if (costAdjustbill != null && costAdjustEntry != null) {
                entryCount += addRptEntry4CostAdjust(parentRptInfo, parentBillInfo, parentRcInfo, costAdjustDetailMap, costAdjustbill, costAdjustEntry);
            }
        }

        // 缓存前置需要计算负数量单价的分录
        cacheNegativeQty(new ArrayList<>(preNeedNegQtyPriceEntryIds));

        // Any recorded error skips writing the balances, so the balance changes made in this run
        // are not saved.
        if (!errorMsgMap.isEmpty()) {
            return entryCount;
        }

        // 保存计算后的最新余额表（期末）成本信息
        writeRecentCost(costMap, insertSet, costIdMap, onFields);

        return entryCount;
    }

}
