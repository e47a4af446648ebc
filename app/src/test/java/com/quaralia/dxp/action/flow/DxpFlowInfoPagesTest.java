/*
 * Builds a table-to-table flow end to end. It registers a node and a data source, creates two
 * identical tables, and saves a flow through the add page. It then checks the stored flowconfig
 * JSON and the cron in dxp_scheduler. A batch save and three edits follow: one that succeeds, one
 * that fails on a bad row-set value, and one that is refused for a flow created with a time field.
 * Every page call reuses one key/value array extended through with, and the two tables are dropped
 * in finally whatever the outcome.
 */
package com.quaralia.dxp.action.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A table-to-table flow between two MariaDB tables, created and edited through its pages, with a cron schedule. */
class DxpFlowInfoPagesTest extends WebActionTest
{
    @Test
    void tableFlowIsCreatedThenEdited() {
        String node = UUID.randomUUID().toString();
        // The node is inserted directly, but the data source is registered through the REST
        // endpoint, so it is stored the way the node side stores it.
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,'1')", node, tag("n"));
        JSONObject db = new JSONObject();
        db.put("name", tag("ds"));
        db.put("nodeGuid", node);
        db.put("ouguid", "");
        db.put("url", "jdbc:mysql://127.0.0.1:3306/dxp");
        db.put("username", "dxp");
        db.put("password", "dxp");
        JSONObject synced = JSON.parseObject(post("/rest/dxpNode/syncDataSource",
                new JSONObject(Collections.singletonMap("dataBase", db)).toJSONString()));
        // The whole reply is passed as the failure message, so a failed registration shows its
        // reason.
        assertEquals(1, synced.getIntValue("success"), synced.toJSONString());
        String src = tag("t_src_");
        String tgt = tag("t_tgt_");
        // Both tables have the same columns, so each field links to a field of the same name.
        jdbc.execute("create table " + src + " (id varchar(50) primary key, name varchar(100))");
        jdbc.execute("create table " + tgt + " (id varchar(50) primary key, name varchar(100))");
        try {
            // Takes the first data source listed for the node and uses it as both the source and
            // the target.
            String ds = call("dxpflowinfoaddaction", "getFromDSList", "nodeGuid", node).getJSONArray("rows")
                    .getJSONObject(0).getString("value");
            JSONObject tableData = new JSONObject();
            // Builds sourceList and targetList, each holding the entries for id and name. For id,
            // an entry reads
            // {"field":"id","dataType":"VARCHAR","primaryKey":true,"linkField":"id"}, and name
            // differs only by primaryKey false.
            for (String f : new String[] {"id", "name"}) {
                for (String list : new String[] {"sourceList", "targetList"}) {
                    tableData.computeIfAbsent(list, k -> new JSONArray());
                    tableData.getJSONArray(list).add(JSON.parseObject("{\"field\":\"" + f
                            + "\",\"dataType\":\"VARCHAR\",\"primaryKey\":" + "id".equals(f) + ",\"linkField\":\"" + f + "\"}"));
                }
            }
            String flowName = tag("flow");
            // Alternating keys and values, as the page posts them. params holds tableData as a
            // single JSON string inside a list.
            Object[] page = {"flowName", flowName, "nodeGuid", node, "fromDs", ds, "targetDs", ds, "fromTable", src,
                "targetTable", tgt, "templatecode", "001", "params", Arrays.asList(tableData.toJSONString())};

            assertEquals("创建成功", msg(call("dxpflowinfoaddaction", "save", with(page, "rowset", "500",
                    "dxpscheduler", schedule("0 0 1 * * ?")))));
            Map<String, Object> flow = jdbc.queryForMap("select rowguid, flowconfig from dxp_flow_info where flowname=?", flowName);
            String guid = (String) flow.get("rowguid");
            JSONObject config = JSON.parseObject((String) flow.get("flowconfig"));
            assertEquals(src, config.getString("fromTableName"));
            assertEquals(tgt, config.getString("targetTableName"));
            // fromDbType is not sent by the page: "mysql" is expected to come from the data
            // source's JDBC URL.
            assertEquals("mysql", config.getString("fromDbType"));
            assertEquals("500", config.getString("rowSet"));
            // Two links, one for each field pair built above.
            assertEquals(2, config.getJSONArray("linkList").size());
            assertEquals("0 0 1 * * ?", cron(guid));

            // a batch whose numbered source and target tables are the same creates no flow
            assertEquals("源表和目标表为同一张表，不能创建流程！", msg(call("dxpflowinfoaddactionbat", "save", with(page,
                    "flowName", flowName + "b", "flowNum", 2, "fromTableName", "x_", "targetTableName", "x_",
                    "dxpscheduler", schedule("0 0 1 * * ?")))));
            // The LIKE pattern also catches numbered names such as flowName + "b1", so the count
            // proves that no flow of the batch was written.
            assertEquals(0, (int) jdbc.queryForObject("select count(*) from dxp_flow_info where flowname like ?",
                    Integer.class, flowName + "b%"));

            assertEquals("修改成功", msg(call("dxpflowinfoeditaction", "save", with(page, "rowguid", guid, "rowset", "800",
                    "dxpscheduler", schedule("0 30 2 * * ?")))));
            config = JSON.parseObject(jdbc.queryForObject("select flowconfig from dxp_flow_info where rowguid=?",
                    String.class, guid));
            assertEquals("800", config.getString("rowSet"));
            assertEquals(tgt, config.getString("targetTableName"));
            assertEquals("0 30 2 * * ?", cron(guid));

            // an edit that cannot be built leaves the flow as it was
            int files = jdbc.queryForObject("select count(*) from frame_attachinfo where cliengguid=?", Integer.class, guid);
            // "8x" makes number parsing fail, and the reply carries that exception's message after
            // the fixed prefix.
            assertEquals("修改流程异常：For input string: \"8x\"", msg(call("dxpflowinfoeditaction", "save", with(page,
                    "rowguid", guid, "rowset", "8x", "dxpscheduler", schedule("0 30 2 * * ?")))));
            assertEquals("800", JSON.parseObject(jdbc.queryForObject("select flowconfig from dxp_flow_info where rowguid=?",
                    String.class, guid)).getString("rowSet"));
            assertEquals(files, (int) jdbc.queryForObject("select count(*) from frame_attachinfo where cliengguid=?",
                    Integer.class, guid));

            // a timestamp flow edited without its time field keeps its transformations
            flowName = tag("flow");
            // Template 010 takes a time field. The create call adds timefield, but the array kept
            // in time lacks it, so the edit below posts no time field.
            Object[] time = with(page, "flowName", flowName, "templatecode", "010", "rowset", "500", "dxpscheduler",
                    schedule("0 0 1 * * ?"));
            assertEquals("创建成功", msg(call("dxpflowinfoaddaction", "save", with(time, "timefield", "name"))));
            guid = jdbc.queryForObject("select rowguid from dxp_flow_info where flowname=?", String.class, flowName);
            assertEquals("修改失败！未指定时间戳字段", msg(call("dxpflowinfoeditaction", "save", with(time, "rowguid", guid))));
            // Five task relations, as the create left them, show that the refused edit removed
            // none.
            assertEquals(5, (int) jdbc.queryForObject("select count(*) from dxp_flow_task_relation where flowguid=?",
                    Integer.class, guid));
        }
        finally {
            // Runs even after a failed assertion, so a later run's create table cannot meet a
            // leftover table.
            jdbc.execute("drop table " + src);
            jdbc.execute("drop table " + tgt);
        }
    }

    private String cron(String flow) {
        // Spring's queryForObject throws unless exactly one scheduler row exists for the flow.
        return jdbc.queryForObject("select cron from dxp_scheduler where flowguid=?", String.class, flow);
    }

    /** A cron schedule as the page posts it; the other time fields keep the page's defaults. */
    private static JSONObject schedule(String cron) {
        // Built by concatenation, so the cron text must contain no double quote.
        return JSON.parseObject("{\"schedulertype\":5,\"cron\":\"" + cron
                + "\",\"hour\":0,\"minutes\":0,\"weekday\":0,\"dayofmonth\":\"1\"}");
    }

    /**
     * Returns a new array and leaves body unchanged, so one base page can be extended several
     * times. A repeated key stays in the array as a second pair.
     */
    private static Object[] with(Object[] body, Object... more) {
        Object[] all = Arrays.copyOf(body, body.length + more.length);
        System.arraycopy(more, 0, all, body.length, more.length);
        return all;
    }
}
