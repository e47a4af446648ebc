/*
 * Runs once as a background thread that finishes the bookkeeping for Kettle batches still marked
 * as running on this node. It reads the node and server guids from keys/node.properties and loads
 * the unstopped scheduler logs. It then asks each batch's local HTTP port which batch it is
 * running. Batches that no longer match are closed out, and the rest go into a queue polled every
 * 10 seconds until it is empty. Closing a batch reads its log directory to set success, failure or
 * -1, zips the logs into a flowlog attachment, records transfer counts, deletes the directory and
 * updates the scheduler log row.
 */
package com.quaralia.dxp.init;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.zip.ZipUtil;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.doman.DxpTranscount;
import com.quaralia.dxp.task.service.DxpJobTaskService;
import com.quaralia.dxp.util.DxpFileUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.HttpClientUtil;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/**
 * 守护kettle进程
 * 
 */
public class CheckKettleProcessThread extends Thread
{
    /**
     * Only run logs through this; other failures in the class go to printStackTrace.
     */
    private static Logger logger = Logger.getLogger(CheckKettleProcessThread.class);
    // 任务池
    private ConcurrentLinkedQueue<DxpSchedulerLog> queue = new ConcurrentLinkedQueue<>();
    // 守护开关
    private volatile boolean loopKey = true;

