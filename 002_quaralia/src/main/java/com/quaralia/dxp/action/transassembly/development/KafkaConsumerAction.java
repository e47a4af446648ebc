/*
 * Backs a step settings page whose grid lists name/value property rows. pageLoad reads nodeInfoKey
 * and transGuid on each request, and on first load restores rows from the tableData entry of the
 * encoded nodeData command parameter. getDataGridData pages the restored rows, or builds a default
 * row for each property name that KafkaConsumerMeta declares. getSelectOffset feeds the offset
 * dropdown, and saveAll merges the form id into the node JSON, saves it through DxpDevelopmentApi
 * and reports through the msg and success callback params.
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
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.trans.kafka.consumer.KafkaConsumerMeta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * kafka 消费步骤
 * 
 *
 */
@RestController("kafkaconsumeraction")
@Scope("request")
public class KafkaConsumerAction extends BaseController
{

    private String transGuid;

    private String nodeInfoKey;

    private DataGridModel<Record> model;

    /**
     * Rows restored on first load; null when nodeData is missing, blank or not JSON, which makes
     * the grid fall back to the default properties.
     */
    private List<Record> tableData;

    @Autowired
    private DxpDevelopmentApi api;

    @Override
    public void pageLoad() {
        this.nodeInfoKey = getRequestParameter("nodeInfoKey");
        this.transGuid = getRequestParameter("transGuid");
        if (!super.isPostback()) {
            String param = CoreUtil.getCmdParams(super.getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // The nodeData value is decoded first and must be valid JSON before its tableData
                // entry is parsed into Record rows.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    this.tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
                }
            }
        }
    }

    public DataGridModel<Record> getDataGridData() {
        if (model == null) {
            this.model = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // With restored rows, the row count is set to their total before paging
                    // through MemoryUtil.memoryPage; sortField and sortOrder are not read.
                    if (tableData != null && !tableData.isEmpty()) {
                        setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                        return tableData;
                    }

                    new KafkaConsumerMeta();
                    List<Record> records = new ArrayList<>();
                    // Without restored rows, one record per name in KAFKA_PROPERTIES_NAMES is
                    // built in that order. Its value comes from KAFKA_PROPERTIES_DEFAULTS, and is
                    // null when the name has no default.
                    Map<String, String> defaults = KafkaConsumerMeta.KAFKA_PROPERTIES_DEFAULTS;
                    String[] properties = KafkaConsumerMeta.KAFKA_PROPERTIES_NAMES;
                    for (String property : properties) {
                        Record record = new Record();
                        record.put("name", property);
                        record.put("value", defaults.get(property));
                        records.add(record);
                    }
                    return records;

                }
            };
        }
        return this.model;

    }

    
    /**
     * 偏移量选项
     * @return
     */
    public List<Map<String, String>> getSelectOffset(){
        List<Map<String, String>> offset = new ArrayList<>();
        List<SelectItem> selectItems = EpointBoosterConstant.getSelectOffset();
        Map<String, String> map = null;
        for (SelectItem selectItem : selectItems)
        {
            map = new HashMap<>();
            // Both id and text take the item's text, so the chosen offset is submitted as its
            // display text rather than the item's value.
            map.put("id", selectItem.getText());
            map.put("text", selectItem.getText());
            offset.add(map);
        }
        
        return offset;
    }
    
    public void saveAll(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // nodeForm overwrites any id in the submitted node before it is saved under the
            // transGuid read in pageLoad.
            node.put("id", nodeForm);
            this.api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), this.transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // The page receives the exception message, or toString when the message is blank;
            // success is flagged only when msg stays empty.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }

        if (StringUtil.isBlank(msg)) {
            msg = "保存修改成功";
            this.addCallbackParam("success", "success");
        }

        this.addCallbackParam("msg", msg);
    }




    public String getNodeInfoKey() {
        return nodeInfoKey;
    }

    public void setNodeInfoKey(String nodeInfoKey) {
        this.nodeInfoKey = nodeInfoKey;
    }

}
