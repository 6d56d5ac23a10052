/*
 * Looks up reference unit costs for a batch of entries from approved, enabled cal_referencecost
 * bills, keyed by cost account and material. batchGetReferenceCost first gathers the unpriced
 * entries and their latest book date. It then loads every matching bill in one query bounded by
 * that date and indexes both the newest valid row per key and all valid rows. Each entry takes the
 * indexed row, or the latest earlier row when the indexed row is effective after the entry's own
 * book date. In detail mode prices are split by cost sub-element through extractSubElementMap,
 * which falls back to one default element carrying the row's unit price.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * 参考成本核算助手
 * 用于从 cal_referencecost 单据中获取参考成本。
 */
public class ReferenceCostHelper
{
    /**
     * Used only to record a failure in the batch lookup before it is rethrown.
     */
    private static final Log log = LogFactory.getLog(ReferenceCostHelper.class);

    /**
     * 参考成本单据标识
     */
    private static final String ENTITY_REFERENCE_COST = "cal_referencecost";

    /**
     * 单据分录标识
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * 分录明细标识
     */
    private static final String SUB_ENTRY_ENTITY = "subentryentity";

    /**
     * 默认的材料成本要素ID
     */
    private static final Long DEFAULT_MATERIAL_SUB_ELEMENT = 773175233367685120L;


