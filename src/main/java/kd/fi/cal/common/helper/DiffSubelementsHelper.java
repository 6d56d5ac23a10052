/*
 * Keeps cost-record, adjustment and init-bill subelement detail rows consistent with the
 * diff_subelements parameter, which is read on every call. The build methods turn price results or
 * parameter rows into {entry id, subelement id} pairs or entry-to-subelement maps. The complete
 * methods then add zero-amount detail rows for missing pairs, either on loaded objects or by SQL
 * insert. completeAllSubEle and deleteZeroSubEle act only when the parameter is on, adding all
 * subelements before calculation and removing zero rows afterwards.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.domain.SubEleReCalHandle;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 差异化成本子要素。参数开启时，单据分录只保留有金额的子要素明细（默认材料子要素始终保留）：核算前补齐全部子要素，
 * 核算后删除金额为零的子要素明细；写入子要素金额前只为有金额的“分录-子要素”补明细行。
 * 参数关闭时单据保有全部子要素明细，要写入的“分录-子要素”全部补齐。
 */
public class DiffSubelementsHelper {

	/** 差异化子要素参数（存货核算DB参数，默认关闭） */
	private static final String DIFF_SUBELEMENTS = "diff_subelements";

	/**
	 * Column order matches the twelve values built per row in completeCostRecordSubentry.
	 */
	private static final String COSTRECORD_DETAIL_INSERT = "insert into t_cal_costrecord_detail(fdetailid,fentryid,"
			+ "fcostelementid,fcostsubelementid,fmaterialid,fbaseunitid,fbaseqty,funitstandardcost,fstandardcost,"
			+ "funitactualcost,factualcost,fcurrencyid) values(?,?,?,?,?,?,?,?,?,?,?,?)";

	public static boolean isEnableDiffSubParam() {
		return CalDbParamServiceHelper.getBoolean(DIFF_SUBELEMENTS);
	}

	/** 取价结果中按子要素取价成功的 {分录id, 子要素id} */
	public static List<Object[]> buildEntryEleParam4Price(List<CostPriceResultInfo> resultInfos) {
		// The parameter is read once so every result in this call follows the same branch.
		boolean diff = isEnableDiffSubParam();
		// With the parameter off, element [0] of each returned array is used as the subelement id.
		List<Long[]> allCostEle = diff ? null : CostElementHelper.getAllCostEle4InitBill();
		List<Object[]> result = new ArrayList<>(16);
		for (CostPriceResultInfo info : resultInfos) {
			// Failed or non-detail results add no pairs.
			if (!info.isSuccess() || !info.isDetail()) {
				continue;
			}
			if (diff) {
				for (Map.Entry<Long, BigDecimal> unitCost : info.getCostSubElementUnitcostMap().entrySet()) {
					// Null or zero unit costs are left out; {101: 5.00, 102: 0} gives only {entry,
					// 101}.
					if (unitCost.getValue() != null && unitCost.getValue().signum() != 0) {
						result.add(new Object[] { info.getEntryId(), unitCost.getKey() });
					}
				}
			} else {
				// With the parameter off, every successful detail result gets one pair per
				// returned element, whatever its unit costs.
				for (Long[] ele : allCostEle) {
					result.add(new Object[] { info.getEntryId(), ele[0] });
				}
			}
		}
		return result;
	}

	/** 参数行中的 分录id -> 子要素id；参数开启时跳过 amtIdxs 位置金额全为零的行 */
	public static Map<Long, Set<Long>> buildEntryIdSubEleIdsMap(List<Object[]> params, int entryIdx, int subEleIdx,
			int[] amtIdxs) {
		boolean diff = isEnableDiffSubParam();
		Map<Long, Set<Long>> result = new HashMap<>(16);
		for (Object[] param : params) {
			boolean zero = true;
			for (int idx : amtIdxs) {
				// zero stays true only if every listed amount is zero; amounts 0 and 2.5 keep the
				// row, and an empty amtIdxs marks every row zero.
				zero = zero && isZero(param[idx]);
			}
			if (diff && zero) {
				continue;
			}
			// toLong casts to Number, so non-numeric ids throw ClassCastException.
			result.computeIfAbsent(toLong(param[entryIdx]), k -> new HashSet<>(8)).add(toLong(param[subEleIdx]));
		}
		return result;
	}

