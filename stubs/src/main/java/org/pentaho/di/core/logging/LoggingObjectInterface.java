// Stand-in for the Kettle engine interface LoggingObjectInterface (something that logs, with a parent).
package org.pentaho.di.core.logging;

public interface LoggingObjectInterface {
    String getObjectName();

    LoggingObjectType getObjectType();

    LoggingObjectInterface getParent();

    String getLogChannelId();

    LogLevel getLogLevel();
}
