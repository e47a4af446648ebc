// Stand-in for the Kettle engine class KettleException.
package org.pentaho.di.core.exception;

/**
 * Messages come back exactly as Exception gives them here; Kettle's KettleException wraps
 * getMessage in line breaks and adds the causes' messages.
 */
public class KettleException extends Exception {
    public KettleException() {
        super();
    }

    public KettleException(String message) {
        super(message);
    }

    public KettleException(Throwable cause) {
        super(cause);
    }

    public KettleException(String message, Throwable cause) {
        super(message, cause);
    }
}
