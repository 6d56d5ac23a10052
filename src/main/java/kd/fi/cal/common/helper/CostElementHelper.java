/*
 * Resolves synced cost sub-elements with their types and parent elements, picks a default per
 * type, and keeps cost-record entry costs consistent with t_cal_costrecord_detail rows in both
 * directions. insertCostElements splits an entry's typed costs into detail rows.
 * calCostRecordAllCost and updateEntryCost sum detail costs by type back onto the entry fields
 * listed in TYPE_FIELDS. Every lookup rereads cad_subelement and cad_elementdetail, so nothing is
 * cached between calls.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本要素与成本子要素（cad_subelement：type 001材料 002费用 003制造费用 004资源 005工序；cad_elementdetail：要素-子要素），
 * 以及按子要素明细（t_cal_costrecord_detail）汇总成本记录分录成本
 */
public class CostElementHelper {

	/**
	 * Type code of material sub-elements; TYPE_FIELDS lists it first, and insertCostElements
	 * relies on that for its fallback row.
	 */
	private static final String MATERIAL = "001";

	private static final String PROCESS = "005";

	/** 分录成本字段：子要素类型 -> 金额字段、单价字段 */
	private static final String[][] TYPE_FIELDS = { { MATERIAL, "materialcost", "unitmaterialcost" },
			{ "002", "fee", "unitfee" }, { "003", "manufacturecost", "unitmanufacturecost" },
			{ "004", "resource", "unitresource" }, { PROCESS, "processcost", "unitprocesscost" } };

	/** 同步的子要素及其要素：子要素id -> {子要素id, 要素id, 类型, 是否默认} */
	private static Map<Long, Object[]> getSubElements() {
		// If a sub-element appears under several elements, the last detail row read wins.
		Map<Long, Long> subEleMap = new HashMap<>(64);
		for (DynamicObject detail : QueryServiceHelper.query("cad_elementdetail", "element,subelement", null)) {
			subEleMap.put(detail.getLong("subelement"), detail.getLong("element"));
		}
		// Insertion order follows the number sort, so the first sub-element of a type is the one
		// with the lowest number.
		Map<Long, Object[]> result = new LinkedHashMap<>(64);
		for (DynamicObject sub : QueryServiceHelper.query("cad_subelement", "id,type,defaultvalue",
				new QFilter("syncflag", "=", "1").toArray(), "number")) {
			Long id = sub.getLong("id");
			// The element id is null for a sub-element that has no cad_elementdetail row.
			result.put(id, new Object[] { id, subEleMap.get(id), sub.getString("type"), sub.getBoolean("defaultvalue") });
		}
		return result;
	}

	/** 某类型的默认子要素 {子要素id, 要素id} */
	private static Long[] getDefaultElements(String type) {
		Long[] first = null;
		// A sub-element flagged as default is returned at once. Otherwise the lowest-numbered
		// sub-element of the type is used, and null is returned when the type has no synced
		// sub-element.
		for (Object[] sub : getSubElements().values()) {
			if (type.equals(sub[2])) {
				if (Boolean.TRUE.equals(sub[3])) {
					return new Long[] { (Long) sub[0], (Long) sub[1] };
				}
				first = first == null ? new Long[] { (Long) sub[0], (Long) sub[1] } : first;
			}
		}
		return first;
	}

	/** 默认材料 {子要素id, 要素id} */
	public static Long[] getDefaultMaterialElements() {
		return getDefaultElements(MATERIAL);
	}

	/** 默认委外加工（工序） {子要素id, 要素id} */
	public static Long[] getOutSourceProcessElements() {
		return getDefaultElements(PROCESS);
	}

	public static Long getDefalutMaterialId() {
		return getDefaultMaterialElements()[0];
	}

	public static Long getDefaultMatSubElementId() {
		return getDefaultMaterialElements()[0];
	}

	/** 物料核销默认材料子要素 */
	public static Long getDefMatEleId4MatWf() {
		return getDefaultMaterialElements()[0];
	}

