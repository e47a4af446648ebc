// Stand-in for the Kettle step SetValueConstantMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.setvalueconstant;

import java.util.ArrayList;
import java.util.List;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class SetValueConstantMeta extends BaseStepMeta implements StepMetaInterface {
    private boolean useVars;
    private List<Field> fields = new ArrayList<>();

    public void setUseVars(boolean value) {
        this.useVars = value;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public boolean isUseVars() {
        return useVars;
    }

    /** One field and the constant it is set to. */
    public static class Field {
        private String fieldName;
        private String replaceValue;
        private String replaceMask;
        private boolean emptyString;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getReplaceValue() {
            return replaceValue;
        }

        public void setReplaceValue(String replaceValue) {
            this.replaceValue = replaceValue;
        }

        public String getReplaceMask() {
            return replaceMask;
        }

        public void setReplaceMask(String replaceMask) {
            this.replaceMask = replaceMask;
        }

        public boolean isEmptyString() {
            return emptyString;
        }

        public void setEmptyString(boolean emptyString) {
            this.emptyString = emptyString;
        }
    }
}
