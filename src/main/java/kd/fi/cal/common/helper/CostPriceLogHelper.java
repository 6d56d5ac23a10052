/*
 * Builds and saves cost-price log records in cal_costpricelog, one per cost-record entry. The
 * buildEntryIdValueMap variants query cal_costrecord, or copy parameter rows, into value maps
 * keyed by entry id. Those maps feed buildCostPriceLogByResult or buildFailCostPriceLogByResult,
 * which both use newLog to copy the eight header keys and the price result fields.
 * saveCalCostLogDys then persists the logs, first removing older logs of the same entries and
 * price object when one is given.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * 取价日志（cal_costpricelog）：每个取价分录一条，记取价状态（su 成功，fa 失败）、取价配置、取价来源与单价
 */
public class CostPriceLogHelper {

	private static final String LOG_ENTITY = "cal_costpricelog";

	/**
	 * Aliases entry.id and entry.material as entryid and material; buildValueMap reads these alias
	 * names, so renaming an alias here breaks it.
	 */
	private static final String RECORD_FIELDS = "id,billno,calorg,costaccount,bookdate,entry.id as entryid,entry.material as material";

	/** 成本记录分录的日志头信息：分录id -> 字段值 */
	public static Map<Long, Map<String, Object>> buildEntryIdValueMap(Set<Long> entryIds, Set<Long> costRecordIds,
			String priceType) {
		QFilter filter = new QFilter("entry.id", "in", entryIds);
		// With no cost record ids, only the entry id filter applies, so a matching entry of any
		// cost record is returned.
		if (!costRecordIds.isEmpty()) {
			filter.and("id", "in", costRecordIds);
		}
		// Passing entryIds makes buildValueMap also drop any returned row whose entry id was not
		// requested.
		return buildValueMap(filter, priceType, entryIds);
	}

	/** 核算组织下业务单据的成本记录分录 */
	public static Map<Long, Map<String, Object>> buildEntryIdValueMapByOrgAndBill(Set<Long> calOrgIds,
			Set<Long> bizBillIds, String priceType) {
		QFilter filter = new QFilter("calorg", "in", calOrgIds);
		filter.and("bizbillid", "in", bizBillIds);
		// A null entry id set tells buildValueMap to keep every returned entry row.
		return buildValueMap(filter, priceType, null);
	}

	/** 成本账簿当前期间未生成凭证的返工分录（物料为空时取全部物料） */
	public static Map<Long, Map<String, Object>> buildEntryIdValueMapByCostAccountAndMaterial(
			Map<Long, Set<Long>> acctMaterialIds, String priceType, Map<Long, DynamicObject> currentPeriods) {
		Map<Long, Map<String, Object>> result = new HashMap<>(16);
		for (Map.Entry<Long, Set<Long>> acct : acctMaterialIds.entrySet()) {
			DynamicObject period = currentPeriods.get(acct.getKey());
			// Accounts with no current period are skipped and contribute no entries.
			if (period == null) {
				continue;
			}
			QFilter filter = new QFilter("costaccount", "=", acct.getKey());
			// A null or empty material set leaves material unfiltered, so every material of the
			// account matches.
			if (acct.getValue() != null && !acct.getValue().isEmpty()) {
				filter.and("entry.material", "in", acct.getValue());
			}
			filter.and("entry.isrework", "=", "1");
			filter.and("isvoucher", "=", Boolean.FALSE);
			// Both period bounds are inclusive, so records booked on the begin or end date are
			// included.
			filter.and("bookdate", ">=", period.getDate("begindate"));
			filter.and("bookdate", "<=", period.getDate("enddate"));
			// Entries of all accounts are merged into one map keyed by entry id.
			result.putAll(buildValueMap(filter, priceType, null));
		}
		return result;
	}

	/** 按参数行取价：行号 -> 参数行的值 */
	public static Map<Long, Map<String, Object>> buildRowIndexValueMapByParms(List<Map<String, Object>> parms,
			String priceType) {
		Map<Long, Map<String, Object>> result = new HashMap<>(16);
		for (Map<String, Object> parm : parms) {
			Object rowIndex = parm.get("rowIndex");
			// Rows without a numeric rowIndex are dropped; an Integer 3 becomes key 3L and entryid
			// 3L.
			if (rowIndex instanceof Number) {
				// Copies the row so the caller's parameter map is not changed by the added entryid
				// and pricetype.
				Map<String, Object> valueMap = new HashMap<>(parm);
				valueMap.put("entryid", Long.valueOf(((Number) rowIndex).longValue()));
				valueMap.put("pricetype", priceType);
				result.put(Long.valueOf(((Number) rowIndex).longValue()), valueMap);
			}
		}
		return result;
	}

