/*
 * Backs the editor for a row-filter step in a transformation designer. pageLoad first reads
 * stepId, nodeGuid and transGuid from the request. It then returns the operator, upstream-field,
 * comparison-function, value-type and format lists as callback parameters, and on a first load it
 * restores the column rows from the encoded node data. The step-dependent lists look up the
 * transformation in a shared cache keyed by transGuid and match the step whose object id, as text,
 * equals stepId, so they return empty lists when either key is unknown. save sends the edited node
 * back through the development API and reports the outcome through callback parameters.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.Condition;
import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("filterrowsaction")
@Scope("request")
public class FilterRowsAction extends BaseController
{
    /**
     * Injected through the constructor; only save uses it.
     */
    private final DxpDevelopmentApi api;
    private String nodeGuid;
    private String transGuid;
    
    
    /**
     * Compared with each step's object id, converted to text, to find the step being edited.
     */
    private String stepId;
    
    private String trueStepname;//判断为真的步骤名称
    private String falseStepname;//判断为假的步骤名称
    
    /**
     * Rows for the column grid, restored from the columnTableData entry on a first load; null
     * otherwise.
     */
    private List<Record> tableData;
    
    public FilterRowsAction(DxpDevelopmentApi api){
        this.api = api;
    }
    
    private DataGridModel<Record> gridModel;

    public void pageLoad()
    {
        // These parameters must be read before the lists below are built, because getPreFields,
        // called next, needs stepId and transGuid.
        stepId = this.getRequestParameter("stepId");
        nodeGuid = this.getRequestParameter("nodeGuid");
        transGuid = this.getRequestParameter("transGuid");
        //先获取控件基本信息
        addCallbackParam("operatorList", getOperatorList());
        // These lists are sent on every request, postbacks included, whereas tableData is only
        // restored on a first load.
        addCallbackParam("sourceFieldList", getPreFields());
        addCallbackParam("compareTypeList", getCompareTypeList());
        addCallbackParam("valueTypeList", getValueType());
        addCallbackParam("formatList", getFormatList());
        if (!isPostback())
        {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param))
            {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // Only decoded, non-blank JSON node data is parsed; anything else leaves tableData
                // null.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr))
                {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // The columnTableData value is stringified and parsed again as records.
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnTableData")), Record.class);
                }
            }
        }
    }
    
    
    public DataGridModel<Record> getDataGridData()
    {
        // The model is built once and reused for later grid requests in this request.
        if (gridModel == null)
        {
            gridModel = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    PageData<Record> pageData = new PageData<Record>();
                    // The whole list is handed to PageData without slicing, so first and pageSize
                    // are ignored. The row count is the size of that list.
                    if (tableData != null && !tableData.isEmpty())
                    {
                        pageData.setList(tableData);
                        
                    }
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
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
            // nodeForm overwrites the id in the node JSON before it is saved against transGuid.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e)
        {
           
            e.printStackTrace();
            // A blank exception message falls back to toString, so a failure always leaves msg
            // non-blank and the success flag is withheld.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
    
        if (StringUtil.isBlank(msg))
        {
            // The success text is passed through l(...) before it is sent; the msg parameter is
            // sent whether or not the save worked.
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
        
    }
    
    public List<SelectItem> getAfterSteps()
    {
        // If the cache has no transformation for transGuid, an empty list is returned.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta == null)
        {
            return new ArrayList<SelectItem>();
        }
        List<StepMeta> allsteps = meta.getSteps();
        StepMeta localStep = null;
        List<SelectItem> typeModel = new ArrayList<SelectItem>();
        for (StepMeta step : allsteps)
        {
            // The first step whose object id, as text, equals stepId is taken; if none matches,
            // localStep is still null when it is passed to findNextSteps.
            if(String.valueOf(step.getObjectId()).equals(stepId))
            {
                localStep=step;
                break;
            }
        }
        List<StepMeta> afterSteps = meta.findNextSteps(localStep);
        if (afterSteps != null && !afterSteps.isEmpty())
        {
            for (StepMeta step : afterSteps)
            {
                // Each following step's name serves as both value and label.
                typeModel.add(new SelectItem(step.getName(), step.getName()));
            }
        }
        return typeModel;
    }
    
    public List<Map<String, Object>> getPreFields()
    {
        List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null)
        {
            // Kettle's cached database metadata is cleared for every connection of the
            // transformation, so the upstream fields are read fresh.
            String[] dbNames = meta.getDatabaseNames();
            for (String dbName : dbNames)
            {
                DBCache.getInstance().clear(dbName);
            }
            
            //获取当前步骤
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps)
            {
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
                    // If reading the upstream fields throws, the error is printed and row stays
                    // null, so an empty list comes back.
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e)
                {
                 
                    e.printStackTrace();
                }
                if (row != null && !row.isEmpty())
                {
                    // Each upstream field becomes a map that uses its name as both id and text.
                    for (int i = 0; i < row.size(); i++)
                    {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("id", row.getValueMeta(i).getName());
                        map.put("text", row.getValueMeta(i).getName());
                        fieldList.add(map);
                    }
                    return fieldList;
                }
            }
            return fieldList;
        }
        return fieldList;
    }
    
    public List<Map<String, Object>> getOperatorList()
    {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // Operators come from Kettle's Condition class. The loop starts at 1 and skips
        // OPERATOR_NOT, so index 0 and that operator never appear, and each item keeps its array
        // index as its id.
        String[] operators = Condition.operators;
        List<SelectItem> operatorItem = new ArrayList<SelectItem>(7);
        for (int i = 1; i < operators.length; i++)
        {
            if (i != Condition.OPERATOR_NOT)
            {
                operatorItem.add(new SelectItem(i, operators[i]));
            }
        }
        for (SelectItem selectItem : operatorItem)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }
    
    public List<Map<String, Object>> getCompareTypeList()
    {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        String[] functions = Condition.functions;
        List<SelectItem> comparatorItem = new ArrayList<SelectItem>(15);
        // Unlike the operator list, every comparison function from index 0 on is included, with
        // its array index as id.
        for (int i = 0; i < functions.length; i++)
        {
            comparatorItem.add(new SelectItem(i, functions[i]));
        }
        for (SelectItem selectItem : comparatorItem)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }
    
    public List<Map<String, Object>> getValueType()
    {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // The numeric-type items are converted to id/text maps in their original order.
        List<SelectItem> list = EpointBoosterConstant.getSelectNumType();
        for (SelectItem selectItem : list)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }
    
    public List<Map<String, Object>> getFormatList()
    {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // The full format list is converted item by item into id/text maps, keeping its order.
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        for (SelectItem selectItem : list)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }
    
    /**
     * Returns a slice of the full format list chosen by value-type id. For "4" or "6" it takes
     * entries 20 to 27 (eight items), and for "3" it takes entries 0 to 19. Any other id, null
     * included, gives an empty list, and the slices need the format list to hold at least 28
     * entries.
     */
    public List<Map<String, Object>> getFormatByType(String id)
    {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        List<SelectItem> formatList = null;
        if ("4".equals(id) || "6".equals(id))
        {
            formatList = list.subList(20, 28);
        }
        else if ("3".equals(id))
        {
            formatList = list.subList(0, 20);
        }
        else
        {
            return result;
        }
        for (SelectItem selectItem : formatList)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    public String getNodeGuid()
    {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid)
    {
        this.nodeGuid = nodeGuid;
    }

    public String getTransGuid()
    {
        return transGuid;
    }

    public void setTransGuid(String transGuid)
    {
        this.transGuid = transGuid;
    }

    public String getTrueStepname()
    {
        return trueStepname;
    }

    public void setTrueStepname(String trueStepname)
    {
        this.trueStepname = trueStepname;
    }

    public String getFalseStepname()
    {
        return falseStepname;
    }

    public void setFalseStepname(String falseStepname)
    {
        this.falseStepname = falseStepname;
    }
    
}
