// Stand-in for the scheduler server's executor routing strategy names.
package com.quaralia.job.common.enums;

public enum ExecutorRouteStrategyEnum
{
    CONSISTENT_HASH
}
