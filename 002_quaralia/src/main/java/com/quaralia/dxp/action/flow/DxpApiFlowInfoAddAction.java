/*
 * Backs a request-scoped page that creates an integration flow, which reads JSON from an HTTP API
 * and writes it into a table of a target data source. The page binds form values into the fields
 * through the setters. Getters such as getNodeList, getTargetDSList, getTemplates and
 * getTargetTableList build dropdown items from nodeGuid and targetDs once those are set. checkApi
 * calls the API once and tests that every mapped path resolves. save turns the field-mapping JSON
 * into column links, packs every setting into a config JSON and hands both to the template's
 * createAPIFlow. pageLoad runs first on each request, so flowGuid stays the same across postbacks.
 */
package com.quaralia.dxp.action.flow;

import com.alibaba.fastjson.JSONObject;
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
import com.quaralia.dxp.util.HttpClientUtil;
import com.quaralia.dxp.util.JsonParseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request scope gives each HTTP request a fresh instance, so these fields last only for one
 * request; a value that must survive postbacks, such as flowGuid, is carried through view data.
 */
@RestController("dxpapiflowinfoaddaction")
@Scope("request")
public class DxpApiFlowInfoAddAction extends BaseController {
    /**
     * Not injected; save, getTargetTableList and getFieldData each overwrite it from the current
     * targetDs before use.
     */
    private DataBaseApi targetDbApi;
    @Autowired
    private DxpFlowInfoApi api;

    @Autowired
    private DxpNodeApi nodeApi;

    @Autowired
    private DxpTemplateApi dxpTemplateApi;

    @Autowired
    private DataSourceExtendInfoApi dsExtendApi;
    /**
     * 源数据源id
     */
    private String fromDs = "";

    private String apiUrl = "";
    /**
     * 目标数据源id
     */
    private String targetDs = "";

    /**
     * 模板代码
     */
    private String templatecode = "";

    /**
     * Bound from the form; save sets its repeat flag from the scheduler type before passing it to
     * createAPIFlow.
     */
    private DxpScheduler dxpscheduler = new DxpScheduler();
    /**
     * 同步流程名
     */
    private String flowName;

    /**
     * 目标表名
     */
    private String targetTable = "";

    /**
     * 同步前是否清空目标表
     */
    private String isTruncate = "";

    /**
     * ETL转换规则
     */
    private String transModels = "";
    /**
     * 完整转换规则
     */
    private String fullTransModels = "";
    /**
     * 节点guid
     */
    private String nodeGuid = "";
    /**
     * 所属业务组id
     */
    private String groupid = "";

    /**
     * Like indexField, it is only copied into the config map and passed to createAPIFlow; nothing
     * else in this class reads it.
     */
    private String pageSizeField = "";

    private String indexField = "";

    /**
     * Read nowhere else in this class; it is only written into the config map under "timefield".
     */
    private String timefield = "";

    private String contentType = "";

    private String httpMethod = "";

    private String paramBody = "";

    private String incrementMode = "";

    private String timestampField = "";

    private String returnTimestamp = "";

    /**
     * Defaults for when the form leaves these unset; memory and the two commit sizes go into the
     * config JSON and are also passed as separate arguments to createAPIFlow.
     */
    private int memory = 64;

    private int outputCommitSize = 1000;

    private int insertCommitSize = 100;

    /**
     * Unlike the int commit sizes, this is a String, so it is serialized as a JSON string in the
     * config.
     */
    private String rowset = "1000";

    private String header = "";

    private String ouGuid ="";

    private String flowGuid = "";

    /**
     * Set in pageLoad together with ouGuid; both are passed to getNodeListByType to filter the
     * node dropdown.
     */
    private Boolean isAdmin = false;
    
    /**
     * Rebuilt by getColumnList; holds a field and type record for each mapped target column whose
     * dataType is one of the two generated kinds that getAddFieldType offers.
     */
    private List<Record> addColumnList;

