/*
 * Helpers for profit-center accounting on cost records. Cross-profit-center transfers are detected
 * with checkIsOutProfitCenter, which relies on the supplier and customer maps filled beforehand by
 * setBizbillIdSupplierCustomerMap; the other methods fill caller-owned maps with inner-settlement
 * constants, default warehouses and locations, and entry id links, or build unsaved transfer group
 * records. Nothing here saves data; results are written into the maps and sets passed in.
 */
package kd.fi.cal.common.helper.profitcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 利润中心核算公共方法：跨利润中心判断、内部供应商/客户、内部结算常量、仓库库位、转账分组记录
 */
public class ProfitCenterCommomHelper {

	/**
	 * 内部结算常量配置：本方利润中心 profitcenter、对方利润中心 cprofitcenter（为空时对所有对方有效）、
	 * 方向 direction（0 调出/贷方，1 调入/借方）；分录 entryentity：目标字段 targetfieldkey（分录字段带“entry.”前缀）、
	 * 单据过滤条件 billfilterstr（为空时对所有记录有效）、常量 constants（基础资料id）
	 */
	private static final String SETTLE_CONST_ENTITY = "cal_innersettleconst";

	/**
	 * Any direction value other than this one is treated as inbound in getSettleParamMap.
	 */
	private static final String DIRECTION_OUT = "0";

	/**
	 * 是否跨利润中心：非虚单、利润中心与对方利润中心都有值且不同；内部供应商的采购入库、内部客户的销售出库按内部交易处理，不算跨利润中心
	 */
	public static boolean checkIsOutProfitCenter(long profitcenter, long cprofitcenter, boolean isVirtualBill,
			String bizEntityName, Map<Long, Boolean> bizbillIdSupplierMap, Map<Long, Boolean> bizbillIdCustomerMap,
			long bizbillId) {
		// For example profit centers 1 and 2 on a non-virtual bill count as crossing, while 1 and
		// 1, or either side 0, do not.
		if (isVirtualBill || profitcenter == 0L || cprofitcenter == 0L || profitcenter == cprofitcenter) {
			return false;
		}
		// A bill missing from the maps is treated as external, so it still counts as crossing.
		if ("im_purinbill".equals(bizEntityName) && Boolean.TRUE.equals(bizbillIdSupplierMap.get(bizbillId))) {
			return false;
		}
		return !("im_saloutbill".equals(bizEntityName) && Boolean.TRUE.equals(bizbillIdCustomerMap.get(bizbillId)));
	}

	/** 业务单据是否内部供应商（采购入库）、内部客户（销售出库）：有内部业务单元的结算供应商/客户为内部 */
	public static void setBizbillIdSupplierCustomerMap(Set<Long> balanceSupplierIds, Set<Long> balanceCustomerIds,
			DynamicObject[] recordDycs, Map<Long, Boolean> bizbillIdSupplierMap, Map<Long, Boolean> bizbillIdCustomerMap) {
		// Supplier and customer ids are each resolved with one query; both sets must be non-null,
		// and an empty set skips its query.
		Map<Long, Boolean> internalSuppliers = getInternalMap("bd_supplier", balanceSupplierIds);
		Map<Long, Boolean> internalCustomers = getInternalMap("bd_customer", balanceCustomerIds);
		for (DynamicObject recordDyc : recordDycs) {
			DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
			String bizentityobjectName = bizentityobject == null ? null : bizentityobject.getString("id");
			long bizbillId = recordDyc.getLong("bizbillid");
			for (DynamicObject entry : recordDyc.getDynamicObjectCollection("entry")) {
				if ("im_purinbill".equals(bizentityobjectName) && entry.getLong("balancesupplier_id") != 0L) {
					// The flag is written per entry, so when a bill's entries carry different
					// suppliers the last such entry decides.
					bizbillIdSupplierMap.put(bizbillId,
							Boolean.TRUE.equals(internalSuppliers.get(entry.getLong("balancesupplier_id"))));
				}
				if ("im_saloutbill".equals(bizentityobjectName) && entry.getLong("balancecustomer_id") != 0L) {
					bizbillIdCustomerMap.put(bizbillId,
							Boolean.TRUE.equals(internalCustomers.get(entry.getLong("balancecustomer_id"))));
				}
			}
		}
	}

	private static Map<Long, Boolean> getInternalMap(String entity, Set<Long> ids) {
		Map<Long, Boolean> result = new HashMap<>(16);
		if (ids.isEmpty()) {
			return result;
		}
		for (DynamicObject row : QueryServiceHelper.query(entity, "id,internal_company",
				new QFilter("id", "in", ids).toArray())) {
			// Any non-zero internal_company marks the partner as internal; ids not returned by the
			// query are absent and read as external.
			result.put(row.getLong("id"), row.getLong("internal_company") != 0L);
		}
		return result;
	}

