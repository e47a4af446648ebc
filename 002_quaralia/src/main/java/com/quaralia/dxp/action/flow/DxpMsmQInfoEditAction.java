/*
 * Backs the page that edits a message-integration flow, which reads a Kafka topic and writes rows
 * into a target database table. pageLoad fills the request-scoped fields from the flow's stored
 * JSON config. The list getters then build dropdown options from those fields: node, data sources,
 * topics, users, groups, tables and field mappings. save reads the same fields back, validates
 * them, builds a new config JSON and passes it to the template API, which creates or updates the
 * flow. The config keys that save writes are the ones pageLoad and getFieldData read, so the two
 * must stay in step.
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
import com.quaralia.dxp.action.kafka.api.DxpKafkaConsumeGroupApi;
import com.quaralia.dxp.action.kafka.api.DxpKafkaTopicApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroup;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * With request scope, Spring builds a new instance for each HTTP request, so field values set by
 * pageLoad or by setters last only for that request.
 */
@RestController("dxpmsmqinfoeditaction")
@Scope("request")
public class DxpMsmQInfoEditAction extends BaseController
{
    /**
     * Not injected; save resolves it from fromDs before any use.
     */
    private DataBaseApi fromDbApi;

    /**
     * Not injected; save, getTargetTableList and getFieldData each reassign it from targetDs.
     */
    private DataBaseApi targetDbApi;

    @Autowired
    private DxpFlowInfoApi api;

    @Autowired
    private DxpNodeApi nodeApi;

    @Autowired
    private DxpKafkaTopicApi topicApi;

    @Autowired
    private DataSourceExtendInfoApi dsApi;

    @Autowired
    private DxpKafkaConsumeGroupApi groupApi;

    /**
     * Holds "dsid;dbtype", for example "42;T", which gives id "42" and type "T"; save and
     * getTopicList split on the semicolon.
     */
    private String fromDs = "";

    private String targetDs = "";

    private String flowName;

    private String targetTable = "";

    private String nodeGuid = "";

    /**
     * Kafka consumer group id; it is stored as both kafkaGroupId and an argument of
     * createMsmQFlow.
     */
    private String groupid = "";

    private String groupGuid = "";

    private String topic = "";

    private String user = "";

    private String offset = "";

    private String rowguid = "";

    private String flowConfig = "";

    private String ouGuid = "";

    /**
     * Passed to getNodeListByType together with ouGuid to choose which nodes the user may pick.
     */
    private Boolean isAdmin = false;

    /**
     * True when the Kafka data source has a principal set; it selects which topic and group
     * lookups run.
     */
    private boolean needPrincipal;// 是否需要认证

    /**
     * Default of 64 until pageLoad replaces it with the flow's stored Xms; save passes it on to
     * createMsmQFlow.
     */
    private int memory = 64;

    /**
     * 默认读取行集
     */
    protected int rowset = 1000;

    /**
     * 提交记录数
     */
    protected int outputCommitSize = 1000;

    /**
     * 批量提交数量
     */
    protected int insertCommitSize = 100;

    /**
     * 数据同步规则
     */
    protected String synrule = "full";

    /**
     * 操作类型字段路径
     */
    private String operatefield = "";

    /**
     * Loaded from the config's linkList in pageLoad and getFieldData, and rebuilt from the page's
     * table data in save.
     */
    private List<ColumnLink> columnLinklist;

    // 源数据源
    private List<SelectItem> fromDSList = new ArrayList<>();

    // 目标数据源
    private List<SelectItem> targetDSList = new ArrayList<>();

    // 目标表名
    private List<SelectItem> targetTableList = new ArrayList<>();

    // topic
    private List<SelectItem> topicList = new ArrayList<>();

    // 分组信息
    private List<SelectItem> groupList = new ArrayList<>();

    // 用户信息
    private List<SelectItem> userNameList = new ArrayList<>();

