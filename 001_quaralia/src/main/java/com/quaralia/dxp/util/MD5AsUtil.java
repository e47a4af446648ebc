/*
 * The file is streamed through DigestUtils, so its content is not held in memory at once. A
 * missing or unreadable file gives IllegalArgumentException naming the path.
 */
package com.quaralia.dxp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 of a file's content as 32 lower-case hex digits; the flow upload compares it on both ends.
 */
public class MD5AsUtil
{
    public static String getMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return DigestUtils.md5Hex(in);
        }
        catch (IOException e) {
            throw new IllegalArgumentException("无法读取文件：" + file.getPath(), e);
        }
    }
}
