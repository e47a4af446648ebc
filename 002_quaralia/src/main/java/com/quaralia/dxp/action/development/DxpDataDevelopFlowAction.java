/*
 * Backs a request-scoped flow designer page that loads a stored job flow, shows its design data
 * and a component palette, and lets the user edit, debug, stop and publish it. pageLoad reads the
 * flowguid and nodeguid parameters, loads the flow record and copies its name, Livy path, property
 * and run settings into fields, which the other handlers then read. When the stored config is
 * blank, it is rebuilt from the flow's attachment. On a first load, the job is cached in
 * DxpDevelopmentCache.jobList under the flow guid, and createEasyStep and createEasyJobHop fail
 * unless that entry exists. runFLow starts a debug run and returns a batch number and port, which
 * getStepInfo later receives back as request parameters.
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
import com.quaralia.dxp.action.development.api.DxpDevelopmentFlowApi;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpdatadevelopflowaction")
@Scope("request")
public class DxpDataDevelopFlowAction extends BaseController
{

    /**
     * Main flow service: loads and saves flow records, builds job config, seeds the job cache,
     * edits steps and hops, and runs debug and publish.
     */
    private final DxpDevelopmentFlowApi api;

    private final DxpDevelopmentApi dxpDevelopmentService;

    private final DxpFlowInfoApi flowApi;

    private final IAttachService attachApi;

    private final DxpDevelopSubassemblyApi subassemblyApi;

    /**
     * Set from the flowguid request parameter in pageLoad. It is the key into DxpDevelopmentCache
     * and is passed to most api calls; when blank, pageLoad loads nothing.
     */
    private String flowGuid;

    private String flowName;

    /**
     * Reloaded by pageLoad, getDesignData and saveData; getFlowConfig reads its attachment guid,
     * so it must be loaded before that is called.
     */
    private DxpFlowInfo flow;

    /**
     * HTTP session id, captured in pageLoad and handed to debugFlow.
     */
    private String sessionId;

    private String hdpType;

    private String livyPath;

    private String designInfo;

    private String nodeguid;

    private String property;

    /**
     * xms and xmx are copied from the flow record and passed to debugFlow; both stay 0 when no
     * flowguid is given.
     */
    private int xms;

    private int xmx;

    /**
     * All collaborators arrive through constructor injection; because of the request scope, each
     * request gets a fresh instance with empty state fields.
     */
    public DxpDataDevelopFlowAction(DxpDevelopmentFlowApi api, DxpDevelopmentApi dxpDevelopmentApi, DxpFlowInfoApi flowApi, IAttachService attachApi, DxpDevelopSubassemblyApi subassemblyApi) {
        super();
        this.api = api;
        dxpDevelopmentService = dxpDevelopmentApi;
        this.flowApi = flowApi;
        this.attachApi = attachApi;
        this.subassemblyApi = subassemblyApi;
    }

    /**
     * Loads the flow named by the request, fills the state fields and returns them to the page as
     * callback parameters, which are null or 0 when flowguid is blank.
     */
    public void pageLoad() {
        sessionId = request.getSession().getId();

        flowGuid = getRequestParameter("flowguid");
        nodeguid = getRequestParameter("nodeguid");
        if (StringUtil.isNotBlank(flowGuid)) {
            flow = api.getDxpFlowInfoByFlowGuid(flowGuid);
            flowName = flow.getFlowName();
            hdpType = flow.getHdpType();
            livyPath = flow.getLivyPath();

            String flowConfig = flow.getFlowConfig();
            // A blank stored config is rebuilt from the flow's attachment and set back on the
            // loaded object, so later readers of flow see the rebuilt value.
            if (StringUtil.isBlank(flowConfig)) {
                flowConfig = getFlowConfig();
                flow.setFlowConfig(flowConfig);
            }
            if (StringUtil.isNotBlank(flowConfig)) {
                // property is filled only when the config parses to a Record that has a non-null
                // "property" key; otherwise it stays null.
                Record record = JsonUtil.jsonToObject(flowConfig, Record.class);
                if (null != record && null != record.get("property")) {
                    property = record.get("property").toString();
                }
            }
            xms = flow.getXms();
            xmx = flow.getXmx();
        }

        // The job cache is seeded only on a non-postback load, so postbacks do not call
        // initJobCache again for the same flow.
        if (!this.isPostback() && StringUtil.isNotBlank(flowGuid)) {
            initCache(flow);
        }

        addCallbackParam("flowName", flowName);
        addCallbackParam("contextPath", getRequestContextPath());
        addCallbackParam("flowGuid", flowGuid);
        addCallbackParam("nodeguid", nodeguid);
        addCallbackParam("sessionId", sessionId);
        addCallbackParam("property", property);
        addCallbackParam("livyPath", livyPath);
        addCallbackParam("xms", xms);
        addCallbackParam("xmx", xmx);
        addCallbackParam("hdpType", hdpType);
    }

    /**
     * The base check runs first, and the flow-right check happens only when it passes with a blank
     * result. Admins skip the flow check; other users must pass checkFlowRight for the requested
     * flowguid with their OU and base OU. Any non-blank return is the denial message.
     */
    @Override
    public String authorize(String cmd) {
        String result = super.authorize(cmd);
        if (StringUtil.isBlank(result)) {
            String rowGuid = getRequestParameter("flowguid");
            // 判断当前用户是否有权限
            // 只有系统管理员或者有管理权限的才可管理
            if (!userSession.isAdmin()) {
                if (!flowApi.checkFlowRight(rowGuid, userSession.getOuGuid(), userSession.getBaseOUGuid())) {
                    return "当前用户没有权限访问该信息！";
                }
            }
        }
        return result;
    }

    /**
     * Builds the designer palette. Each "job" subassembly group becomes an entry listing the
     * components the user may use, and a fixed last group lists this flow's published tasks as
     * transformation components.
     */
    public Record getLeftMenu() {
        Record record = new Record();
        List<Map<String, Object>> navList = new ArrayList<Map<String, Object>>();

        List<DxpSubassemblyGroup> groupList = subassemblyApi.getDxpSubassemblyGroupList("job", "");
        for (DxpSubassemblyGroup dxpSubassemblyGroup : groupList) {
            Map<String, Object> transMap = new HashMap<String, Object>();
            transMap.put("name", dxpSubassemblyGroup.getGroupName());
            transMap.put("typeicon", dxpSubassemblyGroup.getTypeIcon());
            List<Map<String, Object>> transList = new ArrayList<Map<String, Object>>();
            Map<String, Object> flowMap = null;
            List<DxpSubassembly> subassemblyList = subassemblyApi.getDxpSubassemblyWithRight(
                    userSession.getOuGuid(),
                    userSession.isAdmin(),
                    dxpSubassemblyGroup.getRowGuid(),
                    "", 1, 0, 0);
            if (subassemblyList != null && !subassemblyList.isEmpty()) {
                for (DxpSubassembly dxpSubassembly : subassemblyList) {
                    flowMap = new HashMap<String, Object>();
                    flowMap.put("name", dxpSubassembly.getPluginName());
                    flowMap.put("guid", dxpSubassembly.getRowGuid());
                    flowMap.put("iconsmall", dxpSubassembly.getIconSmall());
                    flowMap.put("icon", dxpSubassembly.getIcon());
                    flowMap.put("url", dxpSubassembly.getUrl());
                    // Only a present, non-negative link limit is passed on; for example 2 is sent
                    // as 2, while -1 or a missing value becomes an empty string.
                    if (!StringUtil.isBlank(dxpSubassembly.getMaxLinks()) && dxpSubassembly.getMaxLinks() >= 0) {
                        flowMap.put("maxLinks", dxpSubassembly.getMaxLinks());
                    } else {
                        flowMap.put("maxLinks", "");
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
        Map<String, Object> transMap = new HashMap<String, Object>();
        transMap.put("name", "转换列表");
        transMap.put("typeicon", "images/add-icon/flow.png");
        List<Map<String, Object>> transList = new ArrayList<Map<String, Object>>();
        Map<String, Object> flowMap = null;
        // Published tasks of the current flow get fixed icons, URL and the TransEntryStep type, so
        // the designer treats them as transformation entries.
        List<DxpTaskInfo> taskList = dxpDevelopmentService.getPublishDxpTaskInfo(flowGuid);
        if (taskList != null && !taskList.isEmpty()) {
            for (DxpTaskInfo dxpTaskInfo : taskList) {
                flowMap = new HashMap<String, Object>();
                flowMap.put("name", dxpTaskInfo.getTaskName());
                flowMap.put("guid", dxpTaskInfo.getRowGuid());
                flowMap.put("iconsmall", "images/add-icon/trans-icon.png");
                flowMap.put("icon", "images/icon/trans-icon.png");
                flowMap.put("url", "dxp/development/flowchangeproperty");
                flowMap.put("maxLinks", "");
                flowMap.put("type", "com.quaralia.dxp.development.flow.steps.TransEntryStep");
                flowMap.put("introduce", "转换组件");
                transList.add(flowMap);
            }
        }
        transMap.put("list", transList);
        navList.add(transMap);
        record.put("navList", navList);
        return record;
    }

    /**
     * Delegates cache seeding to the flow service; called from pageLoad only.
     */
    private void initCache(DxpFlowInfo flowInfo) {
        api.initJobCache(flowInfo);
    }

    /**
     * 获取流程设计器工作流反向数据
     * @return
     */
    public String getDesignData() {
        // Reloads the flow on every call rather than reusing the pageLoad copy; the attachment
        // fallback is only set on this loaded object.
        flow = api.getDxpFlowInfoByFlowGuid(flowGuid);
        String flowConfig = flow.getFlowConfig();
        if (StringUtil.isBlank(flowConfig)) {
            flowConfig = getFlowConfig();
            flow.setFlowConfig(flowConfig);
        }

        return flowConfig;
    }

    /**
     * 保存工作流设计器反向数据
     * @param designData 反向数据
     * @return
     */
    public String saveData(String designData) {
        // Saves first, then reloads the flow so the operation log records its current name.
        String result = api.saveDxpFlowInfo(flowGuid, designData);
        flow = api.getDxpFlowInfoByFlowGuid(flowGuid);
        insertOperateLog("增加", "数据开发", userSession.getDisplayName() + "保存了作业：" + flow.getFlowName(), "dxp_flow_info");
        return result;
    }

    /**
     * Adds a node to the cached job. It returns "1" on success or the exception message on
     * failure, and nothing is added when the job is not cached, the type is blank or a duplicate
     * check trips.
     */
    public String createEasyStep(String nodeData) {
        String result = "1";
        try {
            JobMeta meta = DxpDevelopmentCache.jobList.get(flowGuid);
            if (null == meta) {
                throw new RuntimeException("流程初始化失败");
            }
            Record r = JsonUtil.jsonToObject(nodeData, Record.class);
            String stepType = r.getStr("type");
            String stepId = r.getStr("key");
            if (!StringUtil.isNotBlank(stepType)) {
                throw new RuntimeException("组件异常");
            }
            List<JobEntryCopy> steps = meta.getJobCopies();
            for (JobEntryCopy entry : steps) {
                // For example, adding a StartEntryStep while any entry is named "start" in any
                // letter case is rejected, so a flow keeps at most one start.
                if ("start".equalsIgnoreCase(entry.getName()) && "com.quaralia.dxp.development.flow.steps.StartEntryStep".equals(stepType)) {
                    throw new RuntimeException("开始组件一个流程中只能存在一个");
                } else if (String.valueOf(entry.getObjectId()).equalsIgnoreCase(stepId) && "com.quaralia.dxp.development.flow.steps.TransEntryStep".equals(stepType)) {
                    throw new RuntimeException("一个转换在一个流程中只能被引用一次");
                }
            }

            api.createEasyStep(r, flowGuid);
        } catch (Exception e) {
            e.printStackTrace();
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Same contract as createEasyStep: "1" on success, the exception message otherwise, and a
     * missing cached job is reported as an initialization failure.
     */
    public String createEasyJobHop(String fromId, String toId) {
        String result = "1";
        try {
            JobMeta meta = DxpDevelopmentCache.jobList.get(flowGuid);
            if (null == meta) {
                throw new RuntimeException("流程初始化失败");
            }
            api.createEasyJobHop(fromId, toId, flowGuid);
        } catch (Exception e) {
            e.printStackTrace();
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Unlike the create methods, this does not check the job cache before delegating the removal
     * to the service.
     */
    public String removeStepOrHop(String selectData) {
        String result = "1";
        try {
            Record r = JsonUtil.jsonToObject(selectData, Record.class);
            api.deleteStepOrHop(r, flowGuid);
        } catch (Exception e) {
            e.printStackTrace();
            result = e.getMessage();
        }
        return result;
    }

    /**
     * 流程调试
     *
     * @param  designData 数据反向数据
     * @return void
     *
     */
    public void runFLow(String designData) {
        // The batch number is a yyyyMMddHHmmss timestamp, an underscore and the flow guid. It is
        // returned with the local port so the page can pass both to getStepInfo.
        int port = NetUtil.getLocalPort();
        String batchNum = EpointDateUtil.convertDate2String(new Date(), "yyyyMMddHHmmss") + "_" + flowGuid;
        api.debugFlow(designData, flowGuid, flowName, sessionId, port, batchNum, hdpType, livyPath, xms, xmx);
        addCallbackParam("batchNum", batchNum);
        addCallbackParam("port", port);
    }

    /**
     *  终止执行的工作流
     *
     * @return void
     *
     */
    public void stopJob() {
        // Destroys the process cached under this flow guid. When no process is cached, the message
        // is still "success"; only an exception turns it into "error".
        String result = "success";
        try {
            Process process = DxpDevelopmentCache.processList.get(flowGuid);
            if (null != process) {
                process.destroy();
            }
        } catch (Exception e) {
            result = "error";
            e.printStackTrace();
        }

        addCallbackParam("msg", result);
    }

    /**
     * 发布调度
     * @param designData 工作流数据
     * @return String
     */
    public String publishJob(String designData) {
        // The operation log is written whether or not publishing succeeded, and it records either
        // "success" or the error message.
        String result = "success";
        try {
            api.publishJob(flowGuid, flowName, designData);
        } catch (Exception e) {
            e.printStackTrace();
            result = e.getMessage();
        }
        insertOperateLog("增加", "流程开发", userSession.getDisplayName() + "发布流程,流程名称:" + flowName + ",结果：" + result, "dxp_datadevelop");
        return result;
    }

    /**
     * 调试查看转换步骤信息
     *
     * @return
     */
    public String getStepInfo() {
        // First asks the debug run's local endpoint for live status. When that fails for any
        // reason, including a rejected port, it reads the step status file saved for the batch
        // instead.
        String result = "";
        String port = getRequestParameter("port");
        String batchNum = getRequestParameter("batchNum");
        try {
            // 端口只允许为数字，防止拼接出其他地址
            if (port == null || !port.matches("\\d+")) {
                throw new IllegalArgumentException("port");
            }
            String url = "http://127.0.0.1:" + port + "/kettle";
            result = HttpClientUtil.requestGet(url);
        } catch (Exception e) {
            e.printStackTrace();
            // 批次号不得包含路径，防止读取或删除日志目录以外的文件
            if (batchNum != null && !batchNum.contains("..") && !batchNum.contains("/") && !batchNum.contains("\\")) {
                // For a batch number B, this reads KETTLE_HOME/logs/B/stepstatus.txt.
                String filePath = EpointBoosterConstant.KETTLE_HOME + File.separator + "logs" + File.separator + batchNum;
                result = FileManagerUtil.getContentFromSystemByReader(filePath + File.separator + "stepstatus.txt", "utf-8");
                if (StringUtil.isNotBlank(result)) {
                    // The batch log directory is deleted only after a non-blank read, so a later
                    // poll for the same batch no longer finds the file.
                    FileManagerUtil.deleteFile(filePath);
                }
            }
        }

        String msg = "";
        // Only the "stepInfo" member of the status JSON is returned, serialized again; a blank
        // result gives an empty string.
        if (StringUtil.isNotBlank(result)) {
            Map<String, Object> map = JsonUtil.jsonToMap(result);
            msg = JsonUtil.objectToJson(map.get("stepInfo"));
        }
        return msg;
    }

    /**
     * Returns "" when the flow has no stored attachment; otherwise the service builds the config
     * from the attachment's content and file name.
     */
    private String getFlowConfig() {
        String flowConfig = "";
        FrameAttachStorage storage = attachApi.getAttach(flow.getFlowAttachGuid());
        if (storage != null) {
            flowConfig = api.getJobConfig(storage.getContent(), storage.getAttachFileName(), flow);
            flow.setFlowConfig(flowConfig);
        }
        return flowConfig;
    }

    public String getFlowGuid() {
        return flowGuid;
    }

    /**
     * Changing flowGuid changes the key that the cache lookups and api calls in this instance use.
     */
    public void setFlowGuid(String flowGuid) {
        this.flowGuid = flowGuid;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public DxpFlowInfo getFlow() {
        return flow;
    }

    public void setFlow(DxpFlowInfo flow) {
        this.flow = flow;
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

    public String getDesignInfo() {
        return designInfo;
    }

    public void setDesignInfo(String designInfo) {
        this.designInfo = designInfo;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getNodeguid() {
        return nodeguid;
    }

    public void setNodeguid(String nodeguid) {
        this.nodeguid = nodeguid;
    }
}
