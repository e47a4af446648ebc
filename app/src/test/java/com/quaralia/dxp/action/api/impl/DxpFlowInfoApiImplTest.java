/*
 * Drives one table flow through its whole life against the running application. A node and a node
 * server are registered at the embedded server's port, and node.properties is written so the
 * process acts as that node. Two tables are created, with one source row. The flow is created over
 * HTTP through DxpFlowSdk. Quartz must then hold its trigger, and the scheduler log must show a
 * finished, successful run on the registered server. DxpFlowInfoApi then disables and deletes the
 * flow, and the finally block restores the scheduler property, the tables and the properties file
 * on every outcome.
 */
package com.quaralia.dxp.action.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.dxp.action.WebActionTest;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.platform.sdk.domain.ColumnLink;
import com.quaralia.dxp.platform.sdk.domain.DataBase;
import com.quaralia.dxp.platform.sdk.domain.TableField;
import com.quaralia.dxp.platform.sdk.impl.DxpFlowSdk;
import com.quaralia.dxp.quartz.service.QuartzManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.LocalServerPort;

/** A table flow from a template between two MariaDB tables: enabled, run once through Quartz, disabled, deleted. */
class DxpFlowInfoApiImplTest extends WebActionTest
{
    /**
     * Random port of the embedded server. Both the node server row and the SDK base URL use it, so
     * both point at this running application.
     */
    @LocalServerPort
    private int port;

    @Autowired
    private DxpFlowInfoApi api;

    /**
     * Connection description for one side of the flow. Source and target share the same database
     * and differ only in name and table.
     */
    private static DataBase db(String name, String table) {
        DataBase db = new DataBase();
        db.setName(name);
        db.setUrl("jdbc:mysql://127.0.0.1:3306/dxp");
        db.setUsername("dxp");
        db.setPassword("dxp");
        db.setTablename(table);
        return db;
    }

