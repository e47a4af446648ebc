/*
 * Runs as a Quartz job, never concurrently with itself, that rolls each flow's execution counts up
 * into one row per month and then prunes old execution data. execute reads the retention period in
 * days and handles each flow guid in turn. For each flow it first merges the monthly totals in
 * StartMerge, then removes old members from that flow's Redis sorted set. After the loop it
 * deletes old execution-count rows and old attachments tagged flowlog. Each helper opens and
 * closes its own task service or DAO, and every cutoff is now plus the negated retention days.
 */
package com.quaralia.dxp.executecount.task;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.database.jdbc.config.DataSourceFactory;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpExecuteCount;
import com.quaralia.dxp.task.service.DxpJobTaskService;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.job.executor.log.JobLogger;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 交换执行次数日志
 */
@DisallowConcurrentExecution
public class DxpExecutecountJob implements Job
{

    /**
     * Looked up from the container when the job instance is built, and used only to read the
     * retention setting.
     */
    private IConfigService configService = ContainerFactory.getContainInfo()
            .getComponent(IConfigService.class);

    /**
     * Any exception ends the whole run, including one from deleteRedisSchedulerLog, which has no
     * catch of its own. The remaining flows are then skipped and the two cleanups after the loop
     * do not happen. The method still returns normally, so Quartz never sees a
     * JobExecutionException.
     */
    @Override
    public void execute(JobExecutionContext context)
            throws JobExecutionException
    {
        JobLogger.log("DxpExecutecountJob---=====================交换执行次数日志归并开始=========================");
        DxpJobTaskService jobTaskService = new DxpJobTaskService();
        try {
            // The setting is parsed as a day count, with 7 as the default, and a non-numeric value
            // throws and stops the run. Negating it below turns it into an offset back from now,
            // so 7 gives a cutoff seven days ago.
            int day = Integer.parseInt(configService
                    .getFrameConfigValueByNameWithDefault("ExecutecountRetentionDay", "7"));
            JobLogger.log("TransStatusMergeJob---=====================数据交换统计日志归并,根据ExecutecountRetentionDay配置，保留"
                    + day + "天的执行记录=========================");
            // The service created here only lists the flows; StartMerge and the delete helpers
            // each create their own.
            List<String> flowguids = jobTaskService.getAllFlowGuid();
            for (String flowguid : flowguids) {
                // StartMerge swallows its own errors, so the Redis pruning for the same flow still
                // runs after a failed merge.
                StartMerge(flowguid);
                deleteRedisSchedulerLog(flowguid, day * -1);

            }
            deleteTransStatus(day * -1);
            deleteFrameAttach(day * -1);
            JobLogger.log("TransStatusMergeJob---=====================数据交换统计日志归并结束=========================");
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            jobTaskService.getDao().close();
        }

    }

