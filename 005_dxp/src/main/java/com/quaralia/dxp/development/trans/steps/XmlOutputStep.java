/*
 * Converts between the front-end description of an XML output step and a Kettle StepMeta holding
 * an XMLOutputMeta, in both directions. createStep reads the front-end record (a "key", a "loc"
 * string and a JSON string under "id"), replaces any step with the same key in the TransMeta,
 * builds the new step through TransAssemblyUtil and reconnects the hops to it. createEasyStep adds
 * a step with default XMLOutputMeta settings under the given key and name. getStepConfig reverses
 * createStep: it turns a StepMeta back into the same map layout, so one method's output can be fed
 * to the other.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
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
import org.pentaho.di.trans.steps.scriptvalues_mod.ScriptValuesMetaMod;
import org.pentaho.di.trans.steps.xmloutput.XMLOutputMeta;

public class XmlOutputStep implements DxpBaseTransStep
{

    /**
     * Builds the XML output step from the editor record and puts it in place of the existing step
     * with the same key. Old step removal, duplicate-name check, creation, object-id assignment
     * and hop rewiring must run in that order, because each step relies on the state the previous
     * one leaves behind.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue, List<DatabaseMeta> dataBaseMetaList) throws Exception
    {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        // The "id" entry is JSON text, not a nested object, so it is parsed into a Record here;
        // getStepConfig writes it back as JSON text in the same form.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // 1840 / 2 and 1100 / 2 are integer divisions giving 920 and 550, so editor coordinates
        // are shifted into canvas coordinates; e.g. loc "-100.4 30.6" gives x = round(819.6) = 820
        // and y = round(580.6) = 581.
        int x = Math.round(xDouble + 1840 / 2);
        int y = Math.round(yDouble + 1100 / 2);
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Removes the step whose object id, as text, equals the key; String.valueOf lets a step
        // with no object id compare as "null" instead of throwing.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty())
        {
            for (int i = 0; i < steps.size(); i++)
            {

                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    meta.removeStep(i);
                }
            }
        }
        // The name check runs after the old step is removed, so the step's own earlier name does
        // not count as a clash. A clash throws a RuntimeException after the old step is already
        // gone.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames)
        {
            if (name.equals(stepName))
            {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        String tableData = stepDetail.getStr("tableData");
        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        String fileName = stepDetail.getStr("fileName");
        Boolean doNotOpenNewFileInit = stepDetail.getBoolean("isCreateFile");
        // Servlet output is always switched off; the detail record has no entry for it.
        Boolean servletOutput = false;
        String extension = stepDetail.getStr("expand");
        Boolean stepNrInFilename = stepDetail.getBoolean("isContainStepNum");
        Boolean dateInFilename = stepDetail.getBoolean("isContainDate");
        Boolean timeInFilename = stepDetail.getBoolean("isContainTime");
        Boolean SpecifyFormat = stepDetail.getBoolean("isDateFormat");
        String date_time_format = stepDetail.getStr("dateformat");
        Boolean addtoresultfilenamesin = stepDetail.getBoolean("isAddFileName");
        Boolean zipped = stepDetail.getBoolean("isZipped");
        String encoding = stepDetail.getStr("encode");
        String nameSpace = stepDetail.getStr("nameSpace");
        String mainElement = stepDetail.getStr("mainElement");
        String repeatElement = stepDetail.getStr("repeatElement");
        int splitEvery = stepDetail.getInt("splitEvery");
        Boolean omitNullValues = stepDetail.getBoolean("isIgnoreNull");
        // Maps each editor table row onto the field keys the utility expects, for example name to
        // fieldName, rename to elementName and empty to nullString. A null or empty tableData
        // gives an empty field list.
        List<Record> fieldRecords = new ArrayList<Record>();
        if (array != null && !array.isEmpty())
        {
            for (Object object : array)
            {
                JSONObject obj = (JSONObject) object;
                Record record = new Record();
                record.put("fieldName", obj.getString("name"));
                record.put("elementName", obj.getString("rename"));
                record.put("contentType", obj.getString("contentType"));
                record.put("type", obj.getString("type"));
                record.put("format", obj.getString("format"));
                record.put("length", obj.getInteger("length"));
                record.put("precision", obj.getInteger("precision"));
                record.put("currencySymbol", obj.getString("currency"));
                record.put("decimalSymbol", obj.getString("decimalSystem"));
                record.put("groupSymbol", obj.getString("group"));
                record.put("nullString", obj.getString("empty"));
                fieldRecords.add(record);
            }
        }
        step = TransAssemblyUtil.createXmlOutPutMeta(meta, plugin, stepName, fileName, doNotOpenNewFileInit, servletOutput, extension, stepNrInFilename, dateInFilename,
                timeInFilename, SpecifyFormat, date_time_format, addtoresultfilenamesin, zipped, encoding, nameSpace, mainElement, repeatElement, splitEvery,
                omitNullValues, fieldRecords, x, y);
        // The key becomes the object id, so the removal loops here and in createEasyStep can find
        // this step again on the next save.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        // Works on a copy because the loop removes hops from, and adds hops to, the TransMeta's
        // own list while iterating.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++)
        {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and added back. A hop whose from or to step carries this key is
            // rebuilt to point at the new StepMeta, because it still references the removed
            // instance; any other hop is re-added as it was.
            meta.removeTransHop(hop);
            if (String.valueOf(fromStep.getObjectId()).equals(stepId))
            {
                hop = new TransHopMeta(step, toStep);
            }
            else if (String.valueOf(toStep.getObjectId()).equals(stepId))
            {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);
        }
        return step;

    }

    /**
     * Adds a step with a default XMLOutputMeta meta, named from r, after dropping any step
     * with the same key.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception
    {
        String stepId = r.getStr("key");
        XMLOutputMeta execJsMeta = new XMLOutputMeta();
        // The plugin id is looked up from the XMLOutputMeta instance, so the step is registered as
        // the XML output plugin.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, execJsMeta), r.getStr("name"), execJsMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty())
        {
            for (int i = 0; i < steps.size(); i++)
            {

                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    transMeta.removeStep(i);
                }
            }
        }
        // Any step with the same key has already been removed, so this adds the new step rather
        // than sitting beside an old one.
        transMeta.addOrReplaceStep(step);
        return step;
    }

    /**
     * Inverse of createStep: the step settings go into idMap under the same keys createStep reads,
     * then into stepMap as JSON text under "id".
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {
        XMLOutputMeta meta = (XMLOutputMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        idMap.put("fileName", meta.getFileName());
        idMap.put("isCreateFile", meta.isDoNotOpenNewFileInit());
        idMap.put("expand", meta.getExtension());
        idMap.put("isContainStepNum", meta.isStepNrInFilename());
        idMap.put("isContainDate", meta.isDateInFilename());
        idMap.put("isContainTime", meta.isTimeInFilename());
        idMap.put("isDateFormat", meta.isSpecifyFormat());
        idMap.put("dateformat", meta.getDateTimeFormat());
        idMap.put("isAddFileName", meta.isAddToResultFiles());
        idMap.put("isZipped", meta.isZipped());
        idMap.put("encode", meta.getEncoding());
        idMap.put("nameSpace", meta.getNameSpace());
        idMap.put("mainElement", meta.getMainElement());
        idMap.put("repeatElement", meta.getRepeatElement());
        idMap.put("splitEvery", meta.getSplitEvery());
        idMap.put("isIgnoreNull", meta.isOmitNullValues());
        List<Map<String, Object>> tableData = new ArrayList<Map<String, Object>>();
        // Output fields are written back using the editor's key names, so a round trip through
        // createStep keeps each column; type is stored as its description text.
        for (int i = 0; i < meta.getOutputFields().length; i++)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", meta.getOutputFields()[i].getFieldName());
            map.put("rename", meta.getOutputFields()[i].getElementName());
            map.put("contentType", meta.getOutputFields()[i].getContentType());
            map.put("type", meta.getOutputFields()[i].getTypeDesc());
            map.put("format", meta.getOutputFields()[i].getFormat());
            map.put("length", meta.getOutputFields()[i].getLength());
            map.put("precision", meta.getOutputFields()[i].getPrecision());
            map.put("currency", meta.getOutputFields()[i].getCurrencySymbol());
            map.put("decimalSystem", meta.getOutputFields()[i].getDecimalSymbol());
            map.put("group", meta.getOutputFields()[i].getGroupingSymbol());
            map.put("empty", meta.getOutputFields()[i].getNullString());
            tableData.add(map);
        }
        idMap.put("tableData", tableData);
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Subtracts the same 920 and 550 offsets that createStep adds; canvas x = 820 returns as
        // -100, so any fraction in the original loc is lost.
        stepMap.put("loc", (stepMeta.getLocation().x - 1840 / 2) + " " + (stepMeta.getLocation().y - 1100 / 2));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step with no object id gets a fresh random key on each call, so repeated calls give
        // different keys for it.
        if (stepMeta.getObjectId() != null)
        {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else
        {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
