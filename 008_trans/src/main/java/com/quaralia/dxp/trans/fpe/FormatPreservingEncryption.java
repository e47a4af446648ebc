/*
 * Wraps the served library's FormatPreservingEncryption behind local types. The constructor adapts
 * the local cipher, domain, round function and length range to the library's interfaces and builds
 * one library instance. encrypt and decrypt then pass their text and tweak straight to that
 * instance.
 */
package com.quaralia.dxp.trans.fpe;

import com.quaralia.dxp.trans.fpe.algorithm.Cipher;
import com.quaralia.dxp.trans.fpe.component.functions.prf.PseudoRandomFunction;
import com.quaralia.dxp.trans.fpe.config.Domain;
import com.quaralia.dxp.trans.fpe.config.LengthRange;

/**
 * Encrypts a text into a text of the same length over the same domain, and back. The length
 * checks and the run of the cipher are handed on to the served com.idealista FPE library.
 */
public class FormatPreservingEncryption {

    private final com.idealista.fpe.FormatPreservingEncryption fpe;

    public FormatPreservingEncryption(Cipher cipher, Domain domain, PseudoRandomFunction pseudoRandomFunction,
            LengthRange lengthRange) {
        // Reads the local domain's alphabet on every call rather than once, and has to exist
        // before servedDomain, which returns it.
        com.idealista.fpe.config.Alphabet alphabet = new com.idealista.fpe.config.Alphabet() {
            public char[] availableCharacters() {
                return domain.alphabet().availableCharacters();
            }

            public Integer radix() {
                return domain.alphabet().radix();
            }
        };
        com.idealista.fpe.config.Domain servedDomain = new com.idealista.fpe.config.Domain() {
            public com.idealista.fpe.config.Alphabet alphabet() {
                return alphabet;
            }

            // Text becomes digit indexes and back only through the local domain, so its alphabet
            // and transforms must agree.
            public int[] transform(String text) {
                return domain.transform(text);
            }

            public String transform(int[] intText) {
                return domain.transform(intText);
            }
        };
        com.idealista.fpe.algorithm.Cipher servedCipher = new com.idealista.fpe.algorithm.Cipher() {
            public int[] encrypt(int[] text, Integer radix, byte[] tweak,
                    com.idealista.fpe.component.functions.prf.PseudoRandomFunction roundFunction) {
                // roundFunction::apply adapts the library's round function to the local
                // PseudoRandomFunction type; text, radix and tweak pass through unchanged.
                return cipher.encrypt(text, radix, tweak, roundFunction::apply);
            }

            public int[] decrypt(int[] text, Integer radix, byte[] tweak,
                    com.idealista.fpe.component.functions.prf.PseudoRandomFunction roundFunction) {
                return cipher.decrypt(text, radix, tweak, roundFunction::apply);
            }
        };
        // The local length range is copied into the library's own range object, and the round
        // function is adapted with the same method-reference trick.
        fpe = new com.idealista.fpe.FormatPreservingEncryption(servedCipher, servedDomain, pseudoRandomFunction::apply,
                new com.idealista.fpe.config.LengthRange(lengthRange.min(), lengthRange.max()));
    }

    public String encrypt(String plainText, byte[] tweak) {
        return fpe.encrypt(plainText, tweak);
    }

    public String decrypt(String cipherText, byte[] tweak) {
        return fpe.decrypt(cipherText, tweak);
    }
}
