// Stand-in for the maker's Kettle step KafkaOffsetMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.kafkaoffset;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class KafkaOffsetMeta extends BaseStepMeta implements StepMetaInterface {
    private String group;
    private String topic;

    public void setGroup(String value) {
        this.group = value;
    }

    public void setTopic(String value) {
        this.topic = value;
    }

    public String getGroup() {
        return group;
    }

    public String getTopic() {
        return topic;
    }
}
