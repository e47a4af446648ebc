/*
 * Backs a request-scoped page that creates a message-integration flow, reading from the configured
 * Kafka data source and writing into a table of a chosen target database. pageLoad must run first:
 * it fills fromDs as "dsid;dstype", records whether the Kafka source has a principal, and stores
 * the user's OU and admin flag. The list getters then build dropdown items from fields the page
 * has set (nodeGuid, topic, user, targetDs, targetTable), and getFieldData supplies the default
 * field-mapping grid. save turns the edited grid back into ColumnLink objects, validates the flow,
 * builds a JSON config and passes it to the template API's createMsmQFlow. Every outcome is
 * reported to the page through the "msg" callback parameter.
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
import com.quaralia.dxp.action.kafka.api.DxpKafkaConsumeGroupApi;
import com.quaralia.dxp.action.kafka.api.DxpKafkaTopicApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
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
 * Spring creates a new instance for each HTTP request, so fields set by one request never reach
 * the next and must be set again on each call.
 */
@RestController(value = "dxpmsmqinfoaddaction")
@Scope(value = "request")
public class DxpMsmQInfoAddAction extends BaseController
{
    /**
     * These two are not injected. They are resolved from the "dsid;dstype" strings with
     * api.getDataBaseApi, and getTargetTableList and getFieldData overwrite targetDbApi as a side
     * effect.
     */
    private DataBaseApi fromDbApi;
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
     * Set by pageLoad. save reads split(";")[1] as the source type, and getTopicList reads
     * split(";")[0] as the id; for "12;T" those are "T" and "12".
     */
    private String fromDs = "";     // 源数据源
    /**
     * Same "dsid;dstype" form as fromDs. It must contain a ';' before save runs, because
     * split(";")[1] throws on a value without one.
     */
    private String targetDs = "";   // 目标数据源
    private String flowGuid = "";   // 流程guid
    private String flowName; // 流程名称
    private String targetTable = "";// 目标表名
    private String nodeGuid = "";   // 节点guid
    private String groupid = "";    // 消费组
    private String groupGuid = "";  // 消费组guid
    /**
     * Holds the topic's row guid, since getTopicList uses the guid as the item value. save looks
     * up the topic name from it.
     */
    private String topic = "";      // 主题
    private String user = "";       // 用户名
    /**
     * Passed through unchanged, both as "kafkaoffset" in the config JSON and as an argument to
     * createMsmQFlow.
     */
    private String offset = "当前";      // 历史数据
    private int memory = 64;        // 运行内存
    protected int rowset = 1000;             // 限流
    protected int outputCommitSize = 1000;   // 提交量
    protected int insertCommitSize = 100;    // 插入量
    protected String synrule = "full";       // 同步规则
    private String operatefield = "";           // 操作类型字段路径
    private String ouGuid = "";
    private Boolean isAdmin = false;
    /**
     * True when the Kafka data source has a non-blank principal. It switches getTopicList and
     * getGroupNameList between per-node or per-user lookups and plain lookups.
     */
    private boolean needPrincipal;

    /**
     * Rebuilt from scratch by getColumnList on each save, then replaced by the result of
     * targetDbApi.getFieldName.
     */
    private List<ColumnLink> columnLinklist;   // 字段关联关系

    private List<SelectItem> targetDSList = new ArrayList<>(); // 目标数据源

    private List<SelectItem> targetTableList = new ArrayList<>(); // 目标表

    private List<SelectItem> topicList = new ArrayList<>();

    private List<SelectItem> groupList = new ArrayList<>();

    private List<SelectItem> userNameList = new ArrayList<>();

