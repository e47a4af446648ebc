/*
 * Round-function contract: it maps a byte array to a byte array and is the function handed to
 * Cipher.
 */
package com.quaralia.dxp.trans.fpe.component.functions.prf;

public interface PseudoRandomFunction {

    public byte[] apply(byte[] data);

}
