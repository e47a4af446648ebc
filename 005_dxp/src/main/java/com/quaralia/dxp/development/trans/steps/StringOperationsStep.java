/*
 * Converts between a canvas node's JSON and a Kettle string-operations step held in a TransMeta.
 * createStep reads the node's key, name, position and rows of per-field operations, turning each
 * drop-down label into its index among the options from EpointBoosterConstant. It then removes the
 * old step with that key, builds the new one through TransAssemblyUtil and rewires hops onto it.
 * createEasyStep installs an unconfigured StringOperationsMeta under the key. getStepConfig goes
 * the other way, turning stored indexes back into labels from its own arrays and shifting the
 * location back to canvas coordinates.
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
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.setvalueconstant.SetValueConstantMeta;
import org.pentaho.di.trans.steps.stringoperations.StringOperationsMeta;

/**
 * 字符串操作组件
 */
public class StringOperationsStep implements DxpBaseTransStep
{

    /**
     * Expects stepValue to hold "key", "loc" as two space-separated numbers, and "id" as a JSON
     * object with stepName and tableData.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList)
            throws Exception
    {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");//拖动过来的组件key
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");

        // Position is offset by 920 and 550 and then rounded, the inverse of getStepConfig: "10.6
        // 5" gives (931, 555), which reads back as "11 5".
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Dropping the step with this key before the name check lets a node keep its own name
        // while names across other steps stay unique.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty())
        {
            for (int i = 0; i < steps.size(); i++)
            {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    //metainfo 删除节点
                    meta.removeStep(i);
                }
            }
        }

        // A name still used by another step aborts the save with a RuntimeException.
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

        List<Record> records = new ArrayList<>();

        // Label lists are built once per call, and each row's chosen text is looked up by its
        // position in them.
        List<SelectItem> trimTypes = EpointBoosterConstant.getSelectTrimTypes();
        List<SelectItem> lowerUpper = EpointBoosterConstant.getSelectLowerUpper();
        List<SelectItem> paddingType = EpointBoosterConstant.getSelectPaddingType();
        List<SelectItem> escape = EpointBoosterConstant.getSelectEscape();
        List<SelectItem> digits = EpointBoosterConstant.getSelectDigits();
        List<SelectItem> removeSpecialCharacters = EpointBoosterConstant.getSelectRemoveSpecialCharacters();
        List<String> trimTypesList = getSelectItems(trimTypes);
        List<String> lowerUpperList = getSelectItems(lowerUpper);
        List<String> paddingTypeList = getSelectItems(paddingType);
        List<String> escapeList = getSelectItems(escape);
        List<String> digitsList = getSelectItems(digits);
        List<String> removeSpecialCharactersList = getSelectItems(removeSpecialCharacters);

        // Each table row becomes a Record that stores the selected options as indexes. A blank
        // field stores 0, a known label stores its position in the matching list, and a label not
        // in the list stores -1 from indexOf.
        if (array != null && array.isEmpty() == false)
        {
            Record record = null;
            for (Object object : array)
            {
                JSONObject jsonObject = (JSONObject) object;
                record = new Record();
                record.put("fieldInStream", jsonObject.get("fieldInStream"));
                record.put("fieldOutStream", jsonObject.get("fieldOutStream"));

                //带下拉选文本值要传递对应的数字
                if (StringUtil.isNotBlank(jsonObject.get("trimType")))
                {
                    record.put("trimType", trimTypesList.indexOf(jsonObject.get("trimType")));
                }
                record.put("trimType", StringUtil.isNotBlank(jsonObject.get("trimType"))
                        ? trimTypesList.indexOf(jsonObject.get("trimType"))
                        : 0);
                record.put("lowerUpper", StringUtil.isNotBlank(jsonObject.get("lowerUpper"))
                        ? lowerUpperList.indexOf(jsonObject.get("lowerUpper"))
                        : 0);
                record.put("paddingType", StringUtil.isNotBlank(jsonObject.get("paddingType"))
                        ? paddingTypeList.indexOf(jsonObject.get("paddingType"))
                        : 0);

                // initCap is passed through as given rather than looked up, and defaults to 0 when
                // blank.
                record.put("initCap",
                        StringUtil.isNotBlank(jsonObject.get("initCap")) ? jsonObject.get("initCap") : 0);
                record.put("escape", StringUtil.isNotBlank(jsonObject.get("escape"))
                        ? escapeList.indexOf(jsonObject.get("escape"))
                        : 0);
                record.put("digits", StringUtil.isNotBlank(jsonObject.get("digits"))
                        ? digitsList.indexOf(jsonObject.get("digits"))
                        : 0);
                record.put("removeSpecialCharacters",
                        StringUtil.isNotBlank(jsonObject.get("removeSpecialCharacters"))
                                ? removeSpecialCharactersList.indexOf(jsonObject.get("removeSpecialCharacters"))
                                : 0);
                // padChar and padLen are copied as they are, including null when absent.
                record.put("padChar", jsonObject.get("padChar"));
                record.put("padLen", jsonObject.get("padLen"));

                records.add(record);
            }
        }

        // Records are handed to TransAssemblyUtil in table order. Setting the key as object id
        // afterwards is what lets the hop loop and getStepConfig match this step.
        step = TransAssemblyUtil.createStringOperations_fordevelop(meta, plugin, stepName, records, x, y);

        //设置绘图的步骤id
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // Iterates a copy of the hop list because each hop is removed from meta in the loop and
        // added back afterwards.
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++)
        {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();

            meta.removeTransHop(hop);// metainfo中删除节点连接信息

            // Only hops with this key at one end are rebuilt against the new StepMeta, so old→B
            // becomes step→B; all other hops are added back as they were.
            if (String.valueOf(fromStep.getObjectId()).equals(stepId))
            {
                hop = new TransHopMeta(step, toStep);
            }
            else if (String.valueOf(toStep.getObjectId()).equals(stepId))
            {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);// 重新添加连线
        }
        return step;
    }

    /**
     * Returns the display texts of the items in their original order, so a text's list index
     * equals its option index.
     */
    private List<String> getSelectItems(List<SelectItem> items)
    {
        List<String> list = new ArrayList<>();
        for (SelectItem item : items)
        {
            list.add(item.getText());
        }
        return list;
    }

