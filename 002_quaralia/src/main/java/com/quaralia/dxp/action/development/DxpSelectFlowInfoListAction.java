/*
 * Backs a page that lists DAG flows to choose from and edits which flows a chosen flow is related
 * to. pageLoad forces the filter bean to DAG and records the user's department, base department
 * and admin flag. The paged grid passes those values to the development API along with the filters
 * bound through the accessors. A second grid lists the flows related to the flow named by the
 * "rowguid" request parameter, and saveRelate stores those relations from posted JSON.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpExecutecountApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpFlowRelateApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpselectflowinfolistaction")
@Scope("request")
public class DxpSelectFlowInfoListAction extends BaseController
{

    private final DxpDevelopmentApi api;

    private final DxpSchedulerLogApi schedulerLogService;

    private final DxpFlowRelateApi dxpFlowRelateApi;

    /**
     * 实体对象
     */
    private DxpFlowInfo dataBean;
    /**
     * 调度状态
     */
    private String jobStatus;
    /**
     * 发布状态
     */
    private String publishStatus;
    /**
     * 生成状态
     */
    private String generateStatus;
    /**
     * 上传开始时间
     */
    private Date generateBegin;
    /**
     * 上传结束时间
     */
    private Date generateEnd;
    /**
     * 选择的分组
     */
    private String groupGuid;

    /**
     * 分类节点guid
     */
    private String nodeguid;

    /**
     * 登录用户部门guid
     */
    private String ouguid;

    /**
     * 登录用户所属基础部门guid
     */
    private String baseouguid;

    /**
     * 用户是否为管理员
     */
    private Boolean isAdmin;

    /**
     * 表格控件Model
     */
    private DataGridModel<DxpFlowInfo> model;

    private DataGridModel<Record> relateModel;

    /**
     * Spring supplies six APIs through this constructor; only the development, scheduler log and
     * relation APIs are stored in fields.
     */
    public DxpSelectFlowInfoListAction(DxpDevelopmentApi api, DxpFlowInfoApi dxpFlowInfoApi,
            DxpSchedulerLogApi schedulerLogService, DxpExecutecountApi dxpExecutecountApi,
            DxpSchedulerApi dxpSchedulerApi, DxpFlowRelateApi dxpFlowRelateApi) {
        this.api = api;
        this.schedulerLogService = schedulerLogService;
        this.dxpFlowRelateApi = dxpFlowRelateApi;

    }

    @Override
    public void pageLoad() {

        // The bean is created only when absent, and its flow type is then set to "DAG" on every
        // load.
        if (dataBean == null) {
            dataBean = new DxpFlowInfo();

        }
        // flowType is only echoed back to the page. publishStatus becomes the field that the
        // grid's fetch reads.
        String flowType = getRequestParameter("flowtype");
        publishStatus = getRequestParameter("publishStatus");
        dataBean.setFlowType("DAG");
        addCallbackParam("flowType", flowType);
        ouguid = userSession.getOuGuid();
        baseouguid = userSession.getBaseOUGuid();
        isAdmin = userSession.isAdmin();
    }

    /**
     * 获取表格数据
     * 
     * @return
     */
    public DataGridModel<DxpFlowInfo> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<DxpFlowInfo>()
            {
                @Override
                public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // When no publish status is given, 9 is passed as the status. Otherwise the
                    // text is parsed with Integer.valueOf, which throws NumberFormatException on
                    // non-numeric input.
                    int status = 9;
                    if (StringUtil.isNotBlank(publishStatus)) {
                        status = Integer.valueOf(publishStatus);
                    }
                    // first and pageSize page the list. A separate count query with the page's
                    // filters then sets the grid's row count.
                    List<DxpFlowInfo> list = api.findDevFlowInfoList(first, pageSize, dataBean, nodeguid, "2",
                            jobStatus, generateBegin, generateEnd, groupGuid, status, ouguid, baseouguid, isAdmin, "",
                            "");
                    for (DxpFlowInfo flowInfo : list) {
                        // 转化调度状态
                        if (StringUtil.isNotBlank(flowInfo.get("jobstatus"))) {
                            if (schedulerLogService.isFlowRunning(flowInfo.getRowGuid())) {
                                flowInfo.set("jobstatus", "交换中");
                            }
                            else {
                                flowInfo.put("jobstatus", EpointBoosterConstant.SCH_STATUS.get(flowInfo
                                        .get("jobstatus")));
                            }

                        }
                        // Display names for flow type, generate status and publish status are
                        // added as extra columns from the constant maps. The underlying codes stay
                        // in place.
                        flowInfo.put("flowtypename", EpointBoosterConstant.FLOW_TYPE.get(flowInfo.getFlowType()));
                        flowInfo.put("generatestatusname", EpointBoosterConstant.GENERATE_STATUS.get(flowInfo
                                .getGenerateStatus()));
                        flowInfo.put("publishstatusname", EpointBoosterConstant.PUBLISH_STATUS.get(flowInfo
                                .getPublishStatus()));
                    }
                    int count = api.findDevFlowInfoCount(dataBean, nodeguid, jobStatus, "2", generateBegin,
                            generateEnd, groupGuid, status, ouguid, baseouguid, isAdmin, "", "");

                    setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }

    /**
     * 获取关联任务表格数据
     * 
     * @return
     */
    public DataGridModel<Record> getDataGridData1() {
        if (relateModel == null) {
            relateModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // rowguid is read from the current request at fetch time. The paging arguments
                    // are not used, and the whole relation list is returned.
                    String flowGuid = getRequestParameter("rowguid");
                    return dxpFlowRelateApi.getRelateFlow(flowGuid);
                }
            };
        }
        return relateModel;
    }

    /**
     * 保存关联关系
     * 
     * @param data
     */
    public void saveRelate(String data) {
        String flowGuid = getRequestParameter("rowguid");
        @SuppressWarnings("unchecked")
        List<Record> list = JsonUtil.jsonToList(JsonUtil.jsonToMap(data).get("data").toString(), Record.class);
        String message = dxpFlowRelateApi.saveRelateFlow(flowGuid, list, new Date());
        // Failure is recognised by the message containing "失败". In that case the data source
        // transaction is rolled back before the failure log is written. Both outcomes send the
        // message to the page as "result".
        if (message.contains("失败")) {
            addCallbackParam("result", message);
            EpointFrameDsManager.rollback();
            insertOperateLog("修改", "数据开发", userSession.getDisplayName() + "保存关联失败，任务名：" + flowGuid,
                    "dxp_subassembly_group");
        }
        else {
            addCallbackParam("result", message);
            insertOperateLog("修改", "数据开发", userSession.getDisplayName() + "保存关联成功，任务名：" + flowGuid,
                    "dxp_subassembly_group");
        }
    }

    /**
     * The filter dropdown options come from the constant helpers. This one holds the scheduler
     * statuses, and the next holds the generate statuses.
     */
    public List<SelectItem> getJobStatusSelectList() {
        return EpointBoosterConstant.getSchedulerStatusSelectItem();
    }

    public List<SelectItem> getGenerateStatusSelectList() {
        return EpointBoosterConstant.getGenerateStatusSelectItem();
    }

    /******************** 访问器 ***************************/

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
