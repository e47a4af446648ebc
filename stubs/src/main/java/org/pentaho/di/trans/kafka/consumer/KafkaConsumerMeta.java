// Stand-in for the Kettle step KafkaConsumerMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.kafka.consumer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * getStep and getStepData are not overridden in this stub, so they fall back to BaseStepMeta and
 * give a null step and a plain BaseStepData; the plugin's own KafkaConsumerMeta builds its
 * consumer step and its own data object.
 */
public class KafkaConsumerMeta extends BaseStepMeta implements StepMetaInterface {
    private String field;
    private String keberosPath;
    private String keyField;
    private String limit;
    private String offset;
    private boolean stopOnEmptyTopic;
    private String timeout;
    private String topic;
    private String topicUser;
    private Properties kafkaProperties = new Properties();

    public void setField(String value) {
        this.field = value;
    }

    public void setKeberosPath(String value) {
        this.keberosPath = value;
    }

    public void setKeyField(String value) {
        this.keyField = value;
    }

    public void setLimit(String value) {
        this.limit = value;
    }

    public void setOffset(String value) {
        this.offset = value;
    }

    public void setStopOnEmptyTopic(boolean value) {
        this.stopOnEmptyTopic = value;
    }

    public void setTimeout(String value) {
        this.timeout = value;
    }

    public void setTopic(String value) {
        this.topic = value;
    }

    public void setTopicUser(String value) {
        this.topicUser = value;
    }

    public String getField() {
        return field;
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

    public String getLimit() {
        return limit;
    }

    public String getOffset() {
        return offset;
    }

    public String getTopic() {
        return topic;
    }

    public String getTopicUser() {
        return topicUser;
    }

    public boolean isStopOnEmptyTopic() {
        return stopOnEmptyTopic;
    }

    public static final String[] KAFKA_PROPERTIES_NAMES = {"bootstrap.servers", "group.id", "auto.offset.reset", "enable.auto.commit", "auto.commit.interval.ms",
        "max.poll.records", "session.timeout.ms", "key.deserializer", "value.deserializer", "security.protocol",
        "sasl.mechanism", "sasl.kerberos.service.name"};
    public static final Map<String, String> KAFKA_PROPERTIES_DEFAULTS = new HashMap<>();

    static {
        KAFKA_PROPERTIES_DEFAULTS.put("auto.offset.reset", "earliest");
        KAFKA_PROPERTIES_DEFAULTS.put("enable.auto.commit", "true");
        KAFKA_PROPERTIES_DEFAULTS.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        KAFKA_PROPERTIES_DEFAULTS.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
    }
}
