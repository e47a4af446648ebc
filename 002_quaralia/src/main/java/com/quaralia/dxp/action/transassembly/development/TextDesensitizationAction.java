/*
 * Backs the editor for one step node of a transformation that is cached in DxpDevelopmentCache. On
 * the first request pageLoad decodes the node's saved JSON from the command parameters and
 * restores the data source, the table name and the field rows; postbacks read only the step, node
 * and transformation ids from the request. The grid, the table and column lookups and the
 * upstream-step lists all read these fields. save passes the edited node JSON, tagged with the
 * form id, to DxpDevelopmentApi, which stores it and creates the step. The table, column and
 * upstream-field lookups print their errors and return empty lists instead of throwing.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.util.DxpDataDevelopUtils;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("textdesensitizationaction")
@Scope("request")
public class TextDesensitizationAction extends BaseController
{
    private DataBaseApi dbApi;
    /**
     * Injected through the constructor and used only by save.
     */
    private final DxpDevelopmentApi api;
    @Autowired
    private DxpFlowInfoApi flowApi;
    private String stepId;
    private String nodeGuid;
    private String transGuid;
    /**
     * Field rows restored from the node's "fieldTable" entry; stays null when no command
     * parameters or no valid nodeData arrive.
     */
    private List<Record> tableData;
    private String dataSource;
    private String tableName;

    public TextDesensitizationAction(DxpDevelopmentApi api)
    {
        this.api = api;
    }

    private List<SelectItem> tableList = new ArrayList<>();
    private DataGridModel<Record> gridModel;

    public void pageLoad()
    {
        stepId = getRequestParameter("stepId");
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        // Restoring from the command parameters happens only on the initial request, not on
        // postbacks.
        if (!isPostback())
        {
        	String param = CoreUtil.getCmdParams(getRequestContext());
			if(StringUtil.isNotBlank(param)) {
				Record record = JsonUtil.jsonToObject(param, Record.class);
				// nodeData arrives encoded, and only a decoded value that is not blank and parses
				// as JSON is used.
				String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
				if(StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
					Map<String,Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
					// String.valueOf turns a missing key into the text "null", not a Java null, so
					// the later isNotBlank checks pass for it.
					dataSource = String.valueOf(nodeDataMap.get("dataSource"));
					tableName = String.valueOf(nodeDataMap.get("tableName"));
					tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("fieldTable")), Record.class);
				}
        	}
        }
    }

    public DataGridModel<Record> getDataGridData()
    {
        if (gridModel == null)
        {
            gridModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    if (tableData != null && !tableData.isEmpty())
                    {
                        // The count is taken from the full list before paging: with 45 rows and
                        // pageSize 20 the grid reports 45 and gets back only the rows of the
                        // requested page, and tableData then holds just that page.
                        setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    // Returns null when no rows were restored.
                    return tableData;
                }
            };
        }
        return gridModel;
    }

    public void save(String nodeDetail, String nodeForm)
    {
        String msg = "";
        try
        {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The form id overwrites any "id" already in the node JSON before the node is
            // serialized again.
            node.put("id", nodeForm);
            // transGuid comes from the field, so pageLoad must have set it on this request.
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // On failure the exception message, or the exception itself when its message is blank, is
        // returned as msg. Otherwise the success text and the "success" flag are sent back.
        if (StringUtil.isBlank(msg))
        {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    public List<SelectItem> getDataSourceList()
    {
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }
    
    public List<SelectItem> getTableList() {
    	List<SelectItem> result = new ArrayList<SelectItem>();
    	try {    		
    		if (StringUtil.isNotBlank(dataSource)) {
    			// Each call resolves the connection again from dataSource and stores it in dbApi,
    			// which getTableFields also overwrites.
    			dbApi = flowApi.getDataBaseApi(dataSource);
    			if (dbApi != null) {
    				List<String> list = dbApi.getTables();
    				for (String table : list) {
    					// Each table name serves as both value and label.
    					result.add(new SelectItem(table, table));
    				}
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		// Any failure, even one partway through the loop, drops partial results and returns an
    		// empty list.
    		result = new ArrayList<SelectItem>();
    	}
    	return result;
    }
    
    public List<SelectItem> getTableFields() {
    	List<SelectItem> result = new ArrayList<SelectItem>();
    	try {    		
    		// The database is queried only when both the data source and the table name are
    		// non-blank; otherwise the list stays empty.
    		if (StringUtil.isNotBlank(dataSource) && StringUtil.isNotBlank(tableName)) {
    			dbApi = flowApi.getDataBaseApi(dataSource);
    			if (dbApi != null) {
    				List<DxpTableField> tableFields = dbApi.getFields(tableName);
    				for (DxpTableField tableField : tableFields) {
    					result.add(new SelectItem(tableField.getField(), tableField.getField()));
    				}    				
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		result = new ArrayList<SelectItem>();
    	}
    	return result;
    }

    public List<SelectItem> getFieldList()
    {
        List<SelectItem> fieldList = new ArrayList<>();
        List<ColumnLink> columnLinkList = new ArrayList<>();
        try
        {
            // Reads the fields that reach the step identified by stepId; either catch returns the
            // empty list at once.
            columnLinkList = DxpDataDevelopUtils.GetPreFields(stepId, transGuid);
        }
        catch (KettleStepException e)
        {
            e.printStackTrace();
            return fieldList;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return fieldList;
        }
        String sourceField = "";
        if (columnLinkList != null && !columnLinkList.isEmpty())
        {
            for (int i = 0; i < columnLinkList.size(); i++)
            {
                sourceField = columnLinkList.get(i).getSourceField();
                if (StringUtil.isNotBlank(sourceField))
                {
                    // The value is the position in the full upstream list, not in fieldList, so
                    // blank source fields leave gaps: fields A, blank, C give values 0 and 2.
                    fieldList.add(new SelectItem(i, sourceField));
                }
            }
        }
        return fieldList;
    }

    public List<SelectItem> getItemPreSteps()
    {
        List<SelectItem> typeModel = new ArrayList<>();
        List<StepMeta> preSteps = getPreStepMeta();
        if (preSteps != null && !preSteps.isEmpty())
        {
            for (StepMeta step : preSteps)
            {
                // Step names serve as both value and label.
                typeModel.add(new SelectItem(step.getName(), step.getName()));
            }
        }
        return typeModel;
    }

    /**
     * Finds the step whose object id, turned into text, equals stepId, and asks the TransMeta for
     * the steps that feed it. It returns an empty list when the transformation is not cached. When
     * no step matches, localStep stays null and findPreviousSteps receives null.
     */
    public List<StepMeta> getPreStepMeta()
    {
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta == null)
        {
            return new ArrayList<>();
        }
        List<StepMeta> allsteps = meta.getSteps();
        StepMeta localStep = null;
        for (StepMeta step : allsteps)
        {
            if (String.valueOf(step.getObjectId()).equals(stepId))
            {
                localStep = step;
                break;
            }
        }
        return meta.findPreviousSteps(localStep);
    }

    /**
     * Converts each trim type into a map with its value under "id" and its text under "text";
     * getValueType and getFormatList build the same shape from their own constant lists.
     */
    public List<Map<String, Object>> getTrimTypeList()
    {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getTrimType();
        for (SelectItem selectItem : list)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    public List<Map<String, Object>> getValueType()
    {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectType();
        for (SelectItem selectItem : list)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    public List<Map<String, Object>> getFormatList()
    {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        for (SelectItem selectItem : list)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    public List<Map<String, Object>> getFormatByType(String id)
    {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        List<SelectItem> formatList = null;
        // 按类型截取格式列表中对应的区段
        if ("4".equals(id) || "6".equals(id) || "0".equals(id))
        {
            // subList excludes its end index, so ids "4", "6" and "0" get entries 20 to 27 (eight)
            // and id "3" gets entries 0 to 19 (twenty); the format list needs at least 28 entries
            // or subList throws.
            formatList = list.subList(20, 28);
        }
        else if ("3".equals(id))
        {
            formatList = list.subList(0, 20);
        }
        else
        {
            // Any other id, null included, returns an empty list.
            return result;
        }
        for (SelectItem selectItem : formatList)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

	/**
	 * Accessors for the page state; transGuid, dataSource and tableName feed the lookups above.
	 */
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

}
