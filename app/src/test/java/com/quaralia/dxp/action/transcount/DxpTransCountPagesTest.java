/*
 * Seeds nodes, flows, transfer counts and scheduler logs directly in SQL and reads them back
 * through the statistics actions and one REST call. Row counts live in dxp_transcount keyed by
 * flowguid, while run times come from dxp_scheduler_log rows joined to dxp_transcount by the same
 * batchnum. Aggregates shared with the rest of the database are only checked for presence or a
 * lower bound. One test repeats the heavy calls fifty times and then times a trivial call.
 */
package com.quaralia.dxp.action.transcount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Statistics pages: a table flow on a node moved 5 + 1 rows today. */
class DxpTransCountPagesTest extends WebActionTest
{
    @Test
    void todaysCountsPerNodeAndPerFlow() {
        String node = UUID.randomUUID().toString();
        String flow = UUID.randomUUID().toString();
        String nodeName = tag("n");
        String flowName = tag("f");
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,?)", node, nodeName, "1");
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, integrationtype, nodeguid)"
                + " values (?,?,'01','1',?)", flow, flowName, node);
        // The batch number is the current time as yyyyMMddHHmmss followed by 001, so it dates
        // these counts to now.
        String batch = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "001";
        // totalsuccess 5 plus totalerror 1 is what the per-flow grid must report as totalnum 6,
        // with totalerror 1.
        jdbc.update("insert into dxp_transcount (rowguid, flowguid, batchnum, totalsuccess, totalerror, totallength)"
                + " values (?,?,?,5,1,2048)", UUID.randomUUID().toString(), flow, batch);

        // Filtered by this node and this flow's name, the node detail grid must list exactly this
        // flow.
        JSONArray flows = call("dxptranscountnodedetailaction", "getDataGridData", "nodeGuid", node, "dataType",
                "01", "dataRange", "01", "keyword", flowName).getJSONArray("rows");
        assertEquals(1, flows.size());
        assertEquals(6, flows.getJSONObject(0).getIntValue("totalnum"));
        assertEquals(1, flows.getJSONObject(0).getIntValue("totalerror"));

        // pageSize 1000 gives room for this node among many others; only its presence by name is
        // checked.
        JSONArray nodes = call("dxptranscountsitutaionaction", "getDataGridData", "dataType", "01", "dataRange", "01",
                "pageSize", 1000).getJSONArray("rows");
        assertTrue(nodes.stream().anyMatch(r -> nodeName.equals(((JSONObject) r).getString("nodename"))));

        JSONObject overall = call("dxptranscountsitutaionaction", "getSitutaionData", "id", "01", "range", "01")
                .getJSONObject("result");
        // The overall figures include every other row in the database, so only their presence is
        // checked.
        assertNotNull(overall.get("totalNum"));
        assertTrue(overall.getJSONArray("list").size() > 0);
    }

    /**
     * Two runs yesterday, at 01:00 for 65 seconds and at 13:30 for 7 seconds, land in two-hour
     * slots: hour 1 / 2 = 0 gives slot 0, 00:00~02:00, and hour 13 / 2 = 6 gives slot 6,
     * 12:00~14:00.
     */
    @Test
    void missionDetailChartPutsEachRunInTheSlotOfItsStartHour() {
        String flow = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, integrationtype) values (?,?,'01','1')",
                flow, tag("f"));
        // LocalDate prints as yyyy-MM-dd, so a space and the time after it give a full timestamp
        // string for starttime and endtime.
        String yesterday = LocalDate.now().minusDays(1) + " ";
        for (String[] run : new String[][] {{"01:00:00", "65"}, {"13:30:00", "7"}}) {
            // A fresh batch per run pairs each dxp_transcount row, which holds totalseconds, with
            // exactly one log row, which holds the start hour.
            String batch = UUID.randomUUID().toString();
            jdbc.update("insert into dxp_transcount (rowguid, flowguid, batchnum, totalseconds) values (?,?,?,?)",
                    UUID.randomUUID().toString(), flow, batch, run[1]);
            jdbc.update("insert into dxp_scheduler_log (rowguid, flowguid, batchnum, starttime, endtime, status)"
                    + " values (?,?,?,?,?,1)", UUID.randomUUID().toString(), flow, batch, yesterday + run[0],
                    yesterday + run[0]);
        }

        // Both runs must be counted, so dataRange 02 has to include yesterday.
        JSONObject answer = call("dxptranscountmissiondetail", "getDataGridData", "flowGuid", flow, "dataType", "01",
                "dataRange", "02");
        assertEquals(2, answer.getIntValue("rowCount"));
        JSONArray chart = answer.getJSONObject("callbackParams").getJSONArray("list");
        assertEquals("00:00~02:00", chart.getJSONObject(0).getString("name"));
        assertEquals(65, chart.getJSONObject(0).getIntValue("seconds"));
        assertEquals("12:00~14:00", chart.getJSONObject(6).getString("name"));
        assertEquals(7, chart.getJSONObject(6).getIntValue("seconds"));
    }

    @Test
    void situationPageAndRestCallsFiftyTimesLeaveThePoolUsable() {
        // Both calls repeat fifty times before the version call is timed; a call that held on to
        // connections would show up as that last call taking 5000 ms or more.
        for (int i = 0; i < 50; i++) {
            assertNotNull(call("dxptranscountsitutaionaction", "getSitutaionData", "id", "01", "range", "01")
                    .getJSONObject("result").get("totalNum"));
            // Only the field name totalsuccess is looked for in the raw REST body.
            assertTrue(post("/rest/dxpNode/getTransInfoByOuGuid", "{\"ouguid\":\"x\"}").contains("totalsuccess"));
        }
        long start = System.currentTimeMillis();
        assertNotNull(call("getversion", "getVersion").get("result"));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    void surveyCountsRunsAndListsServers() {
        String node = UUID.randomUUID().toString();
        String flow = UUID.randomUUID().toString();
        // 20000 + (int) (random * 40000) gives a port from 20000 to 59999, which sets this node's
        // address apart from other nodes on 127.0.0.1.
        String port = String.valueOf(20000 + (int) (Math.random() * 40000));
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,?)", node, tag("n"), "2");
        jdbc.update("insert into dxp_node_detail (rowguid, nodeguid, serverip, serverport, status) values (?,?,?,?,1)",
                UUID.randomUUID().toString(), node, "127.0.0.1", port);
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, nodeguid) values (?,?,'02',?)", flow,
                tag("f"), node);
        // The log row started now counts as one execution, so implement must be at least 1.
        jdbc.update("insert into dxp_scheduler_log (rowguid, flowguid, batchnum, starttime, status) values (?,?,?,?,1)",
                UUID.randomUUID().toString(), flow, "b", new Date());

        JSONObject survey = call("dxpsurveyaction", "getSituationData").getJSONObject("result");
        assertTrue(survey.getIntValue("implement") >= 1);
        assertTrue(survey.getJSONArray("nodelist").stream()
                .anyMatch(r -> ("127.0.0.1:" + port).equals(((JSONObject) r).getString("address"))));
        // For datePick 03 only the presence of surveyData is checked.
        assertNotNull(call("dxpsurveyaction", "getExecuteSituationData", "datePick", "03").getJSONObject("result")
                .get("surveyData"));
        // the day chart of a whole day: twelve two-hour buckets
        assertEquals(12, call("dxpsurveyaction", "getExecuteSituationData", "datePick", "02").getJSONObject("result")
                .getJSONArray("surveyData").size());
    }
}