    /**
     * With no rowguid parameter, the fields keep their defaults, so the page opens as a new flow;
     * the session and Kafka lines still run either way.
     */
    public void pageLoad() {
        rowguid = getRequestParameter("rowguid");
        if (StringUtil.isNotBlank(rowguid)) {
            DxpFlowInfo flowInfo = api.findDxpFlowInfoByGuid(rowguid);
            groupGuid = flowInfo.getGroupGuid();
            flowName = flowInfo.getFlowName();
            groupid = flowInfo.getGroupId();
            flowConfig = flowInfo.getFlowConfig();
            memory = flowInfo.getXms();
            // The keys read below are the ones save writes into its config map, so a saved flow
            // reloads with the same selections.
            Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
            // 获取源数据源和目标数据源信息
            this.fromDs = config.getStr("fromDsid") + ";" + config.getStr("fromDbType");
            this.targetDs = config.getStr("targetDsid") + ";" + config.getStr("targetDbType");
            // 获取topic
            this.topic = config.getStr("topicguid");
            // 获取目标表名
            this.targetTable = config.getStr("targetTableName");
            this.nodeGuid = config.getStr("nodeGuid");
            // 获取offset
            this.offset = config.getStr("kafkaoffset");
            this.user = config.getStr("topicuser");
            this.synrule = config.getStr("transModels");
            this.operatefield = config.getStr("operateTypeFieldPath");
            // linkList was stored as a JSON array of ColumnLink, so it is parsed back into that
            // list.
            this.columnLinklist = JsonUtil.jsonToList(config.getStr("linkList"), ColumnLink.class);
        }
        this.ouGuid = userSession.getOuGuid();
        // 是否管理员
        this.isAdmin = userSession.isAdmin();
        //开启认证后才需要修改group
        ViewDataSource kafkaDs = dsApi.getKafkaDs();
        // Runs on every load, not only on edit, because the topic and group getters depend on it.
        needPrincipal = StringUtil.isNotBlank(kafkaDs.getPrincipal());
    }

    /**
     * 判断当前人员是否有查看权限
     * @param cmd
     * @return
     */
    @Override
	public String authorize(String cmd) {
		// A blank result from the base check means access is allowed so far; only then is the
		// flow-level right checked, and admins skip that check.
		String result = super.authorize(cmd);
		if (StringUtil.isBlank(result)) {
			String rowGuid = getRequestParameter("rowguid");
			if (!userSession.isAdmin() && !api.checkFlowRight(rowGuid, userSession.getOuGuid(), userSession.getBaseOUGuid())) {
				return "当前用户没有权限访问该信息！";
			}
		}
		return result;
	}

