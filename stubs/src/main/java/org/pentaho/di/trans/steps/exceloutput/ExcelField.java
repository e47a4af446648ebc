// Stand-in for the Kettle Excel output step's field: name, type name and format of one written column.
package org.pentaho.di.trans.steps.exceloutput;

public class ExcelField {
    private String name;
    private String type;
    private String format;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
