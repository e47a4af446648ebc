/*
 * Calls the platform's REST endpoints the way outside programs do and checks the rows and files
 * they leave behind. Tests seed nodes, flows, scheduler logs and transfer counts with jdbc, then
 * post JSON and parse the answer. Some calls go through DxpSliceUploadUtil or DxpFlowSdk, which
 * build their URLs from the injected server port. The package upload must run checkMD5, then
 * saveBlocks, then finishUpload, all with the same flow guid and MD5. Created database tables and
 * log directories are removed in finally blocks.
 */
package com.quaralia.dxp.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;
import com.quaralia.dxp.platform.sdk.domain.ColumnLink;
import com.quaralia.dxp.platform.sdk.domain.DataBase;
import com.quaralia.dxp.platform.sdk.domain.TableField;
import com.quaralia.dxp.platform.sdk.impl.DxpFlowSdk;
import com.quaralia.dxp.util.DxpSliceUploadUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.util.FileSystemUtils;

/** The REST calls other programs make: table flows, flow packages in slices, and the counts of a run. */
class DxpRestCallsTest extends WebActionTest
{
    /**
     * The random port the test server listens on; the SDK calls build their base URL from it.
     */
    @LocalServerPort
    private int port;

    @Test
    void flowPackageIsUploadedInSlicesAndScheduled(@TempDir File dir) throws Exception {
        String node = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,'1')", node, tag("n"));
        // The package is a zip holding one main.kjb job file. Its MD5 is then written as two
        // lowercase hex digits per byte.
        File zip = new File(dir, "flow.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("main.kjb"));
            out.write("<job><name>main</name></job>".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip.toPath()))) {
            md5.append(String.format("%02x", b));
        }
        String flow = UUID.randomUUID().toString();
        JSONObject in = new JSONObject();
        in.put("flowGuid", flow);
        in.put("flowName", tag("upload"));
        in.put("fileMD5", md5.toString());
        in.put("nodeGuid", node);
        in.put("fileName", "flow.zip");
        // checkMD5 comes first. For this new file it answers code 200 with uploadSuccess 0 inside
        // a JSON string nested under text.
        JSONObject checked = JSON.parseObject(post("/rest/dxpJobUpload/checkMD5", in.toJSONString()));
        assertEquals("200", checked.getString("code"), checked.toJSONString());
        assertEquals("0", JSON.parseObject(checked.getString("text")).getString("uploadSuccess"));

        // Sends the zip in slices to the saveBlocks endpoint under the same MD5, flow guid and
        // file name.
        assertTrue(new DxpSliceUploadUtil().saveBlocks("http://127.0.0.1:" + port + "/rest/dxpJobUpload/saveBlocks", zip, "",
                md5.toString(), flow, "flow.zip"));

        // finishUpload reuses the same request with a frequency JSON string and startImmediate
        // false added.
        in.put("frequency", "{\"schedulerType\":0,\"intervalSeconds\":0,\"intervalMinutes\":0,\"hour\":0,"
                + "\"minutes\":0,\"weekDay\":0}");
        in.put("startImmediate", false);
        JSONObject finished = JSON.parseObject(post("/rest/dxpJobUpload/finishUpload", in.toJSONString()));
        assertEquals("200", finished.getString("code"), finished.toJSONString());
        // After finishing, the flow row has generatestatus 2 and an attachment guid, and exactly
        // one scheduler row exists.
        assertEquals(2, (int) jdbc.queryForObject("select generatestatus from dxp_flow_info where rowguid=?",
                Integer.class, flow));
        assertNotNull(jdbc.queryForObject("select flowattachguid from dxp_flow_info where rowguid=?", String.class,
                flow));
        assertEquals(1, (int) jdbc.queryForObject("select count(*) from dxp_scheduler where flowguid=?", Integer.class,
                flow));
    }

    /** A flow is updated by a call that names no xms or xmx. */
    @Test
    void flowIsUpdatedWithoutHeapSizes() {
        String node = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,'1')", node, tag("n"));
        String flow = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, nodeguid) values (?,?,'01',?)", flow,
                tag("f"), node);
        JSONObject in = new JSONObject();
        in.put("flowGuid", flow);
        in.put("flowName", tag("renamed"));
        // The request carries only guid, name, frequency and startImmediate, yet the flow must
        // still be renamed.
        in.put("frequency", "{\"schedulerType\":0}");
        in.put("startImmediate", false);
        JSONObject updated = JSON.parseObject(post("/rest/dxpJobUpload/updateDxpFlow", in.toJSONString()));
        assertEquals("200", updated.getString("code"), updated.toJSONString());
        assertEquals(in.getString("flowName"), jdbc.queryForObject("select flowname from dxp_flow_info where rowguid=?",
                String.class, flow));
    }

    /** The development flow list filtered by the status of each flow's latest run. */
    @Test
    void devFlowsAreListedByTheirLastRunStatus() {
        String flow = UUID.randomUUID().toString();
        String name = tag("dev");
        // A flow of type 02 with one log row of status 1 started now, so its latest run has status
        // 1.
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype) values (?,?,'02')", flow, name);
        jdbc.update("insert into dxp_scheduler_log (rowguid, flowguid, status, starttime) values (?,?,'1',now())",
                UUID.randomUUID().toString(), flow);
        JSONObject in = JSON.parseObject("{\"first\":0,\"pageSize\":10,\"publishstatus\":9,\"flowType\":\"02\","
                + "\"logstatus\":\"1\",\"isGovernance\":false}");
        in.put("flowName", name);
        // flowName narrows the list to the seeded flow and logstatus 1 matches its latest run. The
        // answer is a bare JSON array, and the row shows the status as its text label, not the
        // code.
        JSONArray rows = JSON.parseArray(post("/rest/dxpFlowRest/getDxpFlowList", in.toJSONString()));
        assertEquals(1, rows.size());
        assertEquals(flow, rows.getJSONObject(0).getString("flowGuid"));
        assertEquals("交换成功", rows.getJSONObject(0).getString("logstatus"));
    }

    @Test
    void transCountOfARunFromItsLogOrTheDatabase() throws Exception {
        String fromDb = "b" + UUID.randomUUID().toString().substring(0, 8);
        // The table row holds totalsuccess 7 and totalerror 2 for its batch. No log directory is
        // created for this batch, so the counts come from the database.
        jdbc.update("insert into dxp_transcount (rowguid, flowguid, batchnum, totalsuccess, totalerror, totallength,"
                + " totalseconds, successinsert, successupdate, successdelete, errorinsert, errorupdate, errordelete)"
                + " values (?,?,?,7,2,0,1,7,0,0,2,0,0)", UUID.randomUUID().toString(), "f", fromDb);
        JSONObject counts = JSON.parseObject(post("/rest/dxpNode/getTransCount", "{\"batchNum\":\"" + fromDb + "\"}"));
        assertEquals(7, counts.getIntValue("totalSuccess"));
        assertEquals(2, counts.getIntValue("totalError"));

        String fromLog = "b" + UUID.randomUUID().toString().substring(0, 8);
        // The second batch gets a log directory named after its batch number under
        // KETTLE_HOME/logs.
        Path logs = Paths.get(EpointBoosterConstant.KETTLE_HOME, "logs", fromLog);
        Files.createDirectories(logs);
        // Each line holds separator-joined counts after the INFO prefix. The answer takes the last
        // success line, not a sum: totalSuccess 40 rather than 1 + 40 = 41, successUpdate 10 from
        // its fifth field, and totalError 3 from the error line.
        Files.write(logs.resolve("transsuccesscount.log"),
                Arrays.asList("INFO - 1#epoint#10#epoint#5#epoint#1#epoint#0#epoint#0",
                        "INFO - 40#epoint#2048#epoint#9#epoint#30#epoint#10#epoint#0"));
        Files.write(logs.resolve("transerrorcount.log"),
                Arrays.asList("INFO - 3#epoint#0#epoint#0#epoint#3#epoint#0#epoint#0"));
        try {
            counts = JSON.parseObject(post("/rest/dxpNode/getTransCount", "{\"batchNum\":\"" + fromLog + "\"}"));
        }
        finally {
            // The directory is deleted right after the call, even if the call throws.
            FileSystemUtils.deleteRecursively(logs);
        }
        assertEquals(40, counts.getIntValue("totalSuccess"));
        assertEquals(10, counts.getIntValue("successUpdate"));
        assertEquals(3, counts.getIntValue("totalError"));
    }

    /**
     * Builds a TableField; pk is a string flag, "1" for the key column and "0" otherwise.
     */
    private static TableField field(String name, String type, String pk) {
        TableField f = new TableField();
        f.setName(name);
        f.setType(type);
        f.setIsPk(pk);
        return f;
    }

    @Test
    void tableFlowIsCreatedByCallBetweenTwoMariaDbTables() {
        String node = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,'1')", node, tag("n"));
        String src = tag("t_src_");
        String tgt = tag("t_tgt_");
        // Both tables have identical columns, so each ColumnLink can map a field to itself.
        jdbc.execute("create table " + src + " (id varchar(50) primary key, name varchar(100))");
        jdbc.execute("create table " + tgt + " (id varchar(50) primary key, name varchar(100))");
        try {
            DataBase from = new DataBase();
            from.setName(tag("src"));
            from.setUrl("jdbc:mysql://127.0.0.1:3306/dxp");
            from.setUsername("dxp");
            from.setPassword("dxp");
            from.setTablename(src);
            DataBase to = new DataBase();
            to.setName(tag("tgt"));
            to.setUrl("jdbc:mysql://127.0.0.1:3306/dxp");
            to.setUsername("dxp");
            to.setPassword("dxp");
            to.setTablename(tgt);
            List<ColumnLink> links = new ArrayList<>();
            // The same TableField object serves as both source and target of its link.
            for (TableField f : Arrays.asList(field("id", "VARCHAR", "1"), field("name", "VARCHAR", "0"))) {
                ColumnLink link = new ColumnLink();
                link.setSourceField(f);
                link.setTargetField(f);
                links.add(link);
            }
            String flowName = tag("flow");
            // full exchange (truncate) every day at 01:30
            JSONObject created = JSON.parseObject(new DxpFlowSdk().createIntegraFlow("http://127.0.0.1:" + port, node,
                    from, to, "", "", null, flowName, 3, true, 0, null, links, null, 3, 0, 0, 1, 30, 0, 0, null, 100,
                    1000));
            // The answer must show success 1 and a flowguid. The flow row must carry the given
            // name, with one scheduler row.
            assertEquals(1, created.getIntValue("success"), created.toJSONString());
            String flow = created.getString("flowguid");
            assertEquals(flowName, jdbc.queryForObject("select flowname from dxp_flow_info where rowguid=?", String.class,
                    flow));
            assertEquals(1, (int) jdbc.queryForObject("select count(*) from dxp_scheduler where flowguid=?",
                    Integer.class, flow));
        }
        finally {
            // Dropping in finally keeps the two created tables from outliving a failed test.
            jdbc.execute("drop table " + src);
            jdbc.execute("drop table " + tgt);
        }
    }

    @Test
    void markedColumnIsMaskedInBothPushesOfATimestampFlow() {
        String node = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,'1')", node, tag("n"));
        String flow = UUID.randomUUID().toString();
        // A timestamp-template flow request in single-quoted JSON, which fastjson accepts. It uses
        // ts as timefield, turns history sync on, marks column name with 1 and starts with an
        // empty screencondition.
        JSONObject in = JSON.parseObject("{'isTruncate':'N','synHistoryData':'Y','rowset':'500','timefield':'ts',"
                + "'templateCode':'010','screencondition':'[]','addColumnlist':[{'field':'id','type':'UUID'}],"
                + "'columnLinklist':[{'sourceField':'id','targetField':'id','isPk':true},{'sourceField':'ts',"
                + "'targetField':'ts'},{'sourceField':'name','targetField':'name','mark':'1'}],'dxpScheduler':"
                + "{'schedulertype':0,'intervalseconds':0,'intervalMinutes':0,'hour':0,'minutes':0,'weekday':0}}");
        // Source and target share one connection but get separately tagged data source and table
        // names.
        for (String db : new String[] {"sourceDataBase", "targetDataBase"}) {
            in.put(db, JSON.parseObject("{'url':'jdbc:mysql://127.0.0.1:3306/dxp','username':'dxp','password':'dxp'}"));
            in.getJSONObject(db).fluentPut("name", tag("ds")).put("tablename", tag("t_"));
        }
        in.fluentPut("nodeGuid", node).fluentPut("flowGuid", flow).put("flowName", tag("flow"));
        assertEquals("创建成功", post("/rest/dxpFlowRest/createFlow", in.toJSONString()));
        // Generated transformations are stored in frame_attachstorage under the flow guid. Both
        // push files must send table input straight into the watermark masking step.
        List<byte[]> ktrs = jdbc.queryForList("select content from frame_attachstorage where cliengguid=? and "
                + "attachfilename like '%推送.ktr'", byte[].class, flow);
        assertEquals(2, ktrs.size());
        for (byte[] ktr : ktrs) {
            assertTrue(new String(ktr, StandardCharsets.UTF_8).contains("<from>表输入</from><to>水印脱敏</to>"));
        }
        // with filter terms, no hop leads round the watermark into the filter
        flow = UUID.randomUUID().toString();
        in.fluentPut("flowGuid", flow).fluentPut("flowName", tag("flow"))
                .put("screencondition", "[{'name':'name','type':'eq','value':'a'}]");
        assertEquals("创建成功", post("/rest/dxpFlowRest/createFlow", in.toJSONString()));
        // This check scans every attachment of the second flow, not only the push files.
        for (byte[] ktr : jdbc.queryForList("select content from frame_attachstorage where cliengguid=?", byte[].class, flow)) {
            assertFalse(new String(ktr, StandardCharsets.UTF_8).contains("<from>表输入</from><to>过滤记录</to>"));
        }
    }
}
