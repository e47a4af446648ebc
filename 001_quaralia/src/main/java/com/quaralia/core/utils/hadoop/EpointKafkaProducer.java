package com.quaralia.core.utils.hadoop;

import java.io.Closeable;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * kafka producer 工具.
 * 
 *
 */
public class EpointKafkaProducer implements Closeable {
    private KafkaProducer<String, String> producer;

    /**
     * 构造函数
     * 
     * @param kafkaurl
     */
    public EpointKafkaProducer(String kafkaurl) {
        // Goes through the three-argument constructor with no properties and no SASL.
        this(kafkaurl, null, null);
    }

    /**
     * 构造函数
     * 
     * @param kafkaurl
     *            kafka服务地址：172.16.129.202:9092,172.16.129.203:9092
     * @param props
     *            kafka配置项
     */
    public EpointKafkaProducer(String kafkaurl, Properties props) {
        // This overload never applies SASL and fills in defaults itself instead of through
        // EpointKafkaHelper. The caller's props object is changed in place.
        if (null == props) {
            props = new Properties();
        }
        props.put("bootstrap.servers", kafkaurl);
        if (!props.containsKey("key.serializer")) {
            props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        }
        if (!props.containsKey("value.serializer")) {
            props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        }

        // KafkaProducer validates the configuration here and throws on missing or invalid
        // settings.
        this.producer = new KafkaProducer<>(props);
    }

    /**
     * 构造函数
     * 
     * @param kafkaurl
     *            kafka服务地址：172.16.129.202:9092,172.16.129.203:9092
     * @param epointSasl
     *            sasl认证插件
     */
    public EpointKafkaProducer(String kafkaurl, EpointKafkaSASL epointSasl) {
        this(kafkaurl, null, epointSasl);
    }

    /**
     * 构造函数
     * 
     * @param kafkaurl
     *            kafka服务地址：172.16.129.202:9092,172.16.129.203:9092
     * @param props
     *            kafka配置项
     * @param epointSasl
     *            sasl认证插件
     */
    public EpointKafkaProducer(String kafkaurl, Properties props, EpointKafkaSASL epointSasl) {
        props = EpointKafkaHelper.initProducerProperties(kafkaurl, props);
        if (null != epointSasl) {
            // SASL runs after the defaults, so its security.protocol, sasl.mechanism and
            // sasl.jaas.config overwrite any the caller supplied.
            epointSasl.sasl(props);
        }

        this.producer = new KafkaProducer<>(props);
    }

    public KafkaProducer getProducer() {
        return this.producer;
    }

    @Override
    public void close() throws IOException {
        if (null != producer) {
            // KafkaProducer.close waits for outstanding sends to complete before returning.
            producer.close();
        }
    }

    /**
     * 发送消息
     * 
     * @param topic
     * @param partition
     *            该条消息发送的分区
     * @param key
     *            消息key
     * @param value
     *            消息value
     * @param callback
     *            发送消息回调函数
     * @return
     */
    public Future<RecordMetadata> send(String topic, Integer partition, String key, String value,
            Callback callback) {
        // A null partition lets the producer's partitioner choose one, using the key when present.
        ProducerRecord<String, String> record = new ProducerRecord<>(topic, partition, key, value);
        // Blocks until topic metadata is fetched or max.block.ms elapses, and throws from this
        // call on failure. The returned list is not used.
        this.producer.partitionsFor(topic);
        return this.producer.send(record, callback);
    }

    /**
     * 发送消息
     * 
     * @param topic
     * @param partition
     *            该条消息发送的分区
     * @param key
     *            消息key
     * @param value
     *            消息value
     * @return
     */
    public Future<RecordMetadata> send(String topic, Integer partition, String key, String value) {
        return this.send(topic, partition, key, value, null);
    }

    /**
     * 发送消息
     * 
     * @param topic
     * @param key
     *            消息key
     * @param value
     *            消息value
     * @param callback
     *            发送消息回调函数
     * @return
     */
    public Future<RecordMetadata> send(String topic, String key, String value, Callback callback) {
        return this.send(topic, null, key, value, callback);
    }

    /**
     * 发送消息
     * 
     * @param topic
     * @param key
     *            消息key
     * @param value
     *            消息value
     * @return
     */
    public Future<RecordMetadata> send(String topic, String key, String value) {
        return this.send(topic, null, key, value, null);
    }

    /**
     * 发送消息，同步
     * 
     * @param topic
     * @param partition
     *            该条消息发送的分区
     * @param key
     *            消息key
     * @param value
     *            消息value
     * @return
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public RecordMetadata sendSync(String topic, Integer partition, String key, String value)
            throws ExecutionException, InterruptedException {
        ProducerRecord<String, String> record = new ProducerRecord<>(topic, partition, key, value);
        // get() waits with no timeout. A failed send surfaces as ExecutionException.
        return this.producer.send(record).get();
    }

    /**
     * 发送消息，同步
     * 
     * @param topic
     * @param key
     *            消息key
     * @param value
     *            消息value
     * @return
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public RecordMetadata sendSync(String topic, String key, String value)
            throws ExecutionException, InterruptedException {
        return this.sendSync(topic, null, key, value);
    }

    public static void main(String[] args) throws Exception {
    }

}
