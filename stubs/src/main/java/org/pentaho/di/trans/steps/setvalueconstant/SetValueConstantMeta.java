// Stand-in for the Kettle step SetValueConstantMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.setvalueconstant;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class SetValueConstantMeta extends BaseStepMeta implements StepMetaInterface {
    private boolean useVars;
    private String fields;

    public void setUseVars(boolean value) {
        this.useVars = value;
    }

    public String getFields() {
        return fields;
    }

    public boolean isUseVars() {
        return useVars;
    }

    public static class Field {
    }

    @Override
    public void setDefault() {
    }
}
