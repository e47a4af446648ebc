/*
 * Builds Kafka producer and consumer Properties and creates Kerberos SASL plugins for them. The
 * init methods fill the passed Properties, or a new one when null, and return that same object.
 * They always overwrite bootstrap.servers, and for consumers group.id, but add String
 * (de)serializers only when the caller has not set them. The create methods are thin factories
 * over EpointKafkaDefaultSASLPlugin, whose sasl method is then applied to such Properties, as
 * EpointKafkaTopicUtil.getMessages does.
 */
package com.quaralia.core.utils.hadoop;

import java.util.Properties;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Kafka Tool Helper.
 * 
 *
 */
public class EpointKafkaHelper {

    /**
     * 初始化 producer Properties
     * 
     * @param brokerServers
     */
    public static Properties initProducerProperties(String brokerServers) {
        return initProducerProperties(brokerServers, null);
    }

    /**
     * 初始化producer Properties
     * 
     * @param brokerServers
     * @param props
     */
    public static Properties initProducerProperties(String brokerServers, Properties props) {
        if (null == props) {
            props = new Properties();
        }

        props.put("bootstrap.servers", brokerServers);
        // The containsKey guards let a caller-supplied serializer win; e.g. props that already
        // hold a custom value.serializer keep it, and only the key gets StringSerializer.
        if (!props.containsKey("key.serializer")) {
            props.put("key.serializer", StringSerializer.class.getName());
        }
        if (!props.containsKey("value.serializer")) {
            props.put("value.serializer", StringSerializer.class.getName());
        }

        return props;
    }

    /**
     * 初始化 consumer Properties
     * 
     * @param brokerServers
     * @param groupId
     *            consumer group
     */
    public static Properties initConsumerProperties(String brokerServers, String groupId) {
        return initConsumerProperties(brokerServers, groupId, null);
    }

    /**
     * 初始化consumer Properties
     * 
     * @param brokerServers
     * @param groupId
     *            consumer group
     * @param props
     */
    public static Properties initConsumerProperties(String brokerServers, String groupId, Properties props) {
        if (null == props) {
            props = new Properties();
        }

        props.put("bootstrap.servers", brokerServers);
        props.put("group.id", groupId);
        if (!props.containsKey("key.deserializer")) {
            props.put("key.deserializer", StringDeserializer.class.getName());
        }
        if (!props.containsKey("value.deserializer")) {
            props.put("value.deserializer", StringDeserializer.class.getName());
        }

        return props;
    }

    /**
     * 创建超级用户sasl验证，超级用户默认为：kafkaclient，keytab取classpath下的kafkaclient.keytab
     * 
     * @return
     */
    public static EpointKafkaSASL createSuperUserSasl() {
        String principal = "kafkaclient@example";
        // getResource returns null when kafkaclient.keytab is not on the classpath, and getPath
        // then throws NullPointerException; the path constructor is used, so Kerberos debug is
        // off.
        String keytabpath = EpointKafkaDefaultSASLPlugin.class.getResource("/kafkaclient.keytab").getPath();
        return new EpointKafkaDefaultSASLPlugin(principal, keytabpath);
    }

    /**
     * 创建用户sasl验证
     * 
     * @param principal
     * @param keytabServerPath
     *            keytab所在路径
     * @return
     */
    public static EpointKafkaSASL createUserSasl(String principal, String keytabServerPath) {
        return new EpointKafkaDefaultSASLPlugin(principal, keytabServerPath);
    }

    /**
     * 创建用户sasl验证
     * 
     * @param principal
     * @param keytabcontent
     *            keytab二进制流
     * @return
     */
    public static EpointKafkaSASL createUserSasl(String principal, byte[] keytabcontent) {
        // This variant writes the bytes to a keytab file under the classpath on each call,
        // overwriting any earlier one for the same principal.
        return new EpointKafkaDefaultSASLPlugin(principal, keytabcontent);
    }
}
