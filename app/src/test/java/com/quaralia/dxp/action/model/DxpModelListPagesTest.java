/*
 * Drives the model pages through their web actions and checks each answer against the database
 * rows it leaves, seeding and reading tables with the shared jdbc template. addModel creates a
 * model the way the add page does and is the starting point for several tests. selected builds the
 * grids payload that names the ticked row of a grid, which the delete and job actions read. The
 * wizard test must set the modelcenterclass system property before its action calls and clear it
 * afterwards, because a request made without it is answered with 403.
 */
package com.quaralia.dxp.action.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * The model list, starting and stopping model jobs, importing models,
 * component rights per department, tying tables to a table category and the guided
 * modelling wizard behind its setting.
 */
class DxpModelListPagesTest extends WebActionTest
{
    /**
     * Loads the add page first because save must carry the flowGuid that pageLoad hands out in
     * viewData. The returned guid is the model's rowguid, which listAndDeleteModels checks against
     * the grid row.
     */
    private String addModel(String name) {
        String guid = call("dxpmodelflowaddaction", "pageLoad").getJSONObject("viewData").getString("flowGuid");
        call("dxpmodelflowaddaction", "save", "viewData", Collections.singletonMap("flowGuid", guid), "groupid",
                tag("grp"), "flowName", name, "nodeGuid", "node-1", "prestodsid", "1", "modelType", "2");
        return guid;
    }

    /**
     * Builds the grids part of a request: under the grid getter's name, a selectKeys list holding
     * the one key. For example, selected("getDataGridData", g) gives
     * {getDataGridData:{selectKeys:[g]}}.
     */
    private static JSONObject selected(String getter, String key) {
        JSONObject grids = new JSONObject();
        grids.put(getter, Collections.singletonMap("selectKeys", Collections.singletonList(key)));
        return grids;
    }

    @Test
    void listAndDeleteModels() {
        // The flowname filter in dataBean narrows the grid to the model just added, so rowCount
        // must be 1 before the delete and 0 after it.
        String name = tag("model");
        String guid = addModel(name);
        JSONObject bean = new JSONObject();
        bean.put("flowname", name);
        JSONObject grid = call("dxpmodeldatadeveloplistaction", "getDataGridData", "dataBean", bean);
        assertEquals(1, grid.getIntValue("rowCount"), grid.toJSONString());
        assertEquals(guid, grid.getJSONArray("rows").getJSONObject(0).getString("rowguid"));

        // deleteFlow reads the ticked rowguid from the grids payload. The second grid load checks
        // that the row is gone, not just that the message came back.
        assertEquals("删除成功", msg(call("dxpmodeldatadeveloplistaction", "deleteFlow", "grids",
                selected("getDataGridData", guid))));
        assertEquals(0, call("dxpmodeldatadeveloplistaction", "getDataGridData", "dataBean", bean)
                .getIntValue("rowCount"));
    }

    @Test
    void importModelsFromJson() {
        // The import looks up the Hive source through dxp_presto_hive_relate for the chosen Presto
        // source. So a presto datasource row and a relation to Hive source 7 are seeded first.
        String ds = tag("presto");
        jdbc.update("insert into datasource (dsname, dstype) values (?, 'presto')", ds);
        String dsid = jdbc.queryForObject("select dsid from datasource where dsname = ?", String.class, ds);
        jdbc.update("insert into dxp_presto_hive_relate (rowguid, prestodsid, hivedsid) values (?, ?, 7)", tag("r"), dsid);
        String upload = tag("up");
        String name = tag("imported");
        // The upload is filed under its own flowGuid and holds a JSON array with one model. The
        // later save names the same guid to find it.
        upload("dxpmodeluploadflowaction", "flowGuid", upload, "models.json",
                ("[{\"modelName\":\"" + name + "\",\"config\":\"{}\"}]").getBytes(StandardCharsets.UTF_8));

        String group = tag("grp");
        assertEquals("导入成功", call("dxpmodeluploadflowaction", "save", "groupid", group, "flowGuid", upload,
                "nodeGuid", "node-1", "prestodsid", dsid).getJSONObject("callbackParams").getString("result"));
        // Expects exactly one flow in the new group, named after the imported model and carrying
        // hivedsid 7 from the seeded relation.
        assertEquals(Collections.singletonList(name + ":7"), jdbc.queryForList(
                "select concat(flowname, ':', hivedsid) from dxp_model_flow_info where groupguid = ?", String.class, group));
    }

