/*
 * Backs the page that creates a new DAG flow. pageLoad generates a random flowGuid on the first
 * load and stores it in view data, so postbacks and save reuse the guid the client already has.
 * save validates a custom cron when that schedule type is chosen and turns the bound scheduler
 * into a Frequency with a repeat flag. It then derives the cron, registers the DAG flow with the
 * scheduler API, stores the flow info with that frequency, and logs the result. xms and xmx take
 * their defaults from config values parsed when the action is constructed.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.Frequency;
import com.quaralia.dxp.util.EdxpCronUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.quartz.CronExpression;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * DAG数据开发-新建交换流程页面对应的后台
 * 
 */
@RestController("dxpdagdevelopflowaddaction")
@Scope("request")
public class DxpDagDevelopFlowAddAction extends BaseController
{
    /**
     * 交换流程名称
     */
    private String flowName;
    /**
     * 交换guid
     */
    private String flowGuid;
    /**
     * 目录guid
     */
    private String groupId;
    /**
     * 初始化内存
     */
    private int xms = Integer.parseInt(ConfigUtil.getConfigValue("xms"));
    /**
     * 最大内存
     */
    private int xmx = Integer.parseInt(ConfigUtil.getConfigValue("xmx"));
    /**
     * Hadoop环境类型
     */
    private String hdpType;

    /**
     * The page binds its schedule fields into this object, and save reads the schedule type and
     * cron from it.
     */
    private DxpScheduler dxpscheduler = new DxpScheduler();

    private final DxpDevelopmentApi api;
    private final DxpSchedulerApi schedulerApi;

    public DxpDagDevelopFlowAddAction(DxpDevelopmentApi api, DxpSchedulerApi schedulerApi)
    {

        this.api = api;
        this.schedulerApi = schedulerApi;
    }

    @Override
    public void pageLoad()
    {
        if (!isPostback())
        {
            flowGuid = UUID.randomUUID().toString();
            addViewData("flowGuid", flowGuid);
        }
        else
        {
            // On a postback, the guid comes back from view data, so it matches the one first sent
            // to the client.
            flowGuid = getViewData("flowGuid");
        }
        addCallbackParam("flowGuid", flowGuid);
        // groupid becomes the flow's group guid in save.
        groupId = getRequestParameter("groupid");
    }

    public void save()
    {
        // Only the custom cron type is checked with Quartz. An invalid expression stops save
        // before anything is created.
        if (dxpscheduler.getSchedulertype() == EpointBoosterConstant.SCH_PER_CRON)
        {
            boolean isValid = CronExpression.isValidExpression(dxpscheduler.getCron());
            if (!isValid)
            {
                addCallbackParam("result", "cron表达式不规范,请输入正确的cron表达式");
                return;
            }
        }
        Frequency frequency = new Frequency();
        frequency.toFrequency(dxpscheduler);
        // Every schedule type other than no-timing marks the frequency as repeating ("Y").
        if (dxpscheduler.getSchedulertype() != EpointBoosterConstant.SCH_NO_TIMING)
        {
            frequency.setRepeat("Y");
        }
        else
        {
            frequency.setRepeat("N");
        }
        try
        {
            DxpFlowInfo flowInfo = new DxpFlowInfo();
            flowInfo.setRowGuid(flowGuid);
            flowInfo.setFlowName(flowName);
            flowInfo.setFlowType("04");
            // xms and xmx start from config values parsed with Integer.parseInt, so a missing or
            // non-numeric value makes constructing the action fail. The page may override them
            // through the setters.
            flowInfo.setXms(xms);
            flowInfo.setXmx(xmx);
            flowInfo.setHdpType(hdpType);
            // A new flow is stored with generate status 1 and publish status 0.
            flowInfo.setGenerateStatus(1);
            flowInfo.setPublishStatus(0);
            flowInfo.setGenerateDate(new Date());
            flowInfo.setOperateDate(new Date());
            flowInfo.setBaseOuGuid(userSession.getBaseOUGuid());
            flowInfo.setOuGuid(userSession.getOuGuid());
            flowInfo.setGroupGuid(groupId);
            // The derived cron is set on the frequency and also passed to createDagFlow, so both
            // records carry the same schedule.
            String cron = EdxpCronUtil.getCronByFrequency(dxpscheduler);
            frequency.setCron(cron);
            // The scheduler entry is created before the flow info. If createFlowInfo then throws,
            // nothing here removes the scheduler entry.
            schedulerApi.createDagFlow(flowGuid, flowName, cron, userSession.getDisplayName());
            String result = api.createFlowInfo(flowInfo, frequency);

            insertOperateLog("增加", "数据开发", this.userSession.getDisplayName() + "新建了DAG数据开发流程：" + flowName
                    + ",结果：" + result, "dxp_sheduler");
            this.addCallbackParam("result", result);

        }
        catch (Exception e)
        {
            // Any failure is reported through the same result parameter, prefixed with "创建失败：".
            e.printStackTrace();
            addCallbackParam("result", "创建失败：" + e.getMessage());
        }
    }

    /**
     * 返回周下拉框
     */
    public List<SelectItem> getWeekDayCombobox()
    {
        String[] items = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        List<SelectItem> result = new ArrayList<>();
        // The item values run from 0 to 6, with 0 for Sunday ("星期日"), following the array order.
        for (int i = 0; i < items.length; i++)
        {
            result.add(new SelectItem(i, items[i]));
        }
        return result;
    }

    public String getFlowName()
    {
        return flowName;
    }

    public void setFlowName(String flowName)
    {
        this.flowName = flowName;
    }

    public String getFlowGuid()
    {
        return flowGuid;
    }

    public void setFlowGuid(String flowGuid)
    {
        this.flowGuid = flowGuid;
    }

    public int getXms()
    {
        return xms;
    }

    public void setXms(int xms)
    {
        this.xms = xms;
    }

    public int getXmx()
    {
        return xmx;
    }

    public void setXmx(int xmx)
    {
        this.xmx = xmx;
    }

    public String getHdpType()
    {
        return hdpType;
    }

    public void setHdpType(String hdpType)
    {
        this.hdpType = hdpType;
    }

    public DxpScheduler getDxpscheduler()
    {
        return dxpscheduler;
    }

    public void setDxpscheduler(DxpScheduler dxpscheduler)
    {
        this.dxpscheduler = dxpscheduler;
    }
}
