/*
 * Backs the page that edits an existing API-to-database integration flow. pageLoad reads the
 * stored flow by its rowguid and parses its JSON config into the fields, and the getters build
 * dropdown options from the chosen node and target data source. checkApi and save both start by
 * calling getColumnList, which turns the page's mapping-table JSON into columnLinklist and
 * addColumnList. checkApi then posts the request body to the API and test-parses the reply with
 * those links. save packs the fields into a JSON config and passes it, with the scheduler, to the
 * template's createAPIFlow, while authorize checks flow rights before any command runs.
 */
package com.quaralia.dxp.action.flow;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.action.template.api.DxpTemplateApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.util.HttpClientUtil;
import com.quaralia.dxp.util.JsonParseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request scope gives each HTTP request a fresh instance, so these fields hold only what pageLoad,
 * the page's bound values and earlier calls in the same request have set.
 */
@RestController("dxpapiflowinfoeditaction")
@Scope("request")
/**
 * api集成--编辑流程
 *
 */
public class DxpApiFlowInfoEditAction extends BaseController
{

    /**
     * Not injected; save, getTargetTableList and getFieldData each set it from
     * api.getDataBaseApi(targetDs) before using it.
     */
    private DataBaseApi targetDbApi;
    @Autowired
    private DxpFlowInfoApi api;
    @Autowired
    private DxpNodeApi nodeApi;
    @Autowired
    private DxpTemplateApi dxpTemplateApi;
    @Autowired
    // 数据源扩展api
    private DataSourceExtendInfoApi dsExtendApi;
    @Autowired
    private DxpSchedulerApi SchedulerApi;
    // ----基本信息----
    private String fromDs = "";// 源数据
    private String apiUrl = "";
    /**
     * Held as "dsid;dbtype", the form pageLoad builds; save and getTemplates split on ';' and read
     * index 1, so a non-blank value without the separator throws ArrayIndexOutOfBoundsException
     * there.
     */
    private String targetDs = "";// 目标数据
    private String templatecode = "";// 模板编号
    /**
     * Replaced by SchedulerApi.findByFlowId in pageLoad; save overwrites its isrepeat flag from
     * the scheduler type before passing it on.
     */
    private DxpScheduler dxpscheduler = new DxpScheduler();
    private String flowName;// 流程名称
    private String targetTable = "";// 目标表
    private String isTruncate = "";// 先清空目标表
    /**
     * With template code "001" the loaded mode moves to fullTransModels and this is left empty;
     * save copies fullTransModels back whenever it is non-blank.
     */
    private String transModels = "";// 转换模式
    private String fullTransModels = "";// 全量
    // 节点选择
    private String nodeGuid = "";// 执行节点

    private String groupid = "";// 应用组

    // 分页字段
    private String pageSizeField = "";
    private String indexField = "";
    private String timefield = "";
    private String contentType = "";
    private String httpMethod = "";
    private String paramBody = "";// 请求包体
    // columnList
    private List<Record> addColumnList;
    /**
     * Source-to-target field links; pageLoad and getFieldData load them from the stored config,
     * and getColumnList rebuilds them from the page table.
     */
    private List<ColumnLink> columnLinklist;
    private List<SelectItem> templateModel = new ArrayList<>();
    // ---目标数据源list
    private List<SelectItem> targetDSList = new ArrayList<>();
    // ----目标表list
    private List<SelectItem> targetTableList = new ArrayList<>();
    /**
     * Key of the flow being edited; pageLoad reads it from the request, and save and getFieldData
     * use it.
     */
    private String rowguid = "";
    private String flowConfig = "";
    private String rowset = "";// rowSet推送
    private String header = "";// 请求头
    private String incrementMode = "";// 增量模式
    private String timestampField = "";// 增量字段
    private String returnTimestamp = "";// 返回最大时间戳
    private String ouGuid = "";
    private Boolean isAdmin = false;
    /**
     * This value and the two commit sizes below are passed only to createAPIFlow and never go into
     * the saved config map.
     */
    private int memory = 64;// 内存限制
    private int outputCommitSize = 1000;// 目标表提交大小
    private int insertCommitSize = 100;// 插入提交大小

