// Stand-in for the vendor framework's FileManagerUtil: file and folder helpers on the local disk.
package com.quaralia.core.utils.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

public class FileManagerUtil {
    /** The file at the path, with its parent folders made; the file itself is not created. */
    public static File createFile(String path) {
        File f = new File(path);
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return f;
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteFile(String path) {
        FileUtils.deleteQuietly(new File(path));
    }

    /** Whether the file or folder exists; with create, a missing one is made as a folder. */
    public static boolean isExist(String path, boolean create) {
        File f = new File(path);
        if (!f.exists() && create) {
            f.mkdirs();
        }
        return f.exists();
    }

    /** Whether the folder exists; with create, a missing one is made. */
    public static boolean isExistFileDir(String path, boolean create) {
        File f = new File(path);
        if (!f.isDirectory() && create) {
            f.mkdirs();
        }
        return f.isDirectory();
    }

    /** Copies the file into the folder under the name; an existing target is replaced only with overwrite. */
    public static void copyFile(String source, String targetDir, String targetName, boolean overwrite) {
        File target = new File(targetDir, targetName);
        if (target.exists() && !overwrite) {
            return;
        }
        try {
            target.getParentFile().mkdirs();
            Files.copy(new File(source).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the stream to the file (replacing it) and closes the stream. */
    public static void writeContentToFileByStream(File file, InputStream in) {
        try (InputStream is = in) {
            createFile(file.getPath());
            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeContentToFileByStream(String dir, String fileName, InputStream in) {
        writeContentToFileByStream(new File(dir, fileName), in);
    }

    public static void writeContentToFile(String dir, String fileName, String content) {
        writeContentToFile(dir, fileName, content.getBytes(StandardCharsets.UTF_8));
    }

    public static void writeContentToFile(String dir, String fileName, byte[] content) {
        try {
            File f = createFile(new File(dir, fileName).getPath());
            Files.write(f.toPath(), content);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeContentToFileByWriter(String content, String path, String charset) {
        try {
            Files.write(createFile(path).toPath(), content.getBytes(Charset.forName(charset)));
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getContentFromSystemByReader(String path) {
        return getContentFromSystemByReader(path, "UTF-8");
    }

    /** The file's text; blank text for a file that isn't there. */
    public static String getContentFromSystemByReader(String path, String charset) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), Charset.forName(charset));
        }
        catch (NoSuchFileException e) {
            return "";
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The first lines of the file, at most count of them. */
    public static String[] getContentFromSystemByLineNumber(String path, int count) {
        try (Stream<String> lines = Files.lines(new File(path).toPath(), StandardCharsets.UTF_8)) {
            List<String> first = lines.limit(count).collect(java.util.stream.Collectors.toList());
            return first.toArray(new String[0]);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A resource of the program's classpath as text, or null when there is none. */
    public static String getContentFromProject(String name) {
        try (InputStream in = FileManagerUtil.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] getContentFromInputStream(InputStream in) {
        try {
            return in.readAllBytes();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
