/*
 * Decides which business bills are blocked by stop-sync settings and returns a type "3" error per
 * blocked bill id. Both entry points collect the accounting organizations of their input, load the
 * settings with isstop true for them once, and test each bill with isStopped, where a dimension
 * stored as 0 or blank matches anything.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 按停止同步设置（见StopSyncSettingModifyHelper）拦截业务单据同步
 */
public class StopSyncBizBillHelper {

	/** 核算成本记录命中停止同步设置的业务单据 */
	public Map<Long, SynBillErrInfo> doStopSync(Map<Long, Set<DynamicObject>> costRecordMap) {
		Map<Long, SynBillErrInfo> errMap = new HashMap<>(16);
		List<DynamicObject> settings = null;
		for (Map.Entry<Long, Set<DynamicObject>> entry : costRecordMap.entrySet()) {
			for (DynamicObject record : entry.getValue()) {
				// Settings are loaded lazily on the first record, once for every organization in
				// the map, so an empty map causes no query.
				if (settings == null) {
					settings = loadStopSettings(costRecordMap);
				}
				if (isStopped(settings, record, "entry", record.getString("bizentityobject_id"))) {
					errMap.put(entry.getKey(), newErr());
					// One stopped record is enough to block its whole key, so the remaining
					// records of that key are skipped.
					break;
				}
			}
		}
		return errMap;
	}

	/** 初始核算单命中停止同步设置的业务单据；checkEntry为true时按分录物料匹配 */
	public Map<Long, SynBillErrInfo> getStopSynMap4InitCal(DynamicObject[] initBills, boolean checkEntry) {
		Map<Long, SynBillErrInfo> errMap = new HashMap<>(16);
		Set<Long> calOrgIds = new HashSet<>(16);
		for (DynamicObject bill : initBills) {
			calOrgIds.add(bill.getLong("calorg_id"));
		}
		List<DynamicObject> settings = query(calOrgIds);
		for (DynamicObject bill : initBills) {
			// With checkEntry false the entry key is null, so settings naming a specific material
			// never match and only material-wildcard settings can stop an initial bill.
			if (isStopped(settings, bill, checkEntry ? "entryentity" : null, "im_initbill")) {
				errMap.put(bill.getLong("bizbillid"), newErr());
			}
		}
		return errMap;
	}

	private List<DynamicObject> loadStopSettings(Map<Long, Set<DynamicObject>> costRecordMap) {
		Set<Long> calOrgIds = new HashSet<>(16);
		for (Set<DynamicObject> records : costRecordMap.values()) {
			for (DynamicObject record : records) {
				calOrgIds.add(record.getLong("calorg_id"));
			}
		}
		return query(calOrgIds);
	}

	private List<DynamicObject> query(Set<Long> calOrgIds) {
		QFilter q = new QFilter("calorg", "in", calOrgIds);
		q.and("isstop", "=", true);
		return new ArrayList<>(QueryServiceHelper.query(StopSyncSettingModifyHelper.ENTITY,
				"calorg,costaccount,storageorgunit,material,biztype,bizentity", q.toArray()));
	}

	private boolean isStopped(List<DynamicObject> settings, DynamicObject bill, String entryKey, String bizEntity) {
		for (DynamicObject s : settings) {
			// All dimensions must agree: same organization; cost account, storage org and business
			// type 0 or equal; business entity blank after trim or equal; material 0 or present on
			// an entry row.
			if (s.getLong("calorg") == bill.getLong("calorg_id") && matches(s, "costaccount", bill)
					&& matches(s, "storageorgunit", bill) && matches(s, "biztype", bill)
					&& (s.getString("bizentity").trim().isEmpty() || s.getString("bizentity").equals(bizEntity))
					&& (s.getLong("material") == 0L || hasMaterial(bill, entryKey, s.getLong("material")))) {
				return true;
			}
		}
		return false;
	}

	private static boolean matches(DynamicObject setting, String field, DynamicObject bill) {
		// For example a setting costaccount of 0 matches every bill, while 1001 matches only a
		// bill whose costaccount_id is 1001.
		return setting.getLong(field) == 0L || setting.getLong(field) == bill.getLong(field + "_id");
	}

	private static boolean hasMaterial(DynamicObject bill, String entryKey, long materialId) {
		if (entryKey == null) {
			return false;
		}
		for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
			if (entry.getLong("material_id") == materialId) {
				return true;
			}
		}
		return false;
	}

	private static SynBillErrInfo newErr() {
		return new SynBillErrInfo("3", ResManager.loadKDString("核算组织正在结账或更新成本子要素，业务单据暂停同步，请稍后重新同步。",
				"StopSyncBizBillHelper_0", "fi-cal-common"));
	}
}
