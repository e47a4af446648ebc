/*
 * Describes how a scheduled job repeats: whether it repeats, a scheduler type code, an interval in
 * seconds or minutes, an hour, a minute, a weekday, a day of month and a cron string. All of these
 * values sit in BaseEntity's key-value store. toFrequency fills them from a DxpScheduler and
 * returns the same object, so a caller can build and convert in one expression. Unlike the
 * table-backed classes in this package, it carries no @Entity annotation.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;

public class Frequency extends BaseEntity
{
    private static final long serialVersionUID = 1L;


    /**
     * 是否定期执行
     */
    public String getRepeat() {
        return super.get("repeat");
    }

    public void setRepeat(String repeat) {
        super.set("repeat", repeat);
    }

    /**
     * 调度类型(0:按时间间隔;1:按天3:按周5：按月6：cron表达式)
     */
    public Integer getSchedulerType() {
        // Reads through getInt under the lower-case key "schedulertype", the same key the setter
        // writes.
        return super.getInt("schedulertype");
    }

    public void setSchedulerType(Integer schedulertype) {
        super.set("schedulertype", schedulertype);
    }

    /**
     * 定期执行时间间隔—秒
     */
    public Integer getIntervalSeconds() {
        return super.getInt("intervalseconds");
    }

    public void setIntervalSeconds(Integer intervalseconds) {
        super.set("intervalseconds", intervalseconds);
    }

    /**
     * 定期执行时间间隔—分
     */
    public Integer getIntervalMinutes() {
        // The minutes interval uses the camel-case key "intervalMinutes", while the seconds
        // interval uses the lower-case "intervalseconds"; direct store access must match each
        // spelling.
        return super.getInt("intervalMinutes");
    }

    public void setIntervalMinutes(Integer intervalMinutes) {
        super.set("intervalMinutes", intervalMinutes);
    }

    /**
     * 执行时
     */
    public Integer getHour() {
        return super.getInt("hour");
    }

    public void setHour(Integer hour) {
        super.set("hour", hour);
    }

    /**
     * 执行分
     */
    public Integer getMinutes() {
        return super.get("minutes");
    }

    public void setMinutes(Integer minutes) {
        super.set("minutes", minutes);
    }

    /**
     * 执行星期
     */
    public Integer getWeekday() {
        return super.get("weekday");
    }

    public void setWeekday(Integer weekday) {
        super.set("weekday", weekday);
    }

    /**
     * 执行月天
     */
    public String getDayofmonth() {
        return super.get("dayofmonth");
    }

    public void setDayofmonth(String dayofmonth) {
        super.set("dayofmonth", dayofmonth);
    }

    /**
     * cron表达式
     */
    public String getCron() {
        return super.get("cron");
    }

    public void setCron(String cron) {
        super.set("cron", cron);
    }

    /**
     * Sets nine values on this instance from the scheduler and returns this, not a new object. A
     * null scheduler throws NullPointerException at the first getter call. The day of month stays
     * a String and the weekday an Integer, so the scheduler's getters must return those types for
     * the calls to compile.
     */
    public Frequency toFrequency(DxpScheduler scheduler) {
        setSchedulerType(scheduler.getSchedulertype());
        setRepeat(scheduler.getIsrepeat());
        setIntervalMinutes(scheduler.getIntervalMinutes());
        setIntervalSeconds(scheduler.getIntervalSeconds());
        setMinutes(scheduler.getMinutes());
        setHour(scheduler.getHour());
        setCron(scheduler.getCron());
        setDayofmonth(scheduler.getDayofmonth());
        setWeekday(scheduler.getWeekday());

        return this;

    }
}
