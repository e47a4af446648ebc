/*
 * Handles job uploads for flows. A zip package arrives in numbered chunks, which are merged in a
 * per-flow jobtemp folder and unpacked; its files become attachments plus flow, task and relation
 * rows, and a schedule is registered for the flow. An upload needs three calls, all keyed by the
 * same flowGuid: checkMD5 first, which creates or resets the flow row and prepares the folder,
 * then saveBlocks once per chunk, then finishUpload. The class also creates and removes DAG flows,
 * creates flows from a dataxJson text, and changes, triggers or queries the schedule of a flow.
 * Each public method opens its own services, closes them in finally and reports failures inside
 * its JSON result, which is built through warpReturnMessage.
 */
package com.quaralia.dxp.rest.api.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpFlowRelateApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentFlowApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpFlowTaskRelation;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.doman.DxpTaskInfo;
import com.quaralia.dxp.doman.Frequency;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.node.service.DxpSchedulerService;
import com.quaralia.dxp.node.service.DxpTaskInfoService;
import com.quaralia.dxp.rest.api.DxpJobUploadApi;
import com.quaralia.dxp.service.DxpFileUploadService;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.service.DxpFlowTaskRelateService;
import com.quaralia.dxp.service.DxpSchedulerLogService;
import com.quaralia.dxp.util.EdxpCronUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.core.utils.zip.ZipUtil;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;

import java.io.ByteArrayInputStream;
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

import org.apache.commons.fileupload.FileItem;
import org.jfree.util.Log;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * A Spring bean with no fields, so calls share no state. Every method builds its own service
 * objects and fetches collaborators such as DxpSchedulerApi from ContainerFactory per call instead
 * of receiving them by injection.
 */
@Component
@Service
public class DxpJobUploadApiImpl implements DxpJobUploadApi {
    /**
     * Step one of an upload. It validates the request and requires an existing node. It then
     * either updates the flow row (CREATING status, node, name, livy path, hdp type, memory
     * settings) or inserts a new GOVERN flow that is UNPUBLISHED. Finally it asks
     * DxpFileUploadService which chunks of fileMD5 are already present and returns that answer as
     * text. TFlowMd5 is written only on insert, so an existing flow keeps its stored value.
     */
    @Override
    public String checkMD5(String flowGuid, String flowName, String fileMD5, String nodeGuid, String fileName,
            int xms, int xmx, String livyPath, String hdpType) {
        // These defaults describe failure, and only the end of the try switches them to
        // 200/success. Any exception therefore leaves code 500 with the exception message as text.
        Map<String, Object> r = new HashMap<>();
        r.put("code", "500");
        r.put("state", "error");
        DxpFlowInfoService flowService = null;
        DxpFlowInfo flow = null;
        DxpNodeService nodeService = null;
        try {
            DxpFileUploadService fileUploadService = new DxpFileUploadService();
            nodeService = new DxpNodeService();
            flowService = new DxpFlowInfoService();
            // nodeGuid is not part of this blank check. A blank or unknown node is caught by the
            // lookup below instead, before any flow row is written.
            if (StringUtil.isBlank(flowGuid) || StringUtil.isBlank(flowName) || StringUtil.isBlank(fileMD5)
                    || StringUtil.isBlank(fileName)) {
                throw new RuntimeException("参数缺失，请检查请求参数是否遗漏");
            }
            DxpNode node = nodeService.getNodeByGuid(nodeGuid);
            if (node == null) {
                throw new RuntimeException("创建失败！节点不存在");
            }
            // The same flowGuid may be uploaded again. An existing row is reset to CREATING and
            // keeps its type and publish status, while a missing row is created from scratch.
            flow = flowService.getFlowInfoByGuid(flowGuid);
            if (null != flow) {
                flow.setGenerateStatus(EpointBoosterConstant.FLOW_GENERATESTATUS_CREATING);
                flow.setNodeGuid(nodeGuid);
                flow.setFlowName(flowName);
                flow.setOperateDate(new Date());
                flow.setLivyPath(livyPath);
                flow.setHdpType(hdpType);
                flow.setXms(xms);
                flow.setXmx(xmx);
                // Each write is committed at once, so CREATING is visible even if a later step
                // fails; the catch then overwrites it with CREATE_FAIL.
                flowService.getDao().update(flow);
                flowService.getDao().commitTransaction();
            }
            else {
                flow = new DxpFlowInfo();
                flow.setRowGuid(flowGuid);
                flow.setFlowName(flowName);
                flow.setFlowType(EpointBoosterConstant.FLOW_TYPE_GOVERN);
                flow.setNodeGuid(nodeGuid);
                flow.setTFlowMd5(fileMD5);
                flow.setGenerateDate(new Date());
                flow.setOperateDate(new Date());
                flow.setGenerateStatus(EpointBoosterConstant.FLOW_GENERATESTATUS_CREATING);
                flow.setPublishStatus(EpointBoosterConstant.FLOW_PUBLISHSTATUS_UNPUBLISHED);
                flow.setLivyPath(livyPath);
                flow.setHdpType(hdpType);
                flow.setXms(xms);
                flow.setXmx(xmx);
                flowService.getDao().insert(flow);
                flowService.getDao().commitTransaction();
            }
            // resolveInside rejects a flowGuid that would escape jobtemp, such as "../x". The
            // folder is handed to FileManagerUtil.deleteFile before queryFileStatus runs against
            // it.
            String folderName = resolveInside(ClassPathUtil.getDeployWarPath() + "jobtemp", flowGuid);
            FileManagerUtil.deleteFile(folderName);
            String result = fileUploadService.queryFileStatus(folderName, fileMD5, flowGuid, fileName);
            r.put("text", result);
            r.put("code", "200");
            r.put("state", "success");
        }
        catch (Exception e) {
            // flow becomes non-null only after flowService was built and a lookup or insert
            // succeeded, so the service used for this status write is always present here.
            if(flow != null) {
            	flow.setGenerateStatus(EpointBoosterConstant.FLOW_GENERATESTATUS_CREATE_FAIL);
                flowService.getDao().update(flow);
                flowService.getDao().commitTransaction();
            }
            e.printStackTrace();
            r.put("text", e.getMessage());
        }
        finally {
            if (null != flowService) {
            	flowService.getDao().close();
            }
            if (null != nodeService) {
                nodeService.close();
            }
        }
        // The map is not a List, so this resolves to the objectToJson overload.
        return warpReturnMessage(r);
    }
    
