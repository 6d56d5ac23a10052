/*
 * Reads business entity numbers and bill type ids from groups of the common settings object for
 * use in cost record filters.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本记录过滤：公共设置中配置的业务单据、单据类型
 */
public class CostRecordQFilterHelper {

	/** 公共设置中某业务类型分组对应的单据实体编码 */
	public static String[] getBiztype(String key) {
		return CommonSettingHelper.getBizEntityNumbers(key).toArray(new String[0]);
	}

	/** 公共设置中某单据类型分组（如 expensebilltype）的单据类型id */
	public static List<Long> getMatchBilltype(String key) {
		List<Long> billTypeIds = new ArrayList<>(16);
		for (DynamicObject item : CommonSettingHelper.getSettingObj().getDynamicObjectCollection(key)) {
			// Each collection item holds its bill type in fbasedataid, whose id is collected.
			billTypeIds.add(item.getDynamicObject("fbasedataid").getLong("id"));
		}
		return billTypeIds;
	}
}
