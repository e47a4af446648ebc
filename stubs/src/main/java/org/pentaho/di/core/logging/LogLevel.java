// Stand-in for the Kettle engine enum LogLevel.
package org.pentaho.di.core.logging;

public enum LogLevel {
    NOTHING, ERROR, MINIMAL, BASIC, DETAILED, DEBUG, ROWLEVEL;

    public boolean isVisible(LogLevel filter) {
        return ordinal() <= filter.ordinal();
    }
}
