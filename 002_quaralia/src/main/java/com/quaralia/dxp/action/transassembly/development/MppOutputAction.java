/*
 * Backs the configuration page of an MPP output step, which maps fields onto columns of a target
 * table. pageLoad reads the node key, node guid and canvas guid on every request and, on the first
 * load, restores the saved column mappings into tableData. Three grid models serve the page: the
 * target grid uses getOwnFields, the source grid uses GetPreFields, and the mapping grid uses
 * tableData or a columnTableData request parameter. getTableList and getFrontTableList resolve
 * dbApi from dataSource, and getOwnFields reuses dbApi when it was already set in the same
 * request. saveForm persists the edited node.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.util.DxpDataDevelopUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * mpp 输出步骤
 * 
 */
@RestController("mppoutputaction")
@Scope("request")
public class MppOutputAction extends BaseController
{
    /**
     * 数据库具体操作方式
     */
    private DataBaseApi dbApi;
    /**
     * 平台接口对象
     */
    private final DxpDevelopmentApi api;
    
    /**
     * Field-injected, unlike api, which arrives through the constructor. It supplies data source
     * items and the DataBaseApi for a chosen source.
     */
    @Autowired
    private DxpFlowInfoApi flowApi;
    
    /**  
 	 * 数据源 
 	 */
    private String dataSource;
    
    /**  
 	 * 表名 
 	 */
    private String tableName;
    
    /**  
 	 * commitSize 
 	 */
    private String commitSize;
    
    /**  
 	 * 清空目标表 
 	 */
    private boolean isTruncate;
    
    /**  
 	 * 指定表字段 
 	 */
    private boolean specifyFields ;
    
    /**  
     * 节点唯一标识 
     */
    private String nodeGuid;
    
    /**
     * 画布guid
     */
    private String transGuid;
    /**
     * 当前节点key
     */
    private String nodeInfoKey;
    
    /**
     * Spring passes the platform API in here, which lets api stay final.
     */
    public MppOutputAction(DxpDevelopmentApi api) {
		this.api = api;
	}

	
    /**
     * Created with the controller and filled by getTableList, which only appends to it.
     */
    private List<SelectItem> tableList = new ArrayList<SelectItem>();
    
    private String columnLinkList;
    /**
     * 表格数据设置
     */
    private DataGridModel<ColumnLink> model;
    /**
     * 左侧表格数据设置
     */
    private DataGridModel<ColumnLink> sourceModel;
	/**
	 * Column mappings restored by pageLoad, or replaced from the columnTableData request parameter
	 * when the mapping grid fetches.
	 */
	private List<ColumnLink> tableData;
    /**
     * 表格实体
     */
    private DataGridModel<ColumnLink> gridModel;
    
