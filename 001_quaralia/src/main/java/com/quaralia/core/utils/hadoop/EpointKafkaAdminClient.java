/*
 * Wraps one AdminClient built from shared client properties and turns each admin request into a
 * blocking call that waits at most 30 seconds on its future, so failures surface as
 * ExecutionException or TimeoutException in the caller's thread. Offset queries go through
 * offsets, which asks listOffsets for the same spec on every partition. Record timestamps need
 * actual records, so recordTimestamp opens a short-lived consumer from the same properties. Create
 * and delete build the same ACL bindings, and delete turns them into filters, so the two stay
 * symmetric. Every call needs the client to be open, so close must come last.
 */
package com.quaralia.core.utils.hadoop;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ListOffsetsResult.ListOffsetsResultInfo;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/**
 * Administration of one Kafka cluster (topics, partitions, offsets, consumer groups, ACLs) over
 * kafka-clients' AdminClient, optionally authenticated by an EpointKafkaSASL. Close it after use.
 */
public class EpointKafkaAdminClient {

    /**
     * Upper bound for each blocking wait here: every future.get, the close grace period and the
     * read loop in recordTimestamp.
     */
    private static final long TIMEOUT_SECONDS = 30;

    private final String brokerServers;

    /**
     * Kept after the AdminClient is built because recordTimestamp copies it, authentication
     * settings included, into each consumer it opens.
     */
    private final Properties props = new Properties();

    private final AdminClient adminClient;

    public EpointKafkaAdminClient(String brokerServers) {
        this(brokerServers, null);
    }

    public EpointKafkaAdminClient(String brokerServers, EpointKafkaSASL epointSasl) {
        this.brokerServers = brokerServers;
        props.put("bootstrap.servers", brokerServers);
        props.put("request.timeout.ms", "15000");
        props.put("default.api.timeout.ms", "30000");
        // The authentication callback runs after the defaults are put, so it may add to or
        // override any of them before the client is created; null leaves a plain connection.
        if (epointSasl != null) {
            epointSasl.sasl(props);
        }
        // An unreachable broker does not fail here; the first request, such as test, reports it.
        this.adminClient = AdminClient.create(props);
    }

    public String getBrokerServers() {
        return brokerServers;
    }

