/*
 * Runs one step of a flow as a scheduled job handler: it checks that this node is registered,
 * reads flowguid, nodeguid and the optional partition and upstream-result parameters, and does not
 * start if the flow already has a running scheduler log. It then makes sure the local main.json
 * for the flow is current, rebuilding it from the stored attachment when the cached MD5 differs
 * from the one in Redis. It launches an external process with a command built from that file,
 * records the run in the scheduler log table and in a Redis sorted set keyed by flow guid, and
 * copies the child's output to the job log and an info.txt file. After the process exits, its log
 * folder is scanned for error.log, success.log and filedetail.log, then zipped, uploaded as an
 * attachment and linked to the scheduler log row. The read count and file details found there
 * become the job's success content, which a later run of this handler reads back through its
 * parentjobguid parameter.
 */
package com.quaralia.dxp.xxl.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.zip.ZipUtil;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.process.ILogMsg;
import com.quaralia.dxp.process.LineBufferedStream;
import com.quaralia.dxp.process.ProcessHelper;
import com.quaralia.dxp.util.DxpFileUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.EpointKettleInitUtil;
import com.quaralia.dxp.util.NetUtil;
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

/**
 * Registered under this handler name. The scheduler passes a JSON string as the executor
 * parameter; it must carry flowguid and nodeguid and may carry partiontype and parentjobguid.
 */
@JobHandler(value = "EPOINT-DXP-DG-DB")
@Component
public class DGDatabaseExecute extends IJobHandler {

    private LineBufferedStream inputStream = null;
    private LineBufferedStream errorStream = null;

