// Stand-in for the scheduler server's executor blocking strategy names.
package com.quaralia.job.common.enums;

public enum ExecutorBlockStrategyEnum
{
    DISCARD_LATER
}