    /**
     * Keeps one DxpExecuteCount row per flow and month, keyed by a yyyyMM string, and recomputes
     * them at most once per 24 hours. Each month from the flow's earliest execution to the current
     * month gets a row the first time it is seen, holding that whole month's counts. An existing
     * row is topped up from its stored update time to the end of its month, but only for the
     * current month or when that update time still lies inside the row's month. Errors are printed
     * and swallowed, so one flow cannot stop the others.
     */
    private void StartMerge(String flowguid)
    {
        DxpJobTaskService jobTaskService = new DxpJobTaskService();
        Date now = new Date();
        try {
            Date minmonth = jobTaskService.getMinExecuteDate(flowguid);
            if (minmonth == null) {
                return;
            }
            // 归并原则，每24小时刷新1次
            Date lastupdate = jobTaskService.getLastExecuteMergeUpdatetime(flowguid);
            // 25 stands for never merged: with no stored update time, the 24-hour check below
            // passes. Otherwise the gap is in whole hours, truncated, so a gap of 23h59m gives 23
            // and the flow is skipped.
            int datecompare = 25;
            if (lastupdate != null) {
                datecompare = (int) ((now.getTime() - lastupdate.getTime()) / (1000 * 60 * 60));
            }
            // 间隔大于等于24小时重算
            if (datecompare >= 24) {
                int minyear = EpointDateUtil.getYearOfDate(minmonth);
                int toYear = EpointDateUtil.getYearOfDate(now);
                for (int y = minyear; y <= toYear; y++) {
                    // Both month bounds add 1 to what getMonthOfDate returns, and i is then used
                    // directly as the calendar month in the key and in the y-i-01 date string.
                    // Only the first and last years are clipped; the years between run from 1 to
                    // 12.
                    int minMonth = y == minyear ? EpointDateUtil.getMonthOfDate(minmonth) + 1 : 1;
                    int toMonth = y == toYear ? EpointDateUtil.getMonthOfDate(now) + 1 : 12;
                    // The month is zero-padded so the key always has the yyyyMM shape: i=3 gives
                    // the year followed by 03, and i=11 the year followed by 11. The current-month
                    // check below compares against that same format.
                    for (int i = minMonth; i <= toMonth; i++) {
                        // 获得每个月的月份
                        String mergeTime = y + (i < 10 ? "0" : "") + i;
                        // 获得历史纪录
                        DxpExecuteCount merger = jobTaskService.getExecuteHistoryCount(flowguid, mergeTime);
                        if (merger == null) {
                            // 获得这个月的执行统计
                            Date mdate = EpointDateUtil.convertString2Date(y + "-" + i + "-01 00:00:00");
                            String beginday = EpointDateUtil
                                    .getBeginDateOfMonth(EpointDateUtil.convertDate2String(mdate));
                            String endday = EpointDateUtil.getEndDateOfMonth(EpointDateUtil.convertDate2String(mdate));
                            Record transcount = jobTaskService.getExecuteCountByTime(flowguid,
                                    EpointDateUtil.convertString2Date(beginday),
                                    EpointDateUtil.getEndOfDateStr(endday));
                            merger = new DxpExecuteCount();
                            merger.setRowguid(UUID.randomUUID().toString());
                            merger.setFlowguid(flowguid);
                            merger.setRecordtime(mergeTime);
                            merger.setUpdateTime(now);
                            // With no count record the row is still inserted with zeros, so on
                            // later runs the month goes through the top-up path instead of a full
                            // recount.
                            if (transcount == null) {
                                Long zero = 0L;
                                merger.setSuccessCount(zero);
                                merger.setFailureCount(zero);
                            } else {
                                merger.setSuccessCount(transcount.getLong("success"));
                                merger.setFailureCount(transcount.getLong("fail"));
                            }
                            jobTaskService.insertDxpExecutecount(merger);
                        } else {
                            // For a past month, only a row whose update time falls inside that
                            // same month can still be missing executions, so only that row is
                            // topped up from its update time to month end. A row last updated
                            // after its month closed is left unchanged.
                            if (!mergeTime.equals(EpointDateUtil.convertDate2String(now, "yyyyMM"))) {
                                // 更新已有记录
                                if (mergeTime.equals(EpointDateUtil.convertDate2String(merger.getUpdateTime(), "yyyyMM"))) {
                                    String endday = EpointDateUtil
                                            .getEndDateOfMonth(EpointDateUtil.convertDate2String(merger.getUpdateTime()));
                                    Record transcount = jobTaskService.getExecuteCountByTime(flowguid,
                                            merger.getUpdateTime(), EpointDateUtil.getEndOfDateStr(endday));
                                    // 在原来基础上增加，并记录最新的更新时间
                                    if (transcount != null) {
                                        // The counts are added to the stored totals rather than
                                        // replacing them, because the query only starts at the
                                        // previous update time. The update time moves to now only
                                        // when a count record comes back.
                                        merger.setSuccessCount(merger.getSuccessCount() + transcount.getLong("success"));
                                        merger.setFailureCount(merger.getFailureCount() + transcount.getLong("fail"));
                                        merger.setUpdateTime(now);
                                        jobTaskService.updateDxpExecutecount(merger);
                                    }

                                }
                            } else {
                                // The current month can only be the last index of the loop, so in
                                // that case the row is extended from its last update time to the
                                // end of this month.
                                if (i == toMonth) {
                                    // 这是最新的月，从上次更新时间开始进行计算。
                                    String endday = EpointDateUtil
                                            .getEndDateOfMonth(EpointDateUtil.convertDate2String(merger.getUpdateTime()));
                                    Record transcount = jobTaskService.getExecuteCountByTime(flowguid,
                                            merger.getUpdateTime(), EpointDateUtil.getEndOfDateStr(endday));
                                    if (transcount != null) {
                                        merger.setSuccessCount(merger.getSuccessCount() + transcount.getLong("success"));
                                        merger.setFailureCount(merger.getFailureCount() + transcount.getLong("fail"));
                                        merger.setUpdateTime(now);
                                        jobTaskService.updateDxpExecutecount(merger);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            if (null != jobTaskService) {
                jobTaskService.getDao().close();
            }
        }
    }

    /**
     * Repeats count-then-delete on execution-count rows older than the cutoff until the count
     * comes back zero. Each pass opens a fresh service and closes it in finally. The log line is
     * written only on that zero-count exit; an exception prints and returns without it.
     */
    private void deleteTransStatus(int day)
    {
        Date d = EpointDateUtil.addDay(new Date(), day);
        DxpJobTaskService jobTaskService = null;
        while (true) {
            try {
                jobTaskService = new DxpJobTaskService();
                int count = jobTaskService.getExecuteCount(d);
                if (count > 0) {
                    jobTaskService.deletExecutecount(d);
                } else {
                    JobLogger.log(
                            "TransStatusMergeJob---=====================数据交换统计日志异常终止=========================");
                    break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return;
            }
            finally {
                if (null != jobTaskService) {
                    jobTaskService.getDao().close();
                }
            }
        }
    }

    /**
     * Uses the flow guid as the sorted-set key and fetches members with the arguments 0 and the
     * cutoff in epoch milliseconds. It then removes those members one zrem call at a time. The
     * connection is closed in finally, but exceptions are not caught here and reach execute.
     */
    private void deleteRedisSchedulerLog(String flowGuid, int day)
    {
        Date d = EpointDateUtil.addDay(new Date(), day);
        RedisCacheUtil redisUtil = null;
        try {
            redisUtil = new RedisCacheUtil(false);
            Set<String> list = redisUtil.zrevrange(flowGuid, 0L, d.getTime());
            for (String member : list) {
                redisUtil.zrem(flowGuid, member);
            }
        }
        finally {
            if (redisUtil != null) {
                redisUtil.close();
            }
        }
    }

    /**
     * Deletes flowlog attachments older than the cutoff in rounds of at most 500, each round in
     * its own transaction on a fresh DAO. The loop ends when a select finds nothing, or when a
     * round fails; a failed round is rolled back first.
     */
    private void deleteFrameAttach(int day)
    {
        Date d = EpointDateUtil.addDay(new Date(), day);
        DataSourceConfig frameDs = DataSourceFactory.getFrameDs();
        // Abandoned-connection removal and auto-close are switched off on the frame data source
        // config so a long cleanup transaction keeps its connection.
        frameDs.setRemoveAbandoned(false);
        frameDs.setRemoveAbandonedTimeout(-1);
        frameDs.setCloseAuto(false);
        ICommonDao dao = null;
        while (true) {
            try {
                dao = CommonDao.getInstance(frameDs);
                dao.beginTransaction();
                // The flowlog tag matched here is the one CheckKettleProcessThread.saveFileToDb
                // puts on zipped batch logs.
                String sql = "select attachguid from frame_attachinfo where UPLOADDATETIME < ? and cliengtag='flowlog'";
                // The offset stays 0 in every round because the previous round's rows are already
                // deleted and committed.
                List<String> list = dao.findList(sql, 0, 500, String.class, d);
                if (null == list || list.isEmpty()) {
                    break;
                }
                for (int i = 0; i < list.size(); i++) {
                    boolean batchCommit = false;
                    // batchCommit is true only for the final guid of the round, for both tables.
                    if (i == list.size() - 1) {
                        batchCommit = true;
                    }
                    dao.deleteBatch("frame_attachinfo", "attachguid", list.get(i), batchCommit);
                    dao.deleteBatch("frame_attachstorage", "attachguid", list.get(i), batchCommit);
                }
                dao.commitTransaction();
                JobLogger.log("成功删除" + list.size() + "条数据");
            }
            catch (Exception e) {
                e.printStackTrace();
                dao.rollBackTransaction();
                break;
            }
            finally {
                if (null != dao) {
                    dao.close();
                }
            }
        }
    }
}
