/*
 * Backs the node list page. The grid model pages nodes through the node API, filtered by node name
 * and by the session's OU and admin flag. Each row is given server, server-error and task counts
 * from two other APIs. deleteNode removes the selected rows, parses the JSON reply, and logs only
 * when the reply carries the success message. authorize skips the normal check on detail views for
 * every command except deleteNode.
 */
package com.quaralia.dxp.action;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpNodeDetailApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.util.JsonUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 节点列表页面对应的后台
 */
@RestController("dxpnodelistaction")
@Scope("request")
public class DxpNodeListAction extends BaseController
{

    @Autowired
    private DxpNodeApi nodeListApi;
    
    @Autowired
    private DxpNodeDetailApi nodeDetailApi;
    
    @Autowired
    private DxpFlowInfoApi flowInfoApi;
    
    /**
     * Optional name filter; it goes to both the list query and the count query, so the page and
     * the total agree.
     */
    private String nodeName;
    
    private DataGridModel<DxpNode> model;
    
    @Override
    public void pageLoad() {
    }
    
    @Override
    public String authorize(String cmd) {
        String isdetail = this.getRequestParameter("isdetail");
        if("1".equals(isdetail) && !"deleteNode".equals(cmd)) {
            return "";
        }
        return super.authorize(cmd);
    }
    
    public DataGridModel<DxpNode> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<DxpNode>() {

                @Override
                public List<DxpNode> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<DxpNode> list = nodeListApi.getNodeList(first, pageSize, nodeName, userSession.getOuGuid(), userSession.isAdmin());
                    
                    // Each row costs three extra API calls, so a page of 10 nodes makes 30
                    // lookups. The results are stored on the node as nodeservernum,
                    // nodeservererrornum and nodetasknum for the grid to display.
                    for (DxpNode dxpNode : list) {
                        int servercnum = nodeDetailApi.getNodeServerNum(dxpNode.getRowguid());
                        int servererrornum = nodeDetailApi.getNodeServerErrorNum(dxpNode.getRowguid()); 
                        int tasknum = flowInfoApi.getNodeTaskNum(dxpNode.getRowguid());
                        dxpNode.put("nodeservernum", servercnum);
                        dxpNode.put("nodeservererrornum", servererrornum);
                        dxpNode.put("nodetasknum", tasknum);
                    }
                    
                    // 总数量
                    int count = nodeListApi.getNodeCount(nodeName, userSession.getOuGuid(),userSession.isAdmin());
                    
                    // The total comes from a separate count query with the same filters, not from
                    // the size of this page.
                    this.setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }
    
    public void deleteNode() {
        // The selected keys are read from the same model instance that the grid uses.
        List<String> select = this.getDataGridData().getSelectKeys();
        String msg = nodeListApi.deleteNode(select);
        Record result = (Record) JsonUtil.jsonToObject(msg, Record.class);
        // Only this exact success text triggers the log, which names the deleted nodes from the
        // reply's nodes field. The message is returned to the page in every case.
        if ("删除成功！".equals(result.getStr("msg"))) {
            insertOperateLog("删除", "节点管理", "删除节点：" + result.getStr("nodes"), "dxp_node");
        }
        addCallbackParam("msg", result.getStr("msg"));
    }
    
    public String getNodeName() {
        return nodeName;
    }
    
    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }
}
