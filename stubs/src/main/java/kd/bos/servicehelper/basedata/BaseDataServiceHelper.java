/*
 * Stand-in for the platform's base-data service, exchange rates only. Rates are rows of the
 * entity "bd_exrate_tree": exratetable, orgcur (from currency), cur (to currency), excval (rate),
 * quotetype ("1" = indirect quote, else direct), effectdate, expirydate (null = open). The rate
 * in force on a date is the row with the latest effectdate not after it and not expired.
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    private static DynamicObject rateRow(Long from, Long to, Long table, Date date) {
        QFilter f = new QFilter("orgcur", "=", from).and(new QFilter("cur", "=", to))
                .and(new QFilter("effectdate", "<=", date));
        if (table != null) {
            f = f.and(new QFilter("exratetable", "=", table));
        }
        DynamicObject found = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate_tree", "excval,quotetype,effectdate,expirydate",
                new QFilter[]{f})) {
            Date exp = row.getDate("expirydate");
            if (exp != null && exp.before(date)) {
                continue;
            }
            if (found == null || row.getDate("effectdate").after(found.getDate("effectdate"))) {
                found = row;
            }
        }
        return found;
    }

    /** True when the pair is quoted indirectly (amounts are divided by the rate). */
    public static boolean getRateConversionConfig(Long from, Long to, Date date) {
        DynamicObject row = rateRow(from, to, null, date);
        return row != null && "1".equals(row.getString("quotetype"));
    }

    /** The rate of the pair in the table on the date; 1 for one currency; null when none is kept. */
    public static BigDecimal getExchangeRateByQuoteType(Long from, Long to, Long table, Date date, boolean indirect) {
        if (from != null && from.equals(to)) {
            return BigDecimal.ONE;
        }
        DynamicObject row = rateRow(from, to, table, date);
        return row == null ? null : row.getBigDecimal("excval");
    }
}
