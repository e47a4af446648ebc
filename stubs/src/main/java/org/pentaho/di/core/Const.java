// Stand-in for the Kettle engine class Const.
package org.pentaho.di.core;

import java.util.Arrays;

public class Const {
    public static final String CR = System.getProperty("line.separator");

    public static final String KETTLE_COMPATIBILITY_SELECT_VALUES_TYPE_CHANGE_USES_TYPE_DEFAULTS =
            "KETTLE_COMPATIBILITY_SELECT_VALUES_TYPE_CHANGE_USES_TYPE_DEFAULTS";

    public static final String KETTLE_PASSWORD_ENCODER_PLUGIN = "KETTLE_PASSWORD_ENCODER_PLUGIN";

    public static String NVL(String source, String def) {
        return source == null || source.isEmpty() ? def : source;
    }

    public static String[] sortStrings(String[] input) {
        Arrays.sort(input);
        return input;
    }
}
