/*
 * Checks that one run of the scheduled CheckTableTiggerJob marks watched tables as changed. Two
 * throwaway tables are made in the test database, and only one of them gets an insert trigger.
 * After the run, the watch row of the table without a trigger must carry the lost-trigger reason.
 * The watch row of the table with the trigger, whose stored value is "old", must carry the
 * changed-trigger reason.
 */
package com.quaralia.olddxp.trigger.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.dxp.DxpApplication;
import com.quaralia.dxp.ScheduledJobs;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = DxpApplication.class)
class CheckTableTiggerJobTest
{
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Adds a watch row with haschange 0, so a 1 read afterwards can only have come from the job;
     * the returned rowguid is used to read the row back.
     */
    private String watch(String ds, String table, String lastHash) {
        String guid = UUID.randomUUID().toString();
        jdbc.update("insert into dataex_edxp_tabletigger (rowguid, dsid, tablename, haschange, lasttiggerjson)"
                + " values (?,?,?,0,?)", guid, ds, table, lastHash);
        return guid;
    }

    @Test
    void marksLostAndChangedTriggers() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String lost = "trg_lost_" + tag;
        String changed = "trg_changed_" + tag;
        jdbc.execute("create table " + lost + " (id int primary key)");
        jdbc.execute("create table " + changed + " (id int primary key)");
        try {
            // hashCode can be negative and a minus sign is not allowed in an unquoted name, so a
            // hash of -42 gives the trigger name _M42_standard_i.
            String trigger = ("_" + changed.hashCode() + "_standard").replace("-", "M") + "_i";
            jdbc.execute("create trigger " + trigger + " after insert on " + changed + " for each row set @x = new.id");
            // database() fills dbname with the schema of the current connection, and the URL and
            // credentials are the application's own, so this data source reaches the tables just
            // created.
            jdbc.update("insert into datasource (dsname, dstype, dbname, conntype, connectionstring, loginuser, loginpwd)"
                    + " values (?,'mysql',database(),'1',?,?,?)", "trg" + tag,
                    ConfigUtil.getConfigValue("spring.datasource.url"),
                    ConfigUtil.getConfigValue("spring.datasource.username"),
                    ConfigUtil.getConfigValue("spring.datasource.password"));
            String ds = jdbc.queryForObject("select dsid from datasource where dsname=?", String.class, "trg" + tag);
            String lostRow = watch(ds, lost, "123");
            String changedRow = watch(ds, changed, "old");

            // The rows are read straight after this call, so the assertions rely on runOnce
            // returning only once the job has finished.
            ScheduledJobs.runOnce("CheckTableTiggerJob");

            String sql = "select haschange, reason, newtiggerjson from dataex_edxp_tabletigger where rowguid=?";
            Map<String, Object> row = jdbc.queryForMap(sql, lostRow);
            assertEquals(1, ((Number) row.get("haschange")).intValue());
            assertEquals("触发器丢失", row.get("reason"));
            row = jdbc.queryForMap(sql, changedRow);
            assertEquals(1, ((Number) row.get("haschange")).intValue());
            assertEquals("触发器变更", row.get("reason"));
        }
        finally {
            jdbc.execute("drop table " + lost);
            jdbc.execute("drop table " + changed);
        }
    }
}