    /**
     * Step two of an upload. It stores one chunk, numbered by fileBlockSqNo, of the file named by
     * fileName and fileMD5 in the flow's jobtemp folder via DxpFileUploadService.saveBlocks; the
     * returned string becomes text. A null fileItem is not an exception: the result keeps code 500
     * with text 附件不存在, and the flow status is left untouched.
     */
    @Override
    public String saveBlocks(String flowGuid, String fileName, String fileMD5, String fileBlockSqNo,
            FileItem fileItem) {
        Map<String, Object> r = new HashMap<>();
        r.put("code", "500");
        r.put("state", "error");
        InputStream in = null;
        DxpFlowInfoService flowService = null;
        DxpFlowInfo flow = null;
        try {
            flowService =  new DxpFlowInfoService();
            DxpFileUploadService fileUploadService = new DxpFileUploadService();
            if (StringUtil.isBlank(flowGuid) || StringUtil.isBlank(fileBlockSqNo)
                    || StringUtil.isBlank(fileName) || StringUtil.isBlank(fileMD5)) {
                throw new RuntimeException("参数缺失，请检查请求参数是否遗漏");
            }
            if (null != fileItem) {
                String folderName = resolveInside(ClassPathUtil.getDeployWarPath() + "jobtemp", flowGuid);
                // The returned path is discarded. The call only checks that fileName stays inside
                // the flow folder, throwing IllegalArgumentException for a name such as
                // "../../a.zip".
                resolveInside(folderName, fileName);
                in = fileItem.getInputStream();
                String result = fileUploadService.saveBlocks(in, folderName, flowGuid, fileName, fileMD5,
                        fileBlockSqNo);
                r.put("text", result);
                r.put("code", "200");
                r.put("state", "success");
            }
            else {
                r.put("text", "附件不存在");
            }
        }
        catch (Exception e) {
            if (flowService !=null) {
                // The flow is read here for the first time because the try never loads it. If no
                // row exists for flowGuid, nothing is marked as failed.
                flow = flowService.getFlowInfoByGuid(flowGuid);
                if (null != flow) {
                    flow.setGenerateStatus(EpointBoosterConstant.FLOW_GENERATESTATUS_CREATE_FAIL);
                    flowService.getDao().update(flow);
                    flowService.getDao().commitTransaction();
                }
            }
            e.printStackTrace();
            r.put("text", e.getMessage());
        }
        finally {
            if (null != flowService) {
                flowService.close();
            }
            // The chunk stream is closed on every path. A failure to close is only printed and
            // does not change the result.
            if (null != in) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return warpReturnMessage(r);
    }
    
    /**
     * Step three of an upload. When DxpFileUploadService.finishUpload returns "1", it unpacks the
     * zip and replaces the flow's tasks, relations and attachments with the package files. It also
     * clears the flow's cached MD5 field and registers, starts and saves the schedule. Any other
     * answer is returned as text with code 200 and changes nothing else. The flow folder is passed
     * to FileManagerUtil.deleteFile in finally on every path that reaches the try.
     */
    @Override
    public String finishUpload(String flowGuid, String fileName, String fileMD5, String frequency, String nodeGuid,
            Boolean startImmediate, List<String> relateGuids) {
        Map<String, Object> r = new HashMap<>();
        r.put("code", "500");
        r.put("state", "error");
        DxpFlowInfoService flowService = null;
        DxpFlowTaskRelateService relateService = null;
        DxpTaskInfoService taskInfoService = null;
        DxpSchedulerService schedulerService = null;
        DxpNodeService nodeService = null;
        DxpFlowInfo flow = null;
        FrameAttachInfoNewService9 frameAttachInfoNewService = null;
        // Fetched before the try, so a container failure here leaves the method directly: no
        // status is written and the finally does not run.
        DxpSchedulerApi dxpSchedulerApi = ContainerFactory.getContainInfo()
                .getComponent(DxpSchedulerApi.class);
        // Declared outside the try so the finally can reach it. It is still null when validation
        // fails before it is assigned.
        String folderName = null;
        try {
            if (StringUtil.isBlank(flowGuid) || StringUtil.isBlank(fileName) || StringUtil.isBlank(fileMD5)) {
                throw new RuntimeException("参数缺失，请检查请求参数是否遗漏");
            }
            frameAttachInfoNewService = new FrameAttachInfoNewService9();
            taskInfoService = new DxpTaskInfoService();
            relateService = new DxpFlowTaskRelateService();
            flowService = new DxpFlowInfoService();
            nodeService = new DxpNodeService();
            schedulerService = new DxpSchedulerService();
            DxpFileUploadService fileUploadService = new DxpFileUploadService();
            folderName = resolveInside(ClassPathUtil.getDeployWarPath() + "jobtemp", flowGuid);
            // zipPath is the merged archive inside the flow folder. Both paths go through
            // resolveInside, so a fileName like "../x.zip" fails before any merge.
            String zipPath = resolveInside(folderName, fileName);
            // 校验流程是否存在
            flow = flowService.getFlowInfoByGuid(flowGuid);
            if (flow == null) {
                throw new RuntimeException(flowGuid + "对应流程不存在！");
            }
            String result = fileUploadService.finishUpload(folderName, flowGuid, fileMD5, fileName);
            // 当合并完成压缩文件，进行解压并将文件保存至数据库（附件中）
            if (StringUtil.isNotBlank(result) && "1".equals(result)) {
                // The unpack folder is the file name cut at the first ".zip": "job.zip" gives
                // folder/job and "a.zip.bak" gives folder/a. A name without ".zip" makes indexOf
                // return -1, so substring throws, and the catch marks the flow CREATE_FAIL.
                String zipDestPath = resolveInside(folderName,
                        fileName.substring(0, fileName.indexOf(".zip")));
                try {
                    // GBK is tried first. Only an IllegalArgumentException from ZipUtil leads to
                    // the UTF-8 retry; other exceptions go straight to the outer catch.
                    ZipUtil.unzip(zipPath, zipDestPath, "GBK");
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    ZipUtil.unzip(zipPath, zipDestPath, "UTF-8");
                }
                File file = FileManagerUtil.createFile(zipDestPath);
                if (!file.exists()) {
                    throw new RuntimeException(zipPath + "压缩文件解压失败");
                }
                // Only top-level names of the unpacked folder are examined, so a main.kjb inside a
                // subfolder does not count.
                String[] fileNameArray = file.list();
                Boolean isHaveMain = false;
                for (String zipfileName : fileNameArray) {
                    if ("main.kjb".equals(zipfileName)) {
                        isHaveMain = true;
                        break;
                    }
                }
                if (!isHaveMain) {
                    throw new RuntimeException("压缩包没有main.kjb文件");
                }
                // The old tasks, relations and attachments are removed only after main.kjb is
                // confirmed, so a package without it leaves the previous import in place. From
                // here on, a failure can leave a partial import with the flow marked CREATE_FAIL.
                taskInfoService.deleteTaskInfoByFlowGuid(flowGuid);
                relateService.deleteRelateInfo(flowGuid);
                frameAttachInfoNewService.deleteAttachByClientGuid(flowGuid);
                // Each top-level entry is saved as an attachment and then applied by updateFlow.
                // main.kjb updates the flow row, and every other entry becomes a task linked to
                // the flow. saveFileToDb closes its own stream, so the file is opened a second
                // time for parsing.
                for (String zipfileName : fileNameArray) {
                    String kettleFilePath = zipDestPath + File.separator + zipfileName;
                    FrameAttachInfo info = saveFileToDb(kettleFilePath, zipfileName, flowGuid,
                            frameAttachInfoNewService);
                    try (InputStream kettleIn = new FileInputStream(FileManagerUtil.createFile(kettleFilePath))) {
                        updateFlow(flowService, flowGuid, info.getAttachGuid(), zipfileName, flow, kettleIn);
                    }
                }
                RedisCacheUtil redisCacheUtil = new RedisCacheUtil();
                // Removes the field flowGuid;nodeGuid, for example "f1;n1", from the DXP_FLOW_MD5
                // hash, so the cached value for the old package is dropped.
                redisCacheUtil.hdel("DXP_FLOW_MD5",
                        new String[] {flowGuid + ";" + nodeGuid});
                // The stored scheduler row, or null. getDxpScheduler fills it or a new object, and
                // the null test below chooses insert or update. node.getAppname() is read without
                // a check, so nodeGuid must name an existing node.
                DxpScheduler scheduler = schedulerService.getDxpScheduler(flowGuid);
                DxpNode node = nodeService.getNodeByGuid(nodeGuid);
                // 获取任务配置信息
                DxpScheduler dxpScheduler = getDxpScheduler(scheduler, frequency, flowGuid,
                        node.getAppname(), flow.getFlowName(), node.getRowguid(), flow.getIsDagChild());
                // 是否立即执行
                if (startImmediate) {
                    // startImmediate is a Boolean that is unboxed here, so it must be non-null.
                    // The one-off trigger fires whether or not the schedule repeats.
                    dxpSchedulerApi.triggerJob(flowGuid);
                }
                // Only repeating schedules are started with the derived cron and saved as START.
                // getDxpScheduler leaves every other schedule at STOP.
                if (!EpointBoosterConstant.SCH_NO_REPEAT.equals(dxpScheduler.getIsrepeat())) {
                    dxpSchedulerApi.startJob(flowGuid, dxpScheduler.getCron());
                    dxpScheduler.setStatus(EpointBoosterConstant.SCH_STATUS_START);
                }
                if (scheduler == null) {
                    schedulerService.insertDxpScheduler(dxpScheduler);
                }else {
                    schedulerService.updateDxpScheduler(dxpScheduler);
                }
            }
            r.put("text", result);
            r.put("code", "200");
            r.put("state", "success");
        }
        catch (Exception e) {
            // The flow was loaded right after validation, so any later failure (bad zip, missing
            // main.kjb, scheduling error) marks it CREATE_FAIL.
            if (null != flow) {
                flow.setGenerateStatus(EpointBoosterConstant.FLOW_GENERATESTATUS_CREATE_FAIL);
                flowService.getDao().update(flow);
                flowService.getDao().commitTransaction();
            }
            e.printStackTrace();
            r.put("text", e.getMessage());
        }
        finally {
            // Runs on success and failure alike, so the merged zip and the unpacked files are
            // handed to deleteFile before the call returns.
            FileManagerUtil.deleteFile(folderName);
            if (flowService != null) {
                flowService.close();
            }
            if (frameAttachInfoNewService != null) {
                frameAttachInfoNewService.getDao().close();
            }
            if (taskInfoService != null) {
                taskInfoService.close();
            }
            if (relateService != null) {
                relateService.close();
            }
            if (nodeService != null) {
                nodeService.close();
            }
            if (schedulerService != null) {
                schedulerService.close();
            }
        }
        return warpReturnMessage(r);
    }
    
    /**
     * Joins baseFolder and name after checking, via canonical paths, that the result lies strictly
     * below baseFolder. Example: base /w/jobtemp with name "../etc" resolves to /w/etc, which
     * lacks the prefix /w/jobtemp/, so it throws IllegalArgumentException. An empty name resolves
     * to the base itself, which also lacks the trailing separator and is rejected. The string
     * returned is the plain join, not the canonical path.
     */
    private static String resolveInside(String baseFolder, String name) throws IOException {
        String basePath = new File(baseFolder).getCanonicalPath() + File.separator;
        if (!new File(baseFolder, name).getCanonicalPath().startsWith(basePath)) {
            throw new IllegalArgumentException("非法路径：" + name);
        }
        return baseFolder + File.separator + name;
    }
    
    /**
     * Stores one file as an attachment under client GUID flowguid with tag flowinfo. The info
     * record and the storage record are tied by a fresh storage GUID, while the info keeps its own
     * fresh attach GUID. The stream is passed to addFrameAttach and closed in finally, so it must
     * be consumed before that call returns. finishUpload reads the attach GUID from the returned
     * info.
     */
    private FrameAttachInfo saveFileToDb(String filepath, String fileName, String flowguid,
            FrameAttachInfoNewService9 frameAttachInfoNewService) throws IOException {
        InputStream content = new FileInputStream(FileManagerUtil.createFile(filepath));
        try {
            String attachId = UUID.randomUUID().toString();
            String storagetId = UUID.randomUUID().toString();
            FrameAttachInfo info = new FrameAttachInfo();
            info.setAttachFileName(fileName);
            info.setAttachGuid(attachId);
            info.setAttachStorageGuid(storagetId);
            info.setCliengGuid(flowguid);
            info.setCliengTag("flowinfo");
            
            FrameAttachStorage storage = new FrameAttachStorage();
            storage.setAttachFileName(fileName);
            storage.setAttachGuid(storagetId);
            storage.setCliengGuid(flowguid);
            storage.setContent(content);
            storage.setCliengTag("flowinfo");
            return frameAttachInfoNewService.addFrameAttach(storage, info);
        }
        finally {
            content.close();
        }
    }
    
    /**
     * Applies one unpacked file through flowService's DAO. For main.kjb, it parses the stream into
     * a flow config, records the attachment and marks the flow CREATE_SUCCESS and PUBLISHED. A
     * parse failure is only logged, so the flow still becomes successful and keeps its previous
     * config. Any other file becomes a GOVERN task plus a relation row tying it to flowGuid.
     */
    private void updateFlow(DxpFlowInfoService flowService, String flowGuid, String attachGuid, String fileName,
            DxpFlowInfo flow, InputStream in) {
        // 进行主文件流程配置插入，其它文件在任务配置插入以及流程配置插入
        DxpDevelopmentFlowApi devflowapi = ContainerFactory.getContainInfo()
                .getComponent(DxpDevelopmentFlowApi.class);
        DxpDevelopmentApi api = ContainerFactory.getContainInfo()
                .getComponent(DxpDevelopmentApi.class);
        if ("main.kjb".equals(fileName)) {
            if (null != flow) {
                try {
                    String flowConfig = devflowapi.getJobConfig(in, fileName, flow);
                    flow.setFlowConfig(flowConfig);
                }
                catch (Exception e) {
                    Log.error("导入时获取flowconfig异常", e);
                }
                flow.setFlowAttachGuid(attachGuid);
                flow.setGenerateStatus(EpointBoosterConstant.FLOW_GENERATESTATUS_CREATE_SUCCESS);
                flow.setPublishStatus(EpointBoosterConstant.FLOW_PUBLISHSTATUS_PUBLISHED);
                flowService.getDao().update(flow);
                flowService.getDao().commitTransaction();
            }
        }
        else {
            // 不是主文件，直接进行任务配置插入
            // 除了主文件其他文件都是任务，这里建立流程与任务的关系
            DxpTaskInfo taskInfo = new DxpTaskInfo();
            // The task name is the text before the first dot: "load.ktr" gives "load" and
            // "a.b.ktr" gives "a". A name without a dot makes substring throw, and finishUpload
            // then marks the flow CREATE_FAIL.
            taskInfo.setTaskName(fileName.substring(0, fileName.indexOf('.')));
            taskInfo.setRowGuid(UUID.randomUUID().toString());
            // The task GUID is generated before parsing because getTaskConfig receives it, along
            // with the flow's node GUID and the derived task name.
            String taskConfig = api.getTaskConfig(in, fileName, taskInfo.getTaskName(),
                    flow.getNodeGuid(), taskInfo.getRowGuid());
            // 更新任务配置信息
            taskInfo.setTaskConfig(taskConfig);
            taskInfo.setTaskType(EpointBoosterConstant.TASK_TYPE_GOVERN);
            taskInfo.setPublishStatus(EpointBoosterConstant.TASK_PUBLISHSTATUS_PUBLISHED);
            taskInfo.setTaskAttachGuid(attachGuid);
            // Task and relation are committed separately, so a failure between the two commits
            // leaves a task row with no relation.
            flowService.getDao().insert(taskInfo);
            flowService.getDao().commitTransaction();
            DxpFlowTaskRelation relation = new DxpFlowTaskRelation();
            relation.setRowGuid(UUID.randomUUID().toString());
            relation.setFlowGuid(flowGuid);
            relation.setTaskGuid(taskInfo.getRowGuid());
            flowService.getDao().insert(relation);
            flowService.getDao().commitTransaction();
        }
    }
    
    /** 
     * 根据频率配置组装调度信息并注册调度任务
     * @param scheduler
     * @param frequency
     * @param flowGuid
     * @param appName
     * @param flowName 
     * @return  DxpScheduler
     * @throws Exception  
     */
    private DxpScheduler getDxpScheduler(DxpScheduler scheduler,
            String frequency, String flowGuid, String appName,
            String flowName, String nodeGuid, Boolean isDagChild) throws Exception {
        DxpSchedulerApi dxpSchedulerApi = ContainerFactory.getContainInfo()
                .getComponent(DxpSchedulerApi.class);
        // frequency must be a JSON object. schedulerType, intervalSeconds, intervalMinutes, hour,
        // minutes, weekDay, dayOfMonth and cron are copied onto the scheduler, and a missing key
        // comes back from getInteger or getString as null.
        JSONObject record = JsonUtil.jsonToObject(frequency, JSONObject.class);
        // An existing row keeps its GUID and flow link. Only a missing row gets a fresh GUID and
        // is tied to flowGuid.
        if (scheduler == null) {
            scheduler = new DxpScheduler();
            scheduler.setRowguid(UUID.randomUUID().toString());
            scheduler.setFlowguid(flowGuid);
        }
        // 将界面传回来的数据封装到scheduler中
        if (record.getInteger("schedulerType") == EpointBoosterConstant.SCH_NO_TIMING) {
            scheduler.setIsrepeat(EpointBoosterConstant.SCH_NO_REPEAT);
        }
        else {
            scheduler.setIsrepeat(EpointBoosterConstant.SCH_REPEAT);
        }
        scheduler.setSchedulertype(record.getInteger("schedulerType"));
        scheduler.setIntervalSeconds(record.getInteger("intervalSeconds"));
        scheduler.setIntervalMinutes(record.getInteger("intervalMinutes"));
        scheduler.setHour(record.getInteger("hour"));
        scheduler.setMinutes(record.getInteger("minutes"));
        scheduler.setWeekday(record.getInteger("weekDay"));
        scheduler.setDayofmonth(record.getString("dayOfMonth"));
        scheduler.setCron(record.getString("cron"));
        // Always reset to STOP here. Callers switch to START only after startJob has run for a
        // repeating schedule.
        scheduler.setStatus(EpointBoosterConstant.SCH_STATUS_STOP);
        String executorHandler = "EPOINT-DXP-JOB";
        // The job parameter joins the flow and node GUIDs with a semicolon, for example "f1;n1",
        // the same form used as the Redis field in finishUpload.
        String param = scheduler.getFlowguid() + ";" + nodeGuid;
        // The request's cron is already on the scheduler when EdxpCronUtil derives the final cron
        // from its fields. The derived value then replaces it and is the one registered.
        String cron = EdxpCronUtil.getCronByFrequency(scheduler);
        scheduler.setCron(cron);
        // 注册调度任务
        String xxljobId = dxpSchedulerApi.registerJob(scheduler, flowGuid, appName,
                flowName, executorHandler, param, cron, scheduler.getIsrepeat(),
                isDagChild);
        // A blank id from registerJob keeps whatever xxljobid an existing scheduler already holds.
        if (StringUtil.isNotBlank(xxljobId)) {
            scheduler.setXxljobid(xxljobId);
        }
        return scheduler;
    }
    
    /**
     * Returns the records from getRightNodeListForSdk for ouguid as a JSON array. This method has
     * no catch, so failures reach the caller after the node service is closed in finally.
     */
    @Override
    public String getNodeList(String ouguid) {
        DxpNodeService nodeService = new DxpNodeService();
        try {
            List<Record> list = nodeService.getRightNodeListForSdk(ouguid);
            return warpReturnMessage(list);
        }
        finally {
            nodeService.close();
        }
    }
    
    /**
     * Chosen only when the argument's static type is a List, as in getNodeList. Result maps go to
     * the Object overload below.
     */
    private String warpReturnMessage(List<?> resultList) {
        return JsonUtil.listToJson(resultList);
    }
    
    private String warpReturnMessage(Object o) {
        return JsonUtil.objectToJson(o);
    }
    
    /**
     * Starts or stops a flow's schedule according to flag. DAG flows go to changeDagStatus; others
     * go to changeStatus with the flowGuid;nodeGuid parameter and the EPOINT-DXP-JOB handler. The
     * scheduler row is then saved with updateDxpScheduler. msg is the label returned by the
     * scheduler API followed by 成功, or by 失败 and the error.
     */
    @Override
    public String changeStatus(String flowGuid, String flag) {
        Map<String, Object> r = new HashMap<>();
        r.put("success", 1);
        // Stays empty when the failure comes before the scheduler API answers, so the message then
        // starts with 失败.
        String flagStr = "";
        DxpNodeService nodeService = new DxpNodeService();
        // The flow and scheduler services share the node service's DAO, so closing nodeService in
        // finally is the only close needed for all three.
        DxpFlowInfoService flowService = new DxpFlowInfoService(nodeService.getDao());
        DxpSchedulerService schedulerService = new DxpSchedulerService(nodeService.getDao());
        DxpSchedulerApi schedulerApi = ContainerFactory.getContainInfo()
                .getComponent(DxpSchedulerApi.class);
        try {
            String executorHandler = "EPOINT-DXP-JOB";
            DxpFlowInfo flowInfo = flowService.getFlowInfoByGuid(flowGuid);
            if (flowInfo == null) {
                throw new RuntimeException(flowGuid + "未找到对应的流程作业");
            }
            // May be null when the flow has no scheduler row. It is passed unchanged to the
            // scheduler API and to updateDxpScheduler.
            DxpScheduler scheduler = schedulerService.getDxpScheduler(flowGuid);
            if (EpointBoosterConstant.FLOW_TYPE_DAG.equals(flowInfo.getFlowType())) {
                flagStr = schedulerApi.changeDagStatus(scheduler, flowGuid, flag, false);
            }
            else {
                String params = flowGuid + ";"  + flowInfo.getNodeGuid();
                DxpNode node = nodeService.getNodeByGuid(flowInfo.getNodeGuid());
                flagStr = schedulerApi.changeStatus(flowInfo, scheduler, node, params,
                        flowGuid, executorHandler, flag, false);
            }
            r.put("msg", flagStr + "成功");
            schedulerService.updateDxpScheduler(scheduler);
        }
        catch (Exception e) {
            e.printStackTrace();
            r.put("success", 0);
            r.put("msg", flagStr + "失败：" + e.getMessage());
        }
        finally {
            nodeService.close();
        }
        return warpReturnMessage(r);
    }
    
    /**
     * Triggers one immediate run: triggerDagJob for DAG flows, triggerJob otherwise. It then saves
     * the stored scheduler row, which this method does not modify. It uses the same shared-DAO
     * setup as changeStatus, with a single close.
     */
    @Override
    public String executeJobOnce(String flowGuid) {
        Map<String, Object> r = new HashMap<>();
        r.put("success", 1);
        DxpNodeService nodeService = new DxpNodeService();
        DxpFlowInfoService flowService = new DxpFlowInfoService(nodeService.getDao());
        DxpSchedulerService schedulerService = new DxpSchedulerService(nodeService.getDao());
        DxpSchedulerApi schedulerApi = ContainerFactory.getContainInfo()
                .getComponent(DxpSchedulerApi.class);
        try {
            DxpFlowInfo flowInfo = flowService.getFlowInfoByGuid(flowGuid);
            if (flowInfo == null) {
                throw new RuntimeException(flowGuid + "未找到对应的流程作业");
            }
            DxpScheduler scheduler = schedulerService.getDxpScheduler(flowGuid);
            if (EpointBoosterConstant.FLOW_TYPE_DAG.equals(flowInfo.getFlowType())) {
                schedulerApi.triggerDagJob(flowGuid);
            }
            else {
                schedulerApi.triggerJob(flowGuid);
	    	}
            r.put("msg", "启动成功");
            schedulerService.updateDxpScheduler(scheduler);
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    	r.put("success", 0);
	    	r.put("msg", "启动失败：" + e.getMessage());
	    }
	    finally{
	    	nodeService.close();
	    }
	    return warpReturnMessage(r);
	}
	
	/**
	 * status is 交换中 while a DAG flow reports running or while a non-DAG flow has a running log.
	 * Otherwise it is the DAG status from the scheduler API, or the label for the stored scheduler
	 * status. A non-DAG flow with neither a running log nor a scheduler row returns success 1 with
	 * no status key.
	 */
	@Override
	public String getJobStatus(String flowGuid) {
		Map<String, Object> r = new HashMap<>();
		r.put("success", 1);
		DxpNodeService nodeService = new DxpNodeService();
		DxpSchedulerLogService schedulerLogService = new DxpSchedulerLogService(nodeService.getDao());
		DxpFlowInfoService flowService = new DxpFlowInfoService(nodeService.getDao()); 
		DxpSchedulerService schedulerService = new DxpSchedulerService(nodeService.getDao());
		DxpSchedulerApi schedulerApi = ContainerFactory.getContainInfo().getComponent(DxpSchedulerApi.class);
		try {
			DxpFlowInfo flowInfo = flowService.getFlowInfoByGuid(flowGuid);
			if(flowInfo == null) {
				throw new RuntimeException(flowGuid+"未找到对应的流程作业");
			}
			if(EpointBoosterConstant.FLOW_TYPE_DAG.equals(flowInfo.getFlowType())) {
				String status = "";
				if(schedulerApi.isDagFlowRunning(flowGuid)) {
					status = "交换中";
				}
				else {
					status = schedulerApi.getDagStatus(flowGuid);
				}
				r.put("status", status);
			}else {
				DxpSchedulerLog schedulerLog = schedulerLogService.getRunningLog(flowGuid);
				if(schedulerLog == null) {
					DxpScheduler scheduler = schedulerService.getDxpScheduler(flowGuid);
					if(scheduler != null) {
						// SCH_STATUS maps the stored status code to the label returned to the
						// caller.
						String status = EpointBoosterConstant.SCH_STATUS.get(scheduler.getStatus());
						r.put("status", status);
					}
				}
				else {
					r.put("status", "交换中");
				}
				
			}
		}
		catch(Exception e){
	    	e.printStackTrace();
	    	r.put("success", 0);
	    	r.put("msg", "获取状态异常：" + e.getMessage());
	    }
	    finally{
	    	nodeService.close();
	    }
		return warpReturnMessage(r);
	}
	
	/**
	 * Rebuilds a DAG flow from scratch. Any existing DAG flow with flowGuid is deleted first. The
	 * schedule JSON is then turned into a cron, the DAG is created in the scheduler, and member
	 * flows and edges are recorded. Finally, the flow row is created through DxpDevelopmentApi.
	 * The steps run in order and are not undone on error, so an exception part-way leaves the
	 * earlier steps in effect and returns success 0 with the message.
	 */
	@Override
    public String createDagFlow(String flowGuid, String flowName, JSONArray dagNodeList,
            JSONArray dagEdgeList, String dxpscheduler, String userName) {
         DxpFlowInfoApi dxpFlowApi = ContainerFactory
                 .getContainInfo().getComponent(DxpFlowInfoApi.class);
         DxpDevelopmentApi dxpDevelopmentApi = ContainerFactory
                 .getContainInfo().getComponent(DxpDevelopmentApi.class);
         DxpSchedulerApi schedulerApi = ContainerFactory
                 .getContainInfo().getComponent(DxpSchedulerApi.class);
         DxpFlowRelateApi dxpFlowRelateApi = ContainerFactory
                 .getContainInfo().getComponent(DxpFlowRelateApi.class);
         Map<String, Object> r = new HashMap<>();
         r.put("success", 1);
         try {
             List<String> guidList = new ArrayList<>();
             guidList.add(flowGuid);
             dxpFlowApi.deleteDagFlow(guidList);
             // dxpscheduler is the JSON form of DxpScheduler. isrepeat is set from schedulertype
             // before the cron is derived, following the same rule as getDxpScheduler.
             DxpScheduler dxpScheduler = JsonUtil
                     .jsonToObject(dxpscheduler, DxpScheduler.class);
             if (dxpScheduler.getSchedulertype() != EpointBoosterConstant.SCH_NO_TIMING) {
                 dxpScheduler.setIsrepeat(EpointBoosterConstant.SCH_REPEAT);
             }
             else {
                 dxpScheduler.setIsrepeat(EpointBoosterConstant.SCH_NO_REPEAT);
             }
             String cron = EdxpCronUtil.getCronByFrequency(dxpScheduler);
             schedulerApi.createDagFlow(flowGuid, flowName, cron, userName);
             List<Record> relateFlow = new ArrayList<Record>();
             // Each dagNodeList entry must be a flow GUID string. The stored GUID, name, node and
             // type of that flow are copied into a Record for saveRelateFlow.
             for (Object dagNode : dagNodeList) {
                 DxpFlowInfo flowInfo = dxpFlowApi.findDxpFlowInfoByGuid((String) dagNode);
                 Record record = new Record();
                 record.put("rowguid", flowInfo.getRowGuid());
                 record.put("flowname", flowInfo.getFlowName());
                 record.put("nodeguid", flowInfo.getNodeGuid());
                 record.put("flowtype", flowInfo.getFlowType());
                 relateFlow.add(record);
             }
             dxpFlowRelateApi.saveRelateFlow(flowGuid, relateFlow, new Date());
             // Each edge must be a JSON object with from and to flow GUIDs; for example
             // {"from":"a","to":"b"} adds an edge from a to b in this DAG.
             for (Object dagEdge : dagEdgeList) {
                 JSONObject edgeObj = (JSONObject) dagEdge;
                 String fromGuid = edgeObj.getString("from");
                 String toGuid = edgeObj.getString("to");
                 schedulerApi.addDagEdge(flowGuid, fromGuid, toGuid);
             }
             // Frequency is built from the parsed scheduler and gets the same repeat flag. It is
             // then passed to createFlowInfo along with a new DAG flow row in CREATING status.
             Frequency frequency = new Frequency();
             frequency.toFrequency(dxpScheduler);
             if (dxpScheduler.getSchedulertype() != EpointBoosterConstant.SCH_NO_TIMING) {
                 frequency.setRepeat(EpointBoosterConstant.SCH_REPEAT);
             }
             else {
                 frequency.setRepeat(EpointBoosterConstant.SCH_NO_REPEAT);
             }
             DxpFlowInfo flowInfo = new DxpFlowInfo();
             flowInfo.setRowGuid(flowGuid);
             flowInfo.setFlowName(flowName);
             flowInfo.setFlowType(EpointBoosterConstant.FLOW_TYPE_DAG);
             flowInfo.setGenerateStatus(EpointBoosterConstant.FLOW_GENERATESTATUS_CREATING);
             flowInfo.setGenerateDate(new Date());
             flowInfo.setOperateDate(new Date());
             dxpDevelopmentApi.createFlowInfo(flowInfo, frequency);
             r.put("flowGuid", flowGuid);
             r.put("msg", "DAG流程创建成功！");
         }
         catch (Exception e) {
            e.printStackTrace();
             r.put("success", 0);
             r.put("msg", "DAG流程创建异常：" + e.getMessage());
         }
         return warpReturnMessage(r);
     }
	
	/**
	 * Deletes one DAG flow with the same deleteDagFlow call that createDagFlow uses to clear an
	 * old definition, and reports the outcome as success and msg.
	 */
	@Override
    public String removeDagFlow(String flowGuid) {
	    DxpFlowInfoApi dxpFlowApi = ContainerFactory
                .getContainInfo().getComponent(DxpFlowInfoApi.class);
        Map<String, Object> r = new HashMap<>();
        r.put("success", 1);
        try {
            List<String> guidList = new ArrayList<>();
            guidList.add(flowGuid);
            dxpFlowApi.deleteDagFlow(guidList);
            r.put("msg", "DAG流程删除成功！");
        }
        catch (Exception e) {
           e.printStackTrace();
            r.put("success", 0);
            r.put("msg", "DAG流程删除异常：" + e.getMessage());
        }
        return warpReturnMessage(r);
    }
	
	/**
	 * Returns the scheduler API's DAG status string as it is, without the JSON wrapping used by
	 * the other methods.
	 */
	@Override
	public String getDagJobStatus(String flowGuid) {
		DxpSchedulerApi schedulerApi = ContainerFactory
                .getContainInfo().getComponent(DxpSchedulerApi.class);
		return schedulerApi.getDagStatus(flowGuid);
	}
	
	/**
	 * Delegates to changeDagJobStatus with a one-element GUID list and a false flag. Its string
	 * result is returned without wrapping.
	 */
	@Override
	public String changeDagStatus(String flowGuid, String flag) {
		DxpFlowInfoApi dxpFlowApi = ContainerFactory
                .getContainInfo().getComponent(DxpFlowInfoApi.class);
		List<String> guidList = new ArrayList<>();
		guidList.add(flowGuid);
		return dxpFlowApi.changeDagJobStatus(guidList, flag,false);
	}

	/**
	 * Edits an existing flow's name, livy path and memory settings and commits them. It then
	 * rebuilds, registers and saves the schedule the same way as the end of finishUpload, using
	 * the node stored on the flow. Unlike the upload methods, a failure here leaves the flow's
	 * generate status unchanged.
	 */
	@Override
	public String updateFlowInfo(String flowGuid, String flowName, Boolean startImmediate,
			String frequency, String livyPath, int xms, int xmx) {
		Map<String, Object> r = new HashMap<>();
        r.put("code", "500");
        r.put("state", "error");
        DxpFlowInfoService flowService = null;
        DxpFlowInfo flow = null;
        DxpNodeService nodeService = null;
        DxpSchedulerService schedulerService = null;
        DxpSchedulerApi dxpSchedulerApi = ContainerFactory.getContainInfo()
                .getComponent(DxpSchedulerApi.class);
        try {
            schedulerService = new DxpSchedulerService();
            nodeService = new DxpNodeService();
            flowService = new DxpFlowInfoService();
            if (StringUtil.isBlank(flowGuid) || StringUtil.isBlank(flowName)) {
                throw new RuntimeException("参数缺失，请检查请求参数是否遗漏");
            }
            flow = flowService.getFlowInfoByGuid(flowGuid);
            if (null == flow) {
                throw new RuntimeException("未找到对应的流程");
            }
            flow.setFlowName(flowName);
            flow.setOperateDate(new Date());
            flow.setLivyPath(livyPath);
            flow.setXms(xms);
            flow.setXmx(xmx);
            flowService.getDao().update(flow);
            // Committed before scheduling, so a later scheduling error still leaves the new name
            // and settings saved while the result reports the error.
            flowService.getDao().commitTransaction();
            DxpScheduler scheduler = schedulerService.getDxpScheduler(flowGuid);
            DxpNode node = nodeService.getNodeByGuid(flow.getNodeGuid());
            // 获取任务配置信息
            DxpScheduler dxpScheduler = getDxpScheduler(scheduler, frequency, flowGuid,
                    node.getAppname(), flow.getFlowName(), node.getRowguid(), flow.getIsDagChild());
            // 是否立即执行
            if (startImmediate) {
                dxpSchedulerApi.triggerJob(flowGuid);
            }
            if (!EpointBoosterConstant.SCH_NO_REPEAT.equals(dxpScheduler.getIsrepeat())) {
                dxpSchedulerApi.startJob(flowGuid, dxpScheduler.getCron());
                dxpScheduler.setStatus(EpointBoosterConstant.SCH_STATUS_START);
            }
            if (scheduler == null) {
                schedulerService.insertDxpScheduler(dxpScheduler);
            }else {
                schedulerService.updateDxpScheduler(dxpScheduler);
            }
            r.put("text", "更新成功");
            r.put("code", "200");
            r.put("state", "success");
        }
        catch (Exception e) {
            e.printStackTrace();
            r.put("text", e.getMessage());
        }
        finally {
            if (flowService != null) {
                flowService.close();
            }
            if (nodeService != null) {
                nodeService.close();
            }
            if (schedulerService != null) {
                schedulerService.close();
            }
        }
        return warpReturnMessage(r);
	}

	/**
	 * Creates or updates a flow of type FLOW_TYPE_DGDATAX whose whole definition is the dataxJson
	 * text. After the flow's earlier attachments are removed, that text is stored as a single
	 * attachment named main.json. The flow ends CREATE_SUCCESS and PUBLISHED and its cached MD5
	 * field is cleared. text then holds a JSON record with flowGuid, nodeGuid, the node's appname
	 * and the EPOINT-DXP-DG-DB handler.
	 */
	@Override
	public String createDataxFlow(String flowGuid, String flowName, String dataxJson,
			String nodeGuid, int xms, int xmx) {
		Map<String, Object> r = new HashMap<>();
		r.put("code", "500");
    	r.put("state", "error");
    	DxpFlowInfoService flowService = null;
    	DxpNodeService nodeService = null;
    	DxpFlowInfo flowInfo = null;
    	FrameAttachInfoNewService9 frameAttachInfoNewService = null;
    	try {
    		if (StringUtil.isBlank(flowGuid) || StringUtil.isBlank(flowName) || StringUtil.isBlank(dataxJson)) {
                throw new RuntimeException("参数缺失，请检查请求参数是否遗漏");
            }
    		frameAttachInfoNewService = new FrameAttachInfoNewService9();
    		flowService = new DxpFlowInfoService();
    		nodeService = new DxpNodeService();
    		DxpNode node = nodeService.getNodeByGuid(nodeGuid);
    		if(StringUtil.isNotBlank(flowGuid)){
    		    flowInfo = flowService.getFlowInfoByGuid(flowGuid);
            }
    		// A missing row is inserted and an existing one is updated in place. Both paths set a
    		// fresh random TFlowMd5 and CREATING status, and they write through flowService.insert
    		// and update instead of the DAO with an explicit commit.
    		if(flowInfo == null){
                flowGuid = StringUtil.isNotBlank(flowGuid) ? flowGuid : UUID.randomUUID().toString();
    		    flowInfo = new DxpFlowInfo();
    		    flowInfo.setRowGuid(flowGuid);
    		    flowInfo.setFlowName(flowName);
    		    flowInfo.setNodeGuid(nodeGuid);
    		    flowInfo.setXms(xms);
    		    flowInfo.setXmx(xmx);
    		    flowInfo.setTFlowMd5(UUID.randomUUID().toString());
    		    flowInfo.setFlowType(EpointBoosterConstant.FLOW_TYPE_DGDATAX);
    		    flowInfo.setGenerateStatus(EpointBoosterConstant.FLOW_GENERATESTATUS_CREATING);
    		    flowInfo.setGenerateDate(new Date());
    		    flowInfo.setOperateDate(new Date());
    		    flowService.insert(flowInfo);
            }else{
    		    flowInfo.setFlowName(flowName);
    		    flowInfo.setNodeGuid(nodeGuid);
    		    flowInfo.setTFlowMd5(UUID.randomUUID().toString());
    		    flowInfo.setGenerateStatus(EpointBoosterConstant.FLOW_GENERATESTATUS_CREATING);
    		    flowInfo.setOperateDate(new Date());
    		    flowInfo.setXms(xms);
    		    flowInfo.setXmx(xmx);
                flowService.update(flowInfo);
    		}
    		// Clearing by client GUID first means main.json replaces the flow's previous
    		// attachments instead of being added next to them.
    		frameAttachInfoNewService.deleteAttachByClientGuid(flowGuid);
    		// String.getBytes() with no argument encodes with the platform default charset.
    		InputStream content = new ByteArrayInputStream(dataxJson.getBytes());
    		String attachId = UUID.randomUUID().toString();
            String storagetId = UUID.randomUUID().toString();
            FrameAttachInfo info = new FrameAttachInfo();
            info.setAttachFileName("main.json");
            info.setAttachGuid(attachId);
            info.setAttachStorageGuid(storagetId);
            info.setCliengGuid(flowGuid);
            info.setCliengTag("flowinfo");
            
            FrameAttachStorage storage = new FrameAttachStorage();
            storage.setAttachFileName("main.json");
            storage.setAttachGuid(storagetId);
            storage.setCliengGuid(flowGuid);
            storage.setContent(content);
            storage.setCliengTag("flowinfo");
    		frameAttachInfoNewService.addFrameAttach(storage, info);
    		// The flow points at the info record's GUID, attachId, not at the storage GUID.
    		flowInfo.setFlowAttachGuid(attachId);
    		flowInfo.setGenerateStatus(EpointBoosterConstant.FLOW_GENERATESTATUS_CREATE_SUCCESS);
    		flowInfo.setPublishStatus(EpointBoosterConstant.FLOW_PUBLISHSTATUS_PUBLISHED);
    		flowService.update(flowInfo);
    		RedisCacheUtil redisCacheUtil = new RedisCacheUtil();
        	// Uses the same field form as finishUpload, flowGuid;nodeGuid, so the old cached value
        	// for this flow and node is dropped.
        	redisCacheUtil.hdel("DXP_FLOW_MD5", new String[] { flowGuid + ";" + nodeGuid });
        	Record ret = new Record();
        	ret.put("flowGuid", flowGuid);
        	ret.put("nodeGuid", nodeGuid);
        	// node is read only here. If the lookup returned null, the failure comes after the
        	// flow was saved as successful, and the catch then sets CREATE_FAIL.
        	ret.put("appname", node.getAppname());
        	ret.put("jobHandler", "EPOINT-DXP-DG-DB");
            r.put("text", JsonUtil.objectToJson(ret));
            r.put("code", "200");
            r.put("state", "success");
    	}
    	catch (Exception e) {
    	    if(null != flowInfo){
                flowInfo.setGenerateStatus(EpointBoosterConstant.FLOW_GENERATESTATUS_CREATE_FAIL);
                flowService.update(flowInfo);
            }
            e.printStackTrace();
            r.put("text", e.getMessage());
        }
    	finally {
    		if (flowService != null) {
    			flowService.close();
    		}
    		if(frameAttachInfoNewService != null) {
    			frameAttachInfoNewService.getDao().close();
    		}
    		if(nodeService != null) {
    			nodeService.close();
    		}
    	}
    	return warpReturnMessage(r);
	}
}
