/*
 * Converts between a designer node for a Kettle Add Sequence step and its StepMeta in a TransMeta.
 * createStep reads the node settings, removes earlier steps with the node's key and rejects a name
 * used by another step. It then picks database or counter mode, builds the step through
 * TransAssemblyUtil and rewires hops onto it. In database mode the connection comes from
 * flowInfoApi, and its DatabaseMeta is also handed back to the caller. getStepConfig turns the
 * AddSequenceMeta back into the node map.
 */
package com.quaralia.dxp.development.trans.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.sso.client.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.addsequence.AddSequenceMeta;

/**
 * kettle增加序列功能实现
 */
public class AddSequenceStep implements DxpBaseTransStep {

    /**
     * Resolved from the container once per instance when it is constructed; createStep uses it to
     * turn a dburl into a DatabaseMeta.
     */
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo()
            .getComponent(DxpFlowInfoApi.class);

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        StepMeta step = new StepMeta();

        String stepId = stepValue.getStr("key");// key对应流程的节点动作Id
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");// 步骤名称
        // loc is "x y"; the designer position is shifted by +920 and +550 and rounded, so "10.4
        // -20.6" becomes 930 and 529, and getStepConfig subtracts the same offsets.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        // 删除原步骤数据
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Steps whose object id, as a string, equals the key are removed, so saving the node again
        // replaces its old step.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        // This runs after the old step is removed, so keeping the node's own name passes, while a
        // name used by any other step throws.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        // These defaults stand for the mode not chosen: database mode leaves the counter values
        // empty, and counter mode leaves the connection null and schema and sequence names empty.
        String valuename = stepDetail.getStr("valuename");// 字段名称
        boolean useDatabase = false;// 创建序列方法(0-使用数据库,1-使用计数器)
        boolean useCounter = false;
        DatabaseMeta database = null;// 数据库连接，useDatabase为0时
        String schemaName = "";// 使用模式名
        String sequenceName = "";// 序列名
        String counterName = "";// 计数器名称，useCounter为1时
        String startAt = "";// 开始值
        String incrementBy = "";// 增加值
        String maxValue = "";// 最大值

        String createSequenceMethod = stepDetail.getStr("createsequencemethod");// 创建序列方法(0-使用数据库,1-使用计数器)
        // Only the exact string "0" selects database mode; any other value, including a missing
        // one, falls to counter mode.
        if ("0".equals(createSequenceMethod)) {
            useDatabase = true;
            String dburl = stepDetail.getStr("dburl");// 数据库连接，useDatabase为0时
            // dburl is passed to the flow info API to get a DataBaseApi, whose DatabaseMeta
            // becomes the step's connection.
            DataBaseApi dbapi = flowInfoApi.getDataBaseApi(dburl);
            database = dbapi.getDatabaseMeta();
            // When the caller passes a list, the connection is appended to it so the caller also
            // holds this step's DatabaseMeta; a null list is skipped.
            if (null != dataBaseMetaList) {
                dataBaseMetaList.add(database);
            }
            schemaName = stepDetail.getStr("schemaname");// 使用模式名
            sequenceName = stepDetail.getStr("sequencename");// 序列名
        }
        else {
            useCounter = true;
            // In counter mode the same sequencename setting names the counter, matching
            // getStepConfig, which writes the counter name back under that key.
            counterName = stepDetail.getStr("sequencename");// 计数器名称，useCounter为1时
            startAt = stepDetail.getStr("startValue");// 开始值
            incrementBy = stepDetail.getStr("incrementby");// 增加值
            maxValue = stepDetail.getStr("maxvalue");// 最大值
        }

        // All values are passed whichever mode was chosen; the two flags record which set was
        // filled.
        step = TransAssemblyUtil.createSquenceMeta(meta, plugin, stepName, valuename, useDatabase, database, schemaName,
                sequenceName, useCounter, counterName, startAt, incrementBy, maxValue, x, y);

        // The object id carries the node key so later saves and getStepConfig can find this step
        // by it.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));// key对应流程的节点动作Id

        // 找到流程步骤Id为删除的线段，重新设置前后步骤
        List<TransHopMeta> hops = meta.getTransHops();
        // Hops are iterated over a copy because each one is removed from meta and added back
        // inside the loop.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            // A hop that started at the old step now starts at the new one, a hop that ended there
            // now ends at it, and other hops are added back unchanged.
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
        String stepId = r.getStr("key");// key对应流程的节点动作Id
        AddSequenceMeta meta = new AddSequenceMeta();
        // Builds a bare sequence step from the registry's plugin id and the node's name; no
        // settings, position, name check or hop rewiring happen here.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), r.getStr("name"), meta);

        step.setObjectId(new StringObjectId(String.valueOf(stepId)));// key对应流程的节点动作Id

        // Earlier steps with the same key are removed before addOrReplaceStep, as in createStep.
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
        // 步骤配置参数
        AddSequenceMeta meta = (AddSequenceMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        // Only KettleDatabaseException is caught; then the trace is printed, idMap keeps the keys
        // put before the failure, and the node map is still returned.
        try {
            idMap.put("stepName", stepMeta.getName());
            idMap.put("valuename", meta.getValuename());
            // The boolean mode is written back as "0" for database and "1" for counter, the codes
            // createStep reads.
            boolean useDatabase = meta.isDatabaseUsed();// 创建序列方法(0-使用数据库,1-使用计数器)
            if (useDatabase) {
                idMap.put("createsequencemethod", "0");
            }
            else {
                idMap.put("createsequencemethod", "1");
            }

            // dburl is set only when this check passes; otherwise the key is absent from the
            // settings.
            if (StringUtil.isNotBlank(meta.getDatabase()))
                idMap.put("dburl", meta.getDatabase().getURL());// 数据库连接，useDatabase为0时
            idMap.put("schemaname", meta.getSchemaName());// 使用模式名
            // sequencename holds the sequence name in database mode and the counter name
            // otherwise, so createStep reads it back into the matching field.
            idMap.put("sequencename", useDatabase ? meta.getSequenceName() : meta.getCounterName());// 序列名
            // Counter values are written in both modes, but createStep reads them only in counter
            // mode.
            idMap.put("startValue", meta.getStartAt());// 开始值
            idMap.put("incrementby", meta.getIncrementBy());// 增加值
            idMap.put("maxvalue", meta.getMaxValue());// 最大值
        }
        catch (KettleDatabaseException e) {
            e.printStackTrace();
        }

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The subassembly record for this Kettle step type supplies the icon and url shown on the
        // node.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Undoes the +920 and +550 offset from createStep, so a step at 930,529 is reported as loc
        // "10 -21".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a new random key, so its key differs on each call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings map is serialized to JSON under "id", the form createStep parses back.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }
}
