/*
 * Stand-in for the platform's algo decimal field type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {

    @Override
    public String sqlType() {
        return "NUMERIC(60,20)";
    }

    @Override
    public Object convert(Object v) {
        return toBigDecimal(v);
    }
}
