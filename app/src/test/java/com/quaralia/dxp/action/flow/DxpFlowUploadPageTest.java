package com.quaralia.dxp.action.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
    @Test
    void packageIsUploadedThenSaved() throws Exception {
        String node = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,'1')", node, tag("n"));
        JSONObject viewData = call("uploadflowaction", "pageLoad").getJSONObject("viewData");
        String flow = viewData.getString("flowGuid");

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("main.kjb"));
            out.write("<job><name>main</name></job>".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        upload("uploadflowaction", "viewData", viewData.toJSONString(), "flow.zip", zip.toByteArray());

        String name = tag("flow");
        assertEquals("导入成功,请重新进行调度配置！", call("uploadflowaction", "save", "viewData", viewData, "flowName", name,
                "nodeGuid", node).getJSONObject("callbackParams").getString("result"));
        assertEquals(name, jdbc.queryForObject("select flowname from dxp_flow_info where rowguid=?", String.class, flow));
    }
}