    /**
     * The order matters: the template must exist, the columns are rebuilt, the flow is validated,
     * and only then is the config built and the flow created; each early return leaves a message
     * in "msg" and creates nothing.
     */
    public void save(String tableData) {
        // fromDs and targetDs must each contain a semicolon, or index 1 throws
        // ArrayIndexOutOfBoundsException.
        String fromType = fromDs.split(";")[1];
        this.fromDbApi = api.getDataBaseApi(fromDs);
        String targettype = targetDs.split(";")[1];
        this.targetDbApi = api.getDataBaseApi(targetDs);
        TemplateApi templateApi = api.getTemplateApi(fromType, targettype, "");
        // A null template means this source and target type pair has no exchange strategy, so save
        // stops before touching the target database.
        if (templateApi == null) {
            addCallbackParam("msg", "不支持的交换策略，请查看目标数据源是否为不支持的数据源类型");
            return;
        }
        // Rebuilds columnLinklist from the page's JSON; getFieldName then maps the target field
        // names through the target database API.
        getColumnList(tableData);
        columnLinklist = targetDbApi.getFieldName(columnLinklist);
        ViewDataSource fromDatasource = fromDbApi.getDs();
        ViewDataSource targetDatasource = targetDbApi.getDs();
        // The form holds the topic's guid; the name is looked up here because checkMsmQ and the
        // flow need the name itself.
        String topicname = topicApi.getTopicByGuid(topic).getTopicName();
        // 校验
        try {
			// A non-blank message from checkMsmQ, for example a clash with another flow, stops the
			// save; an exception also stops it, with its message shown.
			String checkMsg = api.checkMsmQ(fromDatasource, rowguid, topicname, groupid,
					String.valueOf(targetDatasource.getDsID()), targetTable);
			if (StringUtil.isNotBlank(checkMsg)) {
				addCallbackParam("msg", checkMsg);
				return;
			}
		} catch (Exception e) {
			log.error("", e);
			addCallbackParam("msg", "检测流程失败：" + e.getMessage());
			return;
		}
        // 目标数据源配置
        DatabaseMeta meta = targetDbApi.getDatabaseMeta();
        String host = meta.getHostname();
        String port = meta.getDatabasePortNumberString();
        String db = meta.getDatabaseName();
        String username = meta.getUsername();
        String password = meta.getPassword();
        String dsname = meta.getName();
        String dsType = targetDatasource.getDsType();
        Record dbRecord = new Record();
        dbRecord.put("host", host);
        dbRecord.put("port", port);
        dbRecord.put("dbname", db);
        dbRecord.put("username", username);
        dbRecord.put("password", password);
        dbRecord.put("dstype", dsType);
        dbRecord.put("dsname", dsname);
        // 作业配置
        Map<String, Object> config = new HashMap<>();
        config.put("nodeGuid", nodeGuid);
        config.put("topic", topicname);
        config.put("topicguid", topic);
        config.put("topicuser", user);
        config.put("fromDsid", fromDatasource.getDsID());
        config.put("fromDbType", fromDatasource.getDsType());
        config.put("targetDsid", targetDatasource.getDsID());
        config.put("targetDbType", targetDatasource.getDsType());
        config.put("targetDs", dbRecord);
        // The table name is normalised by the target API before it is stored; getFieldData later
        // compares this stored value to targetTable.
        config.put("targetTableName", targetDbApi.getTableName(targetTable));
        config.put("linkList", columnLinklist);
        // 前端表头
        config.put("forntFieldLinks", tableData);
        config.put("kafkaGroupId", groupid);
        config.put("kafkaIp", fromDatasource.getServerName());
        config.put("kafkaoffset", offset);
        config.put("type", "MSMQ");
        config.put("transModels", synrule);
        config.put("operateTypeFieldPath", operatefield);
        config.put("ouguid", ouGuid);
        config.put("baseouguid", userSession.getBaseOUGuid());
        String configJson = JsonUtil.objectToJson(config);
        // The message returned by the template is used both in the operate log and as the callback
        // result.
        String msg = templateApi.createMsmQFlow(rowguid, flowName, synrule, nodeGuid, configJson, fromDbApi, topicname,
                groupid, targetTable, targetDbApi, columnLinklist, offset,
                memory, rowset, outputCommitSize, insertCommitSize);
        insertOperateLog("修改", "数据集成", userSession.getDisplayName() + "修改消息集成作业：" + flowName + "," + "结果：" + msg,
                "dxp_sheduler");
        addCallbackParam("msg", msg);
    }

    /**
     * A blank nodeGuid returns the previous list, which starts empty; otherwise the list is
     * refetched on every call.
     */
    public List<SelectItem> getFromDSList() {
        if (StringUtil.isNotBlank(nodeGuid)) {
            fromDSList = api.getDataSourceItems(nodeGuid, "4");
        }
        return fromDSList;
    }

    /**
     * 获取topic列表信息
     * @return
     */
    public List<SelectItem> getTopicList() {
        // Topics need both a node and a source; the source id is the part of fromDs before the
        // semicolon.
        if (StringUtil.isNotBlank(nodeGuid) && StringUtil.isNotBlank(fromDs)) {
            topicList = new ArrayList<>();
            String dsid = fromDs.split(";")[0];
            List<DxpKafkaTopic> list = new ArrayList<DxpKafkaTopic>();
            // With authentication on, topics are filtered by node and the "W" argument; otherwise
            // every topic of the data source is listed.
            if(needPrincipal){
                list = topicApi.getTopicListByKafka(dsid, nodeGuid, "W");
            }else{
                list = topicApi.getTopicListByKafka(dsid);
            }
			for (DxpKafkaTopic dxpKafkaTopic : list) {
                topicList.add(new SelectItem(dxpKafkaTopic.getRowGuid(), dxpKafkaTopic.getTopicName()));
            }
        }
        return topicList;
    }

