// Stand-in for the vendor framework's SM4Util: SM4 encryption through the served BouncyCastle.
package com.quaralia.core.utils.security.crypto.sm.sm4;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

public class SM4Util {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /** A 16-byte value given as 32 hex digits or as 16 characters. */
    private static byte[] bytes16(String s) {
        byte[] b = s.length() == 32 && s.matches("[0-9a-fA-F]+") ? Hex.decode(s) : s.getBytes(StandardCharsets.UTF_8);
        if (b.length != 16) {
            throw new IllegalArgumentException("an SM4 key or IV has 16 bytes (32 hex digits or 16 characters)");
        }
        return b;
    }

    /** CBC with the IV, or ECB when the IV is blank; PKCS#7 padding. */
    private static Cipher cipher(int mode, String key, String iv) throws GeneralSecurityException {
        boolean cbc = iv != null && !iv.isEmpty();
        Cipher c = Cipher.getInstance(cbc ? "SM4/CBC/PKCS5Padding" : "SM4/ECB/PKCS5Padding", BC);
        SecretKeySpec k = new SecretKeySpec(bytes16(key), "SM4");
        if (cbc) {
            c.init(mode, k, new IvParameterSpec(bytes16(iv)));
        }
        else {
            c.init(mode, k);
        }
        return c;
    }

    /** The UTF-8 text encrypted, as lower-case hex. */
    public static String encrypt(String plain, String key, String iv) {
        try {
            return Hex.toHexString(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        }
        catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("SM4 encryption failed: " + e.getMessage(), e);
        }
    }

    /** The hex cipher text decrypted to UTF-8 text. */
    public static String decrypt(String hex, String key, String iv) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Hex.decode(hex)), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("SM4 decryption failed: " + e.getMessage(), e);
        }
    }
}
