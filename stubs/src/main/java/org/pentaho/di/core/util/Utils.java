// Stand-in for the Kettle engine class Utils.
package org.pentaho.di.core.util;

public class Utils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }
}
