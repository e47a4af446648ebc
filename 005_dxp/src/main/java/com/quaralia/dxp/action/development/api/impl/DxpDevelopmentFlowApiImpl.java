/*
 * Converts a JSON graph design into Pentaho Kettle jobs and back, and drives editing, debugging,
 * saving and publishing of those jobs. The design holds nodeDataArray (steps), linkDataArray
 * (hops) and an optional property record with a name and named parameters. createJobMeta turns
 * each node into a job entry by instantiating the DxpBaseFlowStep class named in its type, then
 * stores the JobMeta in the shared DxpDevelopmentCache.jobList under the flow guid. The
 * incremental edit methods only read that cached JobMeta, so initJobCache, debugFlow or publishJob
 * must have run for the guid first; getJobConfig performs the reverse mapping.
 */
package com.quaralia.dxp.action.development.api.impl;

import com.alibaba.fastjson.JSON;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpBaseFlowStep;
import com.quaralia.dxp.action.development.api.DxpDevelopmentFlowApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpTaskInfo;
import com.quaralia.dxp.node.service.DxpTaskInfoService;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.DxpFileUtil;
import com.quaralia.dxp.util.DxpKettleDebugUtil;
import com.quaralia.dxp.util.JobAssemblyUtil;
import com.quaralia.dxp.websocket.DxpPushKettleLog;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;
import com.quaralia.third.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.parameters.UnknownParamException;
import org.pentaho.di.job.JobHopMeta;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Component
@Service
public class DxpDevelopmentFlowApiImpl implements DxpDevelopmentFlowApi
{

    /**
     * Never returns null: a missing row and a failed lookup both yield an empty DxpFlowInfo, so
     * callers cannot tell the two apart. The finally block closes the service on every path,
     * including the early return in the catch.
     */
    @Override
    public DxpFlowInfo getDxpFlowInfoByFlowGuid(String flowGuid) {
        DxpFlowInfo info = null;
        DxpTaskInfoService service = null;
        try {
            service = new DxpTaskInfoService();
            info = service.getDxpFLowInfoByFlowGuid(flowGuid);
            if (null == info) {
                info = new DxpFlowInfo();
            }
        }
        catch (Exception e) {
            info = new DxpFlowInfo();
            e.printStackTrace();
            return info;
        }
        finally {
            if (null != service) {
                service.close();
            }
        }
        return info;
    }

    /**
     * A blank flow config gives a job carrying only the name and no parameters; otherwise the full
     * design is parsed. The result replaces any cached JobMeta for the row guid; a parse failure
     * is only printed and leaves the previous cache entry in place.
     */
    @Override
    public void initJobCache(DxpFlowInfo flowInfo) {
        DxpTaskInfoService service = null;
        FrameAttachInfoNewService9 attachService = null;
        JobMeta meta = null;
        try {
            if (StringUtil.isBlank(flowInfo.getFlowConfig())) {
                meta = JobAssemblyUtil.createJobMeta(flowInfo.getFlowName(), null);
            }
            else {
                meta = createJobMeta(flowInfo.getFlowConfig(), flowInfo.getRowGuid(), flowInfo.getFlowName());
            }
            // createJobMeta already caches its result; this put is what caches the job built in
            // the blank-config branch.
            DxpDevelopmentCache.jobList.put(flowInfo.getRowGuid(), meta);
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            if (null != service) {
                service.close();
            }
            if (null != attachService) {
                attachService.getDao().close();
            }

        }
    }

