// Stand-in for the Kettle step GetVariableMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.getvariable;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class GetVariableMeta extends BaseStepMeta implements StepMetaInterface {
    private FieldDefinition[] fieldDefinitions = new FieldDefinition[0];

    public FieldDefinition[] getFieldDefinitions() {
        return fieldDefinitions;
    }

    public void setFieldDefinitions(FieldDefinition[] fieldDefinitions) {
        this.fieldDefinitions = fieldDefinitions;
    }

    /** One field filled from a variable. */
    public static class FieldDefinition {
        private String fieldName;
        private String variableString;
        private int fieldType;
        private String fieldFormat;
        private int trimType;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getVariableString() {
            return variableString;
        }

        public void setVariableString(String variableString) {
            this.variableString = variableString;
        }

        public int getFieldType() {
            return fieldType;
        }

        public void setFieldType(int fieldType) {
            this.fieldType = fieldType;
        }

        public String getFieldFormat() {
            return fieldFormat;
        }

        public void setFieldFormat(String fieldFormat) {
            this.fieldFormat = fieldFormat;
        }

        public int getTrimType() {
            return trimType;
        }

        public void setTrimType(int trimType) {
            this.trimType = trimType;
        }
    }

    /**
     * This stub's allocate does nothing, unlike Kettle, where it replaces fieldDefinitions with a
     * new array of n slots.
     */
    public void allocate(int n) {
    }
}
