// Stand-in for the Kettle engine class DatabasePluginType.
package org.pentaho.di.core.plugins;

/**
 * A fixed singleton that finds no plugins, unlike Kettle's.
 */
public class DatabasePluginType implements PluginTypeInterface {
    private static final DatabasePluginType INSTANCE = new DatabasePluginType();

    public static DatabasePluginType getInstance() {
        return INSTANCE;
    }

    @Override
    public String getId() {
        return "DATABASE";
    }

    @Override
    public String getName() {
        return "DatabasePluginType";
    }
}
