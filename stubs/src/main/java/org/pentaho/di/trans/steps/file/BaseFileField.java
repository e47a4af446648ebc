// Stand-in for the Kettle file input field: name, type name and format of one field read from a file.
package org.pentaho.di.trans.steps.file;

public class BaseFileField {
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
