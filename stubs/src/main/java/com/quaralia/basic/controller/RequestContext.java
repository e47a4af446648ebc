// Stand-in for the vendor framework's request context of a web action: the request, the response and the command parameters.
package com.quaralia.basic.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestContext
{
    private final HttpServletRequest req;

    private final HttpServletResponse res;

    private final String cmdParams;

    public RequestContext(HttpServletRequest req, HttpServletResponse res, String cmdParams) {
        this.req = req;
        this.res = res;
        this.cmdParams = cmdParams;
    }

    public HttpServletRequest getReq() {
        return req;
    }

    public HttpServletResponse getRes() {
        return res;
    }

    /** The body's "cmdParams" value as JSON text (null when absent). */
    public String getCmdParams() {
        return cmdParams;
    }
}
