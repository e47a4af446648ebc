/*
 * Backs a node editor that maps the fields flowing into one step of a Kettle TransMeta held in
 * DxpDevelopmentCache. On every request pageLoad reads nodeGuid, transGuid and stepId and sends
 * the upstream field list to the page. On the first request it also restores saved grid rows from
 * the columnTableData entry of the encoded nodeData. The grid shows either those saved rows or,
 * when flag requests it, fresh rows built from the upstream fields, paged in memory. save passes
 * the node JSON to the development API. Helper methods list the selectable data sources, their
 * tables and the level options.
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

@RestController("epointdatatsaction")
@Scope("request")
public class EpointDatatsAction extends BaseController {

    /**
     * Assigned only in getTableList, from whichever data source was last asked for.
     */
    private DataBaseApi dbApi;

    private final DxpDevelopmentApi api;
    @Autowired
    private DxpFlowInfoApi flowApi;
    private String stepId;

    private String nodeGuid;
    /**
     * 转换标识
     */
    private String transGuid;

    /**
     * Filled by pageLoad only on the initial request; on postbacks it stays null.
     */
    private List<Record> tableData;

    /**
     * "clearAndMapper" and "onlyMapper" are treated the same here: both rebuild the grid from the
     * upstream fields instead of using tableData.
     */
    private String flag;

    private DataGridModel<Record> model;

    public EpointDatatsAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        nodeGuid = this.getRequestParameter("nodeGuid");
        transGuid = this.getRequestParameter("transGuid");
        stepId = this.getRequestParameter("stepId");
        // Runs on every request, including postbacks, so the upstream fields are recomputed each
        // time.
        addCallbackParam("sourceFieldList", getPreFields());

        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnTableData")), Record.class);
                }
            }
        }
    }

    public DataGridModel<Record> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> tempData = null;
                    if (StringUtil.isNotBlank(flag) && ("clearAndMapper".equals(flag) || "onlyMapper".equals(flag))) {
                        tempData = getKeyMapper();
                    }
                    else {
                        tempData = tableData;
                    }
                    // The row count is the full list size, set before the list is cut down to the
                    // requested page. A null or empty list is returned as it is, without setting
                    // the row count.
                    if (tempData != null && !tempData.isEmpty()) {
                        this.setRowCount(tempData.size());
                        tempData = MemoryUtil.memoryPage(tempData, first, pageSize);
                    }
                    return tempData;
                }
            };
        }
        return model;
    }

    // 根据前置节点字段生成主键映射行，无字段时回传警告
    private List<Record> getKeyMapper() {
        // Builds one row per upstream field, with sourceField set to the field id and isPk left
        // blank. Fields a and b therefore give three rows: a, b and the "dierrormsg" entry that
        // getPreFields adds. If there are no fields, the page gets "msg" = "warn" and an empty
        // list.
        List<Map<String, Object>> preFields = getPreFields();
        List<Record> tempData = new ArrayList<Record>();
        if (preFields != null && !preFields.isEmpty()) {
            for (Map<String, Object> map : preFields) {
                String preField = (String) map.get("id");
                Record record = new Record();
                record.set("sourceField", preField);
                record.set("isPk", "");
                tempData.add(record);
            }
        }
        if (tempData.isEmpty()) {
            addCallbackParam("msg", "warn");
        }
        return tempData;
    }

    /**
     * 保存节点配置
     *
     */
    public void save(String nodeDetail) {
        String msg = "";
        try {
            // nodeDetail is passed to the API unchanged; unlike the other save handlers, no "id"
            // is set here.
            api.saveAndcreateStepByNodeData(nodeDetail, transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // A blank msg means no exception was caught, and only then is the "success" callback
        // added.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * 获取向前的节点字段
     */
    public List<Map<String, Object>> getPreFields() {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        // If the transformation is not in the static cache, an empty list is returned.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            // The DBCache entries for every database of the transformation are cleared, so the
            // upstream field metadata is not served from that cache.
            String[] dbNames = meta.getDatabaseNames();
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // The step is matched by the text form of its object id against the stepId request
                // parameter, and the first match wins. If nothing matches, the result is an empty
                // list.
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                RowMetaInterface row = null;
                try {
                    // If reading the upstream fields throws, the stack trace is printed, row stays
                    // null, and an empty list is returned.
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
                    // "dierrormsg" is appended after the real fields, and only when at least one
                    // upstream field exists.
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", "dierrormsg");
                    map.put("text", "dierrormsg");
                    fieldList.add(map);
                    return fieldList;
                }
            }
            return fieldList;
        }
        else {
            return fieldList;
        }
    }

    /**
     * 获取数据源下的表列表
     */
    public List<Map<String, String>> getTableList(String dataSource) {
        List<Map<String, String>> result = new ArrayList<>();
        try {
            if (StringUtil.isNotBlank(dataSource)) {
                // A blank data source, a null DataBaseApi, or any exception while listing tables
                // all yield an empty list.
                dbApi = flowApi.getDataBaseApi(dataSource);
                if (dbApi != null) {
                    List<String> list = dbApi.getTables();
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
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * 获取可选数据源列表
     */
    public List<SelectItem> getDataSourceList() {
        // Depends on the nodeGuid read in pageLoad.
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    /**
     * 获取leveltype的list
     */
    public List<SelectItem> getLevelList() {
        return EpointBoosterConstant.getSelectLevel();
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

}
