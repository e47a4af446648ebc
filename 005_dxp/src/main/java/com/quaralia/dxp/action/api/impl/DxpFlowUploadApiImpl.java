/*
 * Sends a zipped job archive to a remote node, imports one into local storage, or imports model
 * definitions from a JSON file. The remote path hashes the zip, asks the server's checkMD5
 * endpoint which parts it already holds, uploads the missing slices, then calls finishUpload with
 * the schedule serialized as JSON. The local path unzips into a per-flow temp folder and checks
 * that only .kjb/.ktr files are present, including main.kjb. It then replaces the stored tasks,
 * relations and attachments, removes a Redis field, and creates or updates the scheduler record.
 * Most services are fetched from ContainerFactory on each call; only two are injected.
 */
package com.quaralia.dxp.action.api.impl;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpFlowUploadApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentFlowApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpFlowTaskRelation;
import com.quaralia.dxp.doman.DxpModelFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.DxpTaskInfo;
import com.quaralia.dxp.doman.Frequency;
import com.quaralia.dxp.node.service.DxpTaskInfoService;
import com.quaralia.dxp.service.DxpFlowRelateService;
import com.quaralia.dxp.service.DxpFlowTaskRelateService;
import com.quaralia.dxp.util.DxpSliceUploadUtil;
import com.quaralia.dxp.util.EdxpCronUtil;
import com.quaralia.dxp.util.HttpClientUtil;
import com.quaralia.dxp.util.JsonUtil;
import com.quaralia.dxp.util.MD5AsUtil;
import com.quaralia.core.utils.zip.ZipUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.third.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class DxpFlowUploadApiImpl implements DxpFlowUploadApi
{

    /**
     * Used only by uploadModel, to find the Hive data source paired with the chosen Presto data
     * source id.
     */
    @Autowired
    private DataSourceExtendInfoApi dseApi;
    /**
     * Used only by uploadModel; createFlowInfo must return "success" for each model, or the import
     * stops with an exception.
     */
    @Autowired
    private DxpDevelopmentModelFlowApi modelApi;

    /**
     *  数据汇聚包上传,上传前先MD5校验
     *  
     *  @param restUrl     服务地址
     *  @param flowGuid    作业的rowguid
     *  @param nodeGuid    作业本地节点的rowguid
     *  @param flowName    作业的作业名称
     *  @param filePath    上传的作业压缩包在本地的绝对路径
     *  @param fileName    上传的作业压缩包名称
     *  @param livyPath    生成作业livyJava指令的路径
     *  @param xms         livy占用的初始内存参数
     *  @param xmx         livy占用的最大内存参数
     *  @param hdpType     平台类型
     *  @param frequency   作业调度频率类
     *  
     *  @return
     */
    @Override
    public String uploadFlow(String restUrl, String flowGuid, String nodeGuid, String flowName, String filePath, String fileName, String livyPath, int xms, int xmx, String hdpType, Frequency frequency) {

        // The response map is reused: first for a local error reply, then replaced by the parsed
        // checkMD5 reply, whose text/code/state are overwritten in the catch block.
        Map<String, Object> r=new HashMap<String,Object>();
        String code ="";
        String text="";
        String result="";
        // 1 判断附件是否为zip压缩文件
        File file = FileManagerUtil.createFile(filePath);
        // The path must name an existing regular file whose name ends in "zip"; otherwise a
        // code-500 JSON error is returned before any network call.
        if (!file.isFile() || !file.getName().endsWith("zip")) {
            r.put("text","附件不是zip压缩文件，不能上传");
            r.put("code","500");
            r.put("state","error");
            return JsonUtil.objectToJson(r);
        }
        // Zero means "not supplied", so the configured xms/xmx values are used; parseInt runs
        // outside the try, so a non-numeric config value throws to the caller.
        if (xms == 0) {
            xms = Integer.parseInt(ConfigUtil.getConfigValue("xms"));
        }
        if (xmx == 0) {
            xmx = Integer.parseInt(ConfigUtil.getConfigValue("xmx"));
        }
        // The same content hash is sent to checkMD5, to saveBlocks and to finishUpload, so the
        // server can match slices and the finished file to one upload.
        String fileMD5 = MD5AsUtil.getMD5(file);

        // 2 校验附件版本
        Map<String, Object> map = new HashMap<String,Object>();
        map.put("flowGuid", flowGuid);
        map.put("flowName", flowName);
        map.put("fileName", fileName);
        map.put("fileMD5", fileMD5);
        map.put("nodeGuid", nodeGuid);
        map.put("livyPath", livyPath);
        map.put("xms", xms);
        map.put("xmx", xmx);
        map.put("hdpType", hdpType);
        // The reply is JSON whose "text" field is itself a JSON string (parsed below); a code of
        // "500" returns the server's reply unchanged.
        result=HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpJobUpload/checkMD5", map);
        r = JsonUtil.jsonToMap(result);
        code = String.valueOf(r.get("code"));
        text = String.valueOf(r.get("text"));
        if ("500".equals(code)) {
            return result;
        }

        //3 进行分片上传
        try
        {
            // Any parse failure here, or in the slice upload or finish call, falls into the catch
            // and becomes a code-500 JSON reply.
            Map<String, Object> checkText = JsonUtil.jsonToMap(text);
            String uploadSuccess = String.valueOf(checkText.get("uploadSuccess"));
            String existFileParts = String.valueOf(checkText.get("existFileParts"));
            // Slices are sent only when uploadSuccess is "0"; otherwise uploadResult stays false,
            // finishUpload is skipped and the checkMD5 reply is returned as is.
            boolean uploadResult = false;
            if (existFileParts != null && "0".equals(uploadSuccess)) {
                DxpSliceUploadUtil util = new DxpSliceUploadUtil();
                // existFileParts is passed through as the server reported it, so saveBlocks can
                // skip parts the server already has.
                uploadResult=util.saveBlocks(restUrl + "/rest/dxpJobUpload/saveBlocks", file, existFileParts, fileMD5, flowGuid, fileName);
            }

            // 4 上传结束
            if (uploadResult) {
                map = new HashMap<String, Object>();
                map.put("flowGuid", flowGuid);
                map.put("fileName", fileName);
                map.put("fileMD5", fileMD5);
                // The receiver (DxpJobUploadApiImpl.getDxpScheduler) reads these camel-case keys.
                Map<String, Object> freq = new HashMap<String, Object>();
                freq.put("schedulerType", frequency.getSchedulerType());
                freq.put("intervalSeconds", frequency.getIntervalSeconds());
                freq.put("intervalMinutes", frequency.getIntervalMinutes());
                freq.put("hour", frequency.getHour());
                freq.put("minutes", frequency.getMinutes());
                freq.put("weekDay", frequency.getWeekday());
                freq.put("dayOfMonth", frequency.getDayofmonth());
                freq.put("cron", frequency.getCron());
                // The frequency goes as a JSON string nested inside the request map, not as a
                // nested object, and startImmediate is fixed to false.
                map.put("frequency",JsonUtil.objectToJson(freq));
                map.put("nodeGuid", nodeGuid);
                map.put("startImmediate",false);
                // The finishUpload reply replaces the checkMD5 reply and becomes the method's
                // return value.
                result=HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpJobUpload/finishUpload", map);
            }
        }
        catch (Exception e)
        {
            // The exception object itself is placed in "text" and serialized by JsonUtil along
            // with code 500.
            r.put("text",e);
            r.put("code","500");
            r.put("state","error");
            return JsonUtil.objectToJson(r);
        }
        return result;
    }

    /**
     *  上传包含main.kjb及ktr文件的zip压缩文件到本地数据库
     *  @param flowInfo  作业信息对象
     *  @param filePath  上传的作业压缩包在本地的绝对路径
     *  @param fileName  上传的作业压缩包名称
     *  @param frequency 作业的调度信息
     *  @return
     */
    @Override
    public String uploadFlow(DxpFlowInfo flowInfo, String filePath, String fileName, Frequency frequency) {

        // Flow guid, file path and node guid must all be non-blank; otherwise only the
        // parameter-missing message is returned and nothing is touched.
        if (!StringUtil.isBlank(flowInfo.getRowGuid()) && !StringUtil.isBlank(filePath) && !StringUtil.isBlank(flowInfo.getNodeGuid())) {
            Boolean isUpdate = false;   // 判断是新导入还是更新
            IAttachService attachService = ContainerFactory.getContainInfo().<IAttachService>getComponent(IAttachService.class);
            // Existing attachments under this flow guid mark an update, which lets a call without
            // a zip file just save the flow record's other fields.
            int count = attachService.getAttachCountByClientGuid(flowInfo.getRowGuid());
            if (count > 0) {
                isUpdate = true;
            }
            // The temp folder is keyed by flow guid; the finally block deletes it on every path
            // through the try, including the early validation returns.
            String unZipParentFolder = ClassPathUtil.getDeployWarPath() + "jobtemp" + File.separator + flowInfo.getRowGuid();
            try
            {
                File file = FileManagerUtil.createFile(filePath);
                // 判断导入的是更新还是新增
                if (!file.exists() && !isUpdate) {
                    return "请选择要导入的zip文件";
                }
                String[] fileNameArray = null;
                String unzipFolder = null;
                if (file.exists()) {  // 有文件时做zip文件的校验
                    if (file.isFile() && file.getName().endsWith("zip")) {
                        flowInfo.setTFlowMd5(MD5AsUtil.getMD5(file));
                        unzipFolder = unZipParentFolder + File.separator; // 解压目录
                        try
                        {
                            // GBK is tried first; if unzip raises IllegalArgumentException, the
                            // archive is extracted again with UTF-8 into the same folder.
                            ZipUtil.unzip(filePath, unzipFolder, "GBK");
                        }
                        catch (IllegalArgumentException e)
                        {
                            e.printStackTrace();
                            ZipUtil.unzip(filePath, unzipFolder, "UTF-8");
                        }
                        File unzipFolderFile = FileManagerUtil.createFile(unzipFolder);
                        // 校验main.kjb是否存在
                        boolean isHaveMain = false;
                        boolean isHaveOtherFile = false;
                        // list() returns null when the folder is not a directory; the empty array
                        // then fails the main.kjb check below.
                        fileNameArray = Optional.ofNullable(unzipFolderFile.list()).orElse(new String[0]);
                        // Only top-level names are checked. Example: ["main.kjb","load.ktr"]
                        // passes; ["main.kjb","readme.txt"] breaks at readme.txt and returns the
                        // other-files message, even though main.kjb was seen.
                        for (String name : fileNameArray)
                        {
                            if (name.endsWith(".kjb") || name.endsWith(".ktr")) {
                                if ("main.kjb".equals(name)) {
                                    isHaveMain = true;
                                }
                            }
                            else {
                                isHaveOtherFile = true;
                                break;
                            }
                        }
                        if (isHaveOtherFile) {
                            return "压缩文件存在其他文件，请检查";
                        }
                        if (!isHaveMain) {
                            return "压缩文件不包含main.kjb";
                        }
                        // 删除原有任务信息及作业与任务的对应关系
                        DxpTaskInfoService taskInfoService = new DxpTaskInfoService();
                        // Old tasks and relations are removed only after validation passes, so a
                        // rejected zip leaves the previously imported data in place.
                        taskInfoService.deleteTaskInfoByFlowGuid(flowInfo.getRowGuid());
                        DxpFlowTaskRelateService flowTaskRelateService = new DxpFlowTaskRelateService();
                        flowTaskRelateService.deleteRelateInfo(flowInfo.getRowGuid());
                        SaveKettleFilesAndFlow(fileNameArray, unzipFolder, flowInfo);
                    }
                    else {
                        return "文件不是zip压缩文件";
                    }
                }
                else
                {
                    // 更新环境参数
                    DxpFlowInfoApi flowInfoService = ContainerFactory.getContainInfo().<DxpFlowInfoApi>getComponent(DxpFlowInfoApi.class);
                    flowInfoService.updateRecord(flowInfo);
                }
                RedisCacheUtil redisCacheUtil = new RedisCacheUtil();
                // The "flowGuid;nodeGuid" field of this flow is removed from the DXP_FLOW_MD5
                // hash. This runs for both a new file and a parameter-only update.
                redisCacheUtil.hdel("DXP_FLOW_MD5", flowInfo.getRowGuid() + ";" + flowInfo.getNodeGuid());
                // The scheduler step runs for both a new file and a parameter-only update; its
                // result alone decides success or failure here.
                boolean flag = xxlJobConfig(flowInfo.getRowGuid(), flowInfo.getFlowName(), flowInfo.getNodeGuid(), frequency, flowInfo.getIsDagChild());
                if (flag) {
                    return "导入成功,请重新进行调度配置！";
                }
                else
                {
                    // A failed scheduler step is recorded on the flow as generate status 3 before
                    // the error message is returned.
                    flowInfo.setGenerateStatus(3);
                    DxpFlowInfoApi flowInfoService = ContainerFactory.getContainInfo().<DxpFlowInfoApi>getComponent(DxpFlowInfoApi.class);
                    flowInfoService.updateRecord(flowInfo);
                    return "xxlJob配置出错";
                }
            }
            catch (Exception e)
            {
                // Any other exception produces the generic import-failed message; the finally
                // block still removes the temp folder.
                e.printStackTrace();
                return "导入失败";
            }
            finally
            {
                FileManagerUtil.deleteFile(unZipParentFolder);
            }
        }
        else
        {
            return "参数缺失,请检查作业信息";
        }
    }

    /**
     *  保存解压后文件信息到附件表和作业表或任务表
     *
     *  @param fileName
     *  @param filePath
     *  @param flowInfo
     */
    private void SaveKettleFilesAndFlow(String[] fileName, String filePath, DxpFlowInfo flowInfo) {

        // All attachments for the flow guid are deleted first. Each extracted file is then stored
        // as a new attachment tied to the flow guid. main.kjb becomes the flow's config; every
        // .ktr becomes a task record plus a flow-task relation row.
        IAttachService attachService = ContainerFactory.getContainInfo().<IAttachService>getComponent(IAttachService.class);
        DxpFlowInfoApi flowInfoService = ContainerFactory.getContainInfo().<DxpFlowInfoApi>getComponent(DxpFlowInfoApi.class);
        DxpDevelopmentApi api = ContainerFactory.getContainInfo().<DxpDevelopmentApi>getComponent(DxpDevelopmentApi.class);
        DxpDevelopmentFlowApi devflowapi = ContainerFactory.getContainInfo().<DxpDevelopmentFlowApi>getComponent(DxpDevelopmentFlowApi.class);
        // 先删除之前的文件
        attachService.deleteAttachByGuid(flowInfo.getRowGuid());
        DxpTaskInfo taskInfo;
        // One timestamp is shared by every record written in this import, so operate and generate
        // dates match.
        Date now = new Date();
        for (String name : fileName)
        {
            // The folder path passed in already ends with a separator, so this joins it with a
            // top-level name from the validated listing.
            File file = FileManagerUtil.createFile(filePath + File.separator + name);
            InputStream in = null;
            try
            {
                in = new FileInputStream(file);
                // 附件信息
                FrameAttachInfo attachInfo = new FrameAttachInfo();
                attachInfo.setAttachFileName(name);
                attachInfo.setAttachGuid(UUID.randomUUID().toString());
                attachInfo.setCliengGuid(flowInfo.getRowGuid());
                // addAttach consumes this stream, so a fresh stream is opened on the next line so
                // that config parsing reads the file from its start.
                attachService.addAttach(attachInfo, in);
                in = new FileInputStream(file);
                // 作业信息
                if ("main.kjb".equals(name)) {
                    // The job config is built from the contents of main.kjb; the flow record then
                    // points at the attachment just saved.
                    String flowConfig = devflowapi.getJobConfig(in, attachInfo.getAttachFileName(), flowInfo);
                    flowInfo.setFlowConfig(flowConfig);
                    flowInfo.setOperateDate(now);
                    flowInfo.setFlowAttachGuid(attachInfo.getAttachGuid());
                    flowInfo.setFlowType("03");  // 新增作业类型03 作业类型03表示main.kjb文件
                    flowInfo.setGenerateStatus(2);
                    flowInfo.setPublishStatus(1);
                    // This existence check chooses between update and insert; the generate date is
                    // set only on insert, so a re-import keeps the original date.
                    boolean flowExist = flowInfoService.isFlowRepeat(flowInfo.getRowGuid());
                    if(flowExist){
                        flowInfoService.updateRecord(flowInfo);
                    }else{
                        flowInfo.setGenerateDate(now);
                        flowInfoService.saveRecord(flowInfo);
                    }

                }
                else
                {
                    // 任务信息
                    taskInfo = new DxpTaskInfo();
                    // The task name is the file name up to its first dot, e.g. "load.step.ktr"
                    // gives "load".
                    taskInfo.setTaskName(name.substring(0, name.indexOf('.')));
                    taskInfo.setRowGuid(UUID.randomUUID().toString());
                    String taskConfig = api.getTaskConfig(in, name, taskInfo.getTaskName(), flowInfo.getNodeGuid(), taskInfo.getRowGuid());
                    taskInfo.setTaskConfig(taskConfig);
                    taskInfo.setTaskType("03");  // 新增任务类型 03 表示ktr文件
                    taskInfo.setPublishStatus(1);
                    taskInfo.setTaskAttachGuid(attachInfo.getAttachGuid());
                    // Each task gets its own random guid, and a relation row links it to the flow;
                    // uploadFlow deleted the old rows before this call.
                    flowInfoService.saveRecord(taskInfo);
                    DxpFlowTaskRelation relation = new DxpFlowTaskRelation();
                    relation.setRowGuid(UUID.randomUUID().toString());
                    relation.setFlowGuid(flowInfo.getRowGuid());
                    relation.setTaskGuid(taskInfo.getRowGuid());
                    flowInfoService.saveRecord(relation);

                }
            }
            catch (FileNotFoundException e)
            {
                // A file that cannot be opened is logged and skipped; the loop goes on with the
                // remaining names.
                e.printStackTrace();
            }
            finally
            {
                if (in != null) {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     *  初始化xxlJob定时器配置
     * @param flowGuid
     * @param flowName
     * @param nodeGuid
     * @param frequency
     * @param isDagChild
     * @return
     */
    private boolean xxlJobConfig(String flowGuid, String flowName, String nodeGuid, Frequency frequency, Boolean isDagChild) {
        // The node is looked up only for its app name, which is passed to the job registration or
        // update calls.
        DxpNodeApi nodeService = ContainerFactory.getContainInfo().<DxpNodeApi>getComponent(DxpNodeApi.class);
        DxpNode node = nodeService.getNode(nodeGuid);
        DxpSchedulerApi schedulerService = ContainerFactory.getContainInfo().<DxpSchedulerApi>getComponent(DxpSchedulerApi.class);
        String executorHandler = "EPOINT-DXP-JOB";
        // An existing scheduler record for the flow means update; otherwise a new record with a
        // fresh guid is built and later saved.
        DxpScheduler scheduler = schedulerService.findByFlowId(flowGuid);
        // 判断是否是修改调度配置
        boolean isUpdate = false;
        if (scheduler == null) {
            scheduler = new DxpScheduler();
            scheduler.setRowguid(UUID.randomUUID().toString());
            scheduler.setFlowguid(flowGuid);
        }
        else
        {
            isUpdate = true;
        }
        // 设置是否重复调度
        if (frequency.getSchedulerType() == 0) {
            scheduler.setIsrepeat("N");
        }
        else
        {
            scheduler.setIsrepeat("Y");
        }
        // Status is reset to 0 on every call, for both new and existing records.
        scheduler.setStatus(0);
        scheduler.setSchedulertype(frequency.getSchedulerType());
        try
        {
            // The job parameter uses the same "flowGuid;nodeGuid" form as the Redis hash field
            // removed in uploadFlow.
            String param = flowGuid + ";" + nodeGuid;
            // The cron expression is derived from the scheduler record and stored on it before
            // either branch writes it.
            String cron  = EdxpCronUtil.getCronByFrequency(scheduler);
            scheduler.setCron(cron);
            if (isUpdate) {
                // On update, the remote job is changed first and the local record second; an
                // exception between them leaves the local record unsaved.
                schedulerService.updateJobScheduler(flowGuid, node.getAppname(), flowName, executorHandler, param, cron);
                schedulerService.update(scheduler);
            }
            else
            {
                // 注册xxlJob任务
                String xxljobId = schedulerService.registerJob(scheduler, flowGuid, node.getAppname(), flowName, executorHandler, param, cron, scheduler.getIsrepeat(), isDagChild);
                // The returned job id is stored only when non-blank, but the record is saved
                // either way.
                if (StringUtil.isNotBlank(xxljobId)) {
                    scheduler.setXxljobid(xxljobId);
                }
                schedulerService.save(scheduler);
            }
            return true;
        }
        catch (Exception e)
        {
            // Any exception from cron building, registration or saving makes the method return
            // false, which leads uploadFlow to set status 3.
            e.printStackTrace();
        }
        return false;
    }
/**
 * 作业被其他作业引用检测
 */
    @Override
    public Boolean isFlowRelate(String flowguid) {

        // A new service instance is created on each call and its answer is returned unchanged.
        DxpFlowRelateService relateService=new DxpFlowRelateService();
        return relateService.isFlowRelate(flowguid);
    }
    /**
     *  上传模型文件
     *  @param filePath 文件所在路径
     *  @param fileName 模型文件名称
     *  @param nodeGuid 本地节点的rowguid
     *  @param prestodsid presto数据源id
     *  @param groupId  选择的导入分组
     *  @param xmx  最大堆内存
     *  @return
     */
    @Override
    public String uploadModel(String filePath, String fileName, String nodeGuid, String prestodsid, String groupId, int xmx) throws IOException {
        // The path and name are joined without a separator, so filePath must end with one, e.g.
        // "/data/" + "m.json".
        File file = FileManagerUtil.createFile(filePath + fileName);
        String flowNames = "";
        if (file.exists()) {
            String content = FileUtils.readFileToString(file, "UTF-8");
            // The file must hold a JSON array; each element supplies "modelName" and "config" for
            // one model flow.
            List<JSONObject> list = com.quaralia.core.utils.json.JsonUtil.jsonToList(content, JSONObject.class);
            Date now = new Date();
            for (JSONObject record : list)
            {
                String modelGuid = UUID.randomUUID().toString();
                DxpModelFlowInfo modelFlow = new DxpModelFlowInfo();
                modelFlow.setRowGuid(modelGuid);
                modelFlow.setFlowName(record.getString("modelName"));
                modelFlow.setFlowConfig(record.getString("config"));
                modelFlow.setNodeGuid(nodeGuid);
                modelFlow.setGroupGuid(groupId);
                modelFlow.setTFlowMd5(modelGuid);  // 导入的模型MD5与guid相等
                modelFlow.setGenerateDate(now);
                modelFlow.setOperateDate(now);
                // Both heap settings are set from the single xmx argument.
                modelFlow.setXms(xmx);
                modelFlow.setXmx(xmx);
                modelFlow.setPublishStatus(0);
                modelFlow.setGenerateStatus(2);
                modelFlow.setOuGuid(UserSession.getInstance().getOuGuid());
                modelFlow.setBaseOuGuid(UserSession.getInstance().getBaseOUGuid());
                // prestodsid is parsed both as int and as long; a non-numeric value throws
                // NumberFormatException before any model is created.
                modelFlow.setPrestoDsId(Integer.parseInt(prestodsid));
                DxpPrestoHiveRelate relate = dseApi.getPrestoHiveRelateByPrestoDsid(Long.parseLong(prestodsid));
                modelFlow.setHiveDsid(relate.getHivedsid().intValue());
                modelFlow.setIsgeneral("1");
                modelFlow.setIsuse("1");
                modelFlow.setUserGuid(UserSession.getInstance().getUserGuid());
                String result=modelApi.createFlowInfo(modelFlow, null);
                // Successful names build a list such as "a;b;". The first failure throws, and
                // models created before it are not undone here.
                if("success".equals(result)){
                    flowNames=flowNames+record.getString("modelName")+";";
                }else{
                    throw new RuntimeException("模型导入失败！"+result);
                }

            }
        }else{
            // A missing file throws instead of returning an empty name list.
            throw new RuntimeException(fileName+"在"+filePath+"文件夹下不存在！");
        }
        return flowNames;
    }

}
