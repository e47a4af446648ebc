/*
 * Converts a database lookup node from the flow designer into a Kettle DatabaseLookupMeta step,
 * and converts a step back into a designer node. createStep reads the node's key-condition and
 * return-field tables from JSON and resolves the data source. It then removes steps with the same
 * key, checks the name, builds the step through TransAssemblyUtil with names adjusted for the
 * database type, and re-points hops to the new step. createEasyStep adds an unconfigured step.
 * getStepConfig rebuilds the designer map from the step's parallel arrays, turning comparator text
 * back into its index and removing the 920/550 position offset.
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
import com.quaralia.dxp.assembly.domain.KeyLink;
import com.quaralia.dxp.assembly.domain.ReturnValueLink;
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
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.databaselookup.DatabaseLookupMeta;
import org.pentaho.di.trans.steps.tableinput.TableInputMeta;

public class DatabaseLookupStep implements DxpBaseTransStep
{
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
    /**
     * Assigned in createStep from the node's dataSource; the schema name and DatabaseMeta are both
     * read from it.
     */
    private DataBaseApi dbApi;

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue, List<DatabaseMeta> dataBaseMetaList) throws Exception {
        StepMeta step = new StepMeta();
        //节点标识
        String stepId = stepValue.getStr("key");

        //节点详细属性
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);

        //节点名称
        String stepName = stepDetail.getStr("stepName");
        // 数据库连接
        String dataSource = stepDetail.getStr("dataSource");
        String tableName = stepDetail.getStr("tableName"); //目标表

        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        String schemaName = dbApi.getSchemaName();

        // Caching is off and lookup failures do not drop rows; of these lookup flags, only
        // failingOnMultipleResults comes from the node.
        int cacheSize = 0; //缓存大小
        boolean cached = false;
        boolean loadingAllDataInCache = false;
        boolean failingOnMultipleResults = stepDetail.getBoolean("failingOnMultipleResults");
        boolean eatingRowOnLookupFailure = false;
        // keyTableData is a JSON array of objects holding sourcefieldname, comparetype and
        // fieldname; a blank string or an empty array leaves no key conditions.
        String keyTableDataStr = stepDetail.getStr("keyTableData");//查询关键字表格 json
        List<KeyLink> keycolumns = new ArrayList<KeyLink>();
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    KeyLink keyLink = new KeyLink();
                    keyLink.setSourceField1(obj.getString("sourcefieldname"));//数据流关键字
                    // comparetype is an index into the common comparator list, and the text of
                    // that entry is stored; getStepConfig maps the text back to the index through
                    // SELECT_COMMON_COMPARATOR_MAP.
                    keyLink.setComparator(
                            EpointBoosterConstant.getSelectCommonComparator().get(obj.getIntValue("comparetype")).getText());//比较
                    keyLink.setTargetField(obj.getString("fieldname"));//表字段
                    keycolumns.add(keyLink);
                }
            }
        }
        // returnTableData rows give the table column, its output name, a default value and the
        // name of the default's type, all kept as strings here.
        String returnTableDataStr = stepDetail.getStr("returnTableData");//获取字段表格 json
        List<ReturnValueLink> valuecolumns = new ArrayList<ReturnValueLink>();
        if (StringUtil.isNotBlank(returnTableDataStr)) {
            JSONArray valueColumnsArray = JsonUtil.jsonToObject(returnTableDataStr, JSONArray.class);
            if (valueColumnsArray != null && !valueColumnsArray.isEmpty()) {
                for (int i = 0; i < valueColumnsArray.size(); i++) {
                    JSONObject obj = valueColumnsArray.getJSONObject(i);
                    ReturnValueLink returnValueLink = new ReturnValueLink();
                    returnValueLink.setReturnValue(obj.getString("fieldname"));//table columns
                    returnValueLink.setReturnValueNewName(obj.getString("newfieldname"));
                    returnValueLink.setReturnValueDefault(obj.getString("defaultvalue"));
                    returnValueLink.setReturnValueDefaultType(obj.getString("defaultvaluetype"));
                    valuecolumns.add(returnValueLink);
                }
            }
        }

        // Same position rule as the other steps: "100.5 40" gives x = round(1020.5) = 1021 and y =
        // 590, and getStepConfig subtracts 920 and 550 again.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);  //920 固定长度
        int y = Math.round(yDouble + 550);

        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        DatabaseMeta dbMeta = dbApi.getDatabaseMeta();

        //当前如果存在相同stepId的step，则删除
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Steps whose object id string equals the node key are removed so the rebuilt step
        // replaces them.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        //判断名称是否有重复
        String[] stepNames = meta.getStepNames();
        // Checked after the old step is removed, so only other steps' names count as clashes; a
        // clash aborts with an exception.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // 创建新组装 并替换掉旧的组装
        String databaseType = dataSource.split(";")[1];
        step = TransAssemblyUtil
                .createDatabaseLookup(meta, plugin, stepName, DxpCommonUtil.changeStringMask(databaseType, schemaName), dbMeta, cacheSize,
                        cached, loadingAllDataInCache, DxpCommonUtil.changeStringMask(databaseType, tableName), DxpCommonUtil.changeKeyLinkMask(databaseType, keycolumns),
                        DxpCommonUtil.changeReturnValueLinkMask(databaseType, valuecolumns), failingOnMultipleResults, eatingRowOnLookupFailure, x, y);
        // The node key becomes the object id, which the hop loop and getStepConfig use to find
        // this step.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        if (null != dataBaseMetaList) {
            dataBaseMetaList.add(dbMeta);
        }
        //设置juntion信息
        List<TransHopMeta> hops = meta.getTransHops();
        // Each hop is taken from a copy, removed and re-added. Hops whose ends carry this step's
        // id are rebuilt to point at the new step; the rest return unchanged.
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);

            if (String.valueOf(fromStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(step, toStep);
            } else if (String.valueOf(toStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);
        }

        return step;
    }

    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        // The meta is left empty, so this step has no connection, table or key fields until
        // createStep rebuilds it.
        DatabaseLookupMeta inputMeta = new DatabaseLookupMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, inputMeta),
                r.getStr("name"), inputMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }

        // No name check is made and hops are not touched here.
        transMeta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // The cast requires the step to carry a DatabaseLookupMeta.
        DatabaseLookupMeta meta = (DatabaseLookupMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();

        //节点名称
        idMap.put("stepName", stepMeta.getName());

        //目标数据库
        DatabaseMeta dbMeta = meta.getDatabaseMeta();
        // Combines the connection, node guid and schema into the data-source string the designer
        // sends back to createStep.
        String dataSource = dsExtendApi.getDataSourceInfo(dbMeta, nodeGuid, meta.getSchemaName());
        idMap.put("dataSource", dataSource);

        //目标表
        idMap.put("tableName", meta.getTableName());
        idMap.put("failingOnMultipleResults", meta.isFailingOnMultipleResults());

        // The key arrays are read in parallel by index and sized by the stream key field array, so
        // the condition and table key arrays must be at least that long.
        int length = meta.getStreamKeyField1().length;

        List<Record> keyList = new ArrayList<Record>();
        for (int i = 0; i < length; i++) {
            Record record = new Record();
            record.put("sourcefieldname", meta.getStreamKeyField1()[i]);
            // Turns the stored comparator text back into its designer index, reversing the lookup
            // made in createStep.
            record.put("comparetype", EpointBoosterConstant.SELECT_COMMON_COMPARATOR_MAP.get(meta.getKeyCondition()[i]));
            record.put("fieldname", meta.getTableKeyField()[i]);
            keyList.add(record);
        }

        List<Record> returnList = new ArrayList<Record>();
        // The return arrays are read in parallel as well and sized by the return value field
        // array; the default type is stored as an int and turned back into its value-meta name.
        length = meta.getReturnValueField().length;
        for (int i = 0; i < length; i++) {
            Record record = new Record();
            record.put("fieldname", meta.getReturnValueField()[i]);
            record.put("newfieldname", meta.getReturnValueNewName()[i]);
            record.put("defaultvalue", meta.getReturnValueDefault()[i]);
            record.put("defaultvaluetype", ValueMetaFactory.getValueMetaName(meta.getReturnValueDefaultType()[i]));
            returnList.add(record);
        }

        // keyTableData is put in as a list and returnTableData as an already serialized string, so
        // once idMap becomes JSON the first is a nested array and the second a string.
        idMap.put("keyTableData", keyList); //关键词
        idMap.put("returnTableData",JsonUtil.objectToJson(returnList)); //输出字段
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        //位置信息
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a new random key, so each call gives it a different
        // key.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        } else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The details are serialized under id, the field createStep parses as the detail record.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
