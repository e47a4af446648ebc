/*
 * Backs a request-scoped page that edits an existing Kafka producer job identified by the rowguid
 * request parameter. pageLoad loads the stored flow and derives targetDs and needPrincipal on
 * every request. Only on the first, non-postback load does it also copy the stored config values,
 * scheduler and column links into the action's fields. getTopicList and getTopicUserList fill the
 * choices from that state. save rebuilds column links from the posted table, validates the
 * schedule, resolves a keytab path when needPrincipal is set, and passes the rewritten JSON config
 * with rowguid to the template's createFlow, then logs and returns its message.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.kafka.api.DxpKafkaTopicApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicRight;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * topic生产者数据编辑
 */
@RestController("dxpmsmqproducereditaction")
@Scope("request")
public class DxpMsmQProducerEditAction extends DxpFlowInfoEditAction
{
    /**
     * topic holds a topic row guid, the value of the getTopicList items; topicUser is the
     * principal used for the keytab lookup.
     */
    private String topic, topicUser;

    /**
     * Loaded from the stored config, set to 0 when the key is absent, and written back into the
     * config on save.
     */
    private int maxRequestSize;
    /**
     * Derived in pageLoad from the current Kafka source's principal. Here it only decides whether
     * save resolves a keytab path.
     */
    private boolean needPrincipal;

    @Autowired
    private DxpKafkaTopicApi topicApi;

    @Autowired
    private IAttachService attachService;

    @Autowired
    private DataSourceExtendInfoApi dsApi;

    // topic
    private List<SelectItem> topicList = new ArrayList<>();

    /**
     * Rebuilt only when a topic is set; otherwise the previous list, empty at first, is returned.
     */
    private List<SelectItem> userNameList = new ArrayList<>();

    /**
     * 初始化
     * 1、初始化作业任务分配
     * 2、kerberos 认证相关
     */
    @Override
    public void pageLoad()
    {
        rowguid = getRequestParameter("rowguid");
        // With no rowguid nothing is loaded and every field keeps its default.
        if (StringUtil.isNotBlank(rowguid)) {
            // 获取作业编辑内容
            DxpFlowInfo flowInfo = this.api.findDxpFlowInfoByGuid(rowguid);
            // The stored config JSON is kept in flowConfig and parsed into a Record for the
            // lookups below.
            this.flowConfig = flowInfo.getFlowConfig();
            Record config = JsonUtil.jsonToObject(this.flowConfig, Record.class);
            // Rebuilt on each request from the stored targetDsid and targetDbType, in the same
            // "id;type" form that save and getTopicList split.
            this.targetDs = config.getStr("targetDsid") + ";" + config.getStr("targetDbType");
            ViewDataSource kafkaDs = this.dsApi.getKafkaDs();
            // needPrincipal follows the Kafka source as it is now, not a value stored with the
            // flow.
            this.needPrincipal = StringUtil.isNotBlank(kafkaDs.getPrincipal());
            // Stored values are copied only on the first load, so on postbacks these fields are
            // not overwritten by the stored config.
            if (!isPostback()) {
                dxpscheduler = schedulerApi.findByFlowId(rowguid);
                flowName = flowInfo.getFlowName();
                groupid = flowInfo.getGroupGuid();
                fromDs = config.getStr("fromDsid") + ";" + config.getStr("fromDbType");
                fromTable = config.getStr("fromTableName");
                targetTable = config.getStr("targetTableName");
                this.isTruncate = config.getStr("isTruncate");
                this.rowset = config.getStr("rowset");
                this.topic = config.getStr("topicId");
                this.timefield = config.getStr("timefield");
                this.nodeGuid = config.getStr("nodeGuid");
                this.templatecode = config.getStr("templateCode");
                this.topicUser = config.getStr("topicUser");
                this.synHistoryData = config.getStr("synHistoryData");
                this.transModels = config.getStr("transModel");
                // An absent key gives 0 instead of calling getInt on a missing value.
                this.maxRequestSize = config.get("maxRequestSize") != null ? config.getInt("maxRequestSize") : 0;
                this.memory = flowInfo.getXms();

                // 获取list==》filed信息对应
                this.columnLinklist = JsonUtil.jsonToList(config.getStr("linkList"), ColumnLink.class);
                addCallbackParam("isDAG", flowInfo.getIsDagChild());
            }
        }
    }

