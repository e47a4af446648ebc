package com.quaralia.dxp.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;

/**
 * Execution nodes and their servers. The server is this program, reached the way the platform
 * reaches a node: http://127.0.0.1:port/servername/rest/dxpNode/..., so it runs under a servlet
 * path here.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "server.servlet.context-path=/dxpnode")
class DxpNodePagesTest extends WebActionTest
{
    @LocalServerPort
    private int port;

    @Test
    void nodeServersRightsAndDelete() throws Exception {
        requires(DxpNodeApi.class, DxpSchedulerApi.class, DxpFlowInfoApi.class);
        String name = tag("node");
        JSONObject node = new JSONObject();
        node.put("nodename", name);
        node.put("nodetype", "1");
        assertEquals("保存成功！", msg(call("dxpnodeaddaction", "add", "dataBean", node)));
        JSONArray nodes = call("dxpnodelistaction", "getDataGridData", "nodeName", name).getJSONArray("rows");
        assertEquals(1, nodes.size());
        String guid = nodes.getJSONObject(0).getString("rowguid");
        node.put("nodename", name + "x");
        call("dxpnodeeditaction", "save", "nodeguid", guid, "dataBean", node);
        assertEquals(name + "x", jdbc.queryForObject("select nodename from dxp_node where rowguid=?", String.class, guid));

        JSONObject server = new JSONObject();
        server.put("serverName", "dxpnode");
        server.put("serverIP", "127.0.0.1");
        server.put("serverPort", String.valueOf(port));
        server.put("useSSL", false);
        assertEquals("success", call("serviceinfoaddaction", "save", "nodeGuid", guid, "dataBean", server)
                .getJSONObject("callbackParams").getString("result"));
        assertEquals("repeated", call("serviceinfoaddaction", "save", "nodeGuid", guid, "dataBean", server)
                .getJSONObject("callbackParams").getString("result"));
        JSONArray servers = call("serviceinfolistaction", "getDataGridData", "nodeGuid", guid).getJSONArray("rows");
        assertEquals(1, servers.size());
        assertEquals(0, servers.getJSONObject(0).getIntValue("jobcount"));
        String serverGuid = servers.getJSONObject(0).getString("rowguid");
        // the node (this program) wrote which node and server it is
        String props = new String(Files.readAllBytes(Paths.get(ClassPathUtil.getLibPath(), "keys", "node.properties")),
                StandardCharsets.UTF_8);
        assertTrue(props.contains(serverGuid), props);

        assertEquals("设置成功", msg(call("dxpnoderigthsettingaction", "save", "nodeguid", guid, "type", "ou", "params",
                Collections.singletonList("true"))));
        assertEquals(true, call("dxpnoderigthsettingaction", "pageLoad", "nodeguid", guid, "type", "ou")
                .getJSONObject("callbackParams").getBoolean("toall"));

        String flow = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, nodeguid) values (?,?,'01',?)", flow,
                tag("f"), guid);
        JSONObject grids = new JSONObject();
        grids.put("getDataGridData", Collections.singletonMap("selectKeys", Arrays.asList(guid)));
        assertTrue(msg(call("dxpnodelistaction", "deleteNode", "grids", grids)).contains("节点下存在作业"));
        jdbc.update("delete from dxp_flow_info where rowguid=?", flow);
        assertEquals("删除成功！", msg(call("dxpnodelistaction", "deleteNode", "grids", grids)));
        assertEquals(0, (int) jdbc.queryForObject("select count(*) from dxp_node_detail where nodeguid=?",
                Integer.class, guid));
    }
}
