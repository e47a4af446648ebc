/*
 * Backs the settings page of a model-flow node that runs a chosen specialist subassembly. On first
 * load pageLoad reads the selected assembly id from the encoded nodeData parameter. flowGuid is
 * read from the request on every load. pageLoad then returns that assembly's parameter list to the
 * page. getAssemblyList supplies the selectable subassemblies, and save persists the edited node
 * through the model flow API.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.doman.DxpModelSpecialSubassembly;
import com.quaralia.dxp.doman.DxpModelSpecialSubassemblyParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 专业算法模型
 */
@RestController("modelspecialassemblyaction")
@Scope("request")
public class ModelSpecialAssemblyAction extends BaseController
{

    private final DxpDevelopmentModelFlowApi api;
    /**
     * Field-injected service that supplies the subassembly list and each subassembly's parameters.
     */
    @Autowired
    private DxpDevelopSubassemblyApi dxpDevelopSubassemblyApi;

    /**
     * Set from nodeData on first load or through its setter; when the assembly key is absent,
     * String.valueOf stores the text "null", which is not blank.
     */
    private String assemblyGuid;
    private String flowGuid;

    public ModelSpecialAssemblyAction(DxpDevelopmentModelFlowApi api) {
        super();
        this.api = api;
    }

    public void pageLoad() {
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    assemblyGuid = String.valueOf(nodeDataMap.get("assembly"));
                }
            }
        }
        // flowGuid is refreshed from the request on postbacks too, so save always targets the flow
        // named in the current request.
        flowGuid = getRequestParameter("flowGuid");

        // 获取当前组件参数信息
        addCallbackParam("params", getParamList(assemblyGuid));
    }

    /**
     * Uses the same save flow as the other node pages: nodeForm becomes the node id, and msg
     * carries either the error text or the success text.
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

    /**
     * 获取专业组件列表
     */
    public List<Map<String, Object>> getAssemblyList() {
        List<Map<String, Object>> result = new ArrayList<>();
        // Each subassembly becomes an id/text option built from its row guid and name.
        List<DxpModelSpecialSubassembly> list = dxpDevelopSubassemblyApi.getSpecialSubassemblyList("", 0, -1);
        HashMap<String, Object> map;
        for (DxpModelSpecialSubassembly subassembly : list) {
            map = new HashMap<>();
            map.put("id", subassembly.getRowGuid());
            map.put("text", subassembly.getName());
            result.add(map);
        }
        return result;
    }

    /**
     * 根据专业组件Guid获取参数列表
     */
    public List<Record> getParamList(String assemblyguid) {
        List<Record> result = new ArrayList<>();
        // A blank or null guid returns an empty list without querying, which is what the page gets
        // if assemblyGuid was never set.
        if (StringUtil.isNotBlank(assemblyguid)) {
            List<DxpModelSpecialSubassemblyParameter> list = dxpDevelopSubassemblyApi.getParamterBySubassembly(assemblyguid);
            Record r;
            for (DxpModelSpecialSubassemblyParameter param : list) {
                r = new Record();
                // chinesename falls back to the parameter's name when no Chinese name is stored,
                // so the page always has a label.
                if (StringUtil.isNotBlank(param.getChineseName())) {
                    r.put("chinesename", param.getChineseName());
                }
                else {
                    r.put("chinesename", param.getName());
                }
                r.put("name", param.getName());
                r.put("prompt", param.getPrompt());
                result.add(r);
            }
        }
        return result;
    }

    public String getAssemblyGuid() {
        return assemblyGuid;
    }

    public void setAssemblyGuid(String assemblyGuid) {
        this.assemblyGuid = assemblyGuid;
    }

}
