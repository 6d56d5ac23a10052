/*
 * Reads the single cal_setting record, loading it again in each getter. It exposes the
 * divide-basis and dimension column lists and the id or number sets of multi-basedata collections.
 * It also copies extension fields according to the field maps of enabled cal_calbillrule rules.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 存货核算公共设置（cal_setting）读取
 */
public class CommonSettingHelper {

	/** 公共设置的唯一记录 */
	public static final Long SETTING_ID = Long.valueOf(683799445774680063L);

	public static DynamicObject getSettingObj() {
		// Every call loads the record again, so a caller that reads several settings triggers
		// several loads.
		return BusinessDataServiceHelper.loadSingle(SETTING_ID, "cal_setting");
	}

	/** 划分依据字段（逗号分隔） */
	public static String getDivideBasisStr() {
		return getSettingObj().getString("dividebasiscols");
	}

	/** 核算维度字段（逗号分隔） */
	public static String getCalDimensionStr() {
		return getSettingObj().getString("caldimensioncols");
	}

	public static String[] getDivideBasis() {
		return split(getDivideBasisStr());
	}

	public static String[] getCalDimension() {
		return split(getCalDimensionStr());
	}

	/** 公共设置中某业务类型分组（purbiztype、ominbiztype、outsplitebiztype）对应的单据实体编码 */
	public static Set<String> getBizEntityNumbers(String key) {
		Set<String> numbers = new HashSet<>(16);
		for (DynamicObject item : getSettingObj().getDynamicObjectCollection(key)) {
			// Each collection row refers to its base data through fbasedataid, and the set keeps
			// each number once.
			numbers.add(item.getDynamicObject("fbasedataid").getString("number"));
		}
		return numbers;
	}

	/** 不更新核算余额的业务类型 */
	public static Set<Long> getNotUpdBalBizType() {
		return getBaseIds("notupdbalbiztype");
	}

	/** 零出零入业务类型 */
	public static Object[] getZeroInOutBizTypeIds() {
		return getBaseIds("zeroinoutbiztype").toArray();
	}

	/** 核算单同步配置中标记为扩展字段的核算字段 */
	public static Set<String> getExFieldSet() {
		Set<String> exFieldSet = new LinkedHashSet<>(16);
		DynamicObjectCollection rules = QueryServiceHelper.query("cal_calbillrule",
				"fieldmap.calfield,fieldmap.isextendfield", new QFilter("enable", "=", "1").toArray());
		for (DynamicObject rule : rules) {
			if (rule.getBoolean("fieldmap.isextendfield")) {
				exFieldSet.add(rule.getString("fieldmap.calfield"));
			}
		}
		return exFieldSet;
	}

	public static void setExFieldValue(MainEntityType targetType, MainEntityType srcType, DynamicObject targetEntry,
			DynamicObject srcEntry) {
		// Runs the rule query on every call; loops over many entries should fetch getExFieldSet
		// once and use the other overload.
		setExFieldValue(getExFieldSet(), targetType, srcType, targetEntry, srcEntry);
	}

	/** 两实体都有的扩展字段，从源分录复制到目标分录 */
	public static void setExFieldValue(Set<String> exFieldSet, MainEntityType targetType, MainEntityType srcType,
			DynamicObject targetEntry, DynamicObject srcEntry) {
		for (String field : exFieldSet) {
			// A field is copied only when both entity types define it; any other field is skipped
			// silently.
			if (targetType.findProperty(field) != null && srcType.findProperty(field) != null) {
				targetEntry.set(field, srcEntry.get(field));
			}
		}
	}

	private static Set<Long> getBaseIds(String key) {
		Set<Long> ids = new HashSet<>(16);
		for (DynamicObject item : getSettingObj().getDynamicObjectCollection(key)) {
			ids.add(item.getDynamicObject("fbasedataid").getLong("id"));
		}
		return ids;
	}

	private static String[] split(String fields) {
		String trimmed = CommonUtils.trimComma(fields == null ? "" : fields);
		// Null becomes empty, and an empty string yields a zero-length array instead of the
		// one-element array that String.split would return.
		return trimmed.isEmpty() ? new String[0] : trimmed.split(",");
	}
}
