/*
 * Backs the edit-node form. pageLoad loads the node named by the nodeguid request parameter,
 * records its app name, and passes the original node type and the scheduler type to the page. save
 * sends the edited node and the recorded app name to the node API, returns the API's message and
 * logs the change.
 */
package com.quaralia.dxp.action;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DxpNode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpnodeeditaction")
@Scope("request")
@RightRelation(DxpNodeListAction.class)
public class DxpNodeEditAction extends BaseController
{

    @Autowired
    private DxpNodeApi dxpNodeApi;
    
    private DxpNode dataBean = null;
    
    /**
     * Captured in pageLoad before any edit, so save can pass the original app name alongside the
     * edited bean.
     */
    private String oldAppName;
    
    public void pageLoad() {
        String nodeGuid = getRequestParameter("nodeguid");
        dataBean = dxpNodeApi.getNode(nodeGuid);
        oldAppName = dataBean.getAppname(); // 记录修改前的应用名称
        
        // The type sent here is the value loaded from storage, before the user changes anything.
        addCallbackParam("nodeType", dataBean.getNodetype()); // 记录原始节点类型

        // 将调度类型传给页面
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        addCallbackParam("schedulerType", schedulerType);
    }

    /**
     * 修改节点信息
     */
    public void save() {
        String msg = dxpNodeApi.editNode(dataBean, oldAppName);
        addCallbackParam("msg", msg);
        // The log entry is written whatever message editNode returned.
        insertOperateLog("修改", "修改节点", "修改节点：" + dataBean.getNodename(), "dxp_node");
    }
    
    public DxpNode getDataBean() {
        return dataBean;
    }
    
    public void setDataBean(DxpNode dataBean) {
        this.dataBean = dataBean;
    }

    public String getOldAppName() {
        return oldAppName;
    }

    public void setOldAppName(String oldAppName) {
        this.oldAppName = oldAppName;
    }
    
}
