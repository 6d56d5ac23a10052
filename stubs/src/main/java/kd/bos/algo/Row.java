/*
 * Stand-in for the platform's algo row: values read by field name (case-insensitive) or index.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(int index);

    Object get(String field);

    default Long getLong(String field) {
        return (Long) DataType.LongType.convert(get(field));
    }

    default Long getLong(int index) {
        return (Long) DataType.LongType.convert(get(index));
    }

    default Integer getInteger(String field) {
        return (Integer) DataType.IntegerType.convert(get(field));
    }

    default BigDecimal getBigDecimal(String field) {
        return DataType.toBigDecimal(get(field));
    }

    default BigDecimal getBigDecimal(int index) {
        return DataType.toBigDecimal(get(index));
    }

    default String getString(String field) {
        return (String) DataType.StringType.convert(get(field));
    }

    default String getString(int index) {
        return (String) DataType.StringType.convert(get(index));
    }

    default Boolean getBoolean(String field) {
        return (Boolean) DataType.BooleanType.convert(get(field));
    }

    default Date getDate(String field) {
        return (Date) DataType.DateType.convert(get(field));
    }

    default Date getDate(int index) {
        return (Date) DataType.DateType.convert(get(index));
    }
}
