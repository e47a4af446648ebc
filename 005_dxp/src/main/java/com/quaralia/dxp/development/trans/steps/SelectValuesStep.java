/*
 * Converts between a designer step node and a Kettle Select-values step. The settings come in
 * three tabs: fields to select and rename, fields to remove, and field metadata changes.
 * createStep parses each tab's JSON array into Records and replaces any step with the same key. It
 * rejects a name that another step already uses, builds the step through TransAssemblyUtil, and
 * points hops from the old step at the new one. createEasyStep adds a bare step under the key.
 * getStepConfig reads the three tabs back out of SelectValuesMeta into the valueData1, valueData2
 * and valueData3 lists that createStep reads.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.TransAssemblyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.selectvalues.SelectMetadataChange;
import org.pentaho.di.trans.steps.selectvalues.SelectValuesMeta;

public class SelectValuesStep implements DxpBaseTransStep
{

    /**
     * The field is resolved from the component container when each instance is created.
     */
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        // This StepMeta is replaced by the step that TransAssemblyUtil builds further down.
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]) ;
        float yDouble = Float.parseFloat(locs[1]) ;
        // The location is shifted into canvas coordinates, so "0 -50" becomes x 920 and y 500.
        // getStepConfig subtracts the same amounts.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        String stepName = stepDetail.getStr("stepName");
        String valueData1 = stepDetail.getStr("valueData1");
        // Tab one: each entry's sourcefieldname becomes name, and rename, length and precision are
        // copied as raw JSON values. A blank or empty valueData1 leaves the list empty.
        List<Record> selectVariable = new ArrayList<>();
        if (StringUtil.isNotBlank(valueData1)) {
            JSONArray columnsArray = JsonUtil.jsonToObject(valueData1, JSONArray.class);
            if (columnsArray != null && !columnsArray.isEmpty()) {
                for (int i = 0; i < columnsArray.size(); i++) {
                    JSONObject obj = columnsArray.getJSONObject(i);
                    Record rec = new Record();
                    rec.set("name", obj.get("sourcefieldname"));
                    rec.set("rename", obj.get("rename"));
                    rec.set("length", obj.get("length"));
                    rec.set("precision", obj.get("precision"));
                    selectVariable.add(rec);
                }
            }
        }
        String valueData2 = stepDetail.getStr("valueData2");
        // Tab two carries only the names of the fields to remove, taken from sourcefieldname.
        List<Record> deleteVariable = new ArrayList<>();
        if (StringUtil.isNotBlank(valueData2)) {
            JSONArray columnsArray = JsonUtil.jsonToObject(valueData2, JSONArray.class);
            if (columnsArray != null && !columnsArray.isEmpty()) {
                for (int i = 0; i < columnsArray.size(); i++) {
                    JSONObject obj = columnsArray.getJSONObject(i);
                    Record rec = new Record();
                    rec.set("name", obj.get("sourcefieldname"));
                    deleteVariable.add(rec);
                }
            }
        }
        String valueData3 = stepDetail.getStr("valueData3");
        // Tab three takes name, rename and type from each entry, and stores format as
        // conversionmask. Every entry gets the same fixed values: storage type "normal",
        // non-lenient dates, and an empty timezone and locale.
        List<Record> variable = new ArrayList<>();
        if (StringUtil.isNotBlank(valueData3)) {
            JSONArray columnsArray = JsonUtil.jsonToObject(valueData3, JSONArray.class);
            if (columnsArray != null && !columnsArray.isEmpty()) {
                for (int i = 0; i < columnsArray.size(); i++) {
                    JSONObject obj = columnsArray.getJSONObject(i);
                    Record rec = new Record();
                    rec.set("name", obj.get("sourcefieldname"));
                    rec.set("rename", obj.get("rename"));
                    rec.set("storagetype", "normal");
                    rec.set("type", obj.get("type"));
                    rec.set("conversionmask", obj.get("format"));
                    rec.set("dateformatlenient", false);
                    rec.set("dateformattimezone", "");
                    rec.set("dateformatlocale", "");
                    variable.add(rec);
                }
            }
        }
        // The step with this key is removed before the name check, so an edited step may keep its
        // own name. A RuntimeException is thrown only when another step holds that name.
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // The three lists go in tab order: selected, removed, then metadata changes.
        step = TransAssemblyUtil.createSelectValues(meta, plugin, stepName, selectVariable, deleteVariable, variable, x,
                y);
        // The key becomes the object id, which the hop loop below and later edits use to find this
        // step.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        // The loop walks a copy because each hop is removed from meta and added back inside the
        // loop.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);

            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            // A hop from or to the old step is rebuilt with the new StepMeta at that end. All
            // other hops are added back unchanged.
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

    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        SelectValuesMeta selectValueMeta = new SelectValuesMeta();
        // The step gets a default SelectValuesMeta with no tab data, and no location is set.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, selectValueMeta), r.getStr("name"),
                selectValueMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // Steps sharing this key are removed before addOrReplaceStep, so only the new step holds
        // it.
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        transMeta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // The cast means the step must carry a SelectValuesMeta.
        SelectValuesMeta meta = (SelectValuesMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("stepName", stepMeta.getName());
        // 保存1页签
        List<Map<String, Object>> selectFieldDatas = new ArrayList<>();
        // Each select field becomes an entry under the keys that createStep reads, with the field
        // name stored as sourcefieldname.
        SelectValuesMeta.SelectField[] selectFields = meta.getSelectFields();
        for (int i = 0; i < selectFields.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("sourcefieldname", selectFields[i].getName());
            map.put("rename", selectFields[i].getRename());
            map.put("length", selectFields[i].getLength());
            map.put("precision", selectFields[i].getPrecision());
            selectFieldDatas.add(map);
        }
        idMap.put("valueData1", selectFieldDatas);
        // 保存2页签
        List<Map<String, Object>> deleteFieldDatas = new ArrayList<>();
        // The delete names come back under sourcefieldname, matching what createStep reads for tab
        // two.
        String[] deleteFields = meta.getDeleteName();
        for (int i = 0; i < deleteFields.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("sourcefieldname", deleteFields[i]);
            deleteFieldDatas.add(map);
        }
        idMap.put("valueData2", deleteFieldDatas);
        // 保存3页签
        List<Map<String, Object>> metaFieldDatas = new ArrayList<>();
        // These entries also carry length and precision. createStep reads back only
        // sourcefieldname, rename, type and format from them.
        SelectMetadataChange[] metaFields = meta.getMeta();
        for (int i = 0; i < metaFields.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("sourcefieldname", metaFields[i].getName());
            map.put("rename", metaFields[i].getRename());
            map.put("type", metaFields[i].getType());
            map.put("length", metaFields[i].getLength());
            map.put("precision", metaFields[i].getPrecision());
            map.put("format", metaFields[i].getConversionMask());
            metaFieldDatas.add(map);
        }
        idMap.put("valueData3", metaFieldDatas);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The subassembly is looked up by the step's plugin id and supplies the icon and url for
        // the node.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // This undoes createStep's +920/+550 shift, so x 920 and y 500 come back as "0 -50".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Without an object id, a new random key is made on every call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The tabs and name go out as one JSON string under "id", the same form that createStep
        // parses.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        // The node records this class's full name as its type.
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
