package com.quaralia.dxp.action.datamodel.api;

import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpModelFlowInfo;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.Date;
import java.util.List;

/**
 * Service for building, saving, publishing and querying model flows. Step-building methods declare
 * a checked Exception; the save, publish and table-creation methods declare none.
 */
public interface DxpDevelopmentModelFlowApi
{
    /**
     * 获取模型流程信息
     * 
     * @param flowGuid
     * @return
     */
    public DxpModelFlowInfo getDxpFlowInfoByFlowGuid(String flowGuid);

    /**
     * Takes the flow info object itself rather than a flowGuid.
     */
    public void initJobCache(DxpModelFlowInfo dxpModelFlowInfo);

    /**
     * 创建easyCepper流程步骤
     * 
     * @param oInStepRecord
     * @param flowGuid
     * @throws Exception
     */
    public void createEasyStep(Record oInStepRecord, String flowGuid)
            throws Exception;

    /**
     * 创建输入步骤
     * 
     * @param oInStepRecord
     * @param flowGuid
     * @return
     * @throws Exception
     */
    public ModelStepMeta createInputStep(Record oInStepRecord, String flowGuid)
            throws Exception;

    /**
     * 创建easy连接
     * 
     * @param prevStepName
     * @param nextStepName
     * @param flowGuid
     * @throws Exception
     */
    public void createEasyJobHop(String prevStepName, String nextStepName,
            String flowGuid)
            throws Exception;

    /**
     * Returns a list of strings instead of void, so callers get a result back from the deletion.
     */
    public List<String> deleteStepOrHop(Record structRecord, String flowGuid)
            throws Exception;

    /**
     * 调用api直接运行模型步骤
     * 
     * @param tableName
     * @param schema
     * @param dbName
     * @param paswd
     * @param port
     * @param host
     * @param database
     * @param schema2
     * @param query
     * @param rowLimit
     * @param timeLimit
     */
    public void debugFlow(String tableName, String schema, String dbName,
            String paswd, int port, String host, String database,
            String schema2, String query, int rowLimit, int timeLimit);

    /**
     * 用户画像数据工单模式保存模型信息
     * 
     * @param flowGuid
     * @param tableName
     * @return String
     */
    public String saveDxpFlowInfo(String flowGuid, String tableName);

    /**
     * 其他场景保存模型信息
     * 
     * @param flowGuid
     * @param pubClass
     * @param low
     * @param flowName
     * @param tags
     * @return String
     */
    public String otherSaveDxpFlowInfo(String flowGuid, String pubClass,
            String low, String flowName, String tags);

    /**
     * 创建模型定时job
     * 
     * @param flowJson
     * @param flowGuid
     * @param userGuid
     * @param dxpModelFlowInfo
     */
    public void publishJob(String flowJson, String flowGuid, String userGuid,
            DxpModelFlowInfo dxpModelFlowInfo);

    /**
     * Takes a table guid and a step meta along with the trans meta.
     */
    public void createOutTable(String tableName, ModelTransMeta transMeta,
            String flowGuid, String tableGuid, ModelStepMeta oStepMeta);

    /**
     * Unlike createOutTable, this takes a modelGuid, a DataSource name and a guideGuid instead of
     * a flowGuid and tableGuid.
     */
    public void createTable(String tableName, ModelTransMeta transMeta,
            String modelGuid, String DataSource, String guideGuid,
            ModelStepMeta oStepMeta);

    /**
     * Takes the flow info record directly, where publishJob takes a flowGuid and userGuid as well.
     */
    public void publishGuideModelJob(String jobJson, String schema,
            DxpModelFlowInfo oDFIR);

    /**
     * nodeData is a plain string, and the method declares a checked Exception.
     */
    public void saveAndcreateStepByNodeData(String flowGuid,String nodeData)throws Exception;
    
    /**
     * Takes the same four arguments as getPrevStepFields below, but returns step metas rather than
     * field records.
     */
    public List<ModelStepMeta> findPreviousSteps(ModelTransMeta transMeta,ModelStepMeta stepMeta,List<Record> oStepRecordList,List<Record> oTableInfoList)throws Exception;
    
	/**
	 * Has fewer parameters than DxpBaseModelFlowStep.getPrevStepFields, which also takes a name
	 * list and an old step record.
	 */
	public List<Record> getPrevStepFields(ModelTransMeta transMeta,ModelStepMeta stepMeta,List<Record> oStepRecordList,List<Record> oTableInfoList)throws Exception;
	
