/*
 * Builds an FF1-based format-preserving encryption object through a chain of builder steps. It
 * encrypts one fixed string and decrypts another, passing an empty byte array to each call, and
 * prints both results.
 */
package com.quaralia.dxp.trans.fpe;

import com.quaralia.dxp.trans.fpe.builder.FormatPreservingEncryptionBuilder;

public class Fpe_Main {

    static char[] chars = {'n'};
    static String text = "你哈都";
    // supply a real 16-byte key
    static byte[] anyKey = new byte[16];

    static String anyPlainTextOfDefaultDomain = "10086";
    static String anyPlainTextOfDefaultDomain1 = "\u6df1\u9a87\u8fde\u96b6\u4e49\u554a\u67e5\u5018\u76c5\u6bcd\u70b8";

    public static void main(String[] args) {

        // Built once and used for both calls, so encryption and decryption share the same domain,
        // key and length range.
        FormatPreservingEncryption formatPreservingEncryption = defaultFormatPreservingEncryption();

        String cipherText = formatPreservingEncryption.encrypt(anyPlainTextOfDefaultDomain, new byte[0]);
        System.out.println(cipherText);
        // Decrypts a separate fixed input rather than the cipher text just printed, so the two
        // printed lines do not depend on each other.
        String plainText = formatPreservingEncryption.decrypt(anyPlainTextOfDefaultDomain1, new byte[0]);
        System.out.println(plainText);

    }

    private static FormatPreservingEncryption defaultFormatPreservingEncryption() {
        // The step interfaces set the order: domain, then the pseudo-random function and its key,
        // then the length range, then build.
        return FormatPreservingEncryptionBuilder.ff1Implementation()
                .withDefaultDomain()
                .withDefaultPseudoRandomFunction(anyKey)
                .withDefaultLengthRange()
                .build();
    }

    private static FormatPreservingEncryption FormatPreservingEncryption() {
        return FormatPreservingEncryptionBuilder.ff1Implementation()
                .withDefaultDomain()
                .withDefaultPseudoRandomFunction(anyKey)
                .withDefaultLengthRange()
                .build();
    }
}
