/*
 * Checks the topic, topic-right, topic-group, consumer-group and monitor pages against a single
 * broker started for the whole class. The tests that reach Kafka register it as a kafka data
 * source through dataSource and remove it in finally through dropDataSource. Results are checked
 * in three places: the message text of each reply, the database rows, and a fresh admin client's
 * view of topics and offsets. Some tests insert topics, flows and relations directly so that the
 * delete guards and statistics can be reached without the add pages.
 */
package com.quaralia.dxp.action.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;
import com.quaralia.dxp.kafka.task.KafkaBroker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The Kafka pages against a KRaft broker on 127.0.0.1, found through a data source of type kafka. */
class DxpKafkaPagesTest extends WebActionTest
{
    private static KafkaBroker broker;

    private static String dsName;

    @BeforeAll
    static void start() throws Exception {
        broker = new KafkaBroker();
        // One data source name per class run. dataSource inserts under it and dropDataSource
        // deletes by it, so each test must drop it before the next one inserts; two rows with this
        // name would make the dsid lookup throw.
        dsName = "kafka" + UUID.randomUUID().toString().substring(0, 8);
    }

    @AfterAll
    static void stop() throws Exception {
        broker.close();
    }

    /** The kafka data source the pages find. */
    private long dataSource() {
        jdbc.update("insert into datasource (dsname, dstype, servername) values (?,'kafka',?)", dsName, broker.servers);
        // The id is assigned on insert, so it is read back by name.
        return jdbc.queryForObject("select dsid from datasource where dsname=?", Long.class, dsName);
    }

    private static void dropDataSource(JdbcTemplate jdbc) {
        jdbc.update("delete from datasource where dsname=?", dsName);
    }

    private static JSONObject grid(String getter, String key) {
        // Shapes the grids object that list pages post: the grid getter's name maps to a
        // selectKeys list holding one key.
        JSONObject grids = new JSONObject();
        grids.put(getter, Collections.singletonMap("selectKeys", Collections.singletonList(key)));
        return grids;
    }

    private static long adminThreads() {
        // Counts the live admin-client threads by name prefix, so a count taken before an action
        // can be compared with one taken after it.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("kafka-admin-client-thread")).count();
    }

    private List<String> topics() throws Exception {
        // Opens a new admin client for each call and closes it before returning.
        try (Admin admin = broker.admin()) {
            return List.copyOf(admin.listTopics().names().get());
        }
    }

