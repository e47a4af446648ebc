/*
 * Serves the configuration page of a REST request step. Two grids show the header and parameter
 * tables saved with the node, a list offers the fields that earlier steps feed into this step, and
 * a save action stores the edited node. pageLoad reads transGuid and nodeInfoKey and sends the
 * previous-step fields as callback parameter preFieldList. Only on a first (non-postback) load
 * does it decode nodeData to fill the two tables, which the grid models page in memory on each
 * fetch. getPreFields resolves fields through the Kettle TransMeta cached under transGuid. saveAll
 * passes the node JSON to DxpDevelopmentApi and reports msg and success.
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
 * Rest组件的控制层
 */
@RestController("restaction")
@Scope("request")
public class RestAction extends BaseController
{
    private String transGuid;

    private String nodeInfoKey;

    /**
     * 请求头表格
     */
    private List<Record> headerTableData;

    /**
     * 请求参数表格
     */
    private List<Record> parameterTableData;

    /**
     * 请求头表格模型
     */
    private DataGridModel<Record> headersModel;

    /**
     * 请求参数表格模型
     */
    private DataGridModel<Record> parametersModel;

    @Autowired
    private DxpDevelopmentApi api;

    @Override
    public void pageLoad() {
        // The order matters: getPreFields looks up the cached transformation by transGuid, so
        // transGuid has to be read first. If it is absent, preFieldList is an empty list.
        transGuid = getRequestParameter("transGuid");
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        addCallbackParam("preFieldList", getPreFields(nodeInfoKey));
        if (!isPostback()) {
            // 编辑步骤:解码,json转map,渲染回显
            String param = CoreUtil.getCmdParams(getRequestContext());
            // The command record carries nodeData in encoded form. Both tables stay null unless
            // nodeData decodes to non-blank JSON.
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // Each table value is turned back into JSON text with String.valueOf and then
                    // parsed into a list of Record.
                    headerTableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("headerTableData")),
                            Record.class);
                    parameterTableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("parameterTableData")),
                            Record.class);
                }
            }
        }
    }

    /**
     * 请求头数据
     * 
     * @return
     */
    public DataGridModel<Record> getHeadersDataGridData() {
        if (headersModel == null) {
            headersModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // A non-empty list sets the row count to its full size, then is replaced by
                    // the slice of pageSize rows starting at first. A null or empty list goes back
                    // as it is.
                    if (headerTableData != null && !headerTableData.isEmpty()) {
                        setRowCount(headerTableData.size());
                        headerTableData = MemoryUtil.memoryPage(headerTableData, first, pageSize);
                    }
                    return headerTableData;
                }
            };
        }
        return headersModel;
    }

    /**
     * 请求参数数据
     * 
     * @return
     */
    public DataGridModel<Record> getParametersDataGridData() {
        if (parametersModel == null) {
            parametersModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Same in-memory paging as the header grid, applied to the parameter list.
                    if (parameterTableData != null && !parameterTableData.isEmpty()) {
                        setRowCount(parameterTableData.size());
                        parameterTableData = MemoryUtil.memoryPage(parameterTableData, first, pageSize);
                    }
                    return parameterTableData;
                }
            };
        }
        return parametersModel;
    }

    /**
     * 保存按钮
     */
    public void saveAll(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            // nodeForm replaces the node's id before the JSON is saved under the current
            // transGuid. Any exception is turned into msg, using toString when its message is
            // blank.
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // An empty msg marks success, so the success flag is added only then; msg is sent in every
        // case.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * 将数据api传入的参数,对应的字段也放入URL字段
     * 
     * @return
     */
    public List<Map<String, Object>> getPreFieldsToUrlField() {
        return getPreFields(nodeInfoKey);
    }

    /**
     * 获取组件nodeInfoKey的前置步骤关联的字段
     */
    public List<Map<String, Object>> getPreFields(String stepId) {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        // The result is empty if the transformation is not cached, if no step id matches stepId,
        // or if getPrevStepFields throws.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            String[] dbNames = meta.getDatabaseNames();
            // Clearing Kettle's database cache for each connection of the transformation forces
            // the previous-step field metadata to be computed afresh.
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // The step's object id is compared as a string, so a null id becomes "null". The
                // loop stops at the first match.
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                RowMetaInterface row = null;
                try {
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e) {
                    e.printStackTrace();
                }
                if (row != null && !row.isEmpty()) {
                    // Each field yields an option map whose id and text are both the field name.
                    // For example, a field "amount" gives {id: amount, text: amount}.
                    for (int i = 0; i < row.size(); i++) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", row.getValueMeta(i).getName());
                        map.put("text", row.getValueMeta(i).getName());
                        fieldList.add(map);
                    }
                }
            }
        }
        return fieldList;
    }

    /**
     * 获取HttpMehod的下拉选项
     * 
     * @return
     */
    public List<SelectItem> getSelectHttpMethod() {
        // Returns the general HTTP method options.
        return EpointBoosterConstant.getSelectHttpMethod();
    }

    /**
     * 获取dataFormat选项
     *
     * @return
     */
    public List<SelectItem> getSelectApplicationTypes() {
        return EpointBoosterConstant.getSelectApplicationTypes();
    }

    /**
     * @return the nodeInfoKey
     */
    public String getNodeInfoKey() {
        return nodeInfoKey;
    }

    /**
     * @param nodeInfoKey
     *            the nodeInfoKey to set
     */
    public void setNodeInfoKey(String nodeInfoKey) {
        this.nodeInfoKey = nodeInfoKey;
    }

}
