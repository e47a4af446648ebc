/*
 * Turns scheduler settings into Quartz cron strings or into a record of schedule type and config
 * text, and estimates the previous and next fire times of a cron string. Both getCronByFrequency
 * overloads and getCycleCronByScheduler branch on the scheduler type: monthly, weekly, daily,
 * fixed interval and, for the cron overloads, a cron entered by hand. getLastTriggerTime first
 * asks getNextTriggerTime whether the cron still fires. Step expressions then get their last time
 * from the spacing of Quartz fire times. Other crons have their second, minute and hour fields
 * expanded into sorted time-of-day strings, which are matched against today, earlier weekdays, or
 * days of this and last month. There are no fields; several helpers read the clock separately.
 */
package com.quaralia.dxp.util;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.di.util.clobtofile.StringUtil;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.Frequency;
import com.quaralia.job.common.enums.ScheduleTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.TriggerBuilder;

/**
 * dxp调度中心工具类-cron表达式工具类
 *
 */
public class EdxpCronUtil
{

    /**
     * 设置调度时间
     * 
     * @param frequency
     */
    public static String getCronByFrequency(DxpScheduler frequency)
            throws Exception
    {
        // Stays empty when the scheduler type matches no case, so callers can receive an empty
        // string.
        String cron = "";
        if (frequency.getIsrepeat() == null || !"Y".equals(frequency.getIsrepeat())) {
            // The year field allows only 1970, a year already past, so Quartz finds no future fire
            // time for this placeholder and getNextTriggerTime returns null for it.
            cron = "* * * * * ? 1970-1970";
        }
        else {
            int intervalSeconds = frequency.getIntervalSeconds();
            int intervalMinutes = frequency.getIntervalMinutes();
            long hour = Long.valueOf(frequency.getHour());
            long minute = Long.valueOf(frequency.getMinutes());
            long weekDay = Long.valueOf(frequency.getWeekday());
            long dayOfMonth = Long.valueOf(frequency.getDayofmonth());
            // Total interval in seconds, e.g. 2 minutes and 30 seconds give 150. Only the interval
            // branch uses it.
            int second = intervalSeconds + (intervalMinutes * 60);
            // Only the minute and, for monthly and weekly, the day are range-checked; the hour is
            // inserted as given.
            switch (frequency.getSchedulertype()) {
                case EpointBoosterConstant.SCH_PER_MONTH:
                    if (minute >= 60 || minute < 0) {
                        throw new RuntimeException("轮询执行时间设置异常，分钟必须设置在60分钟之内，小时必须设置在24小时之内");
                    }
                    if (dayOfMonth > 31 || dayOfMonth < 0) {
                        throw new RuntimeException("轮询执行时间设置异常，每月日期设置异常");
                    }
                    // E.g. minute 5, hour 8, day 15 give "0 5 8 15 * ?", firing at 08:05:00 on the
                    // 15th of each month.
                    cron = "0 " + minute + " " + hour + " " + dayOfMonth + " * ?";
                    break;
                case EpointBoosterConstant.SCH_PER_WEEK:
                    if (minute >= 60 || minute < 0) {
                        throw new RuntimeException("轮询执行时间设置异常，分钟必须设置在60分钟之内，小时必须设置在24小时之内");
                    }
                    if (weekDay > 6 || weekDay < 0) {
                        throw new RuntimeException("轮询执行时间设置异常，每月日期设置异常");
                    }

                    // Day-of-week in Quartz runs from 1 (Sunday) to 7 (Saturday), so a weekday of
                    // 0 to 6 is shifted by one; weekday 1 with hour 9, minute 0 gives "0 0 9 ? *
                    // 2".
                    cron = "0 " + minute + " " + hour + " " + "? * " + (weekDay + 1);
                    break;
                case EpointBoosterConstant.SCH_PER_DAY:
                    if (minute >= 60 || minute < 0) {
                        throw new RuntimeException("轮询执行时间设置异常，分钟必须设置在60分钟之内，小时必须设置在24小时之内");
                    }
                    cron = "0 " + minute + " " + hour + " * * ?";
                    break;
                case EpointBoosterConstant.SCH_INTERVAL:
                    Date date = new Date();
                    int nowHour = EpointDateUtil.getHourOfDate24(date);
                    int nowMin = EpointDateUtil.getMinuteOfDate(date);
                    int nowSec = EpointDateUtil.getSecondOfDate(date);
                    // Below one minute the step goes into the seconds field, e.g. 20 gives "0/20 *
                    // * * * ?", firing at seconds 0, 20 and 40 of every minute.
                    if (second > 0 && second < 60) {
                        cron = "0/" + second + " * * * * ?";
                    }
                    else if (second >= 60 && second < 60 * 60) {
                        // Rounds to whole minutes, e.g. 150 seconds give round(2.5) = 3. Values
                        // from 3570 to 3599 round up to 60, which is not a valid minute step, so
                        // it is clamped to 59.
                        int minnutes = Math.toIntExact(Math.round(second / (double)60));
                        if (minnutes == 60) {
                            minnutes = 59;
                        }
                        // The current second anchors the firing, e.g. at 10:04:27 with 3 minutes
                        // this gives "27 0/3 * * * ?", firing at second 27 of minutes 0, 3, 6 and
                        // so on.
                        cron = nowSec + " " + "0/" + minnutes + " * * * ?";
                    }
                    else if (second >= 60 * 60 && second < 24 * 60 * 60) {
                        int hours = Math.toIntExact(Math.round(second / (double)(60 * 60)));
                        if (hours == 24) {
                            hours = 23;
                        }
                        // E.g. 5400 seconds round from 1.5 to 2 hours; at 10:04:27 this gives "27
                        // 4 0/2 * * ?". Values of 23.5 hours or more round to 24 and are clamped
                        // to 23.
                        cron = nowSec + " " + nowMin + " " + "0/" + hours + " * * ?";
                    }
                    else if (second == 24 * 60 * 60) {
                        // Exactly one day becomes a daily cron at the current time of day. Zero,
                        // negative or longer intervals fall through to the exception.
                        cron = nowSec + " " + nowMin + " " + nowHour + " * * ?";
                    }
                    else {
                        throw new RuntimeException("间隔执行时间范围异常，必须设置在24小时之内，超过24小时需设置为轮询模式");
                    }
                    break;
                case EpointBoosterConstant.SCH_PER_CRON:
                    // The stored cron is returned unchecked; validity is only tested later by the
                    // trigger-time methods.
                    cron = frequency.getCron();
                    break;
            }
        }
        return cron;
    }