    /**
     * Returns FAIL on any failed check, on any thrown exception, or when the child's status is -1.
     * Otherwise it returns SUCCESS with a JSON body holding totalReadRecords and fileDetail when
     * the child's logs supplied them. The finally block logs completion on every path, early
     * returns included.
     */
    @Override
    public ReturnT<String> execute(JobContextInfo info) throws Exception {
        String runStatus = "";
        Map<String, Object> result = new HashMap<String, Object>();
        String param = info.getExecutorParam();
        String flowGuid = "";
        String nodeGuid = "";
        String partiontype = "";
        String parentjobguid = "";
        String serverGuid = "";
        String dateId = "";
        String dataCount = "";
        String fileDetail = "";
        try {
            JobLogger.log("开始校验注册配置信息！！" + param);
            //1.校验服务是否已经注册信息
            serverGuid = checkServer();
            if (StringUtil.isBlank(serverGuid)) {
                JobLogger.log("当前节点未注册，缺少注册配置信息");
                return FAIL;
            } else {
                JobLogger.log("注册配置信息监测完毕");
            }
            //2.解析任务信息
            JSONObject params = JsonUtil.jsonToObject(param, JSONObject.class);
            // Only the presence of the key is checked, so a flowguid key with a null value passes
            // and flowGuid becomes null.
            if (!params.containsKey("flowguid")) {
                JobLogger.log("参数flowguid不能为空。");
                return FAIL;
            }
            flowGuid = params.getString("flowguid");
            if (!params.containsKey("nodeguid")) {
                JobLogger.log("参数nodeguid不能为空。");
                return FAIL;
            }
            nodeGuid = params.getString("nodeguid");
            // dateId is derived from the scheduled instance time and handed to the child command;
            // without partiontype it stays empty. For day it is the previous day as yyyyMMdd. For
            // hour it is the hour before as yyyyMMddHH, so an instance at 00:15 gives the previous
            // day's hour 23. For other it is the instance time itself, down to the second.
            if (params.containsKey("partiontype")) {
                partiontype = params.getString("partiontype");
                if ("day".equals(partiontype)) {
                    dateId = EpointDateUtil
                            .convertDate2String(EpointDateUtil.addDay(info.getInstanceDate(), -1), "yyyyMMdd");
                }
                else if ("hour".equals(partiontype)) {
                    dateId = EpointDateUtil.convertDate2String(
                            EpointDateUtil.addMinute(info.getInstanceDate(), -60), "yyyyMMddHH");
                }
                else if ("other".equals(partiontype)) {
                    dateId = EpointDateUtil
                            .convertDate2String(info.getInstanceDate(), "yyyy-MM-dd HH:mm:ss");
                }
                else {
                    // Any other value aborts the run; the catch below turns it into FAIL.
                    throw new RuntimeException("不支持的分区类型，请传入正确的参数。day:按天，hour:按小时");
                }

            }

            if (params.containsKey("parentjobguid")) {
                parentjobguid = params.getString("parentjobguid");
                // The upstream entry is the JSON this handler emits at the end of execute. When
                // the parent is another run of it, that run's totalReadRecords and fileDetail
                // reach the placeholders in main.json. A missing or blank entry leaves both values
                // empty.
                String ret = (String) info.getUpstreamResult().get(parentjobguid);
                if (StringUtil.isNotBlank(ret)) {
                    JSONObject object = JsonUtil.jsonToObject(ret, JSONObject.class);
                    dataCount = object.getString("totalReadRecords");
                    fileDetail = object.getString("fileDetail");
                }
            }

            //3.启动datax任务
            String xxlJobId = info.getJobGuid();

            //校验当前流程是否已经运行中
            if (checkFlowSchedulerLog(flowGuid)) {
                // A flow for which the service counts a running scheduler log is not started a
                // second time, and nothing is recorded for the skipped run.
                return FAIL;
            }
            //执行java命令
            result = callJavaCommand(flowGuid, nodeGuid, serverGuid, xxlJobId, dateId, dataCount, fileDetail);
            // The status is "1" when success.log was found and "-1" otherwise.
            runStatus = String.valueOf(result.get("status"));

            //将消息加入日志
            JobLogger.log(result.toString());

        }
        catch (Exception e) {
            // Exceptions from callJavaCommand arrive here already logged and wrapped, after it has
            // done its own cleanup of the process, the scheduler log row and the Redis entry.
            JobLogger.log("强行终止任务========:" + param);
            JobLogger.log(e);
            return FAIL;
        }
        finally {
            JobLogger.log("任务执行结束========="+flowGuid);
        }
        // This is reached only after callJavaCommand has returned, so runStatus always holds the
        // child's status here; -1 covers both an error.log and a missing log folder.
        if ("-1".equals(runStatus)) {
            return FAIL;
        }
        JSONObject ret = new JSONObject();
        if (result.containsKey("successLog")) {
            // successLog is the success.log content with its leading prefix cut. For example, INFO
            // - {"totalReadRecords":"42"} becomes a JSON object whose count, 42, replaces any
            // upstream dataCount.
            JSONObject succ = JsonUtil.jsonToObject(String.valueOf(result.get("successLog")), JSONObject.class);
            dataCount = succ.getString("totalReadRecords");
            ret.put("totalReadRecords", dataCount);
        }
        // fileDetail is already JSON array text built from filedetail.log, and it is stored as a
        // string value, not as a nested array.
        if(result.containsKey("fileDetail")){
            ret.put("fileDetail",result.get("fileDetail"));
        }
        // A downstream run of this handler reads this text through its parentjobguid entry in the
        // upstream results.
        SUCCESS.setContent(ret.toJSONString());
        return SUCCESS;
    }

