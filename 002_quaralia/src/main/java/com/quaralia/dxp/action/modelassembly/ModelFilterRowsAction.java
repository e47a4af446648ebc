/*
 * Backs the row-filter node's configuration page as a request-scoped controller. On every request,
 * pageLoad sends three option lists: upstream fields with display labels, comparison operators,
 * and closing or joining connectors. On a first load it also restores the saved columnTableData
 * rows into tableData. getDataGridData serves those rows to the page grid through a lazily built
 * model. save stores the submitted node with the inherited flowGuid through the flow API and
 * reports success or the error text. getPreFields reads upstream fields from a shared static cache
 * of flow definitions.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.DxpDevelopmentCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p> 按行过滤 </p>
 */
@RestController("modelfilterrowsaction")
@Scope("request")
public class ModelFilterRowsAction extends ModelBaseAction
{

    /**
     * 接口，所有行为都要通过调用此接口实现
     */
    private final DxpDevelopmentModelFlowApi api;
    /**
     * 真值字段列的值
     */
    private String trueStepname;
    /**
     * 假值字段列的值
     */
    private String falseStepname;
     
    /**
     * Null until pageLoad restores rows on a first load; the grid model treats null and empty
     * alike.
     */
    private List<Record> tableData;
    private DataGridModel<Record> gridModel;
    
    public ModelFilterRowsAction(DxpDevelopmentModelFlowApi api){
        this.api = api;
    }

    /**
     * 初始化。
     *
     */
    @Override
    public void pageLoad()
    {
        super.pageLoad();
        // These three lists are sent before the postback check, so postbacks carry them too.
        addCallbackParam("sourceFieldList", getPreFields());
        addCallbackParam("compareTypeList", getCompareTypeList());
        addCallbackParam("rightConList",getRightConList());
        
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                   
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnTableData")),Record.class);
                }
            }
        }
    }

    /**
     * 获取表格数据
     */
    public DataGridModel<Record> getDataGridData() {
        // Built once and reused; fetchData reads tableData at fetch time, not when the model is
        // created.
        if (null == gridModel) {
            gridModel = new DataGridModel<Record>() {

                public List<Record> fetchData(int first, final int pageSize, String sortField, String sortOrder) {
                    PageData<Record> pageData = new PageData<>();
                    // Paging and sort arguments are ignored. With null or empty tableData, no list
                    // is set and no placeholder row is added.
                    if(tableData != null && !tableData.isEmpty()) {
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
     * 保存
     */
    public void save(String nodeDetail, String nodeForm) {
        // Empty means success; on failure it holds the message, or toString() when the message is
        // blank.
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        } catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * 获取上级节点的字段
     * 
     * @return 列表数据
     */
    @Override
    public List<Map<String, Object>> getPreFields() {
        //获取全局变量生成的步骤对象
        List<Map<String, Object>> fieldList = new ArrayList<>();
        // Looks up the flow definition by flowGuid in a static cache; an uncached flow returns an
        // empty list.
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (meta != null) {
            ModelStepMeta localStep = null;
            //获取所有节点对象
            List<ModelStepMeta> steps = meta.getStepList();
            // Step ids are compared as text against stepId and the first matching step is used;
            // with no match the list stays empty.
            for (ModelStepMeta step : steps) {
                //寻找节点ID与当前节点ID相同的节点对象
                if (String.valueOf(step.getStepId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                //如果节点对象不为空则获取此节点上级数据流的字段
                List<Record> list = meta.getPrevStepFields(localStep);
                //list存放着字段信息
                for (Record record : list) {
                    // The label is "text(name)" unless text is null or equals the name, in which
                    // case it is just the name. A field cust_id with text Customer shows
                    // "Customer(cust_id)", and one with no text shows "cust_id". When text is
                    // null, the concatenation produces "null(cust_id)", which the next check
                    // discards.
                    String text = record.getStr("text")+"("+record.getStr("name")+")";
                    if(record.getStr("text") == null || record.getStr("text").equals(record.getStr("name"))) {
                        text = record.getStr("name");
                    }
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", record.getStr("name"));
                    map.put("text", text);
                    map.put("type", record.getStr("type"));
                    // chinesename keeps the raw text value, which may be null, while id stays the
                    // field name.
                    map.put("chinesename", record.getStr("text"));
                    fieldList.add(map);
                }
            }
            return fieldList;
        }
        else {
            return fieldList;
        }

    }
    /**
     * 获取比较方式
     */
    public List<Map<String, Object>> getCompareTypeList() {
        List<Map<String, Object>> result = new ArrayList<>();
        // Each operator is paired with its array index, so "=" gets 0 and "LIKE" gets 6; inserting
        // or reordering entries shifts the index each operator receives. The capacity of 15 below
        // is only an initial size, not a limit.
        String[] functions = new String[] { "=", "<>", "<", "<=", ">", ">=","LIKE" };
        List<SelectItem> comparatorItem = new ArrayList<>(15);
        for (int i = 0; i < functions.length; i++) {
            comparatorItem.add(new SelectItem(i, functions[i]));
        }
        for (SelectItem selectItem : comparatorItem) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }
    /**
     * 获取右括号、且、或及其组合选项
     */
    public List<Map<String, Object>> getRightConList() {
        List<Map<String, Object>> result = new ArrayList<>();
        // Five fixed connectors, each used as both id and text, so the id sent is the literal
        // token, such as ") and".
        String[] rightCon = new String[] { ")", "and", "or", ") and",") or" };
        for (String selectItem : rightCon) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem);
            map.put("text", selectItem);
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
