/*
 * Looks up string values by key in t_cal_dbparam on the cal DB route, with no caching, so every
 * getter call runs a query. The typed getters fall back to the DEFAULTS table and then convert the
 * text, while getString takes an explicit default. getKeyOrgValueMap returns every key that shares
 * a prefix.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 存货核算DB参数：读取参数表 t_cal_dbparam（fkey、fvalue），未配置时取默认值
 */
public class CalDbParamServiceHelper {

	private static final String SELECT_SQL = "select fvalue from t_cal_dbparam where fkey = ?";

	private static final String SELECT_LIKE_SQL = "select fkey,fvalue from t_cal_dbparam where fkey like ?";

	/** 未配置参数的默认值（开关类默认关闭） */
	private static final Map<String, String> DEFAULTS = new HashMap<>(64);

	static {
		// Keys not listed here default to null for getBoolean and to 0 for the numeric getters.
		DEFAULTS.put(CalDbParamConstant.QUERY_IN_SPRITSIZE, "1000");
		DEFAULTS.put(CalDbParamConstant.CAL_BALUPDATE_BATCHSIZE, "1000");
		DEFAULTS.put(CalDbParamConstant.STOCKTYPE_CACHE_TIMEOUT, "3600");
		DEFAULTS.put(CalDbParamConstant.COMMON_SPLITBATCHNUM, "1000");
		DEFAULTS.put(CalDbParamConstant.QUEUESETTING_CHANGED_UPDATE_COSTRECORD, "7");
		DEFAULTS.put(CalDbParamConstant.UN_WRITEOFF_SIZE, "100");
		DEFAULTS.put(CalDbParamConstant.CHECK_ERROR_LIMIT, "1000");
		DEFAULTS.put(CalDbParamConstant.VOUCHER_INV_BILLSTATUS, "true");
		DEFAULTS.put(CalDbParamConstant.SPILT_BOOKDATE_SIZE, "31");
		DEFAULTS.put(CalDbParamConstant.ALLOC_DIFF_RANGE, "0.01");
		DEFAULTS.put(CalDbParamConstant.CAL_ACCOUNT4FRM_SPLIT_SIZE, "5000");
		DEFAULTS.put(CalDbParamConstant.CAL_ACCOUNT4FRM_CACHE_TIMEOUT, "3600");
		DEFAULTS.put(CalDbParamConstant.HUGE_IN_BATCH_SIZE, "1000");
		DEFAULTS.put(CalDbParamConstant.SYNC_AUTO_RETRYTIMES, "5");
		DEFAULTS.put(CalDbParamConstant.AUTOSORT_REDIS_EXPIRE_TIME, "3600");
		DEFAULTS.put(CalDbParamConstant.AUTOSORT_BATCHSIZE, "1000");
		DEFAULTS.put(CalDbParamConstant.BIZGROUP_CACHE_TIMEOUT, "3600");
		DEFAULTS.put(CalDbParamConstant.COSTRECORDUPDATE_BATCHSIZE, "1000");
		DEFAULTS.put(CalDbParamConstant.NEW_FEESHARE_ADJ_BATCHSIZE, "1000");
		DEFAULTS.put("cal_bal_waittype_timeout", "0");
		DEFAULTS.put("cal_bal_update_wait", "5");
		DEFAULTS.put("wf_split_mainbill_size", "1000");
	}

	public static String getString(String key, String defaultValue) {
		String value = query(key);
		return value == null ? defaultValue : value;
	}

	public static boolean getBoolean(String key) {
		String value = getString(key, DEFAULTS.get(key));
		// Example: a stored TRUE or 1 is true; yes, 0, or a missing key with no listed default is
		// false.
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	public static Integer getInteger(String key) {
		// The value is trimmed before parsing, and non-numeric text throws NumberFormatException
		// instead of falling back to the default.
		return Integer.valueOf(getString(key, DEFAULTS.getOrDefault(key, "0")).trim());
	}

	public static Long getLong(String key) {
		return Long.valueOf(getString(key, DEFAULTS.getOrDefault(key, "0")).trim());
	}

	public static BigDecimal getBigDecimal(String key) {
		// The scale follows the stored text, so 0.01 gives a BigDecimal with scale 2.
		return new BigDecimal(getString(key, DEFAULTS.getOrDefault(key, "0")).trim());
	}

	/** 按组织配置的参数：键为“参数键+组织id”的全部参数 */
	public static Map<String, String> getKeyOrgValueMap(String key) {
		Map<String, String> result = new HashMap<>(16);
		try (DataSet ds = DB.queryDataSet(CalDbParamServiceHelper.class.getName(), CommonUtils.getCalDBRouteKey(),
				SELECT_LIKE_SQL, new Object[] { key + "%" })) {
			for (Row row : ds) {
				result.put(row.getString("fkey"), row.getString("fvalue"));
			}
		}
		return result;
	}

	private static String query(String key) {
		try (DataSet ds = DB.queryDataSet(CalDbParamServiceHelper.class.getName(), CommonUtils.getCalDBRouteKey(),
				SELECT_SQL, new Object[] { key })) {
			// Returns the first row only. A missing key yields null and therefore the caller's
			// default, and so does a stored null fvalue.
			for (Row row : ds) {
				return row.getString("fvalue");
			}
		}
		return null;
	}
}
