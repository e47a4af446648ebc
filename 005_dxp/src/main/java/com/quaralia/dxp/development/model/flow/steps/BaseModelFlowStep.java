/*
 * Gives every model flow step a shared way to turn a node of the flow diagram into a ModelStepMeta
 * and register it in the job. createFlowStep reads the node's position, name and settings and
 * works out its upstream and downstream step ids. It then calls the subclass hooks getSql,
 * getPrestoSql, getJson and getPrevStepFields in that order, and rejects the step if its field
 * list repeats a name. Finally it replaces any step with the same id in the job and points the
 * job's hops at the new object. The other helpers look up upstream fields from hops or table
 * metadata, find repeated or free field names, and map database type names to four common ones.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableStructApi;
import com.quaralia.dxp.action.development.api.DxpBaseHiveFlowStep;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransHopMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.GetEdcDataUtil;
import com.quaralia.dxp.util.GetEianalyseDataUtil;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 实现了不同类型的步骤，实现createFlowStep通用方法。
 *
 */
public abstract class BaseModelFlowStep implements DxpBaseHiveFlowStep
{
    /**
     * These collaborators are fetched from the component container each time a step object is
     * built, so they must be registered before any step is created.
     */
    protected DxpDevelopmentModelFlowApi api = ContainerFactory.getContainInfo().getComponent(DxpDevelopmentModelFlowApi.class);

    protected DxpModelTableStructApi tableApi = ContainerFactory.getContainInfo().getComponent(DxpModelTableStructApi.class);

    protected DxpDevelopSubassemblyApi subassemblyApi = ContainerFactory.getContainInfo().getComponent(DxpDevelopSubassemblyApi.class);

    protected Logger log;

    {
        // The instance initializer names the logger after the concrete subclass, not after this
        // base class.
        log = Logger.getLogger(this.getClass());
    }

