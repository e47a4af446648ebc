/*
 * Runs DxpKafkaGroupConsumeCountJob once against a throwaway Kafka broker and checks the totals it
 * writes into dxp_kafka_group_consume_count. Each test seeds earlier day and month rows, then
 * registers a kafka datasource, a topic and a consumer-group relation, all named from one random
 * guid. The job then computes yesterday's day row from the group's committed offset, adds it into
 * the month and year rows, and prunes old day rows.
 */
package com.quaralia.dxp.kafka.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.ScheduledJobs;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class DxpKafkaGroupConsumeCountJobTest
{
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Inserts a history row dated at the start of the given day. Its offset is the baseline the
     * job subtracts from, as the assertions show: 4 consumed minus a stored offset of 1 gives
     * yesterday's 3.
     */
    private void count(String topic, String group, String cycle, LocalDate day, long offset, long total) {
        jdbc.update("insert into dxp_kafka_group_consume_count (rowguid, topicguid, groupguid, cycle, statisticaldate,"
                + " `offset`, totalnum) values (?,?,?,?,?,?,?)", UUID.randomUUID().toString(), topic, group, cycle,
                Timestamp.valueOf(day.atStartOfDay()), offset, total);
    }

    /**
     * Returns the single totalnum for a cycle and date; queryForObject throws if the job left no
     * row or more than one.
     */
    private long total(String topic, String cycle, LocalDate day) {
        return jdbc.queryForObject("select totalnum from dxp_kafka_group_consume_count where topicguid=? and cycle=?"
                + " and statisticaldate=?", Long.class, topic, cycle, Timestamp.valueOf(day.atStartOfDay()));
    }

    /** Runs the job once, after rows(), on a broker where group "g" + name has consumed 4 of topic name's 5. */
    private void runWithFourConsumed(String guid, String relate, String name, Runnable rows) throws Exception {
        // The datasource row is removed in finally, before the broker closes, so a failed run
        // leaves no kafka datasource naming this short-lived broker.
        try (KafkaBroker broker = new KafkaBroker()) {
            broker.topic(name, 5);
            // Committing offset 4 of 5 messages sets the group position the job reads, leaving the
            // fifth message unconsumed.
            broker.commit("g" + name, name, 4);
            jdbc.update("insert into datasource (dsname, dstype, servername) values (?,'kafka',?)", name, broker.servers);
            jdbc.update("insert into dxp_kafka_topic (rowguid, topicname) values (?,?)", guid, name);
            jdbc.update("insert into dxp_kafka_consume_group_relate (rowguid, topicguid, groupname) values (?,?,?)", relate,
                    name, "g" + name);
            // rows runs after the topic and relation exist and before the job, so the seeded
            // history is in place when the job looks for an earlier offset.
            rows.run();
            try {
                ScheduledJobs.runOnce("DxpKafkaGroupConsumeCountJob");
            }
            finally {
                jdbc.update("delete from datasource where dsname=?", name);
            }
        }
    }

    @Test
    void countsYesterdaysConsumptionPerGroupIntoDayMonthAndYear() throws Exception {
        String guid = UUID.randomUUID().toString();
        String relate = UUID.randomUUID().toString();
        String name = "consume" + guid.substring(0, 8);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        runWithFourConsumed(guid, relate, name, () -> {
            // The day-before-yesterday row has offset 1, so yesterday gets 4 - 1 = 3. The month
            // row's 10 plus 3 gives 13. The row nine days back is older than seven days and is
            // expected to be pruned.
            count(guid, relate, "day", yesterday.minusDays(1), 1, 1);
            count(guid, relate, "day", yesterday.minusDays(9), 1, 1);
            count(guid, relate, "month", yesterday.withDayOfMonth(1), 0, 10);
        });
        assertEquals(3, total(guid, "day", yesterday));
        assertEquals(13, total(guid, "month", yesterday.withDayOfMonth(1)));
        // No year row was seeded, so the new year row holds yesterday's 3 alone.
        assertEquals(3, total(guid, "year", yesterday.withDayOfYear(1)));
        // No day row may be dated earlier than seven days before yesterday, and that covers the
        // nine-day-old row.
        assertEquals(0, jdbc.queryForObject("select count(*) from dxp_kafka_group_consume_count where topicguid=?"
                + " and cycle='day' and statisticaldate<?", Integer.class, guid,
                Timestamp.valueOf(yesterday.minusDays(7).atStartOfDay())));
    }

    @Test
    void aDayWithoutARowCountsFromTheLatestRowKept() throws Exception {
        String guid = UUID.randomUUID().toString();
        String relate = UUID.randomUUID().toString();
        String name = "gap" + guid.substring(0, 8);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // the job did not run the day before yesterday
        runWithFourConsumed(guid, relate, name, () -> count(guid, relate, "day", yesterday.minusDays(2), 1, 1));
        assertEquals(3, total(guid, "day", yesterday));
    }
}
