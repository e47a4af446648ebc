/*
 * Fills the basic-configuration form of a simple-evaluation flow node. On the first load it parses
 * the command parameters as JSON, decodes their "nodeData" entry and copies five settings into
 * fields. The page binds to these fields through the getters and setters. When there are no
 * parameters, or the decoded node data is blank or not JSON, fixed default codes are used instead.
 * The dropdown option lists come from EpointBoosterConstant and are not held by this class.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 简单判断-基本配置
 */
@RestController("simpleevalentryaction")
@Scope("request")
public class SimpleEvalEntryAction extends BaseController
{
    
    /**
     * 字段类型
     */
    private String fieldType;
    
    /**
     * 掩码
     */
    private String mask;
    
    /**
     * 数值类型成功条件
     */
    private String successNumberCondition;
    
    /**
     * 布尔类型成功条件
     */
    private String successBooleanCondition;
    
    /**
     * 字符串类型成功条件
     */
    private String successStringCondition;
    
    @Override
    public void pageLoad() {
        // Postbacks skip loading, so values the page sent back through the setters are not
        // overwritten by the stored node data.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                
                // The command parameters must be JSON. Only their "nodeData" entry is read, and it
                // is passed through EncodeUtil.decode before it is parsed again as JSON.
                Record record = JsonUtil.jsonToObject(param, Record.class);
                
                // 节点数据
                
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                // Both checks guard the second jsonToObject call: empty or non-JSON node data
                // falls back to the defaults below and is never parsed.
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Record nodeDataMap = JsonUtil.jsonToObject(nodeDataStr, Record.class);
                    // Each field takes whatever getStr returns for its key; a key missing from the
                    // stored node data gets no default here.
                    fieldType = nodeDataMap.getStr("fieldType");
                    mask = nodeDataMap.getStr("mask");
                    successNumberCondition = nodeDataMap.getStr("successNumberCondition");
                    successStringCondition = nodeDataMap.getStr("successStringCondition");
                    successBooleanCondition = nodeDataMap.getStr("successBooleanCondition");
                }
                else {//默认值
                    // This block and the one below set the same four defaults and should be kept
                    // in step; mask gets no default and stays null.
                    fieldType = "0";
                    successNumberCondition = "0";
                    successBooleanCondition ="1";
                    successStringCondition = "0";
                }
                
            }
            else {//默认值
                fieldType = "0";
                successNumberCondition = "0";
                successBooleanCondition ="1";
                successStringCondition = "0";
            }
        }
    }
    
    /**
     * Each option getter delegates on every call and keeps no copy of the list.
     */
    public List<SelectItem> getSimpleEvalentryFieldtype() {
        return EpointBoosterConstant.getSimpleEvalentryFieldtype();
    }
    
    public List<SelectItem> getSimpleEvalentryMask() {
        return EpointBoosterConstant.getSimpleEvalentryMask();
    }
    
    public List<SelectItem> getSimpleEvalentrySuccessnumbercondition() {
        return EpointBoosterConstant.getSimpleEvalentrySuccessnumbercondition();
    }
    
    public List<SelectItem> getSimpleEvalentrySuccessstringcondition() {
        return EpointBoosterConstant.getSimpleEvalentrySuccessstringcondition();
    }
    
    public List<SelectItem> getSimpleEvalentrySuccessbooleancondition() {
        return EpointBoosterConstant.getSimpleEvalentrySuccessbooleancondition();
    }
    
    public String getFieldType() {
        return fieldType;
    }
    
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
    
    public String getMask() {
        return mask;
    }
    
    public void setMask(String mask) {
        this.mask = mask;
    }
    
    public String getSuccessNumberCondition() {
        return successNumberCondition;
    }
    
    public void setSuccessNumberCondition(String successNumberCondition) {
        this.successNumberCondition = successNumberCondition;
    }
    
    public String getSuccessBooleanCondition() {
        return successBooleanCondition;
    }
    
    public void setSuccessBooleanCondition(String successBooleanCondition) {
        this.successBooleanCondition = successBooleanCondition;
    }
    
    public String getSuccessStringCondition() {
        return successStringCondition;
    }
    
    public void setSuccessStringCondition(String successStringCondition) {
        this.successStringCondition = successStringCondition;
    }
}
