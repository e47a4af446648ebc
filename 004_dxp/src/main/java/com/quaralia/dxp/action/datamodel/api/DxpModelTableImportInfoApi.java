package com.quaralia.dxp.action.datamodel.api;

import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.DxpModelTableImportInfo;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Extends Serializable, so the state of any implementation must itself be serializable for
 * serialization to succeed. The list and count methods take the same filters: userGuid, deptGuid,
 * time range, flow type, dsid, flowName, creator and flowPublic. The list takes its start time
 * first, while the count takes userGuid first, so match arguments by name and not by position.
 * changeJobStatus has two overloads; the second adds a boolean.
 */
public interface DxpModelTableImportInfoApi extends Serializable
{
    /**
     * 获取表导入信息列表
     * 
     * @param first
     * @param pageSize
     * @param userGuid
     * @param deptGuid
     * @param orderfield
     * @param orderType
     * @return
     */
    public List<DxpModelTableImportInfo> findDxpModelTableImportInfoList(
            int first, int pageSize, String userGuid, String deptGuid,
            Date startTime, Date endTime, String flowTye, String dsid,
            String flowName, Boolean creator, int flowPublic,
            String orderfield, String orderType);

    /**
     * 获取列表个数
     * 
     * @param userGuid
     * @param nameStartTime
     * @param nameEndTime
     * @param flowTye
     * @param dsid
     * @param flowName
     * @param deptGuid
     * @param creator
     * @param flowPublic
     * @return
     */
    public Integer findDxpModelTableImportInfoCount(String userGuid,
            Date nameStartTime, Date nameEndTime, String flowTye,
            String dsid, String flowName, String deptGuid, Boolean creator,
            int flowPublic);

    /**
     * 插入模型流程信息
     * 
     * @param guid
     * @param tem
     * @param userGuid
     */
    public void insertFlowInfo(String guid, String tem, String userGuid,
            String deptGuid, String flowType, int dsid, String dbName,
            String dbType, String viewPublic, int flag, String creator,
            String tags, String flowName, String flowRemark, String tableGuid);

    /**
     * 浏览获取弹框数据源dsid,dsname
     */
    public List<SelectItem> getDataSourceItems(String userGuid,
            String deptGuid);

    /**
     * 根据Id获取dxpModelTableImportInfo
     * 
     * @param flowGuid
     * @param tableName
     * @param dbType
     * @param dbName
     * @return DxpModelTableImportInfo
     */
    public DxpModelTableImportInfo findDxpModelTableImportInfoByGuid(
            String flowGuid, String tableName, String dbType, String dbName);

    /**
     * 启动生成
     * 
     * @return String
     */
    public String createFlow(String oFlowInfo, String userGuid,
            String deptGuid, String schedulerDef, String tableName,
            String type, DataBaseApi sourceDb, DataBaseApi targetDb,
            String dsType, String dbName, String tableGuid,
            DxpScheduler scheduler, String doubleTag, String flowName,
            String remark);

    /**
     * 根据模型流程图flowGuid和模型创建用户获取模型基本信息列表
     * 
     * @param dsid
     * @return List<TableBasicInfo>
     */
    public List<TableBasicInfo> findTableBasicInfoListByDsid(String dsid);

    /**
     * 根据模型流程图flowGuid和模型创建用户获取模型基本信息列表
     * 
     * @param userGuid
     * @param deptGuid
     * @param flag
     * @param keyword
     * @param orderField
     * @param orderType
     * @param isAdmin
     * @param first
     * @param pageSize
     * @return List<TableBasicInfo>
     */
    public List<TableBasicInfo> findTableBasicInfoList(String userGuid,
            String deptGuid, String flag, String keyword, String orderField,
            String orderType, boolean isAdmin, int first, int pageSize);

    /**
     * 根据模型流程图flowGuid和模型创建用户获取模型基本信息列表个数
     * 
     * @param userGuid
     * @param deptGuid
     * @param flag
     * @param keyword
     * @param orderField
     * @param orderType
     * @param isAdmin
     * @return int
     */
    public int findTableBasicInfoCount(String userGuid, String deptGuid,
            String flag, String keyword, String orderField, String orderType,
            boolean isAdmin);

