// Stand-in for the Kettle step SetVariableMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.setvariable;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class SetVariableMeta extends BaseStepMeta implements StepMetaInterface {
    private String[] defaultValue = new String[0];
    private String[] fieldName = new String[0];
    private String[] variableName = new String[0];
    private int[] variableType = new int[0];

    public String[] getDefaultValue() {
        return defaultValue;
    }

    public String[] getFieldName() {
        return fieldName;
    }

    public String[] getVariableName() {
        return variableName;
    }

    public int[] getVariableType() {
        return variableType;
    }

    public void allocate(int n) {
        defaultValue = new String[n];
        fieldName = new String[n];
        variableName = new String[n];
        variableType = new int[n];
    }
}
