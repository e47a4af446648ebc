/*
 * Backs a request-scoped page for creating a CDC producer task that reads changes from one or more
 * relational sources and sends them to a Kafka topic. On first load, pageLoad fills the form from
 * a stored flow and its JSON config. The grid models and getOwnTables feed the data source and
 * table pickers. add checks the task limit and that all chosen sources share one server, builds a
 * table list through getCdcTables, and passes a serialized config to a reflectively loaded
 * template that creates the flow. The bound fields carry state between these calls within one
 * request.
 */
package com.quaralia.dxp.action.cdc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.base.Field;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.kafka.api.DxpKafkaTopicApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.action.template.api.DxpTemplateApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.ViewDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpcdcproducereditaction")
@Scope("request")
public class DxpCdcProducerEditAction extends BaseController
{

    @Autowired
    protected DxpFlowInfoApi api;

    @Autowired
    protected DxpNodeApi nodeApi;

    @Autowired
    protected DxpTemplateApi dxpTemplateApi;

    @Autowired
    protected DataSourceExtendInfoApi dsExtendApi;

    @Autowired
    protected DxpKafkaTopicApi topicApi;

    /**
     * 任务名称
     */
    private String flowName;

    private String nodeGuid;

    /**
     * topic name
     */
    private String topicName;

    private String datasourceType;

    private String groupGuid;

    private String flowGuid;

    /**
     * Kept as a string. add passes it both into the config map under "rowSet" and as its own
     * argument to createCdcProducerFlow.
     */
    private String rowset = "1000";

    /**
     * 申请内存 m
     */
    private int memory = 512;

    // 源数据库控制下拉列表
    private String tblink;

    // 表格中保存数据
    private String tableLinkData;// 勾选表格串

    /**
     * Built lazily on first getDsGridData call and reused for the rest of this request-scoped
     * instance.
     */
    private DataGridModel<Record> dataSourceModel;

    private DataGridModel<Record> columnModel;

    /**
     * Fallback rows for the column grid, used only when the request has no columnTableData
     * parameter.
     */
    private List<Record> columnTableData;

    /**
     * groupGuid and flowGuid are read on every request, but the stored flow is loaded only on the
     * first, non-postback request, so values the user has edited are not overwritten on later
     * callbacks.
     */
    @Override
    public void pageLoad() {
        groupGuid = getRequestParameter("groupid");
        flowGuid = getRequestParameter("rowguid");
        if (!isPostback()) {
            DxpFlowInfo flow = api.findDxpFlowInfoByGuid(flowGuid);
            if (flow != null) {
                flowName = flow.getFlowName();
                nodeGuid = flow.getNodeGuid();
                topicName = flow.getTargetTable();
                String flowConfig = flow.getFlowConfig();
                // Reads back the same "fromDbType" and "tableLinkData" keys that add writes into
                // the flow config.
                Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
                datasourceType = config.getStr("fromDbType");
                tableLinkData = config.getStr("tableLinkData");
                // Sends the stored selection back to the page as a callback value as well as
                // keeping it in the field.
                addCallbackParam("tableLinkData", config.getStr("tableLinkData"));
            }
        }
    }

    public void add() {
        // With the quartz scheduler, at most 40 generated tasks are allowed. At 40 or more, add
        // returns a message before parsing anything else.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        if ("quartz".equals(schedulerType) && api.getGenerateSucFlowNum() >= 40) {
            addCallbackParam("msg", "无法新增，单机版至多支持创建40个任务；如要建更多任务请部署标准版本集成开发平台");
            return;
        }
        // Expects a JSON array of objects, each with a "dsid" and a "tableLink" array, for example
        // [{"dsid":"d1","tableLink":["t1","t2"]}], and needs at least one entry because index 0 is
        // read below.
        JSONArray tableArray = JSONArray.parseArray(tableLinkData);
        // With several sources, the first server name becomes the reference and any different one
        // stops creation. For servers A, A, B the loop returns at the third entry.
        if (tableArray.size() > 1) {
            String dsIp = null;
            for (int i = 0; i < tableArray.size(); i++) {
                String dsid = tableArray.getJSONObject(i).getString("dsid");
                ViewDataSource ds = dsExtendApi.getDsInfoById(dsid);
                if (StringUtil.isBlank(dsIp)) {
                    dsIp = ds.getServerName();
                } else {
                    if (!dsIp.equals(ds.getServerName())) {
                        addCallbackParam("msg", "创建失败，请确保所选数据源属于同一个ip");
                        return;
                    }
                }
            }
        }
        // Only the first entry's data source supplies the DataBaseApi, the org guid and fromDsid.
        // The other entries contribute only their tables.
        String fromDsid = tableArray.getJSONObject(0).getString("dsid");
        DataBaseApi fromDbApi = api.getDataBaseApiByDsId(fromDsid);

