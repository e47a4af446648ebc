// Stand-in for the maker's Kettle JSON input step's field: one value read by a JSON path.
package com.quaralia.etl.trans.steps.jsoninput;

import org.pentaho.di.core.row.value.ValueMetaFactory;

public class EpointJsonInputField implements Cloneable {
    private String name;
    private String path;
    private int type;
    private String format;
    private int length;
    private int precision;
    private String currencySymbol;
    private String decimalSymbol;
    private String groupSymbol;
    private int trimType;
    private boolean repeated;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public String getDecimalSymbol() {
        return decimalSymbol;
    }

    public void setDecimalSymbol(String decimalSymbol) {
        this.decimalSymbol = decimalSymbol;
    }

    public String getGroupSymbol() {
        return groupSymbol;
    }

    public void setGroupSymbol(String groupSymbol) {
        this.groupSymbol = groupSymbol;
    }

    public int getTrimType() {
        return trimType;
    }

    public void setTrimType(int trimType) {
        this.trimType = trimType;
    }

    public boolean isRepeated() {
        return repeated;
    }

    public void setRepeated(boolean repeated) {
        this.repeated = repeated;
    }

    public EpointJsonInputField() {
    }

    public EpointJsonInputField(String name) {
        this.name = name;
    }

    public void setType(String typeName) {
        this.type = ValueMetaFactory.getIdForValueMeta(typeName);
    }

    @Override
    public EpointJsonInputField clone() {
        try {
            return (EpointJsonInputField) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