    @Override
    public void pageLoad() {
        groupGuid = getRequestParameter("groupid");
        ViewDataSource kafkaDs = dsApi.getKafkaDs();
        // Returning here leaves fromDs as "", so getTopicList returns its existing list and any
        // later save fails at the split.
        if (kafkaDs == null) {
            addCallbackParam("msg", "找不到Kafka数据源，请配置Kafka数据源");
            return;
        }
        needPrincipal = StringUtil.isNotBlank(kafkaDs.getPrincipal());
        // For example, dsID 12 with type T gives "12;T".
        fromDs = kafkaDs.getDsID() + ";" + kafkaDs.getDsType();
        ouGuid = userSession.getOuGuid();
        isAdmin = userSession.isAdmin();
    }

    /**
     * tableData is JSON holding a "targetList" array of field records, the same shape that
     * getFieldData returns with linkField filled in.
     */
    public void save(String tableData) {
        // 单机版最多支持注册40个
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        // The cap applies only when the schedulerType config value is exactly "quartz". With 39
        // flows already generated, one more is allowed; at 40 or more the save is refused.
        if ("quartz".equals(schedulerType)) {
            int generateSucFlowNum = api.getGenerateSucFlowNum();
            if (generateSucFlowNum >= 40) {
                addCallbackParam("msg", "无法新增，单机版至多支持创建40个任务；入要建更多任务请部署标准版本集成开发平台");
                return;
            }
        }
        // The source and target types together pick the template. A null template means this pair
        // of types is not supported.
        String fromType = fromDs.split(";")[1];
        fromDbApi = api.getDataBaseApi(fromDs);

        String targettype = targetDs.split(";")[1];
        targetDbApi = api.getDataBaseApi(targetDs);

        TemplateApi templateApi = api.getTemplateApi(fromType, targettype, "");
        if (templateApi == null) {
            addCallbackParam("msg", "不支持的交换策略，请查看目标数据源是否为不支持的数据源类型");
            return;
        }
        // Must run before getFieldName, which takes the list that getColumnList has just rebuilt.
        getColumnList(tableData);
        columnLinklist = targetDbApi.getFieldName(columnLinklist);
        String topicname = topicApi.getTopicByGuid(topic).getTopicName();
        ViewDataSource fromDatasource = fromDbApi.getDs();
        ViewDataSource targetDatasource = targetDbApi.getDs();
        // 校验
        try {
            // A non-blank message means the check rejected the flow. An exception is also
            // reported, with its message, and in both cases nothing is created.
            String checkMsg = api.checkMsmQ(fromDatasource, flowGuid, topicname, groupid,
                    String.valueOf(targetDatasource.getDsID()), targetTable);
            if (StringUtil.isNotBlank(checkMsg)) {
                addCallbackParam("msg", checkMsg);
                return;
            }
        }
        catch (Exception e) {
            log.error("", e);
            addCallbackParam("msg", "检测流程失败：" + e.getMessage());
            return;
        }
        // The target connection details are copied out of the Kettle DatabaseMeta into a Record,
        // which is embedded in the config as "targetDs".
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

        // The map is serialized to JSON and stored alongside the flow. Many of these values are
        // also passed separately to createMsmQFlow.
        Map<String, Object> flowConfig = new HashMap<>();
        flowConfig.put("nodeGuid", nodeGuid);
        flowConfig.put("topic", topicname);
        flowConfig.put("topicguid", topic);

        flowConfig.put("topicuser", user);
        flowConfig.put("fromDsid", fromDatasource.getDsID());
        flowConfig.put("fromDbType", fromDatasource.getDsType());
        flowConfig.put("targetDsid", targetDatasource.getDsID());
        flowConfig.put("targetDbType", targetDatasource.getDsType());
        flowConfig.put("targetDs", dbRecord);
        flowConfig.put("targetTableName", targetTable);

        flowConfig.put("linkList", columnLinklist);
        // The raw grid JSON is kept next to the parsed linkList, so the page-side mapping is
        // stored as the user sent it.
        flowConfig.put("forntFieldLinks", tableData);
        flowConfig.put("kafkaGroupId", groupid);
        flowConfig.put("kafkaIp", fromDbApi.getDs().getServerName());

        flowConfig.put("kafkaoffset", offset);
        flowConfig.put("type", "MSMQ");
        flowConfig.put("operateTypeFieldPath", operatefield);
        flowConfig.put("transModels", synrule);
        flowConfig.put("ouguid", ouGuid);
        flowConfig.put("baseouguid", userSession.getBaseOUGuid());
        String configJson = JsonUtil.objectToJson(flowConfig);

        // Whatever createMsmQFlow returns is written to the operation log and sent back as "msg",
        // whether or not it reports success.
        String msg = templateApi.createMsmQFlow(flowGuid, flowName, synrule, nodeGuid, configJson, fromDbApi, topicname,
                groupid, targetTable, targetDbApi, columnLinklist, offset, memory, rowset, outputCommitSize,
                insertCommitSize);

        insertOperateLog("增加", "数据集成",
                userSession.getDisplayName() + "新增消息集成作业：" + flowName + ",结果：" + msg, "dxp_sheduler");
        addCallbackParam("msg", msg);
    }

