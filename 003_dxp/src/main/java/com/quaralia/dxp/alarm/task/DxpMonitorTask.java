/*
 * Runs as a Quartz job that gathers, for each flow, a fresh monitoring snapshot and stores it as
 * one DxpMonitor row per flow. The snapshot holds the JSON structure of the source, target and
 * snapshot ("edxp") tables, the snapshot row count and the Kafka consumer lag. execute walks the
 * same flow list and type filter as DxpAlarmTask and hands each flow to insertMonitor.
 * insertMonitor picks what to collect by integration type and message queue type, then either
 * inserts a new row or updates the existing one. When it updates, it compares the new structure
 * JSON with the stored value to set the change flags that the alarm job reads. All steps share one
 * DxpJobTaskService instance.
 */
package com.quaralia.dxp.alarm.task;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpMonitor;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroupRelate;
import com.quaralia.dxp.task.service.DxpJobTaskService;
import com.quaralia.dxp.util.DxpKafkaUtil;
import com.quaralia.sso.client.util.StringUtil;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 
 * 描述：dxp数据中台监控告警配置信息采集定时任务
 *         
 *
 */
@DisallowConcurrentExecution
public class DxpMonitorTask implements Job
{
    
    private static Logger log = Logger.getLogger(DxpMonitorTask.class);
    
    /**
     * Each flow runs in its own try block. A failure in one flow is logged and the next flow is
     * still processed with the same taskService. The service is closed after each completed flow
     * and once more in finally.
     */
    public void execute(JobExecutionContext context)
            throws JobExecutionException
    {
        
        DxpJobTaskService taskService = new DxpJobTaskService();
        try {
            List<DxpFlowInfo> list = taskService.getFlowInfoListByGuid("01");
            for (DxpFlowInfo dxpFlowInfo : list) {
                if (!"2".equals(dxpFlowInfo.getIntegrationType())) {
                    try {
                        log.info(dxpFlowInfo.getRowGuid() + "流程监控采集开始");
                        insertMonitor(dxpFlowInfo.getRowGuid(),
                                dxpFlowInfo.getIntegrationType(),
                                dxpFlowInfo.getMsmQType(),
                                dxpFlowInfo.getFlowConfig(), taskService);
                        taskService.close();
                        log.info(dxpFlowInfo.getRowGuid() + "流程监控采集完成");
                    }
                    catch (Exception e) {
                        log.error(dxpFlowInfo.getRowGuid() + "流程监控采集失败", e);
                    }
                }
            }
        }
        finally {
            taskService.close();
        }
    }
    
