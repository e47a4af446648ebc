// Stand-in for the Kettle engine class LoggingBuffer: hands every logged line to its listeners.
package org.pentaho.di.core.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoggingBuffer {
    private final List<KettleLoggingEventListener> listeners = new CopyOnWriteArrayList<>();

    public void addLoggingEventListener(KettleLoggingEventListener listener) {
        listeners.add(listener);
    }

    public void removeLoggingEventListener(KettleLoggingEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only hands the event to the listeners and keeps nothing; Kettle's LoggingBuffer also stores
     * the events so the log can be read back later.
     */
    void addLogggingEvent(KettleLoggingEvent event) {
        for (KettleLoggingEventListener l : listeners) {
            l.eventAdded(event);
        }
    }
}