    /**
     * The three keys are read on every request. Only the initial, non-postback load decodes
     * nodeData, whose columnLinkList entry is reparsed as ColumnLink rows.
     */
    @Override
    public void pageLoad() {
        this.nodeInfoKey = getRequestParameter("nodeInfoKey");
        this.nodeGuid = getRequestParameter("nodeGuid");
        this.transGuid = getRequestParameter("transGuid");
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnLinkList")), ColumnLink.class);
                }
            }
        }
    }
    @Override
    public String doHandler(Phase phase) {
        return null;
    }
    

	/**
     * 数据设置
     */
    public DataGridModel<ColumnLink> getTargetGridData() {
        // Built once per controller. Each fetch reloads the whole target field list, ignores
        // first, pageSize and the sort arguments, and sets the row count to the list's size.
        if (model == null) {
            model = new DataGridModel<ColumnLink>() {

                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<ColumnLink> result = new ArrayList<ColumnLink>();// 查询结果集
                    PageData<ColumnLink>  pageData=new PageData<ColumnLink>();
                	try {
                		result = getOwnFields(nodeInfoKey);
            			pageData.setList(result);
            		} catch (KettleException e) {
            			e.printStackTrace();
            		}
                    this.setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return model;
    }
    
    /**
     * 左侧的数据设置
     */
    public DataGridModel<ColumnLink> getSourceGridData() {
        // Same pattern as the target grid, but it lists what GetPreFields returns for the node
        // key.
        if (sourceModel == null) {
            sourceModel = new DataGridModel<ColumnLink>() {

                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<ColumnLink> result = new ArrayList<ColumnLink>();// 查询结果集
                    PageData<ColumnLink>  pageData=new PageData<ColumnLink>();
                	try {
                		result = GetPreFields(nodeInfoKey);
            			pageData.setList(result);
            		} catch (KettleException e) {
            			e.printStackTrace();
            		}
                    this.setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return sourceModel;
    }
    

    public DataGridModel<ColumnLink> getDataGridData() {
        if (gridModel == null) {
            gridModel = new DataGridModel<ColumnLink>() {
                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    PageData<ColumnLink>  pageData=new PageData<ColumnLink>();
                    // A non-blank columnTableData parameter replaces tableData, so rows posted by
                    // the page take precedence over those restored in pageLoad. The replacement
                    // stays in the field for later fetches in the request.
                    String data = getRequestParameter("columnTableData");
                    if (StringUtil.isNotBlank(data)) {
                        tableData = JsonUtil.jsonToList(data, ColumnLink.class);
                    }
                    // A null or empty tableData skips setList, leaving the list PageData starts
                    // with.
                    if (tableData != null && !tableData.isEmpty()) {
                        pageData.setList(tableData);
                    }
                    this.setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return gridModel;
    }
    
    /**
     * nodeForm becomes the node's id before the node is saved against transGuid. Returns
     * "success", or the exception's message on failure; that message may be null.
     */
    public String saveForm(String nodeDetail,String nodeForm) {
        String result = "success";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取数据源
     * @return
     */
    public List<SelectItem> getDataSourceList() {
        // Items are requested for the current node guid read in pageLoad.
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }
    
    /**
     * 获取表
     * @return
     */
    public List<SelectItem> getTableList() {
    	// Requires dataSource to be set. Resolving dbApi here also leaves it for getOwnFields to
    	// reuse. Without a data source or a DataBaseApi, the call returns whatever tableList
    	// already holds.
    	if(StringUtil.isNotBlank(dataSource)) {
    		dbApi = flowApi.getDataBaseApi(dataSource);
    		if(dbApi != null) {
    			List<String> list = dbApi.getTables();
    			for(String table : list) {
    				tableList.add(new SelectItem(table, table));
    			}
    		}
    	}
        return tableList;
    }
    
    public List<Map<String, String>> getFrontTableList() {
        List<Map<String,String>> result = new ArrayList<Map<String,String>>();
        // Does the same lookup as getTableList but builds a new id/text list on each call. Any
        // exception is printed and yields an empty list.
        try {
            if(StringUtil.isNotBlank(dataSource)) {
                dbApi = flowApi.getDataBaseApi(dataSource);
                if(dbApi != null) {
                    List<String> list = dbApi.getTables();
                    for(String table : list) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("id", table);
                        map.put("text", table);
                        result.add(map);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            result = new ArrayList<Map<String,String>>();
        }
        return result;
    }
    /**
     * 获取当前输出项
     * @param stepId
     * @return
     * @throws KettleException
     */
    public List<ColumnLink> getOwnFields(String stepId) throws KettleException {
    	//zenith、ORACLE数据库从实际表结构获取字段，不由步骤填写
    	if (dbApi == null && StringUtil.isNotBlank(dataSource)) {
    		dbApi = flowApi.getDataBaseApi(dataSource);
    	}
    	String pluginId = dbApi == null ? null : dbApi.getDatabaseMeta().getPluginId();
    	// dbApi is looked up from dataSource when no table list was loaded earlier in this
    	// request; without it the step's recorded fields are used. Only the exact plugin ids zenith and ORACLE read columns
    	// from the live table named by tableName. Each mapping then carries only the target field
    	// and its type.
    	if("zenith".equals(pluginId)||"ORACLE".equals(pluginId)) {
    		// tableName is passed straight to getFields, so it must be set before the target grid
    		// fetches.
    		List<DxpTableField> tableFields = dbApi.getFields(tableName);
        	List<ColumnLink> fieldList = new ArrayList<ColumnLink>();
        	for (DxpTableField dxpTableField : tableFields) {
    			ColumnLink mapper = new ColumnLink();
    			mapper.setTargetField(dxpTableField.getField());
    			mapper.setTargetType(dxpTableField.getDataType());
    			fieldList.add(mapper);
    		} 
            return fieldList;
    	}else {
    		// Every other plugin id takes this branch, passing the step id and transGuid to
    		// DxpDataDevelopUtils.
    		return DxpDataDevelopUtils.getOwnFields(stepId,transGuid);
    	}
    }
    
    /**
     * 获取前置输出字段
     */
    public List<ColumnLink> GetPreFields(String stepId) throws KettleStepException {
        // Delegates with the current canvas guid, which pageLoad read from the request.
        return DxpDataDevelopUtils.GetPreFields(stepId, transGuid);
    }
    
    
    public String getDataSource() {
		return dataSource;
	}


	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}


	public String getTableName() {
		return tableName;
	}


	public void setTableName(String tableName) {
		this.tableName = tableName;
	}


	public String getCommitSize() {
		return commitSize;
	}


	public void setCommitSize(String commitSize) {
		this.commitSize = commitSize;
	}


	public boolean isTruncate() {
		return isTruncate;
	}


	public void setTruncate(boolean isTruncate) {
		this.isTruncate = isTruncate;
	}


	public boolean isSpecifyFields() {
		return specifyFields;
	}


	public void setSpecifyFields(boolean specifyFields) {
		this.specifyFields = specifyFields;
	}


	public String getNodeGuid() {
		return nodeGuid;
	}


	public void setNodeGuid(String nodeGuid) {
		this.nodeGuid = nodeGuid;
	}


	public String getTransGuid() {
		return transGuid;
	}


	public void setTransGuid(String transGuid) {
		this.transGuid = transGuid;
	}


	public String getNodeInfoKey() {
		return nodeInfoKey;
	}


	public void setNodeInfoKey(String nodeInfoKey) {
		this.nodeInfoKey = nodeInfoKey;
	}

    /**
     * columnLinkList is only stored and returned here; pageLoad reads the saved mappings into
     * tableData instead.
     */
    public String getColumnLinkList() {
        return columnLinkList;
    }

    public void setColumnLinkList(String columnLinkList) {
        this.columnLinkList = columnLinkList;
    }
	
}
