/*
 * Opens model flows in the designer and the step editors. Each flow row is inserted directly
 * through jdbc and pointed at a datasource row that reuses the application's own connection
 * settings. The designer test checks that pageLoad reports the stored name and source, and that
 * saveData stores the design text verbatim while renaming the flow from the property inside it.
 * The step tests save a node and read back the previous-step list, list a table's fields, and
 * check that the output step refuses a table name that already exists in the database.
 */
package com.quaralia.dxp.action.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.dxp.action.WebActionTest;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The model designer on a model whose center source is this MariaDB, and the step editors on
 * it: a transform step and the output step's name check.
 */
class DxpModelDesignPagesTest extends WebActionTest
{
    /**
     * Registers the test database itself as a mysql datasource, reading url, user and password
     * from the configuration keys Spring uses. It then fetches the generated dsid by the tagged
     * name, which must match exactly one row for queryForObject to succeed.
     */
    private Integer centerSource() {
        String ds = tag("center");
        jdbc.update("insert into datasource (dsname, dstype, conntype, connectionstring, loginuser, loginpwd)"
                + " values (?, 'mysql', '1', ?, ?, ?)", ds, ConfigUtil.getConfigValue("spring.datasource.url"),
                ConfigUtil.getConfigValue("spring.datasource.username"),
                ConfigUtil.getConfigValue("spring.datasource.password"));
        return jdbc.queryForObject("select dsid from datasource where dsname = ?", Integer.class, ds);
    }

    @Test
    void openAndSaveDesign() {
        Integer dsid = centerSource();
        String name = tag("model");
        String guid = tag("m");
        // flowtype '2', publishstatus 0 and a heap of 256 to 1024 are written straight into the
        // table, bypassing the add page.
        jdbc.update("insert into dxp_model_flow_info (rowguid, flowname, flowtype, nodeguid, prestodsid, publishstatus,"
                + " xms, xmx)"
                + " values (?, ?, '2', 'node-1', ?, 0, 256, 1024)", guid, name, dsid);

        JSONObject opened = call("dxpmodeldesignjobaction", "pageLoad", "flowGuid", guid).getJSONObject("callbackParams");
        assertEquals(name, opened.getString("flowName"));
        // The dsid comes back as a string in callbackParams, hence the String.valueOf comparison.
        assertEquals(String.valueOf(dsid), opened.getString("prestoDsId"));

        // property is itself a JSON string nested inside the design, with changeName set to the
        // old name plus x; saving must apply that rename to flowname.
        String design = "{\"class\":\"go.GraphLinksModel\",\"nodeDataArray\":[],\"linkDataArray\":[],"
                + "\"property\":\"{\\\"changeName\\\":\\\"" + name + "x\\\"}\"}";
        JSONObject saved = call("dxpmodeldesignjobaction", "saveData", "flowGuid", guid, "params",
                Collections.singletonList(design));
        assertEquals("success", saved.getString("result"), saved.toJSONString());
        assertEquals(name + "x", jdbc.queryForObject("select flowname from dxp_model_flow_info where rowguid = ?",
                String.class, guid));
        // The design text comes back unchanged, character for character, including the escaped
        // property string.
        assertEquals(design, call("dxpmodeldesignjobaction", "getDesignData", "flowGuid", guid).getString("result"));
    }

