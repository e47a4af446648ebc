// Stand-in for the scheduler server's record of one DAG process run.
package com.quaralia.job.common.vo;

public class DagInstanceVO
{
}
