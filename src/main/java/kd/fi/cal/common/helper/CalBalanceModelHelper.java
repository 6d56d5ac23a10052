/*
 * Chooses the balance entity from the cal_new_balance parameter and reads its main and dimension
 * field names through BalanceServiceHelper on every call.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.balance.BizDataType;
import kd.bos.servicehelper.balance.BalanceServiceHelper;

/**
 * 余额模型：新余额（cal_bal）或旧余额（cal_balancemodel），及其维度字段
 */
public class CalBalanceModelHelper {

	/** 是否新余额模型，取自DB参数 cal_new_balance（默认是） */
	public static boolean isNewBalance() {
		// Only the text false, in any letter case, switches to the old model; a missing value or
		// any other value keeps the new one.
		return !"false".equalsIgnoreCase(CalDbParamServiceHelper.getString("cal_new_balance", "true"));
	}

	/** 余额模型的主维度与维度字段（不含成本要素、成本子要素） */
	public static Set<String> getDimField() {
		Set<String> fields = getAllDimField();
		fields.remove("costelement");
		fields.remove("costsubelement");
		return fields;
	}

	/** 余额模型的全部主维度与维度字段 */
	public static Set<String> getAllDimField() {
		Set<BizDataType> types = new HashSet<>(4);
		types.add(BizDataType.MAIN);
		types.add(BizDataType.DIM);
		Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper
				.loadBizData(isNewBalance() ? "cal_bal" : "cal_balancemodel", types);
		// The linked set keeps main fields before dimension fields and drops names that appear in
		// both.
		Set<String> fields = new LinkedHashSet<>(32);
		if (fieldMap.get(BizDataType.MAIN) != null) {
			fields.addAll(fieldMap.get(BizDataType.MAIN));
		}
		if (fieldMap.get(BizDataType.DIM) != null) {
			fields.addAll(fieldMap.get(BizDataType.DIM));
		}
		return fields;
	}

	/** 旧余额表 cal_balance 的维度字段 */
	public static Set<String> getBalanceDimField() {
		return getDimField();
	}

	/** 维度字段串（逗号分隔），containsEle 为是时含成本要素、成本子要素 */
	public static String getDimFields(boolean containsEle) {
		// Example: main field costaccount with dims material and costelement gives
		// costaccount,material when elements are excluded; an empty set gives an empty string.
		return String.join(",", containsEle ? getAllDimField() : getDimField());
	}
}