	/**
	 * 内部结算常量：指定了对方利润中心的按“本方_对方”，否则按本方利润中心，分调出、调入归集；每项为 targetfieldkey、billfilterstr、constants
	 */
	public static void getSettleParamMap(Set<Long> profitcenterIds, Map<String, List<Map<String, Object>>> allSettleParamOutMap,
			Map<Long, List<Map<String, Object>>> settleParamOutMap, Map<String, List<Map<String, Object>>> allSettleParamInMap,
			Map<Long, List<Map<String, Object>>> settleParamInMap) {
		if (profitcenterIds.isEmpty()) {
			return;
		}
		// The query returns one row per constant entry, with the entry fields aliased to plain
		// names.
		DynamicObjectCollection rows = QueryServiceHelper.query(SETTLE_CONST_ENTITY,
				"profitcenter,cprofitcenter,direction,entryentity.targetfieldkey as targetfieldkey,"
						+ "entryentity.billfilterstr as billfilterstr,entryentity.constants as constants",
				new QFilter("profitcenter", "in", profitcenterIds).toArray());
		for (DynamicObject row : rows) {
			String targetfieldkey = row.getString("targetfieldkey");
			// Rows without a target field are skipped; below, a blank filter and a zero constant
			// are stored as null.
			if (targetfieldkey == null || targetfieldkey.isEmpty()) {
				continue;
			}
			Map<String, Object> param = new HashMap<>(4);
			param.put("targetfieldkey", targetfieldkey);
			String billfilterstr = row.getString("billfilterstr");
			param.put("billfilterstr", billfilterstr == null || billfilterstr.trim().isEmpty() ? null : billfilterstr);
			long constants = row.getLong("constants");
			param.put("constants", constants == 0L ? null : Long.valueOf(constants));
			boolean out = DIRECTION_OUT.equals(row.getString("direction"));
			long profitcenter = row.getLong("profitcenter");
			long cprofitcenter = row.getLong("cprofitcenter");
			// A pair such as profit center 101 with counterpart 202 goes under key "101_202" in
			// the all- maps; rows without a counterpart go under the own profit center id.
			if (cprofitcenter != 0L) {
				(out ? allSettleParamOutMap : allSettleParamInMap)
						.computeIfAbsent(profitcenter + "_" + cprofitcenter, k -> new ArrayList<>(4)).add(param);
			} else {
				(out ? settleParamOutMap : settleParamInMap).computeIfAbsent(profitcenter, k -> new ArrayList<>(4))
						.add(param);
			}
		}
	}

	/** 库存组织的默认仓库、启用库位的仓库、仓库的默认库位（按编码取第一个可用的） */
	public static void getWareHouseLocationMap(Map<Long, Long> storgIdWareHouseIdMap, Set<Long> wareHouseIsOpenLocation,
			Map<Long, Long> wareHouseLocationIdMap) {
		QFilter enable = new QFilter("enable", "=", "1");
		for (DynamicObject row : QueryServiceHelper.query("bd_warehouse", "id,createorg,isopenlocation",
				enable.toArray(), "number")) {
			storgIdWareHouseIdMap.putIfAbsent(row.getLong("createorg"), row.getLong("id"));
			if (row.getBoolean("isopenlocation")) {
				wareHouseIsOpenLocation.add(row.getLong("id"));
			}
		}
		for (DynamicObject row : QueryServiceHelper.query("bd_location", "id,warehouse", enable.toArray(), "number")) {
			// Likewise the lowest-numbered enabled location becomes each warehouse's default.
			wareHouseLocationIdMap.putIfAbsent(row.getLong("warehouse"), row.getLong("id"));
		}
	}

	/**
	 * 业务单分录的失败信息与成本记录分录对应：公司（A类）账簿成本记录的 业务单分录id -> “成本记录id_分录id”；
	 * 全部成本记录的 分录id -> 业务单分录id
	 */
	public static void getBizBillEntryIdCompanyAmtMap(DynamicObject[] recordDycs, Map<Long, String> accountCosttypeMap,
			Map<Long, String> bizBillEidPurInOutEidMap, Map<Long, Long> costRecordEidBizEidMap) {
		for (DynamicObject recordDyc : recordDycs) {
			// Only accounts whose cost type is "A" feed bizBillEidPurInOutEidMap, with values such
			// as "5001_6001" for record 5001 and entry 6001; all records feed the reverse link.
			boolean company = "A".equals(accountCosttypeMap.get(recordDyc.getLong("costaccount_id")));
			for (DynamicObject entry : recordDyc.getDynamicObjectCollection("entry")) {
				long bizbillentryid = entry.getLong("bizbillentryid");
				costRecordEidBizEidMap.put(entry.getLong("id"), bizbillentryid);
				if (company) {
					// Several company records for the same business entry overwrite each other,
					// keeping the last.
					bizBillEidPurInOutEidMap.put(bizbillentryid, recordDyc.getLong("id") + "_" + entry.getLong("id"));
				}
			}
		}
	}

