/*
 * Backs the editing page for one step of a transformation. It reads the step's saved rows, pages
 * them into a grid, offers option lists, and saves the edited step. On first load, pageLoad
 * decodes the nodeData passed in the command parameters and keeps its tableData rows for the grid
 * model to page in memory. saveAll first checks the submitted rows for blank or repeated
 * inputfield names. It then hands the node to DxpDevelopmentApi together with transGuid. Outcomes
 * reach the page only as the success and msg callback parameters.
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
 * 生成记录action
 *
 */
@RestController("rowgeneratoraction")
@Scope("request")
public class RowGeneratorAction extends BaseController
{

    /**
     * 根据步骤获得trans
     */
    private String transGuid;
    /**
     * grid数据model
     */
    private DataGridModel<Record> model;
    /**
     * 表格数据
     */
    private List<Record> tableDatas;
    /**
     * api
     */
    @Autowired
    private DxpDevelopmentApi api;

    /**
     * 页面加载
     */
    @SuppressWarnings("unchecked")
    @Override
    public void pageLoad() {
        // Read on every request, postbacks included, because the instance is request-scoped and
        // saveAll needs transGuid to know which transformation to save into.
        transGuid = getRequestParameter("transGuid");
        // 初始化
        if (!isPostback()) {
            // 获得数据
            String param = CoreUtil.getCmdParams(getRequestContext());
            // The command parameters are a JSON object whose nodeData entry holds the step's saved
            // settings in encoded form. An empty parameter string leaves tableDatas null.
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                // Decoded text that is blank or not JSON is skipped rather than parsed, so
                // malformed node data leaves tableDatas null.
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    // The tableData value is turned back into text with String.valueOf and parsed
                    // a second time as a list of Record rows.
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // 表格数据
                    tableDatas = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
                }
            }
        }
    }

    /**
     * 获取datagrid数据
     *
     * @return
     */
    public DataGridModel<Record> getDataGridData() {
        // Built once per instance and reused after that; since the action is request-scoped, each
        // request gets a fresh model.
        if (model == null) {
            model = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The row count comes from the full list before slicing. With 25 rows,
                    // first=10 and pageSize=10, setRowCount gets 25 and the field then holds
                    // whatever memoryPage returns for that window.
                    if (tableDatas != null && !tableDatas.isEmpty()) {
                        int count = tableDatas.size();
                        setRowCount(count);
                        // The field itself is replaced by the page slice, so getTableData
                        // afterwards returns only the current page.
                        RowGeneratorAction.this.tableDatas = MemoryUtil.memoryPage(tableDatas, first, pageSize);
                    }
                    // A null or empty list is returned as it is, and no row count is set for it.
                    return RowGeneratorAction.this.tableDatas;
                }
            };
        }
        return model;
    }

    /**
     * 保存修改
     *
     * @param nodeDetail
     *            节点详情
     * @param nodeForm
     *            节点id
     */
    public void saveAll(String nodeDetail, String nodeForm) {
        // An empty msg is the success signal; any path that fills it keeps the success reply at
        // the end from being sent.
        String msg = "";
        // 验证
        if (StringUtil.isNotBlank(nodeForm) && JsonUtil.isJson(nodeForm)) {
            Record record = JsonUtil.jsonToObject(nodeForm, Record.class);
            String tableData = record.get("tableData");
            JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
            if (array != null && !array.isEmpty()) {
                String inputfield = "";
                List<String> inputfields = new ArrayList<>();
                for (Object object : array) {
                    JSONObject jsonObject = (JSONObject) object;
                    // Every row needs a non-blank inputfield. The first failing row ends the
                    // method with success=fail, and the save is never attempted.
                    if (StringUtil.isBlank(jsonObject.get("inputfield"))) {
                        msg = "名称不能为空！";
                        addCallbackParam("success", "fail");
                        addCallbackParam("msg", msg);
                        return;
                    }
                    else {
                        inputfield = (String) jsonObject.get("inputfield");
                        // Names must be unique across rows: for inputfield values a, b, a, the
                        // third row fails with the duplicate message. The check scans the list, so
                        // its cost grows with the square of the row count.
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
        }
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The whole nodeForm string is stored under id before the node is serialized and sent
            // with transGuid.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            // The exception's message becomes the reply, or a failure text when it has none.
            // "success" is set only when msg is still blank.
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : "保存修改失败";
        }
        if (StringUtil.isBlank(msg)) {
            msg = "保存修改成功";
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * 获取类型
     *
     * @return
     */
    public List<SelectItem> getTypeSelectItem() {
        // The four option-list getters pass the EpointBoosterConstant lists through unchanged.
        return EpointBoosterConstant.getSelectType();
    }

    /**
     * 获取日期格式
     *
     * @return
     */
    public List<SelectItem> getSelectFormatDate() {
        return EpointBoosterConstant.getSelectFormatDate();
    }

    /**
     * 获取数字格式
     *
     * @return
     */
    public List<SelectItem> getSelectFormatNumber() {
        return EpointBoosterConstant.getSelectFormatNumber();
    }

    /**
     * 获取字符格式
     *
     * @return
     */
    public List<SelectItem> getSelectFormatString() {
        return EpointBoosterConstant.getSelectFormatString();
    }

    /**
     * @return 返回 api
     */
    public DxpDevelopmentApi getApi() {
        return api;
    }

    /**
     * @param api
     *            设置 api
     */
    public void setApi(DxpDevelopmentApi api) {
        this.api = api;
    }

    /**
     * @return 返回 tableData
     */
    public List<Record> getTableData() {
        return tableDatas;
    }

    /**
     * @param tableData
     *            设置 tableData
     */
    public void setTableData(List<Record> tableData) {
        this.tableDatas = tableData;
    }

}