    /**
     * 获取前置字段
     */
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
            List<Record> entrys, List<Record> hops, Record stepDetail) throws Exception
    {
        // The SQL list and stepDetail are ignored here; subclasses that add columns call this and
        // then add their own fields.
        return getPrevStepFields(jobMeta, stepMeta, entrys, hops);
    }

    /**
     * 获取presto sql
     */
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys, List<Record> hops) throws Exception
    {
        // By default the Presto SQL equals the general SQL, so a step with no dialect differences
        // only needs to override getSql.
        return getSql(jobMeta, stepMeta, stepDetail, entrys, hops);
    }

    /**
     * @return 步骤类型
     */
    protected String getStepType()
    {
        return "common";
    }

    protected String getPluginType()
    {
        // A null plugin type is stored on the step unless a subclass overrides this.
        return null;
    }

    /**
     * 根据data创建流程步骤
     */
    @Override
    public ModelStepMeta createFlowStep(ModelTransMeta jobMeta, Record stepValue, List<Record> entrys, List<Record> hops)
            throws Exception {
        // 获取value存储的数据
        String stepId = stepValue.getStr("key");
        // The node's key entry holds the step id, while its id entry holds the step settings as
        // JSON text. When the parsed settings are null, no SQL, fields or algorithm JSON are set.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        // 步骤参数信息
        ModelStepMeta stepMeta = new ModelStepMeta();
        stepMeta.setStepId(stepId);
        // 存储在流程图中的位置。
        String[] locs = stepValue.getStr("loc").split(" ");
        // loc holds x and y separated by one space; each is parsed as a float and stored back as
        // text, so "120 45" is stored as 120.0 and 45.0.
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        stepMeta.setX(String.valueOf(xDouble));
        stepMeta.setY(String.valueOf(yDouble));
        stepMeta.setStepName(stepValue.getStr("name"));
        // 步骤类型
        stepMeta.setStepClassPath(stepValue.getStr("type"));
        // 步骤字段的参数信息。
        stepMeta.setParams(stepDetail);
        // 步骤类型
        stepMeta.setStepType(getStepType());
        // 上下游步骤的guid
        stepMeta.setFromGuid(getFromGuid(stepId, hops, jobMeta));
        // Upstream ids can be several, joined by ';', but only one downstream id is kept.
        stepMeta.setToGuid(getToGuid(stepId, hops, jobMeta));
        // 步骤的原始数据
        stepMeta.setStepValue(stepValue);
        // 插件类型
        stepMeta.setPluginType(getPluginType());
        if (stepDetail != null) {
            // The SQL is produced first because getPrevStepFields receives it; the Presto SQL,
            // algorithm JSON and field list are then built on the same half-built stepMeta.
            List<String> sql = getSql(jobMeta, stepMeta, stepDetail, entrys, hops);
            stepMeta.setSql(sql);
            stepMeta.setPrestosql(getPrestoSql(jobMeta, stepMeta, stepDetail, entrys, hops));
            // 步骤的算法json
            stepMeta.setAlgorithmJson(getJson(jobMeta, stepMeta, stepDetail, entrys, hops));
            List<Record> fields = getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);
            if (fields != null) {
                // getRepeatField returns only names seen more than once, ignoring case. Any
                // non-empty result therefore stops creation with a RuntimeException naming each
                // name and its count, before the step is added to the job.
                Map<String, Integer> map = getRepeatField(fields);
                if (!map.isEmpty()) {
                    StringBuilder error = new StringBuilder("步骤「" + stepMeta.getStepName() + "」存在重复的字段：");
                    for (Map.Entry<String, Integer> entry : map.entrySet()) {
                        if (entry.getValue() > 1) {
                            error.append("「" + entry.getKey() + "」出现了" + entry.getValue() + "次；");
                        }
                    }
                    throw new RuntimeException(error.toString());
                }
            }
            stepMeta.setFields(fields);
        }
        // 先删除重复步骤guid再添加
        List<ModelStepMeta> list = jobMeta.getStepList();
        // Every step already registered under this id is removed first, so creating the same node
        // again replaces its entry instead of adding a second one.
        List<String> stepIds = new ArrayList<String>();
        for (ModelStepMeta step : list) {
            stepIds.add(step.getStepId());
        }
        for (int i = 0; i < stepIds.size(); i++) {
            if (stepId.equals(stepIds.get(i))) {
                jobMeta.removeJobEntry(list.get(i));
            }
        }
        jobMeta.addJobEntry(stepMeta);
        // 根据替换步骤id更改hop里面的参数信息
        List<ModelTransHopMeta> hopList = jobMeta.getHopList();
        // Existing hop objects still point at the replaced step object, so hops whose start or end
        // has this id are switched to the new one.
        for (ModelTransHopMeta hiveTransHopMeta : hopList) {
            if (hiveTransHopMeta.getFromStep().getStepId().equals(stepId)) {
                hiveTransHopMeta.setFromStep(stepMeta);
            }
            if (hiveTransHopMeta.getToStep().getStepId().equals(stepId)) {
                hiveTransHopMeta.setToStep(stepMeta);
            }
        }
        return stepMeta;
    }

    @Override
    public ModelStepMeta createEasyFlowStep(ModelTransMeta jobMeta, Record stepValue)
            throws Exception {
        // Registers a step with only its id, position, name, class path, step type and plugin
        // type. No settings, SQL, fields or neighbour ids are set, while replacement and hop
        // rewiring work as in createFlowStep.
        String stepId = stepValue.getStr("key");
        // 步骤参数信息
        ModelStepMeta stepMeta = new ModelStepMeta();
        stepMeta.setStepId(stepId);
        // 存储在流程图中的位置。
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        stepMeta.setX(String.valueOf(xDouble));
        stepMeta.setY(String.valueOf(yDouble));
        stepMeta.setStepName(stepValue.getStr("name"));
        // 步骤类型
        stepMeta.setStepClassPath(stepValue.getStr("type"));
        // 步骤类型
        stepMeta.setStepType(getStepType());
        // 插件类型
        stepMeta.setPluginType(getPluginType());
        // 先删除重复步骤guid再添加
        List<ModelStepMeta> list = jobMeta.getStepList();
        List<String> stepIds = new ArrayList<String>();
        for (ModelStepMeta step : list) {
            stepIds.add(step.getStepId());
        }
        for (int i = 0; i < stepIds.size(); i++) {
            if (stepId.equals(stepIds.get(i))) {
                jobMeta.removeJobEntry(list.get(i));
            }
        }
        jobMeta.addJobEntry(stepMeta);
        // 根据替换步骤id更改hop里面的参数信息
        List<ModelTransHopMeta> hopList = jobMeta.getHopList();
        for (ModelTransHopMeta hiveTransHopMeta : hopList) {
            if (hiveTransHopMeta.getFromStep().getStepId().equals(stepId)) {
                hiveTransHopMeta.setFromStep(stepMeta);
            }
            if (hiveTransHopMeta.getToStep().getStepId().equals(stepId)) {
                hiveTransHopMeta.setToStep(stepMeta);
            }
        }
        return stepMeta;
    }

    /**
     * 获取上个步骤的guid
     */
    protected String getFromGuid(String stepId, List<Record> hops, ModelTransMeta jobMeta)
    {
        // Joins the from id of every hop that ends at this step, in hop order, with ';'; hops A to
        // C and B to C give A;B for step C.
        StringBuilder fromGuid = new StringBuilder();
        // 上下游步骤的guid通过判断hops来决定
        if (hops != null) {
            boolean first = true;
            for (Record hop : hops) {
                if (stepId.equals(hop.getStr("to"))) {
                    if (first) {
                        first = false;
                    }
                    else {
                        // 多个上游步骤之间用";"分隔
                        fromGuid.append(";");
                    }
                    fromGuid.append(hop.getStr("from"));
                }
            }
        }
        // The job's own hops are consulted only when the given hops list is null or yields no
        // upstream id.
        if (StringUtil.isBlank(fromGuid.toString()) && jobMeta != null) {
            List<ModelTransHopMeta> hopList = jobMeta.getHopList();
            boolean first = true;
            for (ModelTransHopMeta hiveTransHopMeta : hopList) {
                if (hiveTransHopMeta.getToStep().getStepId().equals(stepId)) {
                    if (first) {
                        first = false;
                    }
                    else {
                        fromGuid.append(";");
                    }
                    fromGuid.append(hiveTransHopMeta.getFromStep().getStepId());
                }
            }
        }
        return fromGuid.toString();
    }

    /**
     * 获取下步骤的guid
     */
    protected String getToGuid(String stepId, List<Record> hops, ModelTransMeta jobMeta)
    {
        // Only the first hop leaving this step counts, so a step that feeds two others records
        // just the first target; an empty string means no target was found in either source.
        String toGuid = "";
        // 上下游步骤的guid通过判断hops来决定
        if (hops != null) {
            for (Record hop : hops) {
                if (stepId.equals(hop.getStr("from"))) {
                    toGuid = hop.getStr("to");
                    break;
                }
            }
        }
        if (StringUtil.isBlank(toGuid) && jobMeta != null) {
            List<ModelTransHopMeta> hopList = jobMeta.getHopList();
            for (ModelTransHopMeta hiveTransHopMeta : hopList) {
                if (hiveTransHopMeta.getFromStep().getStepId().equals(stepId)) {
                    toGuid = hiveTransHopMeta.getToStep().getStepId();
                    break;
                }
            }
        }

        return toGuid;
    }

    /**
     * 获取上级节点的信息
     * 
     * @param jobMeta
     * @param stepMeta
     * @return
     * @throws Exception
     * 
     */
    protected List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<Record> entrys,
            List<Record> hops) throws Exception {
        List<Record> preFields = new ArrayList<>();
        // Without entrys the fields come from the job's own metadata; otherwise the api works them
        // out from the given entrys and hops.
        if (entrys == null || entrys.isEmpty()) {
            preFields = jobMeta.getPrevStepFields(stepMeta);
        }
        else {
            preFields = api.getPrevStepFields(jobMeta, stepMeta, entrys, hops);
        }

        return preFields;
    }

    /**
     * 根据表获取对应的字段信息
     * 
     * @param jobMeta
     * @param stepDetail
     * @return
     * @throws Exception
     */
    protected List<Record> getPrevStepFieldsByTable(ModelTransMeta jobMeta, Record stepDetail) throws Exception
    {
        List<Record> fields = new ArrayList<>();
        List<TableStruct> structlist = null;
        try {
            // 如果是edc则另外获取
            if ("3".equals(jobMeta.getModelType())) {
                GetEdcDataUtil util = new GetEdcDataUtil();
                structlist = util.getTableStructs(stepDetail.getStr("tablename"));
            }
            else if ("4".equals(jobMeta.getModelType())) {
                GetEianalyseDataUtil util = new GetEianalyseDataUtil();
                structlist = util.getTableStructs(jobMeta.getPrestodsId(), stepDetail.getStr("tablename"));
            }
            else {
                structlist = tableApi.getTableStructListByTableId(stepDetail.getStr("tableid"));
            }
            // Each column maps to a record with display text, name, a type normalized by getType,
            // and the fieldGuid value as id.
            for (TableStruct tableStruct : structlist) {
                Record record = new Record();
                record.put("text", tableStruct.getFieldchinesename());
                record.put("name", tableStruct.getFieldname());
                record.put("type", getType(tableStruct.getFieldtype()));
                record.put("id", tableStruct.get("fieldGuid"));
                fields.add(record);
            }
        }
        catch (Exception e) {
            // Any failure is printed and swallowed, so the caller gets the fields mapped before
            // the failure, possibly an empty list, and never an exception.
            e.printStackTrace();
        }
        return fields;
    }

    /**
     * 获取上个步骤中存在重复的字段及其重复的次数，
     * 
     * @param list
     *            上级步骤的字段集合
     * @return Map<String,Integer>
     */
    protected Map<String, Integer> getRepeatField(List<Record> list)
    {
        // map counts every lowercased name, and result keeps only the counts above one; for names
        // ID, id and code the result is {id=2}.
        Map<String, Integer> map = new HashMap<>();
        Map<String, Integer> result = new HashMap<>();
        for (Record field : list) {
            if (map.containsKey(StringUtil.toLowerCase(field.getStr("name")))) {
                Integer num = map.get(StringUtil.toLowerCase(field.getStr("name")));
                map.put(StringUtil.toLowerCase(field.getStr("name")), ++num);
            }
            else {
                map.put(StringUtil.toLowerCase(field.getStr("name")), 1);
            }
        }

        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (entry.getValue() > 1) {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        return result;
    }

    protected String getReName(List<String> fields, String fieldName)
    {
        // Matching is exact and case-sensitive. When the name is taken, the suffixes _1, _2 and so
        // on are tried until one is free, so with a and a_1 present, a gives a_2.
        int index = fields.indexOf(fieldName);
        if (index < 0) {
            return fieldName;
        }
        int i = 1;
        String rename = fieldName + "_" + i;
        while (fields.indexOf(rename) >= 0) {
            i++;
            rename = fieldName + "_" + i;
        }
        return rename;
    }

    public JSONObject getJson(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys, List<Record> hops) throws Exception
    {
        // Steps without an algorithm JSON keep this null default.
        return null;
    }

    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys, List<Record> hops) throws Exception
    {
        // A step that does not override this has a null SQL list, and by default its Presto SQL is
        // null too.
        return null;
    }

    public String getType(String type)
    {
        // Names are compared in lowercase, so NVARCHAR2 gives varchar and NUMBER gives integer; a
        // name outside these lists is returned as given, in its original case.
        switch (StringUtil.toLowerCase(type)) {
            case "varchar":
            case "nvarchar":
            case "string":
            case "varchar2":
            case "nvarchar2":
                return "varchar";
            case "integer":
            case "int":
            case "number":
                return "integer";
            case "long":
            case "decimal":
            case "double":
            case "float":
                return "decimal";
            case "timestamp":
            case "date":
            case "datetime":
                return "timestamp";
            default:
                return type;
        }
    }
}
