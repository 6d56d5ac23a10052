/*
 * Stand-in for the platform's balance update-rule reader: a rule's field map is the rows of the
 * entity "bal_updaterule_fieldmap" (ruleid, converttype, sourcefield, targetfield).
 */
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceUpdateRuleReader {

    public BalanceUpdateRuleMetadata loadMeta(String ruleId, boolean fromCache) {
        List<BalanceFieldMapItem> items = new ArrayList<>();
        QFilter f = new QFilter("ruleid", "=", ruleId);
        for (DynamicObject row : QueryServiceHelper.query("bal_updaterule_fieldmap", "converttype,sourcefield,targetfield",
                new QFilter[]{f})) {
            items.add(new BalanceFieldMapItem(row.getString("converttype"), row.getString("sourcefield"),
                    row.getString("targetfield")));
        }
        return new BalanceUpdateRuleMetadata(new BalanceFieldMapPolicy(items));
    }
}