    /**
     * 获取分组名称信息
     * @return
     */
    public List<SelectItem> getGroupNameList() {
        // There are three cases. With authentication, groups are fetched only once a topic and
        // user are chosen. Without it, every consume group is listed by name. With authentication
        // but no topic or user yet, the previous list is returned.
        if (StringUtil.isNotBlank(topic) && StringUtil.isNotBlank(user) && needPrincipal) {
            groupList = new ArrayList<>();
            List<String> list = topicApi.getReadGroupIdListByKafka(topic, user);
            for (String id : list) {
                groupList.add(new SelectItem(id, id));
            }
        }else if(!needPrincipal){
            groupList = new ArrayList<>();
            // The null argument asks for groups without a topic filter; value and label are both
            // the group name.
            List<DxpKafkaConsumeGroup> list = groupApi.getConsumeGroupByTopicGuid(null);
            for (DxpKafkaConsumeGroup group : list) {
                groupList.add(new SelectItem(group.getGroupName(), group.getGroupName()));
            }
        }
        return groupList;
    }

    /**
     * 获取用户信息
     * @return
     */
    public List<SelectItem> getUserNameList() {
        // Users are listed only once a topic is chosen, using the "R" argument; a blank topic
        // returns the previous list.
        if (StringUtil.isNotBlank(topic)) {
            userNameList = new ArrayList<>();
            List<String> list = topicApi.getUserListByKafka(topic, "R");
            for (String userName : list) {
                userNameList.add(new SelectItem(userName, userName));
            }
        }
        return userNameList;
    }

    public void setFromDSList(List<SelectItem> fromDSList) {
        this.fromDSList = fromDSList;
    }

    public List<SelectItem> getTargetDSList() {
        if(StringUtil.isNotBlank(nodeGuid)){
            targetDSList = api.getDataSourceItems(nodeGuid, "1");
        }
        return targetDSList;
    }

    public void setTargetDSList(List<SelectItem> targetDSList) {
        this.targetDSList = targetDSList;
    }

