// Stand-in for the scheduler executor's job run log; writes to the program's log.
package com.quaralia.job.executor.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobLogger
{
    private static final Logger LOGGER = LoggerFactory.getLogger(JobLogger.class);

    public static void log(String msg) {
        LOGGER.info(msg);
    }

    public static void log(String msg, Throwable e) {
        LOGGER.error(msg, e);
    }

    public static void log(Throwable e) {
        LOGGER.error(e.getMessage(), e);
    }
}