    /**
     * Prepares, runs and waits for the child process of one batch, then returns the map built by
     * checkProcessStatus. The order matters: main.json and md5.properties are prepared before the
     * command is built, the scheduler row is inserted only once the PID is known, and Redis holds
     * the row while the process runs. Any failure destroys the process, marks the row -1 and
     * rethrows as a RuntimeException.
     */
    private Map<String, Object> callJavaCommand(String flowGuid, String nodeGuid, String serverGuid, String xxlJobId,
                                                String dateId, String dataCount, String fileDetail) {
        Map<String, Object> runResult = new HashMap();
        String batchNum = "";
        DxpXxlExecuteService service = null;
        DxpSchedulerLog dsl = null;
        Date startTime = new Date();
        Process process = null;
        String livyPath = "";
        String hdpType = "";


        // These are the config defaults for heap sizes. They are parsed before the try, so a
        // missing or non-numeric value throws straight to execute's catch, with no scheduler row
        // and none of the cleanup below.
        int xms = Integer.parseInt(ConfigUtil.getConfigValue("xms"));

        int xmx = Integer.parseInt(ConfigUtil.getConfigValue("xmx"));
        try {
            service = new DxpXxlExecuteService();
            EpointKettleInitUtil util = new EpointKettleInitUtil();

            // The local port is stored on the scheduler row and also passed to the child command.
            int port = NetUtil.getLocalPort();

            // 2.生成新的执行批次
            batchNum = EpointDateUtil.convertDate2String(new Date(), "yyyyMMddHHmmss") + "_" + flowGuid;
            // 3.组装批次信息
            dsl = new DxpSchedulerLog();
            dsl.setRowguid(UUID.randomUUID().toString());
            dsl.setNodeGuid(nodeGuid);
            dsl.setServerGuid(serverGuid);
            dsl.setFlowGuid(flowGuid);
            // The batch number links this row to the log folders read later by checkProcessStatus
            // and to the client guid of the uploaded zip.
            dsl.setBatchNum(batchNum);
            dsl.setStartTime(startTime);
            dsl.setPort(String.valueOf(port));
            List<String> commandList = null;
            // 3.生成main.json文件

            String mainPath = getMainJson(flowGuid, nodeGuid, dataCount, fileDetail);

            JobLogger.log("开始执行任务========="+flowGuid);
            // 4.执行java命令
            // 获取flowguid对应的hdpType、livyPath、xms和xmx
            String md5FilePath = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator + flowGuid
                    + File.separator + "md5.properties";
            // md5.properties is written by generateJson next to main.json, so these per-flow
            // values match the file just prepared. Blank entries keep the config defaults or the
            // fallbacks below.
            hdpType = DxpFileUtil.getPropContent(md5FilePath, "hdpType");
            livyPath = DxpFileUtil.getPropContent(md5FilePath, "livyPath");
            String xmsString = DxpFileUtil.getPropContent(md5FilePath,"xms");
            String xmxString = DxpFileUtil.getPropContent(md5FilePath, "xmx");

            if (StringUtil.isBlank(hdpType)) {
                hdpType = "hdpType";
            }
            if(StringUtil.isNotBlank(xmsString)){
                xms = Integer.parseInt(xmsString);
            }
            if(StringUtil.isNotBlank(xmxString)){
                xmx = Integer.parseInt(xmxString);
            }
            if (StringUtil.isBlank(livyPath)) {
                // A blank livyPath becomes a literal pair of double quotes, not an empty string,
                // before it goes into the command.
                livyPath = "\"\"";
            }


            // The command gets the heap sizes, the main.json path, the port, livyPath, hdpType,
            // flow guid, batch number and dateId; the exact form of the command comes from
            // EpointKettleInitUtil.
            commandList = util.getDataxCommand(xms,xmx,mainPath, port, livyPath, hdpType, flowGuid, batchNum,dateId);
            JobLogger.log(String.join(" ",commandList));
            ProcessHelper processHelper = new ProcessHelper(inputStream, errorStream);
            File workPath = FileManagerUtil.createFile(EpointBoosterConstant.DATAX_HOME + File.separator + "bin");
            // The child runs with DATAX_HOME/bin as its working directory, and the job id is
            // passed to the helper along with the command.
            process = processHelper.runCommand(commandList, xxlJobId, workPath);
            //添加日志记录
            String infoLogPath = EpointBoosterConstant.DATAX_HOME + File.separator + "logs" + File.separator + batchNum + File.separator;
            // The info.txt under DATAX_HOME/logs/batchNum is created before the listener is
            // attached, so every output line has a file to go to.
            File infoFilePath = FileManagerUtil.createFile(infoLogPath);
            if (!infoFilePath.exists()) {
                infoFilePath.mkdirs();
            }
            String filePath = infoLogPath+"info.txt";

            File file = FileManagerUtil.createFile(filePath);
            if(!file.exists()){
                file.createNewFile();
            }
            // Each output line of the child goes to the job log and to info.txt. Write errors are
            // printed and swallowed, so a logging failure does not stop the run.
            processHelper.addLog(new ILogMsg() {
                @Override
                public void log(String msg) {
                    try {
                        JobLogger.log(msg);
                        int lineNum = DxpFileUtil.getTotalLines(file);
                        // The length is counted in thousands of bytes, so 1024 is about 1 MB. A
                        // 1,030,000-byte file gives 1030, the append flag turns false, and the
                        // file is rewritten holding just this line. The line count is recomputed
                        // by reading the file for every message.
                        long fileLen = file.length()/1000;
                        // 超过10000行或约1MB时覆盖写入，否则追加
                        FileUtils.writeStringToFile(FileManagerUtil.createFile(filePath),"######"+msg+"\r\n","utf-8",(lineNum <= 10000) && (fileLen <= 1024) );
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });

            // 获取进程pid
            int pid = util.getPID(process);
            // The PID is saved on the row so that the running entry identifies the child process.
            dsl.setPid(String.valueOf(pid));
            // 5.保存java信息至日志表中
            service.insertSchedulerLog(dsl);
            // The row is committed before the wait, so it is visible to other connections while
            // the child runs.
            service.getDao().commitTransaction();
            service.getDao().close();
            // 6.将调度日志放入redis
            String dslJson = JsonUtil.objectToJson(dsl);
            RedisCacheUtil redisUtil = new RedisCacheUtil();
            // The sorted set is keyed by flow guid and scored by start time in milliseconds, and
            // each member is the row's JSON.
            redisUtil.zadd(dsl.getFlowGuid(), dsl.getStartTime().getTime(), dslJson);
            // 7.等待进程结束
            process.waitFor();

            // 在进程结束后：
            // 1.清理REDIS缓存中该进程对应的记录
            redisUtil = new RedisCacheUtil();
            dslJson = JsonUtil.objectToJson(dsl);
            // ZREM matches the member text exactly, so dsl must not change between the zadd above
            // and this serialization, or the entry stays in the set.
            redisUtil.zrem(dsl.getFlowGuid(), new String[] {dslJson});

            // 2.校验进程的状态，这次执行是成功的还是失败的。（读取读日志）
            runResult = checkProcessStatus(batchNum, service, dsl);

        }
        catch (Exception e) {
            // On failure the child is killed if it was started. When the row object exists, it is
            // updated to status -1 with an end time and written back to the Redis set under the
            // same score, now with the failed status in its JSON.
            if (null != process) {
                process.destroy();
            }
            if (null != dsl) {
                // 更新job流程信息(状态-1，结束时间)
                dsl.setStatus("-1");
                dsl.setEndTime(new Date());
                service.getDao().update(dsl);
                service.getDao().commitTransaction();
                service.getDao().close();
                String dslJson = JsonUtil.objectToJson(dsl);
                RedisCacheUtil redisUtil = new RedisCacheUtil();
                redisUtil.zadd(dsl.getFlowGuid(), dsl.getStartTime().getTime(), dslJson);
            }
            JobLogger.log(e);
            // The original exception is only logged here; callers see this generic message.
            throw new RuntimeException("java进程启用失败！");
        }
        finally {
            if (null != service) {
                // The DAO is closed here even after the success and failure paths have closed it.
                service.getDao().close();
            }
            if (null != inputStream) {
                // Each output reader that is present is waited on, so its stream is consumed to
                // the end before the method returns.
                inputStream.waitUntilClose();
            }
            if (null != errorStream) {
                errorStream.waitUntilClose();
            }
        }
        return runResult;
    }

    /**
     * 校验服务是否已经注册
     */
    private String checkServer() {
        DxpXxlExecuteService service = null;
        String returnServerGuid = "";
        try {
            service = new DxpXxlExecuteService();
            // Both guids come from keys/node.properties under the lib path. If either is blank an
            // exception ends the run, while a zero count from the node lookup returns an empty
            // string instead.
            String nodePath = ClassPathUtil.getLibPath() + "keys/node.properties";
            String nodeGuid = DxpFileUtil.getPropContent(nodePath, "nodeguid");
            String serverGuid = DxpFileUtil.getPropContent(nodePath, "serverguid");
            if (StringUtil.isNotBlank(nodeGuid) && StringUtil.isNotBlank(serverGuid)) {
                int count = service.getNodeDetail(nodeGuid, serverGuid);
                if (count > 0) {
                    returnServerGuid = serverGuid;
                }
            }
            else {
                throw new RuntimeException("当前服务尚未在管理端注册或注册失败");
            }
        }
        catch (Exception e) {
            // Every failure, the unregistered case included, is wrapped again, so execute's catch
            // logs it and returns FAIL without its own not-registered message.
            throw new RuntimeException(e);
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }
        return returnServerGuid;
    }

    /**
     * 检验当前流程是否已经运行中
     */
    private boolean checkFlowSchedulerLog(String flowGuid) {
        boolean status = false;
        DxpXxlExecuteService service = null;
        try {
            service = new DxpXxlExecuteService();
            // Any positive count of running logs for the flow blocks a new run, and a failed
            // lookup makes the job fail.
            int count = service.getRunningSchedulerLog(flowGuid);
            if (count > 0) {
                status = true;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }
        return status;
    }

    /**
     * 获取本地main.json路径
     */
    private String getMainJson(String flowGuid, String nodeGuid, String dataCount, String fileDetail) {
        String mainPath = "";
        String md5FilePath = "";
        DxpXxlExecuteService service = null;
        FrameAttachInfoNewService9 attachService = null;
        RedisCacheUtil redis = null;
        try {

            service = new DxpXxlExecuteService();
            attachService = new FrameAttachInfoNewService9();
            // Flow info is loaded before deciding whether to rebuild, so a failed lookup stops the
            // run even when the cached files are current.
            DxpFlowInfo flowInfo = service.getFlowInfoByGuid(flowGuid);

            // The cache folder jobruntemp/flowGuid under the deploy path holds main.json and
            // md5.properties, and callJavaCommand later reads md5.properties from this same path.
            String jobRunTemp = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator + flowGuid;
            mainPath = jobRunTemp + File.separator + "main.json";
            md5FilePath = jobRunTemp + File.separator + "md5.properties";
            File file = FileManagerUtil.createFile(jobRunTemp);
            // 如果文件夹不存在，直接生成json文件。
            if (!file.exists()) {
                JobLogger.log(jobRunTemp + " 文件夹不存在，开始生成json文件");
                // generateJson calls mkdirs on this same File, so the folder deleted in the
                // branches below is created again each time.
                generateJson(file, service, attachService, flowInfo, flowGuid, jobRunTemp, dataCount, fileDetail);

            }
            else {
                File md5File = FileManagerUtil.createFile(md5FilePath);
                if (!md5File.exists()) {
                    JobLogger.log(md5FilePath + "文件不存在，重新生成json文件：" + flowGuid);
                    FileManagerUtil.deleteFile(jobRunTemp);
                    generateJson(file, service, attachService, flowInfo, flowGuid, jobRunTemp, dataCount, fileDetail);
                }
                else {
                    // 校验MD5值是否和本地md5.properties中的MD5值一致。
                    String localMD5 = DxpFileUtil.getPropContent(md5FilePath, "md5");
                    redis = new RedisCacheUtil();
                    // The expected MD5 is read from the Redis hash DXP_FLOW_MD5 under the field
                    // flowGuid;nodeGuid. A missing field, a blank local value or any difference
                    // forces a rebuild.
                    String redisMD5 = redis.hget("DXP_FLOW_MD5", flowGuid + ";" + nodeGuid);
                    if (StringUtil.isBlank(localMD5) || StringUtil.isBlank(redisMD5)
                            || !localMD5.equals(redisMD5)) {
                        JobLogger.log(md5FilePath + "文件存在，但MD5值校验不相同，重新生成json文件");
                        // Deleting the whole folder also drops the old md5.properties, which
                        // generateJson writes again with the flow's current MD5.
                        FileManagerUtil.deleteFile(jobRunTemp);
                        generateJson(file, service, attachService, flowInfo, flowGuid, jobRunTemp, dataCount,
                                fileDetail);
                    }
                    else {
                        // 如果main.json文件不存在，也需要重新生成。
                        File mainFile = FileManagerUtil.createFile(mainPath);
                        // Placeholders are substituted only during generation, so main.json is
                        // regenerated whenever dataCount or fileDetail is passed from upstream.
                        if (!mainFile.exists() || StringUtil.isNotBlank(dataCount)
                                || StringUtil.isNotBlank(fileDetail)) {
                            JobLogger.log(mainPath + "文件不存在，重新生成json文件");
                            FileManagerUtil.deleteFile(jobRunTemp);
                            generateJson(file, service, attachService, flowInfo, flowGuid, jobRunTemp, dataCount,
                                    fileDetail);
                        }
                        // 经过以上校验，如果main.json文件还是不存在，抛出异常。
                        File main = FileManagerUtil.createFile(mainPath);
                        if (!main.exists()) {
                            throw new RuntimeException("缺少可执行文件:main.json");
                        }
                    }
                }
            }

        }
        catch (Exception e) {
            // The wrapped failure reaches callJavaCommand's catch, which marks the row object -1
            // before any process has started.
            throw new RuntimeException(e);
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }
        return mainPath;
    }

    /**
     * 生成json配置文件
     */
    private void generateJson(File file, DxpXxlExecuteService service, FrameAttachInfoNewService9 attachService,
            DxpFlowInfo flowInfo, String flowGuid, String jobRunTemp, String dataCount, String fileDetail)
            throws Exception {
        // The cache folder is created first so the writes below have a target. The flow's MD5 is
        // taken from flow info, and getMainJson later compares it with Redis.
        file.mkdirs();
        String md5 = flowInfo.getFlowMd5();
        //拿去main.json文件
        FrameAttachStorage flowAttach = attachService.getAttachStorageDetail(flowInfo.getFlowAttachGuid());
        // The attachment DAO is closed right after the lookup, and the storage record's content
        // stream is read afterwards.
        attachService.getDao().close();
        if (null != flowAttach) {
            InputStream flowIn = flowAttach.getContent();
            String fileName = flowAttach.getAttachFileName();
            if (null != flowIn) {
                JobLogger.log(flowInfo.getFlowName() + "json配置文件开始生成！");
                String content = IOUtils.toString(flowIn, "UTF-8");
                // Placeholders are replaced only when the upstream supplied values; without them
                // @DATACOUNT and @FILEMD5 stay in the file as they are.
                if (StringUtil.isNotBlank(dataCount)) {
                    content = content.replace("@DATACOUNT", dataCount);
                }
                if(StringUtil.isNotBlank(fileDetail)){
                    content = content.replace("@FILEMD5", fileDetail);
                }
                if (StringUtil.isBlank(content)) {
                    throw new RuntimeException("生成可执行main.json文件失败");
                }
                // The file is written under the attachment's own name, while getMainJson looks for
                // main.json.
                FileManagerUtil.writeContentToFile(jobRunTemp + File.separator, fileName, content);
                content = "";
                // 校验文件是否存在
                File attachFile = FileManagerUtil.createFile(jobRunTemp + File.separator + fileName);
                if (!attachFile.exists()) {
                    throw new RuntimeException("生成可执行main.json文件失败");
                }
                JobLogger.log(flowInfo.getFlowName() + "json文件生成成功！");
                // 3.生成/更新md5.properties文件
                Map<String, String> md5Map = new HashMap();
                md5Map.put("md5", md5);
                md5Map.put("hdpType", ConfigUtil.getConfigValue("hdpType"));
                md5Map.put("livyPath", String.valueOf(flowInfo.getLivyPath()));
                md5Map.put("xms",String.valueOf(flowInfo.getXms()));
                md5Map.put("xmx",String.valueOf(flowInfo.getXmx()));
                DxpFileUtil.writeProperties(jobRunTemp + File.separator + "md5.properties", md5Map);
            }
            else {
                throw new RuntimeException("找不到可执行文件：附件表中不存在流程文件二进制");
            }
        }
        else {
            throw new RuntimeException("找不到配置文件：附件信息不存在");
        }
    }

    /**
     * Reads the child's result files from datax/logs/batchNum under the deploy path and returns
     * the status plus an optional successLog and fileDetail. The scheduler row gets its end time
     * and a status: -1 when the folder is missing; otherwise 0 for error.log, 1 for success.log,
     * or -1 when neither exists, together with the guid of the uploaded zip.
     */
    private Map<String, Object> checkProcessStatus(String batchNum, DxpXxlExecuteService service,
            DxpSchedulerLog dsl) {

        // The end time is taken once, before the logs are read and uploaded, and is used in either
        // update.
        Date endTime = new Date();
        String runStatus = "-1";
        String logStatus = "-1";
        boolean fileExist = false;
        Map<String, Object> result = new HashMap<>();
        String logPath = ClassPathUtil.getDeployWarPath() + "datax" + File.separator + "logs" + File.separator
                + batchNum;
        try {
            // 1.读取执行结果日志是否有success和fail
            File file = FileManagerUtil.createFile(logPath);
            if (file.exists()) {
                fileExist = true;
                String[] files = file.list();
                // The listing order is not defined, and error.log ends the loop. If error.log
                // comes first, success.log is never read; if success.log comes first, its content
                // stays in the result but the status still ends as -1.
                for (String fileName : files) {
                    if ("error.log".equals(fileName)) {
                        logStatus = "0";
                        runStatus = "-1";
                        break;
                    }
                    else if ("success.log".equals(fileName)) {
                        logStatus = "1";
                        runStatus = "1";
                        String success = DxpFileUtil.readStringFromFile(logPath + File.separator + fileName,
                                "utf-8");
                        if (StringUtil.isNotBlank(success)) {
                            // The seven-character INFO - prefix is cut only from the start of the
                            // whole file content, so only the first line loses it.
                            result.put("successLog", success.substring("INFO - ".length()));
                        }
                    } else if("filedetail.log".equals(fileName)){
                        String success = DxpFileUtil.readStringFromFile(logPath + File.separator + fileName,
                                "utf-8");
                        if (StringUtil.isNotBlank(success)) {
                            // Each line loses its seven-character prefix and becomes one string
                            // element; for example, lines INFO - a and INFO - b give ["a","b"].
                            String[] details = success.split("\\n");
                            JSONArray array = new JSONArray();
                            for (String detail : details) {
                                array.add(detail.substring("INFO - ".length()));
                            }
                            result.put("fileDetail", array.toJSONString());
                        }

                    }
                }
            }
            else {

                // 更新job流程信息(状态-1，结束时间)
                dsl.setStatus("-1");
                // Without a log folder the run counts as failed, and no zip or attachment is
                // recorded.
                dsl.setEndTime(endTime);
                service.getDao().update(dsl);
                service.getDao().commitTransaction();
                service.getDao().close();
            }

            // 2.将文件压缩
            String attachGuid = "";
            if (fileExist) {
                // The zip is written inside the folder it archives, but after the file list was
                // taken, so it is not part of its own contents.
                String zipPath = logPath + File.separator + batchNum + ".zip";
                List<File> fileList = new ArrayList<>();
                for (File f : file.listFiles()) {
                    fileList.add(f);
                }
                File[] fileArray = new File[fileList.size()];
                fileList.toArray(fileArray);
                ZipUtil.doZip(fileArray, logPath + File.separator + batchNum + ".zip");
                File zipFile = FileManagerUtil.createFile(zipPath);
                if (zipFile.exists()) {
                    // 3.校验文件上传到数据库
                    FrameAttachInfo attach = saveFileToDb(logPath + File.separator + batchNum + ".zip",
                            batchNum + ".zip", batchNum);
                    // An attachment guid is recorded only if the zip exists; otherwise the row
                    // keeps an empty attachGuid.
                    attachGuid = attach.getAttachGuid();
                }
                // The whole log folder, zip included, is removed after the upload, so these logs
                // remain only as the uploaded attachment.
                FileManagerUtil.deleteFile(logPath);
                // 更新job流程信息(状态，结束时间，日志附件)
                dsl.setStatus(logStatus);
                dsl.setEndTime(endTime);
                dsl.setAttachGuid(attachGuid);
                service.getDao().update(dsl);
                service.getDao().commitTransaction();
                service.getDao().close();

            }
            result.put("status", runStatus);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            result.put("status", runStatus);
        }
        return result;
    }

    /**
     * 上传文件至数据库
     */
    private FrameAttachInfo saveFileToDb(String filepath, String fileName, String batchNum) throws Exception {
        // The stream is opened before the try and closed in finally, after addFrameAttach has
        // consumed it.
        InputStream content = new FileInputStream(FileManagerUtil.createFile(filepath));
        FrameAttachInfoNewService9 frameAttachInfoNewService = null;
        try {
            frameAttachInfoNewService = new FrameAttachInfoNewService9();
            String attachId = UUID.randomUUID().toString();
            String storagetId = UUID.randomUUID().toString();
            FrameAttachInfo info = new FrameAttachInfo();
            info.setAttachFileName(fileName);
            info.setAttachGuid(attachId);
            // The info record points to the storage record through attachStorageGuid, and both
            // carry the dxpmodellog tag and batchNum as client guid.
            info.setAttachStorageGuid(storagetId);
            info.setCliengGuid(batchNum);
            info.setCliengTag("dxpmodellog");

            FrameAttachStorage storage = new FrameAttachStorage();
            storage.setAttachFileName(fileName);
            storage.setAttachGuid(storagetId);
            storage.setCliengGuid(batchNum);
            storage.setContent(content);
            storage.setCliengTag("dxpmodellog");
            // The attach guid of the returned info is what checkProcessStatus stores on the
            // scheduler row.
            return frameAttachInfoNewService.addFrameAttach(storage, info);
        }
        finally {
            content.close();
            if (frameAttachInfoNewService != null) {
                frameAttachInfoNewService.getDao().close();
            }
        }
    }
}
