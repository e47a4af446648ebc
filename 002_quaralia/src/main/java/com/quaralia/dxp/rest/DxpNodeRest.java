/*
 * Exposes node-management and data-exchange statistics over HTTP under /rest/dxpNode. Almost every
 * handler follows the same path: it parses the JSON request body into a map with JsonUtil, reads a
 * few fields as strings, and delegates to the injected DxpNodeRestApi. It then copies the chosen
 * columns of the returned Record rows into plain maps and serializes them back to JSON.
 * Data-source sync and delete instead fetch their services from the container on each request, and
 * they report the outcome as a 0/1 success flag with a message. getCountAndTimes calls getCount
 * and getList internally, so those two handlers' request fields and output keys are a shared
 * contract.
 */
package com.quaralia.dxp.rest;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpTranscountApi;
import com.quaralia.dxp.doman.DataSourceExtendInfo;
import com.quaralia.dxp.doman.DxpNodeDetail;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.rest.api.DxpNodeRestApi;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceServiceInternal;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rest/dxpNode")
public class DxpNodeRest
{
	/**
	 * Written to only by syncDataSource, when it finds an existing data source with the same name
	 * and switches to updating it.
	 */
	private static final Logger logger = Logger.getLogger(DxpNodeRest.class);
    /**
     * The only field the handlers use, so no request state is kept between calls. Every statistic
     * and node query goes through this service.
     */
    @Autowired
    private DxpNodeRestApi api;

    @RequestMapping("/checkNodeConnect")
    public void checkNodeConnect() {
    	
    }
    /**
     * nodeGuid and serverGuid go through String.valueOf, so a missing key reaches the api as the
     * four-letter text null rather than a null reference. appName falls back to an empty string
     * instead.
     */
    @RequestMapping(value = "/createProperties")
    public String createProperties(@RequestBody String data) {
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String nodeguid = String.valueOf(dataJson.get("nodeGuid"));
    	String serverguid = String.valueOf(dataJson.get("serverGuid"));
    	String appName = Objects.toString(dataJson.get("appName"), "");
        return  api.createProperties(nodeguid, serverguid, appName);
    }

    /**
     * Same extraction as createProperties: absent guids become the text null, and the api's string
     * result is returned unchanged.
     */
    @RequestMapping(value = "/checkProperties")
    public String checkProperties(@RequestBody String data) {
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String nodeguid = String.valueOf(dataJson.get("nodeGuid"));
    	String serverguid = String.valueOf(dataJson.get("serverGuid"));
        return api.checkProperties(nodeguid, serverguid);
    }
    
    /**
     * Upserts a data source from a body holding an optional dsId and a dataBase object with
     * nodeGuid, ouguid and name. The response carries success 1 and the resulting dsid, or success
     * 0 and a message. Any exception is folded into the failure message instead of propagating to
     * the framework.
     */
    @RequestMapping(value = "/syncDataSource")
    public String  syncDataSource(@RequestBody String data ) {
    	Map<String,Object> map = new HashMap<>();
    	DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo().getComponent(DataSourceExtendInfoApi.class);
    	try {
        	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
        	// An unchecked cast. If dataBase is absent, the map is null and the next dataBase.get
        	// throws a NullPointerException, which the catch below turns into a success 0
        	// response.
        	Map<String,String> dataBase = (Map<String, String>)dataJson.get("dataBase");
        	// A null dsId is mapped to an empty string, so the blank check below covers both a
        	// missing and an empty id.
        	String dsId = dataJson.get("dsId") == null ? "" : String.valueOf(dataJson.get("dsId"));
        	String nodeGuid = dataBase.get("nodeGuid");
        	String ouGuid = dataBase.get("ouguid");
        	DataSource sourceData = null;
        	// Without an id, the node plus the source name identify the record. A same-named
        	// source under this node is updated in place using its own id, so a repeated sync
        	// doesn't add a duplicate.
        	if(StringUtil.isBlank(dsId)){
        		ViewDataSource sourceViewDataSource = dsExtendApi.getDsInfoByNodeGuidAndDsName(nodeGuid, dataBase.get("name"));
        		if(sourceViewDataSource == null){
        			sourceData = dsExtendApi.addDataSource(dataBase,nodeGuid,ouGuid);
        		}else{
        			logger.info("DXP中当前节点下已经存在同名数据源！数据源名称："+dataBase.get("name"));
        			logger.info("开始更新数据源："+dataBase.get("name"));
        			sourceData = dsExtendApi.updateDataSource(dataBase,
        					String.valueOf(sourceViewDataSource.getDsID()),nodeGuid,ouGuid);
        		}
        	}else{
        		// With an id, an existing record is updated. An id that matches nothing creates a
        		// new source instead, so the dsid returned can differ from the one sent.
        		ViewDataSource sourceViewDataSource = dsExtendApi.getDsInfoById(dsId);
        		if(sourceViewDataSource != null)
        			sourceData = dsExtendApi.updateDataSource(dataBase,dsId,nodeGuid,ouGuid);
        		else 
        			sourceData = dsExtendApi.addDataSource(dataBase,nodeGuid,ouGuid);
        	}
        	// A null from addDataSource or updateDataSource counts as failure even though no
        	// exception was thrown.
        	if(sourceData == null) {
        		map.put("success", 0);
        		map.put("msg", "同步数据源失败！");
        	}else {
        		map.put("success", 1);
        		map.put("dsid", sourceData.getDsID());
        		map.put("msg", "同步数据源成功！");
        	}
    	}catch(Exception e) {
    		e.printStackTrace();
    		map.put("success", 0);
    		map.put("msg", "同步数据源失败！"+e.getMessage());
    	}
    	return JsonUtil.objectToJson(map);
    }
    /**
     * Deletes in two steps: first the framework data source, then the extension row found by its
     * numeric id. Because the framework record goes first, an exception in either later step still
     * leaves it deleted while the response reports success 0.
     */
    @RequestMapping(value = "/delDataSource")
    public String  delDataSource(@RequestBody String data ) {
    	Map<String,Object> map = new HashMap<>();
    	DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo().getComponent(DataSourceExtendInfoApi.class);
    	IDataSourceServiceInternal dsService = ContainerFactory.getContainInfo().getComponent(IDataSourceServiceInternal.class);
    	try {
        	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
        	// A null dsId becomes an empty string and is rejected before any deletion is
        	// attempted.
        	String dsId = dataJson.get("dsId") == null ? "" : String.valueOf(dataJson.get("dsId"));
        	if(StringUtil.isBlank(dsId)){
        		map.put("success", 0);
        		map.put("msg", "删除数据源失败！dsid为空值");
        	}else{
        		dsService.deleteDataSource(dsId);
        		// Long.parseLong needs a purely numeric dsId. Any other text throws
        		// NumberFormatException after deleteDataSource has already run.
        		DataSourceExtendInfo extendInfo = dsExtendApi.getDataSourceExtendInfoByDsId(Long.parseLong(dsId));
        		dsExtendApi.delete(extendInfo.getRowGuid());
            	map.put("success", 1);
        		map.put("msg", "删除数据源成功！");
        	}
    	}catch(Exception e) {
    		e.printStackTrace();
    		map.put("success", 0);
    		map.put("msg", "删除数据源失败！"+e.getMessage());
    	}
    	return JsonUtil.objectToJson(map);
    }
    