    /**
     * Registers a StringOperationsMeta with default settings under "key" and "name", replacing any
     * step that holds that key. No position or field rows are set.
     */
    @Override
    public StepMeta createEasyStep(TransMeta meta, PluginRegistry plugin, Record r)
            throws Exception
    {
        String stepId = r.getStr("key");
        StringOperationsMeta setValueConstantMeta = new StringOperationsMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, setValueConstantMeta), r.getStr("name"),
                setValueConstantMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty())
        {
            for (int i = 0; i < steps.size(); i++)
            {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    //metainfo 删除节点
                    meta.removeStep(i);
                }
            }
        }
        meta.addOrReplaceStep(step);
        return step;
    }

    /**
     * Builds the node map that createStep reads back, with "id" holding the step name and one
     * tableData row per input field as JSON text.
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {

        StringOperationsMeta meta = (StringOperationsMeta) stepMeta.getStepMetaInterface();

        // These labels turn stored indexes back into text, so they must list options in the same
        // order as the EpointBoosterConstant lists that createStep searched. For example, a
        // lowerUpper value of 2 becomes lowerUpperItems[2].
        String[] trimTypeItems = {"不去掉空格", "去掉左空格", "去掉右空格", "去掉左右两端空格"};
        String[] lowerUpperItems = {"无", "小写", "大写"};
        String[] paddingTypeItems = {"无", "向左填充", "向右填充"};
        String[] escapeItems = {"无", "转移XML", "使用CDATA", "不转义XML", "转义SQL", "转义HTML", "不转义HTML"};
        String[] digitsItems = {"无", "仅数字", "移除数字"};
        String[] removeSpecialCharacters = {"无", "回车", "换行", "回车和换行", "水平制表符", "空格"};
        Map<String, Object> stepMap = new HashMap<String, Object>();//自定义节点信息
        Map<String, Object> idMap = new HashMap<String, Object>();//id中的信息
        idMap.put("stepName", stepMeta.getName());
        List<Map<String, Object>> tableData = new ArrayList<>();
        // Every per-field array is read at the same index i, so each must be at least as long as
        // getFieldInStream().
        for (int i = 0; i < meta.getFieldInStream().length; i++)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("fieldInStream", meta.getFieldInStream()[i]);
            map.put("fieldOutStream", meta.getFieldOutStream()[i]);
            map.put("trimType", trimTypeItems[meta.getTrimType()[i]]);
            map.put("lowerUpper", lowerUpperItems[meta.getLowerUpper()[i]]);
            map.put("paddingType", paddingTypeItems[meta.getPaddingType()[i]]);
            map.put("initCap", meta.getInitCap()[i]);
            // The escape label is read from getMaskXML.
            map.put("escape", escapeItems[meta.getMaskXML()[i]]);
            map.put("digits", digitsItems[meta.getDigits()[i]]);
            map.put("removeSpecialCharacters", removeSpecialCharacters[meta.getRemoveSpecialCharacters()[i]]);

            map.put("padChar", meta.getPadChar()[i]);
            map.put("padLen", meta.getPadLen()[i]);
            tableData.add(map);
        }
        idMap.put("tableData", tableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();

        // Icon and url are looked up from the subassembly registered for this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Without an object id a random UUID is used, so the key then differs on each call.
        if (stepMeta.getObjectId() != null)
        {
            stepMap.put("key", String.valueOf(stepMeta.getObjectId()));
        }
        else
        {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // "type" holds this class's name alongside the serialized id map.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }

}
