/*
 * Rebuilds both classpath folders each time write() runs and returns the Kettle folder. The Kettle
 * jar is written first, because the DataX jar's manifest lists the jars present in the Kettle
 * folder at that moment, including that classpath.jar and any jars unpacked from a Spring Boot
 * program.
 */
package com.quaralia.dxp;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * The folder of jars that the command of a Kettle run names as its classpath (KETTLE_HOME/&lt;hdpType&gt;-&lt;hdpVersion&gt;,
 * see EpointKettleInitUtil.getKettleCommand), made from the platform's own classpath when the platform starts: one
 * jar whose manifest lists the platform's classpath entries; a packed program (java -jar) is unpacked into the
 * folder first. The same for a DataX run (getDataxCommand, run in DATAX_HOME/bin): DATAX_HOME/bin and a folder of
 * the same name under DATAX_HOME, whose one jar lists the jars of the Kettle run's folder.
 */
public class RunMainClassPath
{
    public static File write() {
        try {
            // An IOException from writing is rethrown as UncheckedIOException.
            return write(ConfigUtil.getConfigValue("hdpType"), ConfigUtil.getConfigValue("hdpVersion"));
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File write(String type, String version) throws IOException {
        // Example: hdpType "x" and hdpVersion "1" give the folder "x-1"; if either is blank the
        // folder is "hdp-2.6.2".
        String name = StringUtil.isNotBlank(type) && StringUtil.isNotBlank(version) ? type + "-" + version : "hdp-2.6.2";
        File dir = new File(EpointBoosterConstant.KETTLE_HOME, name);
        dir.mkdirs();
        // Jars from an earlier run are removed so that none that left the classpath remain; files
        // under classes/ are not removed but are overwritten when unpacked.
        for (File old : dir.listFiles((folder, file) -> file.endsWith(".jar"))) {
            old.delete();
        }
        StringBuilder classPath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry).getAbsoluteFile();
            // A Spring Boot jar is replaced by the relative entry classes/, resolved against the
            // folder that holds classpath.jar, and its libraries land in that folder as separate
            // jars. Other files and directories are listed as absolute file URIs, whose escaping
            // keeps a space in a path from splitting a Class-Path entry.
            if (file.isFile() && unpack(file, dir)) {
                classPath.append("classes/ ");
            }
            else {
                classPath.append(file.toURI()).append(' ');
            }
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
        // The jar carries only the manifest, and the stream is closed at once.
        new JarOutputStream(new FileOutputStream(new File(dir, "classpath.jar")), manifest).close();
        File datax = new File(EpointBoosterConstant.DATAX_HOME, name);
        new File(EpointBoosterConstant.DATAX_HOME, "bin").mkdirs();
        datax.mkdirs();
        StringBuilder jars = new StringBuilder();
        for (File jar : dir.listFiles((folder, file) -> file.endsWith(".jar"))) {
            jars.append(jar.toURI()).append(' ');
        }
        // The same Manifest object is reused: Manifest-Version stays and Class-Path is replaced.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, jars.toString().trim());
        new JarOutputStream(new FileOutputStream(new File(datax, "classpath.jar")), manifest).close();
        return dir;
    }

    /** A Spring Boot jar: its libraries go into dir, its classes into dir/classes. */
    private static boolean unpack(File file, File dir) throws IOException {
        try (JarFile jar = new JarFile(file)) {
            // A jar without BOOT-INF/classes/ is left untouched and listed as it is.
            if (jar.getEntry("BOOT-INF/classes/") == null) {
                return false;
            }
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // 13 and 17 are the lengths of the "BOOT-INF/lib/" and "BOOT-INF/classes/"
                // prefixes. Example: BOOT-INF/lib/a.jar goes to dir/a.jar and
                // BOOT-INF/classes/p/C.class to dir/classes/p/C.class; every other entry is
                // skipped.
                File target = name.startsWith("BOOT-INF/lib/") ? new File(dir, name.substring(13))
                        : name.startsWith("BOOT-INF/classes/") ? new File(dir, "classes/" + name.substring(17)) : null;
                // Directory entries are skipped, parent folders are created as files are written,
                // and existing files are overwritten.
                if (target != null && !entry.isDirectory()) {
                    target.getParentFile().mkdirs();
                    try (InputStream in = jar.getInputStream(entry)) {
                        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return true;
        }
    }
}
