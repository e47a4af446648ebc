/*
 * Backs a request-scoped page for a stored-procedure call step. Each pageLoad reads nodeInfoKey,
 * nodeGuid and transGuid and pushes the argument, direction and type option lists as callback
 * params. On a first, non-postback load it also restores the saved argument table from the encoded
 * node data. The procedure dropdown needs dataSource to be set first; it then resolves a
 * DataBaseApi through the flow API and lists that database's procedures. saveAll adds the form id
 * to the node JSON, sends it to the development API and reports the result through callback
 * params.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.util.DxpDataDevelopUtils;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleStepException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dbprocaction")
@Scope("request")
public class DBProcAction extends BaseController {

    /**
     * Reassigned by getProcedures for the currently selected data source.
     */
    private DataBaseApi dbApi;
    private final DxpDevelopmentApi api;
    @Autowired
    private DxpFlowInfoApi flowApi;
    private String dataSource;
    private String procedure;
    private String nodeGuid;
    private String transGuid;
    /**
     * Used as the step id when reading upstream fields for the argument list.
     */
    private String nodeInfoKey;
    private DataGridModel<Record> model;
    private List<Record> tableData;

    public DBProcAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        nodeInfoKey = this.getRequestParameter("nodeInfoKey");
        nodeGuid = this.getRequestParameter("nodeGuid");
        transGuid = this.getRequestParameter("transGuid");
        // Sent on every request, postbacks included, and only after the ids above are read, since
        // getArgumentList depends on nodeInfoKey and transGuid.
        addCallbackParam("argumentList", getArgumentList());
        addCallbackParam("argumentDirectionList", getSelectArgumentDirection());
        addCallbackParam("argumentTypeList", getSelectArgumentType());
        // 数据回显
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(this.getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // Reads the tableData entry of the node data and parses it as a list of
                    // records.
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
                }
            }
        }
    }

    public DataGridModel<Record> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    // Reports the full row count and then keeps only the requested page; a null or
                    // empty table is returned as it is.
                    if (tableData != null && !tableData.isEmpty()) {
                        this.setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return tableData;
                }
            };
        }
        return model;
    }

    // 获取调用存储过程页面所有的信息并保存和创建之
    public void saveAll(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The form id replaces any id in the submitted node before the node is saved and its
            // step is created.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // A blank message means no exception occurred; success is flagged only then, while msg is
        // always returned.
        if (StringUtil.isBlank(msg)) {
            msg = "保存修改成功";
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    public List<SelectItem> getDataSourceList() {
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    public List<Map<String, String>> getProcedures() {
        List<Map<String, String>> procedureList = new ArrayList<>();
        try {
            // A blank dataSource, or one with no DataBaseApi, gives an empty list.
            if (StringUtil.isNotBlank(dataSource)) {
                dbApi = flowApi.getDataBaseApi(dataSource);
                if (dbApi != null) {
                    // Procedures are read for the database name held in the data source's
                    // DatabaseMeta.
                    String databaseName = dbApi.getDatabaseMeta().getDatabaseName();
                    List<String> procedures = dbApi.getProcedure(databaseName);
                    for (String procedureItem : procedures) {
                        Map<String, String> map = new HashMap<>();
                        map.put("id", procedureItem);
                        map.put("text", procedureItem);
                        procedureList.add(map);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure throws away partly built results and returns an empty list.
            e.printStackTrace();
            procedureList = new ArrayList<>();
        }
        return procedureList;
    }

    public List<SelectItem> getArgumentList() {
        List<SelectItem> fieldList = new ArrayList<SelectItem>();
        List<ColumnLink> columnLinkList = new ArrayList<ColumnLink>();
        try {
            // Any failure while reading upstream fields returns the empty list.
            columnLinkList = DxpDataDevelopUtils.GetPreFields(nodeInfoKey, transGuid);
        }
        catch (KettleStepException e) {
            e.printStackTrace();
            return fieldList;
        }
        catch (Exception e) {
            e.printStackTrace();
            return fieldList;
        }
        String sourceField = "";
        if (columnLinkList != null && !columnLinkList.isEmpty()) {
            // Item values are indexes into the upstream list, so blank source fields leave gaps in
            // the numbering.
            for (int i = 0; i < columnLinkList.size(); i++) {
                sourceField = columnLinkList.get(i).getSourceField();
                if (StringUtil.isNotBlank(sourceField)) {
                    fieldList.add(new SelectItem(i, sourceField));
                }
            }
        }
        return fieldList;
    }

    /**
     * Direction options come from the shared constant lists, and so do the type options below.
     */
    public static List<SelectItem> getSelectArgumentDirection() {
        return EpointBoosterConstant.getSelectArgumentDirection();

    }

    public static List<SelectItem> getSelectArgumentType() {
        return EpointBoosterConstant.getSelectArgumentType();
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getProcedure() {
        return procedure;
    }

    public void setProcedure(String procedure) {
        this.procedure = procedure;
    }

}
