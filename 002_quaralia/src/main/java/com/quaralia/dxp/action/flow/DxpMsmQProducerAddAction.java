/*
 * Backs a request-scoped page that creates a job copying rows from a source table into a Kafka
 * topic. pageLoad finds the Kafka data source, stores it as the target in "id;type" form and sets
 * needPrincipal, and getTopicList and getTopicUserList read that state to fill the topic and user
 * choices. save checks the task limit and turns the posted field table into column links through
 * getColumnList. It then validates the schedule, resolves a keytab path when needPrincipal is set,
 * and passes a JSON config and the links to the template's createFlow. It logs createFlow's
 * message and sends it back to the page.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.kafka.api.DxpKafkaTopicApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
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
 * 新增kafka生产者消息集成作业
 * [目标为kafka的topic]
 */
@RestController("dxpmsmqproduceraddaction")
@Scope("request")
public class DxpMsmQProducerAddAction extends DxpFlowInfoAddAction
{

    /**
     * topic holds a topic row guid, which is the value of the items built in getTopicList, not the
     * topic name; save looks the name up from it. topicUser is the principal passed to
     * getKerberosPath.
     */
    private String topic, topicUser;

    /**
     * Written into the flow config unchanged; 10 is used unless setMaxRequestSize supplies another
     * value.
     */
    private int maxRequestSize = 10;
    /**
     * Set in pageLoad from whether the Kafka source has a non-blank principal. It selects the
     * topic query in getTopicList and decides whether save builds a keytab path.
     */
    private boolean needPrincipal;

    @Autowired
    private DxpKafkaTopicApi topicApi;

    @Autowired
    private DataSourceExtendInfoApi dsApi;

    @Autowired
    private IAttachService attachService;
    // topic
    private List<SelectItem> topicList = new ArrayList<>();

    /**
     * Rebuilt only when a topic is chosen; otherwise the previous list, empty at first, is
     * returned.
     */
    private List<SelectItem> userNameList = new ArrayList<>();

    /**
     * 初始化(初始化任务分组组件)
     */
    @Override
    public void pageLoad()
    {
        groupid = getRequestParameter("groupid");
        // 判断当前环境是否有kafka数据源：1、有可以配置，没有则窗口提醒
        ViewDataSource kafkaDs = this.dsApi.getKafkaDs();
        // With no Kafka source the page only gets a message, and targetDs and needPrincipal are
        // left unchanged.
        if (kafkaDs == null) {
            addCallbackParam("msg", "找不到Kafka数据源，请配置Kafka数据源");
            return;
        }
        this.needPrincipal = StringUtil.isNotBlank(kafkaDs.getPrincipal());
        // The "id;type" form is split on ";" in save and getTopicList; for example "ds9;T" gives
        // id "ds9" and type "T".
        this.targetDs = kafkaDs.getDsID() + ";" + kafkaDs.getDsType();
    }

    /**
     * 保存任务
     *
     * @param tableData
     */
    @Override
    public void save(String tableData)
    {
        // 判断单机版，是否超过任务数
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        // The limit applies only when the schedulerType config is "quartz". With 40 or more
        // successfully generated flows, save stops before reading anything else, so 40 existing
        // flows block a 41st.
        if ("quartz".equals(schedulerType) && (this.api.getGenerateSucFlowNum() >= 40)) {
            addCallbackParam("msg", "无法新增，单机版至多支持创建40个任务；入要建更多任务请部署标准版本集成开发平台");
            return;
        }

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
            addCallbackParam("msg", "请配置字段映射关系！");
            return;
        }

        // 是否是重复任务(基于调度方式决定)
        if (dxpscheduler.getSchedulertype() != 0) {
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

        // kafka的topic及kerberos认证
        String topicname = this.topicApi.getTopicByGuid(this.topic).getTopicName();
        // These full records supply the OU guids and the topic server name for the config, and are
        // also passed to createFlow.
        ViewDataSource fromDs = this.dsExtendApi.getDsInfoById(fromDsId);
        ViewDataSource targetDs = this.dsExtendApi.getDsInfoById(targetDsId);
        String kerberosPath = "";
        // The keytab path stays "" when no principal is configured, and the config still carries
        // that empty value.
        if (this.needPrincipal) {
            kerberosPath = this.getKerberosPath(this.topic, this.topicUser);
        }

        // "topic" holds the topic name while "topicId" holds the guid. The edit page reads keys
        // such as topicId, topicUser, nodeGuid and maxRequestSize back from this stored config.
        Map<String, Object> flowConfig = new HashMap<>();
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
        // The raw posted table is stored alongside the links derived from it.
        flowConfig.put("forntFieldLinks", tableData);
        flowConfig.put("templateClass", templateApi.getClass().getName());
        flowConfig.put("timefield", timefield);
        flowConfig.put("maxRequestSize", maxRequestSize);
        flowConfig.put("ouguid", this.ouGuid);
        flowConfig.put("baseouguid", this.userSession.getBaseOUGuid());
        String configJson = JsonUtil.objectToJson(flowConfig);

        // An empty string is passed as the first argument for a new flow. The returned text is
        // both written to the operation log and sent to the page as msg.
        String msg = templateApi.createFlow("", this.flowName, this.nodeGuid, configJson, this.fromTable, topicname, this.fromDbApi, this.targetDbApi, fromDs,
                targetDs, this.columnLinklist, this.addColumnList, new ArrayList<>(), this.dxpscheduler, this.isTruncate,
                this.synHistoryData, this.transModels, this.rowset, timefield, this.groupid, memory, this.outputCommitSize,
                this.insertCommitSize);

        insertOperateLog("增加", "数据集成", userSession.getDisplayName() + "新增生产者消息集成作业：" + flowName + "," + "结果：" + msg,
                "dxp_sheduler");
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
            List<DxpKafkaTopic> list = new ArrayList<>();
            // With a principal, topics are filtered by node and the "W" flag; without one, every
            // topic the API returns for the data source is listed.
            if (this.needPrincipal) {
                list = this.topicApi.getTopicListByKafka(dsid, this.nodeGuid, "W");
            }
            else {
                list = this.topicApi.getTopicListByKafka(dsid);
            }
            for (DxpKafkaTopic dxpKafkaTopic : list) {

                // The item value is the row guid and the label is the topic name, so setTopic
                // receives the guid.
                this.topicList.add(new SelectItem(dxpKafkaTopic.getRowGuid(), dxpKafkaTopic.getTopicName()));
            }
        }
        return this.topicList;
    }

    /**
     * 增加所有字段作为映射关系，所有字段均为可更新字段
     *
     * @param tableData
     * @param timefield
     */
    @Override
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
            // 设置需要增加字段(如UUID)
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