    /**
     * 将调度时间转为相应周期
     * 
     * @param frequency
     */
    public static Record getCycleCronByScheduler(DxpScheduler frequency)
            throws Exception
    {
        // Builds the text form of a schedule instead of a cron: scheduleType holds a
        // ScheduleTypeEnum name and scheduleConf a time pattern, both returned in a Record
        // together with triggerStatus.
        String scheduleConf = "";
        String scheduleType = "";
        int triggerStatus = 1;
        Record record = new Record();
        if (frequency.getIsrepeat() == null || !"Y".equals(frequency.getIsrepeat())) {
            // Non-repeating schedules are returned with triggerStatus 0 and a fixed monthly config
            // of midnight on day 1.
            triggerStatus = 0;
            scheduleType = ScheduleTypeEnum.MONTH.name();
            scheduleConf = "00:00?1";
        }
        else {
            double intervalSeconds = Double.valueOf(frequency.getIntervalSeconds());
            double intervalMinutes = Double.valueOf(frequency.getIntervalMinutes());
            long hour = Long.valueOf(frequency.getHour());
            long minute = Long.valueOf(frequency.getMinutes());
            long weekDay = Long.valueOf(frequency.getWeekday());
            long dayOfMonth = Long.parseLong(frequency.getDayofmonth());
            // Computed in double so the divisions below keep fractions before rounding.
            double second = intervalSeconds + (intervalMinutes * 60);
            // Only monthly, weekly, daily and interval types are handled; any other type,
            // including a hand-entered cron, leaves both strings empty while triggerStatus stays
            // 1.
            switch (frequency.getSchedulertype()) {
                case EpointBoosterConstant.SCH_PER_MONTH:
                    if (minute >= 60 || minute < 0) {
                        throw new RuntimeException("轮询执行时间设置异常，分钟必须设置在60分钟之内，小时必须设置在24小时之内");
                    }
                    if (dayOfMonth > 31 || dayOfMonth < 0) {
                        throw new RuntimeException("轮询执行时间设置异常，每月日期设置异常");
                    }
                    // Config reads "HH:mm?day", e.g. hour 8, minute 5, day 15 give "08:05?15".
                    scheduleConf = format(hour) + ":" + format(minute) + "?" + dayOfMonth;
                    scheduleType = ScheduleTypeEnum.MONTH.name();
                    break;
                case EpointBoosterConstant.SCH_PER_WEEK:
                    if (minute >= 60 || minute < 0) {
                        throw new RuntimeException("轮询执行时间设置异常，分钟必须设置在60分钟之内，小时必须设置在24小时之内");
                    }
                    if (weekDay > 6 || weekDay < 0) {
                        throw new RuntimeException("轮询执行时间设置异常，每月日期设置异常");
                    }
                    // Same "HH:mm?n" form, with the weekday shifted by one as in the cron mapping,
                    // e.g. weekday 1 gives "?2".
                    scheduleConf = format(hour) + ":" + format(minute) + "?" + (weekDay + 1);
                    scheduleType = ScheduleTypeEnum.WEEK.name();
                    break;
                case EpointBoosterConstant.SCH_PER_DAY:
                    if (minute >= 60 || minute < 0) {
                        throw new RuntimeException("轮询执行时间设置异常，分钟必须设置在60分钟之内，小时必须设置在24小时之内");
                    }
                    scheduleConf = format(hour) + ":" + format(minute);
                    scheduleType = ScheduleTypeEnum.DAY.name();
                    break;
                case EpointBoosterConstant.SCH_INTERVAL:
                    // Unlike the cron mapping, intervals under one minute are rejected here rather
                    // than converted to a seconds step.
                    if (second > 0 && second < 60) {
                        throw new RuntimeException("间隔执行时间范围异常，间隔必须设置大于1分钟");
                    }
                    else if (second >= 60 && second < 60 * 60) {
                        // Same rounding and clamping as the cron mapping, e.g. 150 seconds give 3
                        // and the config "00:00-23:59/3".
                        int minnutes = (int)Math.round(second / 60);
                        if (minnutes == 60) {
                            minnutes = 59;
                        }
                        scheduleConf = "00:00-23:59/" + minnutes;
                        scheduleType = ScheduleTypeEnum.MINUTE.name();
                    }
                    else if (second >= 60 * 60 && second <= 24 * 60 * 60) {
                        // This range includes a full day: 86400 seconds give 24, clamped to 23, so
                        // the config is "00:00-23:59/23".
                        int hours = (int)Math.round(second / (60 * 60));
                        if (hours == 24) {
                            hours = 23;
                        }
                        scheduleConf = "00:00-23:59/" + hours;
                        scheduleType = ScheduleTypeEnum.HOUR.name();
                    }
                    else {
                        throw new RuntimeException("间隔执行时间范围异常，必须设置在24小时之内，超过24小时需设置为轮询模式");
                    }
                    break;
            }
        }
        // Keys are fixed strings; callers read the result by these names.
        record.put("scheduleConf", scheduleConf);
        record.put("scheduleType", scheduleType);
        record.put("triggerStatus", triggerStatus);
        return record;
    }

