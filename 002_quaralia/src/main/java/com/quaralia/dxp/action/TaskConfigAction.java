/*
 * Backs a data-flow's schedule configuration page: it loads, checks and saves the scheduler record
 * of the flow named by the "guid" request parameter. pageLoad fills the shared flowGuid and
 * scheduler fields, loading the stored record or building a default one, and the save methods
 * later read both fields. Each save method checks the job registry setting and any cron text, sets
 * the repeat flag and status from the scheduler type, and registers the job or DAG through
 * schedulerApi. It then writes an operation log and inserts or updates the record. authorize adds
 * per-row permission checks on top of the base controller's check.
 */
package com.quaralia.dxp.action;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpFlowUploadApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.rest.api.DxpJobUploadApi;
import com.quaralia.dxp.util.EdxpCronUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程的任务配置页面的配置保存等消息交互类
 * 
 */
@RestController("taskconfigaction")
@Scope("request")
public class TaskConfigAction extends BaseController
{
    /**
     * 流程的任务配置相关接口
     */
    private final DxpSchedulerApi schedulerApi;

    /**
     * Used only by getStatus to fetch a flow job's status as JSON.
     */
    @Autowired
    private DxpJobUploadApi dxpJobUploadApi;

    /**
     * Serves both the import permission check in authorize and the job status lookup in
     * getDxpModelImportStatus.
     */
    @Autowired
    private DxpModelTableImportInfoApi dxpModelImportApi;
    /**
     * 流程配置基础接口
     */
    @Autowired
    protected DxpFlowInfoApi api;

    /**
     * 工作流运维接口
     */
    @Autowired
    protected DxpFlowUploadApi flowUploadApi;

    /**
     * 任务配置实体
     */
    private DxpScheduler scheduler;

    /**
     * Only pageLoad assigns this, from the "guid" request parameter; the save methods use it as
     * the record's flow key and as the job identifier.
     */
    private String flowGuid;

    /**
     * Built lazily by getSchedulerTypeSelectItem and then reused for the life of this
     * request-scoped instance.
     */
    private List<SelectItem> schedulerItemList;

    public TaskConfigAction(DxpSchedulerApi schedulerApi) {
        this.schedulerApi = schedulerApi;
    }

    public void pageLoad() {
        flowGuid = request.getParameter("guid");
        if (StringUtil.isNotBlank(flowGuid)) {
            scheduler = schedulerApi.findByFlowId(flowGuid);
        }
        // Reached when guid is blank or no record exists: the default is type 0, a 60-second
        // interval, 12:00, weekday 0 and day of month "1".
        if (scheduler == null) {
            scheduler = new DxpScheduler();
            scheduler.setSchedulertype(0);
            scheduler.setIntervalSeconds(60);
            scheduler.setIntervalMinutes(0);
            scheduler.setHour(12);
            scheduler.setMinutes(0);
            scheduler.setWeekday(0);
            scheduler.setDayofmonth("1");
        }
    }

    // 重写权限判断
    @Override
    public String authorize(String cmd) {
        // The base check runs first; the row checks below can only add a denial, so a non-blank
        // base result is still returned when they pass.
        String result = super.authorize(cmd);
        String type = getRequestParameter("type");
        String rowGuid = getRequestParameter("guid");
        // 1.导入配置 2.新流程对应的各类配置
        if ("import".equals(type) || StringUtil.isBlank(result)) {
            // Admins skip both row checks; import rows are checked against the user's GUID, other
            // rows against the user's OU and base OU.
            if ("import".equals(type)) {
                if (!userSession.isAdmin()
                        && !dxpModelImportApi.checkHaveRight(rowGuid, userSession.getUserGuid())) {
                    return "当前用户没有权限访问该信息！";
                }
            }
            else {
                if (!userSession.isAdmin()
                        && !api.checkFlowRight(rowGuid, userSession.getOuGuid(), userSession.getBaseOUGuid())) {
                    return "当前用户没有权限访问该信息！";
                }
            }
        }
        return result;
    }

