/*
 * Reads the acctgroup_model DB parameter on every call and maps it to a grouping mode and to the
 * matching group-record entity and entry-id field names.
 */
package kd.fi.cal.common.helper;

/**
 * 成组模式：业务组模式（biz）、账簿级成组新模式（new）、单据成组旧模式（old），取自DB参数 acctgroup_model
 */
public class AcctGroupModelHelper {

	private static final String PARAM_KEY = "acctgroup_model";

	private static String getModel() {
		return CalDbParamServiceHelper.getString(PARAM_KEY, "biz");
	}

	public static boolean isBizGroupModel() {
		return "biz".equals(getModel());
	}

	/** 业务组模式也使用账簿级成组记录 */
	public static boolean isNewGroupModel() {
		// Any value except old counts as the new model, including biz, unknown values and the biz
		// default.
		return !"old".equals(getModel());
	}

	/** 成组记录实体 */
	public static String getGroupRecKey() {
		return isNewGroupModel() ? "cal_account_grouprecord" : "cal_groupbillrecord";
	}

	/** 成组记录分录上的核算成本记录分录id字段 */
	public static String getCalEntryIdKey() {
		return isNewGroupModel() ? "calentryid" : "billentryid";
	}
}
