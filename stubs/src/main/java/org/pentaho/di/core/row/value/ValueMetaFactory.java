// Stand-in for the Kettle engine class ValueMetaFactory.
package org.pentaho.di.core.row.value;

import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.row.ValueMetaInterface;

public class ValueMetaFactory {
    public static ValueMetaInterface createValueMeta(String name, int type) throws KettlePluginException {
        if (type < 0 || type >= ValueMetaBase.TYPE_NAMES.length) {
            throw new KettlePluginException("Unknown value type " + type);
        }
        return type == ValueMetaInterface.TYPE_STRING ? new ValueMetaString(name) : new ValueMetaBase(name, type);
    }

    public static ValueMetaInterface createValueMeta(int type) throws KettlePluginException {
        return createValueMeta(null, type);
    }

    public static ValueMetaInterface cloneValueMeta(ValueMetaInterface source, int targetType)
            throws KettlePluginException {
        ValueMetaInterface target = createValueMeta(source.getName(), targetType);
        // Copies only these five settings; Kettle's cloneValueMeta also carries
        // originalColumnTypeName and further settings.
        target.setLength(source.getLength());
        target.setPrecision(source.getPrecision());
        target.setConversionMask(source.getConversionMask());
        target.setOrigin(source.getOrigin());
        target.setStorageType(source.getStorageType());
        return target;
    }

    public static int getIdForValueMeta(String name) {
        for (int i = 0; i < ValueMetaBase.TYPE_NAMES.length; i++) {
            if (ValueMetaBase.TYPE_NAMES[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return ValueMetaInterface.TYPE_NONE;
    }

    public static String getValueMetaName(int type) {
        return ValueMetaBase.getTypeDesc(type);
    }
}
