/*
 * Drives a model-flow node's edit page. When the page first loads, the encoded nodeData parameter
 * is decoded and parsed, and its emptyfilljson entry is returned as a Record list. save merges
 * nodeForm into the posted node as its id and passes the JSON, with flowGuid, to the flow API to
 * save the node and create its step. Each request gets a new instance, so flowGuid must be set
 * before save within that request.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("modelnumbericaldistributionaction")
@Scope("request")
public class ModelNumbericalDistributionAction extends ModelBaseAction
{
    private final DxpDevelopmentModelFlowApi api;
    
    public ModelNumbericalDistributionAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }
    
    @Override
    public void pageLoad() {
        super.pageLoad();
        // This block is skipped on postbacks, so emptyfilljson is returned only on the first load.
        if(!isPostback()){
            String param = CoreUtil.getCmdParams(getRequestContext());
            if(StringUtil.isNotBlank(param)){
                Record record = JsonUtil.jsonToObject(param, Record.class);
                //decode一下节点对象
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                // When the decoded text is blank or not JSON, the load ends without an
                // emptyfilljson parameter.
                if(StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)){
                    Map<String,Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    //取一下节点的预处理字段的选择列表
                    this.addCallbackParam("emptyfilljson",JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("emptyfilljson")),Record.class));
                }
            }
        }
    }
    
    @SuppressWarnings("rawtypes")
    public void save(String nodeInfo,String nodeForm){
        String result = "";
        try {
            //取所需数据
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            // The id from nodeForm is what the API receives as the node's id.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), this.flowGuid);
        } catch (Exception e) {
            // A failure keeps the success flag off. msg carries the message, or e.toString() such
            // as java.lang.NullPointerException when that message is blank.
            result = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }
        if(StringUtil.isBlank(result)){
            result = l("保存修改成功");
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", result);
    }
    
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
