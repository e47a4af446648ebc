package com.quaralia.dxp.platform.sdk.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;
import com.quaralia.dxp.platform.sdk.DataCenterSdk;
import com.quaralia.dxp.platform.sdk.domain.DagHop;
import com.quaralia.dxp.platform.sdk.domain.DataSource;
import com.quaralia.dxp.platform.sdk.domain.Frequency;
import com.quaralia.dxp.platform.sdk.domain.ModelFlowType;
import com.quaralia.dxp.platform.sdk.inface.DxpFlowInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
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

    private final DxpFlowInterface sdk = DataCenterSdk.getInstance("DXP");

    private String url;

    private String node;

    @BeforeEach
    void node() {
        url = "http://127.0.0.1:" + port;
        node = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype, ordernum) values (?,?,'1',0)", node, tag("n"));
    }

    private String flow(String type) {
        String flow = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, nodeguid, generatestatus, publishstatus)"
                + " values (?,?,?,?,2,1)", flow, tag("f"), type, node);
        return flow;
    }

    @Test
    void packageIsUploadedInSlicesAskedForAndDeleted(@TempDir File dir) throws Exception {
        File zip = new File(dir, "flow.zip");
        byte[] filler = new byte[3 * 1024 * 1024];
        new Random(1).nextBytes(filler);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("main.kjb"));
            out.write("<job><name>main</name></job>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("data.bin"));
            out.write(filler);
            out.closeEntry();
        }
        Frequency once = new Frequency();
        once.setSchedulerType(0);
        String flow = UUID.randomUUID().toString();

        JSONObject created = JSON.parseObject(sdk.createFlow(url, flow, tag("upload"), "flow.zip", zip.getPath(), node,
                false, once, "", 128, 512, "hdp"));
        assertEquals("200", created.getString("code"), created.toJSONString());
        assertEquals(2, (int) jdbc.queryForObject("select generatestatus from dxp_flow_info where rowguid=?",
                Integer.class, flow));
        JSONObject status = JSON.parseObject(sdk.getJobStatus(url, flow));
        assertEquals(1, status.getIntValue("success"), status.toJSONString());
        assertTrue(sdk.getNodeList(url, "").contains(node));

        assertEquals("删除成功", JSON.parseObject(sdk.deleteJob(url, flow)).getString("msg"));
        assertEquals(0, JSON.parseObject(sdk.getJobStatus(url, flow)).getIntValue("success"));
    }

    @Test
    void dagFlowJoinsTwoFlows() {
        String first = flow("02");
        String second = flow("02");
        DagHop hop = new DagHop();
        hop.setFrom(first);
        hop.setTo(second);
        String dag = UUID.randomUUID().toString();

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
        for (String status : Arrays.asList("1", "0")) {
            jdbc.update("insert into dxp_scheduler_log (rowguid, flowguid, batchnum, status, starttime, endtime)"
                    + " values (?,?,?,?,now(),now())", UUID.randomUUID().toString(), flow, tag("b"), status);
        }
        JSONArray runs = JSON.parseArray(sdk.getBatchInfoByFlowguid(url, flow, "0", "10"));
        assertEquals(2, runs.size(), runs.toJSONString());
        assertEquals(flow, runs.getJSONObject(0).getString("flowguid"));
        assertEquals("2", sdk.getBatchInfoCountByFlowguid(url, flow));
    }

    @Test
    void dataSourceIsSyncedToTheNodeAndRemoved() {
        DataSource ds = new DataSource();
        ds.setName(tag("ds"));
        ds.setDbtype("mysql");
        ds.setUrl("jdbc:mysql://127.0.0.1:3306/dxp");
        ds.setUsername("dxp");
        ds.setPassword("dxp");
        ds.setDbname("dxp");
        ds.setNodeGuid(node);

        JSONObject synced = JSON.parseObject(sdk.syncDataSource(url, "", ds));
        assertEquals(1, synced.getIntValue("success"), synced.toJSONString());
        String dsId = synced.getString("dsid");
        assertEquals(ds.getName(), jdbc.queryForObject("select dsname from view_datasource where dsid=?", String.class,
                dsId));
        JSONObject removed = JSON.parseObject(sdk.delDataSource(url, dsId));
        assertEquals(1, removed.getIntValue("success"), removed.toJSONString());
        assertEquals(0, (int) jdbc.queryForObject("select count(*) from view_datasource where dsid=?", Integer.class,
                dsId));
    }

    @Test
    void modelJobIsCreatedFoundAndDeleted() {
        String model = UUID.randomUUID().toString();
        JSONObject created = JSON.parseObject(sdk.createJob(url, tag("model"), model, tag("hive"),
                "jdbc:mysql://127.0.0.1:3306/dxp", "dxp", "dxp", "dxp", tag("view"), "jdbc:mysql://127.0.0.1:3306/dxp",
                node, "dxp", ModelFlowType.EIANALYSE, "admin", "", ""));
        assertEquals("1", created.getString("success"), created.toJSONString());
        String info = sdk.getFlowInfoByModelGuid(url, model);
        assertTrue(info.startsWith("["), info);
        String deleted = sdk.deleteModel(url, model);
        assertTrue(deleted.contains("成功"), deleted);
    }
}
