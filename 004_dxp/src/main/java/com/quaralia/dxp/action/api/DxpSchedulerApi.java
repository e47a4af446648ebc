package com.quaralia.dxp.action.api;

import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpModelTableImportInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.job.common.vo.ReturnT;

import java.io.Serializable;

/**
 * Extends Serializable, so implementations and their fields must be serializable.
 */
public interface DxpSchedulerApi extends Serializable {
    public DxpScheduler findByFlowId(String flowId);

    public void update(DxpScheduler dxpScheduler);

    public void save(DxpScheduler dxpScheduler);

    public String insertOrUpdateXxlJob(DxpScheduler xxlDxpScheduler, String flowId) throws Exception;

    /**
     * Same as the overload above plus jobName; both declare throws Exception.
     */
    public String insertOrUpdateXxlJob(DxpScheduler xxlDxpScheduler, String flowId, String jobName) throws Exception;

    /**
     * startNow is a boxed Boolean, so null can be passed.
     */
    String registerJob(DxpScheduler dxpScheduler, String addr, String title, String author, String flowId, String jobDesc, String cron, String executorParam, Boolean startNow) throws Exception;

    public String registerCycleJob(DxpScheduler dxpScheduler, String addr, String title, String author,
                                   String flowId, String jobDesc, String cron, int cycle, String unit) throws Exception;
    public void updateJobScheduler(String cmd, String flowId, String descFlowName, String ldapId, String isCluster, String param1) throws Exception;

    String changeStatus(DxpFlowInfo xxlFlow, DxpScheduler xxxx, DxpNode xxlNode, String forkoutId, String mowner, String addrs, String cron, boolean isTrigger) throws Exception;

    /**
     * Same parameter list as changeStatus; only the method name tells the two apart.
     */
    String changeCycleJobStatus(DxpFlowInfo xxlFlow, DxpScheduler xxxx, DxpNode xxlNode, String forkoutId,
                                String mowner, String addrs, String cron, boolean isTrigger) throws Exception;

    /**
     * Returns ReturnT<Integer>, not the String the other job-status calls return.
     */
    public ReturnT<Integer> triggerCycleJob(String path);

    void removeScheduler(String scid);

    public String registerGroup(DxpNode xxlNode);

    public String editGroup(DxpNode xxlNode, String xxlNodeGuid);

    /**
     * Reports the outcome as a boolean, while registerGroup and editGroup return a String.
     */
    public boolean delGroup(DxpNode xxlNode);

    public boolean checkUrl();

    public void stopJob(String id);

    public void startJob(String id, String flowname);

    public void triggerJob(String id);

    public void createDagFlow(String id, String name, String desc, String owner) throws Exception;

    public void removeDagScheduler(String id);

    public void addDagNode(String id, String name, String desc, String owner);

    public boolean removeDagNode(String id, String jobId);

    /**
     * forkoutId is a Boolean here, but changeStatus takes forkoutId as a String.
     */
    public String changeDagStatus(DxpScheduler xxxx, String addrs, String cron, Boolean forkoutId);

    public void triggerDagJob(String id);

    public String getDagStatus(String id);

    public boolean isDagFlowRunning(String id);

    public void addDagEdge(String id, String fromJobId, String toJobId);

    String insertOrUpdateTableImportXxlJob(DxpScheduler xxlDxpScheduler, String flowGuid) throws Exception;

    String changeTableImportJobStatus(DxpModelTableImportInfo dxpModelTableImportInfo, DxpScheduler dxpScheduler, String addr, String cron, String owner, String author, boolean status) throws Exception;

    /**
     * Unlike the other insertOrUpdate methods, declares no checked exception.
     */
    String insertOrUpdateCycleJob(DxpScheduler xxlDxpScheduler, String nodeGuid, String cycleDate);
}
