package com.quaralia.dxp.action.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.quaralia.dxp.action.WebActionTest;

import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The alarms of one flow: counted, listed and handled; an alarm of another flow is refused. */
class DxpAlarmHandlingPagesTest extends WebActionTest
{
    @Test
    void handleAnAlarmAndClearItsMonitorFlag() {
        String flow = UUID.randomUUID().toString();
        String alarm = UUID.randomUUID().toString();
        String other = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, integrationtype) values (?,?,'01','1')",
                flow, tag("f"));
        jdbc.update("insert into dxp_alarm (rowguid, flowguid, alarmtype, batchnum, content, monitordate, status)"
                + " values (?,?,'02','b1','edxp changed',now(),'02')", alarm, flow);
        jdbc.update("insert into dxp_alarm (rowguid, flowguid, alarmtype, batchnum, content, monitordate, status)"
                + " values (?,?,'03','b2','failed',now(),'02')", other, UUID.randomUUID().toString());
        jdbc.update("insert into dxp_monitor (rowguid, flowguid, isedxpchange) values (?,?,1)",
                UUID.randomUUID().toString(), flow);

        assertEquals(1, call("dxpalarmdetailaction", "pageLoad", "rowguid", flow).getJSONObject("callbackParams")
                .getIntValue("wait"));
        JSONArray rows = call("dxpalarmdetailaction", "getDataGridData", "rowguid", flow).getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals(alarm, rows.getJSONObject(0).getString("rowguid"));

        assertEquals("当前用户没有权限访问该信息！", msg(call("dxpalarmdetailaction", "through", "rowguid", flow, "params",
                Collections.singletonList(other))));
        assertEquals("02", jdbc.queryForObject("select status from dxp_alarm where rowguid=?", String.class, other));
        assertEquals("办结成功", msg(call("dxpalarmdetailaction", "through", "rowguid", flow, "params",
                Collections.singletonList(alarm))));
        assertEquals("01", jdbc.queryForObject("select status from dxp_alarm where rowguid=?", String.class, alarm));
        assertEquals(0, jdbc.queryForObject("select isedxpchange from dxp_monitor where flowguid=?", Integer.class, flow));
    }
}
