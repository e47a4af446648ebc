/*
 * Previews a scratch table through dxppreviewdataaction, which addresses its data source as a
 * dsconfig of the form dsid;mysql. platformDataSource, which the upload test also uses, registers
 * a data source built from the spring.datasource settings. The preview action therefore reads the
 * tables that this test creates through `jdbc`. The table and the data source row are removed in
 * finally.
 */
package com.quaralia.dxp.action.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.dxp.action.WebActionTest;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** A table of a MariaDB data source previewed: its columns, then its rows with dates as text. */
class DxpPreviewDataPageTest extends WebActionTest
{
    /** A data source named ds on the platform's own database; answers its dsid. */
    static Long platformDataSource(JdbcTemplate jdbc, String ds) {
        jdbc.update("insert into datasource (dsname, dstype, conntype, servername, dbname, connectionstring,"
                + " loginuser, loginpwd) values (?,'mysql','0','127.0.0.1:3306','dxp',?,?,?)", ds,
                ConfigUtil.getConfigValue("spring.datasource.url"),
                ConfigUtil.getConfigValue("spring.datasource.username"),
                ConfigUtil.getConfigValue("spring.datasource.password"));
        // The dsid is looked up by name, which assumes no other datasource row has that name;
        // queryForObject fails on more than one match.
        return jdbc.queryForObject("select dsid from datasource where dsname=?", Long.class, ds);
    }

    @Test
    void columnsAndRowsOfATable() {
        String table = tag("preview");
        Long dsid = platformDataSource(jdbc, tag("ds"));
        jdbc.execute("create table " + table + " (id int, label varchar(20), day date)");
        try {
            jdbc.update("insert into " + table + " values (1,'a','2024-05-06'),(2,'b','2024-05-07')");
            // For example, a dsid of 42 gives the dsconfig "42;mysql".
            String config = dsid + ";mysql";
            String columns = call("dxppreviewdataaction", "pageLoad", "dsconfig", config, "tableName", table)
                    .getJSONObject("callbackParams").getString("columns");
            // The columns come back as JSON text, so the check looks for the label field entry
            // within it.
            assertTrue(columns.contains("\"field\":\"label\""), columns);
            JSONArray rows = call("dxppreviewdataaction", "getTableData", "dsconfig", config, "tableName", table)
                    .getJSONArray("rows");
            assertEquals(2, rows.size());
            // The date column must come back as "2024-05-06" text, not as a timestamp number.
            assertTrue(rows.toJSONString().contains("\"2024-05-06\""), rows.toJSONString());
        }
        finally {
            jdbc.execute("drop table " + table);
            jdbc.update("delete from datasource where dsid=?", dsid);
        }
    }
}
