/*
 * Backs the edit page of a CDC consumer flow, one instance per request. pageLoad looks up an
 * existing flow by the request's rowguid and fills the fields from that flow's stored JSON config.
 * The grid models and list getters supply the page's dropdowns and tables, and add builds a config
 * map and hands it to a template object that creates the flow. Data sources are passed around as
 * "id;type" strings; getDataBaseApi receives them whole, while add and the from-table grid split
 * them at the semicolon. The from-side choices come from the chosen producer flow's tableLinkData,
 * so producerGuid must be set before the from-data-source list or from-table grid is read.
 */
package com.quaralia.dxp.action.cdc;

import com.alibaba.fastjson.JSONArray;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.Phase;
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
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpcdcconsumereditaction")
@Scope("request")
public class DxpCdcConsumerEditAction extends BaseController
{
    /**
     * Filled from the loaded flow in pageLoad, then used by getTargetDataSourceList and written
     * into the config built by add.
     */
    private String nodeGuid;

    private String flowName;

    @Autowired
    private DxpFlowInfoApi flowApi;

    @Autowired
    private DataSourceExtendInfoApi dsExtendApi;

    /**
     * Rebuilt from fromDataSource in add and getOwnFields on each call, so it carries nothing from
     * one call to the next.
     */
    private DataBaseApi fromDbApi;

    private DataBaseApi targetDbApi;

    /**
     * Format "dsid;dsType", built in pageLoad and getFromDataSourceList; for example, data source
     * 5 of type T gives "5;T".
     */
    private String fromDataSource;

    private String targetDataSource;

    private DataGridModel<Record> model;

    private DataGridModel<Record> columnModel;

    /**
     * Rows served by the grid from getDataGridModel; its fetchData replaces this list with the
     * page it returns.
     */
    private List<Record> tableData;

    /**
     * Fallback rows for the column grid, used only when the request has no columnTableData
     * parameter.
     */
    private List<Record> columnTableData;

    /**
     * JSON text stored under tableLinkData in the config and passed to createCdcConsumerFlow;
     * pageLoad sends the stored value to the page as a callback and does not set this field.
     */
    private String tableLinkData;

    private String operateField;

    private String tableNameField;

    private DataGridModel<Record> fromTableModel;

    private DataGridModel<Record> targetTableModel;

    /**
     * Expected as "fromTable;targetTable"; getOwnFields reads index 0 and index 1 of the split, so
     * both parts must be present.
     */
    private String tblink;

    /**
     * Default row-set size, kept as a string and passed unchanged to createCdcConsumerFlow.
     */
    private String rowset = "1000";

    /**
     * Has no setter, so add always passes 512 to createCdcConsumerFlow.
     */
    private int memory = 512;

    /**
     * Read as an int from the stored config in pageLoad; add writes it back into the config and
     * also passes it as its own argument.
     */
    private int commitSize;

    private int commitInterval;

    private String groupGuid;

    /**
     * Row guid of the producer flow; its flowConfig.tableLinkData supplies the from-side data
     * sources and tables.
     */
    private String producerGuid;

    private String topicName;

    private String groupName;

    /**
     * Taken from the request's rowguid parameter; used for the lookup in pageLoad and passed as
     * the flow guid to createCdcConsumerFlow.
     */
    private String flowGuid;
    
    /**
     * The compare-type list is sent on every load. The flow fields are filled only when a flow
     * with this guid exists; otherwise they keep their defaults.
     */
    public void pageLoad() {
        groupGuid = getRequestParameter("groupid");
        addCallbackParam("compareTypeList", getCompareTypeList());
        flowGuid = getRequestParameter("rowguid");
        DxpFlowInfo flow = flowApi.findDxpFlowInfoByGuid(flowGuid);
        // 将配置值回显到界面
        if (flow != null) {
            flowName = flow.getFlowName();
            nodeGuid = flow.getNodeGuid();
            // Each data source is looked up by its id so its type can be appended, giving the
            // "id;type" form the other methods split.
            ViewDataSource fromDs = dsExtendApi.getDsInfoById(String.valueOf(flow.getFromDsid()));
            ViewDataSource targetDs = dsExtendApi.getDsInfoById(String.valueOf(flow.getTargetDsid()));
            this.fromDataSource = String.valueOf(flow.getFromDsid()) + ";" + fromDs.getDsType();
            this.targetDataSource = String.valueOf(flow.getTargetDsid()) + ";" + targetDs.getDsType();
            // Later in this method the config's topicName replaces this value, so the target table
            // only remains if that statement is moved or removed.
            this.topicName = flow.getTargetTable();
            String flowConfig = flow.getFlowConfig();
            // The config is the JSON that add writes, so the keys read here match the keys add
            // puts into flowConfig.
            Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
            this.producerGuid = config.getStr("producerGuid");
            this.topicName = config.getStr("topicName");
            this.groupName = config.getStr("groupName");
            this.commitSize = config.getInt("commitSize");
            this.commitInterval = config.getInt("commitInterval");
            // Sent straight to the page, not stored in the field; the page must post it back
            // through setTableLinkData before add runs.
            this.addCallbackParam("tableLinkData", config.getStr("tableLinkData"));
        }
    }