    /**
     * 批量获取参考成本结果。
     * 以核算科目+物料为key，按分录记录的业务日期取"生效日期 <= 业务日期"中最新的参考成本行。
     *
     * @param entryCostAccountMap 分录ID -> 核算科目ID
     * @param entryMaterialMap 分录ID -> 物料ID
     * @param entryBookDateMap 分录ID -> 业务日期（取代系统时间 now）
     * @param pricedEntryIds 已获取到价格的分录ID集合（将跳过查询）
     * @param isDetail 是否明细维度
     * @return Map<分录ID, CostPriceResultInfo>
     */
    public Map<Long, CostPriceResultInfo> batchGetReferenceCost(
            Map<Long, Long> entryCostAccountMap,
            Map<Long, Long> entryMaterialMap,
            Map<Long, Date> entryBookDateMap,
            Set<Long> pricedEntryIds,
            boolean isDetail) {
        // The returned map is never null; it stays empty when no entries are passed, none is
        // pending, or no bill matches.
        Map<Long, CostPriceResultInfo> resultMap = new HashMap<>(16);
        if (entryCostAccountMap == null || entryCostAccountMap.isEmpty()) {
            return resultMap;
        }

        try {
            // 收集需要参与本次查询的所有核算科目和物料（只查未定价的分录）
            Set<Long> allCostAccountIds = new HashSet<>(entryCostAccountMap.size());
            Set<Long> allMaterialIds = new HashSet<>(entryCostAccountMap.size());
            Date globalMaxBookDate = null;
            List<Long> pendingEntryIds = new ArrayList<>(entryCostAccountMap.size());

            for (Map.Entry<Long, Long> entry : entryCostAccountMap.entrySet()) {
                Long entryId = entry.getKey();
                // Entries listed in pricedEntryIds are left out of both the query and the result,
                // so the map holds only entries priced here.
                if (pricedEntryIds != null && pricedEntryIds.contains(entryId)) {
                    continue;
                }
                Long costAccountId = entry.getValue();
                Long materialId = entryMaterialMap != null ? entryMaterialMap.get(entryId) : null;
                // An entry missing its cost account or its material cannot form a lookup key, so
                // it is skipped and gets no result.
                if (costAccountId == null || materialId == null) {
                    continue;
                }
                allCostAccountIds.add(costAccountId);
                allMaterialIds.add(materialId);
                pendingEntryIds.add(entryId);

                if (entryBookDateMap != null) {
                    Date bookDate = entryBookDateMap.get(entryId);
                    // Only the batch's latest book date is kept because one query serves every
                    // entry; entries with no book date don't move it, and if none has one the
                    // query is bounded by the current time.
                    if (bookDate != null && (globalMaxBookDate == null || bookDate.after(globalMaxBookDate))) {
                        globalMaxBookDate = bookDate;
                    }
                }
            }

            if (allCostAccountIds.isEmpty() || allMaterialIds.isEmpty()) {
                return resultMap;
            }

            // 如果没有业务日期，使用当前时间
            Date queryMaxDate = globalMaxBookDate != null ? globalMaxBookDate : TimeServiceHelper.now();

            // 一次性查询所有匹配的参考成本单据
            QFilter filter = new QFilter("costaccount", "in", allCostAccountIds);
            // Only bills in status C that are enabled are considered, and the entry filters narrow
            // them to the collected materials effective on or before the batch bound.
            filter.and("status", "=", "C");
            filter.and("enable", "=", true);
            filter.and("entryentity.material", "in", allMaterialIds);
            filter.and("entryentity.effectdate", "<=", queryMaxDate);

            String selectFields;
            // Detail mode also loads each row's sub-entries so the cost sub-element prices can be
            // read.
            if (isDetail) {
                selectFields = "number,costaccount,entryentity.material,entryentity.effectdate,entryentity.unitprice,"
                        + "subentryentity.costsubelement,subentryentity.e_unitprice";
            } else {
                selectFields = "number,costaccount,entryentity.material,entryentity.effectdate,entryentity.unitprice";
            }

            DynamicObject[] refCosts = BusinessDataServiceHelper.load(ENTITY_REFERENCE_COST, selectFields,
                    new QFilter[]{filter});
            if (refCosts == null || refCosts.length == 0) {
                return resultMap;
            }

            // 构建 (costaccount, material) -> 参考成本 索引
            // key = costaccountId + "_" + materialId
            Map<String, BigDecimal> bestPriceMap = new HashMap<>(refCosts.length);
            Map<String, Date> bestDateMap = new HashMap<>(refCosts.length);
            Map<String, String> bestNumberMap = new HashMap<>(refCosts.length);
            // Stays null outside detail mode and is read only when isDetail is true.
            Map<String, Map<Long, BigDecimal>> bestSubElementMap = isDetail
                    ? new HashMap<String, Map<Long, BigDecimal>>(refCosts.length) : null;
            // key -> every valid row {effectDate, unitPrice, number, entry}, for entries dated earlier
            Map<String, List<Object[]>> candidateMap = new HashMap<>(refCosts.length);

            // Rows are dropped when the bill has no cost account, the row has no material, or the
            // unit price is missing, zero or negative, so such rows never reach any entry.
            for (DynamicObject rc : refCosts) {
                DynamicObject caObj = rc.getDynamicObject("costaccount");
                String number = rc.getString("number");
                Long caId = caObj != null ? caObj.getLong("id") : null;
                DynamicObjectCollection entries = rc.getDynamicObjectCollection(ENTRY_ENTITY);
                if (entries == null || entries.isEmpty()) {
                    continue;
                }
                for (DynamicObject entry : entries) {
                    DynamicObject matObj = entry.getDynamicObject("material");
                    Long matId = matObj != null ? matObj.getLong("id") : null;
                    Date effectDate = entry.getDate("effectdate");
                    BigDecimal unitPrice = entry.getBigDecimal("unitprice");
                    if (caId == null || matId == null || unitPrice == null
                            || unitPrice.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    // The key joins the two ids with an underscore, e.g. account 7 and material 42
                    // give "7_42", matching the key built per entry below.
                    String key = caId + "_" + matId;
                    // Every valid row is kept here, not just the best one, so the later re-pick
                    // can find older rows for entries dated before the indexed row.
                    candidateMap.computeIfAbsent(key, k -> new ArrayList<Object[]>())
                            .add(new Object[]{effectDate, unitPrice, number, entry});
                    // The index is replaced when nothing is stored yet or the row is strictly
                    // newer; an equal date keeps the first row seen, and a row with no effect date
                    // only wins while the stored date is also empty.
                    Date existingBestDate = bestDateMap.get(key);
                    // 取生效日期最新的（effectDate 越新越匹配业务日期）
                    if (existingBestDate == null || (effectDate != null && effectDate.after(existingBestDate))) {
                        bestDateMap.put(key, effectDate);
                        bestPriceMap.put(key, unitPrice);
                        bestNumberMap.put(key, number);
                        if (isDetail) {
                            // An empty sub-element map is not stored, which later sends the entry
                            // to the default element with the row's unit price.
                            Map<Long, BigDecimal> subElementMap = extractSubElementMap(entry);
                            if (!subElementMap.isEmpty()) {
                                bestSubElementMap.put(key, subElementMap);
                            }
                        }
                    }
                }
            }

            for (Long entryId : pendingEntryIds) {
                Long costAccountId = entryCostAccountMap.get(entryId);
                Long materialId = entryMaterialMap != null ? entryMaterialMap.get(entryId) : null;
                Date bookDate = entryBookDateMap != null ? entryBookDateMap.get(entryId) : null;
                if (costAccountId == null || materialId == null) {
                    continue;
                }
                String key = costAccountId + "_" + materialId;
                BigDecimal unitPrice = bestPriceMap.get(key);
                // No valid row for this key means no reference cost, so the entry is left out of
                // the result.
                if (unitPrice == null) {
                    continue;
                }
                // Stays null when the indexed row is used as it is; once set it supplies price,
                // bill number and sub-elements instead of the index.
                Object[] picked = null;

                // 二次校验：确保取到的参考成本生效日期 <= 当前分录的业务日期
                if (bookDate != null) {
                    Date bestEffDate = bestDateMap.get(key);
                    // The indexed row was chosen against the batch's latest book date, so an entry
                    // dated earlier than that row takes, by the same rule, the latest row for its
                    // key effective on or before its own date, and gets no reference cost if there
                    // is none. An entry with no book date takes the row as it is.
                    if (bestEffDate != null && bestEffDate.after(bookDate)) {
                        // The key is always present here, since the index only holds keys also
                        // added to candidateMap. Example: rows effective day 1 at 5 and day 15 at
                        // 6, entry booked day 10; day 15 is indexed, so this scan skips it and
                        // picks day 1, giving 5. A row with no effect date is never skipped and is
                        // kept only until a dated row is found.
                        for (Object[] row : candidateMap.get(key)) {
                            Date rowDate = (Date) row[0];
                            if (rowDate != null && rowDate.after(bookDate)) {
                                continue;
                            }
                            if (picked == null || picked[0] == null
                                    || (rowDate != null && rowDate.after((Date) picked[0]))) {
                                picked = row;
                            }
                        }
                        if (picked == null) {
                            continue;
                        }
                        unitPrice = (BigDecimal) picked[1];
                    }
                }

                CostPriceResultInfo result = new CostPriceResultInfo();
                // The bill number comes from the same row as the price, so a re-picked row reports
                // its own bill.
                result.setSrcBillno(picked != null ? (String) picked[2] : bestNumberMap.get(key));
                result.setSuccess(true);
                result.setEntryId(entryId);
                result.setSrcSchemeNum("ReferenceCost");
                result.setSrcPriceName(ResManager.loadKDString("参考成本", "ReferenceCostHelper_0", "fi-cal-business"));

                if (isDetail) {
                    result.setDetail(true);
                    // For a re-picked row the sub-elements are read again from its own entry,
                    // since the index only stored them for the newest row.
                    Map<Long, BigDecimal> subElementMap = picked != null
                            ? extractSubElementMap((DynamicObject) picked[3])
                            : (bestSubElementMap != null ? bestSubElementMap.get(key) : null);
                    if (subElementMap != null && !subElementMap.isEmpty()) {
                        // A fresh copy is handed out because entries sharing a key would otherwise
                        // share one map from the index.
                        result.setCostSubElementUnitcostMap(new HashMap<Long, BigDecimal>(subElementMap));
                    } else {
                        // Reached when no sub-element map is available; the whole unit price is
                        // booked under the default material sub-element.
                        Map<Long, BigDecimal> defaultMap = new HashMap<Long, BigDecimal>(1);
                        defaultMap.put(DEFAULT_MATERIAL_SUB_ELEMENT, unitPrice);
                        result.setCostSubElementUnitcostMap(defaultMap);
                    }
                } else {
                    result.setDetail(false);
                    // Outside detail mode the price is stored under the single key unitcost.
                    result.putEntryUnitcostMap("unitcost", unitPrice);
                }
                resultMap.put(entryId, result);
            }

            return resultMap;
        } catch (Exception e) {
            // Any failure is logged with its stack and rethrown unchanged, so callers see it and
            // get no partial map.
            log.error("ReferenceCostHelper.batchGetReferenceCost error", e);
            throw e;
        }
    }

    /**
     * 从参考成本分录的子明细中提取成本要素到成本单价的映射
     */
    private Map<Long, BigDecimal> extractSubElementMap(DynamicObject entry) {
        // Only sub-entries with an element and a positive price are kept; if two sub-entries name
        // the same element, the later one wins.
        Map<Long, BigDecimal> subElementMap = new HashMap<>(8);
        DynamicObjectCollection subEntryEntities = entry.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
        if (subEntryEntities != null && !subEntryEntities.isEmpty()) {
            for (DynamicObject subEntry : subEntryEntities) {
                DynamicObject subElementObj = subEntry.getDynamicObject("costsubelement");
                Long subElementId = subElementObj != null ? subElementObj.getLong("id") : null;
                BigDecimal eUnitPrice = subEntry.getBigDecimal("e_unitprice");
                if (subElementId != null && eUnitPrice != null && eUnitPrice.compareTo(BigDecimal.ZERO) > 0) {
                    subElementMap.put(subElementId, eUnitPrice);
                }
            }
        }
        // 如果没有有效的子明细，使用默认的材料成本要素
        if (subElementMap.isEmpty()) {
            // The fallback uses the row's own unit price; if that is missing or not positive the
            // map comes back empty.
            BigDecimal unitPrice = entry.getBigDecimal("unitprice");
            if (unitPrice != null && unitPrice.compareTo(BigDecimal.ZERO) > 0) {
                subElementMap.put(DEFAULT_MATERIAL_SUB_ELEMENT, unitPrice);
            }
        }
        return subElementMap;
    }
}
