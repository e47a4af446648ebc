// Stand-in for the Kettle engine class Stream.
package org.pentaho.di.trans.step.errorhandling;

import org.pentaho.di.trans.step.StepMeta;

public class Stream implements StreamInterface {
    private final StreamType streamType;
    private StepMeta stepMeta;
    private String stepname;
    private final String description;
    private Object subject;

    public Stream(StreamType streamType, StepMeta stepMeta, String description, Object subject) {
        this.streamType = streamType;
        this.description = description;
        this.subject = subject;
        setStepMeta(stepMeta);
    }

    @Override
    public StreamType getStreamType() {
        return streamType;
    }

    @Override
    public StepMeta getStepMeta() {
        return stepMeta;
    }

    @Override
    public void setStepMeta(StepMeta stepMeta) {
        this.stepMeta = stepMeta;
        if (stepMeta != null) {
            stepname = stepMeta.getName();
        }
    }

    @Override
    public String getStepname() {
        return stepMeta != null ? stepMeta.getName() : stepname;
    }

    @Override
    public void setStepname(String stepname) {
        this.stepname = stepname;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Object getSubject() {
        return subject;
    }

    @Override
    public void setSubject(Object subject) {
        this.subject = subject;
    }
}
