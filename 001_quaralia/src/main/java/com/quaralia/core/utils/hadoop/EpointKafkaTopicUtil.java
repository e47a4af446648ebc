/*
 * Answers topic-level questions about Kafka offsets, timestamps, lag and message contents by
 * calling per-partition helpers of EpointKafkaAdminClient and folding their maps into one value.
 * Most methods first list the topic's partitions with topicPartitions and then query offsets or
 * timestamps for that list. They then either sum the results (end offsets, group offsets) or take
 * the largest non-null value (timestamps), and getLagSize combines two of these sums. getMessages
 * instead opens a short-lived KafkaConsumer on the parent's broker list, optionally authenticated
 * with Kerberos settings from DxpKafkaUtil, and reads the topic from its earliest offsets.
 */
package com.quaralia.core.utils.hadoop;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.util.DxpCommonUtil;
import com.quaralia.dxp.util.DxpKafkaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;

/**
 * kafka topic工具类.
 * 
 *
 */
public class EpointKafkaTopicUtil extends EpointKafkaAdminClient {

    public EpointKafkaTopicUtil(String brokerServers) {
        super(brokerServers);
    }

    public EpointKafkaTopicUtil(String brokerServers, EpointKafkaSASL epointSasl) {
        super(brokerServers, epointSasl);
    }

    /**
     * topic最小offset
     * 
     * @param topic
     * @param partition
     * @return
     * @throws Exception
     */
    public Long beginOffset(String topic, Integer partition) throws Exception {
        TopicPartition tp = new TopicPartition(topic, partition);
        return super.beginOffsets(Arrays.asList(tp)).get(tp);
    }

    /**
     * topic最大offset
     * 
     * @param topic
     * @param partition
     * @return
     * @throws Exception
     */
    public Long endOffset(String topic, Integer partition) throws Exception {
        TopicPartition tp = new TopicPartition(topic, partition);
        return super.endOffsets(Arrays.asList(tp)).get(tp);
    }

    /**
     * topic下面所有分区最大offset之和
     * 
     * @param topic
     * @return
     * @throws Exception
     */
    public Long topicEndOffset(String topic) throws Exception {
        // The sum counts every offset ever written in each partition rather than the retained
        // messages, since begin offsets are not subtracted; e.g. end offsets 100, 250 and 0 give
        // 350.
        List<TopicPartition> tps = super.topicPartitions(topic);
        Map<TopicPartition, Long> endOffsets = super.endOffsets(tps);
        Long sum = 0L;
        for (Long endOffset : endOffsets.values()) {
            sum = sum + endOffset;
        }
        return sum;
    }

    /**
     * 消费组在topic下面所有分区已消费offset之和
     * 
     * @param groupId
     * @param topic
     * @return
     * @throws Exception
     */
    public Long consumerGroupTopicOffset(String groupId, String topic) throws Exception {

        List<TopicPartition> tps = super.topicPartitions(topic);
        Map<TopicPartition, Long> consumerOffsets = super.consumerGroupOffsets(groupId, tps);
        Long sum = 0L;
        for (Long consumerOffset : consumerOffsets.values()) {
            sum = sum + consumerOffset;
        }
        return sum;
    }

    /**
     * 重置最新offset
     * 
     * @param groupId
     * @param topic
     * @throws Exception
     */
    public void resetLastOffset(String groupId, String topic) throws Exception {

        List<TopicPartition> tps = super.topicPartitions(topic);
        // Shares the reset path with resetLastOffsetByTimestamp; only the third argument passed to
        // resetOffset differs.
        resetOffset(groupId, tps, -1L);
    }

    /**
     * 按时间戳重置offset
     * 
     * @param groupId
     * @param topic
     * @param timestamp
     * @throws Exception
     */
    public void resetLastOffsetByTimestamp(String groupId, String topic, Long timestamp) throws Exception {

        List<TopicPartition> tps = super.topicPartitions(topic);
        resetOffset(groupId, tps, timestamp);
    }

    /**
     * topic下面最新offset时刻
     * 
     * @param topic
     * @return
     * @throws Exception
     */
    public Long topicLastTimestamp(String topic) throws Exception {
        List<TopicPartition> tps = topicPartitions(topic);
        Map<TopicPartition, Long> topicPartitionTimestamps = super.lastTimestamp(tps);
        Long maxTimestamp = null;

        // Keeps the largest non-null timestamp across partitions; e.g. {p0: 1000, p1: null, p2:
        // 1500} gives 1500, and null is returned when there are no partitions or every value is
        // null.
        for (Map.Entry<TopicPartition, Long> entry : topicPartitionTimestamps.entrySet()) {
            if (null == entry.getValue()) {
                continue;
            }
            if (null != maxTimestamp && maxTimestamp >= entry.getValue()) {
                continue;
            }

            maxTimestamp = entry.getValue();
        }
        return maxTimestamp;
    }

