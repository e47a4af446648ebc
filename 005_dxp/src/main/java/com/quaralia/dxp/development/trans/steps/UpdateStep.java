/*
 * Converts between an editor node record and a Pentaho update step inside a transformation.
 * createStep parses the node's "id" JSON into table, commit and batch settings plus key-condition
 * and update-column lists, drops any step already stored under the same key, builds the new step
 * through TransAssemblyUtil and reconnects hops that pointed at the old step. createEasyStep
 * registers a bare update step with UpdateMeta defaults under the node key. getStepConfig reads a
 * step back into the map and JSON shape that createStep consumes. Locations are shifted by a fixed
 * offset on the way in and by the same offset on the way out, so a position survives a round trip
 * up to rounding.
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
import org.pentaho.di.trans.steps.update.UpdateMeta;

public class UpdateStep implements DxpBaseTransStep
{

    /**
     * Resolved from the container once, when the instance is constructed; createStep uses it to
     * turn the node's data source string into a database API.
     */
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
    
    /**
     * Reassigned on each createStep call, so calls made on one shared instance overwrite each
     * other's value.
     */
    private DataBaseApi dbApi;
    
    /**
     * Order matters: settings are parsed first, then the old copy of this node is removed before
     * the duplicate-name check, then the step is built, and only then are hops rewired to the new
     * StepMeta.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin,
            Record stepValue, List<DatabaseMeta> dataBaseMetaList) throws Exception
    {
        StepMeta step = new StepMeta();
        
        // "key" is the editor's node identifier; it becomes the step's object id and is how the
        // older copy of the step and its hops are found.
        String stepId = stepValue.getStr("key");
        
        // The node's "id" attribute carries the step settings as a JSON string, not an identifier.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"),Record.class);
        
        // "loc" holds two space-separated numbers; a value with fewer than two parts throws on
        // locs[1], and a non-numeric part throws NumberFormatException.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        
        // Example: loc "10.4 -20.6" gives x = round(930.4) = 930 and y = round(529.4) = 529;
        // getStepConfig subtracts the same offsets and returns "10 -21".
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        
        String stepName = stepDetail.getStr("stepName");
        String dataSource = stepDetail.getStr("dataSource");
        String tableName = stepDetail.getStr("tableName");
        
        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        // The schema comes from the data source's own API, not from the node settings.
        String schemaName = dbApi.getSchemaName();
        
        String commitSizeInt = stepDetail.getStr("commitSize");
        boolean useBatchUpdate = stepDetail.getBoolean("useBatchUpdate");
        boolean skipLookup = stepDetail.getBoolean("skipLookup");
        
        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        // This DatabaseMeta is both attached to the new step and appended to dataBaseMetaList
        // further down.
        DatabaseMeta dbMeta = dbApi.getDatabaseMeta();
        
        //查询条件
        String keyTableDataStr = stepDetail.getStr("keyTableData");
        List<KeyLink> keycolumns = new ArrayList<KeyLink>();
        // A blank string or an empty JSON array leaves keycolumns empty, so the step is built with
        // no key conditions.
        if (StringUtil.isNotBlank(keyTableDataStr))
        {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr,JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty())
            {
                for (int i = 0; i < keyColumnsArray.size(); i++)
                {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    KeyLink keyLink = new KeyLink();
                    keyLink.setSourceField1(obj.getString("sourcefieldname"));
                    // comparetype is an integer index into the comparator item list, and the
                    // item's text is what the step stores; an index outside the list throws.
                    keyLink.setComparator(EpointBoosterConstant.getSelectExtendComparator().get(obj.getIntValue("comparetype")).getText());
                    keyLink.setTargetField(obj.getString("fieldname"));
                    keycolumns.add(keyLink);
                }
            }
        }
        
        //更新字段
        String columnTableDataStr = stepDetail.getStr("columnTableData");
        List<ColumnLink> columns = new ArrayList<ColumnLink>();
        // Same handling as the key list: blank or empty input gives an update step with no
        // columns.
        if (StringUtil.isNotBlank(columnTableDataStr))
        {
            JSONArray columnsArray = JsonUtil.jsonToObject(columnTableDataStr,JSONArray.class);
            if (columnsArray != null && !columnsArray.isEmpty())
            {
                for (int i = 0; i < columnsArray.size(); i++)
                {
                    JSONObject obj = columnsArray.getJSONObject(i);
                    ColumnLink link = new ColumnLink();
                    // getBooleanValue returns false for a missing flag, so isPk and isTime default
                    // to false.
                    link.setIsPk(obj.getBooleanValue("isPk"));
                    link.setIsTime(obj.getBooleanValue("isTime"));
                    link.setSourceField(obj.getString("sourceField"));
                    link.setSourceType(obj.getString("sourceType"));
                    link.setTargetField(obj.getString("targetField"));
                    link.setTargetType(obj.getString("targetType"));
                    columns.add(link);
                }
            }
        }
        
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty())
        {
            for (int i = 0; i < steps.size(); i++)
            {
                // String.valueOf turns a null object id into "null" instead of throwing, so steps
                // without an id simply never match.
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    // Removing the stored copy with this key is what lets the node keep its own
                    // name through the duplicate check below.
                    meta.removeStep(i);
                }
            }
        }
        String[] stepNames = meta.getStepNames();
        // Any remaining step with the same name belongs to another node, and the save is rejected
        // with a duplicate-name error.
        for (String name : stepNames)
        {
            if (name.equals(stepName))
            {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        
        // The database type is the second ";"-separated field of the data source string; for
        // example "a;b;c" yields "b", and a string without ";" throws
        // ArrayIndexOutOfBoundsException.
        String databaseType = dataSource.split(";")[1];
        // Schema, table, key and column names all pass through DxpCommonUtil mask helpers chosen
        // by that database type before the step is built.
        step = TransAssemblyUtil.createUpdate(meta,plugin,stepName,dbMeta,DxpCommonUtil.changeStringMask(databaseType,schemaName),DxpCommonUtil.changeStringMask(databaseType,tableName),commitSizeInt,DxpCommonUtil.changeKeyLinkMask(databaseType,keycolumns),DxpCommonUtil.changeColumnsMask(databaseType,columns),useBatchUpdate,skipLookup,x,y);
        // The editor key becomes the object id, so later saves and the hop pass below can find
        // this step.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // The list is optional; when a caller passes one it collects every connection used by the
        // steps it builds.
        if (null != dataBaseMetaList)
        {
            dataBaseMetaList.add(dbMeta);
        }
        
        List<TransHopMeta> hops = meta.getTransHops();
        // The loop runs over a copy because each hop is removed from and re-added to meta inside
        // it.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++)
        {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and re-added; only a hop with an end matching stepId is rebuilt
            // around the new StepMeta, the others go back unchanged.
            meta.removeTransHop(hop);
            if (String.valueOf(fromStep.getObjectId()).equals(stepId))
            {
                hop = new TransHopMeta(step,toStep);
            }
            else if (String.valueOf(toStep.getObjectId()).equals(stepId))
            {
                hop = new TransHopMeta(fromStep,step);
            }
            meta.addTransHop(hop);
        }
        return step;
    }
    
    /**
     * Adds an update step with UpdateMeta defaults and no connection, named from "name" and keyed
     * by "key"; unlike createStep it runs no name check and leaves hops as they are.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r)
            throws Exception
    {
        String stepId = r.getStr("key");
        
        UpdateMeta updateMeta = new UpdateMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class,updateMeta),
                r.getStr("name"),updateMeta);
        
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty())
        {
            for (int i = 0; i < steps.size(); i++)
            {
                // Any earlier step stored under the same key is dropped first, so the key maps to
                // the new bare step.
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    transMeta.removeStep(i);
                }
            }
        }
        
        transMeta.addOrReplaceStep(step);
        return step;
    }
    
    /**
     * Rebuilds the editor node for an existing step: settings go into a JSON string under "id"
     * using the keys createStep reads, and display data goes into the outer map.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {
        UpdateMeta meta = (UpdateMeta)stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        
        DatabaseMeta dbMeta = meta.getDatabaseMeta();
        // The step's connection, the node guid and the schema are combined into the data source
        // string that createStep later splits and resolves.
        String dataSource = dsExtendApi.getDataSourceInfo(dbMeta,nodeGuid,meta.getSchemaName());
        
        idMap.put("stepName",stepMeta.getName());
        idMap.put("dataSource",dataSource);
        idMap.put("tableName",meta.getTableName());
        // The commit size is read in its variable form, so it stays a string as createStep
        // expects.
        idMap.put("commitSize",meta.getCommitSizeVar());
        idMap.put("useBatchUpdate",meta.useBatchUpdate());
        idMap.put("skipLookup",meta.isSkipLookup());
        
        // 		查询条件
        List<Map<String, Object>> keyLinks = new ArrayList<Map<String, Object>>();
        // Lookup, stream and condition are parallel arrays read at the same index; the loop length
        // is taken from the lookup array.
        String[] targetFields = meta.getKeyLookup();
        String[] sourceFields = meta.getKeyStream();
        String[] comparetypes = meta.getKeyCondition();
        for (int i = 0; i < targetFields.length; i++)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("sourcefieldname",sourceFields[i]);
            // The condition text is mapped back to a comparator value through
            // SELECT_COMMON_COMPARATOR_MAP; text missing from the map yields null.
            map.put("comparetype",EpointBoosterConstant.SELECT_COMMON_COMPARATOR_MAP.get(comparetypes[i]));
            map.put("fieldname",targetFields[i]);
            keyLinks.add(map);
        }
        idMap.put("keyTableData",keyLinks);
        
        List<Map<String, Object>> columnLinks = new ArrayList<Map<String, Object>>();
        targetFields = meta.getUpdateLookup();
        sourceFields = meta.getUpdateStream();
        for (int i = 0; i < targetFields.length; i++)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("sourceField",sourceFields[i]);
            map.put("targetField",targetFields[i]);
            columnLinks.add(map);
        }
        idMap.put("columnTableData",columnLinks);
        
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The node's icon and url come from the subassembly registered for this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        
        // Reverses the offsets added in createStep, so a stored x of 930 becomes 10.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit","edit");
        stepMap.put("icon",subassembly.getIcon());
        stepMap.put("url",subassembly.getUrl());
        stepMap.put("name",stepMeta.getName());
        if (stepMeta.getObjectId() != null)
        {
            stepMap.put("key",stepMeta.getObjectId().toString());
        }
        else
        {
            // A step without an object id gets a fresh random key, so repeated calls return
            // different keys for it.
            stepMap.put("key",UUID.randomUUID().toString());
        }
        stepMap.put("id",JsonUtil.objectToJson(idMap));
        stepMap.put("type",this.getClass().getName());
        
        return stepMap;
    }
    
}
