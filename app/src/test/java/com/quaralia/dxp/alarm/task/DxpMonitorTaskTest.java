/*
 * Runs the scheduled monitor job against two scratch tables in the test's own database. It checks
 * that the job records each side's column list and flags a later change on the source side. First
 * it inserts a datasource row pointing at the application's configured connection and a flow whose
 * config names both tables, so the job has something to inspect. The job then runs twice, once
 * before and once after an ALTER TABLE, and the finally block drops both tables whatever the
 * assertions do.
 */
package com.quaralia.dxp.alarm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.dxp.ScheduledJobs;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class DxpMonitorTaskTest
{
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void recordsTableStructuresAndFlagsAChange() throws Exception {
        // An eight-character slice of a random UUID keeps table and datasource names distinct
        // between runs, e.g. mon_src_3f2a9c1b.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String flow = UUID.randomUUID().toString();
        jdbc.execute("create table mon_src_" + tag + " (id int primary key, name varchar(20))");
        jdbc.execute("create table mon_tgt_" + tag + " (id int primary key)");
        try {
            // The datasource reuses the spring.datasource url, user and password, so the job reads
            // the same schema in which the scratch tables were just created.
            jdbc.update("insert into datasource (dsname, dstype, conntype, connectionstring, loginuser, loginpwd)"
                    + " values (?,'mysql','1',?,?,?)", "mon" + tag, ConfigUtil.getConfigValue("spring.datasource.url"),
                    ConfigUtil.getConfigValue("spring.datasource.username"),
                    ConfigUtil.getConfigValue("spring.datasource.password"));
            Long ds = jdbc.queryForObject("select dsid from datasource where dsname=?", Long.class, "mon" + tag);
            // fromDsid and targetDsid both hold the same dsid, so source and target structures
            // come from one connection and differ only by table.
            jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, integrationtype, flowconfig)"
                    + " values (?,?,'01','1',?)", flow, "monitor", "{\"fromDsid\":\"" + ds + "\",\"targetDsid\":\"" + ds
                    + "\",\"fromTableName\":\"mon_src_" + tag + "\",\"targetTableName\":\"mon_tgt_" + tag
                    + "\",\"fromDbType\":\"mysql\",\"templateCode\":\"001\"}");

            ScheduledJobs.runOnce("DxpMonitorTask");
            // queryForMap throws unless exactly one row matches, so this also holds the job to a
            // single monitor row per flow.
            Map<String, Object> row = jdbc.queryForMap("select * from dxp_monitor where flowguid=?", flow);
            assertTrue(row.get("sourcefield").toString().contains("\"name\""), row.toString());
            assertTrue(row.get("targetfield").toString().contains("\"id\""), row.toString());

            jdbc.execute("alter table mon_src_" + tag + " add column extra int");
            // Second run after the source gained a column; the target table is untouched.
            ScheduledJobs.runOnce("DxpMonitorTask");
            row = jdbc.queryForMap("select * from dxp_monitor where flowguid=?", flow);
            assertTrue(row.get("sourcefield").toString().contains("\"extra\""), row.toString());
            // Exactly one row has the source flag set and the target flag clear, so the change is
            // put on the side that was altered and the row is updated rather than duplicated.
            assertEquals(1, jdbc.queryForObject("select count(*) from dxp_monitor where flowguid=?"
                    + " and issourcefieldchange=1 and istargetfieldchange=0", Integer.class, flow));
        }
        finally {
            jdbc.execute("drop table mon_src_" + tag);
            jdbc.execute("drop table mon_tgt_" + tag);
        }
    }
}
