/*
 * Runs one scheduled data-exchange flow as a separate Kettle process on this node and records how
 * it ended. execute first confirms that this node is registered and that the flow has no running
 * scheduler-log record. callJavaCommand then has getMainKjb make sure jobruntemp/<flowGuid> holds
 * current job and transformation files, rebuilding them from attachment storage through
 * generateKjb when the local md5 and the Redis md5 disagree. It launches the Kettle command,
 * records a scheduler log in the database and in a Redis sorted set, and waits for the process to
 * exit. checkKettleProcessStatus reads marker files to set the final status, stores zipped logs
 * and transfer counts, and raises alarms.
 */
package com.quaralia.dxp.quartz.task;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.zip.ZipUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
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
import com.quaralia.dxp.xxl.task.DxpXxlExecuteService;
import com.quaralia.etl.trans.step.sftpsync.SFTPSync;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;
import com.quaralia.third.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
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
import org.quartz.JobExecutionException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Each call creates its own services and closes their DAOs; the only instance state is the logger
 * and the two stream fields, which every call on the same instance shares.
 */
public class QuartzExecute {
    private Logger log = LogUtil.getLog(QuartzExecute.class);
    /**
     * Both stream fields are handed to every ProcessHelper this instance creates, and
     * callJavaCommand's finally block waits on them when they are non-null.
     */
    private LineBufferedStream inputStream = null;
    private LineBufferedStream errorStream = null;

    /**
     * kettle任务执行方法
     * 
     * @param param:流程guid;本节点guid
     * @throws JobExecutionException
     */
    public void execute(String param) throws JobExecutionException {
        // Starts empty so that the finally log line has a value even when param cannot be split.
        String flowGuid = "";
        // xxl日志id
        String xxlLogId = "";
        // 服务guid
        String serverGuid = "";
        // xxl任务id
        String xxlJobId = "";
        // Any exception from the checks or the run, including the RuntimeExceptions rethrown by
        // the helpers, is caught below, so no JobExecutionException reaches the Quartz caller.
        try {
            // 检查节点是否正常注册
            serverGuid = checkServer();
            // An empty result means the management side matched no record for this node's ids, so
            // the run is skipped without an error.
            if (StringUtil.isBlank(serverGuid)) {
                log.info("当前节点未注册，缺少注册配置信息");
                return;
            }

            // 检查任务是否可执行
            String[] params = param.split(";");
            // param must have the form "flowGuid;nodeGuid"; for example "F1;N1" gives flowGuid F1
            // and nodeGuid N1. Input with no semicolon throws ArrayIndexOutOfBoundsException on
            // the next line, which the catch below logs.
            flowGuid = params[0];
            String nodeGuid = params[1];
            // True means the scheduler log already holds a running record for this flow, so this
            // trigger returns and a second copy of the same flow is not started.
            if (checkFlowSchedulerLog(flowGuid)) {
                return;
            }
            // 构建kettle执行命令
            callJavaCommand(flowGuid, nodeGuid, serverGuid, xxlJobId, xxlLogId);

        }
        catch (Exception e) {
            // The flow is only logged as forcibly stopped; the exception is printed and not
            // rethrown.
            log.info("强行终止任务========:" + param);
            e.printStackTrace();
        }
        finally {
            log.info("任务执行结束=========" + flowGuid);
        }
    }

