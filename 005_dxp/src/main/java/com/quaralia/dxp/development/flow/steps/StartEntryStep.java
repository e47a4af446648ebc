/*
 * Converts a flow-editor start node into a Kettle start job entry and back. createFlowStep takes
 * the node key and shifted canvas position, removes the first existing entry with that key as
 * object id, and builds the entry through JobAssemblyUtil. createEasyFlowStep instead builds
 * Kettle's default start entry and adds it to the job itself. getStepConfig turns an entry into
 * node data with icon and url from the subassembly registered for its plugin id, but no property
 * blob.
 */
package com.quaralia.dxp.development.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.development.api.DxpBaseFlowStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.JobAssemblyUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.repository.StringObjectId;

/**
 * 开始
 * 
 */
public class StartEntryStep implements DxpBaseFlowStep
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
        // A fixed 1488/880 offset maps editor coordinates to job coordinates, e.g. "10 20" becomes
        // (1498, 900).
        int x = Math.round(xDouble + 1488);
        int y = Math.round(yDouble + 880);

        // 如果该步骤有之前保存过，先删除重新保存，没有则直接保存
        List<JobEntryCopy> steps = jobMeta.getJobCopies();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    // Only the first entry with a matching id is removed. getJobCopies is the
                    // job's own list, so removing it from jobMeta also takes it out of steps.
                    jobMeta.removeJobEntry(i);
                    break;
                }
            }
        }

        // 创建步骤对象
        JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, x, y);
        start.setObjectId(new StringObjectId(String.valueOf(stepId)));

        return start;
    }

    /**
     * 快速创建 步骤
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

        // 获取步骤id
        String stepId = r.getStr("key");

        // 创建开始步骤对象
        JobEntryCopy start = JobMeta.createStartEntry();
        // No loc is read here, so the entry keeps the default position from createStartEntry;
        // setDrawn marks it as shown on the canvas.
        start.setDrawn(true);
        start.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 如果该步骤有之前保存过，先删除重新保存
        List<JobEntryCopy> steps = jobMeta.getJobCopies();
        // The old copy is removed before the new one is added, so the job does not end up holding
        // two entries with the same id.
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    jobMeta.removeJobEntry(i);
                }
            }
        }
        // Unlike createFlowStep, this path adds the entry to jobMeta before returning it.
        jobMeta.addJobEntry(start);
        return start;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, JobEntryCopy stepMeta) {

        // 构造步骤
        Map<String, Object> stepMap = new HashMap<String, Object>();

        // 图标的URL地址
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getEntry().getPluginId());

        // 输入信息
        stepMap.put("loc", stepMeta.getLocation().x + " " + stepMeta.getLocation().y);
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A new random key is generated on each call, not taken from the entry's object id.
        stepMap.put("key", UUID.randomUUID().toString());
        stepMap.put("type", this.getClass().getName());

        return stepMap;

    }

}
