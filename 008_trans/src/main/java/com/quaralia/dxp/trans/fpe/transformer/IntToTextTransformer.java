/*
 * Converts an array of domain ints back into text, the reverse of TextToIntTransformer.
 */
package com.quaralia.dxp.trans.fpe.transformer;

public interface IntToTextTransformer {
	
	public String transform(int[] plainTextAsDomainInt);
}
