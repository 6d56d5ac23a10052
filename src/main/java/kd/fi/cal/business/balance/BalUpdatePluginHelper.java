/*
 * Zeroes the profit center on a balance-update row, in place, unless the row's cost account is a
 * key of typeCAccts; rows whose meta lacks either column are left untouched.
 */
package kd.fi.cal.business.balance;

import java.util.Map;

import kd.bos.algo.RowMeta;

/**
 * 余额更新行处理：只有利润中心核算（类型 C）的成本账簿按利润中心记余额
 */
public class BalUpdatePluginHelper {

    /**
     * 行的成本账簿不在 typeCAccts 中时，把行上的利润中心清为 0
     */
    public static void dealProCenter(Map<Long, String> typeCAccts, RowMeta rowMeta, Object[] row) {
        int profitCenterIdx = rowMeta.getFieldIndex("profitcenter", false);
        int costAccountIdx = rowMeta.getFieldIndex("costaccount", false);
        if (profitCenterIdx < 0 || costAccountIdx < 0) {
            return;
        }
        Object costAccount = row[costAccountIdx];
        // A null cost account is treated as not listed, so the profit center is cleared; a
        // non-null value must be a Number for the lookup.
        if (costAccount == null || !typeCAccts.containsKey(((Number) costAccount).longValue())) {
            row[profitCenterIdx] = 0L;
        }
    }
}
