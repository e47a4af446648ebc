/*
 * Builds and stores a full-table copy flow whose transformation can place a watermark masking step
 * after the table input. createFlow checks the node, reuses or generates the flow guid (deleting
 * the old flow record when editing), and resolves table and field names through the two
 * DataBaseApi objects. It then calls getFullTrans to assemble the Kettle transformation. The
 * transformation XML is saved as a .ktr attachment and registered as the flow's only
 * transformation, after which a start, transformation, success job is built and passed to
 * insertJob and insertMonitor. Any exception on this path records the flow with fallback values
 * and returns an error message instead of throwing.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.bizlogic.orga.ou.service.FrameOuService9;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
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
import com.quaralia.dxp.util.JobAssemblyUtil;
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.pentaho.di.core.Condition;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.row.ValueMetaAndData;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.systemdata.SystemDataTypes;

/*
 * 流程模板——全量对比（脱敏流程）
 */
public class FullTransWithBtxaApiImpl extends BaseTemplate implements TemplateApi
{

    /*
     * 流程创建修改
     */
    @Override
    public String createFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String fromTable,
            String targetTable, DataBaseApi fromDbApi, DataBaseApi targetDbApi, ViewDataSource fromDs,
            ViewDataSource targetDs, List<ColumnLink> list, List<Record> addColumnList, List<Record> condition,
            DxpScheduler dxpScheduler, String isTruncate, String synHistoryData, String transModels, String rowset,
            String timeField, String groupid, int memory, int outputCommitSize, int insertCommitSize)
    {
        // operatype prefixes every returned message; it switches from create to modify only when
        // an existing flow record is found for flowGuid.
        String operatype = "创建";
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpNodeService nodeService = new DxpNodeService();
        FrameAttachInfoNewService9 frameAttachInfoNewService = new FrameAttachInfoNewService9();
        // The node is checked before anything is deleted or written, so a missing node returns a
        // failure string and leaves any existing flow untouched.
        DxpNode node = nodeService.getNodeByGuid(nodeGuid);
        if (node == null)
        {
            return "创建失败！节点不存在";
        }
        DxpFlowInfo flowInfo = null;
        Boolean isDagChild = false;
        if (StringUtil.isNotBlank(flowGuid))
        {
            flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid);
        }
        // There are three cases: no guid given gives a new random guid; a guid with no record is
        // kept for a new flow; a found record means edit mode, where the DAG-child flag is carried
        // over and the old record is deleted so the flow is rebuilt under the same guid.
        if (flowInfo == null)
        {
            if (StringUtil.isBlank(flowGuid))
            {
                flowGuid = UUID.randomUUID().toString();
            }
         
        }
        else
        {
            operatype = "修改";
            isDagChild = flowInfo.getIsDagChild();
            // The old record is removed before the rebuild, so if the rebuild throws, the catch
            // block's insertFlowInfo is what leaves a record for this guid.
            flowInfoService.deleteFlowById(flowGuid);
        }
        // Job and transformation names use fromTable as passed in, before getTableName below may
        // rewrite it; for example flowName sync and fromTable t_user give sync_t_user.
        String jobName = flowName + "_" + fromTable;
        String transName = flowName + "_" + fromTable;
        try
        {
            DatabaseMeta fromDbMeta = fromDbApi.getDatabaseMeta();
            DatabaseMeta targetDbMeta = targetDbApi.getDatabaseMeta();
            // Only non-null connection metas are registered, so this list may hold zero, one or
            // two entries.
            List<DatabaseMeta> databaseMetaList = new ArrayList<>();
            if (fromDbMeta != null)
            {
                databaseMetaList.add(fromDbMeta);
            }
            if (targetDbMeta != null)
            {
                databaseMetaList.add(targetDbMeta);
            }
            String fromSchemaName = fromDbApi.getSchemaName();
            String targetSchemaName = targetDbApi.getSchemaName();
            PluginRegistry plugin = PluginRegistry.getInstance();

            // From here on both table names are the ones returned by each database's API, and
            // these are what the SQL, the output steps and the monitor receive.
            fromTable = fromDbApi.getTableName(fromTable);
            targetTable = targetDbApi.getTableName(targetTable);

            // The column links are passed through the target API, and the returned list replaces
            // the caller's reference for every later step.
            list = targetDbApi.getFieldName(list);
            
            JSONObject flow = JsonUtil.jsonToObject(flowConfig, JSONObject.class);
            // catalog is the only flowConfig value read here, and it goes only to the watermark
            // step.
            String catalog = flow.getString("catalog");
            // 创建转换
            TransMeta meta = getFullTrans(transName, rowset, fromTable, targetTable, fromSchemaName, targetSchemaName,
                    databaseMetaList, plugin, fromDbMeta, targetDbMeta, list, addColumnList, condition, transModels,
                    flowConfig, outputCommitSize, insertCommitSize, fromDs.getOuGuid(), targetDs.getOuGuid(), catalog);
            // 创建Trans节点
            String transFileName = "全量比对";
            // The XML is stored as an attachment named 全量比对.ktr under flowGuid; insertTrans
            // registers it with order 1 and the attachment guid, and the job entry below refers to
            // the same file name.
            String transMetaXml = meta.getXML();
            InputStream in = IOUtils.toInputStream(transMetaXml, "UTF-8");
            FrameAttachInfo transAttachInfo = flowInfoService.saveFileToDb(in, transFileName + ".ktr", flowGuid,frameAttachInfoNewService);
            flowInfoService.insertTrans(flowGuid, transFileName, 1, transAttachInfo.getAttachGuid());
            // 创建作业
            Map<String, String> paramterValues = new HashMap<>();
            // The source and target OU guids are passed into the job as parameters FROMOUGUID and
            // TARGETOUGUID.
            paramterValues.put("FROMOUGUID", fromDs.getOuGuid());
            paramterValues.put("TARGETOUGUID", targetDs.getOuGuid());
            JobMeta jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            // Entries are laid out left to right at x 100, 300 and 500; the transformation entry
            // looks for the .ktr in the job's own directory through
            // ${Internal.Entry.Current.Directory}.
            JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
            JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, "全量比对", transFileName, "${Internal.Entry.Current.Directory}/",
                    300, 300);
            JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 500, 300);
            JobAssemblyUtil.createJobHop(jobMeta, start, trans, true, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans, success, false, true);

            // insertJob receives the DAG-child flag taken from the edited record, so an edited
            // flow keeps that setting, while a new flow passes false.
            insertJob(jobMeta, flowInfoService, frameAttachInfoNewService, flowGuid, flowName, node, flowConfig, hdpType,
                    fromDs, targetDs, dxpScheduler, groupid, "", memory, isDagChild);
            insertMonitor(flowGuid, fromTable, flowConfig, fromDbApi, targetTable, targetDbApi, false, false);
        }
        catch (Exception e)
        {
            log.error("", e);
            // On failure the flow record is still written for flowGuid with fixed status and
            // counters, so the flow stays listed. Errors such as a non-numeric rowset also end
            // here, and the caller gets the message rather than an exception.
            flowInfoService.insertFlowInfo(flowGuid, flowName, fromDs.getOuGuid(), targetDs.getOuGuid(), nodeGuid, "01", flowConfig, "",
                    groupid, hdpType, "",getIntegrationType(),getMsmQType(),3,0,memory,fromDs.getDsID(),targetDs.getDsID(),isDagChild);
            return operatype + "流程异常：" + e.getMessage();
        }
        return operatype + "成功";
    }

    /*
     * 创建相应转换
     */
    protected TransMeta getFullTrans(String transName, String rowset, String fromTable, String targetTable,
            String fromSchemaName, String targetSchemaName, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta fromDbMeta, DatabaseMeta targetDbMeta, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, String transModels, String flowConfig, int outputCommitSize, int insertCommitSize
            , String sourceOuguid, String targetOuguid,String catalog)
    {
        // 转换
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, Integer.parseInt(rowset));
        // rowset is parsed on the line above, so a non-numeric value throws out of this method.
        // The connection metas collected by the caller are set on the transformation that all
        // table steps are built against.
        meta.setDatabases(databaseMetaList);

        // 表输入步骤
        String sql = "select * from " + fromTable;

        // The source query always selects every column; with schema HR and table EMP it becomes
        // select * from HR.EMP.
        if (StringUtil.isNotBlank(fromSchemaName))
        {
            sql = "select * from " + fromSchemaName + "." + fromTable;
        }
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0", false, 100, 300);
        
        
        // The watermark step receives OU display names looked up from the guids, not the guids
        // themselves.
        String sourceou = new FrameOuService9().getName(sourceOuguid, null);

        String targetou = new FrameOuService9().getName(targetOuguid, null);

       
        
        // Only column links with a non-null mark are masked; each one becomes a fieldName/mark
        // record keyed by the source field.
        List<Record> fileds = new ArrayList<Record>();
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i).getMark() != null)
            {
                Record rec = new Record();
                rec.put("fieldName", list.get(i).getSourceField());
                rec.put("mark", list.get(i).getMark());
                fileds.add(rec);
            }
        }
        
        // x is the running horizontal position for steps on row 300. It is 100 for the table
        // input, becomes 200 once a watermark step exists, and grows by 100 for each step added
        // below.
        int x=100;
        
        StepMeta btxaWatermark = null;
        // With no marked fields no watermark step is created, and all later wiring checks for null
        // and skips it.
        if(fileds.size()>0){
            btxaWatermark=TransAssemblyUtil.createBtxaWartermarkMeta(meta, plugin, "水印脱敏", sourceou, targetou, catalog,fromTable, "500", fileds, 200, 300);

            x=200;
        }
        
        

        // 系统信息与随机数范围
        List<StepMeta> stepList = new ArrayList<StepMeta>();
        // Each UUID column gets its own random-value step, while all other added columns share one
        // system-date step placed after them. For example, a watermark plus two UUID columns and
        // one date column put these steps at x 300, 400 and 500.
        if (addColumnList.size() > 0)
        {
            // 系统信息
            List<Record> timeFields = new ArrayList<>();
            // 从addColumnList取随机数和系统信息步骤字段设置
            for (Record column : addColumnList)
            {
                if ("UUID".equals(column.getStr("type")))
                {
                    x = x + 100;
                    List<Record> fields = new ArrayList<>();
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", 5);
                    fields.add(field);
                    StepMeta uuidstep = TransAssemblyUtil.createRandomValue(meta, plugin, "生成随机数_" + column.getStr("field"), fields, x, 300);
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
            if (timeFields.size() > 0)
            {
                x = x + 100;
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);
            }
        }
        // 过滤记录步骤
        StepMeta filterMeta = null;
        // 流的开始步骤
        StepMeta firstStepMeta = tableInput;
        // 过滤记录
        if (termList != null && termList.size() > 0)
        {
            // All terms are joined into one composite condition, and each term compares a field by
            // name with a constant built from the record's value string.
            Condition condition = new Condition();
            condition.setNegated(false);
            condition.setOperator(2);

            for (Record record : termList)
            {
                try
                {
                    // A like term has its value wrapped in percent signs, and the record inside
                    // termList itself is changed, so a caller reusing termList sees the wrapped
                    // value.
                    if ("like".equals(record.getStr("type")))
                    {
                        record.put("value", "%" + record.getStr("value") + "%");
                    }
                    Condition con = new Condition();
                    con.setFunction(Condition.getFunction(getFunction(record.getStr("type"))));
                    con.setOperator(2);
                    con.setLeftValuename(record.getStr("name"));
                    ValueMetaAndData data = new ValueMetaAndData(record.getStr("name"), record.getStr("value"));
                    con.setRightExact(data);
                    con.setNegated(false);
                    condition.addCondition(con);
                }
                catch (KettleValueException e)
                {
                    // A term whose constant cannot be built is printed and skipped, and the
                    // remaining terms are still added.
                    e.printStackTrace();
                }
            }
            x = x + 100;
            // The true target is the next step: the first added-column step, else the output step below.
            String trueStepname = !stepList.isEmpty() ? stepList.get(0).getName()
                    : "full_insert_update".equals(transModels) ? "插入/更新"
                    : "full_truncate".equals(transModels) ? "全量推送（裁剪表）" : "全量推送（不裁剪表）";
            // The true target is given by name, so the literal output names above must stay
            // identical to the names used in the output branch below.
            filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录", trueStepname, "", condition, x, 300);
            // When filtering, the watermark step sits between the table input and the filter, so
            // rows are masked before the condition is tested. The filter then becomes the start of
            // the remaining chain.
            if (btxaWatermark != null)
            {
                TransAssemblyUtil.createTransHop(meta, tableInput, btxaWatermark);
                TransAssemblyUtil.createTransHop(meta, btxaWatermark, filterMeta);
            }
            else
            {
                TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
            }
            firstStepMeta = filterMeta;
        }
        
        Boolean truncate = false;
        String tableOutPutName = "全量推送（不裁剪表）";
        StepMeta tableOutputRemedy = null;
        // 表输出步骤、插入/更新步骤
        StepMeta outputStep = null;
        // For full_insert_update, every primary-key link becomes an equality key between the
        // source and target field; with no primary keys the key list is empty.
        if ("full_insert_update".equals(transModels))
        {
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
            outputStep = TransAssemblyUtil.createInsertUpdate(meta, plugin, "插入/更新", targetDbMeta, targetSchemaName, targetTable,
                    String.valueOf(insertCommitSize), keycolumns, list, false, x + 300, 400);
        }
        else
        {
            // Any other transModels value, including null, gets a table output that does not
            // truncate; only full_truncate truncates the target first.
            if ("full_truncate".equals(transModels))
            {
                truncate = true;
                tableOutPutName = "全量推送（裁剪表）";
            }
            else
            {/* 不做设置 */
            }
            // The main output uses outputCommitSize and the truncate flag. The remedy output that
            // follows writes the same table one row per commit without truncating, and it is the
            // error target of the main output configured at the end.
            outputStep = TransAssemblyUtil.createTableOutput(meta, plugin, tableOutPutName, targetDbMeta, targetSchemaName, outputCommitSize,
                    truncate, true, true, list, targetTable, false, null, x + 300, 200);
            // 插入补偿表输出步骤
            tableOutputRemedy = TransAssemblyUtil.createTableOutput(meta, plugin, tableOutPutName + " remedy", targetDbMeta,
                    targetSchemaName, 1, false, true, false, list, targetTable, false, null, x + 500, 200);
        }

        // 转换状态日志
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0, list, x + 400, 300);
        // 增加一个错误信息字段
        List<ColumnLink> translink = list;
        // translink is the same object as list, so appending dierrormsg also changes the caller's
        // column list. It is appended only after the output steps and the first status log were
        // built from list.
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);

        // The second status log, created with flag 2, is given the columns plus dierrormsg, which
        // is the field the error handling below fills.
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0, translink, x + 500,
                300);

        if (stepList.size() > 0)
        {
            // 无过滤记录时水印脱敏步骤尚未接入流
            if (btxaWatermark != null && filterMeta == null)
            {
                TransAssemblyUtil.createTransHop(meta, firstStepMeta, btxaWatermark);
                firstStepMeta = btxaWatermark;
            }
            // Added-column steps are chained in creation order from the current start step, and
            // the last one feeds the output, for example input, watermark, UUID step, system-date
            // step, output.
            for (int i = 0; i < stepList.size(); i++)
            {
                if (i == 0)
                {
                    TransAssemblyUtil.createTransHop(meta, firstStepMeta, stepList.get(i));
                }
                else
                {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), outputStep);
        }
        else
        {
            // Without added columns the stream goes straight to the output, passing through the
            // watermark here only when no filter has already placed it.
            if (btxaWatermark != null && filterMeta == null)
            {
                TransAssemblyUtil.createTransHop(meta, firstStepMeta, btxaWatermark);
                TransAssemblyUtil.createTransHop(meta, btxaWatermark, outputStep);
            }
            else
            {
                TransAssemblyUtil.createTransHop(meta, firstStepMeta, outputStep);
            }
        }
        // Insert/update has no remedy step: its failing rows go to the second status log, and its
        // normal output goes to the first.
        if ("full_insert_update".equals(transModels))
        {
            TransAssemblyUtil.createTransHop(meta, outputStep, tranStatusLog1);
            TransAssemblyUtil.createTransHop(meta, outputStep, tranStatusLog2);
            // 插入/更新步骤报错
            TransAssemblyUtil.createStepErrorMeta(meta, outputStep, tranStatusLog2, null, "dierrormsg", null, null);
        }
        else
        {
            // 表输出步骤正常结束时执行
            TransAssemblyUtil.createTransHop(meta, outputStep, tranStatusLog1);
            // 表输出步骤发生报错
            TransAssemblyUtil.createTransHop(meta, outputStep, tableOutputRemedy);
            // 报错处理步骤正常结束——正常情况下补偿表输出步骤不出现报错，若发生报错将没有步骤开启执行补偿表（建议及时处理）
            TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog1);
            // 补偿表输出报错执行转换状态日志2
            TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog2);
            // 补偿表输出报错执行转换状态日志2
            TransAssemblyUtil.createStepErrorMeta(meta, tableOutputRemedy, tranStatusLog2, null, "dierrormsg", null, null);
            // Errors of the main output are routed to the remedy output, and errors of the remedy
            // output to the second status log, both with the message in dierrormsg.
            TransAssemblyUtil.createStepErrorMeta(meta, outputStep, tableOutputRemedy, null, "dierrormsg", null, null);
        }
        return meta;
    }

 
    
}
