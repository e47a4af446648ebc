// Stand-in for the Kettle engine class RowMeta.
package org.pentaho.di.core.row;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.exception.KettleValueException;

public class RowMeta implements RowMetaInterface {
    private List<ValueMetaInterface> valueMetaList = new ArrayList<>();

    @Override
    public int size() {
        return valueMetaList.size();
    }

    @Override
    public List<ValueMetaInterface> getValueMetaList() {
        return valueMetaList;
    }

    @Override
    public ValueMetaInterface getValueMeta(int index) {
        return index >= 0 && index < valueMetaList.size() ? valueMetaList.get(index) : null;
    }

    @Override
    public void setValueMeta(int index, ValueMetaInterface valueMeta) {
        valueMetaList.set(index, valueMeta);
    }

    @Override
    public void addValueMeta(ValueMetaInterface valueMeta) {
        // Appends even null or a name already in the list; Kettle's RowMeta skips null and renames
        // a duplicate field instead.
        valueMetaList.add(valueMeta);
    }

    @Override
    public void addValueMeta(int index, ValueMetaInterface valueMeta) {
        valueMetaList.add(index, valueMeta);
    }

    @Override
    public void addRowMeta(RowMetaInterface rowMeta) {
        for (ValueMetaInterface v : rowMeta.getValueMetaList()) {
            addValueMeta(v);
        }
    }

    @Override
    public void removeValueMeta(int index) {
        valueMetaList.remove(index);
    }

    @Override
    public void removeValueMeta(String name) {
        // An unknown name is silently ignored here, while Kettle's removeValueMeta(String) throws
        // KettleValueException.
        int i = indexOfValue(name);
        if (i >= 0) {
            valueMetaList.remove(i);
        }
    }

    @Override
    public ValueMetaInterface searchValueMeta(String name) {
        return getValueMeta(indexOfValue(name));
    }

    @Override
    public int indexOfValue(String name) {
        if (name == null) {
            return -1;
        }
        for (int i = 0; i < valueMetaList.size(); i++) {
            if (name.equalsIgnoreCase(valueMetaList.get(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String[] getFieldNames() {
        String[] names = new String[valueMetaList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = valueMetaList.get(i).getName();
        }
        return names;
    }

    @Override
    public String getString(Object[] row, int index) throws KettleValueException {
        return row == null || index < 0 || index >= row.length ? null : getValueMeta(index).getString(row[index]);
    }

    @Override
    public String getString(Object[] row, String name, String defaultValue) throws KettleValueException {
        int i = indexOfValue(name);
        String s = i < 0 ? null : getString(row, i);
        return s == null ? defaultValue : s;
    }

    @Override
    public boolean isEmpty() {
        return valueMetaList.isEmpty();
    }

    @Override
    public void clear() {
        valueMetaList.clear();
    }

    @Override
    public RowMetaInterface clone() {
        RowMeta copy = new RowMeta();
        for (ValueMetaInterface v : valueMetaList) {
            copy.valueMetaList.add(v.clone());
        }
        return copy;
    }

    @Override
    public String toString() {
        return valueMetaList.toString();
    }
}
