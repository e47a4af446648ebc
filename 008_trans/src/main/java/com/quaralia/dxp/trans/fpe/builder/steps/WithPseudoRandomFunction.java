/*
 * Second builder step: it takes either a ready round function or a key for the default one, and
 * both paths lead to the length-range step.
 */
package com.quaralia.dxp.trans.fpe.builder.steps;

import com.quaralia.dxp.trans.fpe.component.functions.prf.PseudoRandomFunction;

public interface WithPseudoRandomFunction {

    public WithLengthRange withPseudoRandomFunction(PseudoRandomFunction pseudoRandomFunction);

    public WithLengthRange withDefaultPseudoRandomFunction(byte[] key);

}
