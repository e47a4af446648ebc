/*
 * Runs a scheduled job that takes "flowGuid;nodeGuid", starts or resumes an algorithm-platform DAG
 * run for that flow and waits for it to finish. execute checks the node's registration through
 * checkServer, then hands over to callJavaCommand. callJavaCommand writes a DxpSchedulerLog row,
 * launches the DAG through getFlowInfo and AlgorithmModelUtil.startDAG, and then blocks in
 * checkProcessStatus. checkProcessStatus stores the run's log archive through saveFileToDb and, on
 * success, records the target table's metadata through collectTable. The DxpSchedulerLog object
 * made in callJavaCommand is updated at the end, either by checkProcessStatus or by the catch
 * block, and each helper closes its own service DAO in finally.
 */
package com.quaralia.dxp.xxl.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableBasicInfoService9;
import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableStructService9;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpModelSubassembly;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.util.AlgorithmModelUtil;
import com.quaralia.dxp.util.DxpFileUtil;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;
import com.quaralia.job.common.vo.ReturnT;
import com.quaralia.job.executor.handler.IJobHandler;
import com.quaralia.job.executor.handler.JobContextInfo;
import com.quaralia.job.executor.handler.annotation.JobHandler;
import com.quaralia.job.executor.log.JobLogger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * The scheduler looks up this handler by the annotation name, and its executor parameter must hold
 * the flow id and node id separated by a semicolon.
 */
@JobHandler(value = "EPOINT-ALGORITHM-MODEL-JOB")
@Component
public class DxpAlgorithmModelExecute extends IJobHandler
{

    /**
     * Returns FAIL when checkServer gives a blank id or when anything throws, and SUCCESS once
     * callJavaCommand returns, which happens only after the DAG run has finished and its log is
     * stored.
     */
    public ReturnT<String> execute(JobContextInfo jobContextInfo) throws Exception
    {
        // 任务参数：flowGuid;nodeGuid
        String param = jobContextInfo.getExecutorParam();
        // Set to empty before the try so the finally log line has a value even when the job fails
        // before the parameter is parsed.
        String flowGuid = "";
        String serverGuid = "";
        try {

            JobLogger.log("开始校验注册配置信息！！" + param);

            // 检查注册情况：服务ID
            serverGuid = checkServer();
            // A blank id means node.properties holds both ids but getNodeDetail found no matching
            // row; if either id is missing, checkServer throws instead and the catch returns FAIL.
            if (StringUtil.isBlank(serverGuid)) {
                JobLogger.log("当前节点未注册，缺少注册配置信息");
                return FAIL;
            }

            JobLogger.log("注册配置信息监测完毕");

            // For "abc;def", flowGuid is "abc" and nodeGuid is "def"; a parameter with no
            // semicolon throws ArrayIndexOutOfBoundsException here, and the catch turns that into
            // FAIL.
            String[] params = param.split(";");
            flowGuid = params[0];
            String nodeGuid = params[1];
            String xxlJobId = jobContextInfo.getJobGuid();
            long xxlLogId = jobContextInfo.getLogId();
            callJavaCommand(flowGuid, nodeGuid, serverGuid, xxlJobId, xxlLogId);

        }
        catch (Exception e) {

            JobLogger.log("强行终止任务========:" + param);
            JobLogger.log(e);
            return FAIL;

        }
        finally {
            JobLogger.log("任务执行结束========="+flowGuid);
        }

        return SUCCESS;

    }

