/*
 * Converts between a front-end node record and a job entry that copies files to HDFS. Both create
 * methods shift the node's loc into job coordinates and remove the entry whose object id matches
 * the node key. The full version reads changeName, fromFilePath, targetFilePath and wildcard from
 * the JSON in "id"; the easy version passes nulls and uses the node name. getStepConfig reverses
 * this: it reads the first source, destination and wildcard from the entry, subtracts the same
 * offsets, and looks up the icon and url by plugin id.
 */
package com.quaralia.dxp.development.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.development.api.DxpBaseFlowStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.JobAssemblyUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.big.data.kettle.plugins.hdfs.job.JobEntryHadoopCopyFiles;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.repository.StringObjectId;

/**
 * 
 * 功能描述: 转换步骤：复制文件到HDFS <br/>
 */
public class HadoopCopyFilesStep implements DxpBaseFlowStep {

    @Override
    public JobEntryCopy createFlowStep(JobMeta jobMeta, Record stepValue, List<DatabaseMeta> dataBaseMetaList)
            throws Exception {
        String stepId = stepValue.getStr("key");
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // getStepConfig subtracts these same offsets, so "12.4 30.6" becomes (1500, 911) and reads
        // back as "12 31".
        int x = Math.round(xDouble + 1488);
        int y = Math.round(yDouble + 880);

        List<JobEntryCopy> steps = jobMeta.getJobCopies();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    jobMeta.removeJobEntry(i);
                }
            }
        }

        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        // The entry name comes from changeName in the settings, not from the node's name field
        // that createEasyFlowStep uses.
        String entryName = stepDetail.get("changeName");
        String fromFilePath = stepDetail.get("fromFilePath");
        String targetFilePath = stepDetail.get("targetFilePath");
        String wildcard = stepDetail.get("wildcard");

        JobEntryCopy trans = JobAssemblyUtil.createHadoopCopyFiles(jobMeta, entryName, fromFilePath, targetFilePath,
                wildcard, x, y);
        trans.setObjectId(new StringObjectId(String.valueOf(stepId)));
        return trans;
    }

    @Override
    public JobEntryCopy createEasyFlowStep(JobMeta jobMeta, Record r) throws Exception {
        String stepId = r.getStr("key");
        String[] locs = r.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 1488);
        int y = Math.round(yDouble + 880);
        
        List<JobEntryCopy> steps = jobMeta.getJobCopies();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0;i < steps.size();i++ ) 
            {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)){ 
                    jobMeta.removeJobEntry(i);
                }
            }
        }
        
        // With null paths and a null wildcard, the entry is created blank and named after the
        // node.
        JobEntryCopy trans = JobAssemblyUtil.createHadoopCopyFiles(jobMeta, r.getStr("name"), null, null, null, x, y);
        
        trans.setObjectId(new StringObjectId(String.valueOf(stepId)));
        
        return trans;
    }
    
    /**
     * 
     * 功能描述: 解析hadoopCopyFiles属性<br/>
     * @return Map<String,Object>
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, JobEntryCopy stepMeta) {
        // The cast requires a JobEntryHadoopCopyFiles entry; any other entry type throws
        // ClassCastException.
        JobEntryHadoopCopyFiles meta = (JobEntryHadoopCopyFiles) stepMeta.getEntry();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        
        // 文件配置信息
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("changeName", stepMeta.getName()); 
        // Only the first element of each array is read; an empty array leaves that key out of the
        // JSON.
        if (meta.source_filefolder.length > 0) {
            // Any EMPTY_SOURCE_URL-0- text in the stored path is stripped before it is sent back;
            // the destination gets the same treatment with EMPTY_DEST_URL-0-.
            idMap.put("fromFilePath", meta.source_filefolder[0].replace("EMPTY_SOURCE_URL-0-", "")); 
        }
        if (meta.destination_filefolder.length > 0) {
            idMap.put("targetFilePath", meta.destination_filefolder[0].replace("EMPTY_DEST_URL-0-", "")); 
        }
        if (meta.wildcard.length > 0) {
            idMap.put("wildcard", meta.wildcard[0]); 
        }
        
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService
                .getSubAssemblyByType(stepMeta.getEntry().getPluginId());
        // The offsets are subtracted from integer coordinates, so fractional node positions come
        // back rounded.
        stepMap.put("loc", (stepMeta.getLocation().x - 1488) + " " + (stepMeta.getLocation().y - 880));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // The key is a new random UUID, not the entry's object id.
        stepMap.put("key", UUID.randomUUID().toString());
        // The settings are nested as a JSON string under id, the same shape createFlowStep parses.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }

}
