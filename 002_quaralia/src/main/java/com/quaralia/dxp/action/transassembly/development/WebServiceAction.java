/*
 * Backs the configuration page of a web service step in a transformation being designed, with one
 * request-scoped instance per HTTP request. pageLoad reads the transformation and step keys from
 * the request and always publishes the fields arriving from upstream steps. On the first load
 * only, it unpacks the encoded node data into the input and output record lists. Two lazily
 * created grid models page those lists in memory, saveAll sends the edited node back through
 * DxpDevelopmentApi under the same transformation key, and the remaining getters feed the page's
 * selection lists.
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

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.webservices.wsdl.Wsdl;
import org.pentaho.di.trans.steps.webservices.wsdl.WsdlOperation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("webserviceaction")
@Scope("request")
public class WebServiceAction extends BaseController
{
    /**
     * pid
     */
    private String transGuid;

    /**
     * 当前节点
     */
    private String nodeInfoKey;

    /**
     * 输入数据
     */
    private List<Record> inData;

    /**
     * 输出数据
     */
    private List<Record> outData;
    /**
     * Created on the first call to its getter and reused for the rest of the request; it pages
     * inData, while parametersModel pages outData the same way.
     */
    private DataGridModel<Record> headersModel;
    private DataGridModel<Record> parametersModel;

    @Autowired
    private DxpDevelopmentApi api;

    @Override
    public void pageLoad() {
        // pid
        transGuid = getRequestParameter("transGuid");
        // 当前节点ID
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        // Runs before the postback check, so the upstream field list is sent back on every
        // request; it relies on transGuid and nodeInfoKey being read just above.
        addCallbackParam("preFieldList", getPreFields(nodeInfoKey));
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(this.getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // The nodeData value arrives encoded; only a non-blank, valid JSON result is
                // unpacked, otherwise both lists stay null and the grids show nothing.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    inData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("inData")), Record.class);
                    outData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("outData")), Record.class);
                }
            }
        }
    }

    /**
     * 请求头场景数据表格绘制
     * 
     * @return
     */
    public DataGridModel<Record> getHeadersDataGridData() {
        if (this.headersModel == null) {
            this.headersModel = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // When the list is null or empty, no row count is set and that same null or
                    // empty list is returned.
                    if (inData != null && !inData.isEmpty()) {
                        // The row count is taken from the whole list before it is cut to the
                        // requested page, so 25 records with pageSize 10 still report 25 rows.
                        setRowCount(inData.size());
                        inData = MemoryUtil.memoryPage(inData, first, pageSize);
                    }
                    return inData;
                }
            };
        }
        return this.headersModel;
    }

    /**
     * 结果数据表格绘制
     * 
     * @return
     */
    public DataGridModel<Record> getParametersDataGridData() {
        if (this.parametersModel == null) {
            this.parametersModel = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (outData != null && !outData.isEmpty()) {
                        setRowCount(outData.size());
                        outData = MemoryUtil.memoryPage(outData, first, pageSize);
                    }
                    return outData;
                }
            };
        }
        return this.parametersModel;
    }

    /**
     * 保存。
     */
    public void saveAll(String nodeDetail, String nodeForm) {

        // 获取结果 字符串信息
        String msg = "";
        // nodeForm becomes the node's "id" before the node is serialised back to JSON and saved
        // under transGuid, which pageLoad must have set in this request.
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure, including unparseable nodeDetail, is reported by its message, or by
            // toString when the message is blank; a blank msg is what marks success below.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        //不为空提示
        if (StringUtil.isBlank(msg)) {
            // The "success" flag is added only here, while "msg" is always sent, holding either
            // this localised text or the error.
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * 获取当前节点的父节点字段信息
     * 
     * @return
     */
    public List<Map<String, Object>> getPreFieldsToUrlField() {
        return getPreFields(nodeInfoKey);
    }

    /**
     * 获取父节点字段信息
     * 
     * @return
     */
    public List<Map<String, Object>> getPreFields(String stepId) {
        // Returns an empty list when the transformation is not in DxpDevelopmentCache.transList,
        // when the step is not found, or when reading the upstream fields fails or yields none.
        List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            String[] dbNames = meta.getDatabaseNames();
            for (String dbName : dbNames) {
                // Clears cached entries for every database connection of the transformation, so
                // upstream field layouts are read afresh rather than from the shared cache.
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // Steps are matched on the string form of their object id, so stepId must be
                // written the same way; the first match wins.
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
                    for (int i = 0; i < row.size(); i++) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        // Each upstream field name serves as both the option's id and its display
                        // text.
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
     * 获取WSDL中的操作列表
     * 
     * @return
     */
    public List<SelectItem> getOperations(String url, String httpLogin, String httpPassword) {
        List<SelectItem> list = new ArrayList<SelectItem>();
        try {
            // Get useful WSDL elements
            Wsdl wsdl = null;
            // Loads and parses the WSDL at url with the given HTTP login and password; a malformed
            // url or any load error is caught below and yields the operations collected so far,
            // often none.
            wsdl = new Wsdl(new URI(url), null, null, httpLogin, httpPassword);
            WsdlOperation wsdlOperation = null;
            if (wsdl != null) {
                Iterator<WsdlOperation> vItOperation = wsdl.getOperations().iterator();
                while (vItOperation.hasNext() && wsdlOperation == null) {
                    WsdlOperation vCurrentOperation = vItOperation.next();
                    // Only the local part of each operation's qualified name is kept, as both
                    // value and label, in the order the WSDL lists them.
                    list.add(new SelectItem(vCurrentOperation.getOperationQName().getLocalPart(),
                            vCurrentOperation.getOperationQName().getLocalPart()));

                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Http请求方式列表
     * 
     * @return
     */
    public List<SelectItem> getSelectHttpMethod() {
        return EpointBoosterConstant.getSelectHttpMethod();
    }

    /**
     * Mime类型
     * 
     * @return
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
