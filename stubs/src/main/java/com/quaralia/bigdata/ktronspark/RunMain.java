// Stand-in for the Kettle-on-Spark runner: there is no Spark cluster behind Livy here, so a run fails.
package com.quaralia.bigdata.ktronspark;

import com.quaralia.bigdata.ktronspark.meta.TransMeta;

import java.util.Map;

import org.apache.log4j.Logger;

public class RunMain
{
    private final TransMeta transMeta;
    private final Logger logger;

    public RunMain(TransMeta transMeta, Map<String, String> jobProperties, Logger logger, String logRootPath,
            String batchNum) {
        this.transMeta = transMeta;
        this.logger = logger;
    }

    public void execute(String livyPath, String hdpVersion) throws Exception {
        String msg = "Livy " + livyPath + " (" + hdpVersion + ") has no Spark session to run " + transMeta.getFilename();
        logger.error(msg);
        throw new Exception(msg);
    }
}
