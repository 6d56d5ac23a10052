/*
 * Removes from the generated cost-bill map every bill whose business bill id is in the given set.
 * It returns one error per removed business bill id, with a shared message and a link to the
 * bill-rule list filtered by the business entity.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.common.model.LogLinkInfo;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 同一业务单据被多条核算单规则生成同类核算单时，去掉这些核算单并记录错误
 */
public class MulCalBillSyncRuleHelper {

	/**
	 * @param calBillMap 键为“业务单据id,货主id”
	 */
	public Map<Long, SynBillErrInfo> removeMulRuleCalBill(Set<Long> mulRuleBillIds, Map<String, DynamicObject> calBillMap,
			String bizEntity) {
		Map<Long, SynBillErrInfo> errMap = new HashMap<>(16);
		if (mulRuleBillIds == null || mulRuleBillIds.isEmpty()) {
			return errMap;
		}
		String msg = ResManager.loadKDString("业务单据满足多条核算单规则，生成了多张同类核算单，请检查核算单规则的过滤条件。",
				"MulCalBillSyncRuleHelper_0", "fi-cal-common");
		LogLinkInfo linkInfo = new LogLinkInfo("cal_calbillrule", "cal", "list", "{\"sourcebill\":\"" + bizEntity + "\"}");
		Iterator<Map.Entry<String, DynamicObject>> it = calBillMap.entrySet().iterator();
		while (it.hasNext()) {
			// The business bill id is the key's part before the first comma, e.g. "1001,55" gives
			// 1001.
			Long billId = Long.valueOf(it.next().getKey().split(",")[0]);
			if (mulRuleBillIds.contains(billId)) {
				// Removing through the iterator changes calBillMap in place, so the caller's map
				// no longer holds these bills; duplicate ids share one error entry.
				it.remove();
				errMap.put(billId, new SynBillErrInfo("3", msg, linkInfo));
			}
		}
		return errMap;
	}
}
