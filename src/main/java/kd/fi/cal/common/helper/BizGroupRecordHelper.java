/*
 * Deletes im_bgrecord records whose type 0 entries point to source bill entries that no longer
 * exist. It first loads, per entity, the entry ids still present on the given source bills. It
 * then checks each record entry's bizentryid against both the caller's expected entry ids and the
 * ids found present.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 业务成组记录（im_bgrecord）清理
 */
public class BizGroupRecordHelper {

	/**
	 * 删除源单分录已不存在的业务成组记录
	 *
	 * @param groupRecordIds 待检查的成组记录
	 * @param entitySrcBillIds 源单实体 -> 源单id
	 * @param entitySrcEntryIds 源单实体 -> 源单分录id
	 */
	public static void cleanUpBizGroupRecord(Set<Long> groupRecordIds, Map<String, Set<Long>> entitySrcBillIds,
			Map<String, Set<Long>> entitySrcEntryIds) {
		if (groupRecordIds.isEmpty()) {
			return;
		}
		Map<String, Set<Long>> existEntryIds = new HashMap<>(16);
		for (Map.Entry<String, Set<Long>> entry : entitySrcBillIds.entrySet()) {
			// Only the first entry key returned for the entity is queried, so entries under any
			// other entry collection are not counted as present.
			String entryKey = SynBizBillHelper.getAllEntryKeys(entry.getKey(), true).iterator().next();
			Set<Long> ids = existEntryIds.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
			for (DynamicObject row : QueryServiceHelper.query(entry.getKey(), entryKey + ".id as entryid",
					new QFilter("id", "in", entry.getValue()).toArray())) {
				ids.add(row.getLong("entryid"));
			}
		}
		QFilter filter = new QFilter("id", "in", groupRecordIds);
		filter.and("entryentity.type", "=", "0");
		Set<Long> invalidIds = new HashSet<>(16);
		for (DynamicObject row : QueryServiceHelper.query("im_bgrecord",
				"id,entryentity.bizentryid as entryid,entryentity.formid.number as entity", filter.toArray())) {
			Set<Long> srcEntryIds = entitySrcEntryIds.get(row.getString("entity"));
			Set<Long> exist = existEntryIds.get(row.getString("entity"));
			// An entry is stale only when the caller listed it for that entity and it was not
			// found. When the entity had no bill ids, nothing was found, so every listed entry is
			// stale. A record is deleted if any one of its entries is stale.
			if (srcEntryIds != null && srcEntryIds.contains(row.getLong("entryid"))
					&& (exist == null || !exist.contains(row.getLong("entryid")))) {
				invalidIds.add(row.getLong("id"));
			}
		}
		if (!invalidIds.isEmpty()) {
			DeleteServiceHelper.delete("im_bgrecord", new QFilter("id", "in", invalidIds).toArray());
		}
	}
}
