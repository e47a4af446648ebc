/*
 * Checks that the flow menu grid lists only the flows whose scheduler log row belongs to this
 * server and has no status yet. The test points keys/node.properties under the lib path at a fresh
 * server guid, seeds two flows and three log rows with SQL, and calls the page action over HTTP.
 * Afterwards it writes the properties file back byte for byte, or deletes it if it had not
 * existed.
 */
package com.quaralia.dxp.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.quaralia.core.utils.classpath.ClassPathUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The flows now running on this server, the one named in keys/node.properties. */
class DxpFlowMenuPageTest extends WebActionTest
{
    /**
     * Writes one dxp_scheduler_log row for a server and flow; a null status is the state the test
     * expects to be listed as running.
     */
    private void log(String server, String flow, String status) {
        jdbc.update("insert into dxp_scheduler_log (rowguid, serverguid, flowguid, status, starttime) values (?,?,?,?,now())",
                UUID.randomUUID().toString(), server, flow, status);
    }

    @Test
    void listsOnlyTheRunningFlowsOfThisServer() throws Exception {
        String server = UUID.randomUUID().toString();
        Path props = Paths.get(ClassPathUtil.getLibPath(), "keys", "node.properties");
        Files.createDirectories(props.getParent());
        // Snapshot taken before the file is overwritten, so finally can restore it; null records
        // that the file was absent.
        byte[] before = Files.exists(props) ? Files.readAllBytes(props) : null;
        Files.write(props, ("serverguid=" + server + "\n").getBytes(StandardCharsets.UTF_8));
        try {
            String running = tag("run");
            String done = tag("done");
            String[] flows = { UUID.randomUUID().toString(), UUID.randomUUID().toString() };
            jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, operatedate) values (?,?,'01',now())",
                    flows[0], running);
            jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, operatedate) values (?,?,'01',now())",
                    flows[1], done);
            // flows[0] is running on this server; flows[1] has ended here (status "1") and runs
            // only on another server, so it must be left out on both counts.
            log(server, flows[0], null);
            log(server, flows[1], "1");
            log(UUID.randomUUID().toString(), flows[1], null);

            JSONArray rows = call("dxpflowmenuaction", "getDataGridData").getJSONArray("rows");
            assertEquals(1, rows.size());
            assertEquals(running, rows.getJSONObject(0).getString("flowname"));
            // Even when filtered by its own name, the ended flow yields a row count of 0.
            assertEquals(0, call("dxpflowmenuaction", "getDataGridData", "flowName", done).getIntValue("rowCount"));
        }
        finally {
            if (before == null) {
                Files.delete(props);
            }
            else {
                Files.write(props, before);
            }
        }
    }
}
