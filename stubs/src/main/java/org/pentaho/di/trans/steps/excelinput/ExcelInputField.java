// Stand-in for the Kettle Excel input step's field: name, type name and format of one read column.
package org.pentaho.di.trans.steps.excelinput;

public class ExcelInputField {
    private String name;
    private String type;
    private String format;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
