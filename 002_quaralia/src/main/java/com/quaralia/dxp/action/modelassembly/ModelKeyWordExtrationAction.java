/*
 * Backs a model-flow node's configuration page whose field list keeps only text-typed columns.
 * getPreFields looks up the flow's cached ModelTransMeta by flowGuid, finds the step whose id
 * equals stepId, and filters the fields supplied by the steps before it. saveForm stores the
 * edited node through DxpDevelopmentModelFlowApi and replies with a message, plus a success flag
 * when nothing was thrown.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.grammar.Record;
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

@RestController("modelkeywordextrationaction")
@Scope("request")
public class ModelKeyWordExtrationAction extends ModelBaseAction
{

    /**
     * Injected through the constructor and used only by saveForm.
     */
    private final DxpDevelopmentModelFlowApi api;

    public ModelKeyWordExtrationAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    /**
     * Works like the sibling actions' save. The form id overrides the node's id. An exception's
     * message, or its toString when the message is blank, replaces the success text.
     */
    public void saveForm(String nodeInfo, String nodeForm) {
        String result = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        } catch (Exception e) {
            result = StringUtil.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
            e.printStackTrace();
        }

        if (StringUtil.isBlank(result)) {
            result = l("保存修改成功");
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", result);
    }

    @Override
    public List<Map<String, Object>> getPreFields() {
        List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (meta != null) {
            ModelStepMeta localStep = null;
            List<ModelStepMeta> steps = meta.getStepList();
            for (ModelStepMeta step : steps) {
                // The step id is turned into a string before comparing with stepId, and the first
                // match ends the search.
                if (String.valueOf(step.getStepId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }

            if (localStep != null) {
                List<Record> list = meta.getPrevStepFields(localStep);
                // 只保留字符类型的字段
                for (Record record : list) {
                    // A field is kept when its type contains char, text or string. The test is a
                    // case-sensitive substring match, so varchar and longtext pass but an
                    // upper-case VARCHAR does not.
                    if (record.getStr("type").contains("char") || record.getStr("type").contains("text")
                            || record.getStr("type").contains("string")) {
                        // Label example: text Name and name user_name give "Name(user_name)". A
                        // blank text, or one equal to the name, gives just the name.
                        String text = record.getStr("text") + "(" + record.getStr("name") + ")";
                        if (StringUtil.isBlank(record.getStr("text"))
                                || record.getStr("text").equals(record.getStr("name"))) {
                            text = record.getStr("name");
                        }
                        Map<String, Object> map = new HashMap<String, Object>();
                        // id carries the column name, and chinesename keeps the raw text even when
                        // the label falls back to the name.
                        map.put("id", record.getStr("name"));
                        map.put("text", text);
                        map.put("type", record.getStr("type"));
                        map.put("chinesename", record.getStr("text"));
                        fieldList.add(map);
                    }

                }
            }

            // Both return paths give the same list, which is empty when the step was not found.
            return fieldList;
        }
        return fieldList;
    }

    /**
     * nodeGuid and flowGuid are inherited from ModelBaseAction; flowGuid is the cache key used by
     * getPreFields.
     */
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

}
