/*
 * Builds and registers a Pentaho Kettle job that pages through an HTTP API and writes the JSON
 * results into a target table. createAPIFlow first makes sure the edxp_api bookkeeping table
 * exists and seeds one row holding the page index and page size read from the request body. That
 * row's rowguid is baked into the SQL of two transformations: one reads the row, builds the
 * request body, calls the API and inserts or updates target rows; the other writes the captured
 * timestamp back into the row's lastload. Both transformations are stored as .ktr attachments
 * under the flow guid before the job that chains them is saved. deleteFlow removes the bookkeeping
 * row again.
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
import com.quaralia.dxp.util.JsonUtil;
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

/**
 * 分页接口发布api
 */
public class ApiPagingQueryApiImpl extends BaseTemplate implements TemplateApi
{
    /**
     * Creates the flow or, when a flow with flowGuid exists, rebuilds it in place, and returns a
     * status message rather than throwing. The order matters: the bookkeeping row must exist
     * before the transformations are built, and both transformations must be stored before the job
     * that points at them.
     */
    @Override
    public String createAPIFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String apiUrl,
            String targetTable, DataBaseApi targetDbApi, ViewDataSource targetDs, List<ColumnLink> columns,
            List<Record> addColumns, DxpScheduler scheduler, String transModels, String isTruncate, String httpMethod,
            String contentType, String body, String pageSizeField, String indexField, String groupid, String rowset,
            int memory, int outputCommitSize, int insertCommitSize, String header, String incrementMode,
            String timestampField, String returnTimestamp)
    {
        // Becomes 修改 when an existing flow is found, so the returned message says which operation
        // ran.
        String operatype = "创建";
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpNodeService nodeService = new DxpNodeService();
        FrameAttachInfoNewService9 frameAttachInfoNewService = new FrameAttachInfoNewService9();

        // A missing node ends the call before any table, attachment or flow record is touched.
        DxpNode node = nodeService.getNodeByGuid(nodeGuid);
        if (node == null)
        {
            return "创建失败！节点不存在";
        }
        DxpFlowInfo flow = null;
        Boolean isDagChild = false;
        if (StringUtil.isNotBlank(flowGuid))
        {
            flow = flowInfoService.getFlowInfoByGuid(flowGuid);
        }
        // A blank guid gets a fresh UUID, while a non-blank guid with no stored flow is kept as
        // given, so the caller's guid becomes the new flow's guid.
        if (flow == null)
        {
            if (StringUtil.isBlank(flowGuid))
            {
                flowGuid = UUID.randomUUID().toString();
            }
        }
        else
        {
            operatype = "修改";
            isDagChild = flow.getIsDagChild();
            // The old record is removed before rebuilding, keeping only its isDagChild flag; if a
            // later step fails, the catch block writes a new record under the same guid.
            flowInfoService.deleteFlowById(flowGuid);
        }

        String jobName = flowName + "_API";
        String transName = flowName + "_同步api接口数据";
        String transName1 = flowName + "_更新页数";

        try
        {
            DatabaseMeta targetDbMeta = targetDbApi.getDatabaseMeta();
            List<DatabaseMeta> databaseMetaList = new ArrayList<DatabaseMeta>();
            databaseMetaList.add(targetDbMeta);
            String targetSchemaName = targetDbApi.getSchemaName();

            //判断关联表是否存在，不存在创建
            String creatResult = targetDbApi.createEdxpApiTable();
            // The table helper answers with JSON carrying success and msg; a false success is
            // thrown below and ends in the catch block.
            Record createRecord = JsonUtil.jsonToObject(creatResult, Record.class);
            String relateRowguid = "";
            if (createRecord.getBoolean("success"))
            {
                Map<String, Object> map = JsonUtil.jsonToMap(body);
                //获取页索引和页大小的值
                int index = Integer.valueOf(map.get(indexField).toString());
                int pageSize = Integer.valueOf(map.get(pageSizeField).toString());
                //初始化关联记录
                String initResult = targetDbApi.initEdxpApiTable(targetTable, apiUrl, index, pageSize, 1);
                Record initRecord = JsonUtil.jsonToObject(initResult, Record.class);
                if (initRecord.getBoolean("success"))
                {
                    // This rowguid is concatenated into the SQL of both transformations, which is
                    // why it is obtained before either is built.
                    relateRowguid = initRecord.getStr("rowguid");
                }
                else
                {
                    throw new RuntimeException(initRecord.getStr("msg"));
                }
            }
            else
            {
                throw new RuntimeException(createRecord.getStr("msg"));
            }

            //开始组装kettle
            // 插件注册器.  
            PluginRegistry plugin = PluginRegistry.getInstance();
            //同步数据转换生成
            TransMeta meta = getSyncApiTrans(transName, targetTable, targetSchemaName, relateRowguid, apiUrl,
                    httpMethod, contentType, body, databaseMetaList, plugin, targetDbMeta, columns, addColumns,
                    indexField, pageSizeField, rowset, insertCommitSize, header, incrementMode, timestampField,
                    returnTimestamp);
            // The transformation is serialized to XML, stored as an attachment named after it, and
            // registered on the flow with the attachment guid.
            String transMetaXml = meta.getXML();
            //把转换上传到附件表,生成附件guid
            InputStream in = IOUtils.toInputStream(transMetaXml, "UTF-8");
            FrameAttachInfo transAttachInfo = flowInfoService.saveFileToDb(in, transName + ".ktr", flowGuid,
                    frameAttachInfoNewService);

            flowInfoService.insertTrans(flowGuid, transName, 1, transAttachInfo.getAttachGuid());

            //更新时间戳的转换
            TransMeta meta1 = getUpdateIndex(transName1, targetTable, targetSchemaName, apiUrl, httpMethod, contentType,
                    body, databaseMetaList, plugin, targetDbMeta, columns, addColumns, indexField, pageSizeField,
                    rowset, relateRowguid);
            // The update transformation is stored and registered even when incrementMode is not 1,
            // although only the incremental job runs it.
            String transMetaXml1 = meta1.getXML();
            //把转换上传到附件表,生成附件guid
            InputStream in1 = IOUtils.toInputStream(transMetaXml1, "UTF-8");
            FrameAttachInfo transAttachInfo1 = flowInfoService.saveFileToDb(in1, transName1 + ".ktr", flowGuid,
                    frameAttachInfoNewService);

            flowInfoService.insertTrans(flowGuid, transName1, 1, transAttachInfo1.getAttachGuid());

            Map<String, String> paramterValues = new HashMap<String, String>();
            // No source data source is involved, so the source organisation parameter stays empty
            // and only the target's organisation is passed.
            paramterValues.put("FROMOUGUID", "");
            paramterValues.put("TARGETOUGUID", targetDs.getOuGuid());
            //组装job
            JobMeta jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            //有增量更新的组装
            if ("1".equals(incrementMode))
            {
                JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
                // The path resolves the transformation next to the job file, so the entry name
                // must equal the stored .ktr name.
                JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, transName, transName,
                        "${Internal.Entry.Current.Directory}/", 200, 300);
                JobEntryCopy trans1 = JobAssemblyUtil.createTrans(jobMeta, transName1, transName1,
                        "${Internal.Entry.Current.Directory}/", 300, 300);
                JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 400, 300);
                JobAssemblyUtil.createJobHop(jobMeta, start, trans, true, true);
                JobAssemblyUtil.createJobHop(jobMeta, trans, trans1, false, true);
                JobAssemblyUtil.createJobHop(jobMeta, trans1, success, false, true);
            }
            else
            {
                // Without incremental mode the job goes straight from the sync transformation to
                // success.
                JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
                JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, transName, transName,
                        "${Internal.Entry.Current.Directory}/", 200, 300);
                JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 400, 300);
                JobAssemblyUtil.createJobHop(jobMeta, start, trans, true, true);
                JobAssemblyUtil.createJobHop(jobMeta, trans, success, false, true);
            }
            //把job流程记录保存
            insertJob(jobMeta, flowInfoService, frameAttachInfoNewService, flowGuid, flowName, node, flowConfig,
                    hdpType, null, targetDs, scheduler, groupid, "", memory, isDagChild);

            //监控
            insertMonitor(flowGuid, "", flowConfig, null, targetTable, targetDbApi, false, false);
        }
        catch (Exception e)
        {
            // Any failure above, including a header name rejected by checkJsIdentifier, lands
            // here.
            e.printStackTrace();
            log.error("", e);
            //如果异常也要保存流程记录
            flowInfoService.insertFlowInfo(flowGuid, flowName, "", targetDs.getOuGuid(), nodeGuid, "01", flowConfig, "",
                    groupid, hdpType, "", "3", null, 3, 0, memory, null, targetDs.getDsID(), isDagChild);
            // The message joins the operation word with the exception text, for example 创建流程异常：
            // followed by the cause.
            return operatype + "流程异常：" + e.getMessage();
        }
        return operatype + "成功";
    }

    /**
     * 获取流程类型
     */
    @Override
    protected String getIntegrationType()
    {
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_API;
    }

    /**
     * 获取同步api数据的trans
     */
    protected TransMeta getSyncApiTrans(String transName, String targetTable, String targetSchemaName,
            String relateRowguid, String url, String httpMethod, String contentType, String body,
            List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta targetDbMeta,
            List<ColumnLink> list, List<Record> addColumnList, String indexField, String pageSizeField, String rowset,
            int insertCommitSize, String header, String incrementMode, String timestampField, String returnTimestamp)
    {
        // rowset must parse as an integer; a non-numeric value throws NumberFormatException, which
        // createAPIFlow catches.
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, Integer.parseInt(rowset));
        meta.setDatabases(databaseMetaList);
        // x is the horizontal canvas position and grows with each added step. Example: added
        // columns UUID id, date t1, UUID id2, date t2 give random steps at 200 and 300 and one
        // system-data step at 400, then select 500, script 600, REST 700, JSON 800, insert/update
        // 1000 and logs 1100.
        int x = 100;
        //读表edxp_api获取pageIndex和lastload
        String sql = "select pageIndex,lastload from edxp_api where rowguid ='" + relateRowguid + "'";
        // Reads the single bookkeeping row; its pageIndex and lastload fields are what the script
        // below refers to.
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", targetDbMeta, sql, "0", false,
                x, 300);
        List<StepMeta> stepList = new ArrayList<StepMeta>();
        //获取uuid和时间戳字段
        if (addColumnList != null && !addColumnList.isEmpty())
        {
            //时间戳字段
            List<Record> timeFields = new ArrayList<Record>();
            for (Record column : addColumnList)
            {
                // Each UUID column gets its own random-value step, while every other added column
                // is collected into one shared system-data step.
                if ("UUID".equals(column.getStr("type")))
                {
                    //生成随机数
                    x += 100;
                    List<Record> fields = new ArrayList<Record>();
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", 5);
                    fields.add(field);
                    StepMeta uuidstep = TransAssemblyUtil.createRandomValue(meta, plugin, "生成随机数_"
                            + column.getStr("field"), fields, x, 300);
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
            //时间组装一个步骤
            if (timeFields != null && !timeFields.isEmpty())
            {
                x += 100;
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);
            }
        }
        //使用增量时，获取时间戳加到请求参数里
        StepMeta selectValuesmeta = null;
        List<Record> selectList = new ArrayList<Record>();
        // Only incremental mode adds this field selection, which applies the strict yyyy-MM-dd
        // HH:mm:ss mask to lastload before the script reads it.
        if ("1".equals(incrementMode))
        {
            Record rec = new Record();
            rec.put("name", "lastload");
            rec.put("type", 2);
            rec.put("conversionmask", "yyyy-MM-dd HH:mm:ss");
            rec.put("dateformatlenient", false);
            selectList.add(rec);

            Record rec1 = new Record();
            rec1.put("name", "pageIndex");
            rec1.put("type", 5);
            selectList.add(rec1);
            selectValuesmeta = TransAssemblyUtil.createSelectValues(meta, plugin, "字段选择", new ArrayList<Record>(),
                    new ArrayList<Record>(), selectList, x + 100, 300);
        }

        //脚本
        StringBuilder script = new StringBuilder();
        // The script rebuilds the body per row: the configured body text is parsed, the index
        // field is overwritten with the row's pageIndex, and the result is written back as the
        // body field.
        script.append("var body = '" + escapeJs(body) + "';\r\n" + "var json2map=JSON.parse(body);\r\n" + "json2map[\""
                + escapeJs(indexField) + "\"] = pageIndex;\r\n");
        if ("1".equals(incrementMode))
        {
            script.append("if(lastload!=null){ ");
            // When the row's lastload is null the timestamp field is left out of the request.
            script.append("json2map[\"" + escapeJs(timestampField) + "\"] = new String(lastload);}\r\n");
        }
        script.append("body=JSON.stringify(json2map);\r\n");
        List<Record> records = new ArrayList<Record>();
        Record record = new Record();
        // The script's output fields start with body; each header adds one more below.
        record.put("name", "body");
        record.put("type", "String");
        records.add(record);
        String[] headerStr = null;
        if (StringUtil.isNotBlank(header))
        {
            // The header is expected as name=value pairs separated by commas. A pair with no '='
            // throws ArrayIndexOutOfBoundsException, and a value containing ',' is cut at that
            // character.
            headerStr = header.trim().split(",");
        }
        Record headerRec = null;
        String[] headerField = null;
        String[] headerName = null;
        // A header such as token=a=b,appid=x yields keys token and appid with values a=b and x,
        // because the value split keeps everything after the first '='.
        if (headerStr != null && headerStr.length > 0)
        {
            headerRec = new Record();
            headerField = new String[headerStr.length];
            headerName = new String[headerStr.length];
            for (int i = 0; i < headerStr.length; i++)
            {
                // headerField and headerName both receive the header key, so the REST step reads
                // each header from a stream field of the same name.
                headerRec.put(headerStr[i].split("=")[0], headerStr[i].split("=", 2)[1]);
                headerField[i] = headerStr[i].split("=")[0];
                headerName[i] = headerStr[i].split("=")[0];
            }
            // Each header becomes a script variable, for example var token='a=b';, and an output
            // field, which is how the REST step gets header values into the stream.
            Iterator<Map.Entry<String, Object>> iterator = headerRec.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, Object> entry = iterator.next();
                script.append(" var " + checkJsIdentifier(entry.getKey()) + "=" + "'"
                        + escapeJs(String.valueOf(entry.getValue())) + "';\r\n");
                Record hrecord = new Record();
                hrecord.put("name", entry.getKey());
                hrecord.put("type", "String");
                records.add(hrecord);
            }
        }

        StepMeta scriptmeta = TransAssemblyUtil.createScriptValuesMetaMod(meta, plugin, "JavaScript",
                script.toString(), records, x + 200, 300);

        // The main REST call sends the body field and writes the response into the epointapi
        // field; the paging field names are passed along to it.
        StepMeta epointRest = TransAssemblyUtil.createEpointRestMeta(meta, plugin, "Epoint Rest", url, false, null,
                httpMethod, "body", contentType, "epointapi", headerField, headerName, null, null, indexField,
                pageSizeField, x + 300, 300);

        StepMeta epointRest1 = null;
        StepMeta setVariable1 = null;
        StepMeta epointJson1 = null;
        // Incremental mode adds a second REST call whose response goes to epointapi_timestamp,
        // with no paging fields passed.
        if ("1".equals(incrementMode))
        {
            //存储时间戳的返回json组装epointrest
            epointRest1 = TransAssemblyUtil.createEpointRestMeta(meta, plugin, "Epoint Rest 时间戳", url, false, null,
                    httpMethod, "body", contentType, "epointapi_timestamp", headerField, headerName, null, null, null,
                    null, x + 200, 400);
            //jsoninput
            List<ColumnLink> colist = new ArrayList<ColumnLink>();
            ColumnLink clink = new ColumnLink();
            // The returnTimestamp path in that response is read into a field named
            // edxp_updatetime.
            clink.setSourceField(returnTimestamp);
            clink.setTargetField("edxp_updatetime");
            colist.add(clink);
            epointJson1 = TransAssemblyUtil.createEpointJsonInputMeta(meta, plugin, "Epoint Jsoninput 时间戳",
                    "epointapi_timestamp", colist, x + 300, 400);
            //把时间戳赋给变量
            List<Record> variables = new ArrayList<Record>();
            Record variable = new Record();
            variable.put("fieldName", "edxp_updatetime");
            variable.put("variableName", "edxp_updatetime");
            // The variable edxp_updatetime set here is what getUpdateIndex's SQL substitutes as
            // ${edxp_updatetime}.
            variable.put("variableType", 3);
            variables.add(variable);
            setVariable1 = TransAssemblyUtil.createSetVariable(meta, plugin, "设置时间戳", variables, x + 400, 400);
        }

        // Reads the configured column paths out of the main response before the column list is
        // rewritten below.
        StepMeta epointJson = TransAssemblyUtil.createEpointJsonInputMeta(meta, plugin, "Epoint Jsoninput", "epointapi",
                list, x + 400, 300);

        // From here on each column's source is its target name, so the insert/update mapping and
        // key lookups use target names as stream field names.
        for (ColumnLink clink : list)
        {
            clink.setSourceField(clink.getTargetField());
        }
        List<KeyLink> keycolumns = new ArrayList<KeyLink>();
        // Columns flagged as primary keys become equality lookup keys; with none flagged the key
        // list stays empty.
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

        //插入更新
        StepMeta insertUpdate = TransAssemblyUtil.createInsertUpdate(meta, plugin, "插入 / 更新", targetDbMeta,
                targetSchemaName, targetTable, String.valueOf(insertCommitSize), keycolumns, list, false, x + 600, 300);

        //转换状态日志
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", targetTable, 1, 0,
                list, x + 700, 300);
        // translink is the same list object, so dierrormsg is also appended to the caller's
        // columns, after the insert/update and first log step were built from it.
        List<ColumnLink> translink = list;
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", targetTable, 2, 0,
                translink, x + 700, 400);

        //连线
        if (stepList != null && !stepList.isEmpty())
        {
            // Added-column steps are chained one after another starting from the table input, and
            // the last one feeds the field selection in incremental mode or the script otherwise.
            for (int i = 0; i < stepList.size(); i++)
            {
                if (i == 0)
                {
                    TransAssemblyUtil.createTransHop(meta, tableInput, stepList.get(i));
                }
                else
                {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1),
                    "1".equals(incrementMode) ? selectValuesmeta : scriptmeta);
        }
        // Incremental order: table input, select, script, timestamp REST, timestamp JSON, set
        // variable, main REST, main JSON, insert/update, then both log steps.
        if ("1".equals(incrementMode))
        {
            if (stepList.isEmpty())
            {
                TransAssemblyUtil.createTransHop(meta, tableInput, selectValuesmeta);
            }
            TransAssemblyUtil.createTransHop(meta, selectValuesmeta, scriptmeta);
            TransAssemblyUtil.createTransHop(meta, scriptmeta, epointRest1);
            TransAssemblyUtil.createTransHop(meta, epointRest1, epointJson1);
            TransAssemblyUtil.createTransHop(meta, epointJson1, setVariable1);
            TransAssemblyUtil.createTransHop(meta, setVariable1, epointRest);
            TransAssemblyUtil.createTransHop(meta, epointRest, epointJson);
            TransAssemblyUtil.createTransHop(meta, epointJson, insertUpdate);
            TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog1);
            TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog2);
        }
        else
        {
            // Non-incremental order: table input, script, REST, JSON, insert/update, then both log
            // steps.
            TransAssemblyUtil.createTransHop(meta, tableInput, scriptmeta);
            TransAssemblyUtil.createTransHop(meta, scriptmeta, epointRest);
            TransAssemblyUtil.createTransHop(meta, epointRest, epointJson);
            TransAssemblyUtil.createTransHop(meta, epointJson, insertUpdate);
            TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog1);
            TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog2);
        }
        // Error handling on the insert/update step targets the second log step, with dierrormsg
        // among the field names passed.
        TransAssemblyUtil.createStepErrorMeta(meta, insertUpdate, tranStatusLog2, null, "dierrormsg", null, null);
        return meta;
    }

    /**
     * 更新关联记录的最后加载时间
     */
    protected TransMeta getUpdateIndex(String transName, String targetTable, String targetSchemaName, String url,
            String httpMethod, String contentType, String body, List<DatabaseMeta> databaseMetaList,
            PluginRegistry plugin, DatabaseMeta targetDbMeta, List<ColumnLink> list, List<Record> addColumnList,
            String indexField, String pageSizeField, String rowset, String relateRowguid)
    {
        // Builds the transformation that copies the timestamp captured by the sync run into the
        // bookkeeping row's lastload.
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, Integer.parseInt(rowset));
        meta.setDatabases(databaseMetaList);

        // A single generated row makes the SQL step run exactly once.
        StepMeta generateRows = TransAssemblyUtil.createGenerateRows(meta, plugin, "生成记录", "1", null, 100, 300);

        // The variable is substituted when the transformation runs, and the rowguid is fixed when
        // it is built.
        String sql = "update edxp_api set lastload = '${edxp_updatetime}' where rowguid = '" + relateRowguid + "'";
        StepMeta sqlScript = TransAssemblyUtil.createExecuteSQL(meta, plugin, "执行SQL脚本", targetDbMeta, sql, true,
                true, null, 200, 300);

        TransAssemblyUtil.createTransHop(meta, generateRows, sqlScript);
        return meta;
    }

    /**
     * Escapes text so it can sit inside a single- or double-quoted JavaScript string literal; for
     * example a value of He said "hi" followed by a newline becomes He said \"hi\"\n.
     */
    private static String escapeJs(String value)
    {
        // A null value turns into the text null rather than throwing.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029')
                    {
                        sb.append(String.format("\\u%04x", (int) c));
                    }
                    else
                    {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Accepts a header name only if it can stand as a script variable name under Java identifier
     * rules; for example x-token fails at '-' and throws IllegalArgumentException, which aborts
     * the build.
     */
    private static String checkJsIdentifier(String name)
    {
        if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0)))
        {
            throw new IllegalArgumentException("invalid header name: " + name);
        }
        for (int i = 1; i < name.length(); i++)
        {
            if (!Character.isJavaIdentifierPart(name.charAt(i)))
            {
                throw new IllegalArgumentException("invalid header name: " + name);
            }
        }
        return name;
    }

    /**
     * Only the bookkeeping row is removed here; the lookup uses the flow's API URL and target
     * table.
     */
    @Override
    public void deleteFlow(DataBaseApi fromDbApi, DataBaseApi targetDbApi, String apiUrl, String targetTable,
            String targetdsname, String targetdsid, String flowGuid)
    {
        //判断关联表是否存在，存在则删除关联记录
        boolean isExistRelateTable = fromDbApi.isExistTable("edxp_api");
        if (isExistRelateTable)
        {
            // Deletion runs only when edxp_api exists on fromDbApi's database, so a missing table
            // is not an error.
            fromDbApi.deleteEdxpApiTable(apiUrl, targetTable);
        }
    }
}
