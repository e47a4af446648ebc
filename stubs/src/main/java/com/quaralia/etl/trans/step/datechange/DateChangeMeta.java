// Stand-in for the maker's Kettle step DateChangeMeta: holds the settings the project sets and reads back.
package com.quaralia.etl.trans.step.datechange;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class DateChangeMeta extends BaseStepMeta implements StepMetaInterface {
    private String[] fieldName = new String[0];
    private String[] format = new String[0];

    public void setFieldName(String[] value) {
        this.fieldName = value;
    }

    public void setFormat(String[] value) {
        this.format = value;
    }

    public String[] getFieldName() {
        return fieldName;
    }

    public String[] getFormat() {
        return format;
    }
}
