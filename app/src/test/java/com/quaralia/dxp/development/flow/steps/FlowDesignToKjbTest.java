/*
 * Turns a job designer graph into a Pentaho JobMeta through the flow API and reads the resulting
 * .kjb XML back into designer JSON. Each test builds nodes whose type is a step class name and
 * whose id holds that entry's settings as a JSON string. It caches the graph with initJobCache,
 * then takes the JobMeta from the static job cache by the flow's rowguid. The first test checks
 * that entries, hop conditions and settings survive both directions; the second checks that saving
 * the read-back graph reproduces identical XML.
 */
package com.quaralia.dxp.development.flow.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.development.api.DxpDevelopmentFlowApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.util.DxpDevelopmentCache;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.pentaho.di.job.JobMeta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** J2: a flow graph with a TRANS entry goes through DxpDevelopmentFlowApi into a .kjb and back. */
@SpringBootTest
class FlowDesignToKjbTest
{
    @Autowired
    private DxpDevelopmentFlowApi api;

    /** The flow's job, made from its design into the job cache as the designer does. */
    private DxpFlowInfo cacheJob(String tag, JSONObject design) {
        // The rowguid becomes the key under which the tests read the job back from
        // DxpDevelopmentCache.jobList.
        DxpFlowInfo info = new DxpFlowInfo();
        info.setRowGuid("flow" + tag);
        info.setFlowName("f" + tag);
        info.setFlowConfig(design.toJSONString());
        info.setXms(256);
        info.setXmx(1024);
        // The tests never use a return value from initJobCache; they look the job up afterwards in
        // the shared static cache under the same key.
        api.initJobCache(info);
        return info;
    }

    @Test
    void flowGraphBecomesKjbAndReadsBack() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        JSONObject trans = new JSONObject();
        // These five flags are set to false explicitly so the read-back can be checked against a
        // known value.
        for (String flag : new String[] { "clearRowsBeforeExec", "clearFileListBeforeExec", "localAndRemoteEnd",
                "copyPreResultToPosition", "copyPreResultToNamed" }) {
            trans.put(flag, false);
        }
        // argument and namedParam are JSON arrays encoded as strings inside the settings, not
        // nested arrays.
        trans.put("argument", "[{\"argument\":\"a1\"}]");
        trans.put("namedParam", "[{\"namedParam\":\"batchNum\",\"flowName\":\"batch\",\"value\":\"7\"}]");
        trans.put("executedEachInputRow", true);
        trans.put("waitForRemoteEnd", true);
        trans.put("passAllValues", true);
        String pkg = "com.quaralia.dxp.development.flow.steps.";
        JSONArray nodes = JSON.parseArray("[{\"key\":\"s\",\"loc\":\"0 0\",\"name\":\"START\",\"type\":\"" + pkg
                + "StartEntryStep\"},{\"key\":\"t\",\"loc\":\"100 0\",\"name\":\"sync" + tag + "\",\"type\":\"" + pkg
                + "TransEntryStep\"},{\"key\":\"e\",\"loc\":\"200 0\",\"name\":\"成功\",\"type\":\"" + pkg
                + "SuccessEntryStep\"}]");
        // The entry's settings go into the node's id field as one JSON string, which is also where
        // the read-back puts them.
        nodes.getJSONObject(1).put("id", trans.toJSONString());
        JSONObject design = new JSONObject();
        design.put("nodeDataArray", nodes);
        design.put("linkDataArray", JSON.parseArray("[{\"from\":\"s\",\"to\":\"t\",\"type\":\"main\"},"
                + "{\"from\":\"t\",\"to\":\"e\",\"type\":\"main\"}]"));
        // paramData gives a job-level parameter the default 1, distinct from the value 7 in the
        // entry's named parameter, so each can be told apart after the round trip.
        design.put("property", JSON.parseObject("{\"changeName\":\"f" + tag
                + "\",\"paramData\":[{\"namedParamField\":\"batchNum\",\"defaultValueField\":\"1\"}]}"));

        DxpFlowInfo info = cacheJob(tag, design);
        JobMeta job = DxpDevelopmentCache.jobList.get("flow" + tag);
        assertNotNull(job);
        // START, the TRANS entry and the success entry give one job entry per node.
        assertEquals(3, job.nrJobEntries());
        String kjb = job.getXML();
        assertTrue(kjb.contains("<name>sync" + tag + "</name>") && kjb.contains("<type>TRANS</type>"), kjb);
        assertTrue(kjb.contains("batchNum") && kjb.contains("a1"), kjb);
        // The hop leaving START is unconditional, while the second main link becomes a conditional
        // hop.
        assertTrue(job.getJobHop(0).isUnconditional());
        assertFalse(job.getJobHop(1).isUnconditional());

