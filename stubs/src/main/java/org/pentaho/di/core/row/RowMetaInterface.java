// Stand-in for the Kettle engine interface RowMetaInterface (the ordered field list of a row).
package org.pentaho.di.core.row;

import java.util.List;

import org.pentaho.di.core.exception.KettleValueException;

/**
 * Declares a small part of Kettle's RowMetaInterface, which also has typed getters such as
 * getInteger and getDate.
 */
public interface RowMetaInterface extends Cloneable {
    int size();

    List<ValueMetaInterface> getValueMetaList();

    ValueMetaInterface getValueMeta(int index);

    void setValueMeta(int index, ValueMetaInterface valueMeta);

    void addValueMeta(ValueMetaInterface valueMeta);

    void addValueMeta(int index, ValueMetaInterface valueMeta);

    void addRowMeta(RowMetaInterface rowMeta);

    void removeValueMeta(int index);

    void removeValueMeta(String name);

    ValueMetaInterface searchValueMeta(String name);

    int indexOfValue(String name);

    String[] getFieldNames();

    String getString(Object[] row, int index) throws KettleValueException;

    String getString(Object[] row, String name, String defaultValue) throws KettleValueException;

    boolean isEmpty();

    void clear();

    RowMetaInterface clone();
}