    /**
     * 
     * 方法描述: 添加监控配置信息
     * 
     * @param flowGuid
     * @param integrationType
     * @param msmqType
     * @param flowConfig
     * @param taskService  
     */
    private void insertMonitor(String flowGuid, String integrationType,
            Integer msmqType, String flowConfig, DxpJobTaskService taskService)
            throws Exception
    {
        // These defaults stay in place for whatever the integration type does not collect. For
        // example, type "3" only sets targetField, so the saved row has an empty source and
        // snapshot structure and zero counts.
        String sourcefield = "";
        String targetField = "";
        String edxpfield = "";
        int edxpcount = 0;
        Long topiccount = 0L;
        Record config = JsonUtil.jsonToObject(flowConfig,
                Record.class);
        // The existing row is read before collecting, so the insert-or-update choice and the
        // change comparison both use the values from the previous run.
        DxpMonitor monitor = taskService.getDxpMonitorByFlowGuid(flowGuid);
        taskService.getDao().close();
        // Type "1" collects both source and target structures. For template "003" it also collects
        // the snapshot table structure and row count.
        if ("1".equals(integrationType)) {
            String fromdsid = config.getStr("fromDsid");
            String targetdsid = config.getStr("targetDsid");
            String fromTable = config.getStr("fromTableName");
            String targetTable = config.getStr("targetTableName");
            String fromdstype = config.getStr("fromDbType");
            String templateCode = config.getStr("templateCode");
            sourcefield = taskService.getFieldJson(fromdsid, fromTable);
            targetField = taskService.getFieldJson(targetdsid, targetTable);
            if ("003".equals(templateCode)) {
                String edxpTable = taskService.getEdxpTableName(fromdstype,
                        fromTable);
                // The snapshot table's structure is fetched only when a snapshot table name
                // resolves. Its row count is fetched only when that structure is non-blank. So a
                // missing snapshot table leaves edxpfield "" and edxpcount 0.
                if (StringUtil.isNotBlank(edxpTable)) {
                    edxpfield = taskService.getFieldJson(fromdsid, edxpTable);
                    if (StringUtil.isNotBlank(edxpfield)) {
                        edxpcount = taskService.getEdxpCount(fromdsid,
                                edxpTable);
                    }
                }
            }
        }
        else if ("4".equals(integrationType)) {
            // When msmqType is 1, the source side is collected like type "1", and the lag of the
            // configured topic is added to it.
            if (msmqType == 1) {
                String fromdsid = config.getStr("fromDsid");
                String fromTable = config.getStr("fromTableName");
                String fromdstype = config.getStr("fromDbType");
                String templateCode = config.getStr("templateCode");
                config.getStr("topicServerName");
                String topic = config.getStr("topic");
                config.getStr("topicUser");
                config.getStr("topicId");
                sourcefield = taskService.getFieldJson(fromdsid, fromTable);
                if ("003".equals(templateCode)) {
                    String edxpTable = taskService
                            .getEdxpTableName(fromdstype, fromTable);
                    if (StringUtil.isNotBlank(edxpTable)) {
                        edxpfield = taskService.getFieldJson(fromdsid,
                                edxpTable);
                        if (StringUtil.isNotBlank(edxpfield)) {
                            edxpcount = taskService.getEdxpCount(fromdsid,
                                    edxpTable);
                        }
                    }
                }
                EpointKafkaTopicUtil util = DxpKafkaUtil
                        .getDxpKafkaTopicUtil(null, null);
                List<DxpKafkaConsumeGroupRelate> groupList = taskService
                        .getDxpKafkaConsumeGroupRelateByGroupname(null, null,
                                topic);
                if (groupList != null && !groupList.isEmpty()) {
                    // Lag is summed over every consumer group related to the topic. A group whose
                    // lookup throws is printed and adds nothing: with lags 5 and 7 plus one
                    // failing group, topiccount becomes 12.
                    for (DxpKafkaConsumeGroupRelate group : groupList) {
                        try {
                            topiccount += util.getLagSize(topic,
                                    group.getGroupName());
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else {
                String targetTable = config.getStr("targetTableName");
                String targetDsId = config.getStr("targetDsid");
                config.getStr("kafkaIp");
                String kafkaGroupId = config.getStr("kafkaGroupId");
                String topic = config.getStr("topic");
                config.getStr("topicuser");
                targetField = taskService.getFieldJson(targetDsId, targetTable);
                EpointKafkaTopicUtil util = DxpKafkaUtil
                        .getDxpKafkaTopicUtil(null, null);
                topiccount = util.getLagSize(topic, kafkaGroupId);
            }
        }
        else if ("3".equals(integrationType)) {
            String targetTable = config.getStr("targetTableName");
            String targetDsId = config.getStr("targetDsid");
            targetField = taskService.getFieldJson(targetDsId, targetTable);
        }
        // A first snapshot has nothing to compare against, so every change flag and the CDC flag
        // start as false.
        if (monitor == null) {
            monitor = new DxpMonitor();
            monitor.setRowGuid(UUID.randomUUID().toString());
            monitor.setSourceField(sourcefield);
            monitor.setTargetfield(targetField);
            monitor.setEdxpfield(edxpfield);
            monitor.setIsSourceFieldChange(false);
            monitor.setIsEdxpChange(false);
            monitor.setIsTargetFieldChange(false);
            monitor.setIsCdcError(false);
            monitor.setCdcErrorContent("");
            monitor.setEdxpCount(edxpcount);
            monitor.setTopicCount(topiccount);
            monitor.setFlowGuid(flowGuid);
            monitor.setMonitorDate(new Date());
            taskService.insert(monitor);
        }
        else {
            // A change is flagged only when the stored flag is not already true, and the stored
            // structure is then replaced with the new one. So a difference shows up for a single
            // run. For example, if run 1 finds the JSON changed, the flag becomes true. On run 2
            // the comparison is skipped, so the flag goes back to false. A blank new structure
            // against a stored one also counts as a change.
            Boolean isSourceChange = false;
            if (sourcefield != null && monitor.getSourceField() != null
                    && (monitor.getIsSourceFieldChange() == null
                            || !monitor.getIsSourceFieldChange())) {
                isSourceChange = !sourcefield.equals(monitor.getSourceField());
            }
            Boolean isTargetChange = false;
            if (targetField != null && monitor.getTargetfield() != null
                    && (monitor.getIsTargetFieldChange() == null
                            || !monitor.getIsTargetFieldChange())) {
                isTargetChange = !targetField.equals(monitor.getTargetfield());
            }
            Boolean isEdxpChange = false;
            if (edxpfield != null && monitor.getEdxpfield() != null
                    && (monitor.getIsEdxpChange() == null
                            || !monitor.getIsEdxpChange())) {
                isEdxpChange = !edxpfield.equals(monitor.getEdxpfield());
            }
            monitor.setSourceField(sourcefield);
            monitor.setTargetfield(targetField);
            monitor.setEdxpfield(edxpfield);
            monitor.setIsSourceFieldChange(isSourceChange);
            monitor.setIsEdxpChange(isEdxpChange);
            monitor.setIsTargetFieldChange(isTargetChange);
            // The CDC error flag and text are reset on every run, and nothing in this method sets
            // them. Both counts are overwritten with this run's values, not added to the old ones.
            monitor.setIsCdcError(false);
            monitor.setCdcErrorContent("");
            monitor.setEdxpCount(edxpcount);
            monitor.setTopicCount(topiccount);
            monitor.setMonitorDate(new Date());
            taskService.update(monitor);
        }
    }
}
