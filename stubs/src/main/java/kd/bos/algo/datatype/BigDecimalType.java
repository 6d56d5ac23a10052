/*
 * Stand-in for the platform's algo decimal field type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {

    @Override
    public String sqlType() {
        return "DECFLOAT";
    }

    @Override
    public Object convert(Object v) {
        return toBigDecimal(v);
    }
}