    /**
     * Uses one DxpXxlExecuteService for the log row, the flow update and the final status write;
     * the separate helpers open their own services.
     */
    private void callJavaCommand(String flowGuid, String nodeGuid, String serverGuid, String xxlJobId, long xxlLogId) {
        String batchNum = "";
        DxpXxlExecuteService service = null;
        DxpSchedulerLog dsl = null;
        Date startTime = new Date();
        try {
            service = new DxpXxlExecuteService();
            // The timestamp in yyyyMMddHHmmss form plus "_" plus flowGuid also becomes the
            // attachment file name (with ".zip") and the attachment's client guid in saveFileToDb.
            batchNum = EpointDateUtil.convertDate2String(new Date(), "yyyyMMddHHmmss") + "_" + flowGuid;
            // 将日志插入运行日志表
            dsl = new DxpSchedulerLog();
            dsl.setRowguid(UUID.randomUUID().toString());
            dsl.setNodeGuid(nodeGuid);
            dsl.setServerGuid(serverGuid);
            dsl.setFlowGuid(flowGuid);
            dsl.setBatchNum(batchNum);
            dsl.setStartTime(startTime);
            service.insertSchedulerLog(dsl);
            // 提交事务
            service.getDao().commitTransaction();
            service.getDao().close();

            //1、根据流程ID获取算法平台的运行任务runJson
            DxpFlowInfo flowinfo = getFlowInfo(flowGuid, nodeGuid);
            String runGuid = flowinfo.getAlgorithmRunguid();
            String runJson = flowinfo.getAlgorithmJson();

            Record lastResult = null;
            // Only a flow that already holds a run id from an earlier start can be checked against
            // the platform.
            if (StringUtil.isNotBlank(runGuid)) {
                //防止重复执行，校验是否存在运行记录
                lastResult = AlgorithmModelUtil.queryDagResult(runGuid);
            }

            // If the stored run reports status "-1", no new run starts and the existing runGuid is
            // polled instead; with no stored run, or any other status, a new DAG is launched.
            if (lastResult == null || !"-1".equals(lastResult.getStr("status"))) {
                Date now = new Date();
                String batch = EpointDateUtil.convertDate2String(now, "yyyyMMddHHmmss");

                // Checked on the raw text first, so the JSON is parsed only when some step may
                // carry this parameter.
                if (runJson.contains("hdfsmodelresultchoose")) {
                    JSONObject obj = JsonUtil.jsonToObject(runJson, JSONObject.class);
                    JSONArray steps = obj.getJSONObject("params").getJSONArray("dagstepjson");
                    for (int i = 0; i < steps.size(); i++) {
                        // Only the first "predict" step is rewritten, because every path through
                        // this branch ends in break.
                        if ("predict".equals(steps.getJSONObject(i).getString("step"))) {
                            String modelGuid = steps.getJSONObject(i).getJSONObject("jsonparams").getString("hdfsmodelresultchoose");
                            //2、根据modelGuid，获取上次模型运行记录
                            DxpFlowInfo flow = service.getFlowInfoByModelguid(modelGuid);
                            if (flow == null || flow.isEmpty()) {
                                break;
                            }
                            //3、根据上次运行记录的flowJson，获取上次运行的模型结果表名modelTableName
                            String transJson = flow.getAlgorithmJson();
                            String transBatchNum = EpointDateUtil.convertDate2String(flow.getOperateDate(), "yyyyMMddHHmmss");
                            String transResultName = null;
                            JSONArray transSteps = JsonUtil.jsonToObject(transJson, JSONObject.class).getJSONObject("params").getJSONArray("dagstepjson");
                            for (int j = 0; j < transSteps.size(); j++) {
                                // Scans that flow's steps for the first one whose subassembly has
                                // model type "2"; every other step is skipped.
                                DxpModelSubassembly modelSub = service.getHiveSubassemblyByIntroduce(transSteps.getJSONObject(j).getString("step"));
                                if (!"2".equals(modelSub.getModelType())) {
                                    continue;
                                }
                                // For a step named "m1", this gives "-m1_" followed by the batch
                                // digits and the "-模型结果" suffix.
                                transResultName = "-" + transSteps.getJSONObject(j).getString("name") + "_" + transBatchNum + "-模型结果";
                                // Asks for a single row, from offset 0 with size 1, just to prove
                                // the result exists; an empty list throws, and the catch marks the
                                // log row "-1".
                                List<Record> modelResult = AlgorithmModelUtil.getModuleResult(transResultName, 0, 1);
                                if (modelResult.isEmpty()) {
                                    throw new RuntimeException("未找到模型结果：[" + transResultName + "]+请确认训练模型上次运行记录是否成功运行。");
                                }
                                break;
                            }
                            //4、set值到runJson中,调用算法平台
                            steps.getJSONObject(i).getJSONObject("jsonparams").put("hdfsmodelresultchoose", transResultName);
                            runJson = JsonUtil.objectToJson(obj);
                            break;
                        }
                    }
                }

                JobLogger.log("开始执行任务========="+flowGuid);

                Record result = AlgorithmModelUtil.startDAG(runJson, batch);

                // Any status other than "1" aborts the job, with the platform's msg text in the
                // exception.
                if (!"1".equals(result.getStr("status"))) {
                    throw new RuntimeException("任务启动失败," + result.getStr("msg"));
                }
                runGuid = result.getStr("runguid");
                JobLogger.log("算法平台调用成功=========runGuid："+runGuid);

                flowinfo.setAlgorithmRunguid(runGuid);
                flowinfo.set("operatedate", EpointDateUtil.convertDate2String(now, "yyyy-MM-dd HH:mm:ss"));
                service.update(flowinfo);
                service.getDao().commitTransaction();
            }
            // 查询日志执行结果
            checkProcessStatus(runGuid, flowGuid, batchNum, service, dsl);
        }
        catch (Exception e) {

            // 失败也要插入运行日志
            // 更新日志表
            if (null != dsl) {
                dsl.setStatus("-1");
                dsl.setEndTime(new Date());
                service.getDao().update(dsl);
                service.getDao().commitTransaction();
                service.getDao().close();
            }
            JobLogger.log(e);

            throw new RuntimeException(e);
        }
        finally {
            // Closes the DAO again on every path, including after the earlier closes in the try
            // and catch.
            if (null != service) {
                service.getDao().close();
            }
        }
    }

