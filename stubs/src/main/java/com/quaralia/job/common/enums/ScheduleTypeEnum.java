// Stand-in for the scheduler server's cycle schedule type names.
package com.quaralia.job.common.enums;

public enum ScheduleTypeEnum
{
    MINUTE, HOUR, DAY, WEEK, MONTH
}
