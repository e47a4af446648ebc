// Stand-in for the Kettle select values step's metadata change: a field's new name, type and format.
package org.pentaho.di.trans.steps.selectvalues;

public class SelectMetadataChange {
    private transient SelectValuesMeta parentMeta;
    private String name;
    private String rename;
    private int type;
    private int length;
    private int precision;
    private String conversionMask;
    private String storageType;
    private Boolean dateFormatLenient;
    private String dateFormatLocale;
    private String dateFormatTimeZone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRename() {
        return rename;
    }

    public void setRename(String rename) {
        this.rename = rename;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public int getPrecision() {
        return precision;
    }

    public String getConversionMask() {
        return conversionMask;
    }

    public void setConversionMask(String conversionMask) {
        this.conversionMask = conversionMask;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public void setDateFormatLenient(Boolean dateFormatLenient) {
        this.dateFormatLenient = dateFormatLenient;
    }

    public void setDateFormatLocale(String dateFormatLocale) {
        this.dateFormatLocale = dateFormatLocale;
    }

    public void setDateFormatTimeZone(String dateFormatTimeZone) {
        this.dateFormatTimeZone = dateFormatTimeZone;
    }

    public SelectMetadataChange(SelectValuesMeta parentMeta) {
        this.parentMeta = parentMeta;
    }
}
