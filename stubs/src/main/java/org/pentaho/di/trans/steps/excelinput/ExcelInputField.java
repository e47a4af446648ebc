// Stand-in for the Kettle step ExcelInputField: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.excelinput;

public class ExcelInputField {
    private String type;

    public void setType(String value) {
        this.type = value;
    }
}
