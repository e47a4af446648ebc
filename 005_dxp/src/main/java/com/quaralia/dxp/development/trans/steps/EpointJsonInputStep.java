/*
 * Converts one EpointJsonInput step between the designer's JSON record and a Kettle StepMeta held
 * in a TransMeta. createStep reads the key, id JSON and loc, turns the keyTableData rows into
 * field records, removes any step with the same key, refuses a name held by another step, builds
 * the step through TransAssemblyUtil and reconnects hops from the old step to the new one.
 * createEasyStep adds a default-configured step under the key. getStepConfig reverses createStep,
 * turning type ids back into names and format text back into the designer value, so its output
 * matches what createStep parses.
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
import com.quaralia.etl.trans.steps.jsoninput.EpointJsonInputField;
import com.quaralia.etl.trans.steps.jsoninput.EpointJsonInputMeta;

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
import org.pentaho.di.trans.steps.jsoninput.JsonInputMeta;

/**
 * dxp开发组件-EpointJsonInput数据汇聚Json文件输入组件
 */
public class EpointJsonInputStep implements DxpBaseTransStep
{
    /**
     * 自定义的步骤
     *
     * @param meta
     *            转换
     * @param plugin
     *            插件
     * @param stepValue
     *            步骤数据
     * @param dataBaseMetaList
     *            数据库连接列表
     * @return 创建的步骤
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);

        // 以下是步骤本身的属性
        String stepName = stepDetail.getStr("stepName");
        String fieldValue = stepDetail.getStr("fieldValue");
        // Several options are not read from the record: isAFile and isIgnoreEmptyFile are always
        // false, doNotFailIfNoFile and defaultPathLeafToNull are always true, and getStepConfig
        // does not write them out either.
        boolean isAFile = false;
        // readurl, removeSourceField, ignoreMissingPath and includeRowNumber come straight from
        // the record, and getStepConfig writes all four back under the same keys.
        boolean readurl = stepDetail.getBoolean("readurl");
        boolean removeSourceField = stepDetail.getBoolean("removeSourceField");
        boolean isIgnoreEmptyFile = false;
        boolean doNotFailIfNoFile = true;
        boolean ignoreMissingPath = stepDetail.getBoolean("ignoreMissingPath");
        boolean defaultPathLeafToNull = true;
        boolean includeRowNumber = stepDetail.getBoolean("includeRowNumber");
        // The row number and file-attribute field names are plain strings passed to the builder
        // unchanged.
        String rowNumberField = stepDetail.getStr("rowNumberField");
        String shortFileNameField = stepDetail.getStr("shortFileNameField");
        String extensionField = stepDetail.getStr("extensionField");
        String pathField = stepDetail.getStr("pathField");
        String sizeField = stepDetail.getStr("sizeField");
        String hiddenField = stepDetail.getStr("hiddenField");
        String lastModificationDateField = stepDetail.getStr("lastModificationDateField");
        String uriField = stepDetail.getStr("uriField");
        String rootUriField = stepDetail.getStr("rootUriField");
        // 字段列表
        String keyTableDataStr = stepDetail.getStr("keyTableData");
        // Each keyTableData row becomes a Record whose keys mirror the maps getStepConfig builds,
        // so a row survives a save and reload.
        List<Record> jsonFieldList = new ArrayList<>();
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    Record record = new Record();
                    record.put("name", obj.getString("name"));
                    record.put("xpath", obj.getString("xpath"));
                    // The designer sends a type name, which is converted here to its value-meta
                    // id; getStepConfig turns it back with getValueMetaName.
                    record.put("type", ValueMetaFactory.getIdForValueMeta(obj.getString("type")));
                    // "foramt" carries an index into the select-format list and is stored as that
                    // entry's text; a blank value leaves the key out of the record, and an index
                    // outside the list throws.
                    if (StringUtil.isNotBlank(obj.getString("foramt"))) {
                        record.put("foramt", EpointBoosterConstant.getSelectFormatString()
                                .get(obj.getIntValue("foramt"))
                                .getText());
                    }
                    // length, precision and trimType use getInteger, so a missing value stays null
                    // instead of becoming 0.
                    record.put("length", obj.getInteger("length"));
                    record.put("precision", obj.getInteger("precision"));
                    record.put("currencySymbol", obj.getString("currencySymbol"));
                    record.put("groupSymbol", obj.getString("groupSymbol"));
                    record.put("decimalSymbol", obj.getString("decimalSymbol"));
                    record.put("trimType", obj.getInteger("trimType"));
                    // repeat uses getBoolean in the same way, so a missing flag stays null.
                    record.put("repeat", obj.getBoolean("repeat"));
                    jsonFieldList.add(record);
                }
            }
        }

        // Same offset as the EpointDatats step: loc "0 0" becomes position (920, 550), and
        // getStepConfig subtracts it again.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        // Receives the key as well as the name and runs while the step with this key is still in
        // the transformation.
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                // String.valueOf turns a null object id into "null", so steps without an id are
                // compared without throwing.
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // The step with this key has already been removed, so keeping a step's own name passes and
        // only a name held by a different step throws.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // An empty file-name array is passed together with isAFile false and a literal true flag,
        // so no file list comes from the designer.
        String[] fileName = new String[0];
        StepMeta step = TransAssemblyUtil.createJsonInputForEpoint(meta, plugin, stepName, fieldValue, isAFile, true,
                fileName, readurl, removeSourceField, isIgnoreEmptyFile, doNotFailIfNoFile, ignoreMissingPath,
                defaultPathLeafToNull, includeRowNumber, rowNumberField, jsonFieldList, shortFileNameField,
                extensionField, pathField, sizeField, hiddenField, lastModificationDateField, uriField, rootUriField, x,
                y);
        // Gives the new step the designer key, which the hop loop below and later saves use to
        // match it.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        // Iterates over a copy because each hop is removed from and re-added to meta inside the
        // loop, which changes the live list.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is taken out; one with the old step at either end is recreated against the
            // new step, and every other hop is re-added as it was.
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
        // Registers an EpointJsonInputMeta with default settings under the given name and key, and
        // replaces any step with the same key. There is no name check and no hop rebuild.
        String stepId = r.getStr("key");
        EpointJsonInputMeta jsonInputMeta = new EpointJsonInputMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, jsonInputMeta), r.getStr("name"),
                jsonInputMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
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

    /**
     * 获取步骤map
     *
     * @param nodeGuid
     *            节点标识
     * @param stepMeta
     *            步骤
     * @return 步骤配置
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // The cast requires an EpointJsonInputMeta; any other meta type throws ClassCastException.
        EpointJsonInputMeta meta = (EpointJsonInputMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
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
        // Each input field becomes a map with the keys createStep reads from keyTableData,
        // including the "foramt" spelling.
        EpointJsonInputField[] inputFields = meta.getInputFields();
        for (int i = 0; i < inputFields.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", inputFields[i].getName());
            map.put("xpath", inputFields[i].getPath());
            // The stored type id is turned back into its name, the form createStep converts with
            // getIdForValueMeta.
            map.put("type", ValueMetaFactory.getValueMetaName(inputFields[i].getType()));
            // Format text is mapped back to the designer value through SELECT_FORMAT_STRING_MAP; a
            // format missing from the map gives null, which createStep treats as blank and skips.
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
        // The designer icon and url come from the subassembly registered for this step's plugin
        // id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Undoes the offset from createStep: a location of (1020, 530) becomes "100 -20".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a fresh random key on each call, so that key differs
        // between calls.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The detail map is serialized under "id", the same JSON createStep parses from the
        // record's "id" value.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
