/*
 * Loads the cost account and period records by id.
 */
package kd.fi.cal.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按 id 取结账用的成本账簿与期间
 */
public class CalculateUIParamsHelper {

    /**
     * The id is passed straight to the load, with no null or zero check.
     */
    public static DynamicObject getCostAccount(Long costAccountId) {
        return BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
    }

    /** 没有期间（id 为空或 0）时返回 null */
    public static DynamicObject getCalPeriod(Long periodId) {
        // Returns null for a null or zero id without querying.
        if (periodId == null || periodId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
    }
}
