/*
 * Assigns each bill entry a calculation range and accounting type. fillCalRange loads the ranges
 * of all the bills' cost accounts in one query through loadRanges, then asks matchRange for each
 * entry, which tests range condition rows through isMatch and valueStr.
 * AccountType4CostAdjustHelper and AccountTypeExplainHelper reuse these package-level methods with
 * their own entry collections.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本记录分录的核算范围与计价方法：按账簿已审核可用的核算范围匹配，范围条件分录上有值的字段都须与分录（分录没有该字段时取单头）相同；
 * 都不满足时取空范围（无条件分录）
 */
public class AccountTypeHelperNew {

	private final DynamicObject[] bills;

	public AccountTypeHelperNew(DynamicObject[] bills) {
		this.bills = bills;
	}

	/** 填写分录 calrange（范围id）与 accounttype；匹配不到范围的分录不填 */
	public void handleCalRangeAccountType() {
		fillCalRange(bills, "entry");
	}

	/** 填写各单据分录的核算范围与计价方法，返回有分录匹配不到范围的单据 */
	static List<DynamicObject> fillCalRange(DynamicObject[] bills, String entryKey) {
		Set<Long> acctIds = new HashSet<>(16);
		for (DynamicObject bill : bills) {
			acctIds.add(bill.getLong("costaccount_id"));
		}
		Map<Long, List<DynamicObject>> acctRanges = loadRanges(acctIds);
		List<DynamicObject> noRangeBills = new ArrayList<>(4);
		for (DynamicObject bill : bills) {
			List<DynamicObject> ranges = acctRanges.get(bill.getLong("costaccount_id"));
			boolean noRange = false;
			for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
				DynamicObject range = matchRange(ranges, bill, entry);
				if (range == null) {
					noRange = true;
					// Unmatched entries keep their current calrange and accounttype, and a bill is
					// reported once however many of its entries miss.
					continue;
				}
				entry.set("calrange", range.getPkValue());
				entry.set("accounttype", range.getString("accounttype"));
			}
			if (noRange) {
				noRangeBills.add(bill);
			}
		}
		return noRangeBills;
	}

	/** 账簿id -> 已审核可用的核算范围 */
	static Map<Long, List<DynamicObject>> loadRanges(Set<Long> acctIds) {
		// enable "1" and status "C" select usable ranges, the same test AccountingSysHelper
		// applies.
		QFilter filter = new QFilter("costaccount", "in", acctIds);
		filter.and("enable", "=", "1");
		filter.and("status", "=", "C");
		Map<Long, List<DynamicObject>> result = new HashMap<>(16);
		for (DynamicObject range : BusinessDataServiceHelper.load("cal_bd_calrange",
				"id,costaccount,accounttype,caldimension,dividebasis,entry", filter.toArray())) {
			// Order within each list follows the load result and decides which range wins in
			// matchRange.
			result.computeIfAbsent(range.getLong("costaccount_id"), k -> new ArrayList<>(4)).add(range);
		}
		return result;
	}

	/** 第一个条件满足的非空范围，否则空范围；都没有时返回 null */
	static DynamicObject matchRange(List<DynamicObject> ranges, DynamicObject bill, DynamicObject entry) {
		// An account with no loaded ranges gives null for every entry.
		if (ranges == null) {
			return null;
		}
		DynamicObject emptyRange = null;
		for (DynamicObject range : ranges) {
			if (range.getDynamicObjectCollection("entry").isEmpty()) {
				// With several unconditioned ranges, the last one seen becomes the fallback.
				emptyRange = range;
				continue;
			}
			for (DynamicObject condition : range.getDynamicObjectCollection("entry")) {
				// Condition rows of one range are alternatives: any single matching row selects
				// the range.
				if (isMatch(condition, bill, entry)) {
					return range;
				}
			}
		}
		return emptyRange;
	}

	private static boolean isMatch(DynamicObject condition, DynamicObject bill, DynamicObject entry) {
		for (IDataEntityProperty prop : condition.getDataEntityType().getProperties()) {
			String name = prop.getName();
			String value = valueStr(condition.get(name));
			// Empty strings and "0" count as unset and impose no condition; id and seq belong to
			// the row itself rather than to the condition.
			if ("id".equals(name) || "seq".equals(name) || value.isEmpty() || "0".equals(value)) {
				continue;
			}
			// Entry fields take precedence over bill fields, and a condition field found on
			// neither fails the row. Example: condition material 100 matches an entry whose
			// material pk is 100.
			DynamicObject source = entry.getDataEntityType().getProperties().containsKey(name) ? entry : bill;
			if (!source.getDataEntityType().getProperties().containsKey(name)
					|| !value.equals(valueStr(source.get(name)))) {
				return false;
			}
		}
		return true;
	}

	static String valueStr(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		// Comparison is by trimmed text, so a Long 100 and a String " 100" are equal.
		return value == null ? "" : value.toString().trim();
	}
}