        // One buffer collects every entry's tables, and getCdcTables adds a comma between entries.
        StringBuffer tableConfig = new StringBuffer();
        tableArray.stream().forEach(jsonobejct -> {
            getCdcTables((JSONObject) jsonobejct, tableConfig);
        });

        // 获取采集所需的模板类，选择模板
        String classPath = "com.quaralia.dxp.action.template.api.impl.CdcProducerApiImpl";
        TemplateApi templateApi = null;
        // Any exception while loading or instantiating the class is only printed, and templateApi
        // stays null. The getClass and createCdcProducerFlow calls below rely on this instance.
        try {
            Class<?> template = Class.forName(classPath);
            templateApi = (TemplateApi) template.newInstance();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        ViewDataSource fromDatasource = dsExtendApi.getDsInfoById(fromDsid);
        // The target is always the Kafka data source that getKafkaDs returns, not one chosen on
        // the page.
        ViewDataSource kafkaDatasource = dsExtendApi.getKafkaDs();
        // 模板直接创建任务放入数据库中
        Map<String, Object> flowConfig = new HashMap<>();
        flowConfig.put("fromOuGuid", fromDatasource.getOuGuid());
        flowConfig.put("rowSet", rowset);
        flowConfig.put("nodeGuid", nodeGuid);
        flowConfig.put("fromDsid", fromDsid);
        flowConfig.put("fromDbType", datasourceType);
        flowConfig.put("targetDsid", kafkaDatasource.getDsID());
        flowConfig.put("targetDbType", kafkaDatasource.getDsType());
        flowConfig.put("templateClass", templateApi.getClass().getName());
        flowConfig.put("ouguid", userSession.getOuGuid());
        flowConfig.put("baseouguid", userSession.getBaseOUGuid());
        flowConfig.put("topicName", topicName);
        flowConfig.put("tableLinkData", tableLinkData);
        // This JSON is the config that pageLoad later parses when the task is reopened.
        String configJson = JsonUtil.objectToJson(flowConfig);
        // The returned message is written to the operation log and returned to the page unchanged,
        // whether creation succeeded or not.
        String msg = templateApi.createCdcProducerFlow(flowGuid, flowName, nodeGuid, configJson, fromDbApi,
                fromDatasource, kafkaDatasource, topicName, tableConfig.toString(), rowset, groupGuid, memory);
        insertOperateLog("增加", "数据监听", userSession.getDisplayName() + "新增cdc监听任务：" + flowName + ",结果：" + msg,
                "dxp_flow_info");
        addCallbackParam("msg", msg);
    }

    public List<SelectItem> getNodeGuidList() {
        // Passes null as the type, so the node list is filtered only by the user's org and admin
        // flag.
        return api.getNodeListByType(null, userSession.getOuGuid(), userSession.isAdmin());
    }

    public List<SelectItem> getFromDSType() {
        // These three values are the only types getCdcTables formats. A source of any other type
        // adds no table names.
        List<SelectItem> list = new ArrayList<SelectItem>();
        list.add(new SelectItem("mysql", "mysql"));
        list.add(new SelectItem("oracle", "oracle"));
        list.add(new SelectItem("sqlserver", "sqlserver"));
        return list;
    }

