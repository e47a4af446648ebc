/*
 * Backs the editing page for a string-replace step. pageLoad reads nodeInfoKey and transGuid, and
 * on a first load restores saved rows into tableData from the encoded command parameters. It
 * pushes no field list; the page obtains the fields through getFieldList instead. The grid model
 * pages tableData, and saveAll persists the edited node through DxpDevelopmentApi under transGuid.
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("stringreplaceaction")
@Scope("request")
public class StringReplaceAction extends BaseController
{

    /**
     * 转换组件唯一key
     */
    private String transGuid;

    /**
     * 节点数据唯一key
     */
    private String nodeInfoKey;
    
    /**
     * 表格模型
     */
    private DataGridModel<Record> model;

    /** 
     * 表格数据
     */
    private List<Record> tableData;
    
    /**
     * Injected by Spring into the field; only saveAll calls it.
     */
    @Autowired
    private DxpDevelopmentApi api;
    
    /**
     * @Description: 页面初始化
     * @return void 
     */
    public void pageLoad() {
        this.nodeInfoKey = this.getRequestParameter("nodeInfoKey");
        this.transGuid = this.getRequestParameter("transGuid");
        // Postbacks keep only the identifiers. Rows come back only on a first load, when
        // "nodeData" decodes to JSON whose "tableData" entry is reparsed as a list of Record.
        if (!isPostback()) {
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
    
    public DataGridModel<Record> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<Record>() {
                
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {      
                    // The row count is the full list size, set before memoryPage cuts out the page
                    // that starts at first with pageSize rows. Null or empty data is returned
                    // unchanged with no count.
                    if (tableData != null && !tableData.isEmpty()) {
                        this.setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return tableData;
                }
            };
        }
        return model;
    }
    
    /**
     * @Description: 获取上一节点字段 
     * @return List<SelectItem>
     */
    public List<SelectItem> getFieldList() {
        // Needs nodeInfoKey and transGuid from pageLoad, which it passes to GetPreFields as the
        // step key and transformation key. Any exception is printed and gives an empty list.
        List<SelectItem> fieldList = new ArrayList<SelectItem>();
        List<ColumnLink> columnLinkList = new ArrayList<ColumnLink>();
        try {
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
                    // Item values are indexes into columnLinkList, so links a, blank, c give (0,
                    // a) and (2, c).
                    fieldList.add(new SelectItem(i, sourceField));
                }
            }
        }
        return fieldList;
    }
    
    public void saveAll(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The node's "id" is overwritten with nodeForm before saving. On failure msg is the
            // exception message (or the exception itself if that is blank) and no success flag is sent.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node),transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            // The success text is a fixed string, and msg is added in both outcomes, so the client
            // always receives a message.
            msg = "保存修改成功";
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }
}