    /**
     * 保存/修改数据集成作业任务
     *
     * @param tableData
     */
    @Override
    public void save(String tableData)
    {
        // fromDs must contain a ";". Index 0 is the id used to load the data source record, and
        // index 1 is the type used to pick the template.
        String fromDsId = this.fromDs.split(";")[0];
        String fromType = this.fromDs.split(";")[1];
        this.fromDbApi = this.api.getDataBaseApi(this.fromDs);

        // 目标数据源
        String targetDsId = this.targetDs.split(";")[0];
        String targettype = this.targetDs.split(";")[1];
        this.targetDbApi = this.api.getDataBaseApi(this.targetDs);
        // 模板
        TemplateApi templateApi = this.api.getTemplateApi(fromType, targettype, templatecode);

        // 共用相同字段处理，生成字段关系
        getColumnList(tableData, timefield);
        // 字段关系无：1、前端关系显示无；2、添加字段的其他提示
        if ((this.columnLinklist == null) || this.columnLinklist.isEmpty()) {
            // An empty or missing link list stops the save with a message before the scheduler is
            // touched.
            addCallbackParam("msg", "请配置字段映射关系！");
            return;
        }

        // 是否是重复任务(基于调度方式决定)
        if (dxpscheduler.getSchedulertype() != 0) {
            // Any scheduler type other than 0 marks the job as repeating, and type 0 marks it as
            // not repeating.
            dxpscheduler.setIsrepeat("Y");
        }
        else {
            dxpscheduler.setIsrepeat("N");
        }
        // 如果使用cron表达式，那么判断是否是合法的cron表达式
        if (dxpscheduler.getSchedulertype() == 5) {
            // Only scheduler type 5 has its cron text checked; other types are saved with whatever
            // cron text they carry.
            boolean isValid = CronExpression.isValidExpression(dxpscheduler.getCron());
            if (!isValid) {
                addCallbackParam("msg", "cron表达式不规范,请输入正确的cron表达式");
                return;
            }
        }

        // topic must hold a guid known to topicApi. The name looked up here goes into the config
        // and createFlow, while the guid is stored under topicId.
        String topicname = topicApi.getTopicByGuid(topic).getTopicName();
        ViewDataSource fromDs = this.dsExtendApi.getDsInfoById(fromDsId);
        ViewDataSource targetDs = this.dsExtendApi.getDsInfoById(targetDsId);
        // kafka的kerberos验证文件路径
        String kerberosPath = this.needPrincipal ? getKerberosPath(this.topic, this.topicUser) : "";
        // 作业配置中配置
        Map<String, Object> flowConfig = new HashMap<>();
        // Keys such as topicId, topicUser, nodeGuid, templateCode, timefield, synHistoryData,
        // transModel and maxRequestSize are the ones pageLoad reads back on the next edit.
        flowConfig.put("fromOuGuid", fromDs.getOuGuid());
        flowConfig.put("toOuGuid", targetDs.getOuGuid());
        flowConfig.put("templateCode", this.templatecode);
        flowConfig.put("rowSet", this.rowset);
        flowConfig.put("nodeGuid", this.nodeGuid);
        flowConfig.put("transModel", this.transModels);
        flowConfig.put("fromDsid", fromDsId);
        flowConfig.put("targetDsid", targetDsId);
        flowConfig.put("fromDbType", fromType);
        flowConfig.put("targetDbType", targettype);
        flowConfig.put("fromTableName", this.fromTable);
        flowConfig.put("topic", topicname);
        flowConfig.put("kerberosPath", kerberosPath);
        flowConfig.put("topicId", this.topic);
        flowConfig.put("topicUser", this.topicUser);
        flowConfig.put("topicServerName", targetDs.getServerName());
        flowConfig.put("synHistoryData", this.synHistoryData);
        flowConfig.put("linkList", this.columnLinklist);
        flowConfig.put("forntFieldLinks", tableData);
        flowConfig.put("templateClass", templateApi.getClass().getName());
        flowConfig.put("timefield", timefield);
        flowConfig.put("maxRequestSize", maxRequestSize);
        // The OU guid stored here comes from the current user session.
        flowConfig.put("ouguid", this.userSession.getOuGuid());
        flowConfig.put("baseouguid", this.userSession.getBaseOUGuid());
        String configJson = JsonUtil.objectToJson(flowConfig);
        // Passing the existing rowguid identifies the flow being saved. The returned text is both
        // written to the operation log and sent back as msg.
        String msg = templateApi.createFlow(rowguid, flowName, this.nodeGuid, configJson, this.fromTable, topicname,
                this.fromDbApi, this.targetDbApi, fromDs, targetDs, this.columnLinklist, this.addColumnList,
                new ArrayList<>(), this.dxpscheduler, this.isTruncate, this.synHistoryData, this.transModels, this.rowset,
                timefield, this.groupid, memory, this.outputCommitSize, this.insertCommitSize);
        insertOperateLog("修改", "数据集成",
                userSession.getDisplayName() + "修改生产者消息集成作业：" + flowName + "," + "结果：" + msg, "dxp_sheduler");
        addCallbackParam("msg", msg);
    }

