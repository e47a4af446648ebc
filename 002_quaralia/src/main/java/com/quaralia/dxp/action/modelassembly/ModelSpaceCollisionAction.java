/*
 * Backs the settings page of a model-flow node that takes exactly two input steps. On first load,
 * pageLoad restores the two saved row tables from the encoded nodeData command parameter. It then
 * finds the current step's predecessors in the cached flow meta and returns both steps' names, ids
 * and field lists to the page, or an error message when there are not exactly two. The two grid
 * models serve those row tables, replacing them with JSON posted in the request when present. save
 * hands the edited node to the model flow API under the current flowGuid.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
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
 * 空间碰撞
 */
@RestController("modelspacecollisionaction")
@Scope("request")
public class ModelSpaceCollisionAction extends ModelBaseAction
{
    /**
     * Injected through the constructor and used only by save to persist the node.
     */
    private final DxpDevelopmentModelFlowApi api;

    public ModelSpaceCollisionAction(DxpDevelopmentModelFlowApi api) {
        super();
        this.api = api;
    }

    private String dataSource;
    private String tableName;
    private String commitSize;
    private boolean isTruncate;
    private boolean isBatchInsert;
    private boolean specifyFields;
    /**
     * Row tables for the two grids: filled from nodeData on first load, and overwritten by
     * fetchData whenever the matching request parameter carries JSON.
     */
    private List<Record> tableData1;
    private List<Record> tableData2;
    /**
     * Created lazily by the getters below, so each request-scoped instance builds at most one
     * model per grid.
     */
    private DataGridModel<Record> gridModel1;
    private DataGridModel<Record> gridModel2;

