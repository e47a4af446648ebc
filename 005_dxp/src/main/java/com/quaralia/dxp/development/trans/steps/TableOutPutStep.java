/*
 * Converts a table-output node of the designer into a Kettle step and back. createStep parses the
 * node's JSON detail with defaults for optional entries, resolves the database through
 * flowInfoApi, replaces the step with the same key, checks the name, adapts schema, table and
 * column names to the database type and builds the step through
 * TransAssemblyUtil.createTableOutput before reattaching its hops. getStepConfig reverses this and
 * turns the meta's parallel field arrays back into column links.
 */
package com.quaralia.dxp.development.trans.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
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
import org.pentaho.di.trans.steps.tableoutput.TableOutputMeta;

public class TableOutPutStep implements DxpBaseTransStep
{
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);

    /**
     * Holds the database API resolved by the latest createStep call on this instance; its schema
     * name becomes the target schema.
     */
    private DataBaseApi dbApi;

    /**
     * Reads from the id JSON: stepName, dataSource, tableName, commitSize, the flags isTruncate,
     * specifyFields, isBatchInsert and tableNameInField, plus tableNameField and columnLinkList as
     * a JSON array of ColumnLink.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList)
            throws Exception
    {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String dataSource = stepDetail.getStr("dataSource");
        String tableName = stepDetail.getStr("tableName");
        // Falls back to 100 when commitSize is missing or blank, so an empty form field still
        // gives a batch size.
        int commitSize = 100;
        if (StringUtil.isNotBlank(stepDetail.getStr("commitSize"))) {
            commitSize = stepDetail.getInt("commitSize");
        }
        boolean isTruncate = stepDetail.getBoolean("isTruncate");
        boolean specifyFields = stepDetail.getBoolean("specifyFields");
        boolean isBatchInsert = stepDetail.getBoolean("isBatchInsert");
        // Defaults to false when the entry is missing or blank instead of being parsed.
        boolean tableNameInField = false;
        if (StringUtil.isNotBlank(stepDetail.getStr("tableNameInField"))) {
            tableNameInField = stepDetail.getBoolean("tableNameInField");
        }

        String tableNameField = stepDetail.getStr("tableNameField");

        String columnStr = stepDetail.getStr("columnLinkList");
        // Starts as an empty list, so a blank columnLinkList yields an empty mapping rather than
        // null.
        List<ColumnLink> columns = new ArrayList<>();
        if (StringUtil.isNotBlank(columnStr)) {
            columns = JsonUtil.jsonToList(columnStr, ColumnLink.class);
        }
        // loc "0 0" maps to canvas position 920,550; getStepConfig subtracts the same amounts.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        DatabaseMeta dbMeta = dbApi.getDatabaseMeta();

        // 移除步骤
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Removes the old step with this key before the duplicate-name scan, so re-saving the same
        // step does not clash with itself.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        //重复步骤名称
        String[] stepNames = meta.getStepNames();
        // Any other step already using stepName stops the save with an exception.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        //处理模式
        String databaseType = dataSource.split(";")[1];
        // databaseType, the second ;-separated part of dataSource, drives changeStringMask for the
        // schema and table name and changeColumnsMask for the column links before they reach
        // createTableOutput.
        step = TransAssemblyUtil.createTableOutput(meta, plugin, stepName, dbMeta,
                DxpCommonUtil.changeStringMask(databaseType, dbApi.getSchemaName()), commitSize, isTruncate,
                specifyFields, isBatchInsert, DxpCommonUtil.changeColumnsMask(databaseType, columns),
                DxpCommonUtil.changeStringMask(databaseType, tableName), tableNameInField, tableNameField, x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // The caller may pass null when it does not collect connections.
        if (null != dataBaseMetaList) {
            dataBaseMetaList.add(dbMeta);
        }
        //重置步骤连线
        List<TransHopMeta> hops = meta.getTransHops();
        // Works on a copy because the loop removes and re-adds hops on meta. Hops touching the
        // replaced step are rebuilt against the new StepMeta and the rest are re-added unchanged,
        // so the number of hops stays the same.
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            // 更新步骤连线,对新建步骤进行多对多关系处理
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
     * Registers a step with default TableOutputMeta under the given key and name after dropping
     * any older step with that key; no database or hops are set.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r)
    {
        // 步骤key
        String stepId = r.getStr("key");
        TableOutputMeta outPutMeta = new TableOutputMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, outPutMeta), r.getStr("name"),
                outPutMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 修改步骤时,移除该步骤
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
        TableOutputMeta meta = (TableOutputMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();

        // The connection and the meta's schema name go to dsExtendApi, and the result is stored as
        // dataSource for createStep to read back.
        DatabaseMeta dbMeta = meta.getDatabaseMeta();
        String dataSource = dsExtendApi.getDataSourceInfo(dbMeta, nodeGuid, meta.getSchemaName());
        idMap.put("stepName", stepMeta.getName());
        idMap.put("dataSource", dataSource);
        idMap.put("tableName", meta.getTableName());
        idMap.put("commitSize", meta.getCommitSize());
        idMap.put("isTruncate", meta.truncateTable());
        idMap.put("specifyFields", meta.specifyFields());
        idMap.put("isBatchInsert", meta.useBatchUpdate());
        idMap.put("tableNameInField", meta.isTableNameInField());
        idMap.put("tableNameField", meta.getTableNameField());

        //映射关系
        List<ColumnLink> linkList = new ArrayList<>();
        // Pairs index i of the database fields with index i of the stream fields, bounded by the
        // database array: targets [id, name] and sources [uid, uname] give the links uid to id and
        // uname to name.
        String[] targetFields = meta.getFieldDatabase();
        String[] sourceFields = meta.getFieldStream();
        for (int i = 0; i < targetFields.length; i++) {
            ColumnLink link = new ColumnLink();
            link.setSourceField(sourceFields[i]);
            link.setTargetField(targetFields[i]);
            linkList.add(link);
        }
        idMap.put("columnLinkList", linkList);

        //查询subassemblyType
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Undoes the 920/550 shift applied in createStep.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a random UUID key, which no existing step's id will
        // match on a later createStep.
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
