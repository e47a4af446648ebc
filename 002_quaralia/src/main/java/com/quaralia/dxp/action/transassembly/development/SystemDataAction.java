/*
 * Backs a request-scoped page for editing a transformation node's list of system-data rows. On
 * every request, pageLoad stores transGuid and sends the system-data type list. On the first load
 * only, it also fills tableDatas from the node data carried in the command parameters.
 * getDataGridData serves that list to the grid page by page. saveAll rejects rows whose inputfield
 * is blank or repeated, then passes the node JSON to DxpDevelopmentApi under transGuid and reports
 * the outcome through the "success" and "msg" callback params.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("systemdataaction")
@Scope("request")
public class SystemDataAction extends BaseController
{
    /**
     * Read from the request on every pageLoad, postbacks included, so saveAll always has the value
     * from the current request.
     */
    private String transGuid;
    private DataGridModel<Record> model;

    /**
     * Filled only on a non-postback load whose decoded nodeData is JSON; otherwise it stays null
     * and the grid's fetchData returns null.
     */
    private List<Record> tableDatas;
    
    @Autowired
    private DxpDevelopmentApi api;
    
    @Override
    public void pageLoad() {
        transGuid = getRequestParameter("transGuid");
        // Sent on every request, not just the first, so the type drop-down is refreshed on
        // postbacks too.
        addCallbackParam("systemDataTypeList", getSystemDataType());
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData sits encoded inside the command-parameter JSON, so it is decoded before
                // the JSON check below.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // The tableData entry is turned back into text with String.valueOf and parsed
                    // again as a list of Record.
                    tableDatas = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
                }
            }
        }
    }

    public DataGridModel<Record> getDataGridData() {
        if (model == null) {
            // Built once per controller instance; with request scope that means once per request.
            model = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (tableDatas != null && !tableDatas.isEmpty()) {
                        // The row count is taken from the whole list before it is cut to the
                        // requested page, so the grid sees the full total.
                        setRowCount(tableDatas.size());
                        tableDatas = MemoryUtil.memoryPage(tableDatas, first, pageSize);
                    }
                    return tableDatas;
                }

            };
        }
        return model;
    }
    
    /**
     * nodeForm carries the grid rows under "tableData". Validation runs only when nodeForm is
     * non-blank JSON, otherwise the save goes ahead unchecked.
     */
    public void saveAll(String nodeDetail,String nodeForm) 
    {
        String msg = "";
        if(StringUtil.isNotBlank(nodeForm) && JsonUtil.isJson(nodeForm))
        {
            Record record = JsonUtil.jsonToObject(nodeForm, Record.class);
            String tableData = record.get("tableData");
            // A missing, null or empty array skips the name checks entirely and goes straight to
            // the save.
            JSONArray array = JsonUtil.jsonToObject(tableData,JSONArray.class);
            if(array != null && !array.isEmpty())
            {
                String inputfield = "";
                // Holds the names seen so far so each new row can be checked against the earlier
                // ones.
                List<String> inputfields = new ArrayList<String>();; 
                for(Object object:array) 
                {
                    JSONObject jsonObject = (JSONObject)object;
                    // The first bad row ends the method with success "fail" and a message, and
                    // nothing is saved; e.g. for names A, B, A the third row fails as a duplicate.
                    if(StringUtil.isBlank(jsonObject.get("inputfield"))) {
                        //名称不能为空
                        msg = "名称不能为空！";
                        addCallbackParam("success", "fail");
                        addCallbackParam("msg", msg);
                        return;
                    }
                    inputfield = (String)jsonObject.get("inputfield");
                    if(inputfields.contains(inputfield))
                    {
                        //名称不能重复
                        msg = "名称不能重复！";
                        addCallbackParam("success", "fail");
                        addCallbackParam("msg", msg);
                        return;
                    }
                    inputfields.add(inputfield);
                }
            }
        }
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The node's "id" is set to the raw nodeForm string, so the form JSON travels inside
            // the node JSON sent to the API.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // On failure msg holds the exception message, or the exception itself when that
            // message is blank, and no "success" param is sent.
            msg = StringUtil.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
        }
        // msg is still blank only when the save threw nothing, so only that path sends "success".
        if(StringUtil.isBlank(msg))
        {
            msg = "保存修改成功";
            addCallbackParam("success", "success");
        }
        // A message is sent on both outcomes: the success text or the exception text.
        addCallbackParam("msg", msg);
    }
    
    public List<SelectItem> getSystemDataType() {
        return EpointBoosterConstant.getSelectSystemDataTypeDec();
    }
}
