// Stand-in for the Kettle step GetVariableMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.getvariable;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class GetVariableMeta extends BaseStepMeta implements StepMetaInterface {
    private String fieldDefinitions;

    public String getFieldDefinitions() {
        return fieldDefinitions;
    }

    public static class FieldDefinition {
    }

    public void allocate(int n) {

    }

    @Override
    public void setDefault() {
    }
}
