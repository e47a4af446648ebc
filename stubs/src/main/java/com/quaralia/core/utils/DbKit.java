// Stand-in for the vendor framework's DbKit: SQL IN lists and connection tests.
package com.quaralia.core.utils;

import java.util.ArrayList;
import java.util.List;

import com.quaralia.database.jdbc.Parameter;
import com.quaralia.database.jdbc.config.DataSourceFactory;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

public class DbKit {
    /** Turns a list of SQL literals ('a','b',3) into "(?,?,?)" and their values. */
    public static Parameter splitIn(String literals) {
        List<Object> values = new ArrayList<>();
        String s = literals == null ? "" : literals.trim();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ',' || Character.isWhitespace(c)) {
                i++;
            }
            else if (c == '\'') {
                StringBuilder v = new StringBuilder();
                i++;
                while (i < s.length()) {
                    if (s.charAt(i) == '\'' && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                        v.append('\'');
                        i += 2;
                    }
                    else if (s.charAt(i) == '\'') {
                        i++;
                        break;
                    }
                    else {
                        v.append(s.charAt(i++));
                    }
                }
                values.add(v.toString());
            }
            else {
                int end = s.indexOf(',', i);
                end = end < 0 ? s.length() : end;
                values.add(s.substring(i, end).trim());
                i = end;
            }
        }
        StringBuilder sql = new StringBuilder();
        for (int k = 0; k < values.size(); k++) {
            sql.append(k == 0 ? "?" : ",?");
        }
        // callers write "in " + getSql(): the list comes in brackets; an empty one, IN (NULL), matches nothing
        return new Parameter("(" + (values.isEmpty() ? "NULL" : sql.toString()) + ")", values);
    }

    /** Null when the data source answers, else why not; a type plug-in tests its own kind of source. */
    public static String testConnection(DataSourceConfig config, String dsType) {
        IDataSourceConfigHelper helper = DataSourceFactory.getHelper(dsType);
        if (helper != null) {
            return helper.testConnection(config);
        }
        return config.test();
    }
}
