/*
 * Converts the calculation parameter string of cost record entries between JSON text and a typed
 * list, and reads single values by name. A segment is a JSON array whose positions follow TYPES;
 * names are resolved through a caller-given comma list of keys, and several segments are joined
 * with "##".
 */
package kd.fi.cal.common.helper.profitcenter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

/**
 * 核算成本记录分录的取价参数串（calparamstr）：16个值按固定顺序
 * isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,
 * costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype 存为JSON数组，多段参数以“##”连接。
 */
public class CostRecCalParamHelper {

	private static final Class<?>[] TYPES = { Boolean.class, Boolean.class, String.class, String.class,
			BigDecimal.class, BigDecimal.class, Long.class, Long.class, BigDecimal.class, BigDecimal.class, String.class,
			Boolean.class, Boolean.class, Long.class, Long.class, Integer.class };

	private static final String SEGMENT_SEPARATOR = "##";

	public static String serParamValues2Str(List<Object> paramValues) {
		return JSON.toJSONString(paramValues);
	}

	public static List<Object> fromStr2ParamValues(String paramStr) {
		List<Object> values = new ArrayList<>(TYPES.length);
		if (paramStr == null || paramStr.trim().isEmpty()) {
			return values;
		}
		JSONArray array = JSON.parseArray(paramStr);
		for (int i = 0; i < array.size(); i++) {
			// Each position is read as its declared type; positions past the sixteenth are kept as
			// parsed.
			values.add(i < TYPES.length ? array.getObject(i, TYPES[i]) : array.get(i));
		}
		return values;
	}

	public static Object getParamValue(String paramKeys, List<Object> paramValues, String key) {
		// The key's position in paramKeys selects the value, e.g. key "intercompany" in
		// "isvirtual,intercompany,…" gives index 1; an unknown key or a shorter value list returns
		// null.
		int index = Arrays.asList(paramKeys.split(",")).indexOf(key);
		return index < 0 || index >= paramValues.size() ? null : paramValues.get(index);
	}

	/** 内部交易（组织间结算价）参数 */
	public static boolean isInnerOrgSettlePrice(String paramKeys, List<Object> paramValues) {
		return Boolean.TRUE.equals(getParamValue(paramKeys, paramValues, "intercompany"));
	}

	/** 利润中心（虚拟）结算价参数 */
	public static boolean isProfitPrice(String paramKeys, List<Object> paramValues) {
		return Boolean.TRUE.equals(getParamValue(paramKeys, paramValues, "isvirtual"));
	}

	/** 结算价来源为应付（acp） */
	public static boolean isAcpSettleprice(String paramKeys, List<Object> paramValues) {
		return "acp".equals(getParamValue(paramKeys, paramValues, "settlepricesrc"));
	}

	/** 按失败值“头id_分录id”重写参数串各段的失败单据头、分录id */
	public static String getParamValuesByFailStr(String failStr, String paramStr) {
		if (failStr == null || failStr.isEmpty() || paramStr == null || paramStr.isEmpty()) {
			return null;
		}
		// failStr must hold two numeric ids joined by "_"; "100_200" writes head 100 at index 13
		// and entry 200 at index 14.
		String[] fail = failStr.split("_");
		List<String> segments = new ArrayList<>(2);
		for (String segment : paramStr.split(SEGMENT_SEPARATOR)) {
			List<Object> values = fromStr2ParamValues(segment);
			// Segments that do not have exactly sixteen values are dropped; if none remain the
			// result is an empty string.
			if (values.size() == TYPES.length) {
				values.set(13, Long.valueOf(fail[0]));
				values.set(14, Long.valueOf(fail[1]));
				segments.add(serParamValues2Str(values));
			}
		}
		return String.join(SEGMENT_SEPARATOR, segments);
	}
}
