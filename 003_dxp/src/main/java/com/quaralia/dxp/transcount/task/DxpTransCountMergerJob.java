/*
 * Rolls raw data-exchange statistics into day, month and year summary rows for every flow, as a
 * Quartz job. execute lists all flow guids, runs StartMerge once per flow, then calls
 * deleteTransStatus to purge old raw rows. StartMerge does nothing unless the flow has raw data
 * and its last summary update is at least 24 hours old. It then walks every calendar day from the
 * earliest exchange day to today, and rebuilds each month and each year it passes. Each method
 * creates its own DxpJobTaskService and closes that service's DAO in a finally block, so no
 * database handle is shared between them.
 */
package com.quaralia.dxp.transcount.task;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.doman.DxpTransCountMerger;
import com.quaralia.dxp.task.service.DxpJobTaskService;

import java.time.YearMonth;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz will not start a second run of the same job definition while one is still executing, so
 * two merges cannot insert or add to the same summary rows at the same time.
 */
@DisallowConcurrentExecution
public class DxpTransCountMergerJob implements Job {

    /**
     * Used only for the start and end marker lines; failures are printed with printStackTrace
     * rather than logged here.
     */
    private Logger log = Logger.getLogger(DxpTransCountMergerJob.class);

    /**
     * 程序入口
     */
    @Override
    public void execute(JobExecutionContext context)
            throws JobExecutionException {
        // The start marker is written before any database work, so it appears even when listing
        // flows fails.
        log.info(
                "DxpTransCountMergerJob---=====================交换统计日志归并开始=========================");
        // This service is only used to list the flows; each StartMerge call opens and closes its
        // own service.
        DxpJobTaskService jobTaskService = new DxpJobTaskService();
        try {
            // If this query throws, the catch below swallows it, and neither merging nor purging
            // happens on this run.
            List<String> flowguids = jobTaskService.getAllFlowGuid();
            for (String flowguid : flowguids) {
                // StartMerge catches every Exception itself, so one failing flow does not stop the
                // remaining flows or the purge.
                StartMerge(flowguid);
            }
            // Runs only after every flow has been merged in this run, so a raw row is summarised
            // before the monthly purge can remove it.
            deleteTransStatus();
            log.info(
                    "TransStatusMergeJob---=====================数据交换统计日志归并结束=========================");
        }
        catch (Exception e) {
            // The exception is printed and not rethrown, so Quartz always sees this run as
            // successful and JobExecutionException is never thrown.
            e.printStackTrace();
        }
        finally {
            // Closes the listing service's DAO whether or not listing or merging failed.
            jobTaskService.getDao().close();
        }
    }

