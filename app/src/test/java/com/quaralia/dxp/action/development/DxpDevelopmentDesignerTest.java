/*
 * Drives the data-development pages end to end through call and checks the stored results with
 * SQL. A flow is made on its add page and a transformation is added to it. The designer works on
 * transformations held in DxpDevelopmentCache.transList, which one test fills directly. Steps are
 * posted as the page's JSON nodes, made of a key, a type class under STEPS or ENTRIES, a name and
 * a position, and links join node keys. Publishing stores the .ktr or .kjb as an attachment, read
 * back from frame_attachinfo and frame_attachstorage. Further tests cover step-status polling, the
 * DAG graph, and component catalogue, groups and rights.
 */
package com.quaralia.dxp.action.development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.pentaho.di.trans.TransMeta;

/** The data-development workbench: a flow, its transformation (.ktr) and job (.kjb) designers. */
class DxpDevelopmentDesignerTest extends WebActionTest
{
    /**
     * Package of transformation step classes; a node's type is this prefix plus the class name.
     */
    private static final String STEPS = "com.quaralia.dxp.development.trans.steps.";

    /**
     * Package of job entry classes, used the same way for job nodes.
     */
    private static final String ENTRIES = "com.quaralia.dxp.development.flow.steps.";

    /** A development flow made through its add page; answers its guid. */
    private String createFlow(String name) {
        // pageLoad hands out the new flow guid and the viewData that save must post back.
        JSONObject page = call("dxpdevelopflowaddaction", "pageLoad");
        String flowGuid = page.getJSONObject("callbackParams").getString("flowGuid");
        // nodeGuid is "node-" plus the name; no node row is created for it.
        JSONObject saved = call("dxpdevelopflowaddaction", "save", "viewData", page.getJSONObject("viewData"),
                "flowName", name, "nodeGuid", "node-" + name);
        assertEquals("success", saved.getJSONObject("callbackParams").getString("result"));
        return flowGuid;
    }

    /** A new transformation of a new flow, opened in the designer; answers its guid. */
    private String openNewTrans() {
        // Each call makes its own flow, so transformations of different tests never share one.
        String flowGuid = createFlow(tag("flow"));
        String transName = tag("trans");
        call("dxpdeveloptransaddaction", "save", "flowGuid", flowGuid, "transName", transName);
        // The transformation guid is found through dxp_flow_task_relation by flow and task name.
        String transGuid = jdbc.queryForObject("select t.rowguid from dxp_task_info t join dxp_flow_task_relation r"
                + " on r.taskguid = t.rowguid where r.flowguid = ? and t.taskname = ?", String.class, flowGuid,
                transName);
        // Opens the designer on the transformation before any step call; the nodeGuid value "n" is
        // not checked here.
        call("dxpdatadeveloptransformationaction", "pageLoad", "id", transGuid, "nodeGuid", "n");
        return transGuid;
    }

    private static JSONObject node(String key, String type, String name) {
        JSONObject n = new JSONObject();
        n.put("key", key);
        n.put("type", type);
        n.put("name", name);
        // loc is the canvas position as "x y". All nodes sit at the origin.
        n.put("loc", "0 0");
        return n;
    }

    private static JSONObject link(String from, String to) {
        JSONObject l = new JSONObject();
        l.put("from", from);
        l.put("to", to);
        // Every link built here is a main hop.
        l.put("type", "main");
        return l;
    }

    /** The stored attachment of a published transformation or job, as text. */
    private String attachment(String attachGuid, String fileName) {
        // attachguid leads to the stored file name and the storage row. The name must match the
        // one publishing chose.
        Map<String, Object> info = jdbc.queryForMap(
                "select attachfilename, attachstorageguid from frame_attachinfo where attachguid = ?", attachGuid);
        assertEquals(fileName, info.get("attachfilename"));
        byte[] content = jdbc.queryForObject("select content from frame_attachstorage where attachguid = ?",
                byte[].class, info.get("attachstorageguid"));
        // The content is decoded as UTF-8 so the checks can search it as text.
        return new String(content, StandardCharsets.UTF_8);
    }

