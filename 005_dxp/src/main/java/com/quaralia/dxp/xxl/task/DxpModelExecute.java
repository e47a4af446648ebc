/*
 * Runs a scheduled model job (handler "EPOINT-MODEL-JOB") as a separate process. It first checks
 * that this node is registered, then splits the executor parameter into a flow guid and a node
 * guid. It prepares a cached main.json in jobruntemp/<flowGuid>, rebuilding it from the flow's
 * attachment when its md5.properties is missing or its MD5 differs from Redis. It then starts the
 * command in datax/bin, writes a scheduler-log row to the database and to a Redis sorted set, and
 * waits for the process to exit. The result comes from the error.log or success.log files in
 * datax/logs/<batchNum>, which are then zipped into an attachment.
 */
package com.quaralia.dxp.xxl.task;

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
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.process.ILogMsg;
import com.quaralia.dxp.process.LineBufferedStream;
import com.quaralia.dxp.process.ProcessHelper;
import com.quaralia.dxp.util.DxpFileUtil;
import com.quaralia.dxp.util.EpointKettleInitUtil;
import com.quaralia.dxp.util.NetUtil;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@JobHandler(value = "EPOINT-MODEL-JOB")
@Component
public class DxpModelExecute extends IJobHandler
{
    /**
     * Handed to every ProcessHelper and, when non-null, waited on in callJavaCommand's finally
     * block, so output draining ends before the method returns.
     */
    private LineBufferedStream inputStream = null;
    private LineBufferedStream errorStream = null;

    /**
     * Used only by getMainJson, which resolves the target data source when a flow's output type is
     * "1".
     */
    @Autowired
    private IDataSourceService dataSourceService;

    /**
     * Supplies the DataBaseApi that creates the "_copy" table for output type "1".
     */
    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * Returns FAIL when the node is unregistered, when any step throws, or when the run status is
     * non-blank and not "1"; every other outcome is SUCCESS.
     */
    @Override
    public ReturnT<String> execute(JobContextInfo info)
            throws Exception
    {
        String runStatus = "";
        String param = info.getExecutorParam();
        String flowGuid = "";
        String serverGuid = "";
        try
        {
            JobLogger.log("开始校验注册配置信息！！" + param);
            // Returns "" when the node row is not found, and throws when node.properties lacks
            // either guid; the catch below turns both cases into FAIL.
            serverGuid = checkServer();
            if (StringUtil.isBlank(serverGuid)) {
                JobLogger.log("当前节点未注册，缺少注册配置信息");
                return FAIL;
            }
            JobLogger.log("注册配置信息监测完毕");
            // Expects "flowGuid;nodeGuid", so "f1;n1" gives flowGuid "f1" and nodeGuid "n1". A
            // null parameter, or one without ";", throws here and ends in FAIL.
            String[] params = param.split(";");
            //流程id
            flowGuid = params[0];
            String nodeGuid = params[1];
            String xxlJobId = info.getJobGuid();
            long xxlLogId = info.getLogId();
            Date instanceDate = info.getInstanceDate();
            // Passed through to the command as the instance time in "yyyy-MM-dd HH:mm:ss" form.
            String dateId = EpointDateUtil.convertDate2String(instanceDate, "yyyy-MM-dd HH:mm:ss");
            // 获取main文件，没有就生成。
            runStatus = callJavaCommand(flowGuid, nodeGuid, serverGuid, xxlJobId, xxlLogId, dateId);
        }
        catch (Exception e)
        {
            JobLogger.log("强行终止任务========:" + param);
            JobLogger.log(e);
            return FAIL;
        }
        finally
        {
            JobLogger.log("任务执行结束=========" + flowGuid);
        }
        // checkProcessStatus returns "1" on success.log, "0" on error.log and "-1" when there is
        // no log folder or no marker file; only "1" passes.
        if (StringUtil.isNotBlank(runStatus))
        {
            if (!("1".equals(runStatus)))
            {
                return FAIL;
            }
        }
        return SUCCESS;
    }

