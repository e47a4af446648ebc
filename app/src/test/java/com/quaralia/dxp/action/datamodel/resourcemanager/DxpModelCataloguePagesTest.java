/*
 * Exercises the model catalogue pages through call(action, method, key, value...) and checks their
 * effect with plain SQL. Data sources are registered against the application's own database, using
 * the spring.datasource settings read through ConfigUtil. That way connection tests and table
 * registration run on real metadata. Each test builds its own rows from tag-derived names. Only
 * the MySQL table created for registration is dropped afterwards.
 */
package com.quaralia.dxp.action.datamodel.resourcemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.dxp.action.WebActionTest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The table catalogue: editing a table's metadata, registering a source's tables,
 * table access rights and the model side's data sources.
 */
class DxpModelCataloguePagesTest extends WebActionTest
{
    @Test
    void registerTableOfMysqlSource() {
        // The table name is derived from the source name, so both stay distinct per run.
        String name = tag("ds");
        String table = "cat_" + name;
        jdbc.execute("create table " + table + " (id int primary key, note varchar(20))");
        try {
            // conntype 1 with a full connection string. The login comes from the same settings the
            // application uses.
            jdbc.update("insert into datasource (dsname, dstype, conntype, connectionstring, loginuser, loginpwd)"
                    + " values (?, 'mysql', '1', ?, ?, ?)", name, ConfigUtil.getConfigValue("spring.datasource.url"),
                    ConfigUtil.getConfigValue("spring.datasource.username"),
                    ConfigUtil.getConfigValue("spring.datasource.password"));
            // dsid is generated on insert and read back by the unique name.
            String dsid = jdbc.queryForObject("select dsid from datasource where dsname = ?", String.class, name);
            // Mimics the page's grid selection: selectKeys of the getTableData grid lists the
            // table names to register.
            JSONObject grids = new JSONObject();
            grids.put("getTableData", Collections.singletonMap("selectKeys", Collections.singletonList(table)));
            assertEquals("保存成功！", call("datatableselectaction", "addTable", "dsID", dsid, "grids", grids)
                    .getString("result"));

            // Registration writes a table_basicinfo row keyed by dsid and SQL name, plus one
            // table_struct row per column.
            Integer tableid = jdbc.queryForObject("select tableid from table_basicinfo where dsid = ? and sql_tablename = ?",
                    Integer.class, dsid, table);
            // MySQL names a nullable column "YES": only the key column is not null
            List<Integer> notnull = jdbc.queryForList("select notnull from table_struct where tableid = ? order by fieldname",
                    Integer.class, tableid);
            // Ordered by field name, id comes before note, so the list is id as 1 (not null) and
            // note as 0.
            assertEquals(Arrays.asList(1, 0), notnull);
            // The registering user gets exactly one user right, named admin-user. tableid is bound
            // as a string here.
            assertEquals(1, jdbc.queryForObject("select count(*) from dxp_model_tableinforight where tableid = ?"
                    + " and allowtype = 'user' and allowto = 'admin-user'", Integer.class, String.valueOf(tableid)));
        }
        finally {
            jdbc.execute("drop table " + table);
        }
    }

    @Test
    void editTableMetadata() {
        // taken is the SQL name the edit will try to steal; table is the row being edited.
        String taken = tag("t");
        String table = tag("t");
        jdbc.update("insert into table_basicinfo (tablename, sql_tablename) values (?, ?), (?, ?)", taken, taken, table,
                table);
        String id = jdbc.queryForObject("select tableid from table_basicinfo where sql_tablename = ?", String.class,
                table);
        JSONObject info = new JSONObject();
        info.put("sql_tablename", taken);
        // Renaming to another table's SQL name is refused. The message comes back in
        // callbackParams.strScript.
        assertEquals("表名在数据库中已存在,请换个名字！", call("dxpmodeltablebasicinfoeditaction", "update", "tableID", id,
                "tableBasicInfo", info, "params", Collections.singletonList("1")).getJSONObject("callbackParams")
                .getString("strScript"));

        // Keeping its own SQL name passes the uniqueness check while the display name changes.
        info.put("sql_tablename", table);
        info.put("tablename", "中文名");
        assertEquals("success", call("dxpmodeltablebasicinfoeditaction", "update", "tableID", id, "tableBasicInfo",
                info, "params", Collections.singletonList("1")).getJSONObject("callbackParams").getString("success"));
        // The new display name is stored unchanged.
        assertEquals("中文名", jdbc.queryForObject("select tablename from table_basicinfo where tableid = ?",
                String.class, id));
    }

