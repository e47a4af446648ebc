/*
 * Backs a request-scoped page for configuring a data desensitization step. pageLoad captures
 * nodeGuid and transGuid. dataSource and tableName are set through their setters and drive the
 * table lookups, which resolve a DataBaseApi through the flow API for the chosen source. saveForm
 * adds the form id to the node JSON, saves it through the development API and returns either
 * "success" or the exception message.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.util.DxpCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("datadesensitizationaction")
@Scope("request")
public class DataDesensitizationAction extends BaseController {

    private DataBaseApi dbApi;
    private final DxpDevelopmentApi api;
    @Autowired
    private DxpFlowInfoApi flowApi;
    private String dataSource;
    private String tableName;
    private String nodeGuid;
    private String transGuid;

    public DataDesensitizationAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    /**
     * Filled by getTableList, which adds to this list each time it is called.
     */
    private List<SelectItem> tableList = new ArrayList<>();

    @Override
    public void pageLoad() {
        nodeGuid = this.getRequestParameter("nodeGuid");
        transGuid = this.getRequestParameter("transGuid");// 转换id
    }

    /**
     * Returns null whatever the phase.
     */
    public String doHandler(Phase phase) {
        return null;
    }

    // 保存数据脱敏节点
    public String saveForm(String nodeInfo, String nodeForm) {
        String result = "success";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            // The exception message becomes the result and may be null.
            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
    }

    public List<SelectItem> getDataSourceList() {
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    public List<SelectItem> getTableList() {
        // Unlike getFrontTableList, this lookup catches no exceptions, so failures reach the
        // caller.
        if (StringUtil.isNotBlank(dataSource)) {
            dbApi = flowApi.getDataBaseApi(dataSource);
            if (dbApi != null) {
                List<String> list = dbApi.getTables();
                for (String str : list) {
                    tableList.add(new SelectItem(str, str));
                }
            }
        }
        return tableList;
    }

    // 查询数据库所有的表
    public List<Map<String, String>> getFrontTableList() {
        List<Map<String, String>> result = new ArrayList<>();
        try {
            if (StringUtil.isNotBlank(dataSource)) {
                dbApi = flowApi.getDataBaseApi(dataSource);
                if (dbApi != null) {
                    // Uses getAllTables, whereas getTableList uses getTables; any exception
                    // returns an empty list.
                    List<String> list = dbApi.getAllTables();
                    for (String str : list) {
                        Map<String, String> map = new HashMap<>();
                        map.put("id", str);
                        map.put("text", str);
                        result.add(map);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            result = new ArrayList<>();
        }
        return result;
    }

    // 按数据源类型给表名加上掩盖分隔符
    public String getChangeTableName() {
        // A blank tableName is returned unchanged.
        String result = tableName;
        try {
            if (StringUtil.isNotBlank(tableName)) {
                // The data source type is the second part of dataSource split on semicolons; if
                // dataSource is null or has no second part, the exception is caught and the
                // unmasked name is returned.
                String type = dataSource.split(";")[1];
                result = DxpCommonUtil.changeStringMask(type, result);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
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

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getTransGuid() {
        return transGuid;
    }

    public void setTransGuid(String transGuid) {
        this.transGuid = transGuid;
    }

}
