/*
 * Runs one data-exchange flow per scheduler trigger by launching Kettle in a separate process and
 * recording the outcome. execute checks that this server is registered and that the flow has no
 * running scheduler log, then callJavaCommand obtains the job files through getMainKjb and starts
 * Kettle. getMainKjb reuses the files under jobruntemp/<flowGuid> while the md5 stored there
 * matches the one in Redis; otherwise generateKjb rebuilds them from database attachments, filling
 * in this node's connection details, Kafka keytab paths and HBase cluster settings. After the
 * process exits, checkKettleProcessStatus reads marker files in the batch log folder to set a
 * status, stores zipped logs and row counts, and raises alarms. Each batch has a scheduler-log row
 * that is kept in the database and mirrored in a Redis sorted set keyed by flow guid.
 */
package com.quaralia.dxp.xxl.task;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.zip.ZipUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.impl.DxpFlowInfoApiImpl;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.BtxaWatermark;
import com.quaralia.dxp.doman.DataSourceExtendInfo;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.doman.DxpTaskInfo;
import com.quaralia.dxp.doman.DxpTranscount;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicRight;
import com.quaralia.dxp.process.ILogMsg;
import com.quaralia.dxp.process.LineBufferedStream;
import com.quaralia.dxp.process.ProcessHelper;
import com.quaralia.dxp.service.DataSourceExtendInfoService;
import com.quaralia.dxp.util.DecryptUtil;
import com.quaralia.dxp.util.DxpFileUtil;
import com.quaralia.dxp.util.DxpKafkaUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.EpointKettleInitUtil;
import com.quaralia.dxp.util.NetUtil;
import com.quaralia.etl.trans.step.sftpsync.SFTPSync;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;
import com.quaralia.job.common.vo.ReturnT;
import com.quaralia.job.executor.handler.IJobHandler;
import com.quaralia.job.executor.handler.JobContextInfo;
import com.quaralia.job.executor.handler.annotation.JobHandler;
import com.quaralia.job.executor.log.JobLogger;
import com.quaralia.third.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.pentaho.big.data.kettle.plugins.hbase.input.HBaseInputMeta;
import org.pentaho.big.data.kettle.plugins.hbase.output.HBaseOutputMeta;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.kafka.consumer.KafkaConsumerMeta;
import org.pentaho.di.trans.kafka.producer.KafkaProducerMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** 
 * @Description 调用kettle执行流程的任务处理类
 */
@JobHandler("EPOINT-DXP-JOB")
@Component
public class XxlJobExecute extends IJobHandler {

    /**
     * 正常信息流
     */
    private LineBufferedStream inputStream = null;

    /**
     * 异常信息流
     */
    private LineBufferedStream errorStream = null;

    /**
     * Scheduler entry point. The executor parameter must have the form flowGuid;nodeGuid. A
     * parameter without a ';' makes params[1] throw, and the catch turns that into FAIL. The
     * method returns FAIL when checkServer finds no matching node record, when
     * checkFlowSchedulerLog reports a running batch for the flow, when any step throws, or when
     * the run status is anything other than "1". An empty status is treated as SUCCESS.
     */
    @Override
    public ReturnT<String> execute(JobContextInfo info) throws Exception {
        String runStatus = "";
        String param = info.getExecutorParam();
        String flowGuid = "";
        String serverGuid = "";
        try {
            JobLogger.log("开始校验注册配置信息！！" + param);
            // checkServer throws when node.properties lacks either id. That exception lands in the
            // catch below and gives FAIL. A blank return means both ids are present but the
            // database has no matching node record.
            serverGuid = checkServer();
            if (StringUtil.isBlank(serverGuid)) {
                JobLogger.log("当前节点未注册，缺少注册配置信息");
                return FAIL;
            }
            JobLogger.log("注册配置信息监测完毕");
            // Only the first two segments are read. Any further ';'-separated values are ignored.
            String[] params = param.split(";");
            flowGuid = params[0];
            String nodeGuid = params[1];
            String xxlJobId = info.getJobGuid();
            long xxlLogId = info.getLogId();
            // A non-zero count from getRunningSchedulerLog refuses this trigger, so two batches of
            // the same flow do not run at once from this handler.
            if (checkFlowSchedulerLog(flowGuid)) {
                return FAIL;
            }
            runStatus = callJavaCommand(flowGuid, nodeGuid, serverGuid, xxlJobId, xxlLogId);
        } catch (Exception e) {
            JobLogger.log("强行终止任务========:" + param);
            JobLogger.log(e);
            return FAIL;
        } finally {
            JobLogger.log("任务执行结束=========" + flowGuid);
        }
        // Status codes come from checkKettleProcessStatus: "1" success, "0" error.log present, "2"
        // warning file present, "-1" no log folder. Only "1" maps to SUCCESS, so a run that ends
        // with warnings also reports FAIL to the scheduler.
        if (StringUtil.isNotBlank(runStatus)) {
            if (!"1".equals(runStatus)) {
                return FAIL;
            }
        }
        return SUCCESS;
    }

