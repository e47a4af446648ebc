// Stand-in for the scheduler server's job client: keeps jobs, cycle jobs and DAGs in this program's memory and runs a triggered job's @JobHandler bean here.
package com.quaralia.job.sdk;

import com.quaralia.job.common.vo.CycleJobInfoVO;
import com.quaralia.job.common.vo.DagEdgeVO;
import com.quaralia.job.common.vo.DagInstanceVO;
import com.quaralia.job.common.vo.DagProcessVO;
import com.quaralia.job.common.vo.DagTaskVO;
import com.quaralia.job.common.vo.JobInfoVO;
import com.quaralia.job.common.vo.PageData;
import com.quaralia.job.common.vo.ReturnT;
import com.quaralia.job.executor.JobHandlerRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EpointJobClient
{
    /** Code the server answers for a DAG process it does not hold. */
    public static final int PROCESS_NOT_FOUND = 5991;

    /**
     * Static, so every client built here shares one store whatever addresses it was given, and the
     * jobs, cycle jobs and DAGs last only as long as the JVM; a client of the real server would
     * find them held on the server.
     */
    private static final Map<String, JobInfoVO> JOBS = new ConcurrentHashMap<String, JobInfoVO>();
    private static final Map<String, CycleJobInfoVO> CYCLE_JOBS = new ConcurrentHashMap<String, CycleJobInfoVO>();
    private static final Map<String, DagProcessVO> PROCESSES = new ConcurrentHashMap<String, DagProcessVO>();
    private static final Map<String, DagTaskVO> DAG_TASKS = new ConcurrentHashMap<String, DagTaskVO>();
    private static final List<DagEdgeVO> DAG_EDGES = new CopyOnWriteArrayList<DagEdgeVO>();

    /**
     * The addresses and access token are ignored in this stub, as is the timeout of the
     * constructor below, so no request leaves the process, unlike a client that calls the server
     * at those addresses.
     */
    public EpointJobClient(String addresses, String accessToken) {
    }

    public EpointJobClient(String addresses, String accessToken, int timeout) {
    }

    private static <T> ReturnT<T> fail(String msg) {
        return new ReturnT<T>(ReturnT.FAIL_CODE, msg);
    }

    private static <T> ReturnT<String> add(Map<String, T> map, String guid, T value) {
        if (guid == null || map.putIfAbsent(guid, value) != null) {
            return fail("新增失败");
        }
        return new ReturnT<String>(guid);
    }

    private static <T> ReturnT<String> update(Map<String, T> map, String guid, T value) {
        if (guid == null || map.replace(guid, value) == null) {
            return fail("更新失败，" + guid + "不存在");
        }
        return new ReturnT<String>(guid);
    }

    private static ReturnT<String> setTriggerStatus(JobInfoVO job, String guid, int status) {
        if (job == null) {
            return fail("任务" + guid + "不存在");
        }
        job.setTriggerStatus(status);
        return new ReturnT<String>(guid);
    }

    // plain jobs

    public ReturnT<String> addJob(JobInfoVO job) {
        return add(JOBS, job.getJobGuid(), job);
    }

    public ReturnT<String> updateJob(JobInfoVO job) {
        JobInfoVO old = job.getJobGuid() == null ? null : JOBS.get(job.getJobGuid());
        if (old != null) {
            job.setTriggerStatus(old.getTriggerStatus());
        }
        return update(JOBS, job.getJobGuid(), job);
    }

    public ReturnT<JobInfoVO> findJob(String jobGuid) {
        return new ReturnT<JobInfoVO>(jobGuid == null ? null : JOBS.get(jobGuid));
    }

    public ReturnT<String> removeJob(String jobGuid) {
        if (jobGuid != null) {
            JOBS.remove(jobGuid);
        }
        return new ReturnT<String>(jobGuid);
    }

    public ReturnT<String> startJob(String jobGuid) {
        return setTriggerStatus(jobGuid == null ? null : JOBS.get(jobGuid), jobGuid, 1);
    }

    public ReturnT<String> stopJob(String jobGuid) {
        return setTriggerStatus(jobGuid == null ? null : JOBS.get(jobGuid), jobGuid, 0);
    }

    /** Runs the job's handler once now; a blank param falls back to the job's own parameter. */
    public ReturnT<String> triggerJob(String jobGuid, String param) {
        JobInfoVO job = jobGuid == null ? null : JOBS.get(jobGuid);
        if (job == null) {
            return fail("任务" + jobGuid + "不存在");
        }
        String runParam = param == null || param.isEmpty() ? job.getExecutorParam() : param;
        return JobHandlerRunner.trigger(job.getExecutorHandler(), jobGuid, runParam, new Date());
    }

    /** Jobs and cycle jobs of an executor group, filtered by the non-null arguments. */
    public ReturnT<PageData<JobInfoVO>> pageJobList(int start, int length, String groupName, String jobDesc,
            String executorHandler, String author, Integer triggerStatus) {
        List<JobInfoVO> all = new ArrayList<JobInfoVO>(JOBS.values());
        all.addAll(CYCLE_JOBS.values());
        List<JobInfoVO> found = new ArrayList<JobInfoVO>();
        for (JobInfoVO job : all) {
            if ((groupName == null || groupName.equals(job.getGroupName()))
                    && (jobDesc == null || job.getJobDesc() != null && job.getJobDesc().contains(jobDesc))
                    && (executorHandler == null || executorHandler.equals(job.getExecutorHandler()))
                    && (author == null || author.equals(job.getAuthor()))
                    && (triggerStatus == null || triggerStatus == job.getTriggerStatus())) {
                found.add(job);
            }
        }
        int from = Math.min(Math.max(start, 0), found.size());
        int to = Math.min(from + Math.max(length, 0), found.size());
        return new ReturnT<PageData<JobInfoVO>>(new PageData<JobInfoVO>(found.size(), found.subList(from, to)));
    }

    // cycle jobs

    public ReturnT<String> addCycleJob(CycleJobInfoVO job) {
        return add(CYCLE_JOBS, job.getJobGuid(), job);
    }

    public ReturnT<String> updateCycleJob(CycleJobInfoVO job) {
        return update(CYCLE_JOBS, job.getJobGuid(), job);
    }

    public ReturnT<CycleJobInfoVO> findCycleJob(String jobGuid) {
        return new ReturnT<CycleJobInfoVO>(jobGuid == null ? null : CYCLE_JOBS.get(jobGuid));
    }

    public ReturnT<String> startCycleJob(String jobGuid) {
        return setTriggerStatus(jobGuid == null ? null : CYCLE_JOBS.get(jobGuid), jobGuid, 1);
    }

    public ReturnT<String> stopCycleJob(String jobGuid) {
        return setTriggerStatus(jobGuid == null ? null : CYCLE_JOBS.get(jobGuid), jobGuid, 0);
    }

    /** Instances are not queued by time here, so there are none waiting to delete. */
    public ReturnT<String> deleteWatingForScheduleCycleInstance(String jobGuid) {
        return new ReturnT<String>(jobGuid);
    }

    /** Instances are not queued by time here, so today's schedule adds none. */
    public ReturnT<String> createTodayCompensateCycleInstance(String jobGuid, String jobName, String operator) {
        if (jobGuid == null || !CYCLE_JOBS.containsKey(jobGuid)) {
            return fail("任务" + jobGuid + "不存在");
        }
        return new ReturnT<String>(jobGuid);
    }

    /** Runs the cycle job's handler once now for the given instance date; answers the run's log id. */
    public ReturnT<Integer> createOneCompensateCycleInstance(String jobGuid, Date instanceDate, String desc,
            String operator) {
        CycleJobInfoVO job = jobGuid == null ? null : CYCLE_JOBS.get(jobGuid);
        if (job == null) {
            return fail("任务" + jobGuid + "不存在");
        }
        ReturnT<String> run = JobHandlerRunner.trigger(job.getExecutorHandler(), jobGuid, job.getExecutorParam(),
                instanceDate);
        return run.success() ? new ReturnT<Integer>(Integer.valueOf(run.getContent())) : fail(run.getMsg());
    }

    // DAG processes, tasks and edges

    public ReturnT<DagProcessVO> findProcess(String dagGuid) {
        DagProcessVO process = dagGuid == null ? null : PROCESSES.get(dagGuid);
        return process != null ? new ReturnT<DagProcessVO>(process)
                : new ReturnT<DagProcessVO>(PROCESS_NOT_FOUND, "DAG流程" + dagGuid + "不存在");
    }

    public ReturnT<String> addProcess(DagProcessVO process) {
        return add(PROCESSES, process.getDagGuid(), process);
    }

    public ReturnT<String> updateProcess(DagProcessVO process) {
        return update(PROCESSES, process.getDagGuid(), process);
    }

    public ReturnT<String> removeProcess(String dagGuid) {
        if (dagGuid != null) {
            PROCESSES.remove(dagGuid);
            DAG_TASKS.values().removeIf(t -> dagGuid.equals(t.getDagGuid()));
            DAG_EDGES.removeIf(e -> dagGuid.equals(e.getDagGuid()));
        }
        return new ReturnT<String>(dagGuid);
    }

    public ReturnT<String> startDagProcess(String dagGuid) {
        return setDagTriggerStatus(dagGuid, 1);
    }

    public ReturnT<String> stopDagProcess(String dagGuid) {
        return setDagTriggerStatus(dagGuid, 0);
    }

    /** Runs the DAG's tasks once now, each after the tasks its edges start from (an edge's start task first). */
    public ReturnT<String> triggerDagProcess(String dagGuid) {
        if (dagGuid == null || !PROCESSES.containsKey(dagGuid)) {
            return new ReturnT<String>(PROCESS_NOT_FOUND, "DAG流程" + dagGuid + "不存在");
        }
        List<DagTaskVO> left = new ArrayList<DagTaskVO>();
        for (DagTaskVO task : DAG_TASKS.values()) {
            if (dagGuid.equals(task.getDagGuid())) {
                left.add(task);
            }
        }
        List<DagTaskVO> order = new ArrayList<DagTaskVO>();
        while (!left.isEmpty()) {
            DagTaskVO next = null;
            for (DagTaskVO task : left) {
                boolean ready = true;
                for (DagEdgeVO edge : DAG_EDGES) {
                    if (task.getDagTaskGuid().equals(edge.getEndTaskGuid())) {
                        for (DagTaskVO other : left) {
                            ready &= !other.getDagTaskGuid().equals(edge.getStartTaskGuid());
                        }
                    }
                }
                if (ready) {
                    next = task;
                    break;
                }
            }
            if (next == null) {
                return fail("DAG流程" + dagGuid + "有环");
            }
            left.remove(next);
            order.add(next);
        }
        return JobHandlerRunner.triggerInOrder(dagGuid, order);
    }

    private ReturnT<String> setDagTriggerStatus(String dagGuid, int status) {
        DagProcessVO process = dagGuid == null ? null : PROCESSES.get(dagGuid);
        if (process == null) {
            return fail("DAG流程" + dagGuid + "不存在");
        }
        process.setDagTriggerStatus(status);
        return new ReturnT<String>(dagGuid);
    }

    /** Tasks and edges are read live, so there is nothing to reload. */
    public ReturnT<String> refreshProcess(String dagGuid) {
        return new ReturnT<String>(dagGuid);
    }

    public ReturnT<DagTaskVO> findDagTask(String dagTaskGuid) {
        return new ReturnT<DagTaskVO>(dagTaskGuid == null ? null : DAG_TASKS.get(dagTaskGuid));
    }

    public ReturnT<String> addDagTask(DagTaskVO task) {
        return add(DAG_TASKS, task.getDagTaskGuid(), task);
    }

    public ReturnT<String> updateDagTask(DagTaskVO task) {
        return update(DAG_TASKS, task.getDagTaskGuid(), task);
    }

    public ReturnT<String> removeDagTask(String dagTaskGuid) {
        if (dagTaskGuid != null) {
            DAG_TASKS.remove(dagTaskGuid);
            DAG_EDGES.removeIf(e -> dagTaskGuid.equals(e.getStartTaskGuid()) || dagTaskGuid.equals(e.getEndTaskGuid()));
        }
        return new ReturnT<String>(dagTaskGuid);
    }

    public ReturnT<String> addDagEdge(DagEdgeVO edge) {
        DAG_EDGES.add(edge);
        return new ReturnT<String>(edge.getDagGuid());
    }

    /** DAG processes are not run by time here, so no instance is ever listed. */
    public ReturnT<PageData<DagInstanceVO>> pageProcessInstanceList(int start, int length, String dagGuid,
            Integer status, Date startTime, Date endTime) {
        return new ReturnT<PageData<DagInstanceVO>>(new PageData<DagInstanceVO>(0, new ArrayList<DagInstanceVO>()));
    }
}
