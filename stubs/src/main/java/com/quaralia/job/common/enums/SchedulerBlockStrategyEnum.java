// Stand-in for the scheduler server's scheduler blocking strategy names.
package com.quaralia.job.common.enums;

public enum SchedulerBlockStrategyEnum
{
    DISCARD_LATER
}
