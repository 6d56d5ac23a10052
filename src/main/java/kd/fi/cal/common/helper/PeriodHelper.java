/*
 * Answers period questions for cost accounts. Current and start periods come from entries of the
 * accounting system-control entity. Single periods are loaded from cache through loadPeriod with
 * one fixed field list, while getCurrentPeriods loads all needed periods in one cache call.
 * Lookups by date first read the cost account's period type. Date lookups and previous-period
 * lookups skip adjustment periods.
 */
package kd.fi.cal.common.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿期间工具：当前期间、启用期间取自核算系统控制（cal_sysctrlentity），期间取自会计期间（bd_period）。
 */
public class PeriodHelper {

	private static final String SYSCTRL = "cal_sysctrlentity";
	private static final String PERIOD = "bd_period";
	private static final String PERIOD_FIELDS = "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate,isadjustperiod";

	public static DynamicObject getCurrentPeriod(Long costAccountId) {
		// Gives null both when the account has no control entry and when its entry has no usable
		// current period.
		return getCurrentPeriods(Collections.singleton(costAccountId)).get(costAccountId);
	}

	/** 核算期间设置中有分录的账簿都有键，未结束初始化或未设置当前期间的值为null；没有分录的账簿没有键 */
	public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountIds) {
		Map<Long, DynamicObject> result = new HashMap<>(costAccountIds.size());
		Map<Long, Long> acctPeriodMap = new HashMap<>(costAccountIds.size());
		QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);
		for (DynamicObject row : QueryServiceHelper.query(SYSCTRL, "entry.costaccount,entry.currentperiod,entry.isenabled",
				filter.toArray())) {
			acctPeriodMap.put(row.getLong("entry.costaccount"),
					row.getBoolean("entry.isenabled") ? row.getLong("entry.currentperiod") : 0L);
		}
		// One cache call loads the periods of all accounts, instead of one call per account.
		Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(acctPeriodMap.values().toArray(),
				PERIOD);
		for (Map.Entry<Long, Long> item : acctPeriodMap.entrySet()) {
			// A period id absent from the loaded map gives a null value for that account.
			result.put(item.getKey(), periods.get(item.getValue()));
		}
		return result;
	}

	public static DynamicObject getStartPeriod(Long costAccountId) {
		DynamicObject row = QueryServiceHelper.queryOne(SYSCTRL, "entry.startperiod",
				new QFilter("entry.costaccount", "=", costAccountId).toArray());
		// No control entry and an unset start period both give null.
		if (row == null || row.getLong("entry.startperiod") == 0L) {
			return null;
		}
		return loadPeriod(row.getLong("entry.startperiod"));
	}

	/** 成本账簿是否已结束初始化（系统控制中已启用） */
	public static boolean isEndInit(Long costAccountId) {
		QFilter filter = new QFilter("entry.costaccount", "=", costAccountId);
		filter.and("entry.isenabled", "=", true);
		// True only when some control entry for this account has isenabled set.
		return QueryServiceHelper.exists(SYSCTRL, filter.toArray());
	}

	/** 成本账簿的系统控制分录（含启用期间、当前期间） */
	public static DynamicObject getSysCtrlEntity(Long costAccountId) {
		DynamicObject[] ctrls = BusinessDataServiceHelper.load(SYSCTRL,
				"org,entry.costaccount,entry.startperiod,entry.currentperiod,entry.isenabled",
				new QFilter("entry.costaccount", "=", costAccountId).toArray());
		for (DynamicObject ctrl : ctrls) {
			for (DynamicObject entry : ctrl.getDynamicObjectCollection("entry")) {
				// The loaded control headers may hold entries of other accounts, so the entry is
				// picked by account id; null when none matches.
				if (entry.getLong("costaccount.id") == costAccountId.longValue()) {
					return entry;
				}
			}
		}
		return null;
	}

	public static DynamicObjectCollection getSysCtrlEntity(Long[] costAccountIds, String selectFields) {
		// Returns raw query rows with the caller's field list, one per matching entry.
		return QueryServiceHelper.query(SYSCTRL, selectFields,
				new QFilter("entry.costaccount", "in", costAccountIds).toArray());
	}

	/** 按日期取成本账簿期间类型下的非调整期间，取不到时为null */
	public static DynamicObject getPeriodByDate(Date date, Long costAccountId) {
		return getPeriodByDateNotCheck(date, costAccountId);
	}

	public static DynamicObject getPeriodByDateNotCheck(Date date, Long costAccountId) {
		// A missing date or an unknown cost account gives null without querying periods.
		if (date == null) {
			return null;
		}
		DynamicObject acct = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype",
				new QFilter("id", "=", costAccountId).toArray());
		if (acct == null) {
			return null;
		}
		// The date must fall inside the period on both ends, begindate on or before it and enddate
		// on or after it, within the account's period type.
		QFilter filter = new QFilter("periodtype", "=", acct.getLong("calpolicy.periodtype"));
		filter.and("begindate", "<=", date);
		filter.and("enddate", ">=", date);
		filter.and("isadjustperiod", "=", false);
		DynamicObject row = QueryServiceHelper.queryOne(PERIOD, "id", filter.toArray());
		return row == null ? null : loadPeriod(row.getLong("id"));
	}

	/** 同期间类型下的上一个非调整期间 */
	public static DynamicObject getPreviousPeriod(Long periodId) {
		DynamicObject period = loadPeriod(periodId);
		if (period == null) {
			return null;
		}
		int year = period.getInt("periodyear");
		QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype.id"));
		filter.and("isadjustperiod", "=", false);
		// Example: for year Y period 3 the candidates are periods 1 and 2 of Y and every period of
		// earlier years; sorting by year and then number, both descending, with a limit of 1 picks
		// period 2. For period 1 it picks the last non-adjustment period of Y-1.
		QFilter before = new QFilter("periodyear", "=", year);
		before.and("periodnumber", "<", period.getInt("periodnumber"));
		before.or(new QFilter("periodyear", "<", year));
		DynamicObjectCollection rows = QueryServiceHelper.query(PERIOD, "id", new QFilter[] { filter, before },
				"periodyear desc, periodnumber desc", 1);
		return rows.isEmpty() ? null : loadPeriod(rows.get(0).getLong("id"));
	}

	public static Date[] getPeriodStartAndEndTime(Long periodId) {
		DynamicObject period = loadPeriod(periodId);
		// Null for an unknown period id; otherwise the begin date comes first and the end date
		// second.
		return period == null ? null : new Date[] { period.getDate("begindate"), period.getDate("enddate") };
	}

	/** 按开始日期比较两个期间：早于返回-1，相同返回0，晚于返回1 */
	public static int compare2period(DynamicObject period1, DynamicObject period2) {
		// compareTo may return any magnitude, so signum narrows it to -1, 0 or 1; both periods
		// need a begindate.
		return Integer.signum(period1.getDate("begindate").compareTo(period2.getDate("begindate")));
	}

	private static DynamicObject loadPeriod(long periodId) {
		return BusinessDataServiceHelper.loadSingleFromCache(periodId, PERIOD, PERIOD_FIELDS);
	}
}