    @Test
    void templateFlowIsEnabledRunOnceDisabledAndDeleted() throws Exception {
        // Random guids keep the node and server rows apart from rows left by earlier runs.
        String node = UUID.randomUUID().toString();
        String server = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,'1')", node, tag("n"));
        // The port is bound as text through String.valueOf. The host is loopback and the path is
        // "/".
        jdbc.update("insert into dxp_node_detail (rowguid, nodeguid, serverip, serverport, servername, usessl, status)"
                + " values (?,?,'127.0.0.1',?,'/',0,1)", server, node, String.valueOf(port));
        // The node.properties file in the lib path's keys folder names the node and server this
        // process acts as. The run log's serverguid is checked against it later.
        Path nodeProps = Paths.get(ClassPathUtil.getLibPath(), "keys", "node.properties");
        Files.createDirectories(nodeProps.getParent());
        // An existing file is kept in memory so the finally block can restore it byte for byte.
        // Null means there was none, and the file is deleted instead.
        byte[] oldProps = Files.exists(nodeProps) ? Files.readAllBytes(nodeProps) : null;
        Files.write(nodeProps, ("nodeguid=" + node + "\nserverguid=" + server + "\n").getBytes(StandardCharsets.UTF_8));
        String src = tag("t_src_");
        String tgt = tag("t_tgt_");
        // Both tables have the same two-column shape, so each column link can map a field onto
        // itself.
        jdbc.execute("create table " + src + " (id varchar(50) primary key, name varchar(100))");
        jdbc.execute("create table " + tgt + " (id varchar(50) primary key, name varchar(100))");
        // One source row gives the run something to move. The later dxp_transcount check expects
        // exactly one record for the run's batch.
        jdbc.update("insert into " + src + " values ('1','a')");
        // Selects Quartz as the scheduler for the application's calls during this run. It is
        // cleared in finally so it does not leak into other tests.
        System.setProperty("schedulerType", "quartz");
        try {
            // One link per column, with the same TableField object as source and target. id is
            // flagged as key with "1", and name with "0".
            List<ColumnLink> links = new ArrayList<>();
            for (String name : new String[] {"id", "name"}) {
                TableField f = new TableField();
                f.setName(name);
                f.setType("VARCHAR");
                f.setIsPk("id".equals(name) ? "1" : "0");
                ColumnLink link = new ColumnLink();
                link.setSourceField(f);
                link.setTargetField(f);
                links.add(link);
            }
            // createIntegraFlow posts to the running app and answers JSON text. Besides the two
            // databases, the links and a tag-derived flow name, the positional arguments are fixed
            // for this case.
            JSONObject created = JSON.parseObject(new DxpFlowSdk().createIntegraFlow("http://127.0.0.1:" + port, node,
                    db(tag("src"), src), db(tag("tgt"), tgt), "", "", null, tag("flow"), 3, true, 0, null, links, null,
                    3, 0, 0, 1, 30, 0, 0, null, 100, 1000));
            // success must be 1. The whole response is the assertion message, so a rejected create
            // shows its reason.
            assertEquals(1, created.getIntValue("success"), created.toJSONString());
            String flow = created.getString("flowguid");
            // The Quartz trigger uses flowguid;nodeguid as both name and group, hence
            // checkTriggers(key, key).
            String key = flow + ";" + node;
            List<String> flows = Collections.singletonList(flow);

            // created, the flow is enabled on its cron and run once at once
            assertTrue(QuartzManager.checkTriggers(key, key));
            // Status 1 in dxp_scheduler while the flow is scheduled; it must turn 0 after
            // disabling.
            assertEquals(1, (int) jdbc.queryForObject("select status from dxp_scheduler where flowguid=?",
                    Integer.class, flow));
            // A log row counts as finished once endtime is set.
            String ended = "select count(*) from dxp_scheduler_log where flowguid=? and endtime is not null";
            // Polls every 100 ms for at most 1200 rounds, about 120 seconds, and stops as soon as
            // one finished row exists. A run that never ends falls through to the assertions
            // below.
            for (int i = 0; i < 1200 && jdbc.queryForObject(ended, Integer.class, flow) == 0; i++) {
                Thread.sleep(100);
            }
            // queryForMap demands exactly one row, so a second log row for the flow fails here.
            Map<String, Object> log = jdbc.queryForMap("select status, batchnum, nodeguid, serverguid"
                    + " from dxp_scheduler_log where flowguid=?", flow);
            // The status is compared as text, so a numeric or a string column both match "1". The
            // log map is the failure message.
            assertEquals("1", String.valueOf(log.get("status")), log.toString());
            // The run must be logged against the server guid written into node.properties.
            assertEquals(server, log.get("serverguid"));
            // The transcount record is matched on the batch number taken from the log row.
            assertEquals(1, (int) jdbc.queryForObject("select count(*) from dxp_transcount where flowguid=?"
                    + " and batchnum=?", Integer.class, flow, log.get("batchnum")));

            // Status "0" disables the flow. The answer text must not contain the failure word.
            assertFalse(api.changeJobStatus(flows, "0").contains("失败"));
            // Disabling removes the Quartz trigger and resets the dxp_scheduler status.
            assertFalse(QuartzManager.checkTriggers(key, key));
            assertEquals(0, (int) jdbc.queryForObject("select status from dxp_scheduler where flowguid=?",
                    Integer.class, flow));

            // Deletion is soft: the flow row stays, and its publishstatus becomes -2.
            api.deleteIntegraFlowInfo(flows);
            assertEquals(-2, (int) jdbc.queryForObject("select publishstatus from dxp_flow_info where rowguid=?",
                    Integer.class, flow));
        }
        finally {
            // Cleanup runs whether or not an assertion failed. The tables are dropped by the same
            // generated names.
            System.clearProperty("schedulerType");
            jdbc.execute("drop table " + src);
            jdbc.execute("drop table " + tgt);
            // Restores the earlier node.properties, or deletes the file if none existed.
            if (oldProps != null) {
                Files.write(nodeProps, oldProps);
            }
            else {
                Files.delete(nodeProps);
            }
        }
    }
}
