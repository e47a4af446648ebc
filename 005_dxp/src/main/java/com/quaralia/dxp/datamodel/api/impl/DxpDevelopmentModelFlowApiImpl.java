/*
 * Backs the model-flow designer. It parses the designer's JSON into a ModelTransMeta graph of
 * steps and hops and caches it per flow row guid in DxpDevelopmentCache.hiveJobList; later edits
 * read that cached graph, and each change to a step pushes regenerated SQL and then fields to
 * every step downstream. Saving stores the design on the model record. Publishing turns each
 * output step into a flow record with a generated job JSON file, stored as an attachment with a
 * one-time schedule, and registers the target table's metadata and the user's rights. Filtered
 * paging queries over model flows, job-status changes and a local DataX run of an exchange output
 * step complete the API.
 */
package com.quaralia.dxp.datamodel.api.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableBasicInfoService9;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableinfoRightApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpBaseHiveFlowStep;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.datamodel.service.DxpModelService;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpGuideModelStep;
import com.quaralia.dxp.doman.DxpModelFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.Frequency;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransHopMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.node.service.DxpSchedulerService;
import com.quaralia.dxp.node.service.DxpTaskInfoService;
import com.quaralia.dxp.process.ILogMsg;
import com.quaralia.dxp.process.LineBufferedStream;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.service.DxpModelTableTypeService;
import com.quaralia.dxp.util.DxpCommonUtil;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.DxpModelConstants;
import com.quaralia.dxp.util.EdxpCronUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.EpointKettleInitUtil;
import com.quaralia.dxp.util.GetEdcDataUtil;
import com.quaralia.dxp.util.NetUtil;
import com.quaralia.dxp.websocket.DxpPushKettleLog;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableStructServiceInternal;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.third.alibaba.fastjson.JSON;
import com.quaralia.third.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.jfree.util.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * 模型开发设计器后台
 */
@Component
@Service
public class DxpDevelopmentModelFlowApiImpl implements DxpDevelopmentModelFlowApi {

    /**
     * Table-metadata lookups by table name or id and removal of registered field structures;
     * synTableInfo uses it before rebuilding a table's field list.
     */
    @Autowired
    protected DxpModelTableImportInfoApi api;

    /**
     * Receives one TableStruct per registered field in getFieldList.
     */
    @Autowired
    private ITableStructServiceInternal tablestruct;
    /**
     * Resolves data sources by id. A type of "hive2" selects the Hive SQL path; any other type
     * selects the Presto data source and its SQL.
     */
    @Autowired
    private IDataSourceService datasourceService;
    /**
     * Hands out a DataBaseApi for a data source id, used to list columns, check table existence,
     * drop and copy tables, and build DataX reader and writer JSON.
     */
    @Autowired
    private DxpFlowInfoApi flowApi;
    /**
     * Creates the flow record and its schedule for each flow generated during publishing.
     */
    @Autowired
    private DxpDevelopmentApi devApi;
    /**
     * Decides in dealConditionSql whether a non-admin list filters by base OU guid (dependent OU)
     * or by OU guid.
     */
    @Autowired
    private IOuService ouService;
    /**
     * Removes the schedule of a published output flow when its output step is deleted from the
     * design.
     */
    @Autowired
    private DxpSchedulerApi schedulerApi;
    /**
     * Checks and grants the current user's right on a freshly registered result table.
     */
    @Autowired
    private DxpModelTableinfoRightApi rightApi;

    /**
     * 获取模型流程
     * 
     * @param flowGuid
     * @return
     */
    public DxpModelFlowInfo getDxpFlowInfoByFlowGuid(String flowGuid) {
        // A null guid yields a fresh empty DxpModelFlowInfo without touching the database. A
        // lookup that throws also yields an empty one after printing the trace, so those paths
        // never return null; whatever the lookup returns for an unknown guid is passed through
        // unchanged.
        DxpModelFlowInfo info = null;
        DxpModelService service = null;
        try {
            if (null == flowGuid) {
                info = new DxpModelFlowInfo();
            }
            else {
                service = new DxpModelService();
                info = service.getDxpModelFLowInfoByFlowGuid(flowGuid);
            }
        }
        catch (Exception e) {
            info = new DxpModelFlowInfo();
            e.printStackTrace();
        }
        finally {
            // The service is opened only on the lookup path, so the null-guid path has nothing to
            // close.
            if (null != service) {
                service.close();
            }
        }
        return info;
    }

