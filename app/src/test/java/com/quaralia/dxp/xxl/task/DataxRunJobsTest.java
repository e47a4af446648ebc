/*
 * Runs the platform's DataX-backed jobs end to end against the test database and checks the rows
 * and files each run leaves. Before each test, registeredNodeAndSource writes a node and its
 * server, a mysql datasource that points back at the test database, and a presto-hive link, and it
 * rewrites keys/node.properties to name that node. After each test, nodeRemoved deletes the node
 * rows and restores any earlier properties file. Helpers build a registered source table, a model
 * and a two-step design, and endedRun polls dxp_scheduler_log for a finished run. Tests drive the
 * actions through call, post and upload, or invoke the two injected handlers directly.
 */
package com.quaralia.dxp.xxl.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.dxp.action.WebActionTest;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.job.common.vo.ReturnT;
import com.quaralia.job.executor.handler.JobContextInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The jobs that end in the DataX runner (getDataxCommand, run in DATAX_HOME/bin), started as the platform starts them,
 * on tables of this MariaDB: a published model (EPOINT-MODEL-JOB), a model run in the designer, a table import
 * (DxpModelTableImportJob), a file import (ImportFileThread) and a flow of createDataxFlow (EPOINT-DXP-DG-DB, then EPOINT-DATAX-HIVE-FULL). Each run
 * is logged from the files the runner leaves.
 */
class DataxRunJobsTest extends WebActionTest
{
    /**
     * Handler that takes a JSON parameter naming the flow and node, and returns the read count as
     * its content.
     */
    @Autowired
    private DGDatabaseExecute dgDatabase;

    /**
     * Handler that takes a "flow;node" string as its parameter.
     */
    @Autowired
    private DataxJobExecute dataxHive;

    /**
     * Guid of the node inserted for each test; every request sends it as nodeGuid, and it is
     * deleted afterwards.
     */
    private String node;
    private Integer ds;
    /**
     * Bytes of keys/node.properties as found before the test, or null if there was no such file.
     */
    private byte[] nodeProperties;

