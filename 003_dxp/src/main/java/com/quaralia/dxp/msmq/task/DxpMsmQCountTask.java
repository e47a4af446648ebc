/*
 * Quartz job that goes through each running message-queue flow the service lists and fetches that
 * batch's runtime counts as a JSON string. It then upserts one DxpTranscount row per batch number
 * and raises an alarm when errors were counted. One DxpJobTaskService serves the whole loop and is
 * closed at the end. Each batch has its own try block, so one bad batch is logged and the next is
 * still processed. getSecond and getLengthKb turn unit-suffixed text into seconds and kilobytes.
 */
package com.quaralia.dxp.msmq.task;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.doman.DxpTranscount;
import com.quaralia.dxp.task.service.DxpJobTaskService;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@DisallowConcurrentExecution
public class DxpMsmQCountTask implements Job
{

   
    private static final Logger log = Logger.getLogger(DxpMsmQCountTask.class);

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // Shared by the lookups, inserts, updates and alarms below, and closed in the outer
        // finally.
        DxpJobTaskService taskService = new DxpJobTaskService();
        try {
            // 获取自身数据库在运行的消息队列流程
            List<DxpSchedulerLog> list = taskService.getRuningMsmQFlowInfoList();
            // 访问节点rest服务，获取运行数量信息
            for (DxpSchedulerLog dxpSchedulerLog : list) {
                String serverGuid = dxpSchedulerLog.getServerGuid();
                String batchNum = dxpSchedulerLog.getBatchNum();
                try {
                // 获取流程状态维护运行时状态
                String transCount = taskService.getTransCount(serverGuid, batchNum);
                log.info(batchNum + "获取的运行时数量情况：" + transCount);
                // A blank reply or an empty JSON object means there are no counts; the batch is
                // logged as an error and no row is written.
                if (StringUtil.isNotBlank(transCount) && !"{}".equals(transCount)) {
                    Record record = JsonUtil.jsonToObject(transCount, Record.class);
                    // The first sighting of a batch inserts a row with a fresh UUID and the flow
                    // guid. Later runs overwrite the same row's totals with the latest figures
                    // instead of adding to them.
                    DxpTranscount count = taskService.getDxpTransCountByBatchNum(batchNum);
                    if (count == null) {
                        count = new DxpTranscount();
                        count.setRowGuid(UUID.randomUUID().toString());
                        count.setFlowGuid(dxpSchedulerLog.getFlowGuid());
                        count.setBatchNum(batchNum);
                        count.setTotalSuccess(record.getInt("totalSuccess"));
                        count.setSuccessInsert(record.getInt("successInsert"));
                        count.setSuccessUpdate(record.getInt("successUpdate"));
                        count.setSuccessDelete(record.getInt("successDelete"));
                        count.setTotalError(record.getInt("totalError"));
                        count.setErrorInsert(record.getInt("errorInsert"));
                        count.setErrorUpdate(record.getInt("errorUpdate"));
                        count.setErrorDelete(record.getInt("errorDelete"));
                        // successLength is converted to kilobytes and totalTime to seconds by the
                        // helpers below.
                        count.setTotalLength(getLengthKb(record.getStr("successLength")));
                        count.setTotalSeconds(getSecond(record.getStr("totalTime")));
                        taskService.getDao().insert(count);
                        // Committing after each batch keeps earlier batches stored even if a later
                        // one fails.
                        taskService.getDao().commitTransaction();
                    }
                    else {
                        count.setTotalSuccess(record.getInt("totalSuccess"));
                        count.setSuccessInsert(record.getInt("successInsert"));
                        count.setSuccessUpdate(record.getInt("successUpdate"));
                        count.setSuccessDelete(record.getInt("successDelete"));
                        count.setTotalError(record.getInt("totalError"));
                        count.setErrorInsert(record.getInt("errorInsert"));
                        count.setErrorUpdate(record.getInt("errorUpdate"));
                        count.setErrorDelete(record.getInt("errorDelete"));
                        count.setTotalLength(getLengthKb(record.getStr("successLength")));
                        count.setTotalSeconds(getSecond(record.getStr("totalTime")));
                        taskService.getDao().update(count);
                        taskService.getDao().commitTransaction();
                    }
                    // The check runs on every poll, so a batch whose error total stays above zero
                    // gets a new alarm each time the job runs.
                    if(count.getTotalError()>0)
                    {
                    	taskService.insertAlarm("04", dxpSchedulerLog.getFlowGuid(), batchNum, "流程数据异常，请及时排查");
                    }
                }
                else {
                    log.error(batchNum + "获取的运行时数量情况为空，flowGuid：" + dxpSchedulerLog.getFlowGuid());
                }
                }
                catch (Exception e) {
                    log.error(batchNum + "处理运行时数量异常，flowGuid：" + dxpSchedulerLog.getFlowGuid(), e);
                }
            }
        }
        catch (Exception e) {
            // Reached when listing the running flows fails; nothing is processed in that run.
            log.error("", e);
        }
        finally {
            taskService.close();
        }
    }

    /**
     * Strips one unit suffix and scales to whole seconds, truncating fractions: '45秒' gives 45,
     * '1.5分钟' gives 90, '2小时' gives 7200. Text with none of these units returns 0. Mixed text such
     * as '1分钟30秒' matches the seconds branch first and parseDouble throws.
     */
    private Long getSecond(String totalTime) {
        if (totalTime.contains("秒")) {
            Double second = Double.parseDouble(totalTime.replace("秒", ""));
            return second.longValue();
        }
        else if (totalTime.contains("分钟")) {
            Double second = Double.parseDouble(totalTime.replace("分钟", "")) * 60;
            return second.longValue();
        }
        else if (totalTime.contains("小时")) {
            Double second = Double.parseDouble(totalTime.replace("小时", "")) * 60 * 60;
            return second.longValue();
        }
        return 0L;
    }

    /**
     * Strips one unit suffix and scales to kilobytes: '512KB' gives 512.0, '2MB' gives 2048.0,
     * '1GB' gives 1048576.0. Any other unit, bytes included, returns 0.0.
     */
    private Double getLengthKb(String totalLength) {
        if (totalLength.contains("KB")) {
            return Double.parseDouble(totalLength.replace("KB", ""));
        }
        else if (totalLength.contains("MB")) {
            return Double.parseDouble(totalLength.replace("MB", "")) * 1024;
        }
        else if (totalLength.contains("GB")) {
            return Double.parseDouble(totalLength.replace("GB", "")) * 1024 * 1024;
        }
        return 0.0d;
    }
}
