/*
 * Contract for the core cipher. It maps arrays of domain digits in a given radix to cipher digits
 * and back, using a tweak and a round function.
 */
package com.quaralia.dxp.trans.fpe.algorithm;

import com.quaralia.dxp.trans.fpe.component.functions.prf.PseudoRandomFunction;

public interface Cipher {
	
	public int[] encrypt(int[] plainTextAsDomainInt, Integer radix, byte[] tweak, PseudoRandomFunction roundFunction);
	
	public int[] decrypt(int[] cipherTextAsDomainInt, Integer radix, byte[] tweak, PseudoRandomFunction roundFunction);
}
