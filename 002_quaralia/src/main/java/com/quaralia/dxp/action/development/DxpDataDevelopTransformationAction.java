/*
 * Backs the designer page for one transformation: it loads the task and its owning flow, edits
 * steps and hops, saves, runs in debug, polls or stops the run, and publishes. pageLoad resolves
 * the task from the "id" parameter into transGuid and copies the run settings (hdpType, livyPath,
 * xms, xmx) from the flow. If the stored config is blank it rebuilds it from the task's
 * attachment, and on a first, non-postback load it initialises the cached transformation. Step and
 * hop creation require the entry in DxpDevelopmentCache.transList, and stopping uses
 * DxpDevelopmentCache.processList; both are keyed by transGuid. runTransformation and publishTrans
 * read fields that only pageLoad fills.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;
import com.quaralia.dxp.doman.DxpTaskInfo;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.HttpClientUtil;
import com.quaralia.dxp.util.NetUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.trans.TransMeta;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * kettle表构建页面
 */
@RestController("dxpdatadeveloptransformationaction")
@Scope("request")
public class DxpDataDevelopTransformationAction extends BaseController
{
    private final DxpDevelopmentApi api;
    private final DxpFlowInfoApi flowApi;
    private final IAttachService attachApi;
    private final DxpDevelopSubassemblyApi subassemblyApi;

    /**
     * Key for the cached TransMeta, the running process and the operate logs; set from the "id"
     * parameter by both pageLoad and authorize.
     */
    private String transGuid;
    private String nodeGuid;
    private String taskName;
    private DxpTaskInfo task;
    private String sessionId;
    private String hdpType;
    private String livyPath;
    private String property;
    private String flowGuid;
    /**
     * Taken from the flow in pageLoad and passed unchanged to debugTrans along with xmx.
     */
    private int xms;
    private int xmx;

    public DxpDataDevelopTransformationAction(DxpDevelopmentApi api, DxpFlowInfoApi flowApi, IAttachService attachApi,
            DxpDevelopSubassemblyApi subassemblyApi) {
        this.api = api;
        this.flowApi = flowApi;
        this.attachApi = attachApi;
        this.subassemblyApi = subassemblyApi;
    }

    public void pageLoad() {
        sessionId = request.getSession().getId();
        transGuid = getRequestParameter("id");// 任务程序流程图ID
        nodeGuid = getRequestParameter("nodeGuid");// 路由ID
        boolean isErrorStep = false;

        if (StringUtil.isNotBlank(transGuid)) {
            task = api.getDxpTaskInfoByGuid(transGuid);// 任务表程序流程图
            DxpFlowInfo flow = api.getDxpFlowInfoByTransGuid(transGuid);// 任务表程序流程包

            taskName = task.getTaskName();
            hdpType = flow.getHdpType();
            livyPath = flow.getLivyPath();
            xms = flow.getXms();
            xmx = flow.getXmx();

            String taskConfig = task.getTaskConfig();// 任务配置信息
            // A blank stored config is rebuilt from the attachment and put on the loaded task, so
            // initCache below receives it; nothing in pageLoad saves it.
            if (StringUtil.isBlank(taskConfig)) {
                taskConfig = getTaskConfig();
                task.setTaskConfig(taskConfig);
            }
            if (StringUtil.isNotBlank(taskConfig)) {
                // property is filled only when the config parses to a record with a non-null
                // "property"; otherwise it stays null and is sent as null.
                Record record = JsonUtil.jsonToObject(taskConfig, Record.class);
                if (null != record && null != record.get("property")) {
                    property = record.get("property").toString();
                }
            }
            flowGuid = flow.getRowGuid();
        }
        // The cache is initialised only on the first load, so later postbacks keep the
        // transformation already held in DxpDevelopmentCache.
        if (!this.isPostback()) {
            if (StringUtil.isNotBlank(transGuid)) {
                initCache(task);
            }
        }
        // nodeGuid is returned to the client under the key "msg".
        addCallbackParam("msg", nodeGuid);
        addCallbackParam("taskName", taskName);
        addCallbackParam("contextPath", getRequestContextPath());
        addCallbackParam("transGuid", transGuid);
        addCallbackParam("sessionId", sessionId);
        addCallbackParam("property", property);
        addCallbackParam("isErrorStep", isErrorStep);
    }

    @Override
    public String authorize(String cmd) {
        String result = super.authorize(cmd);
        if (StringUtil.isBlank(result)) {
            // Sets transGuid as a side effect, from the same "id" parameter that pageLoad reads.
            transGuid = getRequestParameter("id");// 任务程序流程图ID

            DxpFlowInfo flow = api.getDxpFlowInfoByTransGuid(transGuid);// 任务表程序流程包
            if (!userSession.isAdmin()) {
                if (!flowApi.checkFlowRight(flow.getRowGuid(), userSession.getOuGuid(), userSession.getBaseOUGuid())) {
                    return "当前用户没有权限访问该信息！";
                }
            }
        }
        return result;

    }

