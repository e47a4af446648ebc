// Stand-in for the Kettle XML output step's field: how one stream field is written as an element or attribute.
package org.pentaho.di.trans.steps.xmloutput;

import org.pentaho.di.core.row.value.ValueMetaFactory;

public class XMLField {
    private ContentType contentType;
    private String fieldName;
    private String elementName;
    private int type;
    private String format;
    private int length;
    private int precision;
    private String currencySymbol;
    private String decimalSymbol;
    private String groupingSymbol;
    private String nullString;

    public ContentType getContentType() {
        return contentType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getElementName() {
        return elementName;
    }

    public String getFormat() {
        return format;
    }

    public int getLength() {
        return length;
    }

    public int getPrecision() {
        return precision;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getDecimalSymbol() {
        return decimalSymbol;
    }

    public String getGroupingSymbol() {
        return groupingSymbol;
    }

    public String getNullString() {
        return nullString;
    }

    public enum ContentType {
        Element, Attribute
    }

    public XMLField(ContentType contentType, String fieldName, String elementName, int type, String format,
            int length, int precision, String currencySymbol, String decimalSymbol, String groupingSymbol,
            String nullString) {
        this.contentType = contentType;
        this.fieldName = fieldName;
        this.elementName = elementName;
        this.type = type;
        this.format = format;
        this.length = length;
        this.precision = precision;
        this.currencySymbol = currencySymbol;
        this.decimalSymbol = decimalSymbol;
        this.groupingSymbol = groupingSymbol;
        this.nullString = nullString;
    }

    public String getTypeDesc() {
        return ValueMetaFactory.getValueMetaName(type);
    }
}