    /**
     * 获取topic
     */
    public List<SelectItem> getTopicList()
    {
        // Needs both a node and a target; until then the previously built list is returned
        // unchanged.
        if (StringUtil.isNotBlank(this.nodeGuid) && StringUtil.isNotBlank(this.targetDs)) {
            this.topicList = new ArrayList<>();
            String dsid = this.targetDs.split(";")[0];
            // Always filters by node guid and the "W" flag, whatever needPrincipal is, with the
            // row guid as each item's value.
            List<DxpKafkaTopic> list = topicApi.getTopicListByKafka(dsid, this.nodeGuid, "W");
            for (DxpKafkaTopic dxpKafkaTopic : list) {

                this.topicList.add(new SelectItem(dxpKafkaTopic.getRowGuid(), dxpKafkaTopic.getTopicName()));
            }
        }
        return this.topicList;
    }

    /**
     * 根据前端配置生成字段映射关系及需要增加的字段
     */
    protected void getColumnList(String tableData, String timefield)
    {
        // tableData must contain a "sourceList" entry holding a JSON array of field records.
        Map<String, Object> map = JsonUtil.jsonToMap(tableData);
        // 新增映射关系
        this.columnLinklist = new ArrayList<>();
        // Both lists are replaced on each call, so links from an earlier call never accumulate.
        this.addColumnList = new ArrayList<>();
        List<Record> sourceFieldList = JsonUtil.jsonToList(map.get("sourceList").toString(), Record.class);
        for (Record field : sourceFieldList) {
            ColumnLink link = new ColumnLink();
            link.setIsPk(field.getBoolean("primaryKey"));
            link.setSourceField(field.getStr("field"));
            link.setSourceType(field.getStr("dataType"));
            link.setTargetField(field.getStr("linkField"));
            // Every link is marked updatable, whatever its primary key flag.
            link.setUpdate(true);
            // 基准时间字段
            if (StringUtil.isNotBlank(timefield) && timefield.equals(field.getStr("field"))) {
                // Only the field whose name equals timefield is flagged; a blank timefield flags
                // none.
                link.setIsTime(true);
            }
            // 是否需要增加其他字段
            if ("UUID".equals(field.getStr("dataType")) || "时间戳".equals(field.getStr("dataType"))) {
                // A field typed "UUID" or "时间戳" still gets its normal link and is also recorded in
                // addColumnList. For example, field id of type UUID adds {field: id, type: UUID}.
                Record record = new Record();
                record.put("field", field.getStr("field"));
                record.put("type", field.getStr("dataType"));
                this.addColumnList.add(record);
            }
            this.columnLinklist.add(link);
        }
    }

    /**
     * 获取用户
     */
    public List<SelectItem> getTopicUserList()
    {
        if (StringUtil.isNotBlank(this.topic)) {
            this.userNameList = new ArrayList<>();
            // Users are fetched for the chosen topic guid with the "W" flag, and each item uses
            // the user name as both value and label.
            List<String> list = this.topicApi.getUserListByKafka(this.topic, "W");
            for (String userName : list) {
                this.userNameList.add(new SelectItem(userName, userName));
            }
        }
        return this.userNameList;
    }

    /**
     * 获取kerberos认证文件路径
     * kafka/topic_id/xxx.keytab
     *
     * @param topicguid
     * @param principal
     */
    private String getKerberosPath(String topicguid, String principal)
    {
        // Looks up the right for this topic, principal and the "W" flag, then lists the
        // attachments under its keytab guid.
        DxpKafkaTopicRight right = this.topicApi.getTopicRight(topicguid, principal, "W");
        List<FrameAttachInfo> info = this.attachService.getAttachInfoListByGuid(right.getKeytabAttachguid());
        // Requires at least one attachment and uses the first one's file name. For example, topic
        // guid g1 and file a.keytab give kafka/topic_g1/a.keytab with "/" as the separator.
        return "kafka" + File.separator + "topic_" + topicguid + File.separator + info.get(0).getAttachFileName();
    }

    // ====================getter&&setter==========================
    public String getTopic()
    {
        return topic;
    }

    public void setTopic(String topic)
    {
        this.topic = topic;
    }

    public String getTopicUser()
    {
        return topicUser;
    }

    public void setTopicUser(String topicUser)
    {
        this.topicUser = topicUser;
    }

    public int getMaxRequestSize()
    {
        return maxRequestSize;
    }

    public void setMaxRequestSize(int maxRequestSize)
    {
        this.maxRequestSize = maxRequestSize;
    }

    public boolean getNeedPrincipal()
    {
        return this.needPrincipal;
    }

    public void setNeedPrincipal(boolean needPrincipal)
    {
        this.needPrincipal = needPrincipal;
    }

}
