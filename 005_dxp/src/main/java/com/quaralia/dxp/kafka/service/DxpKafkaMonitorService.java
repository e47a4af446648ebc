/*
 * Builds per-topic monitoring figures, namely publish total, reader count, consumed total and a
 * derived backlog, and fetches raw publish-count rows. getTopicPublishCountStatistics assembles
 * one SQL statement whose cycle and date filters appear twice, once inside each aggregated
 * subquery, and fills params in exactly the order its placeholders appear in the text. It loads
 * the whole filtered result and cuts the page in memory. Both methods share a DAO chosen at
 * construction and released by close.
 */
package com.quaralia.dxp.kafka.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicPublishCount;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DxpKafkaMonitorService
{
	private ICommonDao dao;
	
	

	public DxpKafkaMonitorService() {
        dao = CommonDao.getInstance();
    }

    public DxpKafkaMonitorService(String dataSourceName) {
        dao = CommonDao.getInstance(dataSourceName);
    }

    public DxpKafkaMonitorService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DxpKafkaMonitorService(ICommonDao dao) {
        this.dao = dao;
    }

    public ICommonDao getDao() {
        return dao;
    }

    public void close() {
        dao.close();
    }
	
    /**
     * 分页统计各消息队列的发布量、订阅者数、消费量和消息堆积量
     * 
     * @param topicName
     * @param cycle
     * @param startDate
     * @param endDate
     * @param backlog
     *            堆积范围，格式为 下限-上限
     * @param first
     * @param pageSize
     * @param sortField
     * @param sortOrder
     * @return
     */
    public PageData<Record> getTopicPublishCountStatistics(String topicName,
    													String cycle,Date startDate,Date endDate,String backlog,
    													int first, int pageSize, String sortField, String sortOrder) {

    	List<Object> params = new ArrayList<Object>();
    	// The publish subquery yields one row per topic, but the reader join repeats it for each
    	// reader, so max rather than sum gives the topic's publish total.
    	String sql = "select dkt.rowguid, dkt.topicname, ifnull(max(dktpc.totalnum), 0) as publishcount, ";
    	sql += "count(dkcg.rowguid) as groupcount, ifnull(sum(dkgcc.totalnum), 0) as consumecount, ";
    	// Backlog is publishes times readers minus all consumption, with zero readers counted as
    	// one. Example: 100 published, 3 readers, 250 consumed gives 100*3-250 = 50; with no
    	// readers and nothing consumed it is 100.
    	sql += "ifnull((ifnull(max(dktpc.totalnum), 0)*if(count(dkcg.rowguid) = 0, 1, count(dkcg.rowguid))-ifnull(sum(dkgcc.totalnum), 0)), 0) as backlog ";
    	
    	sql += " from dxp_kafka_topic dkt ";
    	
    	// 消息队列发布总数从消息分发表统计（dxp_kafka_topic_publish_count）
    	sql += " left join (select topicguid, sum(totalnum) as totalnum from dxp_kafka_topic_publish_count where 1=1 ";
    	
    	// 周期类型
    	if(StringUtil.isNotBlank(cycle)) {
    		sql += " and cycle=? ";
    		params.add(cycle);
    	}
    	
    	// 时间范围
   	    if(startDate != null) {
   		    sql += " and statisticaldate >= ? ";
   		    params.add(startDate);
   	    }
   	    if(endDate != null) {
   		    sql += " and statisticaldate <= ? ";
   		    params.add(endDate);
   	    }
    	
    	sql += " group by topicguid) dktpc on dktpc.topicguid = dkt.rowguid ";
    	
    	// 关联订阅者量
        sql += " left join dxp_kafka_topic_right dkcg on dkcg.topicguid = dkt.rowguid and dkcg.authorization = 'R' ";
        
        // 订阅消费从订阅消费量表统计（dxp_kafka_group_consume_count）
    	sql += " left join (select topicguid, groupguid, sum(totalnum) as totalnum from dxp_kafka_group_consume_count where 1=1 ";
    	
    	// 周期类型
    	if(StringUtil.isNotBlank(cycle)) {
    		sql += " and cycle=? ";
    		params.add(cycle);
    	}
    	
    	// 时间范围
   	    if(startDate != null) {
   		    sql += " and statisticaldate >= ? ";
   		    params.add(startDate);
   	    }
   	    if(endDate != null) {
   		    sql += " and statisticaldate <= ? ";
   		    params.add(endDate);
   	    }
    	
    	// Consumption must match both the topic and the joined reader right's rowguid, so totals
    	// for groups without an 'R' right on this topic are not counted.
    	sql += " group by topicguid, groupguid) dkgcc on dkgcc.topicguid = dkt.rowguid and dkgcc.groupguid = dkcg.rowguid ";

    	// 只查出读权限的数据
    	sql += " where 1=1 ";
    	
    	if(StringUtil.isNotBlank(topicName)) {
    		sql += " and dkt.topicname like ? ";
    		params.add("%"+ topicName + "%");
    	}

    	sql += " group by dkt.rowguid ";
    	// 根据消息堆积范围进行筛选
    	if(StringUtil.isNotBlank(backlog)) {
    		// backlog has the form "lower-upper" with lower inclusive and upper exclusive; "10-50"
    		// keeps 10 <= backlog < 50, while "10" or "10-" sets only the lower bound, applied by
    		// having to the aggregated alias.
    		String[] backlogs = backlog.split("-");
    		sql += " having backlog >= ?";
    	    params.add(backlogs[0]);
    	    
    	    if(backlogs.length == 2 && StringUtil.isNotBlank(backlogs[1])) {
    	    	sql += " and backlog < ?";
        	    params.add(backlogs[1]);
    	    }
    	}
    	
    	// 排序字段无法作为参数绑定，只接受列名形式的值
    	if(StringUtil.isNotBlank(sortField) && sortField.matches("\\w+(\\.\\w+)?")) {
    		// The pattern accepts a bare column or alias.column such as dkt.topicname; anything
    		// else falls back to dkt.ordernum.
    		sql += " order by " + sortField;
    	}else {
    		sql += " order by dkt.ordernum";
    	}
		if(StringUtil.isNotBlank(sortOrder)) {
			// Only "asc" (any case) sorts ascending; any other or blank value sorts descending.
			sql += "asc".equalsIgnoreCase(sortOrder) ? " asc" : " desc";
		}else {
			sql += " desc";
		}
		
		List<Record> list = dao.findList(sql, Record.class, params.toArray());
		PageData<Record> pageData = new PageData<Record>();
		// rowCount is the size of the whole filtered list, and MemoryUtil.memoryPage with first
		// and pageSize supplies the page list.
		pageData.setRowCount(list.size());
		pageData.setList(MemoryUtil.memoryPage(list, first, pageSize));
    	return pageData;
    }

    public List<DxpKafkaTopicPublishCount> getTopicPublishCountByTime(String topicGuid,
    															String cycle,Date startDate,Date endDate) {
		List<Object> params = new ArrayList<Object>();
		// Each filter is optional; with all of them blank or null, every publish-count row is
		// returned in no set order.
		String sql = "select * from dxp_kafka_topic_publish_count where 1=1";
    	
    	if(StringUtil.isNotBlank(topicGuid)) {
    		sql += " and topicguid = ?";
    		params.add(topicGuid);
    	}
    	if(StringUtil.isNotBlank(cycle)) {
    		sql += " and cycle = ?";
    		params.add(cycle);
    	}
   	    if(startDate != null) {
   		    sql += " and statisticaldate >= ?";
   		    params.add(startDate);
   	    }
   	    if(endDate != null) {
   		    sql += " and statisticaldate <= ?";
   		    params.add(endDate);
   	    }
		
    	return dao.findList(sql, DxpKafkaTopicPublishCount.class, params.toArray());
    }
}