	/**
	 * 新建（不保存）一条转账分组记录加入 accountGroupRecords：调出记录各分录为源（type 0），调入记录各分录为目标（type 1）。
	 * 冲补时调出为冲补源记录，只取被冲补的分录（业务分录为调入分录的源单分录）。groupValue、bizGroupRecordId 为空时不设置，groupNo 为空时为0。
	 */
	public static void createAccountGroupRecord(DynamicObject transInDy, DynamicObject transOutDy,
			Set<DynamicObject> accountGroupRecords, DynamicObject billGroupSetting, Long bookType, String groupValue,
			Long groupNo, Long bizGroupRecordId, boolean isChargeoff) {
		// A copy is filtered so the out record's own entry collection is never changed.
		List<DynamicObject> outEntries = new ArrayList<>(transOutDy.getDynamicObjectCollection("entry"));
		if (isChargeoff) {
			Set<Long> srcEntryIds = new HashSet<>(16);
			for (DynamicObject inEntry : transInDy.getDynamicObjectCollection("entry")) {
				srcEntryIds.add(inEntry.getLong("srcbillentryid"));
			}
			// For a charge-off only out entries whose business entry is the source of some in
			// entry are kept.
			outEntries.removeIf(outEntry -> !srcEntryIds.contains(outEntry.getLong("bizbillentryid")));
		}
		// No record is added when either side ends with no entries.
		if (outEntries.isEmpty() || transInDy.getDynamicObjectCollection("entry").isEmpty()) {
			return;
		}
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_account_grouprecord");
		record.set("groupsettingtype", billGroupSetting.getDataEntityType().getName());
		record.set("groupsetting", billGroupSetting.getPkValue());
		record.set("costfields", billGroupSetting.getString("costfields"));
		record.set("costcolumn", billGroupSetting.getString("costcolumn"));
		record.set("costaccounttype", bookType);
		// The record is marked completed at creation and gets the current server time.
		record.set("iscompleted", Boolean.TRUE);
		record.set("createtime", TimeServiceHelper.now());
		if (groupValue != null) {
			record.set("groupvalue", groupValue);
		}
		if (bizGroupRecordId != null) {
			record.set("bizgrouprecordid", bizGroupRecordId);
		}
		Long no = groupNo == null ? Long.valueOf(0L) : groupNo;
		DynamicObjectCollection groupEntries = record.getDynamicObjectCollection("entryentity");
		for (DynamicObject outEntry : outEntries) {
			// Out entries are added before in entries, all sharing the same group number.
			addGroupEntry(groupEntries, transOutDy, outEntry, "0", no);
		}
		for (DynamicObject inEntry : transInDy.getDynamicObjectCollection("entry")) {
			addGroupEntry(groupEntries, transInDy, inEntry, "1", no);
		}
		accountGroupRecords.add(record);
	}

	private static void addGroupEntry(DynamicObjectCollection groupEntries, DynamicObject costRecord,
			DynamicObject entry, String type, Long groupNo) {
		// Head values such as account, period, bookdate and bill come from the cost record; entry
		// id, calculation entry, material and quantity come from the entry.
		DynamicObject groupEntry = groupEntries.addNew();
		groupEntry.set("type", type);
		groupEntry.set("calbillid", costRecord.getLong("calbillid"));
		groupEntry.set("calentryid", entry.getLong("calentryid"));
		groupEntry.set("costrecordentryid", entry.getLong("id"));
		groupEntry.set("costaccount", costRecord.getLong("costaccount_id"));
		groupEntry.set("period", costRecord.getLong("period_id"));
		groupEntry.set("bookdate", costRecord.getDate("bookdate"));
		groupEntry.set("bizbillid", costRecord.getLong("bizbillid"));
		groupEntry.set("billno", costRecord.getString("billno"));
		groupEntry.set("material", entry.getLong("material_id"));
		groupEntry.set("baseqty", entry.getBigDecimal("baseqty"));
		// 完成的成组按权重分摊成本：转账按数量
		groupEntry.set("weight", entry.getBigDecimal("baseqty"));
		groupEntry.set("groupno", groupNo);
	}
}