	/**
	 * 实际成本取标准成本的 {分录id, 子要素id}：分录id -> 子要素id；参数开启时只取明细（键“分录id,子要素id”）标准成本非零的
	 */
	public static Map<Long, Set<Long>> buildEntryIdSubEleIdsMap4Act2Std(List<Object[]> params,
			Map<String, DynamicObject> entryDetailMap) {
		boolean diff = isEnableDiffSubParam();
		Map<Long, Set<Long>> result = new HashMap<>(16);
		for (Object[] param : params) {
			if (diff) {
				DynamicObject detail = entryDetailMap.get(param[0] + "," + param[1]);
				// The lookup key is "entryId,subEleId" from param[0] and param[1]; a missing
				// detail, or zero standard cost and unit standard cost, skips the pair.
				if (detail == null || isZero(detail.get("sub_standardcost")) && isZero(detail.get("sub_unitstandardcost"))) {
					continue;
				}
			}
			result.computeIfAbsent(toLong(param[0]), k -> new HashSet<>(8)).add(toLong(param[1]));
		}
		return result;
	}

	/** 成本记录分录（内存中）缺少的子要素明细行补零金额行 */
	public static void completeCostRecordSubentryDyc(List<DynamicObject> costRecords,
			Map<Long, Set<Long>> entryIdSubEleIdsMap) {
		if (entryIdSubEleIdsMap.isEmpty()) {
			return;
		}
		// Maps subelement id to its cost element, used to fill costelement on the added rows.
		Map<Long, Long> subEleEleMap = CostElementHelper.getCostElementBySub(new HashSet<>(0));
		for (DynamicObject costRecord : costRecords) {
			for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
				Set<Long> subEleIds = entryIdSubEleIdsMap.get(entry.getLong("id"));
				if (subEleIds == null) {
					continue;
				}
				DynamicObjectCollection details = entry.getDynamicObjectCollection("subentrycostelement");
				// Removing existing subelements leaves only missing ones, so no duplicate detail
				// rows are added.
				Set<Long> missing = new HashSet<>(subEleIds);
				for (DynamicObject detail : details) {
					missing.remove(detail.getLong("costsubelement_id"));
				}
				for (Long subEleId : missing) {
					DynamicObject detail = details.addNew();
					detail.set("costsubelement", subEleId);
					detail.set("costelement", subEleEleMap.get(subEleId));
					detail.set("sub_material", entry.getLong("material_id"));
					detail.set("sub_unitstandardcost", BigDecimal.ZERO);
					detail.set("sub_standardcost", BigDecimal.ZERO);
					detail.set("sub_unitactualcost", BigDecimal.ZERO);
					detail.set("sub_actualcost", BigDecimal.ZERO);
				}
			}
		}
	}

	/** 参数行中的 {分录id, 子要素id} 在 t_cal_costrecord_detail 没有明细的，插入零金额明细 */
	public static void completeCostRecordSubentry(List<Object[]> params, int entryIdx, int subEleIdx) {
		// LinkedHashMap keeps the parameter order of entries for the insert order.
		Map<Long, Set<Long>> entrySubEles = new LinkedHashMap<>(16);
		for (Object[] param : params) {
			entrySubEles.computeIfAbsent(toLong(param[entryIdx]), k -> new HashSet<>(8)).add(toLong(param[subEleIdx]));
		}
		if (entrySubEles.isEmpty()) {
			return;
		}
		DynamicObjectCollection rows = QueryServiceHelper.query("cal_costrecord_subentity",
				"localcurrency,entry.id as entryid,entry.material as material,entry.baseunit as baseunit,"
						+ "entry.baseqty as baseqty,subentrycostelement.costsubelement as costsubelement",
				new QFilter("entry.id", "in", entrySubEles.keySet()).toArray());
		Map<Long, DynamicObject> entryRows = new HashMap<>(16);
		for (DynamicObject row : rows) {
			Long entryId = row.getLong("entryid");
			entryRows.put(entryId, row);
			Set<Long> subEleIds = entrySubEles.get(entryId);
			if (subEleIds != null) {
				// Each returned detail row removes its subelement from the wanted set, leaving
				// only those not yet stored.
				subEleIds.remove(row.getLong("costsubelement"));
			}
		}
		Map<Long, Long> subEleEleMap = CostElementHelper.getCostElementBySub(new HashSet<>(0));
		IDGenerator idGenerator = new IDGenerator("t_cal_costrecord_detail");
		List<Object[]> insertParams = new ArrayList<>(16);
		for (Map.Entry<Long, Set<Long>> item : entrySubEles.entrySet()) {
			DynamicObject row = entryRows.get(item.getKey());
			// Entries not returned by the query are skipped, since their material, unit, quantity
			// and currency are unknown.
			if (row == null) {
				continue;
			}
			for (Long subEleId : item.getValue()) {
				// Values follow the insert's column order: new detail id, entry, element,
				// subelement, material, unit, quantity, four zero amounts, currency.
				insertParams.add(new Object[] { idGenerator.getId(), item.getKey(), subEleEleMap.get(subEleId), subEleId,
						row.getLong("material"), row.getLong("baseunit"), row.getBigDecimal("baseqty"), BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, row.getLong("localcurrency") });
			}
		}
		// No database call is made when nothing is missing.
		if (!insertParams.isEmpty()) {
			DB.executeBatch(CommonUtils.getCalDBRouteKey(), COSTRECORD_DETAIL_INSERT, insertParams);
		}
	}

	/** 参数开启时，核算前为单据（分录）补齐全部子要素明细 */
	public static void completeAllSubEle(String entityName, Long[] billIds, Long[] billEntryIds) {
		if (!isEnableDiffSubParam()) {
			return;
		}
		if (!"cal_costrecord".equals(entityName) && !"cal_costrecord_subentity".equals(entityName)) {
			// Entities other than cost records go to the static handler for adjustment or init
			// bills.
			SubEleReCalHandle.completeAllSubELe4AdjOrInitBill(billIds, entityName, billEntryIds);
			return;
		}
		QFilter billFs = new QFilter("id", "in", billIds);
		// Null entry ids cover all entries of the listed bills.
		if (billEntryIds != null) {
			billFs.and("entry.id", "in", billEntryIds);
		}
		SubEleReCalHandle reCalHandle = new SubEleReCalHandle();
		reCalHandle.setBillFs(billFs);
		reCalHandle.setUpdateBatch(1000);
		reCalHandle.setNewTx(false);
		reCalHandle.setFilterStatus(false);
		reCalHandle.handle("cal_costrecord");
	}

	/** 参数开启时，核算后删除单据（分录）金额为零的子要素明细，默认材料子要素保留 */
	public static void deleteZeroSubEle(String entityName, Long[] billIds, Long[] billEntryIds) {
		if (!isEnableDiffSubParam()) {
			return;
		}
		String detailTable;
		String entryTable;
		String zeroWhere;
		if ("cal_costrecord".equals(entityName) || "cal_costrecord_subentity".equals(entityName)) {
			detailTable = "t_cal_costrecord_detail";
			entryTable = "t_cal_calcostrecordentry";
			zeroWhere = "funitstandardcost = 0 and fstandardcost = 0 and funitactualcost = 0 and factualcost = 0";
		} else if ("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)) {
			detailTable = "t_cal_costadjust_detail";
			entryTable = "t_cal_costadjustbillentry";
			zeroWhere = "fadjustamt = 0";
		} else if ("cal_initbill".equals(entityName)) {
			detailTable = "t_cal_initbill_detail";
			entryTable = "t_cal_initbillentry";
			zeroWhere = "funitprice = 0 and famount = 0 and fcostdiff = 0";
		} else {
			return;
		}
		// Entry ids take precedence; bill ids reach their entries through a subquery on the entry
		// table's fid.
		Long[] ids = billEntryIds != null ? billEntryIds : billIds;
		if (ids == null || ids.length == 0) {
			return;
		}
		// One placeholder per id, so three ids give "(?,?,?)".
		String inIds = "(" + String.join(",", Collections.nCopies(ids.length, "?")) + ")";
		String entryWhere = billEntryIds != null ? "fentryid in " + inIds
				: "fentryid in (select fentryid from " + entryTable + " where fid in " + inIds + ")";
		Object[] sqlParams = new Object[ids.length + 1];
		System.arraycopy(ids, 0, sqlParams, 0, ids.length);
		// The last parameter binds the final "fcostsubelementid <> ?", keeping the default
		// material subelement rows.
		sqlParams[ids.length] = CostElementHelper.getDefalutMaterialId();
		DB.execute(CommonUtils.getCalDBRouteKey(), "delete from " + detailTable + " where " + entryWhere + " and "
				+ zeroWhere + " and fcostsubelementid <> ?", sqlParams);
	}

	private static boolean isZero(Object value) {
		// Null counts as zero; other values are parsed from their string, so non-numeric text
		// throws NumberFormatException.
		return value == null || new BigDecimal(value.toString()).signum() == 0;
	}

	private static Long toLong(Object value) {
		return value == null ? null : Long.valueOf(((Number) value).longValue());
	}
}
