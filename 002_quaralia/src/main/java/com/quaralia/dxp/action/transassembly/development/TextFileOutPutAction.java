/*
 * Backs the editor for one step node of a cached transformation. pageLoad reads the transformation
 * id and node key. On every request it pushes the type, trim-type and format choice lists to the
 * client as callback parameters. On the first request only, it restores the parameter rows from
 * the node's encoded "tableData". The grid pages those rows from memory. getPreFields lists the
 * fields that reach the node from upstream steps in the cached TransMeta, and saveAll sends the
 * edited node to DxpDevelopmentApi to be stored and turned into a step.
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
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("textfileoutputaction")
@Scope("request")
public class TextFileOutPutAction extends BaseController
{
    
    private String transGuid;
    private String nodeInfoKey;
    /**
     * Rows restored from the node's "tableData" entry; null when no valid nodeData arrived.
     */
    private List<Record> tableData;
    private DataGridModel<Record> parametersModel;
    @Autowired
    private DxpDevelopmentApi api;
    

    public void pageLoad()
    {
        transGuid = getRequestParameter("transGuid");
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        // These three lists are sent on postbacks as well as on the first load.
        addCallbackParam("typeList", getTypeList());
        addCallbackParam("trimTypeList", getTrimTypeList());
        addCallbackParam("formatList", getFormatList());
        if (!isPostback())
        {
        	String param = CoreUtil.getCmdParams(getRequestContext());
			if(StringUtil.isNotBlank(param)) {
				Record record = JsonUtil.jsonToObject(param, Record.class);
				// Only a decoded value that is not blank and parses as JSON is used; otherwise
				// tableData stays null.
				String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
				if(StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
					Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
					tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
				}
        	}
        }
    }

    /**
     * Each SelectItem becomes a map with its value under "id" and its text under "text"; the
     * date-format, type and trim-type methods below build the same shape from their own constant
     * lists.
     */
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

    public List<Map<String, Object>> getDateFormatList()
    {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatDate();
        for (SelectItem selectItem : list)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    public List<Map<String, Object>> getTypeList()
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

    public List<Map<String, Object>> getTrimTypeList()
    {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectTrimTypes();
        for (SelectItem selectItem : list)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    public DataGridModel<Record> getDataGridData()
    {
        if (parametersModel == null)
        {
            parametersModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    if (tableData != null && !tableData.isEmpty())
                    {
                        // The count comes from the full list before paging, and the field is then
                        // replaced by the requested page.
                        setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    // Returns null when no rows were restored.
                    return tableData;
                }
            };
        }
        return parametersModel;
    }

    /**
     * 保存节点配置并生成步骤
     * 
     */
    public void saveAll(String nodeDetail, String nodeForm)
    {
        String msg = "";
        try
        {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The form id replaces any id in the node JSON before the node is stored and the step
            // is created.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A blank message falls back to the exception's toString, so the client always gets
            // text on failure.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // Success is reported only when no exception set msg: the "success" flag is added and msg
        // becomes the localized success text.
        if (StringUtil.isBlank(msg))
        {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }
    
    public List<Map<String, Object>> getPreFields()
    {        
        // The node key from pageLoad serves as the step id to match.
        return getPreFields(nodeInfoKey);
    }
    
    public List<SelectItem> getEncodings()
    {
    	List<SelectItem> list = new ArrayList<>();
        // Lists every charset the JVM reports, ordered by canonical name, with the display name as
        // both value and label.
        List<Charset> values = new ArrayList<Charset>(Charset.availableCharsets().values());
        for (int i = 0; i < values.size(); i++) {
        	Charset charSet = values.get(i);
        	list.add(new SelectItem(charSet.displayName(), charSet.displayName()));
        }

        return list;
    }

    public List<Map<String, Object>> getPreFields(String stepId)
    {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null)
        {
            // 清除数据库缓存，确保取到最新的前置步骤字段
            String[] dbNames = meta.getDatabaseNames();
            for (String dbName : dbNames)
            {
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps)
            {
                // A step matches when the text of its object id equals stepId, and the first match
                // wins.
                if (String.valueOf(step.getObjectId()).equals(stepId))
                {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null)
            {
                RowMetaInterface row = null;
                try
                {
                    // A KettleStepException leaves row null, so the method returns an empty list
                    // instead of failing.
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e)
                {
                    e.printStackTrace();
                }
                if (row != null && !row.isEmpty())
                {
                    for (int i = 0; i < row.size(); i++)
                    {
                        Map<String, Object> map = new HashMap<>();
                        // The field name serves as both id and text.
                        map.put("id", row.getValueMeta(i).getName());
                        map.put("text", row.getValueMeta(i).getName());
                        fieldList.add(map);
                    }
                    return fieldList;
                }
            }
            return fieldList;
        }
        // The list is empty when the transformation is not cached, no step matches or no fields
        // come from upstream.
        return fieldList;
    }

    public List<SelectItem> getSelectHttpMethod()
    {
        // Returned straight from the shared constants, as is the application-type list below.
        return EpointBoosterConstant.getSelectHttpMethod();
    }

    public List<SelectItem> getSelectApplicationTypes()
    {
        return EpointBoosterConstant.getSelectApplicationTypes();
    }

	/**
	 * Accessors for the node key that getPreFields() matches against.
	 */
	public String getNodeInfoKey() {
		return nodeInfoKey;
	}

	public void setNodeInfoKey(String nodeInfoKey) {
		this.nodeInfoKey = nodeInfoKey;
	}
}
