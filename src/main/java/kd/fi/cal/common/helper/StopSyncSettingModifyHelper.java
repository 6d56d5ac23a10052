/*
 * Creates or updates stop-sync settings for every combination of the given dimensions and saves
 * them in one batch. An empty or null dimension set collapses to a single wildcard value, 0 for
 * ids and a single space for the business entity, which StopSyncBizBillHelper treats as matching
 * anything after trimming.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 停止同步设置（cal_stopsyncsetting）：按核算组织及可选的成本账簿、库存组织、物料、业务类型、业务单据阻塞或解除业务单据同步。
 * 维度集合为空表示不限（存0或空串）。
 */
public class StopSyncSettingModifyHelper {

	static final String ENTITY = "cal_stopsyncsetting";

	public void modifySetting(Set<Long> calOrgIds, Set<Long> costAccountIds, Set<Long> storageOrgIds,
			Set<Long> materialIds, Set<Long> bizTypeIds, Set<String> bizEntities, boolean isStop, Date modifyTime) {
		List<DynamicObject> settings = new ArrayList<>(16);
		// The nesting builds the full cross product: for example 2 organizations, 3 materials and
		// all other sets empty give 2×3 = 6 settings, each looked up separately by getSetting.
		for (Long calOrgId : calOrgIds) {
			for (Long costAccountId : orAll(costAccountIds, 0L)) {
				for (Long storageOrgId : orAll(storageOrgIds, 0L)) {
					for (Long materialId : orAll(materialIds, 0L)) {
						for (Long bizTypeId : orAll(bizTypeIds, 0L)) {
							for (String bizEntity : orAll(bizEntities, " ")) {
								settings.add(getSetting(calOrgId, costAccountId, storageOrgId, materialId, bizTypeId,
										bizEntity, isStop, modifyTime));
							}
						}
					}
				}
			}
		}
		SaveServiceHelper.save(settings.toArray(new DynamicObject[0]));
	}

	private DynamicObject getSetting(Long calOrgId, Long costAccountId, Long storageOrgId, Long materialId,
			Long bizTypeId, String bizEntity, boolean isStop, Date modifyTime) {
		QFilter q = new QFilter("calorg", "=", calOrgId);
		q.and("costaccount", "=", costAccountId);
		q.and("storageorgunit", "=", storageOrgId);
		q.and("material", "=", materialId);
		q.and("biztype", "=", bizTypeId);
		q.and("bizentity", "=", bizEntity);
		DynamicObject[] exists = BusinessDataServiceHelper.load(ENTITY,
				"calorg,costaccount,storageorgunit,material,biztype,bizentity,isstop,modifytime", q.toArray());
		// An existing row is found by exact match on all six dimensions; only isstop and
		// modifytime are changed on it, so calling again with isStop false lifts the same stop.
		DynamicObject setting = exists.length > 0 ? exists[0] : BusinessDataServiceHelper.newDynamicObject(ENTITY);
		if (exists.length == 0) {
			setting.set("calorg_id", calOrgId);
			setting.set("costaccount_id", costAccountId);
			setting.set("storageorgunit_id", storageOrgId);
			setting.set("material_id", materialId);
			setting.set("biztype_id", bizTypeId);
			setting.set("bizentity", bizEntity);
		}
		setting.set("isstop", isStop);
		setting.set("modifytime", modifyTime);
		return setting;
	}

	private static <T> Collection<T> orAll(Set<T> values, T all) {
		// A non-empty set is returned as is, so its elements become the loop values; calOrgIds has
		// no such fallback, so an empty organization set builds no settings.
		return values == null || values.isEmpty() ? Collections.singleton(all) : values;
	}
}
