// Stand-in for the Kettle engine interface KettleLoggingEventListener.
package org.pentaho.di.core.logging;

public interface KettleLoggingEventListener {
    void eventAdded(KettleLoggingEvent event);
}
