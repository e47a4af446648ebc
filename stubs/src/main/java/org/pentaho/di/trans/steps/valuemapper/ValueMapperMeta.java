// Stand-in for the Kettle step ValueMapperMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.valuemapper;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Only stores the field names and the value pairs. Kettle's class also reads and writes them as
 * XML and to a repository, sets defaults and reports the output fields.
 */
public class ValueMapperMeta extends BaseStepMeta implements StepMetaInterface {
    private String fieldToUse;
    private String nonMatchDefault;
    private String targetField;
    private String[] sourceValue = new String[0];
    private String[] targetValue = new String[0];

    public void setFieldToUse(String value) {
        this.fieldToUse = value;
    }

    public void setNonMatchDefault(String value) {
        this.nonMatchDefault = value;
    }

    public void setTargetField(String value) {
        this.targetField = value;
    }

    public String getFieldToUse() {
        return fieldToUse;
    }

    public String getNonMatchDefault() {
        return nonMatchDefault;
    }

    public String[] getSourceValue() {
        return sourceValue;
    }

    public String getTargetField() {
        return targetField;
    }

    public String[] getTargetValue() {
        return targetValue;
    }

    public void allocate(int n) {
        sourceValue = new String[n];
        targetValue = new String[n];
    }
}
