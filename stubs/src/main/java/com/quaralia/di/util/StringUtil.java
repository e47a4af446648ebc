// Stand-in for the string helper shipped with the maker's Kettle steps: blank checks and SQL literal lists.
package com.quaralia.di.util;

public class StringUtil {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    /** 'a','b' from {a, b}: each item quoted as an SQL literal, quotes doubled. */
    public static String joinSql(String[] items) {
        StringBuilder b = new StringBuilder();
        for (String item : items) {
            if (b.length() > 0) {
                b.append(',');
            }
            b.append('\'').append(item == null ? "" : item.replace("'", "''")).append('\'');
        }
        return b.toString();
    }
}
