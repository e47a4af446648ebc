// Stand-in for the vendor framework's EncodeUtil: decodes the URL-encoded values that pages post.
package com.quaralia.core.utils.code;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class EncodeUtil {
    public static String decode(String s) {
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
