/*
 * Builds and stores an API-to-table integration flow: a transformation that calls an HTTP
 * endpoint, parses its JSON reply and writes the rows into a target table, plus a job that runs
 * that transformation. createAPIFlow checks the node, replaces any earlier flow with the same
 * guid, and gets the transformation from getSyncApiTrans. It saves the transformation XML as a
 * .ktr attachment, wraps it in a start→transformation→success job, and saves the job and monitor
 * records through the inherited insertJob and insertMonitor. Any failure after the node check is
 * caught and still leaves a flow record under flowGuid.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.assembly.domain.KeyLink;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.JobAssemblyUtil;
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.systemdata.SystemDataTypes;

public class ApiDefaultParamApiImpl extends BaseTemplate implements TemplateApi
{

    @Override
    public String createAPIFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String apiUrl,
            String targetTable, DataBaseApi targetDbApi, ViewDataSource targetDs, List<ColumnLink> list,
            List<Record> addColumnList, DxpScheduler dxpScheduler, String transModels, String isTruncate,
            String httpMethod, String contentType, String body, String pageSizeField, String indexField, String groupid,
            String rowset, int memory, int outputCommitSize, int insertCommitSize, String header,
            String incrementMode, String timestampField, String returnTimestamp)
    {
        // Label that prefixes the returned message; it switches to the modify label below once an
        // existing flow is found.
        String operatype = "创建";
        String hdpType = ConfigUtil.getConfigValue("hdpType");

        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpNodeService nodeService = new DxpNodeService();
        FrameAttachInfoNewService9 frameAttachInfoNewService = new FrameAttachInfoNewService9();
        DxpNode node = nodeService.getNodeByGuid(nodeGuid);
        // Returns before anything is read or deleted, so a bad node guid leaves earlier flow data
        // intact.
        if (node == null)
        {
            return "创建失败！节点不存在";
        }
        // 判断该集成是否存在
        DxpFlowInfo flowInfo = null;
        Boolean isDagChild = false;

        if (StringUtil.isNotBlank(flowGuid))
        {
            flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid);
        }
        if (flowInfo == null)
        {
            // A guid that was given but matches no flow is kept as the new flow's guid; only a
            // blank one gets a fresh UUID.
            if (StringUtil.isBlank(flowGuid))
            {
                flowGuid = UUID.randomUUID().toString();
            }
        }
        else
        { // 存在则删除所有上一次数据
            operatype = "修改";
            // The DAG-child flag is read before deletion so the rebuilt flow keeps it, both on
            // success and in the error record.
            isDagChild = flowInfo.getIsDagChild();
            flowInfoService.deleteFlowById(flowGuid);
        }

        String jobName = flowName + "_API";
        String transName = flowName + "_API";
        TransMeta meta;
        JobMeta jobMeta;

        try
        {
            // 目标数据库链接
            DatabaseMeta targetDbMeta = targetDbApi.getDatabaseMeta();

            // 涉及的数据库链接
            List<DatabaseMeta> databaseMetaList = new ArrayList<DatabaseMeta>();
            databaseMetaList.add(targetDbMeta);
            String targetSchemaName = targetDbApi.getSchemaName();

            PluginRegistry plugin = PluginRegistry.getInstance();
            // Table and field names are passed through the target database API first, so the steps
            // built below use names in that database's form.
            targetTable = targetDbApi.getTableName(targetTable);
            list = targetDbApi.getFieldName(list);

            // 1.生成转换
            meta = getSyncApiTrans(transName, targetTable, targetSchemaName, apiUrl, httpMethod, contentType, body,
                    databaseMetaList, plugin, targetDbMeta, list, addColumnList, isTruncate, rowset, outputCommitSize,
                    insertCommitSize, header);
            // 转换字符串
            String transMetaXml = meta.getXML();
            // The transformation XML is streamed as UTF-8 into an attachment named after the
            // transformation; insertTrans links that attachment guid to the flow.
            InputStream in = IOUtils.toInputStream(transMetaXml, "UTF-8");
            // 将转换信息保存至附件中
            FrameAttachInfo transAttachInfo = flowInfoService.saveFileToDb(in, transName + ".ktr", flowGuid,
                    frameAttachInfoNewService);
            flowInfoService.insertTrans(flowGuid, transName, 1, transAttachInfo.getAttachGuid());

            // 2.生成作业
            Map<String, String> paramterValues = new HashMap<String, String>();
            // The source org parameter is left empty and the target org comes from targetDs; both
            // become job parameters.
            paramterValues.put("FROMOUGUID", "");
            paramterValues.put("TARGETOUGUID", targetDs.getOuGuid());
            jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            // 创建start，转换，success节点
            JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
            // The job entry points to the transformation by the same name in the job's own
            // directory, which matches the .ktr name saved above.
            JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, transName, transName,
                    "${Internal.Entry.Current.Directory}/", 300, 300);
            JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 500, 300);
            // 串联
            JobAssemblyUtil.createJobHop(jobMeta, start, trans, true, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans, success, false, true);
            // 3.保存job
            insertJob(jobMeta, flowInfoService, frameAttachInfoNewService, flowGuid, flowName, node, flowConfig,
                    hdpType, null, targetDs, dxpScheduler, groupid, "", memory, isDagChild);
            // 4.保存监控
            insertMonitor(flowGuid, "", flowConfig, null, targetTable, targetDbApi, false, false);
        }
        catch (Exception e)
        {
            // Any exception from the build or save steps ends here, so callers get a message
            // string rather than an exception.
            e.printStackTrace();
            log.error("", e);
            // Writes a flow record with the shown status values and the target data source id, so
            // a failed build is still recorded under flowGuid.
            flowInfoService.insertFlowInfo(flowGuid, flowName, "", targetDs.getOuGuid(), nodeGuid, "01", flowConfig, "",
                    groupid, hdpType, "", "3", null, 3, 0, memory, null, targetDs.getDsID(), isDagChild);
            return operatype + "流程异常：" + e.getMessage();
        }
        return operatype + "成功";
    }

    @Override
    protected String getIntegrationType()
    {
        // Reports the API integration type for this template.
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_API;
    }

    protected TransMeta getSyncApiTrans(String transName, String targetTable, String targetSchemaName, String url,
            String httpMethod, String contentType, String body, List<DatabaseMeta> databaseMetaList,
            PluginRegistry plugin, DatabaseMeta targetDbMeta, List<ColumnLink> list, List<Record> addColumnList,
            String isTruncate, String rowset, int outputCommitSize, int insertCommitSize, String header)
    {
        // rowset must be numeric; otherwise parseInt throws and createAPIFlow reports it as a flow
        // error.
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, Integer.parseInt(rowset));
        meta.setDatabases(databaseMetaList);
        // 参数化属性
        List<Record> variable = new ArrayList<Record>();
        Record rec = new Record();
        // The request body becomes a constant field named body in the generated row; the REST step
        // below reads its payload from that field name.
        rec.put("field_name", "body");
        rec.put("field_type", "String");
        rec.put("field_format", "");
        rec.put("field_value", body);
        rec.put("field_nullif", false);
        variable.add(rec);
        // 请求头处理
        String[] headerStr = null;
        if (StringUtil.isNotBlank(header))
        {
            // Only the whole string is trimmed, so in "a=1, b=2" the second header name keeps its
            // leading space.
            headerStr = header.trim().split(",");
        }
        Record headerRec = null;
        String[] headerField = null;
        String[] headerName = null;
        // The length check matters because a header of only commas, such as ",", splits to an
        // empty array and adds no header fields.
        if (headerStr != null && headerStr.length > 0)
        {
            headerField = new String[headerStr.length];
            headerName = new String[headerStr.length];
            headerRec = new Record();
            for (int i = 0; i < headerStr.length; i++)
            {
                // Each comma-separated entry must contain "=". Without one, index [1] throws, and
                // the exception is caught in createAPIFlow as a flow error. Everything after the
                // first "=" is kept, so "token=abc" gives field token with value abc, and "k=a=b"
                // gives value a=b. A repeated name keeps the last value in
                // headerRec but appears twice in headerField.
                headerRec.put(headerStr[i].split("=")[0], headerStr[i].split("=", 2)[1]);
                headerField[i] = headerStr[i].split("=")[0];
                // headerField and headerName hold the same names, so each header is sent under its
                // own name and read from the same-named row field.
                headerName[i] = headerStr[i].split("=")[0];
            }

            // Each distinct header becomes a further constant String field of the generated row,
            // holding that header's value.
            Iterator<Map.Entry<String, Object>> iterator = headerRec.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, Object> entry = iterator.next();
                Record rechead = new Record();
                rechead.put("field_name", entry.getKey());
                rechead.put("field_type", "String");
                rechead.put("field_format", "");
                rechead.put("field_value", entry.getValue());
                rechead.put("field_nullif", false);
                variable.add(rechead);
            }
        }

        // 生成记录
        int x = 100;
        // One row is generated, so the API is called once per run.
        StepMeta generateRows = TransAssemblyUtil.createGenerateRows(meta, plugin, "生成记录", "1", variable, x, 300);
        List<StepMeta> stepList = new ArrayList<StepMeta>();
        // 新增字段
        if (addColumnList != null && !addColumnList.isEmpty())
        {
            List<Record> timeFields = new ArrayList<Record>();
            for (Record column : addColumnList)
            {
                // Each UUID column gets its own random-value step, while every other added column
                // is collected into a single system-data step that fills it with the system date.
                if ("UUID".equals(column.getStr("type")))
                {
                    // x moves 100 to the right per added step; with two UUID columns and one date
                    // column it goes 100, 200, 300, 400, so the REST step lands at 500, JSON input
                    // at 600, output at 700 and the log steps at 800.
                    x = x + 100;
                    List<Record> fields = new ArrayList<Record>();
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", 5);
                    fields.add(field);
                    StepMeta uuidstep = TransAssemblyUtil.createRandomValue(meta, plugin,
                            "生成随机数_" + column.getStr("field"), fields, x, 300);
                    stepList.add(uuidstep);
                }
                else
                {
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", SystemDataTypes.TYPE_SYSTEM_INFO_SYSTEM_DATE);
                    timeFields.add(field);
                }
            }
            if (timeFields != null && !timeFields.isEmpty())
            {
                x = x + 100;
                // 获取系统信息
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);
            }
        }
        // epoint rest
        StepMeta epointRest = TransAssemblyUtil.createEpointRestMeta(meta, plugin, "Epoint Rest", url, false, null,
                httpMethod, "body", contentType, "epointapi", headerField, headerName, null, null, null, null,
                x + 100, 300);
        StepMeta epointJson = TransAssemblyUtil.createEpointJsonInputMeta(meta, plugin, "Epoint Jsoninput", "epointapi",
                list, x + 200, 300);
        StepMeta outMeta = new StepMeta();
        // Only the exact value "Y" selects plain table output; any other value, null included,
        // selects insert/update.
        if ("Y".equals(isTruncate))
        {
            for (ColumnLink clink : list)
            {
                // After this loop each link's source name equals its target name, so the output
                // step reads stream fields under the target column names.
                clink.setSourceField(clink.getTargetField());
            }
            // 表输出
            outMeta = TransAssemblyUtil.createTableOutput(meta, plugin, "表输出", targetDbMeta, targetSchemaName,
                    outputCommitSize, true, true, true, list, targetTable, false, null, x + 300, 300);
        }
        else
        {
            for (ColumnLink clink : list)
            {
                clink.setSourceField(clink.getTargetField());
            }
            // Key links come only from columns flagged as primary key; with none flagged,
            // keycolumns is passed empty.
            List<KeyLink> keycolumns = new ArrayList<KeyLink>();
            for (ColumnLink clink : list)
            {
                if (clink.getIsPk())
                {
                    KeyLink klink = new KeyLink();
                    klink.setSourceField1(clink.getSourceField());
                    klink.setTargetField(clink.getTargetField());
                    klink.setComparator("=");
                    keycolumns.add(klink);
                }
            }
            // 插入更新
            outMeta = TransAssemblyUtil.createInsertUpdate(meta, plugin, "插入 / 更新", targetDbMeta, targetSchemaName,
                    targetTable, String.valueOf(insertCommitSize), keycolumns, list, false, x + 300, 300);
        }
        // 获取转换状态日志信息
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", targetTable, 1, 0,
                list, x + 400, 300);
        // translink is the same list object, so the dierrormsg entry is appended to list itself
        // after the first log step was built from it.
        List<ColumnLink> translink = list;
        ColumnLink tlink = new ColumnLink();
        // dierrormsg is the error description field that the step error handling below writes, and
        // the second log step receives it with the column links.
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", targetTable, 2, 0,
                translink, x + 400, 400);

        // Added-column steps run in the order they were collected, between the generated row and
        // the REST call; with none, the row goes straight to the REST step.
        if (stepList != null && !stepList.isEmpty())
        {
            for (int i = 0; i < stepList.size(); i++)
            {
                if (i == 0)
                {
                    TransAssemblyUtil.createTransHop(meta, generateRows, stepList.get(i));
                }
                else
                {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), epointRest);
        }
        else
        {
            TransAssemblyUtil.createTransHop(meta, generateRows, epointRest);
        }
        TransAssemblyUtil.createTransHop(meta, epointRest, epointJson);
        TransAssemblyUtil.createTransHop(meta, epointJson, outMeta);
        // The output step feeds both log steps; the error handling below sends failing rows to the
        // second one.
        TransAssemblyUtil.createTransHop(meta, outMeta, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, outMeta, tranStatusLog2);
        // Rows that fail in the output step are routed to the second log step, with the error
        // description in dierrormsg.
        TransAssemblyUtil.createStepErrorMeta(meta, outMeta, tranStatusLog2, null, "dierrormsg", null, null);
        return meta;
    }

}
