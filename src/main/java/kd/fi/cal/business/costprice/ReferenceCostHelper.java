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
        Map<Long, CostPriceResultInfo> resultMap = new HashMap<>(16);
        if (entryCostAccountMap == null || entryCostAccountMap.isEmpty()) {
            return resultMap;
        }

        // Entries already priced, or missing a cost account or material, are skipped here and
        // never appear in the result map.
        try {
            // 收集需要参与本次查询的所有核算科目和物料（只查未定价的分录）
            Set<Long> allCostAccountIds = new HashSet<>(entryCostAccountMap.size());
            Set<Long> allMaterialIds = new HashSet<>(entryCostAccountMap.size());
            Date globalMaxBookDate = null;
            List<Long> pendingEntryIds = new ArrayList<>(entryCostAccountMap.size());

            for (Map.Entry<Long, Long> entry : entryCostAccountMap.entrySet()) {
                Long entryId = entry.getKey();
                if (pricedEntryIds != null && pricedEntryIds.contains(entryId)) {
                    continue;
                }
                Long costAccountId = entry.getValue();
                Long materialId = entryMaterialMap != null ? entryMaterialMap.get(entryId) : null;
                if (costAccountId == null || materialId == null) {
                    continue;
                }
                allCostAccountIds.add(costAccountId);
                allMaterialIds.add(materialId);
                pendingEntryIds.add(entryId);

                if (entryBookDateMap != null) {
                    Date bookDate = entryBookDateMap.get(entryId);
                    // The query is bounded only by the latest book date in the batch, so one load
                    // covers every pending entry. Each entry is checked against its own date
                    // further down.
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
            // Only reference cost records with status C that are enabled are read.
            filter.and("status", "=", "C");
            filter.and("enable", "=", true);
            filter.and("entryentity.material", "in", allMaterialIds);
            filter.and("entryentity.effectdate", "<=", queryMaxDate);

            String selectFields;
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

            // 构建 (costaccount, material) -> 参考成本行 索引
            // key = costaccountId + "_" + materialId, value = {effectdate, unitprice, number, sub-element map}
            Map<String, List<Object[]>> rowsByKey = new HashMap<>(refCosts.length);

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
                    BigDecimal unitPrice = entry.getBigDecimal("unitprice");
                    // Rows without a cost account or material, or with a unit price of zero or
                    // less, never enter the index, so a matching entry stays unpriced.
                    if (caId == null || matId == null || unitPrice == null
                            || unitPrice.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    rowsByKey.computeIfAbsent(caId + "_" + matId, k -> new ArrayList<>(4)).add(new Object[] {
                            entry.getDate("effectdate"), unitPrice, number, isDetail ? extractSubElementMap(entry) : null});
                }
            }

            for (Long entryId : pendingEntryIds) {
                Long costAccountId = entryCostAccountMap.get(entryId);
                Long materialId = entryMaterialMap != null ? entryMaterialMap.get(entryId) : null;
                Date bookDate = entryBookDateMap != null ? entryBookDateMap.get(entryId) : null;
                if (costAccountId == null || materialId == null) {
                    continue;
                }
                // 取生效日期 <= 当前分录业务日期的最新一行（没有业务日期时取最新一行），同日取先读到的
                Object[] best = null;
                for (Object[] row : rowsByKey.getOrDefault(costAccountId + "_" + materialId, new ArrayList<>(0))) {
                    Date effectDate = (Date) row[0];
                    if (bookDate != null && effectDate != null && effectDate.after(bookDate)) {
                        continue;
                    }
                    if (best == null || (effectDate != null && (best[0] == null || effectDate.after((Date) best[0])))) {
                        best = row;
                    }
                }
                if (best == null) {
                    continue;
                }
                BigDecimal unitPrice = (BigDecimal) best[1];

                CostPriceResultInfo result = new CostPriceResultInfo();
                result.setSrcBillno((String) best[2]);
                result.setSuccess(true);
                result.setEntryId(entryId);
                result.setSrcSchemeNum("ReferenceCost");
                result.setSrcPriceName(ResManager.loadKDString("参考成本", "ReferenceCostHelper_0", "fi-cal-business"));

                if (isDetail) {
                    result.setDetail(true);
                    @SuppressWarnings("unchecked")
                    Map<Long, BigDecimal> subElementMap = (Map<Long, BigDecimal>) best[3];
                    if (subElementMap != null && !subElementMap.isEmpty()) {
                        // The map is copied because every entry with the same key reads the same
                        // indexed map.
                        result.setCostSubElementUnitcostMap(new HashMap<Long, BigDecimal>(subElementMap));
                    } else {
                        // If there is no breakdown, the whole unit price goes to the default
                        // material sub-element.
                        Map<Long, BigDecimal> defaultMap = new HashMap<Long, BigDecimal>(1);
                        defaultMap.put(DEFAULT_MATERIAL_SUB_ELEMENT, unitPrice);
                        result.setCostSubElementUnitcostMap(defaultMap);
                    }
                } else {
                    result.setDetail(false);
                    // Summary mode carries a single "unitcost" value per entry.
                    result.putEntryUnitcostMap("unitcost", unitPrice);
                }
                resultMap.put(entryId, result);
            }

            return resultMap;
        } catch (Exception e) {
            // The exception is logged, then rethrown unchanged to the caller.
            log.error("ReferenceCostHelper.batchGetReferenceCost error", e);
            throw e;
        }
    }

    /**
     * 从参考成本分录的子明细中提取成本要素到成本单价的映射
     */
    private Map<Long, BigDecimal> extractSubElementMap(DynamicObject entry) {
        Map<Long, BigDecimal> subElementMap = new HashMap<>(8);
        DynamicObjectCollection subEntryEntities = entry.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
        if (subEntryEntities != null && !subEntryEntities.isEmpty()) {
            for (DynamicObject subEntry : subEntryEntities) {
                DynamicObject subElementObj = subEntry.getDynamicObject("costsubelement");
                Long subElementId = subElementObj != null ? subElementObj.getLong("id") : null;
                BigDecimal eUnitPrice = subEntry.getBigDecimal("e_unitprice");
                // Sub-rows with no element, or with a price of zero or less, are dropped. If an
                // element repeats, the last price read is kept.
                if (subElementId != null && eUnitPrice != null && eUnitPrice.compareTo(BigDecimal.ZERO) > 0) {
                    subElementMap.put(subElementId, eUnitPrice);
                }
            }
        }
        // 如果没有有效的子明细，使用默认的材料成本要素
        if (subElementMap.isEmpty()) {
            // Falls back to the row's own unit price. The result is empty only when that price is
            // missing or not positive.
            BigDecimal unitPrice = entry.getBigDecimal("unitprice");
            if (unitPrice != null && unitPrice.compareTo(BigDecimal.ZERO) > 0) {
                subElementMap.put(DEFAULT_MATERIAL_SUB_ELEMENT, unitPrice);
            }
        }
        return subElementMap;
    }
}
