/*
 * Serves the settings page for one step of a Kettle transformation held in DxpDevelopmentCache.
 * pageLoad stores stepId, nodeGuid and transGuid from the request, sends the trim, value-type and
 * format option lists back to the page, and on first load restores the key table rows from the
 * encoded node data. The grid model then serves those rows to the page. getPreFields and save read
 * the stored stepId and transGuid, so pageLoad must run first in the same request: getPreFields
 * lists the fields arriving at the step, and save hands the edited node to the development API for
 * that transformation.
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
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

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

/**
 * hbase输出控制类
 */
@RestController("hbaseoutputaction")
@Scope("request")
public class HbaseOutputAction extends BaseController
{
    // 流程流转API
    private final DxpDevelopmentApi api;

    // 步骤标识
    private String stepId;

    // 节点标识
    private String nodeGuid;
    // 转换标识
    private String transGuid;
    // 基础表数据
    private List<Record> tableData;
    // 表格列表
    private DataGridModel<Record> gridModel;

    // 流程数据流向管理API
    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * The development API arrives by constructor injection, while flowApi is injected into its
     * field.
     */
    public HbaseOutputAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    /**
     * The bean is request scoped, so these fields start empty on every request and must be set
     * here before getPreFields, save or getDataGridData rely on them.
     */
    public void pageLoad() {
        this.stepId = getRequestParameter("stepId");
        this.nodeGuid = getRequestParameter("nodeGuid");
        this.transGuid = getRequestParameter("transGuid");
        // 修剪方式
        addCallbackParam("trimTypeList", this.getTrimTypeList());
        // 值类型
        addCallbackParam("valueTypeList", this.getValueType());
        // 格式类型
        addCallbackParam("formatList", this.getFormatList());
        // Only on the first, non-postback load: the command parameters hold a JSON record whose
        // nodeData entry is encoded JSON, and its keyTableData value is turned back into a string
        // with String.valueOf and parsed into the rows the grid shows.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                // Blank or non-JSON node data is skipped, leaving tableData unset.
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData")), Record.class);
                }
            }
        }
    }

    /**
     * 数据表格
     *
     * @return
     */
    public DataGridModel<Record> getDataGridData() {
        // The model is built once and then reused for later calls in the same request.
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The row count is taken from the full list before tableData is replaced by
                    // the result of MemoryUtil.memoryPage for first and pageSize, so the count
                    // covers every row rather than one page.
                    if (tableData != null && !tableData.isEmpty()) {
                        this.setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return tableData;
                }
            };
        }
        return gridModel;
    }

    /**
     * 添加或修改转换
     * 
     * @param nodeDetail
     * @param nodeForm
     */
    public void save(String nodeDetail, String nodeForm) {
        // msg stays empty only when parsing and saving both succeed. Any exception puts its
        // message into msg, or its toString when the message is blank, and the success flag is
        // then not sent.
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The nodeForm argument is stored as the node's id and overwrites any id already in
            // nodeDetail.
            node.put("id", nodeForm);
            // 保存节点并修改转换
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // The page always receives msg, but the success flag is added only when nothing failed.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", msg);
    }

    /**
     * 获取输入字段列表
     * 
     * @return
     * @throws KettleStepException
     */
    public List<SelectItem> getPreFields()
            throws KettleStepException {
        // 获取转换对象
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        // The result is empty when transGuid has no cached transformation, when no step matches
        // stepId, or when no fields reach the step.
        List<SelectItem> typeModel = new ArrayList<SelectItem>();
        if (meta != null) {
            // 清空缓存
            String[] dbNames = meta.getDatabaseNames();
            // Clears Kettle's cached database metadata for each connection in the transformation,
            // so the incoming fields below are resolved afresh.
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            // 获取当前步骤
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // Object ids are compared as strings. A null id becomes "null", and a null stepId
                // matches nothing.
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                // 获取输入字段
                RowMetaInterface row = null;
                // A KettleStepException from resolving the previous steps' fields is not caught
                // here and propagates to the caller.
                row = meta.getPrevStepFields(localStep);
                // 转换为对应类型对象集合
                if (row != null && !row.isEmpty()) {
                    for (int i = 0; i < row.size(); i++) {
                        // Each incoming field name serves as both the value and the label.
                        typeModel.add(new SelectItem(row.getValueMeta(i).getName(), row.getValueMeta(i).getName()));
                    }
                    return typeModel;
                }
            }
            return typeModel;
        }
        else {
            return typeModel;
        }
    }

    /**
     * 修剪类型集合
     * 
     * @return
     */
    public List<Map<String, Object>> getTrimTypeList() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // Each option is reshaped into a map for the page: the SelectItem value goes under id and
        // its text under text.
        List<SelectItem> list = EpointBoosterConstant.getTrimType();
        Map<String, Object> map;
        for (SelectItem selectItem : list) {
            map = new HashMap<String, Object>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * 取值字段
     * 
     * @return
     */
    public List<Map<String, Object>> getValueType() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // Same id/text reshaping as getTrimTypeList, applied to the value-type options.
        List<SelectItem> list = EpointBoosterConstant.getSelectType();
        Map<String, Object> map;
        for (SelectItem selectItem : list) {
            map = new HashMap<String, Object>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * 格式类型集合
     * 
     * @return
     */
    public List<Map<String, Object>> getFormatList() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // Same id/text reshaping, applied to the full format list that getFormatByType slices.
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        Map<String, Object> map;
        for (SelectItem selectItem : list) {
            map = new HashMap<String, Object>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * 根据字段取值字段，返回不同类型的格式集合
     * 
     * @param id
     * @return
     */
    public List<Map<String, Object>> getFormatByType(String id) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // 全部类型集合
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        // 对应结果集合
        List<SelectItem> formatList = null;
        // BigNumber, Integer and Number get entries 20 to 27 of the format list (subList excludes
        // index 28). Date gets entries 0 to 19, and any other id, including null, returns an empty
        // list. The format list must hold at least 28 entries, or subList throws
        // IndexOutOfBoundsException.
        if ("BigNumber".equals(id) || "Integer".equals(id) || "Number".equals(id)) {
            formatList = list.subList(20, 28);
        }
        else if ("Date".equals(id)) {
            formatList = list.subList(0, 20);
        }
        // 其他类型，没有格式
        else {
            return result;
        }
        Map<String, Object> map;
        for (SelectItem selectItem : formatList) {
            map = new HashMap<String, Object>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * 数据源选框列表加载
     *
     * @return
     */
    public List<SelectItem> getDataSourceList() {
        // The data source options come from the flow API for the stored nodeGuid, together with
        // the fixed argument "5".
        return this.flowApi.getDataSourceItems(nodeGuid, "5");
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
}