    @BeforeEach
    void registeredNodeAndSource() throws Exception {
        node = tag("node");
        String server = tag("server");
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype, appname) values (?, ?, '1', 'dxp')", node, node);
        jdbc.update("insert into dxp_node_detail (rowguid, nodeguid, serverip, serverport, servername) values (?, ?,"
                + " '127.0.0.1', '8080', '/')", server, node);
        // The keys directory may not exist yet; createDirectories does nothing if it already does.
        Files.createDirectories(Paths.get(ClassPathUtil.getLibPath(), "keys"));
        // The existing file is kept before it is overwritten, so nodeRemoved can write it back.
        nodeProperties = Files.exists(Paths.get(ClassPathUtil.getLibPath(), "keys", "node.properties"))
                ? Files.readAllBytes(Paths.get(ClassPathUtil.getLibPath(), "keys", "node.properties")) : null;
        Files.write(Paths.get(ClassPathUtil.getLibPath(), "keys", "node.properties"),
                ("nodeguid=" + node + "\nserverguid=" + server + "\n").getBytes(StandardCharsets.UTF_8));
        String name = tag("center");
        // The datasource reuses the application's own spring.datasource URL and credentials, so
        // every source and target in these tests is the same database.
        jdbc.update("insert into datasource (dsname, dstype, conntype, connectionstring, loginuser, loginpwd)"
                + " values (?, 'mysql', '1', ?, ?, ?)", name, ConfigUtil.getConfigValue("spring.datasource.url"),
                ConfigUtil.getConfigValue("spring.datasource.username"),
                ConfigUtil.getConfigValue("spring.datasource.password"));
        // dsid is generated on insert, so it is read back by name.
        ds = jdbc.queryForObject("select dsid from datasource where dsname = ?", Integer.class, name);
        // The Presto side and the Hive side of the relation both point at that one datasource.
        jdbc.update("insert into dxp_presto_hive_relate (rowguid, prestodsid, hivedsid) values (?, ?, ?)", tag("r"), ds,
                ds);
    }

    /** The node goes again: one node only may carry this program's appname (the node pages refuse a second). */
    @AfterEach
    void nodeRemoved() throws Exception {
        jdbc.update("delete from dxp_node_detail where nodeguid = ?", node);
        jdbc.update("delete from dxp_node where rowguid = ?", node);
        if (nodeProperties != null) {
            Files.write(Paths.get(ClassPathUtil.getLibPath(), "keys", "node.properties"), nodeProperties);
        }
    }

    /**
     * Creates a two-column table and registers it in table_basicinfo, using the same string as
     * guid, table name and SQL name, with one table_struct row per column; returns that name.
     */
    private String sourceTable() {
        String table = tag("src");
        jdbc.execute("create table " + table + " (id int, name varchar(20))");
        jdbc.update("insert into table_basicinfo (tableguid, tablename, sql_tablename, dsid) values (?, ?, ?, ?)", table,
                table, table, ds);
        // tableid is generated on insert, and the struct rows need it.
        Integer id = jdbc.queryForObject("select tableid from table_basicinfo where tableguid = ?", Integer.class, table);
        jdbc.update("insert into table_struct (tableid, fieldname, fieldchinesename, fieldtype) values (?, 'id', 'id',"
                + " 'int'), (?, 'name', 'name', 'varchar')", id, id);
        return table;
    }

    /** The run's log row once it has ended: status and attachment of the zipped logs. */
    private Map<String, Object> endedRun(String flow) throws InterruptedException {
        // Polls up to 300 times at 100 ms, about 30 seconds; rows whose status is empty or null
        // fail the <> test and are skipped, and the newest remaining row is returned.
        for (int i = 0; i < 300; i++) {
            List<Map<String, Object>> rows = jdbc.queryForList("select status, attachguid from dxp_scheduler_log"
                    + " where flowguid = ? and status <> '' order by starttime desc", flow);
            if (!rows.isEmpty()) {
                return rows.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no ended run of " + flow);
    }

    /** A model made on the model pages, and its design: a source table into a new table out on this MariaDB. */
    private String model() {
        // pageLoad hands out a new flow guid, which save then stores with group, name, node and
        // datasource.
        String model = call("dxpmodelflowaddaction", "pageLoad").getJSONObject("viewData").getString("flowGuid");
        call("dxpmodelflowaddaction", "save", "viewData", Collections.singletonMap("flowGuid", model), "groupid",
                tag("grp"), "flowName", tag("model"), "nodeGuid", node, "prestodsid", String.valueOf(ds), "modelType", "1");
        return model;
    }

    /**
     * Returns the design as a one-element params list: a TableInputStep keyed "i" on a fresh
     * source table, linked to a TableExternalOutputStep keyed outStep that writes into the newly
     * created table out, mapping id to id and name to name.
     */
    private List<String> design(String outStep, String out) {
        String source = sourceTable();
        jdbc.execute("create table " + out + " (id int, name varchar(20))");
        String steps = "com.quaralia.dxp.development.model.flow.steps.";
        String links = "[{\"sourceField\":\"id\",\"targetField\":\"id\",\"isfield\":\"1\"},"
                + "{\"sourceField\":\"name\",\"targetField\":\"name\",\"isfield\":\"1\"}]";
        JSONObject design = JSON.parseObject("{\"linkDataArray\":[{\"from\":\"i\",\"to\":\"" + outStep + "\"}],"
                + "\"xms\":64,\"xmx\":256}");
        // Each step's id entry is a JSON string, not a nested object: the input one holds the
        // table and its tableid, and the output one holds its table, the datasource as
        // "dsid;mysql" and the column links.
        design.put("nodeDataArray", Arrays.asList(
                JSON.parseObject("{\"key\":\"i\",\"loc\":\"0 0\",\"name\":\"in\",\"type\":\"" + steps + "TableInputStep\"}")
                        .fluentPut("id", "{\"tableName\":\"" + source + "\",\"tableid\":\"" + jdbc.queryForObject(
                                "select tableid from table_basicinfo where tableguid = ?", String.class, source)
                                + "\",\"paramField\":\"id,name\"}"),
                JSON.parseObject("{\"key\":\"" + outStep + "\",\"loc\":\"9 0\",\"name\":\"out\",\"type\":\"" + steps
                        + "TableExternalOutputStep\"}").fluentPut("id", new JSONObject().fluentPut("tableName", out)
                                .fluentPut("dataSource", ds + ";mysql").fluentPut("columnLinkList", links).toJSONString())));
        return Collections.singletonList(design.toJSONString());
    }

    @Test
    void publishedModelRunsIntoTableOnMariadb() throws Exception {
        String outStep = tag("o");
        String out = tag("out");
        String model = model();
        // Publishing must report success before the list action can start the model.
        assertEquals("success", call("dxpmodeldesignjobaction", "publishJob", "flowGuid", model, "params",
                design(outStep, out)).getString("result"));

        // The start request selects the model by its guid in the grid's selectKeys.
        JSONObject grids = new JSONObject();
        grids.put("getDataGridData", Collections.singletonMap("selectKeys", Collections.singletonList(model)));
        assertTrue(msg(call("dxpmodeldatadeveloplistaction", "doJobWork", "grids", grids, "params",
                Collections.singletonList("start"))).endsWith("启动成功;"));
        // The run is logged under the output step's key, not the model guid, so the poll uses
        // outStep.
        Map<String, Object> run = endedRun(outStep);
        assertEquals("1", run.get("status"));
        // The zipped logs of the run are stored as an attachment tagged dxpmodellog.
        assertEquals("dxpmodellog", jdbc.queryForObject("select cliengtag from frame_attachinfo where attachguid = ?",
                String.class, run.get("attachguid")));
    }

    @Test
    void designerRunRecordsOutputTable() {
        String outStep = tag("o");
        String out = tag("out");
        String model = model();
        // A designer run needs no publish step; afterwards exactly one table_basicinfo row must
        // name out, with the output step key as flowguid and the model as modelguid.
        call("dxpmodeldesignjobaction", "runFLow", "flowGuid", model, "params", design(outStep, out));
        assertEquals(Collections.singletonList(outStep), jdbc.queryForList("select flowguid from table_basicinfo"
                + " where sql_tablename = ? and modelguid = ?", String.class, out, model));
    }

    @Test
    void tableImportRunsAndRecordsItsTable() throws Exception {
        String source = sourceTable();
        // the table the import writes into, which createDxpModelHiveTable makes on Hive or Presto only
        String target = "dxp_model_" + source + "_" + ds;
        jdbc.execute("create table " + target + " (id int, name varchar(20))");
        JSONObject scheduler = new JSONObject();
        scheduler.put("schedulertype", 0);
        // Source and target are the same datasource in the "dsid;mysql" form, and the condition is
        // empty.
        assertEquals("创建成功！开始导入", msg(call("dxpmodeltableimportinfoaction", "save", "fromDs", ds + ";mysql",
                "targetDs", ds + ";mysql", "fromTable", source, "flowName", tag("imp"), "chinesetablename", tag("表"),
                "nodeGuid", node, "condition", "", "scheduler", scheduler)));
        // The import's rowguid is also the flowguid of its run log.
        String flow = jdbc.queryForObject("select rowguid from dxp_model_tableimportinfo where fromtable = ?",
                String.class, source);
        assertEquals("1", endedRun(flow).get("status"));
        // The import row's status is awaited separately after the log has ended, for up to 100
        // polls of 100 ms, because the join below requires status 2.
        for (int i = 0; i < 100 && jdbc.queryForObject("select status from dxp_model_tableimportinfo where rowguid = ?",
                Integer.class, flow) != 2; i++) {
            Thread.sleep(100);
        }
        // targettable holds the tableid of the table_basicinfo row that the import registered for
        // target.
        assertEquals(target, jdbc.queryForObject("select b.sql_tablename from dxp_model_tableimportinfo i join"
                + " table_basicinfo b on b.tableid = i.targettable where i.rowguid = ? and i.status = 2", String.class,
                flow));
        // the import list, filtered on the import's own status
        JSONObject listed = call("importtablelistaction", "getTableData", "status", "2", "tableName", target);
        // The whole reply is passed as the failure message, so a wrong count shows what was
        // listed.
        assertEquals(1, listed.getIntValue("rowCount"), listed.toJSONString());
        assertEquals(flow, listed.getJSONArray("rows").getJSONObject(0).getString("rowguid"));
    }

    @Test
    void excelFileImportHandsTheReaderTheSheetAsText() throws Exception {
        // pageLoad gives the flow guid that both the upload and the save refer to.
        String flow = call("importfileaction", "pageLoad").getJSONObject("viewData").getString("flowGuid");
        // A sheet with a header row id, name and one data row holding the number 7 and the text
        // alpha.
        XSSFWorkbook book = new XSSFWorkbook();
        Sheet sheet = book.createSheet();
        sheet.createRow(0).createCell(0).setCellValue("id");
        sheet.getRow(0).createCell(1).setCellValue("name");
        sheet.createRow(1).createCell(0).setCellValue(7);
        sheet.getRow(1).createCell(1).setCellValue("alpha");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        book.write(bytes);
        JSONObject view = new JSONObject().fluentPut("flowGuid", flow);
        // The workbook is uploaded against the flow before save starts the import.
        upload("importfileaction", "viewData", view.toJSONString(), "people.xlsx", bytes.toByteArray());
        assertEquals("开始导入", msg(call("importfileaction", "save", "viewData", view, "targetDs", ds + ";mysql",
                "chinesetablename", tag("表"), "params", Arrays.asList("2", "true", "4"))));
        // Only the end of the run is awaited here, not its status; the check is on the file that
        // DataX reads.
        endedRun(flow);
        // the txtfilereader's file, with the header line it skips
        Object path = JSONPath.eval(JSON.parseObject(new String(Files.readAllBytes(Paths.get(
                ClassPathUtil.getDeployWarPath(), "jobruntemp", flow, "hive.json")), StandardCharsets.UTF_8)),
                "$.job.content[0].reader.parameter.path[0]");
        // The numeric cell 7 comes out as "7", not "7.0", and cells are joined with commas.
        assertEquals(Arrays.asList("id,name", "7,alpha"), Files.readAllLines(Paths.get((String) path)));
    }

    @Test
    void dataxFlowRunsThroughBothDataxHandlers() throws Exception {
        String flow = tag("datax");
        JSONObject body = new JSONObject();
        body.put("nodeGuid", node);
        body.put("flowGuid", flow);
        body.put("flowName", flow);
        // A minimal job with one mysqlreader-to-mysqlwriter content, one channel and no connection
        // parameters.
        body.put("dataxJson", "{\"job\":{\"content\":[{\"reader\":{\"name\":\"mysqlreader\"},"
                + "\"writer\":{\"name\":\"mysqlwriter\"}}],\"setting\":{\"speed\":{\"channel\":1}}}}");
        // The REST reply carries its code as the string "200".
        assertEquals("200", JSON.parseObject(post("/rest/dxpJobUpload/createDataxFlow", body.toJSONString()))
                .getString("code"));

        ReturnT<String> result = dgDatabase.execute(new JobContextInfo(flow, 1, "{\"flowguid\":\"" + flow
                + "\",\"nodeguid\":\"" + node + "\"}", new Date(), Collections.emptyMap()));
        assertEquals(200, result.getCode());
        // Nothing is read, so the content reports totalReadRecords as the string "0".
        assertEquals("{\"totalReadRecords\":\"0\"}", result.getContent());
        Map<String, Object> run = endedRun(flow);
        assertEquals("1", run.get("status"));

        // The Hive handler runs the same flow and node, passed as one "flow;node" string.
        assertEquals(200, dataxHive.execute(new JobContextInfo(flow, 2, flow + ";" + node, new Date(),
                Collections.emptyMap())).getCode());
        // This handler's run is the row with a null status, which endedRun skips; queryForObject
        // requires exactly one such row, and its batch number names the DataX log folder.
        String batch = jdbc.queryForObject("select batchnum from dxp_scheduler_log where flowguid = ? and status is null",
                String.class, flow);
        // The runner leaves success.log in that batch's folder under DATAX_HOME/logs.
        assertTrue(Files.exists(Paths.get(EpointBoosterConstant.DATAX_HOME, "logs", batch, "success.log")));
    }

    @Test
    void dataxFlowWithoutJobFailsInBothDataxHandlers() throws Exception {
        String flow = tag("datax");
        // An empty dataxJson is still accepted when the flow is created; the failure comes only at
        // run time.
        assertEquals("200", JSON.parseObject(post("/rest/dxpJobUpload/createDataxFlow", new JSONObject()
                .fluentPut("nodeGuid", node).fluentPut("flowGuid", flow).fluentPut("flowName", flow)
                .fluentPut("dataxJson", "{}").toJSONString())).getString("code"));

        // Both handlers report the failure as code 500.
        assertEquals(500, dgDatabase.execute(new JobContextInfo(flow, 1, "{\"flowguid\":\"" + flow
                + "\",\"nodeguid\":\"" + node + "\"}", new Date(), Collections.emptyMap())).getCode());
        // the runner finds no job in main.json and exits with 1
        assertEquals(500, dataxHive.execute(new JobContextInfo(flow, 2, flow + ";" + node, new Date(),
                Collections.emptyMap())).getCode());
    }
}
