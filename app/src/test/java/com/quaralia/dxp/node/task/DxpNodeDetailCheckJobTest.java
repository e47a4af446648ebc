/*
 * Runs DxpNodeDetailCheckJob on a running program against three dxp_node_detail rows of one node,
 * all starting at status -1, and checks how it marks each. The row named as serverguid in
 * node.properties, answering on this program's port, becomes 1. Another row on the same port
 * becomes 0 with the serverGuid mismatch message. A row on port 1, where nothing answers, becomes
 * 0 with a connection error that names its URL.
 */
package com.quaralia.dxp.node.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.dxp.ScheduledJobs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DxpNodeDetailCheckJobTest
{
    @Autowired
    private JdbcTemplate jdbc;

    @LocalServerPort
    private int port;

    private String server(String node, int port) {
        String guid = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node_detail (rowguid, nodeguid, serverip, serverport, servername, usessl, status)"
                + " values (?,?,'127.0.0.1',?,'/',0,-1)", guid, node, String.valueOf(port));
        return guid;
    }

    @Test
    void marksThisProgramUpAndAClosedPortDown() throws Exception {
        String node = UUID.randomUUID().toString();
        String self = server(node, port);
        String other = server(node, port);
        // Port 1 is a privileged port that is normally closed, so connecting to it is expected to
        // fail.
        String closed = server(node, 1);
        Files.createDirectories(Paths.get(ClassPathUtil.getLibPath(), "keys"));
        // node.properties names self as this program's server, and that is the only thing that
        // separates self from other, since both answer on the same port.
        Files.write(Paths.get(ClassPathUtil.getLibPath(), "keys", "node.properties"),
                ("nodeguid=" + node + "\nserverguid=" + self + "\n").getBytes(StandardCharsets.UTF_8));

        ScheduledJobs.runOnce("DxpNodeDetailCheckJob");

        String sql = "select status, errormsg from dxp_node_detail where rowguid=?";
        Map<String, Object> up = jdbc.queryForMap(sql, self);
        assertEquals(1, ((Number) up.get("status")).intValue(), up.toString());
        Map<String, Object> mismatch = jdbc.queryForMap(sql, other);
        assertEquals(0, ((Number) mismatch.get("status")).intValue());
        assertEquals("node.properties中serverGuid不匹配;", mismatch.get("errormsg"));
        Map<String, Object> down = jdbc.queryForMap(sql, closed);
        assertEquals(0, ((Number) down.get("status")).intValue());
        assertEquals("http://127.0.0.1:1/连接异常", down.get("errormsg"));
    }
}
