/*
 * Seeds a node and one flow that carries the model's guid, saves a type 2 scheduler at hour 3,
 * minute 30 for the whole model, and checks that the save reached that flow's own dxp_scheduler
 * row.
 */
package com.quaralia.dxp.action.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;

import org.junit.jupiter.api.Test;

/** Scheduling a model's jobs. */
class DxpModelTaskConfigPagesTest extends WebActionTest
{
    @Test
    void dailyScheduleOfModelReachesItsJobs() {
        String model = tag("m");
        String flow = tag("f");
        String node = tag("n");
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype, appname) values (?, ?, '1', ?)", node, node,
                node);
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, modelguid, outputtype, publishstatus,"
                + " nodeguid) values (?, ?, '06', ?, '3', 1, ?)", flow, tag("job"), model, node);
        JSONObject scheduler = new JSONObject();
        scheduler.put("schedulertype", 2);
        scheduler.put("hour", 3);
        scheduler.put("minutes", 30);
        // Only the modelguid is sent, so the action has to find the flow through the modelguid
        // column seeded on dxp_flow_info.
        JSONObject answer = call("dxpmodeltaskconfigaction", "save", "modelguid", model, "scheduler", scheduler);
        assertEquals("保存成功！", msg(answer), answer.toJSONString());
        // The concat joins schedulertype, isrepeat and cron: type 2, repeat flag Y and hour 3 with
        // minute 30 stored zero-padded as 03:30.
        assertEquals("2 Y 03:30", jdbc.queryForObject("select concat(schedulertype, ' ', isrepeat, ' ', cron)"
                + " from dxp_scheduler where flowguid = ?", String.class, flow));
    }
}
