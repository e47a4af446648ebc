/*
 * Backs a request-scoped page that sets up a CDC consumer flow, which reads changes published by
 * an existing producer flow and writes them to a chosen target data source. The user first picks a
 * producer. Its stored flow config supplies the source data sources and their table lists, while
 * the target's tables and fields are read live through DataBaseApi. Form values arrive through the
 * setters and are shared as fields by the grid models, the field lookup and add(). Data-source
 * choices travel as "dsid;dsType" strings. add() needs producerGuid, both data sources, topicName
 * and tableLinkData set before it runs.
 */
package com.quaralia.dxp.action.cdc;

import com.alibaba.fastjson.JSONArray;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.base.Field;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request scope gives each HTTP request a fresh instance, so every field below holds only what the
 * current request bound or computed.
 */
@RestController("dxpcdcconsumeraddaction")
@Scope("request")
public class DxpCdcConsumerAddAction extends BaseController
{
    private String nodeGuid;
    private String flowName;
    @Autowired
    private DxpFlowInfoApi flowApi;
    @Autowired
    private DataSourceExtendInfoApi dsExtendApi;
    /**
     * Looked up again from the selected data-source strings in each method that uses them, so
     * nothing carries over between requests.
     */
    private DataBaseApi fromDbApi;
    private DataBaseApi targetDbApi;
    /**
     * Holds "dsid;dsType". For the source, this is the value built in getFromDataSourceList; add()
     * splits it on ';' and reads both parts.
     */
    private String fromDataSource;
    private String targetDataSource;
    private DataGridModel<Record> model;
    private DataGridModel<Record> columnModel;
    private List<Record> tableData;
    private List<Record> columnTableData;
    /**
     * JSON describing the chosen table links. add() stores it unchanged in the flow config and
     * also passes it separately to createCdcConsumerFlow.
     */
    private String tableLinkData;
    private String operateField;
    private String tableNameField;
    private DataGridModel<Record> fromTableModel;
    private DataGridModel<Record> targetTableModel;
    /**
     * Expected as "fromTable;targetTable". getOwnFields reads index 0 and index 1 of the split, so
     * a value without ';' fails there.
     */
    private String tblink;
    /**
     * Stays at 1000 unless the form binds another value, and is handed to the template as text.
     */
    private String rowset = "1000";
    /**
     * There is no setter for this field, so add() always passes 512.
     */
    private int memory = 512;
    private int commitSize;
    private int commitInterval;
    private String groupGuid;
    
    private String producerGuid;
    private String topicName;
    /**
     * add() overwrites this with a timestamped name, so a value bound through setGroupName never
     * reaches the new flow.
     */
    private String groupName;
    
    /**
     * The groupid parameter is kept for add(), which passes it on as the group of the created
     * flow. The comparator list and an empty link string seed the page.
     */
    public void pageLoad() {
    	groupGuid = this.getRequestParameter("groupid");
    	this.addCallbackParam("compareTypeList", getCompareTypeList());
    	this.addCallbackParam("tabkeLinkData","");
    }
    
    @Override
    public String doHandler(Phase phase) {
    	// Returns null for every phase; the page's work is done by the public action and getter
    	// methods.
    	return null;
    }
    
    public List<SelectItem> getFromDataSourceList(){
    	List<SelectItem> retlist = new ArrayList<>();
    	// With no producer chosen, the list stays empty. Each value joins the id and type so that
    	// later code can split out both without another lookup.
    	if(StringUtil.isNotBlank(producerGuid)) {
    		DxpFlowInfo producer = flowApi.findDxpFlowInfoByGuid(producerGuid);
    		Record config = JsonUtil.jsonToObject(producer.getFlowConfig(), Record.class);
    		String tableLinkData = config.getStr("tableLinkData");
    		// The producer's tableLinkData is a JSON array whose objects carry a dsid and a
    		// tableLink list of table names.
    		JSONArray tableArray = JSONArray.parseArray(tableLinkData);
        	for(int i = 0 ; i < tableArray.size();i++) {
        		String dsid = tableArray.getJSONObject(i).getString("dsid");
        		ViewDataSource ds = dsExtendApi.getDsInfoById(dsid);
        		retlist.add(new SelectItem(dsid + ";" + ds.getDsType(),ds.getDsName()));
        	}
    	}
    	return retlist;
    }
    
    public List<SelectItem> getTargetDataSourceList(){
    	// Target choices come from the selected node instead of the producer's config.
    	return flowApi.getDataSourceItems(nodeGuid,"1");
    }
    
