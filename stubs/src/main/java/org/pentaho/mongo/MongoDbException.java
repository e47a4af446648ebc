// Stand-in for the Kettle MongoDB plug-in's exception.
package org.pentaho.mongo;

public class MongoDbException extends Exception {
    public MongoDbException(String message, Throwable cause) {
        super(message, cause);
    }
}