    /**
     * 按日、月、年汇总指定流程的交换统计数据
     * 
     * @param flowguid
     */
    private void StartMerge(String flowguid) {
        // A fresh service per flow; its DAO is closed in the finally block, including after the
        // early return below.
        DxpJobTaskService jobTaskService = new DxpJobTaskService();
        // Captured once, so every row written for this flow gets the same update time, and the
        // walk ends on the same day.
        Date now = new Date();
        try {
            // Earliest day with raw data for the flow, in yyyyMMdd form, which the parse below
            // depends on.
            String minDay = jobTaskService.getMinTransDay(flowguid);
            if (StringUtil.isBlank(minDay)) {
                // A blank value means the flow has no raw data, so no summary rows are created;
                // the finally block still closes the DAO.
                return;
            }
            // 上次更新时间
            Date lastupdate = jobTaskService.getLastTransMergeUpdatetime(flowguid);
            // 默认更新时间差为25，以触发
            int datecompare = 25;
            // 上次更新时间不为空时，计算时间间隔，以小时计算。
            if (lastupdate != null) {
                // Whole hours since the last update, truncated by integer division. 23h59m gives
                // 23 and this run skips the flow, while exactly 24h gives 24 and it proceeds. The
                // default of 25 makes a flow with no previous summary always proceed.
                datecompare = (int) ((now.getTime() - lastupdate.getTime()) / 1000 / 3600);
            }
            // 若时间间隔等于大于24小时，则进入以下逻辑，更新汇总表的数据
            if (datecompare >= 24) {
                // Start of the walk. Parsing uses the same yyyyMMdd pattern that the raw day keys
                // below are built in.
                Date mintransDate = EpointDateUtil.convertString2Date(minDay, "yyyyMMdd");
                // 获取交换数据的最小年份
                int minyear = EpointDateUtil.getYearOfDate(mintransDate);
                // The walk runs to the current year inclusive.
                int toYear = EpointDateUtil.getYearOfDate(now);
                DxpTransCountMerger merger;
                // The month and day ranges are clipped only in the first and last year. Example:
                // minDay 20231115 and now 2024-02-10 visit Nov 15-30 and Dec 1-31 of 2023, then
                // Jan 1-31 and Feb 1-10 of 2024.
                for (int y = minyear; y <= toYear; ++y) {
                    // 获取数据交换的最小月份
                    int minMonth = y == minyear ? EpointDateUtil.getMonthOfDate(mintransDate) + 1 : 1;
                    // The code treats getMonthOfDate as zero-based and adds 1, so i runs from 1 to
                    // 12 as YearMonth.of below requires.
                    int toMonth = y == toYear ? EpointDateUtil.getMonthOfDate(now) + 1 : 12;
                    for (int i = minMonth; i <= toMonth; ++i) {
                        // 获取数据交换的最小日期
                        int fromDay = y == minyear && i == minMonth ? EpointDateUtil.getDayOfDate(mintransDate) : 1;
                        // For any month other than the final one, the month's real length is used,
                        // leap years included; YearMonth.of(2024, 2) gives 29.
                        int toDay = y == toYear && i == toMonth ? EpointDateUtil.getDayOfDate(now)
                                : YearMonth.of(y, i).lengthOfMonth();
                        // Every day in the range is visited on every run, including days
                        // summarised long ago; the branches below decide whether a day is
                        // inserted, topped up or left alone.
                        for (int d = fromDay; d <= toDay; ++d) {
                            // Cycle value that marks day rows; month and year rows use "month" and
                            // "year".
                            String cycle = "day";
                            // Zero-padded key such as 2024-02-05. The padding must match the
                            // yyyy-MM-dd strings it is compared with below, or today's row would
                            // never be recognised.
                            String mergeTime = y + "-" + (i < 10 ? ("0" + i) : i) + "-" + (d < 10 ? "0" + d : d);
                            // 判断是否已经存在当日的汇总数据
                            DxpTransCountMerger merger1 = jobTaskService.getMergerByFlowguidAndTypeAndTime(flowguid,
                                    cycle, mergeTime);
                            // 不存在则新增当日的汇总数据
                            if (merger1 == null) {
                                // The raw-data query takes the same day without separators, for
                                // example 20240205, matching the format of minDay.
                                Record transcount = jobTaskService.getTransCountByDay(flowguid,
                                        "" + y + (i < 10 ? ("0" + i) : i) + (d < 10 ? ("0" + d) : d));

                                // First sighting of this day: the whole day is summarised at once.
                                merger = new DxpTransCountMerger();
                                // Random UUID as the row key; the lookup above finds rows by flow,
                                // cycle and time, not by this key.
                                merger.setRowGuid(UUID.randomUUID().toString());
                                merger.setFlowGuid(flowguid);
                                merger.setCycle(cycle);
                                merger.setMergerTime(mergeTime);
                                // This timestamp becomes the lower bound for the next incremental
                                // query on this row.
                                merger.setUpdateTime(now);
                                // A null record means the day has no raw rows; a zero row is still
                                // stored, so the day is not treated as missing again.
                                if (transcount == null) {
                                    Long zero = 0L;
                                    merger.setTotalSuccess(zero);
                                    merger.setSuccessInsert(zero);
                                    merger.setSuccessUpdate(zero);
                                    merger.setSuccessDelete(zero);
                                    merger.setTotalError(zero);
                                    merger.setErrorInsert(zero);
                                    merger.setErrorUpdate(zero);
                                    merger.setErrorDelete(zero);
                                    merger.setTotalLength(0.0);
                                    merger.setTotalSeconds(zero);
                                }
                                else {
                                    // Copies the whole-day totals column by column; the column
                                    // names must match what getTransCountByDay returns.
                                    merger.setTotalSuccess(transcount.getLong("totalsuccess"));
                                    merger.setSuccessInsert(transcount.getLong("successinsert"));
                                    merger.setSuccessUpdate(transcount.getLong("successupdate"));
                                    merger.setSuccessDelete(transcount.getLong("successdelete"));
                                    merger.setTotalError(transcount.getLong("totalerror"));
                                    merger.setErrorInsert(transcount.getLong("errorinsert"));
                                    merger.setErrorUpdate(transcount.getLong("errorupdate"));
                                    merger.setErrorDelete(transcount.getLong("errordelete"));
                                    merger.setTotalLength(transcount.getDouble("totallength"));
                                    merger.setTotalSeconds(transcount.getLong("totalseconds"));
                                }
                                // Day rows are inserted once here and afterwards only changed
                                // through the additive updates below.
                                jobTaskService.insertDxpTransCountMerger(merger);
                            }
                            // 已存在当日的汇总数据时，则进入如下逻辑
                            else {
                                // 若不为最后一天,则进入如下逻辑
                                if (!mergeTime.equals(EpointDateUtil.convertDate2String(now, "yyyy-MM-dd"))) {
                                    // 若上次更新时间就在当天，则对更新时间之后的数据进行增量更新
                                    // A past-day row whose last update fell on a later day is never
                                    // touched again.
                                    if (mergeTime.equals(EpointDateUtil.convertDate2String(merger1.getUpdateTime(),
                                            "yyyy-MM-dd"))) {
                                        // The query window runs from the row's last update to the
                                        // end of that same day. Example: a last update at
                                        // 2024-02-05 10:00 adds the counts from 10:00 until the
                                        // end of the 5th.
                                        Date endday = EpointDateUtil.getEndOfDate(merger1.getUpdateTime());
                                        Record transcount = jobTaskService.getTransCountByTime(flowguid,
                                                merger1.getUpdateTime(), endday);
                                        // When the query returns null, updateTime is not advanced,
                                        // so the next run queries the same window again.
                                        if (transcount != null) {
                                            // Counts are added to the stored totals, not replaced,
                                            // because the query covers only the time after the
                                            // last update.
                                            merger1.setTotalSuccess(
                                                    merger1.getTotalSuccess() + transcount.getLong("totalsuccess"));
                                            merger1.setSuccessInsert(
                                                    merger1.getSuccessInsert() + transcount.getLong("successinsert"));
                                            merger1.setSuccessUpdate(
                                                    merger1.getSuccessUpdate() + transcount.getLong("successupdate"));
                                            merger1.setSuccessDelete(
                                                    merger1.getSuccessDelete() + transcount.getLong("successdelete"));
                                            merger1.setTotalError(
                                                    merger1.getTotalError() + transcount.getLong("totalerror"));
                                            merger1.setErrorInsert(
                                                    merger1.getErrorInsert() + transcount.getLong("errorinsert"));
                                            merger1.setErrorUpdate(
                                                    merger1.getErrorUpdate() + transcount.getLong("errorupdate"));
                                            merger1.setErrorDelete(
                                                    merger1.getErrorDelete() + transcount.getLong("errordelete"));
                                            merger1.setTotalLength(
                                                    merger1.getTotalLength() + transcount.getDouble("totallength"));
                                            merger1.setTotalSeconds(
                                                    merger1.getTotalSeconds() + transcount.getLong("totalseconds"));
                                            // Moving updateTime to now makes the next run's window
                                            // start here, so later additions do not count the same
                                            // rows twice.
                                            merger1.setUpdateTime(now);
                                            jobTaskService.updateDxpTransCountMerger(merger1);
                                        }
                                    }
                                }
                                // 若为最后一天，进行增量更新
                                else {
                                    // Today's row: the window runs from the last update to the end
                                    // of today, which picks up everything recorded since the
                                    // previous merge.
                                    Date endday = EpointDateUtil.getEndOfDate(merger1.getUpdateTime());
                                    Record transcount = jobTaskService.getTransCountByTime(flowguid,
                                            merger1.getUpdateTime(), endday);
                                    // Same additive merge as for past days; a null result leaves
                                    // the row and its update time unchanged.
                                    if (transcount != null) {
                                        merger1.setTotalSuccess(
                                                merger1.getTotalSuccess() + transcount.getLong("totalsuccess"));
                                        merger1.setSuccessInsert(
                                                merger1.getSuccessInsert() + transcount.getLong("successinsert"));
                                        merger1.setSuccessUpdate(
                                                merger1.getSuccessUpdate() + transcount.getLong("successupdate"));
                                        merger1.setSuccessDelete(
                                                merger1.getSuccessDelete() + transcount.getLong("successdelete"));
                                        merger1.setTotalError(
                                                merger1.getTotalError() + transcount.getLong("totalerror"));
                                        merger1.setErrorInsert(
                                                merger1.getErrorInsert() + transcount.getLong("errorinsert"));
                                        merger1.setErrorUpdate(
                                                merger1.getErrorUpdate() + transcount.getLong("errorupdate"));
                                        merger1.setErrorDelete(
                                                merger1.getErrorDelete() + transcount.getLong("errordelete"));
                                        merger1.setTotalLength(
                                                merger1.getTotalLength() + transcount.getDouble("totallength"));
                                        merger1.setTotalSeconds(
                                                merger1.getTotalSeconds() + transcount.getLong("totalseconds"));
                                        // Advancing the update time after adding is what keeps the
                                        // following run from adding this window again.
                                        merger1.setUpdateTime(now);
                                        jobTaskService.updateDxpTransCountMerger(merger1);
                                    }
                                }
                            }
                        }
                        // ===============================日度汇总数据更新结束===============================

                        // ===============================月度汇总数据更新开始===============================
                        // 判断月度汇总表中是否存在该月份数据
                        DxpTransCountMerger merger2 = jobTaskService.getMergerByFlowguidAndTypeAndTime(flowguid, "month",
                                y + "-" + (i < 10 ? ("0" + i) : i));
                        // Month totals come from a fresh query on the yyyy-MM key, for example
                        // 2024-02, and replace the stored values instead of adding to them, so
                        // re-running a month is harmless.
                        Record newMounthMerger = jobTaskService.getMonthTranscountMerge(flowguid,
                                y + "-" + (i < 10 ? ("0" + i) : i));
                        // 若不存在则进行新增
                        if (merger2 == null) {
                            // New month row, keyed the same way as the lookup above.
                            merger2 = new DxpTransCountMerger();
                            merger2.setRowGuid(UUID.randomUUID().toString());
                            merger2.setCycle("month");
                            merger2.setMergerTime(y + "-" + (i < 10 ? ("0" + i) : i));
                            merger2.setUpdateTime(now);
                            merger2.setFlowGuid(flowguid);
                            // No data for the month gives an all-zero row.
                            if (newMounthMerger == null) {
                                Long zero = 0L;
                                merger2.setTotalSuccess(zero);
                                merger2.setSuccessInsert(zero);
                                merger2.setSuccessUpdate(zero);
                                merger2.setSuccessDelete(zero);
                                merger2.setTotalError(zero);
                                merger2.setErrorInsert(zero);
                                merger2.setErrorUpdate(zero);
                                merger2.setErrorDelete(zero);
                                merger2.setTotalLength(0.0);
                                merger2.setTotalSeconds(zero);
                                jobTaskService.updateDxpTransCountMerger(merger2);
                            }
                            else {
                                // Copies the month aggregate column by column, using the same
                                // column names as the day rows.
                                merger2.setTotalSuccess(newMounthMerger.getLong("totalsuccess"));
                                merger2.setSuccessInsert(newMounthMerger.getLong("successinsert"));
                                merger2.setSuccessUpdate(newMounthMerger.getLong("successupdate"));
                                merger2.setSuccessDelete(newMounthMerger.getLong("successdelete"));
                                merger2.setTotalError(newMounthMerger.getLong("totalerror"));
                                merger2.setErrorInsert(newMounthMerger.getLong("errorinsert"));
                                merger2.setErrorUpdate(newMounthMerger.getLong("errorupdate"));
                                merger2.setErrorDelete(newMounthMerger.getLong("errordelete"));
                                merger2.setTotalLength(newMounthMerger.getDouble("totallength"));
                                merger2.setTotalSeconds(newMounthMerger.getLong("totalseconds"));
                            }
                            // Inserts the new month row whichever branch filled it.
                            jobTaskService.insertDxpTransCountMerger(merger2);
                        }
                        else {
                            // An existing month row is overwritten with current totals, or reset
                            // to zeros if the query now finds nothing.
                            if (newMounthMerger == null) {
                                Long zero = 0L;
                                merger2.setTotalSuccess(zero);
                                merger2.setSuccessInsert(zero);
                                merger2.setSuccessUpdate(zero);
                                merger2.setSuccessDelete(zero);
                                merger2.setTotalError(zero);
                                merger2.setErrorInsert(zero);
                                merger2.setErrorUpdate(zero);
                                merger2.setErrorDelete(zero);
                                merger2.setTotalLength(0.0);
                                merger2.setTotalSeconds(zero);
                            }
                            else {
                                merger2.setTotalSuccess(newMounthMerger.getLong("totalsuccess"));
                                merger2.setSuccessInsert(newMounthMerger.getLong("successinsert"));
                                merger2.setSuccessUpdate(newMounthMerger.getLong("successupdate"));
                                merger2.setSuccessDelete(newMounthMerger.getLong("successdelete"));
                                merger2.setTotalError(newMounthMerger.getLong("totalerror"));
                                merger2.setErrorInsert(newMounthMerger.getLong("errorinsert"));
                                merger2.setErrorUpdate(newMounthMerger.getLong("errorupdate"));
                                merger2.setErrorDelete(newMounthMerger.getLong("errordelete"));
                                merger2.setTotalLength(newMounthMerger.getDouble("totallength"));
                                merger2.setTotalSeconds(newMounthMerger.getLong("totalseconds"));
                            }
                            // Marks when the month totals were last recomputed.
                            merger2.setUpdateTime(now);
                            // Saves the recomputed totals over the existing month row.
                            jobTaskService.updateDxpTransCountMerger(merger2);
                        }
                    }
                    // ===============================月度汇总数据更新结束===============================

                    // ===============================年度汇总数据更新开始===============================
                    DxpTransCountMerger merger3 = jobTaskService.getMergerByFlowguidAndTypeAndTime(flowguid, "year",
                            y + "");
                    // Runs once per year after all its months. The year row is rebuilt from a
                    // query on the four-digit year string instead of from the month rows.
                    Record newYearMerger = jobTaskService.getYearTranscountMerge(flowguid, y + "");
                    // 若不存在则进行新增
                    if (merger3 == null) {
                        // New year row, keyed by the year number as text.
                        merger3 = new DxpTransCountMerger();
                        merger3.setRowGuid(UUID.randomUUID().toString());
                        merger3.setCycle("year");
                        merger3.setMergerTime(y + "");
                        merger3.setUpdateTime(now);
                        merger3.setFlowGuid(flowguid);
                        // No data for the year gives an all-zero row.
                        if (newYearMerger == null) {
                            Long zero = 0L;
                            merger3.setTotalSuccess(zero);
                            merger3.setSuccessInsert(zero);
                            merger3.setSuccessUpdate(zero);
                            merger3.setSuccessDelete(zero);
                            merger3.setTotalError(zero);
                            merger3.setErrorInsert(zero);
                            merger3.setErrorUpdate(zero);
                            merger3.setErrorDelete(zero);
                            merger3.setTotalLength(0.0);
                            merger3.setTotalSeconds(zero);
                            jobTaskService.updateDxpTransCountMerger(merger3);
                        }
                        else {
                            // Copies the year aggregate column by column, using the same names as
                            // the day and month rows.
                            merger3.setTotalSuccess(newYearMerger.getLong("totalsuccess"));
                            merger3.setSuccessInsert(newYearMerger.getLong("successinsert"));
                            merger3.setSuccessUpdate(newYearMerger.getLong("successupdate"));
                            merger3.setSuccessDelete(newYearMerger.getLong("successdelete"));
                            merger3.setTotalError(newYearMerger.getLong("totalerror"));
                            merger3.setErrorInsert(newYearMerger.getLong("errorinsert"));
                            merger3.setErrorUpdate(newYearMerger.getLong("errorupdate"));
                            merger3.setErrorDelete(newYearMerger.getLong("errordelete"));
                            merger3.setTotalLength(newYearMerger.getDouble("totallength"));
                            merger3.setTotalSeconds(newYearMerger.getLong("totalseconds"));
                        }
                        // Inserts the new year row whichever branch filled it.
                        jobTaskService.insertDxpTransCountMerger(merger3);
                    }
                    else {
                        // An existing year row is overwritten with fresh totals, or with zeros
                        // when the query finds nothing.
                        if (newYearMerger == null) {
                            Long zero = 0L;
                            merger3.setTotalSuccess(zero);
                            merger3.setSuccessInsert(zero);
                            merger3.setSuccessUpdate(zero);
                            merger3.setSuccessDelete(zero);
                            merger3.setTotalError(zero);
                            merger3.setErrorInsert(zero);
                            merger3.setErrorUpdate(zero);
                            merger3.setErrorDelete(zero);
                            merger3.setTotalLength(0.0);
                            merger3.setTotalSeconds(zero);
                        }
                        else {
                            merger3.setTotalSuccess(newYearMerger.getLong("totalsuccess"));
                            merger3.setSuccessInsert(newYearMerger.getLong("successinsert"));
                            merger3.setSuccessUpdate(newYearMerger.getLong("successupdate"));
                            merger3.setSuccessDelete(newYearMerger.getLong("successdelete"));
                            merger3.setTotalError(newYearMerger.getLong("totalerror"));
                            merger3.setErrorInsert(newYearMerger.getLong("errorinsert"));
                            merger3.setErrorUpdate(newYearMerger.getLong("errorupdate"));
                            merger3.setErrorDelete(newYearMerger.getLong("errordelete"));
                            merger3.setTotalLength(newYearMerger.getDouble("totallength"));
                            merger3.setTotalSeconds(newYearMerger.getLong("totalseconds"));
                        }
                        // Marks when the year totals were last recomputed.
                        merger3.setUpdateTime(now);
                        // Saves the recomputed totals over the existing year row.
                        jobTaskService.updateDxpTransCountMerger(merger3);
                    }
                }
                // ===============================年度汇总数据更新结束===============================
            }
        }
        catch (Exception e) {
            // A failure part-way through a flow is printed, and the job continues with the next
            // flow.
            e.printStackTrace();
        }
        finally {
            if (null != jobTaskService) {
                // Runs on every exit path, including the early return when the flow has no data.
                jobTaskService.getDao().close();
            }
        }
    }

