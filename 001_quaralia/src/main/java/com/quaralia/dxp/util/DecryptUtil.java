/*
 * Each UTF-8 byte is XORed with the key byte at the same position, the key repeating for longer
 * passwords, and written as two lower-case hex digits. Decoding XORs the parsed pairs with the
 * same key, giving back the bytes. A 3-byte password becomes the prefix plus 6 hex digits.
 */
package com.quaralia.dxp.util;

import java.nio.charset.StandardCharsets;

/**
 * Two-way codec of the passwords written into generated .ktr/.kjb connections: "Encrypted "
 * followed by hex digits. decryptPassword gives back what encryptPassword took; a value without
 * the prefix is taken as plain text.
 */
public class DecryptUtil
{
    private static final String PREFIX = "Encrypted ";

    private static final byte[] KEY = "dxp-kettle-connection".getBytes(StandardCharsets.UTF_8);

    public static String encryptPassword(String password) {
        // Null, empty and already prefixed values come back unchanged, so encoding twice does not
        // wrap the value again.
        if (password == null || password.isEmpty() || password.startsWith(PREFIX)) {
            return password;
        }
        byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(PREFIX);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02x", (bytes[i] ^ KEY[i % KEY.length]) & 0xff));
        }
        return sb.toString();
    }

    public static String decryptPassword(String password) {
        if (password == null || !password.startsWith(PREFIX)) {
            return password;
        }
        String hex = password.substring(PREFIX.length());
        // Dividing by 2 drops a trailing odd digit; a pair that is not hex throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ KEY[i % KEY.length]);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
