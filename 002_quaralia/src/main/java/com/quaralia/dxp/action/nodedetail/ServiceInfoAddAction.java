/*
 * Handles the add-service page for a node. pageLoad creates an empty detail bean with SSL off, and
 * save checks and stores the bean posted by the form. save follows a fixed order: prefix the
 * server name with "/", reject duplicates, enforce the one-service limit when the scheduler is
 * quartz, test the connection, then create the properties. Only an empty message from that last
 * step leads to the insert and the operation log. Every outcome is reported through the "result"
 * callback parameter.
 */
package com.quaralia.dxp.action.nodedetail;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.DxpNodeListAction;
import com.quaralia.dxp.action.api.DxpNodeDetailApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpNodeDetail;

import java.util.UUID;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 服务添加功能页面对应的后台Action
 */
@RestController("serviceinfoaddaction")
@Scope("request")
@RightRelation(DxpNodeListAction.class)
public class ServiceInfoAddAction extends BaseController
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

    public ServiceInfoAddAction(DxpNodeDetailApi nodeDetailService, DxpNodeApi nodeService) {
        this.nodeDetailService = nodeDetailService;
        this.nodeService = nodeService;
    }

    /**
     * 页面初始化
     */
    @Override
    public void pageLoad() {
        // A bean bound from the request is kept as is; a new one is created only when none exists.
        if (dataBean == null) {
            dataBean = new DxpNodeDetail();
            dataBean.setUseSSL(false);
        }
    }

    /**
     * 保存方法
     */
    public void save() {
        // Without a nodeGuid nothing is validated or saved, and the result is "fail".
        String nodeGuid = getRequestParameter("nodeGuid");
        if (StringUtil.isNotBlank(nodeGuid)) {
            DxpNode node = nodeService.getNode(nodeGuid);
            String serverName = dataBean.getServerName();
            if (StringUtil.isNotBlank(serverName)) {
                // Example: "api" becomes "/api", "/api" is kept, and a blank name is left
                // unchanged.
                if (!serverName.startsWith("/")) {
                    dataBean.setServerName("/" + serverName);
                }
            }

            // The last argument is null here, whereas the edit page passes the record's own
            // rowGuid.
            boolean repeatedFlag = nodeDetailService.RepeatedValidation(dataBean.getServerName(),
                    dataBean.getServerIP(), dataBean.getServerPort(), null);
            // 判断服务是否重复
            if (repeatedFlag) {
                addCallbackParam("result", "repeated");
            }
            else {
                int count = nodeDetailService.getNodeServerNum(nodeGuid);
                //判断部署类型，如果是单机版，则只能有一个子节点
                String schedulerType = ConfigUtil.getConfigValue("schedulerType");
                // Example: under quartz, a node that already has 1 service gets the error message;
                // other scheduler types have no limit.
                if ("quartz".equals(schedulerType) && count >= 1) {
                    addCallbackParam("result", "新增失败，单机版有且仅有一个服务！");
                    return;
                }
                boolean connectedFlag = nodeDetailService.connectedValidation(dataBean.getServerName(),
                        dataBean.getServerIP(), dataBean.getServerPort(), dataBean.getUseSSL());

                // 判断服务是否连接成功
                if (connectedFlag) {
                    // The rowGuid must be generated before createProperties, because that call
                    // receives it.
                    dataBean.setRowGuid(UUID.randomUUID().toString());
                    // 连接成功，新增服务是默认设置为启用
                    dataBean.setStatus(1);
                    String msg = nodeDetailService.createProperties(dataBean.getServerName(), dataBean.getServerIP(),
                            dataBean.getServerPort(), nodeGuid, dataBean.getRowGuid(), dataBean.getUseSSL(),
                            node.getAppname());
                    // A non-blank message from createProperties aborts the save and is returned as
                    // the result.
                    if (StringUtil.isNotBlank(msg)) {
                        addCallbackParam("result", msg);
                    }
                    else {
                        // The node link is set just before the insert, so an earlier failure never
                        // stores a half-filled record.
                        dataBean.setNodeGuid(nodeGuid);
                        nodeDetailService.addNodeDetail(dataBean);
                        insertOperateLog("增加", "服务管理", userSession.getDisplayName() + "新增了服务", "dxp_node_detail");
                        addCallbackParam("result", "success");
                    }

                }
                else {
                    addCallbackParam("result", "disconnect");
                }
            }
        }
        else {
            addCallbackParam("result", "fail");
        }
    }

    public DxpNodeDetail getDataBean() {
        return dataBean;
    }

    public void setDataBean(DxpNodeDetail dataBean) {
        this.dataBean = dataBean;
    }

}
