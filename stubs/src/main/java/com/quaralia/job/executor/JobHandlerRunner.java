// Stand-in for the scheduler executor: runs the @JobHandler bean of this program named by a triggered job.
package com.quaralia.job.executor;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.job.common.vo.DagTaskVO;
import com.quaralia.job.common.vo.ReturnT;
import com.quaralia.job.executor.handler.IJobHandler;
import com.quaralia.job.executor.handler.JobContextInfo;
import com.quaralia.job.executor.handler.annotation.JobHandler;

import java.util.Collections;
import java.util.List;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class JobHandlerRunner implements ApplicationContextAware
{
    private static final Logger LOGGER = LoggerFactory.getLogger(JobHandlerRunner.class);
    private static final AtomicLong LOG_ID = new AtomicLong();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "job-handler");
        t.setDaemon(true);
        return t;
    });
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * Starts the named handler on its own thread with the given parameter; answers 500 when this
     * program has no such handler, else 200 with the run's log id.
     */
    public static ReturnT<String> trigger(String handlerName, String jobGuid, String param, Date instanceDate) {
        IJobHandler handler = findHandler(handlerName);
        if (handler == null) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "执行器中没有名为" + handlerName + "的JobHandler");
        }
        long logId = LOG_ID.incrementAndGet();
        JobContextInfo info = new JobContextInfo(jobGuid, logId, param, instanceDate, Collections.emptyMap());
        POOL.submit(unit(() -> {
            try {
                ReturnT<String> result = handler.execute(info);
                LOGGER.info("job {} ({}) ended with code {}", jobGuid, handlerName, result == null ? null : result.getCode());
            }
            catch (Throwable e) {
                LOGGER.error("job " + jobGuid + " (" + handlerName + ") failed", e);
            }
        }));
        return new ReturnT<String>(String.valueOf(logId));
    }

    /**
     * Runs the given tasks' handlers one after another on one thread, in the order given; a task
     * that fails or has no handler ends the run. Answers at once with the run's log id.
     */
    public static ReturnT<String> triggerInOrder(String dagGuid, List<DagTaskVO> tasks) {
        long logId = LOG_ID.incrementAndGet();
        POOL.submit(unit(() -> {
            for (DagTaskVO task : tasks) {
                IJobHandler handler = findHandler(task.getExecutorHandler());
                try {
                    ReturnT<String> result = handler == null ? null : handler.execute(new JobContextInfo(
                            task.getDagTaskGuid(), logId, task.getExecutorParam(), new Date(), Collections.emptyMap()));
                    if (result == null || result.getCode() != ReturnT.SUCCESS_CODE) {
                        LOGGER.warn("DAG {} stopped at task {}", dagGuid, task.getDagTaskGuid());
                        return;
                    }
                }
                catch (Throwable e) {
                    LOGGER.error("DAG " + dagGuid + " task " + task.getDagTaskGuid() + " failed", e);
                    return;
                }
            }
        }));
        return new ReturnT<String>(String.valueOf(logId));
    }

    /** A run is one unit of work: the connections its DAOs kept are closed at its end. */
    private static Runnable unit(Runnable run) {
        return () -> {
            CommonDao.beginUnit();
            try {
                run.run();
            }
            finally {
                CommonDao.endUnit();
            }
        };
    }

    private static IJobHandler findHandler(String handlerName) {
        if (context == null || handlerName == null) {
            return null;
        }
        for (String name : context.getBeanNamesForAnnotation(JobHandler.class)) {
            if (handlerName.equals(context.findAnnotationOnBean(name, JobHandler.class).value())) {
                return (IJobHandler) context.getBean(name);
            }
        }
        return null;
    }
}
