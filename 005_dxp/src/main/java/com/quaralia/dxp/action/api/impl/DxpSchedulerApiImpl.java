/*
 * Schedules data-sharing flows on one of two back ends, chosen on every call by reading the
 * "schedulerType" config value: Quartz when it equals "quartz" ignoring case, otherwise an xxl-job
 * style job client and registry client. Registration methods look up the flow and its node, derive
 * a cron or cycle schedule, write it onto the DxpScheduler and create or update the remote job
 * keyed by the flow guid. The status methods then start, stop or fire that job, set scheduler
 * status 1 for a repeating schedule or 0 otherwise, and on stop kill any run still logged as
 * active. The DAG and executor-group methods work only with the job client, and the class holds no
 * state between calls.
 */
package com.quaralia.dxp.action.api.impl;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpModelTableImportInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpNodeDetail;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.node.service.DxpSchedulerService;
import com.quaralia.dxp.quartz.service.QuartzManager;
import com.quaralia.dxp.quartz.task.QuartzExecuteJob;
import com.quaralia.dxp.quartz.task.QuartzExecuteThread;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.service.DxpModelTableImportInfoService;
import com.quaralia.dxp.service.DxpNodeDetailService;
import com.quaralia.dxp.service.DxpSchedulerLogService;
import com.quaralia.dxp.util.AlgorithmModelUtil;
import com.quaralia.dxp.util.DxpEpointJobUtil;
import com.quaralia.dxp.util.DxpXxlJobUtil;
import com.quaralia.dxp.util.EdxpCronUtil;
import com.quaralia.dxp.util.HttpClientUtil;
import com.quaralia.job.common.enums.ExecutorRouteStrategyEnum;
import com.quaralia.job.common.vo.CycleJobInfoVO;
import com.quaralia.job.common.vo.DagEdgeVO;
import com.quaralia.job.common.vo.DagInstanceVO;
import com.quaralia.job.common.vo.DagProcessVO;
import com.quaralia.job.common.vo.DagTaskVO;
import com.quaralia.job.common.vo.JobGroupVO;
import com.quaralia.job.common.vo.JobInfoVO;
import com.quaralia.job.common.vo.PageData;
import com.quaralia.job.common.vo.ReturnT;
import com.quaralia.job.sdk.EpointJobClient;
import com.quaralia.job.sdk.RegistryClient;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * 数据共享调度方法实现 按调度方式分为两种，XXLJOB部分和QUARTZ部分
 */
@Service
@Component
public class DxpSchedulerApiImpl implements DxpSchedulerApi
{
    /**
     * The class keeps no instance fields besides this constant; every method creates the services
     * it needs, so calls share nothing but the configuration and the remote scheduler.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public DxpScheduler findByFlowId(String flowGuid) {
        // Each call builds its own DxpSchedulerService; the scheduler is looked up by the flow
        // guid, the same key the remote jobs use.
        DxpSchedulerService schedulerService = new DxpSchedulerService();
        return schedulerService.getDxpScheduler(flowGuid);
    }

    @Override
    public void update(DxpScheduler scheduler) {
        // Persists changes made by the register and status methods, most of which only set cron,
        // status and job id on the object and leave saving to the caller.
        DxpSchedulerService schedulerService = new DxpSchedulerService();
        schedulerService.updateDxpScheduler(scheduler);
    }

    @Override
    public void save(DxpScheduler scheduler) {
        // Inserts a new scheduler row; an existing one goes through update instead.
        DxpSchedulerService schedulerService = new DxpSchedulerService();
        schedulerService.insertDxpScheduler(scheduler);
    }

    /**
     * Registers the plain cron job for a flow with the fixed executor handler string. It throws
     * when no flow matches the guid, reads the flow's node to get the executor app name, derives
     * the cron from the scheduler's frequency settings and hands everything to registerJob. The
     * returned id is "" under Quartz or for a DAG child flow.
     */
    public String insertOrUpdateXxlJob(DxpScheduler scheduler, String flowGuid) throws Exception {
        DxpNodeService nodeService = new DxpNodeService();
        // The flow service is built on the node service's data access object, so both lookups go
        // through the same one.
        DxpFlowInfoService flowService = new DxpFlowInfoService(nodeService.getDao());
        String executorHandler = "EPOINT-DXP-JOB";
        DxpFlowInfo flowInfo = flowService.getFlowInfoByGuid(flowGuid);
        if (flowInfo == null) {
            throw new RuntimeException(flowGuid + "未找到对应的流程作业");
        }
        DxpNode node = nodeService.getNodeByGuid(flowInfo.getNodeGuid());
        // The job parameter joins flow guid and node guid with a semicolon, e.g. "f1" and "n1"
        // give "f1;n1"; removeScheduler, stopJob, startJob and triggerJob rebuild the same string,
        // so the parts must stay in this order.
        String params = flowGuid + ";" + flowInfo.getNodeGuid();
        String cron = EdxpCronUtil.getCronByFrequency(scheduler);
        // The derived cron is written back onto the scheduler before registering, so when the
        // caller saves the scheduler it holds the same expression the job was given. Nothing is
        // persisted here.
        scheduler.setCron(cron);
        return registerJob(scheduler, flowGuid, node.getAppname(), flowInfo.getFlowName(), executorHandler,
                params, cron, scheduler.getIsrepeat(), flowInfo.getIsDagChild());
    }

    /**
     * Same steps as the overload above, except the executor handler comes from the caller instead
     * of the fixed value.
     */
    public String insertOrUpdateXxlJob(DxpScheduler scheduler, String flowGuid, String executorHandler)
            throws Exception {
        DxpNodeService nodeService = new DxpNodeService();
        DxpFlowInfoService flowService = new DxpFlowInfoService(nodeService.getDao());
        DxpFlowInfo flowInfo = flowService.getFlowInfoByGuid(flowGuid);
        if (flowInfo == null) {
            throw new RuntimeException(flowGuid + "未找到对应的流程作业");
        }
        DxpNode node = nodeService.getNodeByGuid(flowInfo.getNodeGuid());
        String params = flowGuid + ";" + flowInfo.getNodeGuid();
        String cron = EdxpCronUtil.getCronByFrequency(scheduler);
        scheduler.setCron(cron);
        return registerJob(scheduler, flowGuid, node.getAppname(), flowInfo.getFlowName(), executorHandler,
                params, cron, scheduler.getIsrepeat(), flowInfo.getIsDagChild());
    }

    @Override
    public String registerJob(DxpScheduler dxpScheduler, String flowGuid, String appName, String flowName,
            String executorHandler, String param, String cron, String isRepeat, Boolean isDagChild)
            throws Exception {
        // Creates or updates the plain job keyed by flowGuid and returns the id the job server
        // answers. Under Quartz it does nothing and returns "", because Quartz jobs are added only
        // when the flow is started in changeStatus or startJob.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        String xxljobId = "";
        if (!"quartz".equalsIgnoreCase(schedulerType)) {
            // DAG child flows get no job of their own here and return "" at once; they join their
            // DAG process through addDagNode. A null isDagChild counts as false.
            if (isDagChild != null && isDagChild) {
                return xxljobId;
            }
            EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();

            // The flow guid serves as the job key on the server, for this lookup as well as for
            // the later start, stop and trigger calls.
            ReturnT<JobInfoVO> jobInfo = jobClient.findJob(flowGuid);

            ReturnT<String> xxlJobId = null;
            // An update must answer code 200; any other code throws the server's message.
            if (jobInfo.getContent() != null) {// 已经存在定时任务，修改定时任务属性
                xxlJobId = DxpXxlJobUtil.updateXxlJob(flowGuid, appName, flowName, param,
                        executorHandler, cron);
                if (xxlJobId.getCode() != 200) {
                    throw new RuntimeException(xxlJobId.getMsg());
                }
            }
            else {// 还不存在定时任务，新建一个
                xxlJobId = DxpXxlJobUtil.insertXxlJob(flowGuid, appName, flowName, param, executorHandler,
                        cron);
                // If the insert fails with the message "新增失败" (insert failed), the job is taken to
                // exist after all and an update is tried instead; for example a non-200 insert
                // with that message followed by a 200 update returns the update's content. Any
                // other non-200 insert throws the server message.
                if (xxlJobId.getCode() != 200 && "新增失败".equals(xxlJobId.getMsg())) {
                    xxlJobId = DxpXxlJobUtil.updateXxlJob(flowGuid, appName, flowName, param,
                            executorHandler, cron);
                    if (xxlJobId.getCode() != 200) {
                        throw new RuntimeException(xxlJobId.getMsg());
                    }
                }
                else if (xxlJobId.getCode() != 200) {
                    throw new RuntimeException(xxlJobId.getMsg());
                }
            }
            // The id returned is the content of whichever insert or update last succeeded.
            xxljobId = xxlJobId.getContent();
        }
        return xxljobId;
    }

