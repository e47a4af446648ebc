// Stand-in for the Kettle step ConstantMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.constant;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class ConstantMeta extends BaseStepMeta implements StepMetaInterface {
    /**
     * Each array starts empty rather than null, so the getters give zero-length arrays before
     * allocate, where Kettle's fields stay null until allocate or setDefault runs.
     */
    private String[] currency = new String[0];
    private String[] decimal = new String[0];
    private String[] fieldFormat = new String[0];
    private int[] fieldLength = new int[0];
    private String[] fieldName = new String[0];
    private int[] fieldPrecision = new int[0];
    private String[] fieldType = new String[0];
    private String[] group = new String[0];
    private String[] value = new String[0];
    private boolean[] emptyString = new boolean[0];

    public String[] getCurrency() {
        return currency;
    }

    public String[] getDecimal() {
        return decimal;
    }

    public String[] getFieldFormat() {
        return fieldFormat;
    }

    public int[] getFieldLength() {
        return fieldLength;
    }

    public String[] getFieldName() {
        return fieldName;
    }

    public int[] getFieldPrecision() {
        return fieldPrecision;
    }

    public String[] getFieldType() {
        return fieldType;
    }

    public String[] getGroup() {
        return group;
    }

    public String[] getValue() {
        return value;
    }

    public boolean[] isEmptyString() {
        return emptyString;
    }

    public void allocate(int n) {
        currency = new String[n];
        decimal = new String[n];
        fieldFormat = new String[n];
        fieldLength = new int[n];
        fieldName = new String[n];
        fieldPrecision = new int[n];
        fieldType = new String[n];
        group = new String[n];
        value = new String[n];
        emptyString = new boolean[n];
    }
}
