/*
 * Turns a transformation designer graph into a Pentaho TransMeta through the development API,
 * writes it as .ktr XML and reads that back into designer JSON. Helpers register a MySQL
 * datasource tied to a node guid and build designer nodes whose id is the step settings serialized
 * to JSON. Another helper caches a task with initTransCache and reads the TransMeta from the
 * static transList by the task's guid. The first test follows a table-input, select-values,
 * table-output chain both ways; the second checks positions and step XML for sequence, REST,
 * web-service and MongoDB input steps after the read-back graph is saved again.
 */
package com.quaralia.dxp.development.trans.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpTaskInfo;
import com.quaralia.dxp.util.DxpDevelopmentCache;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.pentaho.di.trans.TransMeta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/** J1: a designer graph goes through DxpDevelopmentApi into a .ktr and back into designer JSON. */
@SpringBootTest
class TransDesignToKtrTest
{
    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private DxpDevelopmentApi api;

    /**
     * Inserts a datasource with the application's own connection settings and links it to the
     * given node in datasourceextendinfo; it fills both connectionstring and servername/dbname.
     */
    static String dataSource(JdbcTemplate jdbc, String tag, String node) {
        jdbc.update("insert into datasource (dsname, dstype, conntype, servername, dbname, connectionstring,"
                + " loginuser, loginpwd) values (?,'mysql','0','127.0.0.1:3306','dxp',?,?,?)", "ds" + tag,
                ConfigUtil.getConfigValue("spring.datasource.url"),
                ConfigUtil.getConfigValue("spring.datasource.username"),
                ConfigUtil.getConfigValue("spring.datasource.password"));
        Long dsid = jdbc.queryForObject("select dsid from datasource where dsname=?", Long.class, "ds" + tag);
        jdbc.update("insert into datasourceextendinfo (rowguid, datasourceid, nodeguid) values (?,?,?)",
                UUID.randomUUID().toString(), dsid, node);
        // Steps refer to a datasource as "dsid;mysql", e.g. "42;mysql" for dsid 42, which is the
        // form compared after the read-back.
        return dsid + ";mysql";
    }

    static JSONObject node(String key, String loc, String type, Object id) {
        // The true flag makes fastjson keep insertion order, so key, loc, name, type and id
        // serialize in that order.
        JSONObject n = new JSONObject(true);
        n.put("key", key);
        n.put("loc", loc);
        // The node name is just the key; the step name that appears in the .ktr comes from
        // stepName in the settings.
        n.put("name", key);
        n.put("type", "com.quaralia.dxp.development.trans.steps." + type);
        // The settings map is serialized to one JSON string, so values such as valueData1 end up
        // as strings inside a string.
        n.put("id", JSON.toJSONString(id));
        return n;
    }

    /** The transformation that the designer's graph makes, as initTransCache caches it. */
    private TransMeta initTrans(String guid, String name, String design) {
        DxpTaskInfo info = new DxpTaskInfo();
        info.setRowGuid(guid);
        info.setTaskName(name);
        info.setTaskConfig(design);
        api.initTransCache(info);
        // The result is read from the shared static cache under the task's guid rather than from
        // initTransCache.
        return DxpDevelopmentCache.transList.get(guid);
    }

    @Test
    void designerGraphBecomesKtrAndReadsBack() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String nodeGuid = "node" + tag;
        // The datasource is linked to nodeGuid, the same node later passed to getTaskConfig, so
        // the connection can be resolved back to this datasource.
        String ds = dataSource(jdbc, tag, nodeGuid);

        Map<String, Object> in = new HashMap<>();
        // Non-ASCII step names with the tag check that names survive the XML round trip and keep
        // steps apart between runs.
        in.put("stepName", "读" + tag);
        in.put("dataSource", ds);
        in.put("sql", "select id, name from src_" + tag);
        in.put("isReplaceVariable", true);
        in.put("limitSize", "10");
        Map<String, Object> sel = new HashMap<>();
        sel.put("stepName", "选" + tag);
        // valueData1 renames id to uid with length 9 and precision 0, and valueData2 keeps name;
        // the output later maps uid to the target column id.
        sel.put("valueData1", "[{\"sourcefieldname\":\"id\",\"rename\":\"uid\",\"length\":9,\"precision\":0}]");
        sel.put("valueData2", "[{\"sourcefieldname\":\"name\"}]");
        Map<String, Object> out = new HashMap<>();
        out.put("stepName", "写" + tag);
        out.put("dataSource", ds);
        out.put("tableName", "tgt_" + tag);
        // commitSize goes in as the string "500" and is read back as the number 500.
        out.put("commitSize", "500");
        out.put("isTruncate", true);
        out.put("specifyFields", true);
        out.put("isBatchInsert", false);
        out.put("columnLinkList", "[{\"sourceField\":\"uid\",\"targetField\":\"id\"}]");

