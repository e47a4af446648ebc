// Stand-in for the Kettle engine class ValueMetaPluginType.
package org.pentaho.di.core.row.value;

import org.pentaho.di.core.plugins.PluginTypeInterface;

/**
 * A fixed singleton that finds no plugins, unlike Kettle's.
 */
public class ValueMetaPluginType implements PluginTypeInterface {
    private static final ValueMetaPluginType INSTANCE = new ValueMetaPluginType();

    public static ValueMetaPluginType getInstance() {
        return INSTANCE;
    }

    @Override
    public String getId() {
        return "VALUEMETA";
    }

    @Override
    public String getName() {
        return "ValueMetaPluginType";
    }
}
