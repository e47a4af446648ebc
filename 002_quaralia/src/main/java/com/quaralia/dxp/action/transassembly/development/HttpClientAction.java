/*
 * Serves the settings page for a step that is configured with request-header and query-parameter
 * tables, within a Kettle transformation held in DxpDevelopmentCache. pageLoad stores transGuid
 * and nodeInfoKey, sends the fields arriving at the step named by nodeInfoKey back to the page
 * right away, and on first load restores the header and parameter rows from the encoded node data.
 * Two grid models, each built once per request, serve those rows to the page. saveAll hands the
 * edited node to the development API. The option methods supply HTTP methods, the JVM's available
 * charsets and body application types.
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

/**
 * httpclient组件
 */
@RestController("httpclientaction")
@Scope("request")
public class HttpClientAction extends BaseController
{
    // 转换guid
    private String transGuid;

    // 前置vo的guid
    private String nodeInfoKey;
    // 请求头表格
    private List<Record> headerTableData;
    // 查询字符串表格
    private List<Record> parameterTableData;
    // 请求头表格列表
    private DataGridModel<Record> headersModel;
    // 查询字符串表格列表
    private DataGridModel<Record> parametersModel;

    // 流程流转API
    @Autowired
    private DxpDevelopmentApi api;

    /**
     * transGuid must be stored before getPreFields is called, because the transformation lookup
     * reads it. nodeInfoKey serves as the step id.
     */
    @Override
    public void pageLoad() {
        this.transGuid = getRequestParameter("transGuid");
        this.nodeInfoKey = getRequestParameter("nodeInfoKey");
        // 获取前置列表信息
        addCallbackParam("preFieldList", this.getPreFields(nodeInfoKey));
        // Only on the first, non-postback load are the header and parameter rows restored from the
        // decoded nodeData JSON. Blank or non-JSON data leaves both tables unset.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    headerTableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("headerTableData")),
                            Record.class);
                    parameterTableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("parameterTableData")),
                            Record.class);
                }
            }
        }
    }

    /**
     * 请求头表格
     *
     * @return
     */
    public DataGridModel<Record> getHeadersDataGridData() {
        // The model is built once per request. The row count is taken from the full header list
        // before that list is replaced by the memoryPage result for first and pageSize.
        if (headersModel == null) {
            headersModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (headerTableData != null && !headerTableData.isEmpty()) {
                        this.setRowCount(headerTableData.size());
                        headerTableData = MemoryUtil.memoryPage(headerTableData, first, pageSize);
                    }
                    return headerTableData;
                }
            };
        }
        return headersModel;
    }

    /**
     * 查询字符串表格
     *
     * @return
     */
    public DataGridModel<Record> getParametersDataGridData() {
        // Works like the header grid: the count is taken from the full parameter list before the
        // list is replaced by the paged result.
        if (parametersModel == null) {
            parametersModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (parameterTableData != null && !parameterTableData.isEmpty()) {
                        this.setRowCount(parameterTableData.size());
                        parameterTableData = MemoryUtil.memoryPage(parameterTableData, first, pageSize);
                    }
                    return parameterTableData;
                }
            };
        }
        return parametersModel;
    }

    /**
     * 保存全部设置
     * 
     * @param nodeDetail
     * @param nodeForm
     */
    public void saveAll(String nodeDetail, String nodeForm) {
        // msg stays empty only when parsing and saving both succeed. On failure it holds the
        // exception message, or its toString when the message is blank, and the success flag is
        // not sent.
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The nodeForm argument becomes the node's id and overrides any id in nodeDetail.
            node.put("id", nodeForm);
            // 保存节点并修改转换
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", msg);
    }

    /**
     * 获取前置步骤的字段列表
     * 
     * @return
     */
    public List<Map<String, Object>> getPreFieldsToUrlField() {
        // Uses the nodeInfoKey stored by pageLoad as the step id.
        return this.getPreFields(nodeInfoKey);
    }

    /**
     * 获取上一步map的列
     * 
     * @param stepId
     * @return
     */
    public List<Map<String, Object>> getPreFields(String stepId) {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        // 获取转换对象
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        // The result is an empty list when transGuid has no cached transformation, when no step id
        // matches, or when no fields reach the step.
        if (meta != null) {
            // 清空缓存
            String[] dbNames = meta.getDatabaseNames();
            // Clears Kettle's cached database metadata for each connection in the transformation,
            // so the incoming fields are resolved afresh.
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
                // A KettleStepException is printed and leaves row null, so the method returns an
                // empty list instead of making pageLoad fail.
                try {
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e) {
                    e.printStackTrace();
                }
                // 转换为对应类型对象集合
                if (row != null && !row.isEmpty()) {
                    Map<String, Object> map;
                    for (int i = 0; i < row.size(); i++) {
                        map = new HashMap<>();
                        // Each field name goes under both id and text, matching the map shape the
                        // page expects for option lists.
                        map.put("id", row.getValueMeta(i).getName());
                        map.put("text", row.getValueMeta(i).getName());
                        fieldList.add(map);
                    }
                    return fieldList;
                }
            }
            return fieldList;
        }
        else {
            return fieldList;
        }
    }

    /**
     * RestHttpMethod选框列表
     * 
     * @return
     */
    public List<SelectItem> getSelectHttpMethod() {
        return EpointBoosterConstant.getSelectHttpMethod();
    }

    /**
     * 编码方式集合
     * 
     * @return List<SelectItem>
     */
    public List<SelectItem> getEncodings() {
        List<SelectItem> list = new ArrayList<>();
        // Charset.availableCharsets returns a map sorted by canonical name, so the options come
        // out in that order. Each charset's display name serves as both value and label.
        List<Charset> values = new ArrayList<>(Charset.availableCharsets()
                .values());
        for (int i = 0; i < values.size(); i++) {
            Charset charSet = values.get(i);
            list.add(new SelectItem(charSet.displayName(), charSet.displayName()));
        }
        return list;
    }

    /**
     * body中的application类型
     * 
     * @return List<SelectItem>
     */
    public List<SelectItem> getSelectApplicationTypes() {
        return EpointBoosterConstant.getSelectApplicationTypes();
    }

    public String getNodeInfoKey() {
        return nodeInfoKey;
    }

    public void setNodeInfoKey(String nodeInfoKey) {
        this.nodeInfoKey = nodeInfoKey;
    }

}
