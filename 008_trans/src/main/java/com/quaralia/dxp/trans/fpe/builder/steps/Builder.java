/*
 * Final builder step, reached only after the length range is set; build returns the configured
 * encryption object.
 */
package com.quaralia.dxp.trans.fpe.builder.steps;

import com.quaralia.dxp.trans.fpe.FormatPreservingEncryption;

public interface Builder {

    public FormatPreservingEncryption build();

}
