// Stand-in for the Kettle engine interface LogChannelInterface.
package org.pentaho.di.core.logging;

/**
 * Declares only part of Kettle's LogChannelInterface, which also has members such as isError and
 * getContainerObjectId.
 */
public interface LogChannelInterface {
    String getLogChannelId();

    LogLevel getLogLevel();

    void setLogLevel(LogLevel logLevel);

    boolean isBasic();

    boolean isDetailed();

    boolean isDebug();

    boolean isRowLevel();

    void logMinimal(String message, Object... arguments);

    void logBasic(String message, Object... arguments);

    void logDetailed(String message, Object... arguments);

    void logDebug(String message, Object... arguments);

    void logRowlevel(String message, Object... arguments);

    void logError(String message);

    void logError(String message, Throwable e);

    void logError(String message, Object... arguments);
}
