// Stand-in for the Kettle engine class KettleEnvironment: init finds the step and job entry plug-ins.
package org.pentaho.di.core;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.plugins.PluginRegistry;

public class KettleEnvironment {
    private static volatile boolean initialized;

    public static void init() throws KettleException {
        init(true);
    }

    /**
     * The simpleJndi flag is ignored, whereas Kettle sets up simple JNDI when it is true.
     */
    public static synchronized void init(boolean simpleJndi) throws KettleException {
        if (!initialized) {
            PluginRegistry.init();
            initialized = true;
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
