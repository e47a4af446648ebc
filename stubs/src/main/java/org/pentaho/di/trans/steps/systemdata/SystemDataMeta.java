// Stand-in for the Kettle step SystemDataMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.systemdata;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Only stores field names and types. Kettle's class also reads and writes them and sets defaults.
 */
@Step(id = "SystemInfo")
public class SystemDataMeta extends BaseStepMeta implements StepMetaInterface {
    private String[] fieldName = new String[0];
    private SystemDataTypes[] fieldType = new SystemDataTypes[0];

    public void setFieldName(String[] value) {
        this.fieldName = value;
    }

    public void setFieldType(SystemDataTypes[] value) {
        this.fieldType = value;
    }

    public String[] getFieldName() {
        return fieldName;
    }

    public SystemDataTypes[] getFieldType() {
        return fieldType;
    }
}
