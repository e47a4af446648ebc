/*
 * Backs the configuration form of a table-output step in a model flow; the bean is request-scoped.
 * On the first, non-postback load, pageLoad decodes the step's saved node data from the command
 * parameters and restores the column-link rows and the chosen data source. The grid model serves
 * those rows, but column data posted with a grid request replaces them. getDataSourceList and
 * getTableList fill the source and table dropdowns, and the table list is empty until dataSource
 * is set. saveForm sends the node detail, keyed by the inherited flowGuid, to the flow API, and
 * the remaining options live in plain fields with getters and setters.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表外部输出
 */
@RestController("modeltableexternaloutputaction")
@Scope("request")
public class ModelTableExternalOutPutAction extends ModelBaseAction
{
    /**
     * Flow-model API supplied through the constructor; saveForm uses it to store the step and
     * create it from the node data.
     */
    private final DxpDevelopmentModelFlowApi api;

    /**
     * 本地数据库操作实例
     */
    private DataBaseApi dbApi;

    /**
     * Provides the data-source dropdown items and, for a given data-source key, the database
     * handle used to list tables.
     */
    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * 数据源标志
     */
    private String dataSource;

    /**
     * 表名
     */
    private String tableName;

    /**
     * 提交记录数
     */
    private String commitSize;

    /**
     * 是否清空表再插入
     */
    private boolean isTruncate;

    /**
     * 使用批量插入
     */
    private boolean isBatchInsert;

    /**
     * 指定表字段
     */
    private boolean specifyFields;

    /**
     * 节点唯一标识
     */
    private String nodeInfoKey;

    /**
     * Column-link rows shown in the grid. They are set from saved node data on the first load, or
     * from posted columnTableData when the grid fetches, and stay null until one of those happens.
     */
    private List<Record> tableData;

    /**
     * Created lazily by getDataGridData and reused by later calls on this request-scoped bean.
     */
    private DataGridModel<Record> gridModel;

    public ModelTableExternalOutPutAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        super.pageLoad();
        // nodeInfoKey is read on every request, postback or not, unlike the node data below.
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        // On postbacks this block is skipped, so tableData and dataSource are not restored from
        // node data here.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData arrives encoded inside the command-parameter JSON and is decoded with
                // EncodeUtil first. A blank or non-JSON result leaves tableData and dataSource
                // untouched.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // String.valueOf turns a missing columnLinkList key into the text "null", so
                    // what tableData becomes in that case rests on JsonUtil.jsonToList.
                    tableData = JsonUtil
                            .jsonToList(String.valueOf(nodeDataMap.get("columnLinkList")), Record.class);
                    Object dataSourceObj = nodeDataMap.get("dataSource");
                    // A missing dataSource key leaves the field at its current value instead of
                    // setting it to null.
                    if (dataSourceObj != null) {
                        dataSource = dataSourceObj.toString();
                    }
                }
            }
        }
    }

    /**
     * Returns null for every phase.
     */
    public String doHandler(Phase phase) {
        return null;
    }

    public DataGridModel<Record> getDataGridData() {
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>()
            {

                // Paging and sort arguments are ignored, and the whole row list is returned as a
                // single page. For example, three rows give a row count of 3.
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    PageData<Record> pageData = new PageData<>();
                    // Posted columnTableData takes precedence and overwrites tableData, so rows
                    // edited on the page replace those restored in pageLoad for the rest of the
                    // request.
                    String data = getRequestParameter("columnTableData");
                    if (StringUtil.isNotBlank(data)) {
                        tableData = JsonUtil.jsonToList(data, Record.class);
                    }
                    // With no rows, the list and row count come from a freshly built PageData.
                    if (tableData != null && !tableData.isEmpty()) {
                        pageData.setList(tableData);
                    }
                    this.setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return gridModel;
    }

    /**
     * Parses nodeDetail into a Record, sets its id to the nodeForm string, serialises it back and
     * passes it with flowGuid to saveAndcreateStepByNodeData. Returns "success", or the
     * exception's message when any step throws.
     */
    public String saveForm(String nodeDetail, String nodeForm) {
        String result = "success";
        RedisCacheUtil redisCacheUtil = null;
        try {
            redisCacheUtil = new RedisCacheUtil(false);
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            Record form = JsonUtil.jsonToObject(nodeForm, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        }
        catch (Exception e) {
            result = e.getMessage();
            e.printStackTrace();
            return result;
        }
        finally {
            // The cache helper is closed in finally, whether the save succeeds or throws.
            if (redisCacheUtil != null) {
                redisCacheUtil.close();
            }
        }
        return result;
    }

    /**
     * Only mysql and oracle are offered; the type names and nodeGuid go to
     * flowApi.getDataSourceItems, which builds the items.
     */
    public List<SelectItem> getDataSourceList() {
        List<String> list = new ArrayList<>();
        list.add("mysql");
        list.add("oracle");
        return flowApi.getDataSourceItems(nodeGuid, list);
    }

    /**
     * Lists the tables of the current dataSource as items whose value and text are both the table
     * name, and keeps the resolved handle in dbApi. Returns an empty list when dataSource is blank
     * or no handle is found.
     */
    public List<SelectItem> getTableList() {
        List<SelectItem> tableList = new ArrayList<>();
        if (StringUtil.isNotBlank(dataSource)) {
            dbApi = flowApi.getDataBaseApi(dataSource);
            if (dbApi != null) {
                List<String> list = dbApi.getTables();
                for (String table : list) {
                    tableList.add(new SelectItem(table, table));
                }
            }
        }
        return tableList;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getCommitSize() {
        return commitSize;
    }

    public void setCommitSize(String commitSize) {
        this.commitSize = commitSize;
    }

    public boolean isTruncate() {
        return isTruncate;
    }

    public void setTruncate(boolean isTruncate) {
        this.isTruncate = isTruncate;
    }

    public boolean isBatchInsert() {
        return isBatchInsert;
    }

    public void setBatchInsert(boolean isBatchInsert) {
        this.isBatchInsert = isBatchInsert;
    }

    public boolean isSpecifyFields() {
        return specifyFields;
    }

    public void setSpecifyFields(boolean specifyFields) {
        this.specifyFields = specifyFields;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getNodeInfoKey() {
        return nodeInfoKey;
    }

    public void setNodeInfoKey(String nodeInfoKey) {
        this.nodeInfoKey = nodeInfoKey;
    }

}
