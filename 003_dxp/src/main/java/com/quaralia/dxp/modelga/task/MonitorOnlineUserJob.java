/*
 * Quartz job that first deletes older rows from dxp_model_onlineusernum and then adds one row
 * holding the current online user count, stamped with the same time and a random UUID. One
 * MonitorOnlineUserService is used for both steps and closed in the finally block.
 */
package com.quaralia.dxp.modelga.task;

import com.quaralia.authenticator.session.OnlineUserHandler;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.task.service.MonitorOnlineUserService;

import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz does not start this job again while an earlier run of the same job detail is still going.
 */
@DisallowConcurrentExecution
public class MonitorOnlineUserJob implements Job {
	private Logger logger = Logger.getLogger(this.getClass());

	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		MonitorOnlineUserService service = new MonitorOnlineUserService();
		Date now = new Date();
		// The cutoff is worked out by the service from now, not from the stored rows.
		service.deleteByMonitortime(now);
		int onlineUserCount = OnlineUserHandler.getOnlineUserCount(false);

		Record record = new Record();
		record.set("rowguid", UUID.randomUUID().toString());
		record.set("monitorTime", now);
		record.set("userNum", onlineUserCount);
		// The table name is set on the Record so that the generic DAO insert knows where to write
		// the row.
		record.setSql_TableName("dxp_model_onlineusernum");
		try {
			service.insert(record);
			logger.info("monitorTime" + new Date() + ";userNum:" + onlineUserCount);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			service.close();
		}
	}

}
