/*
 * Backs the settings page of one step in a cached Kettle transformation, found by the request's
 * transGuid and stepId. pageLoad sends comparison-type options and the upstream step's field names
 * to the page. On first load it also restores dataSource, tableName and the saved key rows from
 * the encoded nodeData command parameter. The table, field and grid getters then read the chosen
 * data source through flowApi. The grid shows either the saved rows or, when flag asks for it,
 * rows rebuilt by matching target-table columns to upstream fields of the same name, and save
 * hands the edited node JSON to the development api.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 删除组件对应的后台类
 * 
 */
@RestController("deletecomponentaction")
@Scope("request")
public class DeleteComponentAction extends BaseController
{

    /**
     * Overwritten by every table or field lookup with the API for the current dataSource, so it
     * holds whatever the last lookup found, possibly null.
     */
    private DataBaseApi dbApi;

    private final DxpDevelopmentApi api;

    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * Read from the request in pageLoad and passed to flowApi to scope the data source choices.
     */
    private String nodeGuid;

    /**
     * Key into DxpDevelopmentCache.transList for upstream fields, and the transformation that save
     * writes the step into.
     */
    private String transGuid;

    /**
     * Matched against String.valueOf of each step's object id in getPreFields.
     */
    private String stepId;

    private String dataSource;

    private String tableName;

    private String limitSize;

    /**
     * Only "refreshMapper" and "clearMapper" make the grid rebuild its rows; any other value, null
     * included, shows tableData.
     */
    private String flag;

    private DataGridModel<Record> model;

    /**
     * Key rows restored from the saved node on first load; left null when the page opens without
     * saved nodeData.
     */
    private List<Record> tableData;

    public DeleteComponentAction(DxpDevelopmentApi api) {
        super();
        this.api = api;
    }

    /**
     * Backing list for getTableList, which adds to this same list rather than building a new one.
     */
    private List<SelectItem> tableList = new ArrayList<>();

