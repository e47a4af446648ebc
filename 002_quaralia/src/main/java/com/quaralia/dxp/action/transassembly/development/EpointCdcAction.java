/*
 * Backs a step settings page: pageLoad keeps nodeGuid and transGuid from the request,
 * getDataSourceList offers data sources scoped to the node, and saveForm hands the node JSON to
 * the development api, which stores it and creates the step in the transformation named by
 * transGuid. getCdcTables builds a comma-separated list of qualified table names for one data
 * source, choosing the qualifier shape from the source's database type.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.ViewDataSource;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Epoint增量日志CDC的对应实现类
 * 
 */
@RestController("epointcdcaction")
@Scope("request")
public class EpointCdcAction extends BaseController
{

    private final DxpDevelopmentApi api;

    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * Resolves a data source id to its type, database name and schema for getCdcTables.
     */
    @Autowired
    private DataSourceExtendInfoApi dsExtendApi;

    private String dataSource;

    private String tableNames;

    private String tryTimes;

    private String nodeGuid;

    private String transGuid;

    public EpointCdcAction(DxpDevelopmentApi api) {
        super();
        this.api = api;
    }

    @Override
    public void pageLoad() {
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
    }

    /**
     * 保存
     * 
     * @param nodeInfo
     *            节点数据
     * @param nodeForm
     *            节点uuid
     */
    public String saveForm(String nodeInfo, String nodeForm) {
        // Returns "success" unless saving throws; then the exception's message is returned, which
        // may be null.
        String result = "success";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            // As in the other step pages, the node id is replaced with nodeForm before
            // serializing.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);

        }
        catch (Exception e) {
            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取数据源列表
     * 
     * @return dataSourceList
     */
    public List<SelectItem> getDataSourceList() {
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    @Override
    public String doHandler(Phase phase) {
        return null;
    }

    /**
     * 拼接表名
     */
    private StringBuffer getCdcTables(JSONObject jsonObject, StringBuffer sBuffer) {
        // jsonObject must carry dsid and a tableLink array of table names.
        String dsid = jsonObject.getString("dsid");
        JSONArray tables = jsonObject.getJSONArray("tableLink");
        ViewDataSource db = dsExtendApi.getDsInfoById(dsid);
        String dbname = db.getDbname();
        String schemaname = db.getSchemaName();
        // A comma first separates these tables from those already in the buffer, so calls can be
        // chained over several sources.
        if (sBuffer != null && sBuffer.length() > 0) {
            sBuffer.append(",");
        }
        // mysql数据库
        if ("mysql".equals(db.getDsType())) {
            // MySQL: database "sales" with tables orders and items gives
            // "sales.orders,sales.items".
            for (int i = 0; i < tables.size(); i++) {
                // 拼接
                // 数据库名+"."+表名
                sBuffer.append(dbname).append(".").append(tables.get(i));
                if (i < tables.size() - 1) {
                    sBuffer.append(",");
                }
            }
        }
        // oracle数据库
        else if ("oracle".equals(db.getDsType())) {
            // Oracle: database and schema are upper-cased, table names are not, so orcl, hr and
            // emp give "ORCL.HR.emp".
            for (int i = 0; i < tables.size(); i++) {
                // 拼接
                // 数据库名.用户.表名
                sBuffer.append(dbname.toUpperCase()).append(".").append(schemaname.toUpperCase()).append(".")
                        .append(tables.get(i));
                if (i < tables.size() - 1) {
                    sBuffer.append(",");
                }
            }
        }
        // sqlserver
        else if ("sqlserver".equals(db.getDsType())) {
            // SQL Server: schema and table only, so dbo with orders gives "dbo.orders".
            for (int i = 0; i < tables.size(); i++) {
                // 拼接
                // 模式(用户).表名
                sBuffer.append(schemaname).append(".").append(tables.get(i));
                if (i < tables.size() - 1) {
                    sBuffer.append(",");
                }
            }
        }
        // For any other type only the separating comma, if any, was added.
        return sBuffer;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getTableNames() {
        return tableNames;
    }

    public void setTableNames(String tableNames) {
        this.tableNames = tableNames;
    }

    public String getTryTimes() {
        return tryTimes;
    }

    public void setTryTimes(String tryTimes) {
        this.tryTimes = tryTimes;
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
