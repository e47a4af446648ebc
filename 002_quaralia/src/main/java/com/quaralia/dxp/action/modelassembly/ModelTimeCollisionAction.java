/*
 * Backs the time-collision node editor, which needs exactly two input steps. On a first load,
 * pageLoad restores the two saved tables from nodeData. On every load it then checks that there
 * are two previous steps and sends each step's name, id, full field list and time-or-date field
 * list to the page. The two DataGridModel objects serve those tables to the grids, preferring rows
 * posted back in the request. save writes the edited node into the flow held under flowGuid, and
 * getPreFields reads that cached flow from DxpDevelopmentCache.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.log.LogUtil;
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

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 时间碰撞
 * 
 */
@RestController("modeltimecollisionaction")
@Scope("request")
public class ModelTimeCollisionAction extends ModelBaseAction
{
    private static final Logger logger = LogUtil.getLog(ModelTimeCollisionAction.class);
    private final DxpDevelopmentModelFlowApi api;

    public ModelTimeCollisionAction(DxpDevelopmentModelFlowApi api)
    {
        this.api = api;
    }

    /**
     * The settings from dataSource through specifyFields are only read and written through their
     * accessors in this class.
     */
    private String dataSource;

    private String tableName;

    private String commitSize;

    private boolean isTruncate;

    private boolean isBatchInsert;

    private boolean specifyFields;

    //表格数据
    private List<Record> tableData1;

    /**
     * Rows of the second grid: set from dataTable2 in nodeData on a first load, and replaced by a
     * posted dataTable2 parameter in fetchData.
     */
    private List<Record> tableData2;

    //表格控件
    private DataGridModel<Record> gridModel1;

    /**
     * Built lazily by getDataGridData2 and reused for the rest of this request-scoped instance.
     */
    private DataGridModel<Record> gridModel2;

