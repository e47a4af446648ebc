// Stand-in for the Kettle engine class KettlePluginException.
package org.pentaho.di.core.exception;

public class KettlePluginException extends KettleException {
    public KettlePluginException() {
        super();
    }

    public KettlePluginException(String message) {
        super(message);
    }

    public KettlePluginException(Throwable cause) {
        super(cause);
    }

    public KettlePluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
