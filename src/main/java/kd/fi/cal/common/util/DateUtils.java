/*
 * Date helpers built on the default-zone Calendar: truncating to the first or last second of a
 * day, shifting and reading Calendar fields, counting days between dates, and cutting a date range
 * into consecutive pieces. The range splitters either use a fixed number of days or calendar
 * months, the latter returned as QFilters on one field. They chain the other helpers: each piece
 * ends at a day's 23:59:59, and the next piece starts at midnight of the following day.
 */
package kd.fi.cal.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.orm.query.QFilter;

public class DateUtils {

    /** 当天 00:00:00，null 返回 null */
    public static Date getDayStartTime(Date date) {
        return date == null ? null : setTime(date, 0, 0, 0);
    }

    /** 当天 23:59:59 */
    public static Date getDayEndTime(Date date) {
        // There is no null check here, unlike getDayStartTime.
        return setTime(date, 23, 59, 59);
    }

    private static Date setTime(Date date, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // Clearing the milliseconds makes two times on the same day truncate to equal values,
        // which isTheSameDay relies on.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** 按 Calendar 字段加减 */
    public static Date addDateTime(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /** 取 Calendar 字段的值 */
    public static int getIntByDate(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }

    public static boolean isTheSameDay(Date date1, Date date2) {
        return getDayStartTime(date1).equals(getDayStartTime(date2));
    }

    /** 两个日期相差的天数（按自然日） */
    public static int getDiffDays(Date startDate, Date endDate) {
        // Both ends are truncated to midnight first, so 23:00 on one day to 01:00 on the next
        // counts as 1 day. The result is negative when endDate is earlier. Where the default zone
        // observes daylight saving, a 23-hour day is rounded down by toDays.
        return (int) TimeUnit.MILLISECONDS.toDays(getDayStartTime(endDate).getTime() - getDayStartTime(startDate).getTime());
    }

    /** 当前时间 yyyy-MM-dd HH:mm:ss */
    public static String getNowTimeStr() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** 把 [startDate, endDate] 按 days 天拆成首尾相接的区间 Object[]{开始, 结束} */
    public static List<Object[]> getDateSpitDates(Date startDate, Date endDate, int days) {
        List<Object[]> ranges = new ArrayList<>(16);
        Date start = startDate;
        while (!start.after(endDate)) {
            // Each piece spans days calendar days. A piece starting on day 1 with days = 7 ends at
            // 23:59:59 on day 7, and the last piece is cut back to endDate.
            Date end = getDayEndTime(addDateTime(start, Calendar.DATE, days - 1));
            end = end.after(endDate) ? endDate : end;
            ranges.add(new Object[] {start, end});
            // The next piece starts at midnight of the day after end, so the pieces never overlap
            // and together cover the whole range.
            start = getDayStartTime(addDateTime(end, Calendar.DATE, 1));
        }
        return ranges;
    }

    /** 把 [startDate, endDate] 按自然月拆成 field 的区间过滤（分表按月存放的单据逐段查询） */
    public static List<QFilter> getDateSplitFilters(Date startDate, Date endDate, String field) {
        List<QFilter> filters = new ArrayList<>(16);
        Date start = startDate;
        // no range (no earlier period to read): no filter
        while (start != null && endDate != null && !start.after(endDate)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            // Jumps to the last day of start's month. A start on the 15th of a 30-day month gives
            // a piece ending at 23:59:59 on the 30th, and the next piece begins on the 1st of the
            // following month. Only the first piece can start mid-month.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            Date end = getDayEndTime(calendar.getTime());
            end = end.after(endDate) ? endDate : end;
            // Both bounds are inclusive and there is one filter per month, so a range touching
            // three months yields three filters to query one after another.
            filters.add(new QFilter(field, ">=", start).and(field, "<=", end));
            start = getDayStartTime(addDateTime(end, Calendar.DATE, 1));
        }
        return filters;
    }
}
