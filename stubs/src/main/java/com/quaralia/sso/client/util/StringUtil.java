// Stand-in for the vendor sign-on client's StringUtil: the framework's string helpers.
package com.quaralia.sso.client.util;

public class StringUtil extends com.quaralia.core.utils.string.StringUtil {
}
