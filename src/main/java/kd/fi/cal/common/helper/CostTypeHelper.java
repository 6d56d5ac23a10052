/*
 * Resolves the cost type of each cost record. Each public method loads the org relations and cost
 * accounts once for the whole array, then calls matchCostType per bill with a date: fields[0] as
 * is, or a standard-cost date built from the date field and the last field, the book date.
 * Matching tries account@inventory-org relations, then account@calculation-org relations, then the
 * account's own cost type. getCostTypeByOrgAndBookDate also records an error per business bill
 * when a standard-cost account finds none.
 */
package kd.fi.cal.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.LogLinkInfo;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 成本记录的成本类型：按成本类型与组织关系（成本账簿@库存组织，其次成本账簿@核算组织）在取数日期有效者，否则取账簿的成本类型
 * <p>
 * fields 依次为：日期字段、成本账簿、核算组织、库存组织[、计价方法]、记账日期；dateIndex 为日期字段的位置
 */
public class CostTypeHelper {

	/** 按 fields[0] 的日期取成本类型：成本记录id -> 成本类型id */
	public static Map<Long, Long> getCostTypeByBill(DynamicObject[] bills, String[] fields) {
		Map<Long, Long> result = new HashMap<>(16);
		Map<String, Set<DynamicObject>> relations = getRelations(bills, fields);
		Map<Long, DynamicObject> accounts = getAccounts(bills, fields);
		for (DynamicObject bill : bills) {
			Long costType = matchCostType(bill, fields, bill.getDate(fields[0]), relations, accounts);
			// Bills with no cost type are left out of the map.
			if (costType != null) {
				result.put(bill.getLong("id"), costType);
			}
		}
		return result;
	}

	/** 按标准成本取数日期（日期字段与记账日期）取成本类型：成本记录id -> 成本类型id */
	public static Map<Long, Long> getCostTypeByBillAndBookDate(DynamicObject[] bills, String[] fields, int dateIndex) {
		Map<Long, Long> result = new HashMap<>(16);
		Map<String, Set<DynamicObject>> relations = getRelations(bills, fields);
		Map<Long, DynamicObject> accounts = getAccounts(bills, fields);
		for (DynamicObject bill : bills) {
			// getDate combines fields[dateIndex] with the book date in the last position of
			// fields.
			Long costType = matchCostType(bill, fields, getDate(bill, fields, dateIndex), relations, accounts);
			if (costType != null) {
				result.put(bill.getLong("id"), costType);
			}
		}
		return result;
	}