    /**
     * A pure pass-through. Missing batchNum, port or pid values arrive as the text null because of
     * String.valueOf.
     */
    @RequestMapping(value = "/killProcess")
    public String killProcess(@RequestBody String data) {
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String batchNum = String.valueOf(dataJson.get("batchNum"));
    	String port = String.valueOf(dataJson.get("port"));
    	String pid = String.valueOf(dataJson.get("pid"));
        return api.killProcess(batchNum, port, pid);
    }
    /**
     * Combines three separate api calls into one JSON object keyed CPU, memory and storage. Each
     * value is serialized in whatever form the api returns.
     */
    @RequestMapping(value = "/getServerInfo")
    public String getServerInfo() {
    	Map<String,Object> result = new HashMap<String,Object>();
    	result.put("CPU", api.getServerCPUInfo());
    	result.put("memory", api.getServerMemoryInfo());
    	result.put("storage", api.getServerStorageInfo());
    	return JsonUtil.objectToJson(result);
    }
    
    /**
     * Returns the api's string unchanged, with batchNum converted by String.valueOf so that a
     * missing key becomes the text null.
     */
    @RequestMapping(value = "/getTransCount")
    public String getTransCount(@RequestBody String data) {
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String batchNum = String.valueOf(dataJson.get("batchNum"));
        return api.getTransCount(batchNum);
    }
    @RequestMapping(value = "/getErrorList2")
    public String getErrorList2(@RequestBody String data) {
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String flowGuid = (String) dataJson.get("flowGuid");
    	Integer totalError = api.getErrorList2(flowGuid);
    	if(totalError == null){
    		return "0";
    	}else{
    		return totalError.toString();
    	}
    	
    }
    @RequestMapping("/getChangeSuccessOrFailCount")
    public String getChangeSuccessOrFailCount(@RequestBody String data){
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String sourceouguid = (String) dataJson.get("sourceouguid"); 
    	String status = (String) dataJson.get("status"); 
    	int successCount = api.getChangeSuccessOrFailCount(sourceouguid, status);
    	return String.valueOf(successCount);
    }
    /**
     * 获取top10单位数据交换的总数量
     * @return
     */
    @RequestMapping("/getTOP10CountyCount")
    public String getTOP10CountyCount() {
    	// Unlike most endpoints here, the records are serialized as they are, without copying
    	// selected columns into new maps.
    	List<Record> records = api.getTOP10CountyCount();
    	return JsonUtil.objectToJson(records);
    }
    