    /**
     * Runs on every request. Only on the first, non-postback load with a rowguid does it fill the
     * fields from the stored flow; on postbacks the page's bound values stand, and only ouGuid and
     * isAdmin are refreshed from the session.
     */
    public void pageLoad() {
        rowguid = this.getRequestParameter("rowguid");
        if (!isPostback() && StringUtil.isNotBlank(rowguid)) {
            DxpFlowInfo flowInfo = api.findDxpFlowInfoByGuid(rowguid);
            dxpscheduler = SchedulerApi.findByFlowId(rowguid);
            addCallbackParam("isDAG", flowInfo.getIsDagChild());
            flowName = flowInfo.getFlowName();
            groupid = flowInfo.getGroupGuid();
            flowConfig = flowInfo.getFlowConfig();
            // 01-流程配置参数
            Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
            // 基本信息
            apiUrl = config.getStr("apiUrl");
            httpMethod = config.getStr("httpMethod");
            paramBody = config.getStr("paramBody");
            contentType = config.getStr("contentType");
            indexField = config.getStr("indexField");
            pageSizeField = config.getStr("pageSizeField");
            // Rebuilt in the same "id;type" form that save and the list getters split on.
            fromDs = config.getStr("fromDsid") + ";" + config.getStr("fromDbType");
            targetDs = config.getStr("targetDsid") + ";" + config.getStr("targetDbType");
            targetTable = config.getStr("targetTableName");
            isTruncate = config.getStr("isTruncate");
            timefield = config.getStr("timefield");
            nodeGuid = config.getStr("nodeGuid");
            templatecode = config.getStr("templateCode");

            transModels = config.getStr("transModel");
            rowset = config.getStr("rowset");// rowSet推送
            header = config.getStr("header");// 请求头
            incrementMode = config.getStr("incrementMode");// 增量模式
            timestampField = config.getStr("timestampField");// 增量字段
            returnTimestamp = config.getStr("returnTimestamp");
            // Code "001" keeps the loaded mode in fullTransModels and blanks transModels; save
            // restores it, so an untouched value is written back unchanged.
            if ("001".equals(templatecode)) {
                fullTransModels = transModels;
                transModels = "";
            }

            // 字段对应关系
            columnLinklist = JsonUtil.jsonToList(config.getStr("linkList"), ColumnLink.class);
        }

        // Refreshed on every request because getNodeList filters nodes by these two values.
        ouGuid = userSession.getOuGuid();
        isAdmin = userSession.isAdmin();

    }

    /**
     * The base check runs first; only when it passes (blank result) does the flow rule apply, so a
     * non-admin needs rights to the rowguid flow through their OU or base OU. A non-blank return
     * is the refusal message shown to the user.
     */
    @Override
    public String authorize(String cmd) {
        String result = super.authorize(cmd);
        if (StringUtil.isBlank(result)) {
            String rowGuid = this.getRequestParameter("rowguid");
            if (!userSession.isAdmin() && !api.checkFlowRight(rowGuid, userSession.getOuGuid(), userSession.getBaseOUGuid())) {
                return "当前用户没有权限访问该信息！";
            }
        }
        return result;
    }

