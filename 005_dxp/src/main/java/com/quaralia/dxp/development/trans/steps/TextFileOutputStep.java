/*
 * Converts a Kettle text file output step between the editor's JSON record and a StepMeta inside a
 * TransMeta. createStep reads about thirty file, naming and enclosure settings plus a "tableData"
 * array of output fields from the record's "id" JSON, replaces any step sharing the record's "key"
 * and re-points that step's hops to the new one. createEasyStep inserts an unconfigured
 * placeholder under a key, and getStepConfig reads settings and fields back out under the same
 * keys. Field formats arrive as an index into a fixed pattern list and are mapped back through a
 * constant map on the way out.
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
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.textfileoutput.TextFileField;
import org.pentaho.di.trans.steps.textfileoutput.TextFileOutputMeta;

public class TextFileOutputStep implements DxpBaseTransStep {
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue, List<DatabaseMeta> dataBaseMetaList)
            throws Exception {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String fileName = stepDetail.getStr("fileName");
        String extension = stepDetail.getStr("extension");
        // Flags are read with getBoolean and text settings with getStr, and all of them are handed
        // unchanged to createTextOutputMeta below.
        boolean servletOutput = stepDetail.getBoolean("servletOutput");
        boolean addTime = stepDetail.getBoolean("addTime");
        boolean fastDump = stepDetail.getBoolean("fastDump");
        boolean addToResult = stepDetail.getBoolean("addToResult");
        boolean footer = stepDetail.getBoolean("footer");
        boolean fileNameInField = stepDetail.getBoolean("fileNameInField");
        String fileNameField = stepDetail.getStr("fileNameField");
        boolean enclForced = stepDetail.getBoolean("enclForced");
        boolean pad = stepDetail.getBoolean("pad");
        String dateTimeFormat = stepDetail.getStr("dateTimeFormat");
        String enclosure = stepDetail.getStr("enclosure");
        boolean addStepnr = stepDetail.getBoolean("addStepnr");
        boolean addPartnr = stepDetail.getBoolean("addPartnr");
        boolean disableEnclosureFix = stepDetail.getBoolean("disableEnclosureFix");
        boolean doNotOpenNewFileInit = stepDetail.getBoolean("doNotOpenNewFileInit");
        String endedLine = stepDetail.getStr("endedLine");
        String format = stepDetail.getStr("format");
        String encoding = stepDetail.getStr("encoding");
        boolean addDate = stepDetail.getBoolean("addDate");
        boolean specifyFormat = stepDetail.getBoolean("specifyFormat");
        String separator = stepDetail.getStr("separator");
        String splitEvery = stepDetail.getStr("splitEvery");
        boolean createParentFolder = stepDetail.getBoolean("createParentFolder");
        boolean header = stepDetail.getBoolean("header");
        String compression = stepDetail.getStr("compression");
        boolean append = stepDetail.getBoolean("append");
        String tableData = stepDetail.getStr("tableData");
        // The editor sends each field's format as a position in this array, e.g. 6 selects
        // "yyyy-MM-dd" and 21 selects "0.00"; reordering or inserting entries changes which
        // pattern a given index selects.
        String[] formatStringItems ={
                "yyyy/MM/dd HH:mm:ss.SSS",
                "yyyy/MM/dd HH:mm:ss.SSS XXX",
                "yyyy/MM/dd HH:mm:ss",
                "yyyy/MM/dd HH:mm:ss XXX",
                "yyyyMMddHHmmss",
                "yyyy/MM/dd",
                "yyyy-MM-dd",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss XXX",
                "yyyyMMdd",
                "MM/dd/yyyy",
                "MM/dd/yyyy HH:mm:ss",
                "MM-dd-yyyy",
                "MM-dd-yyyy HH:mm:ss",
                "MM/dd/yy",
                "MM-dd-yy",
                "dd/MM/yyyy",
                "dd-MM-yyyy",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd HH:mm:ss.SSS",
                "#,##0.###",
                "0.00",
                "0000000000000",
                "#.#",
                "#",
                "###,###,###.#",
                "#######.###",
                "#####.###%"
        };
        // Stays an empty array when "tableData" is blank or parses to an empty array, so the step
        // is then built with no output fields.
        TextFileField[] outputFields = new TextFileField[] {};
        if (StringUtil.isNotBlank(tableData)) {
            JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
            List<TextFileField> outputList = new ArrayList<>();
            if (array != null && !array.isEmpty()) {
                for (Object object: array) {
                    // Every array element is cast to a JSON object; an element of any other type
                    // throws ClassCastException and aborts the step.
                    JSONObject jsonObject = (JSONObject) object;
                    TextFileField fileField = new TextFileField();
                    // Each JSON key feeds one TextFileField property; "decimal", "currency",
                    // "group" and "empty" carry the decimal, currency, grouping and null-string
                    // symbols, and getStepConfig writes them back under the same keys.
                    fileField.setName(jsonObject.getString("name"));
                    fileField.setDecimalSymbol(jsonObject.getString("decimal"));
                    fileField.setCurrencySymbol(jsonObject.getString("currency"));
                    // A missing "format" leaves the field without a format; an integer outside the
                    // list's range throws here and aborts the step.
                    Integer formatIndex = jsonObject.getInteger("format");
                    fileField.setFormat(formatIndex == null ? null : formatStringItems[formatIndex]);
                    fileField.setGroupingSymbol(jsonObject.getString("group"));
                    fileField.setLength(jsonObject.getInteger("length"));
                    fileField.setNullString(jsonObject.getString("empty"));
                    fileField.setPrecision(jsonObject.getInteger("precision"));
                    fileField.setTrimType(jsonObject.getInteger("trimType"));
                    fileField.setType(jsonObject.getString("type"));
                    outputList.add(fileField);
                }
                // The list is copied into an array because createTextOutputMeta takes the output
                // fields as a TextFileField array.
                outputFields = new TextFileField[outputList.size()];
                for (int i = 0; i < outputList.size(); i++) {
                    outputFields[i] = outputList.get(i);
                }
            }
        }
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // Same fixed offset as the other steps: loc "10 20" becomes canvas position 930, 570, and
        // getStepConfig subtracts it again.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        // The name check, removal of the old step by key and duplicate-name test run in this order
        // so that the edited step's own previous name never counts as a clash.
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
            // Any other step already using this name aborts the save with a RuntimeException
            // carrying the message shown to the user.
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        // Every setting goes to TransAssemblyUtil in one positional call, so the argument order
        // here must match that method's parameters exactly; many neighbours are plain booleans
        // that the compiler cannot tell apart if swapped.
        step = TransAssemblyUtil
                .createTextOutputMeta(meta, plugin, stepName, addStepnr, addPartnr, addDate, addTime, extension,
                        fileName, compression, specifyFormat, dateTimeFormat, servletOutput, createParentFolder,
                        separator, enclosure, enclForced, disableEnclosureFix, header, footer, format, splitEvery, append,
                        pad, fastDump, outputFields, encoding, endedLine, fileNameInField, fileNameField, addToResult,
                        doNotOpenNewFileInit, x, y);
        // The editor key becomes the object id, which later removals, hop rewiring and
        // getStepConfig's "key" all match against.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<TransHopMeta> hops = meta.getTransHops();
        // Hops are iterated over a copy because each one is removed from and re-added to the
        // transformation inside the loop.
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            // A hop whose source or target carries this key is rebuilt against the new step
            // object; every other hop is re-added unchanged.
            if (String.valueOf(fromStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(step, toStep);
            } else if (String.valueOf(toStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);
        }
        return step;
    }

    /**
     * Builds a step with a default TextFileOutputMeta and only the record's name and key,
     * replacing any step with that key, so it exists before the user configures it.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        TextFileOutputMeta restMeta = new TextFileOutputMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, restMeta), r.getStr("name"), restMeta);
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
        // The cast requires the step to hold a TextFileOutputMeta; any other step meta throws
        // ClassCastException here.
        TextFileOutputMeta meta = (TextFileOutputMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        // Each setting goes out under the key createStep reads it from, so saving and reopening a
        // step keeps its values.
        idMap.put("stepName", stepMeta.getName());
        idMap.put("fileName", meta.getFileName());
        idMap.put("extension", meta.getExtension());
        idMap.put("servletOutput", meta.isServletOutput());
        idMap.put("addTime", meta.isTimeInFilename());
        idMap.put("fastDump", meta.isFastDump());
        idMap.put("addToResult", meta.isAddToResultFiles());
        idMap.put("footer", meta.isFooterEnabled());
        idMap.put("fileNameInField", meta.isFileNameInField());
        idMap.put("fileNameField", meta.getFileNameField());
        idMap.put("enclForced", meta.isEnclosureForced());
        idMap.put("pad", meta.isPadded());
        idMap.put("dateTimeFormat", meta.getDateTimeFormat());
        idMap.put("enclosure", meta.getEnclosure());
        idMap.put("addStepnr", meta.isStepNrInFilename());
        idMap.put("addPartnr", meta.isPartNrInFilename());
        idMap.put("disableEnclosureFix", meta.isEnclosureFixDisabled());
        idMap.put("doNotOpenNewFileInit", meta.isDoNotOpenNewFileInit());
        idMap.put("endedLine", meta.getEndedLine());
        idMap.put("format", meta.getFileFormat());
        idMap.put("encoding", meta.getEncoding());
        idMap.put("addDate", meta.isDateInFilename());
        idMap.put("specifyFormat", meta.isSpecifyingFormat());
        idMap.put("separator", meta.getSeparator());
        idMap.put("splitEvery", meta.getSplitEveryRows());
        idMap.put("createParentFolder", meta.isCreateParentFolder());
        idMap.put("header", meta.isHeaderEnabled());
        idMap.put("compression", meta.getFileCompression());
        idMap.put("append", meta.isFileAppended());
        TextFileField[] textFileFields = meta.getOutputFields();
        List<Record> tableData = new ArrayList<>();
        // Builds one "tableData" record per output field, in field order, with the same keys
        // createStep reads.
        for (TextFileField textFileField: textFileFields) {
            Record record = new Record();
            record.put("name", textFileField.getName());
            record.put("currency", textFileField.getCurrencySymbol());
            record.put("decimal", textFileField.getDecimalSymbol());
            // Turns the stored pattern string back into the editor's form through
            // SELECT_FORMAT_STRING_MAP; a pattern that map lacks comes back as null.
            record.put("format", EpointBoosterConstant.SELECT_FORMAT_STRING_MAP.get(textFileField.getFormat()));
            record.put("group", textFileField.getGroupingSymbol());
            record.put("length", textFileField.getLength());
            record.put("precision", textFileField.getPrecision());
            record.put("trimType", textFileField.getTrimType());
            record.put("empty", textFileField.getNullString());
            record.put("type", textFileField.getType());
            tableData.add(record);
        }
        idMap.put("tableData", tableData);
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // Icon and url come from the subassembly registered for this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Undoes the offset applied in createStep, e.g. a canvas position of 930, 570 is reported
        // as loc "10 20".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a fresh random key, so repeated calls on such a step
        // return different keys.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // Settings are nested as a JSON string under "id", the form createStep parses back with
        // jsonToObject.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
