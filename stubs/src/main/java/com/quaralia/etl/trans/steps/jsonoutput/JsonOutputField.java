// Stand-in for the maker's Kettle JSON output step's field: a stream field and the JSON element it is written to.
package com.quaralia.etl.trans.steps.jsonoutput;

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
