// Stand-in for the Kettle engine interface DatabaseInterface (what a database type supports).
package org.pentaho.di.core.database;

public interface DatabaseInterface {
    String getPluginId();

    String getDriverClass();

    boolean supportsErrorHandlingOnBatchUpdates();
}
