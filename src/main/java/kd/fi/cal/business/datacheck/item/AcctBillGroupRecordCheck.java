/*
 * Checks that bills grouped for costing also have account-level group records, and lists cost
 * accounts that have no current period. Each per-param run holds a distributed lock and first
 * repairs group records for the current periods. It then counts costed group-bill entries in the
 * open date window that lack an account group record. Both collect methods return early with no
 * exceptions when the new group model is on, and dealExceptionObj rebuilds group records in a
 * separate transaction.
 */
package kd.fi.cal.business.datacheck.item;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.billgroup.CostAccountGroupRecordHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;

public class AcctBillGroupRecordCheck extends AbstractDataCheckPlugin {

	/**
	 * One lock key is shared by every run, so only one check of this kind works at a time. A run
	 * that cannot take the lock returns null.
	 */
	private static final String DLOCK_KEY = "cal_CheckAcctBillGrouploc#";

	/**
	 * The exception list is not read. The rebuild runs in its own new transaction, which is closed
	 * in finally whether or not the refresh throws.
	 */
	@Override
	public void dealExceptionObj(List<ExceptionObj> exceptionList) {
		// 重新整理数据
		TXHandle handler = TX.requiresNew();
		try {
			CostAccountGroupRecordHelper helper = new CostAccountGroupRecordHelper();
			helper.refreshGroupRecordByTime();
		} finally {
			if (handler != null) {
				handler.close();
			}
		}
	}

