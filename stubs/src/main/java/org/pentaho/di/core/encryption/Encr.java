// Stand-in for the Kettle engine class Encr: reversible obfuscation of passwords in flow files ("Encrypted " + hex), as the platform's DecryptUtil writes them.
package org.pentaho.di.core.encryption;

import java.nio.charset.StandardCharsets;

public class Encr {
    public static final String PASSWORD_ENCRYPTED_PREFIX = "Encrypted ";

    private static final byte[] KEY = "dxp-kettle-connection".getBytes(StandardCharsets.UTF_8);

    /**
     * Empty here, so the encoder id is ignored; Kettle's Encr.init looks up the two-way password
     * encoder plugin with that id and sets it up.
     */
    public static void init(String encoderPluginId) {
    }

    private static byte[] xor(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte) (in[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }

    public static String encryptPassword(String password) {
        if (password == null || password.isEmpty()) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (byte x : xor(password.getBytes(StandardCharsets.UTF_8))) {
            b.append(String.format("%02x", x & 0xff));
        }
        return b.toString();
    }

    public static String decryptPassword(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) {
            return "";
        }
        byte[] bytes = new byte[encrypted.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(encrypted.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(xor(bytes), StandardCharsets.UTF_8);
    }

    public static String encryptPasswordIfNotUsingVariables(String password) {
        if (password == null || password.isEmpty() || password.contains("${") || password.contains("%%")
                || password.startsWith(PASSWORD_ENCRYPTED_PREFIX)) {
            return password;
        }
        return PASSWORD_ENCRYPTED_PREFIX + encryptPassword(password);
    }

    public static String decryptPasswordOptionallyEncrypted(String password) {
        if (password != null && password.startsWith(PASSWORD_ENCRYPTED_PREFIX)) {
            return decryptPassword(password.substring(PASSWORD_ENCRYPTED_PREFIX.length()));
        }
        return password;
    }
}
