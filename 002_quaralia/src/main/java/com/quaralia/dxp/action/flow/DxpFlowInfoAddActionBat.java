/*
 * Request-scoped Spring controller behind a form that creates one or more data-integration flows,
 * each copying a table of a source data source into a table of a target data source. The page's
 * getters fill its dropdowns step by step: nodes first, then the data sources of the chosen node,
 * then templates and tables for the chosen data sources, then fields and time fields of the chosen
 * tables. save takes the field mapping as JSON and turns it into ColumnLink entries and
 * extra-column records through getColumnList. It then checks tables and schedule and hands
 * everything to the TemplateApi matching both database types and the template code. The
 * data-source strings fromDs and targetDs, in the form id;type, and the table names are shared
 * state that save and the table, field and template loaders read and re-resolve into DataBaseApi
 * objects.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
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

/**
 * 数据集成-批量新增流程信息
 * 
 */
@RestController("dxpflowinfoaddactionbat")
@Scope("request")
public class DxpFlowInfoAddActionBat extends BaseController {

    /**
     * 源数据操作api
     */
    protected DataBaseApi fromDbApi;

    /**
     * 目标数据操作api
     */
    protected DataBaseApi targetDbApi;

    /**
     * 流程信息api
     */
    @Autowired
    protected DxpFlowInfoApi api;

    /**
     * 节点api
     */
    @Autowired
    protected DxpNodeApi nodeApi;

    /**
     * template的api
     */
    @Autowired
    protected DxpTemplateApi dxpTemplateApi;

    /**
     * 数据源扩展的api
     */
    @Autowired
    protected DataSourceExtendInfoApi dsExtendApi;

    /**
     * 源数据源（id;类型）
     */
    protected String fromDs = "";

    /**
     * 目标数据源（id;类型）
     */
    protected String targetDs = "";

    /**
     * 模板code
     */
    protected String templatecode = "";

    /**
     * 周期对象
     */
    protected DxpScheduler dxpscheduler = new DxpScheduler();

    /**
     * 作业名称
     */
    protected String flowName;

    /**
     * 作业数量
     */
    protected int flowNum = 1;

    /**
     * 目标表名
     */
    protected String targetTableName;

    /**
     * 源表名
     */
    protected String fromTableName;

    /**
     * 源表
     */
    protected String fromTable = "";

    /**
     * 目标表
     */
    protected String targetTable = "";

    /**
     * 是否清空表
     */
    protected String isTruncate = "";

    /**
     * 是否全量同步
     */
    protected String synHistoryData = "";

    /**
     * 数据转换
     */
    protected String transModels = "";

    /**
     * 全量数据转换
     */
    protected String fullTransModels = "";

    /**
     * 节点guid
     */
    protected String nodeGuid = "";

    /**
     * 分页数
     */
    protected String rowset = "1000";

    /**
     * 增量时间字段
     */
    protected String timefield = "";

    /**
     * 分组ID
     */
    protected String groupid = "";

    /**
     * 任务内存
     */
    protected int memory = 64;

    /**
     * 输出提交数
     */
    protected int outputCommitSize = 1000;

    /**
     * 插入提交数
     */
    protected int insertCommitSize = 100;

    /**
     * 当前组织guid
     */
    protected String ouGuid = "";

    /**
     * 当前用户顶级组织guid
     */
    protected String baseOuGuid = "";

    /**
     * Copied from the session in pageLoad and passed with ouGuid to getNodeList, which filters
     * nodes by both.
     */
    protected Boolean isAdmin = false;

    /**
     * Rebuilt by getColumnList: one record with keys field and type for each mapped source field
     * whose dataType is UUID or 时间戳, the same two names getAddFieldType offers; save passes it to
     * createFlow beside columnLinklist.
     */
    protected List<Record> addColumnList;

    /**
     * 字段映射集合
     */
    protected List<ColumnLink> columnLinklist;
    /**
     * 模板list
     */
    protected List<SelectItem> templateModel = new ArrayList<SelectItem>();