    /**
     * 注册或更新周期任务，保存数据到xxl-job库
     * 
     * @param dxpScheduler
     *            调度信息表
     * @param flowGuid
     *            流程uid
     * @param appName
     *            执行器appname
     * @param flowName
     *            流程名字
     * @param executorHandler
     *            执行器handler
     * @param param
     *            传入任务的参数String
     * @param cron
     *            执行计划信息
     * @param triggerStatus
     *            调度状态
     * @param scheduleType
     *            调度类型
     */
    public String registerCycleJob(DxpScheduler dxpScheduler, String flowGuid, String appName, String flowName,
            String executorHandler, String param, String cron, int triggerStatus, String scheduleType)
            throws Exception {
        // Cycle-job counterpart of registerJob, carrying trigger status and schedule type besides
        // the schedule text. An existing cycle job first has its instances still waiting to be
        // scheduled deleted and is then updated, so queued instances from the old schedule are
        // cleared first. Under Quartz it does nothing and returns "".
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        String xxljobId = "";
        if (!"quartz".equalsIgnoreCase(schedulerType)) {
            EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();

            ReturnT<CycleJobInfoVO> jobInfo = jobClient.findCycleJob(flowGuid);
            ReturnT<String> xxlJobId = null;
            // Deleting the waiting instances must answer 200 before the update is attempted;
            // otherwise the message is thrown with the prefix "删除多余实例失败" (deleting surplus
            // instances failed).
            if (jobInfo.getContent() != null) {// 已经存在任务，修改定时任务属性
                ReturnT<?> deleteInstansResult = jobClient.deleteWatingForScheduleCycleInstance(flowGuid);
                if (deleteInstansResult.getCode() != 200) {
                    throw new RuntimeException("删除多余实例失败：" + deleteInstansResult.getMsg());
                }
                xxlJobId = DxpXxlJobUtil.updateCycleXxlJob(flowGuid, appName, flowName, param,
                        executorHandler, cron, triggerStatus, scheduleType);
                if (xxlJobId.getCode() != 200) {
                    throw new RuntimeException(xxlJobId.getMsg());
                }
            }
            else {// 不存在任务，新建一个
                // Before inserting a cycle job, any plain job under the same flow guid is removed,
                // so the flow is not scheduled by both kinds of job; the answer of that removal is
                // not checked.
                ReturnT<JobInfoVO> commonJobInfo = jobClient.findJob(flowGuid);
                if (commonJobInfo.getContent() != null) {
                    jobClient.removeJob(flowGuid);
                }
                xxlJobId = DxpXxlJobUtil.insertCycleXxlJob(flowGuid, appName, flowName, param,
                        executorHandler, cron, triggerStatus, scheduleType);
                // The "新增失败" answer is handled like an existing cycle job: waiting instances are
                // deleted and an update is done; the check that follows then throws if either the
                // insert or that update ended without 200.
                if (xxlJobId.getCode() != 200 && "新增失败".equals(xxlJobId.getMsg())) {
                    ReturnT<?> deleteInstansResult = jobClient
                            .deleteWatingForScheduleCycleInstance(flowGuid);
                    if (deleteInstansResult.getCode() != 200) {
                        throw new RuntimeException("删除多余实例失败：" + deleteInstansResult.getMsg());
                    }
                    xxlJobId = DxpXxlJobUtil.updateCycleXxlJob(flowGuid, appName, flowName, param,
                            executorHandler, cron, triggerStatus, scheduleType);
                }
                if (xxlJobId.getCode() != 200) {
                    throw new RuntimeException(xxlJobId.getMsg());
                }
            }

            // Only an isrepeat of exactly "Y" asks the server to create today's compensation
            // instance as user "admin"; a failure there throws even though the job itself was
            // already saved.
            if ("Y".equals(dxpScheduler.getIsrepeat())) {
                ReturnT<?> createInstansResult = jobClient.createTodayCompensateCycleInstance(flowGuid,
                        flowName, "admin");
                if (createInstansResult.getCode() != 200) {
                    throw new RuntimeException("创建当天所需实例失败：" + createInstansResult.getMsg());
                }
            }
            xxljobId = xxlJobId.getContent();
        }
        return xxljobId;

    }

