// Stand-in for the Kettle JSON output step's field: a stream field and the JSON element it is written to.
package org.pentaho.di.trans.steps.jsonoutput;

public class JsonOutputField {
    private String fieldName;
    private String elementName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }
}
