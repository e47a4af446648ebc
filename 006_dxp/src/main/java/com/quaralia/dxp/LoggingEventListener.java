/*
 * Formats each event as its timestamp, " - " and the message.
 */
package com.quaralia.dxp;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.pentaho.di.core.logging.KettleLoggingEvent;
import org.pentaho.di.core.logging.KettleLoggingEventListener;

/**
 * Writes each Kettle log line of a run to standard output, where the platform that started
 * RunMain reads it (ProcessHelper) and pushes it on to the page's live log.
 */
public class LoggingEventListener implements KettleLoggingEventListener
{
    public void eventAdded(KettleLoggingEvent event) {
        // A new formatter per event, since SimpleDateFormat keeps internal state and events may
        // arrive from several threads.
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(event.getTimeStamp()));
        System.out.println(time + " - " + event.getMessage());
    }
}
