/*
 * Converts between the canvas form of an Excel output node and a Kettle ExcelOutputMeta step.
 * createStep parses the node's JSON detail: file naming flags, sheet options, encoding, split size
 * and a "tableData" array of columns. It then replaces the step with the same key, checks the name
 * against the remaining steps, builds the step through TransAssemblyUtil and re-binds hops to it.
 * createEasyStep adds a default-configured step. getStepConfig writes the same detail keys back
 * from the meta and undoes the coordinate offset, so a step saved by createStep reloads with its
 * settings.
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
import org.pentaho.di.trans.steps.exceloutput.ExcelField;
import org.pentaho.di.trans.steps.exceloutput.ExcelOutputMeta;

/**
 * Excel输出步骤
 * 
 */
public class ExcelOutputStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        // step定义
        StepMeta step = new StepMeta();
        // 获取到唯一标识
        String stepId = stepValue.getStr("key");
        // 获取详细配置信息
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        // 组装所需字段信息
        String stepName = stepDetail.getStr("stepName");
        // 组装坐标
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // 放大一定大小以适应画布
        int x = Math.round(xDouble + 920);
        // The offsets match those subtracted in getStepConfig: loc "10 -20" becomes (930, 530)
        // here and is returned as "10 -20".
        int y = Math.round(yDouble + 550);
        // 移除已经存在的step
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The old step with this key is dropped before the name check, so re-saving an unchanged
        // name does not count as a duplicate.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // 对现有步骤名称校验，当名称一样时，抛出异常，名称不能重复
        String[] stepNames = meta.getStepNames();
        // Names are compared exactly with equals, and a clash aborts with a RuntimeException.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        String tableData = stepDetail.getStr("tableData");
        // "tableData" is a JSON array of objects carrying name, type and format; a missing value
        // leaves array null, which the field-building code below allows for.
        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        String fileName = stepDetail.getStr("fileName");
        // Front-end keys differ from the meta's names: "isCreateFile" feeds doNotOpenNewFileInit,
        // "expand" feeds the extension and "isIgnoreNull" feeds omitNullValues; getStepConfig
        // writes these same keys back.
        Boolean createparentfolder = stepDetail.getBoolean("isCreateParent");
        Boolean doNotOpenNewFileInit = stepDetail.getBoolean("isCreateFile");
        String extension = stepDetail.getStr("expand");
        Boolean stepNrInFilename = stepDetail.getBoolean("isContainStepNum");
        Boolean dateInFilename = stepDetail.getBoolean("isContainDate");
        Boolean timeInFilename = stepDetail.getBoolean("isContainTime");
        Boolean SpecifyFormat = stepDetail.getBoolean("isDateFormat");
        String date_time_format = stepDetail.getStr("dateformat");
        Boolean addtoresultfilenamesin = stepDetail.getBoolean("isAddFileName");
        Boolean append = stepDetail.getBoolean("append");
        Boolean headerEnabled = stepDetail.getBoolean("head");
        Boolean footerEnabled = stepDetail.getBoolean("foot");
        String encoding = stepDetail.getStr("encoding");
        String sheetname = stepDetail.getStr("sheetName");
        Boolean protectsheet = stepDetail.getBoolean("protectSheet");
        String password = stepDetail.getStr("password");
        int splitEveryRows = stepDetail.getInt("splitEvery");
        Boolean autosizecolumns = stepDetail.getBoolean("autosizecolumns");
        Boolean omitNullValues = stepDetail.getBoolean("isIgnoreNull");
        // The array length follows the JSON array, so each element fills one slot in order. With
        // no tableData the step gets a zero-length field array rather than null.
        ExcelField[] fieldRecords = new ExcelField[array == null ? 0 : array.size()];
        if (array != null && !array.isEmpty()) {
            int i = 0;
            for (Object object : array) {
                // Each element is cast to JSONObject, so the array must hold objects rather than
                // bare values; name, type and format are copied as strings.
                JSONObject obj = (JSONObject) object;
                fieldRecords[i] = new ExcelField();
                fieldRecords[i].setName(obj.getString("name"));
                fieldRecords[i].setType(obj.getString("type"));
                fieldRecords[i].setFormat(obj.getString("format"));
                i++;
            }
        }
        // 创建Excel输出步骤
        step = TransAssemblyUtil.createExcelOutputMeta(meta, plugin, stepName, fileName, createparentfolder,
                doNotOpenNewFileInit, extension, stepNrInFilename, dateInFilename, timeInFilename, SpecifyFormat,
                date_time_format, addtoresultfilenamesin, append, headerEnabled, footerEnabled, encoding,
                splitEveryRows, sheetname, protectsheet, password, autosizecolumns, omitNullValues, fieldRecords, x,
                y);
        // 设置ObjectId
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // Hops are copied before the loop because each one is removed and re-added through meta.
        // Hops whose source or target has this key are rebuilt against the new step; the rest
        // return unchanged.
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            if (String.valueOf(fromStep.getObjectId()).equals((stepId))) {
                hop = new TransHopMeta(step, toStep);
            }
            else if (String.valueOf(toStep.getObjectId()).equals((stepId))) {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);
        }
        return step;

    }

    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        // 文件输出步骤 transformation
        String stepId = r.getStr("key");
        // The step gets a default ExcelOutputMeta: no file name, fields or location are set here.
        ExcelOutputMeta exceloutputMeta = new ExcelOutputMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, exceloutputMeta), r.getStr("name"),
                exceloutputMeta);
        // 设置step的ID，后期用于在点击某个步骤的时候查询其相关配置所用
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 在编辑的时候，为了解决前端每次都会生成一个新的ID导致步骤重复添加的问题，添加了如下的代码
        List<StepMeta> steps = transMeta.getSteps();
        // A step left over from an earlier key is removed first, so editing does not add the same
        // node twice.
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        // 将步骤添加或替换步骤到转转换中
        transMeta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // 获取步骤的二方库配置
        ExcelOutputMeta meta = (ExcelOutputMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        // 注入配置
        idMap.put("stepName", stepMeta.getName());
        idMap.put("fileName", meta.getFileName());
        // Each entry uses the key that createStep reads, so the map serialised under "id" can be
        // passed back to createStep.
        idMap.put("isCreateParent", meta.isCreateParentFolder());
        idMap.put("isCreateFile", meta.isDoNotOpenNewFileInit());
        idMap.put("expand", meta.getExtension());
        idMap.put("isContainStepNum", meta.isStepNrInFilename());
        idMap.put("isContainDate", meta.isDateInFilename());
        idMap.put("isContainTime", meta.isTimeInFilename());
        idMap.put("isDateFormat", meta.isSpecifyFormat());
        idMap.put("dateformat", meta.getDateTimeFormat());
        idMap.put("isAddFileName", meta.isAddToResultFiles());
        idMap.put("append", meta.isAppend());
        idMap.put("head", meta.isHeaderEnabled());
        idMap.put("foot", meta.isFooterEnabled());
        idMap.put("encoding", meta.getEncoding());
        idMap.put("sheetName", meta.getSheetname());
        idMap.put("splitEvery", meta.getSplitEvery());
        idMap.put("autosizecolumns", meta.isAutoSizeColumns());
        idMap.put("isIgnoreNull", meta.isNullBlank());
        idMap.put("protectSheet", meta.isSheetProtected());
        idMap.put("password", meta.getPassword());
        List<Map<String, Object>> tableData = new ArrayList<>();
        // One map per output field, kept in order, mirrors the "tableData" array that createStep
        // parses.
        for (int i = 0; i < meta.getOutputFields().length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", meta.getOutputFields()[i].getName());
            map.put("type", meta.getOutputFields()[i].getType());
            map.put("format", meta.getOutputFields()[i].getFormat());
            tableData.add(map);
        }
        idMap.put("tableData", tableData);
        // 获取步骤图标信息
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The icon and url come from the subassembly record looked up by this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // 为了支持步骤的编辑功能，需要一个唯一标识，若存在这里使用，若无这里手动生成
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The detail map is serialised to JSON under "id", the field createStep parses with
        // JsonUtil.jsonToObject.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", getClass().getName());
        return stepMap;
    }
}
