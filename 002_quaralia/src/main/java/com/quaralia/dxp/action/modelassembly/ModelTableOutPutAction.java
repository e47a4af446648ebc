/*
 * Backs the configuration dialog of a table-output node in a model flow. On the first,
 * non-postback load, pageLoad decodes the node's saved nodeData from the command parameters and
 * keeps its columnLinkList as tableData. getDataGridData later serves that list, unless the
 * request carries fresh columnTableData. saveForm checks a user-typed target table name against a
 * per-data-source table list cached in Redis, then stores the node for the current flow through
 * the model-flow API. The bean is request-scoped, so the values pageLoad reads live only for one
 * request and must be in place before saveForm runs.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.model.DataGridModel;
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

@RestController("modeltableoutputaction")
@Scope("request")
public  class ModelTableOutPutAction extends BaseController {
    /**
     * Constructor-injected API that persists the node and creates its step; flowApi below is
     * field-injected and gives database access by data-source id.
     */
    private final DxpDevelopmentModelFlowApi api;

    @Autowired
    private DxpFlowInfoApi flowApi;

    private String nodeInfoKey;

    private String nodeGuid;

    private String flowGuid;

    /**
     * Holds the dsId request parameter; it picks the database to inspect and is the field key in
     * the Redis ALLTables hash.
     */
    private String dataSource;

    private String tableName;

    private String commitSize;

    private boolean isTruncate;

    private boolean isBatchInsert;

    private boolean specifyFields;

    /**
     * Column mapping rows, taken from saved node data on first load or replaced by columnTableData
     * when the grid fetches.
     */
    private List<Record> tableData;

    private DataGridModel<Record> gridModel;

    public ModelTableOutPutAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        nodeGuid = getRequestParameter("nodeGuid");
        flowGuid = getRequestParameter("flowGuid");
        dataSource = getRequestParameter("dsId");
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // 获取到右侧节点配置结果集
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                // A blank or non-JSON decoded value leaves tableData untouched, which on a fresh
                // request-scoped instance means null.
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // columnLinkList is turned back into text with String.valueOf so it can be
                    // parsed as a list of Record.
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnLinkList")), Record.class);
                }
            }
        }
    }

    public String doHandler(Phase phase) {
        return null;
    }

    public DataGridModel<Record> getDataGridData() {
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>() {
                // Ignores first, pageSize and the sort arguments and returns the whole list. A
                // non-blank columnTableData parameter replaces tableData, so grid rows posted back
                // take precedence over the saved node data.
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    PageData<Record> pageData = new PageData<>();
                    String data = getRequestParameter("columnTableData");
                    if (StringUtil.isNotBlank(data)) {
                        tableData = JsonUtil.jsonToList(data, Record.class);
                    }
                    if (tableData != null && !tableData.isEmpty()) {
                        pageData.setList(tableData);
                    }
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }

        return gridModel;
    }

    /**
     * 保存节点
     *
     * @param nodeDetail
     * @param nodeForm
     */
    public String saveForm(String nodeDetail, String nodeForm) {
        // Returns "success", the duplicate-name message, or the message of any exception thrown
        // while checking or saving, which may be null.
        String result = "success";
        RedisCacheUtil redisCacheUtil = null;
        try {
            redisCacheUtil = new RedisCacheUtil(false);
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            Record form = JsonUtil.jsonToObject(nodeForm, Record.class);
            // The name check runs only when no existing table was selected and a new name was
            // typed.
            if (!form.getBoolean("isSelectTable") && StringUtil.isNotBlank(form.getStr("targetTableName"))) {
                // Typed names get a fixed prefix, so entering orders is checked as
                // dxp_model_orders.
                String targetTableName = "dxp_model_" + form.getStr("targetTableName");
                List<Record> list = new ArrayList<>();
                // On a cache miss the table list is read from the database and written back under
                // this data source, so later saves skip the query.
                String tables = redisCacheUtil.hget("ALLTables", dataSource);
                if (StringUtil.isBlank(tables)) {
                    DataBaseApi dbApi = flowApi.getDataBaseApiByDsId(dataSource);
                    list = dbApi.getAllTablesRecord();
                    redisCacheUtil.hset("ALLTables", dataSource, JsonUtil.listToJson(list));
                }
                else {
                    list = JsonUtil.jsonToList(tables, Record.class);
                }
                for (Record record : list) {
                    // The match ignores case, so dxp_model_orders collides with an existing
                    // DXP_MODEL_ORDERS and the node is not saved.
                    if (targetTableName.equalsIgnoreCase(record.getStr("tablename"))) {
                        // Returning here still runs the finally block, so the Redis connection is
                        // closed.
                        return "表名" + targetTableName + "已经存在，请重新输入自定义名称";
                    }
                }

            }
            // The node's id entry is overwritten with the raw nodeForm JSON string before the node
            // is re-serialized and saved under flowGuid.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        }
        catch (Exception e) {
            result = e.getMessage();
            e.printStackTrace();
        }
        finally {
            // redisCacheUtil stays null if its constructor threw, so close is guarded.
            if (redisCacheUtil != null) {
                redisCacheUtil.close();
            }
        }
        return result;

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
