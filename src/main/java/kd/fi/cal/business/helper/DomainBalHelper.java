/*
 * Reads the boolean system parameter cal_domainbal_update through CalDbParamServiceHelper on every
 * call, with no caching.
 */
package kd.fi.cal.business.helper;

import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 核算域余额：开启后，单据审核更新余额时一并更新同组单据的成本记录
 */
public class DomainBalHelper {

    private static final String DOMAIN_BAL_UPDATE = "cal_domainbal_update";

    public boolean needUpdateDomainBal() {
        return CalDbParamServiceHelper.getBoolean(DOMAIN_BAL_UPDATE);
    }
}