    /**
     * Precondition: targetDs is "id;type". getColumnList must run before the config map is built,
     * since linkList and createAPIFlow read the columnLinklist and addColumnList it rebuilds.
     */
    public void save(String tableData) {
        String targetDsId = targetDs.split(";")[0];
        String targettype = targetDs.split(";")[1];
        targetDbApi = api.getDataBaseApi(targetDs);
        // The template is chosen by target type and template code, and its class name is also
        // saved as templateClass.
        TemplateApi templateApi = api.getTemplateApi("", targettype, templatecode);
        // Called with an empty time field, so no link is marked as a time field on this path.
        getColumnList(tableData, "");
        if (StringUtil.isNotBlank(fullTransModels)) {
            transModels = fullTransModels;
        }
        // 01-流程参数
        if (dxpscheduler.getSchedulertype() != 0) {
            // Any non-zero scheduler type marks the job as repeating (Y); type 0 gives N.
            dxpscheduler.setIsrepeat("Y");
        } else {
            dxpscheduler.setIsrepeat("N");
        }

        // Supplies toOuGuid for the config and is also passed whole to createAPIFlow.
        ViewDataSource targetDatasource = dsExtendApi.getDsInfoById(targetDsId);
        Map<String, Object> config = new HashMap<>();
        config.put("toOuGuid", targetDatasource.getOuGuid());
        config.put("templateCode", this.templatecode);
        config.put("nodeGuid", nodeGuid);
        config.put("transModel", this.transModels);// 转换模式
        config.put("apiUrl", apiUrl);// 基本信息页面原地址

        config.put("targetDsid", targetDsId);
        // The source type is always API for this page, whatever fromDs holds.
        config.put("fromDbType", "API");
        config.put("targetDbType", targettype);
        config.put("targetTableName", targetTable);
        config.put("isTruncate", isTruncate);
        config.put("contentType", contentType);
        config.put("httpMethod", httpMethod);
        config.put("paramBody", paramBody);
        config.put("indexField", indexField);
        config.put("pageSizeField", pageSizeField);
        config.put("timefield", timefield);
        // 02-配置字段映射关系
        config.put("linkList", columnLinklist);
        // Keeps the raw table JSON; getFieldData returns it as-is when present, so the page
        // redraws the mapping exactly as it was submitted.
        config.put("forntFieldLinks", tableData);

        config.put("templateClass", templateApi.getClass().getName());
        config.put("rowSet", rowset);// rowSet推送
        config.put("header", header);
        config.put("incrementMode", incrementMode);
        config.put("timestampField", timestampField);
        config.put("returnTimestamp", returnTimestamp);
        config.put("ouguid", userSession.getOuGuid());
        config.put("baseouguid", userSession.getBaseOUGuid());

        // Serialised once; the same values also reach createAPIFlow as separate arguments.
        String configJson = JsonUtil.objectToJson(config);
        // 调用方法,创建任务
        String msg = templateApi.createAPIFlow(rowguid, flowName, nodeGuid, configJson, apiUrl, targetTable, targetDbApi,
                targetDatasource, columnLinklist, addColumnList, dxpscheduler, transModels, isTruncate, httpMethod, contentType,
                paramBody, pageSizeField, indexField, groupid, rowset, memory, outputCommitSize, insertCommitSize, header,
                incrementMode, timestampField, returnTimestamp);
        // 记录日志
        insertOperateLog("修改", "数据集成", userSession.getDisplayName() + "修改API集成作业：" + flowName + ",结果：" + msg, "dxp_sheduler");
        // The template's result message is both written to the operation log and returned to the
        // page as msg.
        addCallbackParam("msg", msg);
    }

    // 获取模板list
    public List<SelectItem> getTemplates() {
        // The source type is fixed to API; with no target chosen the target type is empty.
        // templateModel is refreshed on each call.
        String fromdstype = "API";
        String targetdstype = "";
        if (StringUtil.isNotBlank(targetDs)) {
            targetdstype = targetDs.split(";")[1];
        }
        this.templateModel = dxpTemplateApi.getTemplates(fromdstype, targetdstype);
        return this.templateModel;
    }

    // 目标数据源list
    public List<SelectItem> getTargetDSList() {

        // With no node chosen, the list stays as it was (empty unless set through the setter).
        if (StringUtil.isNotBlank(nodeGuid)) {
            targetDSList = api.getDataSourceItems(nodeGuid, "1");
        }
        return targetDSList;
    }

    public void setTargetDSList(List<SelectItem> targetDSList) {
        this.targetDSList = targetDSList;
    }

