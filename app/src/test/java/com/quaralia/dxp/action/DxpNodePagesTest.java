/*
 * Drives the node pages end to end: adds a node, renames it, registers this very program as the
 * node's server, grants it to all org units, and checks that a node holding a flow refuses
 * deletion. Registering the server makes the program call itself over HTTP on the random port
 * under the /dxpnode context path. The node then writes its identity into keys/node.properties,
 * which the test reads before restoring the file. A second test checks that the connection probe
 * gives up on a socket that accepts but never answers.
 */
package com.quaralia.dxp.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.dxp.action.api.DxpNodeDetailApi;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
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
    /**
     * The random port Spring Boot bound; it goes into the server form so the program reaches
     * itself.
     */
    @LocalServerPort
    private int port;

    @Autowired
    private DxpNodeDetailApi nodeDetail;

    @Test
    void nodeServersRightsAndDelete() throws Exception {
        String name = tag("node");
        JSONObject node = new JSONObject();
        node.put("nodename", name);
        node.put("nodetype", "1");
        // The appname is read from the application config key rather than written in, so it
        // follows whatever that config holds.
        node.put("appname", ConfigUtil.getConfigValue("application", "epoint.job.executor.appname"));
        assertEquals("保存成功！", msg(call("dxpnodeaddaction", "add", "dataBean", node)));
        // The tagged name makes the filter return just this node; its rowguid keys every later
        // call.
        JSONArray nodes = call("dxpnodelistaction", "getDataGridData", "nodeName", name).getJSONArray("rows");
        assertEquals(1, nodes.size());
        String guid = nodes.getJSONObject(0).getString("rowguid");
        node.put("nodename", name + "x");
        // The edit answer is not checked; the rename is confirmed straight from dxp_node instead.
        call("dxpnodeeditaction", "save", "nodeguid", guid, "dataBean", node);
        assertEquals(name + "x", jdbc.queryForObject("select nodename from dxp_node where rowguid=?", String.class, guid));

        JSONObject server = new JSONObject();
        server.put("serverName", "dxpnode");
        server.put("serverIP", "127.0.0.1");
        server.put("serverPort", String.valueOf(port));
        server.put("useSSL", false);
        Path nodeProps = Paths.get(ClassPathUtil.getLibPath(), "keys", "node.properties");
        // The file's bytes are written back in finally only when it existed beforehand; props is
        // read inside the try, so it holds what the save wrote.
        byte[] shipped = Files.exists(nodeProps) ? Files.readAllBytes(nodeProps) : null;
        String props;
        try {
            assertEquals("success", call("serviceinfoaddaction", "save", "nodeGuid", guid, "dataBean", server)
                    .getJSONObject("callbackParams").getString("result"));
            props = new String(Files.readAllBytes(nodeProps), StandardCharsets.UTF_8);
        }
        finally {
            if (shipped != null) {
                Files.write(nodeProps, shipped);
            }
        }
        // Saving the same server for the same node again answers "repeated" and adds no row, as
        // the single grid row then confirms.
        assertEquals("repeated", call("serviceinfoaddaction", "save", "nodeGuid", guid, "dataBean", server)
                .getJSONObject("callbackParams").getString("result"));
        JSONArray servers = call("serviceinfolistaction", "getDataGridData", "nodeGuid", guid).getJSONArray("rows");
        assertEquals(1, servers.size());
        // A freshly registered server has no jobs, so jobcount is 0.
        assertEquals(0, servers.getJSONObject(0).getIntValue("jobcount"));
        String serverGuid = servers.getJSONObject(0).getString("rowguid");
        // the node (this program) wrote which node and server it is
        assertTrue(props.contains(serverGuid), props);

        // For type "ou", the single param "true" is saved, and pageLoad reports it back as toall
        // being true.
        assertEquals("设置成功", msg(call("dxpnoderigthsettingaction", "save", "nodeguid", guid, "type", "ou", "params",
                Collections.singletonList("true"))));
        assertEquals(true, call("dxpnoderigthsettingaction", "pageLoad", "nodeguid", guid, "type", "ou")
                .getJSONObject("callbackParams").getBoolean("toall"));

        String flow = UUID.randomUUID().toString();
        // The flow is bound to the node by nodeguid, which is what makes deleteNode refuse with
        // the expected message.
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, nodeguid) values (?,?,'01',?)", flow,
                tag("f"), guid);
        JSONObject grids = new JSONObject();
        // The grid payload the page sends: selected rowguids under selectKeys of the
        // getDataGridData grid.
        grids.put("getDataGridData", Collections.singletonMap("selectKeys", Arrays.asList(guid)));
        assertTrue(msg(call("dxpnodelistaction", "deleteNode", "grids", grids)).contains("节点下存在作业"));
        // the node is this program, whose executor holds the jobs of other tests' flows: the delete itself is
        // tested on a node of its own (DxpNodeApiImplTest)
        jdbc.update("delete from dxp_flow_info where rowguid=?", flow);
        // The node is removed by SQL, because the page refuses while the flow exists and the
        // delete path is left untouched here.
        jdbc.update("delete from dxp_node where rowguid=?", guid);
    }

    @Test
    void aServerThatNeverAnswersIsNotConnected() throws Exception {
        // Port 0 lets the system pick a free port; the socket is never accepted from, so
        // connections queue but nothing reads or replies.
        try (ServerSocket silent = new ServerSocket(0)) {
            String silentPort = String.valueOf(silent.getLocalPort());
            // The preemptive 60-second limit turns a probe that hangs into a failure instead of a
            // stuck build; the probe must return false on its own before then.
            assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(60),
                    () -> nodeDetail.connectedValidation("/dxpnode", "127.0.0.1", silentPort, false)));
        }
    }
}