    /**
     * 查询历史数据交换的总量
     * @return
     */
    @RequestMapping("/queryHistoryDataCountList")
    public String queryHistoryDataCountList() {
		// Chooses day, month or year granularity from the span between the api's first and last
		// exchange dates. fromDate is compared with the first seven characters of toDate, so
		// fromDate must be in year-month form and toDate must be a full year-month-day string.
		List<Record> records;
    	//查询数据交换的开始时间
    	String fromDate = api.getDataExchangeFromDate();
    	//查询数据交换的结束时间
    	String toDate = api.getDataExchangeToDate();
    	String queryType = "";
    	// A blank fromDate skips every query and makes the endpoint return null. When fromDate is
    	// present, toDate must be non-null and at least ten characters long, or substring throws.
    	if(StringUtil.isNotBlank(fromDate)) {
    		//如果查询日期跟被查询的日期属于同一个月,根据结束日期是否在7号之前决定按天还是按月查询
    		if(toDate.substring(0, 7).equals(fromDate)) {
    			// Characters nine and ten of a year-month-day string give the day. For example,
    			// day 06 is at most 7 and selects day, while day 20 selects month.
    			String day = toDate.substring(8, 10);
    			if(Integer.valueOf(day) <= 7) {
    				//按天查询
    				queryType = "day";
					records = api.queryHistoryDataCountList(queryType);
    			}else {
    				//按月查询
    			    queryType = "month";
    				records= api.queryHistoryDataCountList(queryType);
    			}
    		}else {
    			//如果查询日期跟被查询的日期不属于同一个月,根据年份与月份之和的差值决定按年还是按月查询
    			String[] fromDates = fromDate.split("-");
    			// Only the year-month part of toDate is split, so both arrays hold a year and a
    			// month.
    			String[] toDates = toDate.substring(0, 7).split("-");
    			// The threshold compares year plus month, not a month count. If toDate is 70 years
    			// later with a month number 2 higher, the difference is 72 and year is chosen. If
    			// it is 5 years later with a month number 3 higher, the difference is 8 and month
    			// is chosen.
    			int fromYear = Integer.valueOf(fromDates[0]) + Integer.valueOf(fromDates[1]);
    			int toYear = Integer.valueOf(toDates[0]) + Integer.valueOf(toDates[1]);
    			if(toYear - fromYear >= 72) {
    				//按年查询
    				queryType = "year";
    				records = api.queryHistoryDataCountList(queryType);
    			}else {
    				//按月查询
    			    queryType = "month";
    			    records= api.queryHistoryDataCountList(queryType);
    			}
    		}
    	}else {
    		records = null;
    	}
    	// Here only a null list returns null, so an empty result serializes as an empty array,
    	// whereas the sibling endpoints return null for empty lists too. Null rows are skipped,
    	// and totalsuccess is read as an int and exposed as totalnum.
    	if(null != records ) {
    		List<Map<String,Object>> returnList = new ArrayList<Map<String,Object>>();
    		Map<String,Object> map = null;
    		for(Record record : records) {
    			if(null != record) {
    				map = new HashMap<String,Object>();
    				map.put("time", record.get("time"));
    				map.put("totalnum", record.getInt("totalsuccess"));
    				returnList.add(map);
    			}
    		}
    		return JsonUtil.objectToJson(returnList);
    	}else {
    		return null;
    	}
    }
    
    
    /**
     * 查询今日数据交换的总量
     * @return
     */
    @RequestMapping("/queryTodayDataCountList")
    public String queryTodayDataCountList() {
    	// Today is taken from the server clock and formatted year-month-day, the same form used by
    	// every date-scoped query in this class.
    	Date date = new Date();
    	String todayDate = EpointDateUtil.convertDate2String(date, "yyyy-MM-dd");
    	//查询今日的数据交换量
    	List<Record> records = api.queryTodayDataCountList(todayDate); 
    	// A null or empty result returns null instead of an empty array. Each remaining row is
    	// reduced to time and totalnum.
    	if(null != records && !records.isEmpty()) {
    		List<Map<String,Object>> returnList = new ArrayList<Map<String,Object>>();
    		Map<String,Object> map = null;
    		for(Record record : records) {
    			if(null != record) {
    				map = new HashMap<String,Object>();
    				map.put("time", record.get("time"));
    				map.put("totalnum", record.getInt("totalsuccess"));
    				returnList.add(map);
    			}
    		}
    		return JsonUtil.objectToJson(returnList);
    	}else {
    		return null;
    	}
    } 
    
    /**
     * 查询top10历史数据交换的总量
     * @return
     */
    @RequestMapping("/queryHistoryDataCountTop10List")
    public String queryHistoryDataCountTop10List(@RequestBody String data) {
    	// queryType is cast to String and passed to the api as given. Only month also gets a merge
    	// period; every other value sends a null mergertime.
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String queryType = (String) dataJson.get("queryType");
    	String mergertime = null;
    	if("month".equals(queryType)) {
    		Calendar calendar = Calendar.getInstance();
    		calendar.setTime(new Date());
    		// Calendar.add rolls the year back as needed, so month 1 becomes month 12 of the
    		// previous year.
    		calendar.add(Calendar.MONTH, -1);
    		Date date = calendar.getTime();
    		// Keeps only the year-month prefix, so mergertime names the previous calendar month as
    		// a whole.
    		mergertime = EpointDateUtil.convertDate2String(date, "yyyy-MM-dd").substring(0, 7);
    	}
    	//查询top10的数据交换量
    	List<Record> records = api.queryHistoryDataCountTop10List(queryType,mergertime);
    	// Rows are reduced to sourceouguid and totalnum. A null or empty result gives a null
    	// response.
    	if(null != records && !records.isEmpty()) {
    		List<Map<String,Object>> returnList = new ArrayList<Map<String,Object>>();
    		Map<String,Object> map = null;
    		for(Record record : records) {
    			if(null != record) {
    				map = new HashMap<String,Object>();
    				map.put("sourceouguid", record.get("sourceouguid"));
    				map.put("totalnum", record.getInt("totalsuccess"));
    				returnList.add(map);
    			}
    		}
    		return JsonUtil.objectToJson(returnList);
    	}else {
    		return null;
    	}
    }
    
    
    
    
    /**
     * 查询top10今日数据交换的总量
     * @return
     */
    @RequestMapping("/queryTodayDataCountTop10List")
    public String queryTodayDataCountTop10List() {
    	// Same reshaping as queryHistoryDataCountTop10List, but the api is scoped to today's date
    	// string instead of a query type.
    	Date date = new Date();
    	String todayDate = EpointDateUtil.convertDate2String(date, "yyyy-MM-dd");
    	//查询top10的数据交换量
    	List<Record> records = api.queryTodayDataCountTop10List(todayDate);
    	if(null != records && !records.isEmpty()) {
    		List<Map<String,Object>> returnList = new ArrayList<Map<String,Object>>();
    		Map<String,Object> map = null;
    		for(Record record : records) {
    			if(null != record) {
    				map = new HashMap<String,Object>();
    				map.put("sourceouguid", record.get("sourceouguid"));
    				map.put("totalnum", record.getInt("totalsuccess"));
    				returnList.add(map);
    			}
    		}
    		return JsonUtil.objectToJson(returnList);
    	}else {
    		return null;
    	}
    } 
    
