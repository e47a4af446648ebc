package com.quaralia.dxp.platform.sdk.domain;

/** 
 * dxpscheduler表的schedulertype字段 定时模式
 */
public enum SchedulerType
{
    //不定时模式
    NOTIMING(0),
    //时间间隔模式
    INTERVAL(1),
    //每天模式
    DAY(2),
    //每周模式
    WEEK(3),
    //每月模式
    MONTH(4),
    //高级模式
    CRON(5);

    private int value;

    private SchedulerType(int value) {
        this.value = value;
    }

    /**
     * The code stored in schedulertype. 0 is NOTIMING, which is also the value of an unset int
     * field.
     */
    public int getValue() {
        return value;
    }

}
