// Stand-in for the vendor framework's repackaged commons-lang StringUtils: the served commons-lang's.
package com.quaralia.third.apache.commons.lang;

public class StringUtils extends org.apache.commons.lang.StringUtils {
}
