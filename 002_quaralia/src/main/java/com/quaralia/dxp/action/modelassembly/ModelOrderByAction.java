/*
 * Supports the page that configures a sort-field step in a model flow. On every request pageLoad
 * sends all upstream fields as sourceFieldList. Only on the first, non-postback load does it
 * decode the nodeData command parameter to restore the saved columnTableData rows into tableData.
 * getDataGridData serves those rows to the page grid, and save passes the edited node JSON to the
 * flow API under the current flowGuid. getPreFields looks up the cached flow by flowGuid and
 * stepId and lists every field produced by the previous steps.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.DxpDevelopmentCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 排序字段 界面规范
 */
@RestController("modelorderbyaction")
@Scope("request")
public class ModelOrderByAction extends ModelBaseAction
{
    private final DxpDevelopmentModelFlowApi api;

    public ModelOrderByAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    /**
     * 兄弟连接true流向step名称
     */
    private String trueStepname;

    /**
     * 兄弟连接false流向step名称
     */
    private String falseStepname;

    /**
     * Holds the rows restored in pageLoad. It stays null on postbacks or when nodeData is absent
     * or not JSON, because the request-scoped instance is new on each request.
     */
    private List<Record> tableData;

    /**
     * Created lazily once per instance by getDataGridData so the grid reuses the same model.
     */
    private DataGridModel<Record> gridModel;

    @Override
    public void pageLoad() {
        super.pageLoad();
        // Sent before the postback check so the field list is available on every request, not only
        // on the first load.
        addCallbackParam("sourceFieldList", getPreFields());
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData must first be decoded by EncodeUtil. Only a non-blank result that
                // passes the JSON check is used; otherwise tableData keeps its previous value.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // A missing columnTableData key becomes the text "null" through String.valueOf
                    // before it is parsed.
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnTableData")), Record.class);
                }
            }
        }
    }

    /**
     * fetchData ignores first, pageSize, sortField and sortOrder and returns all restored rows as
     * one page, setting the row count to the list size. When tableData is null or empty, the list
     * set aside for the grid is whatever a fresh PageData holds.
     */
    public DataGridModel<Record> getDataGridData() {
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(final int first, final int pageSize, String sortField, String sortOrder) {
                    PageData<Record> pageData = new PageData<>();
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
     * Overwrites the node's "id" with nodeForm and saves it under flowGuid. An empty msg after the
     * try block means success; otherwise it holds the exception's message, or its toString() when
     * the message is blank.
     */
    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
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

    @Override
    public List<Map<String, Object>> getPreFields() {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (meta != null) {
            ModelStepMeta localStep = null;
            List<ModelStepMeta> steps = meta.getStepList();
            for (ModelStepMeta step : steps) {
                if (String.valueOf(step.getStepId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                List<Record> list = meta.getPrevStepFields(localStep);
                for (Record record : list) {
                    // The label is "text(name)", for example "Amount(amt)", reduced to just the
                    // name when text is blank or equals the name.
                    String text = record.getStr("text") + "(" + record.getStr("name") + ")";
                    if (StringUtil.isBlank(record.getStr("text")) || record.getStr("text").equals(record.getStr("name"))) {
                        text = record.getStr("name");
                    }
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", record.getStr("name"));
                    map.put("text", text);
                    map.put("type", record.getStr("type"));
                    // chinesename keeps the raw text alongside the composed display label.
                    map.put("chinesename", record.getStr("text"));
                    fieldList.add(map);
                }

            }
            return fieldList;
        }
        return fieldList;
    }

    /**
     * Accessors through which the page binds the inherited nodeGuid.
     */
    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    /**
     * Accessors through which the page binds the sibling-link step names.
     */
    public String getTrueStepname() {
        return trueStepname;
    }

    public void setTrueStepname(String trueStepname) {
        this.trueStepname = trueStepname;
    }

    public String getFalseStepname() {
        return falseStepname;
    }

    public void setFalseStepname(String falseStepname) {
        this.falseStepname = falseStepname;
    }
}