    /**
     * Rebuilds the list only when both nodeGuid and fromDs are set; otherwise it returns the
     * previous list, which starts empty. With a principal, topics are filtered by node with the
     * "W" flag; without one, all topics of the Kafka source are listed. Each item's value is the
     * row guid and its label is the topic name.
     */
    public List<SelectItem> getTopicList() {
        if (StringUtil.isNotBlank(nodeGuid) && StringUtil.isNotBlank(fromDs)) {
            topicList = new ArrayList<>();
            String dsid = fromDs.split(";")[0];
            List<DxpKafkaTopic> list = new ArrayList<>();
            if (needPrincipal) {
                list = topicApi.getTopicListByKafka(dsid, nodeGuid, "W");
            }
            else {
                list = topicApi.getTopicListByKafka(dsid);
            }
            for (DxpKafkaTopic dxpKafkaTopic : list) {
                topicList.add(new SelectItem(dxpKafkaTopic.getRowGuid(), dxpKafkaTopic.getTopicName()));
            }
        }

        return topicList;
    }

    /**
     * 获取消费组列表
     * 
     * @return
     */
    public List<SelectItem> getGroupNameList() {
        // With a principal, the list is rebuilt only when topic and user are both set, and it
        // lists the group ids that user can read on that topic. Otherwise the previous list is
        // kept.
        if (StringUtil.isNotBlank(topic) && StringUtil.isNotBlank(user) && needPrincipal) {
            groupList = new ArrayList<>();
            List<String> list = topicApi.getReadGroupIdListByKafka(topic, user);
            for (String id : list) {
                groupList.add(new SelectItem(id, id));
            }
        }
        // Without a principal, every consume group is listed, looked up with a null topic guid,
        // whatever topic is chosen. The group name serves as both value and label.
        if (!needPrincipal) {
            groupList = new ArrayList<>();
            List<DxpKafkaConsumeGroup> list = groupApi.getConsumeGroupByTopicGuid(null);
            for (DxpKafkaConsumeGroup group : list) {
                groupList.add(new SelectItem(group.getGroupName(), group.getGroupName()));
            }
        }

        return groupList;
    }

    /**
     * 获取用户列表，拥有kafka主题可读权限
     * 
     * @return
     */
    public List<SelectItem> getUserNameList() {
        // Lists users holding the "R" permission on the chosen topic guid. While topic is blank,
        // the previous list is returned.
        if (StringUtil.isNotBlank(topic)) {
            userNameList = new ArrayList<>();
            List<String> list = topicApi.getUserListByKafka(topic, "R");
            for (String userName : list) {
                userNameList.add(new SelectItem(userName, userName));
            }
        }
        return userNameList;
    }

    /**
     * 获取目标源列表
     * 
     * @return
     */
    public List<SelectItem> getTargetDSList() {
        // Replaced only when a node is chosen; otherwise the last assigned list is returned.
        if (StringUtil.isNotBlank(nodeGuid)) {
            targetDSList = api.getDataSourceItems(nodeGuid, "1");
        }

        return targetDSList;
    }

