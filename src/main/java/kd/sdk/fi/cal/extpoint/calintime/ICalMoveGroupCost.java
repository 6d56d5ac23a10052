/*
 * A single callback that receives amounts keyed by string, the entity name and the business bill
 * ids.
 */
package kd.sdk.fi.cal.extpoint.calintime;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * 扩展点 FI_CAL_CALINTIME_CALMOVEGROUPCOST：实时核算前处理组成本
 */
public interface ICalMoveGroupCost {

    void doCalGroupCostEx(Map<String, BigDecimal> billGroupMap, String entity, Set<Long> bizBillIds);
}
