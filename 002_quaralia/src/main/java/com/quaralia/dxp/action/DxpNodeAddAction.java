/*
 * Backs the add-node form. pageLoad creates an empty DxpNode for the form and passes the
 * configured scheduler type to the page. add hands the node to the node API, returns the API's
 * message and writes an operation log. getNodeTypeList supplies the node type choices. The class
 * is tied to DxpNodeListAction through RightRelation.
 */
package com.quaralia.dxp.action;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.di.util.StringUtil;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DxpNode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpnodeaddaction")
@Scope("request")
@RightRelation(DxpNodeListAction.class)
public class DxpNodeAddAction extends BaseController
{
    @Autowired
    private DxpNodeApi nodeListApi;
    
    /**
     * pageLoad replaces this bean, and setDataBean fills it with the form's values before add
     * runs.
     */
    private DxpNode dataBean = null;
    
    public void pageLoad() {
        dataBean = new DxpNode();

        // 将调度类型传给页面
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        addCallbackParam("schedulerType", schedulerType);
    }

    /**
     * 新增节点
     */
    public void add() {
        // 调用添加方法
        String msg = nodeListApi.addNode(dataBean);
        addCallbackParam("msg", msg);
        // The log entry is written whatever message addNode returned, whether success or failure.
        insertOperateLog("增加", "新增节点", "新增节点：" + dataBean.getNodename(), "dxp_node");
    }

    /**
     * 获取节点类型
     * 
     * @return 节点类型下拉项
     */
    public List<SelectItem> getNodeTypeList() {
        List<SelectItem> list = new ArrayList<SelectItem>();
        String loginUrl = ConfigUtil.getConfigValue("EpointSSOClient", "login_url");
        String[] key = { "集成节点", "开发节点", "共享节点" };
        int[] value = { 1, 2, 3 };
        // When the configured login URL ends with the given suffix, only one choice is offered:
        // value 3 labelled 模型节点. Otherwise values 1, 2 and 3 are offered with their three labels.
        if (StringUtil.isNotBlank(loginUrl) && loginUrl.endsWith("loginga")) {
            key = new String[] { "模型节点" };
            value = new int[] { 3 };
        }
        else {
            key = new String[] { "集成节点", "开发节点", "共享节点" };
            value = new int[] { 1, 2, 3 };
        }
        for (int i = 0; i < key.length; i++) {
            list.add(new SelectItem(value[i], key[i]));
        }
        return list;
    }
    
    public DxpNode getDataBean() {
        return dataBean;
    }
    
    public void setDataBean(DxpNode dataBean) {
        this.dataBean = dataBean;
    }
}