    /**
     * 筛选框 获得数据源列表
     * 
     * @return
     */
    public DataGridModel<Record> getDsGridData() {
        // fetchData ignores the paging and sort arguments and returns every data source of
        // datasourceType on nodeGuid as dsid/dsname records. A blank nodeGuid gives an empty grid,
        // and the row count always equals the list size.
        if (dataSourceModel == null) {
            dataSourceModel = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> result = new ArrayList<Record>();
                    PageData<Record> pageData = new PageData<Record>();
                    try {
                        if (StringUtil.isNotBlank(nodeGuid)) {
                            List<String> dstype = new ArrayList<>();
                            dstype.add(datasourceType);
                            List<SelectItem> fromDSList = api.getDataSourceItems(nodeGuid, dstype);
                            for (SelectItem ds : fromDSList) {
                                Record rec = new Record();
                                rec.set("dsid", ds.getValue());
                                rec.set("dsname", ds.getText());
                                result.add(rec);
                            }
                        }
                        pageData.setList(result);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.setRowCount(pageData.getList().size());
                    return pageData.getList();

                }
            };
        }
        return dataSourceModel;
    }

    public DataGridModel<Record> getDataGridColumnModel() {
        if (columnModel == null) {
            columnModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Column rows posted by the page in the columnTableData parameter take
                    // priority over the field.
                    String data = getRequestParameter("columnTableData");
                    Set<Field> fieldSet = new HashSet<Field>();
                    fieldSet.add(new Field("isPk"));
                    fieldSet.add(new Field("sourceType"));
                    fieldSet.add(new Field("targetType"));
                    fieldSet.add(new Field("isTime"));
                    // The allowed field set is rebuilt on each fetch, so only isPk, sourceType,
                    // targetType and isTime are listed for sync.
                    setAllowFieldSyncSet(fieldSet);
                    if (StringUtil.isNotBlank(data)) {
                        List<Record> result = JsonUtil.jsonToList(data, Record.class);
                        // The row count is set from the full list before memoryPage cuts it from
                        // the first index.
                        this.setRowCount(result.size());
                        result = MemoryUtil.memoryPage(result, first, -1);
                        return result;
                    }
                    else {
                        if (columnTableData != null && !columnTableData.isEmpty()) {
                            this.setRowCount(columnTableData.size());
                            // The field is replaced with its paged result, so the next fallback
                            // fetch starts from this paged list.
                            columnTableData = MemoryUtil.memoryPage(columnTableData, first, -1);
                        }
                        return columnTableData;
                    }
                }
            };
        }
        return columnModel;
    }

    /**
     * Reads the data source id from the second ";"-separated part of tblink, so "x;ds1" uses ds1.
     * It returns "tablelist" as id/text pairs of table names. A blank tblink sends nothing, and an
     * unresolved data source sends an empty list.
     */
    public void getOwnTables() {
        List<Map<String, Object>> fromtableList = new ArrayList<>();
        List<String> tableList = new ArrayList<String>();
        if (StringUtil.isNotBlank(tblink)) {
            String dsid = tblink.split(";")[1];
            DataBaseApi fromDbApi = api.getDataBaseApiByDsId(dsid);
            if (fromDbApi != null) {
                tableList = fromDbApi.getAllTables();
                for (String table : tableList) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", table);
                    map.put("text", table);
                    fromtableList.add(map);
                }
            }
            addCallbackParam("tablelist", fromtableList);
        }
    }

    /**
     * Appends one source's tables to the shared buffer and returns the same buffer. Names are
     * qualified by source type: mysql uses dbname.table, oracle uses DBNAME.SCHEMA.table with the
     * database and schema upper-cased, and sqlserver uses schema.table. Entries for mysql db
     * "shop" with [a,b], then sqlserver schema "dbo" with [c], give "shop.a,shop.b,dbo.c".
     */
    private StringBuffer getCdcTables(JSONObject jsonobejct, StringBuffer sBuffer) {
        String dsid = jsonobejct.getString("dsid");
        JSONArray tables = jsonobejct.getJSONArray("tableLink");
        ViewDataSource db = dsExtendApi.getDsInfoById(dsid);
        String dbname = db.getDbname();
        String schemaname = db.getSchemaName();
        // A non-empty buffer means an earlier entry was already written, so a separator comes
        // first. This keeps the first entry free of a leading comma.
        if (sBuffer != null && sBuffer.length() > 0) {
            sBuffer.append(",");
        }
        if ("mysql".equals(db.getDsType())) {
            for (int i = 0; i < tables.size(); i++) {
                sBuffer.append(dbname).append(".").append(tables.get(i));
                // No comma after the last table, so the separator logic at entry boundaries stays
                // correct.
                if (i < tables.size() - 1) {
                    sBuffer.append(",");
                }
            }
        }
        else if ("oracle".equals(db.getDsType())) {
            for (int i = 0; i < tables.size(); i++) {
                // Only the database and schema are upper-cased. Table names are appended exactly
                // as they appear in the JSON.
                sBuffer.append(dbname.toUpperCase()).append(".").append(schemaname.toUpperCase()).append(".")
                        .append(tables.get(i));
                if (i < tables.size() - 1) {
                    sBuffer.append(",");
                }
            }
        }
        else if ("sqlserver".equals(db.getDsType())) {
            for (int i = 0; i < tables.size(); i++) {
                sBuffer.append(schemaname).append(".").append(tables.get(i));
                if (i < tables.size() - 1) {
                    sBuffer.append(",");
                }
            }
        }
        return sBuffer;

    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public void setGroupGguid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

    public String getRowset() {
        return rowset;
    }

    /**
     * Stored as given and never parsed or range-checked here.
     */
    public void setRowset(String rowset) {
        this.rowset = rowset;
    }

    public int getMemory() {
        return memory;
    }

    /**
     * Passed unchanged to createCdcProducerFlow. The default is 512.
     */
    public void setMemory(int memory) {
        this.memory = memory;
    }

    public String getDatasourceType() {
        return datasourceType;
    }

    public void setDatasourceType(String datasourceType) {
        this.datasourceType = datasourceType;
    }

    public String getTableLinkData() {
        return tableLinkData;
    }

    /**
     * Must use the JSON array format that add parses, because add reads dsid and tableLink from
     * each element.
     */
    public void setTableLinkData(String tableLinkData) {
        this.tableLinkData = tableLinkData;
    }

    public String getTblink() {
        return tblink;
    }

    /**
     * The value must contain a ";" followed by the data source id, because getOwnTables reads the
     * second split part.
     */
    public void setTblink(String tblink) {
        this.tblink = tblink;
    }
}
