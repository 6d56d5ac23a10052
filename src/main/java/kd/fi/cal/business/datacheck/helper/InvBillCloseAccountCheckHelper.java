/*
 * Works out, for each accounting org, the date range a data check should cover, and turns bill ids
 * that failed an inventory check into exception records. getBeginEndDateMap reads cost accounts
 * and their current periods. From them it builds org-to-date maps under the keys "startdate" and
 * "enddate", and it refills the caller's owner id set along the way. addExpObjByInvInterfaceResult
 * reads bill numbers for several entity types in one combined dataset and appends one described
 * exception per bill.
 */
package kd.fi.cal.business.datacheck.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.PeriodHelper;

public class InvBillCloseAccountCheckHelper {

	/**
	 * Returns an empty map when the param already carries both a start and an end date; per-org
	 * ranges are derived only when either date is missing. Read ownerIds after the call, because
	 * it is cleared and refilled here.
	 */
	public Map<String, Map<Long, Date>> getBeginEndDateMap(DataCheckParam param, Set<Long> ownerIds) {
		Date startDate = param.getStartDate();
		Date endDate = param.getEndDate();
		if (ownerIds == null) {
			ownerIds = new HashSet<>(16);
		}
		Map<String, Map<Long, Date>> startEndDateMap = new HashMap<>(16);
		Map<Long, Date> beginDateMap = new HashMap<>(16);
		Map<Long, Date> endDateMap = new HashMap<>(16);
		if (startDate == null || endDate == null) {
			// 如果不传值则获取当前开放期间开始日期和结束日期
			Set<Long> accountIds = param.getCostAccount();
			DynamicObjectCollection costAccounts;
			// Given account ids are looked up by id alone. Without them, every enabled account is
			// taken, narrowed to the given orgs when any were passed.
			if (accountIds != null && !accountIds.isEmpty()) {
				costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg",
						new QFilter("id", "in", accountIds).toArray());
			} else {
				// 否则查询启用的所有成本账簿
				QFilter q = new QFilter("enable", "=", "1");
				if (!ownerIds.isEmpty()) {
					q.and("calorg", "in", ownerIds);
				}
				costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg", q.toArray());
			}
			// The id set is rebuilt from the query rows, so ids that matched no account drop out,
			// and the param's own set is not modified.
			accountIds = new HashSet<>(16);
			for (DynamicObject costAccount : costAccounts) {
				accountIds.add(costAccount.getLong("id"));
			}
			// 获取成本账簿当前期间
			if (accountIds.isEmpty()) {
				return startEndDateMap;
			}
			Map<Long, DynamicObject> accountCrtPeriodMap = PeriodHelper.getCurrentPeriods(accountIds);
			// 获取核算组织下的开始日期，结束日期
			ownerIds.clear();
			for (DynamicObject costAccount : costAccounts) {
				Long accountId = costAccount.getLong("id");
				DynamicObject crtPeriod = accountCrtPeriodMap.get(accountId);
				// An account with no current period contributes no dates. Its org goes back into
				// ownerIds only if another account of that org has a current period.
				if (crtPeriod == null) {
					continue;
				}
				Long orgId = costAccount.getLong("calorg");
				ownerIds.add(orgId);
				Date orgBeginDate = beginDateMap.get(orgId);
				Date orgEndDate = endDateMap.get(orgId);
				Date crtBeginDate = crtPeriod.getDate("begindate");
				Date crtEndDate = crtPeriod.getDate("enddate");
				// 将核算组织下所有账簿的当前期间开始日期和结束日期加入
				if (orgBeginDate == null) {
					orgBeginDate = crtBeginDate;
				} else if (orgBeginDate.after(crtBeginDate)) {
					// 取核算组织下成本账簿的开始日期和结束日期
					orgBeginDate = crtBeginDate;
				}
				if (orgEndDate == null) {
					orgEndDate = crtEndDate;
				} else if (orgEndDate.before(crtEndDate)) {
					orgEndDate = crtEndDate;
				}
				beginDateMap.put(orgId, orgBeginDate);
				endDateMap.put(orgId, orgEndDate);
			}
			startEndDateMap.put("startdate", beginDateMap);
			startEndDateMap.put("enddate", endDateMap);
		}
		return startEndDateMap;
	}

	// 获取实体名称、id、单据编号
	public void addExpObjByInvInterfaceResult(Map map, List<ExceptionObj> exceptiodObjList, String errorString) {
		List<OrmInput> rangesIO = new ArrayList<>(16);
		RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType),
				new Field("billno", DataType.StringType),
				new Field("bizobject", DataType.StringType)});
		for (Object entry : map.entrySet()) {
			String entityNum = (String) ((Map.Entry) entry).getKey();
			Set<Long> billIdSet = (Set) ((Map.Entry) entry).getValue();
			QFilter billQ = new QFilter("id", "in", billIdSet);

			// Each entity number becomes one ORM input that selects id, billno and the entity
			// number as a constant bizobject column. This matches the shared three-field rowMeta,
			// so all inputs combine into one dataset.
			OrmInput rangeIO = new OrmInput(getClass().getName(), entityNum,
					"id,billno,\'" + entityNum + "\' as bizobject", billQ.toArray(), rowMeta);
			rangesIO.add(rangeIO);
		}
		Algo algo = Algo.create(getClass().getName());
		DataSet invDataSet = algo.createDataSet(
				rangesIO.toArray(new OrmInput[rangesIO.size()]));
		// Sorting by bizobject keeps the exceptions of one entity type together in the output
		// list. Each description is errorString followed directly by the bill number.
		invDataSet = invDataSet.orderBy(new String[]{"bizobject"});
		for (Row row : invDataSet) {
			String entityNum = row.getString("bizobject");
			String billNo = row.getString("billno");
			ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), entityNum);
			exceptionObj.setDescription(errorString + billNo);
			exceptiodObjList.add(exceptionObj);
		}
	}

}
