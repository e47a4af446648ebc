/*
 * Runs the job handler registered as "EPOINT-DATAX-HIVE-FULL". execute first checks that this node
 * is registered, using node.properties and a database count. It then parses the parameter
 * "flowGuid;nodeGuid" and returns FAIL if a scheduler log for the flow is still running. Otherwise
 * callJavaCommand builds a DataX command from the files under jobruntemp/<flowGuid> and starts it
 * as a child process. It inserts and commits a DxpSchedulerLog, and keeps the log in a Redis
 * sorted set keyed by flowGuid while the process runs. Each helper creates its own
 * DxpXxlExecuteService and closes its dao in finally.
 */
package com.quaralia.dxp.xxl.task;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.process.ILogMsg;
import com.quaralia.dxp.process.LineBufferedStream;
import com.quaralia.dxp.process.ProcessHelper;
import com.quaralia.dxp.util.DxpFileUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.EpointKettleInitUtil;
import com.quaralia.dxp.util.NetUtil;
import com.quaralia.job.common.vo.ReturnT;
import com.quaralia.job.executor.handler.IJobHandler;
import com.quaralia.job.executor.handler.JobContextInfo;
import com.quaralia.job.executor.handler.annotation.JobHandler;
import com.quaralia.job.executor.log.JobLogger;
import com.quaralia.third.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;

@JobHandler(value = "EPOINT-DATAX-HIVE-FULL")
@Component
public class DataxJobExecute extends IJobHandler
{

    /**
     * Both are handed to ProcessHelper when the command runs, and waited on in callJavaCommand's
     * finally block only when they are not null.
     */
    private LineBufferedStream inputStream = null;
    private LineBufferedStream errorStream = null;

    @Override
    public ReturnT<String> execute(JobContextInfo info) throws Exception {
        String param = info.getExecutorParam();

        String flowGuid = "";
        String serverGuid = "";
        try {
            JobLogger.log("开始校验注册配置信息！！" + param);
            // checkServer throws when the registration keys are missing, which leads to the catch
            // below, and returns "" when the database has no matching node.
            serverGuid = checkServer();
            if (StringUtil.isBlank(serverGuid)) {
                JobLogger.log("当前节点未注册，缺少注册配置信息");
                return FAIL;
            }
            JobLogger.log("注册配置信息监测完毕");

            // For "abc;def", flowGuid is "abc" and nodeGuid is "def", and any further parts are
            // ignored. A parameter with no ';' makes params[1] throw, so the catch returns FAIL.
            String[] params = param.split(";");
            flowGuid = params[0];
            String nodeGuid = params[1];

            String xxlJobId = info.getJobGuid();
            long xxlLogId = info.getLogId();

            // A running log for the same flow blocks this run, so one flow does not start twice at
            // once.
            if (checkFlowSchedulerLog(flowGuid)) {
                return FAIL;
            }

            // Any failure here comes back as a RuntimeException, which the catch turns into FAIL.
            callJavaCommand(flowGuid, nodeGuid, serverGuid, xxlJobId, xxlLogId);

        } catch (Exception e) {
            JobLogger.log("强行终止任务========:" + param);
            JobLogger.log(e);

            return FAIL;
        } finally {
            // Runs on every return, including the early FAIL results. flowGuid is still "" if the
            // failure happened before parsing.
            JobLogger.log("任务执行结束=========" + flowGuid);
        }
        return SUCCESS;
    }

