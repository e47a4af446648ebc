/*
 * Runs the job list for data-modelling flows. It provides a paged grid of scheduled flows visible
 * to the current user, start and stop of a single job, removal of selected jobs' schedules, and a
 * list of models to choose from. dataBean carries the filter fields and is the same object passed
 * to both the list and the count query. Scheduling work goes to DxpDevelopmentModelFlowApi, flow
 * lookups to DxpFlowInfoApi, and the running check to DxpSchedulerLogApi.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpModelFlowInfo;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@Scope("request")
@RestController("dxpmodeljobinfolistaction")
public class DxpModelJobInfoListAction extends BaseController
{
    /**
     * 工作流
     */
    private DxpFlowInfo dataBean;
    /**
     * 工作流
     */
    private DataGridModel<DxpFlowInfo> flowInfoModel;

    @Autowired
    private DxpSchedulerLogApi schedulerLogService;

    @Autowired
    private DxpFlowInfoApi dxpFlowInfoService;

    @Autowired
    private DxpDevelopmentModelFlowApi modelApi;

    @Override
    public void pageLoad() {
        // Guarantees a non-null filter bean for the grid queries when none was bound.
        if (dataBean == null) {
            dataBean = new DxpFlowInfo();
        }
    }

    public DataGridModel<DxpFlowInfo> getDataGridData() {

        if (flowInfoModel == null) {
            flowInfoModel = new DataGridModel<DxpFlowInfo>() {

                @Override
                public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Visibility depends on the user's own OU, base OU and admin flag. The count
                    // below passes the same arguments, so the pager matches the rows.
                    List<DxpFlowInfo> list = dxpFlowInfoService.getDxpFlowInfo(dataBean, userSession.getOuGuid(),
                            userSession.getBaseOUGuid(), userSession.isAdmin(), first, pageSize);
                    for (DxpFlowInfo flowInfo : list) {
                        // Rows without a job status are left as they are. A flow the scheduler log
                        // reports as running shows "交换中", and any other status code is replaced by
                        // its label from SCH_STATUS.
                        if (StringUtil.isNotBlank(flowInfo.get("jobstatus"))) {
                            if (schedulerLogService.isFlowRunning(flowInfo.getRowGuid())) {
                                flowInfo.set("jobstatus", "交换中");
                            }
                            else {
                                flowInfo.put("jobstatus",
                                        EpointBoosterConstant.SCH_STATUS.get(flowInfo.get("jobstatus")));
                            }

                        }
                        // tasktiming is always set, from the scheduler type via SCH_TYPE.
                        flowInfo.put("tasktiming",
                                EpointBoosterConstant.SCH_TYPE.get(flowInfo.get("schedulertype")));
                    }
                    int count = dxpFlowInfoService.getDxpFlowInfoCount(dataBean, userSession.getOuGuid(),
                            userSession.getBaseOUGuid(), userSession.isAdmin());
                    this.setRowCount(count);
                    return list;
                }

            };
        }
        return flowInfoModel;
    }

    /**
     * 启动或停止作业
     */
    public void doJobWork(String operator, String rowguid) {
        List<String> selected = new ArrayList<>();
        selected.add(rowguid);
        String msg = "";
        // "start" sends status "1" and "stop" sends "0", for this single rowguid only. Any other
        // operator changes nothing, leaves msg empty and is logged through the stop branch.
        if (("start").equals(operator)) {
            msg = modelApi.changeJobStatus(selected, "1", false);
        }
        else if (("stop").equals(operator)) {
            msg = modelApi.changeJobStatus(selected, "0", false);
        }
        // The flow is looked up after the change only to put its name in the operate log. The
        // API's result text is both logged and returned to the page.
        DxpFlowInfo dxpFlowInfo = dxpFlowInfoService.findDxpFlowInfoByGuid(rowguid);
        if (("start").equals(operator)) {
            this.insertOperateLog("删除", "数据建模", userSession.getDisplayName() + "启动作业,流程名称:"
                    + dxpFlowInfo.getFlowName() + "," + "结果：" + msg, "dxp_datadevelop");
        }
        else {
            this.insertOperateLog("删除", "数据建模", userSession.getDisplayName() + "停止作业,流程名称:"
                    + dxpFlowInfo.getFlowName() + "," + "结果：" + msg, "dxp_datadevelop");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * 停止并删除选中作业的调度任务
     */
    public void delete() {
        // Goes through getDataGridData so the model exists before its selection is read.
        List<String> selected = getDataGridData().getSelectKeys();
        // 先停止任务
        modelApi.changeJobStatus(selected, "0", false);
        // 删除任务
        modelApi.deleteScheduler(selected);
        // Jobs are stopped before their schedules are removed. The log then records one success
        // entry per selected guid, whatever the API calls returned.
        if (selected != null && !selected.isEmpty()) {
            for (String rowguid : selected) {
                this.insertOperateLog("删除", "数据建模", userSession.getDisplayName() + "删除作业,作业名称:"
                        + dxpFlowInfoService.getFlowName(rowguid) + "," + "结果：成功", "dxp_flow_info");
            }
        }
        addCallbackParam("msg", "删除成功");
    }

    /**
     * 可选的模型列表
     */
    public List<SelectItem> getModelGuidList() {
        List<SelectItem> list = new ArrayList<>();
        // Passes -1 for both paging arguments and an empty filter bean, scoped by the same OU and
        // admin values as the grid. Each model becomes an option pairing its rowguid with its flow
        // name.
        List<DxpModelFlowInfo> modellist = modelApi.findDevFlowInfoList(-1, -1, new DxpModelFlowInfo(), "", "", "",
                null, null, "", 1, userSession.getOuGuid(), userSession.getBaseOUGuid(), userSession.isAdmin(), "", "", "", "");
        for (DxpModelFlowInfo model : modellist) {
            list.add(new SelectItem(model.getRowGuid(), model.getFlowName()));
        }
        return list;
    }

    public DxpFlowInfo getDataBean() {
        return dataBean;
    }

    public void setDataBean(DxpFlowInfo dataBean) {
        this.dataBean = dataBean;
    }
}