    /**
     * 字段对应关系列表
     */
    private List<ColumnLink> columnLinklist;

    /**
     * 转换模板下拉框配置列表
     */
    private List<SelectItem> templateModel = new ArrayList<>();

    /**
     * 目标数据源下拉框配置列表
     */
    private List<SelectItem> targetDSList = new ArrayList<>();

    /**
     * 目标库表下拉框配置列表
     */
    private List<SelectItem> targetTableList = new ArrayList<>();

    /**
     * Reads the group and the user's org and admin flag on every request; on the first load it
     * creates a random flowGuid and stores it in view data, so save and checkApi on later
     * postbacks reuse that id rather than generating a new one.
     */
    @Override
    public void pageLoad() {
        groupid = getRequestParameter("groupid");
        ouGuid = userSession.getOuGuid();
        isAdmin = userSession.isAdmin();
        if (!isPostback()) {
            flowGuid = UUID.randomUUID().toString();
            addViewData("flowGuid", flowGuid);
        }else{
            flowGuid = getViewData("flowGuid");
        }
    }

    public void save(String tableData) {
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        // Under the "quartz" scheduler, once 40 successful flows exist the request ends here with
        // a message, before any parsing or creation.
        if("quartz".equals(schedulerType) && api.getGenerateSucFlowNum() >= 40){
            addCallbackParam("msg", "无法新增，单机版至多支持创建40个任务；入要建更多任务请部署标准版本集成开发平台");
            return;
        }

        // targetDs must be "id;type"; for "ds1;T" the id is "ds1" and the type is "T". A value
        // without ';' makes index 1 throw.
        String targetDsId = targetDs.split(";")[0];
        String targettype = targetDs.split(";")[1];

        targetDbApi = api.getDataBaseApi(targetDs);

        // The template is chosen by the target type and templatecode with an empty first argument;
        // its class name is also recorded in the config as templateClass.
        TemplateApi templateApi = api.getTemplateApi("",targettype,templatecode);
        // Must run before the config map is built, since it fills columnLinklist and
        // addColumnList, which both go into the map and into createAPIFlow.
        getColumnList(tableData, "");

        // A non-blank fullTransModels replaces transModels, and the replaced value is what both
        // the config and createAPIFlow receive.
        if(StringUtil.isNotBlank(fullTransModels)){
            transModels = fullTransModels;
        }
        // Any nonzero scheduler type marks the schedule as repeating ("Y"); type 0 gets "N".
        if(dxpscheduler.getSchedulertype()!=0){
            dxpscheduler.setIsrepeat("Y");
        }else{
            dxpscheduler.setIsrepeat("N");
        }

        if(!apiUrl.startsWith("http://") && !apiUrl.startsWith("https://")){
            apiUrl = "http://"+apiUrl;
        }
        // Supplies the owning org of the target source, stored in the config as toOuGuid, and is
        // passed whole to createAPIFlow.
        ViewDataSource targetDatasource = dsExtendApi.getDsInfoById(targetDsId);
        /**
         * 插件内容配置
         */
        Map<String, Object> flowConfig = new HashMap<>();
        flowConfig.put("toOuGuid", targetDatasource.getOuGuid());
        flowConfig.put("templateCode", templatecode);
        flowConfig.put("nodeGuid", nodeGuid);
        flowConfig.put("transModel", transModels);
        flowConfig.put("apiUrl", apiUrl);
        flowConfig.put("targetDsid", targetDsId);
        // The source type is fixed to "API", the same value getTemplates uses when listing
        // templates.
        flowConfig.put("fromDbType", "API");
        flowConfig.put("targetDbType", targettype);
        flowConfig.put("targetTableName", targetTable);
        flowConfig.put("isTruncate", isTruncate);
        flowConfig.put("contentType", contentType);
        flowConfig.put("httpMethod", httpMethod);
        flowConfig.put("paramBody", paramBody);
        flowConfig.put("indexField", indexField);
        flowConfig.put("pageSizeField", pageSizeField);
        flowConfig.put("timefield", timefield);
        flowConfig.put("linkList",columnLinklist);
        // The raw mapping JSON is kept next to the parsed links, under the key spelled
        // "forntFieldLinks".
        flowConfig.put("forntFieldLinks",tableData);
        flowConfig.put("templateClass",templateApi.getClass().getName());
        flowConfig.put("rowset",rowset);
        flowConfig.put("memory",memory);
        flowConfig.put("outputCommitSize",outputCommitSize);
        flowConfig.put("insertCommitSize",insertCommitSize);
        flowConfig.put("header",header);
        flowConfig.put("incrementMode",incrementMode);
        flowConfig.put("timestampField",timestampField);
        flowConfig.put("returnTimestamp",returnTimestamp);
        flowConfig.put("ouguid", userSession.getOuGuid());
        flowConfig.put("baseouguid", userSession.getBaseOUGuid());

        // The serialized map is passed to createAPIFlow, together with most of the same values as
        // separate arguments.
        String configJson = JsonUtil.objectToJson(flowConfig);

        // Its returned text is both logged and sent back to the page unchanged; the log entry is
        // written whatever the result.
        String msg = templateApi.createAPIFlow(flowGuid,flowName,nodeGuid,configJson,apiUrl,targetTable,targetDbApi,targetDatasource,columnLinklist,addColumnList,dxpscheduler,transModels,isTruncate,httpMethod,contentType,paramBody,pageSizeField,indexField,groupid,rowset,memory,outputCommitSize,insertCommitSize,header,incrementMode,timestampField,returnTimestamp);

        insertOperateLog("增加", "数据集成", userSession.getDisplayName()+"新增API集成作业：" + flowName +",结果：" + msg, "dxp_sheduler");

        addCallbackParam("msg", msg);
    }