    /**
     * topic下面offset时刻
     * 
     * @param topic
     * @param offset
     * @return
     * @throws Exception
     */
    public Long topicOffsetTimestamp(String topic, Long offset) throws Exception {
        List<TopicPartition> tps = topicPartitions(topic);
        // The same offset is looked up in every partition, and the latest resulting timestamp wins
        // by the same rule as topicLastTimestamp.
        Map<TopicPartition, Long> topicPartitionTimestamps = super.offsetTimestamps(tps, offset);
        Long maxTimestamp = null;

        for (Map.Entry<TopicPartition, Long> entry : topicPartitionTimestamps.entrySet()) {
            if (null == entry.getValue()) {
                continue;
            }
            if (null != maxTimestamp && maxTimestamp >= entry.getValue()) {
                continue;
            }
            maxTimestamp = entry.getValue();
        }
        return maxTimestamp;
    }

    /**
     * 通过kafka topic和指定的时间范围来获取消息内容
     * 
     * @param topic
     * @param startDate
     * @param endDate
     * @return
     */
    public List<ConsumerRecord<String, String>> getMessages(String topic, Date startDate, Date endDate)
            throws Exception {
        // The same fixed group id is used on every call.
        Properties consumerPro = EpointKafkaHelper.initConsumerProperties(getBrokerServers(), "epoint_yjzx_manager");

        Map<String, Object> kafkamap = DxpKafkaUtil.getKafkaKerberos();

        // Kerberos is configured only when a principal is set. The keytab named in the settings is
        // read from the kafka folder of the deploy path and passed as bytes, which rewrites it
        // under the classpath and sets the JVM-wide Kerberos properties.
        if (StringUtil.isNotBlank(kafkamap.get("principal"))) {
            String path = ClassPathUtil.getDeployWarPath() + "kafka" + File.separator + kafkamap.get("keytab");
            File file = FileManagerUtil.createFile(path);
            byte[] bs = DxpCommonUtil.File2byte(file);
            EpointKafkaSASL sasl = EpointKafkaHelper.createUserSasl(kafkamap.get("principal").toString(), bs);
            sasl.sasl(consumerPro);
        }
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerPro);) {
            List<TopicPartition> partitions = super.topicPartitions(topic);
            // Manual assignment plus seekToBeginning reads every partition from its earliest
            // retained offset, so no group rebalance takes place and any committed position of the
            // group is ignored.
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            ConsumerRecords<String, String> records;
            List<ConsumerRecord<String, String>> result = new ArrayList<ConsumerRecord<String, String>>();

            // The range filter applies only when both dates are given; with either one null, the
            // else branch returns every record.
            if (startDate != null && endDate != null) {
                startDate = EpointDateUtil.getBeginOfDate(startDate);
                endDate = EpointDateUtil.getEndOfDate(endDate);
                while (true) {
                    // The loop ends at the first poll that returns nothing within 1000 ms, not
                    // when the end offsets are reached. All matched records are held in memory.
                    records = consumer.poll(1000);
                    if (null == records || records.isEmpty()) {
                        break;
                    }

                    Date d = new Date();
                    for (ConsumerRecord<String, String> record : records) {
                        d = EpointDateUtil.convertLongToDate(record.timestamp());
                        // Both bounds are exclusive, so a record whose timestamp equals the
                        // normalised start or end exactly is dropped.
                        if (d.after(startDate) && d.before(endDate)) {
                            result.add(record);
                        }
                    }
                }
            }
            else {
                while (true) {
                    records = consumer.poll(1000);
                    if (null == records || records.isEmpty()) {
                        break;
                    }
                    for (ConsumerRecord<String, String> record : records) {

                        result.add(record);

                    }
                }
            }

            return result;
        }
    }

    /**
     * @Description: topic消费者积压
     * @param topic
     * @param groupId
     * @return
     * @throws Exception
     */
    public Long getLagSize(String topic, String groupId) throws Exception {
        long maxOffset = topicEndOffset(topic);
        long consumerOffSet = 0L;
        // A blank group id, or any failure reading group offsets, leaves the consumed sum at 0, so
        // the reported lag is the full topicEndOffset; failures of topicEndOffset itself still
        // propagate.
        try {
            if (StringUtil.isNotBlank(groupId)) {
                consumerOffSet = consumerGroupTopicOffset(groupId, topic);
            }

        }
        catch (Exception e) {
            consumerOffSet = 0L;
            e.printStackTrace();
        }

        // e.g. end offsets summing to 350 and committed offsets summing to 300 give a lag of 50.
        return maxOffset - consumerOffSet;
    }

    public static void main(String[] args) throws Exception {
    }

}
