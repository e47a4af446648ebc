/*
 * Calls each DxpFlowInterface operation over HTTP against this started program and checks both the
 * JSON answers and the rows left in the database. Each test gets a fresh node. WebActionTest
 * supplies jdbc and tag, which makes unique names, while node() and flow() seed the rows that the
 * SDK calls refer to. The tests cover package upload, DAG flows, run listing and counting, data
 * source sync, model jobs, statistics after DxpTransCountMergerJob, integration flow deletion,
 * real-time tasks and history monitors.
 */
package com.quaralia.dxp.platform.sdk.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;
import com.quaralia.dxp.platform.sdk.DataCenterSdk;
import com.quaralia.dxp.platform.sdk.domain.DagHop;
import com.quaralia.dxp.platform.sdk.domain.DataBase;
import com.quaralia.dxp.platform.sdk.domain.DataSource;
import com.quaralia.dxp.platform.sdk.domain.Frequency;
import com.quaralia.dxp.platform.sdk.domain.ModelFlowType;
import com.quaralia.dxp.platform.sdk.inface.DxpFlowInterface;
import com.quaralia.dxp.transcount.task.DxpTransCountMergerJob;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.web.server.LocalServerPort;

/** The SDK's jobs through DataCenterSdk.getInstance("DXP"), each against the started program. */
class DxpFlowSdkTest extends WebActionTest
{
    @LocalServerPort
    private int port;

    /**
     * Every call on this instance passes url explicitly, and url is set per test in node().
     */
    private final DxpFlowInterface sdk = DataCenterSdk.getInstance("DXP");

    private String url;

    private String node;