        JSONArray nodes = new JSONArray();
        nodes.add(node("in", "0 0", "TableInputStep", in));
        nodes.add(node("sel", "100 0", "SelectValuesStep", sel));
        nodes.add(node("out", "200 0", "TableOutPutStep", out));
        JSONArray links = JSON.parseArray("[{\"from\":\"in\",\"to\":\"sel\",\"type\":\"main\"},"
                + "{\"from\":\"sel\",\"to\":\"out\",\"type\":\"main\"}]");
        JSONObject design = new JSONObject();
        design.put("nodeDataArray", nodes);
        design.put("linkDataArray", links);
        design.put("property", JSON.parseObject("{\"changeName\":\"t" + tag + "\",\"rowSize\":500}"));

        // Three nodes give three steps, and both main links become hops between the steps'
        // stepName values.
        TransMeta meta = initTrans("trans" + tag, "t" + tag, design.toJSONString());
        assertNotNull(meta);
        assertEquals(3, meta.getSteps().size());
        String ktr = meta.getXML();
        assertTrue(ktr.contains("select id, name from src_" + tag), ktr);
        assertTrue(ktr.contains("tgt_" + tag), ktr);
        // The datasource appears as a named connection in the .ktr.
        assertTrue(ktr.contains("<connection>") && ktr.contains("ds" + tag), ktr);
        assertTrue(ktr.contains("<from>读" + tag + "</from>") && ktr.contains("<to>写" + tag + "</to>"), ktr);

