// Stand-in for the Kettle step SplitFieldToRowsMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.splitfieldtorows;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

@Step(id = "SplitFieldToRows3")
public class SplitFieldToRowsMeta extends BaseStepMeta implements StepMetaInterface {
    private String delimiter;
    private boolean delimiterRegex;
    private boolean includeRowNumber;
    private String newFieldname;
    private boolean resetRowNumber;
    private String rowNumberField;
    private String splitField;

    public void setDelimiter(String value) {
        this.delimiter = value;
    }

    public void setDelimiterRegex(boolean value) {
        this.delimiterRegex = value;
    }

    public void setIncludeRowNumber(boolean value) {
        this.includeRowNumber = value;
    }

    public void setNewFieldname(String value) {
        this.newFieldname = value;
    }

    public void setResetRowNumber(boolean value) {
        this.resetRowNumber = value;
    }

    public void setRowNumberField(String value) {
        this.rowNumberField = value;
    }

    public void setSplitField(String value) {
        this.splitField = value;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public String getNewFieldname() {
        return newFieldname;
    }

    public String getRowNumberField() {
        return rowNumberField;
    }

    public String getSplitField() {
        return splitField;
    }

    public boolean isDelimiterRegex() {
        return delimiterRegex;
    }

    public boolean includeRowNumber() {
        return includeRowNumber;
    }

    public boolean resetRowNumber() {
        return resetRowNumber;
    }
}
