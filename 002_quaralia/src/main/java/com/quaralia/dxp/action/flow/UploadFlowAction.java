/*
 * Imports a packaged data-development flow from an uploaded zip file. pageLoad fixes the flow's
 * identity. An existing flow's settings are loaded by its guid, and a new import gets a random
 * UUID; either guid is kept in view data so that postbacks reuse it. save builds a DxpFlowInfo and
 * a Frequency from the fields, and passes the zip's path under that guid to DxpFlowUploadApi. If
 * the result lacks the success text, the data source is rolled back. For users who are not admins,
 * authorize puts every command behind a per-flow right check.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpFlowUploadApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.Frequency;
import com.quaralia.dxp.util.FlowFileUploadHandlerImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("uploadflowaction")
@Scope("request")
public class UploadFlowAction extends BaseController {
    private FileUploadModel9 fileUploadModel;
    private String flowName;
    private String flowGuid;
    private String nodeGuid;
    private String livyPath;
    private String groupid;
    /**
     * Parsed when the request-scoped instance is built, so a missing or non-numeric "xms" or "xmx"
     * setting makes construction throw. pageLoad replaces both values for an existing flow.
     */
    private int xms = Integer.parseInt(ConfigUtil.getConfigValue("xms"));
    private int xmx = Integer.parseInt(ConfigUtil.getConfigValue("xmx"));
    private String hdpType;

    private String relateFlows;

    /**
     * Stays false for a new import; only an existing flow's record changes it.
     */
    private Boolean isDagChild = false;

    private final DxpFlowUploadApi api;
    private final DxpFlowInfoApi flowApi;

    public UploadFlowAction(DxpFlowUploadApi api, DxpFlowInfoApi flowApi) {
        this.api = api;
        this.flowApi = flowApi;
    }

    @Override
    public void pageLoad() {
        if (!isPostback()) {
            flowGuid = getRequestParameter("flowGuid");
            if (StringUtil.isNotBlank(flowGuid)) {
                DxpFlowInfoApi flowInfoService = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
                DxpFlowInfo flowinfo = flowInfoService.findDxpFlowInfoByGuid(flowGuid);
                flowName = flowinfo.getFlowName();
                nodeGuid = flowinfo.getNodeGuid();
                livyPath = flowinfo.getLivyPath();
                xms = flowinfo.getXms();
                xmx = flowinfo.getXmx();
                hdpType = flowinfo.getHdpType();

                isDagChild = flowinfo.getIsDagChild();

                addCallbackParam("relateFlows", relateFlows);
                addViewData("flowGuid", flowGuid);
            }
            else {
                // The new guid names both the flow row and its upload folder, so it is put into
                // view data to survive postbacks.
                flowGuid = UUID.randomUUID().toString();
                addViewData("flowGuid", flowGuid);
            }
        }
        else {
            // On a postback the guid comes from the view data set on the first load, not from the
            // request.
            flowGuid = getViewData("flowGuid");
        }
        // Read on every request, so save uses the group from the current request's parameters.
        groupid = getRequestParameter("groupid");
        addCallbackParam("flowGuid", flowGuid);
    }

    /**
     * 对某个方法进行授权判断
     */
    @Override
    public String authorize(String cmd) {
        // The base check runs first. The per-flow check is applied only when the base check
        // passes, which it signals with a blank result.
        String result = super.authorize(cmd);
        if (StringUtil.isBlank(result)) {
            String rowGuid = getRequestParameter("flowGuid");
            // Admins skip the check. Other users need checkFlowRight to pass for the request's
            // "flowGuid" with their OU and base OU; otherwise the denial text is returned as the
            // authorization result.
            if (!userSession.isAdmin()
                    && !flowApi.checkFlowRight(rowGuid, userSession.getOuGuid(), userSession.getBaseOUGuid())) {
                return "当前用户没有权限访问该信息！";
            }
        }
        return result;
    }

    /**
     * 导入
     */
    public void save() {
        Frequency frequency = new Frequency();
        // An imported flow gets repeat "N" and scheduler type 0.
        frequency.setRepeat("N");
        frequency.setSchedulerType(0);

        DxpFlowInfo flowInfo = new DxpFlowInfo();
        flowInfo.setRowGuid(flowGuid);
        flowInfo.setNodeGuid(nodeGuid);
        flowInfo.setFlowName(flowName);
        flowInfo.setLivyPath(livyPath);
        flowInfo.setXms(xms);
        flowInfo.setXmx(xmx);
        flowInfo.setHdpType(hdpType);
        flowInfo.setGroupGuid(groupid);
        flowInfo.setIsDagChild(isDagChild);
        String fileName = "upload.zip";
        // For flowGuid "abc" this gives <war path>uploadtemp/abc/upload.zip, which is the path
        // passed to uploadFlow.
        String filePath = ClassPathUtil.getDeployWarPath() + "uploadtemp" + File.separator + flowGuid + File.separator
                + fileName;
        // On the first load flowGuid is taken from the request, so a value such as "../x" would
        // resolve outside uploadtemp; such a path is refused before uploadFlow is called.
        if (!isInsideFolder(new File(ClassPathUtil.getDeployWarPath() + "uploadtemp"), new File(filePath))) {
            addCallbackParam("result", "导入失败");
            return;
        }
        String result = api.uploadFlow(flowInfo, filePath, fileName, frequency);
        this.insertOperateLog("增加", "数据开发",
                this.userSession.getDisplayName() + "导入了数据开发流程：" + flowName + "," + "结果：" + result, "dxp_sheduler");
        addCallbackParam("result", result);
        // Success is judged by a substring match on the returned text, which is also logged and
        // sent back unchanged.
        if (!result.contains("导入成功")) {
            EpointFrameDsManager.rollback();
        }

    }

    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            // The appended separator keeps a sibling folder such as "uploadtemp2" from matching
            // the prefix "uploadtemp". Canonical paths resolve "..", and an IOException is treated
            // as the target lying outside the base.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        }
        catch (IOException e) {
            return false;
        }
    }

    public List<SelectItem> getHadoopType() {
        // The two arrays are paired by index and must stay the same length; "无" is paired with an
        // empty value.
        String[] key = { "无", "hdp", "hw", "h3c", "tdh" };
        String[] value = { "", "hdp", "hw", "h3c", "tdh" };
        List<SelectItem> list = new ArrayList<>();
        for (int i = 0; i < key.length; i++) {
            list.add(new SelectItem(value[i], key[i]));
        }

        return list;
    }

    public FileUploadModel9 getFileUploadModel() {
        if (fileUploadModel == null) {
            // Built once per request instance, so the handler keeps whatever flowGuid is set when
            // the model is first requested; that should happen after pageLoad has set the guid.
            FlowFileUploadHandlerImpl impl = new FlowFileUploadHandlerImpl(flowGuid, "", "");
            fileUploadModel = new FileUploadModel9(impl);
        }

        return fileUploadModel;
    }

    public void setFileUploadModel(FileUploadModel9 fileUploadModel) {
        this.fileUploadModel = fileUploadModel;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getFlowGuid() {
        return flowGuid;
    }

    public void setFlowGuid(String flowGuid) {
        this.flowGuid = flowGuid;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getLivyPath() {
        return livyPath;
    }

    public void setLivyPath(String livyPath) {
        this.livyPath = livyPath;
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

    public String getHdpType() {
        return hdpType;
    }

    public void setHdpType(String hdpType) {
        this.hdpType = hdpType;

    }

    public String getRelateFlows() {
        return relateFlows;
    }

    public void setRelateFlows(String relateFlows) {
        this.relateFlows = relateFlows;
    }

    public Boolean getIsDagChild() {
        return isDagChild;
    }

    public void setIsDagChild(Boolean isDagChild) {
        this.isDagChild = isDagChild;
    }
}
