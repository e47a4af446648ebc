/*
 * Maps a designer node for a database delete step to a Kettle StepMeta and back. createStep looks
 * up the node's data source through DxpFlowInfoApi and turns its key-table rows into KeyLink
 * conditions. It adapts the schema, table and key names to the database type, builds the step
 * through TransAssemblyUtil, records the connection in the caller's list and re-points hops.
 * createEasyStep adds a bare delete step. getStepConfig turns the DeleteMeta key arrays,
 * connection, table and commit size back into the node JSON that createStep reads.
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
import org.pentaho.di.trans.steps.delete.DeleteMeta;

public class DeleteFieldStep implements DxpBaseTransStep
{
    /**
     * Resolved from the container when the instance is created and shared by every call on this
     * instance.
     */
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);

    /**
     * Instance state that is overwritten with the data source of whichever node createStep is
     * currently handling.
     */
    private DataBaseApi dbApi;

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList)
            throws Exception
    {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");

        // The node's "id" is a JSON string carrying stepName, dataSource, tableName, limitSize and
        // keyTableData.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);

        String stepName = stepDetail.getStr("stepName");
        String dataSource = stepDetail.getStr("dataSource");
        String tableName = stepDetail.getStr("tableName");

        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        // The schema name comes from the data source's API, not from the node, so it follows
        // whatever database the data source points to.
        String schemaName = dbApi.getSchemaName();

        String commitSizeInt = stepDetail.getStr("limitSize");
        String keyTableDataStr = stepDetail.getStr("keyTableData");

        List<KeyLink> keycolumns = new ArrayList<>();
        // keyTableData is optional. A blank value or an empty array produces a delete step with no
        // key conditions.
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    KeyLink keyLink = new KeyLink();
                    keyLink.setSourceField1(obj.getString("sourcefieldname"));
                    // comparetype is an integer index into the common comparator list, and that
                    // entry's text becomes the comparator. An index outside the list makes get
                    // throw.
                    keyLink.setComparator(
                            EpointBoosterConstant.getSelectCommonComparator()
                                    .get(obj.getIntValue("comparetype")).getText());
                    keyLink.setTargetField(obj.getString("fieldname"));
                    keycolumns.add(keyLink);
                }
            }
        }

        // "loc" must be "x y". Each value is shifted by +920 and +550 and rounded, so "0 0"
        // becomes (920, 550).
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        DatabaseMeta dbMeta = dbApi.getDatabaseMeta();

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The step with this key is removed before the duplicate-name check, so keeping the same
        // name on an edited step is allowed.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        String[] stepNames = meta.getStepNames();
        // Any other step with the same name stops the save with a RuntimeException asking the user
        // to rename the step.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // 获取数据源信息
        String databaseType = dataSource.split(";")[1];

        // Schema, table and key-link names are passed through the mask helpers for the database
        // type before the delete step is built with the connection, commit size and position.
        step = TransAssemblyUtil.createDelete(meta, plugin, stepName, dbMeta,
                DxpCommonUtil.changeStringMask(databaseType, schemaName),
                DxpCommonUtil.changeStringMask(databaseType, tableName), commitSizeInt,
                DxpCommonUtil.changeKeyLinkMask(databaseType, keycolumns), x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // The caller may pass null to skip collecting connections. Otherwise every createStep call
        // appends this step's DatabaseMeta, even if the list already holds it.
        if (null != dataBaseMetaList) {
            dataBaseMetaList.add(dbMeta);
        }

        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        // Loops over a copy of the hops. Each hop is removed and re-added, rebuilt from or into
        // the new step when its from-side or to-side has this key, and otherwise re-added as it
        // was.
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
     * Adds a delete step with default DeleteMeta settings under the node's name and key. It has no
     * connection, location or hops, and any step that already has this key is removed first.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r)
            throws Exception
    {
        String stepId = r.getStr("key");
        DeleteMeta deleteMeta = new DeleteMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, deleteMeta), r.getStr("name"), deleteMeta);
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

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {
        // Casting assumes a delete step. Other step types throw ClassCastException.
        DeleteMeta meta = (DeleteMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();

        idMap.put("stepName", stepMeta.getName());
        // keyStream, keyCondition and keyLookup are read at the same index, so they are expected
        // to have equal length. The keyStream length drives the loop.
        int length = meta.getKeyStream().length;

        List<Record> keyList = new ArrayList<Record>();
        for (int i = 0; i < length; i++) {
            Record record = new Record();
            record.put("sourcefieldname", meta.getKeyStream()[i]);
            // The comparator text is mapped back to its integer code, which inverts the list
            // lookup used in createStep.
            record.put("comparetype",
                    EpointBoosterConstant.SELECT_COMMON_COMPARATOR_MAP.get(meta.getKeyCondition()[i]));
            record.put("fieldname", meta.getKeyLookup()[i]);
            keyList.add(record);
        }

        DatabaseMeta dbMeta = meta.getDatabaseMeta();
        // The data source string is rebuilt from the connection, node guid and schema, and
        // createStep later splits it on ';' to get the database type.
        String dataSource = dsExtendApi.getDataSourceInfo(dbMeta, nodeGuid, meta.getSchemaName());

        idMap.put("dataSource", dataSource);
        idMap.put("tableName", meta.getTableName());
        // The commit size is written back as its variable form under "limitSize", the same key
        // that createStep reads.
        idMap.put("limitSize", meta.getCommitSizeVar());

        idMap.put("keyTableData", keyList);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Reverses the +920 and +550 shift from createStep, so a step stored at (920, 550) shows
        // as "0 0".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Steps without an object id get a random UUID key each time this method runs.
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
