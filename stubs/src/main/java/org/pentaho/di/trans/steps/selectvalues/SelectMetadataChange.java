// Stand-in for the Kettle step SelectMetadataChange: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.selectvalues;

public class SelectMetadataChange {
    private String conversionMask;
    private String length;
    private String name;
    private String precision;
    private String rename;
    private String type;

    public String getConversionMask() {
        return conversionMask;
    }

    public String getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public String getPrecision() {
        return precision;
    }

    public String getRename() {
        return rename;
    }

    public String getType() {
        return type;
    }
}
