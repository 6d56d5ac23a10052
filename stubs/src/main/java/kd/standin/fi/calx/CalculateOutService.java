/*
 * Stand-in for the cost calculation application's out-calculation (fi/calx CalculateOutService):
 * for each requested cost account (and its materials, when given), every outbound cost record
 * entry (calbilltype OUT) is costed at the weighted average unit cost of the account's inbound
 * entries (calbilltype IN) of the same material: unitactualcost = sum(actualcost) / sum(baseqty),
 * actualcost = unit cost x baseqty. Materials without inbound quantity are left as they are.
 * Returns {"success": true, "count": entries costed}.
 */
package kd.standin.fi.calx;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalculateOutService {

    private static final String FIELDS = "calbilltype,entry.material,entry.baseqty,entry.actualcost,entry.unitactualcost";

    public Map<String, Object> calculateOutForResult(Map<String, Object> common, List<Map<String, Object>> bizParams) {
        int count = 0;
        for (Map<String, Object> biz : bizParams) {
            QFilter f = new QFilter("costaccount", "=", biz.get("costaccount"));
            Object mats = biz.get("materials");
            if (mats instanceof Collection) {
                f = f.and(new QFilter("entry.material", "in", mats));
            }
            DynamicObject[] records = BusinessDataServiceHelper.load("cal_costrecord", FIELDS, new QFilter[]{f});
            Map<Long, BigDecimal[]> in = new HashMap<>();
            for (DynamicObject rec : records) {
                if ("IN".equals(rec.getString("calbilltype"))) {
                    for (DynamicObject e : rec.getDynamicObjectCollection("entry")) {
                        BigDecimal[] sum = in.computeIfAbsent(materialId(e), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                        sum[0] = sum[0].add(nz(e.getBigDecimal("baseqty")));
                        sum[1] = sum[1].add(nz(e.getBigDecimal("actualcost")));
                    }
                }
            }
            List<DynamicObject> changed = new ArrayList<>();
            for (DynamicObject rec : records) {
                if (!"OUT".equals(rec.getString("calbilltype"))) {
                    continue;
                }
                boolean touched = false;
                for (DynamicObject e : rec.getDynamicObjectCollection("entry")) {
                    BigDecimal[] sum = in.get(materialId(e));
                    if (sum == null || sum[0].signum() == 0) {
                        continue;
                    }
                    BigDecimal unit = sum[1].divide(sum[0], 10, RoundingMode.HALF_UP);
                    e.set("unitactualcost", unit);
                    e.set("actualcost", unit.multiply(nz(e.getBigDecimal("baseqty"))).setScale(10, RoundingMode.HALF_UP));
                    touched = true;
                    count++;
                }
                if (touched) {
                    changed.add(rec);
                }
            }
            if (!changed.isEmpty()) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("count", count);
        return result;
    }

    private static long materialId(DynamicObject entry) {
        Object m = entry.get("material");
        return m instanceof DynamicObject ? Long.parseLong(String.valueOf(((DynamicObject) m).getPkValue()))
                : m == null ? 0L : Long.parseLong(String.valueOf(m));
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
