/*
 * Backs a request-scoped page for configuring a step that holds Java code. On every request,
 * pageLoad reads the node, transformation and step keys, then sends the type choices and the names
 * of the steps before and after this one back as callback parameters. On the first load it also
 * unpacks four saved tables. Each table is served through its own lazily built grid model. The
 * neighbouring steps come from the transformation cached under transGuid, matched by the step
 * whose object id equals nodeInfoKey, and saveAll posts the edited node back to the development
 * API.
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

import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request scope means one instance per request, so the four table lists and their models never
 * outlive it.
 */
@RestController("execjavacodeaction")
@Scope("request")
public class ExecJavaCodeAction extends BaseController
{

    private String nodeGuid;

    private String transGuid;

    /**
     * Compared with the text form of each step's object id to find the step being edited in the
     * cached transformation.
     */
    private String nodeInfoKey;

    @Autowired
    private DxpDevelopmentApi api;

    private String nodeInfo;

    /**
     * One of four grid models, each paired with a table list below; a model is created on first
     * use and reads its list only when the grid fetches.
     */
    private DataGridModel<Record> fieldModel;

    private DataGridModel<Record> parameterModel;

    private DataGridModel<Record> messageStepModel;

    private DataGridModel<Record> targetStepModel;

    /**
     * The four table lists stay null unless first-load node data held valid JSON.
     */
    private List<Record> fieldTableData;

    private List<Record> parameterTableData;

    private List<Record> messageStepTableData;

    private List<Record> targetStepTableData;