	@Override
	public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
		List<ExceptionObj> finalExceptionList = new ArrayList<>(16);
		if (AcctGroupModelHelper.isNewGroupModel()) {
			return finalExceptionList;
		}
		// Descriptions are deduplicated only within one param's results, because descSet is
		// recreated for each param. The same message from two params is kept twice.
		for (DataCheckParam param : paramList) {
			List<ExceptionObj> exceptionObjList = new ArrayList<>(16);
			List<ExceptionObj> exceptionObj = this.collectExceptionObj(param);
			if (exceptionObj != null && !exceptionObj.isEmpty()) {
				exceptionObjList.addAll(exceptionObj);
			}
			Set<String> descSet = new HashSet<>(16);
			for (ExceptionObj obj : exceptionObjList) {
				String desc = obj.getDescription();
				if (descSet.contains(desc)) {
					continue;
				}
				descSet.add(desc);
				finalExceptionList.add(obj);
			}
		}
		return finalExceptionList;
	}

	@Override
	public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {

		DLock lock = null;
		List<ExceptionObj> exceptions = null;
		// Returns null, not an empty list, when the new group model is on or the lock is held
		// elsewhere. The list-based caller checks for null before adding.
		if (AcctGroupModelHelper.isNewGroupModel()) {
			return exceptions;
		}
		try {
			lock = DLock.create(DLOCK_KEY);
			if (!lock.tryLock()) {
				return exceptions;
			}
			// 校验之前，先排查是否存在计价后，未生成或更新组记录的情况，执行更新操作
			this.repairGroupRecord(param.getCostAccount());

			Map<Long, String> costAccoutNameMap = new HashMap<>(16);
			Set<Long> costAccountIds = param.getCostAccount();
			Set<Long> calorgIds = param.getCalorg();

			QFilter filter = new QFilter("enable", "=", "1");

			// 如果账簿为空，查所有核算组织
			if (costAccountIds != null && !costAccountIds.isEmpty()) {
				filter.and("id", "in", costAccountIds);
			}
			if (calorgIds != null && calorgIds.size() > 0) {
				filter.and("calorg", "in", calorgIds);
			}

			DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,number",
					filter.toArray());
			// From here costAccountIds holds only enabled accounts matching the filters. With
			// neither ids nor orgs given, that is every enabled account.
			costAccountIds = new HashSet<>(costAccounts.size());
			for (DynamicObject costaccount : costAccounts) {
				costAccountIds.add(costaccount.getLong("id"));
				costAccoutNameMap.put(costaccount.getLong("id"), costaccount.getString("number"));
			}
			StringBuilder strCostAccountIds = new StringBuilder();
			// Builds a comma-separated id list for the SQL in clause; for example, ids 11, 12 and
			// 13 become 11,12,13.
			int mark = 1;
			for (Long costAccountId : costAccountIds) {
				if (mark == 1) {
					strCostAccountIds.append(costAccountId);
				} else {
					strCostAccountIds.append(",").append(costAccountId);
				}
				mark++;
			}
			int errorCount;
			// Both bounds start at the current time and can only widen. With periods 1 Jan–31 Jan
			// and 1 Feb–28 Feb and today 10 Feb, the window becomes 1 Jan to 28 Feb.
			Date beginDate = new Date();
			Date endDate = new Date();
			Object[] dates = new Object[2];

			Set<String> notInitCostAccounts = new HashSet<>(16);

			for (Long costAccountId : costAccountIds) {
				// Accounts without a current period are reported by number as not initialized and
				// do not affect the window.
				DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
				if (period == null) {
					notInitCostAccounts.add(costAccoutNameMap.get(costAccountId));
					continue;
				}
				if (period.getDate("begindate").before(beginDate)) {
					beginDate = period.getDate("begindate");
				}
				if (period.getDate("enddate").after(endDate)) {
					endDate = period.getDate("enddate");
				}
			}
			dates[0] = beginDate;
			dates[1] = endDate;
			// Counts costed group-bill entries (status C) booked in the window whose group bill
			// record has no account group record. The end bound is exclusive.
			String checkSql = "select count(1) as fcount from t_cal_groupbillrecord g inner join t_cal_grouprecordentry ge on g.fid = ge.fid left join t_cal_accountgrouprecord ag  on ag.fbizgrouprecordid = g.fid left join t_cal_calcostrecord cr on ge.fbillid = cr.fcalbillid where ag.fid is null and ge.fbookdate >= ? and ge.fbookdate < ? and cr.fbillstatus = 'C' and cr.fcostaccountid in ("
					+ strCostAccountIds + ")";
			DataSet errorData = DB.queryDataSet("", CommonUtils.getCalDBRouteKey(), checkSql, dates);
			errorCount = 0;
			if (!errorData.isEmpty()) {
				// The count query returns one row, so errorCount ends as that row's value.
				for (Row row : errorData) {
					errorCount = row.getInteger("fcount");
				}
			}
			if (errorCount != 0) {
				String errorMsg = String.format(
						ResManager.loadKDString("存在%1$s条账簿级成组关系有问题，请联系研发人员进行修复。"
								, "AcctBillGroupRecordCheck_3", "fi-cal-business"), errorCount);
				ExceptionObj exception = new ExceptionObj(0L, "cal_account_grouprecord");
				exception.setDescription(errorMsg);
				exceptions = new ArrayList<>(2);
				exceptions.add(exception);
			}
			if (!notInitCostAccounts.isEmpty()) {
				if (exceptions == null) {
					exceptions = new ArrayList<>(2);
				}
				String errorMsg = ResManager.loadKDString("成本账簿“{0}”未结束初始化。"
						, "AcctBillGroupRecordCheck_1", "fi-cal-business");
				// Account numbers are joined with the separator 】,【 before being placed into {0}.
				errorMsg = MessageFormat.format(errorMsg, String.join("】,【", notInitCostAccounts));
				ExceptionObj exception = new ExceptionObj(0L, "cal_account_grouprecord");
				exception.setDescription(errorMsg);
				exceptions.add(exception);
			}
		} catch (Throwable e) {
			String msg = CommonUtils.getLogMessage(e, 160);
			exceptions = new ArrayList<>(1);
			ExceptionObj exception = new ExceptionObj(0L, "cal_account_grouprecord");
			exception.setDescription(msg);
			exceptions.add(exception);
		} finally {
			if (lock != null) {
				lock.close();
			}
		}
		return exceptions;
	}

	/**
	 * 取出存在未生成/更新组成本记录的成本账簿，更新组成本记录
	 */
	private void repairGroupRecord(Set<Long> costAccounts) {

		// Reads enabled control entries for enabled cost accounts, narrowed to the given accounts
		// when any are passed. From them it collects account ids, current period ids and the date
		// range for the repair.
		QFilter filter = new QFilter("entry.costaccount.enable", "=", "1");
		filter.and("entry.isenabled", "=", true);
		if (costAccounts != null && !costAccounts.isEmpty()) {
			filter.and("entry.costaccount.id", "in", costAccounts);
		}
		Set<String> costAccountIds = new HashSet<>(16);
		Set<String> periodIdStr = new HashSet<>(16);

		Date mindate = null;
		Date maxdate = null;

		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"cal_sysctrlentity",
				"entry.costaccount,entry.currentperiod.enddate,entry.currentperiod.begindate,entry.currentperiod",
				filter.toArray(), null)) {
			for (Row row : ds) {
				costAccountIds.add(row.getString("entry.costaccount"));
				periodIdStr.add(row.getString("entry.currentperiod"));

				Date begindate = row.getDate("entry.currentperiod.begindate");
				Date enddate = row.getDate("entry.currentperiod.enddate");
				if (mindate == null || mindate.after(begindate)) {
					mindate = begindate;
				}
				if (maxdate == null || maxdate.before(enddate)) {
					maxdate = enddate;
				}
			}
		}
		// The lower bound passed on is the epoch, not the earliest begin date gathered above. The
		// upper bound stays the latest current-period end date, and it is null when no row
		// matched.
		mindate = new Date(0L);
		CostAccountGroupRecordHelper helper = new CostAccountGroupRecordHelper();
		helper.repairAndRefreshGroupRecordByTime(costAccountIds, periodIdStr, mindate, maxdate);
	}

}