	/** 取到的成本类型集合；启用标准成本的账簿取不到成本类型时按业务单据记错误 */
	public static Set<Long> getCostTypeByOrgAndBookDate(DynamicObject[] bills, String[] fields,
			Map<Long, SynBillErrInfo> errMap, int dateIndex) {
		Set<Long> costTypes = new HashSet<>(16);
		Map<String, Set<DynamicObject>> relations = getRelations(bills, fields);
		Map<Long, DynamicObject> accounts = getAccounts(bills, fields);
		for (DynamicObject bill : bills) {
			Long costType = matchCostType(bill, fields, getDate(bill, fields, dateIndex), relations, accounts);
			if (costType != null) {
				costTypes.add(costType);
				// A found cost type skips the error branch.
				continue;
			}
			DynamicObject account = accounts.get(getId(bill, fields[1]));
			// Accounts without standard cost enabled raise no error when no cost type is found.
			if (account != null && account.getBoolean("enablestandardcost")) {
				String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”没有找到有效的成本类型，请维护成本类型与组织关系。",
						"CostTypeHelper_0", "fi-cal-business"), account.getString("name"));
				LogLinkInfo linkInfo = new LogLinkInfo("cal_costtypeorg_relation", "cal", "list",
						"{\"org\":" + getId(bill, fields[2]) + "}");
				// The error is keyed by business bill id, so several records of one bill leave
				// only the last message.
				errMap.put(bill.getLong("bizbillid"), new SynBillErrInfo("3", msg, linkInfo));
			}
		}
		return costTypes;
	}

	public static Map<Long, DynamicObject> getCostTypeInfos(Set<Long> costTypeIds) {
		Map<Long, DynamicObject> result = new HashMap<>(16);
		for (DynamicObject costType : QueryServiceHelper.query("cad_costtype", "id,number,name,currency",
				new QFilter("id", "in", costTypeIds).toArray())) {
			result.put(costType.getLong("id"), costType);
		}
		return result;
	}

	/** 标准成本取数时间：同一天取记账日期加审核时分秒，否则取记账日期当天23:59:59 */
	public static Date getStandardCostDate(Date auditDate, Date bookDate) {
		if (auditDate == null || bookDate == null) {
			// If either date is null, the audit date is returned unchanged, possibly null.
			return auditDate;
		}
		Calendar audit = Calendar.getInstance();
		audit.setTime(auditDate);
		Calendar book = Calendar.getInstance();
		book.setTime(bookDate);
		// Same day is judged by year and day of year in the default time zone.
		boolean sameDay = audit.get(Calendar.YEAR) == book.get(Calendar.YEAR)
				&& audit.get(Calendar.DAY_OF_YEAR) == book.get(Calendar.DAY_OF_YEAR);
		// An audit at 10:15:30 on the book day gives the book day at 10:15:30.000; an audit on
		// another day gives the book day at 23:59:59.000.
		book.set(Calendar.HOUR_OF_DAY, sameDay ? audit.get(Calendar.HOUR_OF_DAY) : 23);
		book.set(Calendar.MINUTE, sameDay ? audit.get(Calendar.MINUTE) : 59);
		book.set(Calendar.SECOND, sameDay ? audit.get(Calendar.SECOND) : 59);
		book.set(Calendar.MILLISECOND, 0);
		return book.getTime();
	}

	private static Date getDate(DynamicObject bill, String[] fields, int dateIndex) {
		return getStandardCostDate(bill.getDate(fields[dateIndex]), bill.getDate(fields[fields.length - 1]));
	}

	private static Long matchCostType(DynamicObject bill, String[] fields, Date date,
			Map<String, Set<DynamicObject>> relations, Map<Long, DynamicObject> accounts) {
		Long acctId = getId(bill, fields[1]);
		// Relation keys are "accountId@orgId"; the inventory org in fields[3] is tried first, and
		// a missing org becomes id 0.
		Long costType = matchRelation(relations.get(acctId + "@" + getId(bill, fields[3])), date);
		if (costType == null) {
			costType = matchRelation(relations.get(acctId + "@" + getId(bill, fields[2])), date);
		}
		DynamicObject account = accounts.get(acctId);
		// An account cost type of 0 counts as none, so null is returned.
		if (costType == null && account != null && account.getLong("costtype") != 0L) {
			costType = account.getLong("costtype");
		}
		return costType;
	}

	private static Long matchRelation(Set<DynamicObject> relations, Date date) {
		if (relations == null || date == null) {
			return null;
		}
		for (DynamicObject relation : relations) {
			Date effectDate = relation.getDate("effectdate");
			Date invalidDate = relation.getDate("invaliddate");
			// A relation is valid when the effect date is on or before the date and the invalid
			// date is strictly after it; an invalid date equal to the date does not match.
			if ((effectDate == null || !effectDate.after(date)) && (invalidDate == null || invalidDate.after(date))) {
				// The first valid relation met in iteration order is returned.
				return relation.getLong("costtype.id");
			}
		}
		return null;
	}

	private static Map<String, Set<DynamicObject>> getRelations(DynamicObject[] bills, String[] fields) {
		Set<Long> orgIds = new HashSet<>(16);
		for (DynamicObject bill : bills) {
			// Both org fields are collected, so the relation map covers both lookups in
			// matchCostType.
			orgIds.add(getId(bill, fields[2]));
			orgIds.add(getId(bill, fields[3]));
		}
		return ParamsHelper.getCostTypeByOrg(orgIds);
	}

	private static Map<Long, DynamicObject> getAccounts(DynamicObject[] bills, String[] fields) {
		Set<Long> acctIds = new HashSet<>(16);
		for (DynamicObject bill : bills) {
			acctIds.add(getId(bill, fields[1]));
		}
		Map<Long, DynamicObject> result = new HashMap<>(16);
		for (DynamicObject acct : QueryServiceHelper.query("cal_bd_costaccount", "id,name,enablestandardcost,costtype",
				new QFilter("id", "in", acctIds).toArray())) {
			// Accounts not found by the query are absent, and matchCostType then relies on
			// relations only.
			result.put(acct.getLong("id"), acct);
		}
		return result;
	}

	/** 基础资料字段的id（字段值可能是对象或id） */
	private static Long getId(DynamicObject bill, String field) {
		Object value = bill.get(field);
		if (value instanceof DynamicObject) {
			return Long.valueOf(((DynamicObject) value).getLong("id"));
		}
		// A null value gives 0; any other non-DynamicObject value is parsed from its string, so
		// non-numeric text throws NumberFormatException.
		return value == null ? Long.valueOf(0L) : Long.valueOf(value.toString());
	}
}
