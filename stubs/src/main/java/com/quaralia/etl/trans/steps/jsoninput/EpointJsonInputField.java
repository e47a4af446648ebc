// Stand-in for the maker's Kettle step EpointJsonInputField: holds the settings the project sets and reads back.
package com.quaralia.etl.trans.steps.jsoninput;

import org.pentaho.di.core.row.value.ValueMetaFactory;

public class EpointJsonInputField {
    private String currencySymbol;
    private String decimalSymbol;
    private String format;
    private String groupSymbol;
    private int length;
    private String name;
    private String path;
    private int precision;
    private boolean repeated;
    private int trimType;
    private int type;

    public void setCurrencySymbol(String value) {
        this.currencySymbol = value;
    }

    public void setDecimalSymbol(String value) {
        this.decimalSymbol = value;
    }

    public void setFormat(String value) {
        this.format = value;
    }

    public void setGroupSymbol(String value) {
        this.groupSymbol = value;
    }

    public void setLength(int value) {
        this.length = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public void setPrecision(int value) {
        this.precision = value;
    }

    public void setRepeated(boolean value) {
        this.repeated = value;
    }

    public void setTrimType(int value) {
        this.trimType = value;
    }

    public void setType(String value) {
        this.type = ValueMetaFactory.getIdForValueMeta(value);
    }

    public void setType(int value) {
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

    public String getGroupSymbol() {
        return groupSymbol;
    }

    public int getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getPrecision() {
        return precision;
    }

    public int getTrimType() {
        return trimType;
    }

    public int getType() {
        return type;
    }

    public boolean isRepeated() {
        return repeated;
    }
}
