/*
 * Maps the editor's JSON description of an SM4 decrypt node onto a Sm4DecryptMeta step in a
 * TransMeta and back. createStep reads the step name, the two key strings, the field rows and the
 * "x y" location. It removes the step previously stored under the same key, refuses a name clash,
 * builds the step through TransAssemblyUtil and re-points any hops that touched the old step.
 * createEasyStep puts an empty step under the key. getStepConfig emits the same keys and reverses
 * the location offsets so its output can be fed back into createStep.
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
import com.quaralia.dxp.trans.step.sm4decrypt.Sm4DecryptMeta;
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

public class Sm4DecryptStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception
    {
        String stepId = stepValue.getStr("key");
        // "id" holds a JSON string with stepName, publicKey, privateKey and keyTableData, in the
        // form getStepConfig writes.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);

        String stepName = stepDetail.getStr("stepName");
        // Both key values are passed on as the strings found in the detail, without any check
        // here.
        String publicKey = stepDetail.getStr("publicKey");
        String privateKey = stepDetail.getStr("privateKey");
        String keyTableData = stepDetail.getStr("keyTableData");
        List<Record> records = new ArrayList<Record>();
        // With no keyTableData, the field list stays empty and the step is built with no fields.
        if (StringUtil.isNotBlank(keyTableData))
        {
            JSONArray jsonArray = JsonUtil.jsonToObject(keyTableData, JSONArray.class);
            if (jsonArray != null && !jsonArray.isEmpty())
            {
                for (int i = 0; i < jsonArray.size(); i++)
                {
                    // getJSONObject requires each array element to be an object; each row becomes
                    // a Record with six keys.
                    JSONObject obj = jsonArray.getJSONObject(i);
                    Record record = new Record();
                    record.set("fieldName", obj.getString("fieldName"));
                    record.set("reName", obj.getString("reName"));
                    record.set("fieldType", obj.getString("fieldType"));
                    // Length, precision and format are kept as strings; nothing here parses them
                    // into numbers.
                    record.set("fieldLength", obj.getString("fieldLength"));
                    record.set("fieldPrecision", obj.getString("fieldPrecision"));
                    record.set("fieldFormat", obj.getString("fieldFormat"));
                    records.add(record);
                }
            }
        }

        // Expects "x y" with a single space; one token throws ArrayIndexOutOfBoundsException and a
        // non-numeric token throws NumberFormatException.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // Shifts into canvas coordinates: "10.5 -50" becomes x = round(930.5) = 931, y = 500, and
        // getStepConfig later yields "11 -50".
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        // 删除原步骤
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty())
        {
            // Removes steps whose object id text equals the node key, so the rebuilt step takes
            // the old one's place.
            for (int i = 0; i < steps.size(); i++)
            {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    meta.removeStep(i);
                }
            }
        }
        // 校验步骤名称是否重复
        String[] stepNames = meta.getStepNames();
        // Runs after the removal, so keeping the step's own name is accepted and only a clash with
        // another step throws.
        for (String name : stepNames)
        {
            if (name.equals(stepName))
            {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        StepMeta step = new StepMeta();
        // Argument order matters: name, public key, private key, field records, then the shifted x
        // and y.
        step = TransAssemblyUtil.createSm4DecryptMeta(meta, plugin, stepName, // 步骤名称
                publicKey, // 公钥
                privateKey, // 私钥
                records, // 字段列表
                x, y // 位置x、y坐标
        );
        // Reuses the node key as the object id, which getStepConfig returns as "key".
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 将原先的连线复制到新建的步骤，并删除老连线
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        // A copy is iterated because removeTransHop and addTransHop change the transformation's
        // hop list inside the loop.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++)
        {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and re-added; one whose source or target still has the node key
            // is rebuilt to attach to the new step, the source being tested first.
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

    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception
    {
        String stepId = r.getStr("key");

        Sm4DecryptMeta sm4DecryptMeta = new Sm4DecryptMeta();
        // Builds the step from a default Sm4DecryptMeta, finding the plugin id in the registry
        // from that meta's class; there is no location, name check or hop handling.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, sm4DecryptMeta), r.getStr("name"),
                sm4DecryptMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 删除原步骤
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
        // Steps with the same key were removed above, so addOrReplaceStep leaves one step for this
        // key.
        transMeta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {
        // Casts to Sm4DecryptMeta; a step of another type throws ClassCastException.
        Sm4DecryptMeta meta = (Sm4DecryptMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        // The key strings are written back into the detail so the editor can show and resubmit
        // them.
        idMap.put("publicKey", meta.getPublicKey());
        idMap.put("privateKey", meta.getPrivateKey());
        List<Map<String, Object>> keyTableData = new ArrayList<Map<String, Object>>();
        // The fieldName array sets the row count; the other five arrays are read at the same index
        // and must be at least as long.
        for (int i = 0; i < meta.getFieldName().length; i++)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("fieldName", meta.getFieldName()[i]);
            map.put("reName", meta.getReName()[i]);
            map.put("fieldType", meta.getFieldType()[i]);
            map.put("fieldLength", meta.getFieldLength()[i]);
            map.put("fieldPrecision", meta.getFieldPrecision()[i]);
            map.put("fieldFormat", meta.getFieldFormat()[i]);
            keyTableData.add(map);
        }
        idMap.put("keyTableData", keyTableData);
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Undoes the +920/+550 shift from createStep: canvas (931, 500) becomes "11 -50".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        if (stepMeta.getObjectId() != null)
        {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else
        {
            // A step with no object id gets a new random key on every call, so that key matches no
            // existing step.
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // Serialised as JSON text because createStep parses "id" from a string.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
