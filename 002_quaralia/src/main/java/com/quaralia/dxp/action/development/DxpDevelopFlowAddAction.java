/*
 * Creates a new data development flow. pageLoad generates the flow guid on the first load and
 * keeps it in view data, so postbacks reuse the same guid; it also returns the guid to the client
 * and reads the "groupid" request parameter. save rejects the request when the scheduler is
 * "quartz" and 40 or more flows have already been generated. Otherwise it builds a non-repeating
 * Frequency and a DxpFlowInfo from the bound fields, passes both to createFlowInfo, logs the
 * result and returns it to the page. Default memory sizes come from configuration when the
 * controller is created.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.Frequency;

import java.util.Date;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 新建数据开发流程的后台Action
 * 
 */
@RestController("dxpdevelopflowaddaction")
@Scope("request")
public class DxpDevelopFlowAddAction extends BaseController
{
    /**
     * 新增-流程名称
     */
    private String flowName;

    /**
     * 新增-流程guid
     */
    private String flowGuid;

    /**
     * 新增-所属节点guid
     */
    private String nodeGuid;

    /**
     * 新增-livy路径
     */
    private String livyPath;

    /**
     * 新增-分组ID
     */
    private String groupId;

    /**
     * 新增-最小内存
     */
    private int xms = Integer.parseInt(ConfigUtil.getConfigValue("xms"));

    /**
     * 新增-最大内存
     */
    private int xmx = Integer.parseInt(ConfigUtil.getConfigValue("xmx"));

    private String hdpType;

    @Autowired
    private DxpFlowInfoApi dxpFlowInfoApi;

    /**
     * Supplied through the constructor, unlike dxpFlowInfoApi, which is field-injected.
     */
    private final DxpDevelopmentApi api;

    public DxpDevelopFlowAddAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    /**
     * 页面初始化
     */
    @Override
    public void pageLoad() {
        // The guid is created only on the first load. Postbacks read it back from view data, so
        // the id shown to the client is the id that save stores.
        if (!isPostback()) {
            flowGuid = UUID.randomUUID().toString();
            addViewData("flowGuid", flowGuid);
        }
        else {
            flowGuid = getViewData("flowGuid");
        }

        addCallbackParam("flowGuid", flowGuid);
        // Read on every load, including postbacks, so save uses the group from the current
        // request.
        groupId = getRequestParameter("groupid");
    }

    /**
     * 保存添加信息
     */
    public void save() {
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        // With 39 generated flows the save goes ahead. With 40 or more, save returns early with a
        // message, and nothing is created or logged.
        if ("quartz".equals(schedulerType) && dxpFlowInfoApi.getGenerateSucFlowNum() >= 40) {
            addCallbackParam("msg", "无法新增，单机版至多支持创建40个任务；入要建更多任务请部署标准版本集成开发平台");
            return;
        }
        Frequency frequency = new Frequency();
        // The new flow's frequency is set to not repeat, with scheduler type 0.
        frequency.setRepeat("N");
        frequency.setSchedulerType(0);

        DxpFlowInfo flowInfo = new DxpFlowInfo();
        flowInfo.setRowGuid(flowGuid);
        flowInfo.setNodeGuid(nodeGuid);
        flowInfo.setFlowName(flowName);
        flowInfo.setLivyPath(livyPath);
        flowInfo.setFlowType("02");
        flowInfo.setXms(xms);
        flowInfo.setXmx(xmx);
        flowInfo.setHdpType(hdpType);
        // A new flow is stored with generate status 1 and publish status 0, stamped with the
        // current time and the user's organisation guids.
        flowInfo.setGenerateStatus(1);
        flowInfo.setPublishStatus(0);
        flowInfo.setGenerateDate(new Date());
        flowInfo.setBaseOuGuid(userSession.getBaseOUGuid());
        flowInfo.setOuGuid(userSession.getOuGuid());
        flowInfo.setGroupGuid(groupId);
        // The string that createFlowInfo returns goes into the log entry and back to the page
        // unchanged.
        String result = api.createFlowInfo(flowInfo, frequency);
        insertOperateLog("增加", "数据开发", userSession.getDisplayName() + "新建了数据开发流程：" + flowName + ",结果：" + result,
                "dxp_sheduler");
        addCallbackParam("result", result);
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
}
