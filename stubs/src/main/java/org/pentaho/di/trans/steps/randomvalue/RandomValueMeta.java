// Stand-in for the Kettle step RandomValueMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.randomvalue;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class RandomValueMeta extends BaseStepMeta implements StepMetaInterface {
    private String[] fieldName = new String[0];
    private int[] fieldType = new int[0];

    public void setFieldName(String[] value) {
        this.fieldName = value;
    }

    public void setFieldType(int[] value) {
        this.fieldType = value;
    }

    public String[] getFieldName() {
        return fieldName;
    }

    public int[] getFieldType() {
        return fieldType;
    }
}
