/*
 * Backs the configuration dialog of a flow node that checks a table against a success condition.
 * On first load, pageLoad decodes the node's saved settings from the command parameters into
 * dataSource, successCondition and tableName, which the page binds to and posts back through the
 * setters. The option lists are built on demand: data sources come from the node behind the flow,
 * tables come from the chosen data source, and conditions come from a fixed list.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("evaltablecontentaction")
@Scope("request")
public class EvaltableContentAction extends BaseController
{

    /**
     * Read from the flowguid parameter on every load; getDataSourceList needs it to find the node.
     */
    private String flowGuid;

    private String dataSource;

    private String successCondition;

    private String tableName;

    private DataBaseApi dbApi;

    private List<SelectItem> tableList = new ArrayList<SelectItem>();

    private List<SelectItem> successConditionList = new ArrayList<SelectItem>();

    /**
     * The API for dxp_flow_info
     */
    @Autowired
    private DxpFlowInfoApi flowApi;

    public void pageLoad() {
        flowGuid = this.getRequestParameter("flowguid");
        // Saved settings are loaded only on the first request, so values posted back later are not
        // overwritten by them.
        if (!isPostback()) {
            // 获取参数
            String param = CoreUtil.getCmdParams(this.getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                @SuppressWarnings("unchecked")
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData is encoded inside the JSON command parameter and must be decoded before
                // parsing; blank or non-JSON data leaves the three fields null.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));

                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    dataSource = (String) nodeDataMap.get("dataSource");
                    successCondition = (String) nodeDataMap.get("successCondition");
                    tableName = (String) nodeDataMap.get("tableName");
                }

            }
        }
    }

    /**
     * 数据源集合
     *
     * @return
     */
    public List<SelectItem> getDataSourceList() {
        // 获取当前流程节点下的数据源列表
        List<SelectItem> dataSourceList = new ArrayList<SelectItem>();
        // The flow record supplies only its node guid; the listed data sources are that node's,
        // filtered by type "1".
        String nodeGuid = flowApi.findDxpFlowInfoByGuid(flowGuid).getNodeGuid();
        dataSourceList = flowApi.getDataSourceItems(nodeGuid, "1");
        return dataSourceList;
    }

    /**
     * 数据源中表集合
     *
     * @return
     */
    public List<SelectItem> getTableList() {
        // 根据数据源，动态加载数据表
        if (StringUtil.isNotBlank(dataSource)) {
            // With no data source chosen or no API returned for it, the table list stays empty.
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

    /**
     * 成功条件集合
     *
     * @return
     */
    public List<SelectItem> getSuccessConditionList() {

        // The option value is the array index, so a saved successCondition holds 0 to 5, for
        // example 3 for the fourth entry. Reordering the array changes what saved values mean.
        String[] successConditionsCode = { "等于", "不等于", "小于", "不大于", "大于", "不小于" };
        for (int i = 0; i < successConditionsCode.length; i++) {
            successConditionList.add(new SelectItem(i, successConditionsCode[i]));

        }
        return successConditionList;
    }

    public String getFlowGuid() {
        return flowGuid;
    }

    public void setFlowGuid(String flowGuid) {
        this.flowGuid = flowGuid;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getSuccessCondition() {
        return successCondition;
    }

    public void setSuccessCondition(String successCondition) {
        this.successCondition = successCondition;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
