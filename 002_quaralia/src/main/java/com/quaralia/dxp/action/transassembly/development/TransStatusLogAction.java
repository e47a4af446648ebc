/*
 * Backs the editing page for a transformation step that maps upstream fields into a status-log
 * table. pageLoad reads transGuid and stepId, immediately returns the upstream field list as a
 * callback, and on first load restores columnTableData from the encoded node data. The grid model
 * serves either those saved rows or, when flag is clearAndMapper or onlyMapper, one fresh row per
 * upstream field. Upstream fields come from the TransMeta held in DxpDevelopmentCache under
 * transGuid, so that cache must contain the transformation before this page can list anything.
 * save hands the node JSON unchanged to the development API and reports the result through
 * callback params.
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
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("transstatuslogaction")
@Scope("request")
public class TransStatusLogAction extends BaseController {

    /**
     * 途作业API实现类
     */
    private final DxpDevelopmentApi api;
    /**
     * stepid
     */
    private String stepId;
    /**
     * transGuid
     */
    private String transGuid;
    /**
     * 表格数据
     */
    private List<Record> tableData;
    /**
     * 区分重置或者 仅映射操作
     */
    private String flag;
    /**
     * 表格model
     */
    private DataGridModel<Record> model;

    /**
     * The API is injected through the constructor and used only by save.
     */
    public TransStatusLogAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        transGuid = this.getRequestParameter("transGuid");
        // transGuid and stepId must be set before getPreFields runs, since it uses both to locate
        // the step; the field list is sent on every request, postbacks included.
        stepId = this.getRequestParameter("stepId");
        // 初始化上游的可选字段
        addCallbackParam("sourceFieldList", getPreFields());
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // Same decoding as the other node pages, but the rows are read from the
                // columnTableData key; non-JSON or blank data leaves tableData null.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnTableData")), Record.class);
                }
            }
        }
    }

    /**
     * 获取转换状态下拉列表（id/text）
     *
     * @return
     */
    public Object getTransStatusList() {
        // Reshapes the items used by getStatusList into id/text maps, e.g. an item with value v
        // and text t becomes {id: v, text: t}.
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectTransStatus();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * 获取转换状态列表
     *
     * @return
     */
    public List<SelectItem> getStatusList() {
        return EpointBoosterConstant.getSelectTransStatus();
    }

    public DataGridModel<Record> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> tempData;
                    // Either mapping flag discards the saved rows and rebuilds them from upstream
                    // fields on every fetch; any other value, including null, shows the rows
                    // restored in pageLoad.
                    if (StringUtil.isNotBlank(flag) && ("clearAndMapper".equals(flag) || "onlyMapper".equals(flag))) {
                        tempData = getKeyMapper();
                    } else {
                        tempData = tableData;
                    }
                    if (tempData != null && !tempData.isEmpty()) {
                        setRowCount(tempData.size());
                        // The paged result goes only into the local variable, so tableData keeps
                        // its full list across fetches; the row count is the size before paging.
                        tempData = MemoryUtil.memoryPage(tempData, first, pageSize);
                    }
                    return tempData;
                }

            };
        }
        return model;
    }

    /**
     * 仅映射/重置并映射 需要初始化表格的列
     */
    private List<Record> getKeyMapper() {
        List<Map<String, Object>> preFields = getPreFields();
        List<Record> tempData = new ArrayList<>();
        if (preFields != null && !preFields.isEmpty()) {
            Record record;
            for (Map<String, Object> map : preFields) {
                String preField = (String) map.get("id");
                record = new Record();
                // Each upstream field becomes a row with sourceField set and isPk blank; the extra
                // dierrormsg entry from getPreFields becomes a row as well.
                record.set("sourceField", preField);
                record.set("isPk", "");
                tempData.add(record);
            }
        }
        // An empty result, such as when the transformation is not cached or the step has no
        // upstream fields, adds a warn msg callback for the page.
        if (tempData.isEmpty()) {
            addCallbackParam("msg", "warn");
        }
        return tempData;
    }

    /**
     * 点击保存按钮
     */
    public void save(String nodeDetail) {
        // nodeDetail is saved as given, with no id stamped on it; an exception's message, or its
        // toString when blank, becomes msg and suppresses the success flag.
        String msg = "";
        try {
            // 保存节点数据
            api.saveAndcreateStepByNodeData(nodeDetail, transGuid);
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
     * 获取上游步骤的字段
     */
    public List<Map<String, Object>> getPreFields() {
        List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();
        // With no cached TransMeta for transGuid the method returns an empty list.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            String[] dbNames = meta.getDatabaseNames();
            // Each of the transformation's database names is cleared from the Kettle DB cache so
            // the upstream lookup below does not reuse cached row metadata.
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // Steps are matched by their object id rendered as a string against the stepId
                // request parameter; the first match wins.
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                RowMetaInterface row = null;
                try {
                    // A lookup failure is only printed; row stays null and the method falls
                    // through to return an empty list.
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e) {
                    e.printStackTrace();
                }
                if (row != null && !row.isEmpty()) {
                    Map<String, Object> map;
                    for (int i = 0; i < row.size(); i++) {
                        map = new HashMap<>();
                        map.put("id", row.getValueMeta(i).getName());
                        map.put("text", row.getValueMeta(i).getName());
                        fieldList.add(map);
                    }
                    // dierrormsg is appended after the real fields only when at least one exists,
                    // e.g. upstream fields id and name yield [id, name, dierrormsg]; id and text
                    // both carry the field name.
                    map = new HashMap<>();
                    map.put("id", "dierrormsg");
                    map.put("text", "dierrormsg");
                    fieldList.add(map);
                    return fieldList;
                }
            }
        }
        return fieldList;
    }

    /**
     * 判斷是否為clearAndMapper
     *
     * @return
     */
    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
