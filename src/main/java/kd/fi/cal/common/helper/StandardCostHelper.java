/*
 * Finds standard unit prices for a batch of pricing requests. getStandardCost gathers every
 * accounting and inventory organization and loads their cost-type assignments through
 * ParamsHelper.getCostTypeByOrg. For each request it picks the cost type valid on the request's
 * date, and prefers the inventory organization's assignment over the accounting organization's.
 * Requests are grouped by cost type and material, so cad_matcostinfo is queried once per cost
 * type. Each result row is copied out for every request of its material, tagged with that
 * request's uniqueID.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 标准成本查询：按成本账簿、组织匹配成本类型，再取物料成本信息（cad_matcostinfo）的要素标准单价
 */
public class StandardCostHelper {

	/** 核算维度字段串（逗号分隔）转为集合 */
	public static Set<String> getCalDimensionSet(String calDimensionStr) {
		// Keeps the input order and drops duplicates and blank items, e.g. "a, b,,a" gives [a, b].
		Set<String> result = new LinkedHashSet<>(8);
		if (calDimensionStr != null) {
			for (String field : calDimensionStr.split(",")) {
				if (!field.trim().isEmpty()) {
					result.add(field.trim());
				}
			}
		}
		return result;
	}

	/**
	 * @param paramsMap 键为“核算组织id_成本账簿id”，值为取价参数（uniqueID、invorg、date、material及核算维度）
	 * @param onlyHead 只取成本信息本身（校验是否存在），不展开要素
	 * @return entryid,effectdate,expdate,element,subelement,standardprice,id
	 */
	public DataSet getStandardCost(Map<String, List<Map<String, Object>>> paramsMap, boolean onlyHead) {
		RowMeta rowMeta = new RowMeta(new Field[] { new Field("entryid", DataType.LongType),
				new Field("effectdate", DataType.DateType), new Field("expdate", DataType.DateType),
				new Field("element", DataType.LongType), new Field("subelement", DataType.LongType),
				new Field("standardprice", DataType.BigDecimalType), new Field("id", DataType.LongType) });
		DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
		Set<Long> orgIds = new HashSet<>(16);
		for (Map.Entry<String, List<Map<String, Object>>> entry : paramsMap.entrySet()) {
			// The key's first part before "_" is the accounting organization and the second part
			// is the cost account; a request without invorg adds 0.
			orgIds.add(Long.valueOf(entry.getKey().split("_")[0]));
			for (Map<String, Object> param : entry.getValue()) {
				orgIds.add(toLong(param.get("invorg")));
			}
		}
		Map<String, Set<DynamicObject>> costTypeMap = ParamsHelper.getCostTypeByOrg(orgIds);
		// 成本类型 -> 物料 -> 取价参数
		Map<Long, Map<Long, List<Map<String, Object>>>> costTypeMatParams = new HashMap<>(16);
		for (Map.Entry<String, List<Map<String, Object>>> entry : paramsMap.entrySet()) {
			String[] keys = entry.getKey().split("_");
			for (Map<String, Object> param : entry.getValue()) {
				Date date = (Date) param.get("date");
				// Keys follow the "costaccount@org" form, e.g. cost account 9 and inventory org 3
				// give "9@3"; requests with no matching cost type are dropped.
				Long costType = matchCostType(costTypeMap.get(keys[1] + "@" + toLong(param.get("invorg"))), date);
				if (costType == null) {
					costType = matchCostType(costTypeMap.get(keys[1] + "@" + keys[0]), date);
				}
				if (costType != null) {
					costTypeMatParams.computeIfAbsent(costType, k -> new HashMap<>(16))
							.computeIfAbsent(toLong(param.get("material")), k -> new ArrayList<>(4)).add(param);
				}
			}
		}
		// With onlyHead the element fields are not queried, so element and subelement are written
		// as 0 and the price as null.
		String fields = onlyHead ? "id,material,effectdate,expdate"
				: "id,material,effectdate,expdate,entryentity.element,entryentity.subelement,entryentity.standardprice";
		for (Map.Entry<Long, Map<Long, List<Map<String, Object>>>> entry : costTypeMatParams.entrySet()) {
			QFilter filter = new QFilter("costtype", "=", entry.getKey());
			filter.and("material", "in", entry.getValue().keySet());
			for (DynamicObject info : QueryServiceHelper.query("cad_matcostinfo", fields, filter.toArray())) {
				// Each query row is copied once per request for its material, e.g. two requests
				// and three rows for one material give six output rows.
				for (Map<String, Object> param : entry.getValue().get(info.getLong("material"))) {
					builder.append(new Object[] { toLong(param.get("uniqueID")), info.getDate("effectdate"),
							info.getDate("expdate"), onlyHead ? 0L : info.getLong("entryentity.element"),
							onlyHead ? 0L : info.getLong("entryentity.subelement"),
							onlyHead ? null : info.getBigDecimal("entryentity.standardprice"), info.getLong("id") });
				}
			}
		}
		return builder.build();
	}

	private static Long matchCostType(Set<DynamicObject> costTypes, Date date) {
		if (costTypes == null || date == null) {
			return null;
		}
		for (DynamicObject costType : costTypes) {
			// Valid means effectdate on or before the date and invaliddate strictly after it, so a
			// date equal to invaliddate no longer matches; the first valid type found is returned.
			if (!costType.getDate("effectdate").after(date) && costType.getDate("invaliddate").after(date)) {
				return costType.getLong("costtype.id");
			}
		}
		return null;
	}

	private static Long toLong(Object value) {
		// Null becomes 0 and other values are parsed from their text, so a non-numeric value
		// throws NumberFormatException.
		return value == null ? 0L : Long.valueOf(value.toString());
	}
}