    public List<Map<String,Object>> getCompareTypeList() {
    	List<Map<String,Object>> result = new ArrayList<>();
    	List<SelectItem> list = EpointBoosterConstant.getSelectExtendComparator();
    	for(SelectItem selectItem:list) {
    		Map<String,Object> map = new HashMap<>(); 
        	// Both id and text take the comparator's display text, so the page gets back the text
        	// itself, not a separate key.
        	map.put("id", selectItem.getText());
        	map.put("text", selectItem.getText());
        	result.add(map);
    	}
    	return result;
    }
    
    public DataGridModel<Record> getDataGridModel() {
        if (model == null) {
            model = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    if(tableData != null && !tableData.isEmpty()) {
                    	// The row count is taken from the full list before slicing, so the grid
                    	// shows the total while it renders only the page from first to first plus
                    	// pageSize.
                    	setRowCount(tableData.size());
                    	tableData = MemoryUtil.memoryPage(tableData,first,pageSize);
                    }
                    return tableData;
                }
            };
        }
        return model;
    }

    public DataGridModel<Record> getDataGridColumnModel() {
    	if (columnModel == null) {
            columnModel = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                	// Column data posted by the page in this parameter takes precedence over the
                	// columnTableData field, which is only used when the parameter is blank.
                	String data = getRequestParameter("columnTableData");
        			Set<Field> fieldSet = new HashSet<>();
        			// Only these four columns are listed for syncing back from the client grid, so
        			// edits to other columns are not among the allowed fields.
        			fieldSet.add(new Field("isPk"));
        			fieldSet.add(new Field("sourceType"));
        			fieldSet.add(new Field("targetType"));
        			fieldSet.add(new Field("isTime"));
        			this.setAllowFieldSyncSet(fieldSet);
                	if(StringUtil.isNotBlank(data)) {
                		List<Record> result = JsonUtil.jsonToList(data, Record.class);
                		setRowCount(result.size());
                		result = MemoryUtil.memoryPage(result, first, -1);
                		return result;
                	}else {
                	 if(columnTableData != null && !columnTableData.isEmpty()) {
                     	setRowCount(columnTableData.size());
                     	columnTableData = MemoryUtil.memoryPage(columnTableData,first,-1);
                     }
                     return columnTableData; 
                	}
                }
            };
        }
        return columnModel;
    }
    
    public DataGridModel<Record> getFromTableGridData() {
    	if(fromTableModel == null) {
    		fromTableModel = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                	List<Record> result = new ArrayList<>();
                	PageData<Record> pageData = new PageData<>();
                	try {
                		if(StringUtil.isNotBlank(producerGuid)) {
                			DxpFlowInfo producer = flowApi.findDxpFlowInfoByGuid(producerGuid);
                    		Record config = JsonUtil.jsonToObject(producer.getFlowConfig(), Record.class);
                    		String tableLinkData = config.getStr("tableLinkData");
                    		JSONArray tableArray = JSONArray.parseArray(tableLinkData);
                        	for(int i = 0 ; i < tableArray.size();i++) {
                        		String dsid = tableArray.getJSONObject(i).getString("dsid");
                        		// Only the producer entry whose dsid equals the id part of
                        		// fromDataSource adds rows. For example, "ds1;mysql" matches the
                        		// entry with dsid ds1, and each name in its tableLink becomes one
                        		// fromTable row.
                        		if(fromDataSource.split(";")[0].equals(dsid)) {
                        			List<String> tableLinks = JsonUtil.jsonToList(tableArray.getJSONObject(i).getString("tableLink"),String.class);
                        			for(String table : tableLinks) {
                        				Record rec = new Record();
                           				rec.set("fromTable", table);
                           				result.add(rec);
                        			}
                        			
                        		}
                        	}
                		}
                 		
                 		pageData.setList(result);
      				} catch (Exception e) {
      					// A failure is printed and the grid falls back to whatever list pageData
      					// holds.
      					e.printStackTrace();
      				}
                    // The count and the returned list are the full result; first and pageSize are
                    // not applied here.
                    setRowCount(pageData.getList().size());
                    return pageData.getList();    
                }
            };
    	}
    	return fromTableModel;
    }
    
    public DataGridModel<Record> getTargetTableGridData() {
    	if(targetTableModel == null) {
    		targetTableModel = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                	List<Record> result = new ArrayList<>();
                	PageData<Record> pageData = new PageData<>();
                	try {
                		if(StringUtil.isNotBlank(targetDataSource)) {
                			// The target grid lists every table that the target database reports,
                			// not a subset taken from the producer.
                			targetDbApi = flowApi.getDataBaseApi(targetDataSource);
                			if(targetDbApi != null) {
                				List<String> list = targetDbApi.getAllTables();
                				for(String table : list) {
                					Record rec = new Record();
                       				rec.set("targetTable", table);
                       				result.add(rec);
                				}
                			}
                		}
                 		
                 		
                 		pageData.setList(result);
      				} catch (Exception e) {
      					e.printStackTrace();
      				}
                    setRowCount(pageData.getList().size());
                    return pageData.getList();    
                }
            };
    	}
    	return targetTableModel;
    }
    
    public void add() {
    	// The 40-flow cap is checked only when the configured scheduler is quartz; other scheduler
    	// types skip this limit.
    	String schedulerType = ConfigUtil.getConfigValue("schedulerType");
    	if("quartz".equals(schedulerType)) {
    		//quartz单机模式下最多允许创建40个任务
    		if(flowApi.getGenerateSucFlowNum() >= 40) {
    			this.addCallbackParam("msg", "无法新增，单机版至多支持创建40个任务；如要建更多任务请部署标准版本集成开发平台");
    			return;
    		}
    	}
    	// Both selections must contain ';' with a type after it, otherwise index 1 is out of range
    	// before any flow is created.
    	String fromDsId = fromDataSource.split(";")[0];
    	String fromType = fromDataSource.split(";")[1];
    	fromDbApi = flowApi.getDataBaseApi(fromDataSource);
    	String targetDsId = targetDataSource.split(";")[0];
    	String targetType = targetDataSource.split(";")[1];
    	targetDbApi = flowApi.getDataBaseApi(targetDataSource);
    	// The consumer group name is "group_" followed by the current time in yyyyMMddHHmmss,
    	// fourteen digits from year down to second.
    	groupName = "group_" + EpointDateUtil.getCurrentDate("yyyyMMddHHmmss");
    	
    	//通过动态类加载的方式获取CDC消费模板实现
    	String classPath = "com.quaralia.dxp.action.template.api.impl.CdcConsumerApiImpl";
    	TemplateApi templateApi = null;
		try {
			// The consumer template is loaded by class name and created through its no-argument
			// constructor, then used through the TemplateApi interface.
			Class<?> template = Class.forName(classPath);
			templateApi = (TemplateApi) template.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	ViewDataSource fromDatasource = dsExtendApi.getDsInfoById(fromDsId);
		ViewDataSource targetDatasource = dsExtendApi.getDsInfoById(targetDsId);
		// The Kafka data source is looked up on its own, not taken from either selection, and is
		// passed to the template together with the source and target.
		ViewDataSource kafkaDatasource = dsExtendApi.getKafkaDs();
		Map<String,Object> flowConfig = new HashMap<>();
		flowConfig.put("nodeGuid", nodeGuid);
		flowConfig.put("fromDsid", fromDsId);
		flowConfig.put("fromDbType", fromType);
		flowConfig.put("targetDsid", targetDsId);
		flowConfig.put("targetDbType", targetType);
		// The template's class name is stored in the config so the flow records which
		// implementation built it.
		flowConfig.put("templateClass", templateApi.getClass().getName());
		flowConfig.put("ouguid", userSession.getOuGuid());
		flowConfig.put("baseouguid", userSession.getBaseOUGuid());
		flowConfig.put("commitSize", commitSize);
		flowConfig.put("commitInterval", commitInterval);
		flowConfig.put("topicName", topicName);
		flowConfig.put("groupName", groupName);
		flowConfig.put("producerGuid", producerGuid);
		flowConfig.put("tableLinkData", tableLinkData);
		// The config is serialised to JSON and passed along with the same values given as separate
		// arguments. The template receives an empty string as its first argument.
		String configJson = JsonUtil.objectToJson(flowConfig);
		String msg = templateApi.createCdcConsumerFlow("",flowName, nodeGuid, configJson, fromDbApi, fromDatasource, targetDbApi, targetDatasource, kafkaDatasource,
				topicName, groupName, tableLinkData,rowset,groupGuid,memory,commitSize,commitInterval);
    	// The template's message is written to the operation log and returned to the page whether
    	// or not creation succeeded.
    	insertOperateLog("增加", "数据监听", userSession.getDisplayName()+"新增cdc监听任务：" + flowName + ",结果：" + msg, "dxp_flow_info");
    	this.addCallbackParam("msg", msg);
    }
    
    public void getOwnFields() {
    	List<Map<String,Object>> fromfieldList = new ArrayList<>();
    	List<Map<String,Object>> targetfieldList = new ArrayList<>();
    	// Split happens before the data-source check, so tblink must be set even when no fields
    	// will be returned.
    	String fromTable = tblink.split(";")[0];
    	String targetTable = tblink.split(";")[1];
    	List<DxpTableField> fromList =new ArrayList<>();
    	List<DxpTableField> targetList =new ArrayList<>();
    	// When either data source is blank, nothing is sent back and neither fromField nor
    	// targetField reaches the page.
    	if(StringUtil.isNotBlank(fromDataSource) && StringUtil.isNotBlank(targetDataSource)) {
    		fromDbApi = flowApi.getDataBaseApi(fromDataSource);
        	if(fromDbApi != null) {
        		fromList = fromDbApi.getFields(fromTable);
                for(DxpTableField field : fromList) {
                	Map<String,Object> map = new HashMap<>(); 
                	// Each field becomes an id/text pair that uses the column name for both, the
                	// same shape as the comparator list.
                	map.put("id", field.getField());
                	map.put("text", field.getField());
                	fromfieldList.add(map);
                }
        	}
        	
        	targetDbApi = flowApi.getDataBaseApi(targetDataSource);
        	if(targetDbApi != null) {
        		targetList = targetDbApi.getFields(targetTable);
                for(DxpTableField field : targetList) {
                	Map<String,Object> map = new HashMap<>(); 
                	map.put("id", field.getField());
                	map.put("text", field.getField());
                	targetfieldList.add(map);
                }
        	}
        	this.addCallbackParam("fromField", fromfieldList);
        	this.addCallbackParam("targetField", targetfieldList);
    	}
    }
    
    public List<SelectItem> getNodeGuidList(){
    	// The node list is filtered by the user's OU and admin flag, so non-admins see a narrower
    	// set.
    	return flowApi.getNodeListByType(null,userSession.getOuGuid(), userSession.isAdmin());
    }
    
    public List<SelectItem> getProducerList(){
    	// Producer flows are listed by guid and name. The guid chosen here becomes producerGuid,
    	// which the source list, the source-table grid and getTopic all read.
    	List<DxpFlowInfo> list = flowApi.findDxpFlowInfoListByFlowType("08");
    	List<SelectItem> select = new ArrayList<>();
    	for(DxpFlowInfo info : list) {
    		select.add(new SelectItem(info.getRowGuid(),info.getFlowName()));
    	}
    	return select;
    }
    
    public void getTopic() {
    	if(StringUtil.isNotBlank(producerGuid)) {
    		DxpFlowInfo info = flowApi.findDxpFlowInfoByGuid(producerGuid);
    		// The topic sent to the page is the producer flow's target table, so the consumer
    		// subscribes to whatever the producer writes to.
    		this.addCallbackParam("topicName", info.getTargetTable());
    	}
    }
    
    public String getOperateField() {
		return operateField;
	}

	public void setOperateField(String operateField) {
		this.operateField = operateField;
	}

	public String getTableNameField() {
		return tableNameField;
	}

	public void setTableNameField(String tableNameField) {
		this.tableNameField = tableNameField;
	}

	
	public String getTblink() {
		return tblink;
	}

	public void setTblink(String tblink) {
		this.tblink = tblink;
	}

	
	public String getTableLinkData() {
		return tableLinkData;
	}

	public void setTableLinkData(String tableLinkData) {
		this.tableLinkData = tableLinkData;
	}

	public String getFromDataSource() {
		return fromDataSource;
	}

	public void setFromDataSource(String fromDataSource) {
		this.fromDataSource = fromDataSource;
	}

	public String getTargetDataSource() {
		return targetDataSource;
	}

	public void setTargetDataSource(String targetDataSource) {
		this.targetDataSource = targetDataSource;
	}

	public String getNodeGuid() {
		return nodeGuid;
	}

	public void setNodeGuid(String nodeGuid) {
		this.nodeGuid = nodeGuid;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public String getRowset() {
		return rowset;
	}

	public void setRowset(String rowset) {
		this.rowset = rowset;
	}

	public int getCommitSize() {
		return commitSize;
	}

	public void setCommitSize(int commitSize) {
		this.commitSize = commitSize;
	}

	public int getCommitInterval() {
		return commitInterval;
	}

	public void setCommitInterval(int commitInterval) {
		this.commitInterval = commitInterval;
	}

	public String getGroupGuid() {
		return groupGuid;
	}

	public void setGroupGuid(String groupGuid) {
		this.groupGuid = groupGuid;
	}

	public String getProducerGuid() {
		return producerGuid;
	}

	public void setProducerGuid(String producerGuid) {
		this.producerGuid = producerGuid;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	

}
