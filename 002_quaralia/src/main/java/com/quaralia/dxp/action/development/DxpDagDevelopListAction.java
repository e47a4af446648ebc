/*
 * Drives the DAG flow list page. pageLoad pins the filter bean to flow type "04" and records the
 * user's organisation guids and admin flag. Two lazily built grid models then query
 * DxpDevelopmentApi with those values plus the filter fields bound by the setters, and decorate
 * each row with display names and a live job status. The main grid filters by the chosen publish
 * status; the scheduler grid is fixed to publish status 1 and can filter running or suspended
 * flows in memory. The start/stop, delete and cache-refresh actions act on the rows selected in
 * the main grid and reply through callback parameters; start/stop and delete also write one
 * operation log per flow.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpFlowRelateApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * DAGDev Action
 */
@RestController("dxpdagdeveloplistaction")
@Scope("request")
public class DxpDagDevelopListAction extends BaseController
{

    private final DxpDevelopmentApi api;

    private final DxpFlowInfoApi dxpFlowInfoService;
    
    private final DxpSchedulerLogApi schedulerLogService;
    
    private final DxpSchedulerApi dxpSchedulerService;
    
    private final DxpFlowRelateApi dxpFlowRelateService;
    
    /**
     * Filter bean shared by both grids; pageLoad creates one when the request did not bind it.
     */
    private DxpFlowInfo dataBean;

    private String jobStatus;//调度状态
    
    private String publishStatus;//发布状态
    
    private String generateStatus;//生成状态

    private Date generateBegin;//开始日期

    private Date generateEnd;//结束日期

    private String groupGuid;//流程分组

    private String nodeguid;//运行引擎

    private String ouguid;

    private String baseouguid;

    /**
     * Set in pageLoad and passed with ouguid and baseouguid to every list and count query.
     */
    private Boolean isAdmin;

    /**
     * Both models are built on first use and reused for the rest of the request.
     */
    private DataGridModel<DxpFlowInfo> model;

    private DataGridModel<DxpFlowInfo> schedulerModel;

    public DxpDagDevelopListAction(DxpDevelopmentApi api,
            DxpFlowInfoApi dxpFlowInfoApi,
            DxpSchedulerLogApi schedulerLogService,
            DxpSchedulerApi dxpSchedulerApi,
            DxpFlowRelateApi dxpFlowRelateService) {
        this.api = api;
        this.dxpFlowInfoService = dxpFlowInfoApi;
        this.schedulerLogService = schedulerLogService;
        this.dxpSchedulerService = dxpSchedulerApi;
        this.dxpFlowRelateService = dxpFlowRelateService;
    }

    @Override
    public void pageLoad() {
        if (this.dataBean == null) {
            this.dataBean = new DxpFlowInfo();
        }
        //流程类型为DAG任务
        this.dataBean.setFlowType("04");
        // The same type is also sent to the page as the "flowType" callback parameter.
        this.addCallbackParam("flowType", "04");
        this.ouguid = this.userSession.getOuGuid();
        this.baseouguid = this.userSession.getBaseOUGuid();
        this.isAdmin = this.userSession.isAdmin();
    }

    /**
     * 开始/暂停工作
     */
    public void doJobWork(String operator) {
        // Keys come from the main grid's selection, so this call builds that model if it does not
        // exist yet.
        List<String> selected = this.getDataGridData().getSelectKeys();
        String msg = "";
        // "start" sets the job status to "1" and "stop" sets it to "0". Any other operator makes
        // no status call and leaves the message empty. One message covers the whole batch and is
        // repeated in every flow's log entry.
        if ("start".equals(operator)) {
            msg = this.dxpFlowInfoService.changeDagJobStatus(selected, "1", false);
        }
        else if ("stop".equals(operator)) {
            msg = this.dxpFlowInfoService.changeDagJobStatus(selected, "0", false);
        }
        for (String rowguid : selected) {
            // Each flow is looked up again only to get its name for the log.
            DxpFlowInfo info = this.dxpFlowInfoService.findDxpFlowInfoByGuid(rowguid);
            if ("start".equals(operator)) {
                this.insertOperateLog("删除", "流程开发",
                        this.userSession.getDisplayName() + "启动DAG作业,流程名称:" + info.getFlowName() + ",结果：" + msg,
                        "dxp_datadevelop");
            }
            else {
                this.insertOperateLog("删除", "流程开发",
                        this.userSession.getDisplayName() + "停止DAG作业,流程名称:" + info.getFlowName() + ",结果：" + msg,
                        "dxp_datadevelop");
            }
        }
        this.addCallbackParam("msg", msg);
    }

    /**
     * 删除选中的DAG流程
     */
    public void deleteFlow() {
        // 选中流程的row_guid数组
        List<String> selected = this.getDataGridData().getSelectKeys();
        // Names are read before deleteDagFlow runs, so the log entries do not depend on the flows
        // still being found afterwards.
        List<String> flowNames = new ArrayList<String>();
        if (selected != null && !selected.isEmpty()) {
            for (String rowguid : selected) {
                flowNames.add(this.dxpFlowInfoService.findDxpFlowInfoByGuid(rowguid).getFlowName());
            }
            this.dxpFlowInfoService.deleteDagFlow(selected);
        }
        for (String flowname : flowNames) {
            this.insertOperateLog("删除", "流程开发",
                    this.userSession.getDisplayName() + "删除交换,流程名称:" + flowname + ",结果：成功", "dxp_datadevelop");
        }
        // With a null or empty selection nothing is deleted or logged, yet the reply is still
        // "删除成功".
        this.addCallbackParam("msg", "删除成功");
    }

