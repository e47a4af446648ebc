/*
 * Runs the execution-count job once over seeded scheduler logs, an attachment and a Redis sorted
 * set, then checks the monthly tallies it writes and what it purges. The logs are spread over
 * several months: two months back, the end of last month and twenty days back. The attachment and
 * the older Redis member are ten days old.
 */
package com.quaralia.dxp.executecount.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.dxp.ScheduledJobs;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class DxpExecutecountJobTest
{
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Each log row gets its own random rowguid and batch number so rows never collide; statuses
     * "1" and "0" are tallied as success and failure below.
     */
    private void log(String flow, String status, LocalDateTime start) {
        jdbc.update("insert into dxp_scheduler_log (rowguid, flowguid, batchnum, status, starttime) values (?,?,?,?,?)",
                UUID.randomUUID().toString(), flow, UUID.randomUUID().toString(), status, Timestamp.valueOf(start));
    }

    @Test
    void countsRunsByMonthAndPurgesOldLogs() throws Exception {
        String flow = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype) values (?,?,?)", flow, "exec", "02");
        // Fixing day 10 keeps earlier.plusDays(5) in the same month, so both runs fall into one
        // bucket.
        LocalDate earlier = LocalDate.now().minusMonths(2).withDayOfMonth(10);
        LocalDate last = LocalDate.now().minusMonths(1);
        log(flow, "1", earlier.atTime(8, 0));
        log(flow, "0", earlier.plusDays(5).atTime(8, 0));
        // A run at noon on the last day of last month checks that the month's end still counts in
        // that month.
        log(flow, "1", last.withDayOfMonth(last.lengthOfMonth()).atTime(12, 0));
        log(flow, null, LocalDateTime.now().minusDays(20));
        String attach = UUID.randomUUID().toString();
        jdbc.update("insert into frame_attachinfo (attachguid, cliengtag, uploaddatetime) values (?,?,?)", attach,
                "flowlog", Timestamp.valueOf(LocalDateTime.now().minusDays(10)));
        jdbc.update("insert into frame_attachstorage (attachguid, cliengtag) values (?,?)", attach, "flowlog");
        RedisCacheUtil redis = new RedisCacheUtil();
        // 10L * 86400000 is ten days in milliseconds, used as the older member's score.
        redis.zadd(flow, System.currentTimeMillis() - 10L * 86400000, "old");
        redis.zadd(flow, System.currentTimeMillis(), "new");

        ScheduledJobs.runOnce("DxpExecutecountJob");

        SimpleDateFormat month = new SimpleDateFormat("yyyyMM");
        // LocalDate.toString gives yyyy-MM-dd; its first seven characters without the hyphen give
        // yyyyMM, the same form SimpleDateFormat("yyyyMM") produces.
        Map<String, Object> first = jdbc.queryForMap(
                "select successcount, failurecount from dxp_executecount where flowguid=? and recordtime=?", flow,
                earlier.toString().substring(0, 7).replace("-", ""));
        // One success and one failure land in the earlier month.
        assertEquals(1L, ((Number) first.get("successcount")).longValue());
        assertEquals(1L, ((Number) first.get("failurecount")).longValue());
        assertEquals(1L, jdbc.queryForObject("select successcount from dxp_executecount where flowguid=? and recordtime=?",
                Long.class, flow, last.toString().substring(0, 7).replace("-", "")));
        // A row for the current month is expected as well.
        assertEquals(1, jdbc.queryForObject("select count(*) from dxp_executecount where flowguid=? and recordtime=?",
                Integer.class, flow, month.format(new Date())));
        // Only one of the four seeded log rows remains after the purge.
        assertEquals(1, jdbc.queryForObject("select count(*) from dxp_scheduler_log where flowguid=?", Integer.class, flow));
        // The ten-day-old flowlog attachment is removed from both the info and the storage tables.
        assertEquals(0, jdbc.queryForObject("select count(*) from frame_attachinfo where attachguid=?", Integer.class, attach));
        assertEquals(0, jdbc.queryForObject("select count(*) from frame_attachstorage where attachguid=?", Integer.class, attach));
        // The member scored ten days back is removed from the sorted set and the current one
        // stays.
        assertEquals(java.util.Set.of("new"), redis.zrevrange(flow, 0L, Long.MAX_VALUE));
    }
}