    /**
     * Dropdown backing lists; getFromDSList and getTargetDSList replace theirs only while nodeGuid
     * is non-blank, while the two table getters rebuild theirs on every call, empty when no data
     * source is set.
     */
    protected List<SelectItem> fromDSList = new ArrayList<>();
    protected List<SelectItem> targetDSList = new ArrayList<>();
    protected List<SelectItem> targetTableList = new ArrayList<>();
    protected List<SelectItem> fromTableList = new ArrayList<>();

    /**
     * Copies the group id from the request and the organisation and admin flag from the session;
     * getNodeList depends on ouGuid and isAdmin set here, and save passes groupid on to
     * createFlow.
     */
    @Override
    public void pageLoad() {
        groupid = this.getRequestParameter("groupid");
        ouGuid = userSession.getOuGuid();
        baseOuGuid = userSession.getBaseOUGuid();
        isAdmin = userSession.isAdmin();
    }

    /**
     * Creates flows from the form state and the JSON field mapping in tableData, reporting the
     * outcome or the first failed check through the msg callback parameter. With flowNum 1 it uses
     * fromTable and targetTable as chosen; otherwise flow i gets numbered names, e.g. flowName
     * job, targetTableName t and flowNum 3 yield job1 into t1, job2 into t2, job3 into t3. A
     * flowNum of 0 or less runs the loop zero times, so nothing is created and no msg is set.
     */
    public void save(String tableData) {
        if (flowNum == 1) {
            // Rejects a flow whose source and target are the same data-source string and the same
            // table, before any connection is resolved.
            if (fromDs.equals(targetDs) && fromTable.equals(targetTable)) {
                addCallbackParam("msg", "源表和目标表为同一张表，不能创建流程！");
                return;
            }

            // fromDs must hold id;type: element 0 is the data-source id used for lookups, element
            // 1 the database type used to pick the template; a value without a semicolon makes
            // index 1 throw ArrayIndexOutOfBoundsException.
            String fromDsId = fromDs.split(";")[0];
            String fromType = fromDs.split(";")[1];
            fromDbApi = api.getDataBaseApi(fromDs);

            String targetDsId = targetDs.split(";")[0];
            String targettype = targetDs.split(";")[1];
            targetDbApi = api.getDataBaseApi(targetDs);

            // The template implementation is chosen by the pair of database types plus
            // templatecode; its class name is also stored in the config below.
            TemplateApi templateApi = api.getTemplateApi(fromType, targettype, templatecode);

            // Rebuilds columnLinklist and addColumnList from tableData; only source fields with a
            // non-blank linkField count, so a form with no mapped field leaves the list empty and
            // the save stops here.
            getColumnList(tableData, timefield);
            if (columnLinklist.isEmpty()) {
                addCallbackParam("msg", "请配置字段映射关系！");
                return;
            }
            // A non-blank full-sync transform replaces transModels in the field itself, so both
            // the config map and createFlow receive it.
            if (StringUtil.isNotBlank(fullTransModels)) {

                transModels = fullTransModels;
            }
            // Scheduler type 0 is the only one marked non-repeating; every other type gets
            // isrepeat Y.
            if (dxpscheduler.getSchedulertype() != 0) {
                dxpscheduler.setIsrepeat("Y");
            } else {
                dxpscheduler.setIsrepeat("N");
            }

            // Only type 5 has its cron string checked, with Quartz's parser, before anything is
            // created; a string it rejects stops the save with a message.
            if (dxpscheduler.getSchedulertype() == 5) {

                boolean isValid = CronExpression.isValidExpression(dxpscheduler.getCron());
                if (isValid == false) {
                    addCallbackParam("msg", "cron表达式不规范,请输入正确的cron表达式");
                    return;
                }
            }
            // The data-source records supply the owning organisation of each side for fromOuGuid
            // and toOuGuid.
            ViewDataSource fromDatasource = dsExtendApi.getDsInfoById(fromDsId);
            ViewDataSource targetDatasource = dsExtendApi.getDsInfoById(targetDsId);
            // The config map repeats most createFlow arguments under fixed keys and is serialised
            // to JSON; forntFieldLinks keeps the raw tableData beside the parsed linkList.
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
            flowConfig.put("forntFieldLinks", tableData);
            flowConfig.put("templateClass", templateApi.getClass().getName());
            flowConfig.put("timefield", timefield);
            flowConfig.put("outputCommitSize", outputCommitSize);
            flowConfig.put("insertCommitSize", insertCommitSize);

            // ouguid and baseouguid are the session's organisations, kept separate from the owners
            // of the two data sources above.
            flowConfig.put("ouguid", userSession.getOuGuid());
            flowConfig.put("baseouguid", userSession.getBaseOUGuid());
            String configJson = JsonUtil.objectToJson(flowConfig);
            // createFlow does the creation and returns the result text, which is both written to
            // the operation log and sent back to the page as msg.
            String msg = templateApi.createFlow("", flowName, nodeGuid, configJson, fromTable, targetTable, fromDbApi,
                    targetDbApi, fromDatasource, targetDatasource, columnLinklist, addColumnList, new ArrayList<>(),
                    dxpscheduler, isTruncate, synHistoryData, transModels, rowset, timefield, groupid, memory,
                    outputCommitSize, insertCommitSize);
            // The log entry names the user and the flow and includes createFlow's result text.
            insertOperateLog("增加", "数据集成",
                    userSession
                            .getDisplayName()
                            + "新增库表集成作业："
                            + flowName
                            + ",结果："
                            + msg,
                    "dxp_sheduler");
            addCallbackParam("msg", msg);
        } else {
            // Each iteration recomputes names and repeats every check, so a failure on flow i
            // returns after flows 1 to i-1 were already created, and later flows are not
            // attempted.
            for (int i = 1; i <= flowNum; i++) {
                String flowNameTemp = this.flowName + i;
                // targetTable and fromTable are overwritten in the fields, so after the loop they
                // hold the last flow's names.
                targetTable = targetTableName + i;
                // With a blank fromTableName the source table stays as chosen, so every flow reads
                // that one table into its own numbered target.
                if (StringUtil.isNotBlank(fromTableName)) {

                    fromTable = fromTableName + i;
                }
                // This runs after the iteration renames the tables, so it compares this flow's names.
                if (fromDs.equals(targetDs) && fromTable.equals(targetTable)) {
                    addCallbackParam("msg", "源表和目标表为同一张表，不能创建流程！");
                    return;
                }
                String fromDsId = fromDs.split(";")[0];
                String fromType = fromDs.split(";")[1];
                fromDbApi = api.getDataBaseApi(fromDs);

                String targetDsId = targetDs.split(";")[0];
                String targettype = targetDs.split(";")[1];
                targetDbApi = api.getDataBaseApi(targetDs);

                TemplateApi templateApi = api.getTemplateApi(fromType, targettype, templatecode);
                // Parsed again on every iteration, so each flow gets new link and extra-column
                // lists built from the same tableData.
                getColumnList(tableData, timefield);
                if (columnLinklist.isEmpty()) {
                    addCallbackParam("msg", "请配置字段映射关系！");
                    return;
                }
                if (StringUtil.isNotBlank(fullTransModels)) {

                    transModels = fullTransModels;
                }
                if (dxpscheduler.getSchedulertype() != 0) {
                    dxpscheduler.setIsrepeat("Y");
                } else {
                    dxpscheduler.setIsrepeat("N");
                }

                if (dxpscheduler.getSchedulertype() == 5) {

                    boolean isValid = CronExpression.isValidExpression(dxpscheduler.getCron());
                    if (isValid == false) {
                        addCallbackParam("msg", "cron表达式不规范,请输入正确的cron表达式");
                        return;
                    }
                }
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
                flowConfig.put("forntFieldLinks", tableData);
                flowConfig.put("templateClass", templateApi.getClass().getName());
                flowConfig.put("timefield", timefield);
                flowConfig.put("outputCommitSize", outputCommitSize);
                flowConfig.put("insertCommitSize", insertCommitSize);

                flowConfig.put("ouguid", userSession.getOuGuid());
                flowConfig.put("baseouguid", userSession.getBaseOUGuid());
                String configJson = JsonUtil.objectToJson(flowConfig);
                // Each flow is created with its numbered name and tables, while the one
                // dxpscheduler object and all other settings are shared by every iteration.
                String msg = templateApi.createFlow("", flowNameTemp, nodeGuid, configJson, fromTable, targetTable,
                        fromDbApi, targetDbApi, fromDatasource, targetDatasource, columnLinklist, addColumnList,
                        new ArrayList<>(), dxpscheduler, isTruncate, synHistoryData, transModels, rowset, timefield,
                        groupid, memory, outputCommitSize, insertCommitSize);

                insertOperateLog("增加", "数据集成",
                        userSession
                                .getDisplayName()
                                + "新增库表集成作业："
                                + flowNameTemp
                                + ",结果："
                                + msg,
                        "dxp_sheduler");
                // Adds msg under the same key once per created flow.
                addCallbackParam("msg", msg);
            }
        }
    }