    @Test
    void topicAddListEditStopStartDelete() throws Exception {
        long dsid = dataSource();
        try {
            assertEquals(1, call("dxpkafkatopicaddaction", "pageLoad").getJSONObject("callbackParams")
                    .getIntValue("replication"));
            String name = tag("t");
            JSONObject topic = new JSONObject();
            topic.put("topicname", name);
            topic.put("partitions", 1);
            topic.put("replication", 1);
            topic.put("status", 1);
            topic.put("datasourceid", dsid);
            assertEquals("添加成功", msg(call("dxpkafkatopicaddaction", "add", "topic", topic)));
            // add creates the topic on the broker, not only in dxp_kafka_topic.
            assertTrue(topics().contains(name));
            assertEquals("topic名称已存在", msg(call("dxpkafkatopicaddaction", "add", "topic", topic)));

            JSONArray rows = call("dxpkafkatopiclistaction", "getDataGridModel", "topicName", name).getJSONArray("rows");
            assertEquals(1, rows.size());
            String guid = rows.getJSONObject(0).getString("rowguid");

            // Edits need the rowguid in the bean as well as topicGuid. Raising partitions from 1
            // to 3 must reach the broker.
            topic.put("rowguid", guid);
            topic.put("partitions", 3);
            assertEquals("保存成功", msg(call("dxpkafkatopiceditaction", "save", "topicGuid", guid, "topic", topic)));
            try (Admin admin = broker.admin()) {
                assertEquals(3, admin.describeTopics(List.of(name)).allTopicNames().get().get(name).partitions().size());
            }
            // Changing the name through an edit is refused, not applied.
            topic.put("topicname", name + "x");
            assertEquals("操作失败，topic名称被篡改", msg(call("dxpkafkatopiceditaction", "save", "topicGuid", guid, "topic", topic)));

            // params carries the topic GUID and the new status, "0" to stop and "1" to start.
            assertEquals("停用成功", msg(call("dxpkafkatopiclistaction", "stopOrStartTopic", "params",
                    Arrays.asList(guid, "0"))));
            assertEquals(0, jdbc.queryForObject("select status from dxp_kafka_topic where rowguid=?", Integer.class, guid));
            assertEquals("启用成功", msg(call("dxpkafkatopiclistaction", "stopOrStartTopic", "params",
                    Arrays.asList(guid, "1"))));

            // a subscribed group blocks the delete, as does a flow that uses the topic
            String group = UUID.randomUUID().toString();
            // A consume-group row that references the topic GUID blocks checkDelete. Once it is
            // removed, checkDelete answers success in callbackParams.
            jdbc.update("insert into dxp_kafka_consume_group (rowguid, groupname, topicguid) values (?,?,?)", group,
                    tag("g"), guid);
            assertEquals(name + "下还有订阅的消费组，请取消所有消费组才可以删除该topic", msg(call("dxpkafkatopiclistaction",
                    "checkDelete", "grids", grid("getDataGridModel", guid))));
            jdbc.update("delete from dxp_kafka_consume_group where rowguid=?", group);
            assertEquals("success", call("dxpkafkatopiclistaction", "checkDelete", "grids", grid("getDataGridModel", guid))
                    .getJSONObject("callbackParams").getString("success"));
            String flow = UUID.randomUUID().toString();
            // A message-integration flow (type '03') whose fromtable is the topic name blocks the
            // real delete, which checkDelete above did not look at.
            jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, fromtable, msmqtype) values (?,?,'03',?,0)",
                    flow, tag("f"), name);
            assertEquals("操作失败,topic被消息集成使用中", msg(call("dxpkafkatopiclistaction", "delete", "grids",
                    grid("getDataGridModel", guid))));
            jdbc.update("delete from dxp_flow_info where rowguid=?", flow);
            assertEquals("删除成功", msg(call("dxpkafkatopiclistaction", "delete", "grids", grid("getDataGridModel", guid))));
            assertEquals(0, jdbc.queryForObject("select count(*) from dxp_kafka_topic where rowguid=?", Integer.class, guid));
            // The successful delete removes the topic from the broker as well as its row.
            assertFalse(topics().contains(name));
        }
        finally {
            dropDataSource(jdbc);
        }
    }

    @Test
    void topicRightsListAndDeleteRefusedWhileAFlowReads() {
        long dsid = dataSource();
        String name = tag("r");
        String group = tag("rg");
        String guid = UUID.randomUUID().toString();
        String flow = UUID.randomUUID().toString();
        try {
            // Inserted directly, so no topic exists on the broker for it.
            jdbc.update("insert into dxp_kafka_topic (rowguid, topicname, datasourceid, status) values (?,?,?,1)", guid,
                    name, dsid);
            jdbc.update("insert into dxp_kafka_topic_right (rowguid, topicguid, principal, authorization, groupname)"
                    + " values (?,?,'alice@REALM','R',?)", UUID.randomUUID().toString(), guid, group);
            JSONArray rows = call("dxpkafkatopicrightlistaction", "getDataGridModel", "topicGuid", guid)
                    .getJSONArray("rows");
            assertEquals(1, rows.size());
            assertEquals(group, rows.getJSONObject(0).getString("groupname"));

            // The flow reads through the right's group name, and the right to delete is selected
            // by its principal.
            jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, fromtable, groupid) values (?,?,'03',?,?)",
                    flow, tag("f"), name, group);
            long admins = adminThreads();
            assertEquals("存在消息集成消费者作业正在使用该消费者组：" + group + "的读取权限，无法删除！", msg(call(
                    "dxpkafkatopicrightlistaction", "delete", "topicGuid", guid, "grids",
                    grid("getDataGridModel", "alice@REALM"))));
            assertEquals(1, jdbc.queryForObject("select count(*) from dxp_kafka_topic_right where topicguid=?",
                    Integer.class, guid));
            // the refused delete closed its Kafka client
            assertEquals(admins, adminThreads());
        }
        finally {
            jdbc.update("delete from dxp_flow_info where rowguid=?", flow);
            jdbc.update("delete from dxp_kafka_topic_right where topicguid=?", guid);
            jdbc.update("delete from dxp_kafka_topic where rowguid=?", guid);
            dropDataSource(jdbc);
        }
    }

    @Test
    void topicGroupsAddFindDelete() {
        String name = tag("tg");
        JSONObject bean = new JSONObject();
        bean.put("groupname", name);
        // Topic groups are stored rows only, so this test needs no data source.
        assertEquals("添加成功", msg(call("dxpkafkatopicgroupaddaction", "save", "dataBean", bean)));
        assertEquals("分类名称已存在", msg(call("dxpkafkatopicgroupaddaction", "save", "dataBean", bean)));
        JSONObject node = new JSONObject();
        // The tree is searched from the "all" node with the group name as condition, and the
        // single hit's id is the group GUID that deleteSel takes.
        node.put("id", "all");
        node.put("searchCondition", name);
        JSONArray found = call("dxpkafkatopiclistaction", "getTreeModel", "node", node).getJSONArray("rows");
        assertEquals(1, found.size());
        String guid = found.getJSONObject(0).getString("id");
        assertEquals("删除成功", msg(call("dxpkafkatopicgroupaddaction", "deleteSel", "params",
                Collections.singletonList(guid))));
        assertEquals(0, call("dxpkafkatopiclistaction", "getTreeModel", "node", node).getIntValue("rowCount"));
    }

    @Test
    void consumerGroupsAddListTasksDelete() {
        String name = tag("cg");
        // Consumer groups are created from a one-element params list that holds just the name.
        assertEquals("创建成功", msg(call("dxpkafkagrouplistaction", "add", "params", Collections.singletonList(name))));
        assertEquals("消费组名称重复！", msg(call("dxpkafkagrouplistaction", "add", "params", Collections.singletonList(name))));
        JSONArray rows = call("dxpkafkagrouplistaction", "getDataGridModel", "groupName", name).getJSONArray("rows");
        assertEquals(1, rows.size());
        String guid = rows.getJSONObject(0).getString("rowguid");

        String flow = UUID.randomUUID().toString();
        String flowName = tag("f");
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype) values (?,?,'03')", flow, flowName);
        // The relation links the group by name to the flow. Its topicguid names no stored topic,
        // which the task list does not need.
        jdbc.update("insert into dxp_kafka_consume_group_relate (rowguid, groupname, topicguid, flowguid) values (?,?,?,?)",
                UUID.randomUUID().toString(), name, "topic" + name, flow);
        // The task list is keyed by the group name even though the parameter is called groupGuid.
        JSONArray tasks = call("dxpkafkagrouprelatetasklistaction", "getDataGridModel", "groupGuid", name)
                .getJSONArray("rows");
        assertEquals(1, tasks.size());
        assertEquals(flowName, tasks.getJSONObject(0).getString("taskname"));
        assertEquals("该消费者组还有消费任务使用，请删除所有任务后再删除", msg(call("dxpkafkagrouplistaction", "delete", "grids",
                grid("getDataGridModel", guid))));
        jdbc.update("delete from dxp_kafka_consume_group_relate where groupname=?", name);
        jdbc.update("delete from dxp_flow_info where rowguid=?", flow);
        assertEquals("删除成功", msg(call("dxpkafkagrouplistaction", "delete", "grids", grid("getDataGridModel", guid))));
        assertEquals(0, call("dxpkafkagrouplistaction", "getDataGridModel", "groupName", name).getIntValue("rowCount"));
    }

    @Test
    void storedTopicStatisticsCountEachPublishAndReaderOnce() {
        String name = tag("s");
        String guid = UUID.randomUUID().toString();
        String reader = UUID.randomUUID().toString();
        java.sql.Date yesterday = java.sql.Date.valueOf(java.time.LocalDate.now().minusDays(1));
        java.sql.Date before = java.sql.Date.valueOf(java.time.LocalDate.now().minusDays(2));
        jdbc.update("insert into dxp_kafka_topic (rowguid, topicname, ordernum) values (?,?,1)", guid, name);
        // Publish totals are 60 yesterday and 40 the day before, 100 in all over the range.
        jdbc.update("insert into dxp_kafka_topic_publish_count (rowguid, topicguid, topicname, totalnum, maxoffset,"
                + " cycle, statisticaldate) values (?,?,?,60,100,'day',?), (?,?,?,40,40,'day',?)", tag("p"), guid, name,
                yesterday, tag("p"), guid, name, before);
        // Two read rights give two readers. The first right's rowguid is the groupguid that the
        // consume counts point at.
        jdbc.update("insert into dxp_kafka_topic_right (rowguid, topicguid, authorization, groupname) values"
                + " (?,?,'R','g1'), (?,?,'R','g2')", reader, guid, tag("r"), guid);
        // Only g1 consumed: 50 plus 30 makes 80.
        jdbc.update("insert into dxp_kafka_group_consume_count (rowguid, topicguid, groupguid, groupname, totalnum, cycle,"
                + " statisticaldate) values (?,?,?,'g1',50,'day',?), (?,?,?,'g1',30,'day',?)", tag("c"), guid, reader,
                yesterday, tag("c"), guid, reader, before);

        // last seven days: 100 published for two readers, 80 consumed by one of them
        JSONObject week = call("dxpkafkatopicmonitoraction", "getDataGridModel", "range", "03", "topicName", name)
                .getJSONArray("rows").getJSONObject(0);
        assertEquals(100, week.getLongValue("publishcount"), week.toJSONString());
        assertEquals(2, week.getIntValue("groupcount"));
        assertEquals(80, week.getLongValue("consumecount"));
        // 120 equals 2 readers times 100 published, minus 80 consumed.
        assertEquals(120, week.getLongValue("backlog"));
    }

    @Test
    void monitorPartitionsLagMessagesAndOffsetReset() throws Exception {
        // another kafka data source, listed first: the pages reach the topic's own
        String other = tag("kafka");
        // Inserted before the real one and pointing at port 1, where nothing listens. The pages
        // must use the topic's own datasourceid and not the first kafka data source they find.
        jdbc.update("insert into datasource (dsname, dstype, servername) values (?,'kafka','127.0.0.1:1')", other);
        long dsid = dataSource();
        String name = tag("m");
        String group = tag("mg");
        String guid = UUID.randomUUID().toString();
        String relate = UUID.randomUUID().toString();
        try {
            // The assertions below expect one partition that holds three messages, with the
            // group's committed offset at 1.
            broker.topic(name, 3);
            broker.commit(group, name, 1);
            jdbc.update("insert into dxp_kafka_topic (rowguid, topicname, datasourceid, status) values (?,?,?,1)", guid,
                    name, dsid);
            // Here topicguid holds the topic name.
            jdbc.update("insert into dxp_kafka_consume_group_relate (rowguid, groupname, topicguid) values (?,?,?)",
                    relate, group, name);

            JSONArray general = call("dxpkafkapartitionstatusaction", "getGeneralDataGridModel", "rowguid", guid)
                    .getJSONArray("rows");
            // The general grid is expected to report 3 in its first row's statusResult and to
            // return two rows.
            assertEquals(3, general.getJSONObject(0).getLongValue("statusResult"));
            assertEquals(2, general.size());
            JSONArray partitions = call("dxpkafkapartitionstatusaction", "getPartitionsDataGridModel", "rowguid", guid)
                    .getJSONArray("rows");
            assertEquals(1, partitions.size());
            assertEquals(3, partitions.getJSONObject(0).getLongValue("maxOffset"));

            JSONObject today = call("dxpkafkatopicmonitoraction", "getDataGridModel", "topicName", name)
                    .getJSONArray("rows").getJSONObject(0);
            assertEquals(3, today.getLongValue("publishcount"));
            assertEquals(1, today.getIntValue("groupcount"));
            // Backlog 2 is the three messages minus the committed offset of 1.
            assertEquals(2, today.getLongValue("backlog"));
            JSONArray lag = call("dxpkafkagroupmonitoraction", "getDataGridModel", "topicGuid", guid).getJSONArray("rows");
            assertEquals(1, lag.size());
            assertEquals(2, lag.getJSONObject(0).getLongValue("backlog"));

            long now = System.currentTimeMillis();
            // The window runs from one hour before now to one hour after, so all three messages
            // fall inside it.
            assertEquals(3, call("dxpkafkatopicmessagelistaction", "getDataGridModel", "topicGuid", guid, "startDate",
                    now - 3600_000L, "endDate", now + 3600_000L).getIntValue("rowCount"));

            assertEquals("重置成功", msg(call("dxpkafkagrouprestoffsetaction", "reset", "groupGuid", relate)));
            try (Admin admin = broker.admin()) {
                // The reset moves the committed offset from 1 to 3, the end of partition 0.
                assertEquals(3, admin.listConsumerGroupOffsets(group).partitionsToOffsetAndMetadata().get()
                        .get(new TopicPartition(name, 0)).offset());
            }
        }
        finally {
            // Removes the relation, the topic and both data sources even after a failed assertion,
            // so later tests find a single data source under dsName.
            jdbc.update("delete from dxp_kafka_consume_group_relate where rowguid=?", relate);
            jdbc.update("delete from dxp_kafka_topic where rowguid=?", guid);
            jdbc.update("delete from datasource where dsname=?", other);
            dropDataSource(jdbc);
        }
    }
}