    @Test
    void transformationDesignedConfiguredAndPublished() {
        String name = tag("flow");
        String flowGuid = createFlow(name);
        // A flow made on the add page gets flowtype 02.
        assertEquals("02", jdbc.queryForObject("select flowtype from dxp_flow_info where rowguid = ?", String.class,
                flowGuid));

        String transName = tag("trans");
        assertEquals("新建成功", call("dxpdeveloptransaddaction", "save", "flowGuid", flowGuid, "transName", transName)
                .getJSONObject("callbackParams").getString("result"));
        String transGuid = jdbc.queryForObject("select t.rowguid from dxp_task_info t join dxp_flow_task_relation r"
                + " on r.taskguid = t.rowguid where r.flowguid = ? and t.taskname = ?", String.class, flowGuid,
                transName);
        // The flow's task grid lists the new transformation as its first row.
        JSONArray tasks = call("dxpdatadeveloptasklistaction", "getDataGridData", "flowGuid", flowGuid)
                .getJSONArray("rows");
        assertEquals(transGuid, tasks.getJSONObject(0).getString("rowguid"));

        // Open the designer, add two steps from the palette and join them.
        String designer = "dxpdatadeveloptransformationaction";
        assertEquals(transName, call(designer, "pageLoad", "id", transGuid, "nodeGuid", "n")
                .getJSONObject("callbackParams").getString("taskName"));
        // The palette comes back as result.navList, and its JSON text must name the row generator
        // class.
        JSONArray palette = call(designer, "getLeftMenu", "id", transGuid).getJSONObject("result")
                .getJSONArray("navList");
        assertTrue(palette.toJSONString().contains(STEPS + "RowGeneratorStep"));
        JSONObject gen = node("k1", STEPS + "RowGeneratorStep", "gen");
        JSONObject log = node("k2", STEPS + "WriteToLogStep", "log");
        // createEasyStep answers "1" on success. Each node is posted as its JSON text in params.
        for (JSONObject n : new JSONObject[] { gen, log }) {
            assertEquals("1", call(designer, "createEasyStep", "id", transGuid, "params",
                    new Object[] { n.toJSONString() }).getString("result"));
        }
        // The hop joins the two nodes by key, from k1 to k2.
        assertEquals("1", call(designer, "createEasyTransHop", "id", transGuid, "params", new Object[] { "k1", "k2" })
                .getString("result"));

        // The write-to-log property page configures the second step.
        JSONObject form = new JSONObject();
        form.put("stepName", "log");
        form.put("logLevel", "1");
        form.put("printHeader", "true");
        form.put("limitRows", "false");
        form.put("logMessage", "rows from Suzhou");
        form.put("tableData", "[{\"inputfield\":\"city\"}]");
        // saveAll receives the node and the form, both as JSON text. The page message must read as
        // saved.
        assertEquals("保存修改成功", msg(call("writetologaction", "saveAll", "transGuid", transGuid, "params",
                new Object[] { log.toJSONString(), form.toJSONString() })));

        // In the published design, the log node carries the saved form text under id.
        log.put("id", form.toJSONString());
        JSONObject design = new JSONObject();
        design.put("nodeDataArray", new JSONObject[] { gen, log });
        design.put("linkDataArray", new JSONObject[] { link("k1", "k2") });
        // publishTrans takes the full design, with nodes and links as arrays, as one JSON text.
        assertEquals("success", call(designer, "publishTrans", "id", transGuid, "nodeGuid", "n", "params",
                new Object[] { design.toJSONString() }).getString("result"));

        Map<String, Object> task = jdbc.queryForMap("select * from dxp_task_info where rowguid = ?", transGuid);
        // publishstatus becomes 1 after publishing.
        assertEquals(1, ((Number) task.get("publishstatus")).intValue());
        // The attachment is named after the transformation with a .ktr suffix.
        String ktr = attachment((String) task.get("taskattachguid"), transName + ".ktr");
        // The log message and the step name must both reach the file. The file text is the failure
        // message.
        assertTrue(ktr.contains("Suzhou") && ktr.contains("<name>log</name>"), ktr);
    }

    /** A Kafka property row left without a value fails the save; the page must not be told it saved. */
    @Test
    void failedStepSaveIsNotReportedSaved() {
        String transGuid = openNewTrans();
        JSONObject form = new JSONObject();
        form.put("stepName", "kafka");
        form.put("topicName", "orders");
        // The retries row has no value, and that row is what makes the save fail.
        form.put("tableData", "[{\"name\":\"acks\",\"value\":\"1\"},{\"name\":\"retries\"}]");
        JSONObject saved = call("kafkaproduceraction", "saveAll", "transGuid", transGuid, "params", new Object[] {
                node("k1", STEPS + "KafkaProducerStep", "kafka").toJSONString(), form.toJSONString() });
        // callbackParams has no success key, and the message is not the saved one.
        assertNull(saved.getJSONObject("callbackParams").get("success"));
        assertNotEquals("保存修改成功", msg(saved));
    }

