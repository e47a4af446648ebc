/*
 * Backs the editing page for a field-to-rows split step. pageLoad keeps stepId, nodeGuid and
 * transGuid from the request. getPreFields uses transGuid to find the cached TransMeta and stepId
 * to find the step whose upstream fields fill the selection list. save parses the edited node,
 * sets its id and passes it with transGuid to DxpDevelopmentApi.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.util.DxpDevelopmentCache;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("splitfieldtorowsaction")
@Scope("request")
public class SplitFieldToRowsAction extends BaseController
{
    private final DxpDevelopmentApi api;
    
    public SplitFieldToRowsAction(DxpDevelopmentApi api) {
        this.api=api;
    }
    
    /**
     * 节点组件id
     */
    private String stepId;
    
    /**
     * 节点唯一key
     */
    private String nodeGuid;

    /**
     * 转换组件唯一key
     */
    private String transGuid;
    
    /**
     * 页面初始化
     */
    public void pageLoad() {
        // No saved node data is read here; only the three identifiers are kept for later calls.
        stepId = this.getRequestParameter("stepId");
        nodeGuid = this.getRequestParameter("nodeGuid");
        transGuid = this.getRequestParameter("transGuid");
    }
    
    /**
     * 保存修改
     */
    public void save(String nodeDetail,String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // On any failure, msg holds the exception message, or its text form if the message is
            // blank; only success adds "success".
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node),transGuid);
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
     * @Description: 获取上一节点字段 
     * @return List<SelectItem>
     */
    public List<SelectItem> getPreFields() throws KettleStepException {
        // Returns an empty list when transGuid has no cached transformation or when no step
        // matches stepId.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        List<SelectItem> typeModel = new ArrayList<SelectItem>();
        if (meta != null) {
            // 清除所有数据库缓存
            String[] dbNames = meta.getDatabaseNames();
            // Clears the database cache of every connection in the transformation, so that
            // getPrevStepFields works the fields out afresh instead of from cached row metadata.
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            // 获取当前节点
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // Object ids are compared as text through String.valueOf, and the first match
                // wins. A null stepId matches nothing.
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                
                // 获取上一节点的字段
                RowMetaInterface row = null;

                // getPrevStepFields may throw KettleStepException, which this method passes to its
                // caller.
                row = meta.getPrevStepFields(localStep);

                if (row == null || row.isEmpty()) {
                    return typeModel;
                }
                for (int i = 0; i < row.size(); i++) {
                    // Each item uses the field name as both value and text.
                    typeModel.add(new SelectItem(row.getValueMeta(i).getName(), row.getValueMeta(i).getName()));
                }
            }
        }
        return typeModel;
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
}
