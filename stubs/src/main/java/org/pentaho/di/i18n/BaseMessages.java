// Stand-in for the Kettle engine class BaseMessages: no bundles ship, so a key comes back as "!key!".
package org.pentaho.di.i18n;

public class BaseMessages {
    public static String getString(Class<?> packageClass, String key, String... parameters) {
        // The parameters are ignored here; Kettle substitutes them into the bundle text.
        return "!" + key + "!";
    }

    public static String getString(String packageName, String key, String... parameters) {
        return "!" + key + "!";
    }

    public static String getString(String key) {
        return "!" + key + "!";
    }
}
