/*
 * Static helpers that open and close their own file on each call. Read and write failures surface
 * as a RuntimeException wrapping the IOException. A missing properties file gives null and a
 * missing count log gives 0 lines, but readFromEnd and readStringFromFile throw on a missing file.
 */
package com.quaralia.dxp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * File helpers of the executors: node.properties / md5.properties, the Kettle count logs (their
 * last line) and job/transformation XML.
 */
public class DxpFileUtil
{
    /**
     * The value of key in the properties file at path, or null when the file or the key is
     * missing.
     */
    public static String getPropContent(String path, String key) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        return properties.getProperty(key);
    }

    /**
     * Writes the map as a properties file at path (replacing it), creating the folders.
     */
    public static void writeProperties(String path, Map<String, String> values) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Properties properties = new Properties();
        // Properties is a hash table, so keys come out in no set order; a null key or value in the
        // map throws NullPointerException.
        properties.putAll(values);
        try (OutputStream out = new FileOutputStream(file)) {
            // Even with a null comment, store writes its timestamp comment line.
            properties.store(out, null);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static int getTotalLines(File file) {
        if (!file.isFile()) {
            return 0;
        }
        try {
            // Reads the whole file into memory only to count it; bytes that are not valid UTF-8
            // make it throw.
            return Files.readAllLines(file.toPath(), Charset.forName("utf-8")).size();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The last non-empty line of the file, read from its end (the count logs grow by one line a
     * run); "" when the file is empty.
     */
    public static String readFromEnd(String path, String charset) {
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            // The first pass steps back over trailing '\n' and '\r' bytes. For "a\nbc\n\n" it
            // stops on 'c' at pos 3.
            long pos = raf.length() - 1;
            while (pos >= 0) {
                raf.seek(pos);
                int b = raf.read();
                if (b != '\n' && b != '\r') {
                    break;
                }
                pos--;
            }
            // end is one past the last content byte, 4 in the example. The second pass walks back
            // to the '\n' before the line, reaching pos 1, or to -1 when the file has a single
            // line.
            long end = pos + 1;
            while (pos >= 0) {
                raf.seek(pos);
                if (raf.read() == '\n') {
                    break;
                }
                pos--;
            }
            // Length is end - pos - 1, here 4 - 1 - 1 = 2 bytes from offset 2, giving "bc". For an
            // empty file pos is -1 and end is 0, so the array is empty and "" comes back.
            byte[] line = new byte[(int) (end - pos - 1)];
            raf.seek(pos + 1);
            raf.readFully(line);
            return new String(line, charset);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String readStringFromFile(String path, String charset) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), charset);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static Document stringToDocument(String xml) {
        try {
            // A fresh default factory is used on each call, so parsing is not namespace aware;
            // malformed XML throws a RuntimeException wrapping the parse error.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
