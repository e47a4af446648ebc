/*
 * Describes the characters a domain may contain and the radix that Cipher is given for them.
 */
package com.quaralia.dxp.trans.fpe.config;

public interface Alphabet {

    public char[] availableCharacters();

    public Integer radix();

}
