// Stand-in for the Kettle step MergeJoinMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.mergejoin;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepIOMetaInterface;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.step.errorhandling.Stream;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;

public class MergeJoinMeta extends BaseStepMeta implements StepMetaInterface {
    private String joinType;
    private String[] keyFields1 = new String[0];
    private String[] keyFields2 = new String[0];

    public void setJoinType(String value) {
        this.joinType = value;
    }

    public String getJoinType() {
        return joinType;
    }

    public String[] getKeyFields1() {
        return keyFields1;
    }

    public String[] getKeyFields2() {
        return keyFields2;
    }

    public void allocate(int nrKeys, int nrValues) {
        keyFields1 = new String[nrKeys];
        keyFields2 = new String[nrValues];
    }

    /** Two info streams: the first input and the second input. */
    @Override
    public StepIOMetaInterface getStepIOMeta() {
        StepIOMetaInterface ioMeta = super.getStepIOMeta();
        if (ioMeta.getInfoStreams().isEmpty()) {
            // Fixed English descriptions here; Kettle reads the two info stream descriptions from
            // its message bundle.
            ioMeta.addStream(new Stream(StreamInterface.StreamType.INFO, null, "first input", null));
            ioMeta.addStream(new Stream(StreamInterface.StreamType.INFO, null, "second input", null));
        }
        return ioMeta;
    }
}
