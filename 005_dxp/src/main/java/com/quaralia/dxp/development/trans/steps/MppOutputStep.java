/*
 * Converts between the designer's JSON description of an MppCopyMeta output node and a Kettle
 * StepMeta inside a TransMeta. createStep parses the node record and resolves the database through
 * the flow API. It then replaces any earlier step with the same key, rejects duplicate names,
 * builds the step with TransAssemblyUtil.createMppCopy and reattaches the hops that touched the
 * old step. createEasyStep adds a bare step with only a name and key. getStepConfig turns an
 * existing step back into the map shape that createStep reads, undoing the same coordinate
 * offsets.
 */
package com.quaralia.dxp.development.trans.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.di.mpp.MppCopyMeta;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.DxpCommonUtil;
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

public class MppOutputStep implements DxpBaseTransStep
{

    /**
     * 流程api对象
     */
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);

    /**
     * 数据库对象
     */
    private DataBaseApi dbApi;

    // 创建组件
    @Override
    @SuppressWarnings("deprecation")
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList)
            throws Exception
    {
        StepMeta step = new StepMeta();
        // 步骤唯一标识key
        String stepId = stepValue.getStr("key");
        // The "id" entry holds the node's settings as a JSON string rather than an identifier;
        // getStepConfig writes the same keys back into it.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        // 源码规定参数，不能为空
        String stepName = stepDetail.getStr("stepName");
        String dataSource = stepDetail.getStr("dataSource");
        String tableName = stepDetail.getStr("tableName");
        // Defaults to 100 when commitSize is blank; a non-blank value must parse as an integer or
        // getInt fails.
        int commitSize = 100;
        if (StringUtil.isNotBlank(stepDetail.getStr("commitSize"))) {
            commitSize = stepDetail.getInt("commitSize");
        }
        boolean isTruncate = stepDetail.getBoolean("isTruncate");
        boolean specifyFields = stepDetail.getBoolean("specifyFields");
        String columnStr = stepDetail.getStr("columnLinkList");
        List<ColumnLink> columns = new ArrayList<>();
        if (StringUtil.isNotBlank(columnStr)) {
            columns = JsonUtil.jsonToList(columnStr, ColumnLink.class);
        }
        // loc is "x y" separated by one space, and the designer's origin is shifted by 920 and
        // 550; for example "80 -50" gives x=1000, y=500, and getStepConfig subtracts the same
        // offsets.
        String[] locs = stepValue.getStr("loc").split(" ");
        // 步骤坐标
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        // 组装数据源
        dbApi = flowInfoApi.getDataBaseApi(dataSource);

        DatabaseMeta dbMeta = dbApi.getDatabaseMeta();
        // 如果节点复制创建，则删除原节点
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Removing the step with the same key before the name check lets a re-saved node keep its
        // own name; String.valueOf turns a null object id into "null", which only matches a key
        // spelled that way.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }

            }
        }
        // 节点不能重复
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // 新建组件
        String databaseType = dataSource.split(";")[1];
        step = TransAssemblyUtil.createMppCopy(meta, plugin, stepName, dbMeta,
                DxpCommonUtil.changeStringMask(databaseType, dbApi.getSchemaName()), commitSize, isTruncate,
                specifyFields, true, DxpCommonUtil.changeColumnsMask(databaseType, columns),
                DxpCommonUtil.changeStringMask(databaseType, tableName), x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // Callers that pass a list collect the resolved DatabaseMeta here; passing null skips
        // this.
        if (null != dataBaseMetaList) {
            dataBaseMetaList.add(dbMeta);
        }

        // 如果节点复制删除hop，则对应上游节点增加连线
        List<TransHopMeta> hops = meta.getTransHops();
        // Iterates over a copy because each hop is removed from meta and added back inside the
        // loop. Hops whose from or to step carries this key are rebuilt to point at the new step,
        // and all others are re-added unchanged.
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);

        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // 删除原连线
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
     * Creates a placeholder step holding an empty MppCopyMeta, named from "name" and identified by
     * "key", after removing any step with the same key.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r)
    {
        String stepId = r.getStr("key");
        MppCopyMeta mppCopyMeta = new MppCopyMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, mppCopyMeta), r.getStr("name"),
                mppCopyMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 保证步骤id唯一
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
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {
        // Assumes the step holds an MppCopyMeta; any other StepMetaInterface makes the cast fail.
        MppCopyMeta meta = (MppCopyMeta)stepMeta.getStepMetaInterface();
        // 步骤配置
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        DatabaseMeta dbMeta = meta.getDatabaseMeta();
        String dataSource = dsExtendApi.getDataSourceInfo(dbMeta, nodeGuid, meta.getSchemaName());
        idMap.put("stepName", stepMeta.getName());
        idMap.put("dataSource", dataSource);
        idMap.put("tableName", meta.getTableName());
        idMap.put("commitSize", meta.getCommitSize());
        idMap.put("isTruncate", meta.truncateTable());
        idMap.put("specifyFields", meta.specifyFields());
        List<ColumnLink> linkList = new ArrayList<>();
        String[] targetFields = meta.getFieldDatabase();
        String[] sourceFields = meta.getFieldStream();
        // Pairs target and source columns by index, so fieldStream must be at least as long as
        // fieldDatabase.
        for (int i = 0; i < targetFields.length; i++) {
            ColumnLink link = new ColumnLink();
            link.setSourceField(sourceFields[i]);
            link.setTargetField(targetFields[i]);
            linkList.add(link);
        }
        idMap.put("columnLinkList", linkList);
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Reverses the +920/+550 offsets applied in createStep, so a step at (1000, 500) is
        // reported as "80 -50".
        stepMap.put("loc", ((stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550)));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a fresh random UUID as its key, so repeated calls
        // return different keys.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings map is nested as a JSON string under "id", matching what createStep parses.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }

}
