/*
 * Maps slash-separated cluster paths onto the folder of a file: URL, then lists, creates, writes
 * and deletes there through java.nio.file. Every public method passes its path through resolve,
 * which rejects any other scheme with an IOException before touching the disk. The URL is
 * therefore checked on each call, not at construction. The only state is the parsed URI, fixed
 * when the object is built.
 */
package com.quaralia.core.utils.hadoop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Files of a Hadoop cluster's file system, named by its URL. A file: URL is served from the local
 * file system (its path is the root the cluster paths are resolved against); an hdfs: URL needs a
 * Hadoop client, which this program does not carry, so every call on it fails.
 */
public class EpointHDFSUtil {

    private final URI uri;

    public EpointHDFSUtil(String hdfsUrl) {
        // URI.create throws IllegalArgumentException on a malformed URL, so a bad address fails
        // here rather than on first use.
        this.uri = URI.create(hdfsUrl);
    }

    /**
     * The names of the files and folders directly in the folder.
     */
    public List<String> listFile(String path) throws IOException {
        List<String> names = new ArrayList<>();
        // Files.list is lazy and holds the directory open, hence the try-with-resources; a missing
        // folder or a plain file fails with an IOException.
        try (Stream<Path> files = Files.list(resolve(path))) {
            files.forEach(file -> names.add(file.getFileName().toString()));
        }
        return names;
    }

    public void mkdirs(String path) throws IOException {
        Files.createDirectories(resolve(path));
    }

    /**
     * Writes the content as fileName in the folder targetPath, replacing a file of that name.
     */
    public void upload(InputStream content, String fileName, String targetPath) throws IOException {
        Path folder = resolve(targetPath);
        Files.createDirectories(folder);
        try (InputStream in = content) {
            // getName keeps only the last path component, so a fileName of "lib/a.jar" is written
            // as a.jar in the folder; closing the try also closes the caller's stream.
            Files.copy(in, folder.resolve(new File(fileName).getName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void deleteFile(String path) throws IOException {
        Files.deleteIfExists(resolve(path));
    }

    private Path resolve(String path) throws IOException {
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            throw new IOException("不支持的文件系统：" + uri + "（本程序只读写 file: 地址）");
        }
        Path root = Paths.get(uri.getPath());
        // Dropping a leading slash keeps the path under the root: with root /data and "/jars/x"
        // the result is /data/jars/x, not /jars/x, and "" or "/" gives the root itself.
        String relative = path.startsWith("/") ? path.substring(1) : path;
        return relative.isEmpty() ? root : root.resolve(relative);
    }
}