    public void setTargetDSList(List<SelectItem> targetDSList) {
        this.targetDSList = targetDSList;
    }

    /**
     * 获取目标表列表
     * 
     * @return
     */
    public List<SelectItem> getTargetTableList() {
        // This also replaces targetDbApi. If the lookup returns null, the result is an empty list
        // rather than the old one.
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

    public List<SelectItem> getNodeList() {
        // Only nodes of types "1" and "3" are offered, scoped by the ouGuid and isAdmin values
        // that pageLoad stored.
        String[] nodeType = new String[] {"1", "3" };
        List<DxpNode> list = nodeApi.getNodeListByType(nodeType, ouGuid, isAdmin);
        List<SelectItem> nodeList = new ArrayList<>();
        for (DxpNode dxpNode : list) {
            nodeList.add(new SelectItem(dxpNode.getRowguid(), dxpNode.getNodename()));
        }
        return nodeList;
    }

    /**
     * When targetTable is blank, targetList is empty. Otherwise each target field gets a default
     * source path, so field "name" becomes "$.data..name". targetRemoveList always starts empty.
     */
    public Record getFieldData(String filter) {
        Record fieldData = new Record();
        List<DxpTableField> targetFields = new ArrayList<>();

        if (StringUtil.isNotBlank(targetTable)) {
            targetDbApi = api.getDataBaseApi(targetDs);
            targetFields = targetDbApi.getFields(targetTable);
        }
        for (DxpTableField targetField : targetFields) {
            targetField.setLinkField("$.data.." + targetField.getField());
        }
        fieldData.put("targetList", targetFields);
        fieldData.put("targetRemoveList", new ArrayList<>());

        return fieldData;
    }

    /**
     * Returns two records, each with only a "name" key, for the extra field types the grid can
     * add.
     */
    public List<Record> getAddFieldType() {
        List<Record> list = new ArrayList<>();
        String[] type = new String[] {"UUID", "时间戳" };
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
     * 遍历获取字段映射关系
     * 
     * @param tableData
     */
    @SuppressWarnings("unchecked")
    private void getColumnList(String tableData) {
        // Only fields with a non-blank linkField become links, and each is marked for update.
        // Links with a diyType go after the plain ones, keeping their relative order: A (plain), B
        // (diy), C (plain) gives A, C, B. A missing "targetList" key makes toString throw a
        // NullPointerException.
        Map<String, Object> map = JsonUtil.jsonToMap(tableData);
        columnLinklist = new ArrayList<>();
        List<ColumnLink> diyColumnlist = new ArrayList<>();
        List<Record> targetFieldList = JsonUtil.jsonToList(map.get("targetList").toString(), Record.class);
        // 遍历源字段与目标字段，组成关联关系对象
        for (Record field : targetFieldList) {
            if (StringUtil.isNotBlank(field.getStr("linkField"))) {
                ColumnLink link = new ColumnLink();
                link.setIsPk(field.getBoolean("primaryKey"));
                link.setSourceField(field.getStr("linkField"));
                link.setSourceType(field.getStr("dataType"));
                link.setTargetField(field.getStr("field"));
                link.setTimeFormat(field.getStr("timeFormat"));
                link.setUpdate(true);
                if (StringUtil.isNotBlank(field.getStr("diyType"))) {
                    link.setDiyType(field.getStr("diyType"));
                    diyColumnlist.add(link);
                }
                else {
                    columnLinklist.add(link);
                }
            }
        }
        columnLinklist.addAll(diyColumnlist);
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

    /**
     * The getter is named getNeedPrincipal rather than isNeedPrincipal, so the page reads this
     * property under that accessor name.
     */
    public boolean getNeedPrincipal() {
        return needPrincipal;
    }

    public void setNeedPrincipal(boolean needPrincipal) {
        this.needPrincipal = needPrincipal;
    }

}