    /**
     * Reads nodeguid and serverguid from keys/node.properties under the lib path. It returns
     * serverguid only when getNodeDetail counts at least one matching record, and "" otherwise.
     * Missing ids raise an exception that the catch rewraps, so the caller gets an exception
     * rather than a blank. The DAO is closed on every path.
     */
    private String checkServer() {
        DxpXxlExecuteService service = null;
        String returnServerGuid = "";
        try {
            service = new DxpXxlExecuteService();
            String nodePath = ClassPathUtil.getLibPath() + "keys/node.properties";
            String nodeGuid = DxpFileUtil.getPropContent(nodePath, "nodeguid");
            String serverGuid = DxpFileUtil.getPropContent(nodePath, "serverguid");
            if (!StringUtil.isNotBlank(nodeGuid) || !StringUtil.isNotBlank(serverGuid)) { // 如果节点guid和服务节点guid是空的代表没注册
                throw new RuntimeException("当前服务尚未在管理端注册或注册失败");
            }
            int count = service.getNodeDetail(nodeGuid, serverGuid);
            if (count > 0) {
                returnServerGuid = serverGuid;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (null != service) {
                service.getDao().close();
            }
        }
        return returnServerGuid;
    }

    /**
     * Runs one Kettle batch for the flow and blocks until the child process exits. The batch
     * number is the current time formatted as yyyyMMddHHmmss, then an underscore, then the flow
     * guid. That value names both the scheduler-log batch and the log folder under
     * KETTLE_HOME/logs. The scheduler log is inserted only after the process has started and its
     * PID is known. It is published to Redis before the wait, removed after exit, and then
     * replaced with its final state by checkKettleProcessStatus.
     */
    private String callJavaCommand(String flowGuid, String nodeGuid, String serverGuid, String xxlJobId, long xxlLogId) {
        String runStatus = "";
        String batchNum = "";
        DxpXxlExecuteService service = null;
        DxpSchedulerLog dsl = null;
        Date startTime = new Date();
        Process process = null;
        String livyPath = "";
        String hdpType = "";
        // 默认值从系统配置读取
        int xms = Integer.parseInt(ConfigUtil.getConfigValue("xms"));
        // Heap sizes start from the system config values xms and xmx. These parses sit outside the
        // try, so a non-integer config value throws straight to execute without creating a
        // scheduler log.
        int xmx = Integer.parseInt(ConfigUtil.getConfigValue("xmx"));

        try {
            service = new DxpXxlExecuteService();
            EpointKettleInitUtil util = new EpointKettleInitUtil();
            // The local port is stored on the scheduler log and also passed into the Kettle
            // command line.
            int port = NetUtil.getLocalPort();
            batchNum = EpointDateUtil.convertDate2String(new Date(), "yyyyMMddHHmmss") + "_" + flowGuid;
            dsl = new DxpSchedulerLog();
            dsl.setRowguid(UUID.randomUUID().toString());
            dsl.setNodeGuid(nodeGuid);
            dsl.setServerGuid(serverGuid);
            dsl.setFlowGuid(flowGuid);
            dsl.setBatchNum(batchNum);
            dsl.setStartTime(startTime);
            dsl.setPort(String.valueOf(port));

            List<String> commandList = null;
            // This must run before md5.properties is read below. getMainKjb is what creates or
            // regenerates that file when it is missing or its md5 is stale.
            String mainPath = getMainKjb(flowGuid, nodeGuid);
            JobLogger.log("开始执行任务=========" + flowGuid);

            String md5FilePath = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator
                    + flowGuid + File.separator + "md5.properties";
            // The values written by generateKjb override the config defaults. A blank hdpType
            // becomes the literal text hdpType. A blank livyPath becomes a pair of double-quote
            // characters, so the command still receives something in that argument position.
            hdpType = DxpFileUtil.getPropContent(md5FilePath, "hdpType");
            livyPath = DxpFileUtil.getPropContent(md5FilePath, "livyPath");
            // 从文本配置读取
            String xmsString = DxpFileUtil.getPropContent(md5FilePath, "xms");
            String xmxString = DxpFileUtil.getPropContent(md5FilePath, "xmx");
            if (StringUtil.isBlank(hdpType)) {
                hdpType = "hdpType";
            }
            // Example: when md5.properties holds xms=512, that value replaces the configured
            // default. When the key is blank, the config value from above stays.
            if (StringUtil.isNotBlank(xmsString)) {
                xms = Integer.parseInt(xmsString);
            }
            if (StringUtil.isNotBlank(xmxString)){
                xmx = Integer.parseInt(xmxString);
            }
            if (StringUtil.isBlank(livyPath)) {
                livyPath = "\"\"";
            }
            commandList = util.getKettleCommand(xms, xmx, mainPath, port, livyPath, hdpType, flowGuid, batchNum);
            JobLogger.log(String.join(" ", commandList));
            // ProcessHelper receives the two stream fields. The finally block waits on those same
            // objects, so the method does not return before their reading has finished.
            ProcessHelper processHelper = new ProcessHelper(inputStream, errorStream);
            // Kettle is started with KETTLE_HOME/bin as its working directory.
            File workPath = FileManagerUtil.createFile(EpointBoosterConstant.KETTLE_HOME + File.separator + "bin");
            process = processHelper.runCommand(commandList, xxlJobId, workPath);
            // 准备本批次的运行日志文件
            String infoLogPath = EpointBoosterConstant.KETTLE_HOME + File.separator + "logs" + File.separator + batchNum + File.separator;

            // The batch folder is created before any output arrives, because the log callback
            // below writes info.txt inside it. The same folder later receives the marker and count
            // files that checkKettleProcessStatus reads.
            File infoFilePath = FileManagerUtil.createFile(infoLogPath);
            if (!infoFilePath.exists()) {
                infoFilePath.mkdirs();
            }

            String filePath = infoLogPath + "info.txt";
            File file = FileManagerUtil.createFile(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Registers a per-line handler for the child's output. Each message is stored in
            // info.txt with a ###### prefix and a CRLF ending.
            processHelper.addLog(new ILogMsg() {
                @Override
                public void log(String msg) {
                    // Write failures are printed and swallowed, so a logging problem never
                    // interrupts the running process.
                    try {
                        // The line count is recomputed by reading the whole file for every
                        // message. Size is file.length()/1000: a 1,025,000-byte file gives 1025,
                        // which is above 1024, so the append flag becomes false and the next
                        // message replaces the file contents, restarting info.txt at one line.
                        int lineNum = DxpFileUtil.getTotalLines(file);
                        long fileLen = file.length() / 1000; //kb
                        // 行数不超过1万行且文件不超过1024KB时追加写入，否则覆盖
                        FileUtils.writeStringToFile(FileManagerUtil
                                .createFile(filePath), "######" + msg + "\r\n", "utf-8",
                                lineNum <= 10000 && fileLen <= 1024);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            // The PID is taken from the Process object and saved as text on the scheduler log.
            int pid = util.getPID(process);
            dsl.setPid(String.valueOf(pid));
            // The row is inserted and committed before the long wait, so other database sessions
            // can see it while Kettle runs. Closing the DAO here keeps no connection held open
            // during the wait.
            service.insertSchedulerLog(dsl);
            service.getDao().commitTransaction();
            service.getDao().close();

            String dslJson = JsonUtil.objectToJson(dsl);
            RedisCacheUtil redisUtil = new RedisCacheUtil();
            // Adds the log as JSON to a Redis sorted set named by the flow guid, scored by start
            // time in milliseconds. The set holds one member per batch, ordered by start.
            redisUtil.zadd(dsl.getFlowGuid(), dsl.getStartTime().getTime(), dslJson);
            // Blocks until Kettle exits. The exit code is not used; the outcome is read from files
            // the run left in the batch log folder.
            process.waitFor();
            redisUtil = new RedisCacheUtil();
            dslJson = JsonUtil.objectToJson(dsl);
            // Sorted-set removal matches by member value. dsl is not modified between the add and
            // this call, so the JSON is rebuilt from the same field values to target the member
            // added before the wait.
            redisUtil.zrem(dsl.getFlowGuid(), new String[]{dslJson});
            // Final status, zipped logs, counts and alarms are all handled there, and the finished
            // record is re-added to Redis.
            runStatus = checkKettleProcessStatus(flowGuid, batchNum, service, dsl);

        } catch (Exception e) {
            // Failure path: stop the child if it was started, mark any created log as "-1" with an
            // end time, commit it, and re-add it to Redis so the failed batch stays listed for the
            // flow.
            if (null != process) {
                process.destroy();
            }
            // dsl is created right after service, so whenever dsl is non-null the service exists
            // and the update can go through its DAO.
            if (null != dsl) {
                dsl.setStatus("-1");
                dsl.setEndTime(new Date());
                service.getDao().update(dsl);
                service.getDao().commitTransaction();
                service.getDao().close();
                String dslJson = JsonUtil.objectToJson(dsl);
                RedisCacheUtil redisUtil = new RedisCacheUtil();
                redisUtil.zadd(dsl.getFlowGuid(), dsl.getStartTime().getTime(), dslJson);
            }
            JobLogger.log("", e);
            JobLogger.log(e);
            // The original exception is logged through JobLogger first and then replaced by a
            // generic message. execute catches it and returns FAIL.
            throw new RuntimeException("java进程启用失败！");
        } finally {
            // The stream readers are awaited after the DAO is closed, so the output handler can
            // finish writing info.txt before the method returns.
            if (null != service) {
                service.getDao().close();
            }
            if (null != inputStream) {
                inputStream.waitUntilClose();
            }
            if (null != errorStream) {
                errorStream.waitUntilClose();
            }
        }


        return runStatus;
    }

    /**
     * Returns true when getRunningSchedulerLog counts at least one running log for the flow, and
     * false for zero. Any database error is rethrown, so execute fails the trigger rather than
     * starting a possibly duplicate run.
     */
    private boolean checkFlowSchedulerLog(String flowGuid) {
        boolean status = false;
        DxpXxlExecuteService service = null;
        try {
            service = new DxpXxlExecuteService();
            int count = service.getRunningSchedulerLog(flowGuid);
            if (count > 0) {
                status = true;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (null != service) {
                service.getDao().close();
            }
        }
        return status;
    }

    /**
     * Post-processing after Kettle exits. First the state file that the run updated in jobruntemp
     * is stored back as an attachment, so getMainKjb can restore it before the next run. This
     * applies to the sftp_download.properties file of file-integration flows and to the
     * dxp_lastupdateinfo_0.json file of storage-table flows that use TimeTransApiImpl. Then the
     * status comes from the marker files in logs/<batchNum>; the logs are zipped and stored, row
     * counts are recorded, the scheduler log is finalised in the database and Redis, and running
     * alarms are raised for "-1" and "0".
     */
    private String checkKettleProcessStatus(String flowGuid, String batchNum, DxpXxlExecuteService service,
                                            DxpSchedulerLog dsl) {
        Date endTime = new Date();
        String runStatus = "-1";
        // This lookup takes only the flow guid, unlike generateKjb, which also passes the node
        // guid. The integration type chooses which state file, if any, is saved.
        DxpFlowInfo flowInfo = service.getFlowInfoByGuid(flowGuid);
        // 如果整合方式是sftp，保存md5
        if (EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_FILE.equals(flowInfo.getIntegrationType())) {
            try {
                String jobRunTemp = ClassPathUtil.getDeployWarPath() + "jobruntemp"
                        + File.separator + flowGuid;
                File file = FileManagerUtil.createFile(jobRunTemp);
                String[] files = file.list();
                for (String fileName : files) {
                    // The folder is scanned only for that exact name. The first match is saved and
                    // the loop stops.
                    if ("sftp_download.properties".equals(fileName)) {
                        saveSftpMd5ToDb(jobRunTemp + File.separator + "sftp_download.properties",
                                "sftp_download.properties", flowGuid);
                        break;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_STORAGETABLE.equals(flowInfo.getIntegrationType())) {
            // templateClass is read from the flow's JSON config. Only the TimeTransApiImpl
            // template keeps a last-update state file that has to survive between runs.
            String template = JsonUtil.jsonToMap(flowInfo.getFlowConfig()).get("templateClass").toString();
            if ("com.quaralia.dxp.action.template.api.impl.TimeTransApiImpl".equals(template)) {
                try {
                    String jobRunTemp = ClassPathUtil.getDeployWarPath() + "jobruntemp"
                            + File.separator + flowGuid;
                    File file = FileManagerUtil.createFile(jobRunTemp);
                    String[] files = file.list();
                    for (String fileName : files) {
                        if ("dxp_lastupdateinfo_0.json".equals(fileName)) {
                            saveSftpMd5ToDb(jobRunTemp + File.separator + "dxp_lastupdateinfo_0.json",
                                    "dxp_lastupdateinfo_0.json", flowGuid);
                            break;
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        String logPath = EpointBoosterConstant.KETTLE_HOME + File.separator + "logs"
                + File.separator + batchNum;

        try {
            // fileExist decides whether logs are zipped and counts recorded. When the batch folder
            // is missing, only the status update runs.
            boolean fileExist = false;
            File file = FileManagerUtil.createFile(logPath);
            if (file.exists()) {
                fileExist = true;
                String[] files = file.list();
                for (String fileName : files) {
                    // error.log and the warning file end the scan at once, but success.log keeps
                    // scanning. Example: a folder with success.log and error.log always gives "0",
                    // whichever is listed first. If both error.log and the warning file exist, the
                    // one File.list returns first wins, and that method does not define an order.
                    if ("error.log".equals(fileName)) {
                        runStatus = "0";
                        break;
                    } else if ("success.log".equals(fileName)) {
                        // Success does not break, so a later error or warning marker still
                        // overrides it.
                        runStatus = "1";
                    } else if ("warnning.log".equals(fileName)) {
                        runStatus = "2";
                        break;
                    }
                }

            } else {
                // No batch folder means Kettle produced no logs at all. The log is marked "-1" and
                // committed at once. runStatus is still "-1", so the final update below repeats
                // that status and an interruption alarm is raised.
                dsl.setStatus("-1");
                dsl.setEndTime(endTime);
                service.getDao().update(dsl);
                service.getDao().commitTransaction();
                service.getDao().close();
            }
            String attachGuid = "";
            // The zip is built from the folder's own listing, which is taken before the zip
            // exists, so the archive never contains itself.
            if (fileExist) {
                String zipPath = logPath + File.separator + batchNum + ".zip";

                List<File> fileList = new ArrayList<>();
                for (File f : file.listFiles()) {
                    // The three count and step-status files are left out of the archive;
                    // insertTransCount reads the count files directly instead.
                    if (!("transsuccesscount.log".equalsIgnoreCase(f.getName())
                            || "transerrorcount.log".equalsIgnoreCase(f.getName())
                            || "stepstatus.txt".equalsIgnoreCase(f.getName()))) {
                        fileList.add(f);
                    }

                }
                File[] fileArray = new File[fileList.size()];
                fileList.toArray(fileArray);
                ZipUtil.doZip(fileArray, logPath + File.separator + batchNum + ".zip");
                File zipFile = FileManagerUtil.createFile(zipPath);
                // The zip attachment guid is kept only when the archive was actually written.
                // Otherwise the scheduler log gets an empty attachGuid.
                if (zipFile.exists()) {
                    FrameAttachInfo attach = saveFileToDb(logPath + File.separator + batchNum + ".zip",
                            batchNum + ".zip", batchNum);
                    attachGuid = attach.getAttachGuid();
                }
                // Counts must be read before the batch folder is deleted on the next line. That
                // deletion also removes info.txt and the zip, since both now exist only as
                // attachments.
                insertTransCount(logPath, service, flowGuid, batchNum, dsl);
                FileManagerUtil.deleteFile(logPath);

            }

            // The final status, end time and attachment guid are written in one update. endTime
            // was captured at method entry, so it ignores the time spent zipping and storing.
            dsl.setStatus(runStatus);
            dsl.setEndTime(endTime);
            dsl.setAttachGuid(attachGuid);
            service.getDao().update(dsl);
            service.getDao().commitTransaction();
            service.getDao().close();
            String dslJson = JsonUtil.objectToJson(dsl);
            // Re-adds the finished record with the same start-time score. The running member was
            // removed after exit, so the set now holds this final JSON for the batch.
            new RedisCacheUtil().zadd(dsl.getFlowGuid(), dsl.getStartTime().getTime(), dslJson);

            // Alarms go only to interrupted ("-1") and failed ("0") runs. Success and warning runs
            // raise none here; data-level errors are alarmed separately in insertTransCount.
            if ("-1".equals(runStatus)) {
                service.insertAlarm(EpointBoosterConstant.RUNNING_ALARM_TYPE, flowGuid, batchNum, "流程异常中断，请及时排查");
            } else if ("0".equals(runStatus)) {
                service.insertAlarm(EpointBoosterConstant.RUNNING_ALARM_TYPE, flowGuid, batchNum, "流程运行失败，请及时排查");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return runStatus;
    }

    /**
     * Reads the last line of transsuccesscount.log and transerrorcount.log. Each line is "INFO - "
     * followed by fields split on a fixed delimiter: index 0 is the row total; index 1 is a
     * length, used from the success file only and rounded; indexes 3, 4 and 5 are insert, update
     * and delete counts; index 2 is not read. Example success line fields 120, 3456.7, x, 100, 15,
     * 5 give totalSuccess 120, totalLength 3457, inserts 100, updates 15, deletes 5.
     */
    private void insertTransCount(String logPath, DxpXxlExecuteService service, String flowGuid, String batchNum,
                                  DxpSchedulerLog dsl) {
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
            // An existing count row for this batch is updated in place; otherwise a new row is
            // inserted further down.
            DxpTranscount count = service.getDxpTransCountByBatchNum(batchNum);
            String successCount = logPath + File.separator + "transsuccesscount.log";
            String errorCount = logPath + File.separator + "transerrorcount.log";
            File fileSuccess = FileManagerUtil.createFile(successCount);
            File fileError = FileManagerUtil.createFile(errorCount);
            if (fileSuccess.exists()) {
                String success = DxpFileUtil.readFromEnd(successCount, "utf-8");
                if (StringUtil.isNotBlank(success)) {
                    // The prefix is dropped by length (7 characters) without checking its text, so
                    // the line must begin with exactly that prefix for the numeric parses to
                    // succeed.
                    success = success.substring("INFO - ".length());
                    String[] successInfo = success.split("#epoint#");
                    totalSuccess = Long.parseLong(successInfo[0]);
                    double length = Double.parseDouble(successInfo[1]);
                    totalLength = Math.round(length);
                    long startTime = dsl.getStartTime().getTime();
                    long endTime = System.currentTimeMillis();
                    // Duration is wall time from the scheduler-log start to now, not Kettle's own
                    // timing. Integer division truncates: 125,900 ms gives 125 seconds.
                    totalSecond = (endTime - startTime) / 1000;
                    successInsert = Long.parseLong(successInfo[3]);
                    successUpdate = Long.parseLong(successInfo[4]);
                    successDelete = Long.parseLong(successInfo[5]);
                }

            }
            if (fileError.exists()) {
                // A missing or blank error file leaves all error counters at zero, which later
                // suppresses the data alarm.
                String error = DxpFileUtil.readFromEnd(errorCount, "utf-8");
                if (StringUtil.isNotBlank(error)) {
                    error = error.substring("INFO - ".length());
                    String[] errorInfo = error.split("#epoint#");
                    totalError = Long.parseLong(errorInfo[0]);
                    errorInsert = Long.parseLong(errorInfo[3]);
                    errorUpdate = Long.parseLong(errorInfo[4]);
                    errorDelete = Long.parseLong(errorInfo[5]);
                }
            }
            // A new row gets a random guid and all counters. An existing row has its counters
            // overwritten, not added to, so the stored values always reflect the latest parse for
            // the batch.
            if (count == null) {
                count = new DxpTranscount();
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
                service.getDao().insert(count);
                service.getDao().commitTransaction();
            } else {
                // Flow guid and batch number are not reset here; only the counters and the
                // duration change.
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
                service.getDao().update(count);
                service.getDao().commitTransaction();
            }

            // When btxacount.log has a last line, fields 0 to 4 become source org, destination
            // org, catalog, table and column of a new watermark row. Each batch that produces the
            // file adds one more row.
            String btxaCount = logPath + File.separator + "btxacount.log";
            File fileBtxa = FileManagerUtil.createFile(btxaCount);
            if (fileBtxa.exists()) {
                String btxa = DxpFileUtil.readFromEnd(btxaCount, "utf-8");
                if (StringUtil.isNotBlank(btxa)) {
                    btxa = btxa.substring("INFO - ".length());
                    String[] btxaInfo = btxa.split("#epoint#");
                    BtxaWatermark btxamark = new BtxaWatermark();
                    btxamark.setRowGuid(UUID.randomUUID().toString());
                    btxamark.setFlowGuid(flowGuid);
                    btxamark.setBatchNum(batchNum);
                    btxamark.setSourceorg(btxaInfo[0]);
                    btxamark.setDestorg(btxaInfo[1]);
                    btxamark.setCatalog(btxaInfo[2]);
                    btxamark.setTablename(btxaInfo[3]);
                    btxamark.setColumnname(btxaInfo[4]);
                    btxamark.setOperatetime(new Date());
                    service.getDao().insert(btxamark);
                    service.getDao().commitTransaction();
                }
            }


            // count is non-null here, since both branches above assign it. Any error rows raise a
            // data alarm for the batch.
            if (count.getTotalError() > 0) {
                service.insertAlarm(EpointBoosterConstant.DATA_ALARM_TYPE, flowGuid, batchNum, "流程数据异常，请及时排查");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The DAO is closed here, and the caller goes on to call getDao() on the same service
            // for the final scheduler-log update.
            if (null != service) {
                service.getDao().close();
            }
        }
    }

    /**
     * Returns the path of jobruntemp/<flowGuid>/main.kjb, regenerating the folder when needed.
     * Regeneration happens when the folder is missing, when md5.properties is missing, when either
     * the local md5 or the Redis value (hash DXP_FLOW_MD5, field flowGuid;nodeGuid) is blank or
     * the two differ, or when main.kjb itself is absent. Before regenerating, the folder is
     * deleted so task files from an older version do not linger.
     */
    private String getMainKjb(String flowGuid, String nodeGuid) {
        String mainKjbPath = "";
        String md5FilePath = "";
        String md5 = "";
        DxpXxlExecuteService service = null;
        FrameAttachInfoNewService9 attachService = null;
        RedisCacheUtil redis = null;
        try {
            service = new DxpXxlExecuteService();
            attachService = new FrameAttachInfoNewService9();
            String jobRunTemp = ClassPathUtil.getDeployWarPath() + "jobruntemp"
                    + File.separator + flowGuid;
            mainKjbPath = jobRunTemp + File.separator + "main.kjb";
            md5FilePath = jobRunTemp + File.separator + "md5.properties";

            File file = FileManagerUtil.createFile(jobRunTemp);
            // First run on this node: nothing is cached, so everything is built from attachments.
            if (!file.exists()) {
                JobLogger.log(jobRunTemp + " 文件夹不存在，开始生成kjb文件");
                md5 = generateKjb(file, service, attachService, flowGuid, nodeGuid, jobRunTemp);
            } else {
                File md5File = FileManagerUtil.createFile(md5FilePath);
                if (!md5File.exists()) {
                    JobLogger.log(md5FilePath + "文件不存在，重新生成kjb文件：" + flowGuid);
                    FileManagerUtil.deleteFile(jobRunTemp);
                    md5 = generateKjb(file, service, attachService, flowGuid, nodeGuid, jobRunTemp);
                } else {
                    String localMD5 = DxpFileUtil.getPropContent(md5FilePath, "md5");
                    redis = new RedisCacheUtil();
                    String redisMD5 = redis.hget("DXP_FLOW_MD5", flowGuid + ";" + nodeGuid);
                    // A blank Redis value also forces regeneration, for example after the hash was
                    // cleared. The Redis field is set again at the end, so the next run matches.
                    if (StringUtil.isBlank(localMD5) || StringUtil.isBlank(redisMD5) || !localMD5.equals(redisMD5)) {
                        JobLogger.log(md5FilePath + "文件存在，但MD5值校验不相同，重新生成kjb文件");
                        FileManagerUtil.deleteFile(jobRunTemp);
                        md5 = generateKjb(file, service, attachService, flowGuid, nodeGuid, jobRunTemp);
                    } else {
                        // On the reuse path the returned md5 is the Redis value, which equals the
                        // local one here.
                        md5 = redisMD5;
                        File mainFile = FileManagerUtil.createFile(mainKjbPath);
                        // generateKjb names the job file after the flow attachment's file name. So
                        // this check passes after regeneration only when that attachment is called
                        // main.kjb; otherwise the exception below follows.
                        if (!mainFile.exists()) {
                            JobLogger.log(mainKjbPath + "文件不存在，重新生成kjb文件");
                            FileManagerUtil.deleteFile(jobRunTemp);
                            md5 = generateKjb(file, service, attachService, flowGuid, nodeGuid, jobRunTemp);
                        }
                        if (!mainFile.exists()) {
                            throw new RuntimeException("缺少可执行文件:main.kjb");
                        }
                    }

                }
            }
            // 根据集成模板将已保存的状态文件写回jobruntemp
            try {
                // integrationtemplate is written by generateKjb and is empty for non-integration
                // flows, in which case nothing is restored.
                String template = DxpFileUtil.getPropContent(md5FilePath, "integrationtemplate");
                if (StringUtil.isNotBlank(template) && ("com.quaralia.dxp.action.template.api.impl.SFTPToTableApiImpl".equals(template)
                        || "com.quaralia.dxp.action.template.api.impl.SFTPSyncApiImpl".equals(template))) {
                    // Attachments stored by saveSftpMd5ToDb use the flow guid as client guid. The
                    // first matching one overwrites the local copy, so the run resumes from the
                    // state the previous batch saved.
                    List<FrameAttachStorage> attachlist = attachService.getAttachStorageListByClientGuid(flowGuid);
                    for (FrameAttachStorage attach : attachlist) {
                        if ("sftp_download.properties".equals(attach.getAttachFileName())) {
                            FileManagerUtil.writeContentToFileByStream(jobRunTemp + File.separator, "sftp_download.properties", attach.getContent());
                            break;
                        }
                    }
                } else if (StringUtil.isNotBlank(template) && "com.quaralia.dxp.action.template.api.impl.TimeTransApiImpl".equals(template)) {
                    // Same restore as above for the last-update JSON used by time-based transfers.
                    List<FrameAttachStorage> attachlist = attachService.getAttachStorageListByClientGuid(flowGuid);
                    for (FrameAttachStorage attach : attachlist) {
                        if ("dxp_lastupdateinfo_0.json".equals(attach.getAttachFileName())) {
                            FileManagerUtil.writeContentToFileByStream(jobRunTemp + File.separator, "dxp_lastupdateinfo_0.json", attach.getContent());
                            break;
                        }
                    }
                }
            }catch (Exception e){
                // A failed restore is printed and ignored, so the run still starts even without
                // the previous state file.
                e.printStackTrace();
            }

            // Always records the md5 that was used, so the next trigger on this node can reuse the
            // files without regenerating.
            redis = new RedisCacheUtil();
            redis.hset("DXP_FLOW_MD5", flowGuid + ";" + nodeGuid, md5);
        } catch (Exception e) {
            JobLogger.log(e);
            // The cause is logged through JobLogger and replaced by a generic message.
            // callJavaCommand's catch then marks its scheduler log "-1".
            throw new RuntimeException("获取可执行文件失败！");
        } finally {
            if (service != null) {
                service.getDao().close();
            }
        }
        return mainKjbPath;
    }

    /**
     * Rebuilds the run folder from database attachments. It loads the flow and its task list,
     * rewrites the flow's job XML through getContentByKjbStream, and rewrites each task's
     * transformation XML through getContentByKtrStream. Each file is written under its
     * attachment's file name, and md5.properties is written last. A missing flow, attachment or
     * binary content, or empty generated XML, throws; getMainKjb reports that as a single failure.
     * The returned value is the flow's md5.
     */
    private String generateKjb(File file, DxpXxlExecuteService service, FrameAttachInfoNewService9 attachService,
                               String flowGuid, String nodeGuid, String jobRunTemp) throws Exception {
        file.mkdirs();
        String content = "";
        File attachFile = null;
        DxpFlowInfo flowInfo = service.getFlowInfoByGuid(flowGuid, nodeGuid);
        List<DxpTaskInfo> taskInfoList = service.getTaskInfoListByFlowGuid(flowGuid);
        // Both queries finish before the DAO is closed. The same service object is later passed to
        // getContentByKtrStream for topic-right lookups.
        service.getDao().close();
        if (null == flowInfo) {
            throw new RuntimeException("找不到可执行文件：流程信息不存在");
        }
        String md5 = flowInfo.getFlowMd5();

        FrameAttachStorage flowAttach = attachService.getAttachStorageDetail(flowInfo.getFlowAttachGuid());
        attachService.getDao().close();
        if (null == flowAttach) {
            throw new RuntimeException("找不到可执行文件：附件信息不存在");
        }
        InputStream flowIn = flowAttach.getContent();
        String fileName = flowAttach.getAttachFileName();
        if (null == flowIn) {
            throw new RuntimeException("找不到可执行文件：附件表中不存在流程文件二进制");
        }
        JobLogger.log(flowInfo.getFlowName() + "kjb文件开始生成！");

        content = getContentByKjbStream(flowIn, nodeGuid, flowInfo);

        if (StringUtil.isBlank(content)) {
            throw new RuntimeException("生成可执行main.kjb文件失败");
        }

        // Written before the task loop. If a later task fails, the folder is left without
        // md5.properties, and that alone forces regeneration on the next run.
        FileManagerUtil.writeContentToFile(jobRunTemp + File.separator, fileName, content);
        content = "";

        attachFile = FileManagerUtil.createFile(jobRunTemp + File.separator + fileName);
        if (!attachFile.exists()) {
            throw new RuntimeException("生成可执行main.kjb文件失败");
        }
        JobLogger.log(flowInfo.getFlowName() + "kjb文件生成成功！");
        for (DxpTaskInfo task : taskInfoList) {
            FrameAttachStorage taskAttach = attachService.getAttachStorageDetail(task.getTaskAttachGuid());
            attachService.getDao().close();
            if (null == taskAttach) {
                throw new RuntimeException("找不到可执行文件：附件信息不存在:" + task.getTaskAttachGuid());
            }
            fileName = taskAttach.getAttachFileName();
            InputStream TaskIn = taskAttach.getContent();
            if (null == TaskIn) {
                throw new RuntimeException("找不到可执行文件：附件表中不存转换在文件二进制");
            }

            content = getContentByKtrStream(TaskIn, nodeGuid, fileName, service, flowInfo);

            if (StringUtil.isBlank(content)) {
                throw new RuntimeException("生成可执行转换文件失败");
            }

            FileManagerUtil.writeContentToFile(jobRunTemp + File.separator, fileName, content);
            attachFile = FileManagerUtil.createFile(jobRunTemp + File.separator + fileName);
            if (!attachFile.exists()) {
                throw new RuntimeException("生成可执行转换文件失败：" + task.getTaskAttachGuid());
            }
        }

        // md5.properties ties the cache together: getMainKjb reads md5 and integrationtemplate,
        // and callJavaCommand reads livyPath, hdpType, xms and xmx. hdpType is copied from system
        // config at generation time, so changing it takes effect only after regeneration.
        Map<String, String> md5Map = new HashMap<>();
        md5Map.put("md5", md5);
        md5Map.put("livyPath", String.valueOf(flowInfo.getLivyPath()));
        md5Map.put("hdpType", ConfigUtil.getConfigValue("hdpType"));
        md5Map.put("xms", String.valueOf(flowInfo.getXms()));
        md5Map.put("xmx", String.valueOf(flowInfo.getXmx()));

        // 将集成模板标记保存到md5文件中，执行时据此将对应状态文件写入jobruntemp
        String template = "";
        // templateClass is read only for integration flows. Other flow types store an empty
        // template, so getMainKjb restores no state file for them.
        if (EpointBoosterConstant.FLOW_TYPE_INTEGRATION.equals(flowInfo.getFlowType())) {
            template = JsonUtil.jsonToMap(flowInfo.getFlowConfig()).get("templateClass").toString();
        }
        md5Map.put("integrationtemplate", template);

        DxpFileUtil.writeProperties(jobRunTemp + File.separator + "md5.properties", md5Map);

        return md5;
    }

    /**
     * Keytab setup for non-CDC Kafka consumer steps. It reads topicguid, topicuser and
     * kafkaGroupId from the flow config, and returns "" when no topic user is set, so the step
     * gets an empty Kerberos path. Otherwise it writes the first attachment of the matching topic
     * right into a folder named jobRunTemp followed by topic_<topicguid>, and makes sure the
     * shared admin keytabs and the JAAS file exist under kettle/bin/kafka.
     */
    private String generateKafkaKeytab(DxpXxlExecuteService service, String flowGuid, String nodeGuid,
                                       String jobRunTemp) throws Exception {
        String filePath = "";
        DxpFlowInfo flowInfo = service.getFlowInfoByGuid(flowGuid, nodeGuid);
        service.getDao().close();
        if (null == flowInfo) {
            throw new RuntimeException("找不到可执行文件：流程信息不存在");
        }
        Record config = JsonUtil.jsonToObject(flowInfo.getFlowConfig(), Record.class);
        String rowguid = config.getStr("topicguid");
        String principal = config.getStr("topicuser");
        String groupname = config.getStr("kafkaGroupId");
        // topic_ plus the guid is appended directly to the given path, with no separator added.
        jobRunTemp = jobRunTemp + "topic_" + rowguid;
        if (StringUtil.isBlank(principal)) {
            return "";
        }
        FileManagerUtil.createFile(jobRunTemp).mkdirs();

        DxpKafkaTopicRight topicRight = service.getTopicRight(rowguid, principal, groupname);
        List<FrameAttachStorage> attachStorage = new FrameAttachInfoNewService9().getAttachStorageListByClientGuid(topicRight.getKeytabAttachguid());
        if (attachStorage == null || attachStorage.isEmpty()) {
            throw new RuntimeException("找不到认证文件");
        }
        filePath = jobRunTemp + File.separator + attachStorage.get(0).getAttachFileName();
        File keytabFile = FileManagerUtil.createFile(filePath);
        // An existing keytab is never rewritten. A changed keytab in the database reaches this
        // node only after the local file is removed.
        if (!keytabFile.exists()) {
            FileUtils.writeByteArrayToFile(keytabFile, IOUtils.toByteArray(attachStorage.get(0).getContent()));
        }
        try {
            String binPath = ClassPathUtil.getDeployWarPath() + "kettle" + File.separator + "bin" + File.separator + "kafka" + File.separator;
            File kafka = FileManagerUtil.createFile(binPath);
            if (!kafka.exists()) {
                kafka.mkdirs();
            }
            // The shared admin keytabs and the JAAS file are created only when missing. Any
            // failure here is reported as a missing admin credential file.
            List<FrameAttachStorage> attachStorages = new DxpXxlExecuteService().getKafkaKeyTab();
            if (attachStorages != null && !attachStorages.isEmpty()) {
                for (FrameAttachStorage attach : attachStorages) {
                    File keytab = FileManagerUtil.createFile(binPath + attach.getAttachFileName());
                    if (!keytab.exists()) {
                        keytab.createNewFile();
                        FileManagerUtil.writeContentToFileByStream(keytab, attach.getContent());
                    }
                }
            }
            File jaas = FileManagerUtil.createFile(binPath + "epoint.jaas.conf");
            if (!jaas.exists()) {
                jaas.createNewFile();
                FileManagerUtil.writeContentToFileByStream(jaas, DxpKafkaUtil.getKafkaJass(null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("找不到kafka管理员认证文件");
        }

        return filePath;
    }

    /**
     * Keytab setup for non-CDC Kafka producer steps. It reads topicId and topicUser, which are
     * different keys from the consumer config, and returns "" without a topic user. It first makes
     * sure the shared admin keytabs and JAAS file exist under kettle/bin/kafka, then writes the
     * first keytab of the topic right with authority W to kettle/bin/kafka/topic_<topicId>/,
     * keeping any file already there.
     */
    private String generateProducerKeytab(DxpXxlExecuteService service,
                                          DxpFlowInfo flowInfo) throws IOException {
        Record config = JsonUtil.jsonToObject(flowInfo.getFlowConfig(), Record.class);
        String rowguid = config.getStr("topicId");
        String principal = config.getStr("topicUser");
        String binPath = ClassPathUtil.getDeployWarPath() + "kettle" + File.separator + "bin" + File.separator + "kafka" + File.separator;
        if (StringUtil.isBlank(principal)) {
            return "";
        }
        try {
            File kafka = FileManagerUtil.createFile(binPath);
            if (!kafka.exists()) {
                kafka.mkdirs();
            }
            List<FrameAttachStorage> attachStorages = new DxpXxlExecuteService().getKafkaKeyTab();
            if (attachStorages != null && !attachStorages.isEmpty()) {
                for (FrameAttachStorage attach : attachStorages) {
                    File keytab = FileManagerUtil.createFile(binPath + attach.getAttachFileName());
                    if (!keytab.exists()) {
                        keytab.createNewFile();
                        FileManagerUtil.writeContentToFileByStream(keytab, attach.getContent());
                    }
                }
            }
            File jaas = FileManagerUtil.createFile(binPath + "epoint.jaas.conf");
            if (!jaas.exists()) {
                jaas.createNewFile();
                FileManagerUtil.writeContentToFileByStream(jaas, DxpKafkaUtil.getKafkaJass(null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("找不到kafka管理员认证文件");
        }

        // W selects the topic right used for producing. The first attachment of that right is
        // taken as the keytab.
        DxpKafkaTopicRight topicRight = service.getTopicRightByAuth(rowguid, principal, "W");
        List<FrameAttachStorage> attachStorage = new FrameAttachInfoNewService9().getAttachStorageListByClientGuid(topicRight.getKeytabAttachguid());
        if (attachStorage == null || attachStorage.isEmpty()) {
            throw new RuntimeException("找不到认证文件");
        }
        String filePath = binPath + "topic_" + rowguid + File.separator + attachStorage.get(0).getAttachFileName();
        File keytabFile = FileManagerUtil.createFile(filePath);
        if (!keytabFile.exists()) {
            FileUtils.writeByteArrayToFile(keytabFile, IOUtils.toByteArray(attachStorage.get(0).getContent()));
        }
        return filePath;
    }

    /**
     * Keytab setup for CDC Kafka steps, taken from the Kafka data source's extended info instead
     * of a topic right. It returns "" when that data source has no principal. Every attachment
     * ending in .keytab is written into jobRunTemp if not already present, and the returned path
     * is the last such file in list order. When none ends in .keytab, the result stays "". The
     * shared admin keytabs and JAAS file are then ensured as in the other keytab methods.
     */
    private String generateSuperKeytab(File file, String jobRunTemp) throws Exception {
        file.mkdirs();

        String filePath = "";
        DataSourceExtendInfoService extendService = new DataSourceExtendInfoService();
        DataSourceExtendInfo kafka = extendService.getDataSourceExtendInfoByDsId(extendService.getKafkaDs().getDsID());
        if (StringUtil.isBlank(kafka.getPrincipal())) {
            return filePath;
        }
        List<FrameAttachStorage> attachStorage = new FrameAttachInfoNewService9().getAttachStorageListByClientGuid(kafka.getKeytabAttachguid());
        if (attachStorage == null || attachStorage.isEmpty()) {
            throw new RuntimeException("找不到认证文件");
        }
        for (FrameAttachStorage attach : attachStorage) {
            // Non-keytab attachments, such as configuration files stored alongside, are skipped.
            if (!attach.getAttachFileName().endsWith(".keytab")) {
                continue;
            }
            filePath = jobRunTemp + File.separator + attach.getAttachFileName();
            File keytabFile = FileManagerUtil.createFile(filePath);
            if (!keytabFile.exists()) {
                FileUtils.writeByteArrayToFile(keytabFile, IOUtils.toByteArray(attach.getContent()));
            }
        }
        try {
            String binPath = ClassPathUtil.getDeployWarPath() + "kettle" + File.separator + "bin" + File.separator + "kafka" + File.separator;
            File superkafka = FileManagerUtil.createFile(binPath);
            if (!superkafka.exists()) {
                superkafka.mkdirs();
            }
            List<FrameAttachStorage> attachStorages = new DxpXxlExecuteService().getKafkaKeyTab();
            if (attachStorages != null && !attachStorages.isEmpty()) {
                for (FrameAttachStorage attach : attachStorages) {
                    File keytab = FileManagerUtil.createFile(binPath + attach.getAttachFileName());
                    if (!keytab.exists()) {
                        keytab.createNewFile();
                        FileManagerUtil.writeContentToFileByStream(keytab, attach.getContent());
                    }
                }
            }
            File jaas = FileManagerUtil.createFile(binPath + "epoint.jaas.conf");
            if (!jaas.exists()) {
                jaas.createNewFile();
                FileManagerUtil.writeContentToFileByStream(jaas, DxpKafkaUtil.getKafkaJass(null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("找不到kafka管理员认证文件");
        }

        return filePath;
    }

    /**
     * Stores a file as an attachment whose client guid is the batch number and whose tag is
     * flowlog. The info and storage records get separate random guids, linked through
     * attachStorageGuid. The input stream is closed in finally, right after addFrameAttach
     * returns, so that call must consume the content before returning. The returned info supplies
     * the attachGuid kept on the scheduler log.
     */
    private FrameAttachInfo saveFileToDb(String filepath, String fileName, String batchNum) throws Exception {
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
        } finally {
            if (content != null) {
                content.close();
            }
            if (frameAttachInfoNewService != null) {
                frameAttachInfoNewService.getDao().close();
            }
        }
    }

    /**
     * Resolves a connection by this node and the connection's name. For SFTP, only username,
     * encrypted password, host and port are filled, parsed from a host:port server name such as
     * dbhost:22. Other types get a full DatabaseMeta from the data source's DataBaseApi. When no
     * data source matches, or anything throws (for example a server name without a port), the
     * original meta is returned, so the job keeps its own connection settings.
     */
    private DatabaseMeta getDataBaseMeta(DatabaseMeta dataBaseMeta, String nodeGuid, String dsType) {
        DatabaseMeta meta = null;
        DataSourceExtendInfoService dsInfoService = null;
        DataBaseApi dbApi = null;
        DxpFlowInfoApi flowInfoApi = null;
        try {
            dsInfoService = new DataSourceExtendInfoService();
            ViewDataSource dataSource = dsInfoService.getDsInfoByNodeGuidAndDsName(nodeGuid,
                    dataBaseMeta.getName());
            if (null != dataSource) {
                DataSourceConfig config = dsInfoService.changeDsToDatasourceConfig(dataSource);
                String[] server = config.getServerName().split(":");
                String hostName = server[0];
                String port = server[1];
                String userName = config.getUsername();
                String pwd = config.getPassword();
                if (StringUtil.isNotBlank(dsType) && "SFTP".equalsIgnoreCase(dsType)) {
                    meta = new DatabaseMeta();
                    meta.setUsername(userName);
                    meta.setPassword(DecryptUtil.encryptPassword(pwd));
                    meta.setHostname(hostName);
                    meta.setDBPort(port);
                } else {
                    flowInfoApi = new DxpFlowInfoApiImpl();
                    dbApi = flowInfoApi.getDataBaseApi(dataSource);
                    meta = dbApi.getDatabaseMeta();
                    dbApi.closeDao();
                }
            } else {
                meta = dataBaseMeta;
            }
        } catch (Exception e) {
            meta = dataBaseMeta;
            JobLogger.log(e);
        } finally {
            if (dsInfoService != null) {
                dsInfoService.close();
            }
        }
        return meta;
    }

    /**
     * Parses the flow's job XML, swaps every connection for this node's version, rewrites the
     * first SFTP_Sync entry's source and target credentials, and replaces the path parameters with
     * folders under this flow's jobruntemp. It returns the resulting XML.
     */
    private String getContentByKjbStream(InputStream flowIn, String nodeGuid, DxpFlowInfo flowinfo) throws Exception {
        String content = "";
        // 通过流获取XML转换文件
        String kjbStr = IOUtils.toString(flowIn, StandardCharsets.UTF_8);
        Document doc = DxpFileUtil.stringToDocument(kjbStr);
        Node root = doc.getDocumentElement();
        JobMeta jobmeta = new JobMeta();
        jobmeta.loadXML(root, "main.kjb", null, null, true, null);

        // 获取databaseMeta
        List<DatabaseMeta> dbs = jobmeta.getDatabases();
        // The loop iterates over a copy while removing and re-adding at the same index in the
        // job's own list, so each replacement keeps its position.
        List<DatabaseMeta> dataBases = new ArrayList<>(dbs);
        if (!dataBases.isEmpty()) {
            for (int i = 0; i < dataBases.size(); i++) {
                DatabaseMeta db = dataBases.get(i);
                DatabaseMeta dbMeta = getDataBaseMeta(db, nodeGuid, null);
                // A MySQL connection without an explicit serverTimezone option gets GMT+8. The
                // option is set on the resolved meta, which is the original object when the lookup
                // fell back.
                if ("mysql".equalsIgnoreCase(db.getPluginId()) && !db.getAttributes().containsKey("EXTRA_OPTION_MYSQL.serverTimezone")) {
                    dbMeta.getAttributes().put("EXTRA_OPTION_MYSQL.serverTimezone", "GMT+8");
                }
                jobmeta.removeDatabase(i);
                jobmeta.addDatabase(i, dbMeta);
            }
        }
        // 替换SFTP同步作业项的连接信息
        List<JobEntryCopy> entryCopys = jobmeta.getJobCopies();
        // Copied for the same reason as the databases: the job's entry list is changed by index
        // inside the loop.
        List<JobEntryCopy> JobEntryCopys = new ArrayList<>();
        JobEntryCopys.addAll(entryCopys);
        // Only the first SFTP_Sync entry is rewritten, because the loop breaks after it. Source
        // and target are resolved separately through the SFTP branch of getDataBaseMeta, so the
        // passwords passed on are already encrypted by it.
        if (!JobEntryCopys.isEmpty()) {
            for (int i = 0; i < JobEntryCopys.size(); i++) {
                JobEntryCopy jobEntryCopy = JobEntryCopys.get(i);
                if ("SFTP_Sync".equalsIgnoreCase(jobEntryCopy.getEntry().getPluginId())) {
                    SFTPSync jobentry = (SFTPSync) jobEntryCopy.getEntry();
                    DatabaseMeta sourceDbMeta = new DatabaseMeta();
                    sourceDbMeta.setName(jobentry.getDataSource());
                    DatabaseMeta newSourceDbMeta = getDataBaseMeta(sourceDbMeta, nodeGuid, "SFTP");
                    jobentry.setServerName(newSourceDbMeta.getHostname());
                    jobentry.setServerPort(newSourceDbMeta.getDatabasePortNumberString());
                    jobentry.setUserName(newSourceDbMeta.getUsername());
                    jobentry.setPassword(newSourceDbMeta.getPassword());

                    DatabaseMeta targetDbMeta = new DatabaseMeta();
                    targetDbMeta.setName(jobentry.getTargetDataSource());
                    DatabaseMeta newTargetDbMeta = getDataBaseMeta(targetDbMeta, nodeGuid, "SFTP");
                    jobentry.setTargetServerName(newTargetDbMeta.getHostname());
                    jobentry.setTargetServerPort(newTargetDbMeta.getDatabasePortNumberString());
                    jobentry.setTargetUserName(newTargetDbMeta.getUsername());
                    jobentry.setTargetPassword(newTargetDbMeta.getPassword());
                    jobEntryCopy.setEntry(jobentry);
                    jobmeta.removeJobEntry(i);
                    jobmeta.addJobEntry(i, jobEntryCopy);
                    break;
                }
            }

        }

        String flowguid = flowinfo.getRowGuid();

        // Parameters are replaced only when the job declares both SFTP paths, or the last-update
        // path. In either case every declared parameter is erased first, then exactly four
        // definitions are added. Otherwise the job's parameters stay as loaded.
        String[] parameters = jobmeta.listParameters();
        if (Arrays.asList(parameters).contains("SFTP_LOCALPATH") && Arrays.asList(parameters).contains("SFTP_MD5PATH")) {
            jobmeta.eraseParameters();
            jobmeta.addParameterDefinition("FROMOUGUID", flowinfo.getSourceOuGuid(), "");
            jobmeta.addParameterDefinition("TARGETOUGUID", flowinfo.getTargetOuGuid(), "");
            jobmeta.addParameterDefinition("SFTP_LOCALPATH", ClassPathUtil.getDeployWarPath() + "jobruntemp" + "/" + flowguid + "/" + "local", "");
            jobmeta.addParameterDefinition("SFTP_MD5PATH", ClassPathUtil.getDeployWarPath() + "jobruntemp" + "/" + flowguid + "/" + "sftp_download.properties", "");
        } else if (Arrays.asList(parameters).contains("DXP_LASTUPDATEINFO_PATH")) {
            jobmeta.eraseParameters();
            jobmeta.addParameterDefinition("FROMOUGUID", flowinfo.getSourceOuGuid(), "");
            jobmeta.addParameterDefinition("TARGETOUGUID", flowinfo.getTargetOuGuid(), "");
            jobmeta.addParameterDefinition("DXP_LASTUPDATEINFO_PATH", ClassPathUtil.getDeployWarPath() + "jobruntemp" + "/" + flowguid + "/" + "dxp_lastupdateinfo_0.json", "");
            jobmeta.addParameterDefinition("DXP_LASTUPDATEINFO_PATH_WITHOUTSuffix", ClassPathUtil.getDeployWarPath() + "jobruntemp" + "/" + flowguid + "/" + "dxp_lastupdateinfo", "");
        }
        content = jobmeta.getXML();
        return content;
    }

    private String getContentByKtrStream(InputStream taskIn, String nodeGuid, String fileName, DxpXxlExecuteService service, DxpFlowInfo flowInfo) throws Exception {
        String content = "";
        // 通过流获取XML转换文件
        String ktrStr = IOUtils.toString(taskIn, StandardCharsets.UTF_8);
        // Same conversion as the job file, but into a TransMeta. The file name given here is the
        // one used when loading the XML.
        Document doc = DxpFileUtil.stringToDocument(ktrStr);
        Node root = doc.getDocumentElement();
        TransMeta transMeta = new TransMeta();
        transMeta.loadXML(root, fileName, null, null, true, new Variables(), null);
        // 获取databaseMeta
        List<DatabaseMeta> dbs = transMeta.getDatabases();
        // Connections are replaced by index on the transformation's own list while iterating this
        // copy. The MySQL timezone rule matches the one for job files.
        List<DatabaseMeta> dataBases = new ArrayList<>();
        dataBases.addAll(dbs);
        if (null != dataBases && !dataBases.isEmpty()) {
            for (int i = 0; i < dataBases.size(); i++) {
                DatabaseMeta db = dataBases.get(i);
                DatabaseMeta dbMeta = getDataBaseMeta(db, nodeGuid, null);
                if ("mysql".equalsIgnoreCase(db.getPluginId()) && !db.getAttributes().containsKey("EXTRA_OPTION_MYSQL.serverTimezone")) {
                    dbMeta.getAttributes().put("EXTRA_OPTION_MYSQL.serverTimezone", "GMT+8");
                }

                transMeta.removeDatabase(i);
                transMeta.addDatabase(i, dbMeta);
            }
        }
        // 获取相应步骤中所用到的配置文件内容，写入到对应位置
        List<StepMeta> stepList = transMeta.getSteps();
        // Each Kafka step gets a keytab path. Transformations whose name contains CDC use the
        // data-source keytab from generateSuperKeytab; others use topic-specific keytabs. An empty
        // path means the topic or data source has no principal.
        for (StepMeta stepMeta : stepList) {
            if ("KafkaConsumer".equals(stepMeta.getStepID())) {
                if (transMeta.getName().contains("CDC")) {
                    String jobRunTemp = ClassPathUtil.getDeployWarPath() + "kettle" + File.separator + "bin";
                    File file = FileManagerUtil.createFile(jobRunTemp);
                    String keyPath = generateSuperKeytab(file, jobRunTemp);
                    ((KafkaConsumerMeta) stepMeta.getStepMetaInterface()).setKeberosPath(keyPath);
                } else {
                    String jobRunTemp = ClassPathUtil.getDeployWarPath() + "kettle" + File.separator + "bin" + File.separator + "kafka";
                    String keyPath = generateKafkaKeytab(service, flowInfo.getRowGuid(), nodeGuid, jobRunTemp);
                    ((KafkaConsumerMeta) stepMeta.getStepMetaInterface()).setKeberosPath(keyPath);
                }

            } else if ("KafkaProducer".equals(stepMeta.getStepID())) {
                // Producer steps follow the same CDC split, with generateProducerKeytab choosing
                // the write-authority topic right.
                if (transMeta.getName().contains("CDC")) {
                    String jobRunTemp = ClassPathUtil.getDeployWarPath() + "kettle" + File.separator + "bin";
                    File file = FileManagerUtil.createFile(jobRunTemp);
                    String keyPath = generateSuperKeytab(file, jobRunTemp);
                    ((KafkaProducerMeta) stepMeta.getStepMetaInterface()).setKeberosPath(keyPath);
                } else {
                    String keyPath = generateProducerKeytab(service, flowInfo);
                    ((KafkaProducerMeta) stepMeta.getStepMetaInterface()).setKeberosPath(keyPath);
                }
            } else if ("HBaseInput".equals(stepMeta.getStepID())) {
                // HBase steps take cluster settings from the data source with the same name as the
                // step's named cluster. The ZooKeeper value must be host:port, split into host and
                // port. krb5.conf and user.keytab are fixed paths under KETTLE_HOME/bin.
                HBaseInputMeta meta = (HBaseInputMeta) stepMeta.getStepMetaInterface();
                DataSourceExtendInfoService dsInfoService = new DataSourceExtendInfoService();
                ViewDataSource hadoopCluster = dsInfoService.getDsInfoByNodeGuidAndDsName(nodeGuid, meta.getNamedCluster().getName());
                meta.getNamedCluster().setZooKeeperHost(hadoopCluster.getZookeeperHostname().split(":")[0]);
                meta.getNamedCluster().setZooKeeperPort(hadoopCluster.getZookeeperHostname().split(":")[1]);
                meta.getNamedCluster().setHdfsUsername(hadoopCluster.getLoginUser());
                meta.getNamedCluster().setHdfsPassword(hadoopCluster.getLoginPwd());
                meta.getNamedCluster().setHbaseUnsecure(hadoopCluster.getZookeeperPath());
                meta.getNamedCluster().setKrb5Conf(EpointBoosterConstant.KETTLE_HOME + File.separator + "bin" + File.separator + "krb5.conf");
                meta.getNamedCluster().setUserKeyTab(EpointBoosterConstant.KETTLE_HOME + File.separator + "bin" + File.separator + "user.keytab");
            } else if ("HBaseOutput".equals(stepMeta.getStepID())) {
                // Same cluster resolution as for HBase input, applied to the output step's named
                // cluster.
                HBaseOutputMeta meta = (HBaseOutputMeta) stepMeta.getStepMetaInterface();
                DataSourceExtendInfoService dsInfoService = new DataSourceExtendInfoService();
                ViewDataSource hadoopCluster = dsInfoService.getDsInfoByNodeGuidAndDsName(nodeGuid, meta.getNamedCluster().getName());
                meta.getNamedCluster().setZooKeeperHost(hadoopCluster.getZookeeperHostname().split(":")[0]);
                meta.getNamedCluster().setZooKeeperPort(hadoopCluster.getZookeeperHostname().split(":")[1]);
                meta.getNamedCluster().setHdfsUsername(hadoopCluster.getLoginUser());
                meta.getNamedCluster().setHdfsPassword(hadoopCluster.getLoginPwd());
                meta.getNamedCluster().setHbaseUnsecure(hadoopCluster.getZookeeperPath());
                meta.getNamedCluster().setKrb5Conf(EpointBoosterConstant.KETTLE_HOME + File.separator + "bin" + File.separator + "krb5.conf");
                meta.getNamedCluster().setUserKeyTab(EpointBoosterConstant.KETTLE_HOME + File.separator + "bin" + File.separator + "user.keytab");
            }
        }

        // The transformation is serialised with all replacements applied, and generateKjb writes
        // it under the task attachment's file name.
        content = transMeta.getXML();
        return content;
    }

    /**
     * Saves a run's state file so the next run can restore it. The first existing attachment for
     * the flow named either sftp_download.properties or dxp_lastupdateinfo_0.json is deleted. Then
     * a new attachment with tag sftpmd5, client guid equal to the flow guid and a fresh pair of
     * guids is added. getMainKjb restores it by that client guid. The stream is closed in finally
     * after addFrameAttach returns.
     */
    private void saveSftpMd5ToDb(String filepath, String fileName, String flowguid) throws Exception {
        InputStream content = new FileInputStream(FileManagerUtil.createFile(filepath));
        FrameAttachInfoNewService9 frameAttachInfoNewService = null;
        try {
            frameAttachInfoNewService = new FrameAttachInfoNewService9();
            List<FrameAttachStorage> attachlist = frameAttachInfoNewService.getAttachStorageListByClientGuid(flowguid);
            for (FrameAttachStorage attach : attachlist) {
                if ("sftp_download.properties".equals(attach.getAttachFileName())
                        || "dxp_lastupdateinfo_0.json".equals(attach.getAttachFileName())) {
                    attach.setContent(content);
                    frameAttachInfoNewService.deleteAttachByAttachGuid(attach.getAttachGuid());
                    break;
                }
            }
            String attachId = UUID.randomUUID().toString();
            String storagetId = UUID.randomUUID().toString();
            FrameAttachInfo info = new FrameAttachInfo();
            info.setAttachFileName(fileName);
            info.setAttachGuid(attachId);
            info.setAttachStorageGuid(storagetId);
            info.setCliengGuid(flowguid);
            info.setCliengTag("sftpmd5");
            FrameAttachStorage storage = new FrameAttachStorage();
            storage.setAttachFileName(fileName);
            storage.setAttachGuid(storagetId);
            storage.setCliengGuid(flowguid);
            storage.setContent(content);
            storage.setCliengTag("sftpmd5");
            frameAttachInfoNewService.addFrameAttach(storage, info);
        } finally {
            content.close();
            if (frameAttachInfoNewService != null) {
                frameAttachInfoNewService.getDao().close();
            }
        }
    }
}
