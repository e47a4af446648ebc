/*
 * Holds a flow's schedule: its row and flow ids, a repeat flag, a mode code, and settings for each
 * mode. Those settings are interval seconds and minutes, hour and minute of the day, weekday, and
 * days of the month. The field comments tie each group of settings to one mode code. The int
 * fields start at 0 and the strings at null, and no setter checks ranges.
 */
package com.quaralia.dxp.platform.sdk.domain;

public class DxpScheduler
{

    // rowguid
    private String rowGuid;

    // flowguid
    private String flowguid;

    // 是否周期调度0否，1是
    private int isrepeat;

    // 调度方式1时间间隔模式2每天模式3每周模式4每月模式5高级模式
    private int schedulertype;

    // 时间间隔方式下点击多少秒后重试
    private int intervalseconds;

    // 时间间隔方式下点击多少分钟后重试
    private int intervalMinutes;

    // 每天方式下的时
    private int hour;

    // 每天方式下的分
    private int minutes;

    // 每周方式下的 周几
    private int weekday;

    // 每月方式下的几号 可能有多个
    private String dayofmonth;

    public String getRowGuid() {
        return rowGuid;
    }

    public void setRowGuid(String rowGuid) {
        this.rowGuid = rowGuid;
    }

    public String getFlowguid() {
        return flowguid;
    }

    public void setFlowguid(String flowguid) {
        this.flowguid = flowguid;
    }

    public int getIsrepeat() {
        return isrepeat;
    }

    public void setIsrepeat(int isrepeat) {
        this.isrepeat = isrepeat;
    }

    /**
     * The mode codes 1 to 5 match SchedulerType's values; for example,
     * SchedulerType.DAY.getValue() is 2. SchedulerType also defines 0 for no timing.
     */
    public int getSchedulertype() {
        return schedulertype;
    }

    public void setSchedulertype(int schedulertype) {
        this.schedulertype = schedulertype;
    }

    public int getIntervalseconds() {
        return intervalseconds;
    }

    public void setIntervalseconds(int intervalseconds) {
        this.intervalseconds = intervalseconds;
    }

    public int getIntervalMinutes() {
        return intervalMinutes;
    }

    public void setIntervalMinutes(int intervalMinutes) {
        this.intervalMinutes = intervalMinutes;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getWeekday() {
        return weekday;
    }

    public void setWeekday(int weekday) {
        this.weekday = weekday;
    }

    /**
     * This is a string because several days may be held at once. Nothing here parses or checks it.
     */
    public String getDayofmonth() {
        return dayofmonth;
    }

    public void setDayofmonth(String dayofmonth) {
        this.dayofmonth = dayofmonth;
    }

}
