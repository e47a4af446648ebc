/*
 * Answers blank tests for any value by its toString text.
 */
package com.quaralia.dxp.platform.util;

import org.apache.commons.lang.StringUtils;

/**
 * Blank checks of the SDK (commons-lang semantics: null, empty and white space are blank). The
 * callers pass texts and objects alike; an object counts by its text.
 */
public class StringAsUtil
{
    public static boolean isBlank(Object obj) {
        // Null is tested first because toString would fail on it; an Integer 0 reads "0" and so is
        // not blank.
        return obj == null || StringUtils.isBlank(obj.toString());
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }
}
