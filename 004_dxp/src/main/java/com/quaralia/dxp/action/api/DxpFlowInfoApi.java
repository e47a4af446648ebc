/*
 * Declares workflow management: paged flow queries, lookup by guid, deletion including variants
 * tied to scheduling and DAG flows, job status changes, and record save and update. It also
 * supplies template and database access objects, with methods that close their connections.
 * Further methods cover name and topic checks, data-source select items, model table queries, and
 * right checks by ou, user and role. Paged list methods take int first and page size, and most
 * have a count method over similar filters without paging.
 */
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
     * Paging uses first and pageSize as the leading ints; isAdmin is the only boxed Boolean
     * among the trailing filters, which are Strings.
     */
    public List<DxpFlowInfo> findDxpFlowInfoList(int first, int pageSize, DxpFlowInfo dataBean, String nodeGuid,
                                                 String status, Date beginDate, Date endDate, String groupGuid, String ouguid, String baseouguid, Boolean isAdmin,String sortField,String sortOrder,String publishstatus);

    /**
     * 根据服务器guid查询工作流列表
     */
    public List<DxpFlowInfo> findFlowInfoListByServerguid(int first, int pageSize, String serverguid);

    /**
     * Returns a Long, while the other count methods here return Integer or int.
     */
    public Long totalFlowByServerguid(String serverguid);

    /**
     * Unlike findDxpFlowInfoList, this takes no paging or sort parameters, and its filters do not
     * line up with that method's.
     */
    public Integer findDxpFlowInfoCount(DxpFlowInfo dataBean, String generateStatus, String jobStatus, Date beginDate, Date endDate,
                                        String groupGuid, String ouguid,String baseouguid,Boolean isAdmin);

    /**
     * Second count overload: nodeGuid comes first, publishstatus last, and unlike the first
     * overload it takes one status instead of generateStatus and jobStatus.
     */
    public Integer findDxpFlowInfoCount(String nodeGuid, DxpFlowInfo dataBean, String status, Date beginDate, Date endDate,
                                        String groupGuid, String ouguid,String baseouguid,Boolean isAdmin, String publishstatus);

    public DxpFlowInfo findDxpFlowInfoByGuid(String rowGuid);

    /**
     * Declares no checked exception, while deleteIntegraFlowInfo below declares throws Exception,
     * so its callers must catch or rethrow.
     */
    public void deleteFlowInfo(List<String> guidList);

    /**
     * 高级版-删除与定时调度联动
     *
     * @param guidList
     * @throws Exception
     */
    void deleteIntegraFlowInfo(List<String> guidList) throws Exception;

    /**
     * The two-argument overload has no isTriggerJob flag; changeDagJobStatus takes the same
     * arguments as the three-argument overload.
     */
    String changeJobStatus(List<String> guidList, String jobStatus);

    String changeJobStatus(List<String> guidList, String jobStatus, boolean isTriggerJob);

    String changeDagJobStatus(List<String> guidList, String jobStatus, boolean isTriggerJob);

    File[] getJobFileArray(String flowGuid, String filePath);

    /**
     * 更新表操作
     *
     * @param dataBean
     * @param <T>
     */
    <T extends Record> void updateRecord(T dataBean);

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
     * @param fromType
     * @param targetType
     * @param templatecode
     */
    TemplateApi getTemplateApi(String fromType, String targetType, String templatecode);

    /**
     * Three getDataBaseApi overloads, plus getDbApi and getDataBaseApiByDsId, return a
     * DataBaseApi. This overload takes a class path with a dao and view, getDbApi a db type with
     * the same dao and view, and the others a string, a view or a data source id.
     */
    DataBaseApi getDataBaseApi(String classPath, ICommonDao dao, ViewDataSource vds);

    List<SelectItem> getDataSourceItems(String nodeGuid, String dsType);

    /**
     * isNameRepeat takes the row guid along with the name, while isFlowRepeat takes only the row
     * guid.
     */
    boolean isNameRepeat(String rowguid, String name);

    boolean isFlowRepeat(String rowguid);

    /**
     * Takes the same topic, target data source id and target table as checkMsmQ, which declares
     * throws Exception.
     */
    String getGroupId(String rowguid, String topic, String targetdsid, String targettable);

    Integer getNodeTaskNum(String nodeGuid);

    List<SelectItem> getNodeListByType(String[] nodeType, String ouguid, Boolean isAdmin);

    /**
     * Filters on generateBegin and generateEnd dates and a jobStatus; findDevFlowInfoCount takes
     * the same filters without paging.
     */
    List<DxpFlowInfo> findDevFlowInfoList(int first, int pageSize, DxpFlowInfo dataBean, String nodeguid, String jobStatus,
                                          Date generateBegin, Date generateEnd, String groupGuid, String ouguid, String baseouguid, Boolean isAdmin);

    int findDevFlowInfoCount(DxpFlowInfo dataBean, String nodeguid, String jobStatus, Date generateBegin, Date generateEnd,
                             String groupGuid, String ouguid, String baseouguid, Boolean isAdmin);

    /**
     * An api obtained here can be released with CloseDbApiDao below.
     */
    DataBaseApi getDbApi(String dbType, ICommonDao dao, ViewDataSource vds);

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

    DataBaseApi getDataBaseApi(String dsStr);

    DataBaseApi getDataBaseApi(ViewDataSource vdst);

    DataBaseApi getDataBaseApiByDsId(String dsId);

    List<DxpFlowInfo> findDxpFlowInfoListByFlowType(String flowType);

    int countDxpFlowInfoListByFlowType(String flowType);

    public int getFlowCountByDsId(Long dsId);

    void updateSubscribetype(String flowGuid);

    public String checkMsmQ(ViewDataSource fromDs, String rowguid,String topic, String groupid,String targetdsid,String targettable) throws Exception;

    /**
     * Returns a boxed Boolean, as do the right checks below, while checkTableRight returns a
     * primitive boolean and takes isAdmin as a primitive.
     */
    public Boolean isTopicUsed(String topic);

    Boolean checkFlowRight(String flowGuid, String ouGuid, String baseOuGuid);

    Boolean checkModelFlowRight(String flowGuid, String ouGuid, String baseOuGuid);

    String getFlowName(String flowGuid);

    void deleteDagFlow(List<String> guidList);

    int getGenerateSucFlowNum();

    /**
     * Overload of getDataSourceItems taking a list of types instead of one type string.
     */
    List<SelectItem> getDataSourceItems(String nodeGuid, List<String> dsType);

    List<DxpFlowInfo> getFlowInfoByModelguid(String modelGuid);

    List<String> getFlowGuidByModelguid(String modelGuid);

    /**
     * Paging comes last here, after the filters, unlike findDxpFlowInfoList where first and
     * pageSize lead; getDxpFlowInfoCount takes the same filters.
     */
    List<DxpFlowInfo> getDxpFlowInfo(DxpFlowInfo dxpFlowInfo, String ouguid, String baseOuguid, Boolean isAdmin, int first, int pagesize);

    int getDxpFlowInfoCount(DxpFlowInfo dxpFlowInfo, String ouguid, String baseOuguid, Boolean isAdmin);

    List<TableBasicInfo> getDxpModelTableResultList(int first, int pagesize, String flowname, String modelname, String ouguid, String userGuid, String roleguid, Boolean isAdmin);
    /**
     * Takes the same filters as the list method above, without paging.
     */
    int getDxpModelTableResultListCount(String flowname, String modelname, String ouguid, String userGuid, String roleguid,Boolean isAdmin);

    /**
     * Takes nodeGuid first, and has no paging or sort, unlike
     * findRelateDxpFlowInfoList.
     */
    Integer findRelateDxpFlowInfoCount(String nodeGuid,DxpFlowInfo dxpFlowInfo, String status,  Date beginDate, Date endDate, String ouguid, String baseouguid, Boolean isAdmin, String dsid);

    List<DxpFlowInfo> findRelateDxpFlowInfoList(int first, int pagesize, DxpFlowInfo dxpFlowInfo, String nodeGuid, String status, Date beginDate, Date endDate, String ouguid, String baseouguid, Boolean isAdmin, String sortField, String sortOrder,String dsid);

    List<DxpFlowInfo> findCdcFlow(String nodeGuid, String cdcDsIp);

    boolean checkTableRight(String tableID, String ouGuid, String userGuid, String roleguid, boolean isAdmin);
}