    /**
     * 按上个月的同一天清除原始数据表中的交换日志
     */
    private void deleteTransStatus() {

        // Read again rather than shared with the merge, so the day-of-month check reflects when
        // the purge itself runs.
        Date now = new Date();
        // 仅在每月2号执行清理
        if (EpointDateUtil.getDayOfDate(now) == 2) {
            // Same day of the previous month. A run on 2024-03-02 passes 2024-02-02; which raw
            // rows that date selects is decided by the service queries.
            Date d = EpointDateUtil.addMonth(now, -1);
            // Declared outside the loop so the finally block can close whichever service the
            // current pass created.
            DxpJobTaskService jobTaskService = null;
            // Each pass builds a new service, counts, and deletes a batch if rows remain. The
            // continue still runs the finally block, so each pass's DAO is closed before the next
            // pass opens another.
            while (true) {
                try {
                    jobTaskService = new DxpJobTaskService();
                    // The loop only ends once this count reaches zero or a call throws.
                    int count = jobTaskService.getTransCount(d);
                    if (count > 0) {
                        // 反复删除，直到查询到的数量为0
                        jobTaskService.deletTranscount(d);
                        // Restarts the loop to count again after the delete, so deletion repeats
                        // until nothing is left.
                        continue;
                    }
                    // Reached only when the count is zero. After this the finally block closes the
                    // DAO and the return below ends the method.
                    log.info(
                            "TransStatusMergeJob---=====================数据交换统计日志异常终止=========================");
                }
                catch (Exception e) {
                    // Any failure stops the purge for this run; the finally block still closes the
                    // DAO before the method returns.
                    e.printStackTrace();
                    return;
                }
                finally {
                    if (null != jobTaskService) {
                        // Closes the DAO of the current pass; the next pass opens a new service.
                        jobTaskService.getDao().close();
                    }
                }
                // Leaves the loop after the final pass, when the count is zero.
                return;
            }
        }
    }
}
