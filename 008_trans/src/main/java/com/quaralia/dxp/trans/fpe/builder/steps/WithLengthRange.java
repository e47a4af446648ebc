/*
 * Third builder step: it sets a custom or default length range and returns the step that can
 * build.
 */
package com.quaralia.dxp.trans.fpe.builder.steps;

import com.quaralia.dxp.trans.fpe.config.LengthRange;

public interface WithLengthRange {

    public Builder withLengthRange(LengthRange lengthRange);

    public Builder withDefaultLengthRange();

}
