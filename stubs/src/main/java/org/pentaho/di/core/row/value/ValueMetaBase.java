// Stand-in for the Kettle engine class ValueMetaBase.
package org.pentaho.di.core.row.value;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.row.ValueMetaInterface;

public class ValueMetaBase implements ValueMetaInterface {
    static final String[] TYPE_NAMES = {"None", "Number", "String", "Date", "Boolean", "Integer", "BigNumber",
            "Serializable", "Binary", "Timestamp", "Internet Address"};

    static final String[] TRIM_TYPE_DESC = {"none", "left", "right", "both"};

    /** The labels the platform shows for the same trim types. */
    static final String[] TRIM_TYPE_LABEL = {"不去掉空格", "去掉左空格", "去掉右空格", "去掉左右两端空格"};

    protected String name;
    protected int type;
    protected int length = -1;
    protected int precision = -1;
    protected String conversionMask;
    protected String origin;
    protected String originalColumnTypeName;
    protected int storageType = STORAGE_TYPE_NORMAL;

    public ValueMetaBase() {
        this(null, TYPE_NONE);
    }

    public ValueMetaBase(String name) {
        this(name, TYPE_NONE);
    }

    public ValueMetaBase(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public static boolean convertStringToBoolean(String s) {
        // Null or empty gives false here; Kettle's convertStringToBoolean returns a Boolean and
        // gives null for empty input, so an empty string reads as false here, not null.
        if (s == null || s.isEmpty()) {
            return false;
        }
        return "Y".equalsIgnoreCase(s) || "YES".equalsIgnoreCase(s) || "TRUE".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static int getTrimTypeByDesc(String desc) {
        for (int i = 0; i < TRIM_TYPE_DESC.length; i++) {
            if (TRIM_TYPE_DESC[i].equalsIgnoreCase(desc) || TRIM_TYPE_LABEL[i].equals(desc)) {
                return i;
            }
        }
        return 0;
    }

    public static String getTypeDesc(int type) {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "-";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String getTypeDesc() {
        return getTypeDesc(type);
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public int getPrecision() {
        return precision;
    }

    @Override
    public void setPrecision(int precision) {
        this.precision = precision;
    }

    @Override
    public String getConversionMask() {
        return conversionMask;
    }

    @Override
    public void setConversionMask(String mask) {
        this.conversionMask = mask;
    }

    @Override
    public String getOriginalColumnTypeName() {
        return originalColumnTypeName;
    }

    @Override
    public void setOriginalColumnTypeName(String name) {
        this.originalColumnTypeName = name;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    @Override
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    @Override
    public int getStorageType() {
        return storageType;
    }

    @Override
    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    @Override
    public boolean isNull(Object object) {
        return object == null || type == TYPE_STRING && object instanceof String && ((String) object).isEmpty();
    }

    @Override
    public String getString(Object object) throws KettleValueException {
        // Converts by the object's Java class and ignores type, storageType and, except for dates,
        // the mask; Kettle converts by the meta's type and decodes binary-string and indexed
        // storage first.
        if (object == null) {
            return null;
        }
        if (object instanceof byte[]) {
            return new String((byte[]) object, StandardCharsets.UTF_8);
        }
        if (object instanceof Date) {
            String mask = conversionMask != null ? conversionMask : "yyyy/MM/dd HH:mm:ss.SSS";
            return new SimpleDateFormat(mask).format((Date) object);
        }
        if (object instanceof Boolean) {
            return ((Boolean) object) ? "Y" : "N";
        }
        return object.toString();
    }

    @Override
    public Long getInteger(Object object) throws KettleValueException {
        if (object == null) {
            return null;
        }
        if (object instanceof Number) {
            return ((Number) object).longValue();
        }
        try {
            return Long.valueOf(getString(object).trim());
        } catch (NumberFormatException e) {
            throw new KettleValueException(name + ": not an integer: " + object, e);
        }
    }

    @Override
    public Double getNumber(Object object) throws KettleValueException {
        if (object == null) {
            return null;
        }
        if (object instanceof Number) {
            return ((Number) object).doubleValue();
        }
        try {
            return Double.valueOf(getString(object).trim());
        } catch (NumberFormatException e) {
            throw new KettleValueException(name + ": not a number: " + object, e);
        }
    }

    @Override
    public BigDecimal getBigNumber(Object object) throws KettleValueException {
        if (object == null) {
            return null;
        }
        if (object instanceof BigDecimal) {
            return (BigDecimal) object;
        }
        try {
            return new BigDecimal(getString(object).trim());
        } catch (NumberFormatException e) {
            throw new KettleValueException(name + ": not a number: " + object, e);
        }
    }

    @Override
    public Boolean getBoolean(Object object) throws KettleValueException {
        if (object == null) {
            return null;
        }
        if (object instanceof Boolean) {
            return (Boolean) object;
        }
        if (object instanceof Number) {
            return ((Number) object).longValue() != 0;
        }
        return convertStringToBoolean(getString(object));
    }

    @Override
    public Date getDate(Object object) throws KettleValueException {
        if (object == null) {
            return null;
        }
        if (object instanceof Date) {
            return (Date) object;
        }
        if (object instanceof Number) {
            return new Date(((Number) object).longValue());
        }
        String mask = conversionMask != null ? conversionMask : "yyyy/MM/dd HH:mm:ss.SSS";
        try {
            return new SimpleDateFormat(mask).parse(getString(object));
        } catch (java.text.ParseException e) {
            throw new KettleValueException(name + ": not a date: " + object, e);
        }
    }

    @Override
    public byte[] getBinary(Object object) throws KettleValueException {
        if (object == null) {
            return null;
        }
        if (object instanceof byte[]) {
            return (byte[]) object;
        }
        return getString(object).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public ValueMetaInterface clone() {
        try {
            return (ValueMetaInterface) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name + " " + getTypeDesc();
    }
}
