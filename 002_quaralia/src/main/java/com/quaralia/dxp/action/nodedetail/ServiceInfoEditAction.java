/*
 * Backs the edit-service page. pageLoad loads the detail record named by the "id" parameter, or
 * falls back to an empty bean. save then repeats the add page's sequence without the quartz limit:
 * prefix the server name with "/", run the duplicate check, test the connection, and create the
 * properties. Only when that last step returns an empty message does it reset the status and error
 * and update the record. Every outcome is reported through the "result" callback parameter.
 */
package com.quaralia.dxp.action.nodedetail;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.DxpNodeListAction;
import com.quaralia.dxp.action.api.DxpNodeDetailApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpNodeDetail;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 服务编辑功能页面对应的后台Action
 */
@RestController("serviceinfoeditaction")
@Scope("request")
@RightRelation(DxpNodeListAction.class)
public class ServiceInfoEditAction extends BaseController
{

    /**
     * 子节点详细信息服务对象
     */
    private final DxpNodeDetailApi nodeDetailService;

    /**
     * Used only to fetch the node whose appname is passed to createProperties.
     */
    private final DxpNodeApi nodeService;
    /**
     * 子节点详细信息实体对象
     */
    private DxpNodeDetail dataBean;

    public ServiceInfoEditAction(DxpNodeDetailApi nodeDetailService, DxpNodeApi nodeService) {
        this.nodeDetailService = nodeDetailService;
        this.nodeService = nodeService;
    }

    /**
     * 初始化
     */
    @Override
    public void pageLoad() {
        String rowGuid = getRequestParameter("id");
        if (StringUtil.isNotBlank(rowGuid)) {
            dataBean = nodeDetailService.findNodeDetailById(rowGuid);
        }
        // A blank id or an id with no matching record both leave save working on a fresh, empty
        // bean.
        if (dataBean == null) {
            // 初始化一个实体
            dataBean = new DxpNodeDetail();
        }
    }

    /**
     * 保存方法
     */
    public void save() {
        String serverName = dataBean.getServerName();
        // The node is found through the bean's own nodeGuid rather than a request parameter.
        DxpNode node = nodeService.getNode(dataBean.getNodeGuid());
        if (StringUtil.isNotBlank(serverName)) {
            if (!serverName.startsWith("/")) {
                dataBean.setServerName("/" + serverName);
            }
        }

        // Passes the record's own rowGuid, where the add page passes null.
        boolean repeatedFlag = nodeDetailService.RepeatedValidation(dataBean.getServerName(), dataBean.getServerIP(),
                dataBean.getServerPort(), dataBean.getRowGuid());
        // 判断服务是否重复
        if (repeatedFlag) {
            addCallbackParam("result", "repeated");
        }
        else {
            boolean connectedFlag = nodeDetailService.connectedValidation(dataBean.getServerName(),
                    dataBean.getServerIP(), dataBean.getServerPort(), dataBean.getUseSSL());
            // 判断服务是否连接成功
            if (connectedFlag) {
                String msg = nodeDetailService.createProperties(dataBean.getServerName(), dataBean.getServerIP(),
                        dataBean.getServerPort(), dataBean.getNodeGuid(), dataBean.getRowGuid(), dataBean.getUseSSL(),
                        node.getAppname());
                if (StringUtil.isNotBlank(msg)) {
                    addCallbackParam("result", msg);
                }
                else {
                    // After the properties are created successfully, status is set to 1 and any
                    // stored error message is cleared before the update.
                    dataBean.setStatus(1);
                    dataBean.setErrormsg("");
                    nodeDetailService.updateNodeDetail(dataBean);
                    insertOperateLog("修改", "服务管理", userSession.getDisplayName() + "修改服务", "dxp_node_detail");
                    addCallbackParam("result", "success");
                }
            }
            else {
                addCallbackParam("result", "disconnect");
            }

        }
    }

    public DxpNodeDetail getDataBean() {
        return dataBean;
    }

    public void setDataBean(DxpNodeDetail dataBean) {
        this.dataBean = dataBean;
    }

}
