/*
 * Pairs an alphabet with conversion in both directions between text and the int arrays that Cipher
 * operates on.
 */
package com.quaralia.dxp.trans.fpe.config;

public interface Domain {

	public Alphabet alphabet();
	
	public int[] transform(String plainText);
	
	public String transform(int[] intText);
}
