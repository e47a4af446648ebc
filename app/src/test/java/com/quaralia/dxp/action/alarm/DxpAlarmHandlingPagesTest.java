/*
 * Seeds flows, alarms, monitor rows and nodes directly with SQL, then drives the alarm detail,
 * list and tree actions over HTTP. The first test checks that a flow's page counts and lists only
 * its own waiting alarm, refuses to handle another flow's alarm, and that handling its own alarm
 * moves it to "01" and clears the flow's isedxpchange flag. The second checks the per-type counts
 * in the overview grid, and the third the node tree search by name.
 */
package com.quaralia.dxp.action.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;

import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The alarm overview per flow, and the alarms of one flow: counted, listed and handled; another flow's refused. */
class DxpAlarmHandlingPagesTest extends WebActionTest
{
    @Test
    void handleAnAlarmAndClearItsMonitorFlag() {
        String flow = UUID.randomUUID().toString();
        String alarm = UUID.randomUUID().toString();
        String other = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, integrationtype) values (?,?,'01','1')",
                flow, tag("f"));
        // Status '02' is the waiting state that pageLoad counts as "wait"; this alarm belongs to
        // the seeded flow.
        jdbc.update("insert into dxp_alarm (rowguid, flowguid, alarmtype, batchnum, content, monitordate, status)"
                + " values (?,?,'02','b1','edxp changed',now(),'02')", alarm, flow);
        // This alarm belongs to a random flow guid that has no flow row, and serves to probe the
        // refusal.
        jdbc.update("insert into dxp_alarm (rowguid, flowguid, alarmtype, batchnum, content, monitordate, status)"
                + " values (?,?,'03','b2','failed',now(),'02')", other, UUID.randomUUID().toString());
        // isedxpchange 1 is the flag that handling the alarm must reset to 0.
        jdbc.update("insert into dxp_monitor (rowguid, flowguid, isedxpchange) values (?,?,1)",
                UUID.randomUUID().toString(), flow);

        // A wait of 1 shows that the other flow's waiting alarm is excluded.
        assertEquals(1, call("dxpalarmdetailaction", "pageLoad", "rowguid", flow).getJSONObject("callbackParams")
                .getIntValue("wait"));
        JSONArray rows = call("dxpalarmdetailaction", "getDataGridData", "rowguid", flow).getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals(alarm, rows.getJSONObject(0).getString("rowguid"));

        assertEquals("当前用户没有权限访问该信息！", msg(call("dxpalarmdetailaction", "through", "rowguid", flow, "params",
                Collections.singletonList(other))));
        // The refused call left the other alarm untouched, still '02'.
        assertEquals("02", jdbc.queryForObject("select status from dxp_alarm where rowguid=?", String.class, other));
        assertEquals("办结成功", msg(call("dxpalarmdetailaction", "through", "rowguid", flow, "params",
                Collections.singletonList(alarm))));
        // One handling call both moves the alarm from '02' to '01' and clears the monitor flag of
        // its flow.
        assertEquals("01", jdbc.queryForObject("select status from dxp_alarm where rowguid=?", String.class, alarm));
        assertEquals(0, jdbc.queryForObject("select isedxpchange from dxp_monitor where flowguid=?", Integer.class, flow));
    }

    @Test
    void overviewCountsAFlowsAlarmsPerType() {
        String flow = UUID.randomUUID().toString();
        String name = tag("f");
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, integrationtype) values (?,?,'01','1')",
                flow, name);
        // Two alarms of type "03" and one of "01", all waiting; the assertions count "03" as
        // runningalarm (2), "01" as tablealarm (1), and give edxpalarm 0.
        for (String type : new String[] { "03", "03", "01" }) {
            jdbc.update("insert into dxp_alarm (rowguid, flowguid, alarmtype, status) values (?,?,?,'02')",
                    UUID.randomUUID().toString(), flow, type);
        }
        // Name, flowtype and integrationtype all match the seeded row, so exactly that flow comes
        // back.
        JSONObject bean = new JSONObject();
        bean.put("flowname", name);
        bean.put("flowtype", "01");
        bean.put("integrationtype", "1");
        JSONArray rows = call("dxpalarmlistaction", "getDataGridData", "dataBean", bean).getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals(2, rows.getJSONObject(0).getIntValue("runningalarm"));
        assertEquals(1, rows.getJSONObject(0).getIntValue("tablealarm"));
        assertEquals(0, rows.getJSONObject(0).getIntValue("edxpalarm"));
    }

    @Test
    void nodeTreeSearchListsTheMatchingNode() {
        String name = tag("node");
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,'1')", UUID.randomUUID().toString(),
                name);
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,'1')", UUID.randomUUID().toString(),
                tag("other"));
        JSONObject node = new JSONObject();
        // The search starts from the "f9root" id and filters nodes by name, so the node tagged
        // "other" stays out.
        node.put("id", "f9root");
        node.put("searchCondition", name);
        JSONArray rows = call("dxpalarmlistaction", "getTreeModel", "node", node).getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals(name, rows.getJSONObject(0).getString("text"));
    }
}
