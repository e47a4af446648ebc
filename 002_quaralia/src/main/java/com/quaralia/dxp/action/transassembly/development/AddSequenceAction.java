/*
 * Backs the dialog that configures a sequence or auto-increment step. pageLoad stores the node,
 * transformation and node key parameters on every request, and the other methods use them. Data
 * source options come from DxpFlowInfoApi for the node, and schema and sequence names are listed
 * through the DataBaseApi of the chosen data source. Upstream field names come from the steps
 * before this node, and saveAll hands the node to DxpDevelopmentApi to build the step under
 * transGuid.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.util.DxpDataDevelopUtils;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.exception.KettleStepException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 序列/自增键 页面后台类
 */
@RestController("addsequenceaction")
@Scope("request")
public class AddSequenceAction extends BaseController
{

    private String nodeGuid;

    private String transGuid;

    private String nodeInfoKey;

    @Autowired
    private DxpDevelopmentApi api;

    @Autowired
    private DxpFlowInfoApi flowApi;

    private String nodeInfo;

    @Override
    public void pageLoad() {
        // Read on every request, postbacks included, because the getters and saveAll depend on
        // these values.
        nodeGuid = this.getRequestParameter("nodeGuid");
        transGuid = this.getRequestParameter("transGuid");
        nodeInfoKey = this.getRequestParameter("nodeInfoKey");
    }

    /**
     * 数据源集合
     * 
     * @return
     */
    public List<SelectItem> getDataSourceList() {
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    /**
     * 模式集合
     * 
     * @return
     */
    public List<SelectItem> getSchemaNameList(String dsid) {
        List<SelectItem> schemaNameList = new ArrayList<>();
        // A blank dsid returns an empty list without looking up any data source.
        if (StringUtil.isNotBlank(dsid)) {
            DataBaseApi dataBaseApi = flowApi.getDataBaseApi(dsid);
            schemaNameList = dataBaseApi.getSchemaNameList();
        }
        return schemaNameList;
    }

    /**
     * 序列名集合
     * 
     * @return
     */
    public List<SelectItem> getSequenceNameList(String schemaname, String dsid) {
        List<SelectItem> sequenceNameList = new ArrayList<>();
        // Only schemaname is checked; dsid is passed on as given to look up the DataBaseApi.
        if (StringUtil.isNotBlank(schemaname)) {
            DataBaseApi dataBaseApi = flowApi.getDataBaseApi(dsid);
            sequenceNameList = dataBaseApi.getSequenceNameList(schemaname);
        }
        return sequenceNameList;
    }

    public void saveAll(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The form text goes under id in the node before the node is serialized and saved with
            // transGuid.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // On failure the exception message is returned, or the exception text when there is no
            // message, and success stays unset.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }

        //修改成功地话做返回刷新处理
        if (StringUtil.isBlank(msg)) {
            msg = "保存修改成功";
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    public List<SelectItem> getFieldList() {
        List<SelectItem> fieldList = new ArrayList<>();
        List<ColumnLink> columnLinkList = new ArrayList<>();
        try {
            // Any exception while reading upstream fields yields an empty list instead of an
            // error.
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
                    // The item value is the position in the upstream list, so entries with blank
                    // source fields leave gaps. For fields id, blank, name, the items are 0 id and
                    // 2 name.
                    fieldList.add(new SelectItem(i, sourceField));
                }
            }
        }
        return fieldList;
    };

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getTransGuid() {
        return transGuid;
    }

    public void setTransGuid(String transGuid) {
        this.transGuid = transGuid;
    }

    public String getNodeInfoKey() {
        return nodeInfoKey;
    }

    public void setNodeInfoKey(String nodeInfoKey) {
        this.nodeInfoKey = nodeInfoKey;
    }

    public String getNodeInfo() {
        return nodeInfo;
    }

    public void setNodeInfo(String nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

}