    /**
     * 初始化缓存
     * 
     * @param flowInfo
     */
    public void initJobCache(DxpModelFlowInfo flowInfo) {
        DxpTaskInfoService service = null;
        FrameAttachInfoNewService9 attachService = null;
        ModelTransMeta meta = null;
        try {
            // A flow with no saved design gets an empty graph carrying only its name, guid,
            // data-source ids (as strings) and flow type. A saved design is parsed in full by
            // createJobMeta, which also caches it.
            if (StringUtil.isBlank(flowInfo.getFlowConfig())) {
                meta = new ModelTransMeta(flowInfo.getFlowName(), flowInfo.getRowGuid(),
                        String.valueOf(flowInfo.getHiveDsid()), String.valueOf(flowInfo.getPrestoDsId()),
                        flowInfo.getFlowType());
            }
            else {
                meta = createJobMeta(flowInfo.getFlowConfig(), flowInfo.getRowGuid(), flowInfo.getFlowName(),
                        String.valueOf(flowInfo.getHiveDsid()), String.valueOf(flowInfo.getPrestoDsId()),
                        flowInfo.getFlowType());
            }
            // The cache entry keyed by the flow row guid must exist before
            // saveAndcreateStepByNodeData, createEasyStep, createInputStep, createEasyJobHop or
            // deleteStepOrHop run for that flow, since all of them read it from here. Errors are
            // printed and swallowed, so a failed parse leaves the flow without an entry.
            DxpDevelopmentCache.hiveJobList.put(flowInfo.getRowGuid(), meta);
        }
        catch (Exception e) {
            e.printStackTrace();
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
     * 创建或者保存步骤
     * 
     * @param nodeDetail
     * @param flowGuid
     */
    public void saveAndcreateStepByNodeData(String nodeDetail, String flowGuid)
            throws Exception {
        // A blank node payload is rejected before the cache is read.
        if (StringUtil.isBlank(nodeDetail)) {
            throw new RuntimeException("配置数据缺失");
        }
        // Reads the graph cached by initJobCache or createJobMeta; the step is built into this
        // shared instance.
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        Record r = JsonUtil.jsonToObject(nodeDetail, Record.class);
        // The node's "type" holds the fully qualified class name of a DxpBaseHiveFlowStep
        // implementation; a blank type yields null and the call does nothing.
        DxpBaseHiveFlowStep baseStep = getStepObject(r.getStr("type"));
        if (baseStep != null) {
            // The step is built with empty entry and hop lists, so it is created from the node
            // record alone rather than from a full designer graph.
            ModelStepMeta stepMeta = baseStep.createFlowStep(meta, r, new ArrayList<Record>(), new ArrayList<Record>());
            try {
                // SQL must be propagated before fields, because updateFields hands each downstream
                // step its freshly set SQL. Failures in either pass are printed and swallowed;
                // only a failure to create the step reaches the caller.
                updateStepSql(meta, stepMeta);
                updateFields(meta, stepMeta);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新各组件sql字段信息
     * 
     * @param meta
     * @param stepMeta
     * @throws Exception
     */
    public void updateStepSql(ModelTransMeta meta, ModelStepMeta stepMeta)
            throws Exception {
        // Walks depth-first from the changed step. For A→B→C with A edited, B's SQL is regenerated
        // from its class and params, then the recursion regenerates C's from B.
        List<ModelStepMeta> nextStepList = meta.findNextStep(stepMeta);

        for (ModelStepMeta nextStep : nextStepList) {
            if (nextStep != null) {
                DxpBaseHiveFlowStep baseStep = getStepObject(nextStep.getStepClassPath());
                // Stays null when the step has no class path or no params, so such a step's SQL is
                // cleared rather than kept.
                List<String> sql = null;
                if (baseStep != null && nextStep.getParams() != null) {
                    sql = baseStep.getSql(meta, nextStep, nextStep.getParams(), null, null);
                }
                List<ModelStepMeta> stepList = meta.getStepList();
                // Only the first step in the list with a matching id is updated.
                for (ModelStepMeta step : stepList) {
                    if (nextStep.getStepId().equals(step.getStepId())) {
                        step.setSql(sql);
                        break;
                    }
                }
                List<ModelTransHopMeta> hopList = meta.getHopList();
                // Hop endpoints matched by id are set as well, so a hop's from and to steps agree
                // with the step list whether or not they are the same objects.
                for (ModelTransHopMeta hiveTransHopMeta : hopList) {
                    if (hiveTransHopMeta.getFromStep().getStepId().equals(nextStep.getStepId())) {
                        hiveTransHopMeta.getFromStep().setSql(sql);
                    }
                    if (hiveTransHopMeta.getToStep().getStepId().equals(nextStep.getStepId())) {
                        hiveTransHopMeta.getToStep().setSql(sql);
                    }
                }
                // There is no visited set: a step reachable along two paths is recomputed once per
                // path, and the hop graph is assumed to be acyclic.
                updateStepSql(meta, nextStep);
            }
        }
    }

    /**
     * 更新当前组件的父组件字段
     * 
     * @param meta
     * @param stepMeta
     * @throws Exception
     */
    public void updateFields(ModelTransMeta meta, ModelStepMeta stepMeta)
            throws Exception {
        List<ModelStepMeta> nextStepList = meta.findNextStep(stepMeta);
        for (ModelStepMeta nextStep : nextStepList) {
            if (nextStep != null) {
                DxpBaseHiveFlowStep baseStep = getStepObject(nextStep.getStepClassPath());
                // Defaults to an empty list, so a step without class path or params ends up with
                // no fields, whereas updateStepSql leaves such a step's SQL null.
                List<Record> field = new ArrayList<Record>();
                if (baseStep != null && nextStep.getParams() != null) {
                    // Uses the step's current SQL, so updateStepSql must already have run for this
                    // part of the graph.
                    field = baseStep.getPrevStepFields(meta, nextStep, nextStep.getSql(), null, null,
                            nextStep.getParams());
                }
                List<ModelStepMeta> stepList = meta.getStepList();
                for (ModelStepMeta step : stepList) {
                    if (nextStep.getStepId().equals(step.getStepId())) {
                        step.setFields(field);
                        break;
                    }
                }
                List<ModelTransHopMeta> hopList = meta.getHopList();
                for (ModelTransHopMeta hiveTransHopMeta : hopList) {
                    if (hiveTransHopMeta.getFromStep().getStepId().equals(nextStep.getStepId())) {
                        hiveTransHopMeta.getFromStep().setFields(field);
                    }
                    if (hiveTransHopMeta.getToStep().getStepId().equals(nextStep.getStepId())) {
                        hiveTransHopMeta.getToStep().setFields(field);
                    }
                }
                // Recurses in the same order as updateStepSql, so each step's fields are derived
                // after its predecessors' fields were refreshed.
                updateFields(meta, nextStep);
            }
        }
    }

    /**
     * 新建主流程
     * 
     * @param flowConfig
     * @param flowGuid
     * @param flowName
     * @param hiveDsId
     * @return
     * @throws Exception
     */
    public ModelTransMeta createJobMeta(String flowConfig, String flowGuid, String flowName, String hiveDsId,
            String prestoDsId, String modelType)
            throws Exception {
        // A blank design is rejected; initJobCache avoids this by building an empty graph itself.
        if (StringUtil.isBlank(flowConfig)) {
            throw new RuntimeException("流程配置数据缺失");
        }
        Record r = JsonUtil.jsonToObject(flowConfig, Record.class);
        // The node and link arrays are stored as JSON strings inside the design record, so each is
        // parsed a second time.
        List<Record> entrys = JsonUtil.jsonToList(r.getStr("nodeDataArray"), Record.class);
        List<Record> hops = JsonUtil.jsonToList(r.getStr("linkDataArray"), Record.class);

        // When a property object is present, its changeName replaces the passed-in flow name.
        if (null != r.get("property")) {
            String propertyStr = r.getStr("property");
            Record property = JsonUtil.jsonToObject(propertyStr, Record.class);
            flowName = property.getStr("changeName");
        }
        ModelTransMeta jobMeta = new ModelTransMeta(flowName, flowGuid, hiveDsId, prestoDsId, modelType);
        // Maps each designer key to its built step so the hop loop below can wire the steps by
        // key.
        Map<String, ModelStepMeta> entryMap = new HashMap<String, ModelStepMeta>();
        for (Record entryValue : entrys) {
            DxpBaseHiveFlowStep baseStep = getStepObject(entryValue.getStr("type"));
            String key = entryValue.getStr("key");
            // A step may already be cached because building an earlier step pulled it in through
            // findPreviousSteps; it is built only when absent and a step class exists.
            ModelStepMeta entry = jobMeta.getStepCatch(key);
            if (entry == null && baseStep != null) {
                // A node with an "id" gets the full build with all entries and hops so it can
                // resolve its predecessors; a node without one gets the simple build.
                if (StringUtil.isNotBlank(entryValue.getStr("id"))) {
                    entry = baseStep.createFlowStep(jobMeta, entryValue, entrys, hops);
                }
                else {
                    entry = baseStep.createEasyFlowStep(jobMeta, entryValue);
                }
                jobMeta.putStepCatch(key, entry);
            }
            // 根据组件类型设置模型流程类型
            if (entry != null && "common".equalsIgnoreCase(entry.getStepType())) {
                jobMeta.setModelFlowType("1");
            }
            else if (entry != null && "commonAlgorithm".equalsIgnoreCase(entry.getStepType())) {
                jobMeta.setModelFlowType("2");
            }
            else if (entry != null && "transAlgorithm".equalsIgnoreCase(entry.getStepType())) {
                jobMeta.setModelFlowType("4");
            }
            else if (entry != null && "DIYAlgorithm".equalsIgnoreCase(entry.getStepType())) {
                jobMeta.setModelFlowType("5");
            }
            // Stores null for a node with no type and no cached step, so a hop touching that key
            // gets a null endpoint.
            entryMap.put(key, entry);
        }

        for (Record hop : hops) {
            // Hops are resolved only after every node is built, so a link may name nodes in any
            // order in the arrays.
            ModelStepMeta from = entryMap.get(hop.getStr("from"));
            ModelStepMeta to = entryMap.get(hop.getStr("to"));
            ModelTransHopMeta hopMeta = new ModelTransHopMeta(from, to);
            jobMeta.addHop(hopMeta);
        }
        // Replaces any cached graph for this flow, discarding state built up by earlier
        // incremental edits.
        DxpDevelopmentCache.hiveJobList.put(flowGuid, jobMeta);
        return jobMeta;
    }

    /**
     * 查找指定组件的上一级组件
     * 
     * @param transMeta
     * @param stepMeta
     * @param entrys
     * @param hops
     * @return
     * @throws Exception
     */
    @Override
    public List<ModelStepMeta> findPreviousSteps(ModelTransMeta transMeta, ModelStepMeta stepMeta, List<Record> entrys,
            List<Record> hops)
            throws Exception {
        // A null step has no predecessors and returns an empty list rather than null.
        if (stepMeta == null) {
            return new ArrayList<ModelStepMeta>();
        }
        String cacheKey = transMeta.getStepMetaCacheKey(stepMeta);
        List<ModelStepMeta> previousSteps = transMeta.findPreviousStepsFromCache(cacheKey);
        // An empty cached list is treated as a miss, so a step with no predecessors is rescanned
        // on every call.
        if (previousSteps == null || previousSteps.isEmpty()) {
            previousSteps = new ArrayList<ModelStepMeta>();
            if (hops != null) {
                for (Record hop : hops) {
                    // Each hop whose "to" is this step is matched against the entries whose key
                    // equals the hop's "from".
                    if (StringUtil.isNotBlank(hop.getStr("to")) && hop.getStr("to").equals(stepMeta.getStepId())) {
                        for (Record entryValue : entrys) {
                            // 判断起始点是否一致
                            String key = entryValue.getStr("key");
                            if (hop.getStr("from").equals(key)) {
                                DxpBaseHiveFlowStep baseStep = getStepObject(entryValue.getStr("type"));
                                // A placeholder step is added when the entry has no type, so the
                                // list length equals the number of matching hop–entry pairs.
                                ModelStepMeta entry = new ModelStepMeta();
                                if (baseStep != null) {
                                    // Only entries with an "id" are reused from or stored in the
                                    // step cache; simple steps are rebuilt each time and not
                                    // cached.
                                    if (StringUtil.isNotBlank(entryValue.getStr("id"))) {
                                        entry = transMeta.getStepCatch(key);
                                        if (entry == null) {
                                            entry = baseStep.createFlowStep(transMeta, entryValue, entrys, hops);
                                        }
                                        transMeta.putStepCatch(key, entry);
                                    }
                                    else {
                                        entry = baseStep.createEasyFlowStep(transMeta, entryValue);
                                    }
                                }
                                previousSteps.add(entry);
                            }
                        }
                    }
                }
            }
            // The result is cached under the step's key, so later calls reuse it until it is
            // empty.
            transMeta.putPreviousStepsCache(cacheKey, previousSteps);
        }
        return previousSteps;
    }

    /**
     * 获取上一级组件的字段
     * 
     * @param transMeta
     * @param stepMeta
     * @param entrys
     * @param hops
     * @return
     * @throws Exception
     */
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta transMeta, ModelStepMeta stepMeta, List<Record> entrys,
            List<Record> hops)
            throws Exception {
        // Returns null for a null step, unlike findPreviousSteps, which returns an empty list.
        if (stepMeta == null) {
            return null;
        }
        List<Record> prevStepsList = new ArrayList<Record>();
        List<ModelStepMeta> prevSteps = findPreviousSteps(transMeta, stepMeta, entrys, hops);
        int nrPrevSteps = prevSteps.size();
        ModelStepMeta prevStepMeta = null;
        // Concatenates the fields of all predecessors in order and keeps duplicates: two inputs
        // that both carry "id" give two "id" records.
        for (int i = 0; i < nrPrevSteps; i++) {
            prevStepMeta = prevSteps.get(i);
            if (prevStepMeta.getFields() != null) {
                prevStepsList.addAll(prevStepMeta.getFields());
            }
        }
        // 前一个步骤的字段如果浅拷贝，新增加的字段也将保存 在prevstep列表里面
        List<Record> prevStepsListTemp = new ArrayList<Record>();
        for (Record record : prevStepsList) {
            prevStepsListTemp.add((Record) record.clone());
        }
        return prevStepsListTemp;
    }

    /**
     * 根据组件id，查询组件对象
     * 
     * @param jobMeta
     * @param stepId
     * @return
     */
    @Override
    public ModelStepMeta getHiveStepMeta(ModelTransMeta jobMeta, String stepId, List<Record> entrys, List<Record> hops)
            throws Exception {
        // Searches the entries linearly by key; every entry must have a key, since key.equals is
        // called on it.
        for (Record entryValue : entrys) {
            DxpBaseHiveFlowStep baseStep = getStepObject(entryValue.getStr("type"));
            String key = entryValue.getStr("key");
            if (key.equals(stepId)) {
                ModelStepMeta entry = new ModelStepMeta();
                // A cached step wins over building a new one, which keeps step instances shared
                // with the graph.
                if (jobMeta.getStepCatch(key) != null) {
                    entry = jobMeta.getStepCatch(key);
                }
                else {
                    // With no step class the method returns an empty placeholder step that is not
                    // cached.
                    if (baseStep != null) {
                        if (StringUtil.isNotBlank(entryValue.getStr("id"))) {
                            entry = baseStep.createFlowStep(jobMeta, entryValue, entrys, hops);
                        }
                        else {
                            entry = baseStep.createEasyFlowStep(jobMeta, entryValue);
                        }
                        jobMeta.putStepCatch(key, entry);
                    }
                }
                return entry;
            }
        }
        // Null means no entry carries this key.
        return null;
    }

    /**
     * Each call reflectively builds a new instance, so the class needs a public no-argument
     * constructor. A blank name gives null; an unknown class throws ClassNotFoundException; a
     * class that is not a DxpBaseHiveFlowStep fails on the cast.
     */
    private DxpBaseHiveFlowStep getStepObject(String classPath)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        DxpBaseHiveFlowStep baseStep = null;
        if (StringUtil.isNotBlank(classPath)) {
            Class<?> obj = null;
            obj = Class.forName(classPath);
            baseStep = (DxpBaseHiveFlowStep) obj.newInstance();
        }
        return baseStep;
    }

    /**
     * 创建简单的组件
     */
    public void createEasyStep(Record r, String flowGuid)
            throws Exception {
        // The built step is not returned; a blank type does nothing.
        DxpBaseHiveFlowStep baseStep = getStepObject(r.getStr("type"));
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (baseStep != null) {
            baseStep.createEasyFlowStep(meta, r);
        }
    }

    /**
     * 创建数据输入组件
     */
    public ModelStepMeta createInputStep(Record r, String flowGuid)
            throws Exception {
        // Unlike createEasyStep, a blank or unusable type is an error and the message carries the
        // offending type.
        DxpBaseHiveFlowStep baseStep = getStepObject(r.getStr("type"));
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (baseStep != null) {
            // Null entries and hops mean the step is built without a designer graph.
            return baseStep.createFlowStep(meta, r, null, null);
        }
        else {
            throw new RuntimeException("无效的步骤实现类：" + r.getStr("type"));
        }
    }

    /**
     * 两个组件间创建连接
     */
    public void createEasyJobHop(String fromId, String toId, String flowGuid)
            throws Exception {
        // The cached graph for the flow must exist, since its step list is read at once.
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        List<ModelStepMeta> steps = meta.getStepList();
        ModelStepMeta fromStep = null;
        ModelStepMeta toStep = null;
        // Both ends are searched by id in one pass; with duplicate ids the last match wins.
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (fromId.equals(String.valueOf(steps.get(i).getStepId()))) {
                    fromStep = steps.get(i);
                }
                if (toId.equals(String.valueOf(steps.get(i).getStepId()))) {
                    toStep = steps.get(i);
                }
            }
        }
        ModelTransHopMeta hop = null;
        // An existing hop between the same pair is removed first, so repeating the call does not
        // double the link. Nothing is linked when either end is missing.
        if (null != fromStep && null != toStep) {
            hop = meta.findTransHopMeta(fromStep, toStep);
            if (null != hop) {
                meta.removeJobHop(hop);
            }
            hop = new ModelTransHopMeta(fromStep, toStep);
            meta.addHop(hop);
        }
        // Only fields are pushed downstream here; SQL is not regenerated by this call.
        updateFields(meta, fromStep);
    }

    /**
     * 根据配置数据删除无效的步骤和连接
     * 
     * @param r
     * @param flowGuid
     * @return 
     * @throws Exception
     */
    public List<String> deleteStepOrHop(Record r, String flowGuid)
            throws Exception {
        // "main" and "wrong" are the link types, handled as hop deletions; any other type is
        // treated as node deletion by its key. A blank type changes nothing and returns an empty
        // list.
        String type = r.getStr("type");
        List<String> result = new ArrayList<String>();
        if (StringUtil.isNotBlank(type)) {
            ModelTransMeta jobMeta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
            if ("main".equals(type) || "wrong".equals(type)) {
                String from = r.getStr("from");
                String to = r.getStr("to");
                List<ModelTransHopMeta> hops = jobMeta.getHopList();
                // Only the first hop with these endpoints is removed, and the loop stops at once,
                // which also avoids iterating further over a list that was just modified.
                for (ModelTransHopMeta hop : hops) {
                    if (hop.getFromStep().getStepId().equals(from) && hop.getToStep().getStepId().equals(to)) {
                        jobMeta.removeJobHop(hop);
                        // 删除后更新下一个节点
                        DxpBaseHiveFlowStep baseStep = getStepObject(hop.getToStep().getStepClassPath());
                        Record stepValue = hop.getToStep().getStepValue();
                        if (baseStep != null && stepValue != null) {
                            // 生成sql
                            baseStep.createFlowStep(jobMeta, stepValue, null, null);
                        }
                        // 更新连线的sql和字段
                        updateStepSql(jobMeta, hop.getToStep());
                        // 更新字段
                        updateFields(jobMeta, hop.getToStep());
                        break;
                    }
                }
            }
            else {
                // 删除节点时的逻辑
                String stepId = r.getStr("key");
                // Downstream step ids are collected before anything is removed and returned so the
                // caller knows which nodes were affected.
                ModelStepMeta delStep = jobMeta.findStepById(stepId);
                List<ModelStepMeta> list = jobMeta.findNextStep(delStep);
                for (ModelStepMeta modelStepMeta : list) {
                    result.add(modelStepMeta.getStepId());
                }
                List<ModelStepMeta> steps = jobMeta.getStepList();
                if (null != steps && !steps.isEmpty()) {
                    // Only the first step with this id is removed from the step list.
                    for (int i = 0; i < steps.size(); i++) {
                        if (steps.get(i).getStepId().equals(stepId)) {
                            jobMeta.removeJobEntry(i);
                            break;
                        }
                    }
                }
                // 删除相关连线
                List<ModelTransHopMeta> hops = jobMeta.getHopList();
                // Iterates over a copy because removeJobHop changes the hop list during the loop.
                List<ModelTransHopMeta> hopsNew = new ArrayList<ModelTransHopMeta>();
                hopsNew.addAll(hops);
                for (ModelTransHopMeta hop : hopsNew) {
                    // Outgoing hops get the same rebuild-and-propagate treatment as a single hop
                    // deletion, once for each successor.
                    if (hop.getFromStep().getStepId().equals(stepId)) {
                        jobMeta.removeJobHop(hop);
                        // 删除后更新下一个节点
                        DxpBaseHiveFlowStep baseStep = getStepObject(hop.getToStep().getStepClassPath());
                        Record stepValue = hop.getToStep().getStepValue();
                        if (baseStep != null && stepValue != null) {
                            // 生成sql
                            baseStep.createFlowStep(jobMeta, stepValue, null, null);
                        }
                        // 更新连线的sql和字段
                        updateStepSql(jobMeta, hop.getToStep());
                        // 更新字段
                        updateFields(jobMeta, hop.getToStep());
                    }
                    // For incoming hops the upstream step's toGuid is cleared; publishJob skips
                    // input steps with a blank toGuid when it builds the source-table list.
                    if (hop.getToStep().getStepId().equals(stepId)) {
                        jobMeta.removeJobHop(hop);
                        // 删除后更新上一个节点
                        ModelStepMeta fromStep = hop.getFromStep();
                        fromStep.setToGuid("");
                    }
                }

                // 如果是输出，取消该模型任务
                if (delStep != null && "output".equalsIgnoreCase(delStep.getStepType())) {
                    schedulerApi.removeScheduler(delStep.getStepId());
                }

            }

        }
        return result;

    }

    /**
     * 调试流程
     */
    public void debugFlow(String designData, String flowGuid, String flowName, String sessionId, int port,
            String batchNum, String hdpType, String dsId, String prestoDsId, int xms, int xmx) {
    }

    /**
     * 保存当前流程配置
     * 
     * @param flowGuid
     * @return
     */
    public String saveDxpFlowInfo(String flowGuid, String designData) {
        // Stays "error" only until the update succeeds; any failure is rethrown wrapped, so
        // callers see "success" or an exception.
        String result = "error";
        DxpModelService service = null;
        DxpModelFlowInfo info = null;
        try {
            service = new DxpModelService();
            info = service.getDxpModelFLowInfoByFlowGuid(flowGuid);
            // A missing model record aborts the save before anything is parsed.
            if (null == info) {
                throw new RuntimeException("流程数据不存在");
            }
            // Rebuilds and caches the graph from the saved design; the result is needed only for
            // the type "4" Presto SQL below.
            ModelTransMeta hiveTransMeta = createJobMeta(designData, flowGuid, info.getFlowName(),
                    String.valueOf(info.getHiveDsid()), String.valueOf(info.getPrestoDsId()), info.getFlowType());
            Record r = JsonUtil.jsonToObject(designData, Record.class);
            if (r != null) {
                if (null != r.get("property")) {
                    String propertyStr = r.getStr("property");
                    Record property = JsonUtil.jsonToObject(propertyStr, Record.class);
                    String changeName = property.getStr("changeName");
                    info.setFlowName(changeName);
                }
                // Only the memory, Livy path and platform keys present in the design overwrite the
                // stored values.
                if (r.containsKey("xms")) {
                    info.setXms(r.getInt("xms"));
                }
                if (r.containsKey("xmx")) {
                    info.setXmx(r.getInt("xmx"));
                }
                if (r.containsKey("livyPath")) {
                    info.setLivyPath((String) r.get("livyPath"));
                }
                if (r.containsKey("hdpType")) {
                    info.setHdpType((String) r.get("hdpType"));
                }
            }
            info.setFlowConfig(designData);
            // Every save marks the model unpublished, in generation and not public, so a new
            // publish is needed before it runs again.
            info.setPublishStatus(EpointBoosterConstant.FLOW_PUBLISHSTATUS_UNPUBLISHED);
            info.setGenerateStatus(DxpModelConstants.FLOW_GENERATESTATUS_CREATING);
            info.setIsPublic("0");
            info.setOperateDate(new Date()); //更新日期时间
            if ("4".equals(info.getFlowType())) {
                // Type "4" stores the first statement of the graph's final Presto SQL list.
                info.setPrestoSql(hiveTransMeta.getFinalPrestoSQL().get(0));
            }
            service.getDao().update(info);
            result = "success";
        }
        catch (Exception e) {
            // The model is marked as failed only if it was loaded; the update runs on the same
            // service before it is closed in finally.
            if (null != info) {
                info.setPublishStatus(EpointBoosterConstant.FLOW_PUBLISHSTATUS_FAILPUBLISHED);
                info.setGenerateStatus(DxpModelConstants.FLOW_GENERATESTATUS_CREATE_FAIL);
                service.getDao().update(info);
            }
            throw new RuntimeException(e);
        }
        finally {
            if (null != service) {
                service.close();
            }
        }
        return result;
    }

    /**
     * 另存为当前流程配置
     * 
     * @param oldflowGuid
     * @return
     */
    public String otherSaveDxpFlowInfo(String oldflowGuid, String flowName, String groupGuid, String describeinfo,
            String designData) {
        String result = "error";
        DxpModelService service = null;
        DxpModelFlowInfo info = null;
        try {
            service = new DxpModelService();
            // Copies an existing model, so the old guid must resolve.
            info = service.getDxpModelFLowInfoByFlowGuid(oldflowGuid);
            if (null == info) {
                throw new RuntimeException("流程数据不存在");
            }
            Record r = JsonUtil.jsonToObject(designData, Record.class);
            // A new row guid turns the following insert into a copy rather than an overwrite.
            info.setRowGuid(UUID.randomUUID().toString());
            if (null != r.get("property")) {
                String propertyStr = r.getStr("property");
                Record property = JsonUtil.jsonToObject(propertyStr, Record.class);
                String changeName = property.getStr("changeName");
                info.setFlowName(changeName);
            }
            // Unlike saveDxpFlowInfo, these four values are read from the design whether or not
            // the keys are present.
            info.setXms(r.getInt("xms"));
            info.setXmx(r.getInt("xmx"));
            info.setLivyPath((String) r.get("livyPath"));
            info.setHdpType((String) r.get("hdpType"));
            info.setFlowConfig(designData);
            info.setPublishStatus(EpointBoosterConstant.FLOW_PUBLISHSTATUS_UNPUBLISHED);
            info.setGenerateStatus(DxpModelConstants.FLOW_GENERATESTATUS_CREATING);
            info.setIsPublic("0");
            info.setGenerateDate(new Date()); //更新日期时间
            service.getDao().insert(info);
            result = "success";
        }
        catch (Exception e) {
            if (null != info) {
                info.setPublishStatus(EpointBoosterConstant.FLOW_PUBLISHSTATUS_FAILPUBLISHED);
                info.setGenerateStatus(DxpModelConstants.FLOW_GENERATESTATUS_CREATE_FAIL);
                service.getDao().update(info);
            }
            e.printStackTrace();
            // Failures are printed and reported as "error" instead of being rethrown, unlike
            // saveDxpFlowInfo.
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
     * 发布模型流程
     */
    public void publishJob(String modelGuid, String flowName, String designData, DxpModelFlowInfo modelFlow) {
        DxpFlowInfoService service = null;
        try {
            service = new DxpFlowInfoService();
            // The service is created before this check, so the finally block closes it on this
            // path too.
            if (null == modelFlow) {
                throw new RuntimeException("转换数据不存在");
            }
            // A property object's changeName renames both the stored model and the name used for
            // the generated flows.
            Record r = JsonUtil.jsonToObject(designData, Record.class);
            if (null != r.get("property")) {
                String propertyStr = r.getStr("property");
                Record property = JsonUtil.jsonToObject(propertyStr, Record.class);
                String changeName = property.getStr("changeName");
                modelFlow.setFlowName(changeName);
                flowName = changeName;
            }
            String hiveDsId = String.valueOf(modelFlow.getHiveDsid());
            String prestoDsId = String.valueOf(modelFlow.getPrestoDsId());
            DataSource ds = datasourceService.getDataSourceByID(hiveDsId);
            boolean isHive = true;
            // A non-"hive2" data source switches the generated flows to each step's Presto SQL.
            if (!"hive2".equals(ds.getDsType())) {
                isHive = false;
            }
            ModelTransMeta hiveTransMeta = createJobMeta(designData, modelGuid, flowName, hiveDsId, prestoDsId,
                    modelFlow.getFlowType());
            String outTable = "";
            // Normally the output steps are published; for model types "4" and "5" the last steps
            // of the graph are used instead.
            List<ModelStepMeta> outSteps = hiveTransMeta.findOutStep();
            if ("4".equals(hiveTransMeta.getModelFlowType()) || "5".equals(hiveTransMeta.getModelFlowType())) {
                outSteps = hiveTransMeta.findLastStep();
            }
            Boolean isSelectTable = false;
            if (outSteps.isEmpty()) {
                throw new RuntimeException("未找到输出组件");
            }

            // 删除该模型关联的其他流程
            service.deleteModelRelateFlow(modelGuid);
            //智聚关系列表
            List<Record> relationList = new ArrayList<>();
            // All flows generated in one publish share this timestamp.
            Date now = new Date();
            for (ModelStepMeta modelStepMeta : outSteps) {
                // An output step needs SQL or algorithm JSON; otherwise publishing stops with the
                // error further down.
                if ((modelStepMeta.getSql() != null && modelStepMeta.getSql().size() != 0)
                        || !StringUtil.isBlank(modelStepMeta.getAlgorithmJson())) {
                    List<ModelStepMeta> inputSteps = new ArrayList<ModelStepMeta>();
                    // Except for model type "5", each output must trace back to at least one input
                    // step.
                    if (!"5".equals(hiveTransMeta.getModelFlowType())) {
                        inputSteps = hiveTransMeta.findTopStep(modelStepMeta);
                        if (inputSteps.isEmpty()) {
                            throw new RuntimeException(
                                    "根据输出步骤：[" + modelStepMeta.getStepName() + "]未找到其对应的输入组件");
                        }
                    }
                    StringBuilder fromTable = new StringBuilder();
                    //source表名list
                    List<String> sourceTableList = new ArrayList<>();
                    for (ModelStepMeta inputStepMeta : inputSteps) {
                        // Inputs whose toGuid is blank are skipped; the rest give a
                        // semicolon-terminated list such as "a;b;" plus a plain list for the
                        // relation record.
                        if (StringUtil.isBlank(inputStepMeta.getToGuid())) {
                            continue;
                        }
                        fromTable.append(inputStepMeta.getParams().getStr("tableName")).append(";");
                        sourceTableList.add(inputStepMeta.getParams().getStr("tableName"));
                    }
                    // One flow record is generated per output step. Its row guid is the step id,
                    // so republishing reuses the same guids, and its name is the model name plus
                    // "-" plus the step name.
                    DxpFlowInfo flowInfo = new DxpFlowInfo();
                    flowInfo.setGenerateDate(now);
                    flowInfo.setModelGuid(modelGuid);
                    flowInfo.setNodeGuid(modelFlow.getNodeGuid());
                    flowInfo.setFlowName(modelFlow.getFlowName() + "-" + modelStepMeta.getStepName());
                    flowInfo.setRowGuid(modelStepMeta.getStepId());
                    flowInfo.setPrestoDsId(modelFlow.getPrestoDsId());
                    flowInfo.setHiveDsid(modelFlow.getHiveDsid());
                    flowInfo.setFromTable(fromTable.toString());
                    flowInfo.setXms(modelFlow.getXms());
                    flowInfo.setXmx(modelFlow.getXmx());
                    // Holds the value left by the previous output step (empty for the first); the
                    // plugin-type branches below overwrite it where they apply.
                    flowInfo.setTargetTable(outTable);
                    flowInfo.setFlowType(EpointBoosterConstant.FLOW_TYPE_MODEL);
                    flowInfo.setOuGuid(modelFlow.getOuGuid());
                    flowInfo.setBaseOuGuid(modelFlow.getBaseOuGuid());
                    if (isHive) {
                        flowInfo.setHiveSql(JsonUtil.listToJson(modelStepMeta.getSql()));
                    }
                    else {
                        flowInfo.setHiveSql(JsonUtil.listToJson(modelStepMeta.getPrestosql()));
                    }
                    // 当为公共算法、transform算法、diy算法时需生成json
                    if ("2".equals(hiveTransMeta.getModelFlowType()) || "4".equals(hiveTransMeta.getModelFlowType())
                            || "5".equals(hiveTransMeta.getModelFlowType())) {
                        flowInfo.setAlgorithmJson(hiveTransMeta.getFinalJson(flowInfo.getFlowName(), hiveDsId, false));
                        flowInfo.setAlgorithmRunguid(null);
                    }
                    flowInfo.setOutputType(modelStepMeta.getPluginType());
                    flowInfo.setFlowConfig(JsonUtil.objectToJson(modelStepMeta.getParams()));
                    // Plugin type "0" writes through Hive: with isSelectTable the chosen table is
                    // used, otherwise "dxp_model_" plus the typed name, so "sales" becomes
                    // "dxp_model_sales". The table metadata is registered against the Hive data
                    // source.
                    if ("0".equals(modelStepMeta.getPluginType())) {
                        isSelectTable = modelStepMeta.getParams().getBoolean("isSelectTable");
                        if (isSelectTable) {
                            outTable = modelStepMeta.getParams().getStr("tableName");
                        }
                        else {
                            String diyTableName = modelStepMeta.getParams().getStr("targetTableName");
                            outTable = "dxp_model_" + diyTableName;
                        }

                        flowInfo.setTargetTable(outTable);
                        flowInfo.setTargetDsid(Long.valueOf(hiveDsId));
                        createTable(modelGuid, hiveTransMeta, prestoDsId, hiveDsId, outTable, modelStepMeta);
                    }
                    else if ("1".equals(modelStepMeta.getPluginType())) {
                        outTable = modelStepMeta.getParams().getStr("tableName");
                        flowInfo.setTargetTable(outTable);
                        String targetdsid = modelStepMeta.getParams().getStr("dataSource").split(";")[0];
                        flowInfo.setTargetDsid(Long.parseLong(targetdsid));
                        createOutTable(modelGuid, hiveTransMeta, targetdsid, outTable, modelStepMeta);
                    }
                    else if ("2".equals(modelStepMeta.getPluginType())) {
                        outTable = modelStepMeta.getParams().getStr("targetTableName");
                        createTable(modelGuid, hiveTransMeta, prestoDsId, hiveDsId, outTable, modelStepMeta);
                        flowInfo.setTargetTable(outTable);
                    }
                    else if ("3".equals(modelStepMeta.getPluginType())) {
                        String targetdsid = modelStepMeta.getParams().getStr("dataSource").split(";")[0];
                        flowInfo.setTargetDsid(Long.parseLong(targetdsid));
                        outTable = modelStepMeta.getParams().getStr("targetTableName");
                        flowInfo.setTargetTable(outTable);
                    }
                    // Each flow gets its own folder, jobtemp/<modelGuid>/<flow row guid>/, holding
                    // main.json.
                    String path = ClassPathUtil.getDeployWarPath() + "jobtemp" + File.separator + modelGuid
                            + File.separator + flowInfo.getRowGuid() + File.separator;
                    String fileName = "main.json";
                    createJsonToTempFile(modelStepMeta, flowInfo, path, fileName);
                    File kjbFile = FileManagerUtil.createFile(path + fileName);
                    if (!kjbFile.exists()) {
                        throw new RuntimeException("流程文件生成失败");
                    }
                    // The job file is stored as an attachment under the flow's row guid;
                    // saveFileToDb first deletes earlier attachments for that guid.
                    FrameAttachInfo attach = saveFileToDb(path + fileName, fileName, flowInfo.getRowGuid(),
                            modelFlow.getFlowAttachGuid());
                    flowInfo.setTFlowMd5(modelGuid);
                    flowInfo.setFlowAttachGuid(attach.getAttachGuid());
                    // 默认一次性任务
                    Frequency dxpscheduler = new Frequency();
                    dxpscheduler.setRepeat(EpointBoosterConstant.SCH_NO_REPEAT);
                    dxpscheduler.setSchedulerType(EpointBoosterConstant.SCH_NO_TIMING);
                    // The cron expression is derived from the non-repeating, non-timed frequency
                    // set just above.
                    String cron = EdxpCronUtil.getCronByFrequency(dxpscheduler);
                    dxpscheduler.setCron(cron);
                    devApi.createFlowInfo(flowInfo, dxpscheduler);
                    // 发布步骤之后，将对应source表及target表，以及流程ID传过去，保存至智聚中
                    if ("3".equals(modelFlow.getFlowType())) {
                        Record relation = new Record();
                        relation.put("sourceTableList", sourceTableList);
                        relation.put("targetTable", outTable);
                        relation.put("flowGuid", flowInfo.getRowGuid());
                        //生成hive合并sql
                        if (hiveTransMeta.findPreviousSteps(modelStepMeta) != null
                                && hiveTransMeta.findPreviousSteps(modelStepMeta).size() > 0
                                && hiveTransMeta.findPreviousSteps(modelStepMeta).get(0).getSql() != null
                                && hiveTransMeta.findPreviousSteps(modelStepMeta).get(0).getSql()
                                        .size() > 0) {
                            relation.put("hivesql",
                                    hiveTransMeta.findPreviousSteps(modelStepMeta).get(0).getSql()
                                            .get(0));
                        }
                        relationList.add(relation);
                    }
                }
                else {
                    throw new RuntimeException(
                            "无效的本地库组件：" + modelStepMeta.getStepName() + ",确定组件已经接入流程并已经正确配置");
                }
            }
            // 对于一键融合，接下来将流程的source，target传给智聚
            if ("3".equals(modelFlow.getFlowType())) {
                GetEdcDataUtil util = new GetEdcDataUtil();
                util.updateMergeRelation(relationList, modelGuid);
            }
            // The model record takes its memory, Livy path and platform settings from the design;
            // a blank attachment guid and published status mark it as published.
            modelFlow.setXms(r.getInt("xms"));
            modelFlow.setXmx(r.getInt("xmx"));
            modelFlow.setLivyPath((String) r.get("livyPath"));
            modelFlow.setHdpType((String) r.get("hdpType"));
            modelFlow.setFlowConfig(designData);
            modelFlow.setFlowAttachGuid("");
            modelFlow.setPublishStatus(EpointBoosterConstant.FLOW_PUBLISHSTATUS_PUBLISHED);
            modelFlow.setGenerateStatus(DxpModelConstants.FLOW_GENERATESTATUS_CREATE_SUCCESS);
            modelFlow.setTFlowMd5(modelGuid);
            modelFlow.setOperateDate(new Date()); //更新日期时间
            service.getDao().update(modelFlow);
            RedisCacheUtil redisCacheUtil = new RedisCacheUtil();
            // Drops the cached hash entry keyed "<model row guid>;<node guid>", the same
            // "guid;nodeGuid" form changeJobStatus passes to the scheduler.
            redisCacheUtil.hdel("DXP_FLOW_MD5", new String[] {modelFlow.getRowGuid() + ";" + modelFlow.getNodeGuid()});
        }
        catch (Exception e) {
            // The model is marked as failed before the exception is rethrown wrapped.
            if (null != modelFlow) {
                modelFlow.setPublishStatus(EpointBoosterConstant.FLOW_PUBLISHSTATUS_FAILPUBLISHED);
                modelFlow.setGenerateStatus(DxpModelConstants.FLOW_GENERATESTATUS_CREATE_FAIL);
                service.getDao().update(modelFlow);
            }
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        finally {
            if (null != service) {
                service.close();
            }
        }
    }

    /**
     * 发布指标集向导
     */
    public void publishGuideModelJob(String modelGuid, String flowName, DxpModelFlowInfo modelFlow) {
        DxpFlowInfoService service = null;
        DxpModelTableTypeService typeService = null;
        try {
            service = new DxpFlowInfoService();
            RedisCacheUtil redisCacheUtil = new RedisCacheUtil();
            typeService = new DxpModelTableTypeService(service.getDao());
            // A null model record makes the call do nothing.
            if (null != modelFlow) {
                // checkIsRepeat ignores this model's own row guid, so keeping its current name
                // passes.
                if (checkIsRepeat(flowName, modelGuid, modelFlow.getUserGuid(), modelFlow.getGroupGuid())) {
                    throw new RuntimeException("保存失败，同分类下存在同名的模型！");
                }

                // 删除该数据原有关联的流程
                service.deleteModelRelateFlow(modelGuid);
                String hiveDsId = String.valueOf(modelFlow.getHiveDsid());
                String prestoDsId = String.valueOf(modelFlow.getPrestoDsId());
                DataSource ds = datasourceService.getDataSourceByID(hiveDsId);
                boolean isHive = true;
                if (!"hive2".equals(ds.getDsType())) {
                    isHive = false;
                }
                // 删除该模型关联的其他流程
                service.deleteModelRelateFlow(modelGuid);
                // 获取选择表信息列表
                DxpGuideModelStep step1 = typeService.getGuidModelStep(modelGuid, "1");
                Record step1Config = JsonUtil.jsonToObject(step1.getStepConfig(), Record.class);
                String tables = step1Config.getStr("tables");
                List<Record> tableList = JsonUtil.jsonToList(tables, Record.class);
                StringBuilder fromTable = new StringBuilder();
                for (Record record : tableList) {
                    String tableName = record.getStr("title");
                    fromTable.append(tableName, tableName.indexOf('(') + 1, tableName.indexOf(')')).append(";");
                }

                // The target table is named from the guid text before its first '-': "3f2a91c0-…"
                // gives "dxp_model_3f2a91c0"; a guid without '-' fails here.
                String outTable = "dxp_model_" + modelGuid.substring(0, modelGuid.indexOf('-'));
                String selectSql = "";
                if (isHive) {
                    // Hive takes the preview SQL with varchar types rewritten to string; other
                    // engines take the Presto preview SQL.
                    selectSql = typeService.getPreviewSql(modelGuid, "hive").replace("varchar", "string");
                }
                else {
                    selectSql = typeService.getPreviewSql(modelGuid, "presto");
                }

                // Builds the table as <table>_copy, drops the old table and renames the copy, so
                // the old data stays readable until the new table is complete.
                List<String> sqlList = new ArrayList<>();
                sqlList.add("create table if not exists " + outTable + "_copy as " + selectSql);
                sqlList.add("drop table if exists " + outTable);
                sqlList.add("alter table " + outTable + "_copy rename to  " + outTable);

                DxpFlowInfo flowInfo = new DxpFlowInfo();
                flowInfo.setGenerateDate(new Date());
                flowInfo.setModelGuid(modelGuid);
                flowInfo.setNodeGuid(modelFlow.getNodeGuid());
                flowInfo.setFlowName(flowName);
                // Unlike publishJob, the generated flow gets a random row guid, so each publish
                // creates a new flow id.
                flowInfo.setRowGuid(UUID.randomUUID().toString());
                flowInfo.setPrestoDsId(modelFlow.getPrestoDsId());
                flowInfo.setHiveDsid(modelFlow.getHiveDsid());
                flowInfo.setFromTable(fromTable.toString());
                flowInfo.setXms(modelFlow.getXms());
                flowInfo.setXmx(modelFlow.getXmx());
                flowInfo.setTargetTable(outTable);
                flowInfo.setHiveSql(JsonUtil.listToJson(sqlList));
                flowInfo.setTargetDsid(Long.parseLong(hiveDsId));
                // hive方式生成表
                flowInfo.setOutputType("0");
                flowInfo.setFlowType(EpointBoosterConstant.FLOW_TYPE_MODEL);
                List<Record> fieldList = typeService.getPreviewField(modelGuid);
                // Registers the target table's metadata under the new flow guid with output type
                // "0".
                synTableInfo(modelGuid, flowInfo.getRowGuid(), flowName, outTable, fieldList, hiveDsId, prestoDsId,
                        flowInfo.getOutputType());
                String path = ClassPathUtil.getDeployWarPath() + "jobtemp" + File.separator + modelGuid + File.separator
                        + flowInfo.getRowGuid() + File.separator;
                String fileName = "main.json";
                // No step is passed; output type "0" takes the branch of getNormalDataxJson that
                // never reads the step.
                createJsonToTempFile(null, flowInfo, path, fileName);
                File kjbFile = FileManagerUtil.createFile(path + fileName);
                if (!kjbFile.exists()) {
                    throw new RuntimeException("流程文件生成失败");
                }
                FrameAttachInfo attach = saveFileToDb(path + fileName, fileName, flowInfo.getRowGuid(),
                        modelFlow.getFlowAttachGuid());
                flowInfo.setTFlowMd5(modelGuid);
                flowInfo.setFlowAttachGuid(attach.getAttachGuid());
                Frequency dxpscheduler = new Frequency();
                dxpscheduler.setRepeat(EpointBoosterConstant.SCH_NO_REPEAT);
                dxpscheduler.setSchedulerType(EpointBoosterConstant.SCH_NO_TIMING);
                String cron = EdxpCronUtil.getCronByFrequency(dxpscheduler);
                dxpscheduler.setCron(cron);
                devApi.createFlowInfo(flowInfo, dxpscheduler);
                modelFlow.setPublishStatus(EpointBoosterConstant.FLOW_PUBLISHSTATUS_PUBLISHED);
                modelFlow.setGenerateStatus(DxpModelConstants.FLOW_GENERATESTATUS_CREATE_SUCCESS);
                modelFlow.setTFlowMd5(modelGuid);
                modelFlow.setOperateDate(new Date()); //更新日期时间
                modelFlow.setIsPublic("0");
                service.getDao().update(modelFlow);
                redisCacheUtil.hdel("DXP_FLOW_MD5",
                        new String[] {modelFlow.getRowGuid() + ";" + modelFlow.getNodeGuid()});
            }
        }
        catch (Exception e) {
            // Marks the model as failed only when both the record and the service exist, then
            // rethrows wrapped.
            if (null != modelFlow && service != null) {
                modelFlow.setPublishStatus(EpointBoosterConstant.FLOW_PUBLISHSTATUS_FAILPUBLISHED);
                modelFlow.setGenerateStatus(DxpModelConstants.FLOW_GENERATESTATUS_CREATE_FAIL);
                service.getDao().update(modelFlow);
            }
            throw new RuntimeException(e);
        }
        finally {
            if (null != service) {
                service.close();
            }
        }
    }

    /**
     * 若流程为一键融合，则获取转换后的sql
     * 
     * @param flowType
     * @param sql
     * @param fieldList
     * @param userGuid
     * @param assemblyType
     * @return
     */
    @Override
    public String getExecuteSql(String flowType, String sql, List<Record> fieldList, String userGuid,
            String assemblyType) {
        // Only type "3" flows are rewritten. Each field record also gets fieldName and fieldGuid
        // copied from name and id, which changes the caller's records; other types return the SQL
        // unchanged.
        if ("3".equals(flowType)) {
            GetEdcDataUtil util = new GetEdcDataUtil();
            for (Record field : fieldList) {
                field.put("fieldName", field.getStr("name"));
                field.put("fieldGuid", field.getStr("id"));
            }
            return util.getRightRecordSql(fieldList, sql, userGuid, assemblyType);
        }
        return sql;
    }

    /**
     * 创建目标表
     * 
     * @param hiveTransMeta
     * @param prestoDsId
     * @param hiveDsid
     * @param sqltableName
     * @param modelStepMeta
     */
    public void createTable(String modelGuid, ModelTransMeta hiveTransMeta, String prestoDsId, String hiveDsid,
            String sqltableName, ModelStepMeta modelStepMeta) {
        // The session user is the one granted a right on the table below.
        UserSession userSession = UserSession.getInstance();
        List<Record> fieldList = modelStepMeta.getFields();
        // The registered display name is "<model name>-<step name>".
        String tableName = hiveTransMeta.getTransName() + "-" + modelStepMeta.getStepName();
        // 登记结果表元数据
        String tableid = synTableInfo(modelGuid, modelStepMeta.getStepId(), tableName, sqltableName, fieldList, hiveDsid,
                prestoDsId, modelStepMeta.getPluginType());
        // 当前用户无该结果表权限时添加权限
        if (!rightApi.checkHasRight(tableid, userSession.getUserGuid(), userSession.getUserRoles(),
                userSession.getOuGuid())) {
            rightApi.addRight(tableid, "user", userSession.getUserGuid());
        }
    }

    /**
     * 创建数据交换结束组件目标表
     */
    public void createOutTable(String modelGuid, ModelTransMeta hiveTransMeta, String hiveDsid, String sqltableName,
            ModelStepMeta modelStepMeta) {
        UserSession userSession = UserSession.getInstance();
        List<Record> fieldList = modelStepMeta.getFields();
        String tableName = hiveTransMeta.getTransName() + "-" + modelStepMeta.getStepName();
        // Uses the single-source overload, so the table is looked up and its columns read in the
        // exchange target database.
        String tableid = synTableInfo(modelGuid, modelStepMeta.getStepId(), tableName, sqltableName, fieldList, hiveDsid,
                modelStepMeta.getPluginType());
        // 当前用户无该结果表权限时添加权限
        if (!rightApi.checkHasRight(tableid, userSession.getUserGuid(), userSession.getUserRoles(),
                userSession.getOuGuid())) {
            rightApi.addRight(tableid, "user", userSession.getUserGuid());
        }
    }

    /**
     * 注册目标表元数据
     * 
     * @param sqltableName
     * @param fieldList
     * @param dsid
     * @return
     */
    private String synTableInfo(String modelGuid, String flowGuid, String modelName, String sqltableName,
            List<Record> fieldList, String dsid, String outtype) {
        String tableid = "";
        // Looks the table up by physical name in the given data source; the empty second id means
        // no Presto source takes part.
        TableBasicInfo tablebasic = api.getTableInfoByTableName(dsid, "", sqltableName);
        DataBaseApi dbApi = flowApi.getDataBaseApiByDsId(dsid);
        TableBasicInfoService9 tableBasicInfoService9 = new TableBasicInfoService9();
        // An existing registration is updated in place, keeping its table id, and retagged with
        // this model, flow and output type.
        if (tablebasic != null && !StringUtil.isBlank(tablebasic.getTableID())) {
            tableid = String.valueOf(tablebasic.getTableID());
            tablebasic.set("importtype", "3");
            tablebasic.set("modelguid", modelGuid);
            tablebasic.set("flowguid", flowGuid);
            tablebasic.set("outtype", outtype);
            tablebasic.setDsID(Long.parseLong(dsid));
            tablebasic.setTableName(modelName);
            tableBasicInfoService9.updateBasicInfo(tablebasic);
            tableBasicInfoService9.getDao().commitTransaction();
        }
        else {
            // A new registration gets a random guid and table type 0; its id is read back from the
            // bean after insertion.
            String tableguid = UUID.randomUUID().toString();
            tablebasic = new TableBasicInfo();
            tablebasic.setTableType(0);
            tablebasic.setTableGuid(tableguid);
            tablebasic.setSqlTableName(sqltableName);
            tablebasic.setTableName(modelName);
            tablebasic.setDsID(Long.parseLong(dsid));
            tablebasic.set("importtype", "3");
            tablebasic.set("modelguid", modelGuid);
            tablebasic.set("flowguid", flowGuid);
            tablebasic.set("outtype", outtype);
            tableBasicInfoService9.addBasicInfo(tablebasic);
            tableBasicInfoService9.getDao().commitTransaction();
            tableid = String.valueOf(tablebasic.getTableID());
        }
        // 删除已创建字段
        api.deleteTableStruct(tableid);
        // Whether the physical table already exists decides whether columns come from the database
        // or from the designer fields.
        getFieldList(sqltableName, tableid, fieldList, dbApi, dbApi.isExistTable(sqltableName));
        return tableid;
    }

    /**
     * 同步数据模型转换结果表信息
     * 
     * @param modelGuid
     * @param flowGuid
     * @param modelName
     * @param sqltableName
     * @param fieldList
     * @param dsid
     * @param prestoDsid
     * @return
     */
    private String synTableInfo(String modelGuid, String flowGuid, String modelName, String sqltableName,
            List<Record> fieldList, String dsid, String prestoDsid, String outtype) {
        String tableid = "";
        // Both the Hive and Presto ids take part in the lookup, and columns are read through the
        // Presto data source.
        TableBasicInfo tablebasic = api.getTableInfoByTableName(dsid, prestoDsid, sqltableName);
        DataBaseApi dbApi = flowApi.getDataBaseApiByDsId(prestoDsid);
        TableBasicInfoService9 tableBasicInfoService9 = new TableBasicInfoService9();
        if (tablebasic != null && !StringUtil.isBlank(tablebasic.getTableID())) {
            tableid = String.valueOf(tablebasic.getTableID());
            tablebasic.set("importtype", "3");
            tablebasic.set("modelguid", modelGuid);
            tablebasic.set("flowguid", flowGuid);
            tablebasic.set("outtype", outtype);
            tablebasic.setDsID(Long.parseLong(dsid));
            tablebasic.setTableName(modelName);
            tableBasicInfoService9.updateBasicInfo(tablebasic);
            tableBasicInfoService9.getDao().commitTransaction();
        }
        else {
            String tableguid = UUID.randomUUID().toString();
            tablebasic = new TableBasicInfo();
            tablebasic.setTableType(0);
            tablebasic.setTableGuid(tableguid);
            tablebasic.setSqlTableName(sqltableName);
            tablebasic.setTableName(modelName);
            tablebasic.setDsID(Long.parseLong(dsid));
            tablebasic.set("importtype", "3");
            tablebasic.set("modelguid", modelGuid);
            tablebasic.set("flowguid", flowGuid);
            tablebasic.set("outtype", outtype);
            tableBasicInfoService9.addBasicInfo(tablebasic);
            tableBasicInfoService9.getDao().commitTransaction();
            // The new table id is found again by name instead of being read from the inserted
            // bean.
            tableid = api.getTableidByTableName(prestoDsid, dsid, sqltableName);
        }
        // 删除已创建字段
        api.deleteTableStruct(tableid);
        getFieldList(sqltableName, tableid, fieldList, dbApi, dbApi.isExistTable(sqltableName));
        return tableid;
    }

    /**
     * 获取字段列表插入表
     * 
     * @param tablename
     * @param tableid
     * @param fieldList
     * @param dbApi
     * @param isExist
     */
    private void getFieldList(String tablename, String tableid, List<Record> fieldList, DataBaseApi dbApi,
            boolean isExist) {
        // A blank table id means registration failed, and the error stops publishing.
        if (StringUtil.isNotBlank(tableid)) {
            // With a physical table, each column is matched to designer fields by name ignoring
            // case. The column type comes from the database in lower case, "string" when blank,
            // and the label is the field's text or else the column name. Fields without a matching
            // column are not registered.
            if (isExist) {
                List<Record> list = dbApi.getFieldsRecord(tablename);
                for (Record record : list) {
                    for (int k = 0; k < fieldList.size(); k++) {
                        Record field = fieldList.get(k);
                        if (field.getStr("name").equalsIgnoreCase(record.getStr("columnname"))) {
                            TableStruct infoMap = new TableStruct();
                            String fieldname = record.getStr("columnname");
                            String fieldtype = record.getStr("columntype").toLowerCase();
                            infoMap.setTableid(Integer.parseInt(tableid));
                            infoMap.setFieldname(fieldname);
                            infoMap.setFieldchinesename(
                                    StringUtil.isNotBlank(field.getStr("text")) ? field.getStr("text") : fieldname);
                            infoMap.setFieldtype(StringUtil.isNotBlank(fieldtype) ? fieldtype : "string");
                            tablestruct.addStruct(infoMap);
                        }
                    }
                }
            }
            else {
                // Without a physical table, every designer field is registered with dashes removed
                // from its name ("order-id" becomes "orderid") and its lower-cased designer type,
                // "string" when blank. The table id must be numeric for parseInt.
                for (int k = 0; k < fieldList.size(); k++) {
                    Record record = fieldList.get(k);
                    TableStruct infoMap = new TableStruct();
                    String fieldname = record.getStr("name").replaceAll("-", "");
                    String fieldtype = record.getStr("type").toLowerCase();
                    infoMap.setTableid(Integer.parseInt(tableid));
                    infoMap.setFieldname(fieldname);
                    infoMap.setFieldchinesename(record.getStr("text"));
                    infoMap.setFieldtype(StringUtil.isNotBlank(fieldtype) ? fieldtype : "string");
                    tablestruct.addStruct(infoMap);
                }
            }
        }
        else {
            throw new RuntimeException("创建目标表元数据失败！");
        }
    }

    /**
     * 文件保存到数据库
     * 
     * @param filepath
     * @param fileName
     * @param clientGuid
     * @param attachGuid
     * @throws Exception
     */
    private FrameAttachInfo saveFileToDb(String filepath, String fileName, String clientGuid, String attachGuid)
            throws Exception {
        // The file stream is opened before the try and closed in finally whether or not storage
        // succeeds.
        InputStream content = new FileInputStream(FileManagerUtil.createFile(filepath));
        FrameAttachInfoNewService9 frameAttachInfoNewService = null;
        try {
            frameAttachInfoNewService = new FrameAttachInfoNewService9();
            // Previous "modelinfo" attachments for this client guid are removed first, so each
            // flow keeps a single job file.
            if (StringUtil.isNotBlank(clientGuid)) {
                // 删除附件表
                frameAttachInfoNewService.deleteAttachByClientGuid(clientGuid, "modelinfo", null);
            }
            // The info record points at the storage record through attachStorageGuid, which is the
            // storage record's own attach guid.
            String attachId = UUID.randomUUID().toString();
            String storagetId = UUID.randomUUID().toString();
            FrameAttachInfo info = new FrameAttachInfo();
            info.setAttachFileName(fileName);
            info.setAttachGuid(attachId);
            info.setAttachStorageGuid(storagetId);
            info.setCliengGuid(clientGuid);
            info.setCliengTag("modelinfo");
            FrameAttachStorage storage = new FrameAttachStorage();
            storage.setAttachFileName(fileName);
            storage.setAttachGuid(storagetId);
            storage.setCliengGuid(clientGuid);
            storage.setContent(content);
            storage.setCliengTag("modelinfo");
            // The attachment returned here supplies the attach guid stored on the flow.
            return frameAttachInfoNewService.addFrameAttach(storage, info);
        }
        finally {
            if (content != null) {
                content.close();
            }
            if (frameAttachInfoNewService != null) {
                frameAttachInfoNewService.getDao().close();
            }
        }
    }

    /**
     * 创建datax文件
     * 
     * @param modelStepMeta
     * @param flowInfo
     * @param path
     * @param fileName
     */
    private void createJsonToTempFile(ModelStepMeta modelStepMeta, DxpFlowInfo flowInfo, String path, String fileName)
            throws IOException {
        // The JSON is built before the folder or file is touched.
        String json = getDataxJson(modelStepMeta, flowInfo);
        File f = FileManagerUtil.createFile(path);
        // Creates the whole folder chain, since jobtemp/<model>/<flow> may not exist yet.
        if (!f.exists()) {
            f.mkdirs();
        }
        // The content is written as UTF-8 into path plus file name.
        InputStream jobIn = IOUtils.toInputStream(json, "UTF-8");
        String filePath = path + fileName;
        File file = FileManagerUtil.createFile(filePath);
        FileManagerUtil.writeContentToFileByStream(file, jobIn);
    }


    /**
     * 返回json
     * @param modelStepMeta
     * @param flowInfo
     */
    private String getDataxJson(ModelStepMeta modelStepMeta, DxpFlowInfo flowInfo) {
        String json;
        // Output types "3", "4" and "5" use the algorithm JSON as stored; any other type gets a
        // generated job config.
        if ("3".equals(flowInfo.getOutputType()) || "4".equals(flowInfo.getOutputType())
                || "5".equals(flowInfo.getOutputType())) {
            json = flowInfo.getAlgorithmJson();
        }
        else {
            json = getNormalDataxJson(String.valueOf(flowInfo.getHiveDsid()),
                    String.valueOf(flowInfo.getPrestoDsId()), flowInfo.getHiveSql(), flowInfo.getOutputType(),
                    modelStepMeta, String.valueOf(flowInfo.getTargetDsid()), flowInfo.getTargetTable(), false);
        }
        return json;
    }


    /**
     * 获取hive任务或者datax数据交换任务json
     * @param hivedsid
     * @param prestodsid
     * @param executeSql
     * @param outputType
     * @param modelStepMeta
     * @param targetdsid
     * @param targetTable
     * @param isRunFlow
     * @return
     */
    private String getNormalDataxJson(String hivedsid, String prestodsid, String executeSql, String outputType,
                                      ModelStepMeta modelStepMeta, String targetdsid, String targetTable, Boolean isRunFlow) {
        Record config = new Record();
        JSONArray executeSqlConfigArray = new JSONArray();
        JSONArray lastExecuteSqlArray = new JSONArray();
        Record executeSqlConfig = new Record();
        Record lastExecuteSql = new Record();
        String json = "";
        // 执行hive
        DataSource ds = datasourceService.getDataSourceByID(hivedsid);
        JSONArray executeSqlArray = JSONArray.parseArray(executeSql);
        if (!"hive2".equals(ds.getDsType())) {
            ds = datasourceService.getDataSourceByID(prestodsid);
        }
        else {
            if (executeSqlArray != null) {
                // On Hive, "set role admin" is put first among the statements unless the hdpType
                // setting equals the single value excluded here.
                String hdpType = ConfigUtil.getConfigValue("hdpType");
                if (!"tbds".equals(hdpType)) {
                    try {
                        executeSqlArray.add(0, "set role admin");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        // Connection settings and statements form the single element of executeSqlConfig.
        DataSourceConfig dsConfig = IDataSourceService.changeDsToDatasourceConfig(ds);
        executeSqlConfig.put("userName", ds.getLoginUser());
        executeSqlConfig.put("password", ds.getLoginPwd());
        executeSqlConfig.put("driverClassName", dsConfig.getDriver());
        executeSqlConfig.put("jdbcurl", dsConfig.getUrl());
        executeSqlConfig.put("sql", executeSqlArray);
        executeSqlConfigArray.add(executeSqlConfig);
        config.put("executeSqlConfig", executeSqlConfigArray);

        // Only output type "1" adds a DataX job: the reader reads the table named targetTable from
        // the Hive source, and the writer writes into targetTable_copy on the target, or straight
        // into targetTable when the target is Oracle.
        if ("1".equals(outputType)) {
            JSONObject contentObj = new JSONObject();
            JSONArray contentArray = new JSONArray();
            JSONObject jobObject = new JSONObject();
            DataBaseApi fromDbApi = flowApi.getDataBaseApiByDsId(hivedsid);
            DataBaseApi targetDbApi = flowApi.getDataBaseApiByDsId(targetdsid);
            JSONObject readerJson = fromDbApi.getDataxReaderJson(targetTable, modelStepMeta.getFields(), "", "", "");
            contentObj.put("reader", readerJson);
            String copyTable = targetTable + "_copy";
            if ("oracle".equals(targetDbApi.getDs().getDsType())) {
                copyTable = targetTable;
            }
            JSONObject writerJson = targetDbApi.getDataxWriterJson(copyTable, modelStepMeta.getFields(), "");
            contentObj.put("writer", writerJson);
            contentArray.add(contentObj);
            jobObject.put("content", contentArray);
            JSONObject settingObj = new JSONObject();
            JSONObject speedObj = new JSONObject();
            // A single channel is configured.
            speedObj.put("channel", "1");
            settingObj.put("speed", speedObj);
            jobObject.put("setting", settingObj);
            JSONObject jobjson = new JSONObject();
            jobjson.put("job", jobObject);
            config.put("datax", jobjson);
            ds = datasourceService.getDataSourceByID(targetdsid);
            dsConfig = IDataSourceService.changeDsToDatasourceConfig(ds);
            lastExecuteSql.put("userName", ds.getLoginUser());
            lastExecuteSql.put("password", ds.getLoginPwd());
            lastExecuteSql.put("driverClassName", dsConfig.getDriver());
            lastExecuteSql.put("jdbcurl", dsConfig.getUrl());
            // The target database's rename SQL may hold several statements separated by ";"; each
            // becomes one entry of lastExecuteSql, run against the target data source after the
            // copy.
            String renamesql = targetDbApi.getRenameTableSql(targetTable, targetTable + "_copy");
            String[] sqlarr = renamesql.split(";");
            JSONArray lastExecuteSqlArr = new JSONArray();
            for (String sql : sqlarr) {
                lastExecuteSqlArr.add(sql);
            }
            lastExecuteSql.put("sql", lastExecuteSqlArr);
            lastExecuteSqlArray.add(lastExecuteSql);
            config.put("lastExecuteSql", lastExecuteSqlArray);
        }
        json = JsonUtil.objectToJson(config);
        return json;
    }


    /**
     * Opens a short-lived service for one count and closes it even when the query fails.
     */
    public int queryInt(String sql, Object... params) {
        DxpFlowInfoService service = new DxpFlowInfoService();
        try {
            return service.queryInt(sql, params);
        }
        finally {
            service.close();
        }
    }

    /**
     * Uses the same joins and filters as findDevFlowInfoList with empty sort arguments, so the
     * total matches the paged list and no ORDER BY is added. OU filters apply, not user or public
     * filters.
     */
    public int findDevFlowInfoCount(DxpModelFlowInfo dataBean, String nodeguid, String jobStatus,
            String generateStatus, Date generateBegin, Date generateEnd, String groupGuid, int publishType,
            String ouguid, String baseouguid, Boolean isAdmin, String flowGuid, String logStatus) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from dxp_model_flow_info dfi ");
        sql.append("left join dxp_scheduler ds on dfi.rowguid = ds.flowguid ");
        sql.append("left join dxp_node dn on dfi.nodeguid = dn.rowguid ");
        sql.append("where 1=1 ");
        List<Object> conditionList = new ArrayList<>();
        this.dealConditionSql(sql, conditionList, dataBean, generateStatus, jobStatus, generateBegin, generateEnd,
                groupGuid, nodeguid, publishType, "", ouguid, baseouguid, isAdmin, flowGuid, logStatus, "", "", "");
        DxpModelService service = new DxpModelService();
        try {
            return service.queryInt(sql.toString(), conditionList.toArray());
        }
        finally {
            service.close();
        }
    }

    /**
     * Same count restricted by user guid and public flag instead of OU, matching
     * findMyModelFlowInfoList.
     */
    public int findMyModelFlowInfoCount(DxpModelFlowInfo dataBean, String nodeguid, String jobStatus,
            String generateStatus, Date generateBegin, Date generateEnd, String groupGuid, int publishType,
            String userguid, String ouguid, String baseouguid, Boolean isAdmin, String flowGuid, String ispublic) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from dxp_model_flow_info dfi ");
        sql.append("left join dxp_scheduler ds on dfi.rowguid = ds.flowguid ");
        sql.append("left join dxp_node dn on dfi.nodeguid = dn.rowguid ");
        sql.append("where 1=1 ");
        List<Object> conditionList = new ArrayList<>();
        this.dealConditionSql(sql, conditionList, dataBean, generateStatus, jobStatus, generateBegin, generateEnd,
                groupGuid, nodeguid, publishType, userguid, "", "", isAdmin, flowGuid, "", "", "", ispublic);
        DxpModelService service = new DxpModelService();
        try {
            return service.queryInt(sql.toString(), conditionList.toArray());
        }
        finally {
            service.close();
        }
    }

    /**
     * Counts generated flows in dxp_flow_info for one model, not model records.
     */
    public int findDevFlowInfoCount(String modelGuid) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from dxp_flow_info dfi ");
        sql.append("left join dxp_scheduler ds on dfi.rowguid = ds.flowguid ");
        sql.append("left join dxp_node dn on dfi.nodeguid = dn.rowguid ");
        sql.append(" where modelguid=?  ");
        DxpFlowInfoService service = new DxpFlowInfoService();
        try {
            return service.queryInt(sql.toString(), modelGuid);
        }
        finally {
            service.close();
        }
    }

    public List<DxpModelFlowInfo> findDevFlowInfoList(int first, int pageSize, DxpModelFlowInfo dataBean,
            String nodeguid, String generateStatus, String jobStatus, Date generateBegin, Date generateEnd,
            String groupGuid, int publishType, String ouguid, String baseouguid, Boolean isAdmin, String flowGuid,
            String logStatus, String sortField, String sortOrder) {
        StringBuilder sql = new StringBuilder();
        sql.append("select dfi.*,ds.status as jobstatus,dn.nodename from dxp_model_flow_info dfi ");
        sql.append("left join dxp_scheduler ds on dfi.rowguid = ds.flowguid ");
        sql.append("left join dxp_node dn on dfi.nodeguid = dn.rowguid ");
        sql.append("where 1=1");
        List<Object> conditionList = new ArrayList<>();
        this.dealConditionSql(sql, conditionList, dataBean, generateStatus, jobStatus, generateBegin, generateEnd,
                groupGuid, nodeguid, publishType, "", ouguid, baseouguid, isAdmin, flowGuid, logStatus, sortField,
                sortOrder, "");
        // A default newest-first order is added only when dealConditionSql added no sort clause.
        if (!sql.toString().contains("order by")) {
            sql.append(" order by dfi.generatedate desc");
        }
        DxpModelService service = new DxpModelService();
        try {
            return service.findDxpFlowInfoList(sql.toString(), first, pageSize, conditionList.toArray());
        }
        finally {
            service.close();
        }
    }

    public List<DxpModelFlowInfo> findMyModelFlowInfoList(int first, int pageSize, DxpModelFlowInfo dataBean,
            String nodeguid, String generateStatus, String jobStatus, Date generateBegin, Date generateEnd,
            String groupGuid, int publishType, String userguid, Boolean isAdmin, String flowGuid, String sortField,
            String sortOrder, String ispublic) {
        StringBuilder sql = new StringBuilder();
        sql.append("select dfi.*,ds.status as jobstatus,dn.nodename from dxp_model_flow_info dfi ");
        sql.append("left join dxp_scheduler ds on dfi.rowguid = ds.flowguid ");
        sql.append("left join dxp_node dn on dfi.nodeguid = dn.rowguid ");
        sql.append("where 1=1");
        List<Object> conditionList = new ArrayList<>();
        this.dealConditionSql(sql, conditionList, dataBean, generateStatus, jobStatus, generateBegin, generateEnd,
                groupGuid, nodeguid, publishType, userguid, "", "", isAdmin, flowGuid, "", sortField, sortOrder,
                ispublic);
        if (!sql.toString().contains("order by")) {
            sql.append(" order by dfi.generatedate desc");
        }
        DxpModelService service = new DxpModelService();
        try {
            return service.findDxpFlowInfoList(sql.toString(), first, pageSize, conditionList.toArray());
        }
        finally {
            service.close();
        }
    }

    /**
     * Appends " and …" clauses with ? placeholders and adds their values to conditionList in the
     * same order, so the list must be passed unchanged to the query that uses the SQL.
     */
    private void dealConditionSql(StringBuilder sql, List<Object> conditionList, DxpModelFlowInfo dataBean,
            String generateStatus, String jobStatus, Date beginDate, Date endDate, String groupGuid, String nodeGuid,
            int publishType, String userguid, String ouguid, String baseouguid, Boolean isAdmin, String flowGuid,
            String logStatus, String sortField, String sortOrder, String ispublic) {
        if (StringUtil.isNotBlank(dataBean.getFlowName())) {
            sql.append(" and flowName like ?");
            conditionList.add("%" + dataBean.getFlowName() + "%");
        }
        if (StringUtil.isNotBlank(generateStatus)) {
            sql.append(" and dfi.generatestatus = ?");
            conditionList.add(generateStatus);
        }
        // A job status of "2" means no status filter.
        if (StringUtil.isNotBlank(jobStatus) && !"2".equals(jobStatus)) {
            sql.append(" and ds.status = ?");
            conditionList.add(jobStatus);
        }
        if (beginDate != null) {
            sql.append(" and generatedate >= ?");
            conditionList.add(beginDate);
        }
        if (endDate != null) {
            sql.append(" and generatedate <= ?");
            conditionList.add(endDate);
        }
        // Matches the group and all its child groups: two children give "in (?,?,?)" with the
        // children first and the group last.
        if (StringUtil.isNotBlank(groupGuid)) {
            DxpFlowInfoService groupService = new DxpFlowInfoService();
            List<String> list;
            try {
                list = groupService.getGroupChildList(groupGuid);
            }
            finally {
                groupService.close();
            }
            StringBuilder groupStr = new StringBuilder();
            for (String rowguid : list) {
                groupStr.append("?,");
                conditionList.add(rowguid);
            }
            groupStr.append("?");
            conditionList.add(groupGuid);
            sql.append(" and groupguid in (");
            sql.append(groupStr.toString());
            sql.append(")");
        }
        if (StringUtil.isNotBlank(nodeGuid)) {
            sql.append(" and dfi.nodeguid = ?");
            conditionList.add(nodeGuid);
        }
        // A publish type of 9 means any status except -2, with null status included; any other
        // value is matched exactly.
        if (publishType != 9) {
            sql.append(" and dfi.publishstatus = ?");
            conditionList.add(publishType);
        }
        else {
            sql.append(" and (dfi.publishstatus is NULL or dfi.publishstatus!=?)");
            conditionList.add(-2);
        }
        // 管理员查看全部数据
        if (!isAdmin) {
            if (StringUtil.isNotBlank(userguid)) {
                sql.append(" and dfi.userguid=? ");
                conditionList.add(userguid);
            }
            else {
                if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                    sql.append(" and dfi.baseouguid=? ");
                    conditionList.add(baseouguid);
                }
                if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                    sql.append(" and dfi.ouguid=? ");
                    conditionList.add(ouguid);
                }
            }
        }
        if (StringUtil.isNotBlank(dataBean.getStr("isgeneral"))) {
            sql.append(" and dfi.isgeneral=? ");
            conditionList.add(dataBean.getStr("isgeneral"));
        }
        if (StringUtil.isNotBlank(ispublic)) {
            sql.append(" and dfi.ispublic=? ");
            conditionList.add(ispublic);
        }
        // A flow type of "9" means all types.
        if (StringUtil.isNotBlank(dataBean.getFlowType()) && !"9".equals(dataBean.getFlowType())) {
            sql.append(" and dfi.flowtype=? ");
            conditionList.add(dataBean.getFlowType());
        }
        // 排序字段只接受列名，排序方向只接受asc/desc
        if (StringUtil.isNotBlank(sortField) && sortField.matches("[A-Za-z0-9_.]+")) {
            sql.append(" order by ").append(sortField);
            if ("asc".equalsIgnoreCase(sortOrder) || "desc".equalsIgnoreCase(sortOrder)) {
                sql.append(" ").append(sortOrder);
            }
        }

    }

    @Override
    public String createFlowInfo(DxpModelFlowInfo flowInfo, DxpScheduler dxpScheduler) {
        String result = "success";
        DxpFlowInfoService service = null;
        try {
            service = new DxpFlowInfoService();
            // A duplicate name returns the message instead of throwing, unlike updateFlowInfo.
            if (checkIsRepeat(flowInfo.getFlowName(), flowInfo.getRowGuid(), flowInfo.getUserGuid(),
                    flowInfo.getGroupGuid())) {
                return "保存失败，同分类下存在同名的模型！";
            }
            service.insert(flowInfo);
            // The schedule is copied under a new guid and tied to the flow's row guid, but only
            // when the passed one carries a row guid.
            if (dxpScheduler != null && StringUtil.isNotBlank(dxpScheduler.getRowguid())) {
                DxpScheduler scheduler = new DxpScheduler();
                scheduler.setRowguid(UUID.randomUUID().toString());
                scheduler.setFlowguid(flowInfo.getRowGuid());
                scheduler.setIsrepeat(dxpScheduler.getIsrepeat());
                scheduler.setSchedulertype(dxpScheduler.getSchedulertype());
                scheduler.setHour(dxpScheduler.getHour());
                scheduler.setIntervalSeconds(dxpScheduler.getIntervalSeconds());
                scheduler.setIntervalMinutes(dxpScheduler.getIntervalMinutes());
                scheduler.setWeekday(dxpScheduler.getWeekday());
                scheduler.setMinutes(dxpScheduler.getMinutes());
                scheduler.setDayofmonth(dxpScheduler.getDayofmonth());
                scheduler.setCron(dxpScheduler.getCron());
                service.insert(scheduler);
            }
        }
        catch (Exception e) {
            result = "error";
            e.printStackTrace();
            return result;
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }
        return result;
    }

    public String updateFlowInfo(DxpModelFlowInfo flowInfo, DxpScheduler dxpScheduler) {
        String result = "success";
        DxpModelService service = null;
        try {
            service = new DxpModelService();
            // checkIsRepeat excludes this record's own guid, so an unchanged name passes.
            if (checkIsRepeat(flowInfo.getFlowName(), flowInfo.getRowGuid(), flowInfo.getUserGuid(),
                    flowInfo.getGroupGuid())) {
                throw new RuntimeException("保存失败，同分类下存在同名的模型！");
            }
            service.update(flowInfo);
            // The schedule is updated as passed, only when it carries a row guid.
            if (dxpScheduler != null && StringUtil.isNotBlank(dxpScheduler.getRowguid())) {
                service.update(dxpScheduler);
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }
        return result;
    }

    /**
     * 更改流程作业状态
     */
    public String changeJobStatus(List<String> guidList, String flag, boolean isTrigger) {
        String flagStr = "";
        DxpNodeService nodeService = new DxpNodeService();
        // The flow and scheduler services share the node service's DAO, so closing the node
        // service in finally closes all three.
        DxpFlowInfoService flowService = new DxpFlowInfoService(nodeService.getDao());
        DxpSchedulerService schedulerService = new DxpSchedulerService(nodeService.getDao());
        DxpSchedulerApi dxpSchedulerApi = ContainerFactory.getContainInfo()
                .getComponent(DxpSchedulerApi.class);
        StringBuilder msg = new StringBuilder();
        try {
            // Each flow is handled on its own; a failure is added to the message and the loop
            // moves on.
            for (String flowGuid : guidList) {
                try {
                    DxpFlowInfo flowInfo = flowService.getFlowInfoByGuid(flowGuid);
                    if (flowInfo == null) {
                        throw new RuntimeException(flowGuid + "未找到对应的流程作业");
                    }
                    msg.append(flowInfo.getFlowName()).append(":");
                    // Passes "<flowGuid>;<nodeGuid>" to the scheduler.
                    String params = flowGuid + ";" + flowInfo.getNodeGuid();
                    DxpScheduler scheduler = schedulerService.getDxpScheduler(flowGuid);
                    DxpNode node = nodeService.getNodeByGuid(flowInfo.getNodeGuid());
                    String jobHandler = "EPOINT-MODEL-JOB";
                    // Output types "3" and "4" run under the algorithm job handler; all others use
                    // the model job handler.
                    if ("3".equals(flowInfo.getOutputType()) || "4".equals(flowInfo.getOutputType())) {
                        jobHandler = "EPOINT-ALGORITHM-MODEL-JOB";
                    }
                    flagStr = dxpSchedulerApi.changeCycleJobStatus(flowInfo, scheduler, node, params, flowGuid,
                            jobHandler, flag,
                            isTrigger);
                    msg.append(flagStr).append("成功;");
                    // The schedule changed by the status call is saved after each success.
                    schedulerService.updateDxpScheduler(scheduler);
                }
                catch (Exception e) {
                    Log.error("", e);
                    msg.append(flagStr).append("失败：").append(e.getMessage()).append(";");
                }
            }
        }
        catch (Exception e) {
            Log.error("", e);
            return flagStr + "失败：" + e.getMessage() + ";";
        }
        finally {
            nodeService.close();
        }
        return msg.toString();
    }

    /*
     * 删除流程及其调度器
     */
    public String deleteFlowInfo(String rowguid) {

        String result = "success";
        DxpModelService service = null;
        try {
            service = new DxpModelService();
            // Removes the model record first, then its schedules.
            service.delete(rowguid);
            // 删除调度器信息
            service.deleteSchedulerByModel(rowguid);
        }
        catch (Exception e) {
            result = "error";
            e.printStackTrace();
            return result;
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }
        return result;
    }

    public String deleteScheduler(String flowGuid) {
        String result = "success";
        DxpModelService service = null;
        try {
            service = new DxpModelService();
            // 删除调度器信息
            service.deleteSchedulerByFlow(flowGuid);
        }
        catch (Exception e) {
            result = "error";
            e.printStackTrace();
            return result;
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }
        return result;
    }

    public String deleteScheduler(List<String> flowGuids) {
        String result = "success";
        DxpModelService service = null;
        try {
            service = new DxpModelService();
            // 删除调度器信息
            for (String flowGuid : flowGuids) {
                service.deleteSchedulerByFlow(flowGuid);
            }
        }
        catch (Exception e) {
            result = "error";
            e.printStackTrace();
            return result;
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }
        return result;
    }

    public <T extends Record> void insert(T template) {
        // Opens a model service for a single insert and closes it afterwards.
        DxpModelService service = new DxpModelService();
        try {
            service.insert(template);
        }
        finally {
            service.close();
        }
    }


    public Record getPartitionfilter(ICommonDao dao, String tablename) {
        // 分区表获取方式
        String desc = "";
        Statement preparedStatement = null;
        try {
            preparedStatement = dao.getConnection().createStatement();
            // Reads the table's DDL through its Presto name; the first column of the last row is
            // kept, and a failure leaves the text empty.
            String checkSql = "show create table " + DxpCommonUtil.getPrestoTableName(tablename);
            ResultSet row = preparedStatement.executeQuery(checkSql);
            while (row.next()) {
                desc = row.getString(1);
            }
        }
        catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        Record partition = null;
        // Partitioned tables are recognised by "partitioned_by" in the DDL, and a non-partitioned
        // table gives null. One row of "<table>$partitions" supplies the column names, then each
        // column's maximum is queried and merged, so partition columns dt and hour give one record
        // with the largest value of each.
        if (desc.contains("partitioned_by")) {
            String sql = "select * from \"" + tablename + "$partitions\" limit 1";
            List<Record> list = this.findList(dao, sql);
            if (!list.isEmpty()) {
                Record record = list.get(0);
                partition = new Record();
                for (Map.Entry<String, Object> entry : record.entrySet()) {
                    String fieldName = entry.getKey();
                    sql = "select max(" + fieldName + ") as \"" + fieldName + "\" from \"" + tablename + "$partitions\"";
                    list = this.findList(dao, sql);
                    partition.putAll(list.get(0));
                }
            }
        }
        return partition;
    }

    /**
     * Errors are printed and an empty list is returned.
     */
    public List<Record> getTransModelList() {
        List<Record> list = new ArrayList<>();
        DxpModelService service = null;
        try {
            service = new DxpModelService();
            list = service.getTransModelList();
        }
        catch (Exception e) {
            e.printStackTrace();
            return list;
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }
        return list;
    }

    public List<Record> findList(ICommonDao dao, String sql) {
        List<Record> list = new ArrayList<>();
        try {
            // Each row becomes a Record through getResultToRecord; any failure is rethrown
            // wrapped.
            Statement preparedStatement = dao.getConnection().createStatement();
            ResultSet row = preparedStatement.executeQuery(sql);
            while (row.next()) {
                list.add(this.getResultToRecord(row));
            }
            return list;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 运行
     * 
     * @param toUserGuid
     * @param modelGuid
     * @param meta
     * @param modelStepMeta
     */
    public void runOutFlow(String toUserGuid, String modelGuid, ModelTransMeta meta, ModelStepMeta modelStepMeta)
            throws Exception {
        LineBufferedStream inputStream = null;
        LineBufferedStream errorStream = null;
        // The target table and data source come from the step's params; the data source id is the
        // text before the first ";".
        String outTable = modelStepMeta.getParams().getStr("tableName");
        String targetdsid = modelStepMeta.getParams().getStr("dataSource").split(";")[0];
        // Presto SQL by default, Hive SQL when the graph is flagged as Hive.
        String executeSql = JsonUtil.listToJson(modelStepMeta.getPrestosql());
        if (meta.isIshive()) {
            executeSql = JsonUtil.listToJson(modelStepMeta.getSql());
        }
        // 将业务数据写入datax任务json中
        String json = getNormalDataxJson(meta.getHivedsId(), meta.getPrestodsId(), executeSql,
                modelStepMeta.getPluginType(), modelStepMeta, targetdsid, outTable, true);

        // The job JSON is logged with every password replaced, and an empty string when it cannot
        // be parsed.
        log(toUserGuid, "datax执行Json：" + maskPassword(json));
        DataSource dataSource = datasourceService.getDataSourceByID(targetdsid);

        // 删除之前创表时，在目标库生成的copy表，保持一致
        dropTable(outTable + "_copy", String.valueOf(dataSource.getDsID()));
        DataBaseApi dbApi = flowApi.getDataBaseApiByDsId(targetdsid);
        dbApi.createCopyTable(outTable,outTable+"_copy");

        // The run file jobruntemp/<stepId>/main.json is overwritten on each run of the same step.
        String path = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator + modelStepMeta.getStepId()
                + File.separator;
        File f = FileManagerUtil.createFile(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        InputStream jobIn = IOUtils.toInputStream(json, "UTF-8");
        String filePath = path + "main.json";
        File file = FileManagerUtil.createFile(filePath);
        FileManagerUtil.writeContentToFileByStream(file, jobIn);
        List<String> commandList = null;
        int port = NetUtil.getLocalPort();
        DxpModelFlowInfo model = this.getDxpFlowInfoByFlowGuid(modelGuid);
        // The batch number, milliseconds plus step id, names the log folder read below.
        String batchNum = System.currentTimeMillis() + modelStepMeta.getStepId();
        EpointKettleInitUtil util = new EpointKettleInitUtil();
        commandList = util.getDataxCommand(model.getXms(), model.getXmx(), filePath, port, "", "",
                modelStepMeta.getStepId(), batchNum, EpointDateUtil.getCurrentDate("yyyy-MM-dd"));

        log(toUserGuid, String.join(" ", commandList));
        com.quaralia.dxp.process.ProcessHelper processHelper = new com.quaralia.dxp.process.ProcessHelper(inputStream,
                errorStream);
        File workPath = FileManagerUtil
                .createFile(ClassPathUtil.getDeployWarPath() + "datax" + File.separator + "bin");
        // The command runs in the DataX bin folder of the deployed application.
        Process process = processHelper.runCommand(commandList, "", workPath);

        String infoLogPath = ClassPathUtil.getDeployWarPath() + "datax" + File.separator + "logs" + File.separator
                + batchNum + File.separator;
        File infoFilePath = FileManagerUtil.createFile(infoLogPath);
        if (!infoFilePath.exists()) {
            infoFilePath.mkdirs();
        }
        // Each output line is appended to info.txt in the batch log folder and pushed to the user
        // in the same message form as log.
        processHelper.addLog(new ILogMsg[] {new ILogMsg() {

            public void log(String msg) {
                try {
                    FileUtils.writeStringToFile(FileManagerUtil.createFile(infoLogPath + "info.txt"),
                            "\r\n######" + msg, "utf-8", true);
                    Map<String, Object> messageMap = new HashMap<>();
                    messageMap.put("toUserGuid", toUserGuid);
                    messageMap.put("content", "\r\n######" + msg);
                    DxpPushKettleLog.BroadMsg(JSON.toJSON(messageMap));
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }});
        //阻塞
        process.waitFor();
        //判断任务是否执行成功
        String status = "";
        File logFile = FileManagerUtil.createFile(infoLogPath);
        if (logFile.exists()) {
            // error.log anywhere in the folder means failure, since it ends the scan, even after
            // success.log was seen. success.log alone means success; neither gives an empty
            // status; a missing folder gives "-1".
            String[] files = logFile.list();
            for (String fileName : files) {
                if ("error.log".equals(fileName)) {
                    status = "0";
                    break;
                }
                else if ("success.log".equals(fileName)) {
                    status = "1";
                }
            }
        }
        else {
            status = "-1";
        }
        // Only a success registers the target table's metadata and grants rights; every other
        // status just logs the failure.
        if ("1".equals(status)) {
            log(toUserGuid, "运行成功！");
            createOutTable(modelGuid, meta, targetdsid, outTable, modelStepMeta);
        }
        else {
            log(toUserGuid, "datax运行失败！");
        }
    }

    /**
     * 公开
     * 
     * @param list
     * @return
     */
    public String changepublic(List<DxpModelFlowInfo> list, String ispublic) {
        String msg = "";
        DxpModelService service = new DxpModelService();
        try {
            // "0" withdraws publication; any other value publishes.
            if ("0".equals(ispublic)) {
                msg = "取消公开";
            }
            else {
                msg = "公开";
            }
            // A failure ends the loop, and the message carries the exception text.
            for (DxpModelFlowInfo info : list) {
                info.setIsPublic(ispublic);
                service.update(info);
            }
            msg += "成功！";
        }
        catch (Exception e) {
            msg += "失败！" + e.getMessage();
        }
        finally {
            service.close();
        }
        return msg;
    }

    /**
     * Pushes a map of recipient guid and text through the log broadcaster.
     */
    private void log(String toUserGuid, String content) {
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put("toUserGuid", toUserGuid);
        messageMap.put("content", content);
        DxpPushKettleLog.BroadMsg(JSON.toJSON(messageMap));
    }

    /**
     * 将json中的密码替换为掩码，解析失败时返回空串
     */
    private String maskPassword(String json) {
        // Non-object JSON, a parse error or null gives an empty string instead of the unmasked
        // text.
        try {
            JSONObject obj = JSONObject.parseObject(json);
            maskPasswordNode(obj);
            return obj == null ? "" : obj.toJSONString();
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Any key equal to "password" ignoring case is replaced by "******" at any depth, so both
     * executeSqlConfig[0].password and lastExecuteSql[0].password are masked.
     */
    private void maskPasswordNode(Object node) {
        if (node instanceof JSONObject) {
            for (Map.Entry<String, Object> entry : ((JSONObject) node).entrySet()) {
                if ("password".equalsIgnoreCase(entry.getKey())) {
                    entry.setValue("******");
                }
                else {
                    maskPasswordNode(entry.getValue());
                }
            }
        }
        else if (node instanceof JSONArray) {
            for (Object item : (JSONArray) node) {
                maskPasswordNode(item);
            }
        }
    }

    /**
     * Columns are read 1-based under lower-cased labels, and every value is kept as a string.
     */
    private Record getResultToRecord(ResultSet rs)
            throws SQLException {
        Record r = new Record();
        ResultSetMetaData rsmd = rs.getMetaData();
        int count = rsmd.getColumnCount();
        for (int i = 1; i <= count; i++) {
            String key = StringUtil.toLowerCase(rsmd.getColumnLabel(i));
            String value = rs.getString(i);
            r.put(key, value);
        }
        return r;
    }

    /**
     * 删除表
     * 
     * @param tableName
     * @param dsid
     */
    private void dropTable(String tableName, String dsid) {
        // Drops the table through the DataBaseApi of the given data source.
        DataBaseApi dbApi = flowApi.getDataBaseApiByDsId(dsid);
        dbApi.dropTable(tableName);
    }

    private boolean checkIsRepeat(String flowName, String flowGuid, String userguid, String groupguid) {
        DxpModelService service = new DxpModelService();
        // A name clashes only with another model of the same user and group, excluding this guid
        // and excluding status -2 rows, the same status the publish-type 9 filter leaves out.
        String sql = "select count(1) from dxp_model_flow_info where userguid=? and groupguid=? and rowguid!=? and flowName=? and  (publishstatus is NULL or publishstatus!=?)";
        try {
            return service.getDao().queryBoolean(sql, new Object[] {userguid, groupguid, flowGuid, flowName, -2});
        }
        finally {
            service.close();
        }
    }
}
