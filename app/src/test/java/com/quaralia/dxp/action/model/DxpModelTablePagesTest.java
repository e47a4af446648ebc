/*
 * Drives the model pages through the inherited call and post helpers and checks each outcome
 * twice: in the returned JSON and directly in the database through jdbc. Each test seeds its own
 * rows under tag-derived names and filters the grids by those names before counting rows. The
 * datasource test must create a job over REST first, because that job leaves the datasource row
 * whose dsid the table picker is addressed by. The category test is one chain: the listed row
 * feeds the save, and its rowguid keys the delete and every database check after it.
 */
package com.quaralia.dxp.action.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/** Data-table categories, the result-table board and the usage chart. */
class DxpModelTablePagesTest extends WebActionTest
{
    /**
     * The application's own connection settings are handed to createJob, so the new model
     * datasource points at the same database the tests use, which is why its dxp_flow_info table
     * can be listed through it.
     */
    @Value("${spring.datasource.url}")
    private String url;

    @Value("${spring.datasource.username}")
    private String user;

    @Value("${spring.datasource.password}")
    private String password;

    /** A model job whose data source is given as a jdbc:mariadb: URL: the table picker lists that database's tables. */
    @Test
    void mariadbModelDataSourceListsItsTables() {
        // The prestoName given to the job becomes the datasource name that the dsid lookup below
        // searches for.
        String ds = tag("mdb");
        JSONObject job = new JSONObject();
        job.put("modelName", tag("model"));
        job.put("modelGuid", tag("m"));
        job.put("flowType", "4");
        job.put("prestoName", ds);
        job.put("prestoJdbc", url);
        job.put("username", user);
        job.put("password", password);
        job.put("nodeGuid", tag("node"));
        // The raw body is matched as text, and success is expected as the quoted string "1", not
        // as a number.
        assertTrue(post("/rest/dxpModelFlowRest/createJob", job.toJSONString()).contains("\"success\":\"1\""));
        // The dsid is generated when the job is created, so it is read back here; the picker takes
        // a dsid, not a name.
        String dsid = jdbc.queryForObject("select dsid from datasource where dsname = ?", String.class, ds);
        // sqltablename names a table of the application's schema, so at least one row shows the
        // picker reached that database through the new datasource.
        JSONObject grid = call("datatableselectaction", "getTableData", "dsID", dsid, "type", "1", "sqltablename",
                "dxp_flow_info");
        assertTrue(grid.getIntValue("rowCount") >= 1, grid.toJSONString());
    }

    @Test
    void tableCategories() {
        String name = tag("type");
        JSONObject type = new JSONObject();
        type.put("typeName", name);
        type.put("orderNum", 1);
        // The category goes in as the nested tableType object, starting with orderNum 1.
        assertEquals("操作成功！", msg(call("dxpmodeltabletypeaddaction", "add", "tableType", type)));

        JSONObject grid = call("dxpmodeldatatabletypelistaction", "getTableData", "typeName", name);
        assertEquals(1, grid.getIntValue("rowCount"));
        JSONObject row = grid.getJSONArray("rows").getJSONObject(0);
        String guid = row.getString("rowguid");

        // The row is sent back exactly as listed with only ordernum changed from 1 to 5, wrapped
        // under the grid method name getTableData as wrappedData; the SQL read then must see 5.
        row.put("ordernum", 5);
        JSONObject grids = new JSONObject();
        grids.put("getTableData", Collections.singletonMap("wrappedData", Collections.singletonList(row)));
        assertEquals("保存成功！", msg(call("dxpmodeldatatabletypelistaction", "saveAll", "grids", grids)));
        assertEquals(5, jdbc.queryForObject("select ordernum from dxp_model_table_type where rowguid = ?",
                Integer.class, guid));

        // a category that a table uses stays
        String table = tag("t");
        // The table is linked to the category directly in SQL so that deleteSelected meets a
        // reference; clearing tabletypeguid afterwards lets the same request succeed.
        jdbc.update("insert into table_basicinfo (tablename, sql_tablename, tabletypeguid) values (?, ?, ?)", table,
                table, guid);
        JSONObject sel = new JSONObject();
        // selectKeys carries the category's rowguid, again keyed by the grid method getTableData.
        sel.put("getTableData", Collections.singletonMap("selectKeys", Collections.singletonList(guid)));
        // The refused delete leaves the row in place, which is why the same sel can be sent again
        // once the link is cleared.
        assertTrue(msg(call("dxpmodeldatatabletypelistaction", "deleteSelected", "grids", sel)).startsWith("删除失败！"));
        jdbc.update("update table_basicinfo set tabletypeguid = null where tablename = ?", table);
        assertEquals("删除成功！", msg(call("dxpmodeldatatabletypelistaction", "deleteSelected", "grids", sel)));
        assertEquals(0, call("dxpmodeldatatabletypelistaction", "getTableData", "typeName", name)
                .getIntValue("rowCount"));
    }

    /**
     * The seeded rows form a chain: table_basicinfo points to the published model by modelguid and
     * to a flow by flowguid, and the scheduler log names the same flowguid; the board reads the
     * model name and a run date back along it.
     */
    @Test
    void resultTablesOfRunModels() {
        String model = tag("model");
        String modelGuid = tag("m");
        jdbc.update("insert into dxp_model_flow_info (rowguid, flowname, publishstatus) values (?, ?, 1)", modelGuid,
                model);
        String table = tag("result");
        String flowGuid = tag("f");
        jdbc.update("insert into table_basicinfo (tablename, sql_tablename, modelguid, flowguid, outtype)"
                + " values (?, ?, ?, ?, '2')", table, table, modelGuid, flowGuid);
        jdbc.update("insert into dxp_scheduler_log (rowguid, flowguid, status, starttime) values (?, ?, '1', now())",
                tag("l"), flowGuid);

        // The flowname filter is given the result table's name, and exactly one row must match.
        JSONObject grid = call("dxpmodeltableresultinfoaction", "getDataGridData", "flowname", table);
        assertEquals(1, grid.getIntValue("rowCount"));
        JSONObject row = grid.getJSONArray("rows").getJSONObject(0);
        assertEquals(model, row.getString("modelname"));
        // The outtype '2' stored on the seeded table is expected back as this resulttype label.
        assertEquals("图表数据", row.getString("resulttype"));
        // executeDate is expected from the scheduler log row that shares the table's flowguid.
        assertTrue(row.getString("executeDate") != null);
    }

    /**
     * The chart answers seven day entries; the last, index 6, must count the run started with
     * now(), and other runs in the database can only raise it, hence at least 1.
     */
    @Test
    void weeklyUsageChartCountsToday() {
        String flowGuid = tag("f");
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, publishstatus) values (?, ?, '06', 0)",
                flowGuid, tag("flow"));
        jdbc.update("insert into dxp_scheduler_log (rowguid, flowguid, status, starttime) values (?, ?, '1', now())",
                tag("l"), flowGuid);
        JSONArray days = call("dxpmodelsettingmonitoraction", "getModelChart").getJSONArray("rows");
        assertEquals(7, days.size());
        assertTrue(days.getJSONObject(6).getIntValue("value") >= 1, days.toJSONString());
    }
}