    private void initCache(DxpTaskInfo taskInfo) {
        api.initTransCache(taskInfo);
    }

    public String saveData(String designData) {
        String result = api.saveDxpTransInfo(transGuid, designData);
        // The task is reloaded after saving only to get its current name for the operate log.
        task = api.getDxpTaskInfoByGuid(transGuid);// 任务表程序流程图
        insertOperateLog("增加", "数据开发", userSession.getDisplayName() + "保存了转换配置，转换名：" + task.getTaskName(), "dxp_task_info");
        return result;
    }

    public Record getLeftMenu() {
        Record record = new Record();
        List<Map<String, Object>> navList = new ArrayList<>();
        List<DxpSubassemblyGroup> groupList = subassemblyApi.getDxpSubassemblyGroupList("trans", "");
        for (DxpSubassemblyGroup dxpSubassemblyGroup : groupList) {
            Map<String, Object> transMap = new HashMap<>();
            transMap.put("name", dxpSubassemblyGroup.getGroupName());
            transMap.put("typeicon", dxpSubassemblyGroup.getTypeIcon());
            List<Map<String, Object>> transList = new ArrayList<>();
            Map<String, Object> flowMap = null;
            // Per group, this fetches only the components the user's OU may use, with the admin
            // flag passed through. A group with no components is still listed with an empty list.
            List<DxpSubassembly> subassemblyList = subassemblyApi.getDxpSubassemblyWithRight(userSession.getOuGuid(),
                    userSession.isAdmin(), dxpSubassemblyGroup.getRowGuid(), "", 1, 0, 0);
            if (null != subassemblyList && !subassemblyList.isEmpty()) {
                for (DxpSubassembly dxpSubassembly : subassemblyList) {
                    flowMap = new HashMap<>();
                    flowMap.put("name", dxpSubassembly.getPluginName());
                    flowMap.put("guid", dxpSubassembly.getRowGuid());
                    flowMap.put("iconsmall", dxpSubassembly.getIconSmall());
                    flowMap.put("icon", dxpSubassembly.getIcon());
                    flowMap.put("url", dxpSubassembly.getUrl());
                    // 未设置或为负数时置空
                    if (StringUtil.isBlank(dxpSubassembly.getMaxLinks()) || dxpSubassembly.getMaxLinks() < 0) {
                        flowMap.put("maxLinks", "");
                    }
                    else {
                        flowMap.put("maxLinks", dxpSubassembly.getMaxLinks());
                    }
                    flowMap.put("type", dxpSubassembly.getClassPath());
                    flowMap.put("introduce", dxpSubassembly.getIntroduce());
                    flowMap.put("banwrong", dxpSubassembly.getBanwrong());
                    transList.add(flowMap);
                }
            }
            transMap.put("list", transList);
            navList.add(transMap);
        }
        record.put("navList", navList);
        return record;
    }

    public String getDesignData() {
        task = api.getDxpTaskInfoByGuid(transGuid);// 任务表程序流程图
        String taskConfig = task.getTaskConfig();// 任务配置信息
        // Uses the same attachment fallback as pageLoad but returns the rebuilt config without
        // storing it on the task.
        if (StringUtil.isBlank(taskConfig)) {
            taskConfig = getTaskConfig();
        }

        return taskConfig;
    }

    /**
     * 运行转换
     */
    public void runTransformation(String designData) {
        // The port is returned to the client, which sends it back to getStepInfo to poll this
        // run's status.
        int port = NetUtil.getLocalPort();
        // A 14-digit yyyyMMddHHmmss timestamp, an underscore and transGuid. getStepInfo also uses
        // this value as the run's log folder name.
        String batchNum = EpointDateUtil.convertDate2String(new Date(), "yyyyMMddHHmmss") + "_" + transGuid;
        try {
            api.debugTrans(designData,
                    transGuid,
                    taskName,
                    sessionId,
                    port,
                    batchNum,
                    hdpType,
                    livyPath,
                    xms,
                    xmx);
        }
        catch (Exception e) {
            // A failed start does not stop the method: batchNum and port are still returned,
            // alongside errormsg.
            e.printStackTrace();
            addCallbackParam("errormsg", e.getMessage());
        }
        addCallbackParam("batchNum", batchNum);
        addCallbackParam("port", port);
    }

    /**
     * 停止转换
     */
    public void stopTransformation() {
        String result = "success";
        try {
            Process process = DxpDevelopmentCache.processList.get(transGuid);
            // If no process is registered for transGuid, nothing is stopped and the result is
            // still "success".
            if (null != process) {
                process.destroy();
            }
        }
        catch (Exception e) {
            result = "error";
            e.printStackTrace();
        }
        addCallbackParam("msg", result);
    }

