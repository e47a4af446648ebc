// Stand-in for the vendor framework's LogUtil: hands out log4j loggers.
package com.quaralia.core.utils.log;

import org.apache.log4j.Logger;

public class LogUtil {
    public static Logger getLog(Class<?> clazz) {
        return Logger.getLogger(clazz);
    }
}