    @Override
    public void pageLoad() {
        // The base page setup runs before any node data is read or step lookups are done.
        super.pageLoad();
        // Saved tables are restored only on the initial load; on postbacks the grids take their
        // rows from request parameters instead.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData arrives encoded and must decode to non-blank JSON; otherwise both
                // tables stay null and the grids show no stored rows.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData1 = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("dataTable1")), Record.class);
                    tableData2 = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("dataTable2")), Record.class);
                }
            }
        }
        // getPreStep returns an empty list when the flow is not in the cache or the current step
        // is not found, so those cases also take the error branch.
        List<Map<String, Object>> preStepList = getPreStep();
        // Only exactly two predecessors are accepted; for example, one or three input steps both
        // produce the error callback.
        if (!preStepList.isEmpty() && preStepList.size() == 2) {
            // 输入步骤一
            Map<String, Object> step1Map = preStepList.get(0);
            // The step's display name is sent to the page; toString throws if the step map has no
            // text.
            String step1 = step1Map.get("text").toString();
            // 输入步骤一中非时间、日期类型的字段
            List<Map<String, Object>> stepTimeField1List = getPreFields(step1Map.get("id").toString(), true);
            // The false flag returns every field of step one, including time and date columns, for
            // use where all columns are offered.
            List<Map<String, Object>> stepField1List = getPreFields(step1Map.get("id").toString(), false);

            // 输入步骤二
            Map<String, Object> step2Map = preStepList.get(1);
            String step2 = step2Map.get("text").toString();
            // 输入步骤二中非时间、日期类型的字段
            List<Map<String, Object>> stepTimeField2List = getPreFields(step2Map.get("id").toString(), true);
            List<Map<String, Object>> stepField2List = getPreFields(step2Map.get("id").toString(), false);

            addCallbackParam("step1", step1);
            addCallbackParam("step2", step2);

            addCallbackParam("stepId1", step1Map.get("id"));
            addCallbackParam("stepId2", step2Map.get("id"));

            addCallbackParam("stepField1", stepField1List);
            addCallbackParam("stepField2", stepField2List);

            addCallbackParam("stepTimeField1", stepTimeField1List);
            addCallbackParam("stepTimeField2", stepTimeField2List);
        }
        else {
            // The page receives the error message instead of step data, and no step or field
            // parameters are added.
            addCallbackParam("error", "输入步骤不符合要求");
        }

    }

    public String doHandler(Phase phase) {
        return null;
    }

    public DataGridModel<Record> getDataGridData1() {
        if (gridModel1 == null) {
            // fetchData ignores the paging and sort arguments and returns the whole table in one
            // page, with the row count set to its size.
            gridModel1 = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    PageData<Record> pageData = new PageData<>();
                    // A non-blank dataTable1 parameter replaces the stored rows, so later fetches
                    // in the same request see the posted version.
                    String data = getRequestParameter("dataTable1");
                    if (StringUtil.isNotBlank(data)) {
                        tableData1 = JsonUtil.jsonToList(data, Record.class);
                    }
                    // An empty or null table leaves PageData's own list untouched, and that list
                    // then supplies both the row count and the result.
                    if (tableData1 != null && !tableData1.isEmpty()) {
                        pageData.setList(tableData1);
                    }
                    this.setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return gridModel1;
    }

    public DataGridModel<Record> getDataGridData2() {
        if (gridModel2 == null) {
            // Mirrors the first grid model, but reads the dataTable2 parameter and the tableData2
            // field.
            gridModel2 = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    PageData<Record> pageData = new PageData<>();
                    String data = getRequestParameter("dataTable2");
                    if (StringUtil.isNotBlank(data)) {
                        tableData2 = JsonUtil.jsonToList(data, Record.class);
                    }
                    if (tableData2 != null && !tableData2.isEmpty()) {
                        pageData.setList(tableData2);
                    }
                    this.setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return gridModel2;
    }

    /**
     * nodeDetail is the node JSON and nodeForm becomes its id before the whole record is
     * re-serialised and saved under flowGuid.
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
            // Any failure is reported through msg, using the exception's text when it has a
            // message and its toString otherwise.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // A still-blank msg means no exception was thrown, so the localised success text and the
        // success flag are sent.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    @Override
    public List<Map<String, Object>> getPreStep() {
        List<Map<String, Object>> stepList = new ArrayList<>();
        // The flow meta comes from a cache keyed by flowGuid; a flow not in the cache yields an
        // empty step list.
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (meta != null) {
            // 获取当前步骤
            ModelStepMeta localStep = null;
            List<ModelStepMeta> steps = meta.getStepList();
            for (ModelStepMeta step : steps) {
                // Ids are compared as strings because stepId is a string while getStepId may not
                // be.
                if (String.valueOf(step.getStepId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                // Each predecessor becomes an id/text map, in the order findPreviousSteps returns
                // them; pageLoad relies on this order for step one and step two.
                List<ModelStepMeta> list = meta.findPreviousSteps(localStep);
                for (ModelStepMeta step : list) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", step.getStepId());
                    map.put("text", step.getStepName());
                    stepList.add(map);
                }
            }
        } else {
            return stepList;
        }
        return stepList;
    }

    /**
     * The stepId parameter shadows the field of the same name, so this looks up the given input
     * step rather than the current one.
     */
    public List<Map<String, Object>> getPreFields(String stepId, boolean isSpace) {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (meta != null) {
            // 获取当前步骤
            ModelStepMeta localStep = null;
            List<ModelStepMeta> steps = meta.getStepList();
            for (ModelStepMeta step : steps) {
                if (String.valueOf(step.getStepId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                List<Record> list = localStep.getFields();
                for (Record record : list) {
                    // With isSpace set, fields whose type contains "time" or "date" in any case
                    // are skipped; for example, DATETIME and TIMESTAMP are dropped while VARCHAR
                    // is kept.
                    if (isSpace) {
                        if (!record.getStr("type").toLowerCase().contains("time") && !record.getStr("type").toLowerCase()
                            .contains("date")) {
                            // The label is text(name), such as "Age(age)", but falls back to the
                            // bare name when text is blank or equal to the name.
                            String text = record.getStr("text") + "(" + record.getStr("name") + ")";
                            if (StringUtil.isBlank(record.getStr("text")) || record.getStr("text")
                                .equals(record.getStr("name"))) {
                                text = record.getStr("name");
                            }
                            Map<String, Object> map = new HashMap<>();
                            map.put("id", record.getStr("name"));
                            map.put("text", text);
                            map.put("type", record.getStr("type"));
                            // The raw text is kept separately as chinesename, even when it is
                            // blank, and the label then shows only the name.
                            map.put("chinesename", record.getStr("text"));
                            fieldList.add(map);
                        }
                    }
                    else {
                        String text = record.getStr("text") + "(" + record.getStr("name") + ")";
                        if (StringUtil.isBlank(record.getStr("text")) || record.getStr("text")
                            .equals(record.getStr("name"))) {
                            text = record.getStr("name");
                        }
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", record.getStr("name"));
                        map.put("text", text);
                        map.put("type", record.getStr("type"));
                        map.put("chinesename", record.getStr("text"));
                        fieldList.add(map);
                    }
                }
            }
        } else {
            return fieldList;
        }
        return fieldList;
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

    public void setTruncate(boolean truncate) {
        isTruncate = truncate;
    }

    public boolean isBatchInsert() {
        return isBatchInsert;
    }

    public void setBatchInsert(boolean batchInsert) {
        isBatchInsert = batchInsert;
    }

    public boolean isSpecifyFields() {
        return specifyFields;
    }

    public void setSpecifyFields(boolean specifyFields) {
        this.specifyFields = specifyFields;
    }

    /**
     * nodeGuid is not declared in this class; these accessors read and write the inherited field.
     */
    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

}
