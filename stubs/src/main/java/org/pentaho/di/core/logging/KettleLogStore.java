// Stand-in for the Kettle engine class KettleLogStore: keeps the log channels and the listeners.
package org.pentaho.di.core.logging;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KettleLogStore {
    private static final LoggingBuffer APPENDER = new LoggingBuffer();

    /** Channels by id; a channel whose owner is gone drops out. */
    private static final Map<String, WeakReference<LogChannel>> CHANNELS = new ConcurrentHashMap<>();

    static void register(LogChannel channel) {
        if (CHANNELS.size() > 1000) {
            CHANNELS.values().removeIf(r -> r.get() == null);
        }
        CHANNELS.put(channel.getLogChannelId(), new WeakReference<>(channel));
    }

    static LogChannel channel(String logChannelId) {
        WeakReference<LogChannel> r = logChannelId == null ? null : CHANNELS.get(logChannelId);
        return r == null ? null : r.get();
    }

    /**
     * Does nothing here; Kettle's KettleLogStore.init sets up the central log store, whereas this
     * stub's appender already exists once the class loads.
     */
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
        LogChannel c = channel(logChannelId);
        return c == null ? "" : c.getText();
    }

    public static void discardLines(String logChannelId) {
        LogChannel c = channel(logChannelId);
        if (c != null) {
            c.clearText();
        }
    }
}
