/*
 * Translates a Pentaho Switch/Case step between the designer's node map and a SwitchCaseMeta step
 * in a TransMeta. createStep reads the field name, contains flag, value type, default target and
 * case rows from the node's "id" JSON. It then replaces any step with the same key, refuses a
 * duplicate name, builds the step and repoints existing hops at it. createEasyStep inserts an
 * unconfigured step, and getStepConfig produces the node map back. The value type travels as
 * display text and is mapped to a ValueMetaInterface constant by its position in a nine-entry
 * list, with the reverse mapping in getStepConfig.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.TransAssemblyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.switchcase.SwitchCaseMeta;

/**
 * SwitchCase切换
 */
public class SwitchCaseStep implements DxpBaseTransStep {

    /**
     * r must supply "key", "loc" and "id", whose JSON holds stepName, fieldname, isContains,
     * caseValueType, defaultTargetStepname and columnTableData; dataBaseMetas is not read.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin,
            Record r, List<DatabaseMeta> dataBaseMetas) throws Exception {
        StepMeta step = new StepMeta();
        String stepId = r.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(r.getStr("id"),
                Record.class);
        String stepName = stepDetail.getStr("stepName");
        String fieldname = stepDetail.getStr("fieldname");
        Boolean isContains = stepDetail.getBoolean("isContains");
        List<SelectItem> typesItems = EpointBoosterConstant.getSelectType();
        List<String> types = new ArrayList<>();
        for (SelectItem selectItem : typesItems) {
            types.add(selectItem.getText());
        }
        // indexOf returns -1 when the type text is missing or not in the select list, which falls
        // through to TYPE_NONE.
        int tempType = types.indexOf(stepDetail.getStr("caseValueType"));
        int caseValueType = ValueMetaInterface.TYPE_NONE;
        // Positions 0 to 8 stand for BigNumber, Binary, Boolean, Date, Integer, Internet Address,
        // Number, String and Timestamp, the order of typeItems in getStepConfig. For example,
        // position 3 gives TYPE_DATE, and getStepConfig maps TYPE_DATE back to index 3, "Date".
        // The round trip holds only while the select list keeps this order.
        switch (tempType) {
        case 0:
            caseValueType = ValueMetaInterface.TYPE_BIGNUMBER;
            break;
        case 1:
            caseValueType = ValueMetaInterface.TYPE_BINARY;
            break;
        case 2:
            caseValueType = ValueMetaInterface.TYPE_BOOLEAN;
            break;
        case 3:
            caseValueType = ValueMetaInterface.TYPE_DATE;
            break;
        case 4:
            caseValueType = ValueMetaInterface.TYPE_INTEGER;
            break;
        case 5:
            caseValueType = ValueMetaInterface.TYPE_INET;
            break;
        case 6:
            caseValueType = ValueMetaInterface.TYPE_NUMBER;
            break;
        case 7:
            caseValueType = ValueMetaInterface.TYPE_STRING;
            break;
        case 8:
            caseValueType = ValueMetaInterface.TYPE_TIMESTAMP;
            break;
        default:
            caseValueType = ValueMetaInterface.TYPE_NONE;
            break;
        }
        String defaultTargetStepname = stepDetail
                .getStr("defaultTargetStepname");
        // columnTableData arrives as a JSON array string, because getStepConfig stores it as a
        // string inside the id JSON, so it is parsed a second time here; a blank value leaves no
        // case rows.
        String keyTableDataStr = stepDetail.getStr("columnTableData");
        List<Record> keycolumns = new ArrayList<>();
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray =  JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    Record record = new Record();
                    // Each case row keeps only caseValue and caseTargetStepname, read as strings;
                    // other keys in the element are ignored.
                    record.put("caseValue", obj.getString("caseValue"));
                    record.put("caseTargetStepname",
                            obj.getString("caseTargetStepname"));
                    keycolumns.add(record);
                }
            }
        }
        
        
        
        
        String[] locs = r.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // Same canvas offsets as getStepConfig subtracts, e.g. "0 0" places the step at 920,550.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        // 如果移到其他问题，先移掉重绘
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Removing the old step with this key first lets the step keep its own name, so the
        // duplicate check below only catches clashes with other steps.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // 检查步骤名称是否重复
        String[] stepNames = meta.getStepNames();
        // A name clash throws a RuntimeException before the new step is created, leaving the old
        // step removed from meta.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        step = TransAssemblyUtil.createSwitchCase(meta, plugin, stepName, fieldname, caseValueType, isContains, defaultTargetStepname, keycolumns, x, y);
        // The node key becomes the object id so later saves and hop rewiring can match this step
        // by key.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // Hops still point at the removed StepMeta. Working on a copy lets removeTransHop alter
        // meta's list safely during the loop. Every hop is removed and re-added, rebuilt with the
        // new step as source or, failing that, as target.
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            if (String.valueOf(fromStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(step, toStep);
            }
            else if (String.valueOf(toStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);
        }
        return step;

    }

    /**
     * Inserts a Switch/Case step with default settings under "name" and "key", in place of any
     * step with that key; no location or name check is applied.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin,
            Record r) throws Exception {
        String stepId = r.getStr("key");
        SwitchCaseMeta switchCaseMeta = new SwitchCaseMeta();
        
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, switchCaseMeta), r.getStr("name"), switchCaseMeta);                        
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = transMeta.getSteps();
        if(null != steps && !steps.isEmpty()) {
            for(int i = 0; i < steps.size(); i++) {
                if(String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
                
            }
        }
        transMeta.addOrReplaceStep(step);   
        return step;
    }

    /**
     * Builds the node map for stepMeta; nodeGuid is not read.
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid,
            StepMeta stepMeta) {
        SwitchCaseMeta meta = (SwitchCaseMeta) stepMeta.getStepMetaInterface();
        String[] typeItems = new String[] { "BigNumber", "Binary", "Boolean", "Date", "Integer", "Internet Address", "Number", "String", "Timestamp" };
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        idMap.put("fieldname", meta.getFieldname());
        idMap.put("isContains", meta.isContains());
        idMap.put("defaultTargetStepname", meta.getDefaultTargetStepname());
        // Reverse of createStep's mapping. Unlisted types fall back to index 7, "String", so a
        // step created with TYPE_NONE from unrecognised text reads back as "String".
        int caseValueTypeIndex = 0;
        int tempType = meta.getCaseValueType();
        switch (tempType) {
        case ValueMetaInterface.TYPE_NUMBER:
            caseValueTypeIndex = 6;
            break;
        case ValueMetaInterface.TYPE_STRING:
            caseValueTypeIndex = 7;
            break;
        case ValueMetaInterface.TYPE_DATE:
            caseValueTypeIndex = 3;
            break;
        case ValueMetaInterface.TYPE_BOOLEAN:
            caseValueTypeIndex = 2;
            break;
        case ValueMetaInterface.TYPE_INTEGER:
            caseValueTypeIndex = 4;
            break;
        case ValueMetaInterface.TYPE_BIGNUMBER:
            caseValueTypeIndex = 0;
            break;
        case ValueMetaInterface.TYPE_BINARY:
            caseValueTypeIndex = 1;
            break;
        case ValueMetaInterface.TYPE_TIMESTAMP:
            caseValueTypeIndex = 8;
            break;
        case ValueMetaInterface.TYPE_INET:
            caseValueTypeIndex = 5;
            break;
        default:
            caseValueTypeIndex = 7;
            break;
        }
        idMap.put("caseValueType", typeItems[caseValueTypeIndex]);
        
        List<Map<String,Object>> columnTableData = new ArrayList<>();
        // Each case target is turned into a row with the same two keys createStep reads.
        for (int i = 0; i < meta.getCaseTargets().size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("caseValue", meta.getCaseTargets().get(i).caseValue);
            map.put("caseTargetStepname", meta.getCaseTargets().get(i).caseTargetStepname);
            columnTableData.add(map);
        }
        // Stored as a JSON string inside idMap, so it is encoded twice in "id", matching the
        // getStr-then-parse in createStep.
        idMap.put("columnTableData", JsonUtil.objectToJson(columnTableData));
                
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Without an object id, a random UUID is used as the key, so repeated calls give different
        // keys.
        if(stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // "id" holds the JSON that createStep parses back into stepDetail.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        // "type" records this class's fully qualified name.
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
    
}
