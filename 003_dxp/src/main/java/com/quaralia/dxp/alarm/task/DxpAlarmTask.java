/*
 * Runs as a Quartz job that turns the per-flow snapshot rows in DxpMonitor into alarm records. It
 * has two passes. The first loads the flows returned for "01", skips integration type "2", and
 * reads each flow's DxpMonitor row (written by DxpMonitorTask). It raises alarms for blank or
 * changed table structures, for backlog counts above configured limits and for a set CDC error
 * flag, then commits per flow. The second pass raises a "07" alarm for every flow whose latest
 * execution started more than 24 hours ago. A single DxpJobTaskService carries all reads, inserts
 * and commits and is closed at the end.
 */
package com.quaralia.dxp.alarm.task;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpMonitor;
import com.quaralia.dxp.task.service.DxpJobTaskService;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 
 * 描述：dxp数据中台告警数据生成任务
 *         
 *
 */
@DisallowConcurrentExecution
public class DxpAlarmTask implements Job
{
    
    private static Logger log = Logger.getLogger(DxpAlarmTask.class);
    
    /**
     * Each flow is handled in its own try block, so one flow's failure is only logged and the
     * remaining flows, and the second pass, still run.
     */
    public void execute(JobExecutionContext context)
            throws JobExecutionException
    {
        DxpJobTaskService taskService = new DxpJobTaskService();
        IConfigService service = ContainerFactory.getContainInfo()
                .getComponent(IConfigService.class);
        // Both limits come from frame config with a default of 10000, and a non-numeric value
        // makes parseInt throw. They are compared with ">", so with the default a count of 10000
        // raises no alarm and 10001 does.
        int MaxTopicCount = Integer.parseInt(service
                .getFrameConfigValueByNameWithDefault("MaxTopicCount",
                        "10000"));
        int MaxEdxpCount = Integer.parseInt(service
                .getFrameConfigValueByNameWithDefault("MaxEdxpCount", "10000"));
        List<DxpFlowInfo> list = taskService.getFlowInfoListByGuid("01");
        try {
            for (DxpFlowInfo dxpFlowInfo : list) {
                if (!"2".equals(dxpFlowInfo.getIntegrationType())) {
                    try {
                        // A flowConfig that fails to parse throws here and lands in the per-flow
                        // catch, so that flow gets no alarms this run.
                        Record config = JsonUtil.jsonToObject(
                                dxpFlowInfo.getFlowConfig(), Record.class);
                        String templateCode = config.getStr("templateCode");
                        String flowGuid = dxpFlowInfo.getRowGuid();
                        log.info(dxpFlowInfo.getRowGuid() + "流程开始监测是否异常");
                        DxpMonitor monitor = taskService
                                .getDxpMonitorByFlowGuid(flowGuid);
                        // A flow with no monitor row yet gets no alarms and no commit in this
                        // pass.
                        if (monitor != null) {
                            // The source checks apply only to type "1" or the producer MSMQ type.
                            // Because of the else-if, a blank source structure hides the change
                            // flag, so each run gives at most one source alarm per flow.
                            if (("1".equals(dxpFlowInfo.getIntegrationType())
                                    || dxpFlowInfo.getMsmQType() == EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_PRODUCER)
                                    && StringUtil.isBlank(
                                            monitor.getSourceField())) {
                                taskService.insertAlarm("01", flowGuid, "",
                                        "源表结构获取失败，查看源库中是否存在该表格");
                            }
                            else if (monitor.getIsSourceFieldChange() != null
                                    && monitor.getIsSourceFieldChange()) {
                                taskService.insertAlarm("01", flowGuid, "",
                                        "源表结构发送变化");
                            }
                            // The target checks run for every monitored flow whatever its type,
                            // with the same blank-before-change precedence.
                            if (StringUtil
                                    .isBlank(monitor.getTargetfield())) {
                                taskService.insertAlarm("01", flowGuid, "",
                                        "目标表结构获取失败，查看目标库中是否存在该表格");
                            }
                            else if (monitor.getIsTargetFieldChange() != null
                                    && monitor.getIsTargetFieldChange()) {
                                taskService.insertAlarm("01", flowGuid, "",
                                        "目标表结构发送变化");
                            }
                            // Snapshot-table alarms ("02") and snapshot backlog ("05") are only
                            // checked for template "003". For other templates, edxpfield stays
                            // blank and would otherwise alarm on every run.
                            if (StringUtil.isNotBlank(templateCode)
                                    && "003".equals(templateCode)) {
                                if (StringUtil
                                        .isBlank(monitor.getEdxpfield())) {
                                    taskService.insertAlarm("02", flowGuid, "",
                                            "快照表结构获取失败，请查看源表中是否存在该表的快照表");
                                }
                                else if (monitor.getIsEdxpChange() != null
                                        && monitor.getIsEdxpChange()) {
                                    taskService.insertAlarm("02", flowGuid, "",
                                            "快照表结构发送变化");
                                }
                                if (monitor.getEdxpCount() != null
                                        && monitor.getEdxpCount() > MaxEdxpCount) {
                                    taskService.insertAlarm("05", flowGuid, "",
                                            "快照表数据积压");
                                }
                            }
                            // A null count is skipped instead of unboxed, so a row with no topic
                            // count never alarms.
                            if (monitor.getTopicCount() != null
                                    && monitor
                                            .getTopicCount() > MaxTopicCount) {
                                taskService.insertAlarm("05", flowGuid, "",
                                        "topic数据积压");
                            }
                            if (monitor.getIsCdcError() != null
                                    && monitor.getIsCdcError()) {
                                taskService.insertAlarm("06", flowGuid, "",
                                        "数据库日志分析异常");
                            }
                            // This commits all alarms inserted above for this flow together.
                            taskService.getDao().commitTransaction();
                        }
                    }
                    catch (Exception e) {
                        log.error(dxpFlowInfo.getRowGuid() + "流程监控采集失败", e);
                    }
                }
            }
            // The stuck-job check covers every flow guid the service returns, not only the non-"2"
            // flows filtered above.
            List<String> flowGuids = taskService.getAllFlowGuid();
            Date now = new Date();
            for (String flowguid : flowGuids) {
                try {
                    Date lastDate = taskService.getMaxExecuteDate(flowguid);
                    // 24 * 60 gives 1440 minutes. If the last execution was 25 hours ago, last
                    // plus 1440 minutes is 1 hour before now and the alarm fires. At exactly 24
                    // hours, before() is false and it does not. A flow that has never executed
                    // (null) is skipped.
                    if (lastDate != null
                            && (EpointDateUtil.addMinute(lastDate, 24 * 60))
                                    .before(now)) {
                        taskService.insertAlarm("07", flowguid, "",
                                "作业运行时间超过24小时，请检查是否需要重启该任务");
                        taskService.getDao().commitTransaction();
                    }
                }
                catch (Exception e) {
                    log.error(flowguid + "流程卡死监控失败", e);
                }
            }
        }
        finally {
            // Closing in finally releases the service even when an exception escapes the loops.
            taskService.close();
        }
    }
}
