// Stand-in for the Kettle step JsonInputField: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.jsoninput;

public class JsonInputField {
    private int length;
    private int precision;
    private boolean repeated;
    private int trimType;
    private int type;
    private String currencySymbol;
    private String decimalSymbol;
    private String format;
    private String groupSymbol;
    private String name;
    private String path;

    public void setLength(int value) {
        this.length = value;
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