    @Test
    void dataSourcesOfNode() {
        String name = tag("ds");
        jdbc.update("insert into datasource (dsname, dstype, conntype, connectionstring, loginuser, loginpwd)"
                + " values (?, 'mysql', '1', ?, ?, ?)", name, ConfigUtil.getConfigValue("spring.datasource.url"),
                ConfigUtil.getConfigValue("spring.datasource.username"),
                ConfigUtil.getConfigValue("spring.datasource.password"));
        String dsid = jdbc.queryForObject("select dsid from datasource where dsname = ?", String.class, name);
        String node = tag("n");
        // Node guid and node name are the same tag value, so the nodename filter matches whichever
        // column it uses.
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?, ?, '1')", node, node);
        // The extend info row ties the data source to the node.
        jdbc.update("insert into datasourceextendinfo (rowguid, datasourceid, nodeguid) values (?, ?, ?)", tag("e"),
                dsid, node);

        // The keyword filter narrows the list to this source; pageIndex 0 is the first page.
        JSONObject page = call("modeldatasourcelistaction", "getDataSourceList", "keywords", name, "nodename", node,
                "pageIndex", "0", "pageSize", "10").getJSONObject("result");
        // Exactly one match, and its sqlname is the source name.
        assertEquals(1, page.getIntValue("total"));
        assertEquals(name, page.getJSONArray("list").getJSONObject(0).getString("sqlname"));
        // testConnection takes the dsid as the first params entry and answers in
        // callbackParams.connected.
        assertEquals("连接成功！", call("modeldatasourcelistaction", "testConnection", "params",
                Collections.singletonList(dsid)).getJSONObject("callbackParams").getString("connected"));
    }

    @Test
    void tableRights() {
        String table = tag("t");
        jdbc.update("insert into table_basicinfo (tablename, sql_tablename) values (?, ?)", table, table);
        String id = jdbc.queryForObject("select tableid from table_basicinfo where tablename = ?", String.class, table);

        // selectNode lists the chosen users by value. Roles arrive as JSON text in the second
        // params entry, after the to-all flag "false".
        JSONObject users = new JSONObject();
        users.put("selectNode", Collections.singletonList(Collections.singletonMap("value", "user-b")));
        assertEquals("保存成功！", msg(call("dxpmodeldatatablebasicinforightaction", "save", "tableID", id,
                "userTreeModal", users, "params", Arrays.asList("false", "[{\"id\":\"role-a\"}]"))));
        // Rights are pairs of allowtype and allowto. Sorting on the concatenation puts role before
        // user.
        assertEquals(Arrays.asList("role:role-a", "user:user-b"), jdbc.queryForList(
                "select concat(allowtype, ':', allowto) from dxp_model_tableinforight where tableid = ? order by 1",
                String.class, id));

        // With the flag "true" and no role list, the explicit rights are replaced.
        assertEquals("保存成功！", msg(call("dxpmodeldatatablebasicinforightaction", "save", "tableID", id, "params",
                Arrays.asList("true", null))));
        // A single Role:All row is left.
        assertEquals(Collections.singletonList("Role:All"), jdbc.queryForList(
                "select concat(allowtype, ':', allowto) from dxp_model_tableinforight where tableid = ?", String.class,
                id));
    }
}
