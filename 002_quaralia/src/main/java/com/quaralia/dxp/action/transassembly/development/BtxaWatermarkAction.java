/*
 * Backs the watermark step dialog. Every load sends the upstream field list and the watermark
 * strategy list to the page as callback parameters. The first load also restores the key table
 * from the encoded nodeData command parameter. The grid shows either those restored rows or, when
 * flag is refreshMapper or clearMapper, a table rebuilt from the current upstream fields. save
 * hands the node to DxpDevelopmentApi to build the step under transGuid.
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
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.util.DxpDataDevelopUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleStepException;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 水印页面的后台类
 *
 */
@RestController("btxawatermarkaction")
@Scope("request")
public class BtxaWatermarkAction extends BaseController
{

    /**
     * Supplied through the constructor rather than by field injection.
     */
    private final DxpDevelopmentApi api;

    private String nodeInfoKey;

    private String transGuid;

    private List<Record> tableData;

    private DataGridModel<Record> model;

    private String flag;

    private String oldStepName;

    public BtxaWatermarkAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        transGuid = this.getRequestParameter("transGuid");
        nodeInfoKey = this.getRequestParameter("nodeInfoKey");
        // Sent on every request, postbacks included, and computed from the transGuid and
        // nodeInfoKey just read, so those two assignments must stay first.
        addCallbackParam("preFieldList", getPreFields());
        addCallbackParam("markList", getMarkType());
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // The rows are kept under keyTableData in the node data; a blank or non-JSON
                    // value leaves tableData null.
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData")), Record.class);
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
                    List<Record> tempData;
                    // flag is set from the page through setFlag. refreshMapper and clearMapper
                    // both rebuild the rows from upstream fields, and any other value shows the
                    // restored rows.
                    if (StringUtil.isNotBlank(flag)
                            && ("refreshMapper".equals(flag) || "clearMapper".equals(flag))) {
                        tempData = getKeyMapper();
                    }
                    else {
                        tempData = tableData;
                    }
                    if (tempData != null && !tempData.isEmpty()) {
                        // The row count is the full size before slicing to the requested page. The
                        // slice goes to a local variable, so tableData itself keeps every row.
                        setRowCount(tempData.size());
                        tempData = MemoryUtil.memoryPage(tempData, first, pageSize);
                    }
                    return tempData;
                }
            };
        }
        return model;
    }

    /**
     * 更新主键表格
     * 
     * @return
     */
    private List<Record> getKeyMapper() {
        List<SelectItem> preFields = new ArrayList<>();
        List<Record> tempData = new ArrayList<>();
        preFields = getPreFields();
        if (preFields != null && !preFields.isEmpty()) {
            for (SelectItem item : preFields) {
                String preField = item.getText();
                Record record = new Record();
                // Each upstream field becomes one row holding only fieldname; upstream fields id
                // and name give two rows.
                record.set("fieldname", preField);
                tempData.add(record);
            }
        }
        if (tempData.isEmpty()) {
            // An empty result also sends msg with the value warn to the page, alongside the empty
            // grid.
            addCallbackParam("msg", "warn");
        }
        return tempData;
    }

    /**
     * 保存
     * 
     * @param nodeDetail
     * @param nodeForm
     */
    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The form text goes under id in the node before the node is serialized and saved with
            // transGuid. A failure leaves success unset and returns the error text as msg.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }

        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);

    }

    /**
     * 获取上游字段
     * 
     * @return
     */
    public List<SelectItem> getPreFields() {
        List<SelectItem> fieldList = new ArrayList<>();
        List<ColumnLink> columnLinkList = new ArrayList<>();
        try {
            // Any exception yields an empty list, so pageLoad and getKeyMapper then see no
            // upstream fields.
            columnLinkList = DxpDataDevelopUtils.GetPreFields(nodeInfoKey, transGuid);
        }
        catch (KettleStepException e) {
            e.printStackTrace();
            return fieldList;
        }
        catch (Exception e) {
            e.printStackTrace();
            return fieldList;
        }
        String sourceField = "";
        if (columnLinkList != null && !columnLinkList.isEmpty()) {
            for (int i = 0; i < columnLinkList.size(); i++) {
                sourceField = columnLinkList.get(i).getSourceField();
                if (StringUtil.isNotBlank(sourceField)) {
                    // Item values are positions in the upstream list, so blank source fields leave
                    // gaps in the numbering.
                    fieldList.add(new SelectItem(i, sourceField));
                }
            }
        }
        return fieldList;
    };

    /*
     * 获取水印策略
     */
    public List<SelectItem> getMarkType() {
        List<SelectItem> types = new ArrayList<>();
        String[] typeString = { "银行卡号", "手机号", "邮箱", "警官证", "手机号", "座机号码", "组织机构代码", "对公账号", "中文姓名",
                "中文地址", "公司名称", "邮政编码", "金额", "日期脱敏", "随机生成不定长度字符串", "字符乱序", "汉字脱敏", "随机替换" };
        // The bound 18 is the array length written out, so adding or removing a label needs this
        // number changed as well. Item values are positions, so reordering the labels changes
        // which label a given index refers to.
        for (int i = 0; i < 18; i++) {
            types.add(new SelectItem(i, typeString[i]));
        }
        return types;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getOldStepName() {
        return oldStepName;
    }

    public void setOldStepName(String oldStepName) {
        this.oldStepName = oldStepName;
    }
}
