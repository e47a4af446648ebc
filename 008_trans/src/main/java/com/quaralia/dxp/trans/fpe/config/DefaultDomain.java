/*
 * Builds the default character set once in a static array and uses the served library's
 * GenericTransformations to map text to digit indexes and back.
 */
package com.quaralia.dxp.trans.fpe.config;

import com.idealista.fpe.config.GenericTransformations;

/**
 * The default domain: digits, Latin letters and the CJK unified ideographs U+4E00..U+9FA5, so
 * that numbers, codes and Chinese text can all be encrypted.
 */
public class DefaultDomain implements Domain {

    private static final char[] CHARACTERS = characters();

    /**
     * Each character maps to its position in CHARACTERS: '0' to 0, 'a' to 10, 'A' to 36 and U+4E00
     * to 62.
     */
    private final GenericTransformations transformations = new GenericTransformations(CHARACTERS);

    /**
     * Worked size: 10 digits plus 26 lower-case and 26 upper-case letters give 62, and
     * U+4E00..U+9FA5 adds 20902, so the radix is 20964.
     */
    private static char[] characters() {
        StringBuilder chars = new StringBuilder("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        for (char c = '\u4e00'; c <= '\u9fa5'; c++) {
            chars.append(c);
        }
        return chars.toString().toCharArray();
    }

    @Override
    public Alphabet alphabet() {
        return new Alphabet() {
            public char[] availableCharacters() {
                return CHARACTERS;
            }

            public Integer radix() {
                return CHARACTERS.length;
            }
        };
    }

    @Override
    public int[] transform(String plainText) {
        return transformations.transform(plainText);
    }

    @Override
    public String transform(int[] intText) {
        return transformations.transform(intText);
    }
}
