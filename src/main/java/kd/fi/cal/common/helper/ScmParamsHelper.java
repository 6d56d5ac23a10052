/*
 * Reads a supply-chain parameter from the parameter cache for organization id 0 and counts it as
 * enabled only when its text parses as true in any case; null counts as false.
 */
package kd.fi.cal.common.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 供应链公共控制参数（如INV0004、INV0005、KC0001）
 */
public class ScmParamsHelper {

	private static final String APP_ID_SCM = "scmc";

	public static boolean isEnable(String paramNumber) {
		Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(APP_ID_SCM, "10", 0L, 0L),
				paramNumber);
		return value != null && Boolean.parseBoolean(value.toString());
	}
}
