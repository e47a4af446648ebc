// Stand-in for the Kettle big-data class HadoopSpoonPlugin (no Hadoop configuration to load here).
package org.pentaho.di.core.hadoop;

public class HadoopSpoonPlugin {
    public void onStart(Object lifeEventHandler) {
    }
}
