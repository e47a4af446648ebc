/*
 * Maps a page-designer node to a Kettle step backed by TransStatusLogMeta, and maps such a step
 * back into a node. createStep reads the step name, target table name, a transStatus code and a
 * column table of source fields with primary-key flags. It then replaces any step with the same
 * key, builds the step through TransAssemblyUtil.createTransSatusLog and rewires the hops that
 * touched the old step. createEasyStep only places an unconfigured meta under the node's name.
 * getStepConfig turns a step back into the node map, writing the same "id" detail fields
 * createStep reads, with positions shifted by 920 and 550 between page and Kettle space.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.etl.trans.step.transstatuslog.TransStatusLogMeta;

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

/**
 * 
 * 转换状态日志步骤
 * 
 */
public class TransStatusLogStep implements DxpBaseTransStep
{

    /*
     * 页面配置转Etl步骤
     */

    @SuppressWarnings("unchecked")
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        StepMeta step = new StepMeta();

        String stepId = stepValue.getStr("key");
        // "id" holds the step's detail form as a JSON string rather than an identifier; "key" is
        // the identifier that removal and hop rewiring match on.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);

        // loc must hold two space-separated numbers, or splitting and parsing throw before the
        // transformation is changed.
        String[] locs = stepValue.getStr("loc").split(" ");
        // 转坐标
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        // Page coordinates are shifted and rounded into Kettle space, e.g. loc "0 0" gives (920,
        // 550) and loc "-15.6 12.2" gives (round(904.4), round(562.2)) = (904, 562).
        int y = Math.round(yDouble + 550);
        String stepName = stepDetail.getStr("stepName");
        String tableName = stepDetail.getStr("tableName");
        int transStatus = stepDetail.getInt("transStatus");
        // operateType is always passed as 0; no field of the detail form is read for it.
        int operateType = 0;

        String columnTableDataStr = stepDetail.getStr("columnTableData");
        List<ColumnLink> columns = new ArrayList<>();
        // Blank or empty columnTableData leaves columns empty. Each row keeps only sourceField and
        // isPk, and getBooleanValue turns a missing isPk into false.
        if (StringUtil.isNotBlank(columnTableDataStr)) {
            JSONArray columnsArray = JsonUtil.jsonToObject(columnTableDataStr, JSONArray.class);
            if (columnsArray != null && !columnsArray.isEmpty()) {
                for (int i = 0; i < columnsArray.size(); i++) {
                    JSONObject obj = columnsArray.getJSONObject(i);
                    ColumnLink link = new ColumnLink();
                    link.setIsPk(obj.getBooleanValue("isPk"));
                    link.setSourceField(obj.getString("sourceField"));
                    columns.add(link);
                }
            }
        }

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        // 先删除
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                // Object ids are compared as strings; a step without one becomes "null" through
                // String.valueOf.
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // Checked after the old copy is removed, so the step may keep its own name but not reuse
        // another step's name; a clash aborts with a RuntimeException.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        step = TransAssemblyUtil.createTransSatusLog(meta, plugin, stepName, tableName, transStatus, operateType,
                columns, x, y);

        // The key is reattached so later saves and getStepConfig identify this step.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 重新连线
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        // The hop list is copied because the loop removes and re-adds hops on meta while
        // iterating.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Each hop is removed and re-added. Hops touching the old step by key are rebuilt
            // against the new step object, and all others come back unchanged.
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
     * 生成步骤
     */
    @SuppressWarnings("unchecked")
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        // The meta is left as its constructor builds it; no settings from the page are applied on
        // this path.
        TransStatusLogMeta transStatusLogMeta = new TransStatusLogMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, transStatusLogMeta),
                r.getStr("name"), transStatusLogMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        List<StepMeta> steps = transMeta.getSteps();
        // 先删除
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        // Added only after any step with the same key has been removed.
        transMeta.addOrReplaceStep(step);

        return step;
    }

    /**
     * 获取forward的配置内容
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // Assumes the step holds a TransStatusLogMeta; any other meta throws ClassCastException.
        TransStatusLogMeta meta = (TransStatusLogMeta)stepMeta.getStepMetaInterface();

        Map<String, Object> stepMap = new HashMap<String, Object>();

        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        idMap.put("tableName", meta.getTablename());
        // Stored under the same transStatus entry that createStep reads back with getInt.
        idMap.put("transStatus", meta.getTransStatusByDesc().getStatus());

        String[] fieldName = meta.getFieldName();
        // fieldName and isPk are parallel arrays, so isPk must be at least as long as fieldName.
        // Only an exact "Y" becomes true, e.g. {"id","name"} with {"Y","N"} gives id as the only
        // key column.
        String[] isPk = meta.getIsPK();

        List<ColumnLink> columnLinks = new ArrayList<>();
        for (int i = 0; i < fieldName.length; i++) {
            ColumnLink link = new ColumnLink();
            link.setSourceField(fieldName[i]);
            link.setIsPk("Y".equals(isPk[i]));
            columnLinks.add(link);
        }
        // Written under columnTableData with sourceField and isPk, the keys createStep parses.
        idMap.put("columnTableData", columnLinks);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The subassembly found by plugin id supplies icon and url and is read without a null
        // check, so the lookup must succeed.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Inverse of the createStep offset, producing two integers separated by a space.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // 无ObjectId时随机生成key
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // Serialized to JSON under "id", the entry createStep parses back into stepDetail.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }

}
