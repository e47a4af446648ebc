// Stand-in for the Kettle engine class KettleXMLException.
package org.pentaho.di.core.exception;

public class KettleXMLException extends KettleException {
    public KettleXMLException() {
        super();
    }

    public KettleXMLException(String message) {
        super(message);
    }

    public KettleXMLException(Throwable cause) {
        super(cause);
    }

    public KettleXMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