        // getJobConfig parses the .kjb stream for the given user and flow and returns the designer
        // JSON as a string.
        JSONObject back = JSON.parseObject(api.getJobConfig(new ByteArrayInputStream(kjb.getBytes(
                StandardCharsets.UTF_8)), "admin", info));
        assertEquals("1", back.getJSONObject("property").getJSONArray("paramData").getJSONObject(0)
                .getString("defaultValueField"));
        // Nodes are indexed by name, and keys are mapped to names, so the checks don't depend on
        // which keys the read-back assigns.
        Map<String, JSONObject> byName = new HashMap<>();
        Map<String, String> keyOf = new HashMap<>();
        for (Object o : back.getJSONArray("nodeDataArray")) {
            JSONObject n = (JSONObject) o;
            byName.put(n.getString("name"), n);
            keyOf.put(n.getString("key"), n.getString("name"));
        }
        assertEquals(pkg + "StartEntryStep", byName.get("START").getString("type"));
        assertEquals(pkg + "SuccessEntryStep", byName.get("成功").getString("type"));
        JSONObject t = byName.get("sync" + tag);
        assertEquals(pkg + "TransEntryStep", t.getString("type"));
        JSONObject id = JSON.parseObject(t.getString("id"));
        assertEquals("a1", id.getJSONArray("argument").getJSONObject(0).getString("argument"));
        JSONObject param = id.getJSONArray("namedParam").getJSONObject(0);
        assertEquals("batchNum", param.getString("namedParam"));
        assertEquals("batch", param.getString("flowName"));
        assertEquals("7", param.getString("value"));
        assertTrue(id.getBooleanValue("executedEachInputRow") && id.getBooleanValue("waitForRemoteEnd")
                && id.getBooleanValue("passAllValues"));
        assertFalse(id.getBooleanValue("clearRowsBeforeExec"));
        JSONArray hops = back.getJSONArray("linkDataArray");
        assertEquals(2, hops.size());
        // Hops are expected in linkDataArray order: START first, then the TRANS entry to the
        // success entry.
        assertEquals("START", keyOf.get(hops.getJSONObject(0).getString("from")));
        assertEquals("sync" + tag, keyOf.get(hops.getJSONObject(1).getString("from")));
        assertEquals("成功", keyOf.get(hops.getJSONObject(1).getString("to")));
    }

    @Test
    void jobReadBackFromKjbSavesAgainUnchanged() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String pkg = "com.quaralia.dxp.development.flow.steps.";
        JSONArray nodes = JSON.parseArray("[{\"key\":\"s\",\"loc\":\"0 0\",\"name\":\"START\",\"type\":\"" + pkg
                + "StartEntryStep\"},{\"key\":\"v\",\"loc\":\"100 40\",\"name\":\"eval" + tag
                + "\",\"type\":\"" + pkg + "SimpleEvalEntryStep\"}]");
        // The test checks that mask comes through the round trip unchanged.
        nodes.getJSONObject(1).put("id", "{\"valueType\":1,\"variableName\":\"day\",\"fieldType\":2,"
                + "\"successNumberCondition\":\"0\",\"mask\":\"6\",\"comparevalue\":\"2024-01-31\"}");
        JSONObject design = new JSONObject();
        design.put("nodeDataArray", nodes);
        design.put("linkDataArray", JSON.parseArray("[{\"from\":\"s\",\"to\":\"v\",\"type\":\"main\"}]"));
        design.put("property", JSON.parseObject("{\"changeName\":\"f" + tag + "\",\"paramData\":[]}"));

        DxpFlowInfo info = cacheJob(tag, design);
        // The XML from the first save is the reference that the re-saved graph must equal exactly.
        String kjb = DxpDevelopmentCache.jobList.get("flow" + tag).getXML();

        // The designer shows the graph read back from the .kjb and saves it again as it stands.
        String back = api.getJobConfig(new ByteArrayInputStream(kjb.getBytes(StandardCharsets.UTF_8)), "admin", info);
        Map<String, JSONObject> byName = new HashMap<>();
        for (Object o : JSON.parseObject(back).getJSONArray("nodeDataArray")) {
            byName.put(((JSONObject) o).getString("name"), (JSONObject) o);
        }
        assertEquals("100 40", byName.get("eval" + tag).getString("loc"));
        assertEquals("6", JSON.parseObject(byName.get("eval" + tag).getString("id")).getString("mask"));
        // Saving the read-back graph under the same flow replaces the cached JobMeta at the same
        // key.
        info.setFlowConfig(back);
        api.initJobCache(info);
        // This is exact string equality, so any setting, position or hop lost or reformatted in
        // either direction fails here.
        assertEquals(kjb, DxpDevelopmentCache.jobList.get("flow" + tag).getXML());
    }
}
