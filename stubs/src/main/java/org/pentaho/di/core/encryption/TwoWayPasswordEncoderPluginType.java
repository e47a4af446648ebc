// Stand-in for the Kettle engine class TwoWayPasswordEncoderPluginType.
package org.pentaho.di.core.encryption;

import org.pentaho.di.core.plugins.PluginTypeInterface;

public class TwoWayPasswordEncoderPluginType implements PluginTypeInterface {
    private static final TwoWayPasswordEncoderPluginType INSTANCE = new TwoWayPasswordEncoderPluginType();

    public static TwoWayPasswordEncoderPluginType getInstance() {
        return INSTANCE;
    }

    @Override
    public String getId() {
        return "TWOWAYPASSWORDENCODER";
    }

    @Override
    public String getName() {
        return "TwoWayPasswordEncoderPluginType";
    }
}
