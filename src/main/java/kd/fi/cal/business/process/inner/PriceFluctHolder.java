/*
 * Collects entries whose unit price (cost divided by quantity) differs before and after a change.
 * They are published as one cal_pricefluctuation event through CalCustomEventCallHelper. Call
 * addFuctuationParams for each entry, then sendFluctEvent once; the list is cleared after
 * publishing, so a second send with no new entries publishes nothing.
 */
package kd.fi.cal.business.process.inner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.cal.common.helper.CalCustomEventCallHelper;

/**
 * 即时核算中收集单价（结存金额/结存数量）在单据前后发生变动的分录，核算完成后作为存货核算自定义事件
 * “cal_pricefluctuation”经 CalCustomEventCallHelper 发布到事件队列 fi.cal.customEvent
 */
public class PriceFluctHolder {

    private final String entityName;

    private final Long[] billIds;

    private final List<Map<String, Object>> fluctuations = new ArrayList<>(16);

    public PriceFluctHolder(String entityName, Long[] billIds) {
        this.entityName = entityName;
        this.billIds = billIds;
    }

    public void addFuctuationParams(BigDecimal befQty, BigDecimal befCost, BigDecimal aftQty, BigDecimal aftCost,
            long entryId, long billId) {
        BigDecimal befPrice = price(befQty, befCost);
        BigDecimal aftPrice = price(aftQty, aftCost);
        // Entries whose price is undefined on either side are skipped. compareTo ignores scale, so
        // prices 2.0 and 2.00 count as equal and are not recorded.
        if (befPrice == null || aftPrice == null || befPrice.compareTo(aftPrice) == 0) {
            return;
        }
        Map<String, Object> fluctuation = new HashMap<>(8);
        fluctuation.put("billid", billId);
        fluctuation.put("entryid", entryId);
        fluctuation.put("befprice", befPrice);
        fluctuation.put("aftprice", aftPrice);
        fluctuations.add(fluctuation);
    }

    private static BigDecimal price(BigDecimal qty, BigDecimal cost) {
        if (qty == null || cost == null || qty.signum() == 0) {
            return null;
        }
        // The result has ten decimal places, rounded half-up: cost 10 over quantity 3 gives
        // 3.3333333333.
        return cost.divide(qty, 10, RoundingMode.HALF_UP);
    }

    public void sendFluctEvent() {
        if (fluctuations.isEmpty()) {
            return;
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("entity", entityName);
        // Copies are published, so clearing the list afterwards does not empty the event data.
        data.put("billids", new ArrayList<>(Arrays.asList(billIds)));
        data.put("fluctuations", new ArrayList<>(fluctuations));
        CalCustomEventCallHelper.publish("cal_pricefluctuation", data);
        fluctuations.clear();
    }
}