    /**
     * 返回数据交换成功和失败数量
     * @return
     */
    @RequestMapping("/querySuccessAndFailCount")
    public String querySuccessAndFailCount() {
    	// totalsuccess is copied with get while totalerror goes through getInt, so the two values
    	// can serialize as different JSON types. An empty result returns null.
    	List<Record> records = api.querySuccessAndFailCount();
    	if(null != records && !records.isEmpty()) {
    		List<Map<String,Object>> returnList = new ArrayList<Map<String,Object>>();
    		Map<String,Object> map = null;
    		for(Record record : records) {
    			if(null != record) {
    				map = new HashMap<String,Object>();
    				map.put("totalsuccess", record.get("totalsuccess"));
    				map.put("totalerror", record.getInt("totalerror"));
    				returnList.add(map);
    			}
    		}
    		return JsonUtil.objectToJson(returnList);
    	}else {
    		return null;
    	}
    }
    
    /**
     * 返回日交换数据量
     * @return
     */
    @RequestMapping("/getTodayDataExchangeAmount")
    public String getTodayDataExchangeAmount() {
    	// Returns today's total as plain text. A date string built the same way is what
    	// getDuringDateDataExchangeAmount passes for day.
    	Date date = new Date();
    	String todayDate = EpointDateUtil.convertDate2String(date, "yyyy-MM-dd");
    	int total = api.getTodayDataExchangeAmount(todayDate);
    	return String.valueOf(total);
    }
    
    /**
     * 返回指定时间段内的数据交换量
     * @param data
     * @return
     */
    @RequestMapping("/getDuringDateDataExchangeAmount")
    public String getDuringDateDataExchangeAmount(@RequestBody String data) {
    	// Builds the date window from queryType. day calls the daily method. week sends Monday of
    	// this week as fromDate and tomorrow as toDate. month sends only the current year-month.
    	// Any other value, including null, reaches the api with all three strings empty.
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String queryType = (String) dataJson.get("queryType");
    	Date date = new Date();
    	String todayDate = EpointDateUtil.convertDate2String(date, "yyyy-MM-dd");
    	int total = 0;
    	if("day".equals(queryType)) {
    		//日数据交换量
    		total = api.getTodayDataExchangeAmount(todayDate);
    	}else {
    		String thisMonth = "";
        	String fromDate = "";
        	String toDate = "";
    		if("week".equals(queryType)) {
    			Date mondayDate = EpointDateUtil.getMondayOfWeek();
    			fromDate = EpointDateUtil.convertDate2String(mondayDate, "yyyy-MM-dd");
    			// toDate is set to tomorrow rather than today, and getList and getCount compute
    			// their week window the same way.
    			Date secondDay = EpointDateUtil.addDay(date, 1);
        		toDate = EpointDateUtil.convertDate2String(secondDay, "yyyy-MM-dd");
    		}else if("month".equals(queryType)) {
    			//月数据交换量
    			thisMonth = todayDate.substring(0,7);
    		}
    		total = api.getDuringDateDataExchangeAmount(queryType,fromDate,toDate,thisMonth);
    	}
    	return String.valueOf(total);
    }
    
    /**
     * 返回指定来源单位的交换数量
     * @param data
     * @return
     */
    @RequestMapping("/queryTransCount")
    public String queryTransCount(@RequestBody String data) {
    	// sourceouguid is cast to String and sent as is, with no comma splitting, unlike getList.
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String sourceouguid = (String) dataJson.get("sourceouguid"); 
    	List<Record> records = api.queryTransCount(sourceouguid);
    	if(null != records && !records.isEmpty()) {
    		List<Map<String,Object>> returnList = new ArrayList<Map<String,Object>>();
    		Map<String,Object> map = null;
    		for(Record record : records) {
    			if(null != record) {
    				map = new HashMap<String,Object>();
    				map.put("sourceouguid", record.get("sourceouguid"));
    				map.put("targetouguid", record.get("targetouguid"));
    				// Each row's total is its success count plus its error count, both read as
    				// ints. For example, 8 and 2 give 10. The separate counts are not returned.
    				map.put("total", record.getInt("totalsuccess") + record.getInt("totalerror"));
    				map.put("cdate", record.get("cdate"));
    				returnList.add(map);
    			}
    		}
			return JsonUtil.objectToJson(returnList);
    	}
    	return null;
    }
    
