/*
 * Backs the table-input step form. pageLoad reads the node, flow, table name and table id from the
 * request and loads the flow. It then builds dataSource as "<dsId>;<dsType>" from the data source
 * whose id is the flow's Presto data-source id, and the other methods depend on this state.
 * getSelfField turns the table's fields into dropdown items, taking the field list from one of
 * three providers chosen by flow type. getChangeTableName passes the table name through
 * DxpCommonUtil.changeStringMask using the type part of dataSource. saveForm stores the node
 * through the flow API.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableStructApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.DxpModelFlowInfo;
import com.quaralia.dxp.util.DxpCommonUtil;
import com.quaralia.dxp.util.GetEdcDataUtil;
import com.quaralia.dxp.util.GetEianalyseDataUtil;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表输入
 */
@RestController("modeltableinputaction")
@Scope("request")
public class ModelTableInputAction extends BaseController
{

    /**
     * 本地数据库操作实例
     */
    private DataBaseApi dbApi;

    /**
     * Flow-model API supplied through the constructor; it loads the flow in pageLoad and stores
     * the step in saveForm.
     */
    private final DxpDevelopmentModelFlowApi api;

    @Autowired
    private DxpFlowInfoApi flowApi;

    @Autowired
    private IDataSourceService dsService;

    @Autowired
    private DxpModelTableStructApi tableApi;

    /**
     * 数据源标志
     */
    private String dataSource;

    /**
     * 表名
     */
    private String tableName;

    private String sql;

    /**
     * 节点Guid
     */
    private String nodeGuid;

    /**
     * 流程Guid
     */
    private String flowGuid;
    /**
     * 数据库表ID
     */
    private String tableid;

    /**
     * Loaded in pageLoad; its flow type and Presto data-source id decide where the field list
     * comes from.
     */
    private DxpModelFlowInfo flow;

    public ModelTableInputAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    /**
     * Items from getSelfField accumulate here and the list is not cleared, so a second call in the
     * same request appends the fields again.
     */
    private List<SelectItem> tableList = new ArrayList<>();

    public void pageLoad() {
        nodeGuid = getRequestParameter("nodeGuid");
        flowGuid = getRequestParameter("flowGuid");
        tableName = getRequestParameter("tablename");
        tableid = getRequestParameter("tableid");
        // Both lookup results are used directly. pageLoad therefore expects flowGuid to resolve to
        // a flow, and that flow's Presto data-source id to resolve to a data source.
        flow = api.getDxpFlowInfoByFlowGuid(flowGuid);
        DataSource ds = dsService.getDataSourceByID(String.valueOf(flow.getPrestoDsId()));
        // For example, id ds01 and type mysql give "ds01;mysql". getChangeTableName later splits
        // on ";" and takes the second part.
        dataSource = ds.getDsID() + ";" + ds.getDsType();
    }

    public String doHandler(Phase phase) {
        return null;
    }

    /**
     * Sets the node's id to the nodeForm string, serialises it and passes it with flowGuid to
     * saveAndcreateStepByNodeData. Returns "success", or the exception's message when any step
     * throws.
     */
    public String saveForm(String nodeInfo, String nodeForm) {
        String result = "success";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        }
        catch (Exception e) {
            result = e.getMessage();
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The database handle is only resolved here to decide whether fields are listed at all; the
     * fields themselves come from getPrevStepFieldsByTable. Each label is "text(name)", or the
     * bare name when text is null or equal to it. For example, text Customer name and name
     * cust_name give "Customer name(cust_name)".
     */
    public List<SelectItem> getSelfField() {
        if (StringUtil.isNotBlank(dataSource)) {
            dbApi = flowApi.getDataBaseApi(dataSource);
            if (dbApi != null) {
                List<Record> list = getPrevStepFieldsByTable();
                for (Record field : list) {
                    String text = field.getStr("text") + "(" + field.getStr("name") + ")";
                    if (field.getStr("text") == null || field.getStr("text").equals(field.getStr("name"))) {
                        text = field.getStr("name");
                    }
                    tableList.add(new SelectItem(field.getStr("name"), text));
                }
            }
        }
        return tableList;
    }

    /**
     * 根据表名获取字段
     */
    private List<Record> getPrevStepFieldsByTable() {
        List<Record> fields = new ArrayList<Record>();

        List<TableStruct> structlist = null;
        try {
            // 3.表示表关联EDC模型,4.表示表关联数据分析模型
            if ("3".equals(flow.getFlowType())) {
                GetEdcDataUtil util = new GetEdcDataUtil();
                structlist = util.getTableStructs(tableName);
            }
            else if ("4".equals(flow.getFlowType())) {
                GetEianalyseDataUtil util = new GetEianalyseDataUtil();
                structlist = util.getTableStructs(String.valueOf(flow.getPrestoDsId()), tableName);
            }
            else {
                // Any other flow type reads the stored structure by tableid instead of tableName.
                structlist = tableApi.getTableStructListByTableId(tableid);
            }
            // Each structure row becomes a Record with text, name, type, and an id taken from
            // fieldGuid. If something throws, it is printed and the fields gathered so far are
            // returned.
            for (TableStruct tableStruct : structlist) {
                Record record = new Record();
                record.put("text", tableStruct.getFieldchinesename());
                record.put("name", tableStruct.getFieldname());
                record.put("type", tableStruct.getFieldtype());
                record.put("id", tableStruct.get("fieldGuid"));
                fields.add(record);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return fields;
    }

    public String getChangeTableName() {
        String result = tableName;
        try {
            if (StringUtil.isNotBlank(tableName)) {
                // The type is the part after ";" in dataSource, so "ds01;oracle" gives "oracle". A
                // value without ";" throws inside the try, and the name is then returned
                // unchanged.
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

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getFlowGuid() {
        return flowGuid;
    }

    public void setFlowGuid(String flowGuid) {
        this.flowGuid = flowGuid;
    }

    public String getTableid() {
        return tableid;
    }

    public void setTableid(String tableid) {
        this.tableid = tableid;
    }
}
