/*
 * Seeds three batch counts for a fresh flow and runs the merger job once. It then checks the day,
 * month and year totals the job writes to dxp_transcount_merger.
 */
package com.quaralia.dxp.transcount.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.ScheduledJobs;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class DxpTransCountMergerJobTest
{
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Reads the success total of one merged row, keyed by flow, cycle name and period text.
     */
    private long merged(String flow, String cycle, String time) {
        return jdbc.queryForObject(
                "select totalsuccess from dxp_transcount_merger where flowguid=? and cycle=? and mergertime=?", Long.class,
                flow, cycle, time);
    }

    @Test
    void mergesEveryDayMonthAndYearSinceTheFirstBatch() throws Exception {
        String flow = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype) values (?,?,?)", flow, "merge", "02");
        LocalDate today = LocalDate.now();
        // Forty days back is always in an earlier month, but only sometimes in an earlier year,
        // which the last assertion allows for.
        LocalDate first = today.minusDays(40);
        DateTimeFormatter batch = DateTimeFormatter.ofPattern("yyyyMMdd");
        String sql = "insert into dxp_transcount (rowguid, flowguid, batchnum, totalsuccess, totalerror, totallength, totalseconds)"
                + " values (?,?,?,?,0,0,0)";
        // Batch numbers begin with the yyyyMMdd day. The first two batches fall on the same day
        // and add up to 5 + 3 = 8.
        jdbc.update(sql, UUID.randomUUID().toString(), flow, first.format(batch) + "080000_1", 5);
        jdbc.update(sql, UUID.randomUUID().toString(), flow, first.format(batch) + "090000_2", 3);
        jdbc.update(sql, UUID.randomUUID().toString(), flow, today.format(batch) + "000001_3", 7);

        ScheduledJobs.runOnce("DxpTransCountMergerJob");

        // There is one day row for every day from the first batch to today inclusive, so 40 days
        // apart gives 41 rows.
        assertEquals(ChronoUnit.DAYS.between(first, today) + 1, jdbc.queryForObject(
                "select count(*) from dxp_transcount_merger where flowguid=? and cycle='day'", Long.class, flow));
        assertEquals(8, merged(flow, "day", first.toString()));
        assertEquals(7, merged(flow, "day", today.toString()));
        // A day without batches still gets a row, with total 0.
        assertEquals(0, merged(flow, "day", first.plusDays(1).toString()));
        // The month key is the yyyy-MM prefix of the ISO date.
        assertEquals(8, merged(flow, "month", first.toString().substring(0, 7)));
        assertEquals(7, merged(flow, "month", today.toString().substring(0, 7)));
        // The year holds 5 + 3 + 7 = 15 when both days share a year, and otherwise only today's 7.
        assertEquals(first.getYear() == today.getYear() ? 15 : 7, merged(flow, "year", String.valueOf(today.getYear())));
    }
}
