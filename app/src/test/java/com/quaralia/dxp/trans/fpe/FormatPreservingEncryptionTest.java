/*
 * Checks an FF1 format-preserving cipher built with its default domain, pseudo-random function and
 * length range. A round trip keeps the length, changes the text and gives it back. Text that is
 * too short is refused. The demo main must run without throwing.
 */
package com.quaralia.dxp.trans.fpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quaralia.dxp.trans.fpe.builder.FormatPreservingEncryptionBuilder;

import org.junit.jupiter.api.Test;

class FormatPreservingEncryptionTest
{
    /**
     * One instance serves every test method; each test passes the same empty byte array to encrypt
     * and decrypt.
     */
    private final FormatPreservingEncryption fpe = FormatPreservingEncryptionBuilder.ff1Implementation()
            .withDefaultDomain().withDefaultPseudoRandomFunction(new byte[16]).withDefaultLengthRange().build();

    @Test
    void encryptThenDecryptGivesTheTextBackWithTheSameLength() {
        // The inputs cover digits only, mixed-case letters with digits, and non-ASCII characters.
        for (String text : new String[] { "10086", "ab12CD", "\u5f20\u4e09\u674e\u56db" }) {
            String cipherText = fpe.encrypt(text, new byte[0]);
            assertEquals(text.length(), cipherText.length());
            assertNotEquals(text, cipherText);
            assertEquals(text, fpe.decrypt(cipherText, new byte[0]));
        }
    }

    @Test
    void tooShortTextIsRefused() {
        // One character falls below the default length range, so encrypt throws instead of
        // returning.
        assertThrows(IllegalArgumentException.class, () -> fpe.encrypt("1", new byte[0]));
    }

    @Test
    void mainRuns() {
        Fpe_Main.main(new String[0]);
    }
}
