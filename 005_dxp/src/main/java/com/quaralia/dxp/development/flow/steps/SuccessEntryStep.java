/*
 * Converts a flow-editor success node into a Kettle success job entry and back. Both create
 * methods parse the node's key and canvas position, remove a matching existing entry by object id,
 * and build the entry through JobAssemblyUtil.createSuccess at the shifted position. They carry no
 * other properties. getStepConfig reverses the offset and fills in the icon and url from the
 * subassembly registered for the entry's plugin id.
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
 * 成功 作业步骤的创建与获取
 * 
 */
public class SuccessEntryStep implements DxpBaseFlowStep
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
        // The fixed 1488/880 offset is added here and subtracted in getStepConfig, e.g. "-50.5
        // 12.2" gives (1438, 892) and later reads back as "-50 12"; Math.round turns -1437.5 into
        // 1438.
        int x = Math.round(xDouble + 1488);
        int y = Math.round(yDouble + 880);

        // 如果该步骤有之前保存过，先删除重新保存
        List<JobEntryCopy> steps = jobMeta.getJobCopies();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                // Ids are compared as strings, so an entry without an id matches only the key
                // "null".
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    jobMeta.removeJobEntry(i);
                }
            }
        }

        // 创建步骤对象
        JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, x, y);
        success.setObjectId(new StringObjectId(String.valueOf(stepId)));

        return success;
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

        // 获取步骤id和坐标
        String stepId = r.getStr("key");
        // This path is the same as createFlowStep: same parsing, removal and createSuccess call.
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

        // 创建步骤对象
        JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, x, y);
        success.setObjectId(new StringObjectId(String.valueOf(stepId)));

        return success;
    }

    /**
     * Only location, name and display data are produced; there is no id property blob.
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, JobEntryCopy stepMeta) {

        // 构造步骤
        Map<String, Object> stepMap = new HashMap<String, Object>();

        // 图标的URL地址
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getEntry().getPluginId());

        // 输入信息
        stepMap.put("loc", (stepMeta.getLocation().x - 1488) + " " + (stepMeta.getLocation().y - 880));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // key is a fresh random UUID, not the entry's object id.
        stepMap.put("key", UUID.randomUUID().toString());
        stepMap.put("type", this.getClass().getName());

        return stepMap;

    }

}