    /**
     * Reads nodeguid and serverguid from keys/node.properties under the lib path, throws if either
     * is blank, and returns serverguid only when getNodeDetail counts at least one match;
     * otherwise it returns "".
     */
    private String checkServer() {

        DxpXxlExecuteService jobParamsService = null;
        String returnServerGuid = "";

        try {

            jobParamsService = new DxpXxlExecuteService();
            String nodePath = ClassPathUtil.getLibPath() + "keys/node.properties";
            // 节点ID
            String nodeGuid = DxpFileUtil.getPropContent(nodePath, "nodeguid");
            // 服务ID
            String serverGuid = DxpFileUtil.getPropContent(nodePath, "serverguid");
            if (StringUtil.isNotBlank(nodeGuid) && StringUtil.isNotBlank(serverGuid)) {

                int count = jobParamsService.getNodeDetail(nodeGuid, serverGuid);
                if (count > 0) {
                    returnServerGuid = serverGuid;
                }

            }
            else {
                throw new RuntimeException("当前服务尚未在管理端注册或注册失败");
            }

        }
        catch (Exception e) {

            // Errors from reading the file or querying are wrapped, so execute logs them and
            // returns FAIL.
            throw new RuntimeException(e);
        }
        finally {
            if (null != jobParamsService) {
                jobParamsService.getDao().close();
            }
        }

        return returnServerGuid;
    }

    /**
     * Loads the flow by its guid through a short-lived service whose DAO is closed before
     * returning, so the caller updates it through its own service.
     */
    private DxpFlowInfo getFlowInfo(String flowGuid, String nodeGuid) {

        DxpFlowInfo flowInfo = null;

        DxpXxlExecuteService service = null;

        try {

            service = new DxpXxlExecuteService();
            flowInfo = service.getFlowInfoByGuid(flowGuid);

        }
        catch (Exception e) {

            throw new RuntimeException(e);
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }

        return flowInfo;
    }

    /**
     * Polls every 5 seconds until the status is no longer -1 and the message no longer contains
     * "未找到", then stores the log archive, copies table metadata on success and writes the final
     * log row.
     */
    private int checkProcessStatus(String runGuid, String flowGuid, String batchNum,
            DxpXxlExecuteService service, DxpSchedulerLog dsl) {

        int runStatus = -1;
        boolean exists = false;

        try {
            while (runStatus == -1 || !exists) {
                // 查询获取当前进程状态
                Record result = AlgorithmModelUtil.queryDagResult(runGuid);
                runStatus = result.getInt("status");
                exists = !(result.getStr("msg").contains("未找到"));
                // The sleep also runs after the last poll, so each call waits at least 5 seconds.
                Thread.sleep(5000);
            }

            Date endTime = new Date();
            // 保存日志获取Guid
            FrameAttachInfo attach = saveFileToDb(runGuid, batchNum + ".zip", batchNum);
            String attachGuid = attach.getAttachGuid();

            if (runStatus == 1) {
                // 流程执行成功
                collectTable(flowGuid);
            }

            // 日志表状态更新
            dsl.setStatus(String.valueOf(runStatus));
            // The final status is stored as text, so status 1 is written as "1", matching the
            // strings used elsewhere for this log row.
            dsl.setEndTime(endTime);
            dsl.setAttachGuid(attachGuid);
            service.getDao().update(dsl);
            service.getDao().commitTransaction();
            service.getDao().close();

            return runStatus;

        }
        catch (Exception e) {

            throw new RuntimeException(e);
        }

    }

    /**
     * Downloads the run log to a temporary file, streams it into the attachment store and deletes
     * the file once addFrameAttach returns.
     */
    private FrameAttachInfo saveFileToDb(String runGuid, String fileName, String batchNum) throws Exception {

        String tempFilePath = AlgorithmModelUtil.logDownloadByRunGuid(runGuid);
        // 文件流
        InputStream content = new FileInputStream(FileManagerUtil.createFile(tempFilePath));

        FrameAttachInfoNewService9 frameAttachInfoNewService = null;
        try {
            // 文件保存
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

            FrameAttachInfo frameAttachInfo = frameAttachInfoNewService.addFrameAttach(storage, info);
            // 删除临时文件
            FileManagerUtil.deleteFile(tempFilePath);

            return frameAttachInfo;

        }
        finally {
            // Closes the stream whether saving succeeded or failed; the temporary file is only
            // deleted on success.
            content.close();
            if (frameAttachInfoNewService != null) {
                frameAttachInfoNewService.getDao().close();
            }
        }

    }

