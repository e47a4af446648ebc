// Stand-in for the maker's Kettle step JsonOutputField: holds the settings the project sets and reads back.
package com.quaralia.etl.trans.steps.jsonoutput;

public class JsonOutputField {
    private String elementName;
    private String fieldName;

    public String getElementName() {
        return elementName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
