// Stand-in for the scheduler server's executor registry client: keeps executor groups in this program's memory.
package com.quaralia.job.sdk;

import com.quaralia.job.common.vo.JobGroupVO;
import com.quaralia.job.common.vo.ReturnT;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegistryClient
{
    /**
     * Static and in memory, so every RegistryClient shares the same executor groups whatever its
     * addresses, and none of them survive a restart.
     */
    private static final Map<String, JobGroupVO> GROUPS = new ConcurrentHashMap<String, JobGroupVO>();

    /**
     * Addresses, token and timeout are ignored in this stub, so no registry server is contacted.
     */
    public RegistryClient(String addresses, String accessToken) {
    }

    public RegistryClient(String addresses, String accessToken, int timeout) {
    }

    public ReturnT<JobGroupVO> findExecutor(String appName) {
        return new ReturnT<JobGroupVO>(appName == null ? null : GROUPS.get(appName));
    }

    public ReturnT<String> addExecutor(JobGroupVO group) {
        if (group.getAppName() == null || GROUPS.putIfAbsent(group.getAppName(), group) != null) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "执行器已存在或AppName为空");
        }
        return new ReturnT<String>(group.getAppName());
    }

    public ReturnT<String> updateExecutor(JobGroupVO group) {
        if (group.getAppName() == null || GROUPS.replace(group.getAppName(), group) == null) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "执行器不存在");
        }
        return new ReturnT<String>(group.getAppName());
    }

    public ReturnT<String> removeExecutor(String appName) {
        if (appName != null) {
            GROUPS.remove(appName);
        }
        return new ReturnT<String>(appName);
    }
}
