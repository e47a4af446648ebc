/*
 * Handles a model-flow node's edit page in two steps. On the first, non-postback load, pageLoad
 * decodes the nodeData command parameter and returns its emptyfilljson entry as a list of Records.
 * Later, save parses the posted node, sets its id from nodeForm and stores it through the flow API
 * as a step of flow flowGuid. Failures are caught and reported through the msg callback parameter.
 * The instance is request-scoped, so the GUID setters take effect only for the current request.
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

@RestController("modelnumbericalemptyaction")
@Scope("request")
public class ModelNumbericalEmptyAction extends ModelBaseAction
{
    private final DxpDevelopmentModelFlowApi api;
    
    public ModelNumbericalEmptyAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }
    
    @Override
    public void pageLoad() {
        super.pageLoad();
        // On a postback the page already holds its list, so this decoding step runs only on the
        // first load.
        if(!isPostback()){
            String param = CoreUtil.getCmdParams(getRequestContext());
            if(StringUtil.isNotBlank(param)){
                Record record = JsonUtil.jsonToObject(param, Record.class);
                //decode一下节点对象
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                // Guarding with isJson means malformed nodeData leaves emptyfilljson unsent rather
                // than throwing during load.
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
            // The node's id comes from nodeForm, so the id the API stores follows the form value.
            node.put("id", nodeForm);
            // Both a JSON parse error above and a failure inside the API end up in the catch
            // below.
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), this.flowGuid);
        } catch (Exception e) {
            result = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }
        // Success is flagged only when result is still blank after the try. Otherwise msg carries
        // the exception message, or the exception itself when its message is blank.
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
