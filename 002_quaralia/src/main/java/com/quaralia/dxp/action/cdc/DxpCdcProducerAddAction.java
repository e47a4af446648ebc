/*
 * Creates a change-data-capture producer flow that streams rows from mysql, oracle or sqlserver
 * tables into a Kafka topic. pageLoad proposes a cluster id and a topic name. The two grid models
 * and getOwnTables supply the page's data source, column-mapping and table choices. add validates
 * the form, builds the comma-separated table list through getCdcTables and packs the form values
 * into a JSON config. It then passes everything to a template class created by reflection. Form
 * state lives in the fields, written through the setters and read by add, the grid models and
 * getOwnTables.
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
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.util.DxpCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request scope gives each HTTP request its own instance, so the form fields and the lazily built
 * grid models last for one request only.
 */
@RestController("dxpcdcproduceraddaction")
@Scope("request")
public class DxpCdcProducerAddAction extends BaseController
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
     * 作业信息
     */
    private String flowName;

    /**
     * 节点信息
     */
    private String nodeGuid;

    /**
     * topic名称
     */
    private String topicName;

    /**
     * 数据源类型
     */
    private String datasourceType;

    /**
     * 集群名称
     */
    private String groupGuid;

    /**
     * 同步行数
     */
    private String rowset = "1000";

    /**
     * 内存分配
     */
    private int memory = 512;

    /**
     * 获取自有表集合
     */
    private String tblink;

    /**
     * 表连线数据
     */
    private String tableLinkData;

    /**
     * 源表组件数据模型
     */
    private DataGridModel<Record> dataSourceModel;

    /**
     * 字段映射数据模型
     */
    private DataGridModel<Record> columnModel;

    /**
     * 字段映射界面数据集
     */
    private List<Record> columnTableData;

    /**
     * The proposed topic name is only a default that the user may replace; whether it is unique is
     * checked in add, not here.
     */
    @Override
    public void pageLoad() {
        groupGuid = getRequestParameter("groupid");
        topicName = "cdctopic_" + DxpCommonUtil.getRandomEngilsh(5);

    }

    /**
     * Each check below reports its reason in the "msg" callback parameter and returns at once, so
     * no flow is created after a failed check.
     */
    public void add() {
        //简单版限制创建条数
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        // The limit applies only when the scheduler type is quartz: with 39 generated flows
        // creation goes ahead, and with 40 or more it is refused.
        if ("quartz".equals(schedulerType) && api.getGenerateSucFlowNum() >= 40) {
            addCallbackParam("msg", "无法新增，单机版至多支持创建40个任务；如要建更多任务请部署标准版本集成开发平台");
            return;
        }
        //如果topic名称重复时，不添加
        if (topicApi.checkTopicIsExist(topicName, null)) {
            addCallbackParam("msg", "topic名称重复，请修改。");
            return;
        }

        /********所有source都必须属于同一个ip*******/
        JSONArray tableArray = JSONArray.parseArray(tableLinkData);
        // The same-server check runs only for two or more sources. The first non-blank server name
        // becomes the reference, and any later source with a different server name aborts the add.
        if (tableArray.size() > 1) {
            String dsIp = null;
            for (int i = 0; i < tableArray.size(); i++) {
                String dsid = tableArray.getJSONObject(i).getString("dsid");
                ViewDataSource ds = dsExtendApi.getDsInfoById(dsid);
                if (StringUtil.isBlank(dsIp)) {
                    dsIp = ds.getServerName();
                }
                else if (!dsIp.equals(ds.getServerName())) {
                    addCallbackParam("msg", "创建失败，请确保所选数据源属于同一个ip");
                    return;
                }
            }
        }

        // The first entry supplies the source database API and source data source for the whole
        // flow, so the array must hold at least one entry.
        String fromDsid = tableArray.getJSONObject(0).getString("dsid");
        DataBaseApi fromDbApi = api.getDataBaseApiByDsId(fromDsid);

        // One buffer collects the tables of every entry in order; getCdcTables inserts the comma
        // between entries.
        StringBuffer tableConfig = new StringBuffer();
        tableArray.stream().forEach(jsonobejct -> getCdcTables((JSONObject) jsonobejct, tableConfig));

        //反射获取任务模板类
        String classPath = "com.quaralia.dxp.action.template.api.impl.CdcProducerApiImpl";
        TemplateApi templateApi = null;
        try {
            // The template is created through its no-argument constructor, so it is a plain object
            // and not a Spring-managed bean.
            Class<?> template = Class.forName(classPath);
            templateApi = (TemplateApi) template.newInstance();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        //获取来源数据源信息
        ViewDataSource fromDatasource = dsExtendApi.getDsInfoById(fromDsid);
        //获取目标数据源信息
        ViewDataSource kafkaDatasource = dsExtendApi.getKafkaDs();

        // fromDbType comes from the form's datasourceType, not from the stored data source record.
        // The same values are also passed to createCdcProducerFlow as separate arguments.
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

        String configJson = JsonUtil.objectToJson(flowConfig);

        // The message returned by the template is written to the operation log and then shown to
        // the user unchanged.
        String msg = templateApi.createCdcProducerFlow("", flowName, nodeGuid, configJson, fromDbApi, fromDatasource,
                kafkaDatasource, topicName, tableConfig.toString(), rowset, groupGuid, memory);
        //插入操作日志
        this.insertOperateLog("增加", "数据监听", userSession.getDisplayName() + "新增cdc监听任务：" + flowName + ",结果：" + msg,
                "dxp_flow_info");
        addCallbackParam("msg", msg);
    }

    /**
     * 获取节点信息下拉框
     * 
     * @return
     */
    public List<SelectItem> getNodeGuidList() {
        // The current user's organisation and admin flag decide which nodes are offered.
        return api.getNodeListByType(null, userSession.getOuGuid(), userSession.isAdmin());
    }

    /**
     * 获取数据源类型下拉框
     * 
     * @return
     */
    public List<SelectItem> getFromDSType() {
        // These three values are the only types that getCdcTables turns into table names.
        List<SelectItem> list = new ArrayList<>();
        list.add(new SelectItem("mysql", "mysql"));
        list.add(new SelectItem("oracle", "oracle"));
        list.add(new SelectItem("sqlserver", "sqlserver"));
        return list;
    }

    /**
     * 获取符合条件的数据源列表
     * 
     * @return
     */
    public DataGridModel<Record> getDsGridData() {
        // The model is built once per instance; its fetchData reads nodeGuid and datasourceType at
        // each fetch, so it reflects the current selection.
        if (dataSourceModel == null) {
            dataSourceModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {

                    List<Record> result = new ArrayList<>();

                    PageData<Record> pageData = new PageData<Record>();

                    try {
                        // With no node selected the grid is empty. Otherwise it lists the node's
                        // data sources of the single selected type, as dsid/dsname records.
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
                    // The row count is the full list size, and the whole list is returned whatever
                    // first and pageSize ask for.
                    this.setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }

        return dataSourceModel;
    }

    /**
     * 获取字段映射表
     * 
     * @return
     */
    public DataGridModel<Record> getDataGridColumnModel() {
        if (columnModel == null) {
            columnModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {

                    // Column data posted with the request takes priority; the columnTableData
                    // field is used only when the parameter is blank.
                    String data = getRequestParameter("columnTableData");
                    //过滤掉多余字段
                    Set<Field> fieldSet = new HashSet<Field>();
                    fieldSet.add(new Field("isPk"));
                    fieldSet.add(new Field("sourceType"));
                    fieldSet.add(new Field("targetType"));
                    fieldSet.add(new Field("isTime"));
                    // The allowed field set is rebuilt and registered again on every fetch.
                    setAllowFieldSyncSet(fieldSet);
                    if (StringUtil.isNotBlank(data)) {
                        List<Record> result = JsonUtil.jsonToList(data, Record.class);
                        // The row count is taken before paging, so it gives the total number of
                        // mapped columns rather than the page size.
                        setRowCount(result.size());
                        result = MemoryUtil.memoryPage(result, first, -1);
                        return result;
                    }
                    else if (columnTableData != null && !columnTableData.isEmpty()) {
                        setRowCount(columnTableData.size());
                        columnTableData = MemoryUtil.memoryPage(columnTableData, first, -1);
                    }
                    // When neither the request nor the field holds data, this returns the field as
                    // it is, which may be null.
                    return columnTableData;
                }
            };
        }
        return columnModel;
    }

    /**
     * 获取源数据库数据源下的所有表
     */
    public void getOwnTables() {
        List<Map<String, Object>> fromtableList = new ArrayList<>();
        List<String> tableList = new ArrayList<>();
        // tblink must contain at least one ";": the part after the first one is the data source
        // id, so "x;ds01" gives "ds01". When tblink is blank, no "tablelist" parameter is sent.
        if (StringUtil.isNotBlank(tblink)) {
            String dsid = tblink.split(";")[1];
            DataBaseApi fromDbApi = api.getDataBaseApiByDsId(dsid);
            // If no database API is found for the id, an empty "tablelist" is still sent.
            if (fromDbApi != null) {
                tableList = fromDbApi.getAllTables();
                for (String table : tableList) {
                    Map<String, Object> map = new HashMap<>();
                    // Each table name serves as both value and label of the select option.
                    map.put("id", table);
                    map.put("text", table);
                    fromtableList.add(map);
                }
            }
            addCallbackParam("tablelist", fromtableList);
        }
    }

    /**
     * cdc获取监听表名
     * @param jsonobejct
     * @param sBuffer
     * @return
     */
    private StringBuffer getCdcTables(JSONObject jsonobejct, StringBuffer sBuffer) {
        // Appends one source's tables to the shared buffer in the form its database type needs,
        // and returns that same buffer.
        String dsid = jsonobejct.getString("dsid");
        JSONArray tables = jsonobejct.getJSONArray("tableLink");

        ViewDataSource db = dsExtendApi.getDsInfoById(dsid);
        String dbname = db.getDbname();
        String schemaname = db.getSchemaName();
        // A comma goes in only when earlier entries have written something, so the first entry
        // gets no leading separator.
        if (sBuffer != null && sBuffer.length() > 0) {
            sBuffer.append(",");
        }

        // For mysql the name is database.table: dbname "shop" with tables [a, b] appends
        // "shop.a,shop.b".
        if ("mysql".equals(db.getDsType())) {
            for (int i = 0; i < tables.size(); i++) {
                sBuffer.append(dbname).append(".").append(tables.get(i));
                if (i < tables.size() - 1) {
                    sBuffer.append(",");
                }
            }
        }
        else if ("oracle".equals(db.getDsType())) {
            // For oracle the name is DBNAME.SCHEMA.table: database and schema are upper-cased,
            // while the table name is kept as given.
            for (int i = 0; i < tables.size(); i++) {
                sBuffer.append(dbname.toUpperCase()).append(".").append(schemaname.toUpperCase()).append(".").append(tables.get(i));
                if (i < tables.size() - 1) {
                    sBuffer.append(",");
                }
            }
        }
        else if ("sqlserver".equals(db.getDsType())) {
            // For sqlserver only schema.table is used: a second entry with schema "dbo" and table
            // c appends ",dbo.c" after earlier content.
            for (int i = 0; i < tables.size(); i++) {
                sBuffer.append(schemaname).append(".").append(tables.get(i));
                if (i < tables.size() - 1) {
                    sBuffer.append(",");
                }
            }
        }
        // The stream in add ignores this return value and reads the shared buffer afterwards.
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

    public void setRowset(String rowset) {
        this.rowset = rowset;
    }

    public int getMemory() {
        return memory;
    }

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

    public void setTableLinkData(String tableLinkData) {
        this.tableLinkData = tableLinkData;
    }

    public String getTblink() {
        return tblink;
    }

    public void setTblink(String tblink) {
        this.tblink = tblink;
    }

}
