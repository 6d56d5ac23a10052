/*
 * Maps each row to a copy with one extra string column, dimstr, appended at the end. dimstr is
 * filled by PreDimBuilder.buildDimKey from the row's material, calrangeid and any configured
 * divide or dimension fields. The result schema is the input schema plus that column, built once
 * in the constructor.
 */
package kd.fi.cal.business.process.inner;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 出库成本记录行追加维度key列 dimstr（格式见 PreDimBuilder），行上需有 material 与 calrangeid
 */
public class PrevCalRangeFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final PreDimBuilder dimBuilder;

    private final RowMeta rowMeta;

    private final RowMeta resultRowMeta;

    public PrevCalRangeFunction(Set<Long> emptyRanges, Map<Long, String> rangeAndDivideStr,
            Map<Long, String> rangeAndDimenSionStr, RowMeta rowMeta) {
        this.dimBuilder = new PreDimBuilder(emptyRanges, rangeAndDivideStr, rangeAndDimenSionStr);
        this.rowMeta = rowMeta;
        Field[] fields = rowMeta.getFields();
        Field[] resultFields = new Field[fields.length + 1];
        System.arraycopy(fields, 0, resultFields, 0, fields.length);
        resultFields[fields.length] = new Field("dimstr", DataType.StringType);
        this.resultRowMeta = new RowMeta(resultFields);
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        // Only the input columns are copied; the last slot is left for dimstr.
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            values[i] = row.get(i);
        }
        // Fields missing from the input schema read as null through value and add 0 to the key.
        values[values.length - 1] = dimBuilder.buildDimKey(value(row, "material"), row.getLong("calrangeid"),
                field -> value(row, field));
        return values;
    }

    private Object value(Row row, String field) {
        int index = rowMeta.getFieldIndex(field, false);
        return index < 0 ? null : row.get(index);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
