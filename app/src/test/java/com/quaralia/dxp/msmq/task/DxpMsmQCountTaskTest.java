/*
 * Runs DxpMsmQCountTask twice on a running program for one batch of a consumer flow. It checks
 * that the batch's log counts land in a single dxp_transcount row and that only one alarm of type
 * 04 is raised across both runs. The flow, a node detail pointing at this program's own port, a
 * scheduler log row with no status, and the batch's count logs under KETTLE_HOME are all seeded
 * first.
 */
package com.quaralia.dxp.msmq.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.ScheduledJobs;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DxpMsmQCountTaskTest
{
    @Autowired
    private JdbcTemplate jdbc;

    @LocalServerPort
    private int port;

    @Test
    void storesTheRunningCountsOfAConsumerBatchAndAlarmsOnce() throws Exception {
        String flow = UUID.randomUUID().toString();
        String server = UUID.randomUUID().toString();
        String batch = "20990101000000_" + flow.substring(0, 8);
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, integrationtype, msmqtype) values (?,?,'01','4',0)",
                flow, "consumer");
        jdbc.update("insert into dxp_node_detail (rowguid, nodeguid, serverip, serverport, servername, usessl)"
                + " values (?,?,'127.0.0.1',?,'/',0)", server, UUID.randomUUID().toString(), String.valueOf(port));
        // The row has no status while the task runs, and the finally block sets status '1'
        // afterwards whether or not the task fails.
        jdbc.update("insert into dxp_scheduler_log (rowguid, flowguid, batchnum, serverguid, starttime) values (?,?,?,?,now())",
                UUID.randomUUID().toString(), flow, batch, server);
        Path logs = Paths.get(EpointBoosterConstant.KETTLE_HOME, "logs", batch);
        Files.createDirectories(logs);
        // Fields are read by position, as the assertions show: 10 becomes totalsuccess, 2048
        // totallength, 90 totalseconds and 7 successinsert. The error file's first field, 2,
        // becomes totalerror.
        Files.write(logs.resolve("transsuccesscount.log"),
                "INFO - 10#epoint#2048#epoint#90#epoint#7#epoint#3#epoint#0\n".getBytes(StandardCharsets.UTF_8));
        Files.write(logs.resolve("transerrorcount.log"),
                "INFO - 2#epoint#0#epoint#0#epoint#2#epoint#0#epoint#0\n".getBytes(StandardCharsets.UTF_8));

        try {
            // Two runs over the same batch must still leave exactly one dxp_transcount row, since
            // queryForMap throws on two, and exactly one alarm.
            ScheduledJobs.runOnce("DxpMsmQCountTask");
            ScheduledJobs.runOnce("DxpMsmQCountTask");
        }
        finally {
            jdbc.update("update dxp_scheduler_log set status='1' where batchnum=?", batch);
        }

        Map<String, Object> count = jdbc.queryForMap(
                "select totalsuccess, successinsert, totalerror, totallength, totalseconds from dxp_transcount where batchnum=?",
                batch);
        assertEquals(10L, ((Number) count.get("totalsuccess")).longValue());
        assertEquals(7L, ((Number) count.get("successinsert")).longValue());
        assertEquals(2L, ((Number) count.get("totalerror")).longValue());
        // totallength is compared as a double, so a decimal column also passes.
        assertEquals(2048.0, ((Number) count.get("totallength")).doubleValue());
        assertEquals(90L, ((Number) count.get("totalseconds")).longValue());
        assertEquals(1, jdbc.queryForObject("select count(*) from dxp_alarm where flowguid=? and alarmtype='04'",
                Integer.class, flow));
    }
}