    /** Renaming a step to the name of another step is refused, and the step stays in the design. */
    @Test
    void stepRenamedToAnotherStepsNameIsRefusedAndKept() {
        String transGuid = openNewTrans();
        JSONObject log = node("k2", STEPS + "WriteToLogStep", "log");
        for (JSONObject n : new JSONObject[] { node("k1", STEPS + "RowGeneratorStep", "gen"), log }) {
            call("dxpdatadeveloptransformationaction", "createEasyStep", "id", transGuid, "params",
                    new Object[] { n.toJSONString() });
        }
        // The form renames the log step to gen, a name the other step already holds.
        JSONObject form = new JSONObject();
        form.put("stepName", "gen");
        form.put("logLevel", "1");
        form.put("tableData", "[]");
        assertNotEquals("保存修改成功", msg(call("writetologaction", "saveAll", "transGuid", transGuid, "params",
                new Object[] { log.toJSONString(), form.toJSONString() })));
        // The cached transformation still holds a step named log.
        assertEquals("log", DxpDevelopmentCache.transList.get(transGuid).findStep("log").getName());
    }

    /** An output step's target-field grid, fetched in a request that loaded no table list first. */
    @Test
    void outputStepTargetGridsLoadWithoutTableList() {
        // A bare TransMeta is put straight into the cache, skipping pageLoad and any table list.
        String transGuid = tag("trans");
        DxpDevelopmentCache.transList.put(transGuid, new TransMeta());
        // Both output pages must answer an empty grid with a row count of 0.
        for (String page : new String[] { "mppoutputaction", "tableoutputaction" }) {
            assertEquals(0, call(page, "getTargetGridData", "transGuid", transGuid, "nodeInfoKey", "k1")
                    .getIntValue("rowCount"));
        }
    }

    /** A finished run: its status file answers the first poll; the next finds none and answers blank. */
    @Test
    void stepStatusOfAFinishedRunAnsweredOnceThenBlank() throws Exception {
        // A timestamp-shaped prefix plus a tag value names the batch folder.
        String batch = "20990101000000_" + tag("trans");
        // The status file sits at KETTLE_HOME/logs/<batch>/stepstatus.txt.
        Path logs = Paths.get(EpointBoosterConstant.KETTLE_HOME, "logs", batch);
        Files.createDirectories(logs);
        String status = "[{\"stepname\":\"gen\",\"status\":\"Finished\",\"isSuccess\":\"1\"}]";
        Files.writeString(logs.resolve("stepstatus.txt"), status);

        // No status port: the run no longer answers on one.
        String designer = "dxpdatadeveloptransformationaction";
        // The first poll answers the file's text unchanged.
        assertEquals(status, call(designer, "getStepInfo", "batchNum", batch).getString("result"));
        // A second poll of the same batch answers an empty string.
        assertEquals("", call(designer, "getStepInfo", "batchNum", batch).getString("result"));
    }

    @Test
    void jobDesignedAndPublished() {
        String name = tag("job");
        String flowGuid = createFlow(name);
        String designer = "dxpdatadevelopflowaction";
        // The job designer is addressed by flowguid, not by id. pageLoad echoes the flow name.
        assertEquals(name, call(designer, "pageLoad", "flowguid", flowGuid).getJSONObject("callbackParams")
                .getString("flowName"));

        JSONObject start = node("s", ENTRIES + "StartEntryStep", "start");
        JSONObject end = node("e", ENTRIES + "SuccessEntryStep", "ok");
        for (JSONObject n : new JSONObject[] { start, end }) {
            // Entries are created like steps and answer "1".
            assertEquals("1", call(designer, "createEasyStep", "flowguid", flowGuid, "params",
                    new Object[] { n.toJSONString() }).getString("result"));
        }
        // A flow holds one start entry only.
        assertEquals("开始组件一个流程中只能存在一个", call(designer, "createEasyStep", "flowguid", flowGuid, "params",
                new Object[] { node("s2", ENTRIES + "StartEntryStep", "start").toJSONString() }).getString("result"));
        // createEasyJobHop joins the entries by key, s to e.
        assertEquals("1", call(designer, "createEasyJobHop", "flowguid", flowGuid, "params", new Object[] { "s", "e" })
                .getString("result"));

        JSONObject design = new JSONObject();
        design.put("nodeDataArray", new JSONObject[] { start, end });
        design.put("linkDataArray", new JSONObject[] { link("s", "e") });
        // xms and xmx travel inside the design and come back unchanged from getDesignData below.
        design.put("xms", 256);
        design.put("xmx", 512);
        assertEquals("success", call(designer, "publishJob", "flowguid", flowGuid, "params",
                new Object[] { design.toJSONString() }).getString("result"));

        Map<String, Object> flow = jdbc.queryForMap("select * from dxp_flow_info where rowguid = ?", flowGuid);
        assertEquals(1, ((Number) flow.get("publishstatus")).intValue());
        // A job is stored as main.kjb whatever the flow is called.
        String kjb = attachment((String) flow.get("flowattachguid"), "main.kjb");
        // The success entry's type and a hop element must appear in the XML.
        assertTrue(kjb.contains("<type>SUCCESS</type>") && kjb.contains("<hop>"), kjb);
        // getDesignData answers exactly the JSON text that was published.
        assertEquals(design.toJSONString(), call(designer, "getDesignData", "flowguid", flowGuid)
                .getString("result"));
    }

