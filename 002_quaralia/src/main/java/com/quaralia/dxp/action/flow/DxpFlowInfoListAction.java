/*
 * Backs a request-scoped flow list page for data integration. pageLoad seeds the filter bean and
 * the user's department ids, and getDataGridData lazily builds a paged grid whose fetchData
 * queries flows with those filters, adds display labels and a live running state to each row, and
 * sets the row count. doJobWork, deleteFlow and exportKTR act on grid-selected keys or a request
 * parameter through the flow service, write an operate log per flow and reply through callback
 * params. checkFile removes a per-flow entry under uploadtemp, guarded by isInsideFolder.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.zip.ZipUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpflowinfolistaction")
@Scope("request")
public class DxpFlowInfoListAction extends BaseController {

    private final DxpFlowInfoApi dxpFlowInfoService;
    private final DxpSchedulerLogApi schedulerLogService;

    /**
     * Filter holder passed to both the list and count queries; pageLoad creates an empty one if
     * none was bound and always sets its flow type.
     */
    private DxpFlowInfo dataBean;
    private String jobStatus;// 调度状态
    private String generateStatus;// 生成状态
    private Date generateBegin;// 生成状态：开始日期
    private Date generateEnd;// 生成状态：结束日期
    private String groupGuid;

    /**
     * Filled from the session in pageLoad and read by both grid queries, so pageLoad has to run
     * before fetchData for department filtering to take effect.
     */
    private String ouguid;

    private String baseouguid;

    /**
     * Cached so the actions read selected keys from the same grid instance that fetchData fills.
     */
    private DataGridModel<DxpFlowInfo> model;

    public DxpFlowInfoListAction(DxpFlowInfoApi dxpFlowInfoApi, DxpSchedulerLogApi schedulerLogService) {
        this.dxpFlowInfoService = dxpFlowInfoApi;
        this.schedulerLogService = schedulerLogService;
    }

    @Override
    public void pageLoad() {
        if (dataBean == null) {
            dataBean = new DxpFlowInfo();
        }
        String flowType = getRequestParameter("flowtype"); //流程类型
        // A blank or absent flowtype parameter defaults the filter to 01.
        if (StringUtil.isBlank(flowType)) {
            dataBean.setFlowType("01");
        }
        else {
            dataBean.setFlowType(flowType);
        }

        // 获取当前用户所在部门信息
        ouguid = userSession.getOuGuid();
        baseouguid = userSession.getBaseOUGuid();
        // Sends the raw request value, so a blank parameter reaches the client blank even though
        // the bean holds 01.
        addCallbackParam("flowType", flowType);
    }

    public void doJobWork(String operator) {
        List<String> selected = this.getDataGridData().getSelectKeys();
        String msg = "";
        // start sets status 1 and stop sets 0 for the whole selection in one call; any other
        // operator skips the change and msg stays empty. The single msg is appended to every
        // flow's log line.
        if ("start".equals(operator)) {
            msg = this.dxpFlowInfoService.changeJobStatus(selected, "1");
        }
        else if ("stop".equals(operator)) {
            msg = this.dxpFlowInfoService.changeJobStatus(selected, "0");
        }
        for (String rowguid : selected) {
            // One lookup per selected key, only to get the flow name for the log.
            DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(rowguid);
            if ("start".equals(operator)) {
                insertOperateLog("修改", "数据集成", userSession.getDisplayName() + "启动作业,流程名称:" + info.getFlowName() + ",结果："
                        + msg, "dxp_sheduler");
            }
            else {
                insertOperateLog("修改", "数据集成", userSession.getDisplayName() + "停止作业,流程名称:" + info.getFlowName() + ",结果："
                        + msg, "dxp_sheduler");
            }
        }
        addCallbackParam("msg", msg);
    }

    public void deleteFlow() {
        List<String> selected = this.getDataGridData().getSelectKeys();
        List<String> flowNames = new ArrayList<>();
        // Names are read before deleteFlowInfo so each log line can still name its flow; a null or
        // empty selection deletes and logs nothing but still replies with the success message.
        if (selected != null && !selected.isEmpty()) {
            for (String rowguid : selected) {
                flowNames.add(this.dxpFlowInfoService.findDxpFlowInfoByGuid(rowguid).getFlowName());
            }
            this.dxpFlowInfoService.deleteFlowInfo(selected);
        }
        for (String flowname : flowNames) {
            insertOperateLog("删除", "数据集成", userSession.getDisplayName() + "删除作业,流程名称:" + flowname + ",结果：成功",
                    "dxp_sheduler");
        }
        addCallbackParam("msg", "删除成功");
    }

    public DataGridModel<DxpFlowInfo> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<DxpFlowInfo>() {

                @Override
                public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {

                    // Paging and sort come from the grid, and the filters come from this action's
                    // fields; the two empty strings are fixed arguments.
                    List<DxpFlowInfo> list = dxpFlowInfoService.findDxpFlowInfoList(first, pageSize, dataBean,
                            "", generateStatus, generateBegin, generateEnd, groupGuid, ouguid, baseouguid,
                            userSession.isAdmin(), sortField, sortOrder, "");
                    // Each row also works as a key-value map, so put adds display-only fields; the
                    // codes for flow type, generate status and publish status are mapped to labels
                    // through the constant tables.
                    for (DxpFlowInfo flowInfo : list) {
                        flowInfo.put("operaDate", flowInfo.getOperateDate());

                        flowInfo.put("flowtypename", EpointBoosterConstant.FLOW_TYPE.get(flowInfo.getFlowType()));
                        flowInfo.put("generatestatusname",
                                EpointBoosterConstant.GENERATE_STATUS.get(flowInfo.getGenerateStatus()));
                        flowInfo.put("publishstatusname",
                                EpointBoosterConstant.PUBLISH_STATUS.get(flowInfo.getPublishStatus()));

                        // Rows with a blank jobstatus keep it as is. Otherwise a running flow
                        // shows 交换中 in place of its scheduled state, and the rest are mapped
                        // through SCH_STATUS.
                        if (StringUtil.isNotBlank(flowInfo.get("jobstatus"))) {
                            // 判断作业是否正在运行
                            boolean isrunning = schedulerLogService.isFlowRunning(flowInfo.getRowGuid());
                            if (isrunning) {
                                flowInfo.set("jobstatus", "交换中");
                            }
                            else {
                                flowInfo.put("jobstatus", EpointBoosterConstant.SCH_STATUS.get(flowInfo.get("jobstatus")));
                            }

                        }
                    }
                    // Uses the same filters as the list query so the pager total matches the rows
                    // returned.
                    int count = dxpFlowInfoService.findDxpFlowInfoCount("", dataBean, generateStatus,
                            generateBegin, generateEnd, groupGuid, ouguid, baseouguid, userSession.isAdmin(), "");
                    this.setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }

    public void exportKTR() {
        // cmdParams carries the flow's row guid; a blank value makes the method do nothing.
        String flowGuid = getRequestParameter("cmdParams");
        if (StringUtil.isNotBlank(flowGuid)) {
            // 下载服务器存放路径
            String filePath = ClassPathUtil.getDeployWarPath() + "downloadtemp";
            // The service writes the job's files under downloadtemp. They are zipped into one
            // archive there, and every source file is deleted afterwards, so only the zip remains.
            File file[] = this.dxpFlowInfoService.getJobFileArray(flowGuid, filePath);
            if (file.length > 0) {
                String flowName = this.dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid).getFlowName();
                String zipName = flowName + ".zip";
                String zipFullName = filePath + File.separator + flowName + ".zip";
                ZipUtil.doZip(file, zipFullName);
                String url = "http://" + request.getServerName() + ":" + request.getServerPort()
                        + request.getContextPath();
                url = url + "/" + "downloadtemp" + "/" + zipName;
                addCallbackParam("url", url);
                addCallbackParam("filename", zipName);
            }
            for (File downloadfile : file) {
                FileManagerUtil.deleteFile(downloadfile.getAbsolutePath());
            }
            // The log entry is written even when no files were produced and no url was returned.
            DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
            insertOperateLog("修改", "数据集成", userSession.getDisplayName() + "导出了作业，作业名："
                    + info.getFlowName(), "dxp_sheduler");
        }
    }

    /**
     * 删除上传临时目录下以作业标识命名的文件
     *
     * @param flowGuid
     */
    public void checkFile(String flowGuid) {
        String basePath = ClassPathUtil.getDeployWarPath() + "uploadtemp";
        String filePath = basePath + File.separator + flowGuid;
        // Returns silently unless the resolved path lies strictly below uploadtemp; a flowGuid
        // such as ../x normalizes to a sibling of uploadtemp and is rejected.
        if (!isInsideFolder(new File(basePath), new File(filePath))) {
            return;
        }
        File file = FileManagerUtil.createFile(filePath);
        // 文件存在时尝试删除
        if (file.exists()) {
            System.gc();
            FileManagerUtil.deleteFile(filePath);
        }
    }

    private static boolean isInsideFolder(File base, File target) {
        // Both paths are made absolute and normalized so .. segments resolve before comparison.
        // Path.startsWith matches whole name elements, so uploadtemp2 is not treated as inside
        // uploadtemp, and the base folder itself is excluded.
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path targetPath = target.toPath().toAbsolutePath().normalize();
        return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
    }

    /**
     * Options for the filter dropdowns, taken from the same constant tables that label the grid
     * rows.
     */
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

    /**
     * groupGuid is bound from the page and narrows both grid queries.
     */
    public String getGroupGuid() {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }
}
