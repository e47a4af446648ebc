// Stand-in for the Kettle engine class KettleLogStore: keeps the log channels and the listeners.
package org.pentaho.di.core.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KettleLogStore {
    private static final LoggingBuffer APPENDER = new LoggingBuffer();

    static final Map<String, LogChannel> CHANNELS = new ConcurrentHashMap<>();

    public static void init() {
    }

    public static LoggingBuffer getAppender() {
        return APPENDER;
    }

    static void add(KettleLoggingEvent event) {
        APPENDER.addLogggingEvent(event);
    }

    /** The text logged on the channel and on every channel below it. */
    public static String getText(String logChannelId) {
        LogChannel c = logChannelId == null ? null : CHANNELS.get(logChannelId);
        return c == null ? "" : c.getText();
    }

    public static void discardLines(String logChannelId) {
        LogChannel c = logChannelId == null ? null : CHANNELS.remove(logChannelId);
        if (c != null) {
            c.clearText();
        }
    }
}
