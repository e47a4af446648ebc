package com.quaralia.dxp.rest.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpNodeDetail;

import java.util.List;

/**
 * Operations on execution nodes and data-exchange statistics. Results come back as a String, a
 * number, a Record or a Record list.
 */
public interface DxpNodeRestApi
{   

	/**
	 * Three plain-string settings; the signature does not enforce their format.
	 */
	public  String createProperties(String nodeguid,String serverguid,String appName);
	
	public String checkProperties(String nodeguid, String serverguid);
	
	public String killProcess(String batchNum, String port, String pid);
	
	public String getServerCPUInfo();
	
	public String  getServerMemoryInfo();
	
	public String getServerStorageInfo();
	
	public String getTransCount(String batchNum);
	
    /**
     * Returns a boxed Integer. Assigning the result to an int throws NullPointerException if an
     * implementation returns null.
     */
    public Integer getErrorList2(String flowGuid);
	
	public int getChangeSuccessOrFailCount(String sourceouguid,String status);
	
    public List<Record> getTOP10CountyCount();
	
	public String getDataExchangeToDate();
	
	public String getDataExchangeFromDate();
	
	public List<Record> queryHistoryDataCountList(String queryType);
	
	public List<Record> queryTodayDataCountList(String todayDate);
	
	public List<Record> queryHistoryDataCountTop10List(String queryType, String mergertime);
	
	public List<Record> queryTodayDataCountTop10List(String todayDate);
	
	public List<Record> querySuccessAndFailCount();	
	
	public int getTodayDataExchangeAmount(String todayDate);
	
	
	/**
	 * The start and end times are untyped strings, so the signature does not fix their format or
	 * check it.
	 */
	public int getDuringDateDataExchangeAmount(String queryType,String fromDate,String toDate,String thisMonth);
	
	
	public List<Record> queryTransCount(String sourceouguid);
	
	
	public List<Record> getList(String queryType, String flowguid, String sourceouguid, String todayDate,String fromDate, String toDate,
	        String thisMonth,int pageNumber,int pageSize);
	
	
	/**
	 * Takes the same filter parameters as getList. A pager should pass identical values to both,
	 * or the total will not match the rows on the page.
	 */
	public Integer getCount(String queryType, String flowguid, String sourceouguid, String todayDate,String fromDate, String toDate,
	        String thisMonth);
	
	
	public List<Record> getErrorMsgList(String flowGuid,String queryType,String todayDate,int queryFlag,int pageNumber,int pageSize);
	
	
	/**
	 * Count for getErrorMsgList. Pass the same flowGuid, queryType, todayDate and queryFlag so the total
	 * agrees with the paged rows.
	 */
	public Integer getErrorMsgListCount(String flowGuid,String queryType,String todayDate,int queryFlag);
	
	/**
	 * 根据flowguid获取最近一次的批次信息
	 * @param flowguid
	 * @return
	 */
	public Record getRecentBatchInfoByFlowguid(String flowguid);
	
	
	/**
	 * 根据服务器guid获取节点信息
	 * @param serverguid
	 * @return
	 */
	public DxpNodeDetail getNodeDetailByServerguid(String serverguid);
	
	/**
	 * <p>
	 * 根据flowguid查询累计成功条数
	 * </p>
	 * <p>
	 * 根据flowguid查询累计成功条数
	 * </p>
	 * 
	 * @param flowguid
	 *            流程guid
	 * @return 累计成功条数
	 */
	public Integer getTotalSuccessByFlowguid(String flowguid);
	
	/**
	 * 根据flowguid获取最近一次ETL执行状态
	 * @param flowguid
	 * @return
	 */
	public Record getRecentBatchStatusByFlowguid(String flowguid);
	
	/**
	 * 根据flowguid获取ETL执行状态记录
	 * @param flowguid
	 * @return
	 */
	public List<Record> getBatchInfoByFlowguid(String flowguid,int page,int rows);
	
	/**
	 * 获取流程执行状态总数
	 * @param flowguid
	 * @return
	 */
	public int getBatchInfoCountByFlowguid(String flowguid);
    
	/**
	 * <p>
	 * 根据nodeGuid查询节点详情
	 * </p>
	 * <p>
	 * 根据nodeGuid查询节点详情
	 * </p>
	 * 
	 * @param nodeGuid
	 *            节点guid
	 * @return List形式
	 */
	public List<Record> getNodeInfoByNodeguid(String nodeGuid);
}
