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
 * serialization to succeed. The list and count methods take the same filters: status, tableName,
 * time range, userguid, ouguid, baseouguid, isAdmin and type. The list takes tableName before the
 * time range, while the count takes it after, so match arguments by name and not by position.
 * changeJobStatus has two overloads; the second adds a boolean.
 */
public interface DxpModelTableImportInfoApi extends Serializable
{
    /**
     * 获取表导入信息列表
     * 
     * @param first
     * @param pageSize
     * @param status
     * @param tableName
     * @param sortField
     * @param sortOrder
     * @return
     */
    public List<DxpModelTableImportInfo> findDxpModelTableImportInfoList(
            int first, int pageSize, String status, String tableName,
            Date beginDate, Date endDate, String userguid, String ouguid,
            String baseouguid, Boolean isAdmin, int type,
            String sortField, String sortOrder);

    /**
     * 获取列表个数
     * 
     * @param status
     * @param beginDate
     * @param endDate
     * @param tableName
     * @param userguid
     * @param ouguid
     * @param baseouguid
     * @param isAdmin
     * @param type
     * @return
     */
    public Integer findDxpModelTableImportInfoCount(String status,
            Date beginDate, Date endDate, String tableName,
            String userguid, String ouguid, String baseouguid, Boolean isAdmin,
            int type);

    /**
     * 插入模型流程信息
     * 
     * @param guid
     * @param flowName
     * @param fromtable
     */
    public void insertFlowInfo(String guid, String flowName, String fromtable,
            String targetTable, String attachGuid, int generateStatus, String userguid,
            String fromDsId, String targetDsId, int type, String defaultFS,
            String nodeGuid, String condition, String tabletypeguid, String chinesetablename);

    /**
     * 浏览获取弹框数据源dsid,dsname
     */
    public List<SelectItem> getDataSourceItems(String type,
            String nodeGuid);

    /**
     * 根据Id获取dxpModelTableImportInfo
     * 
     * @param rowGuid
     * @param fromTable
     * @param dsid
     * @param condition
     * @return DxpModelTableImportInfo
     */
    public DxpModelTableImportInfo findDxpModelTableImportInfoByGuid(
            String rowGuid, String fromTable, String dsid, String condition);

    /**
     * 启动生成
     * 
     * @return String
     */
    public String createFlow(String flowGuid, String flowName,
            String configJson, String fromTableGuid, String fromDs,
            String targetDs, DataBaseApi fromDbApi, DataBaseApi targetDb,
            String userguid, String defaultFS, String nodeGuid,
            DxpScheduler scheduler, String condition, String tabletypeguid,
            String chinesetablename);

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
     * @param dsid
     * @param tableName
     * @param sql_tableName
     * @param userGuid
     * @param ouguid
     * @param roleguid
     * @param isAdmin
     * @param first
     * @param pageSize
     * @return List<TableBasicInfo>
     */
    public List<TableBasicInfo> findTableBasicInfoList(String dsid,
            String tableName, String sql_tableName, String userGuid, String ouguid,
            String roleguid, boolean isAdmin, int first, int pageSize);

    /**
     * 根据模型流程图flowGuid和模型创建用户获取模型基本信息列表个数
     * 
     * @param dsid
     * @param tableName
     * @param sql_tableName
     * @param userGuid
     * @param ouguid
     * @param roleguid
     * @param isAdmin
     * @return int
     */
    public int findTableBasicInfoCount(String dsid, String tableName,
            String sql_tableName, String userGuid, String ouguid, String roleguid,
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
     * @param dsid
     * @param prestoDsid
     * @param tableName
     * @return
     */
    public String getTableidByTableName(String dsid, String prestoDsid,
            String tableName);

    /**
     * 根据表名、dsid获取表基础信息
     * @param dsid
     * @param prestoDsid
     * @param tableName
     * @return
     */
    public TableBasicInfo getTableInfoByTableName(String dsid,
            String prestoDsid, String tableName);

    /**
     * 判断表是否存在
     * 
     * @param dsid
     * @param prestoDsid
     * @param tableName
     * @return
     */
    public Boolean isExistTable(String dsid, String prestoDsid, String tableName);

    /**
     * 获取hive或presto表名
     * 
     * @return
     */
    public List<String> getTables(String dsid, String prestoDsid);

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
     * @param guidList
     * @param jobStatus
     * @return String
     */
    public String changeJobStatus(List<String> guidList,
            String jobStatus);

    /**
     * 更改job状态
     * 
     * @Title: changeJobStatus
     * @param guidList
     * @param jobStatus
     * @param isTrigger
     * @return String
     */
    public String changeJobStatus(List<String> guidList,
            String jobStatus, boolean isTrigger);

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
     * @param flowGuid
     * @return
     */
    public String getJobStatus(String flowGuid);
    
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
    public List<Record> getDataTable(Long hiveDsId,Long prestoDsId,String userGuid,String ouguid,String roleguid,boolean isAdmin);
    
    /**
     * 获取数据资源文件表
     * 
     * @return
     */
    public List<Record> getDataFile(Long hiveDsId,Long prestoDsId,String userGuid,String ouguid,String roleguid,boolean isAdmin);
    
    /**
     * 获取数据装载目录
     * 
     * @return
     */
    public List<Record> getDataResultTable(Long hiveDsId,Long prestoDsId,String userGuid,String ouguid,String roleguid,boolean isAdmin);

    /**
     * 删除结构表数据及表信息
     * @param rowguid
     */
    public <T extends Record> void delete(String rowguid);
    
    /**
     * The boolean islietou is passed in alongside the flow guid, file type and separator (fenggefu).
     */
    public void startImportFileTask(String flowGuid, String fileType, boolean islietou, String fenggefu);
    
    /**
     * Returns a boxed Boolean, so unboxing a null result throws NullPointerException.
     */
    public Boolean checkIsChineseNameRepeat(String chineseName, String tableId,
            String importguid, String dsid);
    
    /**
     * Returns a boxed Boolean, unlike DxpModelTableinfoRightApi.checkHasRight, which returns a
     * primitive.
     */
    public Boolean checkHaveRight(String rowguid, String userguid);
}
