/*
 * Backs a model-flow node's edit page that offers numeric fields. getNumberPreFields reads the
 * flow's cached ModelTransMeta by flowGuid, finds the step whose id matches stepId, and lists the
 * preceding steps' fields of type integer or decimal as labeled choices. save stores the edited
 * node through the flow API as a step of the same flow. The bean is request-scoped, so flowGuid
 * and stepId must be set within the request before either call.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.DxpDevelopmentCache;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("modelnumericalstatisticsaction")
@Scope("request")
public class ModelNumericalStatisticsAction extends ModelBaseAction
{
    private final DxpDevelopmentModelFlowApi api;
    
    public ModelNumericalStatisticsAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    private List<Record> tableData = new ArrayList<Record>();
    private DataGridModel<Record> gridModel;
    
    @Override
    public void pageLoad() {
        super.pageLoad();
    }
    
    @SuppressWarnings("rawtypes")
    public void save(String nodeInfo,String nodeForm){
        String result = "";
        try {
            //取所需数据
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            // The id entry is taken from nodeForm, overriding whatever the posted node JSON
            // carried for it.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), this.flowGuid);
        } catch (Exception e) {
            result = StringUtil.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
            e.printStackTrace();
        }
        // Success is flagged only while result is blank. A caught exception's message, or the
        // exception itself when it has none, goes back as msg.
        if(StringUtil.isBlank(result)){
            result = l("保存修改成功");
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", result);
    }
    
    public List<SelectItem> getNumberPreFields() {
        // An absent cache entry or an unmatched stepId yields an empty list.
        List<SelectItem> fieldList = new ArrayList<SelectItem>();
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(this.flowGuid);
        if(meta != null){
            ModelStepMeta localStep = null;
            List<ModelStepMeta> steps = meta.getStepList();
            for(ModelStepMeta step:steps){
                // The step id is turned into a string before comparing with stepId, and the loop
                // stops at the first match.
                if(String.valueOf(step.getStepId()).equals(this.stepId)){
                    localStep = step;
                    break;
                }
            }
            if(localStep != null){
                List<Record> list = meta.getPrevStepFields(localStep);
                for(Record record : list){
                    // The label is text(name), so text Price and name price give Price(price).
                    String text = record.getStr("text")+"("+record.getStr("name")+")";
                    // When text is blank or equals the name, the label is the name alone. A field
                    // named id with text id shows as just id.
                    if(StringUtil.isBlank(record.getStr("text")) || record.getStr("text").equals(record.getStr("name"))){
                        text = record.getStr("name");
                    }
                    // Only integer and decimal fields are offered. A field of type string is left
                    // out even though its label was built.
                    if("integer".equals(record.getStr("type")) || "decimal".equals(record.getStr("type"))){
                        fieldList.add(new SelectItem(record.getStr("name"), text));
                    }
                }
            }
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
    
    public String getFlowGuid() {
        // The same flowGuid keys both the cache lookup and the flow that save writes to.
        return flowGuid;
    }
    
    public void setFlowGuid(String flowGuid) {
        this.flowGuid = flowGuid;
    }

}
