/*
 * Turns an editor node record into a Kettle step that writes CDC rows to Elasticsearch, and turns
 * such a step back into the node map the editor reads. It follows the same path as the database
 * synchronize step, but the connection comes directly from address, username and password fields
 * rather than a named data source. No database meta is collected and no key or column tables are
 * parsed. The table mappings reuse TableLink from the synchronize-after-merge package. Canvas
 * positions are offset by 920/550 on the way in and restored on the way out.
 */
package com.quaralia.dxp.development.trans.steps;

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
import org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc.TableLink;
import org.pentaho.di.trans.steps.epointwritetoesforcdc.EpointWriteToESForCdcMeta;

public class EpointWriteToESForCdcStep implements DxpBaseTransStep {

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
                               List<DatabaseMeta> dataBaseMetaList) throws Exception {

        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        // "id" holds the settings JSON, and "key" is the step identity used for matching and hops.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        // 解析坐标位置
        String[] locs = stepValue.getStr("loc").split(" ");
        // 获取X坐标
        float xDouble = Float.parseFloat(locs[0]);
        // 获取Y坐标
        float yDouble = Float.parseFloat(locs[1]);
        // For example, loc "0 0" becomes canvas point (920, 550). getStepConfig subtracts the same
        // offsets.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        // 获取步骤名称
        String stepName = stepDetail.getStr("stepName");
        // The Elasticsearch connection values are read straight from the record and passed
        // unchanged to the step factory. getStepConfig returns them under the same keys.
        String esAddress = stepDetail.getStr("esAddress");
        String esUsername = stepDetail.getStr("esUsername");
        String esPassword = stepDetail.getStr("esPassword");
        int commitSizeInt = stepDetail.getInt("commitSize");
        int commitInterval = stepDetail.getInt("commitInterval");
        // 获取操作字段
        String tableNameField = stepDetail.getStr("tableNameField");
        String operateField = stepDetail.getStr("operateField");
        String insertField = stepDetail.getStr("insertField");
        String updateField = stepDetail.getStr("updateField");
        String deleteFieldint = stepDetail.getStr("deleteFieldint");

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The earlier step with this key is removed so that rebuilding replaces it. Null object
        // ids compare as "null".
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        // Any remaining step name equal to the new one is a conflict. The message asks the user to
        // rename the step before saving.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        String tableLinkData = stepDetail.getStr("tableLinkData");
        // The table-mapping JSON list becomes the array the step factory expects.
        List<TableLink> tables = JsonUtil.jsonToList(tableLinkData, TableLink.class);
        TableLink[] tableLinks = tables.toArray(new TableLink[tables.size()]);

        step = TransAssemblyUtil.createEpointWriteToESForCDC(meta, plugin, stepName, esAddress, esUsername, esPassword, tableNameField,
                commitSizeInt, commitInterval, tableLinks, operateField, insertField, updateField, deleteFieldint,
                x, y);
        // The key is stored as the object id so that hops and later rebuilds can locate this step.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<TransHopMeta> hops = meta.getTransHops();
        // The loop runs over a copy because hops are removed from and re-added to meta inside it.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);

            // A hop leaving or entering the old step is rebuilt against the new step object. Other
            // hops are re-added unchanged.
            if (String.valueOf(fromStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(step, toStep);//更新
            }
            else if (String.valueOf(toStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(fromStep, step);//更新
            }
            meta.addTransHop(hop);

        }
        return step;
    }

    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        // A bare step with default meta is created. Its plugin id comes from the registry lookup
        // on the meta instance.
        EpointWriteToESForCdcMeta epointSynchronizeAfterMergeMeta = new EpointWriteToESForCdcMeta();
        // 设定组件名称
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, epointSynchronizeAfterMergeMeta),
                r.getStr("name"), epointSynchronizeAfterMergeMeta);

        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        // addOrReplaceStep inserts the step after any same-key step has been removed.
        transMeta.addOrReplaceStep(step);

        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // The cast assumes the step was built as an Elasticsearch CDC writer.
        EpointWriteToESForCdcMeta meta = (EpointWriteToESForCdcMeta) stepMeta.getStepMetaInterface();
        // 返回Map
        Map<String, Object> stepMap = new HashMap<String, Object>();
        // 返回原数据
        Map<String, Object> idMap = new HashMap<String, Object>();
        // 组件名称
        idMap.put("stepName", stepMeta.getName());
        // ES连接信息
        idMap.put("esAddress", meta.getEsAddress());
        idMap.put("esUsername", meta.getEsUsername());
        idMap.put("esPassword", meta.getEsPassword());
        //标识字段
        idMap.put("tableNameField", meta.gettablenameField());
        //提交记录数
        idMap.put("commitSize", meta.getCommitSize());
        idMap.put("commitInterval", meta.getCommitInterval());
        //使用批量插入
        idMap.put("useBatchUpdate", meta.useBatchUpdate());
        // 操作字段
        idMap.put("operateField", meta.getOperationOrderField());
        // 插入值
        idMap.put("insertField", meta.getOrderInsert());
        // 更新值
        idMap.put("updateField", meta.getOrderUpdate());
        // 删除值
        idMap.put("deleteFieldint", meta.getOrderDelete());
        // 是否需要查询
        idMap.put("needSearch", meta.isPerformLookup());

        // 映射配置
        idMap.put("tableLinkData", meta.getTableLink());

        // 设置组件其他信息
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The icon and URL come from the sub-assembly registered for this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // This undoes the createStep offset, so (920, 550) maps back to "0 0".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());

        stepMap.put("name", stepMeta.getName());
        // A step without an object id receives a random UUID key.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings JSON goes under "id", which is the field createStep parses.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }

}
