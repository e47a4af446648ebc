/*
 * Serves a request-scoped page that edits a job schedule, either for one flow (request parameter
 * guid) or for every flow that belongs to a model (modelguid). pageLoad picks the schedule to show
 * and falls back to defaults, and the page binds edits back into the scheduler field. save then
 * checks the scheduler type and cron, refuses to switch a running job to no timing or disabled,
 * registers the cycle job through DxpSchedulerApi, and inserts or updates the stored DxpScheduler
 * rows. authorize limits non-admin users to the models and flows their organisation units may
 * reach. save reads flowGuid, modelguid and isnew as pageLoad and authorize left them.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpFlowUploadApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpModelFlowInfo;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.rest.api.DxpJobUploadApi;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodeltaskconfigaction")
@Scope("request")
public class DxpModelTaskConfigAction extends BaseController
{

    /**
     * Injected through the constructor; pageLoad and save use it to look up, register and store
     * schedules.
     */
    private final DxpSchedulerApi schedulerApi;

    @Autowired
    private DxpJobUploadApi dxpJobUploadApi;

    @Autowired
    private DxpModelTableImportInfoApi dxpModelImportApi;

    @Autowired
    private DxpDevelopmentModelFlowApi modelApi;

    @Autowired
    protected DxpFlowInfoApi api;

    @Autowired
    protected DxpFlowUploadApi flowUploadApi;

    /**
     * The schedule being edited. In model mode it is only a template whose fields are copied into
     * each flow's own scheduler.
     */
    private DxpScheduler scheduler;
    private String flowGuid;
    private String modelguid;
    /**
     * A non-blank value makes save publish the model's flows before it schedules them.
     */
    private String isnew;

    /**
     * Option list built on first use and then reused for the rest of the request.
     */
    private List<SelectItem> schedulerItemList;
    /**
     * Flow guids that belong to modelguid. They are refreshed in save after an optional publish.
     */
    private List<String> flowguids;

    public DxpModelTaskConfigAction(DxpSchedulerApi schedulerApi) {
        this.schedulerApi = schedulerApi;
    }

    public void pageLoad() {
        flowGuid = request.getParameter("guid");
        modelguid = request.getParameter("modelguid");
        isnew = request.getParameter("isnew");
        // When both guid and modelguid are given, the model lookup below runs second and replaces
        // this schedule, unless the model has no flows.
        if (StringUtil.isNotBlank(flowGuid)) {
            scheduler = schedulerApi.findByFlowId(flowGuid);
        }
        if (StringUtil.isNotBlank(modelguid)) {
            // isEmpty is called on the result directly, so the API is expected to return a list,
            // never null.
            flowguids = api.getFlowGuidByModelguid(modelguid);
            if (!flowguids.isEmpty()) {
                scheduler = schedulerApi.findByFlowId(flowguids.get(0));
            }
        }
        // No stored schedule was found, so the page starts from defaults: type 0, a 60-second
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

    @Override
    public String authorize(String cmd) {
        // A non-blank result denies the request; the parent check runs first, and the extra rules
        // apply only when it passes.
        String result = super.authorize(cmd);
        // isnew is read here as well, so save sees it even on requests where pageLoad is skipped.
        isnew = this.getRequestParameter("isnew");

        if (StringUtil.isBlank(result)) {
            String rowGuid = this.getRequestParameter("guid");
            String modelGuid = this.getRequestParameter("modelguid");
            // Example: a non-admin with model right, whose guid is a flow of that model but who
            // has no direct flow right, passes. If the same user also lacks model right, they are
            // denied.
            if (!userSession.isAdmin()) {
                boolean modelRight = api.checkModelFlowRight(modelGuid, userSession.getOuGuid(), userSession.getBaseOUGuid());
                boolean flowRight = StringUtil.isNotBlank(rowGuid) && api.checkFlowRight(rowGuid,
                        userSession.getOuGuid(), userSession.getBaseOUGuid());
                if ((!modelRight && !flowRight) || (StringUtil.isNotBlank(modelGuid) && !modelRight)
                        || (StringUtil.isNotBlank(rowGuid) && !flowRight
                                && !(modelRight && api.getFlowGuidByModelguid(modelGuid).contains(rowGuid)))) {
                    return "当前用户没有权限访问该信息！";
                }
            }
        }
        return result;
    }

    /**
     * The flow branch and the model branch are independent; if both guids are set, both run in
     * turn.
     */
    public void save() {
        if (StringUtil.isNotBlank(flowGuid)) {
            String xxlUrl = ConfigUtil.getConfigValue("epoint.job.registry.addresses");
            String schedulerType = ConfigUtil.getConfigValue("schedulerType");
            // The registry address is required only when the schedulerType setting is not quartz.
            if ((!"quartz".equalsIgnoreCase(schedulerType)) && (StringUtil.isBlank(xxlUrl))) {
                addCallbackParam("failed", "epoint.job.registry.addresses未配置,请在epointfame.properties中配置该参数");
                return;
            }
            // Quartz's CronExpression parser decides validity, so the cron must follow Quartz
            // syntax.
            if (scheduler.getSchedulertype() == EpointBoosterConstant.SCH_PER_CRON) {
                // 若调度方式为Cron，需要验证Cron表达式格式是否正确
                boolean isValid = CronExpression.isValidExpression(scheduler.getCron());
                if (!isValid) {
                    addCallbackParam("failed", "cron表达式不规范,请输入正确的cron表达式");
                    return;
                }
            }
            // getStatus may return an error message instead of a status. Any text other than the
            // stopped or disabled strings counts as running.
            String status = getStatus(flowGuid);
            if (!"已停止".equals(status) && !"禁用".equals(status)) {
                if (scheduler.getSchedulertype() == EpointBoosterConstant.SCH_NO_TIMING || scheduler.getSchedulertype() == -1) {
                    addCallbackParam("failed", "运行中的作业无法设置为不需要定时，请先停止作业后再配置！");
                    return;
                }
            }
            // -1 is the disabled option that getSchedulerTypeSelectItem appends. Like no timing,
            // it is stored as non-repeating.
            if (scheduler.getSchedulertype() == EpointBoosterConstant.SCH_NO_TIMING || scheduler.getSchedulertype() == -1) {
                scheduler.setIsrepeat("N");
            }
            else {
                scheduler.setIsrepeat("Y");
            }

            try {
                String jobHandler = "EPOINT-MODEL-JOB";
                DxpFlowInfo flowInfo = api.findDxpFlowInfoByGuid(flowGuid);
                // Output types "3" and "4" use the algorithm job handler; all other types use the
                // plain model handler.
                if ("3".equals(flowInfo.getOutputType()) || "4".equals(flowInfo.getOutputType())) {
                    jobHandler = "EPOINT-ALGORITHM-MODEL-JOB";
                }

                // The job is registered before the row is stored. If this throws, no row is
                // written and the catch reports the failure.
                String xxljob = schedulerApi.insertOrUpdateCycleJob(scheduler, flowGuid, jobHandler);
                if (StringUtil.isNotBlank(xxljob)) {
                    // An empty id leaves any existing xxljobid untouched.
                    scheduler.setXxljobid(xxljob);
                }
                this.insertOperateLog("修改", "调度配置", this.userSession.getDisplayName() + "修改了调度配置", "dxp_sheduler");

                // 定时
                if (StringUtil.isBlank(scheduler.getRowguid())) {
                    scheduler.setRowguid(UUID.randomUUID().toString());
                    scheduler.setFlowguid(flowGuid);
                    // Status mirrors the type: -1 when disabled, otherwise 0.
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
                addCallbackParam("msg", "保存成功！");
            }
            catch (Exception e) {
                log.error("", e);
                addCallbackParam("failed", "xxljob更新失败" + e.getMessage());
            }
        }
        if (StringUtil.isNotBlank(modelguid)) {
            String xxlUrl = ConfigUtil.getConfigValue("epoint.job.registry.addresses");
            String schedulerType = ConfigUtil.getConfigValue("schedulerType");
            if ((!"quartz".equalsIgnoreCase(schedulerType)) && (StringUtil.isBlank(xxlUrl))) {
                addCallbackParam("failed", "epoint.job.registry.addresses未配置,请在epointfame.properties中配置该参数");
                return;
            }

            // Publishing first creates the model's flows, so the list that follows includes them.
            if (StringUtil.isNotBlank(isnew)) {
                DxpModelFlowInfo modelFlow = modelApi.getDxpFlowInfoByFlowGuid(modelguid);
                modelApi.publishJob(modelguid, modelFlow.getFlowName(), modelFlow.getFlowConfig(), modelFlow);
                flowguids = api.getFlowGuidByModelguid(modelguid);
            }
            else {
                flowguids = api.getFlowGuidByModelguid(modelguid);
            }

            // Each flow is checked and saved in turn. A check that fails on a later flow returns,
            // while flows already handled stay saved.
            for (String flowguid : flowguids) {
                boolean isAdd = false;
                DxpScheduler flowScheduler = schedulerApi.findByFlowId(flowguid);
                // The cron check depends only on the template, so it gives the same answer on
                // every iteration.
                if (scheduler.getSchedulertype() == EpointBoosterConstant.SCH_PER_CRON) {
                    // 若调度方式为Cron，需要验证Cron表达式格式是否正确
                    boolean isValid = CronExpression.isValidExpression(scheduler.getCron());
                    if (!isValid) {
                        addCallbackParam("failed", "cron表达式不规范,请输入正确的cron表达式");
                        return;
                    }
                }
                String status = getStatus(flowguid);
                if (!"已停止".equals(status) && !"禁用".equals(status)) {
                    if (scheduler.getSchedulertype() == EpointBoosterConstant.SCH_NO_TIMING || scheduler.getSchedulertype() == -1) {
                        addCallbackParam("failed", "运行中的作业无法设置为不需要定时，请先停止作业后再配置！");
                        return;
                    }
                }

                if (scheduler.getSchedulertype() == EpointBoosterConstant.SCH_NO_TIMING || scheduler.getSchedulertype() == -1) {
                    scheduler.setIsrepeat("N");
                }
                else {
                    scheduler.setIsrepeat("Y");
                }

                // A flow without a schedule gets a fresh row with its own guid, which is inserted
                // rather than updated.
                if (flowScheduler == null) {
                    isAdd = true;
                    flowScheduler = new DxpScheduler();
                    flowScheduler.setFlowguid(flowguid);
                    flowScheduler.setRowguid(UUID.randomUUID().toString());
                }

                // Only the timing fields are copied. rowguid, flowguid and xxljobid of an existing
                // row are kept.
                flowScheduler.setIsrepeat(scheduler.getIsrepeat());
                flowScheduler.setSchedulertype(scheduler.getSchedulertype());
                flowScheduler.setIntervalSeconds(scheduler.getIntervalSeconds());
                flowScheduler.setIntervalMinutes(scheduler.getIntervalMinutes());
                flowScheduler.setHour(scheduler.getHour());
                flowScheduler.setMinutes(scheduler.getMinutes());
                flowScheduler.setWeekday(scheduler.getWeekday());
                flowScheduler.setDayofmonth(scheduler.getDayofmonth());
                flowScheduler.setCron(scheduler.getCron());

                try {
                    // 定时
                    String outputType = api.findDxpFlowInfoByGuid(flowguid).getOutputType();
                    String xxljob = schedulerApi.insertOrUpdateCycleJob(flowScheduler, flowguid,
                            "3".equals(outputType) || "4".equals(outputType) ? "EPOINT-ALGORITHM-MODEL-JOB"
                                    : "EPOINT-MODEL-JOB");
                    if (StringUtil.isNotBlank(xxljob)) {
                        flowScheduler.setXxljobid(xxljob);
                    }
                    this.insertOperateLog("修改", "调度配置", this.userSession.getDisplayName() + "修改了调度配置", "dxp_sheduler");

                    if (scheduler.getSchedulertype() == -1) {
                        flowScheduler.setStatus(-1);
                    }
                    else {
                        flowScheduler.setStatus(0);
                    }

                    if (isAdd) {
                        schedulerApi.save(flowScheduler);
                    }
                    else {
                        schedulerApi.update(flowScheduler);
                    }
                    addCallbackParam("msg", "保存成功！");
                }
                catch (Exception e) {
                    log.error("", e);
                    addCallbackParam("failed", "xxljob更新失败" + e.getMessage());
                }

            }

        }

    }

    public List<SelectItem> getWeekDaySelectItem() {
        return EpointBoosterConstant.getWeekDaySelectItem();
    }

    /**
     * Copies the shared option list, removes the entry at index 3 (the fourth option), and appends
     * -1 as the disabled choice.
     */
    public List<SelectItem> getSchedulerTypeSelectItem() {
        if (schedulerItemList == null) {
            schedulerItemList = new ArrayList<>();
            schedulerItemList.addAll(EpointBoosterConstant.getSchedulerTypeSelectItem());
            schedulerItemList.remove(3);
            schedulerItemList.add(new SelectItem(-1, "禁用"));
        }

        return schedulerItemList;
    }

    /**
     * Same list as above but without the appended disabled option. It fills the same cached field.
     */
    public List<SelectItem> getSchedulerTypeSelectItemNoForbidden() {
        if (schedulerItemList == null) {
            schedulerItemList = new ArrayList<>();
            schedulerItemList.addAll(EpointBoosterConstant.getSchedulerTypeSelectItem());
            schedulerItemList.remove(3);
        }

        return schedulerItemList;
    }

    public DxpScheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(DxpScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Parses the JSON reply from the job status service. On success == 1 it returns the status,
     * otherwise the error msg, so callers compare either kind of text.
     */
    private String getStatus(String flowGuid) {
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
     * Same parsing as getStatus, but it asks the model table import API.
     */
    private String getDxpModelImportStatus(String flowGuid) {
        String result = dxpModelImportApi.getJobStatus(flowGuid);
        Record record = JsonUtil.jsonToObject(result, Record.class);
        if (record.getInt("success") == 1) {
            return record.getStr("status");
        }
        else {
            return record.getStr("msg");
        }
    }

    public String getModelguid() {
        return modelguid;
    }

    public void setModelguid(String modelguid) {
        this.modelguid = modelguid;
    }

}
