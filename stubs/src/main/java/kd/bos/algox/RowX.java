/*
 * Stand-in for the platform's AlgoX row: values by index.
 */
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataType;

public class RowX implements Serializable {

    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convert(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return DataType.toBigDecimal(values[index]);
    }

    public String getString(int index) {
        return (String) DataType.StringType.convert(values[index]);
    }

    public Date getDate(int index) {
        return (Date) DataType.DateType.convert(values[index]);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
