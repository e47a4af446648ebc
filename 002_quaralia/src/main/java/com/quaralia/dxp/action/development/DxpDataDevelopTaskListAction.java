/*
 * Serves a paged grid of development tasks under one flow, and deletes tasks in batches. The
 * authorize step runs first: for non-admins it rejects any request whose flowGuid fails the
 * flow-right check for the user's OUs. pageLoad reads flowGuid and nodeGuid and echoes them to the
 * client. The grid model filters by flowGuid and transName and labels each row's publish status.
 * deleteTrans takes its selected keys from that same cached model.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpTaskInfo;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程列表
 */
@RestController("dxpdatadeveloptasklistaction")
@Scope("request")
public class DxpDataDevelopTaskListAction extends BaseController
{
    private final DxpDevelopmentApi api;
    private final DxpFlowInfoApi flowApi;
    /**
     * Built lazily and reused for the request, so paging data and the grid's selected keys come
     * from one instance.
     */
    private DataGridModel<DxpTaskInfo> model;

    private String flowGuid;
    private String transName;
    private String nodeGuid;

    public DxpDataDevelopTaskListAction(DxpDevelopmentApi api, DxpFlowInfoApi flowApi) {
        this.api = api;
        this.flowApi = flowApi;
    }

    public void pageLoad() {
        flowGuid = getRequestParameter("flowGuid");
        nodeGuid = getRequestParameter("nodeGuid");
        addCallbackParam("flowGuid", flowGuid);
        addCallbackParam("nodeGuid", nodeGuid);
    }

    @Override
    public String authorize(String cmd) {
        // The flow check runs only when the base check passed, meaning its result was blank; a
        // non-blank base message is returned unchanged, and any non-blank return denies access.
        String result = super.authorize(cmd);
        if (StringUtil.isBlank(result)) {
            String rowGuid = getRequestParameter("flowGuid");
            if (!userSession.isAdmin()) {
                if (!flowApi.checkFlowRight(rowGuid, userSession.getOuGuid(), userSession.getBaseOUGuid())) {
                    return "当前用户没有权限访问该信息！";
                }
            }
        }
        return result;

    }

    public DataGridModel<DxpTaskInfo> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<DxpTaskInfo>() {

                @Override
                public List<DxpTaskInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // first is the row offset and pageSize the page length. The fixed value 9 is
                    // also passed to the count query, so the list and the total use the same
                    // filter.
                    List<DxpTaskInfo> list = api.getDevTaskInfoList(first, pageSize, flowGuid, transName, 9);
                    for (DxpTaskInfo info : list) {
                        info.put("publishstatusname",
                                EpointBoosterConstant.PUBLISH_STATUS.get(info.getPublishStatus()));
                    }
                    // The total comes from a separate count with the same filter, so the pager
                    // shows the full row count and not just this page's size.
                    int count = api.getDevTaskInfoCount(flowGuid, transName, 9);
                    this.setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }

    public void deleteTrans() {
        String result = "删除成功";
        List<String> selected = this.getDataGridData().getSelectKeys();
        List<String> taskNames = new ArrayList<>();
        // Task names are read by guid before deleteTrans runs, so the log can still name rows that
        // the delete removes.
        if (null != selected && !selected.isEmpty()) {
            for (String rowguid : selected) {
                taskNames.add(api.getDxpTaskInfoByGuid(rowguid).getTaskName());
            }
            result = api.deleteTrans(selected, flowGuid);
        }
        // Writes one log entry per selected task, each with the same overall result; with no
        // selection nothing is logged and the default success message is returned.
        for (String taskName : taskNames) {
            insertOperateLog("删除",
                    "流程开发",
                    userSession.getDisplayName() + "删除转换,转换名称:" + taskName + ",结果：" + result,
                    "dxp_datadevelop");
        }
        addCallbackParam("msg", result);
    }

    public String getFlowGuid() {
        return flowGuid;
    }

    public void setFlowGuid(String flowGuid) {
        this.flowGuid = flowGuid;
    }

    public String getTransName() {
        return transName;
    }

    public void setTransName(String transName) {
        this.transName = transName;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

}