    @Override
    public String doHandler(Phase phase) {
        // No phase handling; all work happens in the named action methods.
        return null;
    }

    public List<SelectItem> getFromDataSourceList() {
        // Builds one option per element of the producer's tableLinkData array, with value
        // "dsid;dsType" and the data source name as text. For example, elements with dsid "5" and
        // "7" give two options, "5;T1" and "7;T2". A repeated dsid gives a repeated option, and a
        // blank producerGuid gives an empty list.
        List<SelectItem> retlist = new ArrayList<>();
        if (StringUtil.isNotBlank(producerGuid)) {
            DxpFlowInfo producer = flowApi.findDxpFlowInfoByGuid(producerGuid);
            Record config = JsonUtil.jsonToObject(producer.getFlowConfig(), Record.class);
            String tableLinkData = config.getStr("tableLinkData");
            JSONArray tableArray = JSONArray.parseArray(tableLinkData);
            for (int i = 0; i < tableArray.size(); i++) {
                String dsid = tableArray.getJSONObject(i).getString("dsid");
                ViewDataSource ds = dsExtendApi.getDsInfoById(dsid);
                retlist.add(new SelectItem(dsid + ";" + ds.getDsType(), ds.getDsName()));
            }
        }
        return retlist;
    }

    public List<SelectItem> getTargetDataSourceList() {
        // Depends on nodeGuid, so it returns the node's data sources only after pageLoad or
        // setNodeGuid has set it.
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    public List<Map<String, Object>> getCompareTypeList() {
        // Both id and text are set to the comparator's display text, so the value the page submits
        // is that text.
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectExtendComparator();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", selectItem.getText());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    public DataGridModel<Record> getDataGridModel() {
        // Created once and reused for the request. fetchData sets the row count to the full list
        // size before cutting out the page, so the grid sees the total.
        if (model == null) {
            model = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (tableData != null && !tableData.isEmpty()) {
                        setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return tableData;
                }
            };
        }
        return model;
    }

