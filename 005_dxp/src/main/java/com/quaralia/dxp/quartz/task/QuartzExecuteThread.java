/*
 * Makes the same QuartzExecute.execute call as QuartzExecuteJob, but on a plain thread outside
 * Quartz; a JobExecutionException is only printed.
 */
package com.quaralia.dxp.quartz.task;

import org.quartz.JobExecutionException;

public class QuartzExecuteThread extends Thread {
    private String param;

    public QuartzExecuteThread(String param)
    {
        this.param = param;
    }

    @Override
	public void run() {
		QuartzExecute execute = new QuartzExecute();
		try {
			execute.execute(param);
		} catch (JobExecutionException e) {
			e.printStackTrace();
		}
	}
    
}
