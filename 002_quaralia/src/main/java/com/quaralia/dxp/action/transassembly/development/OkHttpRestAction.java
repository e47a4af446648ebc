/*
 * Serves the configuration page of an OkHttp request step. It echoes the saved header and
 * parameter tables into two grids, offers the fields produced by earlier steps as choices, and
 * saves the edited node. pageLoad reads transGuid and nodeInfoKey and returns the previous-step
 * field list as callback parameter preFieldList. On a first (non-postback) load it also decodes
 * the node's stored data to fill headerTableData and parameterTableData, which the two grid models
 * then page in memory. getPreFields finds the cached Kettle TransMeta by transGuid, locates the
 * step whose object id equals the given key, and lists the names of the fields arriving at that
 * step. saveAll hands the edited node to DxpDevelopmentApi and reports the outcome through
 * callback parameters.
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
 * OkHttp对应的控制器
 */
@RestController("okhttprestaction")
@Scope("request")
public class OkHttpRestAction extends BaseController
{
    private String transGuid;

    private String nodeInfoKey;

    /**
     * 请求头表格
     */
    private List<Record> headerTableData ;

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
        // transGuid must be set before getPreFields runs, because that method looks up the
        // transformation by it. Without it the field list comes back empty.
        transGuid = getRequestParameter("transGuid");
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        addCallbackParam("preFieldList", getPreFields(nodeInfoKey));
        if (!isPostback()) {
            // 编辑步骤:解码,json转map,渲染回显
            String param = CoreUtil.getCmdParams(getRequestContext());
            // The command parameters hold a JSON record whose nodeData value is encoded. The two
            // tables are filled only when nodeData decodes to non-blank JSON; otherwise they stay
            // null and the grids receive null.
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // Each table sits under its own key inside nodeData. It is turned back into
                    // text with String.valueOf and then parsed as a list of Record.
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
                    // For a non-empty list, the row count is set to the full size before the list
                    // is replaced by the slice of pageSize rows starting at first. A null or empty
                    // list is returned unchanged.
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
                    // Same paging as the header grid: the full size is recorded as the row count,
                    // then the held list becomes the requested slice.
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
            // The node's id is overwritten with nodeForm, and the JSON is then passed to the API
            // together with the current transGuid. Any exception becomes the message, falling back
            // to toString when the exception has no message text.
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // A blank message means the save went through, so only then is the success flag added; msg
        // is sent in every case.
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
        // Returns an empty list when the transformation is not in the cache, when no step's object
        // id matches stepId, or when computing the previous-step fields throws.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            String[] dbNames = meta.getDatabaseNames();
            // Clearing Kettle's database cache for every connection of the transformation makes
            // getPrevStepFields recompute field metadata instead of reusing cached row layouts.
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // Object ids are compared as strings, so a null id becomes "null". The first
                // matching step wins.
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
                    // Each incoming field becomes one option map with both id and text set to the
                    // field name. For example, a field "userid" gives {id: userid, text: userid}.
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
        // Uses the OkHttp-specific list of HTTP method options.
        return EpointBoosterConstant.getSelectOkHttpMethod();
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
