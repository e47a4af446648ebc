/*
 * Turns a designer node into a Pentaho Insert/Update step on a TransMeta and turns that step back
 * into the same node shape. createStep reads three keys from the record: "key" for the step id,
 * "id" for a JSON config and "loc" for the canvas position. It resolves the connection through the
 * container's flow API and builds key and column mappings from the config. It then puts the new
 * step in place of any step with the same id and rewires its hops. getStepConfig writes the same
 * keys and reverses the position offset, so both methods must agree on key names and the 920/550
 * shift.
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
import org.pentaho.di.trans.steps.insertupdate.InsertUpdateMeta;

/**
 * Builds, replaces or describes a single Insert/Update step per call, working on the TransMeta
 * passed in rather than holding it.
 */
public class InsertAndUpdateStep implements DxpBaseTransStep
{

    /**
     * Looked up once per instance in the initializer below, so the container must be ready before
     * this class is constructed.
     */
    private DxpFlowInfoApi flowInfoApi;
    {
        flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
    }
    /**
     * Overwritten on every createStep call with the API for that call's data source; it holds no
     * state between calls.
     */
    private DataBaseApi dbApi;

    /**
     * Builds a fully configured step, swaps it in for the step with the same object id, and points
     * the old step's hops at the new one. Throws if another step already uses the requested name.
     */
    @SuppressWarnings("unchecked")
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record r, List<DatabaseMeta> dataBaseMetaList)
            throws Exception {
        StepMeta step = new StepMeta();
        /**
         * 步骤标识
         */
        String stepId = r.getStr("key");
        /**
         * 完整配置
         */
        Record stepValue = JsonUtil.jsonToObject(r.getStr("id"), Record.class);
        /**
         * 坐标值
         */
        String[] locs = r.getStr("loc").split(" ");
        // "loc" is a space-separated pair of floats, for example "-100.4 20.6"; fewer than two
        // parts makes the indexing below throw.
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // The canvas offset is added and then rounded, so "-100.4 20.6" gives x = round(819.6) =
        // 820 and y = round(570.6) = 571. getStepConfig subtracts the same offsets.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        /**
         * 步骤名
         */
        String stepName = stepValue.getStr("stepName");
        /**
         * 数据库连接-保存的id
         */
        String dataSource = stepValue.getStr("dataSource");
        /**
         * 目标表名
         */
        String tableName = stepValue.getStr("tableName");
        // The schema name is used later, after mask handling, as the schema of the target table.
        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        String schemaName = dbApi.getSchemaName();
        /**
         * 提交大小
         */
        String commitSizeInt = stepValue.getStr("commitSize");
        /**
         * 更新所有字段
         */
        boolean getAllUpdateFields = stepValue.getBoolean("getAllUpdateFields");
        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        DatabaseMeta dbMeta = dbApi.getDatabaseMeta();
        /**
         * 主键
         */
        String keyTableDataStr = stepValue.getStr("keyTableData");
        // Each JSON row gives one key condition that matches a stream field against a table field;
        // a blank or empty array leaves this list empty.
        List<KeyLink> keycolumns = new ArrayList<KeyLink>();
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    KeyLink keyLink = new KeyLink();
                    keyLink.setSourceField1(obj.getString("sourcefieldname"));
                    // "comparetype" is an index into a shared comparator list, and the comparator
                    // text stored is the item at that index. getStepConfig maps the text back to
                    // its index.
                    keyLink.setComparator(EpointBoosterConstant.getSelectExtendComparator()
                            .get(obj.getIntValue("comparetype")).getText());
                    keyLink.setTargetField(obj.getString("fieldname"));
                    keycolumns.add(keyLink);
                }
            }
        }
        /**
         * 字段选择
         */
        String columnTableDataStr = stepValue.getStr("columnTableData");
        // Each JSON row becomes one field mapping, with flags for primary key, time and whether
        // the field is updated; missing booleans read as false.
        List<ColumnLink> columns = new ArrayList<ColumnLink>();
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

        // Name validation runs before the old step is removed, so it still sees the step that is
        // being edited.
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        // Drops the existing step with this object id so the rebuilt step can take its place.
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // Runs after the old step is gone, so keeping the same name is allowed, but a name used by
        // any other step throws.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // 替换表名、字段名特殊字符
        String databaseType = dataSource.split(";")[1];
        // The schema, table, key and column names pass through per-database mask helpers. The type
        // comes from the second ';'-separated segment of the data source id.
        step = TransAssemblyUtil.createInsertUpdate(meta, plugin, stepName, dbMeta,
                DxpCommonUtil.changeStringMask(databaseType, schemaName), DxpCommonUtil.changeStringMask(databaseType, tableName),
                commitSizeInt, DxpCommonUtil.changeKeyLinkMask(databaseType, keycolumns),
                DxpCommonUtil.changeColumnsMask(databaseType, columns), getAllUpdateFields, x, y);
        // Setting the step's id to the node key is what lets the hop loop below and later calls
        // find this step again.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // Hands back the connection used, so the caller can gather all connections of the
        // transformation.
        if (null != dataBaseMetaList) {
            dataBaseMetaList.add(dbMeta);
        }

        // Walks a copy because every hop is removed from and re-added to the live list. Any hop
        // whose end had this id is rebuilt to use the new step object; the others are re-added
        // unchanged.
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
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
     * Adds a default, unconfigured Insert/Update step named after "name" and keyed by "key",
     * replacing any step with that id. It skips name and connection checks.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        InsertUpdateMeta insertUpdateMeta = new InsertUpdateMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, insertUpdateMeta), r.getStr("name"), insertUpdateMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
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
     * Reverses createStep by reading the step's meta back into the designer node map. The config
     * goes into the "id" entry as a JSON string.
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        InsertUpdateMeta meta = (InsertUpdateMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        DatabaseMeta dbMeta = meta.getDatabaseMeta();
        // 数据库连接
        String dataSource = dsExtendApi.getDataSourceInfo(dbMeta, nodeGuid, meta.getSchemaName());
        idMap.put("stepName", stepMeta.getName());
        idMap.put("dataSource", dataSource);
        idMap.put("tableName", meta.getTableName());
        idMap.put("commitSize", meta.getCommitSizeVar());
        idMap.put("getAllUpdateFields", meta.isGetAllUpdateFields());
        // ---------------- keycolumns ----------------
        List<Map<String, Object>> keyLinks = new ArrayList<>();
        // The key lookup, stream and condition arrays are parallel, with one entry per key
        // condition.
        String[] targetFields = meta.getKeyLookup();
        String[] sourceFields = meta.getKeyStream();
        String[] comparetypes = meta.getKeyCondition();
        for (int i = 0; i < targetFields.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("sourcefieldname", sourceFields[i]);
            // Maps the stored comparator text back to its list index, the inverse of the lookup in
            // createStep.
            map.put("comparetype", EpointBoosterConstant.SELECT_COMMON_COMPARATOR_MAP.get(comparetypes[i]));
            map.put("fieldname", targetFields[i]);
            keyLinks.add(map);
        }
        idMap.put("keyTableData", keyLinks);
        // ---------------- tableData ----------------
        List<Map<String, Object>> columnLinks = new ArrayList<>();
        // The update arrays are parallel, so entry i of the lookup, stream and flag arrays
        // describe one field mapping.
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
        // Icon and URL come from the designer component registered for this step's plugin id.
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Subtracts the offset added in createStep, so a location of (820, 571) is written back as
        // "-100 21".
        stepMap.put("loc", "" + (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Steps without an object id get a fresh random key, so repeated calls on the same step
        // give different keys.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        // Records the implementing class name, likely how the designer picks the handler again
        // when rebuilding.
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }

}
