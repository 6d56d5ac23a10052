/*
 * Stand-in for the supply-chain base module's amount algorithm: after a quantity change, an
 * entry's amounts are its unit prices times the new quantity: curamount = price x qty,
 * curamountandtax = priceandtax x qty; intercostamt keeps its unit value (intercostamt / baseqty
 * before the change) times qty.
 */
package kd.mpscmm.msbd.algorithm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class AlgorithmHelper {

    private AlgorithmHelper() {
    }

    private static BigDecimal num(DynamicObject entry, String prop) {
        if (!entry.getDataEntityType().getProperties().containsKey(prop)) {
            return null;
        }
        BigDecimal v = entry.getBigDecimal(prop);
        return v == null ? BigDecimal.ZERO : v;
    }

    public static Map<String, Object> entryCalculate(String entity, DynamicObject entry, String changedProp) {
        Map<String, Object> result = new HashMap<>();
        BigDecimal qty = num(entry, "qty");
        if (qty == null) {
            return result;
        }
        BigDecimal price = num(entry, "price");
        BigDecimal priceAndTax = num(entry, "priceandtax");
        if (price != null) {
            result.put("curamount", price.multiply(qty));
        }
        if (priceAndTax != null) {
            result.put("curamountandtax", priceAndTax.multiply(qty));
        }
        BigDecimal interCost = num(entry, "intercostamt");
        BigDecimal baseQty = num(entry, "baseqty");
        if (interCost != null && baseQty != null && baseQty.signum() != 0) {
            result.put("intercostamt", interCost.multiply(qty).divide(baseQty, 10, RoundingMode.HALF_UP));
        }
        return result;
    }
}
