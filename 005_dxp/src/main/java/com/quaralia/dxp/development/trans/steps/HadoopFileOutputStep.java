/*
 * Turns a Hadoop file output node from the visual designer into a Kettle StepMeta inside a
 * TransMeta, and turns such a step back into the node map. When saving, the node's "id" JSON is
 * parsed into settings and field records, and its canvas position is shifted by 920/550. Any step
 * with the same key is then dropped, a name clash is refused, the step is rebuilt through
 * TransAssemblyUtil, and every hop is rewired to the new StepMeta instance. getStepConfig does the
 * reverse: it subtracts the same offsets and writes the settings back as the JSON string under
 * "id". createEasyStep registers a step that has only a plugin id, a name and the key.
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

import org.pentaho.big.data.kettle.plugins.hdfs.trans.HadoopFileInputMeta;
import org.pentaho.big.data.kettle.plugins.hdfs.trans.HadoopFileOutputMeta;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

/**
 * hadoop文件输出组件
 * 
 */
public class HadoopFileOutputStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        // The node map holds the step's identity under "key", its settings as a JSON string under
        // "id", and its canvas position under "loc".
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String hadoopCluster = stepDetail.getStr("hadoopCluster");
        String filePath = stepDetail.getStr("filePath");
        String separator = stepDetail.getStr("separator");
        String enclosure = stepDetail.getStr("enclosure");
        String fileformat = stepDetail.getStr("fileformat");
        boolean append = stepDetail.getBoolean("append");
        String extension = stepDetail.getStr("extension");
        // keyTableData is a JSON array of field rows, and each row becomes one Record in
        // fieldList; a blank or empty array leaves fieldList empty.
        String keyTableDataStr = stepDetail.getStr("keyTableData");
        List<Record> fieldList = new ArrayList<>();
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    Record record = new Record();
                    record.put("name", obj.getString("name"));
                    // The type arrives as a type name and is stored as Kettle's numeric type id.
                    record.put("type", ValueMetaFactory.getIdForValueMeta(obj.getString("type")));
                    // The integer stored under "foramt" is an index into the select-format list,
                    // and the record keeps that entry's text instead of the index.
                    if (StringUtil.isNotBlank(obj.getString("foramt"))) {
                        record.put("foramt", EpointBoosterConstant.getSelectFormatString()
                                .get(obj.getIntValue("foramt")).getText());
                    }
                    record.put("length", obj.getInteger("length"));
                    record.put("precision", obj.getInteger("precision"));
                    record.put("currencySymbol", obj.getString("currencySymbol"));
                    record.put("groupSymbol", obj.getString("groupSymbol"));
                    record.put("decimalSymbol", obj.getString("decimalSymbol"));
                    record.put("trimType", obj.getInteger("trimType"));
                    fieldList.add(record);
                }
            }
        }
        String loc = stepValue.getStr("loc");
        // loc must be two numbers separated by one space, for example "100.4 -20.6", which gives x
        // = round(1020.4) = 1020 and y = round(529.4) = 529.
        String[] locs = loc.split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Removing the step that already has this key comes before the name check, so a re-saved
        // step is not rejected for clashing with its own old name.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // Any step still carrying the same name after the removal is a different step, so the save
        // stops and asks for a new name.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        StepMeta step = TransAssemblyUtil.createHadoopFileOutputMeta(meta, plugin, stepName, hadoopCluster, filePath,
                extension, append, separator, enclosure, fileformat, fieldList, x, y);
        // The node key becomes the object id, and later saves and the hop loop below match on it
        // through String.valueOf(getObjectId()).
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        // The loop works on a copy because it removes and re-adds hops on meta while iterating.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and added again; a hop that touches the old step is rebuilt to
            // point at the new StepMeta, and any other hop goes back unchanged.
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
        // A default HadoopFileOutputMeta with no settings; only the plugin id, name and key come
        // from the node.
        HadoopFileOutputMeta hadoopFileInputMeta = new HadoopFileOutputMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, hadoopFileInputMeta), r.getStr("name"),
                hadoopFileInputMeta);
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

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // The cast requires that the step was built with a HadoopFileOutputMeta.
        HadoopFileOutputMeta meta = (HadoopFileOutputMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("stepName", stepMeta.getName());
        List<Record> columnTableData = new ArrayList<>();
        // Each output field contributes its name, type and format to keyTableData.
        int length = meta.getOutputFields().length;
        for (int i = 0; i < length; i++) {
            Record record = new Record();
            record.put("name", meta.getOutputFields()[i].getName());
            record.put("type", meta.getOutputFields()[i].getType());
            record.put("format", meta.getOutputFields()[i].getFormat());
            columnTableData.add(record);
        }
        idMap.put("hadoopCluster", meta.getSourceConfigurationName());
        idMap.put("filePath", meta.getFileName());
        idMap.put("append", meta.isFileAppended());
        idMap.put("extension", meta.getExtension());
        idMap.put("separator", meta.getSeparator());
        idMap.put("enclosure", meta.getEnclosure());
        idMap.put("fileformat", meta.getFileFormat());
        idMap.put("keyTableData", columnTableData);
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // Looks up the icon and URL registered for this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Undoes the save-time offsets, so location (1020, 529) becomes "100 -21".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a random UUID, so "key" is never null.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings are stored as one JSON string under "id", which is the shape createStep
        // parses.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        // Records the fully qualified class name of this handler.
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }

}
