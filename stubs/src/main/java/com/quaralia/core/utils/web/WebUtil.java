// Stand-in for the vendor framework's WebUtil: wraps a multipart request so its files and fields can be read.
package com.quaralia.core.utils.web;

import javax.servlet.http.HttpServletRequest;

import com.quaralia.basic.faces.fileupload.MultipartRequest;

public class WebUtil {
    /** The request as a MultipartRequest (a request that already is one is returned as it is). */
    public static Object getMultipartRequest(HttpServletRequest request) {
        return request instanceof MultipartRequest ? request : new MultipartRequest(request);
    }
}