    public DataGridModel<Record> getDataGridColumnModel() {
        // Rows come first from the request's columnTableData JSON, and only if that parameter is
        // blank from the columnTableData field.
        if (columnModel == null) {
            columnModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    String data = getRequestParameter("columnTableData");
                    // The four named columns (isPk, sourceType, targetType, isTime) are registered
                    // with setAllowFieldSyncSet on every fetch, before either data path runs.
                    Set<Field> fieldSet = new HashSet<Field>();
                    fieldSet.add(new Field("isPk"));
                    fieldSet.add(new Field("sourceType"));
                    fieldSet.add(new Field("targetType"));
                    fieldSet.add(new Field("isTime"));
                    setAllowFieldSyncSet(fieldSet);
                    if (StringUtil.isNotBlank(data)) {
                        List<Record> result = JsonUtil.jsonToList(data, Record.class);
                        setRowCount(result.size());
                        result = MemoryUtil.memoryPage(result, first, -1);
                        return result;
                    }
                    if (columnTableData != null && !columnTableData.isEmpty()) {
                        setRowCount(columnTableData.size());
                        columnTableData = MemoryUtil.memoryPage(columnTableData, first, -1);
                    }
                    return columnTableData;
                }
            };
        }
        return columnModel;
    }

    public DataGridModel<Record> getFromTableGridData() {
        // Lists the tables that the producer links to the currently chosen from data source.
        if (fromTableModel == null) {
            fromTableModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pagesize, String sortField, String sortOrder) {
                    // The first and pagesize arguments are not used; every matching table is
                    // returned and the row count is the full count.
                    List<Record> result = new ArrayList<>();
                    PageData<Record> pageData = new PageData<Record>();
                    try {
                        if (StringUtil.isNotBlank(producerGuid)) {
                            DxpFlowInfo producer = flowApi.findDxpFlowInfoByGuid(producerGuid);
                            Record config = JsonUtil.jsonToObject(producer.getFlowConfig(), Record.class);
                            String tableLinkData = config.getStr("tableLinkData");
                            JSONArray tableArray = JSONArray.parseArray(tableLinkData);
                            for (int i = 0; i < tableArray.size(); i++) {
                                String dsid = tableArray.getJSONObject(i).getString("dsid");
                                // Keeps only the producer entries whose dsid equals the id part of
                                // fromDataSource. For example, with "5;T" and the entry
                                // {"dsid":"5","tableLink":["a","b"]}, the grid gets rows "a" and
                                // "b" under fromTable.
                                if (fromDataSource.split(";")[0].equals(dsid)) {
                                    List<String> tableLinks = JsonUtil.jsonToList(
                                            tableArray.getJSONObject(i).getString("tableLink"), String.class);
                                    for (String table : tableLinks) {
                                        Record rec = new Record();
                                        rec.set("fromTable", table);
                                        result.add(rec);
                                    }
                                }
                            }
                        }
                        // An exception thrown inside the try is printed and skips this assignment.
                        pageData.setList(result);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return this.fromTableModel;
    }

    public DataGridModel<Record> getTargetTableGridData() {
        // Lists every table of the target data source as a targetTable row, with no paging.
        if (targetTableModel == null) {
            targetTableModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pagesize, String sortField, String sortOrder) {
                    List<Record> result = new ArrayList<>();
                    PageData<Record> pageData = new PageData<Record>();
                    try {
                        if (StringUtil.isNotBlank(targetDataSource)) {
                            // Overwrites the targetDbApi field, the same field that add and
                            // getOwnFields set.
                            targetDbApi = flowApi.getDataBaseApi(targetDataSource);
                            if (targetDbApi != null) {
                                List<String> list = targetDbApi.getAllTables();
                                for (String table : list) {
                                    Record rec = new Record();
                                    rec.set("targetTable", table);
                                    result.add(rec);
                                }
                            }
                        }
                        pageData.setList(result);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return this.targetTableModel;
    }

    public void add() {
        // The limit check runs first, so when it fails nothing is split, loaded or created and
        // only the message is returned.
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        // When the configured scheduler is quartz and 40 or more flows have been generated, the
        // method stops with a message saying the standalone edition allows at most 40 tasks.
        if ("quartz".equals(schedulerType) && (flowApi.getGenerateSucFlowNum() >= 40)) {
            addCallbackParam("msg", "无法新增，单机版至多支持创建40个任务；如要建更多任务请部署标准版本集成开发平台");
            return;
        }
        // 获取表适配器所需参数
        String fromDsId = fromDataSource.split(";")[0];
        String fromType = fromDataSource.split(";")[1];
        fromDbApi = flowApi.getDataBaseApi(fromDataSource);
        String targetDsId = targetDataSource.split(";")[0];
        String targetType = targetDataSource.split(";")[1];
        targetDbApi = flowApi.getDataBaseApi(targetDataSource);

        // 获取表适配器
        String classPath = "com.quaralia.dxp.action.template.api.impl.CdcConsumerApiImpl";
        TemplateApi templateApi = null;
        try {
            Class<?> template = Class.forName(classPath);
            templateApi = (TemplateApi) template.newInstance();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        ViewDataSource fromDatasource = dsExtendApi.getDsInfoById(fromDsId);
        ViewDataSource targetDatasource = dsExtendApi.getDsInfoById(targetDsId);
        // The Kafka data source is looked up on its own, not taken from the user's from or target
        // choice.
        ViewDataSource kafkaDatasource = dsExtendApi.getKafkaDs();

        // 设置配置信息
        Map<String, Object> flowConfig = new HashMap<>();
        flowConfig.put("nodeGuid", nodeGuid);
        flowConfig.put("fromDsid", fromDsId);
        flowConfig.put("fromDbType", fromType);
        flowConfig.put("targetDsid", targetDsId);
        flowConfig.put("targetDbType", targetType);
        flowConfig.put("templateClass", templateApi.getClass().getName());
        flowConfig.put("ouguid", userSession.getOuGuid());
        flowConfig.put("baseouguid", userSession.getBaseOUGuid());
        flowConfig.put("commitSize", commitSize);
        flowConfig.put("commitInterval", commitInterval);
        flowConfig.put("topicName", topicName);
        flowConfig.put("groupName", groupName);
        flowConfig.put("producerGuid", producerGuid);
        flowConfig.put("tableLinkData", tableLinkData);
        String configJson = JsonUtil.objectToJson(flowConfig);
        // The same values also go in as separate arguments next to the JSON, and the returned text
        // is both logged and sent to the page.
        String msg = templateApi.createCdcConsumerFlow(flowGuid, flowName, nodeGuid, configJson, fromDbApi,
                fromDatasource, targetDbApi, targetDatasource, kafkaDatasource, topicName, groupName, tableLinkData,
                rowset, groupGuid, memory, commitSize, commitInterval);
        // The log entry records the user's display name, the flow name and the result message
        // against the dxp_flow_info table.
        insertOperateLog("增加", "数据监听",
                userSession.getDisplayName() + "新增cdc监听任务：" + flowName + ",结果：" + msg, "dxp_flow_info");
        addCallbackParam("msg", msg);
    }

    /**
     * 获取当前连接中的字段
     */
    public void getOwnFields() {
        // Example: tblink "orders;orders_copy" reads the fields of orders from the from source and
        // orders_copy from the target source. Each field name is sent as an id/text pair, but
        // nothing is sent unless both data source strings are non-blank.
        List<Map<String, Object>> fromfieldList = new ArrayList<>();
        List<Map<String, Object>> targetfieldList = new ArrayList<>();
        String fromTable = tblink.split(";")[0];
        String targetTable = tblink.split(";")[1];
        List<DxpTableField> fromList = new ArrayList<>();
        List<DxpTableField> targetList = new ArrayList<>();
        if (StringUtil.isNotBlank(fromDataSource) && StringUtil.isNotBlank(targetDataSource)) {
            fromDbApi = flowApi.getDataBaseApi(fromDataSource);
            if (fromDbApi != null) {
                fromList = fromDbApi.getFields(fromTable);
                for (DxpTableField field : fromList) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("id", field.getField());
                    map.put("text", field.getField());
                    fromfieldList.add(map);
                }
            }
            targetDbApi = flowApi.getDataBaseApi(targetDataSource);
            if (targetDbApi != null) {
                targetList = targetDbApi.getFields(targetTable);
                for (DxpTableField field : targetList) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("id", field.getField());
                    map.put("text", field.getField());
                    targetfieldList.add(map);
                }
            }
            addCallbackParam("fromField", fromfieldList);
            addCallbackParam("targetField", targetfieldList);
        }
    }

    public List<SelectItem> getNodeGuidList() {
        // Passes a null type with the user's ou guid and admin flag, so the node list depends on
        // the current session.
        return flowApi.getNodeListByType(null, userSession.getOuGuid(), userSession.isAdmin());
    }

    public List<SelectItem> getProducerList() {
        // Offers every flow of type "08" as a producer option, with the row guid as value and the
        // flow name as text.
        List<DxpFlowInfo> list = flowApi.findDxpFlowInfoListByFlowType("08");
        List<SelectItem> select = new ArrayList<>();
        for (DxpFlowInfo info : list) {
            select.add(new SelectItem(info.getRowGuid(), info.getFlowName()));
        }
        return select;
    }

    public void getTopic() {
        // Sends the producer's target table to the page as topicName; the topicName field itself
        // is left unchanged.
        if (StringUtil.isNotBlank(producerGuid)) {
            DxpFlowInfo info = flowApi.findDxpFlowInfoByGuid(producerGuid);
            addCallbackParam("topicName", info.getTargetTable());
        }
    }

    public String getOperateField() {
        return operateField;
    }

    public void setOperateField(String operateField) {
        this.operateField = operateField;
    }

    public String getTableNameField() {
        return tableNameField;
    }

    public void setTableNameField(String tableNameField) {
        this.tableNameField = tableNameField;
    }

    public String getTblink() {
        return tblink;
    }

    /**
     * The value set here is split at ";" by getOwnFields, which reads both parts.
     */
    public void setTblink(String tblink) {
        this.tblink = tblink;
    }

    public String getTableLinkData() {
        return tableLinkData;
    }

    public void setTableLinkData(String tableLinkData) {
        this.tableLinkData = tableLinkData;
    }

    public String getFromDataSource() {
        return fromDataSource;
    }

    /**
     * Expected in "id;type" form, because add and the from-table grid split it at the semicolon.
     */
    public void setFromDataSource(String fromDataSource) {
        this.fromDataSource = fromDataSource;
    }

    public String getTargetDataSource() {
        return targetDataSource;
    }

    public void setTargetDataSource(String targetDataSource) {
        this.targetDataSource = targetDataSource;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getRowset() {
        return rowset;
    }

    public void setRowset(String rowset) {
        this.rowset = rowset;
    }

    public int getCommitSize() {
        return commitSize;
    }

    public void setCommitSize(int commitSize) {
        this.commitSize = commitSize;
    }

    public int getCommitInterval() {
        return commitInterval;
    }

    public void setCommitInterval(int commitInterval) {
        this.commitInterval = commitInterval;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

    public String getProducerGuid() {
        return producerGuid;
    }

    public void setProducerGuid(String producerGuid) {
        this.producerGuid = producerGuid;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