    @RequestMapping("/getList")
    public String getList(@RequestBody String data) {
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String queryType = (String) dataJson.get("queryType");
    	String flowguid = (String) dataJson.get("flowguid"); 
    	String sourceouguid = (String) dataJson.get("sourceouguid"); 
    	String pageNumberStr = (String) dataJson.get("pageNumber"); 
    	String pageSizeStr = (String) dataJson.get("pageSize"); 
    	// A blank page number or size falls back to 0 and 10, and Integer.valueOf rejects anything
    	// non-numeric.
    	if(StringUtil.isBlank(pageNumberStr)) {
    		pageNumberStr = "0";
    	}
    	if(StringUtil.isBlank(pageSizeStr)) {
    		pageSizeStr = "10";
    	}
    	// The comma-separated guids are split and passed through StringUtil.joinSql, and the api
    	// receives only this joined form, never the raw list.
    	String[] flowguids = flowguid.split(",");
        flowguid = StringUtil.joinSql(flowguids); 
        String sourceouguidTemp = null;
        if(StringUtil.isNotBlank(sourceouguid)) {
        	 String[] sourceouguids = sourceouguid.split(",");
             sourceouguidTemp = StringUtil.joinSql(sourceouguids); 
        }
        int pageNumber = Integer.valueOf(pageNumberStr);
        int pageSize = Integer.valueOf(pageSizeStr);
        Date date = new Date();
        String thisMonth = "";
    	String fromDate = "";
    	String toDate = "";
    	String todayDate = EpointDateUtil.convertDate2String(date, "yyyy-MM-dd");
    	// This is the same week and month window logic as getDuringDateDataExchangeAmount and
    	// getCount. All three must stay in step for counts to match page contents.
    	if("week".equals(queryType)) {
    		Date mondayDate = EpointDateUtil.getMondayOfWeek();
    		fromDate = EpointDateUtil.convertDate2String(mondayDate, "yyyy-MM-dd");
    		Date tomorrowDate = EpointDateUtil.addDay(date, 1);
    		toDate = EpointDateUtil.convertDate2String(tomorrowDate, "yyyy-MM-dd");
    	}else if("month".equals(queryType)) {
    		thisMonth = todayDate.substring(0,7);
    	}
    	// todayDate and the window strings are always passed, and the ones queryType doesn't set
    	// are empty strings. A null or empty result returns null, not an empty array.
    	List<Record> records = api.getList(queryType,flowguid,sourceouguidTemp,todayDate,fromDate,toDate,thisMonth,pageNumber,pageSize);
    	if(null != records && !records.isEmpty()) {
        	List<Map<String,Object>> returnList = new ArrayList<Map<String,Object>>();
        	Map<String,Object> map = null;
        	for(Record record : records) {
        		if(null != record) {
        			map = new HashMap<String,Object>();
        			// The output key flowguid is filled from the rowguid column, while the other
        			// keys keep their column names.
        			map.put("flowguid", record.get("rowguid"));
        			map.put("flowname", record.get("flowname"));
        			map.put("sourceouguid", record.get("sourceouguid"));
        			map.put("targetouguid", record.get("targetouguid"));
        			map.put("starttime", record.get("starttime"));
        			map.put("endtime", record.get("endtime"));
        			map.put("totalsuccess", record.get("totalsuccess"));
        			map.put("totalerror", record.get("totalerror"));
        			returnList.add(map);
        		}
        	}
        	return JsonUtil.objectToJson(returnList);
    	}
    	return null;
    }
    
    @RequestMapping("/getCount")
    public String getCount(@RequestBody String data) {
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String queryType = (String) dataJson.get("queryType");
    	String flowguid = (String) dataJson.get("flowguid"); 
    	String sourceouguid = (String) dataJson.get("sourceouguid");
    	String[] flowguids = flowguid.split(",");
        flowguid = StringUtil.joinSql(flowguids); 
        String sourceouguidTemp = null;
        if(StringUtil.isNotBlank(sourceouguid)) {
        	 String[] sourceouguids = sourceouguid.split(",");
             sourceouguidTemp = StringUtil.joinSql(sourceouguids); 
        }
        String thisMonth = "";
    	String fromDate = "";
    	String toDate = "";
    	Date date = new Date();
        String todayDate = EpointDateUtil.convertDate2String(date, "yyyy-MM-dd");
        int count = 0;
        if("week".equals(queryType)) {
        	Date mondayDate = EpointDateUtil.getMondayOfWeek();
        	fromDate = EpointDateUtil.convertDate2String(mondayDate,"yyyy-MM-dd");
        	Date secondDay = EpointDateUtil.addDay(date, 1);
        	toDate = EpointDateUtil.convertDate2String(secondDay, "yyyy-MM-dd");
        }else if("month".equals(queryType)) {
        	thisMonth = todayDate.substring(0,7);
        }
        count = api.getCount(queryType,flowguid,sourceouguidTemp,todayDate,fromDate,toDate,thisMonth);
    	return String.valueOf(count);
    }
    
