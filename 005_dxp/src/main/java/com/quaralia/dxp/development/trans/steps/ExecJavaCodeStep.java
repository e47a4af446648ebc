/*
 * Converts a user-defined Java class step in both directions: from the editor's JSON form into a
 * Kettle StepMeta inside a TransMeta, and from a stored step back into that JSON form. createStep
 * reads the editor record (key, loc, and a JSON detail string under 'id' that holds the code and
 * four tables). It removes any step with the same key, rejects a duplicate name, builds the step
 * through TransAssemblyUtil and moves existing hops onto the new step object. createEasyStep adds
 * a bare step with an empty meta, and getStepConfig does the reverse of createStep. Both
 * directions share the 920/550 location offset and the field-type list from EpointBoosterConstant,
 * so a stored type index maps back to the same text only while that list keeps its order.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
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
import org.pentaho.di.trans.steps.userdefinedjavaclass.InfoStepDefinition;
import org.pentaho.di.trans.steps.userdefinedjavaclass.TargetStepDefinition;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UsageParameter;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UserDefinedJavaClassMeta;

public class ExecJavaCodeStep implements DxpBaseTransStep {
    public ExecJavaCodeStep() {

    }

    /**
     * Rebuilds the step from the editor record and replaces any step that has the same key. The
     * returned StepMeta is already in meta and is wired to every hop that referenced the old step
     * with that key.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        // The 'id' entry holds the step detail as a JSON string rather than an identifier; the
        // step name, the code and the four table strings below are all read from it.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String javaCode = stepDetail.getStr("javacode");
        String fieldTableData = stepDetail.getStr("fieldTableData");
        String parameterTableData = stepDetail.getStr("parameterTableData");
        String messageStepTableData = stepDetail.getStr("messageStepTableData");
        String targetStepTableData = stepDetail.getStr("targetStepTableData");
        // loc is 'x y' in editor space; each value is shifted by 920 and 550 into canvas
        // coordinates and rounded, e.g. '12.4 30.6' becomes (932, 581). If there is no second
        // token, reading locs[1] throws ArrayIndexOutOfBoundsException.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920.0F);
        int y = Math.round(yDouble + 550.0F);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The old step with this key is removed before the name check, so re-saving a step under
        // its own name passes; the check below then fails only when a different step already uses
        // the name.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && steps.isEmpty() == false) {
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
        // Field types are stored as the position of their text in this list. getStepConfig maps
        // the position back through the same list, so both methods depend on the list keeping the
        // same order.
        List<SelectItem> typesItems = EpointBoosterConstant.getSelectType();
        List<String> types = new ArrayList<>();
        for (SelectItem selectItem : typesItems) {
            types.add(selectItem.getText());
        }
        JSONArray array = JsonUtil.jsonToObject(fieldTableData, JSONArray.class);
        // 将数据整理成步骤需要的格式
        List<UserDefinedJavaClassMeta.FieldInfo> fields = new ArrayList<>();
        if (array != null && array.isEmpty() == false) {
            for (Object object : array) {
                JSONObject obj = (JSONObject) object;
                // A type text that is not in the list gives index -1; fastjson's getIntValue
                // returns 0 when length or precision is absent.
                UserDefinedJavaClassMeta.FieldInfo field = new UserDefinedJavaClassMeta.FieldInfo(
                        obj.getString("name"), types.indexOf(obj.getString("type")), obj.getIntValue("length"),
                        obj.getIntValue("precision"));
                fields.add(field);
            }
        }
        JSONArray parameterArray = JsonUtil.jsonToObject(parameterTableData, JSONArray.class);
        // 将数据整理成步骤需要的格式
        List<UsageParameter> usageParameters = new ArrayList<>();
        if (parameterArray != null && parameterArray.isEmpty() == false) {
            for (Object object : parameterArray) {
                JSONObject obj = (JSONObject) object;
                // Each editor row's label, value and description become the parameter's tag, value
                // and description.
                UsageParameter usageParameter = new UsageParameter();
                usageParameter.tag = obj.getString("label");
                usageParameter.value = obj.getString("value");
                usageParameter.description = obj.getString("description");
                usageParameters.add(usageParameter);
            }
        }
        JSONArray messageArray = JsonUtil.jsonToObject(messageStepTableData, JSONArray.class);
        // 将数据整理成步骤需要的格式
        List<InfoStepDefinition> infoStepDefinitions = new ArrayList<>();
        // Info and target steps are matched by name against the steps now in meta, which no longer
        // include the old copy of this step.
        List<StepMeta> allsteps = meta.getSteps();
        StepMeta preStep = new StepMeta();
        if (messageArray != null && messageArray.isEmpty() == false) {
            for (Object object : messageArray) {
                JSONObject obj = (JSONObject) object;
                // When no step in meta has the name given in messageStep, the definition keeps
                // that name but is linked to a fresh empty StepMeta.
                preStep = new StepMeta();
                for (StepMeta stepTemp : allsteps) {
                    if (String.valueOf(stepTemp.getName()).equals(obj.getString("messageStep"))) {
                        preStep = stepTemp;
                        break;
                    }
                }
                InfoStepDefinition infoStepDefinition = new InfoStepDefinition(obj.getString("messageStepLabel"),
                        obj.getString("messageStep"), preStep, obj.getString("messageStepDes"));
                infoStepDefinitions.add(infoStepDefinition);
            }
        }
        JSONArray targetArray = JsonUtil.jsonToObject(targetStepTableData, JSONArray.class);
        // 将数据整理成步骤需要的格式
        List<TargetStepDefinition> targetStepDefinitions = new ArrayList<>();
        StepMeta afterStep = new StepMeta();
        if (targetArray != null && targetArray.isEmpty() == false) {
            for (Object object : targetArray) {
                JSONObject obj = (JSONObject) object;
                // The same name lookup is used for target steps; an unmatched name again leaves a
                // fresh empty StepMeta in the definition.
                afterStep = new StepMeta();
                for (StepMeta stepTemp : allsteps) {
                    if (String.valueOf(stepTemp.getName()).equals(obj.getString("targetStep"))) {
                        afterStep = stepTemp;
                        break;
                    }
                }
                TargetStepDefinition TargetStepDefinition1 = new TargetStepDefinition(obj.getString("targetStepLabel"),
                        obj.getString("targetStep"), afterStep, obj.getString("targetStepDes"));
                targetStepDefinitions.add(TargetStepDefinition1);
            }

        }

        // The utility receives the shifted canvas coordinates and all four lists. The key is set
        // right after, so that the hop loop below and later lookups by key find this new object.
        step = TransAssemblyUtil.createExecJavaCode_develop(meta, plugin, stepName, fields, usageParameters,
                infoStepDefinitions, targetStepDefinitions, javaCode, x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // The loop walks a copy because each hop is removed from meta and added back while the
        // loop runs. A hop whose from or to step carries this key is rebuilt around the new step
        // object; every other hop is re-added unchanged.
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();

            meta.removeTransHop(hop);
            // The from side is tested first, so a hop whose from and to both carry this key is
            // rebound only at its from end.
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
     * Adds a step with an empty UserDefinedJavaClassMeta, named from r's 'name' and keyed by r's
     * 'key', after removing any step with that key. Unlike createStep it runs no name check and
     * leaves hops as they are.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) {
        // 获取关键信息
        String stepId = r.getStr("key");

        // 创建对应的meta
        UserDefinedJavaClassMeta javaMeta = new UserDefinedJavaClassMeta();

        // 通过meta放入到步骤中
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, javaMeta), r.getStr("name"), javaMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && steps.isEmpty() == false) {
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
     * Builds the editor map for a stored step. The four tables are put under 'id' as one JSON
     * string with the same keys that createStep parses, so the output can be fed back into
     * createStep.
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        UserDefinedJavaClassMeta meta = (UserDefinedJavaClassMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("stepName", stepMeta.getName());
        // Only the source of the first class definition is returned; when there are no
        // definitions, the javacode key is absent from the map.
        if (meta.getDefinitions().size() > 0) {
            idMap.put("javacode", meta.getDefinitions().get(0).getSource());
        }
        List<SelectItem> typesItems = EpointBoosterConstant.getSelectType();
        List<String> types = new ArrayList<>();
        for (SelectItem selectItem : typesItems) {
            types.add(selectItem.getText());
        }
        List<UserDefinedJavaClassMeta.FieldInfo> fieldInfos = meta.getFieldInfo();
        List<Record> fieldTableData = new ArrayList<>();
        for (UserDefinedJavaClassMeta.FieldInfo fieldInfo : fieldInfos) {
            Record record = new Record();
            record.put("name", fieldInfo.name);
            // The stored type index is turned back into its text through the same list; an index
            // outside the list throws IndexOutOfBoundsException.
            record.put("type", types.get(fieldInfo.type));
            record.put("length", fieldInfo.length);
            record.put("precision", fieldInfo.precision);
            fieldTableData.add(record);
        }

        List<UsageParameter> usageParameters = meta.getUsageParameters();
        List<Record> parameterTableData = new ArrayList<>();
        for (UsageParameter usageParameter : usageParameters) {
            Record record = new Record();
            record.put("label", usageParameter.tag);
            record.put("value", usageParameter.value);
            record.put("description", usageParameter.description);
            parameterTableData.add(record);
        }

        List<InfoStepDefinition> InfoStepDefinitions = meta.getInfoStepDefinitions();
        List<Record> messageStepTableData = new ArrayList<>();
        for (InfoStepDefinition infoStepDefinition : InfoStepDefinitions) {
            Record record = new Record();
            record.put("messageStepLabel", infoStepDefinition.tag);
            // Only the linked step's name is written out; createStep finds the StepMeta again by
            // that name.
            record.put("messageStep", infoStepDefinition.stepName);
            record.put("messageStepDes", infoStepDefinition.description);
            messageStepTableData.add(record);
        }

        List<TargetStepDefinition> TargetStepDefinitions = meta.getTargetStepDefinitions();
        List<Record> targetStepTableData = new ArrayList<>();
        for (TargetStepDefinition targetStepDefinition : TargetStepDefinitions) {
            Record record = new Record();
            record.put("targetStepLabel", targetStepDefinition.tag);
            record.put("targetStep", targetStepDefinition.stepName);
            record.put("targetStepDes", targetStepDefinition.description);
            targetStepTableData.add(record);
        }

        idMap.put("fieldTableData", fieldTableData);
        idMap.put("parameterTableData", parameterTableData);
        idMap.put("messageStepTableData", messageStepTableData);
        idMap.put("targetStepTableData", targetStepTableData);
        // The subassembly is looked up by the step's plugin id and supplies the icon and url that
        // the editor shows.
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // The location is shifted back into editor space, in the same "x y" form that createStep splits.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());

        // A step without an object id gets a random key, so each such call returns a different
        // key.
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

}
