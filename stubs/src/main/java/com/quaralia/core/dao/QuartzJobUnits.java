// Stand-in for the vendor framework's end-of-job clean-up: each Quartz job run is one unit of work whose DAO connections are closed at its end.
package com.quaralia.core.dao;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.SchedulerRepository;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class QuartzJobUnits extends JobListenerSupport
{
    /** The schedulers made while the program started (the task schedule's) get this listener for all their jobs. */
    @EventListener(ApplicationReadyEvent.class)
    public void listen() throws SchedulerException {
        for (Scheduler scheduler : SchedulerRepository.getInstance().lookupAll()) {
            scheduler.getListenerManager().addJobListener(this);
        }
    }

    @Override
    public String getName() {
        return "daoUnitOfWork";
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        CommonDao.beginUnit();
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        CommonDao.endUnit();
    }
}
