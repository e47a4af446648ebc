/*
 * Drives the configuration dialog of a table-join node in a model flow. pageLoad finds the node's
 * step in the cached flow metadata, takes its two upstream steps and passes their field lists,
 * names and ids to the page as callback parameters. The first upstream step becomes the right side
 * and the second the left. On the first load it also restores the saved join rows from the node's
 * dataTable1 entry, which getDataGridData pages in memory. save stores the edited node through the
 * model-flow API and reports the outcome through callback parameters; the remaining getters turn
 * constant option lists into id/text maps.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表联结action
 */
@RestController("modeltableunionaction")
@Scope("request")
public class ModelTableUnionAction extends ModelBaseAction {

    private final DxpDevelopmentModelFlowApi api;

    @Autowired
    private DxpFlowInfoApi flowApi;

    private List<Record> tableData;

    private DataGridModel<Record> gridModel;

    public ModelTableUnionAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        // The lookups below read the inherited flowGuid and stepId, so the base pageLoad runs
        // first.
        super.pageLoad();
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        ModelStepMeta localStep = null;
        List<ModelStepMeta> steps = meta.getStepList();
        // Step ids are compared as text against the string stepId, and the first match wins; if
        // none matches, localStep stays null when passed to findPreviousSteps.
        for (ModelStepMeta step : steps) {
            if (String.valueOf(step.getStepId()).equals(stepId)) {
                localStep = step;
                break;
            }
        }
        // A join needs at least two upstream steps, since the get(1) calls throw
        // IndexOutOfBoundsException with fewer. The order returned by findPreviousSteps decides
        // which table is right (index 0) and which is left (index 1).
        List<ModelStepMeta> preStepList = meta.findPreviousSteps(localStep);
        addCallbackParam("rightfields", this.getPreFieldsBySetpId(preStepList.get(0).getStepId())); // 右边
        addCallbackParam("leftfields", this.getPreFieldsBySetpId(preStepList.get(1).getStepId()));// 左边
        addCallbackParam("rightstepname", preStepList.get(0).getStepName());
        addCallbackParam("leftstepname", preStepList.get(1).getStepName());
        addCallbackParam("rightstepid", preStepList.get(0).getStepId());
        addCallbackParam("leftstepid", preStepList.get(1).getStepId());
        // Saved rows are restored only on the initial render; postbacks keep what the page already
        // holds.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // 获取到右侧节点配置结果集
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                // Only the dataTable1 entry of the decoded node data is kept as grid rows.
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("dataTable1")), Record.class);
                }
            }
        }
    }

    public DataGridModel<Record> getDataGridData() {
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> tempData = tableData;
                    if (tempData != null && !tempData.isEmpty()) {
                        setRowCount(tempData.size());
                        tempData = MemoryUtil.memoryPage(tempData, first, pageSize);
                        // 对list分页
                    }
                    return tempData;
                }
            };
        }

        return gridModel;
    }

    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The id entry is replaced by the raw nodeForm JSON string before the node is saved
            // under flowGuid.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Falls back to toString when the exception has no message, so msg is never blank
            // after a failure and the success branch below is skipped.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // An empty msg means the save went through; only then is the success flag sent, while msg
        // is sent in every case.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * 获取表联结的变形数据源
     *
     * @return
     */
    public List<SelectItem> getDataSourceList() {
        // Options come from flowApi for this node's guid, with "1" passed as the second argument.
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    public List<Map<String, Object>> getTrimTypeList() {
        // Each SelectItem becomes a map with id (its value) and text, in the order of the constant
        // list; getValueType and getFormatList below do the same for their lists.
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> trimList = EpointBoosterConstant.getTrimType();
        for (SelectItem selectItem : trimList) {
            Map<String, Object> trim = new HashMap<>();
            trim.put("id", selectItem.getValue());
            trim.put("text", selectItem.getText());
            result.add(trim);
        }
        return result;
    }

    public List<Map<String, Object>> getValueType() {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> trimList = EpointBoosterConstant.getSelectType();
        for (SelectItem selectItem : trimList) {
            Map<String, Object> valueType = new HashMap<>();
            valueType.put("id", selectItem.getValue());
            valueType.put("text", selectItem.getText());
            result.add(valueType);
        }
        return result;
    }

    public List<Map<String, Object>> getFormatList() {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> formatList = EpointBoosterConstant.getSelectFormatString();
        for (SelectItem selectItem : formatList) {
            Map<String, Object> format = new HashMap<>();
            format.put("id", selectItem.getValue());
            format.put("text", selectItem.getText());
            result.add(format);
        }
        return result;
    }

    public List<Map<String, Object>> getFormatByType(String id) {
        // Picks a fixed slice of the format list by type id: "4", "6" and "0" get items 20 to 27
        // (eight entries), "3" gets the first twenty, and any other id, including null, gets an
        // empty list. The format list must hold at least 28 items or subList throws.
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> formatList = EpointBoosterConstant.getSelectFormatString();
        List<SelectItem> list = null;
        if ("4".equals(id) || "6".equals(id) || "0".equals(id)) {
            list = formatList.subList(20, 28);
        }
        else if ("3".equals(id)) {
            list = formatList.subList(0, 20);
        }
        else {
            return result;
        }
        for (SelectItem selectItem : list) {
            Map<String, Object> format = new HashMap<>();
            format.put("id", selectItem.getValue());
            format.put("text", selectItem.getText());
            result.add(format);
        }
        return result;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }
}