	/** 物料核销默认工序子要素 */
	public static Long getDefProcessEleId4MatWf() {
		return getOutSourceProcessElements()[0];
	}

	/** 委外物料核销默认材料子要素 */
	public static Long getImospDefMatEleId4MatWf(Long calOrgId, Long materialId) {
		// calOrgId and materialId are not read, so the result always equals getDefMatEleId4MatWf.
		return getDefMatEleId4MatWf();
	}

	public static Collection<Long> getAllSubelements() {
		return new ArrayList<>(getSubElements().keySet());
	}

	/** 全部 {子要素id, 要素id} */
	public static List<Long[]> getAllCostEle4InitBill() {
		List<Long[]> result = new ArrayList<>(16);
		for (Object[] sub : getSubElements().values()) {
			result.add(new Long[] { (Long) sub[0], (Long) sub[1] });
		}
		return result;
	}

	/** 子要素id -> 要素id；集合为空时取全部 */
	public static Map<Long, Long> getCostElementBySub(Set<Long> subElementIds) {
		Map<Long, Long> result = new HashMap<>(64);
		for (Object[] sub : getSubElements().values()) {
			// An empty subElementIds means no filter; ids that are not synced are simply absent
			// from the result.
			if (subElementIds.isEmpty() || subElementIds.contains(sub[0])) {
				result.put((Long) sub[0], (Long) sub[1]);
			}
		}
		return result;
	}

	public static Long getCostElementBySub(Long subElementId) {
		// Null when the id is not a synced sub-element.
		return getCostElementBySub(new HashSet<>(Arrays.asList(subElementId))).get(subElementId);
	}

	/** 子要素id -> 类型 */
	public static Map<Long, String> getSubElesType() {
		Map<Long, String> result = new HashMap<>(64);
		for (Object[] sub : getSubElements().values()) {
			result.put((Long) sub[0], (String) sub[2]);
		}
		return result;
	}

