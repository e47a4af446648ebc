/*
 * Converts a flow-editor node into a Kettle transformation job entry and back. createFlowStep
 * parses the node's key and shifted position, removes a matching entry by object id, and passes
 * the parsed JSON property record to JobAssemblyUtil.createTransForDevelop. createEasyFlowStep
 * builds the entry from name and position alone. getStepConfig reads the JobEntryTrans fields into
 * the editor's JSON shape, with positional arguments, named parameters and option flags under
 * editor names. It uses a fixed icon and url.
 */
package com.quaralia.dxp.development.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.development.api.DxpBaseFlowStep;
import com.quaralia.dxp.util.JobAssemblyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entries.trans.JobEntryTrans;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.repository.StringObjectId;

/**
 * 转换 作业步骤的创建与获取
 * 
 */
public class TransEntryStep implements DxpBaseFlowStep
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
        // loc must hold two space-separated numbers, or parsing throws.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 1488);
        // The fixed 1488/880 offset is added here and subtracted in getStepConfig, e.g. "0 0"
        // becomes (1488, 880).
        int y = Math.round(yDouble + 880);

        // 如果该步骤有之前保存过，先删除重新保存，没有则直接保存
        List<JobEntryCopy> steps = jobMeta.getJobCopies();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    // Matching uses the string form of each object id, so an entry without an id
                    // compares as "null".
                    jobMeta.removeJobEntry(i);
                }
            }
        }

        // 获取步骤属性信息
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);

        // 创建步骤对象
        JobEntryCopy trans = JobAssemblyUtil.createTransForDevelop(jobMeta, stepValue.getStr("name"),
                stepValue.getStr("name"), stepDetail, "${Internal.Entry.Current.Directory}", x, y);
        // The step name is passed twice, along with the parsed property record, and the directory
        // is Kettle's ${Internal.Entry.Current.Directory} variable, left for Kettle to resolve
        // when it runs.
        trans.setObjectId(new StringObjectId(String.valueOf(stepId)));

        return trans;
    }

    /**
     * 快速创建 转换步骤
     * 
     * @param jobMeta
     *            作业信息
     * @param r
     *            步骤基本信息
     * @return
     * @throws Exception
     */
    @Override
    public JobEntryCopy createEasyFlowStep(JobMeta jobMeta, Record r) throws Exception {
        // 获取步骤id和坐标
        String stepId = r.getStr("key");
        // Quick creation reads only key, loc and name; no property record is parsed.
        String[] locs = r.getStr("loc").split(" ");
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

        // Same name and directory arguments as createFlowStep, but through createTrans with no
        // property record.
        JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, r.getStr("name"), r.getStr("name"),
                "${Internal.Entry.Current.Directory}", x, y);
        trans.setObjectId(new StringObjectId(String.valueOf(stepId)));

        return trans;
    }

    /**
     * The cast throws ClassCastException for any entry that is not a JobEntryTrans.
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, JobEntryCopy stepMeta) {

        // 获取步骤
        JobEntryTrans meta = (JobEntryTrans) stepMeta.getEntry();

        // 构造步骤
        Map<String, Object> stepMap = new HashMap<String, Object>();
        // 输入信息
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("changeName", stepMeta.getName());
        // 参数
        List<Map<String, Object>> argument = new ArrayList<Map<String, Object>>();
        // Each positional argument becomes a one-key map under "argument", in array order.
        for (int i = 0; i < meta.arguments.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("argument", meta.arguments[i]);
            argument.add(map);
        }
        idMap.put("argument", argument);
        // 变量
        List<Map<String, Object>> namedParam = new ArrayList<Map<String, Object>>();
        // parameterFieldNames and parameterValues are indexed by the parameters position, so each
        // must be at least as long as parameters or this loop throws.
        for (int i = 0; i < meta.parameters.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("namedParam", meta.parameters[i]);
            map.put("flowName", meta.parameterFieldNames[i]);
            map.put("value", meta.parameterValues[i]);
            namedParam.add(map);
        }
        idMap.put("namedParam", namedParam);
        // Kettle flags are renamed for the editor, e.g. execPerRow becomes executedEachInputRow
        // and argFromPrevious becomes copyPreResultToPosition.
        idMap.put("executedEachInputRow", meta.execPerRow);
        idMap.put("clearRowsBeforeExec", meta.clearResultRows);
        idMap.put("clearFileListBeforeExec", meta.clearResultFiles);
        idMap.put("waitForRemoteEnd", meta.waitingToFinish);
        idMap.put("localAndRemoteEnd", meta.followingAbortRemotely);
        idMap.put("copyPreResultToPosition", meta.argFromPrevious);
        idMap.put("copyPreResultToNamed", meta.paramsFromPrevious);
        idMap.put("passAllValues", meta.isPassingAllParameters());

        // Subtracting the offset restores editor coordinates.
        stepMap.put("loc", (stepMeta.getLocation().x - 1488) + " " + (stepMeta.getLocation().y - 880));
        stepMap.put("edit", "edit");
        // Icon and url are fixed strings, not looked up by plugin id.
        stepMap.put("icon", "images/icon/trans-icon.png");
        stepMap.put("url", "dxp/development/flowchangeproperty");
        stepMap.put("name", stepMeta.getName());
        // key is a fresh random UUID on every call, not the entry's object id.
        stepMap.put("key", UUID.randomUUID().toString());
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;

    }
}