    /**
     * Skips flows whose output type is "4"; otherwise it inserts or updates the TableBasicInfo row
     * for the target table, then replaces its TableStruct rows with the columns read from the
     * target data source.
     */
    public void collectTable(String flowGuid) {
        DxpFlowInfoApi api = ContainerFactory.getContainInfo()
                .getComponent(DxpFlowInfoApi.class);

        TableBasicInfoService9 tableBasicInfoService = new TableBasicInfoService9();
        TableStructService9 tableStructService = new TableStructService9();

        TableBasicInfo tableBasic = new TableBasicInfo();
        DataBaseApi DbApi = null;
        try {
            DxpFlowInfo flowinfo = api.findDxpFlowInfoByGuid(flowGuid);
            //输出类型为4时不采集元数据
            if ("4".equals(flowinfo.getOutputType())) {
                return;
            }

            String tableName = flowinfo.getTargetTable();
            long dsid = flowinfo.getTargetDsid();

            // 首先查询存入表单详情表中表是否存在
            tableBasic = tableBasicInfoService.getTableBasicInfoBytableName(tableName);
            if (null != tableBasic) {
                tableBasic.setTableType(0);
                tableBasic.setOrderNum(0);
                tableBasic.setDsID(dsid);
                tableBasic.set("importtype", "3");
                tableBasic.set("modelguid", flowinfo.getModelGuid());
                tableBasic.set("flowguid", flowGuid);
                tableBasic.set("outtype", flowinfo.getOutputType());
                tableBasicInfoService.updateBasicInfo(tableBasic);
            }
            else {
                // A new row uses the target table name as both its table name and its SQL table
                // name.
                tableBasic = new TableBasicInfo();
                tableBasic.setTableGuid(UUID.randomUUID().toString());
                tableBasic.setTableName(tableName);
                tableBasic.setSqlTableName(tableName);
                tableBasic.setTableType(0);
                tableBasic.setOrderNum(0);
                tableBasic.setDsID(dsid);
                tableBasic.set("importtype", "3");
                tableBasic.set("modelguid", flowinfo.getModelGuid());
                tableBasic.set("flowguid", flowGuid);
                tableBasic.set("outtype", flowinfo.getOutputType());
                tableBasicInfoService.addBasicInfo(tableBasic);
                // 添加完数据后必须commit
                tableBasicInfoService.getDao().commitTransaction();
            }

            // 查询表结构，保存到当前库中去
            Integer tableid = tableBasicInfoService.getTableBasicInfoBytableName(tableName).getTableID();

            // The data source API is chosen by the target dsid and is released in finally through
            // CloseDbApiDao.
            DbApi = api.getDataBaseApiByDsId(String.valueOf(dsid));
            List<Record> fromTableStructs = DbApi.getFieldsRecord(tableName);

            List<TableStruct> targetTableStructs = tableStructService.getTableStructList(String.valueOf(tableid));

            // 表结构存在就先删除
            if (!targetTableStructs.isEmpty()) {
                // Old column rows are deleted first, so the result mirrors the current column list
                // exactly, with no leftovers from earlier runs.
                tableStructService.deleteTableStruct(String.valueOf(tableid));
            }

            for (Record struct : fromTableStructs) {
                TableStruct t = new TableStruct();
                // The display name is set to the raw column name, because the source records give
                // only the name, type and length.
                t.setFieldname(struct.getStr("columnname"));
                t.setFieldchinesename(struct.getStr("columnname"));
                t.setFieldtype(struct.getStr("columntype"));
                t.setFieldlength(struct.getInt("columnlength"));

                // 固定缺省属性
                t.setTableid(tableid);
                t.setIsforeignkey(false);
                t.setOrdernumingrid(0);
                t.setNotnull(false);
                t.setGridwidth(0);
                t.setGridmultirows(false);
                tableStructService.addStruct(t);
            }
            // Commits the column rows and then the basic-info changes; if this point is never
            // reached, both transactions stay uncommitted when the DAOs close.
            tableStructService.getDao().commitTransaction();
            tableBasicInfoService.getDao().commitTransaction();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            if (DbApi != null) {
                api.CloseDbApiDao(DbApi);
            }
            // Both DAOs are closed whether the copy succeeded, threw, or returned early for output
            // type "4".
            tableStructService.getDao().close();
            tableBasicInfoService.getDao().close();
        }
    }
}
