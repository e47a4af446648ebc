// Stand-in for the Kettle engine class ValueMetaString.
package org.pentaho.di.core.row.value;

public class ValueMetaString extends ValueMetaBase {
    public ValueMetaString() {
        this(null);
    }

    public ValueMetaString(String name) {
        super(name, TYPE_STRING);
    }
}