    /**
     * 根据tableGuid获取表中文名称
     * 
     * @param tableGuid
     * @return
     */
    public String getTableidByTableguid(String tableGuid);

    /**
     * 根据metadata_id获取表名称
     * 
     * @param tableId
     * @return
     */
    public String getTableNameByTableid(String tableId);

    /**
     *  根据表名、dsid获取metadata_id
     * @param tableName
     * @param dsid
     * @param dsType
     * @return
     */
    public String getTableidByTableName(String tableName, String dsid,
            String dsType);

    /**
     * 根据表名、dsid获取表基础信息
     * @param tableName
     * @param dsid
     * @param dsType
     * @return
     */
    public TableBasicInfo getTableInfoByTableName(String tableName,
            String dsid, String dsType);

    /**
     * 判断表是否存在
     * 
     * @param tableName
     * @param dsid
     * @param dsType
     * @return
     */
    public Boolean isExistTable(String tableName, String dsid, String dsType);

    /**
     * 获取hive或presto表名
     * 
     * @return
     */
    public List<String> getTables(String showTables, String dsType);

    /**
     * 删除表基础信息
     * 
     * @param tableid
     */
    public void deleteTableBasicInfo(String tableid);

    /**
     * 根据tableid删除结构表表信息
     * 
     * @param tableid
     */
    public void deleteTableStruct(String tableid);

    /**
     * 根据flowGuid获取结果表模型表信息
     * 
     * @param flowGuid
     * @return
     */
    public TableBasicInfo getTableByFlowGuid(String flowGuid);

    /**
     * 保存pojo
     * 
     * @param oTableBasicInfo
     */
    public <T extends Record> void updateRecord(T oTableBasicInfo);

    /**
     * 新增pojo
     * 
     * @param oTableBasicInfo
     */
    public <T extends Record> void saveRecord(T oTableBasicInfo);

    /**
     * 更改job状态
     * 
     * @Title: changeJobStatus
     * @param flowGuidStrList
     * @param jobStatus
     * @return String
     */
    public String changeJobStatus(List<String> flowGuidStrList,
            String jobStatus);

    /**
     * 更改job状态
     * 
     * @Title: changeJobStatus
     * @param flowGuidStrList
     * @param jobStatus
     * @param avalible
     * @return String
     */
    public String changeJobStatus(List<String> flowGuidStrList,
            String jobStatus, boolean avalible);

    /**
     * hive/presto下线时查询dsid
     * 
     * @param tableid
     * @return
     */
    public String getDsIdByTableId(String tableid);

    /**
     * 获取job状态
     * 
     * @param tableName
     * @return
     */
    public String getJobStatus(String tableName);
    
    /**
     * Uses boxed Long for both the argument and the result. Unboxing a null return throws
     * NullPointerException.
     */
    public Long getPrestoDsid(Long dsid);
    
    /**
     * 获取数据资源表
     * 
     * @return
     */
    public List<Record> getDataTable(Long tableId,Long dsId,String sourceIds,String orderField,String keyword,boolean includeChild);
    
    /**
     * 获取数据资源文件表
     * 
     * @return
     */
    public List<Record> getDataFile(Long fileId,Long dsId,String sourceIds,String orderField,String keyword,boolean includeChild);
    
    /**
     * 获取数据装载目录
     * 
     * @return
     */
    public List<Record> getDataResultTable(Long tableId,Long dsId,String sourceIds,String orderField,String keyword,boolean includeChild);

    /**
     * 删除结构表数据及表信息
     * @param flowGuid
     */
    public <T extends Record> void delete(String flowGuid);
    
    /**
     * The boolean create is passed in alongside the file type, data source type and table name.
     */
    public void startImportFileTask(String filetype, String dsType, boolean create, String tableName);
    
    /**
     * Returns a boxed Boolean, so unboxing a null result throws NullPointerException.
     */
    public Boolean checkIsChineseNameRepeat(String cnName, String dsType,
            String tableName, String flowGuid);
    
    /**
     * Returns a boxed Boolean, unlike DxpModelTableinfoRightApi.checkHasRight, which returns a
     * primitive.
     */
    public Boolean checkHaveRight(String userGuid, String tableName);
}