    @Test
    void stepEditorSavesIntoOpenModel() {
        String guid = tag("m");
        String step = "com.quaralia.dxp.development.model.flow.steps.FilterRowNumStep";
        String design = "{\"nodeDataArray\":[{\"key\":\"s0\",\"type\":\"" + step + "\",\"loc\":\"0 0\","
                + "\"name\":\"a\"},{\"key\":\"s1\",\"type\":\"" + step + "\",\"loc\":\"9 0\",\"name\":\"b\"}],"
                + "\"linkDataArray\":[{\"from\":\"s0\",\"to\":\"s1\"}]}";
        // The stored flowconfig holds two nodes of the same step type, s0 named a and s1 named b,
        // linked from s0 to s1.
        jdbc.update("insert into dxp_model_flow_info (rowguid, flowname, flowtype, nodeguid, publishstatus, flowconfig,"
                + " prestodsid, xms, xmx) values (?, ?, '2', 'node-1', 0, ?, ?, 256, 1024)", guid, tag("model"), design,
                centerSource());
        // The answer is ignored; this pageLoad opens the model so that the step editor calls below
        // work on it.
        call("dxpmodeldesignjobaction", "pageLoad", "flowGuid", guid);

        String node = "{\"key\":\"s0\",\"type\":\"" + step + "\",\"loc\":\"0 0\",\"name\":\"sample\"}";
        // The first param is the node as the editor posts it, renamed from a to sample; the second
        // holds the step's own settings.
        assertEquals("success", call("modelfilterrownumaction", "saveForm", "flowGuid", guid, "stepId", "s0", "params",
                Arrays.asList(node, "{\"sampletype\":0,\"samplevalue\":\"5\"}")).getString("result"));
        // The link makes s0 the only predecessor of s1. It is listed under the name just saved
        // rather than the stored a, so saveForm wrote into the open model.
        JSONArray previous = call("modelfilterrownumaction", "getPreStep", "flowGuid", guid, "stepId", "s1")
                .getJSONArray("rows");
        assertEquals("[{\"id\":\"s0\",\"text\":\"sample\"}]", previous.toJSONString());
    }

    @Test
    void newOutputStepOpens() {
        // No assertion is made; each output page only has to load a node that carries just a key
        // and a name without call failing.
        JSONObject node = new JSONObject();
        node.put("nodeData", "{\"key\":\"s2\",\"name\":\"out\"}");
        call("modelwritedataoverwriteaction", "pageLoad", "cmdParams", node);
        call("modeltableexternaloutputaction", "pageLoad", "cmdParams", node);
    }

    @Test
    void inputStepListsFieldWithoutChineseName() {
        String guid = tag("m");
        jdbc.update("insert into dxp_model_flow_info (rowguid, flowname, flowtype, nodeguid, publishstatus, prestodsid,"
                + " xms, xmx) values (?, ?, '2', 'node-1', 0, ?, 256, 1024)", guid, tag("model"), centerSource());
        String table = tag("t");
        jdbc.update("insert into table_basicinfo (tableguid, tablename) values (?, ?)", table, table);
        Integer id = jdbc.queryForObject("select tableid from table_basicinfo where tableguid = ?", Integer.class, table);
        // The field row has only a name and a type, and the list falls back to the field name for
        // both text and value.
        jdbc.update("insert into table_struct (tableid, fieldname, fieldtype) values (?, 'code', 'varchar')", id);
        assertEquals("[{\"text\":\"code\",\"value\":\"code\"}]", call("modeltableinputaction", "getSelfField",
                "flowGuid", guid, "tableid", String.valueOf(id)).getJSONArray("rows").toJSONString());
    }

    @Test
    void outputStepRefusesTakenTableName() {
        String name = tag("out");
        // A real table with the prefixed name the output step would create, so the name check
        // finds it taken.
        jdbc.execute("create table dxp_model_" + name + " (id int)");
        try {
            String answer = call("modeltableoutputaction", "saveForm", "dsId", String.valueOf(centerSource()), "params",
                    Arrays.asList("{\"key\":\"s9\"}", "{\"isSelectTable\":false,\"targetTableName\":\"" + name + "\"}"))
                    .getString("result");
            // The message quotes the full table name, prefix included.
            assertEquals("表名dxp_model_" + name + "已经存在，请重新输入自定义名称", answer);
        }
        finally {
            // Dropped in finally so that a failed assertion does not leave the table behind to
            // clash with later runs.
            jdbc.execute("drop table dxp_model_" + name);
        }
    }
}
