/*
 * Backs a request-scoped page that lists and manages the scheduler logs of one workflow. pageLoad
 * reads the flow guid from the request, and the grid model pages logs by that guid, a date range
 * and a status. The single-log actions compare a log's flow guid with that stored guid, so
 * pageLoad must run first; while the guid is null those checks fail. Download URLs and kill
 * requests go to the node server recorded on the log. authorize gates every command by either a
 * flow right or an import right.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpNodeDetailApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.doman.DxpNodeDetail;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.util.HttpClientUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpschedulerloglistaction")
@Scope("request")
public class DxpSchedulerLogListAction extends BaseController
{

    /**
     * 附件操作类Service
     */
    private final IAttachService attachService;
    /**
     * 调度日志Service
     */
    private final DxpSchedulerLogApi schedulerLogService;

    /**
     * 节点相关信息
     */
    private final DxpNodeDetailApi detailService;
    /**
     * 工作流guid
     */
    private String flowGuid;
    /**
     * 筛选条件-开始时间
     */
    private Date beginDate;
    /**
     * 筛选条件-结束时间
     */
    private Date endDate;

    /**
     * Created lazily by getDataGridData and reused for the rest of the request, because the class
     * is request-scoped.
     */
    private DataGridModel<DxpSchedulerLog> model;

    @Autowired
    protected DxpFlowInfoApi api;

    @Autowired
    private DxpModelTableImportInfoApi dxpModelImportApi;

    /**
     * Status filter, passed unchanged to both the page query and the count query.
     */
    private String status;

    /**
     * Filled in authorize from the "type" request parameter, which chooses the kind of permission
     * check.
     */
    private String type;

    public DxpSchedulerLogListAction(IAttachService attachService, DxpSchedulerLogApi schedulerLogService, DxpNodeDetailApi detailService) {
        this.attachService = attachService;
        this.schedulerLogService = schedulerLogService;
        this.detailService = detailService;
    }

    public void pageLoad() {
        flowGuid = this.getRequestParameter("guid");
    }

    /**
     * fetchData reads flowGuid, beginDate, endDate and status at each call, so filter values set
     * after the model is built still apply.
     */
    public DataGridModel<DxpSchedulerLog> getDataGridData() {
        if (model == null)
        {
            model = new DataGridModel<DxpSchedulerLog>()
            {
                @Override
                public List<DxpSchedulerLog> fetchData(int first, int pageSize, String sortField,
                                                       String sortOrder) {

                    List<DxpSchedulerLog> list = schedulerLogService.findSchedulerLogList(first, pageSize, flowGuid,  beginDate, endDate,status);
                    // The count uses the same filters as the page query, so the pager total
                    // matches the rows that can be fetched.
                    int count = schedulerLogService.findSchedulerCount(flowGuid, beginDate, endDate,status);
                    this.setRowCount(count);
                    for (DxpSchedulerLog dxpSchedulerLog : list) {

                        // Duration is added only when both times are present. For example, start
                        // 10:00:00.000 and end 10:01:05.900 differ by 65900 ms, and integer
                        // division gives "65s". Rows without both times also get no flowGuid
                        // entry.
                        if (StringUtil.isNotBlank(dxpSchedulerLog.getStartTime()) && StringUtil.isNotBlank(dxpSchedulerLog.getEndTime())) {
                            long startTime = dxpSchedulerLog.getStartTime().getTime();
                            long endTime = dxpSchedulerLog.getEndTime().getTime();
                            long seconds = (endTime - startTime) / 1000;
                            dxpSchedulerLog.put("seconds", seconds + "s");
                            dxpSchedulerLog.put("flowGuid", flowGuid);
                        }
                    }

                    return list;
                }
            };
        }
        return model;
    }


    @Override
    public String authorize(String cmd) {
        // The import branch runs even when super.authorize already returned a message, and its
        // message replaces that one. The flow branch runs only when the base check passed. Admins
        // skip both right checks.
        String result = super.authorize(cmd);
        type = this.getRequestParameter("type");
        // The same "guid" parameter is the key for both the flow check and the import check.
        String rowGuid = this.getRequestParameter("guid");
        if(!"import".equals(type) && StringUtil.isBlank(result)) {
            if(!userSession.isAdmin() && !api.checkFlowRight(rowGuid,userSession.getOuGuid(),userSession.getBaseOUGuid()))
                result = "当前用户没有权限访问该信息！";
        }else if("import".equals(type) &&!userSession.isAdmin() && ! dxpModelImportApi.checkHaveRight(rowGuid,userSession.getUserGuid()))
            result = "当前用户没有权限访问该信息！";
        return result;
    }

    /**
     * 查看日志内容，前端仅下载文件
     *
     * @param rowGuid
     * 日志表主键
     */
    public void checkFlowStatus(String rowGuid)  {
        DxpSchedulerLog schedulerLog = schedulerLogService.getLogByRowGuid(rowGuid);
        String restUrl;
        // A missing log, or a log that belongs to another flow, adds no "url" callback, so the
        // client gets nothing to download.
        if (null != schedulerLog && schedulerLog.getFlowGuid().equals(flowGuid)) {
            DxpNodeDetail detail = detailService.findNodeDetailById(schedulerLog.getServerGuid());
            restUrl = detail.getUseSSL() ? "https://" : "http://";
            restUrl += detail.getServerIP() + ":" + detail.getServerPort() + detail.getServerName();
            addCallbackParam("url",restUrl+"/downloaddxpnodeinfoaction.action?cmd=downLoadInfo&batchNum=" + schedulerLog.getBatchNum());
        }

    }

    /**
     * 下载日志内容
     *
     */
    public void downloadLog() {

        String rowGuid = this.getRequestParameter("rowGuid");
        InputStream in = null;

        try {
            String attachGuid = schedulerLogService.findLogAttachGuidByID(rowGuid);
            // A blank attachment guid or a flow mismatch sends an empty placeholder file named
            // 空日志.txt instead. The export is logged in both cases.
            if (StringUtil.isNotBlank(attachGuid)
                    && CommonDao.getInstance().find(DxpSchedulerLog.class, rowGuid).getFlowGuid().equals(flowGuid)) {
                FrameAttachStorage attachStorage = attachService.getAttach(attachGuid);
                in = attachStorage.getContent();
                sendRespose(in, attachStorage.getAttachFileName(),
                        attachStorage.getDocumentType());
                insertOperateLog("导出", null, "下载日志文件:" + attachStorage.getAttachFileName(),
                        "dxp_scheduler_log,frame_attachinfo", null, "日志下载", null);
            } else {
                sendRespose(new Object(), "空日志.txt", ".txt");

                insertOperateLog("导出", null, "下载日志文件:" + "空日志.txt",
                        "dxp_scheduler_log,frame_attachinfo", null, "日志下载", null);
            }


        } catch (Exception e) {
            e.printStackTrace();
            sendRespose(new Object(), "空日志.txt", ".txt");

            insertOperateLog("导出", null, "下载日志文件:" + "空日志.txt",
                    "dxp_scheduler_log,frame_attachinfo", null, "日志下载", null);
        } finally {
            // Closes the attachment stream opened above, after the response has been sent or the
            // send has failed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 终止流程执行任务
     */
    public void killProcess() {
        // Only the log currently running for this page's flow can be stopped.
        DxpSchedulerLog schedulerLog = schedulerLogService.getRunningLog(flowGuid);
        if (schedulerLog != null) {
            DxpNodeDetail detail = detailService.findNodeDetailById(schedulerLog.getServerGuid());
            if (null == detail) {
                addCallbackParam("msg", "流程对应的服务不存在");
                return;
            }
            // batchNum, port and pid tell the node which run and which process to stop.
            Map<String, Object> map = new HashMap<>();
            map.put("batchNum", schedulerLog.getBatchNum());
            map.put("port",schedulerLog.getPort());
            map.put("pid",schedulerLog.getPid());
            // 终止进程
            String restUrl = detail.getUseSSL() ? "https://" : "http://";
            restUrl += detail.getServerIP() + ":" + detail.getServerPort() + detail.getServerName();
            String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/killProcess", map);
            Map<String,Object> resultMap = JsonUtil.jsonToMap(result);
            // When the node reports failure, the RuntimeException carries the node's message and
            // the status update below is skipped, so the log keeps its running state.
            if(!Boolean.parseBoolean(resultMap.get("success").toString())){

                throw new RuntimeException(resultMap.get("msg").toString());
            }
            // 终止成功后更新执行状态
            schedulerLog.setStatus("-1");
            schedulerLogService.update(schedulerLog);
            addCallbackParam("msg", "终止任务成功！");
        } else {
            addCallbackParam("msg", "没有运行中的任务，无需终止！");
        }
    }

    /**
     * beginDate, endDate and status are bound from the page and read by the grid at each fetch.
     */
    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