    /** The DAG graph: a DAG, its child flow and that child's own child, two levels deep. */
    @Test
    void dagGraphShowsTwoLevelsOfRelatedFlows() {
        // Flow names equal their guids, so node text and node key can be compared with the same
        // values.
        String[] flows = { tag("dag"), tag("child"), tag("grandchild") };
        for (String f : flows) {
            jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype) values (?,?,'02')", f, f);
        }
        // Two dxp_flow_relate rows chain the flows: dag to child, then child to grandchild.
        for (int i = 0; i < 2; i++) {
            jdbc.update("insert into dxp_flow_relate (rowguid, flowguid, relateflowguid) values (?,?,?)", tag("r"),
                    flows[i], flows[i + 1]);
        }
        // getData takes the root flow guid in params.
        JSONObject graph = call("dxprelatedagaction", "getData", "params", new Object[] { flows[0] })
                .getJSONObject("result");
        JSONArray nodes = graph.getJSONArray("nodeDataArray");
        // All three flows appear, root first, then child, then grandchild.
        assertEquals(3, nodes.size());
        assertEquals(flows[1], nodes.getJSONObject(1).getString("text"));
        assertEquals(flows[2], nodes.getJSONObject(2).getString("key"));
        // The second link runs from the child to the grandchild.
        assertEquals(flows[1], graph.getJSONArray("linkDataArray").getJSONObject(1).getString("from"));
    }

    @Test
    void componentCatalogueSeededFromTransJson() {
        // Counted before seeding, since an earlier run may already have seeded.
        int before = jdbc.queryForObject("select count(1) from dxp_subassembly where classpath = ?", Integer.class,
                STEPS + "TableInputStep");
        assertEquals("初始化成功", msg(call("dxpdevsubassembmanageraction", "initSub")));
        // One initSub call adds exactly one TableInputStep row.
        assertEquals(before + 1, jdbc.queryForObject("select count(1) from dxp_subassembly where classpath = ?",
                Integer.class, STEPS + "TableInputStep"));
        // pageSize 1000 keeps the whole trans-input group on one page.
        JSONArray inputs = call("dxpdevsubassembmanageraction", "getDataGridData", "groupGuid", "grp-trans-input",
                "pageSize", 1000).getJSONArray("rows");
        // The seeded component is listed with steptype TableInput.
        assertTrue(inputs.stream().anyMatch(r -> "TableInput".equals(((JSONObject) r).getString("steptype"))));
    }

    @Test
    void componentGroupsAndRights() {
        String group = tag("grp");
        jdbc.update("insert into dxp_subassembly_group (rowguid, groupname, plugintype) values (?,?,'trans')", group,
                group);
        JSONObject grids = new JSONObject();
        // selectKeys of the grid names the groups to delete.
        grids.put("getDataGridModel", JSONObject.parseObject("{\"selectKeys\":[\"" + group + "\"]}"));
        assertEquals("删除成功", msg(call("dxpsubassemblygrouplistaction", "deleteGroup", "type", "trans", "grids",
                grids)));
        // The group row is gone after the delete.
        assertEquals(0, jdbc.queryForObject("select count(1) from dxp_subassembly_group where rowguid = ?",
                Integer.class, group));

        String ou = tag("ou");
        String setting = "dxpsubassemblyrightsettingaction";
        // The params value "true" grants every component to the ou.
        assertEquals("设置成功", msg(call(setting, "save", "ouguid", ou, "params", new Object[] { "true" })));
        // pageLoad reports the same grant as toall true.
        assertEquals(Boolean.TRUE, call(setting, "pageLoad", "ouguid", ou).getJSONObject("callbackParams")
                .getBoolean("toall"));
        // The grant is stored as a single ALL row with plugintype dev.
        assertEquals("ALL", jdbc.queryForObject(
                "select pluginguid from dxp_subassembly_right where ouguid = ? and plugintype = 'dev'", String.class,
                ou));
    }
}
