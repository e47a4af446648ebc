/*
 * Runs MonitorOnlineUserJob once and checks both of its effects on dxp_model_onlineusernum:
 * samples from earlier days are deleted, and a new sample records at least the users just touched.
 */
package com.quaralia.dxp.modelga.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.authenticator.session.OnlineUserHandler;
import com.quaralia.dxp.ScheduledJobs;

import java.sql.Timestamp;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class MonitorOnlineUserJobTest
{
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void dropsEarlierDaysAndSamplesTheOnlineUsers() throws Exception {
        String old = UUID.randomUUID().toString();
        // 86400000 ms is one day, so this sample is two days old, well clear of any day boundary,
        // and must be dropped.
        jdbc.update("insert into dxp_model_onlineusernum (rowguid, monitortime, usernum) values (?,?,?)", old,
                new Timestamp(System.currentTimeMillis() - 86400000L * 2), 5);
        // Two sessions are registered as online. Other tests sharing the handler may add more, so
        // the check below is for at least 2.
        OnlineUserHandler.touch(UUID.randomUUID().toString(), "u1", "u1");
        OnlineUserHandler.touch(UUID.randomUUID().toString(), "u2", "u2");
        // The window opens one second early so that a sample stamped at the same moment as this
        // line still counts.
        Timestamp before = new Timestamp(System.currentTimeMillis() - 1000);

        ScheduledJobs.runOnce("MonitorOnlineUserJob");

        assertEquals(0, jdbc.queryForObject("select count(*) from dxp_model_onlineusernum where rowguid=?", Integer.class, old));
        Integer users = jdbc.queryForObject(
                "select max(usernum) from dxp_model_onlineusernum where monitortime >= ?", Integer.class, before);
        assertTrue(users != null && users >= 2, "sampled " + users);
    }
}