	/** 成本记录（entry）或成本调整单（entryentity）分录物料在物料成本信息中的材料要素：“成本类型id|物料id” -> {子要素id, 要素id} */
	public static Map<String, Long[]> getMaterialCostElement(DynamicObject[] bills) {
		Set<Long> materialIds = new HashSet<>(16);
		for (DynamicObject bill : bills) {
			// A bill whose type has an entry property is read through entry; every other bill is
			// read through entryentity.
			String entryKey = bill.getDataEntityType().getProperties().containsKey("entry") ? "entry" : "entryentity";
			for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
				materialIds.add(entry.getLong("material_id"));
			}
		}
		// No cost-type filter is added, so the results cover every cost type that holds these
		// materials.
		return getMaterialElements(new QFilter("material", "in", materialIds));
	}

	/** 指定成本类型下物料的材料要素：“成本类型id|物料id” -> {子要素id, 要素id} */
	public static Map<String, Long[]> getCostElementsByMaterial(Long calOrgId, Long[] costTypeIds, Long[] materialIds) {
		QFilter filter = new QFilter("costtype", "in", costTypeIds);
		filter.and("material", "in", materialIds);
		return getMaterialElements(filter);
	}

	private static Map<String, Long[]> getMaterialElements(QFilter filter) {
		Map<Long, String> types = getSubElesType();
		Map<String, Long[]> result = new HashMap<>(16);
		for (DynamicObject info : QueryServiceHelper.query("cad_matcostinfo",
				"costtype,material,entryentity.element as element,entryentity.subelement as subelement",
				filter.toArray())) {
			// Example key: cost type 10 and material 20 give 10|20.
			String key = info.getLong("costtype") + "|" + info.getLong("material");
			// Only material-type sub-elements count, and the first such row per key is kept, in
			// query order.
			if (MATERIAL.equals(types.get(info.getLong("subelement"))) && !result.containsKey(key)) {
				result.put(key, new Long[] { info.getLong("subelement"), info.getLong("element") });
			}
		}
		return result;
	}

	/** 没有子要素明细的分录补默认材料子要素明细（成本取分录成本） */
	public static void addCostRecElements(DynamicObject[] bills) {
		// Looked up once for all bills, so every added detail uses the same default material pair.
		Long[] elements = getDefaultMaterialElements();
		for (DynamicObject bill : bills) {
			for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
				DynamicObjectCollection details = entry.getDynamicObjectCollection("subentrycostelement");
				// An entry that already has any detail row keeps it unchanged.
				if (details.isEmpty()) {
					DynamicObject detail = details.addNew();
					detail.set("costsubelement", elements[0]);
					detail.set("costelement", elements[1]);
					detail.set("sub_material", entry.get("material"));
					detail.set("sub_actualcost", entry.getBigDecimal("actualcost"));
					detail.set("sub_unitactualcost", entry.getBigDecimal("unitactualcost"));
					detail.set("sub_standardcost", entry.getBigDecimal("standardcost"));
					detail.set("sub_unitstandardcost", entry.getBigDecimal("unitstandardcost"));
				}
			}
		}
	}

	public static void insertCostElements(DynamicObject[] bills) {
		insertCostElements(bills, Boolean.TRUE);
	}

	/**
	 * 把成本记录（cal_costrecord，不带子要素明细）分录的成本按类型写入 t_cal_costrecord_detail：每个有成本的类型一行，取该类型默认子要素，
	 * 无成本时一行默认材料；标准成本记在第一行（已有明细的分录不写）；withCost 为否时金额写0
	 */
	public static void insertCostElements(DynamicObject[] bills, Boolean withCost) {
		Set<Long> entryIds = new HashSet<>(16);
		for (DynamicObject bill : bills) {
			for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
				entryIds.add(entry.getLong("id"));
			}
		}
		Set<Long> existEntryIds = new HashSet<>(16);
		// Entries that already have detail rows in the table are skipped below, so calling this
		// twice does not duplicate rows.
		try (DataSet details = queryDetails(entryIds)) {
			for (Row row : details) {
				existEntryIds.add(row.getLong("fentryid"));
			}
		}
		IDGenerator idGenerator = new IDGenerator("t_cal_costrecord_detail");
		List<Object[]> params = new ArrayList<>(16);
		for (DynamicObject bill : bills) {
			Object currency = CommonUtils.getBaseId(bill, "localcurrency");
			for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
				if (existEntryIds.contains(entry.getLong("id"))) {
					continue;
				}
				List<String[]> types = new ArrayList<>(5);
				// Collects every cost type with a non-zero amount, counting a null amount as zero.
				for (String[] fields : TYPE_FIELDS) {
					if (nvl(entry.getBigDecimal(fields[1])).signum() != 0) {
						types.add(fields);
					}
				}
				if (types.isEmpty()) {
					// An entry with no typed cost still gets one material row, carrying its
					// quantity and, when withCost is set, its standard cost.
					types.add(TYPE_FIELDS[0]);
				}
				boolean cost = withCost.booleanValue();
				for (String[] fields : types) {
					// getDefaultElements rereads the sub-element tables for every type of every
					// entry.
					Long[] elements = getDefaultElements(fields[0]);
					// Standard cost goes on the first row only, so summing the detail rows yields
					// the entry's standard cost once. Example: materialcost 100, fee 20 and
					// standardcost 110 give a material row with 110 standard and 100 actual, and a
					// fee row with 0 standard and 20 actual.
					boolean std = cost && fields == types.get(0);
					// Values follow the insert column order exactly: id, entry, element,
					// sub-element, material, unit, qty, unit standard, standard, unit actual,
					// actual, currency.
					params.add(new Object[] { idGenerator.getId(), entry.getLong("id"), elements[1], elements[0],
							CommonUtils.getBaseId(entry, "material"), CommonUtils.getBaseId(entry, "baseunit"),
							entry.getBigDecimal("baseqty"), amount(entry, "unitstandardcost", std),
							amount(entry, "standardcost", std), amount(entry, fields[2], cost),
							amount(entry, fields[1], cost), currency });
				}
			}
		}
		if (!params.isEmpty()) {
			DB.executeBatch(CommonUtils.getCalDBRouteKey(), "insert into t_cal_costrecord_detail(fdetailid,fentryid,"
					+ "fcostelementid,fcostsubelementid,fmaterialid,fbaseunitid,fbaseqty,funitstandardcost,fstandardcost,"
					+ "funitactualcost,factualcost,fcurrencyid) values(?,?,?,?,?,?,?,?,?,?,?,?)", params);
		}
	}

	/** 按要素核算的账簿，分录成本按子要素明细（subentrycostelement）分类型汇总 */
	public static void calCostRecordAllCost(DynamicObject[] bills, Map<Long, Boolean> calByCostElementMap,
			Map<Long, String> subElesTypeMap) {
		for (DynamicObject bill : bills) {
			// Only bills whose cost account maps to true are recalculated; a bill with no mapping
			// is skipped.
			if (!Boolean.TRUE.equals(calByCostElementMap.get(bill.getLong("costaccount_id")))) {
				continue;
			}
			for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
				Map<String, BigDecimal> typeCosts = new HashMap<>(8);
				BigDecimal standardCost = BigDecimal.ZERO;
				for (DynamicObject detail : entry.getDynamicObjectCollection("subentrycostelement")) {
					String type = subElesTypeMap.get(CommonUtils.getBaseId(detail, "costsubelement"));
					// A sub-element missing from subElesTypeMap is grouped under the key null,
					// which matches no TYPE_FIELDS code, so its cost is left out of every typed
					// field and of actualcost.
					typeCosts.merge(String.valueOf(type), nvl(detail.getBigDecimal("sub_actualcost")), BigDecimal::add);
					// Standard cost is summed across all details, regardless of type.
					standardCost = standardCost.add(nvl(detail.getBigDecimal("sub_standardcost")));
				}
				BigDecimal qty = nvl(entry.getBigDecimal("baseqty"));
				BigDecimal actualCost = BigDecimal.ZERO;
				for (String[] fields : TYPE_FIELDS) {
					BigDecimal cost = nvl(typeCosts.get(fields[0]));
					actualCost = actualCost.add(cost);
					// All five typed fields are written, so any type without details is reset to
					// zero.
					entry.set(fields[1], cost);
					entry.set(fields[2], unit(cost, qty));
				}
				// Example: material 100, fee 20 and baseqty 4 give unit costs 25 and 5, an
				// actualcost of 120 and a unitactualcost of 30.
				entry.set("actualcost", actualCost);
				entry.set("unitactualcost", unit(actualCost, qty));
				entry.set("standardcost", standardCost);
				entry.set("unitstandardcost", unit(standardCost, qty));
			}
		}
	}

	/** 分录成本按 t_cal_costrecord_detail 明细分类型重算 */
	public static void calCostRecordAllCost(Long[] entryIds) {
		updateEntryCost(entryIds, false);
	}

	/** 分录材料成本按明细重算（实际成本随之重算） */
	public static void calCostRecordMaterialCost(Long[] entryIds) {
		updateEntryCost(entryIds, true);
	}

	/** 核价来源更新后的分录成本重算 */
	public static void calCostpricesourceRecordCost(Long[] entryIds, String source) {
		// source is not read, so this recomputes every type, the same as
		// calCostRecordAllCost(Long[]).
		updateEntryCost(entryIds, false);
	}

	private static void updateEntryCost(Long[] entryIds, boolean materialOnly) {
		if (entryIds == null || entryIds.length == 0) {
			return;
		}
		Map<Long, String> types = getSubElesType();
		Map<Long, Map<String, BigDecimal>> entryTypeCosts = new HashMap<>(entryIds.length);
		try (DataSet details = queryDetails(new HashSet<>(Arrays.asList(entryIds)))) {
			for (Row row : details) {
				// Detail actual costs are summed per entry and per type, with unknown sub-elements
				// grouped under null as in the bill version.
				entryTypeCosts.computeIfAbsent(row.getLong("fentryid"), k -> new HashMap<>(8)).merge(
						String.valueOf(types.get(row.getLong("fcostsubelementid"))), nvl(row.getBigDecimal("factualcost")),
						BigDecimal::add);
			}
		}
		Map<Long, BigDecimal> entryQtys = new HashMap<>(entryIds.length);
		try (DataSet ds = DB.queryDataSet(CostElementHelper.class.getName(), CommonUtils.getCalDBRouteKey(),
				"select fentryid,fbaseqty from t_cal_calcostrecordentry where fentryid in (" + placeholders(entryIds.length)
						+ ")", entryIds)) {
			for (Row row : ds) {
				entryQtys.put(row.getLong("fentryid"), nvl(row.getBigDecimal("fbaseqty")));
			}
		}
		List<Object[]> params = new ArrayList<>(entryTypeCosts.size());
		// Only entries that have detail rows are updated; entries without details keep their
		// stored costs.
		for (Map.Entry<Long, Map<String, BigDecimal>> entry : entryTypeCosts.entrySet()) {
			BigDecimal qty = nvl(entryQtys.get(entry.getKey()));
			List<Object> values = new ArrayList<>(16);
			BigDecimal actualCost = BigDecimal.ZERO;
			for (String[] fields : TYPE_FIELDS) {
				BigDecimal cost = nvl(entry.getValue().get(fields[0]));
				actualCost = actualCost.add(cost);
				// With materialOnly, only the material pair is written, yet actualCost still sums
				// all five types.
				if (!materialOnly || MATERIAL.equals(fields[0])) {
					values.add(cost);
					values.add(unit(cost, qty));
				}
			}
			// The parameter order must match the SQL built below: the typed pairs, then actual
			// cost, unit actual cost and entry id.
			values.add(actualCost);
			values.add(unit(actualCost, qty));
			values.add(entry.getKey());
			params.add(values.toArray());
		}
		// Example with materialOnly: update t_cal_calcostrecordentry set fmaterialcost =
		// ?,funitmaterialcost = ?,factualcost = ?,funitactualcost = ? where fentryid = ?.
		StringBuilder sql = new StringBuilder("update t_cal_calcostrecordentry set ");
		for (String[] fields : TYPE_FIELDS) {
			if (!materialOnly || MATERIAL.equals(fields[0])) {
				sql.append('f').append(fields[1]).append(" = ?,f").append(fields[2]).append(" = ?,");
			}
		}
		sql.append("factualcost = ?,funitactualcost = ? where fentryid = ?");
		if (!params.isEmpty()) {
			DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql.toString(), params);
		}
	}

	private static DataSet queryDetails(Set<Long> entryIds) {
		// An empty id set is replaced by a single 0, so the IN list keeps one placeholder and the
		// SQL stays valid.
		Object[] ids = entryIds.isEmpty() ? new Object[] { 0L } : entryIds.toArray();
		return DB.queryDataSet(CostElementHelper.class.getName(), CommonUtils.getCalDBRouteKey(),
				"select fentryid,fcostsubelementid,factualcost from t_cal_costrecord_detail where fentryid in ("
						+ placeholders(ids.length) + ")", ids);
	}

	/**
	 * Example: 3 gives ?,?,? and 0 gives an empty string.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	private static BigDecimal amount(DynamicObject entry, String field, boolean withCost) {
		// When withCost is false, zero is written instead of the entry's amount.
		return withCost ? nvl(entry.getBigDecimal(field)) : BigDecimal.ZERO;
	}

	private static BigDecimal unit(BigDecimal cost, BigDecimal qty) {
		// Zero quantity yields zero instead of a division error; otherwise the result has 10
		// decimals rounded half up, so 100 / 3 gives 33.3333333333.
		return qty.signum() == 0 ? BigDecimal.ZERO : cost.divide(qty, 10, RoundingMode.HALF_UP);
	}

	private static BigDecimal nvl(BigDecimal value) {
		// Null amounts count as zero throughout the sums.
		return value == null ? BigDecimal.ZERO : value;
	}
}
