// Stand-in for the platform's period helpers: start of a year/quarter/month/week (offset 0 = the period holding the date), End = its last second (23:59:59 of its last day), in getTimeZone().
package kd.bos.service;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.TimeZone;

public final class KDDateUtils {

    private KDDateUtils() {
    }

    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    public static Date getTheYearStart(int offset, Date date) {
        return toDate(day(date).withDayOfYear(1).plusYears(offset));
    }

    public static Date getTheYearEnd(int offset, Date date) {
        return lastSecondBefore(day(date).withDayOfYear(1).plusYears(offset + 1L));
    }

    public static Date getTheQuarterStart(int offset, Date date) {
        return toDate(quarterStart(date).plusMonths(3L * offset));
    }

    public static Date getTheQuarterEnd(int offset, Date date) {
        return lastSecondBefore(quarterStart(date).plusMonths(3L * (offset + 1L)));
    }

    public static Date getTheMonthStart(int offset, Date date) {
        return toDate(day(date).withDayOfMonth(1).plusMonths(offset));
    }

    public static Date getTheMonthEnd(int offset, Date date) {
        return lastSecondBefore(day(date).withDayOfMonth(1).plusMonths(offset + 1L));
    }

    /** Weeks start on Monday. */
    public static Date getTheWeekStart(int offset, Date date) {
        return toDate(weekStart(date).plusWeeks(offset));
    }

    public static Date getTheWeekEnd(int offset, Date date) {
        return lastSecondBefore(weekStart(date).plusWeeks(offset + 1L));
    }

    private static Date lastSecondBefore(LocalDate nextStart) {
        return new Date(toDate(nextStart).getTime() - 1000L);
    }

    private static LocalDate quarterStart(Date date) {
        LocalDate d = day(date);
        return d.withDayOfMonth(1).withMonth((d.getMonthValue() - 1) / 3 * 3 + 1);
    }

    private static LocalDate weekStart(Date date) {
        return day(date).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(zone()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(zone()).toInstant());
    }

    private static ZoneId zone() {
        return getTimeZone().toZoneId();
    }
}