    /**
     * 获取交换信息的错误分页列表
     * @param data
     * @return
     */
    @RequestMapping("/getErrorMsgList")
    public String getErrorMsgList(@RequestBody String data) {
    	// Returns one page of error entries. Unlike getList, flowguid is optional and passes null
    	// when blank.
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String pageNumberStr = (String) dataJson.get("pageNumber"); 
    	String pageSizeStr = (String) dataJson.get("pageSize");
    	String flowguid = (String) dataJson.get("flowguid");
    	String queryType = (String) dataJson.get("queryType");
    	// The cast to Integer followed by unboxing means a missing queryFlag throws
    	// NullPointerException, and a value parsed as any other type throws ClassCastException.
    	int queryFlag = (Integer) dataJson.get("queryFlag");
    	if(StringUtil.isBlank(pageNumberStr)) {
    		pageNumberStr = "0";
    	}
    	if(StringUtil.isBlank(pageSizeStr)) {
    		pageSizeStr = "10";
    	}
    	String flowguidTemp = null;
    	if(StringUtil.isNotBlank(flowguid)) {
    		String[] flowguids = flowguid.split(",");
        	flowguidTemp = StringUtil.joinSql(flowguids);
    	}
        
        int pageNumber = Integer.valueOf(pageNumberStr);
        int pageSize = Integer.valueOf(pageSizeStr);
        Date date = new Date();
        String todayDate = EpointDateUtil.convertDate2String(date, "yyyy-MM-dd");
        List<Record> records = api.getErrorMsgList(flowguidTemp,queryType,todayDate,queryFlag,pageNumber,pageSize);
        if(null != records && !records.isEmpty()) {
        	List<Map<String,Object>> returnList = new ArrayList<Map<String,Object>>();
        	Map<String,Object> map = null;
        	for(Record record : records) {
        		if(null != record) {
        			map = new HashMap<String,Object>();
        			map.put("flowguid", record.get("flowguid"));
        			// Output keys are renamed to mixed case, such as batchnum becoming batchNum
        			// and time becoming timeConsume, so callers must use these names and not the
        			// column names.
        			map.put("batchNum", record.get("batchnum"));
        			map.put("flowName", record.get("flowname"));
        			map.put("startTime", record.get("starttime"));
        			map.put("timeConsume", record.get("time"));
        			map.put("sourceouguid", record.get("sourceouguid"));
        			map.put("targetouguid", record.get("targetouguid"));
        			map.put("attachguid", record.get("attachguid"));
        			map.put("totalsuccess", record.get("totalsuccess"));
        			map.put("totalerror", record.get("totalerror"));
        			returnList.add(map);
        		}
        	}
        	return JsonUtil.objectToJson(returnList);
        }
        return null;
    }
    
    /**
     * 获取交换信息的错误数量
     * @param data
     * @return
     */
    @RequestMapping("/getErrorMsgListCount")
    public String getErrorMsgListCount(@RequestBody String data) {
    	// Counts the rows behind getErrorMsgList using the same flowguid joining, queryFlag rule
    	// and today's date, minus paging.
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String flowguid = (String) dataJson.get("flowguid");
    	String queryType = (String) dataJson.get("queryType");
    	int queryFlag = (Integer) dataJson.get("queryFlag");
    	String flowguidTemp = null;
    	if(StringUtil.isNotBlank(flowguid)) {
    		String[] flowguids = flowguid.split(",");
        	flowguidTemp = StringUtil.joinSql(flowguids);
    	}
        Date date = new Date();
        String todayDate = EpointDateUtil.convertDate2String(date, "yyyy-MM-dd");
        int count = api.getErrorMsgListCount(flowguidTemp,queryType,todayDate,queryFlag);
        return String.valueOf(count);
    }
    
    /**
     * 根据交换标识返回最近执行的对应批次的信息
     * @param data
     * @return
     */
    @RequestMapping("/getRecentBatchInfoByFlowguid")
    public String getRecentBatchInfoByFlowguid(@RequestBody String data) {
    	// Returns the latest batch for a flow, or null when there is none. When the record carries
    	// a non-blank serverguid, the map is extended with that server's IP, port, name, SSL flag
    	// and status from the node detail lookup.
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String flowguid = (String) dataJson.get("flowguid");
    	Record record = api.getRecentBatchInfoByFlowguid(flowguid);
    	Map<String,Object> map = null;
    	if(null != record) {
    		map = new HashMap<String,Object>();
    		map.put("batchnum", record.get("batchnum"));
    		map.put("starttime", record.get("starttime"));
    		map.put("totalsuccess", record.get("totalsuccess"));
    		map.put("serverguid", record.get("serverguid"));
    		if(StringUtil.isNotBlank(record.get("serverguid"))) {
    			DxpNodeDetail nodeDetail = api.getNodeDetailByServerguid(record.get("serverguid"));
    			map.put("serverIP", nodeDetail.getServerIP());
    			map.put("serverPort", nodeDetail.getServerPort());
    			map.put("serverName", nodeDetail.getServerName());
    			map.put("usessl", nodeDetail.getUseSSL());
    			map.put("status", nodeDetail.getStatus());
    		}
    		return JsonUtil.objectToJson(map);
    	}
    	return null;
    }
    
