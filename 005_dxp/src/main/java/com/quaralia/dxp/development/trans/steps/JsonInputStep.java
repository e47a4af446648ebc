/*
 * Converts between a JSON-input step in a Kettle transformation and the flat map that the designer
 * exchanges. createStep reads a record whose "id" holds the form settings as a JSON string and
 * whose "loc" holds a position. It builds the field list, removes any step whose object id equals
 * the record's "key", rejects a name already used by another step, builds the step through
 * TransAssemblyUtil and repoints that step's hops to it. createEasyStep adds a bare step under a
 * key. getStepConfig does the reverse of createStep with the same setting names and location
 * offset, so a saved step reloads into the same form.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.jsoninput.JsonInputField;
import org.pentaho.di.trans.steps.jsoninput.JsonInputMeta;

/**
 * json输入
 * 
 */
public class JsonInputStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue, List<DatabaseMeta> dataBaseMetaList)
            throws Exception {
        // The key becomes the step's object id, which is how the old step and its hops are matched
        // below.
        String stepId = stepValue.getStr("key");
        // The "id" entry is itself a JSON string of the form settings, the same shape
        // getStepConfig writes under "id".
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);

        String stepName = stepDetail.getStr("stepName");
        String fieldValue = stepDetail.getStr("fieldValue");
        // These four flags are fixed here and not read from the record, so the form cannot change
        // them, and getStepConfig does not write them.
        boolean isAFile = false;
        boolean readurl = stepDetail.getBoolean("readurl");
        boolean removeSourceField = stepDetail.getBoolean("removeSourceField");
        boolean isIgnoreEmptyFile = false;
        boolean doNotFailIfNoFile = true;
        boolean ignoreMissingPath = stepDetail.getBoolean("ignoreMissingPath");
        boolean defaultPathLeafToNull = true;
        boolean includeRowNumber = stepDetail.getBoolean("includeRowNumber");
        String rowNumberField = stepDetail.getStr("rowNumberField");
        String shortFileNameField = stepDetail.getStr("shortFileNameField");
        String extensionField = stepDetail.getStr("extensionField");
        String pathField = stepDetail.getStr("pathField");
        String sizeField = stepDetail.getStr("sizeField");
        String hiddenField = stepDetail.getStr("hiddenField");
        String lastModificationDateField = stepDetail.getStr("lastModificationDateField");
        String uriField = stepDetail.getStr("uriField");
        String rootUriField = stepDetail.getStr("rootUriField");

        //配置表格数据
        String keyTableDataStr = stepDetail.getStr("keyTableData");
        List<Record> jsonFieldList = new ArrayList<Record>();
        // Each key-table row becomes one field Record. A blank string, a null parse or an empty
        // array leaves the list empty.
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    Record record = new Record();
                    record.put("name", obj.getString("name"));
                    record.put("xpath", obj.getString("xpath"));
                    // The type arrives as a value-meta name and is stored as its numeric id;
                    // getStepConfig turns it back into the name with getValueMetaName.
                    record.put("type", ValueMetaFactory.getIdForValueMeta(obj.getString("type")));
                    // The format value is an index into the select-format list and is stored as
                    // that entry's text. getStepConfig maps the text back through
                    // SELECT_FORMAT_STRING_MAP, so both sides must use the "foramt" key.
                    if (StringUtil.isNotBlank(obj.getString("foramt")))
                        record.put("foramt",
                                EpointBoosterConstant.getSelectFormatString().get(obj.getIntValue("foramt")).getText());
                    record.put("length", obj.getInteger("length"));
                    record.put("precision", obj.getInteger("precision"));
                    record.put("currencySymbol", obj.getString("currencySymbol"));
                    record.put("groupSymbol", obj.getString("groupSymbol"));
                    record.put("decimalSymbol", obj.getString("decimalSymbol"));
                    record.put("trimType", obj.getInteger("trimType"));
                    record.put("repeat", obj.getBoolean("repeat"));

                    jsonFieldList.add(record);
                }

            }
        }
        // "loc" is "x y" in designer coordinates, offset from the canvas by 920 and 550. For "10.6
        // -20.4", x = round(930.6) = 931 and y = round(529.6) = 530. getStepConfig subtracts the
        // same offsets.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        //获取所有steps,删除stepId对应的每个step元素
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The step with this key is removed before the name check, so a step that keeps its own
        // name does not clash with its old copy.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        //步骤名称验重
        String[] stepNames = meta.getStepNames();
        // Only other steps are left at this point, and any one with the same name aborts the save.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        //管理步骤对象
        String[] fileName = new String[0];
        StepMeta step = TransAssemblyUtil.createJsonInput(meta, plugin, stepName, fieldValue, isAFile, true, fileName,
                readurl, removeSourceField, isIgnoreEmptyFile, doNotFailIfNoFile, ignoreMissingPath,
                defaultPathLeafToNull, includeRowNumber, rowNumberField, jsonFieldList, shortFileNameField,
                extensionField, pathField, sizeField, hiddenField, lastModificationDateField, uriField, rootUriField, x,
                y);
        // The new step takes the old key as object id, so the hop loop below and later
        // getStepConfig calls can match it.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        //修改该节点的hop
        List<TransHopMeta> hops = meta.getTransHops();
        // The hops are copied first because each one is removed from meta inside the loop.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and added back. A hop that started or ended at the old step is
            // rebuilt against the new StepMeta, and any other hop is re-added unchanged. For A ->
            // old -> B, the hops become A -> new and new -> B.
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

    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        // Builds a step with a default JsonInputMeta and no settings, named from "name". There is
        // no name check and no hop rewiring here.
        JsonInputMeta jsonInputMeta = new JsonInputMeta();
        // The plugin id is looked up in the registry from the meta object, which types the step as
        // the JSON input plugin.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, jsonInputMeta), r.getStr("name"),
                jsonInputMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        //管理步骤对象
        List<StepMeta> steps = transMeta.getSteps();
        // Steps with the same key are dropped before the step is added, so the transformation ends
        // with this step under the key.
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
        // The cast is unchecked, so the step must hold a JsonInputMeta.
        JsonInputMeta meta = (JsonInputMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        idMap.put("fieldValue", meta.getFieldValue());
        idMap.put("readurl", meta.isReadUrl());
        idMap.put("removeSourceField", meta.isRemoveSourceField());
        idMap.put("ignoreMissingPath", meta.isIgnoreMissingPath());
        idMap.put("includeRowNumber", meta.includeRowNumber());
        idMap.put("rowNumberField", meta.getRowNumberField());
        idMap.put("shortFileNameField", meta.getShortFileNameField());
        idMap.put("extensionField", meta.getExtensionField());
        idMap.put("pathField", meta.getPathField());
        idMap.put("sizeField", meta.getSizeField());
        idMap.put("hiddenField", meta.isHiddenField());
        idMap.put("lastModificationDateField", meta.getLastModificationDateField());
        idMap.put("uriField", meta.getUriField());
        idMap.put("rootUriField", meta.getRootUriField());
        List<Map<String, Object>> keyTableData = new ArrayList<>();
        JsonInputField[] inputFields = meta.getInputFields();
        // Each input field becomes one key-table row with the keys createStep reads. The type is
        // written as its value-meta name and the format as its select-format text.
        for (int i = 0; i < inputFields.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", inputFields[i].getName());
            map.put("xpath", inputFields[i].getPath());
            map.put("type", ValueMetaFactory.getValueMetaName(inputFields[i].getType()));
            map.put("foramt", EpointBoosterConstant.SELECT_FORMAT_STRING_MAP.get(inputFields[i].getFormat()));
            map.put("length", inputFields[i].getLength());
            map.put("precision", inputFields[i].getPrecision());
            map.put("currencySymbol", inputFields[i].getCurrencySymbol());
            map.put("groupSymbol", inputFields[i].getGroupSymbol());
            map.put("decimalSymbol", inputFields[i].getDecimalSymbol());
            map.put("trimType", inputFields[i].getTrimType());
            map.put("repeat", inputFields[i].isRepeated());

            keyTableData.add(map);
        }
        idMap.put("keyTableData", keyTableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The icon and url come from the subassembly registered for this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Undoes the offset that createStep adds: a step at 1000,500 is written as "80 -50".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step with no object id gets a new random key on each call, so its key is not stable
        // between calls.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings are stored as one JSON string under "id", which createStep parses back into
        // a Record.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }

}
