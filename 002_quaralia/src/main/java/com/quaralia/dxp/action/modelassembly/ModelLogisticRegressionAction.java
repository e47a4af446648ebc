/*
 * Backs the edit page of a node in a model flow. On the first load, pageLoad unpacks the node data
 * sent with the command and returns its emptyfilljson list to the page. save turns the edited node
 * back into JSON and hands it to the flow API as a step of the flow named by flowGuid. Spring
 * creates one instance per request, so flowGuid must be set on that instance before save runs.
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

@RestController("modellogisticregressionaction")
@Scope("request")
public class ModelLogisticRegressionAction extends ModelBaseAction
{
    private final DxpDevelopmentModelFlowApi api;
    
    public ModelLogisticRegressionAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }
    
    @Override
    public void pageLoad() {
        super.pageLoad();
        // Runs only when the request is not a postback, so emptyfilljson is sent back once and not
        // on later calls.
        if(!isPostback()){
            String param = CoreUtil.getCmdParams(getRequestContext());
            if(StringUtil.isNotBlank(param)){
                Record record = JsonUtil.jsonToObject(param, Record.class);
                //decode一下节点对象
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                // A blank or non-JSON decoded value sends no emptyfilljson at all instead of
                // failing the load.
                if(StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)){
                    Map<String,Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    //取一下节点的预处理字段的选择列表
                    this.addCallbackParam("emptyfilljson",JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("emptyfilljson")),Record.class));
                }
            }
        }
    }
    
    public void getColnameList(){
    }
    
    @SuppressWarnings("rawtypes")
    public void save(String nodeInfo,String nodeForm){
        String result = "";
        try {
            //取所需数据
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            // The id entry comes from nodeForm, not from nodeInfo, before the node is serialized
            // again for the API.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), this.flowGuid);
        } catch (Exception e) {
            // A parsing or saving failure lands here. msg carries the exception message, or
            // e.toString() such as java.lang.NullPointerException when that message is blank. No
            // success flag is sent.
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
