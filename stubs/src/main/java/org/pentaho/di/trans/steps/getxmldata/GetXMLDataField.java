// Stand-in for the Kettle step GetXMLDataField: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.getxmldata;

public class GetXMLDataField {
    private int elementType;
    private int length;
    private int precision;
    private boolean repeated;
    private int resultType;
    private int trimType;
    private int type;

    public void setElementType(int value) {
        this.elementType = value;
    }

    public void setLength(int value) {
        this.length = value;
    }

    public void setPrecision(int value) {
        this.precision = value;
    }

    public void setRepeated(boolean value) {
        this.repeated = value;
    }

    public void setResultType(int value) {
        this.resultType = value;
    }

    public void setTrimType(int value) {
        this.trimType = value;
    }

    public void setType(int value) {
        this.type = value;
    }
}
