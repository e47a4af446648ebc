/*
 * Base controller for step editors that need to know what the surrounding flow looks like.
 * pageLoad stores nodeGuid, flowGuid and stepId from the request, and every lookup below depends
 * on them. Each lookup takes the flow's ModelTransMeta from DxpDevelopmentCache.hiveJobList by
 * flowGuid and finds the step whose id, as a string, equals the step id. It then returns the
 * fields arriving from earlier steps, the step's own fields, or the earlier steps themselves. A
 * flow missing from the cache, or a step id that matches nothing, yields an empty list.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.DxpDevelopmentCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelBaseAction extends BaseController
{
    /**
     * Protected so subclasses share the ids stored by pageLoad.
     */
    protected String nodeGuid;
    
    protected String flowGuid;
    
    protected String stepId;
    
    public void pageLoad() {
        nodeGuid = this.getRequestParameter("nodeGuid");
        flowGuid = this.getRequestParameter("flowGuid");
        stepId = this.getRequestParameter("stepId");
    }
    
    public List<Map<String, Object>> getPreFields() {
        List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();
        // Flows absent from this cache give an empty result rather than an error.
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (meta != null) {
            ModelStepMeta localStep = null;
            List<ModelStepMeta> steps = meta.getStepList();
            for (ModelStepMeta step : steps) {
                // The id is compared in string form, so a numeric step id 3 matches the request
                // value "3"; the first match wins.
                if (String.valueOf(step.getStepId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                // Fields come from the steps that feed the current step, not from the step itself.
                List<Record> list = meta.getPrevStepFields(localStep);
                for (Record record : list) {
                    // A field with text "Name" and name "col1" is shown as "Name(col1)"; when the
                    // text is blank or equals the name, only "col1" is shown.
                    String text = record.getStr("text") + "(" + record.getStr("name") + ")";
                    if (StringUtil.isBlank(record.getStr("text"))
                            || record.getStr("text").equals(record.getStr("name"))) {
                        text = record.getStr("name");
                    }
                    // "id" holds the field name, and "chinesename" holds the raw text, which may
                    // be blank.
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", record.getStr("name"));
                    map.put("text", text);
                    map.put("type", record.getStr("type"));
                    map.put("chinesename", record.getStr("text"));
                    fieldList.add(map);
                }
            }
            return fieldList;
        }
        return fieldList;
    }
    
    /**
     * Same lookup and labels as getPreFields, but as select items with the field name as the
     * value.
     */
    public List<SelectItem> getPreFieldsItem() {
        List<SelectItem> tableFieldList = new ArrayList<SelectItem>();
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (meta != null) {
            ModelStepMeta localStep = null;
            List<ModelStepMeta> steps = meta.getStepList();
            for (ModelStepMeta step : steps) {
                if (String.valueOf(step.getStepId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                List<Record> list = meta.getPrevStepFields(localStep);
                for (Record record : list) {
                    String text = record.getStr("text") + "(" + record.getStr("name") + ")";
                    if (StringUtil.isBlank(record.getStr("text"))
                            || record.getStr("text").equals(record.getStr("name"))) {
                        text = record.getStr("name");
                    }
                    tableFieldList.add(new SelectItem(record.getStr("name"), text));
                }
            }
            return tableFieldList;
        }
        return tableFieldList;
    }
    
    public List<Record> getPreRecordFields() {
        List<Record> fieldList = new ArrayList<>();
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (meta != null) {
            ModelStepMeta localStep = null;
            List<ModelStepMeta> steps = meta.getStepList();
            for (ModelStepMeta step : steps) {
                if (String.valueOf(step.getStepId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                // The list from getPrevStepFields is returned as is, without the label formatting
                // applied above.
                fieldList = meta.getPrevStepFields(localStep);
            }
            return fieldList;
        }
        return fieldList;
    }
    
    /**
     * The parameter shadows the field; a blank argument falls back to the stepId from pageLoad.
     */
    public List<Map<String, Object>> getPreFieldsBySetpId(String stepId) {
        if (StringUtil.isBlank(stepId)) {
            stepId = this.stepId;
        }
        List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (meta != null) {
            ModelStepMeta localStep = null;
            List<ModelStepMeta> steps = meta.getStepList();
            for (ModelStepMeta step : steps) {
                if (String.valueOf(step.getStepId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                // Unlike the methods above, this reads the matched step's own fields rather than
                // those of the steps before it.
                List<Record> list = localStep.getFields();
                for (Record record : list) {
                    String text = record.getStr("text") + "(" + record.getStr("name") + ")";
                    if (StringUtil.isBlank(record.getStr("text"))
                            || record.getStr("text").equals(record.getStr("name"))) {
                        text = record.getStr("name");
                    }
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", record.getStr("name"));
                    map.put("text", text);
                    map.put("type", record.getStr("type"));
                    map.put("chinesename", record.getStr("text"));
                    fieldList.add(map);
                }
            }
            return fieldList;
        }
        return fieldList;
    }
    
    public List<Map<String, Object>> getPreStep() {
        List<Map<String, Object>> stepList = new ArrayList<Map<String, Object>>();
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (meta != null) {
            ModelStepMeta localStep = null;
            List<ModelStepMeta> steps = meta.getStepList();
            for (ModelStepMeta step : steps) {
                if (String.valueOf(step.getStepId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                // Each preceding step becomes an entry whose "id" is its raw step id and whose
                // "text" is its step name.
                List<ModelStepMeta> list = meta.findPreviousSteps(localStep);
                for (ModelStepMeta step : list) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", step.getStepId());
                    map.put("text", step.getStepName());
                    stepList.add(map);
                }
            }
            return stepList;
        }
        return stepList;
    }
    
}
