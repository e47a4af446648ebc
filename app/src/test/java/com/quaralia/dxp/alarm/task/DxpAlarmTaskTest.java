/*
 * Seeds one flow with its node, a user linked to that node, a monitor row and a scheduler log
 * started 25 hours ago, then runs DxpAlarmTask once and reads back the alarms it wrote for the
 * flow. The seeded rows must produce exactly four alarms across types 01, 05 and 07. Each alarm
 * must also reach the linked user as one message, so the message count equals the alarm count.
 */
package com.quaralia.dxp.alarm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.ScheduledJobs;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class DxpAlarmTaskTest
{
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void raisesAlarmsFromMonitorRowsAndLongRuns() throws Exception {
        String flow = UUID.randomUUID().toString();
        String node = UUID.randomUUID().toString();
        String user = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node (rowguid, nodename) values (?,?)", node, "alarm node");
        // The ouguid holds the user's guid with righttype 'user', linking the node to that user.
        jdbc.update("insert into dxp_node_right (rowguid, nodeguid, ouguid, righttype) values (?,?,?,'user')",
                UUID.randomUUID().toString(), node, user);
        // The message count below is keyed by this same userguid.
        jdbc.update("insert into frame_user (userguid, loginid, displayname) values (?,?,?)", user, user, "alarm user");
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, integrationtype, msmqtype, nodeguid, flowconfig)"
                + " values (?,?,'01','1',0,?,?)", flow, "alarm flow", node, "{\"templateCode\":\"001\"}");
        jdbc.update("insert into dxp_monitor (rowguid, flowguid, sourcefield, targetfield, istargetfieldchange, topiccount)"
                + " values (?,?,'','[]',1,20000)", UUID.randomUUID().toString(), flow);
        // The start time lies 25 * 3600 * 1000 = 90,000,000 ms before now, computed in long
        // arithmetic.
        jdbc.update("insert into dxp_scheduler_log (rowguid, flowguid, batchnum, starttime) values (?,?,?,?)",
                UUID.randomUUID().toString(), flow, "b" + flow,
                new Timestamp(System.currentTimeMillis() - 25 * 3600 * 1000L));

        // Runs the alarm task a single time over the rows seeded above.
        ScheduledJobs.runOnce("DxpAlarmTask");

        // Ordering by alarmtype, then content, fixes the list order so it can be compared with
        // List.of.
        List<String> alarms = jdbc.queryForList(
                "select concat(alarmtype, ' ', content) from dxp_alarm where flowguid=? order by alarmtype, content",
                String.class, flow);
        assertEquals(List.of("01 源表结构获取失败，查看源库中是否存在该表格", "01 目标表结构发送变化", "05 topic数据积压",
                "07 作业运行时间超过24小时，请检查是否需要重启该任务"), alarms);
        // data.sql turns on the system message for every alarm type: one message per alarm to the node's user
        assertEquals(4, jdbc.queryForObject("select count(*) from messages_center where targetuserguid=?", Integer.class,
                user));
    }
}