    /**
     * Looks a step up by node name, using the table info and step record lists passed in.
     */
    public ModelStepMeta getHiveStepMeta(ModelTransMeta transMeta,String nodeName,List<Record> oTableInfoList,List<Record> oStepRecordList)throws Exception;
    
    /**
     * Builds the trans meta from job JSON. Any failure comes back to the caller as a checked
     * Exception.
     */
    public ModelTransMeta createJobMeta(String jobJson,String schema,String tableName,String flowGuid,String userGuid,String source)throws Exception;
    
    /**
     * key is varargs, so a call with only the SQL string is valid.
     */
    public int queryInt(String sql,Object... key);
    
    /**
     * Has the same filters as findDevFlowInfoList, without the paging and sort arguments.
     */
    public int findDevFlowInfoCount(DxpModelFlowInfo example,String fields,String flowNameOrUserName,String level,Date createTimeStart,Date createTimeEnd,String flowType,int isDelete,String userGuid,String deptGuid,Boolean meType,String keyword,String tagname);
    
    /**
     * Adds a source filter that findMyModelFlowInfoList does not take.
     */
    public int findMyModelFlowInfoCount(DxpModelFlowInfo example,String fields,String flowNameOrUserName,String level,Date createTimeStart,Date createTimeEnd,String flowType,int isDelete,String userGuid,String deptGuid,String source,Boolean meType,String keyword,String tagname);
    
    /**
     * This overload filters by keyword alone.
     */
    public int findDevFlowInfoCount(String keyword);
    
    /**
     * first and pageSize select the page, and sortField and sortOrder set its order.
     */
    public List<DxpModelFlowInfo> findDevFlowInfoList(int first,int pageSize,DxpModelFlowInfo example,String fields,String flowNameOrUserName,String level,Date createTimeStart,Date createTimeEnd,String flowType,int isDelete,String userGuid,String deptGuid,Boolean meType,String keyword,String tagname,String sortField,String sortOrder);
    
    /**
     * Unlike findMyModelFlowInfoCount, this takes no deptGuid and no source argument.
     */
    public List<DxpModelFlowInfo> findMyModelFlowInfoList(int first,int pageSize,DxpModelFlowInfo example,String fields,String flowNameOrUserName,String level,Date createTimeStart,Date createTimeEnd,String flowType,int isDelete,String userGuid,Boolean meType,String keyword,String tagname,String sortField,String sortOrder);
    
	/**
	 * Takes both the flow info and its scheduler, and returns a String result.
	 */
	String createFlowInfo(DxpModelFlowInfo oFlowInfo,DxpScheduler oScheduler);
    
	/**
	 * Takes the same argument pair as createFlowInfo.
	 */
	String updateFlowInfo(DxpModelFlowInfo oFlowInfo,DxpScheduler oScheduler);
	
	 /**
     * 更改job状态
     * 
     * @Title: changeJobStatus
     * @param flowGuidStrList
     * @param jobStatus
     * @param updateUserGuid
     * @return String
     */
    String changeJobStatus(List<String> flowGuidStrList, String jobStatus, boolean updateUserGuid);
    
    /**
     * 根据id删除flowInfo
     * 
     * @Title: deleteFlowInfo
     * @param flowInfoId
     * @return String
     */
    String deleteFlowInfo(String flowInfoId);
    
    /**
     * 删除调度
     * 
     * @Title: deleteScheduler
     * @param schedulerId
     * @return String
     */
    String deleteScheduler(String schedulerId);
    
    /**
     * 删除调度
     * 
     * @Title: deleteScheduler
     * @param schedulerId
     * @return String
     */
    String deleteScheduler(List<String> schedulerId);
    
    /**
     * Runs against the ICommonDao the caller passes in.
     */
    public Record getPartitionfilter(ICommonDao dao,String type);

    /**
     * Takes no arguments.
     */
    public List<Record> getTransModelList();

    /**
     * Accepts any Record subtype.
     */
    public <T extends Record> void insert(T t);

    /**
     * transModelStr is a list of records, despite its name.
     */
    public String getExecuteSql(String userName, String password, List<Record> transModelStr, String sql,
			String flowSchema);

    /**
     * Runs against the ICommonDao the caller passes in.
     */
    public List<Record> findList(ICommonDao dao,String sql);

    /**
     * Declares a checked Exception, unlike publishJob and publishGuideModelJob.
     */
    public void runOutFlow(String jobJson, String tableName, ModelTransMeta oMeta, ModelStepMeta oStepMeta)throws Exception;
    
    /**
     * Takes the whole list of flows and one userGuid, and returns a String result.
     */
    public String changepublic(List<DxpModelFlowInfo> flows,String userGuid);
	
}
