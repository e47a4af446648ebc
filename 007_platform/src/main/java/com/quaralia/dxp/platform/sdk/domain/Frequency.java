/*
 * Plain holder of one schedule: a scheduler type code plus interval, time-of-day, weekday,
 * day-of-month and cron settings, with no checks between them.
 */
package com.quaralia.dxp.platform.sdk.domain;

/**
 * How often a flow runs; its JSON keys are the ones the platform reads (DxpJobUploadApiImpl.getDxpScheduler).
 */
public class Frequency
{
    /**
     * Wrapper types throughout, so a setting that was never set stays null instead of reading as
     * zero.
     */
    private Integer schedulerType;

    private Integer intervalSeconds;

    private Integer intervalMinutes;

    private Integer hour;

    private Integer minutes;

    private Integer weekDay;

    /**
     * dayOfMonth and cron are text, unlike the other settings, so they can hold more than a single
     * number.
     */
    private String dayOfMonth;

    private String cron;

    /**
     * Keep the accessor names unchanged, since the property names are tied to the keys the
     * platform reads.
     */
    public Integer getSchedulerType() {
        return schedulerType;
    }

    public void setSchedulerType(Integer schedulerType) {
        this.schedulerType = schedulerType;
    }

    public Integer getIntervalSeconds() {
        return intervalSeconds;
    }

    public void setIntervalSeconds(Integer intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    public Integer getIntervalMinutes() {
        return intervalMinutes;
    }

    public void setIntervalMinutes(Integer intervalMinutes) {
        this.intervalMinutes = intervalMinutes;
    }

    public Integer getHour() {
        return hour;
    }

    public void setHour(Integer hour) {
        this.hour = hour;
    }

    public Integer getMinutes() {
        return minutes;
    }

    public void setMinutes(Integer minutes) {
        this.minutes = minutes;
    }

    public Integer getWeekDay() {
        return weekDay;
    }

    public void setWeekDay(Integer weekDay) {
        this.weekDay = weekDay;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }
}
