/*
 * Seeds a node server and scheduler log rows directly, then reads them through the scheduler-log
 * list action. The first test checks filtering by status, the derived duration and host columns,
 * and the download link built for a running batch. The second test asks for another flow's log
 * through the REST download endpoint and expects an empty reply.
 */
package com.quaralia.dxp.action.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.quaralia.dxp.action.WebActionTest;

import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A flow's scheduler logs, filtered by status, and the link to the node's log of a running one. */
class DxpSchedulerLogPageTest extends WebActionTest
{
    @Test
    void logsByStatusAndTheNodeLink() {
        String flow = UUID.randomUUID().toString();
        String server = UUID.randomUUID().toString();
        String running = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node_detail (rowguid, serverip, serverport, servername, usessl) values"
                + " (?,'127.0.0.1','8080','/dxpnode',0)", server);
        jdbc.update("insert into dxp_scheduler_log (rowguid, serverguid, flowguid, batchnum, status, starttime, endtime)"
                + " values (?,?,?,'b1','1',now() - interval 10 second,now())", UUID.randomUUID().toString(), server, flow);
        // The running log has no status and no end time, yet the status "2" filter below is
        // expected to return it.
        jdbc.update("insert into dxp_scheduler_log (rowguid, serverguid, flowguid, batchnum, starttime)"
                + " values (?,?,?,'b2',now())", running, server, flow);

        String bean = "dxpschedulerloglistaction";
        // With no status filter, both logs of the flow are counted.
        assertEquals(2, call(bean, "getDataGridData", "guid", flow).getIntValue("rowCount"));
        JSONArray rows = call(bean, "getDataGridData", "guid", flow, "status", "1").getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals("10s", rows.getJSONObject(0).getString("seconds"));
        assertEquals("127.0.0.1:8080", rows.getJSONObject(0).getString("serverhost"));
        rows = call(bean, "getDataGridData", "guid", flow, "status", "2").getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals("b2", rows.getJSONObject(0).getString("batchnum"));

        // The link is built from the node's ip, port and servername plus the batch number. usessl
        // 0 gives the http scheme.
        assertEquals("http://127.0.0.1:8080/dxpnode/downloaddxpnodeinfoaction.action?cmd=downLoadInfo&batchNum=b2",
                call(bean, "checkFlowStatus", "guid", flow, "params", Collections.singletonList(running))
                        .getJSONObject("callbackParams").getString("url"));
    }

    @Test
    void anotherFlowsLogIsNotDownloadedThroughThisFlow() {
        String log = UUID.randomUUID().toString();
        // The log belongs to a random flow, and its attach GUID matches the attachment rows below,
        // so only the flow check can stop the download.
        jdbc.update("insert into dxp_scheduler_log (rowguid, flowguid, batchnum, status, attachguid) values (?,?,'b3','1',?)",
                log, UUID.randomUUID().toString(), log);
        jdbc.update("insert into frame_attachinfo (attachguid, attachfilename, attachstorageguid) values (?,'b3.zip',?)", log, log);
        jdbc.update("insert into frame_attachstorage (attachguid, attachfilename, content) values (?,'b3.zip','b3')", log);
        // The request names a different random flow, and a null body means no file was sent.
        assertNull(post("/rest/dxpschedulerloglistaction/downloadLog",
                "{\"guid\":\"" + UUID.randomUUID() + "\",\"rowGuid\":\"" + log + "\"}"));
    }
}
