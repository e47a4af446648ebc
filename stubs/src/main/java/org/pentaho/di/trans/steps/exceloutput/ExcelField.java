// Stand-in for the Kettle step ExcelField: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.exceloutput;

public class ExcelField {
    private String format;
    private String name;
    private String type;

    public void setFormat(String value) {
        this.format = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setType(String value) {
        this.type = value;
    }
}
