/*
 * Maps each enabled price scheme to the cost sub-elements its source prices point at. Library
 * entries marked as detail with a nonzero sub-element are first indexed by price number. Then each
 * scheme entry's comma-separated source price numbers are looked up in that index.
 */
package kd.fi.cal.business.costprice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 取价方案限定的成本子要素：方案分录来源价格中按明细取价的价格所指定的子要素
 */
public class CostPriceSubelementHelper {

    /**
     * @return < 取价方案id , 成本子要素id集合 >，方案没有限定子要素时不在其中
     */
    public static Map<Long, Set<Long>> getSubelementMapByScheme() {
        Map<String, Long> priceNumSubElementMap = new HashMap<>(16);
        for (DynamicObject price : QueryServiceHelper.query("cal_pricelib", "entry.pricenum,entry.isdetail,entry.costsubelement", null)) {
            long subElementId = price.getLong("entry.costsubelement");
            if (price.getBoolean("entry.isdetail") && subElementId != 0L) {
                // When one price number appears in several library entries, the last one read
                // wins.
                priceNumSubElementMap.put(price.getString("entry.pricenum"), subElementId);
            }
        }
        Map<Long, Set<Long>> result = new HashMap<>(16);
        QFilter filter = new QFilter("enable", "=", "1");
        // The query returns one row per scheme entry, so the sub-elements from all entries of a
        // scheme gather in one set.
        for (DynamicObject scheme : QueryServiceHelper.query("cal_pricescheme", "id,entry.srcprice", filter.toArray())) {
            String srcPrices = scheme.getString("entry.srcprice");
            if (srcPrices == null) {
                continue;
            }
            for (String priceNum : srcPrices.split(",")) {
                // Trimming lets numbers written with spaces after the commas still match; numbers
                // not in the index are skipped.
                Long subElementId = priceNumSubElementMap.get(priceNum.trim());
                if (subElementId != null) {
                    result.computeIfAbsent(scheme.getLong("id"), k -> new HashSet<>(16)).add(subElementId);
                }
            }
        }
        return result;
    }
}
