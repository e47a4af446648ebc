// Stand-in for the Kettle step MergeRowsMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.mergerows;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepIOMetaInterface;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.step.errorhandling.Stream;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;

public class MergeRowsMeta extends BaseStepMeta implements StepMetaInterface {
    private String flagField;
    private String[] keyFields = new String[0];
    private String[] valueFields = new String[0];

    public void setFlagField(String value) {
        this.flagField = value;
    }

    public String getFlagField() {
        return flagField;
    }

    public String[] getKeyFields() {
        return keyFields;
    }

    public String[] getValueFields() {
        return valueFields;
    }

    public void allocate(int nrKeys, int nrValues) {
        keyFields = new String[nrKeys];
        valueFields = new String[nrValues];
    }

    /** Two info streams: the reference rows and the compare rows. */
    @Override
    public StepIOMetaInterface getStepIOMeta() {
        StepIOMetaInterface ioMeta = super.getStepIOMeta();
        if (ioMeta.getInfoStreams().isEmpty()) {
            // Fixed English descriptions here; Kettle reads the two info stream descriptions from
            // its message bundle.
            ioMeta.addStream(new Stream(StreamInterface.StreamType.INFO, null, "reference rows", null));
            ioMeta.addStream(new Stream(StreamInterface.StreamType.INFO, null, "compare rows", null));
        }
        return ioMeta;
    }
}
