// Stand-in for the Kettle job entry JobEntrySimpleEval: holds the settings the project sets and reads back.
package org.pentaho.di.job.entries.simpleeval;

import org.pentaho.di.job.entry.JobEntryBase;
import org.pentaho.di.job.entry.JobEntryInterface;

/**
 * Only stores settings: the inherited execute() reports success without evaluating the variable or
 * field, unlike Kettle's entry, which compares it with these values.
 */
public class JobEntrySimpleEval extends JobEntryBase implements JobEntryInterface {
    private String compareValue;
    private String fieldName;
    private String mask;
    private String maxValue;
    private String minValue;
    private boolean successWhenVarSet;
    private String variableName;

    public void setCompareValue(String value) {
        this.compareValue = value;
    }

    public void setFieldName(String value) {
        this.fieldName = value;
    }

    public void setMask(String value) {
        this.mask = value;
    }

    public void setMaxValue(String value) {
        this.maxValue = value;
    }

    public void setMinValue(String value) {
        this.minValue = value;
    }

    public void setSuccessWhenVarSet(boolean value) {
        this.successWhenVarSet = value;
    }

    public void setVariableName(String value) {
        this.variableName = value;
    }

    public String getCompareValue() {
        return compareValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getMask() {
        return mask;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public String getMinValue() {
        return minValue;
    }

    public String getVariableName() {
        return variableName;
    }

    public int valuetype;
    public int fieldtype;
    public int successcondition;
    public int successnumbercondition;
    public int successbooleancondition;
}