    /**
     * 刷新缓存
     */
    public void freshFlowCache() {
        List<String> selected = this.getDataGridData().getSelectKeys();
        if (selected != null && !selected.isEmpty()) {
            try {
                for (String flowGuid : selected) {
                    DxpFlowInfo info = this.dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
                    if (null != info) {
                        // The cache field is the flow guid and node guid joined by ";". For
                        // example, flow "f1" on node "n1" removes field "f1;n1" from hash
                        // "DXP_FLOW_MD5". Guids with no matching flow are skipped.
                        new RedisCacheUtil().hdel("DXP_FLOW_MD5", flowGuid + ";" + info.getNodeGuid());
                    }
                }
            }
            catch (Exception e) {
                // The first exception stops the loop and fields already removed stay removed. Only
                // the failure message is sent.
                e.printStackTrace();
                this.addCallbackParam("msg", "刷新失败：" + e.getMessage());
                return;
            }
        }
        // Also sent when nothing is selected.
        this.addCallbackParam("msg", "刷新成功");
    }

    /**
     * get方法，用于展示DAG流程的方法
     * @return
     */
    public DataGridModel<DxpFlowInfo> getDataGridData() {
        if (this.model == null) {
            this.model = new DataGridModel<DxpFlowInfo>() {
                // 实现fetchData方法，该方法用于设置数据表格内容。
                // 利用分页查询方法查询出符合该页的数据内容。
                @Override
                public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                	// 9 is passed whenever no publish status is chosen. A non-numeric
                	// publishStatus makes Integer.valueOf throw NumberFormatException.
                	int status=9;
                    if(StringUtil.isNotBlank(publishStatus)){
                    	status=Integer.valueOf(publishStatus);
                    }
                    List<DxpFlowInfo> list = api.findDevFlowInfoList(first, pageSize, dataBean,
                                            nodeguid, "", jobStatus,generateBegin, generateEnd, groupGuid, status, ouguid,
                            baseouguid, isAdmin, "", "");
                    // A running DAG shows "交换中"; otherwise the status text comes from the
                    // scheduler service. Flow type, generate status and publish status codes are
                    // then turned into display names through the constant maps.
                    for (DxpFlowInfo flowInfo : list) {
                        if (dxpSchedulerService.isDagFlowRunning(flowInfo.getRowGuid())) {
                            flowInfo.set("jobstatus", "交换中");
                        }
                        else {
                            flowInfo.set("jobstatus", dxpSchedulerService.getDagStatus(flowInfo.getRowGuid()));
                        }
                        flowInfo.put("flowtypename", EpointBoosterConstant.FLOW_TYPE.get(flowInfo.getFlowType()));
                        flowInfo.put("generatestatusname",
                                EpointBoosterConstant.GENERATE_STATUS.get(flowInfo.getGenerateStatus()));
                        flowInfo.put("publishstatusname",
                                EpointBoosterConstant.PUBLISH_STATUS.get(flowInfo.getPublishStatus()));
                    }
                    // The total comes from a separate count query, so the pager shows the number
                    // of matches rather than the size of this page.
                    int count = api.findDevFlowInfoCount(dataBean, nodeguid, jobStatus, "", generateBegin, generateEnd,
                            groupGuid, status, ouguid, baseouguid,
                            isAdmin, "", "");
                    setRowCount(count);
                    return list;
                }
            };
        }
        return this.model;
    }

    public DataGridModel<DxpFlowInfo> getSchedulerDataGridData() {
        if (this.schedulerModel == null) {
            this.schedulerModel = new DataGridModel<DxpFlowInfo>() {

                @Override
                public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The query is fixed to "2" and publish status 1, so only those flows appear
                    // on this grid.
                    // Filters "2" and "3" need every matching flow, so all rows are fetched for them.
                    boolean allRows = "2".equals(jobStatus) || "3".equals(jobStatus);
                    // For "2" and "3" the fetch uses offset 0 and a page size equal to the match
                    // count, but at least 1. For example, 0 matches still fetches with size 1.
                    int fetchSize = pageSize;
                    if (allRows) {
                        fetchSize = Math.max(1, api.findDevFlowInfoCount(dataBean, nodeguid, jobStatus, "2",
                                generateBegin, generateEnd, groupGuid, 1, ouguid, baseouguid, isAdmin, "", ""));
                    }
                    List<DxpFlowInfo> list = api.findDevFlowInfoList(allRows ? 0 : first, fetchSize, dataBean,
                            nodeguid, "2", jobStatus,generateBegin, generateEnd, groupGuid, 1, ouguid,
                            baseouguid, isAdmin, "", "");
                    List<DxpFlowInfo> dxpFlowInExchangeInfos = new ArrayList<>();
                    for (DxpFlowInfo flowInfo : list) {
                        flowInfo.put("flowtypename", EpointBoosterConstant.FLOW_TYPE.get(flowInfo.getFlowType()));
                        // Only rows that already carry a jobstatus value get a status rewrite.
                        // Running takes precedence over suspended ("挂起"), and any other code is
                        // replaced by its SCH_STATUS name. A row is collected only when its live
                        // state matches the filter.
                        if (StringUtil.isNotBlank(flowInfo.get("jobstatus"))) {
                            if (schedulerLogService.isFlowRunning(flowInfo.getRowGuid())) {
                                flowInfo.set("jobstatus", "交换中");
                                if ("2".equals(jobStatus)) {
                                    dxpFlowInExchangeInfos.add(flowInfo);
                                }
                            }
                            else if (schedulerLogService.isFlowHanding(flowInfo.getRowGuid())) {
                                flowInfo.set("jobstatus", "挂起");
                                if ("3".equals(jobStatus)) {
                                    dxpFlowInExchangeInfos.add(flowInfo);
                                }
                            }
                            else {
                                flowInfo.put("jobstatus",
                                        EpointBoosterConstant.SCH_STATUS.get(flowInfo.get("jobstatus")));
                            }
                        }
                        // Error counts are looked up for every fetched row, including rows the
                        // in-memory filter later drops.
                        flowInfo.put("errorCount", schedulerLogService.findErrorCountByFlowGuid(flowInfo.getRowGuid()));
                    }
                    // Filters "2" and "3" are applied in memory to all fetched rows. The row count
                    // is the number of matches, and the requested page is cut from them.
                    if ("2".equals(jobStatus) || "3".equals(jobStatus)) {
                        int size = dxpFlowInExchangeInfos.size();
                        this.setRowCount(size);
                        // For example, 25 matches with first 20 and pageSize 10 give rows 20 to
                        // 24. first 30 gives an empty page because both bounds clamp to 25. The
                        // sublist is copied so the grid does not keep a view into the larger list.
                        return new ArrayList<>(dxpFlowInExchangeInfos.subList(Math.min(first, size),
                                Math.min(first + pageSize, size)));
                    }
                    // Other filters keep database paging and take the total from the count query.
                    int count = api.findDevFlowInfoCount(dataBean, nodeguid, jobStatus, "2", generateBegin, generateEnd,
                            groupGuid, 1, ouguid, baseouguid,
                            isAdmin, "", "");
                    this.setRowCount(count);
                    return list;
                }
            };
        }
        return this.schedulerModel;
    }

    public List<SelectItem> getNodeGuidList() {
        // Only nodes of types "2" and "3" are offered, scoped by the user's ou guid and admin
        // flag.
        String[] nodeType = new String[] { "2", "3" };
        return this.dxpFlowInfoService.getNodeListByType(nodeType, this.userSession.getOuGuid(),
                this.userSession.isAdmin());
    }

    /**
     * The task is removed from the dependency table before it is removed from the scheduler. An
     * exception from either step is reported as status false with its message, and no log entry is
     * written.
     */
    public void deleteTask(String flowGuid, String dagTaskGuid) {
        try {
            this.dxpFlowRelateService.deleteRelate(flowGuid, dagTaskGuid);// DAG依赖关系表中删除已移除的任务信息
            this.dxpSchedulerService.removeDagNode(flowGuid, dagTaskGuid);// 调度信息表中删除已移除的任务信息
            this.insertOperateLog("删除", "dag开发", this.userSession.getDisplayName()+"删除了作业，作业id："+flowGuid, "dxp_sheduler");
            this.addCallbackParam("status", true);
        }
        catch (Exception e) {
            e.printStackTrace();
            this.addCallbackParam("status", false);
            this.addCallbackParam("msg", e.getMessage());
        }
    }

    public List<SelectItem> getJobStatusSelectList() {
        return EpointBoosterConstant.getSchedulerStatusSelectItem();
    }

    public List<SelectItem> getGenerateStatusSelectList() {
        return EpointBoosterConstant.getGenerateStatusSelectItem();
    }

    public DxpFlowInfo getDataBean() {
        return dataBean;
    }

    public void setDataBean(DxpFlowInfo dataBean) {
        this.dataBean = dataBean;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public String getGenerateStatus() {
        return generateStatus;
    }

    public void setGenerateStatus(String generateStatus) {
        this.generateStatus = generateStatus;
    }

    public Date getGenerateBegin() {
        return generateBegin;
    }

    public void setGenerateBegin(Date generateBegin) {
        this.generateBegin = generateBegin;
    }

    public Date getGenerateEnd() {
        return generateEnd;
    }

    public void setGenerateEnd(Date generateEnd) {
        this.generateEnd = generateEnd;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

    public String getNodeguid() {
        return nodeguid;
    }

    public void setNodeguid(String nodeguid) {
        this.nodeguid = nodeguid;
    }

	public String getPublishStatus() {
		return publishStatus;
	}

	public void setPublishStatus(String publishStatus) {
		this.publishStatus = publishStatus;
	}
}
