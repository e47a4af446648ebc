// Stand-in for the Kettle step StringCutMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.stringcut;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class StringCutMeta extends BaseStepMeta implements StepMetaInterface {
    private String[] cutFrom = new String[0];
    private String[] cutTo = new String[0];
    private String[] fieldInStream = new String[0];
    private String[] fieldOutStream = new String[0];

    public void setCutFrom(String[] value) {
        this.cutFrom = value;
    }

    public void setCutTo(String[] value) {
        this.cutTo = value;
    }

    public void setFieldInStream(String[] value) {
        this.fieldInStream = value;
    }

    public void setFieldOutStream(String[] value) {
        this.fieldOutStream = value;
    }

    public String[] getCutFrom() {
        return cutFrom;
    }

    public String[] getCutTo() {
        return cutTo;
    }

    public String[] getFieldInStream() {
        return fieldInStream;
    }

    public String[] getFieldOutStream() {
        return fieldOutStream;
    }
}
