// Stand-in for the Kettle step UserDefinedJavaClassMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.userdefinedjavaclass;

import java.util.ArrayList;
import java.util.List;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Only stores the class definitions, output fields, parameters and info and target steps. Kettle's
 * class also reads and writes them, compiles the code and reports the output fields, and it has a
 * getter for the clear-result-fields flag that this stub lacks.
 */
public class UserDefinedJavaClassMeta extends BaseStepMeta implements StepMetaInterface {
    private List<UserDefinedJavaClassDef> definitions = new ArrayList<>();
    private List<FieldInfo> fieldInfo = new ArrayList<>();
    private List<UsageParameter> usageParameters = new ArrayList<>();
    private List<InfoStepDefinition> infoStepDefinitions = new ArrayList<>();
    private List<TargetStepDefinition> targetStepDefinitions = new ArrayList<>();
    private boolean clearingResultFields;

    /** One field the class adds to the output row. */
    public static class FieldInfo {
        public final String name;
        public final int type;
        public final int length;
        public final int precision;

        public FieldInfo(String name, int type, int length, int precision) {
            this.name = name;
            this.type = type;
            this.length = length;
            this.precision = precision;
        }
    }

    public List<UserDefinedJavaClassDef> getDefinitions() {
        return definitions;
    }

    public void replaceDefinitions(List<UserDefinedJavaClassDef> definitions) {
        this.definitions = new ArrayList<>(definitions);
    }

    public List<FieldInfo> getFieldInfo() {
        return fieldInfo;
    }

    public void setFieldInfo(List<FieldInfo> fieldInfo) {
        this.fieldInfo = fieldInfo;
    }

    public void replaceFields(List<FieldInfo> fields) {
        this.fieldInfo = new ArrayList<>(fields);
    }

    public List<UsageParameter> getUsageParameters() {
        return usageParameters;
    }

    public void setUsageParameters(List<UsageParameter> usageParameters) {
        this.usageParameters = usageParameters;
    }

    public List<InfoStepDefinition> getInfoStepDefinitions() {
        return infoStepDefinitions;
    }

    public void setInfoStepDefinitions(List<InfoStepDefinition> infoStepDefinitions) {
        this.infoStepDefinitions = infoStepDefinitions;
    }

    public List<TargetStepDefinition> getTargetStepDefinitions() {
        return targetStepDefinitions;
    }

    public void setTargetStepDefinitions(List<TargetStepDefinition> targetStepDefinitions) {
        this.targetStepDefinitions = targetStepDefinitions;
    }

    public void setClearingResultFields(boolean clearingResultFields) {
        this.clearingResultFields = clearingResultFields;
    }
}
