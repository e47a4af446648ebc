/*
 * Converts a flow-editor node into a Kettle simple-evaluation job entry and back. createFlowStep
 * reads the node's key, canvas position and JSON property blob, drops an existing entry with the
 * same object id, builds the entry through JobAssemblyUtil and stamps the key on it as its object
 * id. createEasyFlowStep takes the same path with fixed settings. getStepConfig reverses it,
 * writing the entry's settings under the JSON keys createFlowStep reads. The mask is kept in the
 * entry as text but carried in the node as a list index, which maskIndex recovers.
 */
package com.quaralia.dxp.development.flow.steps;

import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpBaseFlowStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.JobAssemblyUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entries.simpleeval.JobEntrySimpleEval;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.repository.StringObjectId;

public class SimpleEvalEntryStep implements DxpBaseFlowStep
{

    /**
     * 创建 作业步骤
     * 
     * @param jobMeta
     *            作业信息
     * @param stepValue
     *            步骤基本信息
     * @return
     * @throws Exception
     */
    @Override
    public JobEntryCopy createFlowStep(JobMeta jobMeta, Record stepValue, List<DatabaseMeta> dataBaseMetaList)
            throws Exception {
        // 获取步骤id和坐标
        String stepId = stepValue.getStr("key");
        // loc must hold two space-separated numbers: fewer parts throw
        // ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // Editor coordinates are shifted by a fixed 1488/880 offset and rounded, e.g. "100.4
        // -20.6" gives x 1588 and y 859; getStepConfig subtracts the offset again, so this
        // position comes back as "100 -21".
        int x = Math.round(xDouble + 1488);
        int y = Math.round(yDouble + 880);

        // 如果该步骤有之前保存过，先删除重新保存，没有则直接保存
        List<JobEntryCopy> steps = jobMeta.getJobCopies();
        // Entries are matched on the string form of their object id, so an entry without an id
        // compares as "null".
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    jobMeta.removeJobEntry(i);
                }
            }
        }

        // 获取步骤属性信息
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        // valueType picks the name source: 1 takes variableName, while 0 and any other value take
        // fieldName.
        int valuetype = stepDetail.getInt("valueType");
        String fieldOrVariableName = null;
        if (0 == valuetype) {
            fieldOrVariableName = stepDetail.getStr("fieldName");
        }
        else if (1 == valuetype) {
            fieldOrVariableName = stepDetail.getStr("variableName");
        }
        else {
            fieldOrVariableName = stepDetail.getStr("fieldName");
        }
        int fieldType = stepDetail.getInt("fieldType");
        // All three success conditions are passed on as received, whatever fieldType is.
        String successNumberCondition = stepDetail.getStr("successNumberCondition");
        String successStringCondition = stepDetail.getStr("successStringCondition");
        String successBooleanCondition = stepDetail.getStr("successBooleanCondition");
        String maskValue = stepDetail.getStr("mask");
        String maxValue = stepDetail.getStr("maxValue");
        String minValue = stepDetail.getStr("minValue");
        String mask = null;
        // mask arrives as an index into the shared mask list, not as text: "2" becomes the text of
        // item 2. A non-numeric value throws NumberFormatException, an index outside the list
        // throws IndexOutOfBoundsException, and a blank value leaves mask null.
        if (StringUtil.isNotBlank(maskValue)) {
            List<SelectItem> items = EpointBoosterConstant.getSimpleEvalentryMask();
            mask = items.get(Integer.valueOf(maskValue)).getText();
        }

        // This flag is not read from the node and is always passed as false.
        boolean successwhenvarset = false;
        String comparevalue = stepDetail.getStr("comparevalue");

        // 创建步骤对象
        JobEntryCopy trans = JobAssemblyUtil.createSimpleEval(jobMeta, stepValue.getStr("name"), valuetype,
                fieldOrVariableName, fieldType, mask, successwhenvarset, successNumberCondition, successStringCondition,
                successBooleanCondition, comparevalue, maxValue, minValue, x, y);
        // The key becomes the object id that the removal loop matches on the next save.
        trans.setObjectId(new StringObjectId(String.valueOf(stepId)));

        return trans;
    }

    /**
     * 快速创建 步骤
     * 
     * @param jobMeta
     *            作业信息
     * @param stepValue
     *            步骤基本信息
     * @return
     * @throws Exception
     */
    @Override
    public JobEntryCopy createEasyFlowStep(JobMeta jobMeta, Record stepValue) throws Exception {

        // 获取步骤id和坐标

        String stepId = stepValue.getStr("key");
        // Only key, loc and name are read here; createSimple_Eval gets fixed zero, null and false
        // settings instead of values from a property blob.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 1488);
        int y = Math.round(yDouble + 880);

        // 如果该步骤有之前保存过，先删除重新保存，没有则直接保存
        List<JobEntryCopy> steps = jobMeta.getJobCopies();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    jobMeta.removeJobEntry(i);
                }
            }
        }

        // 创建步骤对象
        JobEntryCopy trans = JobAssemblyUtil.createSimple_Eval(jobMeta, stepValue.getStr("name"), 0, null, 0, false, 0,
                null, x, y);
        trans.setObjectId(new StringObjectId(String.valueOf(stepId)));

        return trans;
    }

    /**
     * The cast throws ClassCastException for any entry that is not a JobEntrySimpleEval. Both
     * fieldName and variableName are written, so either valueType can be restored.
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, JobEntryCopy stepMeta) {

        // 获取步骤
        JobEntrySimpleEval meta = (JobEntrySimpleEval) stepMeta.getEntry();

        // 构造步骤
        Map<String, Object> stepMap = new HashMap<String, Object>();
        // 输入信息
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("changeName", stepMeta.getName());
        idMap.put("valueType", meta.valuetype);
        idMap.put("fieldName", meta.getFieldName());
        idMap.put("variableName", meta.getVariableName());
        idMap.put("fieldType", meta.fieldtype);
        idMap.put("successNumberCondition", meta.successnumbercondition);
        idMap.put("successStringCondition", meta.successcondition);
        idMap.put("successBooleanCondition", meta.successbooleancondition);
        idMap.put("comparevalue", meta.getCompareValue());
        // The stored mask text is turned back into its index, e.g. the text of item 2 gives "2";
        // unmatched text gives null, which createFlowStep treats as no mask.
        idMap.put("mask", maskIndex(meta.getMask()));
        idMap.put("maxValue", meta.getMaxValue());
        idMap.put("minValue", meta.getMinValue());

        // 图标的URL地址
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getEntry().getPluginId());

        // 存入步骤数据
        stepMap.put("loc", (stepMeta.getLocation().x - 1488) + " " + (stepMeta.getLocation().y - 880));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // key is a fresh random UUID on every call rather than the entry's object id.
        stepMap.put("key", UUID.randomUUID().toString());

        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;

    }

    /**
     * Returns, as a string, the index of the first option whose text equals mask; a null mask or
     * no match gives null.
     */
    private static String maskIndex(String mask) {
        List<SelectItem> items = EpointBoosterConstant.getSimpleEvalentryMask();
        for (int i = 0; i < items.size(); i++) {
            if (mask != null && mask.equals(items.get(i).getText())) {
                return String.valueOf(i);
            }
        }
        return null;
    }
}
