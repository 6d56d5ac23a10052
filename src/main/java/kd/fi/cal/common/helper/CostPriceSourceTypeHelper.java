/*
 * Tests the last source of a comma-joined cost price source string against CostPriceSourceTypeEnum
 * values, and removes repeated source-update parameters for the same entry.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;

/**
 * 核价来源（costpricesource，多个来源逗号相连，最后一个为当前来源）判断
 */
public class CostPriceSourceTypeHelper {

	/** 拆卸单上单据指定的价格（拆卸平价调整） */
	public static boolean checkDisassemAdjustCostprice(String bizEntityObject, String costPriceSource) {
		return "im_disassemblebill".equals(bizEntityObject) && isLast(costPriceSource,
				CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
	}

	/** 当前来源是否为指定成本 */
	public static boolean checkCostpricesource(String costPriceSource) {
		// A null or empty source is never designated.
		if (costPriceSource == null || costPriceSource.isEmpty()) {
			return false;
		}
		CostPriceSourceTypeEnum type = CostPriceSourceTypeEnum
				.getEnumByValue(CostPriceSourceTypeEnum.getLastByCostPriceSource(costPriceSource));
		if (type == null) {
			return false;
		}
		Object designated = type.getDesignated();
		// The designated flag is accepted as Boolean.TRUE or as the string "1" or "true".
		return Boolean.TRUE.equals(designated) || "1".equals(String.valueOf(designated))
				|| "true".equals(String.valueOf(designated));
	}

	/** 成本已由核算计算更新的，不按核算类型再改来源 */
	public static boolean isUpdateFromExpCalcute(String auditType, String costPriceSource) {
		return isLast(costPriceSource, CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
	}

	/** 核价来源更新参数 {来源, 是否指定, 分录id}：同一分录只保留最后一次 */
	public static List<Object[]> getUpdateCostPriceSourceParams(List<Object[]> params) {
		// LinkedHashMap keeps each entry at its first-seen position while put replaces the row, so
		// rows A and then B for entry 1 yield one row, B.
		Map<Object, Object[]> entryParams = new LinkedHashMap<>(params.size());
		for (Object[] param : params) {
			entryParams.put(param[2], param);
		}
		return new ArrayList<>(entryParams.values());
	}

	private static boolean isLast(String costPriceSource, String value) {
		// A null or empty source never matches.
		return costPriceSource != null && !costPriceSource.isEmpty()
				&& value.equals(CostPriceSourceTypeEnum.getLastByCostPriceSource(costPriceSource));
	}
}
