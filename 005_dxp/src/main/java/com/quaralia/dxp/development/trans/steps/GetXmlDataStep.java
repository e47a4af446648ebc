/*
 * Translates a Get XML Data step between the editor's JSON form and a Kettle TransMeta. createStep
 * parses the "id" JSON held in the step record and turns each keyTableData entry into a field
 * Record. It then places the step at the shifted canvas position, puts it in place of any step
 * with the same key and points the existing hops at it. createEasyStep adds a bare step with
 * default settings under that key. getStepConfig goes the other way, reading the GetXMLDataMeta
 * back into the keys createStep reads, and typeIndex undoes the type switch in createStep.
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
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.getxmldata.GetXMLDataMeta;

/**
 * Holds no fields, so each call works only on the TransMeta and records passed in.
 */
public class GetXmlDataStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        // The "key" value is the step's identity. It is matched against each StepMeta object id to
        // find the step being replaced and to rewire hops, and it becomes the new step's object
        // id.
        String stepId = stepValue.getStr("key");
        // The "id" entry is not an identifier but a JSON string holding all the dialog settings,
        // in the form getStepConfig produces with JsonUtil.objectToJson.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");// 步骤名称
        String xmlField = stepDetail.getStr("xmlField");
        // isAFile, isIgnoreEmptyFile and doNotFailIfNoFile are fixed here rather than read from
        // stepDetail, so the created step gets false, false and true for them whatever the editor
        // sends.
        boolean isAFile = false;
        boolean readurl = stepDetail.getBoolean("readurl");
        boolean nameSpaceAware = stepDetail.getBoolean("nameSpaceAware");
        boolean ignorecomments = stepDetail.getBoolean("ignorecomments");
        boolean validating = stepDetail.getBoolean("validating");
        boolean usetoken = stepDetail.getBoolean("usetoken");
        boolean isIgnoreEmptyFile = false;
        boolean doNotFailIfNoFile = true;
        boolean includeRowNumber = stepDetail.getBoolean("includeRowNumber");
        String rowNumberField = stepDetail.getStr("rowNumberField");
        String loopPath = stepDetail.getStr("loopPath");
        String keyTableDataStr = stepDetail.getStr("keyTableData");
        List<Record> xmlFieldList = new ArrayList<Record>();
        // A blank keyTableData string or an empty array leaves xmlFieldList empty, and the step is
        // built with no fields.
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    Record record = new Record();
                    record.put("name", obj.getString("name"));
                    record.put("xpath", obj.getString("xpath"));
                    record.put("element_type", obj.getInteger("element_type"));
                    record.put("result_type", obj.getInteger("result_type"));
                    // The editor sends the type as a list position from 0 to 8, not as the
                    // ValueMetaInterface code. The switch converts it, and null or any other
                    // number falls to TYPE_NONE. For example, 7 becomes TYPE_STRING, and typeIndex
                    // turns TYPE_STRING back into 7.
                    Integer tempType = obj.getInteger("type");
                    int fieldType = ValueMetaInterface.TYPE_NONE;
                    if (tempType != null) {
                        switch (tempType) {
                            case 0:
                                fieldType = ValueMetaInterface.TYPE_BIGNUMBER;
                                break;
                            case 1:
                                fieldType = ValueMetaInterface.TYPE_BINARY;
                                break;
                            case 2:
                                fieldType = ValueMetaInterface.TYPE_BOOLEAN;
                                break;
                            case 3:
                                fieldType = ValueMetaInterface.TYPE_DATE;
                                break;
                            case 4:
                                fieldType = ValueMetaInterface.TYPE_INTEGER;
                                break;
                            case 5:
                                fieldType = ValueMetaInterface.TYPE_INET;
                                break;
                            case 6:
                                fieldType = ValueMetaInterface.TYPE_NUMBER;
                                break;
                            case 7:
                                fieldType = ValueMetaInterface.TYPE_STRING;
                                break;
                            case 8:
                                fieldType = ValueMetaInterface.TYPE_TIMESTAMP;
                                break;
                            default:
                                fieldType = ValueMetaInterface.TYPE_NONE;
                        }
                    }
                    else {
                        fieldType = ValueMetaInterface.TYPE_NONE;
                    }
                    record.put("type", fieldType);
                    // "foramt" is read with this spelling and holds a numeric key into the select
                    // format list. The text found there is stored under "format", not the number.
                    // A blank value leaves the format unset.
                    if (StringUtil.isNotBlank(obj.getString("foramt"))) {
                        record.put("format", EpointBoosterConstant.getSelectFormatString()
                                .get(obj.getIntValue("foramt"))
                                .getText());
                    }
                    // Length, precision, the symbols, trim type and repeat flag are copied as
                    // given. A key absent from the JSON object is stored as null.
                    record.put("length", obj.getInteger("length"));
                    record.put("precision", obj.getInteger("precision"));
                    record.put("currencySymbol", obj.getString("currencySymbol"));
                    record.put("groupSymbol", obj.getString("groupSymbol"));
                    record.put("decimalSymbol", obj.getString("decimalSymbol"));
                    record.put("trimType", obj.getInteger("trimType"));
                    record.put("repeat", obj.getBoolean("repeat"));
                    xmlFieldList.add(record);
                }
            }
        }
        // loc is two numbers separated by a space. 920 and 550 are added here and subtracted again
        // in getStepConfig. For example, "10.4 -20" gives x = round(930.4) = 930 and y =
        // round(530.0) = 530, which getStepConfig writes back as "10 -20".
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920.0f);
        int y = Math.round(yDouble + 550.0f);
        // The name check is given the key as well as the name and runs before the old step is
        // removed.
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Any step whose object id text equals the key is removed first. The duplicate-name check
        // below then sees only the other steps, so saving a step under its unchanged name does not
        // fail.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
     // 校验步骤名称是否重复  并给出提示
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames)
        {
            if (name.equals(stepName))
            {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        StepMeta step = TransAssemblyUtil.createGetXMLData(meta, plugin, stepName, isAFile, readurl, xmlField,
                nameSpaceAware, ignorecomments, validating, usetoken, isIgnoreEmptyFile, doNotFailIfNoFile,
                includeRowNumber, rowNumberField, xmlFieldList, loopPath, x, y);
        // Using the editor's key as object id lets later saves match this step and lets
        // getStepConfig report the same key.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<TransHopMeta> hops = meta.getTransHops();
        // The hops are copied first because each one is removed from meta and added back inside
        // the loop. A hop whose source or target carried the key is rebuilt against the new step,
        // keeping its other end. Every other hop is re-added as it was. When the key is at both
        // ends, only the source end is replaced.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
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
     * Adds a Get XML Data step with default GetXMLDataMeta settings, named from r's "name" and
     * keyed by "key". Unlike createStep, it does no name check and leaves the hops alone. A step
     * with the same key is removed before addOrReplaceStep adds the new one.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r)
            throws Exception {
        String stepId = r.getStr("key");
        GetXMLDataMeta xmlDataMeta =  new GetXMLDataMeta();
        // The plugin id is looked up in the registry from the meta instance, which ties the
        // StepMeta to the Get XML Data plugin.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, xmlDataMeta), r.getStr("name"),xmlDataMeta);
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
     * 获得步骤配置
     * 
     * @param nodeGuid
     * @param stepMeta
     * @return
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // The cast requires stepMeta to wrap a GetXMLDataMeta, as steps built by this class do.
        // Any other meta type throws ClassCastException.
        GetXMLDataMeta meta = (GetXMLDataMeta)stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        // idMap collects the dialog settings under the keys createStep reads. At the end it is
        // serialized to JSON and stored under "id".
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        List<Record> columnTableData = new ArrayList<Record>();
        // Adds one keyTableData entry per input field. Type and format are written as the indexes
        // createStep reads, and the format goes under "foramt".
        int length = meta.getInputFields().length;
        for (int i = 0; i < length; i++) {
            Record record = new Record();
            record.put("name", meta.getInputFields()[i].getName());
            record.put("xpath", meta.getInputFields()[i].getXPath());
            record.put("element_type", meta.getInputFields()[i].getElementType());
            record.put("result_type", meta.getInputFields()[i].getResultType());
            record.put("type", typeIndex(meta.getInputFields()[i].getType()));
            record.put("foramt", EpointBoosterConstant.SELECT_FORMAT_STRING_MAP.get(meta.getInputFields()[i].getFormat()));
            record.put("currencySymbol", meta.getInputFields()[i].getCurrencySymbol());
            record.put("groupSymbol", meta.getInputFields()[i].getGroupSymbol());
            record.put("decimalSymbol", meta.getInputFields()[i].getDecimalSymbol());
            record.put("length", meta.getInputFields()[i].getLength());
            record.put("precision", meta.getInputFields()[i].getPrecision());
            record.put("trimType", meta.getInputFields()[i].getTrimType());
            record.put("repeat", meta.getInputFields()[i].isRepeated());

            columnTableData.add(record);
        }
        // These flags and paths map one to one onto the values createStep passes to
        // createGetXMLData.
        idMap.put("xmlField", meta.getXMLField());
        idMap.put("readurl", meta.isReadUrl());
        idMap.put("nameSpaceAware", meta.isNamespaceAware());
        idMap.put("ignorecomments", meta.isIgnoreComments());
        idMap.put("validating", meta.isValidating());
        idMap.put("usetoken", meta.isuseToken());
        idMap.put("includeRowNumber", meta.includeRowNumber());
        idMap.put("rowNumberField", meta.getRowNumberField());
        idMap.put("loopPath", meta.getLoopXPath());
        idMap.put("keyTableData", columnTableData);
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The icon and URL sent to the editor come from the subassembly record looked up by this
        // step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Subtracting 920 and 550 undoes the offset that createStep adds. For example, a location
        // of (930, 530) becomes "10 -20".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a fresh random UUID as its key, so repeated calls on
        // such a step return different keys.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }

        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }

    // Maps a stored type code back to the index that createStep reads; unknown codes give null.
    private static Integer typeIndex(int type) {
        switch (type) {
            case ValueMetaInterface.TYPE_BIGNUMBER:
                return 0;
            case ValueMetaInterface.TYPE_BINARY:
                return 1;
            case ValueMetaInterface.TYPE_BOOLEAN:
                return 2;
            case ValueMetaInterface.TYPE_DATE:
                return 3;
            case ValueMetaInterface.TYPE_INTEGER:
                return 4;
            case ValueMetaInterface.TYPE_INET:
                return 5;
            case ValueMetaInterface.TYPE_NUMBER:
                return 6;
            case ValueMetaInterface.TYPE_STRING:
                return 7;
            case ValueMetaInterface.TYPE_TIMESTAMP:
                return 8;
            // Codes outside the nine handled types return null, which createStep reads back as
            // TYPE_NONE.
            default:
                return null;
        }
    }

}