    public List<SelectItem> getTargetTableList() {
        // A blank targetDs returns the previous list; a target API that resolves to null gives an
        // empty list.
        if (StringUtil.isNotBlank(targetDs)) {
            targetDbApi = api.getDataBaseApi(targetDs);
            targetTableList = new ArrayList<>();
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
     * Only nodes of types "1" and "3" are listed, limited by ouGuid unless isAdmin is set.
     */
    public List<SelectItem> getNodeList() {
        String[] nodeType = new String[2];
        nodeType[0] = "1";
        nodeType[1] = "3";
        List<DxpNode> list = nodeApi.getNodeListByType(nodeType, ouGuid, isAdmin);
        List<SelectItem> nodeList = new ArrayList<>();
        for (DxpNode dxpNode : list) {
            nodeList.add(new SelectItem(dxpNode.getRowguid(), dxpNode.getNodename()));
        }
        return nodeList;
    }

    /**
     * 获取table表格字段列表、
     * @param filter
     * @return
     */
    public Record getFieldData(String filter) {
        Record fieldData = new Record();
        List<DxpTableField> targetFields = new ArrayList<>();
        if (StringUtil.isNotBlank(rowguid)) {
            DxpFlowInfo flowInfo = api.findDxpFlowInfoByGuid(rowguid);
            this.flowConfig = flowInfo.getFlowConfig();
            Record record = JsonUtil.jsonToObject(flowConfig, Record.class);
            String forntFieldLinks = record.getStr("forntFieldLinks");
            this.columnLinklist = JsonUtil.jsonToList(record.getStr("linkList"), ColumnLink.class);
            String targetDatasource = record.getStr("targetDsid") + ";" + record.getStr("targetDbType");
            String topicguid = record.getStr("topicguid");
            String targetTableName = record.getStr("targetTableName");
            // 获取目标数据源字段
            if (StringUtil.isNotBlank(targetTable)) {
                // Current target fields are fetched only when a table is chosen; otherwise
                // targetFields stays empty.
                targetDbApi = api.getDataBaseApi(targetDs);
                targetFields = targetDbApi.getFields(targetTable);
            }
            // The saved header can be reused only if it exists and the data source, topic and
            // table all match what was saved.
            if(StringUtil.isNotBlank(forntFieldLinks) && this.targetDs.equals(targetDatasource) && this.topic.equals(topicguid) && this.targetTable.equals(targetTableName)) {
                fieldData = JsonUtil.jsonToObject(forntFieldLinks, Record.class);
                List<Record> list = JsonUtil.jsonToList(fieldData.getStr("targetList"), Record.class);
                // 判断目标表是否变更
                if (list.size() == targetFields.size()) {
                    boolean isChange = false;
                    for (Record record2 : list) {
                        for (DxpTableField field : targetFields) {
                            if (record2.getStr("field").equalsIgnoreCase(field.getField())) {
                                isChange = false;
                                break;
                            } else {
                                isChange = true;
                            }
                        }
                        if (isChange) {
                            break;
                        }
                    }
                    if(!isChange){
                        // Older saved headers may lack this key, and the page expects it to be
                        // present.
                        if (!fieldData.containsKey("targetRemoveList")) {
                            fieldData.put("targetRemoveList", new ArrayList<>());
                        }
                        return fieldData;
                    }
                }
            }
            // 配置未变更，沿用已保存的字段映射
            if (this.targetDs.equals(targetDatasource) && this.topic.equals(topicguid) && this.targetTable.equals(targetTableName)) {
                // Each current field takes the primary-key flag, source path and diyType from the
                // first link whose target field matches it, ignoring case; fields with no match
                // keep their defaults.
                for (DxpTableField targetField : targetFields) {
                    for (ColumnLink clink : columnLinklist) {
                        if (targetField.getField().equalsIgnoreCase(clink.getTargetField())) {
                            targetField.setPrimaryKey(clink.getIsPk());
                            targetField.setLinkField(clink.getSourceField());
                            targetField.setDiyType(clink.getDiyType());
                            break;
                        }
                    }
                }
            } else {// 目标表数据源变更
                for (DxpTableField targetField : targetFields) {
                    // When the source or target has changed, each field gets a default JSON path;
                    // for example, field ID becomes "$.data..ID".
                    targetField.setLinkField("$.data.." + targetField.getField());
                }
            }
        }
        // This overwrites any targetList parsed above and always resets targetRemoveList to an
        // empty list.
        fieldData.put("targetList", targetFields);
        fieldData.put("targetRemoveList", new ArrayList<Record>());
        return fieldData;
    }

    /**
     * Returns the two extra field types the page can add, each as a record holding only a name.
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

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    public List<ColumnLink> getColumnLinklist() {
        return columnLinklist;
    }

    public void setColumnLinklist(List<ColumnLink> columnLinklist) {
        this.columnLinklist = columnLinklist;
    }

    /**
     * 获取str格式列表
     * 
     * @param tableData
     *            列表字符串
     */
    private void getColumnList(String tableData) {
        Map<String, Object> map = JsonUtil.jsonToMap(tableData);
        // 目标列表
        this.columnLinklist = new ArrayList<>();
        List<ColumnLink> diyColumnlist = new ArrayList<>();
        List<Record> targetFieldlist = JsonUtil.jsonToList(map.get("targetList").toString(), Record.class);
        for (Record field : targetFieldlist) {
            if (StringUtil.isNotBlank(field.getStr("linkField"))) {
                ColumnLink link = new ColumnLink();
                link.setIsPk(field.getBoolean("primaryKey"));
                link.setSourceField(field.getStr("linkField"));
                link.setSourceType(field.getStr("dataType"));
                link.setTargetField(field.getStr("field"));
                link.setTimeFormat(field.getStr("timeFormat"));
                // Every link built here is marked for update.
                link.setUpdate(true);
                if (StringUtil.isNotBlank(field.getStr("diyType"))) {
                    link.setDiyType(field.getStr("diyType"));
                    diyColumnlist.add(link);
                } else {
                    columnLinklist.add(link);
                }
            }
        }
        this.columnLinklist.addAll(diyColumnlist);
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getOffset() {
        return offset;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public int getMemory() {
        return memory;
    }

    public void setMemory(int memory) {
        this.memory = memory;
    }

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getRowset() {
        return rowset;
    }

    public void setRowset(int rowset) {
        this.rowset = rowset;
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

    public String getSynrule() {
        return synrule;
    }

    public void setSynrule(String synrule) {
        this.synrule = synrule;
    }

    public String getOperatefield() {
        return operatefield;
    }

    public void setOperatefield(String operatefield) {
        this.operatefield = operatefield;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

    /**
     * Lets the page know whether the group dropdown depends on the chosen topic and user.
     */
    public boolean getNeedPrincipal() {
        return needPrincipal;
    }

    public void setNeedPrincipal(boolean needPrincipal) {
        this.needPrincipal = needPrincipal;
    }
}