    @Test
    void startAndStopModelJobs() {
        String guid = addModel(tag("model"));
        // A freshly added model is unpublished, so the start request is refused with a message.
        assertEquals("选中作业中存在未发布的作业无法启动", msg(call("dxpmodeldatadeveloplistaction", "doJobWork",
                "grids", selected("getDataGridData", guid), "params", Collections.singletonList("start"))));

        // Stopping needs a published model that owns a published flow on a node, plus a scheduler
        // row in status 1 for that flow. Each of these rows is written directly here.
        String flow = tag("f");
        String node = tag("node");
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype, appname) values (?, ?, '1', ?)", node, node, node);
        String flowName = tag("job");
        jdbc.update("update dxp_model_flow_info set publishstatus = 1 where rowguid = ?", guid);
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, modelguid, nodeguid, publishstatus) values (?, ?, ?, ?, 1)",
                flow, flowName, guid, node);
        jdbc.update("insert into dxp_scheduler (rowguid, flowguid, isrepeat, status) values (?, ?, 'N', 1)", tag("s"), flow);
        String answer = msg(call("dxpmodeldatadeveloplistaction", "doJobWork", "grids",
                selected("getDataGridData", guid), "params", Collections.singletonList("stop")));
        // The answer lists each stopped flow as name, colon, message and semicolon. With one flow
        // that is the flow name followed by the stop message and a single semicolon.
        assertEquals(flowName + ":停止成功;", answer);
        // Stopping sets that flow's scheduler status to 0.
        assertEquals(0, jdbc.queryForObject("select status from dxp_scheduler where flowguid = ?", Integer.class, flow));
    }

    @Test
    void componentRightsForAll() {
        String ou = tag("ou");
        // A department with no rights saved yet loads with toall false.
        assertEquals(false, call("dxpmodelsubassemblyrightsettingaction", "pageLoad", "ouguid", ou)
                .getJSONObject("callbackParams").getBoolean("toall"));
        // Passing true in params grants every component as a single row whose pluginguid is ALL.
        // The next pageLoad then reports toall true.
        call("dxpmodelsubassemblyrightsettingaction", "save", "ouguid", ou, "params", Collections.singletonList("true"));
        assertEquals(Collections.singletonList("ALL"), jdbc.queryForList(
                "select pluginguid from dxp_subassembly_right where ouguid = ?", String.class, ou));
        assertEquals(true, call("dxpmodelsubassemblyrightsettingaction", "pageLoad", "ouguid", ou)
                .getJSONObject("callbackParams").getBoolean("toall"));
        // The component tree loaded for that department must contain both function and udf
        // entries.
        String tree = call("dxpmodelsubassemblyrightsettingaction", "getTreeModel", "ouguid", ou).toJSONString();
        assertTrue(tree.contains("\"function\"") && tree.contains("\"udf\""), tree);

        // the ticked components, one right each, in place of the right for all
        JSONObject ticked = new JSONObject();
        ticked.put("getTreeModel", Collections.singletonMap("selectNode",
                Arrays.asList(Collections.singletonMap("value", "c1"), Collections.singletonMap("value", "c2"))));
        call("dxpmodelsubassemblyrightsettingaction", "save", "ouguid", ou, "grids", ticked, "params",
                Collections.singletonList("false"));
        // Ordering by pluginguid keeps the comparison independent of insert order. A leftover ALL
        // row would make the list three long and fail it.
        assertEquals(Arrays.asList("c1", "c2"), jdbc.queryForList(
                "select pluginguid from dxp_subassembly_right where ouguid = ? order by pluginguid", String.class, ou));
    }

    @Test
    void relateTablesToCategory() {
        String name = tag("ds");
        String type = tag("type");
        String table = tag("t");
        // A table is registered under a new category guid and a presto datasource, so the relate
        // tree for that category must list it.
        jdbc.update("insert into datasource (dsname, dstype) values (?, 'presto')", name);
        String dsid = jdbc.queryForObject("select dsid from datasource where dsname = ?", String.class, name);
        jdbc.update("insert into table_basicinfo (tablename, sql_tablename, tableguid, dsid, tabletypeguid)"
                + " values (?, ?, ?, ?, ?)", table, table, table, dsid, type);
        String tree = call("dxpmodeltablerelateaction", "getTreeModel", "typeguid", type).toJSONString();
        assertTrue(tree.contains(table), tree);

        // the page posts no ticked tables: the category keeps none
        assertEquals("关联成功", msg(call("dxpmodeltablerelateaction", "save", "typeguid", type)));
        // The cleared category is stored as an empty string, not null, and the assertion compares
        // against that empty string.
        assertEquals("", jdbc.queryForObject("select tabletypeguid from table_basicinfo where tableguid = ?",
                String.class, table));
    }

    @Test
    void guideWizardBehindItsSetting() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Posts straight over http so the status code is visible. Without the modelcenterclass
        // property the wizard endpoint answers 403.
        assertEquals(403, http.postForEntity("/rest/dxpguidemodelaction/pageLoad", new HttpEntity<>("{}", headers),
                String.class).getStatusCodeValue());
        // The property is JVM-wide, so the finally block clears it; otherwise later tests would
        // run with the wizard switched on.
        System.setProperty("modelcenterclass", "guide");
        try {
            String model = tag("guide");
            // Saving step 2 before any step 1 exists is refused with the step-one-first message.
            assertEquals("请先保存第一步！", msg(call("dxpguidemodelaction", "saveStep", "rowguid", model, "params",
                    Arrays.asList("[]", "2"))));
            // The step 1 payload has way 1 and one table card with id 0, title T and guid g; its
            // condition list is nested as a string.
            String step1 = "{\"kind\":\"\",\"way\":\"1\",\"tables\":[{\"id\":\"0\",\"title\":\"T\","
                    + "\"guid\":\"g\",\"condition\":\"[]\"}]}";
            assertEquals("保存成功", msg(call("dxpguidemodelaction", "saveStep", "rowguid", model, "params",
                    Arrays.asList(step1, "1"))));
            // Once step 1 is saved, an empty step 2 list fails the at-least-one-condition rule.
            // The following row, which the action still treats as incomplete, fails the next
            // check.
            assertEquals("至少配置一个关联条件！", msg(call("dxpguidemodelaction", "saveStep", "rowguid", model, "params",
                    Arrays.asList("[]", "2"))));
            assertEquals("存在未选择的选项，请先选择！", msg(call("dxpguidemodelaction", "saveStep", "rowguid", model,
                    "params", Arrays.asList("[{\"id2\":\"a\",\"id3\":\"=\",\"id4\":\"0\",\"id5\":\"b\"}]", "2"))));
            // getInitStep1 reads back what step 1 stored: the way, and the card list under
            // result.list.
            JSONObject init = call("dxpguidemodelaction", "getInitStep1", "rowguid", model).getJSONObject("result");
            assertEquals("1", init.getString("way"));
            assertEquals("T", init.getJSONArray("list").getJSONObject(0).getString("title"));

            // a new card of a type, after step 1 is saved, gets the input definition
            String type = tag("type");
            jdbc.update("insert into table_basicinfo (tablename, sql_tablename, tabletypeguid) values ('T', 't', ?)", type);
            // The card is checked only as text for inputds, so its exact JSON shape is not pinned
            // down.
            String card = call("dxpguidemodelaction", "getTableByType", "rowguid", model, "id", type).toJSONString();
            assertTrue(card.contains("inputds"), card);
        }
        finally {
            System.clearProperty("modelcenterclass");
        }
    }
}
