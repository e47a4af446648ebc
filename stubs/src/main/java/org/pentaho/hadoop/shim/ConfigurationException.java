// Stand-in for the Kettle Hadoop shim's exception for a cluster configuration that can't be loaded.
package org.pentaho.hadoop.shim;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