    @Override
    public String changeStatus(DxpFlowInfo flowInfo, DxpScheduler scheduler, DxpNode node, String params,
            String flowGuid, String executorHandler, String flag, boolean isTrigger) throws Exception {
        // Starts or stops a plain flow job and returns "启动" (start) or "停止" (stop) for the
        // caller's message; flag "0" means stop and any other value means start. Stopping also
        // kills the flow's running process when a running log exists and marks that log "-1". The
        // scheduler's status field is set to 0 or 1 but not saved here.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        String flagStr = "";
        DxpSchedulerLogService schedulerLogService = new DxpSchedulerLogService();
        DxpNodeDetailService detailService = new DxpNodeDetailService();
        if ("quartz".equalsIgnoreCase(schedulerType)) {
            if ("0".equals(flag)) {
                flagStr = "停止";
                scheduler.setStatus(0);
                // 停止正在运行的作业
                DxpSchedulerLog schedulerLog = schedulerLogService.getRunningLog(flowGuid);
                // A running log carries the server guid, batch number, port and pid that the kill
                // steps below need.
                if (schedulerLog != null) {
                    // In this branch the node detail is required before the output type is
                    // checked, so a missing detail throws even for output types "3" and "4", which
                    // don't use it.
                    DxpNodeDetail detail = detailService.findNodeDetailById(schedulerLog.getServerGuid());
                    if (null == detail) {
                        throw new RuntimeException("流程对应的服务不存在");
                    }
                    // Output types "3" and "4" are killed by the algorithm run guid stored on the
                    // flow; every other type is killed through the node's REST endpoint.
                    if ("3".equals(flowInfo.getOutputType()) || "4".equals(flowInfo.getOutputType())) {
                        AlgorithmModelUtil.killTaskByRunGuid(flowInfo.getAlgorithmRunguid());
                    }
                    else {
                        Map<String, Object> map = new HashMap<>();
                        map.put("batchNum", schedulerLog.getBatchNum());
                        map.put("port", schedulerLog.getPort());
                        map.put("pid", schedulerLog.getPid());
                        String restUrl = detail.getUseSSL() ? "https://" : "http://";
                        restUrl += detail.getServerIP() + ":" + detail.getServerPort()
                                + detail.getServerName();
                        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/killProcess",
                                map);
                        Map<String, Object> resultMap = JsonUtil.jsonToMap(result);
                        // The answer must be JSON with a "success" field; when it reads false, its
                        // "msg" is thrown.
                        if (!Boolean.parseBoolean(resultMap.get("success").toString())) {
                            throw new RuntimeException(resultMap.get("msg").toString());
                        }
                    }
                    // Status "-1" is set and saved only after a kill that didn't throw, so a
                    // failed kill leaves the log as running.
                    schedulerLog.setStatus("-1");
                    schedulerLogService.update(schedulerLog);
                }

                // The job is removed with params as job name, job group, trigger name and trigger
                // group, the same four keys addJob uses when starting it.
                QuartzManager.removeJob(params, params, params, params);
            }
            else {
                flagStr = "启动";
                // A blank or "N" isrepeat means a one-off run: it starts on its own thread right
                // away and status becomes 0 since nothing stays scheduled. Any other value is
                // treated as repeating.
                if (StringUtil.isBlank(scheduler.getIsrepeat()) || "N".equals(scheduler.getIsrepeat())) {
                    QuartzExecuteThread execute = new QuartzExecuteThread(params);
                    execute.start();
                    scheduler.setStatus(0);
                }
                else {
                    scheduler.setStatus(1);
                    // 判断是否存在定时任务，不存在则新建任务，存在则修改任务执行周期
                    if (!QuartzManager.checkTriggers(params, params)) {
                        // A new job is built only when no trigger exists under params, so starting
                        // an already scheduled flow reuses its job and just moves the trigger to
                        // the scheduler's current cron.
                        JSONObject jsonObjcore = new JSONObject();
                        jsonObjcore.put("id", params);
                        jsonObjcore.put("type", "job");
                        // The job data carries id = params and type "job"; the last argument is
                        // true only when isrepeat is exactly "Y", although this branch also runs
                        // for other values that are not blank or "N".
                        QuartzManager.addJob(params, params, params, params, QuartzExecuteJob.class,
                                scheduler.getCron(), jsonObjcore, 0L, "Y".equals(scheduler.getIsrepeat()));
                    }
                    else {
                        QuartzManager.modifyJobTime(params, params, params, params, scheduler.getCron());
                    }
                    if (isTrigger) {// 如果是立即执行的话，就启动线程执行一下
                        QuartzExecuteThread execute = new QuartzExecuteThread(params);
                        execute.start();
                    }
                }
            }
        }
        else {
            if ("0".equals(flag)) {
                flagStr = "停止";
            }
            else {
                flagStr = "启动";
            }
            // DAG child flows cannot be started or stopped on their own; the exception includes
            // the action label chosen just above.
            if (flowInfo.getIsDagChild() != null && flowInfo.getIsDagChild()) {
                throw new RuntimeException("DAG节点流程无法单独" + flagStr);
            }
            String xxljobid = flowGuid;
            EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();

            // The cron is derived on every call but only written onto the scheduler when the job
            // has to be inserted below.
            String cron = EdxpCronUtil.getCronByFrequency(scheduler);

            // 判断xxl-job中是否有这个任务
            jobClient.findJob(flowGuid);

            // When no job exists yet, one is inserted so there is something to start or stop. A
            // "新增失败" answer is tolerated, as the job is then assumed to exist, and the scheduler's
            // job id is set to whatever content came back.
            ReturnT<JobInfoVO> jobInfo = jobClient.findJob(flowGuid);
            if (jobInfo.getContent() == null) {
                scheduler.setCron(cron);
                ReturnT<String> xxlJobId = DxpXxlJobUtil.insertXxlJob(flowGuid, node.getAppname(),
                        flowInfo.getFlowName(), params, executorHandler, cron);
                if (xxlJobId.getCode() != 200
                        && !"新增失败".equals(xxlJobId.getMsg())) {
                    throw new RuntimeException(flowInfo.getFlowName() + "注册作业到xxljob异常："
                            + xxlJobId.getMsg());
                }
                xxljobid = xxlJobId.getContent();
                scheduler.setXxljobid(xxljobid);
            }
            else {
                // Even when the job was found, it is looked up once more and inserted if the
                // content is blank, again tolerating "新增失败" and setting the job id only on code
                // 200.
                ReturnT<JobInfoVO> xxlId = jobClient.findJob(flowGuid);
                if (StringUtil.isBlank(xxlId.getContent())) {
                    ReturnT<String> xxlJobId = DxpXxlJobUtil.insertXxlJob(flowGuid, node.getAppname(),
                            flowInfo.getFlowName(), params, executorHandler, cron);
                    if (xxlJobId.getCode() == 200) {
                        xxljobid = xxlJobId.getContent();
                        scheduler.setXxljobid(xxljobid);
                    }
                    else if (!"新增失败".equals(xxlJobId.getMsg())) {
                        throw new RuntimeException(flowInfo.getFlowName() + "注册作业到xxljob异常："
                                + xxlJobId.getMsg());
                    }
                }
            }
            if ("0".equals(flag)) {
                flagStr = "停止";
                // The remote job is stopped first and must answer 200 before any running process
                // is killed.
                ReturnT<?> xxlJobResult = jobClient.stopJob(flowGuid);
                if (xxlJobResult.getCode() != 200) {
                    throw new RuntimeException(xxlJobResult.getMsg());
                }
                scheduler.setStatus(0);
                // 停止正在运行的作业
                DxpSchedulerLog schedulerLog = schedulerLogService.getRunningLog(flowGuid);
                if (schedulerLog != null) {
                    // Output types "3" and "4" use the algorithm kill. The node
                    // detail is looked up only for the REST path.
                    if ("3".equals(flowInfo.getOutputType()) || "4".equals(flowInfo.getOutputType())) {
                        AlgorithmModelUtil.killTaskByRunGuid(flowInfo.getAlgorithmRunguid());
                    }
                    else {
                        DxpNodeDetail detail = detailService.findNodeDetailById(schedulerLog.getServerGuid());
                        if (null == detail) {
                            throw new RuntimeException("流程对应的服务不存在");
                        }
                        Map<String, Object> map = new HashMap<>();
                        map.put("batchNum", schedulerLog.getBatchNum());
                        map.put("port", schedulerLog.getPort());
                        map.put("pid", schedulerLog.getPid());
                        String restUrl = detail.getUseSSL() ? "https://" : "http://";
                        restUrl += detail.getServerIP() + ":" + detail.getServerPort()
                                + detail.getServerName();
                        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/killProcess",
                                map);
                        Map<String, Object> resultMap = JsonUtil.jsonToMap(result);
                        if (!Boolean.parseBoolean(resultMap.get("success").toString())) {
                            throw new RuntimeException(resultMap.get("msg").toString());
                        }
                    }
                    schedulerLog.setStatus("-1");
                    schedulerLogService.update(schedulerLog);
                }
            }
            else {
                flagStr = "启动";
                // A one-off schedule triggers the job once with params, and only code 500 counts
                // as failure, so other non-200 answers pass. A repeating schedule starts the job,
                // which must answer 200, and also fires it once when isTrigger is set.
                if (StringUtil.isBlank(scheduler.getIsrepeat()) || "N".equals(scheduler.getIsrepeat())) {
                    ReturnT<?> xxlJobResult = jobClient.triggerJob(flowGuid, params);
                    if (xxlJobResult.getCode() == 500) {
                        throw new RuntimeException("立即执行失败：" + xxlJobResult.getMsg());
                    }
                    scheduler.setStatus(0);
                }
                else {
                    ReturnT<?> xxlJobResult = jobClient.startJob(flowGuid);
                    if (xxlJobResult.getCode() != 200) {
                        throw new RuntimeException(xxlJobResult.getMsg());
                    }
                    scheduler.setStatus(1);
                    if (isTrigger) {// 如果是立即执行的话，就调用一下
                        xxlJobResult = jobClient.triggerJob(flowGuid, params);
                        if (xxlJobResult.getCode() == 500) {
                            throw new RuntimeException("立即执行失败：" + xxlJobResult.getMsg());
                        }
                    }
                }
            }
        }
        // The label returned is "停止" for flag "0" and "启动" for any other flag, under either back
        // end.
        return flagStr;
    }

    /**
     * 修改任务执行状态，如果之前没注册定时任务，则先注册定时任务，如果选择立即执行，则启动后立即执行
     *
     * @param flowInfo
     *            流程作业信息
     * @param scheduler
     *            调度信息
     * @param node
     *            执行器
     * @param params
     *            参数
     * @param flowGuid
     *            流程标识
     * @param executorHandler
     *            jobhandler名字
     * @param flag
     *            状态 1启动 0停止
     * @param isTrigger
     *            是否立即执行
     */
    @Override
    public String changeCycleJobStatus(DxpFlowInfo flowInfo, DxpScheduler scheduler, DxpNode node,
            String params, String flowGuid, String executorHandler, String flag, boolean isTrigger)
            throws Exception {
        // Cycle-job version of changeStatus. The Quartz branch matches changeStatus; with the job
        // client it uses cycle calls and the schedule record from getCycleCronByScheduler.
        // Stopping additionally deletes instances waiting to be scheduled, and starting a
        // repeating job also creates today's compensation instance. A one-off start creates a
        // single compensation instance through triggerCycleJob instead of triggering a plain job.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        String flagStr = "";
        DxpSchedulerLogService schedulerLogService = new DxpSchedulerLogService();
        DxpNodeDetailService detailService = new DxpNodeDetailService();

        if ("quartz".equalsIgnoreCase(schedulerType)) {
            if ("0".equals(flag)) {
                flagStr = "停止";
                scheduler.setStatus(0);
                // 停止正在运行的作业
                DxpSchedulerLog schedulerLog = schedulerLogService.getRunningLog(flowGuid);
                if (schedulerLog != null) {
                    // 根据类型杀死进程
                    DxpNodeDetail detail = detailService.findNodeDetailById(schedulerLog.getServerGuid());
                    if (null == detail) {
                        throw new RuntimeException("流程对应的服务不存在");
                    }
                    if ("3".equals(flowInfo.getOutputType()) || "4".equals(flowInfo.getOutputType())) {
                        AlgorithmModelUtil.killTaskByRunGuid(flowInfo.getAlgorithmRunguid());
                    }
                    else {
                        Map<String, Object> map = new HashMap<>();
                        map.put("batchNum", schedulerLog.getBatchNum());
                        map.put("port", schedulerLog.getPort());
                        map.put("pid", schedulerLog.getPid());
                        String restUrl = detail.getUseSSL() ? "https://" : "http://";
                        restUrl += detail.getServerIP() + ":" + detail.getServerPort()
                                + detail.getServerName();
                        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/killProcess",
                                map);
                        Map<String, Object> resultMap = JsonUtil.jsonToMap(result);
                        if (!Boolean.parseBoolean(resultMap.get("success").toString())) {
                            throw new RuntimeException(resultMap.get("msg").toString());
                        }
                    }
                    schedulerLog.setStatus("-1");
                    schedulerLogService.update(schedulerLog);
                }
                QuartzManager.removeJob(params, params, params, params);
            }
            else {
                flagStr = "启动";
                // Repeating means isrepeat is non-blank and not "N"; for example "Y" repeats,
                // while "" or "N" takes the one-off branch below.
                if (!StringUtil.isBlank(scheduler.getIsrepeat()) && !"N".equals(scheduler.getIsrepeat())) {
                    // 循环
                    scheduler.setStatus(1);
                    // 判断是否存在定时任务，不存在则新建任务，存在则修改任务执行周期
                    if (!QuartzManager.checkTriggers(params, params)) {
                        JSONObject jsonObjcore = new JSONObject();
                        jsonObjcore.put("id", params);
                        jsonObjcore.put("type", "job");
                        QuartzManager.addJob(params, params, params, params, QuartzExecuteJob.class,
                                scheduler.getCron(), jsonObjcore, 0L, "Y".equals(scheduler.getIsrepeat()));
                    }
                    else {
                        QuartzManager.modifyJobTime(params, params, params, params, scheduler.getCron());
                    }
                    if (isTrigger) {// 如果是立即执行的话，就启动线程执行一下
                        QuartzExecuteThread execute = new QuartzExecuteThread(params);
                        execute.start();
                    }
                }
                else {
                    // 不循环
                    QuartzExecuteThread execute = new QuartzExecuteThread(params);
                    // The one-off run starts on its own thread without registering anything in
                    // Quartz, so status is 0 afterwards.
                    execute.start();
                    scheduler.setStatus(0);
                }
            }
        }
        else {
            if ("0".equals(flag)) {
                flagStr = "停止";
            }
            else {
                flagStr = "启动";
            }
            if (flowInfo.getIsDagChild() != null && flowInfo.getIsDagChild()) {
                throw new RuntimeException("DAG节点流程无法单独" + flagStr);
            }
            EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();

            // The record carries "scheduleConf", "triggerStatus" and "scheduleType", which are
            // passed unchanged to the cycle insert calls below.
            Record scheduleRecord = EdxpCronUtil.getCycleCronByScheduler(scheduler);

            // 判断普通xxl-job中是否有这个任务
            jobClient.findJob(flowGuid);

            ReturnT<CycleJobInfoVO> jobInfo = jobClient.findCycleJob(flowGuid);
            if (jobInfo.getContent() == null) {
                // For cycle jobs the scheduler's cron field stores the schedule text
                // "scheduleConf" rather than a cron derived from the frequency.
                scheduler.setCron(scheduleRecord.getStr("scheduleConf"));
                ReturnT<String> xxlJobId = DxpXxlJobUtil.insertCycleXxlJob(flowGuid, node.getAppname(),
                        flowInfo.getFlowName(), params, executorHandler, scheduleRecord.getStr("scheduleConf"),
                        scheduleRecord.getInt("triggerStatus"), scheduleRecord.getStr("scheduleType"));
                if (xxlJobId.getCode() != 200
                        && !"新增失败".equals(xxlJobId.getMsg())) {
                    throw new RuntimeException(flowInfo.getFlowName() + "注册作业到xxljob异常："
                            + xxlJobId.getMsg());
                }
                String xxljobid = xxlJobId.getContent();
                scheduler.setXxljobid(xxljobid);
            }
            else {
                ReturnT<CycleJobInfoVO> xxlId = jobClient.findCycleJob(flowGuid);
                if (StringUtil.isBlank(xxlId.getContent())) {
                    ReturnT<String> xxlJobId = DxpXxlJobUtil.insertCycleXxlJob(flowGuid, node.getAppname(),
                            flowInfo.getFlowName(), params, executorHandler,
                            scheduleRecord.getStr("scheduleConf"), scheduleRecord.getInt("triggerStatus"),
                            scheduleRecord.getStr("scheduleType"));
                    if (xxlJobId.getCode() == 200) {
                        String xxljobid = xxlJobId.getContent();
                        scheduler.setXxljobid(xxljobid);
                    }
                    else if (!"新增失败".equals(xxlJobId.getMsg())) {
                        throw new RuntimeException(flowInfo.getFlowName() + "注册作业到xxljob异常："
                                + xxlJobId.getMsg());
                    }
                }
            }
            if ("0".equals(flag)) {
                flagStr = "停止";
                // Cycle jobs are stopped with stopCycleJob, which must answer 200 before any kill
                // is attempted.
                ReturnT<?> xxlJobResult = jobClient.stopCycleJob(flowGuid);
                if (xxlJobResult.getCode() != 200) {
                    throw new RuntimeException(xxlJobResult.getMsg());
                }
                scheduler.setStatus(0);
                // 停止正在运行的作业
                DxpSchedulerLog schedulerLog = schedulerLogService.getRunningLog(flowGuid);
                // The kill steps match changeStatus: output types "3" and "4" use the algorithm
                // run guid, others need the node detail and the REST kill, and the log is marked
                // "-1" afterwards.
                if (schedulerLog != null) {
                    if ("3".equals(flowInfo.getOutputType()) || "4".equals(flowInfo.getOutputType())) {
                        AlgorithmModelUtil.killTaskByRunGuid(flowInfo.getAlgorithmRunguid());
                    }
                    else {
                        DxpNodeDetail detail = detailService.findNodeDetailById(schedulerLog.getServerGuid());
                        if (null == detail) {
                            throw new RuntimeException("流程对应的服务不存在");
                        }
                        Map<String, Object> map = new HashMap<>();
                        map.put("batchNum", schedulerLog.getBatchNum());
                        map.put("port", schedulerLog.getPort());
                        map.put("pid", schedulerLog.getPid());
                        String restUrl = detail.getUseSSL() ? "https://" : "http://";
                        restUrl += detail.getServerIP() + ":" + detail.getServerPort()
                                + detail.getServerName();
                        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/killProcess",
                                map);
                        Map<String, Object> resultMap = JsonUtil.jsonToMap(result);
                        if (!Boolean.parseBoolean(resultMap.get("success").toString())) {
                            throw new RuntimeException(resultMap.get("msg").toString());
                        }
                    }
                    schedulerLog.setStatus("-1");
                    schedulerLogService.update(schedulerLog);
                }
                // After the job is stopped and any run killed, instances still waiting to be
                // scheduled are deleted, so none of them fires after the stop; a failure throws.
                ReturnT<?> deleteInstansResult = jobClient.deleteWatingForScheduleCycleInstance(flowGuid);
                if (deleteInstansResult.getCode() != 200) {
                    throw new RuntimeException("删除多余实例失败：" + deleteInstansResult.getMsg());
                }
            }
            else {
                flagStr = "启动";
                if (!StringUtil.isBlank(scheduler.getIsrepeat()) && !"N".equals(scheduler.getIsrepeat())) {
                    // 循环
                    ReturnT<?> xxlJobResult = jobClient.startCycleJob(flowGuid);
                    if (xxlJobResult.getCode() != 200) {
                        throw new RuntimeException(xxlJobResult.getMsg());
                    }
                    scheduler.setStatus(1);
                    if (isTrigger) {// 如果是立即执行的话，就调用一下

                        // Firing now creates one compensation instance at the current time rather
                        // than triggering a plain job; only code 500 counts as failure.
                        xxlJobResult = triggerCycleJob(flowGuid);
                        if (xxlJobResult.getCode() == 500) {
                            throw new RuntimeException("立即执行失败：" + xxlJobResult.getMsg());
                        }
                    }
                    // Today's compensation instance is created last, after starting and any
                    // immediate run, as user "admin"; any non-200 answer throws.
                    ReturnT<?> createInstansResult = jobClient.createTodayCompensateCycleInstance(flowGuid,
                            flowInfo.getFlowName(), "admin");
                    if (createInstansResult.getCode() != 200) {
                        throw new RuntimeException("创建当天所需实例失败：" + createInstansResult.getMsg());
                    }
                }
                else {
                    // 不循环
                    ReturnT<?> xxlJobResult = triggerCycleJob(flowGuid);
                    if (xxlJobResult.getCode() == 500) {
                        throw new RuntimeException("立即执行失败：" + xxlJobResult.getMsg());
                    }
                    // A one-off cycle run leaves status 0, as nothing stays scheduled.
                    scheduler.setStatus(0);
                }
            }
        }
        return flagStr;
    }

    /**
     * 执行一次周期任务
     */
    public ReturnT<Integer> triggerCycleJob(String flowGuid) {
        // Creates one compensation instance for the flow's cycle job dated now, described as the
        // flow guid plus "执行一次" (run once), as user "admin". It does not read schedulerType, so it
        // calls the job client under either setting.
        EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();
        return jobClient.createOneCompensateCycleInstance(flowGuid, new Date(), flowGuid + "执行一次", "admin");
    }

    @Override
    public void removeScheduler(String flowGuid) {
        // Removes the flow's schedule. Under Quartz the params key is rebuilt from the flow's node
        // guid and must match the "flowGuid;nodeGuid" string used when the job was added.
        // Otherwise the plain job is removed only when findJob returns non-blank content; cycle
        // jobs are not touched here.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if ("quartz".equalsIgnoreCase(schedulerType)) {
            DxpFlowInfoService infoService = new DxpFlowInfoService();
            String nodeGuid = infoService.getFlowNodeGuid(flowGuid);
            String param = flowGuid + ";" + nodeGuid;
            QuartzManager.removeJob(param, param, param, param);
        }
        else {
            EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();

            ReturnT<JobInfoVO> xxlId = jobClient.findJob(flowGuid);
            if (StringUtil.isNotBlank(xxlId.getContent())) {
                jobClient.removeJob(flowGuid);
            }

        }
    }

    @Override
    public String registerGroup(DxpNode node) {
        // Registers or refreshes the executor for a node's app name and returns the id the
        // registry gives back, or "" under Quartz.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        String groupId = "";
        if (!"quartz".equalsIgnoreCase(schedulerType)) {
            DxpNodeService nodeService = new DxpNodeService();
            // The app name must be unique among nodes, excluding this node's own rowguid, so
            // re-registering the same node passes the check.
            if (nodeService.isExistsAppName(node.getAppname(), node.getRowguid())) {
                throw new RuntimeException("AppName已经存在!");
            }
            // The registry address must be configured; a blank value throws before any remote call
            // is made.
            String xxlJobUrl = ConfigUtil.getConfigValue("epoint.job.registry.addresses");
            if (StringUtil.isBlank(xxlJobUrl)) {
                throw new RuntimeException(
                        "epoint.job.registry.addresses未配置，请到epointframe.properties文件中配置该参数！");
            }

            RegistryClient registryClient = DxpEpointJobUtil.getRegistryClient();

            // An existing executor only gets its title refreshed to the node name; a null answer
            // or null content falls through to the add below.
            ReturnT<JobGroupVO> groupReturn = registryClient.findExecutor(node.getAppname());
            JobGroupVO group = null;
            if (groupReturn != null) {
                group = groupReturn.getContent();
                if (group != null) {
                    group.setTitle(node.getNodename());
                    ReturnT<String> data = registryClient.updateExecutor(group);
                    if (data.getCode() != 200) {
                        throw new RuntimeException(data.getMsg());
                    }
                    groupId = data.getContent();
                }
            }

            // A group with a blank appName counts as absent, so a new executor is added with order
            // 1 and addressType 0. The returned id is the one the registry answers, which delGroup
            // later removes.
            if (group == null || StringUtil.isBlank(group.getAppName())) {
                // 执行器不存在则注册
                group = new JobGroupVO();
                group.setAppName(node.getAppname());
                group.setTitle(node.getNodename());
                group.setOrder(1);
                group.setAddressType(0);
                ReturnT<String> data = registryClient.addExecutor(group);
                if (data.getCode() != 200) {
                    throw new RuntimeException(data.getMsg());
                }
                groupId = data.getContent();
            }
        }
        return groupId;
    }

    @Override
    public String editGroup(DxpNode node, String oldAppName) {
        // Works like registerGroup, but without the app-name uniqueness check and with a guard for
        // a changed app name.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        String groupId = "";
        if (!"quartz".equalsIgnoreCase(schedulerType)) {
            String xxlJobUrl = ConfigUtil.getConfigValue("epoint.job.registry.addresses");
            if (StringUtil.isBlank(xxlJobUrl)) {
                throw new RuntimeException(
                        "epoint.job.registry.addresses未配置，请到epointframe.properties文件中配置该参数！");
            }

            RegistryClient registryClient = DxpEpointJobUtil.getRegistryClient();

            // When the app name changed, the old executor must hold no jobs: the first page with
            // one row is requested and only its total count is used. For example a total of 3
            // throws before the executor under the new name is touched.
            if (!oldAppName.equals(node.getAppname())) {
                // 若更改了appname，判断原来执行器下是否存在作业，若有则不能更改
                ReturnT<JobGroupVO> oldGroup = registryClient.findExecutor(oldAppName);
                // If no executor exists under the old name, the job check is skipped.
                JobGroupVO oldGroupObj = (JobGroupVO) oldGroup.getContent();
                if (oldGroupObj != null) {
                    EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();

                    ReturnT<PageData<JobInfoVO>> jobLists = jobClient.pageJobList(0, 1,
                            oldGroupObj.getAppName(), null, null, null, null);
                    PageData<JobInfoVO> jobList = jobLists.getContent();
                    if (jobList.getRecordsTotal() > 0) {
                        throw new RuntimeException(
                                node.getNodename() + "节点原对应执行器中存在任务，无法修改节点AppName！");
                    }
                }
            }
            // The executor under the new app name is then refreshed or added in the same way as in
            // registerGroup.
            ReturnT<JobGroupVO> groupReturn = registryClient.findExecutor(node.getAppname());
            JobGroupVO group = null;
            if (groupReturn != null) {
                group = groupReturn.getContent();
                if (group != null) {
                    group.setTitle(node.getNodename());
                    ReturnT<String> data = registryClient.updateExecutor(group);
                    if (data.getCode() != 200) {
                        throw new RuntimeException(data.getMsg());
                    }
                    groupId = data.getContent();
                }
            }
            if (group == null || group == null || StringUtil.isBlank(group.getAppName())) {
                // 执行器不存在则注册
                group = new JobGroupVO();
                group.setAppName(node.getAppname());
                group.setTitle(node.getNodename());
                group.setOrder(1);
                group.setAddressType(0);
                ReturnT<String> data = registryClient.addExecutor(group);
                if (data.getCode() != 200) {
                    throw new RuntimeException(data.getMsg());
                }
                groupId = data.getContent();
            }
            else if (group == null) {
                throw new RuntimeException("执行器注册失败！");
            }
        }
        return groupId;
    }

    @Override
    public boolean delGroup(DxpNode node) {
        // Refuses to delete when the node's executor still has jobs, then removes the executor by
        // the group id stored on the node. The removal's answer is not checked, and true is
        // returned whenever nothing threw, including under Quartz where nothing is done.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if (!"quartz".equalsIgnoreCase(schedulerType)) {
            EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();
            // 删除这个节点前，先判断这个节点对应的执行器中是否有作业，若有则不能删除
            ReturnT<PageData<JobInfoVO>> jobLists = jobClient.pageJobList(0, 1, node.getAppname(), null,
                    null, null, null);
            PageData<JobInfoVO> jobList = jobLists.getContent();
            // Here the row list of the first page is checked rather than the total count; a page
            // size of 1 is enough to tell whether any job exists.
            if (null != jobList && jobList.getData().size() > 0) {
                throw new RuntimeException(node.getNodename() + "节点对应执行器中存在任务，无法删除该节点！");
            }
            RegistryClient registryClient = DxpEpointJobUtil.getRegistryClient();
            registryClient.removeExecutor(node.getXxlgroupid());
        }
        return true;
    }

    @Override
    public boolean checkUrl() {
        // Returns false only when the job client is in use and the registry address is blank;
        // under Quartz it returns true without reading the address.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if (!"quartz".equalsIgnoreCase(schedulerType)) {
            String xxlJobUrl = ConfigUtil.getConfigValue("epoint.job.registry.addresses");
            if (StringUtil.isBlank(xxlJobUrl)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void stopJob(String flowGuid) {
        // Under Quartz stopping removes the job outright, so startJob must add it again; with the
        // job client the job is only stopped and the answer is not checked.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if ("quartz".equalsIgnoreCase(schedulerType)) {
            // 根据流程表信息查出来节点guid
            DxpFlowInfoService infoService = new DxpFlowInfoService();
            String nodeGuid = infoService.getFlowNodeGuid(flowGuid);
            String param = flowGuid + ";" + nodeGuid;
            QuartzManager.removeJob(param, param, param, param);
        }
        else {
            EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();
            jobClient.stopJob(flowGuid);
        }
    }

    @Override
    public void updateJobScheduler(String flowGuid, String appName, String flowName, String executorHandler,
            String param, String cron) throws Exception {
        // Changes only the schedule of an existing job. Under Quartz the param string is the job
        // key; with the job client the update's answer is not checked.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if ("quartz".equalsIgnoreCase(schedulerType)) {
            QuartzManager.modifyJobTime(param, param, param, param, cron);
        }
        else {
            DxpXxlJobUtil.updateXxlJob(flowGuid, appName, flowName, param, executorHandler, cron);
        }
    }

    @Override
    public void startJob(String flowGuid, String cron) {
        // Under Quartz the job is added when its trigger is absent, with the repeat flag false, or
        // otherwise rescheduled to cron. With the job client the job is started as registered,
        // cron is not used, and any non-200 answer throws.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if ("quartz".equalsIgnoreCase(schedulerType)) {
            DxpFlowInfoService infoService = new DxpFlowInfoService();
            String nodeGuid = infoService.getFlowNodeGuid(flowGuid);
            String params = flowGuid + ";" + nodeGuid;
            // 判断是否存在定时任务，不存在则新建任务，存在则修改任务执行周期
            if (!QuartzManager.checkTriggers(params, params)) {
                JSONObject jsonObjcore = new JSONObject();
                jsonObjcore.put("id", params);
                jsonObjcore.put("type", "job");
                QuartzManager.addJob(params, params, params, params, QuartzExecuteJob.class, cron,
                        jsonObjcore, 0L, false);
            }
            else {
                QuartzManager.modifyJobTime(params, params, params, params, cron);
            }
        }
        else {
            EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();

            ReturnT<?> xxlJobResult = jobClient.startJob(flowGuid);
            if (xxlJobResult.getCode() != 200) {
                throw new RuntimeException("立即启动失败：" + xxlJobResult.getMsg());
            }
        }
    }

    @Override
    public void triggerJob(String flowGuid) {
        // Fires one run now. The params string is built before the branch because both back ends
        // need it; with the job client any non-200 answer throws, stricter than changeStatus,
        // which only fails on 500.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        // 根据流程信息查出来节点guid
        DxpFlowInfoService infoService = new DxpFlowInfoService();
        String nodeGuid = infoService.getFlowNodeGuid(flowGuid);
        String params = flowGuid + ";" + nodeGuid;
        if ("quartz".equalsIgnoreCase(schedulerType)) {
            QuartzExecuteThread execute = new QuartzExecuteThread(params);
            execute.start();
        }
        else {
            EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();

            ReturnT<?> xxlJobResult = jobClient.triggerJob(flowGuid, params);

            if (xxlJobResult.getCode() != 200) {
                throw new RuntimeException("立即执行失败：" + xxlJobResult.getMsg());
            }
        }
    }

    @Override
    public void createDagFlow(String flowGuid, String flowName, String dagCron, String author)
            throws Exception {
        // Creates or updates the DAG process keyed by the flow guid with name, cron and author;
        // under Quartz it throws before any remote call.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if ("quartz".equalsIgnoreCase(schedulerType)) {
            throw new RuntimeException("quartz调度下无法创建DAG任务");
        }
        EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();
        ReturnT<DagProcessVO> dagProcessT = jobClient.findProcess(flowGuid);
        // Code 5991 is accepted next to 200, so the lookup may come back without content; null
        // content leads to adding a new process. The answers of addProcess and updateProcess are
        // not checked.
        if (dagProcessT.getCode() != 200 && dagProcessT.getCode() != 5991) {
            throw new RuntimeException("查询DAG流程失败：" + dagProcessT.getMsg());
        }
        DagProcessVO dagProcess = dagProcessT.getContent();
        if (dagProcess == null) {
            dagProcess = new DagProcessVO();
            dagProcess.setDagGuid(flowGuid);
            dagProcess.setDagName(flowName);
            dagProcess.setDagCron(dagCron);
            dagProcess.setAuthor(author);
            jobClient.addProcess(dagProcess);
        }
        else {
            dagProcess.setDagName(flowName);
            dagProcess.setDagCron(dagCron);
            dagProcess.setAuthor(author);
            jobClient.updateProcess(dagProcess);
        }
    }

    @Override
    public void removeDagScheduler(String flowGuid) {
        // Removes the DAG process for the flow if the server has one; a missing process is not an
        // error. The lookup accepts the same codes as createDagFlow.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if ("quartz".equalsIgnoreCase(schedulerType)) {
            throw new RuntimeException("quartz调度下无法创建DAG任务");
        }
        EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();
        ReturnT<DagProcessVO> dagProcessT = jobClient.findProcess(flowGuid);
        if (dagProcessT.getCode() != 200 && dagProcessT.getCode() != 5991) {
            throw new RuntimeException("查询DAG流程失败：" + dagProcessT.getMsg());
        }
        DagProcessVO dagProcess = dagProcessT.getContent();
        if (dagProcess != null) {
            ReturnT<String> result = jobClient.removeProcess(flowGuid);
            if (result.getCode() != 200) {
                throw new RuntimeException("删除DAG流程失败：" + result.getMsg());
            }
        }
    }

    @Override
    public void addDagNode(String flowGuid, String relateGuid, String nodeGuid, String flowName) {
        // Creates or updates the DAG task for one child flow, keyed by relateGuid, inside the
        // process flowGuid. The task runs on the node's executor with the fixed handler, waits for
        // all upstream edges to pass and uses consistent-hash routing. The process is refreshed at
        // the end so the change takes effect in it.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if ("quartz".equalsIgnoreCase(schedulerType)) {
            throw new RuntimeException("quartz调度下无法使用DAG任务相关功能");
        }
        DxpNodeService nodeService = new DxpNodeService();
        EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();
        DxpNode node = nodeService.getNodeByGuid(nodeGuid);
        String executorHandler = "EPOINT-DXP-JOB";
        // The task parameter joins relateGuid and the node rowguid, e.g. "r1;n1", in the same
        // layout as plain flow jobs.
        String params = relateGuid + ";" + node.getRowguid();
        ReturnT<DagTaskVO> returnT = jobClient.findDagTask(relateGuid);
        DagTaskVO dagTask = returnT.getContent();
        if (dagTask != null) {
            dagTask.setDagGuid(flowGuid);
            dagTask.setGroupName(node.getAppname());
            dagTask.setTaskName(flowName);
            dagTask.setTriggerCondition("ALL_UPSTREAM_EDGE_PASS");
            dagTask.setGlueType("JAVA");
            dagTask.setExecutorHandler(executorHandler);
            dagTask.setExecutorParam(params);
            dagTask.setExecutorRouteStrategy(ExecutorRouteStrategyEnum.CONSISTENT_HASH.name());
            ReturnT<String> result = jobClient.updateDagTask(dagTask);
            // The update path checks success() while the add path below checks code 200; both
            // throw the server message on failure.
            if (!result.success()) {
                throw new RuntimeException("添加流程节点失败：" + result.getMsg());
            }
        }
        else {
            dagTask = new DagTaskVO();
            dagTask.setDagGuid(flowGuid);
            dagTask.setDagTaskGuid(relateGuid);
            dagTask.setGroupName(node.getAppname());
            dagTask.setTaskName(flowName);
            dagTask.setTriggerCondition("ALL_UPSTREAM_EDGE_PASS");
            dagTask.setGlueType("JAVA");
            dagTask.setExecutorHandler(executorHandler);
            dagTask.setExecutorParam(params);
            dagTask.setExecutorRouteStrategy(ExecutorRouteStrategyEnum.CONSISTENT_HASH.name());
            ReturnT<String> result = jobClient.addDagTask(dagTask);
            if (result.getCode() != 200) {
                throw new RuntimeException("添加流程节点失败：" + result.getMsg());
            }
        }
        // The refresh runs after either path; its answer is not checked.
        jobClient.refreshProcess(flowGuid);
    }

    @Override
    public boolean removeDagNode(String flowGuid, String relateGuid) {
        // Removes the DAG task keyed by relateGuid and refreshes the process. Returns true when a
        // task was found and removed, false when there was none; a failed removal throws.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if ("quartz".equalsIgnoreCase(schedulerType)) {
            throw new RuntimeException("quartz调度下无法使用DAG任务相关功能");
        }
        EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();
        ReturnT<DagTaskVO> dagTask = jobClient.findDagTask(relateGuid);
        if (dagTask.getContent() != null) {
            ReturnT<String> result = jobClient.removeDagTask(relateGuid);
            if (result.getCode() != 200) {
                throw new RuntimeException("删除DAG流程节点失败：" + result.getMsg());
            }
            jobClient.refreshProcess(flowGuid);
            return true;
        }
        return false;
    }

    @Override
    public String changeDagStatus(DxpScheduler scheduler, String flowGuid, String flag, Boolean isTrigger) {
        // Starts or stops the whole DAG process and returns "启动" or "停止". Flag "1" starts and any
        // other value stops. The flow must exist, although nothing else of it is used.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        String msg = "";
        if ("quartz".equalsIgnoreCase(schedulerType)) {
            throw new RuntimeException("quartz调度下无法使用DAG任务相关功能");
        }

        EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();
        DxpFlowInfoService flowService = new DxpFlowInfoService();
        DxpFlowInfo flowInfo = flowService.getFlowInfoByGuid(flowGuid);
        if (flowInfo == null) {
            throw new RuntimeException(flowGuid + "未找到对应的流程作业");
        }
        if ("1".equals(flag)) {
            msg += "启动";
            // Schedulertype 0 means a one-off: the process is triggered once without being
            // started, so nothing stays scheduled. Otherwise the process is started and, when
            // isTrigger is true, also triggered.
            if (scheduler.getSchedulertype() == 0) {
                // 若为立即执行
                triggerDagJob(flowGuid);
            }
            else {
                ReturnT<String> result = jobClient.startDagProcess(flowGuid);
                if (!result.success()) {
                    throw new RuntimeException("DAG流程启动失败：" + result.getMsg());
                }
                if (isTrigger) {// 若选择了立即执行
                    triggerDagJob(flowGuid);
                }
            }
        }
        else {
            msg += "停止";
            ReturnT<String> result = jobClient.stopDagProcess(flowGuid);
            if (!result.success()) {
                throw new RuntimeException("DAG流程停止失败：" + result.getMsg());
            }
        }
        return msg;
    }

    @Override
    public void triggerDagJob(String flowGuid) {
        // Fires one run of the DAG process now; an answer whose success() is false throws.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if ("quartz".equalsIgnoreCase(schedulerType)) {
            throw new RuntimeException("quartz调度下无法使用DAG任务相关功能");
        }
        ReturnT<String> result = DxpEpointJobUtil.getJobClient().triggerDagProcess(flowGuid);
        if (!result.success()) {
            throw new RuntimeException("DAG流程执行失败：" + result.getMsg());
        }
    }

    @Override
    public String getDagStatus(String flowGuid) {
        // Maps the process trigger status to a label: 0 gives "已停止" (stopped) and any other value
        // "运行中" (running). A failed lookup throws.
        String status = "";
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if ("quartz".equalsIgnoreCase(schedulerType)) {
            throw new RuntimeException("quartz调度下无法使用DAG任务相关功能");
        }

        EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();
        ReturnT<DagProcessVO> result = jobClient.findProcess(flowGuid);
        if (result.success()) {
            DagProcessVO process = result.getContent();
            int statusCode = process.getDagTriggerStatus();
            if (statusCode == 0) {
                status = "已停止";
            }
            else {
                status = "运行中";
            }
        }
        else {
            throw new RuntimeException("获取DAG流程状态失败：" + result.getMsg());
        }
        return status;
    }

    @Override
    public boolean isDagFlowRunning(String flowGuid) {
        // Requests the first page of up to 10 process instances with state argument 3; any
        // returned row counts as running, while an empty or null list counts as not running.
        boolean isRunning = false;
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if ("quartz".equalsIgnoreCase(schedulerType)) {
            throw new RuntimeException("quartz调度下无法使用DAG任务相关功能");
        }
        EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();
        ReturnT<PageData<DagInstanceVO>> taskInstances = jobClient.pageProcessInstanceList(0, 10, flowGuid,
                3, null, null);
        if (taskInstances.success()) {
            PageData<DagInstanceVO> list = taskInstances.getContent();
            if (list.getData() != null && list.getData().size() > 0) {
                isRunning = true;
            }
        }
        else {
            throw new RuntimeException("获取是否在运行中失败：" + taskInstances.getMsg());
        }
        return isRunning;
    }

    @Override
    public void addDagEdge(String flowGuid, String fromGuid, String toGuid) {
        // Adds a directed edge from task fromGuid to task toGuid in the DAG process flowGuid; both
        // ends are the relateGuid keys under which addDagNode stores tasks.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if ("quartz".equalsIgnoreCase(schedulerType)) {
            throw new RuntimeException("quartz调度下无法使用DAG任务相关功能");
        }
        EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();
        DagEdgeVO dagEdge = new DagEdgeVO();
        dagEdge.setDagGuid(flowGuid);
        dagEdge.setStartTaskGuid(fromGuid);
        dagEdge.setEndTaskGuid(toGuid);
        ReturnT<String> result = jobClient.addDagEdge(dagEdge);
        if (!result.success()) {
            throw new RuntimeException("dag路径添加失败：" + result.getMsg());
        }
    }

    @Override
    public String insertOrUpdateTableImportXxlJob(DxpScheduler scheduler, String flowGuid)
            throws Exception {
        // Registers the plain job for a table import flow with the handler
        // "DxpModelTableImportJob" and the job name "DxpModelTableImportJob_" plus the flow's
        // rowGuid. It does not read schedulerType and calls the job client in every case.
        DxpModelTableImportInfoService flowService = new DxpModelTableImportInfoService();

        String executorHandler = "DxpModelTableImportJob";
        DxpModelTableImportInfo flowInfo = flowService.getFlowInfoByGuid(flowGuid, null, null, null);
        if (flowInfo == null) {
            throw new RuntimeException(flowGuid + "未找到对应的流程作业");
        }
        String params = flowGuid + ";" + flowInfo.getNodeguid();
        // isrepeat is derived from the schedule type before the cron: schedulertype 0 sets "N",
        // any other value "Y".
        if (scheduler.getSchedulertype() != 0) {
            scheduler.setIsrepeat("Y");
        }
        else {
            scheduler.setIsrepeat("N");
        }
        String cron = EdxpCronUtil.getCronByFrequency(scheduler);
        scheduler.setCron(cron);
        // The returned id defaults to the scheduler's flow guid and is replaced by the insert's
        // content only when a new job was inserted; after an update the default stands.
        String xxljobId = scheduler.getFlowguid();

        String jobName = "DxpModelTableImportJob_" + flowInfo.getRowGuid();
        DxpNodeService nodeService = new DxpNodeService();
        DxpNode node = nodeService.getNodeByGuid(flowInfo.getNodeguid());
        String appName = node.getAppname();
        try {
            EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();

            ReturnT<JobInfoVO> jobInfo = jobClient.findJob(flowGuid);
            ReturnT<String> xxlJobId = null;
            // Existence is checked by flow guid; the answer codes of the following update and
            // insert are not inspected.
            if (jobInfo.getContent() != null) {// 已经存在定时任务，修改定时任务属性
                xxlJobId = DxpXxlJobUtil.updateXxlJob(flowGuid, appName, jobName, params, executorHandler,
                        cron);
            }
            else {// 还不存在定时任务，新建一个
                xxlJobId = DxpXxlJobUtil.insertXxlJob(flowGuid, appName, jobName, params, executorHandler,
                        cron);
                xxljobId = xxlJobId.getContent();
            }
        }
        catch (Exception e) {
            // Any exception is rethrown as a RuntimeException naming the flow guid and the
            // original exception's text.
            throw new RuntimeException(flowGuid + "注册到xxl失败，" + e);
        }
        return xxljobId;
    }

    @Override
    public String changeTableImportJobStatus(DxpModelTableImportInfo flowInfo, DxpScheduler scheduler,
            String params, String flowGuid, String executorHandler, String flag, boolean isTrigger)
            throws Exception {
        // Starts or stops a table import job, registering it first as
        // insertOrUpdateTableImportXxlJob does, and saves the scheduler itself at the end with the
        // job id used. It does not read schedulerType.
        String flagStr = "";

        EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();

        if ("0".equals(flag)) {
            flagStr = "停止";
        }
        else {
            flagStr = "启动";
        }
        String cron = EdxpCronUtil.getCronByFrequency(scheduler);
        scheduler.setCron(cron);
        // The job id starts as the scheduler's stored xxljobid; the update path passes that id,
        // while a new insert uses the flow guid and takes the returned content as id.
        String xxljobId = scheduler.getxxljobid();

        String jobName = "DxpModelTableImportJob_" + flowInfo.getRowGuid();
        DxpNodeService nodeService = new DxpNodeService();
        DxpNode node = nodeService.getNodeByGuid(flowInfo.getNodeguid());
        String appName = node.getAppname();
        ReturnT<String> xxlJobId = null;
        try {
            ReturnT<JobInfoVO> jobInfo = jobClient.findJob(flowGuid);
            if (jobInfo.getContent() != null) {// 已经存在定时任务，修改定时任务属性
                xxlJobId = DxpXxlJobUtil.updateXxlJob(scheduler.getxxljobid(), appName, jobName, params,
                        executorHandler, cron);
            }
            else {// 还不存在定时任务，新建一个
                xxlJobId = DxpXxlJobUtil.insertXxlJob(flowGuid, appName, jobName, params, executorHandler,
                        cron);
                xxljobId = xxlJobId.getContent();
            }
        }
        catch (Exception e) {
            throw new RuntimeException(flowGuid + "注册到xxl失败，" + e);
        }

        if ("0".equals(flag)) {
            flagStr = "停止";
            // Stop, trigger and start all address the job by this id rather than the flow guid;
            // stop and start need code 200, trigger fails only on 500.
            ReturnT<?> xxlJobResult = jobClient.stopJob(xxljobId);
            if (xxlJobResult.getCode() != 200) {
                throw new RuntimeException(xxlJobResult.getMsg());
            }
            scheduler.setStatus(0);
        }
        else {
            flagStr = "启动";
            // Repeat handling matches changeStatus: blank or "N" triggers once with params and
            // sets status 0, any other value starts the job and sets status 1; isTrigger is not
            // consulted here.
            if (StringUtil.isBlank(scheduler.getIsrepeat()) || "N".equals(scheduler.getIsrepeat())) {
                ReturnT<?> xxlJobResult = jobClient.triggerJob(xxljobId, params);
                if (xxlJobResult.getCode() == 500) {
                    throw new RuntimeException("立即执行失败：" + xxlJobResult.getMsg());
                }
                scheduler.setStatus(0);
            }
            else {
                ReturnT<?> xxlJobResult = jobClient.startJob(xxljobId);
                if (xxlJobResult.getCode() != 200) {
                    throw new RuntimeException(xxlJobResult.getMsg());
                }
                scheduler.setStatus(1);
            }
        }
        // The scheduler is saved here with its new cron, status and job id, so callers need not
        // update it again.
        DxpSchedulerService service = new DxpSchedulerService();
        scheduler.setXxljobid(xxljobId);
        service.updateDxpScheduler(scheduler);
        return flagStr;
    }

    public String insertOrUpdateCycleJob(DxpScheduler scheduler, String flowGuid, String executorHandler) {
        // Cycle-job counterpart of insertOrUpdateXxlJob: it loads the flow and node, derives the
        // cycle schedule record, stores its "scheduleConf" as cron on the scheduler and passes
        // that text, the trigger status and the schedule type to registerCycleJob. Checked
        // exceptions from these steps are wrapped in RuntimeException.
        DxpNodeService nodeService = new DxpNodeService();
        DxpFlowInfoService flowService = new DxpFlowInfoService(nodeService.getDao());
        DxpFlowInfo flowInfo = flowService.getFlowInfoByGuid(flowGuid);
        if (flowInfo == null) {
            throw new RuntimeException(flowGuid + "未找到对应的流程作业");
        }
        DxpNode node = nodeService.getNodeByGuid(flowInfo.getNodeGuid());
        String params = flowGuid + ";" + flowInfo.getNodeGuid();

        Record scheduleRecord = null;
        try {
            scheduleRecord = EdxpCronUtil.getCycleCronByScheduler(scheduler);
            scheduler.setCron(scheduleRecord.getStr("scheduleConf"));
            return registerCycleJob(scheduler, flowGuid, node.getAppname(), flowInfo.getFlowName(),
                    executorHandler, params, scheduleRecord.getStr("scheduleConf"),
                    scheduleRecord.getInt("triggerStatus"), scheduleRecord.getStr("scheduleType"));

        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