    /**
     * Fails when the cluster can't be reached or the user is not let in.
     */
    public void test() throws Exception {
        // Describing the cluster needs a working connection and, under SASL, a successful login,
        // so the future's outcome is the test result; the node list itself is discarded.
        adminClient.describeCluster().nodes().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public int getBrokerNums() throws Exception {
        return adminClient.describeCluster().nodes().get(TIMEOUT_SECONDS, TimeUnit.SECONDS).size();
    }

    public boolean exist(String topic) throws Exception {
        // listTopics leaves internal topics out by default, so exist returns false for them.
        return adminClient.listTopics().names().get(TIMEOUT_SECONDS, TimeUnit.SECONDS).contains(topic);
    }

    public void create(String topic, int partitions, int replication) throws Exception {
        NewTopic newTopic = new NewTopic(topic, partitions, (short) replication);
        // all() completes only once the broker accepts the topic; an existing name fails the
        // future with TopicExistsException.
        adminClient.createTopics(Collections.singleton(newTopic)).all().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public void delete(String topic) throws Exception {
        adminClient.deleteTopics(Collections.singleton(topic)).all().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Raises the topic's partition count to the given total.
     */
    public void addPartitions(String topic, int totalCount) throws Exception {
        // increaseTo takes the new total, not the number to add: a topic with 3 partitions and a
        // totalCount of 5 gains 2, and a total at or below the current count is rejected by the
        // broker.
        adminClient.createPartitions(Collections.singletonMap(topic, NewPartitions.increaseTo(totalCount))).all()
                .get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public List<Integer> partitions(String topic) throws Exception {
        List<Integer> list = new ArrayList<>();
        for (TopicPartition tp : topicPartitions(topic)) {
            list.add(tp.partition());
        }
        return list;
    }

    public List<TopicPartition> topicPartitions(String topic) throws Exception {
        // allTopicNames keys the result by topic name; an unknown topic fails the future with
        // UnknownTopicOrPartitionException.
        TopicDescription description = adminClient.describeTopics(Collections.singleton(topic)).allTopicNames()
                .get(TIMEOUT_SECONDS, TimeUnit.SECONDS).get(topic);
        List<TopicPartition> list = new ArrayList<>();
        for (TopicPartitionInfo info : description.partitions()) {
            list.add(new TopicPartition(topic, info.partition()));
        }
        return list;
    }

    public Map<TopicPartition, Long> beginOffsets(Collection<TopicPartition> tps) throws Exception {
        // earliest is the first offset still kept, which rises as retention removes old records.
        return offsets(tps, OffsetSpec.earliest());
    }

    public Map<TopicPartition, Long> endOffsets(Collection<TopicPartition> tps) throws Exception {
        // latest is the offset the next record will get, one past the last record: a partition
        // holding offsets 0 to 9 reports 10.
        return offsets(tps, OffsetSpec.latest());
    }

    /**
     * The group's committed offset of each partition; 0 for a partition it has not committed.
     */
    public Map<TopicPartition, Long> consumerGroupOffsets(String groupId, Collection<TopicPartition> tps)
            throws Exception {
        // All of the group's committed offsets are fetched once, then picked per requested
        // partition; entries for other partitions are ignored.
        Map<TopicPartition, OffsetAndMetadata> committed = adminClient.listConsumerGroupOffsets(groupId)
                .partitionsToOffsetAndMetadata().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        Map<TopicPartition, Long> result = new HashMap<>();
        for (TopicPartition tp : tps) {
            OffsetAndMetadata offset = committed.get(tp);
            // A missing commit becomes 0, which looks the same as a real commit at offset 0.
            result.put(tp, offset == null ? 0L : offset.offset());
        }
        return result;
    }

    /**
     * Moves the group's offsets of the partitions: to the end for a timestamp of -1, else to the
     * first record at or after the timestamp (the end where there is none). The group must have
     * no active member.
     */
    public void resetOffset(String groupId, Collection<TopicPartition> tps, Long timestamp) throws Exception {
        // End offsets are fetched first because they are the target for a null or negative
        // timestamp and also the fallback for partitions with no record at or after the timestamp.
        Map<TopicPartition, Long> ends = endOffsets(tps);
        Map<TopicPartition, Long> targets = timestamp == null || timestamp < 0 ? ends
                : offsets(tps, OffsetSpec.forTimestamp(timestamp));
        Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<>();
        for (TopicPartition tp : tps) {
            Long offset = targets.get(tp);
            // forTimestamp reports -1 where no record is new enough; that, and a missing entry,
            // fall back to the end. Example: a timestamp after the last record of a partition
            // ending at 10 gives -1, so 10 is committed.
            offsets.put(tp, new OffsetAndMetadata(offset == null || offset < 0 ? ends.get(tp) : offset));
        }
        // The broker refuses the change while the group has active members, which fails the
        // future.
        adminClient.alterConsumerGroupOffsets(groupId, offsets).all().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * The newest record timestamp of each partition; null for an empty partition.
     */
    public Map<TopicPartition, Long> lastTimestamp(Collection<TopicPartition> tps) throws Exception {
        Map<TopicPartition, Long> ends = endOffsets(tps);
        Map<TopicPartition, Long> result = new HashMap<>();
        for (TopicPartition tp : tps) {
            long end = ends.get(tp);
            // The newest record sits at end - 1; an end of 0 means nothing was ever written,
            // giving null without opening a consumer.
            result.put(tp, end > 0 ? recordTimestamp(tp, end - 1) : null);
        }
        return result;
    }

    public Long lastTimestamp(String topic, Integer partition) throws Exception {
        TopicPartition tp = new TopicPartition(topic, partition);
        // Wraps the single partition in a list and reuses the bulk method, so it costs one
        // end-offset query plus one consumer.
        return lastTimestamp(Arrays.asList(tp)).get(tp);
    }

    /**
     * The timestamp of the record at the offset in each partition; null where there is none.
     */
    public Map<TopicPartition, Long> offsetTimestamps(Collection<TopicPartition> tps, Long offset) throws Exception {
        Map<TopicPartition, Long> result = new HashMap<>();
        // Partitions are read one after another, each with its own consumer and up to 30 seconds
        // of waiting, so a long list can take minutes.
        for (TopicPartition tp : tps) {
            result.put(tp, recordTimestamp(tp, offset));
        }
        return result;
    }

    public void createConsumerAcl(String topic, String groupId, String user) throws Exception {
        adminClient.createAcls(consumerAcls(topic, groupId, user)).all().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public void deleteConsumerAcl(String topic, String groupId, String user) throws Exception {
        adminClient.deleteAcls(filters(consumerAcls(topic, groupId, user))).all().get(TIMEOUT_SECONDS,
                TimeUnit.SECONDS);
    }

    public void createProducerAcl(String topic, String user) throws Exception {
        adminClient.createAcls(producerAcls(topic, user)).all().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public void deleteProducerAcl(String topic, String user) throws Exception {
        adminClient.deleteAcls(filters(producerAcls(topic, user))).all().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public void close() {
        adminClient.close(Duration.ofSeconds(TIMEOUT_SECONDS));
    }

    /**
     * Every partition gets the same spec in one listOffsets request; the result keeps only the
     * offsets and drops the timestamps.
     */
    private Map<TopicPartition, Long> offsets(Collection<TopicPartition> tps, OffsetSpec spec) throws Exception {
        Map<TopicPartition, OffsetSpec> request = new HashMap<>();
        for (TopicPartition tp : tps) {
            request.put(tp, spec);
        }
        Map<TopicPartition, ListOffsetsResultInfo> infos = adminClient.listOffsets(request).all()
                .get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        Map<TopicPartition, Long> result = new HashMap<>();
        for (Map.Entry<TopicPartition, ListOffsetsResultInfo> entry : infos.entrySet()) {
            result.put(entry.getKey(), entry.getValue().offset());
        }
        return result;
    }

    /**
     * Uses a throwaway consumer with byte-array deserializers and no auto-commit, since only the
     * timestamp is wanted and no group position may change.
     */
    private Long recordTimestamp(TopicPartition tp, long offset) {
        Properties consumerProps = new Properties();
        consumerProps.putAll(props);
        consumerProps.put("key.deserializer", ByteArrayDeserializer.class.getName());
        consumerProps.put("value.deserializer", ByteArrayDeserializer.class.getName());
        consumerProps.put("enable.auto.commit", "false");
        // Each poll returns at most one record, because only the first one at or after the offset
        // matters.
        consumerProps.put("max.poll.records", "1");
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(consumerProps)) {
            consumer.assign(Collections.singleton(tp));
            // Seeking before the first poll makes reading start at the offset instead of at a
            // group position, which this consumer doesn't have.
            consumer.seek(tp, offset);
            long deadline = System.currentTimeMillis() + TIMEOUT_SECONDS * 1000;
            while (System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(500))) {
                    if (record.offset() >= offset) {
                        return record.timestamp();
                    }
                }
                // Once the position has reached the partition end, nothing exists at or after the
                // offset, so the loop stops early instead of waiting the full 30 seconds.
                if (consumer.position(tp) >= consumer.endOffsets(Collections.singleton(tp)).get(tp)) {
                    return null;
                }
            }
            // The deadline passed without a record, for example when the broker does not answer;
            // this also gives null rather than an exception.
            return null;
        }
    }

    /**
     * A consumer gets READ and DESCRIBE on the topic and READ on its group; names match literally,
     * so no prefixed or wildcard topics are covered.
     */
    private List<AclBinding> consumerAcls(String topic, String groupId, String user) {
        String principal = "User:" + user;
        ResourcePattern topicPattern = new ResourcePattern(ResourceType.TOPIC, topic, PatternType.LITERAL);
        ResourcePattern groupPattern = new ResourcePattern(ResourceType.GROUP, groupId, PatternType.LITERAL);
        return Arrays.asList(acl(topicPattern, principal, AclOperation.READ),
                acl(topicPattern, principal, AclOperation.DESCRIBE), acl(groupPattern, principal, AclOperation.READ));
    }

    /**
     * A producer gets WRITE and DESCRIBE on the topic and needs no group entry.
     */
    private List<AclBinding> producerAcls(String topic, String user) {
        String principal = "User:" + user;
        ResourcePattern topicPattern = new ResourcePattern(ResourceType.TOPIC, topic, PatternType.LITERAL);
        return Arrays.asList(acl(topicPattern, principal, AclOperation.WRITE),
                acl(topicPattern, principal, AclOperation.DESCRIBE));
    }

    private static AclBinding acl(ResourcePattern pattern, String principal, AclOperation operation) {
        // Each binding allows the operation from any host ("*").
        return new AclBinding(pattern, new AccessControlEntry(principal, "*", operation, AclPermissionType.ALLOW));
    }

    /**
     * toFilter matches exactly the binding it came from, so deletion removes only the entries the
     * matching create added and leaves the user's other ACLs in place.
     */
    private static List<AclBindingFilter> filters(List<AclBinding> bindings) {
        List<AclBindingFilter> list = new ArrayList<>();
        for (AclBinding binding : bindings) {
            list.add(binding.toFilter());
        }
        return list;
    }
}
