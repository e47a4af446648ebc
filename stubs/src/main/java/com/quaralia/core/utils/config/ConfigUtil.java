// Stand-in for the vendor framework's ConfigUtil: settings from properties files on the classpath.
package com.quaralia.core.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigUtil {
    /**
     * The files that getConfigValue(key) reads, in order: a Kettle run's settings copy (epointframe, written by the
     * program at its start with the values it runs with) ahead of the packed defaults.
     */
    private static final String[] FILES = {"epointframe", "application" };

    private static final Map<String, Properties> CACHE = new ConcurrentHashMap<>();

    /** This program's name: setting spring.application.name, else dxp. */
    public static final String appName = java.util.Objects.requireNonNullElse(getConfigValue("spring.application.name"),
            "dxp");

    private static Properties load(String file) {
        return CACHE.computeIfAbsent(file, f -> {
            Properties p = new Properties();
            String name = f.endsWith(".properties") ? f : f + ".properties";
            try (InputStream in = ConfigUtil.class.getClassLoader().getResourceAsStream(name)) {
                if (in != null) {
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
            catch (IOException e) {
                throw new IllegalStateException("cannot read " + name, e);
            }
            return p;
        });
    }

    /** A system property (-Dkey=value) wins, then the settings files in order. */
    public static String getConfigValue(String key) {
        String v = System.getProperty(key);
        for (int i = 0; v == null && i < FILES.length; i++) {
            v = load(FILES[i]).getProperty(key);
        }
        return v == null ? null : v.trim();
    }

    /** The key from the named properties file (without ".properties"). */
    public static String getConfigValue(String file, String key) {
        String v = load(file).getProperty(key);
        return v == null ? null : v.trim();
    }

    public static String getFrameConfigPropertiesPrior(String key) {
        return getConfigValue(key);
    }

    public static boolean isEnableCluster() {
        return "true".equalsIgnoreCase(getConfigValue("enableCluster"));
    }
}