    /**
     * 判断表是否存在
     */
    public Boolean isExitTable(String tableName) {
        // Looks the name up in the source data source only, re-resolving fromDbApi from fromDs on
        // each call.
        this.fromDbApi = api.getDataBaseApi(fromDs);
        return fromDbApi.isExistTable(tableName);
    }

    /**
     * 加载可选模板
     */
    public List<SelectItem> getTemplates() {
        // Returns an empty list until both data sources are chosen; otherwise asks dxpTemplateApi
        // for templates matching the two type parts, e.g. fromDs a;x and targetDs b;y query with x
        // and y.
        String fromdstype = "";
        String targetdstype = "";
        if (StringUtil.isBlank(fromDs) || StringUtil.isBlank(targetDs)) {
            this.templateModel = new ArrayList<>();
        } else {
            if (StringUtil.isNotBlank(fromDs)) {
                fromdstype = fromDs.split(";")[1];
            }
            if (StringUtil.isNotBlank(targetDs)) {
                targetdstype = targetDs.split(";")[1];
            }
            this.templateModel = dxpTemplateApi.getTemplates(fromdstype, targetdstype);
        }
        return templateModel;
    }

    /**
     * 源数据源
     */
    public List<SelectItem> getFromDSList() {
        // Source and target lists come from the same call with the same arguments, so both
        // dropdowns offer the same data sources of the chosen node; with no node the previous list
        // is returned.
        if (StringUtil.isNotBlank(nodeGuid)) {
            this.fromDSList = api.getDataSourceItems(nodeGuid, "1");
        }
        return fromDSList;
    }

