/*
 * Converts text into the array of domain ints that the cipher works on.
 */
package com.quaralia.dxp.trans.fpe.transformer;

public interface TextToIntTransformer {
	
	public int[] transform(String plainTextAsDomainChar);
}
