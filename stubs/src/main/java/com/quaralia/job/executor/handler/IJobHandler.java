// Stand-in for the scheduler executor's job handler base class.
package com.quaralia.job.executor.handler;

import com.quaralia.job.common.vo.ReturnT;

public abstract class IJobHandler
{
    public static final ReturnT<String> SUCCESS = new ReturnT<String>(ReturnT.SUCCESS_CODE, null);
    public static final ReturnT<String> FAIL = new ReturnT<String>(ReturnT.FAIL_CODE, null);

    public abstract ReturnT<String> execute(JobContextInfo info) throws Exception;
}
