/*
 * Gathers the material ids of all cost record entries and loads the matching bd_materialcalinfo
 * rows with status "C" in one query. It splits these rows into organization-specific and general
 * maps. Each entry then takes its group from the row for its record's calorg and material, and
 * otherwise from the general row.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按物料核算信息（bd_materialcalinfo）的存货类别填写核算成本记录分录的存货类别：
 * 核算组织私有的核算信息优先，其次为全局的
 */
public class MaterialCategoryHandle {

	public static void handle4Bill(DynamicObject[] costRecords) {
		Set<Long> materialIds = new HashSet<>(64);
		for (DynamicObject record : costRecords) {
			for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
				materialIds.add(entry.getLong("material_id"));
			}
		}
		// With no entries nothing is queried and the records stay unchanged.
		if (materialIds.isEmpty()) {
			return;
		}
		QFilter filter = new QFilter("status", "=", "C");
		filter.and("masterid", "in", materialIds);
		Map<Long, Long> publicGroups = new HashMap<>(64);
		Map<String, Long> privateGroups = new HashMap<>(64);
		for (DynamicObject info : QueryServiceHelper.query("bd_materialcalinfo", "createorg,masterid,ctrlstrategy,group",
				filter.toArray())) {
			if ("7".equals(info.getString("ctrlstrategy"))) {
				// The key is "org|material", e.g. "100|200", so that it can be matched against
				// calorg_id and material_id of an entry.
				privateGroups.put(info.getLong("createorg") + "|" + info.getLong("masterid"), info.getLong("group"));
			} else {
				// If several general rows exist for one material, the last one read wins.
				publicGroups.put(info.getLong("masterid"), info.getLong("group"));
			}
		}
		for (DynamicObject record : costRecords) {
			long calOrgId = record.getLong("calorg_id");
			for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
				long materialId = entry.getLong("material_id");
				Long group = privateGroups.get(calOrgId + "|" + materialId);
				if (group == null) {
					group = publicGroups.get(materialId);
				}
				// A missing or zero group leaves the entry's existing stocktype unchanged.
				if (group != null && group != 0L) {
					entry.set("stocktype_id", group);
				}
			}
		}
	}
}
