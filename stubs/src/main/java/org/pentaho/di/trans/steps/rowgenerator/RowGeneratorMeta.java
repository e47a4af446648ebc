// Stand-in for the Kettle step RowGeneratorMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.rowgenerator;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class RowGeneratorMeta extends BaseStepMeta implements StepMetaInterface {
    private String[] fieldName = new String[0];
    private String rowLimit;
    private String[] fieldFormat = new String[0];
    private String[] fieldType = new String[0];
    private String[] value = new String[0];
    private boolean[] setEmptyString = new boolean[0];

    public void setFieldName(String[] value) {
        this.fieldName = value;
    }

    public void setRowLimit(String value) {
        this.rowLimit = value;
    }

    public String[] getFieldFormat() {
        return fieldFormat;
    }

    public String[] getFieldName() {
        return fieldName;
    }

    public String[] getFieldType() {
        return fieldType;
    }

    public String getRowLimit() {
        return rowLimit;
    }

    public String[] getValue() {
        return value;
    }

    public boolean[] isSetEmptyString() {
        return setEmptyString;
    }

    public void allocate(int n) {
        fieldFormat = new String[n];
        fieldType = new String[n];
        value = new String[n];
        setEmptyString = new boolean[n];
    }
}
