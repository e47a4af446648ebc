// Stand-in for the Kettle engine interface PluginTypeInterface.
package org.pentaho.di.core.plugins;

public interface PluginTypeInterface {
    String getId();

    String getName();
}
