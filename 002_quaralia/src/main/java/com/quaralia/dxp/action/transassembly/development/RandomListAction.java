/*
 * Serves the configuration page of a random-value step, whose table rows each need a name and a
 * type. pageLoad sends the fixed type list as callback parameter typeList and reads transGuid. On
 * a first (non-postback) load it also decodes the saved node data to fill tableData, which the
 * grid model serves. saveAll validates the grid's rows before handing the node to
 * DxpDevelopmentApi, and reports the result through the callback parameters msg and success.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("randomlistaction")
@Scope("request")
public class RandomListAction extends BaseController
{
    public String randomname;
    private DataGridModel<Record> model;
    private List<Record> tableData;
    @Autowired
    private DxpDevelopmentApi api;

    private String transGuid;

    @Override
    public void pageLoad() {
        // The type list is sent on every load, postbacks included, while tableData is filled only
        // on the first load.
        addCallbackParam("typeList",getTypeList());

        transGuid = this.getRequestParameter("transGuid");
        if (!isPostback()) {
            // 编辑步骤:解码,json转map,渲染回显
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
                }
            }
        }
    }

    /**
     * 属性选择数据
     * 
     * @return
     */
    public List<SelectItem> getTypeList() {
        List<SelectItem> typeModel = new ArrayList<>();
        // Each choice pairs a numeric code from 1 to 7 with its label, in the order listed.
        typeModel.add(new SelectItem(1,"随机数字"));
        typeModel.add(new SelectItem(2,"随机整数"));
        typeModel.add(new SelectItem(3,"随机字符串"));
        typeModel.add(new SelectItem(4,"UUID"));
        typeModel.add(new SelectItem(5,"UUID4"));
        typeModel.add(new SelectItem(6,"HmacMD5"));
        typeModel.add(new SelectItem(7,"HmacSHA1"));
        return typeModel;
    }

    /**
     * 数据表格渲染
     * 
     * @return
     */
    public DataGridModel<Record> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // For a non-empty list, the row count is set to the full size and the list is
                    // then replaced by memoryPage starting at first, with -1 passed in place of
                    // the grid's pageSize. A null or empty list is returned unchanged.
                    if (tableData != null && !tableData.isEmpty()) {
                        setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, -1);
                    }
                    return tableData;
                }
            };
        }

        return model;
    }

    /**
     * 保存按钮
     */
    public void saveAll(String nodeDetail, String nodeForm) {
        String msg = "";

        // Rows are checked in order, and the first failure sets msg and stops the loop: a blank
        // name, then a blank type, then a name already seen. For rows (a,1), (b,2), (a,3), the
        // third row fails as a duplicate, so nothing is saved.
        List<Record> list = getDataGridData().getWrappedData();
        List<String> names = new ArrayList<>();

        if (list != null && !list.isEmpty()) {
            for (Record record : list) {
                if (StringUtil.isBlank(record.get("randomname"))) {
                    msg = l("名称不允许为空");
                    break;
                }
                else if (StringUtil.isBlank(record.get("randomtype"))) {
                    msg = l("类型不允许为空");
                    break;
                }
                else if (names.contains(record.get("randomname"))) {
                    msg = l("名称不允许重复");
                    break;
                }
                else {
                    // Only rows that pass every check are added to names, so each later row is
                    // compared against the valid rows before it.
                    names.add(record.get("randomname"));
                }
            }
        }

        // 校验不通过时不保存
        if (StringUtil.isBlank(msg)) {
            // A failed save also fills msg from the exception, using toString when the exception
            // has no message.
            try {
                Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
                node.put("id", nodeForm);
                api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
            }
            catch (Exception e) {
                e.printStackTrace();
                msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            }
        }
        
        // A blank msg means both validation and the save passed, so only then is the success flag
        // sent; msg is sent every time.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    public String getRandomname() {
        return randomname;
    }

    public void setRandomname(String randomname) {
        this.randomname = randomname;
    }
}