    /**
     * 保存调度配置
     */
    public void save() {
        // quartz不校验xxlurl地址
        String xxlUrl = ConfigUtil.getConfigValue("epoint.job.registry.addresses");
        // The registry address is only required when schedulerType is not "quartz", compared
        // case-insensitively.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if (!"quartz".equalsIgnoreCase(schedulerType) && StringUtil.isBlank(xxlUrl)) {
            addCallbackParam("failed", "epoint.job.registry.addresses未配置,请在epointfame.properties中配置该参数");
            return;
        }
        // Only type 5 carries free cron text, so only it is validated with Quartz's
        // CronExpression.
        if (scheduler.getSchedulertype() == 5) {
            boolean isValid = CronExpression.isValidExpression(scheduler.getCron());
            if (!isValid) {
                addCallbackParam("failed", "cron表达式不规范,请输入正确的cron表达式");
                return;
            }
        }
        // If the status call reports failure, its msg text is compared instead; that text will not
        // equal either stopped label, so type 0 or -1 is refused, as is a running job such as one
        // with status "运行中".
        String status = getStatus(flowGuid);
        if (!"已停止".equals(status) && !"禁用".equals(status)
                && (scheduler.getSchedulertype() == 0 || scheduler.getSchedulertype() == -1)) {
            addCallbackParam("failed", "运行中的作业无法设置为不需要定时，请先停止作业后再配置！");
            return;
        }
        // Types 0 and -1 do not repeat; every other type is saved with isrepeat "Y".
        if (scheduler.getSchedulertype() != 0 && scheduler.getSchedulertype() != -1) {
            scheduler.setIsrepeat("Y");
        }
        else {
            scheduler.setIsrepeat("N");
        }
        try {
            // The job is registered before the record is written, so that a non-blank returned id
            // is persisted by save or update; a blank id keeps the id already on the scheduler.
            String xxljob = schedulerApi.insertOrUpdateXxlJob(scheduler, flowGuid);
            if (StringUtil.isNotBlank(xxljob)) {
                scheduler.setXxljobid(xxljob);
            }

            this.insertOperateLog("修改", "调度配置", userSession.getDisplayName() + "修改了调度配置", "dxp_sheduler");
            // A blank rowguid marks a new record, which gets a random UUID and is bound to
            // flowGuid; in both branches type -1 gets status -1 and any other type gets 0.
            if (StringUtil.isBlank(scheduler.getRowguid())) {
                scheduler.setRowguid(UUID.randomUUID().toString());
                scheduler.setFlowguid(flowGuid);
                if (scheduler.getSchedulertype() == -1) {
                    scheduler.setStatus(-1);
                }
                else {
                    scheduler.setStatus(0);
                }
                schedulerApi.save(scheduler);
            }
            else {
                if (scheduler.getSchedulertype() == -1) {
                    scheduler.setStatus(-1);
                }
                else {
                    scheduler.setStatus(0);
                }
                schedulerApi.update(scheduler);

            }
            this.addCallbackParam("msg", "保存成功！");
        }
        catch (Exception e) {
            log.error("", e);
            this.addCallbackParam("failed", "xxljob更新失败" + e.getMessage());
        }
    }

    /**
     * 保存DAG调度配置
     */
    public void saveDag() {
        // Unlike save, this requires the registry address whatever schedulerType is configured.
        String xxlUrl = ConfigUtil.getConfigValue("epoint.job.registry.addresses");
        if (StringUtil.isBlank(xxlUrl)) {
            addCallbackParam("failed", "epoint.job.registry.addresses未配置,请在epointfame.properties中配置该参数");
            return;
        }
        if (scheduler.getSchedulertype() == 5) {
            boolean isValid = CronExpression.isValidExpression(scheduler.getCron());
            if (!isValid) {
                addCallbackParam("failed", "cron表达式不规范,请输入正确的cron表达式");
                return;
            }
        }

        // Only type 0 is non-repeating here, so type -1 is saved with isrepeat "Y".
        if (scheduler.getSchedulertype() == 0) {
            scheduler.setIsrepeat("N");
        }
        else {
            scheduler.setIsrepeat("Y");
        }
        try {
            //创建dag
            DxpFlowInfo flowInfo = api.findDxpFlowInfoByGuid(flowGuid);
            // The cron derived from the frequency fields overwrites the scheduler's cron, so the
            // stored value matches the one given to createDagFlow.
            String cron = EdxpCronUtil.getCronByFrequency(scheduler);
            scheduler.setCron(cron);
            schedulerApi.createDagFlow(flowInfo.getRowGuid(), flowInfo.getFlowName(), cron, userSession.getDisplayName());

            this.insertOperateLog("修改", "调度配置", userSession.getDisplayName() + "修改了调度配置", "dxp_sheduler");
            if (StringUtil.isBlank(scheduler.getRowguid())) {
                scheduler.setRowguid(UUID.randomUUID().toString());
                scheduler.setFlowguid(flowGuid);
                // New records always start at status 0; updates keep whatever status the bound
                // scheduler holds.
                scheduler.setStatus(0);
                schedulerApi.save(scheduler);
            }
            else {
                schedulerApi.update(scheduler);

            }
            this.addCallbackParam("msg", "保存成功！");
        }
        catch (Exception e) {
            log.error("", e);
            this.addCallbackParam("failed", "更新失败" + e.getMessage());
        }
    }

    /**
     * 保存调度配置
     */
    public void saveDxpModel() {
        // quartz不校验xxlurl地址
        String xxlUrl = ConfigUtil.getConfigValue("epoint.job.registry.addresses");
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if (!"quartz".equalsIgnoreCase(schedulerType) && StringUtil.isBlank(xxlUrl)) {
            addCallbackParam("failed", "epoint.job.registry.addresses未配置,请在epointfame.properties中配置该参数");
            return;
        }
        if (scheduler.getSchedulertype() == 5) {
            boolean isValid = CronExpression.isValidExpression(scheduler.getCron());
            if (!isValid) {
                addCallbackParam("failed", "cron表达式不规范,请输入正确的cron表达式");
                return;
            }
        }
        // Same flow as save, but status comes from the model import API and the job is registered
        // through insertOrUpdateTableImportXxlJob.
        String status = getDxpModelImportStatus(flowGuid);
        if (!"已停止".equals(status) && !"禁用".equals(status)
                && (scheduler.getSchedulertype() == 0 || scheduler.getSchedulertype() == -1)) {
            addCallbackParam("failed", "运行中的作业无法设置为不需要定时，请先停止作业后再配置！");
            return;
        }
        if (scheduler.getSchedulertype() != 0 && scheduler.getSchedulertype() != -1) {
            scheduler.setIsrepeat("Y");
        }
        else {
            scheduler.setIsrepeat("N");
        }
        try {
            String xxljob = schedulerApi.insertOrUpdateTableImportXxlJob(scheduler, flowGuid);
            if (StringUtil.isNotBlank(xxljob)) {
                scheduler.setXxljobid(xxljob);
            }
            this.insertOperateLog("修改", "调度配置", userSession.getDisplayName() + "修改了调度配置", "dxp_sheduler");
            if (StringUtil.isBlank(scheduler.getRowguid())) {
                scheduler.setRowguid(UUID.randomUUID().toString());
                scheduler.setFlowguid(flowGuid);
                if (scheduler.getSchedulertype() == -1) {
                    scheduler.setStatus(-1);
                }
                else {
                    scheduler.setStatus(0);
                }
                schedulerApi.save(scheduler);
            }
            else {
                if (scheduler.getSchedulertype() == -1) {
                    scheduler.setStatus(-1);
                }
                else {
                    scheduler.setStatus(0);
                }
                schedulerApi.update(scheduler);

            }
            this.addCallbackParam("msg", "保存成功！");
        }
        catch (Exception e) {
            log.error("", e);
            this.addCallbackParam("failed", "xxljob更新失败" + e.getMessage());
        }
    }

    /**
     * 星期下拉框值
     * 
     * @return
     */
    public List<SelectItem> getWeekDaySelectItem() {
        return EpointBoosterConstant.getWeekDaySelectItem();
    }

    /**
     * 调度类型下拉框值
     * 
     * @return
     */
    public List<SelectItem> getSchedulerTypeSelectItem() {
        // Appends a "禁用" option with value -1, the type the save methods map to status -1.
        if (schedulerItemList == null) {
            schedulerItemList = new ArrayList<>();
            schedulerItemList.addAll(EpointBoosterConstant.getSchedulerTypeSelectItem());
            schedulerItemList.add(new SelectItem(-1, "禁用"));
        }
        return schedulerItemList;
    }

    /**
     * Exposes the scheduler that pageLoad prepares and the save methods read and change.
     */
    public DxpScheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(DxpScheduler scheduler) {
        this.scheduler = scheduler;
    }

    private String getStatus(String flowGuid) {
        // The JSON reply is read as a Record: success equal to 1 yields its status field, anything
        // else yields its msg field.
        String result = dxpJobUploadApi.getJobStatus(flowGuid);
        Record record = JsonUtil.jsonToObject(result, Record.class);
        if (record.getInt("success") == 1) {
            return record.getStr("status");
        }
        else {
            return record.getStr("msg");
        }
    }

    /**
     * 获取dxpmodel状态
     * @param flowGuid
     * @return
     */
    private String getDxpModelImportStatus(String flowGuid) {
        // Same parsing as getStatus, applied to the model import job's status reply.
        String result = dxpModelImportApi.getJobStatus(flowGuid);
        Record record = JsonUtil.jsonToObject(result, Record.class);
        if (record.getInt("success") == 1) {
            return record.getStr("status");
        }
        else {
            return record.getStr("msg");
        }
    }
}
