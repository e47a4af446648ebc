// Stand-in for the Kettle engine class DuplicateParamException.
package org.pentaho.di.core.parameters;

import org.pentaho.di.core.exception.KettleException;

public class DuplicateParamException extends KettleException {
    public DuplicateParamException(String message) {
        super(message);
    }
}