    private void callJavaCommand(String flowGuid, String nodeGuid, String serverGuid, String xxlJobId, long xxlLogId) {
        String batchNum = "";
        DxpXxlExecuteService service = null;

        DxpSchedulerLog dsl = null;

        Date startTime = new Date();
        Process process = null;
        String livyPath = "";

        String hdpType = "";
        // These config defaults are parsed outside the try, so a missing or non-numeric value
        // reaches execute's catch before any log row exists.
        int xms = Integer.parseInt(ConfigUtil.getConfigValue("xms"));
        int xmx = Integer.parseInt(ConfigUtil.getConfigValue("xmx"));
        try {
            service = new DxpXxlExecuteService();

            EpointKettleInitUtil util = new EpointKettleInitUtil();

            int port = NetUtil.getLocalPort();

            //获取批次号
            batchNum = EpointDateUtil.convertDate2String(new Date(), "yyyyMMddHHmmss") + "_" + flowGuid;

            //创建日志对象，并插入到日志表
            dsl = new DxpSchedulerLog();
            // The batch number built above has the form yyyyMMddHHmmss_flowGuid. It also names the
            // log directory created below.
            dsl.setRowguid(UUID.randomUUID().toString());
            dsl.setNodeGuid(nodeGuid);
            dsl.setServerGuid(serverGuid);
            dsl.setFlowGuid(flowGuid);
            dsl.setBatchNum(batchNum);
            dsl.setStartTime(startTime);

            dsl.setPort(String.valueOf(port));

            List<String> commandList = null;
            JobLogger.log("开始执行任务=========" + flowGuid);

            //取配置文件中的参数替换上面的各个变量值
            String md5FilePath = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator + flowGuid + File.separator
                    + "md5.properties";
            // md5.properties in the flow's temp directory can override hdpType, livyPath, xms and
            // xmx for this flow only.
            hdpType = DxpFileUtil.getPropContent(md5FilePath, "hdpType");
            livyPath = DxpFileUtil.getPropContent(md5FilePath, "livyPath");

            String xmsString = DxpFileUtil.getPropContent(md5FilePath, "xms");
            String xmxString = DxpFileUtil.getPropContent(md5FilePath, "xmx");
            // A blank hdpType falls back to the literal text "hdpType".
            if (StringUtil.isBlank(hdpType)) {
                hdpType = "hdpType";
            }

            if (StringUtil.isNotBlank(xmsString)) {
                xms = Integer.parseInt(xmsString);
            }
            if (StringUtil.isNotBlank(xmxString)) {
                xmx = Integer.parseInt(xmxString);
            }
            // A blank livyPath becomes the two characters "" so that getDataxCommand receives a
            // non-blank value.
            if (StringUtil.isBlank(livyPath)) {
                livyPath = "\"\"";
            }
            String mainPath = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator + flowGuid + File.separator
                    + "main.json";
            commandList = util.getDataxCommand(xms, xmx, mainPath, port, livyPath, hdpType, flowGuid, batchNum,
                    EpointDateUtil.convertDate2String(startTime, "yyyy-MM-dd HH:mm:ss"));
            JobLogger.log(String.join(" ", commandList));
            ProcessHelper processHelper = new ProcessHelper(inputStream, errorStream);
            // The command runs with KETTLE_HOME/bin as its working directory.
            File workPath = FileManagerUtil.createFile(EpointBoosterConstant.KETTLE_HOME + File.separator + "bin");
            // 执行java命令
            process = processHelper.runCommand(commandList, xxlJobId, workPath);

            // 输出日志到指定路径
            // Process output is appended to KETTLE_HOME/logs/<batchNum>/info.txt, with each
            // message prefixed by "######". Write failures are only printed and do not stop the
            // job.
            String infoLogPath = EpointBoosterConstant.KETTLE_HOME + File.separator + "logs" + File.separator
                    + batchNum + File.separator;
            File infoFilePath = FileManagerUtil.createFile(infoLogPath);
            if (!infoFilePath.exists()) {
                infoFilePath.mkdirs();
            }
            processHelper.addLog(new ILogMsg() {
                @Override
                public void log(String msg) {
                    try {
                        FileUtils.writeStringToFile(FileManagerUtil.createFile(infoLogPath + "info.txt"),
                                "######" + msg, "utf-8", true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            //获取并设置进程号
            int pid = util.getPID(process);

            // The pid is set before the insert so the stored row carries it.
            dsl.setPid(String.valueOf(pid));
            // 首先把数据插入到scheduler日志中
            service.insertSchedulerLog(dsl);

            // The row is committed before waiting on the process, so it is in the database for the
            // whole run, not only after exit.
            service.getDao().commitTransaction();
            service.getDao().close();

            // 运行中的日志记录到redis中
            String dslJson = JsonUtil.objectToJson(dsl);
            RedisCacheUtil redisUtil = new RedisCacheUtil();
            // The score is the start time in milliseconds, and the member is the log serialised as
            // JSON.
            redisUtil.zadd(dsl.getFlowGuid(), dsl.getStartTime().getTime(), dslJson);

            // Blocks the job thread until the child process exits. A non-zero exit code is treated as a failure.
            int exitCode = process.waitFor();

            // 完成后数据从redis中拿出来
            redisUtil = new RedisCacheUtil();

            dslJson = JsonUtil.objectToJson(dsl);
            // dsl is not changed between the zadd and here, so it is serialised again to name the
            // member to remove. The removal happens before the exit code is checked, so a non-zero
            // exit removes the entry and the catch then adds it back.
            redisUtil.zrem(dsl.getFlowGuid(), dslJson);
            // A non-zero exit code counts as failure and goes through the catch below.
            if (exitCode != 0) {
                throw new RuntimeException("java进程退出码异常：" + exitCode);
            }
        } catch (Exception e) {
            if (null != process) {
                process.destroy();// 添加异常时停止运行进程
            }
            if (null != dsl) {
                // The failed run is recorded with status "-1" and an end time, then committed.
                dsl.setStatus("-1");
                dsl.setEndTime(new Date());

                service.getDao().update(dsl);

                service.getDao().commitTransaction();
                service.getDao().close();

                String dslJson = JsonUtil.objectToJson(dsl);
                RedisCacheUtil redisUtil = new RedisCacheUtil();
                // The failed log is put back into the flow's sorted set with the same start-time
                // score, now carrying status "-1".
                redisUtil.zadd(dsl.getFlowGuid(), dsl.getStartTime().getTime(), dslJson);
            }
            JobLogger.log(e);
            // The original exception is only logged, and callers see this generic message instead.
            throw new RuntimeException("java进程启用失败！");
        } finally {
            if (null != service) {
                // Runs on every path; on success, close was already called after the commit.
                service.getDao().close();
            }
            if (null != inputStream)
                inputStream.waitUntilClose();
            if (null != errorStream)
                errorStream.waitUntilClose();
        }
    }

    private boolean checkFlowSchedulerLog(String flowGuid) {
        boolean status = false;
        DxpXxlExecuteService service = null;

        try {
            service = new DxpXxlExecuteService();

            // 获取节点上正在运行的log
            int count = service.getRunningSchedulerLog(flowGuid);

            // 获取flowguid对应的流程，如果有有流程正在执行，则不执行此任务
            if (count > 0) {
                status = true;
            }
        } catch (Exception e) {
            // A lookup failure is wrapped and rethrown, so execute returns FAIL rather than
            // running the flow.
            throw new RuntimeException(e);
        } finally {
            if (null != service)
                service.getDao().close();
        }

        return status;
    }

    /**
     * 校验注册，并返回server的guid值
     * 
     * @return
     */
    private String checkServer() {

        DxpXxlExecuteService service = null;

        String returnServerGuid = "";

        try {
            service = new DxpXxlExecuteService();

            // 验证注册，并获取节点信息
            String nodePath = ClassPathUtil.getLibPath() + "keys/node.properties";
            // Both guids come from keys/node.properties under the lib path, and both must be
            // non-blank.
            String nodeGuid = DxpFileUtil.getPropContent(nodePath, "nodeguid");
            String serverGuid = DxpFileUtil.getPropContent(nodePath, "serverguid");

            // 注册验证，通过后才启动任务，否则提示为注册
            if (StringUtil.isNotBlank(nodeGuid) && StringUtil.isNotBlank(serverGuid)) {
                int count = service.getNodeDetail(nodeGuid, serverGuid);
                // A registered pair returns serverGuid; a count of zero leaves "", which execute
                // treats as unregistered.
                if (count > 0) {
                    returnServerGuid = serverGuid;
                }
            } else {
                // Missing keys throw here, and the catch below wraps the exception again, so the
                // original message ends up as a nested cause.
                throw new RuntimeException("当前服务尚未在管理端注册或注册失败");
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
}
