/*
 * Stand-in for the platform's algo long field type.
 */
package kd.bos.algo.datatype;

import java.util.Date;

import kd.bos.algo.DataType;

public class LongType extends DataType {

    @Override
    public String sqlType() {
        return "BIGINT";
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Long) {
            return v;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v instanceof Number ? ((Number) v).longValue() : toBigDecimal(v) == null ? null : toBigDecimal(v).longValue();
    }
}
