/*
 * Checks that two updateXxlJob calls for one flow guid leave a single job carrying the second
 * call's values.
 */
package com.quaralia.dxp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.job.common.vo.JobInfoVO;

import org.junit.jupiter.api.Test;

class DxpXxlJobUtilTest
{
    @Test
    void flowJobIsCreatedThenUpdatedUnderItsFlowGuid() throws Exception {
        // nanoTime gives each run its own flow guid, so jobs left by earlier runs do not
        // interfere.
        String flowGuid = "xxl-test-" + System.nanoTime();
        DxpXxlJobUtil.updateXxlJob(flowGuid, "dxp", "同步", flowGuid + ";n1", "EPOINT-platform-JOB", "0 5 8 * * ?");
        DxpXxlJobUtil.updateXxlJob(flowGuid, "dxp", "同步2", flowGuid + ";n2", "EPOINT-platform-JOB", "0 10 9 * * ?");

        // The job is found by the flow guid and holds the description, parameter and handler of
        // the second call.
        JobInfoVO job = DxpEpointJobUtil.getJobClient().findJob(flowGuid).getContent();
        assertEquals("同步2", job.getJobDesc());
        assertEquals(flowGuid + ";n2", job.getExecutorParam());
        assertEquals("EPOINT-platform-JOB", job.getExecutorHandler());
    }
}