    @Override
    public void pageLoad() {
        // Read on every request, postbacks included, so transGuid and stepId are set before
        // getPreFields below needs them.
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        stepId = getRequestParameter("stepId");
        // 比较类型以及上一步骤字段选项
        addCallbackParam("compareTypeList", getTypeList());
        addCallbackParam("sourceFieldList", getPreFields(stepId));
        // Restoring only on the first load lets postbacks keep the values the page bound into the
        // fields.
        if (!isPostback()) {
            // 第一次加载页面
            String param = CoreUtil.getCmdParams(getRequestContext());
            // The command parameter is a JSON object whose nodeData entry holds the encoded node
            // JSON saved earlier.
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                // 加载上次保存的数据
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    // Guarded by the blank and isJson checks, so a missing or malformed nodeData
                    // leaves all restored fields unset.
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // keyTableData is turned back into text with String.valueOf and parsed into
                    // the saved grid rows.
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData")), Record.class);
                    // Blank entries are skipped so the field keeps its previous value instead of
                    // being set to an empty string.
                    if (StringUtil.isNotBlank(nodeDataMap.get("dataSource"))) {
                        dataSource = String.valueOf(nodeDataMap.get("dataSource"));
                    }
                    if (StringUtil.isNotBlank(nodeDataMap.get("tableName"))) {
                        tableName = String.valueOf(nodeDataMap.get("tableName"));
                    }
                    // Sent only after dataSource and tableName are restored, because getOwnFields
                    // reads both.
                    addCallbackParam("fieldList", getOwnFields());
                }
            }
        }
    }

    /**
     * 判断条件下拉框内容
     * 
     * @return
     */
    public List<Map<String, Object>> getTypeList() {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectCommonComparator();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            // Each comparator becomes an id/text map, the same shape every option list in this
            // class sends to the page.
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;

    }

    /**
     * 保存
     * 
     * @param nodeDetail
     *            节点数据
     * @param nodeForm
     *            节点uuid
     */
    public void save(String nodeDetail, String nodeForm) {
        // A blank msg after the try is what marks success. A caught exception puts its message,
        // or its description when it has none, here instead of the success text.
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The node id is replaced with nodeForm, whatever id nodeDetail carried, so the step
            // is stored under the form's uuid.
            node.put("id", nodeForm);
            // The api takes JSON text, so the record is serialized again; transGuid selects the
            // transformation.
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);

    }

    /**
     * Options come from flowApi scoped to nodeGuid; the "1" argument is passed as given.
     */
    public List<SelectItem> getDataSourceList() {
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    /**
     * With a blank dataSource or no database API the list is returned as it stands, empty on the
     * first call.
     */
    public List<SelectItem> getTableList() {

        if (StringUtil.isNotBlank(dataSource)) {
            dbApi = flowApi.getDataBaseApi(dataSource);
            if (dbApi != null) {
                List<String> list = dbApi.getAllTables();
                for (String table : list) {
                    tableList.add(new SelectItem(table, table));
                }
            }
        }

        return tableList;
    }

    /**
     * Same table lookup as getTableList, but builds fresh id/text maps on each call.
     */
    public List<Map<String, String>> getFrontTableList() {
        List<Map<String, String>> result = new ArrayList<>();

        try {
            if (StringUtil.isNotBlank(dataSource)) {
                dbApi = flowApi.getDataBaseApi(dataSource);
                if (dbApi != null) {
                    List<String> list = dbApi.getAllTables();
                    for (String table : list) {
                        Map<String, String> map = new HashMap<>();
                        map.put("id", table);
                        map.put("text", table);
                        result.add(map);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure replaces partial results with an empty list, so the page gets either
            // every table or none.
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Column names of tableName in dataSource as id/text maps; empty when dataSource is blank or
     * no database API is found.
     */
    public List<Map<String, Object>> getOwnFields() {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        if (StringUtil.isNotBlank(dataSource)) {
            dbApi = flowApi.getDataBaseApi(dataSource);
            if (dbApi != null) {
                List<DxpTableField> list = dbApi.getFields(tableName);
                for (DxpTableField field : list) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", field.getField());
                    map.put("text", field.getField());
                    fieldList.add(map);
                }
            }
        }
        return fieldList;
    }

    public List<Map<String, Object>> getPreFields(String stepId) {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        // An unknown transGuid finds no cached transformation and yields an empty list.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            // Each database's entry in Kettle's DBCache is cleared first, so the field lookup
            // below reads current table layouts rather than cached ones.
            String[] dbNames = meta.getDatabaseNames();
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }

            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // String.valueOf handles a step whose object id is null, which becomes "null" and
                // matches no real id.
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }

            if (localStep != null) {
                RowMetaInterface row = null;
                try {
                    // A KettleStepException is printed and leaves row null, so the method returns
                    // an empty list instead of failing.
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e) {
                    e.printStackTrace();
                }
                if (row != null && !row.isEmpty()) {
                    for (int i = 0; i < row.size(); i++) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", row.getValueMeta(i).getName());
                        map.put("text", row.getValueMeta(i).getName());
                        fieldList.add(map);
                    }
                }
            }
        }
        return fieldList;

    }

    /**
     * 下列表格部分内容
     * 
     * @return
     */
    public List<Record> getkeymapper() {
        // For own fields ID, NAME, AGE and upstream fields NAME, ID, this yields rows for ID and
        // NAME in own-field order; AGE has no partner and is dropped.
        List<Map<String, Object>> preFields = getPreFields(stepId);
        List<Map<String, Object>> ownFields = getOwnFields();
        List<Record> tempData = new ArrayList<>();
        if (ownFields != null && !ownFields.isEmpty()) {
            for (Map<String, Object> ownFieldMap : ownFields) {
                String ownField = (String) ownFieldMap.get("id");
                if (preFields != null && !preFields.isEmpty()) {
                    for (Map<String, Object> preFieldMap : preFields) {
                        String preField = (String) preFieldMap.get("id");
                        // Match is exact and case-sensitive; break keeps one row per own field
                        // even if an upstream name repeats.
                        if (ownField.equals(preField)) {
                            Record record = new Record();
                            record.set("fieldname", ownField);
                            // Every rebuilt row starts with comparetype 0 and the same name on
                            // both sides.
                            record.set("comparetype", 0);
                            record.set("sourcefieldname", preField);
                            tempData.add(record);
                            break;
                        }
                    }
                }
            }
        }
        if (tempData.isEmpty()) {
            // "warn" tells the page that no column matched an upstream field.
            addCallbackParam("msg", "warn");
        }

        return tempData;
    }

    /**
     * 下列表格对应
     * 
     * @return
     */
    public DataGridModel<Record> getDataGridModel() {
        // Built once per request; fetchData reads flag and tableData each time it runs, not when
        // the model is created.
        if (model == null) {
            model = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    PageData<Record> pageData = new PageData<>();
                    // flag为特殊标识 refreshMapper为刷新字段对应 clearMapper为清理字段对应
                    // tableData为上次保存的数据
                    List<Record> tempData;
                    // Both flags rebuild the rows the same way through getkeymapper.
                    if (StringUtil.isNotBlank(flag)
                            && ("refreshMapper".equals(flag) || "clearMapper".equals(flag))) {
                        tempData = getkeymapper();
                    }
                    else {
                        tempData = tableData;
                    }
                    // Null or empty rows leave pageData's default list in place.
                    if (tempData != null && !tempData.isEmpty()) {
                        pageData.setList(tempData);
                    }
                    // Row count is the whole list, and first and pageSize are not used, so every
                    // row comes back in one page.
                    this.setRowCount(pageData.getList().size());
                    return pageData.getList();
                }

            };
        }
        return model;
    }

    public String doHandler(Phase phase) {
        return null;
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

    public String getLimitSize() {
        return limitSize;
    }

    public void setLimitSize(String limitSize) {
        this.limitSize = limitSize;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
