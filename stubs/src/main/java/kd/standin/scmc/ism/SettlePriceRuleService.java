/*
 * Stand-in for the inner-settlement application's settle-price rules (scmc/ism
 * SettlePriceRuleService). A rule is a row of ism_settlepricerule: pricelevel ("0" org price,
 * "1" profit-center price), type (the request's type), and pricetype, settlepricesrc, addnratio,
 * addnfixedprice, currency, baseunit, addprice, addtaxandprice. Each requested entry (eid) gets
 * the values of the first rule (by id) of the level and its type; the key "fields" names them.
 */
package kd.standin.scmc.ism;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SettlePriceRuleService {

    private static final String[] FIELDS = {"pricetype", "settlepricesrc", "addnratio", "addnfixedprice", "currency",
            "baseunit", "addprice", "addtaxandprice"};

    public Map<Object, List<Object>> getPriceInfoByCal(List<Map<String, Object>> entries, String priceLevel) {
        Map<Object, List<Object>> result = new LinkedHashMap<>();
        result.put("fields", new ArrayList<>(Arrays.asList((Object[]) FIELDS)));
        Map<String, List<Object>> byType = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("ism_settlepricerule", "id,type," + String.join(",", FIELDS),
                new QFilter[]{new QFilter("pricelevel", "=", priceLevel)}, "id")) {
            byType.computeIfAbsent(row.getString("type"), k -> {
                List<Object> values = new ArrayList<>();
                for (String field : FIELDS) {
                    values.add(row.get(field));
                }
                return values;
            });
        }
        for (Map<String, Object> entry : entries) {
            List<Object> values = byType.get(String.valueOf(entry.get("type")));
            if (values != null) {
                result.put(entry.get("eid"), values);
            }
        }
        return result;
    }
}
