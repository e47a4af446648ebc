/*
 * First builder step: it sets a custom or default domain and leads only to the pseudo-random
 * function step.
 */
package com.quaralia.dxp.trans.fpe.builder.steps;

import com.quaralia.dxp.trans.fpe.config.Domain;

public interface WithDomain {

    public WithPseudoRandomFunction withDomain(Domain domain);

    public WithPseudoRandomFunction withDefaultDomain();

}
