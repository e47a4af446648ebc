// Stand-in for the string helper of the maker's clob-to-file Kettle step: blank checks.
package com.quaralia.di.util.clobtofile;

public class StringUtil {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
}
