// Stand-in for the Kettle engine class KettleValueException.
package org.pentaho.di.core.exception;

public class KettleValueException extends KettleException {
    public KettleValueException() {
        super();
    }

    public KettleValueException(String message) {
        super(message);
    }

    public KettleValueException(Throwable cause) {
        super(cause);
    }

    public KettleValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
