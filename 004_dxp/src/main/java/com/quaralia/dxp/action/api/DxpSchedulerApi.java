/*
 * Declares scheduling of flows: stored scheduler lookup, save and update, job and cycle-job
 * registration, start, stop, trigger and status changes, executor group registration, and DAG
 * flows built from nodes and edges. Many methods declare throws Exception, so callers must catch
 * or rethrow.
 */
package com.quaralia.dxp.action.api;

import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpModelTableImportInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.job.common.vo.ReturnT;

import java.io.Serializable;

public interface DxpSchedulerApi extends Serializable {
    public DxpScheduler findByFlowId(String flowGuid);

    public void update(DxpScheduler dxpScheduler);

    public void save(DxpScheduler dxpScheduler);

    public String insertOrUpdateXxlJob(DxpScheduler xxlDxpScheduler, String flowGuid) throws Exception;

    /**
     * Same as the overload above plus executorHandler; both declare throws Exception.
     */
    public String insertOrUpdateXxlJob(DxpScheduler xxlDxpScheduler, String flowGuid, String executorHandler) throws Exception;

    /**
     * isDagChild is a boxed Boolean, so null can be passed.
     */
    String registerJob(DxpScheduler dxpScheduler, String flowGuid, String appName, String flowName, String executorHandler, String param, String cron, String isRepeat, Boolean isDagChild) throws Exception;

    /**
     * Compared with registerJob, this takes triggerStatus as an int and a scheduleType, but no
     * isRepeat or isDagChild.
     */
    public String registerCycleJob(DxpScheduler dxpScheduler, String flowGuid, String appName, String flowName,
                                   String executorHandler, String param, String cron, int triggerStatus, String scheduleType) throws Exception;
    /**
     * Returns nothing and takes no DxpScheduler, only job fields that registerJob also takes.
     */
    public void updateJobScheduler(String flowGuid, String appName, String flowName, String executorHandler, String param, String cron) throws Exception;

    /**
     * changeStatus and changeCycleJobStatus share one parameter list, ending in a primitive
     * isTrigger flag.
     */
    String changeStatus(DxpFlowInfo flowInfo, DxpScheduler scheduler, DxpNode xxlNode, String params, String flowGuid, String executorHandler, String flag, boolean isTrigger) throws Exception;

    String changeCycleJobStatus(DxpFlowInfo flowInfo, DxpScheduler scheduler, DxpNode xxlNode, String params,
                                String flowGuid, String executorHandler, String flag, boolean isTrigger) throws Exception;

    /**
     * Returns a ReturnT wrapping an Integer, unlike triggerJob and triggerDagJob, which return
     * nothing.
     */
    public ReturnT<Integer> triggerCycleJob(String flowGuid);

    void removeScheduler(String flowGuid);

    /**
     * Group methods take a DxpNode; editGroup also takes the old app name, and delGroup returns a
     * boolean.
     */
    public String registerGroup(DxpNode xxlNode);

    public String editGroup(DxpNode xxlNode, String oldAppName);

    public boolean delGroup(DxpNode xxlNode);

    public boolean checkUrl();

    public void stopJob(String flowGuid);

    public void startJob(String flowGuid, String cron);

    public void triggerJob(String flowGuid);

    /**
     * The only DAG method declaring throws Exception; addDagNode and addDagEdge then attach nodes
     * and edges under the same flow guid.
     */
    public void createDagFlow(String flowGuid, String name, String dagCron, String author) throws Exception;

    public void removeDagScheduler(String flowGuid);

    public void addDagNode(String flowGuid, String relateGuid, String nodeGuid, String flowName);

    public boolean removeDagNode(String flowGuid, String relateGuid);

    /**
     * isTrigger is a boxed Boolean here, but changeStatus takes it as a primitive boolean.
     */
    public String changeDagStatus(DxpScheduler scheduler, String flowGuid, String flag, Boolean isTrigger);

    public void triggerDagJob(String flowGuid);

    public String getDagStatus(String flowGuid);

    public boolean isDagFlowRunning(String flowGuid);

    public void addDagEdge(String flowGuid, String fromGuid, String toGuid);

    String insertOrUpdateTableImportXxlJob(DxpScheduler xxlDxpScheduler, String flowGuid) throws Exception;

    /**
     * Like changeStatus, but takes a DxpModelTableImportInfo in place of the flow info and has no
     * DxpNode.
     */
    String changeTableImportJobStatus(DxpModelTableImportInfo dxpModelTableImportInfo, DxpScheduler dxpScheduler, String params, String flowGuid, String executorHandler, String flag, boolean isTrigger) throws Exception;

    /**
     * Unlike the other insertOrUpdate methods, this declares no checked exception.
     */
    String insertOrUpdateCycleJob(DxpScheduler xxlDxpScheduler, String flowGuid, String executorHandler);
}
