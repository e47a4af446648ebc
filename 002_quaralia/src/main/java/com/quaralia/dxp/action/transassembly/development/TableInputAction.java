/*
 * Request-scoped controller for a table-input node editor. Its form fields (data source, table
 * name, SQL, variable flag, limit, lookup step) are bound through setters, and pageLoad supplies
 * nodeGuid and transGuid. getTableList and getFrontTableList each look up a DataBaseApi from
 * DxpFlowInfoApi for the chosen dataSource. getChangeTableName masks the table name by the
 * database type part of dataSource. getStepList reads step names from the TransMeta cached in
 * DxpDevelopmentCache under transGuid. saveForm passes the node JSON to DxpDevelopmentApi.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.util.DxpCommonUtil;
import com.quaralia.dxp.util.DxpDevelopmentCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("tableinputaction")
@Scope("request")
public class TableInputAction extends BaseController
{
    /**
     * Not injected: assigned from flowApi.getDataBaseApi(dataSource) by the two table-listing
     * methods, and may be null when no API matches.
     */
    private DataBaseApi dbApi;
    
    private final DxpDevelopmentApi api;
    @Autowired
    private DxpFlowInfoApi flowApi;
    //数据源id
    private String dataSource;
    //表名
    private String tableName;
    //sql
    private String sql;
    //是否替换变量
    private String isReplaceVariable;
    //限制大小
    private String limitSize;
    //查找步骤
    private String lookupStep;
    //节点guid
    private String nodeGuid;
    //trans里面的guid
    private String transGuid;
    
    public TableInputAction(DxpDevelopmentApi api) {
        this.api = api;
    }
    
    /**
     * getTableList appends to this list rather than rebuilding it, so it holds whatever earlier
     * calls in this instance added.
     */
    private List<SelectItem> tableList = new ArrayList<SelectItem>();
    
    @Override
    public void pageLoad() {
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
    }
    
    /**
     * Returns null for every phase.
     */
    @Override
    public String doHandler(Phase phase) {
        return null;
    }
    
    /**
     * Returns "success", or the exception's message, which may be null, when parsing or saving
     * throws.
     */
    public String saveForm(String nodeInfo,String nodeForm) 
    {
        String result = "success";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
    }

    //获取数据源列表
    public List<SelectItem> getDataSourceList() {
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }
    
    //选择数据源后填充表列表
    public List<SelectItem> getTableList()
    {
        // With a blank dataSource or no matching DataBaseApi, the list comes back as it already
        // was, which is empty on a fresh instance.
        if (StringUtil.isNotBlank(dataSource)) {
            dbApi = flowApi.getDataBaseApi(dataSource);
            if (dbApi != null) {
                List<String> list = dbApi.getTables();
                for (String table : list) {
                    tableList.add(new SelectItem(table, table));
                }
            }
        }
        return tableList;
    }
    
    //获取前台的表数据
    public List<Map<String,String>> getFrontTableList()
    {
        // Any exception while fetching tables is printed and replaced by an empty list, so the
        // page always gets a list.
        List<Map<String,String>> result = new ArrayList<Map<String,String>>();
        try
        {
            if (StringUtil.isNotBlank(dataSource)) 
            {
                dbApi = flowApi.getDataBaseApi(dataSource);
                if (dbApi != null) 
                {
                    List<String> list = dbApi.getAllTables();
                    for (String table : list) {
                        Map<String,String> map = new HashMap<String,String>();
                        map.put("id", table);
                        map.put("text", table);
                        result.add(map);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = new ArrayList<Map<String,String>>();
        }
        return result;
    }
    
    //转换表名称
    public String getChangeTableName() {
        // The unmasked table name is the fallback when the name is blank or masking throws.
        String result = tableName;
        try {
            if(StringUtil.isNotBlank(tableName))
            {
                // dataSource is split on ";" and its second part is taken as the type; e.g. "x;y"
                // gives type "y". Without a ";", or with a null dataSource, the exception is
                // caught and tableName is returned as is.
                String type = dataSource.split(";")[1];
                result = DxpCommonUtil.changeStringMask(type,result);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    //获取步骤列表
    public List<SelectItem> getStepList() {
        // Without the trans in DxpDevelopmentCache under transGuid the list is empty.
        TransMeta transMeta = DxpDevelopmentCache.transList.get(transGuid);
        if (transMeta == null) {
            return new ArrayList<>();
        }
        // Each step's name is used as both value and label, in the order TransMeta returns the
        // steps.
        List<StepMeta> stepList = transMeta.getSteps();
        List<SelectItem> stepItems = new ArrayList<SelectItem>();
        for(StepMeta step : stepList) {
            stepItems.add(new SelectItem(step.getName(), step.getName()));
        }
        return stepItems;
    }
    
    public String getDataSource()
    {
        return dataSource;
    }

    public void setDataSource(String dataSource)
    {
        this.dataSource = dataSource;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public String getSql()
    {
        return sql;
    }

    public void setSql(String sql)
    {
        this.sql = sql;
    }

    public String getIsReplaceVariable()
    {
        return isReplaceVariable;
    }

    public void setIsReplaceVariable(String isReplaceVariable)
    {
        this.isReplaceVariable = isReplaceVariable;
    }

    public String getLimitSize()
    {
        return limitSize;
    }

    public void setLimitSize(String limitSize)
    {
        this.limitSize = limitSize;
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

    public String getLookupStep()
    {
        return lookupStep;
    }

    public void setLookupStep(String lookupStep)
    {
        this.lookupStep = lookupStep;
    }
}
