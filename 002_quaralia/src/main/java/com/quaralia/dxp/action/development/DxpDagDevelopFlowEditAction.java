/*
 * Backs the edit form for a single DAG development flow. pageLoad looks up the flow named by the
 * "flowguid" request parameter and its scheduler, the page binds edits onto the fields through the
 * setters, and save writes them back. save checks the cron expression when the schedule type needs
 * one and fills fixed flow attributes. It then registers the DAG with the scheduler service and
 * stores flow and scheduler together through the development API, reporting the outcome as the
 * "result" callback parameter. The bean is request-scoped, so each request starts with fresh field
 * values.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.util.EdxpCronUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quartz.CronExpression;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpdagdevelopfloweditaction")
@Scope("request")
public class DxpDagDevelopFlowEditAction extends BaseController
{
    private String flowName;
    private String flowGuid;
    private String groupId;

    /**
     * Both xms and xmx are read from configuration when the instance is built. Integer.parseInt
     * throws NumberFormatException if a value is missing or not numeric, which makes creating the
     * bean fail. save copies them onto the flow unless a setter replaced them.
     */
    private int xms = Integer.parseInt(ConfigUtil.getConfigValue("xms"));
    
    private int xmx = Integer.parseInt(ConfigUtil.getConfigValue("xmx"));

    // 执行引擎
    private String hdpType;

    /**
     * Loaded by pageLoad only when the flow exists, otherwise whatever setDxpscheduler bound. save
     * reads it before its try block, so it must be set by then.
     */
    private DxpScheduler dxpscheduler;

    /**
     * Only pageLoad assigns this; save uses it as the record to update.
     */
    private DxpFlowInfo flowInfo;

    /**
     * If no flow matches the guid, name, group and scheduler stay unset.
     */
    public void pageLoad() {
        this.flowGuid = getRequestParameter("flowguid");
        this.flowInfo = flowApi.findDxpFlowInfoByGuid(flowGuid);
        if (this.flowInfo != null) {
            this.flowName = this.flowInfo.getFlowName();
            this.groupId = this.flowInfo.getGroupGuid();
            this.dxpscheduler = schedulerApi.findByFlowId(flowGuid);
        }
    }

    public void save() {
        // Only the SCH_PER_CRON type is checked with Quartz's parser. An invalid expression ends
        // save with a message, and nothing is stored or registered.
        if (this.dxpscheduler.getSchedulertype() == EpointBoosterConstant.SCH_PER_CRON) {
            boolean isValid = CronExpression.isValidExpression(this.dxpscheduler.getCron());
            if (!isValid) {
                addCallbackParam("result", "cron表达式不规范,请输入正确的cron表达式");
                return;
            }
        }
        // 按调度类型设置是否重复执行
        if (this.dxpscheduler.getSchedulertype() != EpointBoosterConstant.SCH_NO_TIMING) {
            this.dxpscheduler.setIsrepeat("Y");
        }
        else {
            this.dxpscheduler.setIsrepeat("N");
        }
        try {
            this.flowInfo.setFlowName(this.flowName);
            // "04" is the type the DAG list page filters on, so a saved flow shows up there.
            this.flowInfo.setFlowType("04");
            this.flowInfo.setXms(this.xms);
            this.flowInfo.setXmx(this.xmx);
            this.flowInfo.setHdpType(this.hdpType);
            // Every save marks the flow as generated and unpublished.
            this.flowInfo.setGenerateStatus(1);
            this.flowInfo.setPublishStatus(0);
            this.flowInfo.setOperateDate(new Date());
            this.flowInfo.setBaseOuGuid(userSession.getBaseOUGuid());
            this.flowInfo.setOuGuid(userSession.getOuGuid());
            this.flowInfo.setGroupGuid(groupId);
            // The cron is rebuilt from the scheduler's settings and overwrites the value checked
            // above. Both the registered and the stored cron come from this helper.
            String cron = EdxpCronUtil.getCronByFrequency(this.dxpscheduler);
            this.dxpscheduler.setCron(cron);
            // The DAG is registered with the scheduler service before the flow and scheduler rows
            // are updated. The string returned by updateFlowInfo is what goes into the log and the
            // callback.
            schedulerApi.createDagFlow(this.flowInfo.getRowGuid(), this.flowInfo.getFlowName(), cron,
                    userSession.getDisplayName());
            String result = api.updateFlowInfo(this.flowInfo, this.dxpscheduler);
            insertOperateLog("增加", "数据开发", userSession.getDisplayName() + "新建了DAG数据开发流程：" + flowName + ",结果："
                    + result, "dxp_sheduler");
            addCallbackParam("result", result);
        }
        catch (Exception e) {
            e.printStackTrace();
            addCallbackParam("result", "创建失败：" + e.getMessage());
        }
    }

    /**
     * Values run 0 to 6 in array order, so 0 labels 星期日 and 6 labels 星期六.
     */
    public List<SelectItem> getWeekDayCombobox() {
        String[] items = new String[] { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
        List<SelectItem> result = new ArrayList<SelectItem>();
        for (int i = 0; i < items.length; i++) {
            result.add(new SelectItem(Integer.valueOf(i), items[i]));
        }
        return result;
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

    public DxpScheduler getDxpscheduler() {
        return dxpscheduler;
    }

    public void setDxpscheduler(DxpScheduler dxpscheduler) {
        this.dxpscheduler = dxpscheduler;
    }

    private final DxpDevelopmentApi api;

    // 调度任务的作业信息
    private final DxpSchedulerApi schedulerApi;

    private final DxpFlowInfoApi flowApi;

    public DxpDagDevelopFlowEditAction(DxpDevelopmentApi api, DxpSchedulerApi schedulerApi,
            DxpFlowInfoApi flowApi) {
        this.api = api;
        this.schedulerApi = schedulerApi;
        this.flowApi = flowApi;
    }
}
