/*
 * Backs the configuration page of a write-data (overwrite) node in a model flow. Each request
 * reads node and flow identifiers from request parameters. On a non-postback load it also pulls
 * the stored dataSource out of the encoded nodeData in the command parameters, so that
 * getTableList can list that source's tables. getDataSourceList offers data sources filtered to
 * mysql and oracle for the node. saveForm stamps the submitted node JSON with the form id and
 * passes it, together with flowGuid, to the flow API. The action is request-scoped, so field
 * values live only for one request.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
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
 * 写入数据（覆盖）节点配置页面对应的后台Action
 */
@RestController("modelwritedataoverwriteaction")
@Scope("request")
public class ModelWritedataOverwriteAction extends BaseController
{
    /**
     * Flow-model API injected through the constructor; only saveForm calls it.
     */
    private final DxpDevelopmentModelFlowApi api;

    /**
     * Assigned inside getTableList whenever a data source name is set; stays null until then.
     */
    private DataBaseApi dbApi;

    /**
     * Field-injected API that supplies the data source options and resolves a DataBaseApi from a
     * data source name.
     */
    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * Filled from the stored node data in pageLoad or through the setter; getTableList returns an
     * empty list while it is blank.
     */
    private String dataSource;

    private String tableName;

    private String commitSize;

    private boolean isTruncate;

    private boolean isBatchInsert;

    private boolean specifyFields;
    /**
     * 节点guid
     */
    private String nodeGuid;

    /**
     * flow编码
     */
    private String flowGuid;

    private String nodeInfoKey;
    private DataGridModel<Record> gridModel;

    public ModelWritedataOverwriteAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    /**
     * 数据加载事件
     */
    public void pageLoad() {
        // These are read on every request, postback or not, because a request-scoped instance
        // starts with empty fields; saveForm depends on flowGuid being set here.
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        nodeGuid = getRequestParameter("nodeGuid");
        flowGuid = getRequestParameter("flowGuid");
        // Only the first load seeds dataSource from the saved node data; on postbacks the value
        // comes from the setter instead.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData is stored encoded and must be decoded before the JSON check; a missing
                // or non-JSON value leaves dataSource null.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    Object dataSourceObj = nodeDataMap.get("dataSource");
                    if (dataSourceObj != null) {
                        // Example: nodeData that decodes to {"dataSource":"ds1"} sets dataSource
                        // to "ds1"; a missing key or a null value leaves it unchanged.
                        dataSource = dataSourceObj.toString();
                    }
                }
            }
        }

    }

    @Override
    public String doHandler(Phase phase) {
        return null;
    }

    /**
     * 保存表单数据
     * 
     * @param nodeDetail 节点详情
     * @param nodeForm 节点表单标识
     * @return 成功返回success，失败返回异常信息
     */
    public String saveForm(String nodeDetail, String nodeForm) {
        RedisCacheUtil cm = null;
        // Stays "success" unless the try block throws, in which case the exception message
        // replaces it.
        String result = "success";
        try {
            cm = new RedisCacheUtil(false);
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // Overwrites any id already in the submitted JSON, so the saved node is keyed by
            // nodeForm.
            node.put("id", nodeForm);
            // The step is saved under the flowGuid read in pageLoad, so pageLoad must run earlier
            // in the same request.
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        }
        catch (Exception e) {
            // The caller gets the raw exception message, which can be null, instead of "success".
            result = e.getMessage();
            e.printStackTrace();
        }
        finally {
            // Runs whether or not the save threw; the null check covers the case where
            // construction itself failed.
            if (cm != null) {
                cm.close();
            }
        }
        return result;
    }



    /**
     * 获取数据源列表
     * 
     * @return 数据源选项
     */
    public List<SelectItem> getDataSourceList() {
        List<String> list = new ArrayList<String>();
        // Only these two database types are passed to the lookup as the allowed kinds.
        list.add("mysql");
        list.add("oracle");
        return flowApi.getDataSourceItems(nodeGuid, list);
    }

    /**
     * 获取表名列表
     * 
     * @return 表名选项
     */
    public List<SelectItem> getTableList() {
        List<SelectItem> tableList = new ArrayList<SelectItem>();
        // With no data source selected nothing is queried and an empty list is returned.
        if (StringUtil.isNotBlank(dataSource)) {
            dbApi = flowApi.getDataBaseApi(dataSource);
            // An unknown data source name yields no API, and the list stays empty.
            if (dbApi != null) {
                List<String> list = dbApi.getTables();
                for (String table : list) {
                    // Each table name is used as both the option value and its label.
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