    /**
     * Does nothing when the properties file is missing or either guid is blank. The one-minute
     * sleep comes before any HTTP check, so a batch that finishes during that minute is closed out
     * on the first pass. Any exception, including an interrupt during the sleep, ends the thread.
     */
    @Override
    public void run()
    {
        DxpJobTaskService service = null;
        List<DxpSchedulerLog> logs = new ArrayList<>();
        try {
            service = new DxpJobTaskService();
            // The presence of this file under the lib path is what marks the server as a
            // configured node.
            String nodePath = ClassPathUtil.getLibPath() + "keys/node.properties";
            File file = FileManagerUtil.createFile(nodePath);
            // 如果文件不存在，说明服务器该节点尚未配置，不需要启动本线程
            if (!file.exists()) {
                return;
            }
            String nodeGuid = DxpFileUtil.getPropContent(nodePath, "nodeguid");
            String serverGuid = DxpFileUtil.getPropContent(nodePath, "serverguid");
            if (StringUtil.isNotBlank(nodeGuid) && StringUtil.isNotBlank(serverGuid)) {
                logs = service.getUnStopSchedulerLog(nodeGuid, serverGuid);
                // The DAO is closed before the long sleep so no connection is held for that
                // minute; finally closes it again.
                service.getDao().close();
                logger.info("=============================================扫描到共有" + logs.size()
                        + "个任务尚未结束========================");
                // 休眠一分钟后再检查，防止附件数据源报错
                logger.info(
                        "==============================为防止附件数据源报错，休眠一分钟====================================");
                Thread.sleep(1 * 60 * 1000);
                checkKettleProcess(logs);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }

    }

    /**
     * Sorts the batches in a single pass. A batch whose port reports the same batch number is
     * still running and is queued. Any other answer closes the batch out at once and drops it from
     * logs. processOnListener is called even for an empty list; it then finds the queue empty,
     * clears loopKey and returns after one 10-second sleep.
     */
    private void checkKettleProcess(List<DxpSchedulerLog> logs)
    {
        try {
            if (logs != null && !logs.isEmpty()) {
                Iterator<DxpSchedulerLog> iterator = logs.iterator();
                while (iterator.hasNext()) {
                    DxpSchedulerLog log = iterator.next();
                    // Each batch is queried on the loopback address at the port stored in its
                    // scheduler log row.
                    String requestUrl = "http://" + "127.0.0.1" + ":" + log.getPort() + "/kettle";
                    String value = "";
                    String batchNumber = "";
                    // 发送请求
                    try {
                        value = HttpClientUtil.requestGet(requestUrl);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        // A failed request is treated like an empty reply, so a process that
                        // cannot be reached counts as finished.
                        value = "";
                    }
                    // 返回值不为空时取出正在执行的批次号
                    if (StringUtil.isNotBlank(value)) {
                        Map<String, Object> result = JsonUtil.jsonToMap(value);
                        // A reply without batchNum becomes the string null through String.valueOf,
                        // which does not match a real batch number.
                        batchNumber = String.valueOf(result.get("batchNum"));
                    }

                    // When there is no reply the comparison is against the empty string, so the
                    // batch is closed out unless its own batch number is empty.
                    if (batchNumber.equals(log.getBatchNum())) {
                        queue.add(log);
                    } else {
                        checkKettleProcessStatus(log);
                        iterator.remove();
                    }
                }
            }
            processOnListener();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 轮询任务池，直到其中的任务都已结束
     */
    private void processOnListener()
    {
        // The queue is created with the instance and is never null. The loop stops only after a
        // pass finds it empty, and the 10-second sleep still runs after that pass.
        while (loopKey) {
            if (queue != null && !queue.isEmpty()) {
                Iterator<DxpSchedulerLog> iterator = queue.iterator();
                while (iterator.hasNext()) {
                    DxpSchedulerLog log = iterator.next();
                    String requestUrl = "http://" + "127.0.0.1" + ":" + log.getPort() + "/kettle";
                    String value = "";
                    String batchNumber = "";
                    // 发送请求
                    try {
                        value = HttpClientUtil.requestGet(requestUrl);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        value = "";
                    }
                    // 返回值不为空时取出正在执行的批次号
                    if (StringUtil.isNotBlank(value)) {
                        Map<String, Object> result = JsonUtil.jsonToMap(value);
                        batchNumber = String.valueOf(result.get("batchNum"));
                    }

                    // Only batches whose port now reports a different batch number, or none, are
                    // closed out. The ConcurrentLinkedQueue iterator allows removal during the
                    // walk.
                    if (!batchNumber.equals(log.getBatchNum())) {
                        checkKettleProcessStatus(log);
                        iterator.remove();
                    }
                }
            } else {
                loopKey = false;
            }
            // 间隔10秒
            try {
                Thread.sleep(10 * 1000);
            }
            catch (InterruptedException e) {
                // An interrupt is printed and ignored, so polling continues until the queue
                // drains.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the status to 1 when success.log is present and 0 when error.log is present; whichever
     * of the two file.list returns first decides. The status stays -1 when neither marker is found
     * or the directory is missing. Every failure is printed and swallowed.
     */
    private void checkKettleProcessStatus(DxpSchedulerLog dsl)
    {
        Date endTime = new Date();
        String runStatus = "-1";
        DxpJobTaskService service = null;
        // The log directory is KETTLE_HOME/logs/<batch number>, and this method deletes it at the
        // end.
        String logPath = EpointBoosterConstant.KETTLE_HOME + File.separator + "logs" + File.separator
                + dsl.getBatchNum();
        try {
            // fileExist:该批次的日志目录是否存在
            boolean fileExist = false;
            service = new DxpJobTaskService();
            File file = FileManagerUtil.createFile(logPath);
            if (file.exists()) {
                fileExist = true;
                // 获取日志目录下的文件名
                String[] files = file.list();
                for (String fileName : files) {
                    if ("success.log".equals(fileName)) {
                        runStatus = "1";
                        break;
                    } else if ("error.log".equals(fileName)) {
                        runStatus = "0";
                        break;
                    }
                }
            } else {
                // 日志目录不存在，直接将状态置为-1
                dsl.setStatus("-1");
                // Without a directory there is nothing to zip or count, so the row is saved
                // straight away with status -1 and the current time as end time.
                dsl.setEndTime(endTime);
                service.getDao().update(dsl);
                service.getDao().commitTransaction();
                service.getDao().close();
            }
            // 压缩日志文件并保存为附件
            String attachGuid = "";
            if (fileExist) {
                // The zip is written inside the log directory itself, so deleting that directory
                // below also removes the zip after it has been stored.
                String zipPath = logPath + File.separator + dsl.getBatchNum() + ".zip";
                List<File> fileList = new ArrayList<File>();
                // listFiles runs before the zip exists, so the zip never includes itself. The two
                // count logs and stepstatus.txt are left out; insertTransCount reads the count
                // logs separately. info.txt is packed only when no success or error marker was
                // found.
                for (File f : file.listFiles()) {
                    if ("transsuccesscount.log".equalsIgnoreCase(f.getName())
                            || "transerrorcount.log".equalsIgnoreCase(f.getName())
                            || "stepstatus.txt".equalsIgnoreCase(f.getName())) {
                        continue;
                    } else if ("info.txt".equalsIgnoreCase(f.getName())) {
                        if ("-1".equals(runStatus)) {
                            fileList.add(f);
                        }
                    } else {
                        fileList.add(f);
                    }
                }
                File[] fileArray = new File[fileList.size()];
                fileList.toArray(fileArray);
                ZipUtil.doZip(fileArray, zipPath);
                File zipFile = FileManagerUtil.createFile(zipPath);
                if (zipFile.exists()) {
                    // If zipping produced no file, attachGuid stays empty and the row is saved
                    // without an attachment.
                    FrameAttachInfo attach = saveFileToDb(logPath + File.separator + dsl.getBatchNum() + ".zip",
                            dsl.getBatchNum() + ".zip", dsl.getBatchNum());
                    attachGuid = attach.getAttachGuid();
                }
                // Counts must be recorded before the directory is removed, because they are read
                // from files inside it.
                insertTransCount(logPath, service, dsl.getFlowGuid(), dsl.getBatchNum());
                FileManagerUtil.deleteFile(logPath);
            }
            dsl.setStatus(runStatus);
            dsl.setEndTime(endTime);
            dsl.setAttachGuid(attachGuid);
            service.getDao().update(dsl);
            service.getDao().commitTransaction();
            service.getDao().close();
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }
    }

    /**
     * Stores the zip as an attachment made of two records. An info record with a new attach guid
     * points, through setAttachStorageGuid, to a storage record with its own new guid. Both carry
     * the batch number as client guid and the tag flowlog, which
     * DxpExecutecountJob.deleteFrameAttach later selects on. The file stream stays open until
     * addFrameAttach returns and is closed in finally, together with the service's DAO.
     */
    private FrameAttachInfo saveFileToDb(String filepath, String fileName, String batchNum)
            throws Exception
    {
        InputStream content = new FileInputStream(FileManagerUtil.createFile(filepath));
        FrameAttachInfoNewService9 frameAttachInfoNewService = null;
        try {
            frameAttachInfoNewService = new FrameAttachInfoNewService9();
            String attachId = UUID.randomUUID().toString();
            String storagetId = UUID.randomUUID().toString();
            FrameAttachInfo info = new FrameAttachInfo();
            info.setAttachFileName(fileName);
            info.setAttachGuid(attachId);
            info.setAttachStorageGuid(storagetId);
            info.setCliengGuid(batchNum);
            info.setCliengTag("flowlog");
            FrameAttachStorage storage = new FrameAttachStorage();
            storage.setAttachFileName(fileName);
            storage.setAttachGuid(storagetId);
            storage.setCliengGuid(batchNum);
            storage.setContent(content);
            storage.setCliengTag("flowlog");
            return frameAttachInfoNewService.addFrameAttach(storage, info);
        }
        finally {
            content.close();
            if (frameAttachInfoNewService != null) {
                frameAttachInfoNewService.getDao().close();
            }
        }
    }

    /**
     * Inserts one DxpTranscount row for the batch from the text that DxpFileUtil.readFromEnd
     * returns for each count log. A missing or blank file leaves its totals at zero, and the row
     * is still written. The text must be INFO - followed by six fields joined by #epoint#: total,
     * length, seconds, inserts, updates and deletes. For example, INFO -
     * 120#epoint#3456.7#epoint#9#epoint#100#epoint#20#epoint#0 gives 120 successes, length 3457
     * after rounding, 9 seconds, 100 inserts, 20 updates and 0 deletes.
     */
    private void insertTransCount(String logPath, DxpJobTaskService service, String flowGuid, String batchNum)
    {
        long totalSuccess = 0;
        long totalError = 0;
        long totalLength = 0;
        long totalSecond = 0;
        long successInsert = 0;
        long successUpdate = 0;
        long successDelete = 0;
        long errorInsert = 0;
        long errorUpdate = 0;
        long errorDelete = 0;
        try {
            DxpTranscount count = new DxpTranscount();
            String successCount = logPath + File.separator + "transsuccesscount.log";
            String errorCount = logPath + File.separator + "transerrorcount.log";
            File fileSuccess = FileManagerUtil.createFile(successCount);
            File fileError = FileManagerUtil.createFile(errorCount);

            if (fileSuccess.exists()) {
                String success = DxpFileUtil.readFromEnd(successCount, "utf-8");
                if (StringUtil.isNotBlank(success)) {
                    // Drops the first seven characters by length alone, without checking that the
                    // INFO - prefix is actually there.
                    success = success.substring(("INFO - ").length(), success.length());
                    String successInfo[] = success.split("#epoint#");
                    totalSuccess = Long.parseLong(successInfo[0]);
                    double length = Double.parseDouble(successInfo[1]);
                    totalLength = Math.round(length);
                    long time = Long.parseLong(successInfo[2]);
                    totalSecond = Math.round(time);
                    successInsert = Long.parseLong(successInfo[3]);
                    successUpdate = Long.parseLong(successInfo[4]);
                    successDelete = Long.parseLong(successInfo[5]);
                }
            }
            if (fileError.exists()) {
                String error = DxpFileUtil.readFromEnd(errorCount, "utf-8");
                if (StringUtil.isNotBlank(error)) {
                    error = error.substring(("INFO - ").length(), error.length());
                    // Only fields 0, 3, 4 and 5 are read for errors; length and seconds come from
                    // the success log alone.
                    String errorInfo[] = error.split("#epoint#");
                    totalError = Long.parseLong(errorInfo[0]);
                    errorInsert = Long.parseLong(errorInfo[3]);
                    errorUpdate = Long.parseLong(errorInfo[4]);
                    errorDelete = Long.parseLong(errorInfo[5]);
                }
            }
            count.setRowGuid(UUID.randomUUID().toString());
            count.setFlowGuid(flowGuid);
            count.setBatchNum(batchNum);
            count.setTotalSuccess(totalSuccess);
            count.setSuccessInsert(successInsert);
            count.setSuccessUpdate(successUpdate);
            count.setSuccessDelete(successDelete);
            count.setTotalError(totalError);
            count.setErrorInsert(errorInsert);
            count.setErrorUpdate(errorUpdate);
            count.setErrorDelete(errorDelete);
            count.setTotalLength(totalLength);
            count.setTotalSeconds(totalSecond);
            // A parse error or a short line throws before this insert, so no count row is written
            // for that batch. The finally then closes the DAO of the service the caller passed in.
            service.getDao().insert(count);
            service.getDao().commitTransaction();
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }
    }
}