    // 选择目标数据源后加载目标表
    public List<SelectItem> getTargetTableList() {
        // Each call appends the target's tables to the existing list; a null DataBaseApi leaves
        // the list unchanged.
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

    // 执行节点list
    @SuppressWarnings("unchecked")
    public List<SelectItem> getNodeList() {
        String[] nodeType = new String[] { "1", "3" };
        // Filtered by the session's ouGuid and admin flag from pageLoad; option values are node
        // rowguids, labels are node names.
        List<DxpNode> list = nodeApi.getNodeListByType(nodeType, ouGuid, isAdmin);
        List<SelectItem> nodeList = new ArrayList<>();
        for (DxpNode dxpNode : list) {
            nodeList.add(new SelectItem(dxpNode.getRowguid(), dxpNode.getNodename()));
        }
        return nodeList;
    }

    /**
     * Builds the mapping-table data. With a rowguid, the stored forntFieldLinks JSON is returned
     * as-is when present; otherwise the result holds sourceList, targetList (fields of
     * targetTable) and two empty remove lists.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Record getFieldData(String filter) {
        Record fieldData = new Record();

        if (StringUtil.isNotBlank(rowguid)) {
            DxpFlowInfo flowInfo = api.findDxpFlowInfoByGuid(rowguid);
            flowConfig = flowInfo.getFlowConfig();

            Record record = JsonUtil.jsonToObject(flowConfig, Record.class);
            String forntFieldLinks = record.getStr("forntFieldLinks");
            // Reloaded before the early return, so later code in this request sees the stored
            // links.
            columnLinklist = JsonUtil.jsonToList(record.getStr("linkList"), ColumnLink.class);
            if (StringUtil.isNotBlank(forntFieldLinks)) {
                fieldData = JsonUtil.jsonToObject(forntFieldLinks, Record.class);
                return fieldData;
            }
        }

        List<DxpTableField> sourceFields = new ArrayList<>();
        List<DxpTableField> targetFields = new ArrayList<>();
        if (StringUtil.isNotBlank(targetTable)) {
            targetDbApi = api.getDataBaseApi(targetDs);
            targetFields = targetDbApi.getFields(targetTable);
        }
        // For each source field, the first link whose sourceField matches case-insensitively sets
        // its key flag, and the first target field matching that link's targetField becomes its
        // linkField.
        for (DxpTableField dxpTableField : sourceFields) {
            for (ColumnLink clink : columnLinklist) {
                if (dxpTableField.getField().equalsIgnoreCase(clink.getSourceField())) {
                    dxpTableField.setPrimaryKey(clink.getIsPk());
                    for (DxpTableField dxpTableField2 : targetFields) {
                        if (dxpTableField2.getField().equalsIgnoreCase(clink.getTargetField())) {
                            dxpTableField.setLinkField((dxpTableField2.getField()));
                            break;
                        }
                    }
                    break;
                }
            }
        }
        fieldData.put("sourceList", sourceFields);
        fieldData.put("targetList", targetFields);
        fieldData.put("sourceRemoveList", new ArrayList<>());
        fieldData.put("targetRemoveList", new ArrayList<>());

        return fieldData;
    }

    /**
     * These two names are the dataType values that getColumnList checks when it collects generated
     * columns into addColumnList.
     */
    public List<Record> getAddFieldType() {
        List<Record> list = new ArrayList<>();
        String[] type = { "UUID", "时间戳" };
        for (String typeName : type) {
            Record fieldType = new Record();
            fieldType.put("name", typeName);
            list.add(fieldType);
        }
        return list;
    }

    // 获取列表星期下拉框
    public List<SelectItem> getWeekDayCombobox() {
        // Option values run from 0 to 6 with 0 for Sunday; for example, index 1 is 星期一.
        final List<SelectItem> result = new ArrayList<>();
        String[] items = new String[] { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
        for (int i = 0; i < items.length; i++) {
            result.add(new SelectItem(i, items[i]));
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

    /**
     * Expected in "id;type" form, as save and getTemplates split it.
     */
    public void setTargetDs(String targetDs) {
        this.targetDs = targetDs;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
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

    /**
     * 根据前端表格数据获取两端字段映射关系
     *
     * @param tableData
     * @param timefield
     */
    @SuppressWarnings("unchecked")
    private void getColumnList(String tableData, String timefield) {

        // tableData must be a JSON object with a targetList array; if the key is missing, map.get
        // returns null and toString throws NullPointerException.
        Map<String, Object> map = JsonUtil.jsonToMap(tableData);
        // 01-设置两端字段映射关系
        columnLinklist = new ArrayList<>();
        // Both lists are replaced, not appended, so each call reflects only the table just
        // submitted.
        addColumnList = new ArrayList<>();
        List<Record> targetFieldList = JsonUtil.jsonToList(map.get("targetList").toString(), Record.class);
        // Only target rows with a non-blank linkField become links; for example, {field:ID,
        // linkField:id, primaryKey:true} gives the link id to ID, marked as key and updatable.
        for (Record field : targetFieldList) {
            if (StringUtil.isNotBlank(field.getStr("linkField"))) {
                ColumnLink link = new ColumnLink();
                link.setIsPk(field.getBoolean("primaryKey"));
                link.setSourceField(field.getStr("linkField"));
                link.setSourceType(field.getStr("dataType"));

                link.setTargetField(field.getStr("field"));
                link.setUpdate(true);
                // Set only when timefield equals this target field name exactly, case-sensitive.
                if (StringUtil.isNotBlank(timefield) && timefield.equals(field.getStr("field"))) {
                    link.setIsTime(true);
                }
                // Rows typed UUID or 时间戳 are also recorded in addColumnList with their target
                // field; they reach this check only when they have a linkField.
                if ("UUID".equals(field.getStr("dataType"))
                        || "时间戳".equals(field.getStr("dataType"))) {
                    Record record = new Record();
                    record.put("field", field.getStr("field"));
                    record.put("type", field.getStr("dataType"));
                    addColumnList.add(record);
                }
                columnLinklist.add(link);
            }
        }
    }

    /**
     * Tests the API before saving: it rebuilds the links, posts paramBody as a JSON map, then
     * extracts each link's source path from the reply. Every outcome is reported only through the
     * msg callback, and apart from the URL prefix no field is changed for save.
     */
    public void checkApi(String tableData) {
        this.getColumnList(tableData, "");
        if (!apiUrl.startsWith("http://") && !apiUrl.startsWith("https://")) {
            apiUrl = "http://" + apiUrl;
        }
        Map<String, Object> map = new HashMap<>();
        map = JsonUtil.jsonToMap(paramBody);
        // 调用接口
        String result = HttpClientUtil.requestJsonPost(apiUrl, map);
        // A blank reply ends the check with a prompt asking whether to create the task anyway.
        if (StringUtil.isBlank(result)) {
            this.addCallbackParam("msg", "无法获取接口返回值，是否仍要创建任务");
            return;
        }
        List<JSONObject> fieldList = new ArrayList<>();
        // 字段信息
        for (ColumnLink jsonObject : columnLinklist) {
            JSONObject obj = new JSONObject();
            obj.put("name", jsonObject.getTargetField());
            obj.put("path", jsonObject.getSourceField());
            obj.put("datatype", "String");
            fieldList.add(obj);
        }
        try {
            List<Object[]> rows = JsonParseUtil.parseJson(fieldList, result);
            for (Object[] objects : rows) {
                // i counts columns, so a null at position i reports fieldList[i]'s path; the first
                // null in any row ends the check.
                int i = 0;
                for (Object obj : objects) {
                    if (obj == null) {
                        this.addCallbackParam("msg", fieldList.get(i).get("path").toString() + "字段解析为null,是否仍要创建任务");
                        return;
                    }
                    i++;
                }
            }
            this.addCallbackParam("msg", "解析成功");
        } catch (Exception e) {
            e.printStackTrace();
            this.addCallbackParam("msg", "无法解析接口返回值，是否仍要创建任务");
        }
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    /**
     * Drives getTargetDSList; a blank value leaves that list unchanged.
     */
    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getTemplatecode() {
        return templatecode;
    }

    /**
     * Also selects the TemplateApi in save; "001" triggers the mode swap in pageLoad.
     */
    public void setTemplatecode(String templatecode) {
        this.templatecode = templatecode;
    }

    public String getFullTransModels() {
        return fullTransModels;
    }

    /**
     * A non-blank value overrides transModels in save.
     */
    public void setFullTransModels(String fullTransModels) {
        this.fullTransModels = fullTransModels;
    }

    public DxpScheduler getDxpscheduler() {
        return dxpscheduler;
    }

    /**
     * A scheduler set here still has its isrepeat flag overwritten by save.
     */
    public void setDxpscheduler(DxpScheduler dxpscheduler) {
        this.dxpscheduler = dxpscheduler;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getPageSizeField() {
        return pageSizeField;
    }

    public void setPageSizeField(String pageSizeField) {
        this.pageSizeField = pageSizeField;
    }

    public String getIndexField() {
        return indexField;
    }

    public void setIndexField(String indexField) {
        this.indexField = indexField;
    }

    public String getTimefield() {
        return timefield;
    }

    public void setTimefield(String timefield) {
        this.timefield = timefield;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getParamBody() {
        return paramBody;
    }

    public void setParamBody(String paramBody) {
        this.paramBody = paramBody;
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

    public String getRowset() {
        return rowset;
    }

    public void setRowset(String rowset) {
        this.rowset = rowset;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getIncrementMode() {
        return incrementMode;
    }

    public void setIncrementMode(String incrementMode) {
        this.incrementMode = incrementMode;
    }

    public String getTimestampField() {
        return timestampField;
    }

    public void setTimestampField(String timestampField) {
        this.timestampField = timestampField;
    }

    public List<SelectItem> getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(List<SelectItem> templateModel) {
        this.templateModel = templateModel;
    }

    public String getReturnTimestamp() {
        return returnTimestamp;
    }

    public void setReturnTimestamp(String returnTimestamp) {
        this.returnTimestamp = returnTimestamp;
    }

    public String getGroupid() {
        return groupid;
    }

    /**
     * Loaded from the flow's group guid in pageLoad and passed to createAPIFlow, but never written
     * into the config map.
     */
    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

}
