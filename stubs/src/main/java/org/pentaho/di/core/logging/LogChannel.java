// Stand-in for the Kettle engine class LogChannel: keeps lines for the parent's log text and hands them to the log store's listeners.
package org.pentaho.di.core.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.pentaho.di.core.Const;

public class LogChannel implements LogChannelInterface {
    public static final LogChannelInterface GENERAL = new LogChannel("General");

    private static final int MAX_TEXT = 4 * 1024 * 1024;

    private final String logChannelId = UUID.randomUUID().toString();
    private final Object subject;
    private final LogChannel parent;
    /**
     * Each channel keeps its own text here, and append also copies every line into each parent
     * channel's text; Kettle's LogChannel keeps no text and writes its lines to the central log
     * store's buffer.
     */
    private final StringBuffer text = new StringBuffer();
    private LogLevel logLevel = LogLevel.BASIC;

    public LogChannel(Object subject) {
        this(subject, subject instanceof LoggingObjectInterface ? ((LoggingObjectInterface) subject).getParent() : null);
    }

    public LogChannel(Object subject, LoggingObjectInterface parentObject) {
        this.subject = subject;
        LogChannel p = null;
        if (parentObject != null && parentObject.getLogChannelId() != null) {
            p = KettleLogStore.channel(parentObject.getLogChannelId());
            if (parentObject.getLogLevel() != null) {
                logLevel = parentObject.getLogLevel();
            }
        }
        this.parent = p;
        KettleLogStore.register(this);
    }

    private String subjectName() {
        return subject instanceof LoggingObjectInterface ? ((LoggingObjectInterface) subject).getObjectName()
                : String.valueOf(subject);
    }

    @Override
    public String getLogChannelId() {
        return logChannelId;
    }

    String getText() {
        return text.toString();
    }

    void clearText() {
        text.setLength(0);
    }

    private void append(String line) {
        for (LogChannel c = this; c != null; c = c.parent) {
            c.text.append(line).append(Const.CR);
            if (c.text.length() > MAX_TEXT) {
                c.text.delete(0, c.text.length() - MAX_TEXT / 2);
            }
        }
    }

    private void log(LogLevel level, String message, Object... arguments) {
        if (!level.isVisible(logLevel)) {
            return;
        }
        String msg = message;
        if (arguments != null && arguments.length > 0) {
            try {
                // Arguments fill %-style placeholders through String.format here, while Kettle
                // fills {0}-style ones through MessageFormat, so a {0} placeholder stays as it is
                // here, because String.format ignores the extra arguments.
                msg = String.format(message, arguments);
            } catch (RuntimeException e) {
                msg = message + " " + java.util.Arrays.toString(arguments);
            }
        }
        String line = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " - " + subjectName() + " - " + msg;
        append(line);
        KettleLogStore.add(new KettleLoggingEvent(subjectName() + " - " + msg, System.currentTimeMillis(), level));
    }

    @Override
    public LogLevel getLogLevel() {
        return logLevel;
    }

    @Override
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public boolean isBasic() {
        return LogLevel.BASIC.isVisible(logLevel);
    }

    @Override
    public boolean isDetailed() {
        return LogLevel.DETAILED.isVisible(logLevel);
    }

    @Override
    public boolean isDebug() {
        return LogLevel.DEBUG.isVisible(logLevel);
    }

    @Override
    public boolean isRowLevel() {
        return LogLevel.ROWLEVEL.isVisible(logLevel);
    }

    @Override
    public void logMinimal(String message, Object... arguments) {
        log(LogLevel.MINIMAL, message, arguments);
    }

    @Override
    public void logBasic(String message, Object... arguments) {
        log(LogLevel.BASIC, message, arguments);
    }

    @Override
    public void logDetailed(String message, Object... arguments) {
        log(LogLevel.DETAILED, message, arguments);
    }

    @Override
    public void logDebug(String message, Object... arguments) {
        log(LogLevel.DEBUG, message, arguments);
    }

    @Override
    public void logRowlevel(String message, Object... arguments) {
        log(LogLevel.ROWLEVEL, message, arguments);
    }

    @Override
    public void logError(String message) {
        log(LogLevel.ERROR, message);
    }

    @Override
    public void logError(String message, Throwable e) {
        java.io.StringWriter sw = new java.io.StringWriter();
        if (e != null) {
            e.printStackTrace(new java.io.PrintWriter(sw));
        }
        log(LogLevel.ERROR, message + Const.CR + sw);
    }

    @Override
    public void logError(String message, Object... arguments) {
        log(LogLevel.ERROR, message, arguments);
    }
}
