// Stand-in for the Kettle engine class LoggingPluginType.
package org.pentaho.di.core.logging;

import org.pentaho.di.core.plugins.PluginTypeInterface;

/**
 * A fixed singleton that finds no plugins, unlike Kettle's plugin type.
 */
public class LoggingPluginType implements PluginTypeInterface {
    private static final LoggingPluginType INSTANCE = new LoggingPluginType();

    public static LoggingPluginType getInstance() {
        return INSTANCE;
    }

    @Override
    public String getId() {
        return "LOGGING";
    }

    @Override
    public String getName() {
        return "LoggingPluginType";
    }
}
