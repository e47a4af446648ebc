// Stand-in for the Kettle engine class ExtensionPointPluginType.
package org.pentaho.di.core.extension;

import org.pentaho.di.core.plugins.PluginTypeInterface;

public class ExtensionPointPluginType implements PluginTypeInterface {
    private static final ExtensionPointPluginType INSTANCE = new ExtensionPointPluginType();

    public static ExtensionPointPluginType getInstance() {
        return INSTANCE;
    }

    @Override
    public String getId() {
        return "EXTENSIONPOINT";
    }

    @Override
    public String getName() {
        return "ExtensionPointPluginType";
    }
}
