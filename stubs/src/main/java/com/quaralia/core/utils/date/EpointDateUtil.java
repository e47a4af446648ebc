// Stand-in for the vendor framework's EpointDateUtil: date arithmetic and formatting.
package com.quaralia.core.utils.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EpointDateUtil {
    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static Calendar cal(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    private static Date add(Date d, int field, int amount) {
        Calendar c = cal(d);
        c.add(field, amount);
        return c.getTime();
    }

    /** Now as yyyy-MM-dd HH:mm:ss. */
    public static String getCurrentDate() {
        return getCurrentDate(DEFAULT_FORMAT);
    }

    public static String getCurrentDate(String format) {
        return convertDate2String(new Date(), format);
    }

    /** The date's day as yyyy-MM-dd. */
    public static String convertDate2String(Date d) {
        return convertDate2String(d, "yyyy-MM-dd");
    }

    public static String convertDate2String(Date d, String format) {
        return d == null ? null : new SimpleDateFormat(format).format(d);
    }

    public static Date convertString2Date(String s, String format) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(format).parse(s.trim());
        }
        catch (ParseException e) {
            throw new IllegalArgumentException("not a date in " + format + ": " + s, e);
        }
    }

    /** Reads yyyy-MM-dd with an optional HH:mm[:ss[.SSS]] time, with '-' or '/' between the date parts. */
    public static Date convertString2Date(String s) {
        return convertString2DateAuto(s);
    }

    public static Date convertString2DateAuto(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        String t = s.trim().replace('/', '-').replace('T', ' ');
        String[] formats = {"yyyy-MM-dd HH:mm:ss.SSS", DEFAULT_FORMAT, "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy-MM",
            "yyyyMMddHHmmss", "yyyyMMdd" };
        for (String f : formats) {
            SimpleDateFormat df = new SimpleDateFormat(f);
            df.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = df.parse(t, pos);
            if (d != null && pos.getIndex() == t.length()) {
                return d;
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static Date convertLongToDate(long millis) {
        return new Date(millis);
    }

    public static Date addDay(Date d, int days) {
        return add(d, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date d, int months) {
        return add(d, Calendar.MONTH, months);
    }

    public static Date addMinute(Date d, int minutes) {
        return add(d, Calendar.MINUTE, minutes);
    }

    public static Date getDateBefore(Date d, int days) {
        return addDay(d, -days);
    }

    public static Date getDateAfter(Date d, int days) {
        return addDay(d, days);
    }

    /** 00:00:00.000 of the day. */
    public static Date getBeginOfDate(Date d) {
        Calendar c = cal(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 23:59:59.999 of the day. */
    public static Date getEndOfDate(Date d) {
        return new Date(addDay(getBeginOfDate(d), 1).getTime() - 1);
    }

    public static Date getBeginOfDateStr(String s) {
        return getBeginOfDate(convertString2DateAuto(s));
    }

    public static Date getEndOfDateStr(String s) {
        return getEndOfDate(convertString2DateAuto(s));
    }

    /** The first day of the date's month, as yyyy-MM-dd. */
    public static String getBeginDateOfMonth(String s) {
        Calendar c = cal(convertString2DateAuto(s));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return convertDate2String(c.getTime(), "yyyy-MM-dd");
    }

    /** The last day of the date's month, as yyyy-MM-dd. */
    public static String getEndDateOfMonth(String s) {
        Calendar c = cal(convertString2DateAuto(s));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return convertDate2String(c.getTime(), "yyyy-MM-dd");
    }

    /** Monday of the current week, 00:00. */
    public static Date getMondayOfWeek() {
        Calendar c = cal(getBeginOfDate(new Date()));
        int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        c.add(Calendar.DAY_OF_MONTH, -back);
        return c.getTime();
    }

    /** Whole days between the two dates' days, whichever comes first. */
    public static int getIntervalDays(Date a, Date b) {
        double days = (getBeginOfDate(a).getTime() - getBeginOfDate(b).getTime()) / (24.0 * 3600 * 1000);
        return (int) Math.abs(Math.round(days));
    }

    public static int getYearOfDate(Date d) {
        return cal(d).get(Calendar.YEAR);
    }

    /** The month as Calendar counts it: 0 for January. */
    public static int getMonthOfDate(Date d) {
        return cal(d).get(Calendar.MONTH);
    }

    /** The day of the month. */
    public static int getDayOfDate(Date d) {
        return cal(d).get(Calendar.DAY_OF_MONTH);
    }

    /** The hour, 0 to 23. */
    public static int getHourOfDate24(Date d) {
        return cal(d).get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinuteOfDate(Date d) {
        return cal(d).get(Calendar.MINUTE);
    }

    public static int getSecondOfDate(Date d) {
        return cal(d).get(Calendar.SECOND);
    }
}
