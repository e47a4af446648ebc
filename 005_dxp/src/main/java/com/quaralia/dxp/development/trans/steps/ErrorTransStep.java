/*
 * Builds, and reads back, a configuration-free step that stands for an error node on the canvas.
 * Both builders create a StepMeta whose step id is the canvas key and whose meta interface is
 * null, and they replace any step that has the same object id. createStep also positions and draws
 * the step, then re-binds hops that referenced the key. getStepConfig emits a node form whose
 * detail holds only the name, with a fixed stop icon and an empty url.
 */
package com.quaralia.dxp.development.trans.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

/**
 * ErrorStep
 * 
 */
public class ErrorTransStep implements DxpBaseTransStep
{

    /**
     * Builds a bare step with no StepMetaInterface. An earlier step with the same key is removed.
     * Unlike the other builders, it does not check for duplicate names before adding.
     */
    @Override
    public StepMeta createStep(TransMeta trans, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        // 获取坐标
        String[] locs = stepValue.getStr("loc").split(" ");
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // 放大一定大小以适应画布
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        // 创建所需步骤
        StepMeta step = new StepMeta(stepId, stepName, null);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        step.setLocation(x, y);
        step.setDraw(true);
        List<StepMeta> oldSteps = trans.getSteps();
        // Walking backwards keeps the remaining indexes valid after each removeStep, so every step
        // with this key is removed, not just the first.
        for (int i = oldSteps.size() - 1; i >= 0; i--) {
            if (String.valueOf(oldSteps.get(i).getObjectId()).equals(stepId)) {
                trans.removeStep(i);
            }
        }
        // The step is added before the hops are rebuilt, so the new hops point at a step that is
        // already in the transformation.
        trans.addStep(step);
        // 关联所有关联线
        List<TransHopMeta> hops = trans.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        // Hops touching the key are rebuilt against the new StepMeta and all others are re-added
        // as they were; iterating over a copy keeps removal from disturbing the loop.
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            trans.removeTransHop(hop);
            if (String.valueOf(fromStep.getObjectId()).equals((stepId))) {
                hop = new TransHopMeta(step, toStep);
            }
            else if (String.valueOf(toStep.getObjectId()).equals((stepId))) {
                hop = new TransHopMeta(fromStep, step);
            }
            trans.addTransHop(hop);
        }
        return step;
    }

    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        // Unlike createStep, no location or draw flag is set here.
        StepMeta step = new StepMeta(stepId, r.getStr("name"), null);
        // 设置step的ID，后期用于在点击某个步骤的时候查询其相关配置所用
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 在编辑的时候，为了解决前端每次都会生成一个新的ID导致步骤重复添加的问题，添加了如下的代码
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        // 将步骤添加或替换步骤到转换中
        transMeta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        // 初始化数据
        idMap.put("stepName", stepMeta.getName());
        // Subtracting 920 and 550 undoes the offsets added in createStep: a step at (930, 530) is
        // reported as "10 -20".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        // The icon and empty url are fixed here rather than looked up through the subassembly
        // service.
        stepMap.put("icon", "images/icon/stop.png");
        stepMap.put("url", "");
        stepMap.put("name", stepMeta.getName());
        // 为了支持步骤的编辑功能，需要一个唯一标识，若存在这里使用，若无这里手动生成
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", getClass().getName());
        return stepMap;
    }

}
