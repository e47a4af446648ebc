// Stand-in for the Kettle engine class SimpleLoggingObject.
package org.pentaho.di.core.logging;

public class SimpleLoggingObject implements LoggingObjectInterface {
    private final String objectName;
    private final LoggingObjectType objectType;
    private final LoggingObjectInterface parent;
    private String containerObjectId;
    private LogLevel logLevel = LogLevel.BASIC;
    private final String logChannelId;

    public SimpleLoggingObject(String objectName, LoggingObjectType objectType, LoggingObjectInterface parent) {
        this.objectName = objectName;
        this.objectType = objectType;
        this.parent = parent;
        // Fixes the channel id at construction from a new LogChannel; Kettle's class has a
        // setLogChannelId and builds no channel here.
        this.logChannelId = new LogChannel(this).getLogChannelId();
    }

    public String getContainerObjectId() {
        return containerObjectId;
    }

    public void setContainerObjectId(String containerObjectId) {
        this.containerObjectId = containerObjectId;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public LogLevel getLogLevel() {
        return logLevel;
    }

    @Override
    public String getObjectName() {
        return objectName;
    }

    @Override
    public LoggingObjectType getObjectType() {
        return objectType;
    }

    @Override
    public LoggingObjectInterface getParent() {
        return parent;
    }

    @Override
    public String getLogChannelId() {
        return logChannelId;
    }
}
