// Stand-in for the Kettle engine class KettleDatabaseException.
package org.pentaho.di.core.exception;

public class KettleDatabaseException extends KettleException {
    public KettleDatabaseException() {
        super();
    }

    public KettleDatabaseException(String message) {
        super(message);
    }

    public KettleDatabaseException(Throwable cause) {
        super(cause);
    }

    public KettleDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
