/*
 * Turns a canvas node's JSON settings into a Kettle merge-synchronise step and turns that step
 * back into the canvas JSON. createStep reads the node's "id" JSON for the data source, table, key
 * lookups, column mappings and operation codes. It drops any step with the same object id and
 * rejects duplicate names. It then builds the step through TransAssemblyUtil and points existing
 * hops at the new step. createEasyStep only places an empty step of this plugin type.
 * getStepConfig reads the step's meta back into the same keys that createStep parses.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dto.model.SelectItem;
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
import org.pentaho.di.trans.steps.epointsynchronizeaftermerge.EpointSynchronizeAfterMergeMeta;

public class SynchrodataStep implements DxpBaseTransStep
{

    /**
     * Fetched from the container once, when the instance is created, and used by every createStep
     * call to resolve a data source alias into its database API.
     */
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo()
            .getComponent(DxpFlowInfoApi.class);

    /**
     * Overwritten on each createStep call with the API of that call's data source; getStepConfig
     * never reads it.
     */
    private DataBaseApi dbApi;

    /**
     * Steps run in this order: parse the node, remove the old step with the same "key", check the
     * name, build the new step, then rewire hops, so the new step can reuse the old step's name
     * and connections.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue, List<DatabaseMeta> dataBaseMetaList)
            throws Exception {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");

        //步骤详细信息
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        // "loc" holds canvas coordinates separated by a space, shifted by 920/550 into Kettle
        // positions; for example "-20.4 10.6" gives x = round(899.6) = 900 and y = round(560.6) =
        // 561, which getStepConfig undoes by subtracting the same offsets.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        //获取步骤名称
        String stepName = stepDetail.getStr("stepName");
        //获取数据源别名
        String dataSource = stepDetail.getStr("dataSource");
        //获取表名称
        String tableName = stepDetail.getStr("tableName");
        // The alias itself must contain a ';' with the database type in its second segment,
        // because that segment is split out further down.
        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        String schemaName = dbApi.getSchemaName();
        //获取提交数量
        int commitSizeInt = stepDetail.getInt("commitSize");
        //获取使用批量更新
        boolean useBatchUpdate = stepDetail.getBoolean("useBatchUpdate");

        // 获取数据库链接：
        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        // This connection is passed to the step and also reported to the caller through
        // dataBaseMetaList.
        DatabaseMeta dbMeta = dbApi.getDatabaseMeta();

        //获取关键字查询数据
        String keyTableDataStr = stepDetail.getStr("keyTableData");
        // Each row of "keyTableData" becomes one KeyLink: a stream field, a comparator and a table
        // field; a blank or empty array leaves the list empty.
        List<KeyLink> keycolumns = new ArrayList<>();
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    KeyLink keyLink = new KeyLink();
                    keyLink.setSourceField1(obj.getString("sourcefieldname"));

                    // "comparetype" is a position in the extended comparator select list, and that
                    // item's text is stored as the comparator; a position outside the list makes
                    // get throw.
                    keyLink.setComparator(EpointBoosterConstant.getSelectExtendComparator()
                            .get(obj.getIntValue("comparetype")).getText());
                    keyLink.setTargetField(obj.getString("fieldname"));
                    keycolumns.add(keyLink);
                }
            }
        }

        //获取字段映射数据
        String columnTableDataStr = stepDetail.getStr("columnTableData");
        // Each row of "columnTableData" becomes one ColumnLink; missing boolean flags read as
        // false through getBooleanValue.
        List<ColumnLink> columns = new ArrayList<>();
        if (StringUtil.isNotBlank(columnTableDataStr)) {
            JSONArray columnsArray = JsonUtil.jsonToObject(columnTableDataStr, JSONArray.class);
            if (columnsArray != null && !columnsArray.isEmpty()) {
                for (int i = 0; i < columnsArray.size(); i++) {
                    JSONObject obj = columnsArray.getJSONObject(i);
                    ColumnLink link = new ColumnLink();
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

        //获取操作码字段、插入操作码、修改操作码、删除操作码
        String operateField = stepDetail.getStr("operateField");
        String insertField = stepDetail.getStr("insertField");
        String updateField = stepDetail.getStr("updateField");
        // These four values go to the step unchanged: the field that carries the operation code
        // and the code values meaning insert, update and delete.
        String deleteFieldint = stepDetail.getStr("deleteFieldint");

        //获取是否从表搜索
        Boolean needSearch = stepDetail.getBoolean("needSearch");

        /**
         * 步骤编辑时，获取已有的步骤，将相同objectid的step取出，删除后再重新创建覆盖
         */
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Any step whose object id, as a string, equals "key" is removed so that the rebuilt step
        // replaces it.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        /**
         * 重复判断
         */
        String[] stepNames = meta.getStepNames();
        // This runs after the removal, so only other steps can clash with the name; a match stops
        // the save with an exception and nothing is built.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // Takes the second ';'-separated segment of the alias as the database type; an alias
        // without ';' throws ArrayIndexOutOfBoundsException here.
        String databaseType = dataSource.split(";")[1];
        // The schema, the table and every key and column field name pass through the DxpCommonUtil
        // mask helpers for the database type before they reach the step.
        step = TransAssemblyUtil.createEpointSynchronizeAfterMerge(meta, plugin, stepName, dbMeta,
                DxpCommonUtil.changeStringMask(databaseType, schemaName),
                DxpCommonUtil.changeStringMask(databaseType, tableName), commitSizeInt, useBatchUpdate,
                DxpCommonUtil.changeKeyLinkMask(databaseType, keycolumns),
                DxpCommonUtil.changeColumnsMask(databaseType, columns), operateField, insertField, updateField,
                deleteFieldint, needSearch, x, y);
        // The canvas "key" is kept as the object id, which later calls use to find and replace
        // this step and its hops.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // The list is optional; a null list is skipped.
        if (null != dataBaseMetaList) {
            dataBaseMetaList.add(dbMeta);
        }

        /**
         * 步骤更新后，修改其相关跳
         */
        List<TransHopMeta> hops = meta.getTransHops();
        // Iterates over a copy because the loop removes and re-adds hops on meta, which would
        // otherwise change the list being walked.
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is taken out and added back. A hop is re-created against the new step when
            // its source or target carries this object id, and is added back unchanged otherwise.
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
     * Builds a step that has only the plugin id, the node "name" and an empty meta, with no
     * database or field settings, and places it under the node's "key" in place of any step
     * already using that id.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        EpointSynchronizeAfterMergeMeta epointSynchronizeAfterMergeMeta = new EpointSynchronizeAfterMergeMeta();
        
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, epointSynchronizeAfterMergeMeta),
                r.getStr("name"), epointSynchronizeAfterMergeMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        //编辑时，获取已有的步骤，将相同objectid的step取出，删除后再重新创建覆盖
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

    /**
     * Produces the same keys createStep reads: "id" holds a JSON string of the step settings, and
     * the outer map holds canvas data such as "loc", "key" and "type".
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        EpointSynchronizeAfterMergeMeta meta = (EpointSynchronizeAfterMergeMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        //获取数据源
        DatabaseMeta dbMeta = meta.getDatabaseMeta();
        String dataSource = dsExtendApi.getDataSourceInfo(dbMeta, nodeGuid, meta.getSchemaName());
        //步骤名称
        idMap.put("stepName", stepMeta.getName());
        //数据源
        idMap.put("dataSource", dataSource);
        //表名称
        idMap.put("tableName", meta.getTableName());
        //提交数量
        idMap.put("commitSize", meta.getCommitSize());
        //使用批量更新
        idMap.put("useBatchUpdate", meta.useBatchUpdate());
        //操作码字段
        idMap.put("operateField", meta.getOperationOrderField());
        //插入字段操作码
        idMap.put("insertField", meta.getOrderInsert());
        //修改字段操作码
        idMap.put("updateField", meta.getOrderUpdate());
        //删除字段操作码
        idMap.put("deleteFieldint", meta.getOrderDelete());
        //是否使用搜索字段
        idMap.put("needSearch", meta.isPerformLookup());

        List<Map<String, Object>> keyLinks = new ArrayList<>();

        String[] targetFields = meta.getKeyLookup();
        String[] sourceFields = meta.getKeyStream();
        String[] comparetypes = meta.getKeyCondition();
        // The lookup, stream and condition arrays are read by the same index, so each key row
        // takes its table field, stream field and condition from one position.
        for (int i = 0; i < targetFields.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("sourcefieldname", sourceFields[i]);
            // The stored condition text is mapped back to a code through the common comparator
            // map; a condition not in the map is written as null.
            map.put("comparetype", EpointBoosterConstant.SELECT_COMMON_COMPARATOR_MAP.get(comparetypes[i]));
            map.put("fieldname", targetFields[i]);
            keyLinks.add(map);
        }
        idMap.put("keyTableData", keyLinks);

        List<Map<String, Object>> columnLinks = new ArrayList<>();

        // Only the source field, the target field and the update flag are written back; the isPk,
        // isTime and type entries that createStep reads are not produced here.
        targetFields = meta.getUpdateLookup();
        sourceFields = meta.getUpdateStream();
        Boolean[] isupdates = meta.getUpdate();
        for (int i = 0; i < targetFields.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("sourceField", sourceFields[i]);
            map.put("targetField", targetFields[i]);
            map.put("isUpdate", isupdates[i]);
            columnLinks.add(map);
        }
        idMap.put("columnTableData", columnLinks);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Subtracts the same 920/550 offsets that createStep adds, so a step at (900, 561) shows
        // as "-20 11".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a new random UUID on each call, so its key is not
        // stable across calls.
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
