/*
 * Converts between the canvas form of an Elasticsearch write node and a Kettle step, in both
 * directions. createStep reads the node's "key", its JSON "id" detail and its "loc" position. It
 * drops any step already holding that key, rejects a name clash, builds the step through
 * TransAssemblyUtil and re-binds every hop that referenced the key to the new step. createEasyStep
 * inserts a default-configured step under the key. getStepConfig writes back the same detail keys
 * and undoes the coordinate offset, so a step built by createStep can be reloaded into the editor.
 */
package com.quaralia.dxp.development.trans.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.assembly.domain.ColumnLink;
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
import org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc.FieldLink;
import org.pentaho.di.trans.steps.epointwritetoes.EpointWriteToESMeta;

/**
 * ElasticSearch数据存储
 * 
 */
public class EpointWriteToESStep implements DxpBaseTransStep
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
        String esAddress = stepDetail.getStr("esAddress");
        String esUsername = stepDetail.getStr("esUsername");
        String esPassword = stepDetail.getStr("esPassword");
        String tableName = stepDetail.getStr("tableName");
        // commitSize falls back to 100 when the detail omits it or gives a blank string; otherwise
        // it is read as an int.
        int commitSize = 100;
        if(StringUtil.isNotBlank(stepDetail.getStr("commitSize"))) {
            commitSize = stepDetail.getInt("commitSize");
        }
        String columnStr = stepDetail.getStr("columnLinkList");
        List<ColumnLink> columns = new ArrayList<>();
        // A blank or missing column list leaves an empty list rather than null, so the builder
        // always receives a list.
        if(StringUtil.isNotBlank(columnStr)) {
            columns = JsonUtil.jsonToList(columnStr, ColumnLink.class);
        }
        // 组装坐标
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // 放大一定大小以适应画布
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        // 移除已经存在的step
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The step with this key is removed before the name check, so an edited step that keeps
        // its own name does not trip the duplicate test below.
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
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // 创建Es步骤
        step = TransAssemblyUtil.createEpointWriteToES(meta, plugin, stepName, esAddress, esUsername, esPassword, tableName, commitSize, columns, x, y);
        // 设置ObjectId
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 关联所有关联线
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and re-added. Only hops whose source or target carries this key
            // are replaced by a hop bound to the new step object; the others go back unchanged.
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
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) {
        String stepId = r.getStr("key");
        // The step gets a default EpointWriteToESMeta: no address, table or columns are set, and
        // no location is given.
        EpointWriteToESMeta outPutMeta = new EpointWriteToESMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, outPutMeta), r.getStr("name"), outPutMeta);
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
        // 将步骤添加或替换步骤到转转换中
        transMeta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // 获取步骤的二方库配置
        EpointWriteToESMeta meta = (EpointWriteToESMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        // 注入配置
        idMap.put("stepName", stepMeta.getName());
        idMap.put("tableName", meta.getTableName());
        idMap.put("esAddress", meta.getEsAddress());
        idMap.put("esUsername", meta.getEsUsername());
        idMap.put("esPassword", meta.getEsPassword());
        idMap.put("commitSize", meta.getCommitSize());
        List<ColumnLink> linkList = new ArrayList<>();
        // Each FieldLink becomes a ColumnLink with the same source and target pair, the
        // "columnLinkList" shape that createStep parses back.
        FieldLink[] links = meta.getFieldLink();
        for (int i = 0; i < links.length; i++) {
            ColumnLink link = new ColumnLink();
            link.setSourceField(links[i].getFromField());
            link.setTargetField(links[i].getTargetField());
            linkList.add(link);
        }
        idMap.put("columnLinkList", linkList);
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
        // The detail map is serialised to JSON under "id", the same field createStep parses with
        // JsonUtil.jsonToObject.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", getClass().getName());
        return stepMap;
    }
    

}