    /**
     * Runs before each test, so url carries the port of the started program and every test gets
     * its own node row.
     */
    @BeforeEach
    void node() {
        url = "http://127.0.0.1:" + port;
        node = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype, ordernum) values (?,?,'1',0)", node, tag("n"));
    }

    /**
     * Inserts a flow of the given type on this test's node, with generatestatus 2 and
     * publishstatus 1. Types 02 and 03 are used below, and 04 is the type a DAG flow is saved as.
     */
    private String flow(String type) {
        String flow = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, nodeguid, generatestatus, publishstatus)"
                + " values (?,?,?,?,2,1)", flow, tag("f"), type, node);
        return flow;
    }

    @Test
    void packageIsUploadedAskedForAndDeleted(@TempDir File dir) throws Exception {
        // The zip lives in JUnit's temp directory, which is cleaned up after the test.
        File zip = new File(dir, "flow.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("main.kjb"));
            out.write("<job><name>main</name></job>".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        Frequency once = new Frequency();
        once.setSchedulerType(0);
        String flow = UUID.randomUUID().toString();

        // The flow guid is chosen here, so its row can be looked up directly once createFlow
        // answers with code "200".
        JSONObject created = JSON.parseObject(sdk.createFlow(url, flow, tag("upload"), "flow.zip", zip.getPath(), node,
                false, once, "", 128, 512, "hdp"));
        assertEquals("200", created.getString("code"), created.toJSONString());
        assertEquals(2, (int) jdbc.queryForObject("select generatestatus from dxp_flow_info where rowguid=?",
                Integer.class, flow));
        JSONObject status = JSON.parseObject(sdk.getJobStatus(url, flow));
        // getJobStatus is expected to report success 1 for the flow just created.
        assertEquals(1, status.getIntValue("success"), status.toJSONString());
        assertTrue(sdk.getNodeList(url, "").contains(node));

        // deleteJob answers with a fixed success message, compared exactly.
        assertEquals("删除成功", JSON.parseObject(sdk.deleteJob(url, flow)).getString("msg"));
    }

    @Test
    void dagFlowJoinsTwoFlows() {
        String first = flow("02");
        String second = flow("02");
        DagHop hop = new DagHop();
        hop.setFrom(first);
        hop.setTo(second);
        String dag = UUID.randomUUID().toString();

        // The numeric arguments are passed through as given, and the checks only cover the DAG
        // row, saved as flowtype 04, and one dxp_flow_relate row per member flow.
        JSONObject created = JSON.parseObject(sdk.createDagFlow(url, dag, tag("dag"), "admin",
                Arrays.asList(first, second), Arrays.asList(hop), 1, 0, 30, 0, 0, 0, 0));
        assertEquals(1, created.getIntValue("success"), created.toJSONString());
        assertEquals("04", jdbc.queryForObject("select flowtype from dxp_flow_info where rowguid=?", String.class, dag));
        assertEquals(2, (int) jdbc.queryForObject("select count(*) from dxp_flow_relate where flowguid=?",
                Integer.class, dag));
    }

    @Test
    void runsOfAFlowAreListedAndCounted() {
        String flow = flow("03");
        // One run has status 1 and one has 0, so both listing and counting must include runs
        // whatever their status.
        for (String status : Arrays.asList("1", "0")) {
            jdbc.update("insert into dxp_scheduler_log (rowguid, flowguid, batchnum, status, starttime, endtime)"
                    + " values (?,?,?,?,now(),now())", UUID.randomUUID().toString(), flow, tag("b"), status);
        }
        // Page 0 with size 10 covers both runs, and the count comes back as the string "2".
        JSONArray runs = JSON.parseArray(sdk.getBatchInfoByFlowguid(url, flow, "0", "10"));
        assertEquals(2, runs.size(), runs.toJSONString());
        assertEquals(flow, runs.getJSONObject(0).getString("flowguid"));
        assertEquals("2", sdk.getBatchInfoCountByFlowguid(url, flow));
    }

    @Test
    void executionTotalsOfANewFlowAreAnswered() {
        // A flow with no runs must still answer 0 totals. getInteger on an absent key gives null,
        // which would fail the equals.
        JSONObject total = JSON.parseObject(sdk.getExecuteTotalCount(url, flow("03")));
        assertEquals(Integer.valueOf(0), total.getInteger("totalsuccess"), String.valueOf(total));
        assertEquals(Integer.valueOf(0), total.getInteger("totalerrorexecute"));
    }

    /** A MariaDB data source synced to the node. */
    private JSONObject sync(String name) {
        // Describes a source of dbtype mysql at jdbc:mysql on port 3306 for this test's node, and
        // returns the parsed answer carrying success and dsid.
        DataSource ds = new DataSource();
        ds.setName(name);
        ds.setDbtype("mysql");
        ds.setUrl("jdbc:mysql://127.0.0.1:3306/dxp");
        ds.setUsername("dxp");
        ds.setPassword("dxp");
        ds.setDbname("dxp");
        ds.setNodeGuid(node);
        return JSON.parseObject(sdk.syncDataSource(url, "", ds));
    }

    @Test
    void dataSourceIsSyncedToTheNodeAndRemoved() {
        String name = tag("ds");
        JSONObject synced = sync(name);
        assertEquals(1, synced.getIntValue("success"), synced.toJSONString());
        String dsId = synced.getString("dsid");
        // The synced source must appear in view_datasource under the returned dsid, and must be
        // gone after delDataSource.
        assertEquals(name, jdbc.queryForObject("select dsname from view_datasource where dsid=?", String.class, dsId));
        JSONObject removed = JSON.parseObject(sdk.delDataSource(url, dsId));
        assertEquals(1, removed.getIntValue("success"), removed.toJSONString());
        assertEquals(0, (int) jdbc.queryForObject("select count(*) from view_datasource where dsid=?", Integer.class,
                dsId));
    }

    @Test
    void modelJobIsCreatedFoundAndDeleted() {
        // the query engine's data source is one the node has already
        String view = tag("view");
        // createJob gets view as its data source name, so the sync has to run before it.
        sync(view);
        String model = UUID.randomUUID().toString();
        JSONObject created = JSON.parseObject(sdk.createJob(url, tag("model"), model, tag("hive"),
                "jdbc:mysql://127.0.0.1:3306/dxp", "dxp", "dxp", "dxp", view, "jdbc:mysql://127.0.0.1:3306/dxp", node,
                "dxp", ModelFlowType.EDC, "admin", "", ""));
        // success comes back here as the string "1", unlike the integer success fields of the
        // other calls.
        assertEquals("1", created.getString("success"), created.toJSONString());
        String info = sdk.getFlowInfoByModelGuid(url, model);
        // Only the array shape of the answer is checked.
        assertTrue(info.startsWith("["), info);
        String deleted = sdk.deleteModel(url, model);
        // The delete answer is matched only on a success word it contains.
        assertTrue(deleted.contains("成功"), deleted);
    }

    @Test
    void statisticsAnswerTheRunsOfAFlow() throws Exception {
        String flow = flow("02");
        String ou = tag("ou");
        // Source, target and owning ou are set so the per-ou calls below find this flow, and
        // subscribetype and integrationtype are set along with them.
        jdbc.update("update dxp_flow_info set subscribetype='01', integrationtype='1', sourceouguid=?, targetouguid=?,"
                + " ouguid=? where rowguid=?", ou, "to" + ou, ou, flow);
        Date now = new Date();
        // Two runs of 3 and 4 rows, each with 1 error and both ending now, give totals of 7 and 2
        // across 2 runs.
        for (int rows : new int[] { 3, 4 }) {
            // Each batch number is the timestamp followed by the row count, so the two batches
            // differ even within one second.
            String batch = new SimpleDateFormat("yyyyMMddHHmmss").format(now) + rows;
            jdbc.update("insert into dxp_transcount (rowguid, flowguid, batchnum, totalsuccess, totalerror)"
                    + " values (?,?,?,?,1)", UUID.randomUUID().toString(), flow, batch, rows);
            jdbc.update("insert into dxp_scheduler_log (rowguid, flowguid, batchnum, status, starttime, endtime)"
                    + " values (?,?,?,'1',?,?)", UUID.randomUUID().toString(), flow, batch, new Timestamp(now.getTime()),
                    new Timestamp(now.getTime()));
        }
        // The merger job is called directly with a null context, so its execute must not use the
        // context; the statistics below read what it merged.
        new DxpTransCountMergerJob().execute(null);

        JSONObject today = JSON.parseObject(sdk.getCountAndTimes(url, "day", flow, ou, "to" + ou));
        assertEquals(7, today.getIntValue("count"), today.toJSONString());
        assertEquals(2, today.getIntValue("times"));
        JSONObject total = JSON.parseObject(sdk.getTotalCountByFlowguid(url, flow));
        assertEquals(7, total.getIntValue("totalcount"), total.toJSONString());
        assertEquals(2, total.getIntValue("times"));
        JSONObject byOu = JSON.parseObject(sdk.getTransInfoByOuGuid(url, ou));
        assertEquals(7, byOu.getIntValue("totalsuccess"), byOu.toJSONString());
        // totalerror 2 is one error from each run, and list holds one entry for the single flow of
        // this ou.
        assertEquals(2, byOu.getIntValue("totalerror"));
        assertEquals(1, byOu.getJSONArray("list").size());
        // The weekly list for type 01 is expected to hold one entry with totalnum 7.
        JSONArray week = JSON.parseArray(sdk.queryWeeklyDataCountList(url, "01", ou));
        assertEquals(1, week.size(), week.toJSONString());
        assertEquals(7, week.getJSONObject(0).getIntValue("totalnum"));

        // a run last month: month answers this month's runs once each, not the merged total once per run
        Timestamp lastMonth = Timestamp.valueOf(new Timestamp(now.getTime()).toLocalDateTime().minusMonths(1));
        // This run is dated a month back and added after the merge, so month must still answer 7
        // and 2; counting it would give 12 and 3.
        String batch = new SimpleDateFormat("yyyyMMddHHmmss").format(lastMonth) + 5;
        jdbc.update("insert into dxp_transcount (rowguid, flowguid, batchnum, totalsuccess, totalerror)"
                + " values (?,?,?,5,0)", UUID.randomUUID().toString(), flow, batch);
        jdbc.update("insert into dxp_scheduler_log (rowguid, flowguid, batchnum, status, starttime, endtime)"
                + " values (?,?,?,'1',?,?)", UUID.randomUUID().toString(), flow, batch, lastMonth, lastMonth);
        JSONObject month = JSON.parseObject(sdk.getCountAndTimes(url, "month", flow, ou, "to" + ou));
        assertEquals(7, month.getIntValue("count"), month.toJSONString());
        assertEquals(2, month.getIntValue("times"));
    }

    @Test
    void integrationFlowIsDeleted() {
        String flow = flow("02");
        // Deleting marks the flow with publishstatus -2 and keeps the row, which is read back.
        JSONObject deleted = JSON.parseObject(sdk.deleteIntegraFlow(url, Arrays.asList(flow)));
        assertEquals(1, deleted.getIntValue("success"), deleted.toJSONString());
        assertEquals(-2, (int) jdbc.queryForObject("select publishstatus from dxp_flow_info where rowguid=?",
                Integer.class, flow));
    }

    @Test
    void realTimeTaskIsCreatedStartedListedStoppedAndDeleted() {
        // Creating the task returns its flowguid, which every later call uses.
        String task = JSON.parseObject(sdk.createFlinkSqlTask(url, "", tag("rt"), node, "insert into b select * from a",
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList()))
                .getString("flowguid");
        // Switch 1 starts the task. Its status description is itself a JSON string, parsed a
        // second time to read status 1.
        assertEquals(1, JSON.parseObject(sdk.realTimeJobSwtich(url, 1, task, "admin", "1")).getIntValue("success"));
        assertTrue(sdk.queryRealtimeTaskFunList(url, 0, 1000).contains(task));
        String status = JSON.parseObject(sdk.getRealtimeTaskStatus(url, task)).getString("description");
        assertEquals("1", JSON.parseObject(status).getString("status"), status);
        assertEquals(1, JSON.parseObject(sdk.realTimeJobSwtich(url, 0, task, "admin", "0")).getIntValue("success"));
        assertEquals(1, JSON.parseObject(sdk.deleteRealTimeJob(url, task)).getIntValue("success"));
        // A second delete answers success 0, so deleting a task that no longer exists is reported
        // rather than treated as done.
        assertEquals(0, JSON.parseObject(sdk.deleteRealTimeJob(url, task)).getIntValue("success"));
    }

    @Test
    void historyMonitorIsCreatedEditedSwitchedAndDeleted() {
        DataBase db = new DataBase();
        // The database description sets only servername '/'.
        db.setServername("/");
        JSONObject created = JSON.parseObject(sdk.createHistoryMonitor(url, node, db, tag("ou"), "", tag("hm"),
                new String[] { "T_A" }, "history", "cf", 1));
        assertEquals(1, created.getIntValue("success"), created.toJSONString());
        String flow = created.getString("flowguid");
        // The topic the monitor is given contains its flow guid.
        assertTrue(created.getString("topic").contains(flow));
        assertEquals(1, JSON.parseObject(sdk.editHistoryMonitor(url, flow, new String[] { "T_B" }, 1))
                .getIntValue("success"));
        assertEquals(1, JSON.parseObject(sdk.editHistoryMonitorStatus(url, flow, 0)).getIntValue("success"));
        assertEquals(1, JSON.parseObject(sdk.deleteHistoryMonitor(url, flow)).getIntValue("success"));
        // As with real-time tasks, a second delete answers success 0.
        assertEquals(0, JSON.parseObject(sdk.deleteHistoryMonitor(url, flow)).getIntValue("success"));
    }
}
