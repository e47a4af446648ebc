// Stand-in for the Kettle engine enum LogLevel.
package org.pentaho.di.core.logging;

public enum LogLevel {
    NOTHING("Nothing"), ERROR("Error"), MINIMAL("Minimal"), BASIC("Basic"), DETAILED("Detailed"), DEBUG("Debug"),
    ROWLEVEL("Row level");

    private final String description;

    LogLevel(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /** The descriptions in the order of the levels (index = ordinal). */
    public static String[] getLogLevelDescriptions() {
        LogLevel[] levels = values();
        String[] d = new String[levels.length];
        for (int i = 0; i < levels.length; i++) {
            d[i] = levels[i].description;
        }
        return d;
    }

    public boolean isVisible(LogLevel filter) {
        return ordinal() <= filter.ordinal();
    }
}