    /**
     * Throws for a blank config, otherwise builds entries first and hops second, because hops are
     * resolved by node key through entryMap. The finished JobMeta is cached under flowGuid, so
     * debugFlow and publishJob also refresh the cache as a side effect.
     */
    private JobMeta createJobMeta(String flowConfig, String flowGuid, String flowName)
            throws Exception {
        if (StringUtil.isBlank(flowConfig)) {
            throw new RuntimeException("转换配置数据缺失");
        }
        // The nodeDataArray and linkDataArray values are read as strings and parsed a second time
        // into record lists.
        Record r = JsonUtil.jsonToObject(flowConfig, Record.class);

        List<Record> entrys = JsonUtil.jsonToList(r.getStr("nodeDataArray"), Record.class);
        List<Record> hops = JsonUtil.jsonToList(r.getStr("linkDataArray"), Record.class);
        Map<String, String> paramterValues = new HashMap<String, String>();
        // When a property record is present, its changeName replaces the flowName argument
        // unconditionally, even when the caller passed a different name.
        if (null != r.get("property")) {
            String propertyStr = r.getStr("property");
            Record property = JsonUtil.jsonToObject(propertyStr, Record.class);
            flowName = property.getStr("changeName");
            String paramDataStr = property.getStr("paramData");
            if (StringUtil.isNotBlank(paramDataStr)) {
                List<Record> params = JsonUtil.jsonToList(paramDataStr, Record.class);
                for (Record record : params) {
                    // Parameters without a name are skipped; when two rows share a name, the later
                    // default wins because the map put overwrites.
                    if (StringUtil.isNotBlank(record.get("namedParamField"))) {
                        paramterValues.put(record.get("namedParamField"), record.get("defaultValueField"));
                    }
                }
            }
        }
        JobMeta jobMeta = JobAssemblyUtil.createJobMeta(flowName, paramterValues);
        List<DatabaseMeta> dataBaseMetaList = new ArrayList<DatabaseMeta>();
        Map<String, JobEntryCopy> entryMap = new HashMap<String, JobEntryCopy>();
        // Each node's type is a class name. Nodes with an id use the full createFlowStep, which
        // may add connections to dataBaseMetaList; nodes without an id use createEasyFlowStep. If
        // the class cannot be loaded, a bare JobEntryCopy is still registered under the key, so
        // hops that point at it still resolve.
        for (Record entryValue : entrys) {
            DxpBaseFlowStep baseStep = getStepObject(entryValue.getStr("type"));
            String key = entryValue.getStr("key");
            JobEntryCopy entry = new JobEntryCopy();
            if (baseStep != null) {
                if (StringUtil.isNotBlank(entryValue.getStr("id"))) {
                    entry = baseStep.createFlowStep(jobMeta, entryValue, dataBaseMetaList);
                }
                else {
                    entry = baseStep.createEasyFlowStep(jobMeta, entryValue);
                }
            }
            // Node keys must be unique; a repeated key overwrites the earlier entry, and hops then
            // attach to the later one.
            entryMap.put(key, entry);
        }
        // Connections are set only after every step has run, because steps append to the shared
        // list while they are being created.
        jobMeta.setDatabases(dataBaseMetaList);
        for (Record hop : hops) {
            JobEntryCopy from = entryMap.get(hop.getStr("from"));
            JobEntryCopy to = entryMap.get(hop.getStr("to"));
            String fromType = from.getName();
            String hotType = hop.getStr("type");
            // For example, a hop typed wrong always passes false, false. A main hop whose source
            // entry is named START passes true, true, and any other main hop passes false, true.
            // getJobConfig maps error hops back to wrong, so both mappings must change together.
            if ("wrong".equals(hotType)) {
                JobAssemblyUtil.createJobHop(jobMeta, from, to, false, false);
            }
            else {
                JobAssemblyUtil.createJobHop(jobMeta, from, to, "start".equalsIgnoreCase(fromType), true);
            }
        }
        DxpDevelopmentCache.jobList.put(flowGuid, jobMeta);
        return jobMeta;

    }