    /**
     * The source type is always "API"; the target type is the part of targetDs after ';', or ""
     * while targetDs is blank. The result is also kept in templateModel.
     */
    public List<SelectItem> getTemplates() {
        String fromdstype = "API";
        String targetdstype = "";
        if(StringUtil.isNotBlank(targetDs)){
            targetdstype = targetDs.split(";")[1];
        }
        templateModel = dxpTemplateApi.getTemplates(fromdstype,targetdstype);
        return templateModel;
    }

    /**
     * Queries only once a node is chosen; otherwise it returns the current list, which starts
     * empty or holds what the setter supplied.
     */
    public List<SelectItem> getTargetDSList() {
        if(StringUtil.isNotBlank(nodeGuid)) {
            targetDSList = api.getDataSourceItems(nodeGuid, "1");
        }
        return targetDSList;
    }

    public void setTargetDSList(List<SelectItem> targetDSList) {
        this.targetDSList = targetDSList;
    }

    /**
     * Appends one item per table, with the table name as both value and label, to the current
     * targetTableList; the list comes back unchanged when targetDs is blank or no DataBaseApi is
     * found for it.
     */
    public List<SelectItem> getTargetTableList() {
        if (StringUtil.isNotBlank(targetDs)) {
            targetDbApi = api.getDataBaseApi(targetDs);
            if(targetDbApi!=null){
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

    /**
     * Asks for node types "1" and "3", scoped by the ouGuid and isAdmin values read in pageLoad;
     * each item's value is the node's row guid and its label is the node name.
     */
    public List<SelectItem> getNodeList() {
        String[] nodeType = {"1","3"};
        List<DxpNode> list = nodeApi.getNodeListByType(nodeType,ouGuid,isAdmin);
        List<SelectItem> nodeList = new ArrayList<>();
        for (DxpNode dxpNode : list) {
            nodeList.add(new SelectItem(dxpNode.getRowguid(), dxpNode.getNodename()));
        }
        return nodeList;
    }


   
    /**
     * Returns a Record whose targetList holds the columns of targetTable read from targetDs, or an
     * empty list when no table is chosen, and whose targetRemoveList is always empty.
     */
    public Record getFieldData(String filter) {
        Record fieldData = new Record();
        List<DxpTableField> targetFields = new ArrayList<DxpTableField>();
        if(StringUtil.isNotBlank(targetTable)) {
           targetDbApi = api.getDataBaseApi(targetDs);
           targetFields = targetDbApi.getFields(targetTable);
        }
        fieldData.put("targetList", targetFields);
        fieldData.put("targetRemoveList", new ArrayList<>());
        return fieldData;
    }

    /**
     * Offers "UUID" and the timestamp label as names; getColumnList matches the same two strings
     * in a row's dataType to fill addColumnList.
     */
    public List<Record> getAddFieldType() {
        List<Record> list = new ArrayList<>();
        String[] type = {"UUID","时间戳"};
        for(String typeName:type){
            Record fieldType = new Record();
            fieldType.put("name", typeName);
            list.add(fieldType);
        }
        return  list;
    }

    /**
     * Item values are the indexes 0 to 6, in the array's order.
     */
    public List<SelectItem> getWeekDayCombobox() {
        String[] items = {"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
        List<SelectItem> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            result.add(new SelectItem(i, items[i]));
        }
        return result;
    }

    /**
     * @return the fromDs
     */
    public String getFromDs() {
        return fromDs;
    }

    /**
     * @param fromDs
     *            the fromDs to set
     */
    public void setFromDs(String fromDs) {
        this.fromDs = fromDs;
    }


    /**
     * @return the targetDs
     */
    public String getTargetDs() {
        return targetDs;
    }

    /**
     * @param targetDs
     *            the targetDs to set
     */
    public void setTargetDs(String targetDs) {
        this.targetDs = targetDs;
    }



    /**
     * @return the flowName
     */
    public String getFlowName() {
        return flowName;
    }

    /**
     * @param flowName
     *            the flowName to set
     */
    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    /**
     * @return the targetTable
     */
    public String getTargetTable() {
        return targetTable;
    }

    /**
     * @param targetTable
     *            the targetTable to set
     */
    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    /**
     * @return the isTruncate
     */
    public String getIsTruncate() {
        return isTruncate;
    }

    /**
     * @param isTruncate
     *            the isTruncate to set
     */
    public void setIsTruncate(String isTruncate) {
        this.isTruncate = isTruncate;
    }

    public String getTransModels() {
        return transModels;
    }

    public void setTransModels(String transModels) {
        this.transModels = transModels;
    }

    /**
     * @return the columnLinklist
     */
    public List<ColumnLink> getColumnLinklist() {
        return columnLinklist;
    }

    /**
     * @param columnLinklist
     *            the columnLinklist to set
     */
    public void setColumnLinklist(List<ColumnLink> columnLinklist) {
        this.columnLinklist = columnLinklist;
    }

    /**
     * Expects a JSON object whose "targetList" key holds the grid rows. Each row with a non-blank
     * linkField becomes a ColumnLink with linkField as source, field as target, primaryKey as the
     * key flag and update always on. Rows without linkField are skipped entirely, even generated
     * ones. Both lists are created anew, so repeated calls do not accumulate entries.
     */
    private void getColumnList(String tableData,String timefield) {
        Map<String, Object> map = JsonUtil.jsonToMap(tableData);
        columnLinklist = new ArrayList<>();
        addColumnList = new ArrayList<>();
        List<Record> targetFieldList = JsonUtil.jsonToList(map.get("targetList").toString(), Record.class);
        for (Record field : targetFieldList) {
            if (StringUtil.isNotBlank(field.getStr("linkField"))) {
                ColumnLink link = new ColumnLink();
                link.setIsPk(field.getBoolean("primaryKey"));
                link.setSourceField(field.getStr("linkField"));
                link.setSourceType(field.getStr("dataType"));
                link.setTargetField(field.getStr("field"));
                link.setUpdate(true);
                // Only a non-blank timefield that equals this row's field name marks the link as
                // the time column.
                if(StringUtil.isNotBlank(timefield)&&timefield.equals(field.getStr("field"))){
                    link.setIsTime(true);
                }
                // A generated-value row stays in columnLinklist and is also recorded in
                // addColumnList.
                if("UUID".equals(field.getStr("dataType")) || "时间戳".equals(field.getStr("dataType"))){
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
     * A dry run that reports only through the callback "msg" and saves nothing. It reuses
     * getColumnList so the test uses exactly the mapping that save would store.
     */
    public void checkApi(String tableData){
        getColumnList(tableData, "");
        if(!apiUrl.startsWith("http://") && !apiUrl.startsWith("https://")){
            apiUrl = "http://" + apiUrl;
        }
        Map<String, Object> map = new HashMap<>();
        // paramBody must be JSON; it is parsed into a map and posted as JSON to apiUrl.
        map = JsonUtil.jsonToMap(paramBody);
        String result = HttpClientUtil.requestJsonPost(apiUrl,map);

        // An empty or blank reply ends the check here with a message asking whether to create the
        // task anyway.
        if(StringUtil.isBlank(result)){
            addCallbackParam("msg", "无法获取接口返回值，是否仍要创建任务");
            return;
        }
        // Each link becomes a parse spec: its name is the target field, its path is the source
        // field and its type is always String.
        List<JSONObject> fieldList = new ArrayList<>();
        for (ColumnLink jsonObject : columnLinklist) {
            JSONObject obj = new JSONObject();
            obj.put("name",jsonObject.getTargetField());
            obj.put("path",jsonObject.getSourceField());
            obj.put("datatype","String");
            fieldList.add(obj);
        }
        try {
            // Each returned row has one value per spec, in fieldList order, so index i maps the
            // first null back to its path, and that path is named in the message. A single null
            // ends the whole check.
            List<Object[]> rows = JsonParseUtil.parseJson(fieldList, result);
            for (Object[] objects : rows){
                int i = 0;
                for (Object obj : objects){
                    if(obj == null){
                        addCallbackParam("msg", fieldList.get(i).get("path").toString() + "字段解析为null,是否仍要创建任务");
                        return;
                    }
                    i++;
                }
            }
            addCallbackParam("msg", "解析成功");
        } catch (Exception e) {
            e.printStackTrace();
            addCallbackParam("msg", "无法解析接口返回值，是否仍要创建任务");
        }
    }

    /**
     * @return the nodeGuid
     */
    public String getNodeGuid() {
        return nodeGuid;
    }

    /**
     * @param nodeGuid
     *            the nodeGuid to set
     */
    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }
    /**
     * @return the templatecode
     */
    public String getTemplatecode() {
        return templatecode;
    }

    /**
     * @param templatecode
     *            the templatecode to set
     */
    public void setTemplatecode(String templatecode) {
        this.templatecode = templatecode;
    }
    /**
     * @return the fullTransModels
     */
    public String getFullTransModels() {
        return fullTransModels;
    }

    /**
     * @param fullTransModels
     *            the fullTransModels to set
     */
    public void setFullTransModels(String fullTransModels) {
        this.fullTransModels = fullTransModels;
    }

    public DxpScheduler getDxpscheduler() {
        return dxpscheduler;
    }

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

    public String getTimestampField() {
        return timestampField;
    }

    public void setTimestampField(String timestampField) {
        this.timestampField = timestampField;
    }

    public String getReturnTimestamp() {
        return returnTimestamp;
    }

    public void setReturnTimestamp(String returnTimestamp) {
        this.returnTimestamp = returnTimestamp;
    }

    public String getIncrementMode() {
        return incrementMode;
    }

    public void setIncrementMode(String incrementMode) {
        this.incrementMode = incrementMode;
    }
}
