/*
 * Turns an editor node record into a Kettle step that synchronizes CDC rows into a database table,
 * and turns such a step back into the node map the editor reads. createStep parses the settings
 * JSON, resolves the database connection and schema through DxpFlowInfoApi, and drops any earlier
 * step with the same key. It then checks that the name is unique, has TransAssemblyUtil build the
 * step, and re-points each hop that touched the old step at the new one. getStepConfig runs the
 * reverse path, rebuilding the "id" settings JSON and undoing the 920/550 canvas offset that
 * createStep adds. createEasyStep only registers a bare step with default meta under the given
 * key.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.assembly.domain.KeyLink;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.DxpCommonUtil;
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
import org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc.EpointSynchronizeAfterMergeForCdcMeta;
import org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc.TableLink;

public class EpointSynchronizeAfterMergeForCdcStep implements DxpBaseTransStep {

    /**
     * Resolved once when the instance is created. dbApi, by contrast, is overwritten on every
     * createStep call, so it holds whichever data source was handled last.
     */
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo()
            .getComponent(DxpFlowInfoApi.class);

    private DataBaseApi dbApi;

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {

        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        // The "id" field carries the step's settings as a JSON string, while "key" carries the
        // step identity.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        // 解析坐标位置
        String[] locs = stepValue.getStr("loc").split(" ");
        // 获取X坐标
        float xDouble = Float.parseFloat(locs[0]);
        // 获取Y坐标
        float yDouble = Float.parseFloat(locs[1]);
        // The editor's coordinates are shifted into Kettle canvas space. For example, loc "10.4
        // -20.6" gives x = round(930.4) = 930 and y = round(529.4) = 529.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        // 获取步骤名称
        String stepName = stepDetail.getStr("stepName");
        // 获取数据库连接
        String dataSource = stepDetail.getStr("dataSource");
        // 获取schema
        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        // The schema is combined with the database type through changeStringMask before it is
        // handed to the step.
        String schemaName = dbApi.getSchemaName();
        int commitSizeInt = stepDetail.getInt("commitSize");
        int commitInterval = stepDetail.getInt("commitInterval");
        // 获取数据库连接
        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        // 获取对应的databaseMetaInterface
        DatabaseMeta dbMeta = dbApi.getDatabaseMeta();

        // 维护key列配置信息
        String keyTableDataStr = stepDetail.getStr("keyTableData");
        // Each element of keyTableData becomes a KeyLink pairing a source field with a target
        // field. An empty or blank string leaves the list empty.
        List<KeyLink> keycolumns = new ArrayList<>();
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    KeyLink keyLink = new KeyLink();
                    keyLink.setSourceField1(obj.getString("sourcefieldname"));
                    // The integer comparetype selects an entry from getSelectExtendComparator(),
                    // and that entry's display text is stored as the comparator.
                    keyLink.setComparator(EpointBoosterConstant.getSelectExtendComparator()
                            .get(obj.getIntValue("comparetype"))
                            .getText());
                    keyLink.setTargetField(obj.getString("fieldname"));
                    keycolumns.add(keyLink);
                }
            }
        }
        // 维护列配置信息
        String columnTableDataStr = stepDetail.getStr("columnTableData");
        List<ColumnLink> columns = new ArrayList<>();
        if (StringUtil.isNotBlank(columnTableDataStr)) {
            JSONArray columnsArray = JsonUtil.jsonToObject(columnTableDataStr, JSONArray.class);
            if (columnsArray != null && !columnsArray.isEmpty()) {
                for (int i = 0; i < columnsArray.size(); i++) {
                    JSONObject obj = columnsArray.getJSONObject(i);
                    ColumnLink link = new ColumnLink();
                    // fastjson's getBooleanValue yields false when a key is absent, so missing
                    // flags default to off.
                    link.setIsPk(obj.getBooleanValue("isPk"));
                    link.setIsTime(obj.getBooleanValue("isTime"));
                    link.setSourceField(obj.getString("sourceField"));
                    link.setSourceType(obj.getString("sourceType"));
                    link.setTargetField(obj.getString("targetField"));
                    link.setTargetType(obj.getString("targetType"));
                    link.setUpdate(obj.getBooleanValue("isUpdate"));
                    columns.add(link);
                }
            }
        }
        // 获取操作字段
        String tableNameField = stepDetail.getStr("tableNameField");
        String operateField = stepDetail.getStr("operateField");
        String insertField = stepDetail.getStr("insertField");
        String updateField = stepDetail.getStr("updateField");
        String deleteFieldint = stepDetail.getStr("deleteFieldint");

        // This runs before the old copy of the step is removed.
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Any step whose object id matches the key is the previous version of this node. Removing
        // it makes a re-save replace the step rather than duplicate it. String.valueOf turns a
        // null id into "null", so the comparison itself cannot throw.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        // Once the old copy is gone, any remaining step with the same name is a real clash. The
        // message tells the user the step name duplicates another step and must be changed before
        // saving.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        // The data source string is split on ';' and its second segment is taken as the database
        // type. For example, "x;mysql" gives "mysql". Without a ';' this throws
        // ArrayIndexOutOfBoundsException.
        String databaseType = dataSource.split(";")[1];

        String tableLinkData = stepDetail.getStr("tableLinkData");
        // The table-mapping JSON list is converted to the array form the step factory takes.
        List<TableLink> tables = JsonUtil.jsonToList(tableLinkData, TableLink.class);
        TableLink[] tableLinks = tables.toArray(new TableLink[tables.size()]);

        step = TransAssemblyUtil.createEpointSynchronizeAfterMergeForCDC(meta, plugin, stepName, dbMeta, DxpCommonUtil.changeStringMask(databaseType, schemaName), tableNameField, commitSizeInt,
                commitInterval, tableLinks, operateField, insertField, updateField, deleteFieldint, x, y);
        // The key is set as the object id so that later rebuilds and hop matching can find this
        // step.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // The caller may pass a list to collect the connections used. A null list skips this.
        if (null != dataBaseMetaList) {
            dataBaseMetaList.add(dbMeta);
        }
        List<TransHopMeta> hops = meta.getTransHops();
        // The loop iterates over a copy because each hop is removed from and re-added to meta
        // inside it.
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);

            // Hops that started or ended at the old step object are recreated against the new
            // step. All other hops are removed and re-added unchanged.
            if (String.valueOf(fromStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(step, toStep);//更新
            } else if (String.valueOf(toStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(fromStep, step);//更新
            }
            meta.addTransHop(hop);

        }
        return step;
    }

    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        // The plugin id is looked up from the registry by the meta instance, so the step gets its
        // type without any settings.
        EpointSynchronizeAfterMergeForCdcMeta epointSynchronizeAfterMergeMeta = new EpointSynchronizeAfterMergeForCdcMeta();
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
        // addOrReplaceStep adds the bare step after any same-key step has been dropped.
        transMeta.addOrReplaceStep(step);

        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        EpointSynchronizeAfterMergeForCdcMeta meta = (EpointSynchronizeAfterMergeForCdcMeta) stepMeta
                .getStepMetaInterface();
        // 返回Map
        Map<String, Object> stepMap = new HashMap<String, Object>();
        // 返回原数据
        Map<String, Object> idMap = new HashMap<String, Object>();
        // 数据库连接信息
        DatabaseMeta dbMeta = meta.getDatabaseMeta();
        // The data source string is rebuilt from the connection, node guid and schema. It is the
        // counterpart of the "dataSource" value that createStep splits.
        String dataSource = dsExtendApi.getDataSourceInfo(dbMeta, nodeGuid, meta.getSchemaName());
        // 组件名称
        idMap.put("stepName", stepMeta.getName());
        // 数据库连接
        idMap.put("dataSource", dataSource);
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
        // The sub-assembly record is found by the step's plugin id and supplies the node's icon
        // and URL.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // This reverses the createStep offset. For example, location (930, 529) yields "10 -21",
        // so fractional editor positions come back rounded.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());

        stepMap.put("name", stepMeta.getName());
        // A step with no object id gets a fresh random UUID as its key, so the node still has an
        // identity.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings are serialized under "id", the same field createStep parses back with
        // jsonToObject.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        // The class name is stored as "type", identifying which step handler produced the map.
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }

}
