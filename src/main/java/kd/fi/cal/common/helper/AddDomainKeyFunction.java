/*
 * Maps each row by copying every source column and appending one string column that holds a
 * cost-domain key built with CostDomainKeyHelper. Each row carries its own comma-separated lists
 * of divide-basis and dimension columns, and the values of those columns are read from the same
 * row. The divide-basis part is added only when the row's cal range is in the given empty-range
 * set.
 */
package kd.fi.cal.common.helper;

import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 为数据行追加成本域key列：划分依据值只在空核算范围（无条件分录）时计入
 * <p>
 * 字段名参数为 null 时取 costaccount、calrange、dividebasisstr（划分依据字段串）、caldimensionstr（核算维度字段串）
 */
public class AddDomainKeyFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private final Set<Long> emptyRangeIds;

	private final String costAccountField;

	private final String calRangeField;

	private final String divideBasisField;

	private final String calDimensionField;

	private final RowMeta resultRowMeta;

	public AddDomainKeyFunction(Set<Long> emptyRangeIds, RowMeta rowMeta, String costAccountField,
			String calRangeField, String divideBasisField, String calDimensionField, String keyField) {
		this.emptyRangeIds = emptyRangeIds;
		this.sourceRowMeta = rowMeta;
		this.costAccountField = costAccountField == null ? "costaccount" : costAccountField;
		this.calRangeField = calRangeField == null ? "calrange" : calRangeField;
		this.divideBasisField = divideBasisField == null ? "dividebasisstr" : divideBasisField;
		this.calDimensionField = calDimensionField == null ? "caldimensionstr" : calDimensionField;
		// The result metadata is the source fields plus one trailing string field named keyField,
		// so map must fill exactly count + 1 values.
		Field[] fields = new Field[rowMeta.getFieldCount() + 1];
		System.arraycopy(rowMeta.getFields(), 0, fields, 0, rowMeta.getFieldCount());
		fields[fields.length - 1] = new Field(keyField, DataType.StringType);
		this.resultRowMeta = new RowMeta(fields);
	}

	@Override
	public Object[] map(Row row) {
		int count = sourceRowMeta.getFieldCount();
		Object[] values = new Object[count + 1];
		for (int i = 0; i < count; i++) {
			values[i] = row.get(i);
		}
		Long calRange = row.getLong(calRangeField);
		CostDomainKeyHelper keyHelper = new CostDomainKeyHelper();
		keyHelper.setCostaccount(row.getLong(costAccountField));
		keyHelper.setCalrange(calRange);
		keyHelper.setMaterial(row.getLong("material"));
		// A null emptyRangeIds set means divide-basis values are never part of the key.
		if (emptyRangeIds != null && emptyRangeIds.contains(calRange)) {
			keyHelper.setDivideBasisValue(getValues(row, row.getString(divideBasisField)));
		}
		keyHelper.setCalDimensionValue(getValues(row, row.getString(calDimensionField)));
		// Example: costaccount 1, calrange 2 (in the set), material 3, divide basis lot=L1 and
		// dimension warehouse=5 give 1_2_3_L1_5_.
		values[count] = keyHelper.getCostDomainDimsionKey();
		return values;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}

	private String getValues(Row row, String fields) {
		StringBuilder sb = new StringBuilder();
		if (fields != null) {
			for (String field : fields.split(",")) {
				if (!field.trim().isEmpty()) {
					// Blank names are skipped, and a null cell value is appended as the text null.
					sb.append(row.get(field.trim())).append('_');
				}
			}
		}
		return sb.toString();
	}
}