    /**
     * Pads single digits to two, e.g. 5 becomes "05", so times read as "08:05".
     */
    private static String format(long num) {
        if (num < 10) {
            return String.format("%02d", num);
        }
        else {
            return String.valueOf(num);
        }
    }

    /**
     * 设置调度时间
     * 
     * @param frequency
     */
    public static String getCronByFrequency(Frequency frequency)
            throws Exception
    {
        // Same mapping as the DxpScheduler overload, reading getRepeat and getSchedulerType
        // instead; a change to one mapping needs mirroring in the other for both inputs to give
        // the same cron.
        String cron = "";
        if (frequency.getRepeat() == null || !"Y".equals(frequency.getRepeat())) {
            cron = "* * * * * ? 1970-1970";
        }
        else {
            int intervalSeconds = frequency.getIntervalSeconds();
            int intervalMinutes = frequency.getIntervalMinutes();
            long hour = Long.valueOf(frequency.getHour());
            long minute = Long.valueOf(frequency.getMinutes());
            long weekDay = Long.valueOf(frequency.getWeekday());
            long dayOfMonth = Long.valueOf(frequency.getDayofmonth());
            int second = intervalSeconds + (intervalMinutes * 60);
            switch (frequency.getSchedulerType()) {
                case EpointBoosterConstant.SCH_PER_MONTH:
                    if (minute >= 60 || minute < 0) {
                        throw new RuntimeException("轮询执行时间设置异常，分钟必须设置在60分钟之内，小时必须设置在24小时之内");
                    }
                    if (dayOfMonth > 31 || dayOfMonth < 0) {
                        throw new RuntimeException("轮询执行时间设置异常，每月日期设置异常");
                    }
                    cron = "0 " + minute + " " + hour + " " + dayOfMonth + " * ?";
                    break;
                case EpointBoosterConstant.SCH_PER_WEEK:
                    if (minute >= 60 || minute < 0) {
                        throw new RuntimeException("轮询执行时间设置异常，分钟必须设置在60分钟之内，小时必须设置在24小时之内");
                    }
                    if (weekDay > 6 || weekDay < 0) {
                        throw new RuntimeException("轮询执行时间设置异常，每月日期设置异常");
                    }

                    cron = "0 " + minute + " " + hour + " " + "? * " + (weekDay + 1);
                    break;
                case EpointBoosterConstant.SCH_PER_DAY:
                    if (minute >= 60 || minute < 0) {
                        throw new RuntimeException("轮询执行时间设置异常，分钟必须设置在60分钟之内，小时必须设置在24小时之内");
                    }
                    cron = "0 " + minute + " " + hour + " * * ?";
                    break;
                case EpointBoosterConstant.SCH_INTERVAL:
                    Date date = new Date();
                    int nowHour = EpointDateUtil.getHourOfDate24(date);
                    int nowMin = EpointDateUtil.getMinuteOfDate(date);
                    int nowSec = EpointDateUtil.getSecondOfDate(date);
                    if (second > 0 && second < 60) {
                        cron = "0/" + second + " * * * * ?";
                    }
                    else if (second >= 60 && second < 60 * 60) {
                        int minnutes = Math.toIntExact(Math.round(second / (double)60));
                        if (minnutes == 60) {
                            minnutes = 59;
                        }
                        cron = nowSec + " " + "0/" + minnutes + " * * * ?";
                    }
                    else if (second >= 60 * 60 && second < 24 * 60 * 60) {
                        int hours = Math.toIntExact(Math.round(second / (double)(60 * 60)));
                        if (hours == 24) {
                            hours = 23;
                        }
                        cron = nowSec + " " + nowMin + " " + "0/" + hours + " * * ?";
                    }
                    else if (second == 24 * 60 * 60) {
                        cron = nowSec + " " + nowMin + " " + nowHour + " * * ?";
                    }
                    else {
                        throw new RuntimeException("间隔执行时间范围异常，必须设置在24小时之内，超过24小时需设置为轮询模式");
                    }
                    break;
                case EpointBoosterConstant.SCH_PER_CRON:
                    cron = frequency.getCron();
                    break;
            }
        }
        return cron;
    }

