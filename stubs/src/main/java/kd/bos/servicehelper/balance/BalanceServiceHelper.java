/*
 * Stand-in for the platform's balance service: the fields of a balance model by kind, from rows
 * of the entity "bal_bizdatafield" (balentity, datatype = MAIN | DIM, field).
 */
package kd.bos.servicehelper.balance;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.balance.BizDataType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BalanceServiceHelper {

    private BalanceServiceHelper() {
    }

    public static Map<BizDataType, Set<String>> loadBizData(String balanceEntity, Set<BizDataType> types) {
        Map<BizDataType, Set<String>> map = new HashMap<>();
        QFilter f = new QFilter("balentity", "=", balanceEntity);
        for (DynamicObject row : QueryServiceHelper.query("bal_bizdatafield", "datatype,field", new QFilter[]{f})) {
            BizDataType type = BizDataType.valueOf(row.getString("datatype"));
            if (types.contains(type)) {
                map.computeIfAbsent(type, k -> new LinkedHashSet<>()).add(row.getString("field"));
            }
        }
        return map;
    }
}