	/** 一个取价结果的日志 */
	public static Collection<DynamicObject> buildCostPriceLogByResult(CostPriceResultInfo info,
			Map<String, Object> valueMap, long costTime) {
		List<DynamicObject> logs = new ArrayList<>(1);
		DynamicObject log = newLog(info, valueMap, info.isSuccess(), info.getSrcPriceName());
		// Replaces the zero unit cost that newLog sets with the result's total unit cost.
		log.set("unitcost", info.getTotalUnitCost());
		log.set("costtime", Long.valueOf(costTime));
		logs.add(log);
		return logs;
	}

	/** 取价失败：每个有日志头信息的分录一条失败日志 */
	public static Collection<DynamicObject> buildFailCostPriceLogByResult(CostPriceResultInfo info, List<Long> entryIds,
			Map<Long, Map<String, Object>> entryValueMap, String priceTypeName) {
		List<DynamicObject> logs = new ArrayList<>(entryIds.size());
		for (Long entryId : entryIds) {
			Map<String, Object> valueMap = entryValueMap.get(entryId);
			// Entries with no value map get no log, so fewer logs than entry ids can be returned.
			if (valueMap != null) {
				// Failure logs keep newLog's zero unit cost and take priceTypeName as pricename.
				logs.add(newLog(info, valueMap, false, priceTypeName));
			}
		}
		return logs;
	}

	/** 保存日志；指定取价对象时先删除这些分录该取价对象的旧日志 */
	public static void saveCalCostLogDys(Set<DynamicObject> logs, String priceObject) {
		// An empty set returns early, so no old logs are deleted.
		if (logs.isEmpty()) {
			return;
		}
		// With a null priceObject nothing is deleted and each log keeps the pricetype from its
		// value map.
		if (priceObject != null) {
			Set<Object> entryIds = new HashSet<>(logs.size());
			for (DynamicObject log : logs) {
				entryIds.add(log.get("entryid"));
			}
			QFilter filter = new QFilter("entryid", "in", entryIds);
			filter.and("pricetype", "=", priceObject);
			// Deleting before the save leaves each entry with only the new logs for this price
			// object.
			DeleteServiceHelper.delete(LOG_ENTITY, filter.toArray());
			for (DynamicObject log : logs) {
				// Setting pricetype to the price object makes these logs match the delete filter
				// on the next save.
				log.set("pricetype", priceObject);
			}
		}
		SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
	}

	private static Map<Long, Map<String, Object>> buildValueMap(QFilter filter, String priceType, Set<Long> entryIds) {
		Map<Long, Map<String, Object>> result = new HashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", RECORD_FIELDS, filter.toArray())) {
			Long entryId = row.getLong("entryid");
			if (entryIds != null && !entryIds.contains(entryId)) {
				continue;
			}
			Map<String, Object> valueMap = new HashMap<>(16);
			valueMap.put("costrecord", row.getLong("id"));
			valueMap.put("entryid", entryId);
			valueMap.put("billno", row.getString("billno"));
			valueMap.put("calorg", row.getLong("calorg"));
			valueMap.put("costaccount", row.getLong("costaccount"));
			valueMap.put("material", row.getLong("material"));
			valueMap.put("bookdate", row.getDate("bookdate"));
			valueMap.put("pricetype", priceType);
			// If two rows share an entry id, the later row's values win.
			result.put(entryId, valueMap);
		}
		return result;
	}

	private static DynamicObject newLog(CostPriceResultInfo info, Map<String, Object> valueMap, boolean success,
			String priceName) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
		for (String field : new String[] { "costrecord", "entryid", "billno", "calorg", "costaccount", "material",
				"bookdate", "pricetype" }) {
			log.set(field, valueMap.get(field));
		}
		log.set("pricestatus", success ? "su" : "fa");
		log.set("pricescheme", info.getPriceschemeId());
		log.set("pricedimension", info.getPricedimension());
		log.set("priceobject", info.getPriceobject());
		log.set("pricename", priceName);
		log.set("srcbillno", info.getSrcBillno());
		log.set("srcschemenum", info.getSrcSchemeNum());
		log.set("errmsg", info.getErrMsg());
		// Default unit cost; only buildCostPriceLogByResult overrides it.
		log.set("unitcost", BigDecimal.ZERO);
		log.set("createtime", TimeServiceHelper.now());
		return log;
	}
}
