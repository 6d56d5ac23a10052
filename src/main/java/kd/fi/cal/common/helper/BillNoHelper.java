/*
 * Gets a bill number from the code rule service and, when that returns null, falls back to the
 * current epoch milliseconds as text.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 单据编号：按编码规则生成，无规则时取当前时间毫秒数
 */
public class BillNoHelper {

	public static String getBillNo(String entity, DynamicObject bill, String orgId) {
		String billNo = CodeRuleServiceHelper.getNumber(entity, bill, orgId);
		return billNo == null ? String.valueOf(System.currentTimeMillis()) : billNo;
	}
}
