// Stand-in for the vendor framework's CoreUtil: reads a web action call's command parameters.
package com.quaralia.core.dto;

import com.quaralia.basic.controller.RequestContext;

public class CoreUtil {
    /** The call's cmdParams as JSON text, or null. */
    public static String getCmdParams(RequestContext context) {
        return context == null ? null : context.getCmdParams();
    }
}