    /**
     * 返回对应交换的成功数量
     * @param data
     * @return
     */
    @RequestMapping("/getTotalSuccessByFlowguid")
    public String getTotalSuccessByFlowguid(@RequestBody String data) {
    	// Returns the success total as plain text. getTotalCountByFlowguid embeds the same value
    	// under totalcount.
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String flowguid = (String) dataJson.get("flowguid");
    	int count = api.getTotalSuccessByFlowguid(flowguid);
    	return String.valueOf(count);
    }
    
    @RequestMapping("/getRecentBatchStatusByFlowguid")
    public String getRecentBatchStatusByFlowguid(@RequestBody String data) {
    	// Reduces the most recent batch to its number, start time and status. No batch yields a
    	// null response.
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String flowguid = (String) dataJson.get("flowguid");
    	Record record = api.getRecentBatchStatusByFlowguid(flowguid);
    	Map<String,Object> map = null;
    	if(null != record) {
    		map = new HashMap<String,Object>();
    		map.put("batchnum", record.get("batchnum"));
    		map.put("starttime", record.get("starttime"));
    		map.put("status", record.get("status"));
    		return JsonUtil.objectToJson(map);
    	}
    	return null;
    }
    
    @RequestMapping("/getBatchInfoByFlowguid")
    public String getBatchInfoByFlowguid(@RequestBody String data) {
    	// Unlike the other list endpoints, this one iterates the result without a null check and
    	// always returns an array, empty when nothing matches. Page defaults are 0 and 10, and
    	// page fields must be strings.
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String flowguid = (String) dataJson.get("flowguid");
    	String pageNumberStr = (String) dataJson.get("pageNumber");
    	String pageSizeStr = (String) dataJson.get("pageSize");
    	if(StringUtil.isBlank(pageNumberStr)) {
    		pageNumberStr = "0";
    	}
    	if(StringUtil.isBlank(pageSizeStr)) {
    		pageSizeStr = "10";
    	}
    	
    	int pageNumber = Integer.valueOf(pageNumberStr);
    	int pageSize = Integer.valueOf(pageSizeStr);
    	List<Record> records = api.getBatchInfoByFlowguid(flowguid,pageNumber,pageSize);
    	Map<String,Object> map = null;
    	List<Map<String,Object>> returnList = new ArrayList<Map<String,Object>>();
    	for(Record record : records) {
    		if(null != record) {
    			map = new HashMap<String,Object>();
    			map.put("rowguid", record.get("rowguid"));
    			map.put("flowguid", record.get("flowguid"));
    			map.put("batchnum", record.get("batchnum"));
    			map.put("flowname", record.get("flowname"));
    			map.put("starttime", record.get("starttime"));
    			map.put("seconds", record.get("seconds"));
    			map.put("status", record.get("status"));
    			map.put("attachguid", record.get("attachguid"));
    			returnList.add(map);
    		}
    	}
    	return JsonUtil.objectToJson(returnList);
    }
    
    @RequestMapping("/getBatchInfoCountByFlowguid")
    public String getBatchInfoCountByFlowguid(@RequestBody String data) {
    	// Returns the batch count as plain text. getTotalCountByFlowguid reuses it as times.
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String flowguid = (String) dataJson.get("flowguid");
    	int count = api.getBatchInfoCountByFlowguid(flowguid);
    	return String.valueOf(count);
    }
    
    /**
     * 返回节点状态
     * @param data
     * @return
     */
    @RequestMapping("/getNodeStatus")
    public String getNodeStatus(@RequestBody String data) {
    	// Reports 1 as soon as any node row has status 1, and stops at that row. An empty list, or
    	// no row with status 1, gives 0.
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String nodeguid = (String) dataJson.get("nodeguid");
    	List<Record> records = api.getNodeInfoByNodeguid(nodeguid);
    	String status="0";
    	for(Record record : records) {
    		if("1".equals(record.getStr("status"))) {
    			status = "1";
    			break;
    		}
    	}
    	return status;
    }
    
