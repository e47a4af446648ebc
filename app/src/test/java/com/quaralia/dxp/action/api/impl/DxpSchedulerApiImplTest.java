/*
 * Checks DxpSchedulerApi in its two scheduling modes against real flow rows. With the
 * schedulerType property set to quartz, starting, rescheduling and stopping a job are observed
 * directly on the Quartz scheduler from EpointTaskSchedule9. Without that property, registerJob is
 * checked against the job client from DxpEpointJobUtil. Both tests key a job as flowguid;nodeguid.
 */
package com.quaralia.dxp.action.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.quartz.service.EpointTaskSchedule9;
import com.quaralia.dxp.quartz.service.QuartzManager;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.util.DxpEpointJobUtil;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class DxpSchedulerApiImplTest
{
    @Autowired
    private DxpSchedulerApi api;

    /**
     * Inserts a flow with a random guid and a name built from the guid's first eight characters,
     * then answers the guid.
     */
    private String flow(String nodeGuid) {
        DxpFlowInfo flow = new DxpFlowInfo();
        flow.setRowGuid(UUID.randomUUID().toString());
        flow.setFlowName("f" + flow.getRowGuid().substring(0, 8));
        flow.setNodeGuid(nodeGuid);
        // A fresh service per call, closed right after the insert.
        DxpFlowInfoService service = new DxpFlowInfoService();
        service.insert(flow);
        service.close();
        return flow.getRowGuid();
    }

    @Test
    void quartzModeAddsChangesAndRemovesTheCronJob() throws Exception {
        String nodeGuid = UUID.randomUUID().toString();
        String flowGuid = flow(nodeGuid);
        String key = flowGuid + ";" + nodeGuid;
        // Cleared in finally so the quartz mode does not carry over into the other test.
        System.setProperty("schedulerType", "quartz");
        try {
            api.startJob(flowGuid, "0 0 3 * * ?");
            assertTrue(QuartzManager.checkTriggers(key, key));
            // Only the flow guid, the key and the new cron are passed. The trigger must keep its
            // key and change its expression.
            api.updateJobScheduler(flowGuid, null, null, null, key, "0 0 4 * * ?");
            CronTrigger trigger = (CronTrigger) EpointTaskSchedule9.getScheduler()
                    .getTrigger(TriggerKey.triggerKey(key, key));
            assertEquals("0 0 4 * * ?", trigger.getCronExpression());
            // The rescheduled job still carries the key as its "id" data entry.
            assertEquals(key, EpointTaskSchedule9.getScheduler().getJobDetail(trigger.getJobKey()).getJobDataMap()
                    .getString("id"));
            // Stopping removes the trigger under the same key.
            api.stopJob(flowGuid);
            assertFalse(QuartzManager.checkTriggers(key, key));
        }
        finally {
            System.clearProperty("schedulerType");
        }
    }

    @Test
    void jobServerModeRegistersTheFlowJob() throws Exception {
        String nodeGuid = UUID.randomUUID().toString();
        String flowGuid = flow(nodeGuid);
        DxpScheduler scheduler = new DxpScheduler();
        scheduler.setFlowguid(flowGuid);
        String key = flowGuid + ";" + nodeGuid;
        // On success registerJob answers the flow guid. The job server stores the key as the
        // executor parameter.
        assertEquals(flowGuid, api.registerJob(scheduler, flowGuid, "dxp", "flow", "EPOINT-DXP-JOB", key,
                "0 0 3 * * ?", "Y", false));
        assertEquals(key, DxpEpointJobUtil.getJobClient().findJob(flowGuid).getContent().getExecutorParam());
        // a DAG child gets no job of its own
        String child = flow(nodeGuid);
        // With the last flag true, registerJob answers an empty string.
        assertEquals("", api.registerJob(scheduler, child, "dxp", "child", "EPOINT-DXP-JOB", child + ";" + nodeGuid,
                "0 0 3 * * ?", "Y", true));
        // The job client then finds no job content for the child guid.
        assertNull(DxpEpointJobUtil.getJobClient().findJob(child).getContent());
    }
}
