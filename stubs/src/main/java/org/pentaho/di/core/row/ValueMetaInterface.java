// Stand-in for the Kettle engine interface ValueMetaInterface (the description of one field of a row).
package org.pentaho.di.core.row;

import java.math.BigDecimal;
import java.util.Date;

import org.pentaho.di.core.exception.KettleValueException;

/**
 * Declares only part of Kettle's ValueMetaInterface; the real one also has members such as compare
 * and convertData.
 */
public interface ValueMetaInterface extends Cloneable {
    int TYPE_NONE = 0;
    int TYPE_NUMBER = 1;
    int TYPE_STRING = 2;
    int TYPE_DATE = 3;
    int TYPE_BOOLEAN = 4;
    int TYPE_INTEGER = 5;
    int TYPE_BIGNUMBER = 6;
    int TYPE_SERIALIZABLE = 7;
    int TYPE_BINARY = 8;
    int TYPE_TIMESTAMP = 9;
    int TYPE_INET = 10;

    String[] typeCodes = {"-", "Number", "String", "Date", "Boolean", "Integer", "BigNumber", "Serializable",
        "Binary", "Timestamp", "Internet Address"};

    int STORAGE_TYPE_NORMAL = 0;
    int STORAGE_TYPE_BINARY_STRING = 1;
    int STORAGE_TYPE_INDEXED = 2;

    String getName();

    void setName(String name);

    int getType();

    String getTypeDesc();

    int getLength();

    void setLength(int length);

    int getPrecision();

    void setPrecision(int precision);

    String getConversionMask();

    void setConversionMask(String mask);

    String getOriginalColumnTypeName();

    void setOriginalColumnTypeName(String name);

    String getOrigin();

    void setOrigin(String origin);

    int getStorageType();

    void setStorageType(int storageType);

    String getString(Object object) throws KettleValueException;

    Long getInteger(Object object) throws KettleValueException;

    Double getNumber(Object object) throws KettleValueException;

    BigDecimal getBigNumber(Object object) throws KettleValueException;

    Boolean getBoolean(Object object) throws KettleValueException;

    Date getDate(Object object) throws KettleValueException;

    byte[] getBinary(Object object) throws KettleValueException;

    boolean isNull(Object object) throws KettleValueException;

    ValueMetaInterface clone();
}
