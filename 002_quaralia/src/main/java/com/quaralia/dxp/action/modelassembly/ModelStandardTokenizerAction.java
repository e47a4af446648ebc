/*
 * Backs the settings page of a tokenizer node in a model flow. On first load pageLoad decodes the
 * nodeData command parameter and returns its saved emptyfilljson rows to the page. getPreFields
 * lists the fields produced by the steps before the current one in the cached flow meta. save
 * sends the edited node to the model flow API under the current flowGuid.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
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
 * 标准分词节点
 */
@RestController("modelstandardtokenizeraction")
@Scope("request")
public class ModelStandardTokenizerAction extends ModelBaseAction
{

    private final DxpDevelopmentModelFlowApi api;

    public ModelStandardTokenizerAction(DxpDevelopmentModelFlowApi api) {
        super();
        this.api = api;
    }

    @Override
    public void pageLoad() {
        // Base page setup runs first, before the saved node data is read.
        super.pageLoad();
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // The saved rows are parsed from nodeData's emptyfilljson entry and sent to
                    // the page as a list of records.
                    addCallbackParam("emptyfilljson", JsonUtil
                            .jsonToList(String.valueOf(nodeDataMap.get("emptyfilljson")), Record.class));
                }
            }
        }
    }

    /**
     * nodeInfo is the node JSON and nodeForm its id; a thrown exception's message, or its
     * toString, becomes the reported result, otherwise the success text and flag are sent.
     */
    public void save(String nodeInfo, String nodeForm) {
        String result = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        }
        catch (Exception e) {
            result = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }
        if (StringUtil.isBlank(result)) {
            result = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", result);
    }

    @Override
    public List<Map<String, Object>> getPreFields() {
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
            HashMap<String, Object> map;
            if (localStep != null) {
                List<Record> list = meta.getPrevStepFields(localStep);
                for (Record record : list) {
                    map = new HashMap<>();
                    map.put("id", record.getStr("name"));
                    // Both id and text are the raw field name, so the page shows column names
                    // without any display label.
                    map.put("text", record.getStr("name"));
                    map.put("type", record.getStr("type"));
                    fieldList.add(map);
                }
            }
        } else {
            return fieldList;
        }
        return fieldList;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    /**
     * flowGuid is not declared in this class; these accessors expose the inherited field used by
     * save and getPreFields.
     */
    public String getFlowGuid() {
        return flowGuid;
    }

    public void setFlowGuid(String flowGuid) {
        this.flowGuid = flowGuid;
    }
}