    public void pageLoad() {
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        // These step lookups need transGuid and nodeInfoKey, so they must stay after the three
        // assignments above; on a fresh request-scoped instance those fields are otherwise null.
        // They run on postbacks too.
        this.addCallbackParam("typeSelectItemList", this.getTypeSelectItem());
        this.addCallbackParam("preStepNameList", this.getPreSteps());
        this.addCallbackParam("afterStepNameList", this.getAfterSteps());
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // Decoded node data is parsed only when it is non-blank valid JSON; otherwise all
                // four tables stay null.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // Each table is read from its own key; String.valueOf turns a missing key into
                    // the text "null" before it reaches the parser.
                    fieldTableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("fieldTableData")), Record.class);
                    parameterTableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("parameterTableData")),
                            Record.class);
                    messageStepTableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("messageStepTableData")),
                            Record.class);
                    targetStepTableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("targetStepTableData")),
                            Record.class);
                }
            }
        }
    }

    /**
     * Same pattern as the other three grids: the total is recorded with setRowCount before paging,
     * so the grid shows the full count, then the page from first and pageSize is returned.
     */
    public DataGridModel<Record> getFieldGridData() {
        if (null == this.fieldModel) {
            this.fieldModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (fieldTableData != null && !fieldTableData.isEmpty()) {
                        setRowCount(fieldTableData.size());
                        fieldTableData = MemoryUtil.memoryPage(fieldTableData, first, pageSize);
                    }
                    return fieldTableData;
                }
            };
        }
        return fieldModel;
    }

    public DataGridModel<Record> getParameterGridData() {
        if (null == this.parameterModel) {
            this.parameterModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (parameterTableData != null && !parameterTableData.isEmpty()) {
                        setRowCount(parameterTableData.size());
                        parameterTableData = MemoryUtil.memoryPage(parameterTableData, first, pageSize);
                    }
                    return parameterTableData;
                }
            };
        }
        return parameterModel;
    }

    public DataGridModel<Record> getMessageStepGridData() {
        if (null == this.messageStepModel) {
            this.messageStepModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (messageStepTableData != null && !messageStepTableData.isEmpty()) {
                        setRowCount(messageStepTableData.size());
                        messageStepTableData = MemoryUtil.memoryPage(messageStepTableData, first, pageSize);
                    }
                    return messageStepTableData;
                }
            };
        }
        return messageStepModel;
    }

    public DataGridModel<Record> getTargetStepGridData() {
        if (null == this.targetStepModel) {
            this.targetStepModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (targetStepTableData != null && !targetStepTableData.isEmpty()) {
                        setRowCount(targetStepTableData.size());
                        targetStepTableData = MemoryUtil.memoryPage(targetStepTableData, first, pageSize);
                    }
                    return targetStepTableData;
                }
            };
        }
        return targetStepModel;
    }

    /**
     * 获取前置转换步骤名称列表
     * @return
     */
    public List<Map<String, Object>> getPreSteps() {
        // Builds id/text pairs for a dropdown, using the step name for both, so two upstream steps
        // with the same name give identical entries.
        List<Map<String, Object>> result = new ArrayList<>();
        List<StepMeta> preSteps = getPreStepMeta();
        if (preSteps == null || preSteps.isEmpty()) {
            return result;
        }
        else {
            for (StepMeta step : preSteps) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", step.getName());
                map.put("text", step.getName());
                result.add(map);
            }
            return result;
        }
    }

    /**
     * 获取前置转换步骤元信息
     * @return
     */
    public List<StepMeta> getPreStepMeta() {
        // Without a cached transformation for transGuid the list is empty.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta == null) {
            return new ArrayList<>();
        }

        // The loop stops at the first step whose object id text equals nodeInfoKey.
        List<StepMeta> allsteps = meta.getSteps();
        StepMeta localStep = null;
        for (StepMeta step : allsteps) {
            if (String.valueOf(step.getObjectId()).equals(nodeInfoKey)) {
                localStep = step;
                break;
            }
        }
        // TransMeta.findPreviousSteps yields the steps whose hops lead into the matched step.
        return meta.findPreviousSteps(localStep);
    }

    /**
     * 获取后续转换步骤名称列表
     * @return
     */
    public List<Map<String, Object>> getAfterSteps() {
        // Same shape as getPreSteps, over the steps that follow this one; pageLoad sends the
        // result as afterStepNameList.
        List<Map<String, Object>> result = new ArrayList<>();
        List<StepMeta> afterSteps = getAfterStepMeta();
        if (afterSteps == null || afterSteps.isEmpty()) {
            return result;
        }
        else {
            for (StepMeta step : afterSteps) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", step.getName());
                map.put("text", step.getName());
                result.add(map);
            }
            return result;
        }
    }

    /**
     * 获取后续转换步骤元信息
     * @return
     */
    public List<StepMeta> getAfterStepMeta() {
        // As in getPreStepMeta, a transformation missing from the cache yields an empty list.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta == null) {
            return new ArrayList<>();
        }
        List<StepMeta> allsteps = meta.getSteps();
        StepMeta localStep = null;
        // First step whose object id text equals nodeInfoKey is taken as the step being edited.
        for (StepMeta step : allsteps) {
            if (String.valueOf(step.getObjectId()).equals(nodeInfoKey)) {
                localStep = step;
                break;
            }
        }
        // TransMeta.findNextSteps yields the steps that the matched step's outgoing hops lead to.
        return meta.findNextSteps(localStep);
    }

    /**
     * 保存信息
     * @param nodeDetail
     * @param nodeForm
     */
    public void saveAll(String nodeDetail, String nodeForm) {
        // An empty msg marks success; an exception replaces it with its message, or its toString
        // when the message is blank.
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The id is overwritten with nodeForm before the node is serialised and saved under
            // transGuid.
            node.put("id", nodeForm);
            this.api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = "保存修改成功";
            // The success flag is sent only when saving threw nothing; msg is sent either way.
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", msg);
    }

    /**
     * Type choices come from the shared constant helper; pageLoad also sends this list as
     * typeSelectItemList.
     */
    public List<SelectItem> getTypeSelectItem() {
        return EpointBoosterConstant.getSelectType();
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

    public String getNodeInfoKey() {
        return nodeInfoKey;
    }

    public void setNodeInfoKey(String nodeInfoKey) {
        this.nodeInfoKey = nodeInfoKey;
    }

    public String getNodeInfo() {
        return nodeInfo;
    }

    public void setNodeInfo(String nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

}
