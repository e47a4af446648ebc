/*
 * Imports flow packages through the upload action, in three calls that must run in this order.
 * pageLoad hands out viewData containing a flowGuid, the zip is uploaded with that viewData, and
 * save, given the same viewData, stores the flow under that guid. importPackage wraps this
 * sequence and checks the stored name. The tests use it for a bare job package, for saving an
 * existing flow again, and for a transformation that is then read back through the designer action
 * and run.
 */
package com.quaralia.dxp.action.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** A flow package imported through the upload page: the zip is uploaded, then saved as a flow of the node. */
class DxpFlowUploadPageTest extends WebActionTest
{
    /** Uploads a zip of the files (name, content, name, content …) and saves it as a flow of the node; answers its guid. */
    private String importPackage(String node, String... files) throws Exception {
        JSONObject viewData = call("uploadflowaction", "pageLoad").getJSONObject("viewData");
        // This guid from pageLoad is the one the saved flow is stored under, which is checked
        // after the save.
        String flow = viewData.getString("flowGuid");

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the archive's central directory. toByteArray is only
        // called after the try block ends, because before that the bytes would not form a complete
        // zip.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // files holds name/content pairs, and the i + 1 bound ignores a trailing name that has
            // no content. For example, four arguments give two entries, written at i = 0 and i =
            // 2.
            for (int i = 0; i + 1 < files.length; i += 2) {
                out.putNextEntry(new ZipEntry(files[i]));
                out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // The zip is sent under the fixed file name flow.zip, with viewData as JSON text.
        upload("uploadflowaction", "viewData", viewData.toJSONString(), "flow.zip", zip.toByteArray());

        String name = tag("flow");
        // The import outcome is read from callbackParams.result, not through msg.
        assertEquals("导入成功,请重新进行调度配置！", call("uploadflowaction", "save", "viewData", viewData, "flowName", name,
                "nodeGuid", node).getJSONObject("callbackParams").getString("result"));
        assertEquals(name, jdbc.queryForObject("select flowname from dxp_flow_info where rowguid=?", String.class, flow));
        return flow;
    }

    @Test
    void packageIsUploadedThenSaved() throws Exception {
        String node = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,'1')", node, tag("n"));
        importPackage(node, "main.kjb", "<job><name>main</name></job>");
    }

    /** The page opened on an existing flow saves it again under its own guid. */
    @Test
    void existingFlowIsSavedAgain() throws Exception {
        String node = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,'1')", node, tag("n"));
        String flow = importPackage(node, "main.kjb", "<job><name>main</name></job>");
        // Passing flowGuid makes pageLoad open the existing flow. The save under a new name then
        // renames the row at that guid instead of creating another row.
        JSONObject viewData = call("uploadflowaction", "pageLoad", "flowGuid", flow).getJSONObject("viewData");
        String name = tag("again");
        assertEquals("导入成功,请重新进行调度配置！", call("uploadflowaction", "save", "viewData", viewData, "flowName", name,
                "nodeGuid", node).getJSONObject("callbackParams").getString("result"));
        assertEquals(name, jdbc.queryForObject("select flowname from dxp_flow_info where rowguid=?", String.class, flow));
    }

    /** A .ktr in Kettle's own layout: the designer rebuilds its steps with their connection, script and field. */
    @Test
    void ktrWrittenByKettleOpensInTheDesignerAndRuns() throws Exception {
        String node = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,'1')", node, tag("n"));
        String ds = tag("ds");
        // The platform data source is linked to the node through datasourceextendinfo, so the
        // designer can resolve the connection, which has the same name, for this node.
        Long dsid = DxpPreviewDataPageTest.platformDataSource(jdbc, ds);
        jdbc.update("insert into datasourceextendinfo (rowguid, datasourceid, nodeguid) values (?,?,?)",
                UUID.randomUUID().toString(), dsid, node);

        // The connection name inside the transformation equals the data source name. The hops
        // chain in to js to end, and the js step declares b as an Integer computed from a.
        String flow = importPackage(node, "main.kjb", "<job><name>main</name></job>", "k.ktr", "<transformation>"
                + "<info><name>k</name></info><connection><name>" + ds + "</name><server>127.0.0.1</server>"
                + "<type>MYSQL</type><access>Native</access><database>dxp</database><port>3306</port></connection>"
                + "<order><hop><from>in</from><to>js</to><enabled>Y</enabled></hop>"
                + "<hop><from>js</from><to>end</to><enabled>Y</enabled></hop></order>"
                + "<step><name>in</name><type>TableInput</type><copies>1</copies><connection>" + ds + "</connection>"
                + "<sql>select 1 as a</sql><limit>0</limit></step>"
                + "<step><name>js</name><type>ScriptValueMod</type><copies>1</copies><compatible>N</compatible>"
                + "<jsScripts><jsScript><jsScript_type>0</jsScript_type><jsScript_name>Script 1</jsScript_name>"
                + "<jsScript_script>var b = a + 1;</jsScript_script></jsScript></jsScripts><fields><field><name>b"
                + "</name><rename>b</rename><type>Integer</type><length>-1</length><precision>-1</precision>"
                + "<replace>N</replace></field></fields></step>"
                + "<step><name>end</name><type>Dummy</type><copies>1</copies></step></transformation>");
        // The designer addresses the transformation by the task guid that the import recorded in
        // dxp_flow_task_relation, not by the flow guid. queryForObject expects exactly one task
        // for the flow.
        String task = jdbc.queryForObject("select taskguid from dxp_flow_task_relation where flowguid=?", String.class,
                flow);

        String designer = "dxpdatadeveloptransformationaction";
        String design = call(designer, "getDesignData", "id", task, "nodeGuid", node).getString("result");
        // The steps come back in file order: in, js, end. Each step's id field is itself JSON text
        // and is parsed a second time.
        JSONArray steps = JSON.parseObject(design).getJSONArray("nodeDataArray");
        assertEquals(3, steps.size(), design);
        JSONObject in = JSON.parseObject(steps.getJSONObject(0).getString("id"));
        // The connection name has been turned into the platform dsid plus ";mysql", the same form
        // as the dsconfig used by the preview test.
        assertEquals(dsid + ";mysql", in.getString("dataSource"));
        JSONObject js = JSON.parseObject(steps.getJSONObject(1).getString("id"));
        assertEquals("var b = a + 1;", js.getString("javascript"));
        JSONObject field = js.getJSONArray("tableData").getJSONObject(0);
        assertEquals("b", field.getString("name"));
        assertEquals("Integer", field.getString("type"));
        // The design JSON returned above is sent back as the only param. The run counts as passing
        // when callbackParams holds no errormsg.
        assertNull(call(designer, "runTransformation", "id", task, "nodeGuid", node, "params", new Object[] { design })
                .getJSONObject("callbackParams").get("errormsg"));
    }
}
