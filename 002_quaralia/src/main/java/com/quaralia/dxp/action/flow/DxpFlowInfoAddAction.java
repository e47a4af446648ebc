/*
 * Request-scoped controller behind a form that creates a table-to-table data integration flow. Its
 * getters feed the form's dropdowns: nodes, data sources for the chosen node, tables and time
 * fields of the chosen source or target, and templates for the pair of database types; most are
 * recomputed from the current field values on each call. save validates the input, turns the
 * field-mapping JSON into column links, builds a configuration map serialised to JSON, and hands
 * everything to the template api picked by source type, target type and template code. Data source
 * values are strings of the form "id;type" and are split on ';' wherever they are used.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.action.template.api.DxpTemplateApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.doman.ViewDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@Scope("request")
@RestController("dxpflowinfoaddaction")
public class DxpFlowInfoAddAction extends BaseController
{

    /**
     * Not injected; each method that needs a database api reassigns these from fromDs or targetDs
     * before use.
     */
    protected DataBaseApi fromDbApi;
    protected DataBaseApi targetDbApi;
    @Autowired
    protected DxpFlowInfoApi api;
    @Autowired
    protected DxpNodeApi nodeApi;
    @Autowired
    protected DxpTemplateApi dxpTemplateApi;
    @Autowired
    protected DataSourceExtendInfoApi dsExtendApi;
    /**
     * Expected as "id;type", e.g. "ds01;mysql", since save and getTemplates read index 1 of the
     * split.
     */
    protected String fromDs = "";
    protected String targetDs =   "";
    protected String templatecode="";
    /**
     * Its schedulertype decides in save whether the flow repeats and whether a cron expression
     * must be checked.
     */
    protected DxpScheduler dxpscheduler = new DxpScheduler();
    protected String flowName;
    protected String fromTable =   "";
    protected String targetTable = "";
    protected String isTruncate =   "";
    protected String synHistoryData =   "";
    protected String transModels =    "";
    /**
     * When non-blank, save copies this over transModels before the config is built.
     */
    protected String fullTransModels =   "";
    protected String nodeGuid =   "";
    /**
     * Kept as a string and written into the config unchanged.
     */
    protected String rowset =   "1000";
    protected String timefield ="";
    protected String groupid = "";
    protected String startTimestamp ="";
    /**
     * Passed only to createFlow; it is not put into the configuration map.
     */
    protected int memory = 64;
    protected int outputCommitSize = 1000;
    protected int insertCommitSize = 100;
    protected String ouGuid =   "";
    protected String baseOuGuid =   "";
    protected String resetCdcSite =   "";
    protected Boolean isAdmin  =false;
    /**
     * Both lists are rebuilt from scratch by getColumnList on every save.
     */
    protected List<Record> addColumnList;
    protected List<ColumnLink> columnLinklist;
    protected List<SelectItem> templateModel = new ArrayList<SelectItem>();
    protected List<SelectItem> fromDSList = new ArrayList<SelectItem>();
    protected List<SelectItem> targetDSList = new ArrayList<SelectItem>();
    protected List<SelectItem> targetTableList = new ArrayList<SelectItem>();
    protected List<SelectItem> fromTableList = new ArrayList<SelectItem>();

    /**
     * groupid comes from the request and is passed to createFlow as the flow's group.
     */
    public void pageLoad() {
        groupid = getRequestParameter("groupid");
        ouGuid = userSession.getOuGuid();
        baseOuGuid = userSession.getBaseOUGuid();
        isAdmin = userSession.isAdmin();
    }

    /**
     * 保存并生成
     */
    public void save(String tableData) {
        /**
         * 如果是单机，则最多40个任务
         */
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        // With the quartz scheduler, 40 or more successfully generated flows blocks creation, e.g.
        // 39 existing still allows one more and 40 does not.
        if ("quartz".equals(schedulerType) && (api.getGenerateSucFlowNum() >= 40)) {
            addCallbackParam("msg", "无法新增，单机版至多支持创建40个任务；如要建更多任务请部署标准版本集成开发平台");
            return;
        }
        // The check compares the whole "id;type" strings and table names; the same table name in a
        // different data source passes.
        if (fromDs.equals(targetDs) && fromTable.equals(targetTable)) {
            addCallbackParam("msg", "源表和目标表为同一张表，不能创建流程！");
            return;
        }
        // Both values must contain ';', because index 1 is read; "ds01;mysql" yields id "ds01" and
        // type "mysql".
        String fromDsId   = fromDs.split(";")[0];
        String fromType = fromDs.split(";")[1];
        fromDbApi = api.getDataBaseApi(fromDs);
        String targetDsId= targetDs.split(";")[0];
        String targettype = targetDs.split(";")[1];
        targetDbApi = api.getDataBaseApi(targetDs);
        // The template implementation depends on both database types and the chosen template code;
        // its class name is stored in the config later.
        TemplateApi templateApi = api.getTemplateApi(fromType, targettype, templatecode);
        // This fills columnLinklist and addColumnList, so it must run before the emptiness check
        // below.
        getColumnList(tableData, timefield);
        // The list is empty when no source field in tableData has a linkField.
        if (columnLinklist.isEmpty()) {
            addCallbackParam("msg", "请配置字段映射关系！");
            return;
        }
        if (StringUtil.isNotBlank(fullTransModels)) {
            transModels = fullTransModels;
        }
        // Schedule type 0 gives a non-repeating flow ("N"); any other type gives "Y".
        if (dxpscheduler.getSchedulertype() != 0) {
            dxpscheduler.setIsrepeat("Y");
        }
        else {
            dxpscheduler.setIsrepeat("N");
        }
        // 如果是表达式调度
        if (dxpscheduler.getSchedulertype() == 5) {
            boolean isValid = CronExpression.isValidExpression(dxpscheduler.getCron());
            if (!isValid) {
                addCallbackParam("msg", "cron表达式不规范,请输入正确的cron表达式");
                return;
            }
        }
        // Lookups use only the id part, and the data source records supply the fromOuGuid and
        // toOuGuid values below.
        ViewDataSource fromDatasource = dsExtendApi.getDsInfoById(fromDsId);
        ViewDataSource targetDatasource = dsExtendApi.getDsInfoById(targetDsId);
        Map<String, Object> flowConfig = new HashMap<>();
        flowConfig.put("fromOuGuid", fromDatasource.getOuGuid());
        flowConfig.put("toOuGuid", targetDatasource.getOuGuid());
        flowConfig.put("templateCode", templatecode);
        flowConfig.put("rowSet", rowset);
        flowConfig.put("nodeGuid", nodeGuid);
        flowConfig.put("transModel", transModels);
        flowConfig.put("fromDsid", fromDsId);
        flowConfig.put("targetDsid", targetDsId);
        flowConfig.put("fromDbType", fromType);
        flowConfig.put("targetDbType", targettype);
        flowConfig.put("fromTableName", fromTable);
        flowConfig.put("targetTableName", targetTable);
        flowConfig.put("isTruncate", isTruncate);
        flowConfig.put("synHistoryData", synHistoryData);
        flowConfig.put("linkList", columnLinklist);
        // The raw mapping JSON is stored beside the parsed linkList.
        flowConfig.put("forntFieldLinks", tableData);
        flowConfig.put("templateClass", templateApi.getClass().getName());
        flowConfig.put("timefield", timefield);
        flowConfig.put("outputCommitSize", outputCommitSize);
        flowConfig.put("insertCommitSize", insertCommitSize);
        // Unlike fromOuGuid and toOuGuid, these come from the current user's session.
        flowConfig.put("ouguid", userSession.getOuGuid());
        flowConfig.put("baseouguid", userSession.getBaseOUGuid());
        flowConfig.put("startTimestamp", startTimestamp);
        flowConfig.put("resetCdcSite", resetCdcSite);
        String configJson = JsonUtil.objectToJson(flowConfig);
        // The first argument is an empty string and the extra column list is always empty here;
        // the returned message is logged and sent back to the page.
        String msg = templateApi
                .createFlow("", flowName, nodeGuid, configJson, fromTable, targetTable, fromDbApi, targetDbApi,
                        fromDatasource, targetDatasource, columnLinklist, addColumnList, new ArrayList<>(),
                        dxpscheduler, isTruncate, synHistoryData, transModels, rowset, timefield, groupid, memory,
                        outputCommitSize, insertCommitSize);
        insertOperateLog("增加", "数据集成", userSession.getDisplayName() + "新增库表集成作业：" + flowName + "," + "结果：" + msg, "dxp_sheduler");
        addCallbackParam("msg", msg);
    }

    /**
     * 判断表是否存在
     *
     * @return
     */
    public Boolean isExitTable(String tableName) {
        // The check runs against the source data source only, whatever table name is passed.
        fromDbApi = api.getDataBaseApi(fromDs);
        return fromDbApi.isExistTable(tableName);
    }

    /**
     * 获取同步模式
     *
     * @return
     */
    public List<SelectItem> getTemplates() {
        String fromdstype = "";
        String targetdstype = "";
        // Both data sources must be set; otherwise an empty list is returned and no template
        // lookup happens.
        if (!StringUtil.isBlank(fromDs) && !StringUtil.isBlank(targetDs)) {
            if (StringUtil.isNotBlank(fromDs)) {
                fromdstype = fromDs.split(";")[1];
            }
            if (StringUtil.isNotBlank(targetDs)) {
                targetdstype = targetDs.split(";")[1];
            }
            templateModel = dxpTemplateApi.getTemplates(fromdstype, targetdstype);
        }
        else {
            templateModel = new ArrayList<>();
        }
        return templateModel;
    }

    public List<SelectItem> getFromDSList() {
        // Source and target lists use the same "1" argument, so they get the same items; with no
        // node chosen, the previously stored list is returned.
        if (StringUtil.isNotBlank(nodeGuid)) {
            fromDSList = api.getDataSourceItems(nodeGuid, "1");
        }
        return fromDSList;
    }

    public void setFromDSList(List<SelectItem> fromDSList) {
        this.fromDSList = fromDSList;
    }

    public List<SelectItem> getTargetDSList() {
        if (StringUtil.isNotBlank(nodeGuid)) {
            targetDSList = api.getDataSourceItems(nodeGuid, "1");
        }
        return targetDSList;
    }

    public void setTargetDSList(List<SelectItem> targetDSList) {
        this.targetDSList = targetDSList;
    }

    public List<SelectItem> getTargetTableList() {
        // Reset on every call, so a blank targetDs or a null api yields an empty list.
        targetTableList = new ArrayList<>();
        if (StringUtil.isNotBlank(targetDs)) {
            targetDbApi = api.getDataBaseApi(targetDs);
            if (targetDbApi != null) {
                List<String> tableList = targetDbApi.getTables();
                for (String table : tableList) {
                    targetTableList.add(new SelectItem(table, table));
                }
            }
        }
        return targetTableList;
    }

    public void setTargetTableList(List<SelectItem> targetTableList) {
        this.targetTableList = targetTableList;
    }

    public List<SelectItem> getFromTableList() {
        // Reset on every call, so a blank fromDs or a null api yields an empty list.
        fromTableList = new ArrayList<>();
        if (StringUtil.isNotBlank(fromDs)) {
            fromDbApi = api.getDataBaseApi(fromDs);
            if (fromDbApi != null) {
                List<String> tableList = fromDbApi.getTables();
                for (String table : tableList) {
                    fromTableList.add(new SelectItem(table, table));
                }
            }
        }
        return fromTableList;
    }

    public void setFromTableList(List<SelectItem> fromTableList) {
        this.fromTableList = fromTableList;
    }

    /**
     * 节点list
     *
     * @return
     */
    public List<SelectItem> getNodeList() {
        // Only nodes of types "1" and "3" are offered, filtered by the session's organisation and
        // admin flag.
        String[] nodeType = new String[] { "1", "3" };
        List<DxpNode> list = nodeApi.getNodeListByType(nodeType, ouGuid, isAdmin);
        List<SelectItem> nodeList = new ArrayList<>();
        for (DxpNode dxpNode : list) {
            nodeList.add(new SelectItem(dxpNode.getRowguid(), dxpNode.getNodename()));
        }
        return nodeList;
    }

    /**
     * 获取源和目标字段数据
     *
     * @param filter
     * @return
     */
    public Record getFieldData(String filter) {
        // Each side is loaded only when its table is chosen; the two remove lists always start
        // empty.
        Record fieldData = new Record();
        List<DxpTableField> sourceFields = new ArrayList<>();
        List<DxpTableField> targetFields = new ArrayList<>();
        if (StringUtil.isNotBlank(fromTable)) {
            fromDbApi = api.getDataBaseApi(fromDs);
            sourceFields = fromDbApi.getFields(fromTable);
        }
        if (StringUtil.isNotBlank(targetTable)) {
            targetDbApi = api.getDataBaseApi(targetDs);
            targetFields = targetDbApi.getFields(targetTable);
        }
        fieldData.put("sourceList", sourceFields);
        fieldData.put("targetList", targetFields);
        fieldData.put("sourceRemoveList", new ArrayList<>());
        fieldData.put("targetRemoveList", new ArrayList<>());
        return fieldData;
    }

    /**
     * 获取所有的时间字段
     *
     * @return
     */
    public List<SelectItem> getTimeFields() {
        List<SelectItem> list = new ArrayList<>();
        // Time fields come only from the source table; a blank fromTable gives an empty list.
        if (StringUtil.isNotBlank(fromTable)) {
            fromDbApi = api.getDataBaseApi(fromDs);
            List<String> timeList = fromDbApi.getTimeFields(fromTable);
            for (String timeField : timeList) {
                list.add(new SelectItem(timeField, timeField));
            }
        }
        return list;
    }

    /**
     * 获取新增字段类型
     *
     * @return
     */
    public List<Record> getAddFieldType() {
        List<Record> list = new ArrayList<>();
        // getColumnList matches a field's dataType against these same two names to collect
        // generated columns.
        String[] type = new String[] { "UUID", "时间戳" };
        for (String typeName : type) {
            Record fieldType = new Record();
            fieldType.put("name", typeName);
            list.add(fieldType);
        }
        return list;
    }

    /**
     * 获取周下拉框数据
     *
     * @return
     */
    public List<SelectItem> getWeekDayCombobox() {
        String[] items = new String[] { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
        List<SelectItem> result = new ArrayList<>();
        // 周天取值：0~6
        for (int i = 0; i < items.length; i++) {
            result.add(new SelectItem(Integer.valueOf(i), items[i]));
        }
        return result;
    }


    public String getFromDs() {
        return fromDs;
    }

    public void setFromDs(String fromDs) {
        this.fromDs = fromDs;
    }

    public String getTargetDs() {
        return targetDs;
    }

    public void setTargetDs(String targetDs) {
        this.targetDs = targetDs;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getFromTable() {
        return fromTable;
    }

    public void setFromTable(String fromTable) {
        this.fromTable = fromTable;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    public String getIsTruncate() {
        return isTruncate;
    }

    public void setIsTruncate(String isTruncate) {
        this.isTruncate = isTruncate;
    }

    public String getSynHistoryData() {
        return synHistoryData;
    }

    public void setSynHistoryData(String synHistoryData) {
        this.synHistoryData = synHistoryData;
    }

    public String getTransModels() {
        return transModels;
    }

    public void setTransModels(String transModels) {
        this.transModels = transModels;
    }

    public List<ColumnLink> getColumnLinklist() {
        return columnLinklist;
    }

    public void setColumnLinklist(List<ColumnLink> columnLinklist) {
        this.columnLinklist = columnLinklist;
    }

    protected void getColumnList(String tableData, String timefield) {

        // tableData must be a JSON object with a "sourceList" entry, since its value is read with
        // toString before parsing.
        Map<String, Object> map = JsonUtil.jsonToMap(tableData);
        columnLinklist = new ArrayList<>();
        addColumnList = new ArrayList<>();
        List<Record> sourceFieldList = JsonUtil.jsonToList(map.get("sourceList").toString(), Record.class);
        for (Record field : sourceFieldList) {
            // Fields without a linkField are skipped, so unmapped source columns produce no link.
            if (StringUtil.isNotBlank(field.getStr("linkField"))) {
                ColumnLink link = new ColumnLink();
                link.setIsPk(field.getBoolean("primaryKey"));
                link.setSourceField(field.getStr("field"));
                link.setSourceType(field.getStr("dataType"));
                link.setTargetField(field.getStr("linkField"));
                // Every mapped column is marked for update.
                link.setUpdate(true);
                // Only the source field whose name equals the chosen timefield is flagged as the
                // time column.
                if (StringUtil.isNotBlank(timefield) && timefield.equals(field.getStr("field"))) {
                    link.setIsTime(true);
                }

                // A field such as {"field":"id","dataType":"UUID","linkField":"ID"} yields both a
                // link id→ID and an addColumnList record {field:"id", type:"UUID"}.
                if ("UUID".equals(field.getStr("dataType")) || "时间戳".equals(field.getStr("dataType"))) {
                    Record record = new Record();
                    record.put("field", field.getStr("field"));
                    record.put("type", field.getStr("dataType"));
                    addColumnList.add(record);
                }
                columnLinklist.add(link);
            }
        }
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getRowset() {
        return rowset;
    }

    public void setRowset(String rowset) {
        this.rowset = rowset;
    }

    public String getTimefield() {
        return timefield;
    }

    public void setTimefield(String timefield) {
        this.timefield = timefield;
    }

    public String getTemplatecode() {
        return templatecode;
    }

    public void setTemplatecode(String templatecode) {
        this.templatecode = templatecode;
    }

    public String getFullTransModels() {
        return fullTransModels;
    }

    public void setFullTransModels(String fullTransModels) {
        this.fullTransModels = fullTransModels;
    }

    public DxpScheduler getDxpscheduler() {
        return dxpscheduler;
    }

    public void setDxpscheduler(DxpScheduler dxpscheduler) {
        this.dxpscheduler = dxpscheduler;
    }

    public int getMemory() {
        return memory;
    }

    public void setMemory(int memory) {
        this.memory = memory;
    }

    public int getOutputCommitSize() {
        return outputCommitSize;
    }

    public void setOutputCommitSize(int outputCommitSize) {
        this.outputCommitSize = outputCommitSize;
    }

    public int getInsertCommitSize() {
        return insertCommitSize;
    }

    public void setInsertCommitSize(int insertCommitSize) {
        this.insertCommitSize = insertCommitSize;
    }

    public String getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(String startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public String getResetCdcSite() {
        return resetCdcSite;
    }

    public void setResetCdcSite(String resetCdcSite) {
        this.resetCdcSite = resetCdcSite;
    }
}