    /**
     * Reads nodeguid and serverguid from keys/node.properties under the lib path and asks the
     * service how many node records match the pair. It returns serverguid when at least one
     * matches and an empty string when none do. It throws when either property is blank.
     */
    private String checkServer() {
        DxpXxlExecuteService service = null;
        String returnServerGuid = "";
        try {
            service = new DxpXxlExecuteService();
            String nodePath = ClassPathUtil.getLibPath() + "keys/node.properties";
            String nodeGuid = DxpFileUtil.getPropContent(nodePath, "nodeguid");
            String serverGuid = DxpFileUtil.getPropContent(nodePath, "serverguid");
            if (StringUtil.isNotBlank(nodeGuid) && StringUtil.isNotBlank(serverGuid)) {
                // Only a positive count fills returnServerGuid; with zero the method returns the
                // initial empty string and execute skips the run.
                int count = service.getNodeDetail(nodeGuid, serverGuid);
                if (count > 0) {
                    returnServerGuid = serverGuid;
                }
            }
            else {
                // This throw is caught by the catch just below and rethrown as a new
                // RuntimeException with the same message.
                throw new RuntimeException("当前服务尚未在管理端注册或注册失败");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Only the message is kept; the original stack trace is printed here and is not
            // attached to the new exception.
            throw new RuntimeException(e.getMessage());
        }
        finally {
            if (null != service) {
                // Runs on success and on failure, so the DAO opened by the service is closed on
                // every exit after construction.
                service.getDao().close();
            }
        }
        return returnServerGuid;
    }

    /**
     * 执行kettle任务
     *
     * @param flowGuid:流程guid
     * @param nodeGuid:本节点guid
     * @param serverGuid:注册服务guid
     * @param xxlJobId：xxl 运行任务id
     */
    private void callJavaCommand(String flowGuid, String nodeGuid, String serverGuid, String xxlJobId,
            String xxlLogId) {
        // Prepares the executable files, launches Kettle, and keeps the scheduler log in step with
        // the process. The row is inserted once the PID is known, added to Redis, removed from
        // Redis after exit, and finished by checkKettleProcessStatus. On any failure the process
        // is destroyed, the row is saved with status -1, and a RuntimeException is thrown.
        String batchNum = "";
        DxpXxlExecuteService service = null;
        DxpSchedulerLog dsl = null;
        Date startTime = new Date();
        Process process = null;
        // Records whether the database row exists yet, so the catch block updates it instead of
        // inserting a second row.
        boolean logInserted = false;
        String livyPath = "";
        String hdpType = "";
        // Defaults from the global config. They are parsed before the try, so a missing or
        // non-numeric value throws NumberFormatException before any log row exists.
        int xms = Integer.parseInt(ConfigUtil.getConfigValue("xms"));
        int xmx = Integer.parseInt(ConfigUtil.getConfigValue("xmx"));
        try {
            service = new DxpXxlExecuteService();
            EpointKettleInitUtil util = new EpointKettleInitUtil();
            // The local port is stored on the log row and also passed to the Kettle command.
            int port = NetUtil.getLocalPort();
            // The batch number is 14 digits of yyyyMMddHHmmss, an underscore, then flowGuid. It
            // names the log directory, the log zip, the attachment client guid and the transcount
            // row.
            batchNum = EpointDateUtil.convertDate2String(new Date(), "yyyyMMddHHmmss") + "_" + flowGuid;
            // 任务信息
            dsl = new DxpSchedulerLog();
            // Each run gets a fresh row guid, while flowGuid groups all runs of a flow. No status
            // is set until the run ends or fails.
            dsl.setRowguid(UUID.randomUUID().toString());
            dsl.setNodeGuid(nodeGuid);
            dsl.setServerGuid(serverGuid);
            dsl.setFlowGuid(flowGuid);
            dsl.setBatchNum(batchNum);
            dsl.setStartTime(startTime);
            dsl.setPort(String.valueOf(port));

            List<String> commandList = null;


            // Must run before md5.properties is read below, because it may delete and regenerate
            // the whole flow directory, including that file.
            String mainPath = getMainKjb(flowGuid, nodeGuid);
            log.info("开始执行任务=========" + flowGuid);


            // 从kettle参数配置md5文件中获取该任务可执行文件的路径
            String md5FilePath = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator + flowGuid
                    + File.separator + "md5.properties";

            // Same md5.properties that generateKjb writes with the keys md5, livyPath, hdpType,
            // xms, xmx and integrationtemplate.
            hdpType = DxpFileUtil.getPropContent(md5FilePath, "hdpType");
            livyPath = DxpFileUtil.getPropContent(md5FilePath, "livyPath");
            // 根据md5文件中的xms,xmx值执行命令参数
            String xmsString = DxpFileUtil.getPropContent(md5FilePath, "xms");
            String xmxString = DxpFileUtil.getPropContent(md5FilePath, "xmx");
            // A blank hdpType is replaced with the literal hdpType, and a blank livyPath with two
            // quote characters, so getKettleCommand never gets an empty argument in those
            // positions.
            if (StringUtil.isBlank(hdpType)) {
                hdpType = "hdpType";
            }
            // Per-flow heap sizes override the config defaults only when present; for example
            // xms=512 in md5.properties replaces whatever the config gave.
            if (StringUtil.isNotBlank(xmsString)) {
                xms = Integer.parseInt(xmsString);
            }
            if (StringUtil.isNotBlank(xmxString)) {
                xmx = Integer.parseInt(xmxString);
            }
            if (StringUtil.isBlank(livyPath)) {
                livyPath = "\"\"";
            }
            // The command carries heap sizes, the main.kjb path, the port, livy path, hdp type,
            // flowGuid and batchNum; the batch number is how the process and
            // checkKettleProcessStatus agree on the log directory.
            commandList = util.getKettleCommand(xms, xmx, mainPath, port, livyPath, hdpType, flowGuid, batchNum);
            log.info(commandList);
            // The helper starts the process and lets log listeners be attached afterwards.
            ProcessHelper processHelper = new ProcessHelper(inputStream, errorStream);
            // 执行文件方法 更改此方法 记录日志 并结束任务
            File workPath = FileManagerUtil.createFile(EpointBoosterConstant.KETTLE_HOME + File.separator + "bin");
            // The working directory is KETTLE_HOME/bin, so relative paths used by the Kettle
            // scripts resolve there.
            process = processHelper.runCommand(commandList, xxlJobId, workPath);


            //记录info日志
            String infoLogPath = EpointBoosterConstant.KETTLE_HOME + File.separator + "logs" + File.separator
                    + batchNum + File.separator;
            // KETTLE_HOME/logs/<batchNum>/ is the directory checkKettleProcessStatus scans for
            // marker files, zips and finally deletes.
            File infoFilePath = FileManagerUtil.createFile(infoLogPath);
            if (!infoFilePath.exists()) {
                infoFilePath.mkdirs();
            }
            // Each message the helper passes on is appended to info.txt with a ###### prefix and
            // CRLF. A write failure is only printed, so logging problems never stop the run.
            processHelper.addLog(new ILogMsg() {

                @Override
                public void log(String msg) {
                    try {
                        FileUtils.writeStringToFile(FileManagerUtil.createFile(infoLogPath + "info.txt"),
                                "######" + msg + "\r\n", "utf-8", true);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            });

            // The PID is set before the insert, so the stored row identifies the operating-system
            // process.
            int pid = util.getPID(process);
            dsl.setPid(String.valueOf(pid));

            //在数据库中记录调度日志
            service.insertSchedulerLog(dsl);
            // Set immediately after the insert, so a later failure updates this row rather than
            // inserting a duplicate.
            logInserted = true;
            // Committed and closed before the potentially long waitFor, so the row is persisted
            // while the process runs.
            service.getDao().commitTransaction();
            service.getDao().close();

            //在redis中记录调度日志
            String dslJson = JsonUtil.objectToJson(dsl);
            RedisCacheUtil redisUtil = new RedisCacheUtil();
            // Redis sorted set keyed by flowGuid, scored by start time in milliseconds, with the
            // log's JSON as member.
            redisUtil.zadd(dsl.getFlowGuid(), dsl.getStartTime().getTime(), dslJson);

            // Blocks until Kettle exits. The exit value is not read; the outcome comes from the
            // marker files in the batch log directory.
            process.waitFor();
            redisUtil = new RedisCacheUtil();
            dslJson = JsonUtil.objectToJson(dsl);
            // dsl is unchanged between the two serialisations, so this JSON equals the member
            // added above and the zrem removes that running entry.
            redisUtil.zrem(dsl.getFlowGuid(), new String[]{dslJson});

            // Sets the final status, attachment guid and counts, and adds the finished record back
            // to Redis.
            checkKettleProcessStatus(flowGuid, batchNum, service, dsl);

        }
        catch (Exception e) {
            // Destroying the process first stops Kettle from continuing after the run has been
            // marked failed.
            if (null != process) {
                process.destroy();
            }
            if (null != dsl) {
                dsl.setStatus("-1");
                dsl.setEndTime(new Date());
                // Choosing update or insert by logInserted keeps exactly one database row per run,
                // even when the failure comes before or after the insert.
                if (logInserted) {
                    service.getDao().update(dsl);
                }
                else {
                    service.insertSchedulerLog(dsl);
                }
                service.getDao().commitTransaction();
                service.getDao().close();
                String dslJson = JsonUtil.objectToJson(dsl);
                RedisCacheUtil redisUtil = new RedisCacheUtil();
                // The failed record is added under the same flow key and start-time score as the
                // running one.
                redisUtil.zadd(dsl.getFlowGuid(), dsl.getStartTime().getTime(), dslJson);
            }
            log.error("", e);
            // The exception is logged in full, then rethrown with only its message.
            throw new RuntimeException(e.getMessage());
        }
        finally {
            if (null != service) {
                // Closes the DAO on every path, including the ones where it was already closed
                // above.
                service.getDao().close();
            }
            if (null != inputStream) {
                // Waits for the stream readers to finish so their output is flushed before the
                // method returns.
                inputStream.waitUntilClose();
            }
            if (null != errorStream) {
                errorStream.waitUntilClose();
            }
        }
    }

    /**
     * 调度日志中检查当前任务状态
     */
    private boolean checkFlowSchedulerLog(String flowGuid) {
        // Returns true when the service counts any running scheduler-log rows for the flow, which
        // makes execute skip the trigger.
        boolean status = false;
        DxpXxlExecuteService service = null;
        try {
            service = new DxpXxlExecuteService();
            // 根据流程guid查询调度日志表，查询该流程任务的运行状态
            int count = service.getRunningSchedulerLog(flowGuid);
            if (count > 0) {
                status = true;
            }
        }
        catch (Exception e) {
            log.error(e);
            // Rethrown errors reach execute's catch, so a failed lookup also prevents the run.
            throw new RuntimeException(e.getMessage());
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }
        return status;
    }

    /**
     * 执行完成后验证运行状态
     *
     * @param flowGuid dsl:
     */
    private void checkKettleProcessStatus(String flowGuid, String batchNum, DxpXxlExecuteService service,
            DxpSchedulerLog dsl) {
        // End time is taken on entry, so it marks process exit and not the end of the zip and
        // attachment work.
        Date endTime = new Date();
        // -1 stays the status when the log directory exists but holds none of the three marker
        // files.
        String runStatus = "-1";
        // The flow record decides whether run-state files are copied back to attachment storage,
        // where getMainKjb restores them before the next run.
        DxpFlowInfo flowInfo = service.getFlowInfoByGuid(flowGuid);
        //云原生 需求 sftp 追加 md5  保存到附件中
        if (EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_FILE.equals(flowInfo.getIntegrationType())) {
            try {
                String jobRunTemp = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator + flowGuid;
                File file = FileManagerUtil.createFile(jobRunTemp);

                String[] files = file.list();
                for (String fileName : files) {
                    // sftp_download.properties is the SFTP md5 file that getContentByKjbStream
                    // points SFTP_MD5PATH at; saving it keeps download state across rebuilds of
                    // the directory.
                    if ("sftp_download.properties".equals(fileName)) {
                        //将md5文件信息保存到附件中
                        saveSftpMd5ToDb(jobRunTemp + File.separator + "sftp_download.properties",
                                "sftp_download.properties", flowGuid);
                        break;
                    }
                }

            }
            catch (Exception e) {
                log.error(e);
                throw new RuntimeException(e.getMessage());
            }
        }
        //云原生 增量 追加 
        else if (EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_STORAGETABLE.equals(flowInfo.getIntegrationType())) {
            // Storage-table flows must have templateClass in their flowConfig JSON; without it get
            // returns null and toString throws.
            String template = JsonUtil.jsonToMap(flowInfo.getFlowConfig()).get("templateClass").toString();
            if ("com.quaralia.dxp.action.template.api.impl.TimeTransApiImpl".equals(template)) {
                try {
                    String jobRunTemp = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator + flowGuid;
                    File file = FileManagerUtil.createFile(jobRunTemp);

                    String[] files = file.list();
                    for (String fileName : files) {
                        // dxp_lastupdateinfo_0.json is the incremental-sync state file named by
                        // DXP_LASTUPDATEINFO_PATH; only the TimeTrans template saves it.
                        if ("dxp_lastupdateinfo_0.json".equals(fileName)) {
                            //将md5文件信息保存到附件中
                            saveSftpMd5ToDb(jobRunTemp + File.separator + "dxp_lastupdateinfo_0.json",
                                    "dxp_lastupdateinfo_0.json", flowGuid);
                            break;
                        }
                    }

                }
                catch (Exception e) {
                    log.error(e);
                    throw new RuntimeException(e.getMessage());
                }
            }
        }


        // Same directory that callJavaCommand created for info.txt and passed to Kettle through
        // batchNum.
        String logPath = EpointBoosterConstant.KETTLE_HOME + File.separator + "logs" + File.separator + batchNum;
        try {
            boolean fileExist = false;
            File file = FileManagerUtil.createFile(logPath);
            if (file.exists()) {
                fileExist = true;
                String[] files = file.list();
                // error.log sets 0 and stops the scan, warnning.log sets 2 and stops, and
                // success.log sets 1 but the scan continues. For example, [success.log, error.log]
                // gives 0, while [warnning.log, error.log] gives 2. The result therefore depends
                // on the order that File.list returns.
                for (String fileName : files) {
                    if ("error.log".equals(fileName)) {
                        runStatus = "0";
                        break;
                    }
                    else if ("success.log".equals(fileName)) {
                        runStatus = "1";
                    }
                    else if ("warnning.log".equals(fileName)) {
                        runStatus = "2";
                        break;
                    }
                }
            }
            else {
                // With no log directory the run is stored as -1 here; the code below then writes
                // -1 again with an empty attachGuid.
                dsl.setStatus("-1");
                dsl.setEndTime(endTime);
                service.getDao().update(dsl);
                service.getDao().commitTransaction();
                service.getDao().close();
            }

            // Stays empty when no zip was stored, so the log row then has no attachment.
            String attachGuid = "";
            if (fileExist) {
                // 日志文件 压缩
                String zipPath = logPath + File.separator + batchNum + ".zip";
                // The two count files and stepstatus.txt are left out of the zip; the count files
                // are read separately by insertTransCount.
                List<File> fileList = new ArrayList<>();
                // listFiles runs before the zip is created, so the zip never includes itself.
                for (File f : file.listFiles()) {
                    if ("transsuccesscount.log".equalsIgnoreCase(f.getName())
                            || "transerrorcount.log".equalsIgnoreCase(f.getName())
                            || "stepstatus.txt".equalsIgnoreCase(f.getName())) {
                        // 这些文件不用压缩到日志文件中
                    }
                    else if ("info.txt".equalsIgnoreCase(f.getName())) {
                        // info.txt is zipped only when no marker file set a status, the case where
                        // the raw process output is most useful.
                        if ("-1".equals(runStatus)) {
                            fileList.add(f);
                        }
                    }
                    else {
                        fileList.add(f);
                    }
                }
                File[] fileArray = new File[fileList.size()];
                fileList.toArray(fileArray);
                // The zip is written inside the log directory itself, as <batchNum>.zip.
                ZipUtil.doZip(fileArray, logPath + File.separator + batchNum + ".zip");
                File zipFile = FileManagerUtil.createFile(zipPath);
                // The attachment is stored under client guid batchNum with tag flowlog, and its
                // guid goes on the log row.
                if (zipFile.exists()) {
                    // 日志文件存入附件
                    FrameAttachInfo attach = saveFileToDb(logPath + File.separator + batchNum + ".zip",
                            batchNum + ".zip", batchNum);
                    attachGuid = attach.getAttachGuid();
                }
                // 本次运行任务存入 dxp_transcount
                insertTransCount(logPath, service, flowGuid, batchNum);
                // The whole batch directory, zip included, is deleted only after the attachment
                // and counts are saved.
                FileManagerUtil.deleteFile(logPath);
            }

            // Final values written to the same row inserted in callJavaCommand.
            dsl.setStatus(runStatus);
            dsl.setEndTime(endTime);
            dsl.setAttachGuid(attachGuid);

            service.getDao().update(dsl);
            service.getDao().commitTransaction();
            service.getDao().close();
            String dslJson = JsonUtil.objectToJson(dsl);
            // The running member was removed after waitFor, so this leaves the finished record in
            // the flow's sorted set.
            new RedisCacheUtil().zadd(dsl.getFlowGuid(), dsl.getStartTime().getTime(), dslJson);
            // 保存预警数据
            if ("-1".equals(runStatus)) {
                // Alarms are raised only for -1 (no outcome recorded) and 0 (error.log present);
                // statuses 1 and 2 raise none.
                service.insertAlarm(EpointBoosterConstant.RUNNING_ALARM_TYPE, flowGuid, batchNum, "流程异常中断，请及时排查");
            }
            else if ("0".equals(runStatus)) {
                service.insertAlarm(EpointBoosterConstant.RUNNING_ALARM_TYPE, flowGuid, batchNum, "流程运行失败，请及时排查");
            }
        }
        catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Builds the per-batch transfer statistics from the last line of the two count files. The
     * statistics are inserted, or updated when a row for the batch exists, and a data alarm
     * follows when any errors were counted. Missing files leave the matching counters at zero.
     */
    private void insertTransCount(String logPath, DxpXxlExecuteService service, String flowGuid, String batchNum) {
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
            // Looking up by batchNum makes a repeated call for the same batch update its row
            // instead of adding another.
            DxpTranscount count = service.getDxpTransCountByBatchNum(batchNum);
            String successCount = logPath + File.separator + "transsuccesscount.log";
            String errorCount = logPath + File.separator + "transerrorcount.log";
            File fileSuccess = FileManagerUtil.createFile(successCount);
            File fileError = FileManagerUtil.createFile(errorCount);
            if (fileSuccess.exists()) {
                // Only the last line is used; it must start with the 7-character prefix INFO -
                // that is stripped below.
                String success = DxpFileUtil.readFromEnd(successCount, "utf-8");
                if (StringUtil.isNotBlank(success)) {
                    // After the prefix, fields are split on the separator literal. For example,
                    // fields 120, 3.6, 15, 100, 20, 0 give total 120, length round(3.6)=4, 15
                    // seconds, and 100 inserts, 20 updates, 0 deletes.
                    success = success.substring("INFO - ".length(), success.length());
                    String[] successInfo = success.split("#epoint#");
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
                    // The error line uses the same layout, but only fields 0 and 3 to 5 are read;
                    // length and time come from the success file alone.
                    error = error.substring("INFO - ".length(), error.length());
                    String[] errorInfo = error.split("#epoint#");
                    totalError = Long.parseLong(errorInfo[0]);
                    errorInsert = Long.parseLong(errorInfo[3]);
                    errorUpdate = Long.parseLong(errorInfo[4]);
                    errorDelete = Long.parseLong(errorInfo[5]);
                }
            }
            // Both branches set the same ten counters; only the key fields and the
            // insert-or-update call differ.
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
            }
            else {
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

            // Reads the stored total, so any error row in the batch raises a data alarm.
            if (count.getTotalError() > 0) {
                // 保存预警数据
                service.insertAlarm(EpointBoosterConstant.DATA_ALARM_TYPE, flowGuid, batchNum, "流程数据异常，请及时排查");
            }
        }
        catch (Exception e) {
            // A malformed or short count line is printed and swallowed; no transcount row is
            // written, but checkKettleProcessStatus carries on.
            e.printStackTrace();
        }
        finally {
            // Closes the DAO of the service that the caller passed in, not a private one.
            service.getDao().close();
        }

    }

    /**
     * 生成文件中读取可执行文件
     *
     * @param flowGuid：流程
     *            guid 本地节点注册
     *            guid 任务
     *            guid
     * @return
     */
    private String getMainKjb(String flowGuid, String nodeGuid) {
        // Makes sure jobruntemp/<flowGuid> holds up-to-date executable files and returns the
        // main.kjb path. It rebuilds when the directory or md5.properties is missing, when the
        // local and Redis md5 values differ or are blank, or when main.kjb is gone. It then
        // restores saved state files for SFTP and TimeTrans templates and stores the md5 in Redis.
        String mainKjbPath = "";
        String md5FilePath = "";
        String md5 = "";

        DxpXxlExecuteService service = null;
        FrameAttachInfoNewService9 attachService = null;
        RedisCacheUtil redis = null;
        try {
            service = new DxpXxlExecuteService();
            attachService = new FrameAttachInfoNewService9();
            // 流程
            String jobRunTemp = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator + flowGuid;
            // 流程可执行文件路径
            mainKjbPath = jobRunTemp + File.separator + "main.kjb";
            // md5文件路径
            md5FilePath = jobRunTemp + File.separator + "md5.properties";
            // 本地生成的flowGuid目录
            File file = FileManagerUtil.createFile(jobRunTemp);
            // A first run on this node has no directory, so everything is generated from storage.
            if (!file.exists()) {
                // 生成可执行文件
                md5 = generateKjb(file, service, attachService, flowGuid, nodeGuid, md5, jobRunTemp);
            }
            else {
                // 本地存在路径文件，读取md5文件验证文件是否一致
                File md5File = FileManagerUtil.createFile(md5FilePath);
                // Without md5.properties the directory cannot be validated, so it is deleted and
                // rebuilt.
                if (!md5File.exists()) {
                    // 需要删除主目录 下面文件及文件夹
                    FileManagerUtil.deleteFile(jobRunTemp);

                    // 生成可执行文件
                    md5 = generateKjb(file, service, attachService, flowGuid, nodeGuid, md5, jobRunTemp);
                }
                else {
                    // 获取本地md5文件中的md5值
                    String localMD5 = DxpFileUtil.getPropContent(md5FilePath, "md5");
                    // redis中获取md5值
                    redis = new RedisCacheUtil();

                    // Hash DXP_FLOW_MD5, field flowGuid;nodeGuid; this method writes it at its
                    // end, so a later change to the value forces a rebuild.
                    String redisMD5 = redis.hget("DXP_FLOW_MD5", flowGuid + ";" + nodeGuid);
                    if (!StringUtil.isBlank(localMD5) && !StringUtil.isBlank(redisMD5)
                            && localMD5.equals(redisMD5)) {
                        // 本地文件与redis中数据一致，无需更新可执行文件 main.kjb
                        md5 = redisMD5;
                        // 判断main.kjb文件是否存在
                        File mainFile = FileManagerUtil.createFile(mainKjbPath);
                        // When the md5 values match but main.kjb is gone, the rebuild passes
                        // redisMD5 on, so generateKjb keeps that value rather than the flow's
                        // stored md5.
                        if (!mainFile.exists()) {
                            //需要删除主目录 下面文件及文件夹
                            FileManagerUtil.deleteFile(jobRunTemp);
                            //不存在可执行文件，入库读取数据生成
                            md5 = generateKjb(file, service, attachService, flowGuid, nodeGuid, md5, jobRunTemp);
                        }
                        // Checks the file system again after a possible rebuild; a still-missing
                        // main.kjb aborts the run.
                        if (!mainFile.exists()) {
                            throw new RuntimeException("缺少可执行文件:main.kjb");
                        }
                    }
                    else {
                        //需要删除主目录 下面文件及文件夹
                        FileManagerUtil.deleteFile(jobRunTemp);
                        // 生成可执行文件
                        md5 = generateKjb(file, service, attachService, flowGuid, nodeGuid, md5, jobRunTemp);
                    }
                }
            }
            //云原生 需求 sftp 追加 md5获取 
            try {
                // integrationtemplate is written by generateKjb only for integration-type flows;
                // otherwise it is empty and nothing is restored.
                String template = DxpFileUtil.getPropContent(md5FilePath, "integrationtemplate");
                if (StringUtil.isNotBlank(template)
                        && ("com.quaralia.dxp.action.template.api.impl.SFTPToTableApiImpl".equals(template)
                                || "com.quaralia.dxp.action.template.api.impl.SFTPSyncApiImpl".equals(template))) {
                    // The copy saved by saveSftpMd5ToDb after the last run overwrites the local
                    // file, so state carries over rebuilt directories.
                    List<FrameAttachStorage> attachlist = attachService.getAttachStorageListByClientGuid(flowGuid);
                    for (FrameAttachStorage attach : attachlist) {
                        if ("sftp_download.properties".equals(attach.getAttachFileName())) {
                            FileManagerUtil.writeContentToFileByStream(jobRunTemp + File.separator,
                                    "sftp_download.properties", attach.getContent());
                            break;
                        }

                    }
                }
                else if (StringUtil.isNotBlank(template)
                        && "com.quaralia.dxp.action.template.api.impl.TimeTransApiImpl".equals(template)) {

                    List<FrameAttachStorage> attachlist = attachService.getAttachStorageListByClientGuid(flowGuid);
                    for (FrameAttachStorage attach : attachlist) {
                        if ("dxp_lastupdateinfo_0.json".equals(attach.getAttachFileName())) {
                            FileManagerUtil.writeContentToFileByStream(jobRunTemp + File.separator,
                                    "dxp_lastupdateinfo_0.json", attach.getContent());
                            break;
                        }

                    }
                }
            }
            catch (Exception e) {
                // Restore failures are printed and ignored; the run proceeds without the saved
                // state file.
                e.printStackTrace();
            }

            // redis中更新md5值
            redis = new RedisCacheUtil();
            // Written on every call, so the next run compares against this md5, which may be empty
            // when no md5 was found.
            redis.hset("DXP_FLOW_MD5", flowGuid + ";" + nodeGuid, md5);
        }
        catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e.getMessage());
        }
        finally {
            if (service != null) {
                service.getDao().close();
            }
        }
        // Returned as jobruntemp/<flowGuid>/main.kjb whichever branch ran above.
        return mainKjbPath;
    }

    /**
     * 生成可执行文件
     *
     * @param file：本地路径
     *            文件夹
     * @param service：Epoint
     *            服务类
     * @param attachService：附服务类
     * @param flowGuid：流程
     *            guid
     * @param nodeGuid：节点
     *            guid
     * @param md5：md5
     * @param jobRunTemp：文件
     *            生成文件路径
     * @return
     * @throws Exception
     */
    private String generateKjb(File file, DxpXxlExecuteService service, FrameAttachInfoNewService9 attachService,
            String flowGuid, String nodeGuid, String md5, String jobRunTemp) throws Exception {
        // Writes the flow's job file and each task's transformation file, rewritten for this node,
        // then md5.properties. md5.properties is written last, so any failure leaves the directory
        // without it and the next getMainKjb deletes and rebuilds.
        file.mkdirs();
        String content = "";
        File attachFile = null;
        // 流程
        DxpFlowInfo flowInfo = service.getFlowInfoByGuid(flowGuid, nodeGuid);
        // 任务
        List<DxpTaskInfo> taskInfoList = service.getTaskInfoListByFlowGuid(flowGuid);
        // Flow and task records are loaded before the DAO is closed, so the rest works from memory
        // and attachment storage.
        service.getDao().close();
        if (null == flowInfo) {
            throw new RuntimeException("找不到可执行文件：流程信息不存在");
        }

        // 获取md5值
        if (StringUtil.isBlank(md5)) {
            // A non-blank md5 from the caller wins; otherwise the flow record's md5 is used.
            md5 = flowInfo.getFlowMd5();
        }
        // 获取流程附件ID
        FrameAttachStorage flowAttach = attachService.getAttachStorageDetail(flowInfo.getFlowAttachGuid());
        // Closed after each attachment lookup; the service is used again in the task loop.
        attachService.getDao().close();
        if (null == flowAttach) {
            throw new RuntimeException("找不到可执行文件：附件信息不存在");
        }

        // 获取流程二进制文件
        InputStream flowIn = flowAttach.getContent();
        String fileName = flowAttach.getAttachFileName();
        if (null == flowIn) {
            throw new RuntimeException("找不到可执行文件：附件表中不存在流程文件二进制");
        }

        // 根据流程数据库 连接配置 获取可执行文件字符串
        content = getContentByKjbStream(flowIn, nodeGuid, flowInfo);
        // The job XML is rewritten with this node's data sources and run-state paths; blank output
        // aborts the build.
        if (StringUtil.isBlank(content)) {
            throw new RuntimeException("生成可执行main.kjb文件失败");
        }

        // 项目路径
        FileManagerUtil.writeContentToFile(jobRunTemp + File.separator, fileName, content);
        // Clears the job XML before the task loop reuses the variable.
        content = "";
        attachFile = FileManagerUtil.createFile(jobRunTemp + File.separator + fileName);
        if (!attachFile.exists()) {
            throw new RuntimeException("生成可执行main.kjb文件失败");
        }

        // 轮询获取流程中任务
        for (DxpTaskInfo task : taskInfoList) {

            // Each task's attachment must exist and have content, or the build stops with the
            // task's attachment guid in the message.
            FrameAttachStorage taskAttach = attachService.getAttachStorageDetail(task.getTaskAttachGuid());
            attachService.getDao().close();
            if (null == taskAttach) {
                throw new RuntimeException("找不到可执行文件：附件信息不存在:" + task.getTaskAttachGuid());
            }
            // 获取流程中转换名称
            fileName = taskAttach.getAttachFileName();
            InputStream TaskIn = taskAttach.getContent();
            if (null == TaskIn) {
                throw new RuntimeException("找不到可执行文件：附件表中不存转换在文件二进制");
            }

            // Written under the attachment's own file name, which is the name the job file refers
            // to.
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
        // 增加写入md5
        Map<String, String> md5Map = new HashMap<>();
        // These keys are what callJavaCommand reads back for heap sizes, livy path and hdp type,
        // and what getMainKjb reads for md5 and the template.
        md5Map.put("md5", md5);
        md5Map.put("livyPath", String.valueOf(flowInfo.getLivyPath()));
        md5Map.put("hdpType", ConfigUtil.getConfigValue("hdpType"));
        md5Map.put("xms", String.valueOf(flowInfo.getXms()));
        md5Map.put("xmx", String.valueOf(flowInfo.getXmx()));

        // 云原生启停 更新  增加写入  集成模板
        String template = "";
        if (EpointBoosterConstant.FLOW_TYPE_INTEGRATION.equals(flowInfo.getFlowType())) {
            // Integration flows must have templateClass in flowConfig; other flow types store an
            // empty template.
            template = JsonUtil.jsonToMap(flowInfo.getFlowConfig()).get("templateClass").toString();
        }
        md5Map.put("integrationtemplate", template);
        DxpFileUtil.writeProperties(jobRunTemp + File.separator + "md5.properties", md5Map);
        return md5;
    }

    /**
     * 启用kafka 生成认证文件
     *
     * @param service
     * @param jobRunTemp：
     *            项目文件路径
     * @return
     * @throws Exception
     */
    private String generateKafkaKeytab(DxpXxlExecuteService service, String flowGuid, String nodeGuid,
            String jobRunTemp) throws Exception {

        // Writes the flow's per-topic consumer keytab and returns its path. It also writes the
        // shared admin keytabs and JAAS file into kettle/bin/kafka when they are missing.
        // topicguid, topicuser and kafkaGroupId from flowConfig select the topic right whose
        // keytab attachments are used.
        String filePath = "";
        // 流程
        DxpFlowInfo flowInfo = service.getFlowInfoByGuid(flowGuid, nodeGuid);
        service.getDao().close();
        if (null == flowInfo) {
            throw new RuntimeException("找不到可执行文件：流程信息不存在");
        }

        Record config = JsonUtil.jsonToObject(flowInfo.getFlowConfig(), Record.class);
        String rowguid = config.getStr("topicguid");
        String principal = config.getStr("topicuser");
        String groupname = config.getStr("kafkaGroupId");
        // No separator is added; with the caller's .../kettle/bin/kafka this gives the directory
        // .../kettle/bin/kafkatopic_<topicguid>.
        jobRunTemp = jobRunTemp + "topic_" + rowguid;
        FileManagerUtil.createFile(jobRunTemp).mkdirs();
        DxpKafkaTopicRight topicRight = service.getTopicRight(rowguid, principal, groupname);

        List<FrameAttachStorage> attachStorage = new FrameAttachInfoNewService9()
                .getAttachStorageListByClientGuid(topicRight.getKeytabAttachguid());
        if (attachStorage == null || attachStorage.isEmpty()) {
            throw new RuntimeException("找不到认证文件");
        }
        // Only the first attachment of the topic right is written.
        filePath = jobRunTemp + File.separator + attachStorage.get(0).getAttachFileName();
        File keytabFile = FileManagerUtil.createFile(filePath);
        if (!keytabFile.exists()) {
            // An existing file is kept, so a changed keytab in storage reaches disk only after the
            // local file is removed.
            FileUtils.writeByteArrayToFile(keytabFile, IOUtils.toByteArray(attachStorage.get(0).getContent()));
        }
        try {
            String binPath = ClassPathUtil.getDeployWarPath() + "kettle" + File.separator + "bin" + File.separator
                    + "kafka" + File.separator;
            File kafka = FileManagerUtil.createFile(binPath);
            if (!kafka.exists()) {
                kafka.mkdirs();
            }
            // Admin keytabs are copied by file name and only when absent; an existing file is
            // never refreshed.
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

            // epoint.jaas.conf is created only if missing, from DxpKafkaUtil.getKafkaJass(null).
            File jaas = FileManagerUtil.createFile(binPath + "epoint.jaas.conf");
            if (!jaas.exists()) {
                jaas.createNewFile();
                FileManagerUtil.writeContentToFileByStream(jaas, DxpKafkaUtil.getKafkaJass(null));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure in the admin-file step is reported with one fixed message, and the
            // original cause is only printed.
            throw new RuntimeException("找不到kafka管理员认证文件");
        }

        return filePath;
    }

    /**
     * Writes the admin Kafka files first, then the producer keytab of the topic right with auth W,
     * and returns its path under kettle/bin/kafka/topic_<topicId>/. It reads topicId and
     * topicUser, keys that differ from the consumer's topicguid and topicuser.
     */
    private String generateProducerKeytab(DxpXxlExecuteService service, DxpFlowInfo flowInfo) throws IOException {
        String binPath = ClassPathUtil.getDeployWarPath() + "kettle" + File.separator + "bin" + File.separator
                + "kafka" + File.separator;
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
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("找不到kafka管理员认证文件");
        }

        Record config = JsonUtil.jsonToObject(flowInfo.getFlowConfig(), Record.class);
        String rowguid = config.getStr("topicId");
        String principal = config.getStr("topicUser");
        // W selects the write right; the returned right's keytab attachment is the one written.
        DxpKafkaTopicRight topicRight = service.getTopicRightByAuth(rowguid, principal, "W");

        List<FrameAttachStorage> attachStorage = new FrameAttachInfoNewService9()
                .getAttachStorageListByClientGuid(topicRight.getKeytabAttachguid());
        if (attachStorage == null || attachStorage.isEmpty()) {

            throw new RuntimeException("找不到认证文件");
        }
        // Unlike the consumer path, a separator sits between kafka and topic_<id>.
        String filePath = binPath + "topic_" + rowguid + File.separator + attachStorage.get(0).getAttachFileName();
        File keytabFile = FileManagerUtil.createFile(filePath);
        if (!keytabFile.exists()) {
            FileUtils.writeByteArrayToFile(keytabFile, IOUtils.toByteArray(attachStorage.get(0).getContent()));
        }
        return filePath;
    }

    /**
     * Used for CDC consumers: writes every .keytab attachment of the Kafka data source's extended
     * info into jobRunTemp, then the shared admin files. It returns the path of the last .keytab
     * written, or an empty string when no attachment name ends in .keytab.
     */
    private String generateSuperKeytab(File file, String jobRunTemp) throws Exception {
        file.mkdirs();
        String filePath = "";
        DataSourceExtendInfoService extendService = new DataSourceExtendInfoService();
        DataSourceExtendInfo kafka = extendService
                .getDataSourceExtendInfoByDsId(extendService.getKafkaDs().getDsID());

        List<FrameAttachStorage> attachStorage = new FrameAttachInfoNewService9()
                .getAttachStorageListByClientGuid(kafka.getKeytabAttachguid());
        if (attachStorage == null || attachStorage.isEmpty()) {
            throw new RuntimeException("找不到认证文件");
        }
        for (FrameAttachStorage attach : attachStorage) {
            // Attachments with other suffixes are skipped; each match overwrites filePath, so the
            // last one in list order is returned.
            if (attach.getAttachFileName().endsWith(".keytab")) {
                filePath = jobRunTemp + File.separator + attach.getAttachFileName();
                File keytabFile = FileManagerUtil.createFile(filePath);

                if (!keytabFile.exists()) {
                    FileUtils.writeByteArrayToFile(keytabFile, IOUtils.toByteArray(attach.getContent()));
                }
            }
        }
        try {
            String binPath = ClassPathUtil.getDeployWarPath() + "kettle" + File.separator + "bin" + File.separator
                    + "kafka" + File.separator;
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
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("找不到kafka管理员认证文件");
        }

        return filePath;
    }

    /**
     * 把生成的日志文件存入数据库
     * 
     * @param filepath
     * @param fileName
     * @param batchNum
     * @return
     * @throws Exception
     */
    private FrameAttachInfo saveFileToDb(String filepath, String fileName, String batchNum) throws Exception {

        // Stores a log zip as an attachment: an info record and a storage record, both with client
        // guid batchNum and tag flowlog. The file stream opened here is consumed by addFrameAttach
        // and closed in finally.
        InputStream content = new FileInputStream(FileManagerUtil.createFile(filepath));
        FrameAttachInfoNewService9 frameAttachInfoNewService = null;
        try {
            frameAttachInfoNewService = new FrameAttachInfoNewService9();
            // 增加主表数据
            String attachId = UUID.randomUUID().toString();
            // 流程附件 ID
            String storagetId = UUID.randomUUID().toString();
            // 保存文件 附件表
            FrameAttachInfo info = new FrameAttachInfo();
            info.setAttachFileName(fileName);
            info.setAttachGuid(attachId);
            // The info record points at the storage record through this second UUID; the two guids
            // are independent.
            info.setAttachStorageGuid(storagetId);
            // 主表业务 Guid
            info.setCliengGuid(batchNum);
            // flowlog 为日志标签
            info.setCliengTag("flowlog");

            // 保存文件到 附件存储类
            FrameAttachStorage storage = new FrameAttachStorage();
            // 附件名
            storage.setAttachFileName(fileName);
            storage.setAttachGuid(storagetId);
            // 主表业务 标识
            storage.setCliengGuid(batchNum);
            // 存储附件 流
            storage.setContent(content);
            // flowlog 为日志标签
            storage.setCliengTag("flowlog");

            // Returns what the attachment service returns; checkKettleProcessStatus takes its
            // attachGuid.
            return frameAttachInfoNewService.addFrameAttach(storage, info);
        }
        finally {
            // The stream is closed even when addFrameAttach throws.
            content.close();
            if (frameAttachInfoNewService != null) {
                frameAttachInfoNewService.getDao().close();
            }
        }
    }

    /**
     * 将kettle中数据库连接去解密
     *
     * @param dataBaseMeta
     * @return
     */
    private DatabaseMeta getDataBaseMeta(DatabaseMeta dataBaseMeta, String nodeGuid, String dsType) {
        // Replaces a connection with the data source registered for this node under the same
        // connection name. SFTP lookups yield a bare DatabaseMeta carrying only host, port, user
        // and encrypted password. Other types are built by the DataBaseApi from the container.
        // With no match or any exception, the input meta is returned unchanged.
        DatabaseMeta meta = null;
        DataSourceExtendInfoService dsInfoService = null;
        DataBaseApi dbApi = null;
        DxpFlowInfoApi flowInfoApi = null;
        try {
            dsInfoService = new DataSourceExtendInfoService();
            ViewDataSource dataSource = dsInfoService.getDsInfoByNodeGuidAndDsName(nodeGuid,
                    dataBaseMeta.getName());
            if (null != dataSource) {
                // 获取数据库连接信息
                DataSourceConfig config = dsInfoService.changeDsToDatasourceConfig(dataSource);
                // serverName must be host:port; for example host:22 gives hostname host and port
                // 22. Without a colon, server[1] throws and the catch returns the input meta.
                String[] server = config.getServerName().split(":");
                String hostName = server[0];
                String port = server[1];
                String userName = config.getUsername();
                String pwd = config.getPassword();
                // SFTP 连接特殊处理
                if (StringUtil.isNotBlank(dsType) && "SFTP".equalsIgnoreCase(dsType)) {
                    // For SFTP only host, port, user and the encrypted password are used; the
                    // caller copies these four onto the job entry.
                    meta = new DatabaseMeta();
                    meta.setUsername(userName);
                    meta.setPassword(DecryptUtil.encryptPassword(pwd));
                    meta.setHostname(hostName);
                    meta.setDBPort(port);
                }
                else {
                    // The DataBaseApi is chosen per data source by the container's DxpFlowInfoApi
                    // and closed right after building the meta.
                    flowInfoApi = ContainerFactory.getContainInfo()
                            .getComponent(DxpFlowInfoApi.class);
                    dbApi = flowInfoApi.getDataBaseApi(dataSource);
                    meta = dbApi.getDatabaseMeta();
                    dbApi.closeDao();
                }
            }
            else {
                // With no registered source of that name, the connection from the file stays as it
                // is.
                meta = dataBaseMeta;
            }
        }
        catch (Exception e) {
            // 如果发生未知异常则直接返回原解析数据
            meta = dataBaseMeta;
            log.error(e);
            // The finally block below still runs after this return and closes the service.
            return meta;
        }
        finally {
            if (dsInfoService != null) {
                dsInfoService.close();
            }
        }
        return meta;
    }

    /**
     * 将流程转kjb的可执行文件中ds更改
     *
     * @param flowIn:
     *            流程全文件流
     * @param nodeGuid:本地注册节点
     *            guid
     * @return
     */
    private String getContentByKjbStream(InputStream flowIn, String nodeGuid, DxpFlowInfo flowinfo) throws Exception {
        // Parses the flow's job XML, adjusts its connections and its first SFTP_Sync entry for
        // this node, and may reset its parameters to local run-state paths. It returns the job
        // re-serialised as XML.
        String content = "";
        // 流转字符串文件
        String kjbStr = IOUtils.toString(flowIn, "utf-8");
        Document doc = DxpFileUtil.stringToDocument(kjbStr);
        Node root = doc.getDocumentElement();
        // 生成kettle可执行文件
        JobMeta jobmeta = new JobMeta();
        // Loaded as main.kjb with no repository, so the stored XML alone defines the job.
        jobmeta.loadXML(root, "main.kjb", null, null, true, null);
        // 获取数据库连接
        List<DatabaseMeta> dbs = jobmeta.getDatabases();
        // Iterating a copy keeps indexes stable while the loop removes and re-adds connections on
        // jobmeta.
        List<DatabaseMeta> dataBases = new ArrayList<>();
        dataBases.addAll(dbs);

        if (null != dataBases && !dataBases.isEmpty()) {
            for (int i = 0; i < dataBases.size(); i++) {
                // 数据解析转换中使用的 数据库源。直接读取流程配置的数据源即可
                if (EpointBoosterConstant.FLOW_TYPE_GOVERN.equals(flowinfo.getFlowType())) {
                    // Govern flows keep the connections in the file and only add a GMT+8
                    // serverTimezone option to MySQL connections that lack one.
                    DatabaseMeta db = dataBases.get(i);
                    if ("mysql".equalsIgnoreCase(db.getPluginId())) {
                        if (!db.getAttributes().containsKey("EXTRA_OPTION_MYSQL.serverTimezone")) {
                            db.getAttributes().put("EXTRA_OPTION_MYSQL.serverTimezone", "GMT+8");
                        }
                    }
                }
                // 云原生数据迁移 使用的 数据库源。需要转转换管理端存储的数据源信息一致
                else {
                    // Other flow types swap each connection for the node's registered one via
                    // getDataBaseMeta.
                    DatabaseMeta db = dataBases.get(i);
                    // 转换管理端数据库配置信息
                    DatabaseMeta dbMeta = getDataBaseMeta(db, nodeGuid, null);
                    // The presence check is on the original connection, while the option is
                    // written onto the replacement.
                    if ("mysql".equalsIgnoreCase(db.getPluginId())) {
                        if (!db.getAttributes().containsKey("EXTRA_OPTION_MYSQL.serverTimezone")) {
                            dbMeta.getAttributes().put("EXTRA_OPTION_MYSQL.serverTimezone", "GMT+8");
                        }
                    }
                    // 覆盖可执行文件中的数据库源
                    jobmeta.removeDatabase(i);
                    // Re-adding at index i keeps the connection order the job expects.
                    jobmeta.addDatabase(i, dbMeta);
                }
            }
        }
        // 获取组件中SFTP文件
        List<JobEntryCopy> entryCopys = jobmeta.getJobCopies();
        List<JobEntryCopy> JobEntryCopys = new ArrayList<>();
        // Entries are also iterated on a copy, because the matching entry is removed and re-added
        // by index.
        JobEntryCopys.addAll(entryCopys);
        if (null != JobEntryCopys && !JobEntryCopys.isEmpty()) {
            for (int i = 0; i < JobEntryCopys.size(); i++) {
                JobEntryCopy jobEntryCopy = JobEntryCopys.get(i);
                // Only the first SFTP_Sync entry is rewritten, because of the break below.
                if ("SFTP_Sync".equalsIgnoreCase(jobEntryCopy.getEntry().getPluginId())) {
                    SFTPSync jobentry = (SFTPSync)jobEntryCopy.getEntry();
                    // 获取源SFTP信息
                    DatabaseMeta sourceDbMeta = new DatabaseMeta();
                    // Only the name is set; getDataBaseMeta uses it to find the node's SFTP
                    // source.
                    sourceDbMeta.setName(jobentry.getDataSource());
                    // 转换管理端数据库配置信息
                    DatabaseMeta newSourceDbMeta = getDataBaseMeta(sourceDbMeta, nodeGuid, "SFTP");
                    //覆盖源SFTP信息
                    jobentry.setServerName(newSourceDbMeta.getHostname());
                    // Source host, port, user and the encrypted password replace the values stored
                    // in the entry.
                    jobentry.setServerPort(newSourceDbMeta.getDatabasePortNumberString());
                    jobentry.setUserName(newSourceDbMeta.getUsername());
                    jobentry.setPassword(newSourceDbMeta.getPassword());
                    // 获取目标SFTP信息
                    DatabaseMeta targetDbMeta = new DatabaseMeta();
                    targetDbMeta.setName(jobentry.getTargetDataSource());
                    // 转换管理端数据库配置信息
                    DatabaseMeta newTargetDbMeta = getDataBaseMeta(targetDbMeta, nodeGuid, "SFTP");
                    //覆盖目标SFTP信息
                    jobentry.setTargetServerName(newTargetDbMeta.getHostname());
                    jobentry.setTargetServerPort(newTargetDbMeta.getDatabasePortNumberString());
                    jobentry.setTargetUserName(newTargetDbMeta.getUsername());
                    jobentry.setTargetPassword(newTargetDbMeta.getPassword());
                    //更改组件
                    jobEntryCopy.setEntry(jobentry);
                    jobmeta.removeJobEntry(i);
                    jobmeta.addJobEntry(i, jobEntryCopy);
                    // Further SFTP_Sync entries keep the values stored in the file.
                    break;
                }
            }
        }

        // 获取flowguid
        String flowguid = flowinfo.getRowGuid();
        // 重置参数
        String[] parameters = jobmeta.listParameters();
        // A job declaring both SFTP parameters gets all its parameters erased and exactly four
        // re-added, pointing at jobruntemp/<flowguid>/local and the sftp_download.properties file
        // that is saved and restored between runs.
        if (Arrays.asList(parameters).contains("SFTP_LOCALPATH")
                && Arrays.asList(parameters).contains("SFTP_MD5PATH")) {
            // eraseParameters drops every declared parameter, including any besides the ones
            // re-added here.
            jobmeta.eraseParameters();
            jobmeta.addParameterDefinition("FROMOUGUID", flowinfo.getSourceOuGuid(), "");
            jobmeta.addParameterDefinition("TARGETOUGUID", flowinfo.getTargetOuGuid(), "");
            // Paths are joined with / rather than the platform separator.
            jobmeta.addParameterDefinition("SFTP_LOCALPATH", ClassPathUtil.getDeployWarPath() + "jobruntemp" + "/"
                    + flowguid + "/" + "local", "");
            jobmeta.addParameterDefinition("SFTP_MD5PATH", ClassPathUtil.getDeployWarPath() + "jobruntemp" + "/"
                    + flowguid + "/" + "sftp_download.properties", "");

        }
        else if (Arrays.asList(parameters).contains("DXP_LASTUPDATEINFO_PATH")) {
            // Incremental jobs get the state-file path and the same path without .json; the file
            // is the one getMainKjb restores for TimeTrans flows.
            jobmeta.eraseParameters();
            jobmeta.addParameterDefinition("FROMOUGUID", flowinfo.getSourceOuGuid(), "");
            jobmeta.addParameterDefinition("TARGETOUGUID", flowinfo.getTargetOuGuid(), "");
            jobmeta.addParameterDefinition("DXP_LASTUPDATEINFO_PATH", ClassPathUtil.getDeployWarPath() + "jobruntemp"
                    + "/" + flowguid + "/" + "dxp_lastupdateinfo_0.json", "");
            jobmeta.addParameterDefinition("DXP_LASTUPDATEINFO_PATH_WITHOUTSuffix",
                    ClassPathUtil.getDeployWarPath() + "jobruntemp" + "/" + flowguid + "/" + "dxp_lastupdateinfo", "");
        }
        // getXML serialises the modified job, and generateKjb writes it to disk.
        content = jobmeta.getXML();

        return content;
    }

    /**
     * 更改kettle 转换文件中数据库连接信息
     *
     * @param taskIn:
     *            kettle转换文件
     * @return
     */
    private String getContentByKtrStream(InputStream taskIn, String nodeGuid, String fileName,
            DxpXxlExecuteService service, DxpFlowInfo flowInfo) throws Exception {

        // Parses a transformation, adjusts its connections the same way as getContentByKjbStream,
        // then points Kafka steps at generated keytabs and HBase steps at this node's cluster
        // settings. It returns the rewritten XML.
        String content = "";
        String ktrStr = IOUtils.toString(taskIn, "utf-8");
        Document doc = DxpFileUtil.stringToDocument(ktrStr);
        Node root = doc.getDocumentElement();
        TransMeta transMeta = new TransMeta();
        // A fresh Variables set and no repository are used, so only the XML defines the
        // transformation.
        transMeta.loadXML(root, fileName, null, null, true, new Variables(), null);
        // 获取数据库连接
        List<DatabaseMeta> dbs = transMeta.getDatabases();
        List<DatabaseMeta> dataBases = new ArrayList<>();
        dataBases.addAll(dbs);

        if (null != dataBases && !dataBases.isEmpty()) {
            for (int i = 0; i < dataBases.size(); i++) {
                // 数据解析转换中使用的 数据库源。直接读取流程配置的数据源即可
                if (EpointBoosterConstant.FLOW_TYPE_GOVERN.equals(flowInfo.getFlowType())) {
                    DatabaseMeta db = dataBases.get(i);
                    if ("mysql".equalsIgnoreCase(db.getPluginId())) {
                        if (!db.getAttributes().containsKey("EXTRA_OPTION_MYSQL.serverTimezone")) {
                            db.getAttributes().put("EXTRA_OPTION_MYSQL.serverTimezone", "GMT+8");
                        }
                    }
                }
                // 云原生数据迁移 使用的 数据库源。需要转转换管理端存储的数据源信息一致
                else {
                    DatabaseMeta db = dataBases.get(i);
                    // 转换管理端数据库配置信息
                    DatabaseMeta dbMeta = getDataBaseMeta(db, nodeGuid, null);
                    if ("mysql".equalsIgnoreCase(db.getPluginId())) {
                        if (!db.getAttributes().containsKey("EXTRA_OPTION_MYSQL.serverTimezone")) {
                            dbMeta.getAttributes().put("EXTRA_OPTION_MYSQL.serverTimezone", "GMT+8");
                        }
                    }
                    // 覆盖可执行文件中的数据库源
                    transMeta.removeDatabase(i);
                    transMeta.addDatabase(i, dbMeta);
                }
            }
        }

        // 获取流程所有处理组件
        List<StepMeta> stepList = transMeta.getSteps();
        // Steps are matched by exact step ID; any other step is left unchanged.
        for (StepMeta stepMeta : stepList) {
            // 判断是否为kafkaConsumer同步组件
            if ("KafkaConsumer".equals(stepMeta.getStepID())) {
                // CDC用户排除
                if (transMeta.getName().contains("CDC")) {
                    // Transformations whose name contains CDC use the Kafka data source's keytab,
                    // written directly into kettle/bin.
                    String jobRunTemp = ClassPathUtil.getDeployWarPath() + "kettle" + File.separator + "bin";
                    File file = FileManagerUtil.createFile(jobRunTemp);
                    String keyPath = generateSuperKeytab(file, jobRunTemp);
                    ((KafkaConsumerMeta)stepMeta.getStepMetaInterface()).setKeberosPath(keyPath);
                }
                else {
                    // Other consumers use their topic right's keytab; see generateKafkaKeytab for
                    // the resulting directory name.
                    String jobRunTemp = ClassPathUtil.getDeployWarPath() + "kettle" + File.separator + "bin"
                            + File.separator + "kafka";
                    String keyPath = generateKafkaKeytab(service, flowInfo.getRowGuid(), nodeGuid, jobRunTemp);
                    ((KafkaConsumerMeta)stepMeta.getStepMetaInterface()).setKeberosPath(keyPath);

                }

            }
            else if ("KafkaProducer".equals(stepMeta.getStepID())) {
                // 判断是否为Kafka生产组件
                String keyPath = generateProducerKeytab(service, flowInfo);
                ((KafkaProducerMeta)stepMeta.getStepMetaInterface()).setKeberosPath(keyPath);
            }
            else if ("HBaseInput".equals(stepMeta.getStepID())) {
                // The named cluster is looked up by its name among this node's data sources; no
                // match leaves hadoopCluster null and the next line throws, which aborts
                // generateKjb.
                HBaseInputMeta meta = (HBaseInputMeta)stepMeta.getStepMetaInterface();
                DataSourceExtendInfoService dsInfoService = new DataSourceExtendInfoService();
                ViewDataSource hadoopCluster = dsInfoService.getDsInfoByNodeGuidAndDsName(nodeGuid,
                        meta.getNamedCluster().getName());
                // zookeeperHostname must be host:port; for example zk:2181 gives host zk and port
                // 2181.
                meta.getNamedCluster().setZooKeeperHost(hadoopCluster.getZookeeperHostname().split(":")[0]);
                meta.getNamedCluster().setZooKeeperPort(hadoopCluster.getZookeeperHostname().split(":")[1]);
                meta.getNamedCluster().setHdfsUsername(hadoopCluster.getLoginUser());
                meta.getNamedCluster().setHdfsPassword(hadoopCluster.getLoginPwd());
                meta.getNamedCluster().setHbaseUnsecure(hadoopCluster.getZookeeperPath());
                // krb5.conf and user.keytab are expected in KETTLE_HOME/bin; these steps only set
                // the paths.
                meta.getNamedCluster().setKrb5Conf(
                        EpointBoosterConstant.KETTLE_HOME + File.separator + "bin" + File.separator + "krb5.conf");
                meta.getNamedCluster().setUserKeyTab(EpointBoosterConstant.KETTLE_HOME + File.separator + "bin"
                        + File.separator + "user.keytab");

            }
            else if ("HBaseOutput".equals(stepMeta.getStepID())) {
                // Same cluster settings as HBaseInput, applied to the output step's named cluster.
                HBaseOutputMeta meta = (HBaseOutputMeta)stepMeta.getStepMetaInterface();
                DataSourceExtendInfoService dsInfoService = new DataSourceExtendInfoService();
                ViewDataSource hadoopCluster = dsInfoService.getDsInfoByNodeGuidAndDsName(nodeGuid,
                        meta.getNamedCluster().getName());
                meta.getNamedCluster().setZooKeeperHost(hadoopCluster.getZookeeperHostname().split(":")[0]);
                meta.getNamedCluster().setZooKeeperPort(hadoopCluster.getZookeeperHostname().split(":")[1]);
                meta.getNamedCluster().setHdfsUsername(hadoopCluster.getLoginUser());
                meta.getNamedCluster().setHdfsPassword(hadoopCluster.getLoginPwd());
                meta.getNamedCluster().setHbaseUnsecure(hadoopCluster.getZookeeperPath());
                meta.getNamedCluster().setKrb5Conf(
                        EpointBoosterConstant.KETTLE_HOME + File.separator + "bin" + File.separator + "krb5.conf");
                meta.getNamedCluster().setUserKeyTab(EpointBoosterConstant.KETTLE_HOME + File.separator + "bin"
                        + File.separator + "user.keytab");

            }
        }
        // getXML serialises the transformation with all step changes, and generateKjb writes it to
        // disk.
        content = transMeta.getXML();

        return content;

    }

    /**
     * Replaces a flow's saved run-state file in attachment storage: the first attachment with the
     * same file name under client guid flowguid is deleted, and the local file is added with tag
     * sftpmd5. getMainKjb later finds it by client guid and file name.
     */
    private void saveSftpMd5ToDb(String filepath, String fileName, String flowguid) throws Exception {

        InputStream content = new FileInputStream(FileManagerUtil.createFile(filepath));
        FrameAttachInfoNewService9 frameAttachInfoNewService = null;
        try {
            frameAttachInfoNewService = new FrameAttachInfoNewService9();
            // 增加主表数据
            // 先获取获取attach的list，有那就更新，没有就新增

            List<FrameAttachStorage> attachlist = frameAttachInfoNewService.getAttachStorageListByClientGuid(flowguid);
            // Only the first same-named attachment is deleted, because of the break.
            for (FrameAttachStorage attach : attachlist) {
                if (fileName.equals(attach.getAttachFileName())) {
                    attach.setContent(content);
                    // Deleting before adding means getMainKjb finds one current copy rather than
                    // the old one first.
                    frameAttachInfoNewService.deleteAttachByAttachGuid(attach.getAttachGuid());

                    break;
                }

            }
            String attachId = UUID.randomUUID().toString();
            // 流程附件 ID
            String storagetId = UUID.randomUUID().toString();
            // 保存文件 附件表
            FrameAttachInfo info = new FrameAttachInfo();
            info.setAttachFileName(fileName);
            info.setAttachGuid(attachId);
            info.setAttachStorageGuid(storagetId);
            // 主表业务 Guid
            info.setCliengGuid(flowguid);
            // sftpmd5 为md5文件标签
            info.setCliengTag("sftpmd5");

            // 保存文件到 附件存储类
            FrameAttachStorage storage = new FrameAttachStorage();
            // 附件名
            storage.setAttachFileName(fileName);
            storage.setAttachGuid(storagetId);
            // 主表业务 标识
            storage.setCliengGuid(flowguid);
            // 存储附件 流
            storage.setContent(content);
            // sftpmd5 为md5文件标签
            storage.setCliengTag("sftpmd5");

            // The new info and storage records get fresh UUIDs, both linked to the flow by
            // flowguid.
            frameAttachInfoNewService.addFrameAttach(storage, info);

        }
        finally {

            // The stream is closed after addFrameAttach returns or throws.
            if (content != null) {
                content.close();
            }
            if (frameAttachInfoNewService != null) {
                frameAttachInfoNewService.getDao().close();
            }
        }
    }
}
