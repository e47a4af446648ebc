/*
 * Backs a node's service list page. authorize limits detail access to admins or users whose
 * organisation has rights on the node. The grid fetches pages lazily and adds a job count to each
 * row. deleteSelected removes the ticked rows and logs each one. getRealTimeServerInfo fetches
 * CPU, memory and storage figures for a single service. nodeGuid and IP act as filters for both
 * the page query and the row count.
 */
package com.quaralia.dxp.action.nodedetail;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.DxpNodeListAction;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpNodeDetailApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DxpNodeDetail;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 服务管理列表页面对应的后台Action
 */
@RestController("serviceinfolistaction")
@Scope("request")
@RightRelation(DxpNodeListAction.class)
public class ServiceInfoListAction extends BaseController
{
    /**
     * 子节点详细信息服务
     */
    private final DxpNodeDetailApi nodeDetailService;
    /**
     * 子节点详细信息表格模型
     */
    private DataGridModel<DxpNodeDetail> dataGridModel;
    /**
     * IP地址
     */
    private String IP;

    /**
     * Set in both authorize and pageLoad, so it is already available when authorization is
     * checked.
     */
    private String nodeGuid;

    @Autowired
    private DxpNodeApi nodeListApi;

    @Autowired
    private DxpFlowInfoApi flowinfoApi;

    public ServiceInfoListAction(DxpNodeDetailApi nodeDetailService) {
        this.nodeDetailService = nodeDetailService;
    }

    /**
     * 初始化
     */
    @Override
    public void pageLoad() {
        nodeGuid = getRequestParameter("nodeGuid");
    }

    @Override
    public String authorize(String cmd) {
        // 判断子节点是否授权给当前登录用户
        String isdetail = getRequestParameter("isdetail");
        nodeGuid = getRequestParameter("nodeGuid");
        if ("1".equals(isdetail)) {
            if (userSession.isAdmin() || nodeListApi.checkNodeRight(nodeGuid, userSession.getOuGuid())) {
                return "";
            }
            else {
                return "没有权限访问该节点服务！";
            }
        }
        return super.authorize(cmd);
    }

    /**
     * 删除子节点详细信息
     */

    public void deleteSelected() {
        // With a null or empty selection nothing is deleted or logged.
        List<String> selected = dataGridModel.getSelectKeys();
        if (selected != null && !selected.isEmpty()) {
            for (String rowGuid : selected) {
                nodeDetailService.deleteNodeDetail(rowGuid);
                // One log entry is written for each deleted row, not one for the whole batch.
                insertOperateLog("删除", "服务管理", userSession.getDisplayName() + "删除了服务", "dxp_node_detail");
            }
        }
    }

    /**
     * 获取表格数据
     */
    public DataGridModel<DxpNodeDetail> getDataGridData() {
        // The model is built once per request-scoped instance and reused on later calls.
        if (dataGridModel == null) {
            dataGridModel = new DataGridModel<DxpNodeDetail>() {
                @Override
                public List<DxpNodeDetail> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Only first and pageSize are passed to the query; sortField and sortOrder are
                    // not used.
                    List<DxpNodeDetail> list = nodeDetailService.findNodeDetailList(first, pageSize, nodeGuid, IP);
                    for (DxpNodeDetail dxpNodeDetail : list) {
                        // Issues one count query per row and stores the result under "jobcount" on
                        // the row itself.
                        Long count = flowinfoApi.totalFlowByServerguid(dxpNodeDetail.getRowGuid());
                        dxpNodeDetail.put("jobcount", count);
                    }
                    // The total uses the same nodeGuid and IP filters as the page query, so the
                    // pager matches the rows shown.
                    Integer count = nodeDetailService.findNodeDetailCount(nodeGuid, IP);
                    setRowCount(count);
                    return list;

                }
            };
        }
        return dataGridModel;
    }

    /**
     * 实时获取服务实时信息
     */
    public void getRealTimeServerInfo() {
        // cmdParams carries the rowGuid of the service to query; a blank value sends no callback
        // data.
        String rowGuid = getRequestParameter("cmdParams");
        if (StringUtil.isNotBlank(rowGuid)) {
            DxpNodeDetail nodeDetail = nodeDetailService.findNodeDetailById(rowGuid);
            Map<String, Object> serverInfo = nodeDetailService.getServerInfo(nodeDetail.getServerName(),
                    nodeDetail.getServerIP(), nodeDetail.getServerPort(), nodeDetail.getUseSSL());

            // Only these three keys are copied from the server info map to the page.
            addCallbackParam("CPU", serverInfo.get("CPU"));
            addCallbackParam("memory", serverInfo.get("memory"));
            addCallbackParam("storage", serverInfo.get("storage"));
        }
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String iP) {
        IP = iP;
    }

}
