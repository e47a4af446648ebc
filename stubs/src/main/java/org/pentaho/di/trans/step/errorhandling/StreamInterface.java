// Stand-in for the Kettle engine interface StreamInterface (one info or target stream of a step).
package org.pentaho.di.trans.step.errorhandling;

import org.pentaho.di.trans.step.StepMeta;

public interface StreamInterface {
    enum StreamType {
        INPUT, OUTPUT, INFO, TARGET, ERROR
    }

    StreamType getStreamType();

    StepMeta getStepMeta();

    void setStepMeta(StepMeta stepMeta);

    String getStepname();

    void setStepname(String stepname);

    String getDescription();

    Object getSubject();

    void setSubject(Object subject);
}
