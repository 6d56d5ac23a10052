/*
 * Stand-in for the platform's org-structure service. Org relations are rows of the entity
 * "bos_org_relation" (viewtype: relation view such as "05", fromorg, toorg); the "from" orgs of
 * an org are those related to it in that view. The third argument (business type) is not kept.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    public static List<Long> getFromOrgs(String viewType, Long orgId, String bizType) {
        QFilter f = new QFilter("viewtype", "=", viewType).and(new QFilter("toorg", "=", orgId));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_relation", "fromorg", new QFilter[]{f})) {
            ids.add(row.getLong("fromorg"));
        }
        return ids;
    }
}
