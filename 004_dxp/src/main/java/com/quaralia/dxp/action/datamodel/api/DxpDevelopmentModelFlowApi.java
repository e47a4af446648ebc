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
     * @param fromId
     * @param toId
     * @param flowGuid
     * @throws Exception
     */
    public void createEasyJobHop(String fromId, String toId,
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
     * @param designData
     * @param flowGuid
     * @param flowName
     * @param sessionId
     * @param port
     * @param batchNum
     * @param hdpType
     * @param dsId
     * @param prestoDsId
     * @param xms
     * @param xmx
     */
    public void debugFlow(String designData, String flowGuid, String flowName,
            String sessionId, int port, String batchNum, String hdpType,
            String dsId, String prestoDsId, int xms, int xmx);

    /**
     * 用户画像数据工单模式保存模型信息
     * 
     * @param flowGuid
     * @param designData
     * @return String
     */
    public String saveDxpFlowInfo(String flowGuid, String designData);

    /**
     * 其他场景保存模型信息
     * 
     * @param flowGuid
     * @param flowName
     * @param groupGuid
     * @param describeinfo
     * @param designData
     * @return String
     */
    public String otherSaveDxpFlowInfo(String flowGuid, String flowName,
            String groupGuid, String describeinfo, String designData);

    /**
     * 创建模型定时job
     * 
     * @param modelGuid
     * @param flowName
     * @param designData
     * @param dxpModelFlowInfo
     */
    public void publishJob(String modelGuid, String flowName, String designData,
            DxpModelFlowInfo dxpModelFlowInfo);

    /**
     * Takes a table guid and a step meta along with the trans meta.
     */
    public void createOutTable(String modelGuid, ModelTransMeta transMeta,
            String hiveDsid, String sqltableName, ModelStepMeta modelStepMeta);

    /**
     * Unlike createOutTable, this takes a prestoDsId as well as the hiveDsid.
     */
    public void createTable(String modelGuid, ModelTransMeta transMeta,
            String prestoDsId, String hiveDsid, String sqltableName,
            ModelStepMeta modelStepMeta);

    /**
     * Takes no designData, unlike publishJob.
     */
    public void publishGuideModelJob(String modelGuid, String flowName,
            DxpModelFlowInfo modelFlow);

    /**
     * nodeDetail is a plain string, and the method declares a checked Exception.
     */
    public void saveAndcreateStepByNodeData(String nodeDetail,String flowGuid)throws Exception;
    
    /**
     * Takes the same four arguments as getPrevStepFields below, but returns step metas rather than
     * field records.
     */
    public List<ModelStepMeta> findPreviousSteps(ModelTransMeta transMeta,ModelStepMeta stepMeta,List<Record> entrys,List<Record> hops)throws Exception;
    
	/**
	 * Has fewer parameters than DxpBaseModelFlowStep.getPrevStepFields, which also takes a name
	 * list and an old step record.
	 */
	public List<Record> getPrevStepFields(ModelTransMeta transMeta,ModelStepMeta stepMeta,List<Record> entrys,List<Record> hops)throws Exception;
	
    /**
     * Looks a step up by node name, using the table info and step record lists passed in.
     */
    public ModelStepMeta getHiveStepMeta(ModelTransMeta jobMeta,String stepId,List<Record> entrys,List<Record> hops)throws Exception;
    
    /**
     * Builds the trans meta from job JSON. Any failure comes back to the caller as a checked
     * Exception.
     */
    public ModelTransMeta createJobMeta(String flowConfig,String flowGuid,String flowName,String hiveDsId,String prestoDsId,String modelType)throws Exception;
    
    /**
     * params is varargs, so a call with only the SQL string is valid.
     */
    public int queryInt(String sql,Object... params);
    
    /**
     * Has the same filters as findDevFlowInfoList, without the paging and sort arguments.
     */
    public int findDevFlowInfoCount(DxpModelFlowInfo example,String nodeguid,String jobStatus,String generateStatus,Date generateBegin,Date generateEnd,String groupGuid,int publishType,String ouguid,String baseouguid,Boolean isAdmin,String flowGuid,String logStatus);
    
    /**
     * Adds the ouguid and baseouguid filters that findMyModelFlowInfoList does not take.
     */
    public int findMyModelFlowInfoCount(DxpModelFlowInfo example,String nodeguid,String jobStatus,String generateStatus,Date generateBegin,Date generateEnd,String groupGuid,int publishType,String userGuid,String ouguid,String baseouguid,Boolean isAdmin,String flowGuid,String ispublic);
    
    /**
     * This overload filters by modelGuid alone.
     */
    public int findDevFlowInfoCount(String modelGuid);
    
    /**
     * first and pageSize select the page, and sortField and sortOrder set its order.
     */
    public List<DxpModelFlowInfo> findDevFlowInfoList(int first,int pageSize,DxpModelFlowInfo example,String nodeguid,String generateStatus,String jobStatus,Date generateBegin,Date generateEnd,String groupGuid,int publishType,String ouguid,String baseouguid,Boolean isAdmin,String flowGuid,String logStatus,String sortField,String sortOrder);
    
    /**
     * Unlike findMyModelFlowInfoCount, this takes no ouguid and no baseouguid argument.
     */
    public List<DxpModelFlowInfo> findMyModelFlowInfoList(int first,int pageSize,DxpModelFlowInfo example,String nodeguid,String generateStatus,String jobStatus,Date generateBegin,Date generateEnd,String groupGuid,int publishType,String userGuid,Boolean isAdmin,String flowGuid,String sortField,String sortOrder,String ispublic);
    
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
     * @param guidList
     * @param jobStatus
     * @param isTrigger
     * @return String
     */
    String changeJobStatus(List<String> guidList, String jobStatus, boolean isTrigger);
    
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
     * @param flowGuid
     * @return String
     */
    String deleteScheduler(String flowGuid);
    
    /**
     * 删除调度
     * 
     * @Title: deleteScheduler
     * @param flowGuids
     * @return String
     */
    String deleteScheduler(List<String> flowGuids);
    
    /**
     * Runs against the ICommonDao the caller passes in.
     */
    public Record getPartitionfilter(ICommonDao dao,String tablename);

    /**
     * Takes no arguments.
     */
    public List<Record> getTransModelList();

    /**
     * Accepts any Record subtype.
     */
    public <T extends Record> void insert(T template);

    /**
     * fieldList is a list of records.
     */
    public String getExecuteSql(String flowType, String sql, List<Record> fieldList, String userGuid,
			String assemblyType);

    /**
     * Runs against the ICommonDao the caller passes in.
     */
    public List<Record> findList(ICommonDao dao,String sql);

    /**
     * Declares a checked Exception, unlike publishJob and publishGuideModelJob.
     */
    public void runOutFlow(String toUserGuid, String modelGuid, ModelTransMeta oMeta, ModelStepMeta modelStepMeta)throws Exception;
    
    /**
     * Takes the whole list of flows and one ispublic value, and returns a String result.
     */
    public String changepublic(List<DxpModelFlowInfo> list,String ispublic);
	
}
