/*
 * Runs DxpKafkaTopicPublishCountJob once against a throwaway broker that holds a five-message
 * topic. It checks the published-message totals the job writes to dxp_kafka_topic_publish_count.
 * The seeded history and the assertions follow the consume-count test, with the topic's end offset
 * in place of a group's committed offset.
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
class DxpKafkaTopicPublishCountJobTest
{
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Inserts a history row at the start of the given day. maxOffset is the baseline the job
     * subtracts the topic's current end offset from.
     */
    private void count(String topic, String cycle, LocalDate day, long maxOffset, long total) {
        jdbc.update("insert into dxp_kafka_topic_publish_count (rowguid, topicguid, cycle, statisticaldate, maxoffset,"
                + " totalnum) values (?,?,?,?,?,?)", UUID.randomUUID().toString(), topic, cycle,
                Timestamp.valueOf(day.atStartOfDay()), maxOffset, total);
    }

    private long total(String topic, String cycle, LocalDate day) {
        return jdbc.queryForObject("select totalnum from dxp_kafka_topic_publish_count where topicguid=? and cycle=?"
                + " and statisticaldate=?", Long.class, topic, cycle, Timestamp.valueOf(day.atStartOfDay()));
    }

    @Test
    void countsYesterdaysMessagesIntoDayMonthAndYear() throws Exception {
        String guid = UUID.randomUUID().toString();
        String name = "publish" + guid.substring(0, 8);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // The datasource row is removed in finally, before the broker closes, so a failed run
        // leaves no kafka datasource naming this broker.
        try (KafkaBroker broker = new KafkaBroker()) {
            broker.topic(name, 5);
            jdbc.update("insert into datasource (dsname, dstype, servername) values (?,'kafka',?)", name, broker.servers);
            jdbc.update("insert into dxp_kafka_topic (rowguid, topicname) values (?,?)", guid, name);
            // Five messages against a stored maxoffset of 2 give yesterday 5 - 2 = 3, and the
            // month row's 10 plus 3 gives 13. The nine-day-old row is expected to be pruned.
            count(guid, "day", yesterday.minusDays(1), 2, 2);
            count(guid, "day", yesterday.minusDays(9), 1, 1);
            count(guid, "month", yesterday.withDayOfMonth(1), 0, 10);
            try {
                ScheduledJobs.runOnce("DxpKafkaTopicPublishCountJob");
            }
            finally {
                jdbc.update("delete from datasource where dsname=?", name);
            }
        }
        assertEquals(3, total(guid, "day", yesterday));
        assertEquals(13, total(guid, "month", yesterday.withDayOfMonth(1)));
        // No year row was seeded, so the new year row holds yesterday's 3 alone.
        assertEquals(3, total(guid, "year", yesterday.withDayOfYear(1)));
        assertEquals(0, jdbc.queryForObject("select count(*) from dxp_kafka_topic_publish_count where topicguid=?"
                + " and cycle='day' and statisticaldate<?", Integer.class, guid,
                Timestamp.valueOf(yesterday.minusDays(7).atStartOfDay())));
    }
}