        // The arguments are the .ktr stream, a file name, the task name, the node whose
        // datasources resolve connections, and a further string.
        JSONObject back = JSON.parseObject(api.getTaskConfig(new ByteArrayInputStream(ktr.getBytes(
                StandardCharsets.UTF_8)), "t.ktr", "t" + tag, nodeGuid, "other" + tag));
        // rowSize from the design's property block is expected in the read-back.
        assertEquals(500, back.getJSONObject("property").getIntValue("rowSize"));
        Map<String, JSONObject> byName = new HashMap<>();
        Map<String, String> keyOf = new HashMap<>();
        for (Object o : back.getJSONArray("nodeDataArray")) {
            JSONObject n = (JSONObject) o;
            // Each node's id is parsed once here, so the checks below work on settings objects
            // keyed by step name.
            byName.put(n.getString("name"), JSON.parseObject(n.getString("id")));
            keyOf.put(n.getString("key"), n.getString("name"));
            assertTrue(n.getString("type").startsWith("com.quaralia.dxp.development.trans.steps."), n.toString());
        }
        JSONObject rin = byName.get("读" + tag);
        // The connection maps back to the same "dsid;mysql" value that went in.
        assertEquals(ds, rin.getString("dataSource"));
        assertEquals(in.get("sql"), rin.getString("sql"));
        assertEquals("10", rin.getString("limitSize"));
        assertTrue(rin.getBooleanValue("isReplaceVariable"));
        JSONObject rsel = byName.get("选" + tag);
        assertEquals("uid", rsel.getJSONArray("valueData1").getJSONObject(0).getString("rename"));
        assertEquals("name", rsel.getJSONArray("valueData2").getJSONObject(0).getString("sourcefieldname"));
        JSONObject rout = byName.get("写" + tag);
        assertEquals(ds, rout.getString("dataSource"));
        assertEquals("tgt_" + tag, rout.getString("tableName"));
        assertEquals(500, rout.getIntValue("commitSize"));
        assertTrue(rout.getBooleanValue("isTruncate"));
        assertEquals("id", rout.getJSONArray("columnLinkList").getJSONObject(0).getString("targetField"));
        JSONArray hops = back.getJSONArray("linkDataArray");
        assertEquals(2, hops.size());
        // Hops are resolved through keyOf, so the test doesn't assume the keys assigned on
        // read-back.
        assertEquals("读" + tag, keyOf.get(hops.getJSONObject(0).getString("from")));
        assertEquals("选" + tag, keyOf.get(hops.getJSONObject(0).getString("to")));
        assertEquals("写" + tag, keyOf.get(hops.getJSONObject(1).getString("to")));
    }

    /** Steps read back from their .ktr keep their place and settings, and the graph read back saves again. */
    @Test
    void stepsReadBackFromKtrKeepPlaceAndSettingsAndSaveAgain() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        // The sequence step gets a named counter that starts at 1, steps by 1 and stops at 999.
        Map<String, Object> seq = new HashMap<>();
        seq.put("stepName", "序" + tag);
        seq.put("valuename", "no");
        seq.put("createsequencemethod", "1");
        seq.put("sequencename", "cnt" + tag);
        seq.put("startValue", "1");
        seq.put("incrementby", "1");
        seq.put("maxvalue", "999");
        Map<String, Object> rest = new HashMap<>();
        rest.put("stepName", "调" + tag);
        rest.put("url", "http://127.0.0.1/x");
        rest.put("urlInField", false);
        rest.put("resultFieldName", "result");
        Map<String, Object> ws = new HashMap<>();
        ws.put("stepName", "ws");
        ws.put("url", "http://127.0.0.1/city?wsdl");
        ws.put("operationName", "getCity");
        ws.put("operationRequestName", "getCityRequest");
        // callStep is the one numeric setting given to the web-service step; its others are
        // strings, booleans or JSON-encoded arrays.
        ws.put("callStep", 1);
        ws.put("passDataToServletOutput", false);
        ws.put("compatible", true);
        ws.put("returningReplyAsString", false);
        ws.put("inData", "[{\"inField\":\"code\",\"inName\":\"cityCode\",\"inType\":\"string\"}]");
        ws.put("outData", "[{\"outField\":\"city\",\"outName\":\"cityName\",\"outType\":\"string\"}]");
        Map<String, Object> mongo = new HashMap<>();
        mongo.put("stepName", "mongo");
        mongo.put("hostname", "127.0.0.1");
        mongo.put("port", "27017");
        mongo.put("dbName", "shop");
        mongo.put("collection", "orders");
        // Every Mongo flag is set to false explicitly, so the compared step XML has defined
        // values.
        for (String flag : new String[] { "outputJson", "useSSLSocketFactory", "queryIsPipeline",
                "executeForEachIncomingRow", "useAllReplicaSetMembers", "useKerberosAuthentication" }) {
            mongo.put(flag, false);
        }
        mongo.put("tableData", "[{\"name\":\"id\",\"path\":\"$.id\",\"type\":\"String\"}]");
        JSONArray nodes = new JSONArray();
        nodes.add(node("seq", "10 20", "AddSequenceStep", seq));
        nodes.add(node("rest", "110 20", "EpointRestStep", rest));
        nodes.add(node("ws", "210 20", "WebServiceStep", ws));
        nodes.add(node("mongo", "310 20", "MongoDbInputStep", mongo));
        JSONObject design = new JSONObject();
        design.put("nodeDataArray", nodes);
        // Only the first two nodes are linked; the web-service and Mongo steps stand alone, so
        // their positions and settings are checked without hops.
        design.put("linkDataArray", JSON.parseArray("[{\"from\":\"seq\",\"to\":\"rest\",\"type\":\"main\"}]"));
        design.put("property", JSON.parseObject("{\"changeName\":\"t" + tag + "\",\"rowSize\":500}"));
        TransMeta first = initTrans("trans" + tag, "t" + tag, design.toJSONString());
        String ktr = first.getXML();

        // No datasource is registered for this node, and none of these steps is given a dataSource
        // setting.
        String back = api.getTaskConfig(new ByteArrayInputStream(ktr.getBytes(StandardCharsets.UTF_8)), "t.ktr",
                "t" + tag, "node" + tag, "other" + tag);
        Map<String, JSONObject> byName = new HashMap<>();
        for (Object o : JSON.parseObject(back).getJSONArray("nodeDataArray")) {
            JSONObject n = (JSONObject) o;
            byName.put(n.getString("name"), n);
        }
        // Locations come from the designer's "x y" loc string and must read back unchanged.
        assertEquals("10 20", byName.get("序" + tag).getString("loc"));
        assertEquals("110 20", byName.get("调" + tag).getString("loc"));
        assertEquals("cnt" + tag, JSON.parseObject(byName.get("序" + tag).getString("id")).getString("sequencename"));

        // The graph read back is saved again as the designer sends it.
        TransMeta second = initTrans("again" + tag, "t" + tag, back);
        // A different guid keeps the second save under its own cache key.
        assertNotNull(second, back);
        assertEquals(4, second.getSteps().size());
        for (String name : new String[] { "序" + tag, "调" + tag, "ws", "mongo" }) {
            // Positions are compared on the TransMeta objects for every step, the unlinked ones
            // included.
            assertEquals(first.findStep(name).getLocation().x, second.findStep(name).getLocation().x);
            assertEquals(first.findStep(name).getLocation().y, second.findStep(name).getLocation().y);
        }
        // Exact step XML equality for the two steps with the most settings, so anything dropped by
        // the read-back or the second save fails here.
        assertEquals(first.findStep("ws").getXML(), second.findStep("ws").getXML());
        assertEquals(first.findStep("mongo").getXML(), second.findStep("mongo").getXML());
    }
}
