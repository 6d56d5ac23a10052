/*
 * Stand-in for the platform's algo string field type.
 */
package kd.bos.algo.datatype;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class StringType extends DataType {

    @Override
    public String sqlType() {
        return "VARCHAR";
    }

    @Override
    public Object convert(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }
}
