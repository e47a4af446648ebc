// Stand-in for the vendor framework's repackaged commons-io FileUtils: the served commons-io's.
package com.quaralia.third.apache.commons.io;

public class FileUtils extends org.apache.commons.io.FileUtils {
}