    /**
     * 获取步骤状态
     */
    public String getStepInfo() {
        String result = "";
        String port = getRequestParameter("port");
        String batchNum = getRequestParameter("batchNum");
        try {
            // Polls the run's local status endpoint. Any failure, including a missing or
            // non-numeric port that makes parseInt throw, falls back to the stepstatus.txt file in
            // the run's log folder.
            String url = "http://127.0.0.1:" + Integer.parseInt(port) + "/kettle";
            result = HttpClientUtil.requestGet(url);
        }
        catch (Exception e) {
            String logsPath = EpointBoosterConstant.KETTLE_HOME + File.separator + "logs";
            String filePath = logsPath + File.separator + batchNum;
            // batchNum comes from the request, so a value such as "../x" resolves outside the logs
            // folder and is not read.
            if (isInsideFolder(new File(logsPath), new File(filePath))) {
                result = FileManagerUtil.getContentFromSystemByReader(filePath + File.separator + "stepstatus.txt",
                        "utf-8");
                if (StringUtil.isNotBlank(result)) {
                    // The folder is deleted only after a non-empty read, so a later poll for the
                    // same batch finds no file and returns "".
                    FileManagerUtil.deleteFile(filePath);
                }
            }
        }
        return result;
    }

    /**
     * Canonical paths resolve ".." and links before comparing. A separator is appended to the
     * base, so with base "/k/logs", "/k/logs/b1" matches and "/k/logs2" does not. An IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

    public String createEasyStep(String nodeData) {
        // "1" means success; on any exception, its message is returned.
        String result = "1";
        try {
            // The cache is only checked for presence; the step itself is built by the API under
            // transGuid.
            TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
            if (null == meta) {
                throw new RuntimeException("转换初始化失败");
            }
            Record r = JsonUtil.jsonToObject(nodeData, Record.class);
            api.createEasyStep(r, transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            result = e.getMessage();
        }

        return result;
    }

    /**
     * 设置连接线
     * 
     * @param fromId
     * @param toId
     * @return
     */
    public String createEasyTransHop(String fromId, String toId) {
        String result = "1";
        try {
            TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
            if (null == meta) {
                throw new RuntimeException("转换初始化失败");
            }
            api.createEasyHop(fromId, toId, transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            result = e.getMessage();
        }
        return result;
    }

    /**
     * 删除节点或者连接线
     * 
     * @param selectData
     * @return
     */
    public String removeStepOrHop(String selectData) {
        String result = "1";
        try {
            // Unlike step and hop creation, removal does not check the cache before calling the
            // API.
            Record r = JsonUtil.jsonToObject(selectData, Record.class);
            api.deleteStepOrHop(r, transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            result = e.getMessage();
        }
        return result;
    }

    /**
     * 发布转换
     * 
     * @param designData
     * @return
     */
    public String publishTrans(String designData) {
        String result = "success";
        try {
            // taskName, flowGuid and nodeGuid come from pageLoad, not from the request of this
            // call.
            api.publishTrans(transGuid, taskName, designData, flowGuid, nodeGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            result = "发布异常：" + e.getMessage();
        }
        // The log is written for failed publishes too, with the error text as the result.
        insertOperateLog("增加", "流程开发", userSession.getDisplayName() + "发布转换,转换名称:" + taskName + ",结果：" + result, "dxp_datadevelop");
        return result;
    }

    /**
     * 从附件中获取转换配置信息
     */
    private String getTaskConfig() {
        String taskConfig = "";
        // Reads the task field, so the task must be loaded first. Returns "" when the task has no
        // attachment.
        FrameAttachStorage storage = attachApi.getAttach(task.getTaskAttachGuid());
        if (null != storage) {
            taskConfig = api.getTaskConfig(storage.getContent(),
                    storage.getAttachFileName(),
                    task.getTaskName(),
                    nodeGuid,
                    task.getRowGuid());
        }
        return taskConfig;
    }

    public String getTransGuid() {
        return transGuid;
    }

    public void setTransGuid(String transGuid) {
        this.transGuid = transGuid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getHdpType() {
        return hdpType;
    }

    public void setHdpType(String hdpType) {
        this.hdpType = hdpType;
    }

    public String getLivyPath() {
        return livyPath;
    }

    public void setLivyPath(String livyPath) {
        this.livyPath = livyPath;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public int getXms() {
        return xms;
    }

    public void setXms(int xms) {
        this.xms = xms;
    }

    public int getXmx() {
        return xmx;
    }

    public void setXmx(int xmx) {
        this.xmx = xmx;
    }

}
