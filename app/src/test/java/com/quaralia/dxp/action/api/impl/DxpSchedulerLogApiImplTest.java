/*
 * Follows one scheduler log of a fresh flow of type 02 through DxpSchedulerLogApi. Inserted with a
 * start time but no end time, the log marks the flow as running and is returned as its running
 * log. Updated with status 1 and an end time, it stops the run, gives the last status and is
 * counted.
 */
package com.quaralia.dxp.action.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.service.DxpFlowInfoService;

import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class DxpSchedulerLogApiImplTest
{
    @Autowired
    private DxpSchedulerLogApi api;

    @Test
    void runningAndFinishedLogsOfAFlow() {
        DxpFlowInfo flow = new DxpFlowInfo();
        flow.setRowGuid(UUID.randomUUID().toString());
        flow.setFlowName("l" + flow.getRowGuid().substring(0, 8));
        flow.setFlowType("02");
        new DxpFlowInfoService().insert(flow);
        // The total is read before the insert because other logs may exist. Only growth by at
        // least one is asserted.
        Record before = api.getTotalSchedulerLogCount();

        DxpSchedulerLog log = new DxpSchedulerLog();
        log.setRowguid(UUID.randomUUID().toString());
        log.setFlowGuid(flow.getRowGuid());
        log.setBatchNum("b" + log.getRowguid());
        // The start time is set one minute in the past.
        log.setStartTime(new Date(System.currentTimeMillis() - 60000));
        api.insert(log);
        // No end time yet, so the log reads as running.
        assertTrue(api.isFlowRunning(flow.getRowGuid()));
        assertEquals(log.getRowguid(), api.getRunningLog(flow.getRowGuid()).getRowguid());

        log.setStatus("1");
        log.setEndTime(new Date());
        // update rewrites the same row, matched by its rowguid.
        api.update(log);
        assertFalse(api.isFlowRunning(flow.getRowGuid()));
        assertEquals("1", api.getLastLogStatus(flow.getRowGuid()));
        // Null start and end filters leave status "1" as the only condition, so exactly this log
        // matches.
        assertEquals(1, api.findSchedulerCount(flow.getRowGuid(), null, null, "1"));
        // a run started in the last two hours is counted
        Record after = api.getTotalSchedulerLogCount();
        assertTrue(after.getInt("success") >= before.getInt("success") + 1);
    }
}