    @Override
    public void pageLoad()
    {
        super.pageLoad();
        //初始化页面数据
        if (!isPostback())
        {
            // Restoring runs only on the first, non-postback load; blank command parameters leave
            // both tables null.
            String param = CoreUtil.getCmdParams(this.getRequestContext());
            if (StringUtil.isNotBlank(param))
            {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr))
                {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    //初始化表格数据
                    tableData1 = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("dataTable1")), Record.class);
                    // Each value is a JSON array string held in nodeData; an absent key becomes
                    // the text "null" through String.valueOf before parsing.
                    tableData2 = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("dataTable2")), Record.class);
                }
            }
        }
        //默认获取的上一个步骤
        List<Map<String, Object>> preStepList = getPreStep();
        //时间碰撞上一个步骤只能为2个
        if (preStepList.isEmpty() || preStepList.size() != 2)
        {
            // With anything other than two inputs, only the error param is sent, and none of the
            // step or field params below.
            addCallbackParam("error", "输入步骤不符合要求");
        }
        else
        {
            // The first and second entries of getPreStep become step1 and step2, so the page sees
            // the steps in that list's order. Each map's text is the step name sent to the page,
            // and its id selects the step in getPreFields.
            Map<String, Object> step1Map = preStepList.get(0);
            String step1 = step1Map.get("text").toString();
            //获取上一个步骤的时间字段
            List<Map<String, Object>> stepTimeField1List =
                    getPreFields(step1Map.get("id").toString(), true);
            // The same step is read twice: isTime true keeps only time or date typed fields, and
            // false keeps every field.
            List<Map<String, Object>> stepField1List = getPreFields(step1Map.get("id").toString(), false);
            Map<String, Object> step2Map = preStepList.get(1);
            String step2 = step2Map.get("text").toString();
            //获取上一个步骤的时间字段
            List<Map<String, Object>> stepTimeField2List =
                    getPreFields(step2Map.get("id").toString(), true);
            List<Map<String, Object>> stepField2List = getPreFields(step2Map.get("id").toString(), false);
            this.addCallbackParam("step1", step1);
            this.addCallbackParam("step2", step2);
            this.addCallbackParam("stepId1", step1Map.get("id"));
            this.addCallbackParam("stepId2", step2Map.get("id"));
            this.addCallbackParam("stepField1", stepField1List);
            this.addCallbackParam("stepField2", stepField2List);
            this.addCallbackParam("stepTimeField1", stepTimeField1List);
            this.addCallbackParam("stepTimeField2", stepTimeField2List);
        }
    }

    public String doHandler(Phase phase)
    {
        return null;
    }

    //表格
    public DataGridModel<Record> getDataGridData1()
    {
        // Created once per instance; fetchData runs each time the grid asks for rows.
        if (gridModel1 == null)
        {
            gridModel1 = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    PageData<Record> pageData = new PageData<>();
                    // Rows posted by the page in dataTable1 take precedence over the rows restored
                    // in pageLoad and replace tableData1 for later calls.
                    String data = getRequestParameter("dataTable1");
                    if (StringUtil.isNotBlank(data))
                    {
                        tableData1 = JsonUtil.jsonToList(data, Record.class);
                    }
                    // When tableData1 is null or empty, the PageData list is left as constructed.
                    // All rows are returned at once: first, pageSize, sortField and sortOrder are
                    // not applied, and the row count is the list size.
                    if (tableData1 != null && !tableData1.isEmpty())
                    {
                        pageData.setList(tableData1);
                    }
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return gridModel1;
    }

    /**
     * Same lookup as getDataGridData1, but reading the dataTable2 parameter and tableData2.
     */
    public DataGridModel<Record> getDataGridData2()
    {
        if (gridModel2 == null)
        {
            gridModel2 = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    PageData<Record> pageData = new PageData<>();
                    String data = getRequestParameter("dataTable2");
                    if (StringUtil.isNotBlank(data))
                    {
                        tableData2 = JsonUtil.jsonToList(data, Record.class);
                    }
                    if (tableData2 != null && !tableData2.isEmpty())
                    {
                        pageData.setList(tableData2);
                    }
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return gridModel2;
    }

    /**
     * 保存事件
     * @param nodeDetail
     * @param nodeForm
     */
    public void save(final String nodeDetail, final String nodeForm)
    {
        // The form's node id overwrites any id in nodeDetail before the node is saved under
        // flowGuid. msg stays empty only when nothing is thrown, and that is what selects the
        // success reply.
        String msg = "";
        logger.info(nodeForm);
        try
        {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // toString stands in for a blank message; it is never blank, so a failure always skips
            // the success branch.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg))
        {
            msg = l("保存修改成功");
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", msg);
    }

    /**
     * Returns id/text/type/chinesename option maps for the fields of the step whose id, compared
     * as a string, equals the given stepId. It reads that step's own fields through getFields. The
     * list is empty when the flow is not cached under flowGuid or no step matches.
     */
    public List<Map<String, Object>> getPreFields(String stepId, boolean isTime)
    {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        //获取缓存对象
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (meta != null)
        {
            //获取当前步骤
            ModelStepMeta localStep =
                    meta.getStepList().stream().filter(step -> String.valueOf(step.getStepId()).equals(stepId))
                            .findFirst().orElse(null);
            if (localStep != null)
            {
                //获取步骤字段信息
                List<Record> list = localStep.getFields();
                for (Record rd : list)
                {
                    if (isTime)
                    {
                        // The type is lower-cased and matched by substring, so DATE, datetime and
                        // TIMESTAMP all count as time fields, while a type such as INT is dropped.
                        if (rd.getStr("type").toLowerCase().contains("time")
                                || rd.getStr("type").toLowerCase().contains("date"))
                        {
                            // The label is "text(name)". For example, text 创建时间 with name
                            // createtime gives "创建时间(createtime)". When text is null or equals name,
                            // only the name is shown.
                            String text = rd.getStr("text") + "(" + rd.getStr("name") + ")";
                            if (rd.getStr("text") == null || rd.getStr("text").equals(rd.getStr("name")))
                            {
                                text = rd.getStr("name");
                            }
                            Map<String, Object> map = new HashMap<>();
                            map.put("id", rd.getStr("name"));
                            map.put("text", text);
                            map.put("type", rd.getStr("type"));
                            map.put("chinesename", rd.getStr("text"));
                            fieldList.add(map);
                        }
                    }
                    else
                    {
                        // Without the time filter every field is kept and labelled the same way;
                        // chinesename carries the raw text, which may be null.
                        String text = rd.getStr("text") + "(" + rd.getStr("name") + ")";
                        if (rd.getStr("text") == null || rd.getStr("text").equals(rd.getStr("name")))
                        {
                            text = rd.getStr("name");
                        }
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", rd.getStr("name"));
                        map.put("text", text);
                        map.put("type", rd.getStr("type"));
                        map.put("chinesename", rd.getStr("text"));
                        fieldList.add(map);
                    }
                }
            }
            return fieldList;
        }
        return fieldList;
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

    public String getCommitSize()
    {
        return commitSize;
    }

    public void setCommitSize(String commitSize)
    {
        this.commitSize = commitSize;
    }

    public boolean isTruncate()
    {
        return isTruncate;
    }

    public void setTruncate(boolean truncate)
    {
        isTruncate = truncate;
    }

    public boolean isBatchInsert()
    {
        return isBatchInsert;
    }

    public void setBatchInsert(boolean batchInsert)
    {
        isBatchInsert = batchInsert;
    }

    public boolean isSpecifyFields()
    {
        return specifyFields;
    }

    public void setSpecifyFields(boolean specifyFields)
    {
        this.specifyFields = specifyFields;
    }

    public String getNodeGuid()
    {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid)
    {
        this.nodeGuid = nodeGuid;
    }

}
