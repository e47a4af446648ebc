// Stand-in for the Kettle engine interface PluginInterface.
package org.pentaho.di.core.plugins;

import java.util.Map;

public interface PluginInterface {
    String[] getIds();

    String getName();

    String getDescription();

    String getImageFile();

    Class<? extends PluginTypeInterface> getPluginType();

    Class<?> getMainType();

    /** Main type -> name of the class that implements it (RunMain swaps the TRANS job entry's class here). */
    Map<Class<?>, String> getClassMap();
}
