/*
 * Backs the dialog that edits a constant assignment step of a transformation. On first load it
 * reads the step's saved rows from the encoded nodeData command parameter and pages them in memory
 * for the grid. On save it checks the rows in the submitted form, then hands the whole node to
 * DxpDevelopmentApi to build the step under transGuid. The type and format getters only supply
 * drop-down options from EpointBoosterConstant.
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

/**
 * 常量赋值 页面后台类
 */
@RestController("addconstantsaction")
@Scope("request")
public class AddConstantsAction extends BaseController
{

    private String transGuid;

    private DataGridModel<Record> model;

    private List<Record> tableDatas;

    @Autowired
    private DxpDevelopmentApi api;

    @Override
    public void pageLoad() {
        // Read outside the isPostback check, so it is also set when saveAll runs on a postback.
        transGuid = this.getRequestParameter("transGuid");
        // Only the first load parses the node data; on later postbacks tableDatas is not rebuilt
        // here.
        if (!isPostback()) {

            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // The nodeData value is decoded before parsing. A blank or non-JSON result leaves
                // tableDatas null, so the grid shows no rows.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // The tableData entry is turned back into text with String.valueOf and then
                    // parsed as a list of Record.
                    tableDatas = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
                }
            }
        }
    }

    public DataGridModel<Record> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (tableDatas != null && !tableDatas.isEmpty()) {
                        // The row count is taken from the full list before it is cut to the
                        // requested page, so the pager sees the total. The page slice is then
                        // stored back into tableDatas.
                        setRowCount(tableDatas.size());
                        tableDatas = MemoryUtil.memoryPage(tableDatas, first, pageSize);
                    }
                    return tableDatas;
                }
            };
        }
        return model;
    }

    public void saveAll(String nodeDetail, String nodeForm) {
        String msg = "";
        // Validation runs only when nodeForm is JSON with a non-empty tableData array; otherwise
        // the node is saved without these checks.
        if (StringUtil.isNotBlank(nodeForm) && JsonUtil.isJson(nodeForm)) {
            Record record = JsonUtil.jsonToObject(nodeForm, Record.class);
            String tableData = record.get("tableData");
            JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
            if (array != null && !array.isEmpty()) {
                String inputfield = "";
                List<String> inputfields = new ArrayList<>();
                for (Object object : array) {
                    JSONObject jsonObject = (JSONObject) object;
                    // Each row needs a non-blank inputfield, and no two rows may share one. The
                    // first failing row stops the save with success set to fail. For rows a, b, a,
                    // the third row fails with the duplicate message.
                    if (StringUtil.isBlank(jsonObject.get("inputfield"))) {
                        msg = "名称不能为空！";
                        addCallbackParam("success", "fail");
                        addCallbackParam("msg", msg);
                        return;
                    }
                    inputfield = (String) jsonObject.get("inputfield");
                    if (inputfields.contains(inputfield)) {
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
            // The raw form text is stored under id in the node before the node is serialized and
            // passed with transGuid to build the step.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // The exception message, or the exception itself when it has none, becomes the reply,
            // and the success flag is left unset.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }

        //修改成功地话做返回刷新处理
        if (StringUtil.isBlank(msg)) {
            // success is set only when neither validation nor the save produced a message.
            msg = "保存修改成功";
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * 字段类型下拉框
     * 
     * @return
     */
    public List<SelectItem> getTypeSelectItem() {
        return EpointBoosterConstant.getSelectType();
    }

    /**
     * 时间格式下拉框
     * 
     * @return
     */
    public List<SelectItem> getSelectFormatDate() {
        return EpointBoosterConstant.getSelectFormatDate();
    }

    /**
     * 数字格式下拉框
     * 
     * @return
     */
    public List<SelectItem> getSelectFormatNumber() {
        return EpointBoosterConstant.getSelectFormatNumber();
    }

    /**
     * 字符串格式下拉框
     * 
     * @return
     */
    public List<SelectItem> getSelectFormatString() {
        return EpointBoosterConstant.getSelectFormatString();
    }

    public DxpDevelopmentApi getApi() {
        return api;
    }

    public void setApi(DxpDevelopmentApi api) {
        this.api = api;
    }

    public List<Record> getTableData() {
        return tableDatas;
    }

    public void setTableData(List<Record> tableData) {
        this.tableDatas = tableData;
    }

}