    // 获取上次触发时间
    public static Date getLastTriggerTime(String cron) {

        // A cron that never fires again, such as the non-repeat placeholder, has no last trigger time here.
        if (!CronExpression.isValidExpression(cron) || getNextTriggerTime(cron) == null) {
            return null;
        }
        // Stays null only if no branch below sets it; each branch assigns it on the normal path.
        Date lastTriggerTime = null;
        Date now = new Date();
        String nowDay = EpointDateUtil.convertDate2String(now, "yyyy-MM-dd");
        // Field 3 is day-of-month and field 5 day-of-week; a valid Quartz expression has at least
        // six fields, so these indexes exist.
        String[] crons = cron.split(" ");
        String sec = crons[0];
        String min = crons[1];
        String hour = crons[2];
        String day = crons[3];
        String week = crons[5];
        // 如果是间隔执行
        if (sec.contains("/") || min.contains("/") || hour.contains("/")) {
            // The trigger is built only to compute times and is never scheduled; it starts at the
            // current moment.
            CronTrigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity("Caclulate Date")
                    .withSchedule(CronScheduleBuilder.cronSchedule(cron))
                    .build();
            Date time0 = trigger.getStartTime();
            Date time1 = trigger.getFireTimeAfter(time0);
            Date time2 = trigger.getFireTimeAfter(time1);
            Date time3 = trigger.getFireTimeAfter(time2);
            // Steps back one period from the next fire time, e.g. "0/15 * * * * ?" at 10:00:07
            // gives time1 10:00:15, time2 10:00:30, time3 10:00:45, so the result is 10:00:00.
            // Using time2 and time3 for the gap avoids a first interval cut short by the start.
            lastTriggerTime = new Date(time1.getTime() - (time3.getTime() - time2.getTime()));
        }
        else {
            // Seconds, minutes and hours must be comma-separated plain numbers or a wildcard. A
            // range makes Integer.parseInt throw.
            List<String> timeList = getExecTimes(sec, min, hour);
            // 如果week是*或是？，不按周进行轮询
            if ("*".equals(week) || "?".equals(week)) {
                // 如果day是*或是？，按天进行轮询
                if ("*".equals(day) || "?".equals(day)) {
                    // 最后一次执行时间
                    String lastExecTime = getLastExecTime(timeList);
                    String time = EpointDateUtil.convertDate2String(new Date(), "HH:mm:ss");
                    // getLastExecTime wraps to the day's final time when now precedes every time;
                    // in that case the time is not before now, so it belongs to yesterday. E.g.
                    // times 08:00:00 and 20:00:00 at 07:30 give yesterday 20:00:00.
                    if (compareDate(time, lastExecTime)) {
                        lastTriggerTime = EpointDateUtil.convertString2Date(nowDay + " " + lastExecTime,
                                "yyyy-MM-dd HH:mm:ss");
                    }
                    else {
                        String lastDay = EpointDateUtil.convertDate2String(EpointDateUtil.addDay(now, -1),
                                "yyyy-MM-dd");
                        lastTriggerTime = EpointDateUtil.convertString2Date(lastDay + " " + lastExecTime,
                                "yyyy-MM-dd HH:mm:ss");
                    }
                }
                else {
                    // A specific day-of-month list is resolved against this month and last month.
                    lastTriggerTime = getExecDate(day, timeList);
                }
            }
            else {
                // Returns Calendar's day-of-week, 1 for Sunday to 7 for Saturday, matching Quartz
                // numbering.
                int nowWeek = getWeekOfDate(now);
                // Matching is by substring, so the field is expected to hold digits such as
                // "2,4,6"; day names such as MON contain no digit and never match.
                if (week.contains(String.valueOf(nowWeek))) {
                    // 最后一次执行时间
                    String lastExecTime = getLastExecTime(timeList);
                    String time = EpointDateUtil.convertDate2String(new Date(), "HH:mm:ss");
                    if (compareDate(time, lastExecTime)) {
                        lastTriggerTime = EpointDateUtil.convertString2Date(nowDay + " " + lastExecTime,
                                "yyyy-MM-dd HH:mm:ss");
                    }
                }
                // 今天尚未执行，往前找最近一个执行的星期，取当天最后一个时间点
                if (lastTriggerTime == null) {
                    // If no other weekday in the field matches within six days, the seventh step
                    // reaches nowWeek again, so the result is the same weekday one week back.
                    int execWeek = 0;
                    int Dday = 0;
                    // Walks back at most seven days. Dday counts the days stepped back. For example,
                    // on nowWeek 2 (Monday), the first step goes to 1 (Sunday) and the next wraps
                    // from 0 to 7 (Saturday).
                    for (int i = 0; i < 7; i++) {
                        execWeek = nowWeek - (i + 1);
                        if (execWeek <= 0) {
                            execWeek += 7;
                        }
                        Dday += 1;
                        if (week.contains(String.valueOf(execWeek))) {
                            break;
                        }
                    }
                    String lastDay = EpointDateUtil.convertDate2String(EpointDateUtil.addDay(now, Dday * -1),
                            "yyyy-MM-dd");
                    // The last entry is the latest time of the day because getExecTimes builds the
                    // list in ascending order.
                    lastTriggerTime = EpointDateUtil.convertString2Date(lastDay + " "
                            + timeList.get(timeList.size() - 1), "yyyy-MM-dd HH:mm:ss");
                    return lastTriggerTime;
                }
            }
        }
        return lastTriggerTime;
    }

