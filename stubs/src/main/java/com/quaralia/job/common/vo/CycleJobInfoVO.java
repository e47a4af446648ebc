// Stand-in for the scheduler server's cycle job record (a job scheduled by type and schedule conf).
package com.quaralia.job.common.vo;

public class CycleJobInfoVO extends JobInfoVO
{
    private String scheduleType;
    private String scheduleConf;
    private int executeType;

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    public void setScheduleConf(String scheduleConf) {
        this.scheduleConf = scheduleConf;
    }

    public void setExecuteType(int executeType) {
        this.executeType = executeType;
    }
}
