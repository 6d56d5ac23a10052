/*
 * Stand-in for the platform's algo integer field type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {

    @Override
    public String sqlType() {
        return "INTEGER";
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Integer) {
            return v;
        }
        return v instanceof Number ? ((Number) v).intValue() : toBigDecimal(v) == null ? null : toBigDecimal(v).intValue();
    }
}