    /**
     * Loads the class without running its static initializers and needs a public no-argument
     * constructor. Returns null for a blank name, a class that cannot be loaded, a class that does
     * not implement DxpBaseFlowStep, or a failed instantiation; each call creates a new instance.
     */
    private DxpBaseFlowStep getStepObject(String classPath) {
        DxpBaseFlowStep baseStep = null;
        if (StringUtil.isNotBlank(classPath)) {
            Class<?> obj = null;
            try {
                obj = Class.forName(classPath, false, DxpDevelopmentFlowApiImpl.class.getClassLoader());
                if (DxpBaseFlowStep.class.isAssignableFrom(obj)) {
                    baseStep = (DxpBaseFlowStep) obj.newInstance();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return baseStep;
    }

    /**
     * Adds one entry to the cached job for flowGuid; a type that resolves to no step class does
     * nothing.
     */
    @Override
    public void createEasyStep(Record r, String flowGuid)
            throws Exception {
        DxpBaseFlowStep baseStep = getStepObject(r.getStr("type"));
        JobMeta meta = DxpDevelopmentCache.jobList.get(flowGuid);
        if (baseStep != null) {
            baseStep.createEasyFlowStep(meta, r);
        }
    }

    /**
     * Both ends are matched by comparing each entry's object id, as a string, with the given ids;
     * if several entries share an id, the last one wins. Any existing hop between the pair is
     * removed before a new one is created, so repeating the call never leaves duplicate hops; if
     * either end is missing, nothing changes.
     */
    @Override
    public void createEasyJobHop(String fromId, String toId, String flowGuid)
            throws Exception {
        JobMeta meta = DxpDevelopmentCache.jobList.get(flowGuid);
        List<JobEntryCopy> steps = meta.getJobCopies();
        JobEntryCopy fromStep = null;
        JobEntryCopy toStep = null;
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (fromId.equals(String.valueOf(steps.get(i).getObjectId()))) {
                    fromStep = steps.get(i);
                }
                if (toId.equals(String.valueOf(steps.get(i).getObjectId()))) {
                    toStep = steps.get(i);
                }
            }
        }
        JobHopMeta hop = null;
        if (null != fromStep && null != toStep) {
            hop = meta.findJobHop(fromStep, toStep);
            if (null != hop) {
                meta.removeJobHop(hop);
            }
            JobAssemblyUtil.createJobHop(meta, fromStep, toStep, true, true);
        }
    }

    /**
     * A type of main or wrong means the record is a link, and only the first hop whose end ids
     * match from and to is removed. Any other type is treated as a node: its entry is removed by
     * key, then every hop touching that key is removed too.
     */
    @Override
    public void deleteStepOrHop(Record r, String flowGuid)
            throws Exception {
        String type = r.getStr("type");
        if (StringUtil.isNotBlank(type)) {
            JobMeta jobMeta = DxpDevelopmentCache.jobList.get(flowGuid);
            if ("main".equals(type) || "wrong".equals(type)) {
                String from = r.getStr("from");
                String to = r.getStr("to");
                List<JobHopMeta> hops = jobMeta.getJobhops();
                for (JobHopMeta hop : hops) {
                    if (String.valueOf(hop.getFromEntry().getObjectId()).equals(from)
                            && String.valueOf(hop.getToEntry().getObjectId()).equals(to)) {
                        jobMeta.removeJobHop(hop);
                        // Stopping after the first removal also avoids continuing a for-each loop
                        // over a list that has just been changed.
                        break;
                    }
                }
            }
            else {
                String stepId = r.getStr("key");
                List<JobEntryCopy> steps = jobMeta.getJobCopies();
                if (null != steps && !steps.isEmpty()) {
                    for (int i = 0; i < steps.size(); i++) {
                        if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                            // Removal is by index, so the search stops at the first matching
                            // entry.
                            jobMeta.removeJobEntry(i);
                            break;
                        }
                    }
                }
                List<JobHopMeta> hops = jobMeta.getJobhops();
                // Iterates over a copy in case getJobhops returns the live list, which
                // removeJobHop changes inside the loop. Hops still reference the removed entry
                // object, so their ids can be compared after the removal above.
                List<JobHopMeta> hopsNew = new ArrayList<JobHopMeta>();
                hopsNew.addAll(hops);
                for (JobHopMeta hop : hopsNew) {
                    if (String.valueOf(hop.getFromEntry().getObjectId()).equals(stepId)
                            || String.valueOf(hop.getToEntry().getObjectId()).equals(stepId)) {
                        jobMeta.removeJobHop(hop);
                    }
                }

            }
        }
    }

