/*
 * Decides, per organization, whether it owns at least one cost account in cal_bd_costaccount with
 * status C and enable 1 that also passes an extra filter. Both public methods call orgAccountMap
 * and differ only in that filter.
 */
package kd.fi.cal.business.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 利润中心服务：组织是否启用利润中心、是否参与利润中心核算（按组织下可用成本账簿判断）
 */
public class ProfitCenterService {

    /**
     * 组织的可用成本账簿挂有利润中心时，组织启用利润中心
     */
    public Map<Long, Boolean> batchEnableProfitCenter(Collection<Long> orgIds) {
        return orgAccountMap(orgIds, new QFilter("profitcenterentry.profitcenter", ">", 0L));
    }

    /**
     * 组织存在可用的利润中心核算账簿（账簿核算类型 C）时，组织参与利润中心核算
     */
    public Map<Long, Boolean> batchEnableCalProfitCenter(Collection<Long> orgIds) {
        return orgAccountMap(orgIds, new QFilter("accountcosttype", "=", "C"));
    }

    private Map<Long, Boolean> orgAccountMap(Collection<Long> orgIds, QFilter accountFilter) {
        Map<Long, Boolean> result = new HashMap<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        // Every requested id starts as FALSE, so the map answers for all of them even when no
        // account matches; duplicate ids collapse to one key.
        for (Long orgId : orgIds) {
            result.put(orgId, Boolean.FALSE);
        }
        QFilter filter = new QFilter("calorg", "in", orgIds);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and(accountFilter);
        // One matching account is enough to turn its organization TRUE.
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "calorg", filter.toArray())) {
            result.put(account.getLong("calorg"), Boolean.TRUE);
        }
        return result;
    }
}
