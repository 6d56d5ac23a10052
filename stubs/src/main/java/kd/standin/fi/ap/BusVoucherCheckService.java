/*
 * Stand-in for the payables application's business-voucher check (fi/ap BusVoucherCheckService):
 * per org (key: org id as text), whether any of its ap_busbill bills (org) has a voucher, i.e. is
 * a sourcebillid of ai_daptracker.
 */
package kd.standin.fi.ap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BusVoucherCheckService {

    public Map<String, Boolean> checkExistBusVoucher(Set<Long> orgIds) {
        Map<String, Boolean> result = new HashMap<>();
        Map<Long, Long> billOrg = new HashMap<>();
        for (Long org : orgIds) {
            result.put(String.valueOf(org), Boolean.FALSE);
        }
        for (DynamicObject row : QueryServiceHelper.query("ap_busbill", "id,org",
                new QFilter[]{new QFilter("org", "in", orgIds)})) {
            billOrg.put(row.getLong("id"), row.getLong("org"));
        }
        if (billOrg.isEmpty()) {
            return result;
        }
        Set<Long> withVoucher = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("ai_daptracker", "sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", billOrg.keySet())})) {
            withVoucher.add(row.getLong("sourcebillid"));
        }
        for (Long billId : withVoucher) {
            result.put(String.valueOf(billOrg.get(billId)), Boolean.TRUE);
        }
        return result;
    }
}
