/*
 * Fires one named job of the "DXP" group at once on the program's shared Quartz scheduler, then
 * blocks until that very firing ends and rethrows its failure. A random token in the one-off
 * trigger's data map tells this firing apart from any timed firing of the same job. A listener
 * matched to the job's key counts down a latch only for that token. The listener is always removed
 * afterwards, so repeated calls don't pile listeners onto the scheduler.
 */
package com.quaralia.dxp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.dxp.quartz.service.EpointTaskSchedule9;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

/** Runs a job of quartz_data.xml once through the program's scheduler, never beside a timed run of it. */
public final class ScheduledJobs
{
    private ScheduledJobs() {
    }

    public static void runOnce(String name) throws Exception {
        Scheduler scheduler = EpointTaskSchedule9.getScheduler();
        JobKey key = JobKey.jobKey(name, "DXP");
        // The token rides in the trigger's JobDataMap under "run"; a firing whose trigger holds
        // another value there is ignored by the listener.
        String token = UUID.randomUUID().toString();
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<JobExecutionException> error = new AtomicReference<>();
        JobListenerSupport listener = new JobListenerSupport() {
            @Override
            public String getName() {
                return "test-" + name;
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                if (token.equals(context.getTrigger().getJobDataMap().get("run"))) {
                    error.set(e);
                    done.countDown();
                }
            }
        };
        // Registered before triggerJob, so a job that ends very fast can't finish before anyone is
        // listening for it.
        scheduler.getListenerManager().addJobListener(listener, KeyMatcher.keyEquals(key));
        try {
            scheduler.triggerJob(key, new JobDataMap(Map.of("run", token)));
            // Fails after three minutes without the matching end; the finally block still removes
            // the listener either way.
            assertTrue(done.await(3, TimeUnit.MINUTES), name + " did not end");
        }
        finally {
            scheduler.getListenerManager().removeJobListener(listener.getName());
        }
        // The exception is the one Quartz handed to jobWasExecuted; null means the run ended
        // without one.
        if (error.get() != null) {
            throw error.get();
        }
    }
}
