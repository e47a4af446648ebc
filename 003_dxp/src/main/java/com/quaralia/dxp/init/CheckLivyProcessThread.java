/*
 * Runs as a background loop that closes livy sessions whose dxp runs have ended. Each file in the
 * kettle logs/sessionCache directory names a batch number and a livy session id, joined by "dxp"
 * and ending in ".txt". For each file, the scheduler log for that batch is looked up. When the log
 * has a non-blank status other than "-2", the session is deleted through the livy REST util and
 * the file is removed; otherwise the file stays for a later pass. Passes repeat every five minutes
 * while loopKey is true.
 */
package com.quaralia.dxp.init;

import com.quaralia.bigdata.livy.EpointLivyRestApiUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.task.service.DxpJobTaskService;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 
 * 主动扫描kettle任务的执行情况，去主动关闭livy后未主动关闭的孤儿livyProcess进程
 * 
 */
public class CheckLivyProcessThread extends Thread
{
    private static Logger logger = Logger.getLogger(CheckLivyProcessThread.class);

    //该关键字为true时 表示一直运行
    private volatile boolean loopKey = true;

    public CheckLivyProcessThread() {

    }

    @Override
    public void run() {
        try {
            String livyUrl = ConfigUtil.getConfigValue("livyUrl");
            String livySessionPath = EpointBoosterConstant.KETTLE_HOME + File.separator + "logs" + File.separator + "sessionCache";
            //如果livy地址为空，直接返回
            if (StringUtil.isBlank(livyUrl)) {
                // With no livy URL configured, the thread ends at once and no scan loop ever
                // starts.
                return;
            }
            checkLivyProcess(livySessionPath, livyUrl);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 检测是否有未正常关闭的livy进程
     * 
     */
    private void checkLivyProcess(String livySessionPath, String livyUrl) {
        DxpJobTaskService service = null;
        File file = FileManagerUtil.createFile(livySessionPath);
        // One REST client is built for the configured URL and reused on every pass.
        EpointLivyRestApiUtil apiurl = new EpointLivyRestApiUtil(livyUrl);
        while (loopKey) {
            try {
                // listFiles returns null when the path is not a readable directory; that case
                // takes the same sleep branch as an empty directory.
                File[] fileList = file.listFiles();
                if (null != fileList && fileList.length > 0) {
                    for (File livyFile : fileList) {
                        try {
                            String fileName = livyFile.getName();
                            // For example, "1234dxp56.txt" gives "1234dxp56", which splits into
                            // batch "1234" and session "56"; a name without "dxp" has no second
                            // part and is handled by the per-file catch below.
                            String batchAndSession = fileName.substring(0, fileName.lastIndexOf(".txt"));
                            String params[] = batchAndSession.split("dxp");
                            String batchNum = params[0];
                            String livySessionId = params[1];
                            if (StringUtil.isNotBlank(livySessionId)) {
                                // A fresh service is opened and closed around the single lookup
                                // for each file.
                                service = new DxpJobTaskService();
                                DxpSchedulerLog schedulerLog = service.getSchedulerLogByBatchNum(batchNum);
                                service.close();
                                String status = "";
                                if (null != schedulerLog && StringUtil.isNotBlank(schedulerLog.getStatus())) {
                                    status = String.valueOf(schedulerLog.getStatus());
                                }
                                // An empty status covers both a missing log and a blank status;
                                // like "-2", it leaves the session open.
                                if (!"".equals(status) && !"-2".equals(status)) {
                                    apiurl.deleteSession(livySessionId);
                                    // The cache file is removed only after the session delete call
                                    // returns, so a failed delete leaves the file to be retried on
                                    // the next pass.
                                    FileManagerUtil.deleteFile(livySessionPath + File.separator + fileName);
                                    logger.info("====主动关闭livysession:" + livySessionId + "成功====");
                                }
                                else {
                                    logger.info("====此livysession对应的dxp进程尚未结束，请等待====");
                                }
                            }
                        }
                        catch (Exception e) {
                            // Catching here lets one bad file be logged while the remaining files
                            // are still checked.
                            logger.error("======扫描为关闭livySession过程中发生异常，请联系管理员排查======" + e);
                        }
                    }
                    // 1000 * 60 * 5 = 300000 ms, so there is a five-minute pause after every pass,
                    // with or without files.
                    Thread.sleep(1000 * 60 * 5);
                }
                else {
                    logger.info("====开始休眠====");
                    Thread.sleep(1000 * 60 * 5);
                }
            }
            catch (Exception e) {
                // This catch also takes an interrupt during sleep, so the loop goes on instead of
                // ending.
                e.printStackTrace();
            }
        }
    }

}
