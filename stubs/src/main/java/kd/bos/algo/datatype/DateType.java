/*
 * Stand-in for the platform's algo date field type (values are java.sql.Timestamp).
 */
package kd.bos.algo.datatype;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import kd.bos.algo.DataType;

public class DateType extends DataType {

    @Override
    public String sqlType() {
        return "TIMESTAMP";
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Timestamp) {
            return v;
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return Timestamp.valueOf(((LocalDate) v).atStartOfDay());
        }
        if (v instanceof Number) {
            return new Timestamp(((Number) v).longValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
    }
}
