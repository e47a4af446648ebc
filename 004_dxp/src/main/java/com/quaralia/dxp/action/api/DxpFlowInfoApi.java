package com.quaralia.dxp.action.api;

import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 工作流管理
 *
 */
public interface DxpFlowInfoApi extends Serializable {

    /**
     * Paging uses first and pageSize as the leading ints; isViewAll is the only boxed Boolean
     * among the trailing filters, which are Strings.
     */
    public List<DxpFlowInfo> findDxpFlowInfoList(int first, int pageSize, DxpFlowInfo flow, String startTime,
                                                 String endTime, Date yesterday, Date today, String status, String executestatus, String sortMode, Boolean isViewAll,String isActive,String isManager,String userguid);

    /**
     * 根据服务器guid查询工作流列表
     */
    public List<DxpFlowInfo> findFlowInfoListByServerguid(int first, int pageSize, String serverguid);

    /**
     * Returns a Long, while the other flow counts return Integer or int.
     */
    public Long totalFlowByServerguid(String serverguid);

    public Integer findDxpFlowInfoCount(DxpFlowInfo flow, String startTime, String endTime, Date yesterday, Date today,
                                        String status, String executestatus,String isActive,Boolean isViewAll);

    /**
     * Second count overload: nodeGuid comes first, subscribetype last, and unlike the first
     * overload it has no endTime.
     */
    public Integer findDxpFlowInfoCount(String nodeGuid, DxpFlowInfo flow, String startTime, Date yesterday, Date today,
                                        String status, String executestatus,String isActive,Boolean isViewAll, String subscribetype);

    public DxpFlowInfo findDxpFlowInfoByGuid(String rowGuid);

    public void deleteFlowInfo(List<String> flowGuid);

    /**
     * 高级版-删除与定时调度联动
     *
     * @param flowGuid
     * @throws Exception
     */
    void deleteIntegraFlowInfo(List<String> flowGuid) throws Exception;

    String changeJobStatus(List<String> rowGuid, String jobStatus);

    /**
     * The two-argument overload above has no isTriggerJob flag.
     */
    String changeJobStatus(List<String> rowGuid, String jobStatus, boolean isTriggerJob);

    String changeDagJobStatus(List<String> rowGuid, String jobStatus, boolean isTriggerJob);

    File[] getJobFileArray(String targetUrl, String filePath);

    /**
     * 更新表操作
     *
     * @param t
     * @param <T>
     */
    <T extends Record> void updateRecord(T t);

    /**
     * 插入数据表操作
     *
     * @param record
     * @param <T>
     */
    <T extends Record> void saveRecord(T record);

    /**
     * 根据节点guid，数据源类型，数据源name获取对应的templateApi
     *
     * @param nodeGuid
     * @param dsType
     * @param dsName
     */
    TemplateApi getTemplateApi(String nodeGuid, String dsType, String dsName);

    /**
     * Same parameters as getDbApi.
     */
    DataBaseApi getDataBaseApi(String nodeGuid, ICommonDao dao, ViewDataSource vds);

    List<SelectItem> getDataSourceItems(String nodeGuid, String dsType);

    boolean isNameRepeat(String v, String rowGuid);

    boolean isFlowRepeat(String flowProperties);

    String getGroupId(String groupName, String parentFlieldName, String parentId, String type);

    Integer getNodeTaskNum(String nodeGuid);

    List<SelectItem> getNodeListByType(String[] dnNodeTypeS, String dnId, Boolean isViewAll);

    List<DxpFlowInfo> findDevFlowInfoList(int first, int pageSize, DxpFlowInfo flow, String startTime, String endTime,
                                          Date yesterday, Date today, String status, String executestatus, String sortMode, Boolean isViewAll);

    /**
     * Returns a primitive int, unlike findDxpFlowInfoCount, which returns Integer.
     */
    int findDevFlowInfoCount(DxpFlowInfo flow, String startTime, String endTime, Date yesterday, Date today,
                             String status, String executestatus, String sortMode, Boolean isViewAll);

    DataBaseApi getDbApi(String nodeGuid, ICommonDao dao, ViewDataSource vds);

    /**
     * @return void
     * @description （释放）关闭dbApi中dao连接池中所有连接
     */
    void CloseDbApiDao(DataBaseApi dbApi);

    /**
     * @return void
     * @description （释放） 关闭数据连接池中所有数据库连接
     **/
    void closeDao();

    /**
     * Three single-argument forms: a String guid, a ViewDataSource, or a String by id.
     */
    DataBaseApi getDataBaseApi(String dsGuid);

    DataBaseApi getDataBaseApi(ViewDataSource vdst);

    DataBaseApi getDataBaseApiByDsId(String linkGuid);

    List<DxpFlowInfo> findDxpFlowInfoListByFlowType(String flowType);

    int countDxpFlowInfoListByFlowType(String flowType);

    public int getFlowCountByDsId(Long synDsGuid);

    void updateSubscribetype(String flowGuid);

    /**
     * Declares throws Exception, so every caller has to catch or rethrow it.
     */
    public String checkMsmQ(ViewDataSource vdst, String topic,String host, String port,String username,String password) throws Exception;

    public Boolean isTopicUsed(String topic);

    Boolean checkFlowRight(String flowGuid, String userGuid, String linkGuid);

    Boolean checkModelFlowRight(String modelGuid, String userGuid, String linkGuid);

    String getFlowName(String flowGuid);

    void deleteDagFlow(List<String> guid);

    int getGenerateSucFlowNum();

    /**
     * List form of getDataSourceItems; the other overload takes one type String.
     */
    List<SelectItem> getDataSourceItems(String nodeGuid, List<String> dsType);

    List<DxpFlowInfo> getFlowInfoByModelguid(String modelGuid);

    List<String> getFlowGuidByModelguid(String modelGuid);

    List<DxpFlowInfo> getDxpFlowInfo(DxpFlowInfo dxpFlowInfo, String linkGuid, String flowNames, Boolean isViewAll, int first, int pagesize);

    int getDxpFlowInfoCount(DxpFlowInfo dxpFlowInfo, String linkGuid, String flowNames, Boolean isViewAll);

    List<TableBasicInfo> getDxpModelTableResultList(int first, int pagesize, String tablename, String linkGuid, String columnVersions, String totalType, String sortMode, Boolean isViewAll);
    /**
     * Takes keyword, which the list method above does not, and has no paging or sortMode.
     */
    int getDxpModelTableResultListCount(String tablename, String linkGuid, String columnVersions, String totalType, String keyword,Boolean isViewAll);

    /**
     * Takes space and nodeGuid, but has no endTime, sort or keyword, unlike
     * findRelateDxpFlowInfoList.
     */
    Integer findRelateDxpFlowInfoCount(String space,DxpFlowInfo dxpFlowInfo, String startTime,  Date yesterday, Date today, String zt, String sylx, Boolean isViewAll, String nodeGuid);

    List<DxpFlowInfo> findRelateDxpFlowInfoList(int first, int pagesize, DxpFlowInfo dxpFlowInfo, String startTime, String endTime, Date yesterday, Date today, String zt, String sylx, Boolean isViewAll, String sortField, String sortOrder,String keyword);

    List<DxpFlowInfo> findCdcFlow(String nodeGuid, String linkGuid);

    boolean checkTableRight(String tablename, String linkGuid, String columnVersions, String userSelectGuid, boolean isAdmin);
}
