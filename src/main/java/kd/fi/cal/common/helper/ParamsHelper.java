/*
 * Reads accounting settings: an organization's app parameter from the parameter cache, a cost
 * account's cost-element flag, cost-type assignments by cost account and organization, and a bill
 * type stored as a parameter. getTailCostAdjustOutBillType builds on getAppParam. getCostTypeByOrg
 * supplies the assignments that StandardCostHelper matches by date.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 存货核算应用参数、成本账簿参数读取
 */
public class ParamsHelper {

	private static final String APP_ID_CAL = "/KIUHEXROK3D";

	/** 核算组织的存货核算应用参数 */
	public static Object getAppParam(Long orgId, String key) {
		return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(APP_ID_CAL, "10", orgId, 0L), key);
	}

	/** 成本账簿是否按成本要素核算 */
	public static Boolean getCostElementByCostAccount(Long costAccountId) {
		DynamicObject acct = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement",
				new QFilter("id", "=", costAccountId).toArray());
		// A missing cost account gives false, not null.
		return acct != null && acct.getBoolean("calpolicy.calbycostelement");
	}

	/** 成本类型与组织关系：键为“成本账簿id@组织id” */
	public static Map<String, Set<DynamicObject>> getCostTypeByOrg(Set<Long> orgIds) {
		Map<String, Set<DynamicObject>> result = new HashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query("cal_costtypeorg_relation",
				"costaccount,org,effectdate,invaliddate,costtype.id,costtype.currency.amtprecision",
				new QFilter("org", "in", orgIds).toArray())) {
			// Every relation row is collected under its key, e.g. cost account 1 and org 2 give
			// "1@2", so one key can hold several dated cost types.
			result.computeIfAbsent(row.getLong("costaccount") + "@" + row.getLong("org"), k -> new HashSet<>(4))
					.add(row);
		}
		return result;
	}

	/** 参数中设置的单据类型 */
	public static DynamicObject getTailCostAdjustOutBillType(Long orgId, String key) {
		Object value = getAppParam(orgId, key);
		// A null value is returned as null and an already loaded object is passed through; any
		// other value is used as a bill-type id and loaded from cache.
		if (value == null || value instanceof DynamicObject) {
			return (DynamicObject) value;
		}
		return BusinessDataServiceHelper.loadSingleFromCache(value, "bos_billtype");
	}
}
