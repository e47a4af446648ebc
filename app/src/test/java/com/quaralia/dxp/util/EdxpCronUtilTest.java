/*
 * Checks that EdxpCronUtil turns a repeating DxpScheduler into a Quartz cron string and a cycle
 * Record, rejects an out-of-range minute, and finds the last fire time of a cron expression.
 */
package com.quaralia.dxp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpScheduler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.quartz.CronExpression;

class EdxpCronUtilTest
{
    /**
     * Builds a repeating scheduler with both interval fields set to zero, so the cases differ only
     * in type, hour, minute, weekday and day of month.
     */
    private static DxpScheduler schedule(int type, int hour, int minute, int weekday, String day) {
        DxpScheduler s = new DxpScheduler();
        s.setIsrepeat("Y");
        s.setSchedulertype(type);
        s.setIntervalSeconds(0);
        s.setIntervalMinutes(0);
        s.setHour(hour);
        s.setMinutes(minute);
        s.setWeekday(weekday);
        s.setDayofmonth(day);
        return s;
    }

    @Test
    void scheduleBecomesCronAndCycleSettings() throws Exception {
        // Quartz order is seconds, minutes, hours, day of month, month, day of week: hour 8 and
        // minute 5 give "0 5 8", the weekday argument 2 comes out as 3 in the last field, and day
        // of month becomes "?".
        String weekly = EdxpCronUtil.getCronByFrequency(schedule(3, 8, 5, 2, "1"));
        assertEquals("0 5 8 ? * 3", weekly);
        // Quartz accepts the string only if one of the two day fields is "?".
        CronExpression.validateExpression(weekly);
        // Type 4 uses the day of month "15" instead and puts "?" in the day-of-week field.
        assertEquals("0 5 8 15 * ?", EdxpCronUtil.getCronByFrequency(schedule(4, 8, 5, 0, "15")));

        // The cycle form writes hour and minute zero-padded as "08:05", then "?", then the day of
        // month.
        Record cycle = EdxpCronUtil.getCycleCronByScheduler(schedule(4, 8, 5, 0, "15"));
        assertEquals("08:05?15", cycle.getStr("scheduleConf"));
        assertEquals("MONTH", cycle.getStr("scheduleType"));

        // Minute 60 lies outside the 0 to 59 range, so building the cron must throw.
        assertThrows(RuntimeException.class, () -> EdxpCronUtil.getCronByFrequency(schedule(2, 8, 60, 0, "1")));
    }

    /** An hourly cron with a wildcard hour last fired on the latest full hour; the non-repeat placeholder never did. */
    @Test
    void lastTriggerOfWildcardCron() {
        // Now is read before the call, so the found time can be at most now and, for an hourly
        // expression, less than two hours earlier.
        long now = System.currentTimeMillis();
        Date last = EdxpCronUtil.getLastTriggerTime("0 0 * * * ?");
        assertTrue(last.getTime() <= now && now - last.getTime() < 2 * 3600_000L, String.valueOf(last));
        assertEquals("00:00", new SimpleDateFormat("mm:ss").format(last));
        assertNull(EdxpCronUtil.getLastTriggerTime("* * * * * ? 1970-1970"));
    }
}
