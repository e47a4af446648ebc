/*
 * Supports the term-frequency node editor of a model flow. On a first, non-postback load it
 * restores the node's saved emptyfilljson rows for the page. save writes the edited node back into
 * the flow through the injected API, and getPreFields lists the fields output by the step before
 * this one. The inherited flowGuid and stepId tie these calls to one flow held in
 * DxpDevelopmentCache and to one step inside it.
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
 * 词频
 * 
 */
@RestController("modeltermfrequencyaction")
@Scope("request")
public class ModelTermFrequencyAction extends ModelBaseAction
{
    private final DxpDevelopmentModelFlowApi api;

    public ModelTermFrequencyAction(DxpDevelopmentModelFlowApi api)
    {
        this.api = api;
    }

    @Override
    public void pageLoad()
    {
        super.pageLoad();
        //初始化页面数据
        if (!isPostback())
        {
            // Command parameters hold JSON; when they are blank, nothing is restored and no
            // emptyfilljson callback is sent.
            String param = CoreUtil.getCmdParams(this.getRequestContext());
            if (StringUtil.isNotBlank(param))
            {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                // Decoded nodeData that is blank or not JSON is skipped rather than handed to
                // jsonToMap.
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr))
                {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // emptyfilljson is kept as JSON text inside nodeData, so String.valueOf turns
                    // the map value back into text before it is parsed into Records.
                    this.addCallbackParam("emptyfilljson", JsonUtil
                            .jsonToList(String.valueOf(nodeDataMap.get("emptyfilljson")), Record.class));
                }
            }
        }
    }

    /**
     * The form's node id overwrites any id in nodeInfo before the node is serialised again and
     * saved under flowGuid. msg is always returned; success is set only when nothing was thrown.
     */
    public void save(final String nodeInfo, final String nodeForm)
    {
        String result = "";
        try
        {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        }
        catch (Exception e)
        {
            // An exception with no message falls back to toString, which is never blank, so a
            // failed save cannot reach the success branch.
            result = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }
        if (StringUtil.isBlank(result))
        {
            result = l("保存修改成功");
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", result);
    }

    @Override
    public List<Map<String, Object>> getPreFields()
    {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        //获取缓存对象
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        // Step ids are compared as strings, so a numeric id 5 matches stepId "5". A flow missing
        // from the cache, or no matching step, leaves the list empty.
        if (meta != null)
        {
            //获取当前步骤
            ModelStepMeta localStep =
                    meta.getStepList().stream().filter(step -> String.valueOf(step.getStepId()).equals(stepId))
                            .findFirst().orElse(null);
            if (localStep != null)
            {
                //获取上一步骤信息
                List<Record> list = meta.getPrevStepFields(localStep);
                // getPrevStepFields picks which upstream fields appear; this loop only reshapes
                // each Record, using the field name as both id and text.
                for (Record rd : list)
                {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", rd.getStr("name"));
                    map.put("text", rd.getStr("name"));
                    map.put("type", rd.getStr("type"));
                    fieldList.add(map);
                }
            }
            return fieldList;
        }
        return fieldList;
    }

    public String getNodeGuid()
    {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid)
    {
        this.nodeGuid = nodeGuid;
    }

    public String getFlowGuid()
    {
        return flowGuid;
    }

    public void setFlowGuid(String flowGuid)
    {
        this.flowGuid = flowGuid;
    }
}
