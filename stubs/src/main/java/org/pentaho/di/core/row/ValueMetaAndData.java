// Stand-in for the Kettle engine class ValueMetaAndData (a typed constant value).
package org.pentaho.di.core.row;

import java.math.BigDecimal;
import java.util.Date;

import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaString;

/**
 * Holds only the value pair and its accessors; Kettle's class also reads and writes itself as XML
 * and can be cloned.
 */
public class ValueMetaAndData {
    private ValueMetaInterface valueMeta;

    private Object valueData;

    public ValueMetaAndData() {
    }

    public ValueMetaAndData(ValueMetaInterface valueMeta, Object valueData) {
        this.valueMeta = valueMeta;
        this.valueData = valueData;
    }

    public ValueMetaAndData(String name, Object valueData) throws KettleValueException {
        this.valueData = valueData;
        int type = ValueMetaInterface.TYPE_STRING;
        if (valueData instanceof Boolean) {
            type = ValueMetaInterface.TYPE_BOOLEAN;
        } else if (valueData instanceof byte[]) {
            type = ValueMetaInterface.TYPE_BINARY;
        } else if (valueData instanceof Long || valueData instanceof Integer) {
            type = ValueMetaInterface.TYPE_INTEGER;
        } else if (valueData instanceof Double) {
            type = ValueMetaInterface.TYPE_NUMBER;
        } else if (valueData instanceof BigDecimal) {
            type = ValueMetaInterface.TYPE_BIGNUMBER;
        } else if (valueData instanceof Date) {
            type = ValueMetaInterface.TYPE_DATE;
        }
        this.valueMeta = type == ValueMetaInterface.TYPE_STRING ? new ValueMetaString(name) : new ValueMetaBase(name, type);
    }

    public ValueMetaInterface getValueMeta() {
        return valueMeta;
    }

    public void setValueMeta(ValueMetaInterface valueMeta) {
        this.valueMeta = valueMeta;
    }

    public Object getValueData() {
        return valueData;
    }

    public void setValueData(Object valueData) {
        this.valueData = valueData;
    }
}