    public void setFromDSList(List<SelectItem> fromDSList) {
        this.fromDSList = fromDSList;
    }

    /**
     * 目标数据源
     */
    public List<SelectItem> getTargetDSList() {
        if (StringUtil.isNotBlank(nodeGuid)) {
            this.targetDSList = api.getDataSourceItems(nodeGuid, "1");
        }
        return targetDSList;
    }

    public void setTargetDSList(List<SelectItem> targetDSList) {
        this.targetDSList = targetDSList;
    }

    /**
     * 加载目标数据源下的表
     */
    public List<SelectItem> getTargetTableList() {
        // Started fresh on every call; stays empty when no target is chosen or getDataBaseApi
        // returns null, otherwise holds one item per table with the name as both value and label.
        this.targetTableList = new ArrayList<>();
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

    /**
     * 加载源表
     */
    public List<SelectItem> getFromTableList() {
        // Works as getTargetTableList but against fromDs, and leaves fromDbApi set to that data
        // source.
        this.fromTableList = new ArrayList<>();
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
     * 加载所有节点数据
     * 
     * @return 所有节点list
     * 
     */
    public List<SelectItem> getNodeList() {
        // Only node types 1 and 3 are listed, scoped by ouGuid and isAdmin from pageLoad; each
        // item pairs the node's rowguid as value with its name as label.
        String[] nodeType = { "1", "3" };
        List<DxpNode> list = nodeApi.getNodeListByType(nodeType, ouGuid, isAdmin);
        List<SelectItem> nodeList = new ArrayList<>();
        for (DxpNode dxpNode : list) {
            nodeList.add(new SelectItem(dxpNode.getRowguid(), dxpNode.getNodename()));
        }
        return nodeList;
    }

    /**
     * 加载字段
     */
    public Record getFieldData(String filter) {
        // Returns both sides' fields under sourceList and targetList, each empty while its table
        // is unset, plus two empty remove lists; getColumnList later reads a list under the same
        // sourceList key from tableData.
        Record fieldData = new Record();
        List<DxpTableField> sourceFields = new ArrayList<>();
        List<DxpTableField> targetFields = new ArrayList<>();
        if (StringUtil.isNotBlank(fromTable)) {

            fromDbApi = api.getDataBaseApi(fromDs);// 在此加载
            sourceFields = fromDbApi.getFields(fromTable);
        }

        if (StringUtil.isNotBlank(targetTable)) {

            targetDbApi = api.getDataBaseApi(targetDs);// 在此加载
            targetFields = targetDbApi.getFields(targetTable);
        }

        fieldData.put("sourceList", sourceFields);
        fieldData.put("targetList", targetFields);
        fieldData.put("sourceRemoveList", new ArrayList<>());
        fieldData.put("targetRemoveList", new ArrayList<>());
        return fieldData;
    }

    /**
     * 获取源时间字段
     */
    public List<SelectItem> getTimeFields() {
        // Empty while no source table is set; otherwise lists what getTimeFields returns for
        // fromTable, the candidates for timefield, which getColumnList uses to mark the time link.
        List<SelectItem> list = new ArrayList<SelectItem>();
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
     */
    public List<Record> getAddFieldType() {
        // The two names here are the dataType values that getColumnList collects into
        // addColumnList.
        List<Record> list = new ArrayList<Record>();
        String[] type = { "UUID", "时间戳" };
        for (String typeName : type) {
            Record fieldType = new Record();
            fieldType.put("name", typeName);
            list.add(fieldType);
        }
        return list;
    }

    public List<SelectItem> getWeekDayCombobox() {
        // Values run 0 to 6 with 0 for 星期日, so item i carries value i and label items[i].
        String[] items = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
        List<SelectItem> result = new ArrayList<SelectItem>();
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

    public void setTargetDs(String targetDs) {
        this.targetDs = targetDs;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public int getFlowNum() {
        return flowNum;
    }

    /**
     * 1 selects the single-flow save with the chosen tables; any other value selects numbered
     * batch naming.
     */
    public void setFlowNum(int flowNum) {
        this.flowNum = flowNum;
    }

    public String getTargetTableName() {
        return targetTableName;
    }

    /**
     * Prefix for batch target tables; save appends the flow number, starting at 1.
     */
    public void setTargetTableName(String targetTableName) {
        this.targetTableName = targetTableName;
    }

    public String getFromTableName() {
        return fromTableName;
    }

    /**
     * Prefix for batch source tables; when blank, every batch flow keeps fromTable unchanged.
     */
    public void setFromTableName(String fromTableName) {
        this.fromTableName = fromTableName;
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

    /**
     * Parses tableData as a JSON object whose sourceList entry is turned back into text and parsed
     * as a list of Record; a tableData without sourceList makes map.get return null and toString
     * throw NullPointerException. Each field with a non-blank linkField yields one ColumnLink from
     * field to linkField, with primaryKey as the key flag and update always on.
     */
    protected void getColumnList(String tableData, String timefield) {
        Map<String, Object> map = JsonUtil.jsonToMap(tableData);
        columnLinklist = new ArrayList<>();
        addColumnList = new ArrayList<>();
        List<Record> sourceFieldList = JsonUtil.jsonToList(map.get("sourceList").toString(), Record.class);
        for (Record field : sourceFieldList) {
            if (StringUtil.isNotBlank(field.getStr("linkField"))) {
                ColumnLink link = new ColumnLink();
                link.setIsPk(field.getBoolean("primaryKey"));
                link.setSourceField(field.getStr("field"));
                link.setSourceType(field.getStr("dataType"));
                link.setTargetField(field.getStr("linkField"));
                link.setUpdate(true);
                // Marks the time column: only the link whose source field name equals timefield,
                // e.g. timefield upd_time flags just the upd_time link.
                if (StringUtil.isNotBlank(timefield) && timefield.equals(field.getStr("field"))) {
                    link.setIsTime(true);
                }
                // UUID and 时间戳 fields land in both lists: as a normal link and as an extra-column
                // record holding the field name and type.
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

    /**
     * save reads this one object on every flow and sets its isrepeat flag, so all flows of a batch
     * share the same schedule settings.
     */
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
}