    /**
     * Builds the job from the unsaved design and writes main.kjb plus one .ktr per task into
     * jobtemp/<flowGuid>/ under the deployed war path. It then hands that directory to
     * DxpKettleDebugUtil. Failures are not rethrown: the exception message is broadcast over the
     * log websocket with a fixed toUserGuid of "1".
     */
    @Override
    public void debugFlow(String designData, String flowGuid, String flowName, String sessionId, int port,
            String batchNum, String hdpType, String livyPath, int xms, int xmx) {
        try {
            JobMeta jobMeta = createJobMeta(designData, flowGuid, flowName);
            String path = ClassPathUtil.getDeployWarPath() + "jobtemp" + File.separator + flowGuid + File.separator;
            String fileName = "main.kjb";
            createKjbToTempFile(jobMeta, flowGuid, path, fileName, true);
            DxpKettleDebugUtil.execute(path, fileName, flowGuid, sessionId, port, batchNum, hdpType, livyPath, xms,
                    xmx);
        }
        catch (Exception e) {
            e.printStackTrace();
            Map<String, Object> messageMap = new HashMap<String, Object>();
            messageMap.put("toUserGuid", "1");
            messageMap.put("content", e.getMessage());
            DxpPushKettleLog.BroadMsg(JSON.toJSON(messageMap));
        }
    }

