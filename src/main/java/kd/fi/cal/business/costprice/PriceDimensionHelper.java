/*
 * For one cost account, maps a key to the price dimension fields, read from its enabled calc
 * ranges with status C. Every set starts with calorg, costaccount and material, and then takes the
 * range's comma-separated dimension fields. Range-level dimensions go under "0_0", and special
 * material entries go under "0_" plus the material number, or the material group number when there
 * is none.
 */
package kd.fi.cal.business.costprice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 按核算范围的核算维度构建成本账簿的取价维度
 */
public class PriceDimensionHelper {

    private final Object costAccountId;

    public PriceDimensionHelper(Object costAccountId) {
        this.costAccountId = costAccountId;
    }

    /**
     * 键为"划分依据值_"+物料编码/物料分组编码/"0"，不区分划分依据值时为"0_"开头；值为取价维度字段。
     * 核算范围的核算维度对应"0_0"，特殊物料（分组）的核算维度对应"0_"+物料（分组）编码。
     */
    public Map<String, Set<String>> getCalDimMap() {
        Map<String, Set<String>> dimMap = new HashMap<>(16);
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        for (DynamicObject range : QueryServiceHelper.query("cal_bd_calrange", "caldimension.caldimension", filter.toArray())) {
            // Every matching range adds to the one "0_0" set, so several ranges yield the union of
            // their fields.
            dimMap.computeIfAbsent("0_0", k -> baseDims()).addAll(splitDims(range.getString("caldimension.caldimension")));
        }
        for (DynamicObject sp : QueryServiceHelper.query("cal_bd_calrange",
                "spentry.material.number,spentry.materialgroup.number,spentry.caldimension.caldimension", filter.toArray())) {
            String matNum = sp.getString("spentry.material.number");
            // The material number is preferred over the group number, and entries with neither are
            // skipped; entries sharing a number merge into one set.
            String key = matNum != null && !matNum.isEmpty() ? matNum : sp.getString("spentry.materialgroup.number");
            if (key == null || key.isEmpty()) {
                continue;
            }
            dimMap.computeIfAbsent("0_" + key, k -> baseDims()).addAll(splitDims(sp.getString("spentry.caldimension.caldimension")));
        }
        return dimMap;
    }

    /**
     * A new set is built on each call, so no two keys share a set.
     */
    private static Set<String> baseDims() {
        return new HashSet<>(Arrays.asList("calorg", "costaccount", "material"));
    }

    private static Set<String> splitDims(String dims) {
        Set<String> set = new HashSet<>(8);
        if (dims != null) {
            // Commas are trimmed before the split, and blank pieces are dropped.
            for (String dim : CommonUtils.trimComma(dims).split(",")) {
                if (!dim.trim().isEmpty()) {
                    set.add(dim.trim());
                }
            }
        }
        return set;
    }
}
