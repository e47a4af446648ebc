// Stand-in for the vendor framework's ZipUtil: packs files and folders into a zip file.
package com.quaralia.core.utils.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    public static void doZip(File file, String zipPath) {
        doZip(new File[] {file }, zipPath);
    }

    /** Each file goes in under its name, each folder with its contents under the folder's name. */
    public static void doZip(File[] files, String zipPath) {
        File zip = new File(zipPath);
        if (zip.getAbsoluteFile().getParentFile() != null) {
            zip.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : files) {
                add(out, f, f.getName());
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Unpacks the zip into the folder, reading entry names in the charset; names that the charset cannot read
     * throw IllegalArgumentException.
     */
    public static void unzip(String zipPath, String destDir, String charset) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath), Charset.forName(charset))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                File target = new File(destDir, e.getName());
                if (e.isDirectory()) {
                    target.mkdirs();
                }
                else {
                    target.getParentFile().mkdirs();
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void add(ZipOutputStream out, File f, String name) throws IOException {
        if (f.isDirectory()) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    add(out, c, name + "/" + c.getName());
                }
            }
        }
        else {
            out.putNextEntry(new ZipEntry(name));
            Files.copy(f.toPath(), out);
            out.closeEntry();
        }
    }
}
