// Stand-in for the Kettle engine class UnknownParamException.
package org.pentaho.di.core.parameters;

import org.pentaho.di.core.exception.KettleException;

public class UnknownParamException extends KettleException {
    public UnknownParamException(String message) {
        super(message);
    }
}
