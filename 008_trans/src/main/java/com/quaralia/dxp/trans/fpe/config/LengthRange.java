/*
 * Holds two bounds exactly as given, without comparing them; FormatPreservingEncryption copies
 * them into the served library's range.
 */
package com.quaralia.dxp.trans.fpe.config;

/**
 * Shortest and longest text length that the encryption accepts.
 */
public class LengthRange {

    private final Integer min;

    private final Integer max;

    public LengthRange(Integer min, Integer max) {
        this.min = min;
        this.max = max;
    }

    public Integer min() {
        return min;
    }

    public Integer max() {
        return max;
    }
}