    /**
     * Deletes the whole target path first, so files from an earlier run never mix with the new
     * ones. It then writes the job XML as UTF-8. When createTrans is set, it also copies every
     * task's stored transformation attachment into the same directory.
     */
    private void createKjbToTempFile(JobMeta jobMeta, String flowGuid, String path, String fileName,
            boolean createTrans)
                    throws Exception {
        FileManagerUtil.deleteFile(path);

        InputStream in = null;
        try {
            String transMetaXml = jobMeta.getXML();
            in = IOUtils.toInputStream(transMetaXml, "UTF-8");
            FileManagerUtil.writeContentToFileByStream(path, fileName, in);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        finally {
            if (null != in) {
                in.close();
            }

        }
        if (createTrans) {
            FrameAttachInfoNewService9 attachService = null;
            DxpTaskInfoService taskService = null;
            try {
                taskService = new DxpTaskInfoService();
                attachService = new FrameAttachInfoNewService9();
                List<DxpTaskInfo> taskInfoList = taskService.getTaskInfoListByFlowGuid(flowGuid);
                // Only a null task list fails; an empty list passes and writes no .ktr files.
                if (null == taskInfoList) {
                    throw new RuntimeException("找不到可执行文件：流程信息不存在");
                }
                File attachFile = null;
                for (DxpTaskInfo task : taskInfoList) {
                    FrameAttachStorage taskAttach = attachService.getAttachStorageDetail(task.getTaskAttachGuid());
                    // The attachment DAO is closed after each lookup inside the loop; the finally
                    // block closes it once more.
                    attachService.getDao().close();
                    if (null == taskAttach) {
                        throw new RuntimeException("找不到可执行文件：附件信息不存在:" + task.getTaskAttachGuid());
                    }
                    fileName = taskAttach.getAttachFileName();
                    InputStream TaskIn = taskAttach.getContent();
                    if (null == TaskIn) {
                        throw new RuntimeException("找不到可执行文件：附件表中不存转换在文件二进制");
                    }

                    // Each transformation file is named after its task name with a .ktr suffix,
                    // not after the stored attachment file name.
                    attachFile = FileManagerUtil.createFile(path + task.getTaskName() + ".ktr");
                    // Written in append mode; because the directory was emptied at the start, each
                    // file begins empty.
                    FileUtils.writeByteArrayToFile(attachFile, IOUtils.toByteArray(TaskIn), true);
                    if (!attachFile.exists()) {
                        throw new RuntimeException("生成可执行转换文件失败：" + task.getTaskAttachGuid());
                    }
                    TaskIn.close();
                }
            }
            catch (Exception e) {
                // Rethrows as a RuntimeException carrying only the message, which is the text
                // debugFlow later broadcasts.
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
            finally {
                if (null != taskService) {
                    taskService.close();
                }
                if (null != attachService) {
                    attachService.getDao().close();
                }
            }

        }

    }

    /**
     * Stores the raw design without building a job and returns "success" or "error". Success marks
     * the flow unpublished (publish status 0, generate status 1). A failure after the flow row was
     * loaded marks it publish -1 and generate 3 instead.
     */
    @Override
    public String saveDxpFlowInfo(String flowGuid, String designData) {
        String result = "error";
        DxpFlowInfoService service = null;
        DxpFlowInfo info = null;
        try {
            service = new DxpFlowInfoService();
            info = service.getFlowInfoByGuid(flowGuid);
            if (null == info) {
                throw new RuntimeException("流程数据不存在");
            }
            Record r = JsonUtil.jsonToObject(designData, Record.class);
            if (null != r.get("property")) {
                String propertyStr = r.getStr("property");
                Record property = JsonUtil.jsonToObject(propertyStr, Record.class);
                String changeName = property.getStr("changeName");
                info.setFlowName(changeName);
            }
            // xms, xmx, livyPath and hdpType are read from the top level of the design, not from
            // the property record.
            info.setXms(r.getInt("xms"));
            info.setXmx(r.getInt("xmx"));
            info.setLivyPath((String) r.get("livyPath"));
            info.setHdpType((String) r.get("hdpType"));
            info.setFlowConfig(designData);
            info.setPublishStatus(0);
            info.setGenerateStatus(1);
            info.setOperateDate(new Date());
            service.getDao().update(info);
            result = "success";
        }
        catch (Exception e) {
            if (null != info) {
                info.setPublishStatus(-1);
                info.setGenerateStatus(3);
                service.getDao().update(info);
            }

            e.printStackTrace();
            return result;
        }
        finally {
            if (null != service) {
                service.close();
            }
        }
        return result;
    }

    /**
     * Builds the job, writes only main.kjb without transformation files, and stores that file as
     * the flow's attachment, replacing the earlier one. It then records the design with publish
     * status 1 and generate status 2. On failure the row is marked publish -1 and generate 3, and
     * the error is rethrown with its message only.
     */
    @Override
    public void publishJob(String flowGuid, String flowName, String designData) {
        DxpFlowInfoService service = null;
        DxpFlowInfo info = null;
        try {
            service = new DxpFlowInfoService();
            info = service.getFlowInfoByGuid(flowGuid);
            if (null == info) {
                throw new RuntimeException("转换数据不存在");
            }
            Record r = JsonUtil.jsonToObject(designData, Record.class);
            if (null != r.get("property")) {
                String propertyStr = r.getStr("property");
                Record property = JsonUtil.jsonToObject(propertyStr, Record.class);
                String changeName = property.getStr("changeName");
                info.setFlowName(changeName);
                // The property name also becomes the job name passed to createJobMeta, which would
                // apply it anyway.
                flowName = changeName;
            }
            JobMeta jobMeta = createJobMeta(designData, flowGuid, flowName);
            String path = ClassPathUtil.getDeployWarPath() + "jobtemp" + File.separator + flowGuid + File.separator;
            String fileName = "main.kjb";
            createKjbToTempFile(jobMeta, flowGuid, path, fileName, false);
            File kjbFile = FileManagerUtil.createFile(path + fileName);
            if (!kjbFile.exists()) {
                throw new RuntimeException("流程文件生成失败");
            }

            // The current attachment guid is passed so saveFileToDb can delete the previous stored
            // file before adding the new one.
            FrameAttachInfo attach = saveFileToDb(path + fileName, fileName, flowGuid, info.getFlowAttachGuid());

            info.setXms(r.getInt("xms"));
            info.setXmx(r.getInt("xmx"));
            info.setLivyPath((String) r.get("livyPath"));
            info.setHdpType((String) r.get("hdpType"));
            info.setFlowConfig(designData);
            info.setFlowAttachGuid(attach.getAttachGuid());
            info.setPublishStatus(1);
            info.setGenerateStatus(2);
            info.setTFlowMd5(flowGuid);
            info.setOperateDate(new Date());
            service.getDao().update(info);
            RedisCacheUtil redisCacheUtil = new RedisCacheUtil();
            // Removes the field keyed "<rowGuid>;<nodeGuid>" from the DXP_FLOW_MD5 Redis hash; for
            // row guid a1 and node guid n1 the field is "a1;n1".
            redisCacheUtil.hdel("DXP_FLOW_MD5", info.getRowGuid() + ";" + info.getNodeGuid());
        }
        catch (Exception e) {
            if (null != info) {
                info.setPublishStatus(-1);
                info.setGenerateStatus(3);
                service.getDao().update(info);
            }

            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        finally {
            if (null != service) {
                service.close();
            }
        }
    }

    /**
     * Opens the file before the try block, so the finally block closes it even if creating the
     * service fails. A non-blank attachGuid is deleted first. New info and storage records get
     * fresh random UUIDs and are linked by the storage guid. Both carry the flow guid as client
     * guid and the tag flowinfo.
     */
    private FrameAttachInfo saveFileToDb(String filepath, String fileName, String clientGuid, String attachGuid)
            throws Exception {
        InputStream content = new FileInputStream(FileManagerUtil.createFile(filepath));
        FrameAttachInfoNewService9 frameAttachInfoNewService = null;
        try {
            frameAttachInfoNewService = new FrameAttachInfoNewService9();
            if (StringUtil.isNotBlank(attachGuid)) {
                frameAttachInfoNewService.deleteAttachByAttachGuid(attachGuid);
            }
            String attachId = UUID.randomUUID().toString();
            String storagetId = UUID.randomUUID().toString();
            FrameAttachInfo info = new FrameAttachInfo();
            info.setAttachFileName(fileName);
            info.setAttachGuid(attachId);
            info.setAttachStorageGuid(storagetId);
            info.setCliengGuid(clientGuid);
            info.setCliengTag("flowinfo");
            FrameAttachStorage storage = new FrameAttachStorage();
            storage.setAttachFileName(fileName);
            storage.setAttachGuid(storagetId);
            storage.setCliengGuid(clientGuid);
            storage.setContent(content);
            storage.setCliengTag("flowinfo");
            return frameAttachInfoNewService.addFrameAttach(storage, info);
        }
        finally {
            content.close();
            if (frameAttachInfoNewService != null) {
                frameAttachInfoNewService.getDao().close();
            }
        }
    }

    /**
     * Reverses createJobMeta. Parameters become paramData rows, and each entry becomes a node map
     * produced by its step class's getStepConfig. keyMap records entry name to node key so hops
     * can be written as from and to keys. An entry whose step class cannot be instantiated is left
     * out of the nodes.
     */
    public String getJobConfig(JobMeta jobMeta, DxpFlowInfo flowInfo) {
        Map<String, Object> result = new HashMap<String, Object>();

        Map<String, Object> property = new HashMap<String, Object>();
        property.put("changeName", flowInfo.getFlowName());
        String[] parameters = jobMeta.listParameters();
        List<Map<String, Object>> paramData = new ArrayList<Map<String, Object>>();
        for (String key : parameters) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("namedParamField", key);
            try {
                map.put("defaultValueField", jobMeta.getParameterDefault(key));
            }
            catch (UnknownParamException e) {
                // An unknown parameter leaves defaultValueField absent from that row instead of
                // dropping the parameter.
                e.printStackTrace();
            }

            paramData.add(map);
        }
        property.put("paramData", paramData);
        result.put("property", property);
        List<JobEntryCopy> stepList = jobMeta.getJobCopies();
        List<Map<String, Object>> stepMapList = new ArrayList<Map<String, Object>>();
        Map<String, Object> keyMap = new HashMap<String, Object>();

        for (JobEntryCopy jobCopy : stepList) {
            // The plugin id picks the step class, so a TRANS entry is handled by TransEntryStep.
            String stepClass = getStepClass(jobCopy.getEntry().getPluginId());
            DxpBaseFlowStep step = getStepObject(stepClass);
            if (step != null) {
                Map<String, Object> stepMap = step.getStepConfig(flowInfo.getNodeGuid(), jobCopy);
                keyMap.put(jobCopy.getName(), stepMap.get("key"));
                stepMapList.add(stepMap);
            }
        }
        result.put("nodeDataArray", stepMapList);

        List<Map<String, Object>> hopList = new ArrayList<Map<String, Object>>();
        List<JobHopMeta> hopMetaList = jobMeta.getJobhops();
        for (JobHopMeta jobHopMeta : hopMetaList) {
            Map<String, Object> hopMap = new HashMap<String, Object>();
            // Hop ends are looked up by entry name, so entry names must be unique and both ends
            // must have produced a node map above.
            String fromKey = keyMap.get(jobHopMeta.getFromEntry().getName()).toString();
            String toKey = keyMap.get(jobHopMeta.getToEntry().getName()).toString();
            hopMap.put("from", fromKey);
            hopMap.put("to", toKey);
            // Error hops become wrong links in one colour and all others main links in another,
            // matching how createJobMeta reads the type.
            if (jobHopMeta.isErrorHop()) {
                hopMap.put("color", "#ea644a");
                hopMap.put("type", "wrong");
            }
            else {
                hopMap.put("color", "#2590eb");
                hopMap.put("type", "main");
            }
            hopMap.put("points", "");
            hopList.add(hopMap);
        }
        result.put("linkDataArray", hopList);
        // Marks the result as a go.GraphLinksModel document, the format the graph designer loads.
        result.put("class", "go.GraphLinksModel");
        result.put("hdpType", flowInfo.getHdpType());
        result.put("xmx", flowInfo.getXmx());
        result.put("livyPath", flowInfo.getLivyPath());
        result.put("xms", flowInfo.getXms());

        return JsonUtil.objectToJson(result);
    }

    /**
     * TRANS, compared without regard to case, maps straight to TransEntryStep. Any other id is
     * looked up through the subassembly service, which is closed in finally even when the lookup
     * throws.
     */
    private String getStepClass(String stepID) {
        String classPath = "";
        if ("TRANS".equalsIgnoreCase(stepID)) {
            classPath = "com.quaralia.dxp.development.flow.steps.TransEntryStep";
        }
        else {
            // Unknown plugin ids fall back to the error step
            DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
            try {
                classPath = subasseblyService.getSubAssemblyClass(stepID);
            }
            finally {
                subasseblyService.close();
            }
            if (StringUtil.isBlank(classPath)) {
                classPath = "com.quaralia.dxp.development.flow.steps.ErrorEntryStep";
            }
        }
        return classPath;
    }

    /**
     * Reads the whole stream as UTF-8, parses it into a DOM and loads it as a JobMeta before
     * converting it. Any failure is printed and an empty string is returned.
     */
    @Override
    public String getJobConfig(InputStream in, String fileName, DxpFlowInfo flowInfo) {
        String flowConfig = "";
        try {
            String ktrStr = IOUtils.toString(in, "utf-8");
            Document doc = DxpFileUtil.stringToDocument(ktrStr);
            Node root = doc.getDocumentElement();
            JobMeta jobMeta = new JobMeta();
            jobMeta.loadXML(root, fileName, null, null, true, null);
            flowConfig = this.getJobConfig(jobMeta, flowInfo);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return flowConfig;
    }

}