    /**
     * 返回交换数据量（成功条数之和）和交换次数，条件同getList（month、all按每次执行的条数：本月或全部至今日），targetouguid不为空时只计该目标单位
     * @param data
     * @return
     */
    @RequestMapping("/getCountAndTimes")
    public String getCountAndTimes(@RequestBody String data) {
    	// day and week reuse this class's own handlers: getCount's text result becomes the page
    	// size, with page 0, so getList returns every row in one page. A count of 0 skips the list
    	// call, and a null list becomes an empty list. The rows are then maps parsed back from
    	// getList's JSON output.
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String targetouguid = (String) dataJson.get("targetouguid");
    	String queryType = (String) dataJson.get("queryType");
    	List<? extends Map> rows;
    	if("day".equals(queryType) || "week".equals(queryType)) {
    		dataJson.put("pageNumber", "0");
    		dataJson.put("pageSize", getCount(data));
    		String list = "0".equals(dataJson.get("pageSize")) ? null : getList(JsonUtil.objectToJson(dataJson));
    		rows = list == null ? new ArrayList<Map>() : JsonUtil.jsonToList(list, Map.class);
    	}else {
    		// getList's month/all rows join each merged total to every run of the flow: take the runs batch by batch
    		// through the week form, from the first day of this month (month) or from any time (all) up to tomorrow
    		String flowguid = StringUtil.joinSql(((String) dataJson.get("flowguid")).split(","));
    		// sourceouguid gets the same blank-to-null and joinSql treatment as in getList, so
    		// both branches filter identically.
    		String sourceouguid = (String) dataJson.get("sourceouguid");
    		sourceouguid = StringUtil.isBlank(sourceouguid) ? null : StringUtil.joinSql(sourceouguid.split(","));
    		String todayDate = EpointDateUtil.convertDate2String(new Date(), "yyyy-MM-dd");
    		// The first eight characters keep the year-month prefix with its trailing dash, and 01
    		// completes the first day of the month. For all, or any other type, a far-past literal
    		// serves as a lower bound that includes every run.
    		String fromDate = "month".equals(queryType) ? todayDate.substring(0, 8) + "01" : "1000-01-01";
    		String toDate = EpointDateUtil.convertDate2String(EpointDateUtil.addDay(new Date(), 1), "yyyy-MM-dd");
    		// The week-form count sizes a single page covering every matching run. A size of 0
    		// skips the list query entirely.
    		int size = api.getCount("week", flowguid, sourceouguid, todayDate, fromDate, toDate, "");
    		rows = size == 0 ? new ArrayList<Record>() : api.getList("week", flowguid, sourceouguid, todayDate, fromDate, toDate, "", 0, size);
    	}
    	// count is a long, so summing many int-sized totals doesn't overflow. A row with a null
    	// totalsuccess adds 0 but still counts as one time. targetouguid filtering happens here in
    	// memory, and a blank value keeps every row. For example, matching rows with 5, null and 7
    	// give count 12 and times 3.
    	long count = 0;
    	int times = 0;
    	for(Map<?,?> row : rows) {
    		if(StringUtil.isBlank(targetouguid) || targetouguid.equals(row.get("targetouguid"))) {
    			count += row.get("totalsuccess") == null ? 0 : ((Number) row.get("totalsuccess")).longValue();
    			times++;
    		}
    	}
    	Map<String,Object> map = new HashMap<String,Object>();
    	map.put("count", count);
    	map.put("times", times);
    	return JsonUtil.objectToJson(map);
    }
    
    /**
     * 返回来源单位的交换成功总量、失败总量和交换明细
     * @param data
     * @return
     */
    @RequestMapping("/getTransInfoByOuGuid")
    public String getTransInfoByOuGuid(@RequestBody String data) {
    	// Combines the status 1 and status 2 counts with the raw rows from queryTransCount. Unlike
    	// the queryTransCount endpoint, the rows are not reshaped into total per row.
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String ouguid = (String) dataJson.get("ouguid");
    	Map<String,Object> map = new HashMap<String,Object>();
    	map.put("totalsuccess", api.getChangeSuccessOrFailCount(ouguid, "1"));
    	map.put("totalerror", api.getChangeSuccessOrFailCount(ouguid, "2"));
    	map.put("list", api.queryTransCount(ouguid));
    	return JsonUtil.objectToJson(map);
    }
    
    /**
     * 返回作业的交换总量和执行次数
     * @param data
     * @return
     */
    @RequestMapping("/getTotalCountByFlowguid")
    public String getTotalCountByFlowguid(@RequestBody String data) {
    	// Puts two existing api results into one object: the success total as totalcount and the
    	// batch count as times.
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String flowguid = (String) dataJson.get("flowguid");
    	Map<String,Object> map = new HashMap<String,Object>();
    	map.put("totalcount", api.getTotalSuccessByFlowguid(flowguid));
    	map.put("times", api.getBatchInfoCountByFlowguid(flowguid));
    	return JsonUtil.objectToJson(map);
    }
    
    /**
     * 返回本周（周一至今日）每日各集成类型的交换量，nodeguid为组织guid，为空时统计全部
     * @param data
     * @return
     */
    @RequestMapping("/queryWeeklyDataCountList")
    public String queryWeeklyDataCountList(@RequestBody String data) {
    	// The request key nodeguid is used as an organisation guid. A non-blank value is looked up
    	// through IOuService to get its baseouguid, and both guids go to the weekly query. When
    	// the guid is blank, no lookup is made, an empty base guid is sent and the final flag is
    	// true.
    	Map<String,Object> dataJson = JsonUtil.jsonToMap(data);
    	String ouguid = (String) dataJson.get("nodeguid");
    	FrameOu ou = StringUtil.isBlank(ouguid) ? null
    			: ContainerFactory.getContainInfo().getComponent(IOuService.class).getOuByOuGuid(ouguid);
    	// The range runs from Monday of this week to the current moment. The rows are not
    	// null-checked and are reduced to time, integrationtype and a long totalnum, and the
    	// result is always an array.
    	List<Record> records = ContainerFactory.getContainInfo().getComponent(DxpTranscountApi.class).getTransWeekSuccess(
    			EpointDateUtil.getMondayOfWeek(), new Date(), ou == null ? "" : ou.getBaseouguid(), ouguid,
    			StringUtil.isBlank(ouguid));
    	List<Map<String,Object>> returnList = new ArrayList<Map<String,Object>>();
    	for(Record record : records) {
    		Map<String,Object> map = new HashMap<String,Object>();
    		map.put("time", record.get("daytime"));
    		map.put("integrationtype", record.get("integrationtype"));
    		map.put("totalnum", record.getLong("total"));
    		returnList.add(map);
    	}
    	return JsonUtil.objectToJson(returnList);
    }
}
