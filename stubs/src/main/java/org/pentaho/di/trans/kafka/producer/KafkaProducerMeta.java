// Stand-in for the Kettle step KafkaProducerMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.kafka.producer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * getStep and getStepData fall back to BaseStepMeta in this stub, giving a null step and a plain
 * BaseStepData, whereas the plugin's KafkaProducerMeta builds its producer step and data.
 */
public class KafkaProducerMeta extends BaseStepMeta implements StepMetaInterface {
    private String keberosPath;
    private String keyField;
    private String messageField;
    private String topic;
    private String topicUser;
    private Properties kafkaProperties = new Properties();

    public void setKeberosPath(String value) {
        this.keberosPath = value;
    }

    public void setKeyField(String value) {
        this.keyField = value;
    }

    public void setMessageField(String value) {
        this.messageField = value;
    }

    public void setTopic(String value) {
        this.topic = value;
    }

    public void setTopicUser(String value) {
        this.topicUser = value;
    }

    public Properties getKafkaProperties() {
        return kafkaProperties;
    }

    public String getKeberosPath() {
        return keberosPath;
    }

    public String getKeyField() {
        return keyField;
    }

    public String getMessageField() {
        return messageField;
    }

    public String getTopic() {
        return topic;
    }

    public String getTopicUser() {
        return topicUser;
    }

    public static final String[] KAFKA_PROPERTIES_NAMES = {"bootstrap.servers", "acks", "retries", "batch.size", "linger.ms", "buffer.memory", "key.serializer",
        "value.serializer", "security.protocol", "sasl.mechanism", "sasl.kerberos.service.name"};
    public static final Map<String, String> KAFKA_PROPERTIES_DEFAULTS = new HashMap<>();

    static {
        KAFKA_PROPERTIES_DEFAULTS.put("acks", "1");
        KAFKA_PROPERTIES_DEFAULTS.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        KAFKA_PROPERTIES_DEFAULTS.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
    }
}
