// Stand-in for the Kettle engine class KettleLoggingEvent (one logged line).
package org.pentaho.di.core.logging;

/**
 * Immutable in this stub; Kettle's event also has setters.
 */
public class KettleLoggingEvent {
    private final Object message;
    private final long timeStamp;
    private final LogLevel level;

    public KettleLoggingEvent(Object message, long timeStamp, LogLevel level) {
        this.message = message;
        this.timeStamp = timeStamp;
        this.level = level;
    }

    public Object getMessage() {
        return message;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public LogLevel getLevel() {
        return level;
    }
}
