/*
 * Translates between the page's JSON description of a filter-rows node and the Kettle step and
 * condition tree that stand for it inside a TransMeta. createStep parses the node's key, position
 * and serialized detail and builds a root Condition whose children are the table rows. It then
 * replaces any step holding the same key, rejects a name clash and moves every hop that touched
 * the old step onto the new one. createEasyStep registers a bare step under the key, and
 * getStepConfig reads a step back into the map shape that createStep consumes, using getValueType
 * to invert the page's value-type numbering.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.TransAssemblyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.Condition;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.ValueMetaAndData;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.filterrows.FilterRowsMeta;

/**
 * Stateless: each call reads and writes only the TransMeta and records passed to it, so one
 * instance can serve any number of transformations.
 */
public class FilterRowsStep implements DxpBaseTransStep
{

    /**
     * Builds the filter step from the page record and puts it into meta in place of any earlier
     * step with the same key; dataBaseMetaList is not read here.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue, List<DatabaseMeta> dataBaseMetaList)
            throws Exception
    {
        StepMeta step = new StepMeta();
        // The "key" doubles as the step's object id, and the later removal and hop rewiring match
        // on it; "id" carries the JSON detail rather than an identifier.
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);

        // 获取位置
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // The page coordinates are shifted by fixed offsets that getStepConfig subtracts again,
        // e.g. loc "10.4 -20.6" gives x = round(930.4) = 930 and y = round(529.4) = 529, which
        // reads back as "10 -21".
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        String stepName = stepDetail.getStr("stepName");
        String trueStepname = stepDetail.getStr("trueStepname");
        String falseStepname = stepDetail.getStr("falseStepname");
        // Applied to the root condition only, so it inverts the combined result of all rows; each
        // row has its own "negated" flag further down.
        Boolean outCondition = stepDetail.getBoolean("outCondition");

        String columnTableDataStr = stepDetail.getStr("columnTableData");
        // The root holds no comparison of its own and acts as a container, with one child
        // Condition per table row.
        Condition condition = new Condition();
        if (StringUtil.isNotBlank(columnTableDataStr)) {
            JSONArray columnsArray = JsonUtil.jsonToObject(columnTableDataStr,
                    JSONArray.class);
            // A present but empty array leaves the root with no children and never sets its
            // negation.
            if (columnsArray != null && !columnsArray.isEmpty()) {
                condition.setNegated(outCondition);
                for (int i = 0; i < columnsArray.size(); i++) {
                    Condition con = new Condition();
                    JSONObject obj = columnsArray.getJSONObject(i);
                    // Function and operator are the page's numbers passed straight through as
                    // Condition's integer codes; a missing operator falls back to OPERATOR_NONE.
                    con.setFunction(obj.getInteger("function"));
                    if (obj.getInteger("operator") != null) {
                        con.setOperator(obj.getInteger("operator"));
                    }
                    else {
                        con.setOperator(Condition.OPERATOR_NONE);
                    }
                    con.setLeftValuename(obj.getString("leftValuename"));
                    // A blank right field name is left unset, so a row compares against either a
                    // field or the exact value built below.
                    if (StringUtil.isNotBlank(obj.getString("rightValuename"))) {
                        con.setRightValuename(obj.getString("rightValuename"));
                    }
                    ValueMetaInterface valueMeta = null;
                    ValueMetaAndData data = null;
                    // valueType numbers 0 to 8 pick the value type; getValueType maps them back.
                    // Every value gets the same placeholder meta name "epoint".
                    if (StringUtil.isNotBlank(obj.getInteger("valueType"))) {
                        Integer valueType = obj.getInteger("valueType");
                        switch (valueType) {
                            case 0:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint",
                                        ValueMetaInterface.TYPE_BIGNUMBER);
                                data = new ValueMetaAndData(valueMeta, obj.getBigDecimal("value"));
                                break;
                            case 1:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint",
                                        ValueMetaInterface.TYPE_BINARY);
                                data = new ValueMetaAndData(valueMeta, obj.getBytes("value"));
                                break;
                            case 2:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint",
                                        ValueMetaInterface.TYPE_BOOLEAN);
                                data = new ValueMetaAndData(valueMeta, obj.getBoolean("value"));
                                break;
                            case 3:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint",
                                        ValueMetaInterface.TYPE_DATE);
                                // transFormat is an index into getSelectFormatString(), whose
                                // entry text becomes the conversion mask; for example index 2 uses
                                // the third entry's text. Only the date, integer and number cases
                                // read it.
                                if (StringUtil.isNotBlank(obj.getString("transFormat"))) {

                                    valueMeta.setConversionMask(EpointBoosterConstant.getSelectFormatString()
                                            .get(obj.getIntValue("transFormat")).getText());
                                }
                                data = new ValueMetaAndData(valueMeta, obj.getDate("value"));
                                break;
                            case 4:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint",
                                        ValueMetaInterface.TYPE_INTEGER);
                                if (StringUtil.isNotBlank(obj.getString("transFormat"))) {

                                    valueMeta.setConversionMask(EpointBoosterConstant.getSelectFormatString()
                                            .get(obj.getIntValue("transFormat")).getText());
                                }
                                data = new ValueMetaAndData(valueMeta, obj.getLong("value"));
                                break;
                            case 5:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint",
                                        ValueMetaInterface.TYPE_INET);
                                data = new ValueMetaAndData(valueMeta, obj.getString("value"));
                                break;
                            case 6:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint",
                                        ValueMetaInterface.TYPE_NUMBER);
                                if (StringUtil.isNotBlank(obj.getString("transFormat"))) {

                                    valueMeta.setConversionMask(EpointBoosterConstant.getSelectFormatString()
                                            .get(obj.getIntValue("transFormat")).getText());
                                }
                                data = new ValueMetaAndData(valueMeta, obj.getDouble("value"));
                                break;
                            case 7:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint",
                                        ValueMetaInterface.TYPE_STRING);
                                data = new ValueMetaAndData(valueMeta, obj.getString("value"));
                                break;
                            case 8:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint",
                                        ValueMetaInterface.TYPE_TIMESTAMP);
                                data = new ValueMetaAndData(valueMeta, obj.getTimestamp("value"));
                                break;
                            // An unrecognized valueType leaves data null, so setRightExact below
                            // clears the exact value for that row.
                            default:
                                break;
                        }
                    }
                    else {
                        // Without a valueType the value is kept as a plain string.
                        data = new ValueMetaAndData("epoint", obj.getString("value"));
                    }
                    con.setRightExact(data);
                    con.setNegated(obj.getBoolean("negated"));
                    condition.addCondition(con);
                }
            }
        }
        else {
            // With no table data, the root is negated and given a single AND child with FUNC_EQUAL
            // and no field names set.
            condition.setNegated(true);
            condition.setOperator(Condition.OPERATOR_AND);
            Condition con = new Condition();
            con.setFunction(Condition.FUNC_EQUAL);
            con.setOperator(Condition.OPERATOR_AND);
            con.setNegated(false);
            condition.addCondition(con);
        }

        // 删除相同的key的组件
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Any step already carrying this key is dropped first, so saving a node again replaces it
        // instead of adding a copy.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // 验证步骤名称重复
        String[] stepNames = meta.getStepNames();
        // This runs after the removal, so a node may keep its own name, but any other step with
        // the same name aborts the save before the new step is created.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // 创建组件主体
        step = TransAssemblyUtil.createFilterRows(meta, plugin, stepName, trueStepname, falseStepname, condition, x, y);
        // Reusing the page key as object id lets the next save and getStepConfig find this step
        // again.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 替换连接线
        List<TransHopMeta> hops = meta.getTransHops();
        // Iterates over a copy because removeTransHop changes the TransMeta's own hop list during
        // the loop.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            // Each hop is removed and added again; only hops whose from or to step carries this
            // key are rebuilt, pointing at the new step object in place of the removed one.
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
     * Registers a FilterRowsMeta with default settings under the page's name and key, with no
     * condition, targets or location from the record.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception
    {
        String stepId = r.getStr("key");
        FilterRowsMeta filterRowsMeta = new FilterRowsMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, filterRowsMeta), r.getStr("name"),
                filterRowsMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        // The same-key removal above runs first, so this adds the fresh step instead of keeping an
        // older one with that key.
        transMeta.addOrReplaceStep(step);
        return step;
    }

    /**
     * Rebuilds the page map for an existing filter step; the result has the same "loc", "key" and
     * JSON "id" fields that createStep parses. nodeGuid is not read.
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {
        FilterRowsMeta meta = (FilterRowsMeta) stepMeta.getStepMetaInterface();
        //定义最后的config
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        // 获取组件名称
        idMap.put("stepName", stepMeta.getName());
        idMap.put("trueStepname", meta.getTrueStepname());
        idMap.put("falseStepname", meta.getFalseStepname());
        // The root negation is reported as outCondition, mirroring how createStep applies that
        // flag to the root.
        idMap.put("outCondition", meta.getCondition().isNegated());
        // 获取表格列表数据
        List<Record> columnTableData = new ArrayList<Record>();
        // Only the root's direct children become table rows; deeper nesting is not walked.
        List<Condition> conditions = meta.getCondition().getChildren();
        for (Condition condition : conditions) {
            Record record = new Record();
            record.put("function", condition.getFunction());
            record.put("operator", condition.getOperator());
            record.put("leftValuename", condition.getLeftValuename());
            record.put("rightValuename", condition.getRightValuename());
            // valueType, value and transFormat are written only when the row has an exact value;
            // rows that compare two fields omit them.
            if (condition.getRightExact() != null) {
                record.put("valueType", getValueType(condition.getRightExact().getValueMeta().getType()));
                record.put("value", condition.getRightExact().getValueData());
                // The conversion mask is looked up in SELECT_FORMAT_STRING_MAP to get the
                // transFormat value that createStep resolves back through getSelectFormatString().
                record.put("transFormat", EpointBoosterConstant.SELECT_FORMAT_STRING_MAP
                        .get(condition.getRightExact().getValueMeta().getConversionMask()));
            }
            record.put("negated", condition.isNegated());
            columnTableData.add(record);
        }
        idMap.put("columnTableData", columnTableData);

        // 获取图标url信息
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Undoes the offsets added in createStep, e.g. a stored location of (930, 529) becomes "10
        // -21".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a new random UUID on each call, so its key differs
        // between reads.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // 获取id
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        // The class name is stored so the page record can be routed back to this handler.
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }

    // 将值类型转换为页面使用的类型编号
    private Integer getValueType(int value)
    {
        // Inverse of the valueType switch in createStep; any type not listed falls through and
        // returns 0, the same number as BigNumber.
        Integer valueType = 0;
        switch (value) {
            case ValueMetaInterface.TYPE_NUMBER:
                valueType = 6;
                break;
            case ValueMetaInterface.TYPE_STRING:
                valueType = 7;
                break;
            case ValueMetaInterface.TYPE_DATE:
                valueType = 3;
                break;
            case ValueMetaInterface.TYPE_BOOLEAN:
                valueType = 2;
                break;
            case ValueMetaInterface.TYPE_INTEGER:
                valueType = 4;
                break;
            case ValueMetaInterface.TYPE_BIGNUMBER:
                valueType = 0;
                break;
            case ValueMetaInterface.TYPE_BINARY:
                valueType = 1;
                break;
            case ValueMetaInterface.TYPE_TIMESTAMP:
                valueType = 8;
                break;
            case ValueMetaInterface.TYPE_INET:
                valueType = 5;
                break;
            default:
                break;
        }
        return valueType;
    }

}
