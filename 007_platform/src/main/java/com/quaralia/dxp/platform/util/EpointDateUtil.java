/*
 * Formats the present moment with a new SimpleDateFormat on each call, so concurrent callers share
 * no formatter.
 */
package com.quaralia.dxp.platform.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers of the SDK.
 */
public class EpointDateUtil
{
    /**
     * The current date and time in the given pattern (SimpleDateFormat).
     */
    public static String getCurrentDate(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