    // 获取下次触发时间
    public static Date getNextTriggerTime(String cron) {
        // Invalid expressions give null rather than an exception from the schedule builder.
        if (!CronExpression.isValidExpression(cron)) {
            return null;
        }
        CronTrigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("Caclulate Date")
                .withSchedule(CronScheduleBuilder.cronSchedule(cron))
                .build();
        Date time0 = trigger.getStartTime();
        // Quartz returns null when no fire time exists after the start, which is how never-firing
        // crons are detected.
        return trigger.getFireTimeAfter(time0);
    }

    /**
     * Sorts the comma-separated values numerically in place on a fixed-size list backed by the
     * split array. Each part must be an integer, or Integer.parseInt throws.
     */
    private static List<String> sort(String num) {
        String[] nums = num.split(",");

        List<String> list = Arrays.asList(nums);
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return Integer.parseInt(o1) - Integer.parseInt(o2);
            }
        });
        return list;
    }

    /**
     * Both times are placed on today's date so only the time of day is compared; the result is
     * true only when date1 is strictly later.
     */
    private static boolean compareDate(String date1, String date2) {

        String nowDay = EpointDateUtil.convertDate2String(new Date(), "yyyy-MM-dd");
        String fullDate1 = nowDay + " " + date1;
        String fullDate2 = nowDay + " " + date2;
        Long time1 = EpointDateUtil.convertString2Date(fullDate1, "yyyy-MM-dd HH:mm:ss").getTime();
        Long time2 = EpointDateUtil.convertString2Date(fullDate2, "yyyy-MM-dd HH:mm:ss").getTime();
        return time1 > time2;
    }

    // 最后执行时间
    private static String getLastExecTime(List<String> times) {
        // Returns the latest time strictly before now. The first list entry at or after now
        // selects its predecessor; if that entry is the first one, or no entry is at or after now,
        // the list's last time is used instead.
        String time = EpointDateUtil.convertDate2String(new Date(), "HH:mm:ss");
        String execTime = "";
        for (int i = 0; i < times.size(); i++) {
            if (!compareDate(time, times.get(i))) {
                if (i == 0) {
                    execTime = times.get(times.size() - 1);
                }
                else {
                    execTime = times.get(i - 1);
                }
                break;
            }
        }
        // Reached when every time is before now, so the day's final time is the latest one.
        if (StringUtil.isBlank(execTime)) {
            execTime = times.get(times.size() - 1);
        }
        return execTime;
    }

    // 上次执行日期
    private static Date getExecDate(String day, List<String> timeList) {
        // Candidates cover last month then this month, each day paired with each time, in
        // ascending order, so the entry before the first future candidate is the last one already
        // reached.
        List<String> days = sort(day);
        List<String> dayList = new ArrayList<String>();
        List<String> dateTimeList = new ArrayList<String>();
        // 上个月的日期
        Date lastMounthDate = EpointDateUtil.addMonth(new Date(), -1);
        String dayFormat = EpointDateUtil.convertDate2String(lastMounthDate, "yyyy-MM-");
        // Days are zero-padded, e.g. "5" becomes "05" to form "yyyy-MM-05".
        for (String d : days) {
            dayList.add(dayFormat + String.format("%02d", Integer.parseInt(d)));
        }
        // 本月的日期
        dayFormat = EpointDateUtil.convertDate2String(new Date(), "yyyy-MM-");
        for (String d : days) {
            dayList.add(dayFormat + String.format("%02d", Integer.parseInt(d)));
        }
        // 组合完整时间
        for (String date : dayList) {
            for (String time : timeList) {
                dateTimeList.add(date + " " + time);
            }
        }
        // 比较当前时间获取最后一次执行时间
        String execDate = "";
        // E.g. days "1,15", one time 02:00:00, on the 10th: candidates are last month's 1st and
        // 15th, then this month's 1st and 15th; the first future one is this month's 15th, so this
        // month's 1st at 02:00:00 is chosen.
        for (int i = 0; i < dateTimeList.size(); i++) {
            Long execTime = EpointDateUtil.convertString2Date(dateTimeList.get(i), "yyyy-MM-dd HH:mm:ss").getTime();
            Long nowTime = System.currentTimeMillis();
            if (nowTime < execTime) {
                execDate = dateTimeList.get(i - 1);
                break;
            }
        }
        // No candidate lies ahead, so the latest one, this month's last listed day and time, is
        // used.
        if (StringUtil.isBlank(execDate)) {
            execDate = dateTimeList.get(dateTimeList.size() - 1);
        }
        return EpointDateUtil.convertString2Date(execDate, "yyyy-MM-dd HH:mm:ss");
    }


    /**
     * Builds every hour, minute and second combination as "HH:mm:ss", e.g. seconds "0", minutes
     * "0,30" and hours "*" give 48 entries from 00:00:00 to 23:30:00. Hours in the outer loop keep
     * the list ascending.
     */
    private static List<String> getExecTimes(String sec, String min, String hour) {
        List<String> secs = sort("*".equals(sec) ? every(60) : sec);
        List<String> mins = sort("*".equals(min) ? every(60) : min);
        List<String> hours = sort("*".equals(hour) ? every(24) : hour);
        List<String> timeList = new ArrayList<String>();
        for (String h : hours) {
            for (String m : mins) {
                for (String s : secs) {
                    String time = String.format("%02d", Integer.parseInt(h)) + ":"
                            + String.format("%02d", Integer.parseInt(m)) + ":"
                            + String.format("%02d", Integer.parseInt(s));
                    timeList.add(time);
                }
            }
        }
        return timeList;
    }

    // 通配符*取该字段的每个值，如小时为0,1,...,23
    private static String every(int count) {
        // E.g. 24 gives "0,1,...,23", which sort then parses like any comma list.
        return IntStream.range(0, count).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * 获取日期的星期，周日为1，周六为7。
     */
    public static int getWeekOfDate(Date date) {
        int[] weekDays = {1, 2, 3, 4, 5, 6, 7};
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // DAY_OF_WEEK runs from 1 to 7, so the index runs from 0 to 6 and the table returns the
        // same value.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0) {
            w = 0;
        }
        return weekDays[w];
    }

}
