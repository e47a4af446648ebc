// Stand-in for the Kettle text file output step's field: how one stream field is written.
package org.pentaho.di.trans.steps.textfileoutput;

/**
 * Only stores how one field is written. The setters take the values as given, with no lookup of
 * type codes.
 */
public class TextFileField {
    private String currencySymbol;
    private String decimalSymbol;
    private String format;
    private String groupingSymbol;
    private Integer length;
    private String name;
    private String nullString;
    private Integer precision;
    private Integer trimType;
    private String type;

    public void setCurrencySymbol(String value) {
        this.currencySymbol = value;
    }

    public void setDecimalSymbol(String value) {
        this.decimalSymbol = value;
    }

    public void setFormat(String value) {
        this.format = value;
    }

    public void setGroupingSymbol(String value) {
        this.groupingSymbol = value;
    }

    public void setLength(Integer value) {
        this.length = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setNullString(String value) {
        this.nullString = value;
    }

    public void setPrecision(Integer value) {
        this.precision = value;
    }

    public void setTrimType(Integer value) {
        this.trimType = value;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getDecimalSymbol() {
        return decimalSymbol;
    }

    public String getFormat() {
        return format;
    }

    public String getGroupingSymbol() {
        return groupingSymbol;
    }

    public Integer getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public String getNullString() {
        return nullString;
    }

    public Integer getPrecision() {
        return precision;
    }

    public Integer getTrimType() {
        return trimType;
    }

    public String getType() {
        return type;
    }
}