    /**
     * The order matters: prepare main.json, build the command, start the process, persist the log
     * row, wait, then read the log files. Returns the status from checkProcessStatus, or throws
     * RuntimeException when any step fails.
     */
    private String callJavaCommand(String flowGuid, String nodeGuid, String serverGuid, String xxlJobId, long xxlLogId,
            String dateId)
    {
        String logStatus = "";
        String batchNum = "";

        DxpXxlExecuteService service = null;
        DxpSchedulerLog dsl = null;
        Date startTime = new Date();
        Process process = null;
        String livyPath = "";
        String hdpType = "";
        // Heap sizes default to config values, or 64 when those are blank. Values in
        // md5.properties override them below. A non-numeric value throws here, before the try
        // block, so execute reports FAIL.
        int xms = Integer.parseInt(StringUtil.isNotBlank(ConfigUtil.getConfigValue("epointframe","xms"))?ConfigUtil.getConfigValue("epointframe","xms"):"64");
        int xmx = Integer.parseInt(StringUtil.isNotBlank(ConfigUtil.getConfigValue("epointframe","xmx"))?ConfigUtil.getConfigValue("epointframe","xmx"):"64");
        try
        {
            service = new DxpXxlExecuteService();
            EpointKettleInitUtil util = new EpointKettleInitUtil();
            int port = NetUtil.getLocalPort();
            //等于时间戳+flowGuid
            batchNum = EpointDateUtil.convertDate2String(new Date(), "yyyyMMddHHmmss") + "_" + flowGuid;//批次号
            dsl = new DxpSchedulerLog();
            dsl.setRowguid(UUID.randomUUID().toString());
            dsl.setNodeGuid(nodeGuid);//xxljoblog中设置的节点guid传过来的
            dsl.setServerGuid(serverGuid);
            dsl.setFlowGuid(flowGuid);//流程guid
            dsl.setBatchNum(batchNum);
            dsl.setStartTime(startTime);
            dsl.setPort(String.valueOf(port));
            List<String> commandList = null;

            // Must run before md5.properties is read below, because it may delete and rewrite that
            // file.
            String mainPath = getMainJson(flowGuid, nodeGuid);

            JobLogger.log("开始执行任务========="+flowGuid);
            String md5FilePath = ClassPathUtil.getDeployWarPath()
                    + "jobruntemp" + File.separator + flowGuid + File.separator + "md5.properties";
            //获取当前engine配置的hdpType
            hdpType = DxpFileUtil.getPropContent(md5FilePath,"hdpType");
            livyPath = DxpFileUtil.getPropContent(md5FilePath, "livyPath");
            String xmsString = DxpFileUtil.getPropContent(md5FilePath, "xms");
            String xmxString = DxpFileUtil.getPropContent(md5FilePath, "xmx");
            // A blank hdpType is replaced with the literal text "hdpType".
            if (StringUtil.isBlank(hdpType)) {
                hdpType = "hdpType";
            }
            if (StringUtil.isNotBlank(xmsString))
            {
                xms = Integer.parseInt(xmsString);
            }
            if (StringUtil.isNotBlank(xmxString))
            {
                xmx = Integer.parseInt(xmxString);
            }
            // A blank livyPath becomes two double-quote characters, so the command list still
            // carries an explicit empty argument in that position.
            if (StringUtil.isBlank(livyPath)) livyPath = "\"\"";
            commandList = util.getDataxCommand(xms, xmx, mainPath, port, livyPath, hdpType, flowGuid, batchNum, dateId);
            JobLogger.log(String.join(" ",commandList));
            // 进行进程调用，工作目录设置为datax/bin
            ProcessHelper processHelper = new ProcessHelper(inputStream, errorStream);
            // The child process runs with datax/bin as its working directory.
            File workPath = FileManagerUtil.createFile(ClassPathUtil.getDeployWarPath()+"datax"+File.separator+"bin");
            process = processHelper.runCommand(commandList, xxlJobId,workPath);
            String infoLogPath = ClassPathUtil.getDeployWarPath()
                    + "datax" + File.separator + "logs" + File.separator + batchNum + File.separator;

            // The per-batch log folder is created before the listener starts appending info.txt
            // inside it.
            File infoFilePath = FileManagerUtil.createFile(infoLogPath);
            if (!infoFilePath.exists()) infoFilePath.mkdirs();
            // Each output line goes to the job log and is appended to info.txt with a "\r\n######"
            // prefix. Write errors are only printed, so logging never stops the run.
            processHelper.addLog(new ILogMsg() {
                @Override
                public void log(String msg) {
                    try {
                        JobLogger.log(msg);
                        FileUtils.writeStringToFile(FileManagerUtil.createFile(infoLogPath+"info.txt"), "\r\n######"+msg, "utf-8", true);
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            int pid = util.getPID(process);
            dsl.setPid(String.valueOf(pid));
            ////////////////////////////////////////////json写到db////////////////////////////////////////////////////////////////////
            service.insertSchedulerLog(dsl);
            service.getDao().commitTransaction();
            service.getDao().close();
            ////////////////////////////////////////////json写到redis////////////////////////////////////////////////////////////////////
            String dslJson = JsonUtil.objectToJson(dsl);
            RedisCacheUtil redisUtil = new RedisCacheUtil();
            redisUtil.zadd(dsl.getFlowGuid(), dsl.getStartTime().getTime(), dslJson);
            // The exit code is ignored; success or failure is judged only from the files in the
            // log folder.
            process.waitFor();
            //////////////////////////////////////////任务执行结束后移除redis日志/////////////////////////////////////////////////
            redisUtil = new RedisCacheUtil();
            dslJson = JsonUtil.objectToJson(dsl);
            redisUtil.zrem(dsl.getFlowGuid(), dslJson);
            logStatus = checkProcessStatus(flowGuid, batchNum, service, dsl);
        }
        catch (Exception e)
        {
            // Runs for any failure in the try block, including failures after the process has
            // already started.
            if (null != process)
            {
                // 命令调用失败的情况下，进程可能已经在运行了
                process.destroy();
            }
            if (null != dsl)
            {
                // The row is marked "-1" and re-added to the Redis sorted set, so the failed run
                // stays listed under its flow guid.
                dsl.setStatus("-1");
                dsl.setEndTime(new Date());
                service.getDao().update(dsl);
                service.getDao().commitTransaction();
                service.getDao().close();
                ////////////////////////////////////////////json写到redis////////////////////////////////////////////////////////////////////
                String dslJson = JsonUtil.objectToJson(dsl);
                RedisCacheUtil redisUtil = new RedisCacheUtil();
                redisUtil.zadd(dsl.getFlowGuid(), dsl.getStartTime().getTime(), dslJson);
            }
            JobLogger.log(e);
            // execute catches this exception and returns FAIL.
            throw new RuntimeException("java进程启用失败！");
        }
        finally
        {
            // Closes the DAO again, even after earlier branches have closed it.
            if (null != service)
            {
                service.getDao().close();
            }
            if (null != inputStream)
            {
                inputStream.waitUntilClose();
            }
            if (null != errorStream)
            {
                errorStream.waitUntilClose();
            }
        }
        return logStatus;
    }

    /**
     * <p>
     * Description:校验对应模型是否正在运行
     * </p>
     *
     * @param flowGuid
     * @return
     *
     */
    private boolean checkFlowSchedulerLog(String flowGuid)
    {
        // True when the service counts at least one running scheduler-log row for the flow. Any
        // error is rethrown unchecked.
        boolean status = false;
        DxpXxlExecuteService service = null;
        try
        {
            service = new DxpXxlExecuteService();
            int count = service.getRunningSchedulerLog(flowGuid);
            if (count > 0)
            {
                status = true;
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            if (null != service)
            {
                service.getDao().close();
            }
        }
        return status;
    }

    /**
     * <p>
     * Description:校验目标节点要存在，且节点id必须已经为之前添加的节点id
     * </p>
     *
     * @return
     *
     */
    private String checkServer()
    {
        // Reads nodeguid and serverguid from keys/node.properties under the lib path. It returns
        // serverGuid only when the service finds a matching node row, and "" otherwise.
        DxpXxlExecuteService service = null;
        String returnServerGuid = "";
        try
        {
            service = new DxpXxlExecuteService();
            String nodePath = ClassPathUtil.getLibPath()+"keys/node.properties";
            String nodeGuid = DxpFileUtil.getPropContent(nodePath, "nodeguid");
            String serverGuid = DxpFileUtil.getPropContent(nodePath, "serverguid");
            // Throws when either guid is blank; the catch below wraps it in another
            // RuntimeException.
            if (!StringUtil.isNotBlank(nodeGuid) || !StringUtil.isNotBlank(serverGuid))
            {
                throw new RuntimeException("当前服务尚未在管理端注册或注册失败");
            }
            int count = service.getNodeDetail(nodeGuid, serverGuid);
            if (count > 0)
            {
                returnServerGuid = serverGuid;
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            if (null != service)
            {
                service.getDao().close();
            }
        }
        return returnServerGuid;
    }

    /**
     * <p>
     * Description:获取json文件配置路径
     * </p>
     *
     * @param flowGuid
     * @param nodeGuid
     * @return
     *
     */
    private String getMainJson(String flowGuid, String nodeGuid)
    {
        // Rebuilds jobruntemp/<flowGuid> when the folder is missing, md5.properties is missing,
        // the local or Redis MD5 is blank, the two MD5s differ, or main.json is absent. Otherwise
        // the cached files are reused. The Redis hash "DXP_FLOW_MD5" is keyed by
        // "flowGuid;nodeGuid".
        String mainPath = "";
        String md5FilePath = "";
        String md5 = "";
        DxpXxlExecuteService service = null;
        FrameAttachInfoNewService9 attachService = null;
        RedisCacheUtil redis = null;
        try
        {
            service = new DxpXxlExecuteService();
            attachService = new FrameAttachInfoNewService9();
            DxpFlowInfo flowInfo = service.getFlowInfoByGuid(flowGuid);
            String jobRunTemp = ClassPathUtil.getDeployWarPath()
                    + "jobruntemp" + File.separator + flowGuid;
            mainPath = jobRunTemp + File.separator + "main.json";
            md5FilePath = jobRunTemp + File.separator + "md5.properties";
            File file = FileManagerUtil.createFile(jobRunTemp);
            if (!file.exists())
            {
                JobLogger.log(jobRunTemp + " 文件夹不存在，开始生成json文件");
                md5 = generateJson(file, service, attachService, flowInfo, flowGuid, md5, jobRunTemp);
            }
            else
            {
                File md5File = FileManagerUtil.createFile(md5FilePath);
                if (!md5File.exists())
                {
                    JobLogger.log(md5FilePath + "文件不存在，重新生成json文件："+ flowGuid);
                    // The stale folder is deleted first; generateJson recreates it through
                    // file.mkdirs().
                    FileManagerUtil.deleteFile(jobRunTemp);
                    md5 = generateJson(file, service, attachService, flowInfo, flowGuid, md5, jobRunTemp);
                }
                else
                {
                    String localMD5 = DxpFileUtil.getPropContent(md5FilePath, "md5");
                    redis = new RedisCacheUtil();
                    String redisMD5 = redis.hget("DXP_FLOW_MD5", flowGuid + ";" + nodeGuid);
                    if (StringUtil.isBlank(localMD5) || StringUtil.isBlank(redisMD5)
                            || !localMD5.equals(redisMD5))
                    {
                        JobLogger.log(md5FilePath + "文件存在，但MD5值校验不相同，重新生成json文件");
                        FileManagerUtil.deleteFile(jobRunTemp);
                        md5 = generateJson(file, service, attachService, flowInfo, flowGuid, md5, jobRunTemp);
                    }
                    else
                    {
                        md5 = redisMD5;
                        File mainFile = FileManagerUtil.createFile(mainPath);
                        if (!mainFile.exists())
                        {
                            JobLogger.log(mainPath + "文件不存在，重新生成json文件");
                            FileManagerUtil.deleteFile(jobRunTemp);
                            md5 = generateJson(file, service, attachService, flowInfo, flowGuid, md5, jobRunTemp);
                        }
                        // generateJson writes the file under the attachment's own name, so
                        // main.json exists afterwards only if the attachment is named main.json.
                        if(!mainFile.exists())
                        {
                            throw new RuntimeException("缺少可执行文件:main.json");
                        }
                    }
                }
            }
            // For output type "1", any "<target>_copy" table is dropped and recreated from the
            // target table before the job process starts.
            if ("1".equals(flowInfo.getOutputType())) {
                DataSource dataSource =dataSourceService.getDataSourceByID(String.valueOf(flowInfo.getTargetDsid()));
                DataSourceConfig dsConfig =IDataSourceService.changeDsToDatasourceConfig(dataSource);
                service.dropTable(flowInfo.getTargetTable()+"_copy",dsConfig);
                DataBaseApi dbApi = flowApi.getDataBaseApiByDsId(String.valueOf(flowInfo.getTargetDsid()));
                dbApi.createCopyTable(flowInfo.getTargetTable(),flowInfo.getTargetTable()+"_copy");
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            if (null != service)
            {
                service.getDao().close();
            }
        }
        return mainPath;
    }

    /**
     * <p>
     * Description:生成配置文件和MD5文件
     * </p>
     *
     * @param file
     * @param service
     * @param attachService
     * @param flowInfo
     * @param flowGuid
     * @param md5
     * @param jobRunTemp
     * @return
     * @throws Exception
     *
     */
    private String generateJson(File file, DxpXxlExecuteService service, FrameAttachInfoNewService9 attachService,
            DxpFlowInfo flowInfo, String flowGuid, String md5, String jobRunTemp)
            throws Exception
    {
        // The md5 argument is ignored and replaced by the flow's stored MD5. That value is what
        // later runs compare against Redis.
        file.mkdirs();
        md5 = flowInfo.getFlowMd5();
        FrameAttachStorage flowAttach = attachService.getAttachStorageDetail(flowInfo.getFlowAttachGuid());
        // The attachment DAO is closed straight after the lookup, because attachService is not
        // used again here.
        attachService.getDao().close();
        if (null == flowAttach)
        {
            throw new RuntimeException("找不到配置文件：附件信息不存在");
        }
        InputStream flowIn = flowAttach.getContent();
        String fileName = flowAttach.getAttachFileName();
        if (null == flowIn)
        {
            throw new RuntimeException("找不到可执行文件：附件表中不存在流程文件二进制");
        }
        JobLogger.log(flowInfo.getFlowName() + "json配置文件开始生成！");
        // Reads the whole flow file into memory as UTF-8; a blank body is treated as a generation
        // failure.
        String content = IOUtils.toString(flowIn, "UTF-8");
        if (StringUtil.isBlank(content))
        {
            throw new RuntimeException("生成可执行main.json文件失败");
        }
        FileManagerUtil.writeContentToFile(jobRunTemp + File.separator, fileName, content);
        content = "";
        File attachFile = FileManagerUtil.createFile(jobRunTemp + File.separator + fileName);
        if (!attachFile.exists())
        {
            throw new RuntimeException("生成可执行main.json文件失败");
        }
        JobLogger.log(flowInfo.getFlowName() + "json文件生成成功！");
        //写入当前配置信息
        Map<String, String> md5Map = new HashMap<>();
        // hdpType comes from global config, while livyPath, xms and xmx come from the flow record.
        // callJavaCommand reads these keys back.
        md5Map.put("md5", md5);
        md5Map.put("hdpType", ConfigUtil.getConfigValue("hdpType"));
        md5Map.put("livyPath", String.valueOf(flowInfo.getLivyPath()));
        md5Map.put("xms", String.valueOf(flowInfo.getXms()));
        md5Map.put("xmx", String.valueOf(flowInfo.getXmx()));
        DxpFileUtil.writeProperties( jobRunTemp + File.separator+ "md5.properties", md5Map);
        return md5;
    }

    /**
     * <p>
     * Description:检查执行日志文件，提供执行结果
     * </p>
     *
     * @param flowGuid
     * @param batchNum
     * @param service
     * @param dsl
     *
     */
    private String checkProcessStatus(String flowGuid, String batchNum, DxpXxlExecuteService service,
            DxpSchedulerLog dsl)
    {
        // 获取执行结束时间
        Date endTime = new Date();
        // Stays "-1" when the log folder is missing or holds neither marker file.
        String logStatus = "-1";
        // 获取日志文件夹路径
        String logPath =ClassPathUtil.getDeployWarPath()
                + "datax" + File.separator + "logs" + File.separator + batchNum;
        try
        {
            boolean fileExist = false;
            File file = FileManagerUtil.createFile(logPath);
            if (file.exists())
            { 
                //判断日志查状态
                fileExist = true;
                String[] files = file.list();
                // error.log stops the scan at once, while success.log keeps scanning, so error.log
                // always wins. For example, ["success.log","error.log"] gives "0".
                for (String fileName : files)
                {
                    if ("error.log".equals(fileName))
                    {
                        logStatus = "0";
                        break;
                    }
                    else if ("success.log".equals(fileName))
                    {
                        logStatus = "1";
                    }
                }
            }
            else
            {
                // With no log folder, the row is closed as "-1" and no attachment is created.
                dsl.setStatus("-1");
                dsl.setEndTime(endTime);
                service.getDao().update(dsl);
                service.getDao().commitTransaction();
                service.getDao().close();
            }
            String attachGuid = "";
            if (fileExist)
            {
                // Every file in the log folder is zipped into that same folder. The zip is stored
                // as an attachment, the folder is deleted, and the row gets the status, end time
                // and attachment guid.
                String zipPath = logPath + File.separator + batchNum + ".zip";
                List<File> fileList = new ArrayList<File>();
                for (File f : file.listFiles())
                {
                    fileList.add(f);
                }
                File[] fileArray = new File[fileList.size()];
                fileList.toArray(fileArray);
                ZipUtil.doZip(fileArray, logPath + File.separator + batchNum + ".zip");
                File zipFile = FileManagerUtil.createFile(zipPath);
                if (zipFile.exists())
                {
                    FrameAttachInfo attach = saveFileToDb(logPath + File.separator + batchNum + ".zip",
                            batchNum + ".zip",
                            batchNum);
                    attachGuid = attach.getAttachGuid();
                }
                FileManagerUtil.deleteFile(logPath);
                dsl.setStatus(logStatus);
                dsl.setEndTime(endTime);
                dsl.setAttachGuid(attachGuid);
                service.getDao().update(dsl);
                service.getDao().commitTransaction();
                service.getDao().close();
            }
            return logStatus;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * <p>
     * Description:生成的Zip日志文件存入附件
     * </p>
     *
     * @param filepath
     * @param fileName
     * @param batchNum
     * @return
     * @throws Exception
     *
     */
    private FrameAttachInfo saveFileToDb(String filepath, String fileName, String batchNum)
            throws Exception
    {
        // Creates the attachment info and its storage with separate random guids, linked by the
        // storage guid. Both are tagged "dxpmodellog" with the batch number as client guid. The
        // file stream is closed in finally after the insert.
        InputStream content = new FileInputStream(FileManagerUtil.createFile(filepath));
        FrameAttachInfoNewService9 frameAttachInfoNewService = null;
        try
        {
            frameAttachInfoNewService = new FrameAttachInfoNewService9();
            String attachId = UUID.randomUUID().toString();
            String storagetId = UUID.randomUUID().toString();
            FrameAttachInfo info = new FrameAttachInfo();
            info.setAttachFileName(fileName);
            info.setAttachGuid(attachId);
            info.setAttachStorageGuid(storagetId);
            info.setCliengGuid(batchNum);
            info.setCliengTag("dxpmodellog");
            FrameAttachStorage storage = new FrameAttachStorage();
            storage.setAttachFileName(fileName);
            storage.setAttachGuid(storagetId);
            storage.setCliengGuid(batchNum);
            storage.setContent(content);
            storage.setCliengTag("dxpmodellog");
            return frameAttachInfoNewService.addFrameAttach(storage, info);
        }
        finally
        {
            content.close();
            if (frameAttachInfoNewService != null)
            {
                frameAttachInfoNewService.getDao().close();
            }
        }
    }

}
