/*
 * An algo reduce function that copies every input row field by field. For each field named in the
 * row's noupdatecalfields JSON under setnull, it replaces the value with an empty value chosen by
 * the field's type, then collects the row. The row meta passed in must be the input's own meta,
 * because it sets the copy width, drives the field lookup and is also reported as the result meta.
 */
package kd.fi.cal.business.datacheck.funtion;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 分录上不更新核算的维度(noupdatecalfields 的 setnull)按余额的处理置为空值，使单据行与余额维度一致。
 * 输出行结构与输入相同。
 */
public class DealAlgoNoUpdateCalFields extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    public DealAlgoNoUpdateCalFields(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterator<Row> rows, Collector collector) {
        int fieldCount = rowMeta.getFieldCount();
        while (rows.hasNext()) {
            Row row = rows.next();
            Object[] values = new Object[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                values[i] = row.get(i);
            }
            // noupdatecalfields must be a field of the row. When its JSON has no setnull array,
            // the row is collected unchanged.
            JSONObject noUpdateCalFields = JSON.parseObject(row.getString("noupdatecalfields"));
            JSONArray setNullFields = noUpdateCalFields == null ? null : noUpdateCalFields.getJSONArray("setnull");
            if (setNullFields != null) {
                for (Object field : setNullFields) {
                    // A name that is not in the row meta gives a negative index and is skipped, so
                    // setnull may list fields this data set does not carry.
                    int index = rowMeta.getFieldIndex(field.toString(), false);
                    if (index >= 0) {
                        values[index] = getEmptyValue(rowMeta.getDataType(index), values[index]);
                    }
                }
            }
            collector.collect(values);
        }
    }

    /**
     * 按字段类型取空值，其他类型保持原值
     */
    private Object getEmptyValue(DataType dataType, Object value) {
        // Example: a Long dimension becomes 0L and a String dimension becomes a single space.
        // Types not listed here keep their value.
        if (DataType.LongType.equals(dataType)) {
            return 0L;
        }
        if (DataType.IntegerType.equals(dataType)) {
            return 0;
        }
        if (DataType.StringType.equals(dataType)) {
            return " ";
        }
        if (DataType.BigDecimalType.equals(dataType)) {
            return BigDecimal.ZERO;
        }
        if (DataType.BooleanType.equals(dataType)) {
            return Boolean.FALSE;
        }
        return value;
    }
}
