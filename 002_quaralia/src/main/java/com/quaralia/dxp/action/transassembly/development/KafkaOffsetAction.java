/*
 * Backs an offset settings page. pageLoad reads nodeInfoKey, nodeGuid and transGuid on each
 * request, and on first load restores table rows through setTableData from the tableData entry of
 * the encoded nodeData command parameter. saveForm merges the form id into the submitted node JSON
 * and saves it with transGuid through the constructor-injected DxpDevelopmentApi, returning the
 * outcome as a string instead of callback params. topic, group and the rows are exposed as plain
 * properties.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 偏移量设置
 * 
 *
 */
@RestController("kafkaoffsetaction")
@Scope("request")
public class KafkaOffsetAction extends BaseController
{

    /**
     * Supplied through the constructor and used only by saveForm.
     */
    private final DxpDevelopmentApi api;
    
    private List<Record> tableData;
    
    
    private String nodeGuid;
    
    private String transGuid;
    
    private String nodeInfoKey;
    
    /**
     * topic and group are read and written only through their accessors in the code here.
     */
    private String topic;
    
    private String group;
    

    public  KafkaOffsetAction(DxpDevelopmentApi api)
    {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        this.nodeInfoKey = this.getRequestParameter("nodeInfoKey");
        this.nodeGuid = this.getRequestParameter("nodeGuid");
        this.transGuid = this.getRequestParameter("transGuid");
        if(!super.isPostback()){
            String param = CoreUtil.getCmdParams(super.getRequestContext());
            if(StringUtil.isNotBlank(param)){
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                // Rows are restored only when nodeData decodes to valid JSON; otherwise tableData
                // stays null.
                if(StringUtil.isNotBlank(nodeDataStr)&&JsonUtil.isJson(nodeDataStr)){
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    this.setTableData(JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class));
                }
            }
        }
    }
    
    /**
     * Returns null for every phase, overriding whatever the BaseController version returns.
     */
    @Override
    public String doHandler(Phase phase) {
        return null;
    }
    
    /**
     * Returns "success" when the save completes; otherwise it returns the exception's message,
     * which may be null.
     */
    public String saveForm(String nodeDetail,String nodeForm){
        String result = "success";
        try
        {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // nodeForm overwrites any id in the submitted node before it is serialised and saved.
            node.put("id", nodeForm);
            this.api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), this.transGuid);
        }
        catch (Exception e)
        {
            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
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

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public List<Record> getTableData() {
        return tableData;
    }

    public void setTableData(List<Record> tableData) {
        this.tableData = tableData;
    }

}
