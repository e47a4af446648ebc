// Stand-in for the Kettle engine class EnvUtil.
package org.pentaho.di.core.util;

public class EnvUtil {
    public static String getSystemProperty(String key) {
        String v = System.getProperty(key);
        // The environment fallback is this stub's own; Kettle reads system properties only.
        return v != null ? v : System.getenv(key);
    }
}
