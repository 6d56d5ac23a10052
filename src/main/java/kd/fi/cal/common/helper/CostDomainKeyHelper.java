/*
 * Collects the cost account, cal range, material and two pre-built value strings, then joins them
 * into one cost-domain key. Each value string already ends its values with an underscore, so the
 * two strings are concatenated without a separator.
 */
package kd.fi.cal.common.helper;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 成本域key：成本账簿_核算范围_物料_划分依据值核算维度值（维度值每个后接“_”）
 */
public class CostDomainKeyHelper {

	private Long costaccount;

	private Long calrange;

	private Long material;

	/**
	 * Empty by default, so an unset divide basis adds nothing to the key.
	 */
	private String divideBasisValue = "";

	private String calDimensionValue = "";

	/** 行上各维度字段（逗号分隔）的值，每个值后接“_” */
	public String getDimensionValueStr(RowX row, RowMeta rowMeta, String fields) {
		StringBuilder sb = new StringBuilder();
		if (fields != null) {
			for (String field : fields.split(",")) {
				if (!field.trim().isEmpty()) {
					sb.append(row.get(rowMeta.getFieldIndex(field.trim()))).append('_');
				}
			}
		}
		return sb.toString();
	}

	public void setCostaccount(Long costaccount) {
		this.costaccount = costaccount;
	}

	public void setCalrange(Long calrange) {
		this.calrange = calrange;
	}

	public void setMaterial(Long material) {
		this.material = material;
	}

	public void setDivideBasisValue(String divideBasisValue) {
		this.divideBasisValue = divideBasisValue;
	}

	public void setCalDimensionValue(String calDimensionValue) {
		this.calDimensionValue = calDimensionValue;
	}

	public String getCostDomainDimsionKey() {
		// Null ids print as null; for example, 1_null_3_ results when only calrange is missing and
		// both value strings are empty.
		return costaccount + "_" + calrange + "_" + material + "_" + divideBasisValue + calDimensionValue;
	}
}
