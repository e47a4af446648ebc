/*
 * Backs a request-scoped list page for data flows of type "09". pageLoad fixes that type on the
 * filter bean and reads the user's OU guids from the session. getDataGridData then queries flows
 * with those values and the other filter fields, and decorates each row with display names, a
 * remote job status and an error count. Grid selections drive the start/stop, delete and MD5-cache
 * refresh actions, and each action reports through the "msg" callback parameter. exportKTR zips a
 * flow's job files for download, and checkFile removes a flow's entry under the upload temp
 * directory.
 */
package com.quaralia.dxp.action.cdc;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.zip.ZipUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.rest.api.DxpJobUploadApi;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.JsonUtil;
import com.quaralia.third.apache.commons.lang.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring creates one instance per HTTP request, so the filter fields, the cached grid model and
 * dataBean last only for that request. The three services arrive through the constructor.
 */
@RestController("dxpcdcconsumerlistaction")
@Scope("request")
public class DxpCdcConsumerListAction extends BaseController {

    private final DxpFlowInfoApi dxpFlowInfoService;
    private final DxpSchedulerLogApi schedulerLogService;
    private final DxpJobUploadApi dxpJobUploadApi;
    /**
     * Filter bean passed to every list and count query; pageLoad creates it when the client did
     * not bind one.
     */
    private DxpFlowInfo dataBean;
    private String jobStatus;

    private String generateStatus;
    private Date generateBegin;
    private Date generateEnd;
    private String groupGuid; // 分组

    /**
     * fetchData reads this as its status filter, and the value "6" switches it to filtering rows
     * in memory.
     */
    private String status; // 作业状态

    private String nodeGuid;
    /**
     * Filled from the session in pageLoad; both values narrow the list and count queries.
     */
    private String ouguid;
    private String baseouguid;
    private String logStatus; // 日志状态

    /**
     * Built lazily by getDataGridData and then reused for the rest of the request.
     */
    private DataGridModel<DxpFlowInfo> model;

    private DataGridModel<DxpFlowInfo> deleteModel;

    private Logger log;

    public DxpCdcConsumerListAction(DxpFlowInfoApi dxpFlowInfoApi, DxpSchedulerLogApi schedulerLogService,
                                    DxpJobUploadApi dxpJobUploadApi) {

        log = Logger.getLogger(getClass());

        this.dxpFlowInfoService = dxpFlowInfoApi;
        this.schedulerLogService = schedulerLogService;
        this.dxpJobUploadApi = dxpJobUploadApi;
    }

    @Override
    public void pageLoad() {
        if (dataBean == null) {
            dataBean = new DxpFlowInfo();
        }
        // Set on every load, replacing whatever flow type the client bound, so the page only lists
        // type "09" flows.
        dataBean.setFlowType("09");
        ouguid = userSession.getOuGuid();
        baseouguid = userSession.getBaseOUGuid();

    }

    /**
     * Acts on the grid's selected keys. Any operator other than "start" or "stop" changes nothing
     * and sends an empty msg. For start, an isStart of "1" passes true as the third argument, and
     * any other value, null included, passes false. The service's result text is both logged and
     * returned to the page.
     */
    public void doJobWork(String operator, String isStart) {
        DataGridModel<DxpFlowInfo> linksGrid = this.getDataGridData();
        List<String> selected = linksGrid.getSelectKeys();
        String msg = "";
        if ("start".equals(operator)) {
            msg = dxpFlowInfoService.changeJobStatus(selected, "1", "1".equals(isStart));
            insertOperateLog("修改", "集成调度", userSession.getDisplayName() + "启动了作业，结果:" + msg, "dxp_sheduler");
        }
        else if ("stop".equals(operator)) {
            msg = dxpFlowInfoService.changeJobStatus(selected, "0");
            insertOperateLog("修改", "集成调度", userSession.getDisplayName() + "停止了作业，结果：" + msg, "dxp_sheduler");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * 删除选中信息
     */
    public void deleteFlow() {

        // 获取选中行
        DataGridModel<DxpFlowInfo> linksGrid = this.getDataGridData();
        List<String> selected = linksGrid.getSelectKeys();
        // With a null or empty selection the service isn't called and no log is written, yet the
        // success message below is still sent.
        if (selected != null && selected.isEmpty() == false) {
            try {
                dxpFlowInfoService.deleteIntegraFlowInfo(selected);
                insertOperateLog("删除", "数据集成", userSession.getDisplayName() + "删除作业成功：" + StringUtils.join(selected, ","), "dxp_sheduler");
            }
            catch (Exception e) {
                // On failure the error text goes back in msg and a failure log is written; the
                // return skips the success message.
                e.printStackTrace();
                log.error("删除失败", e);
                addCallbackParam("msg", "删除失败：" + e.getMessage());
                insertOperateLog("删除", "数据集成", userSession.getDisplayName() + "删除作业异常：" + StringUtils.join(selected, ","), "dxp_sheduler");
                return;
            }
        }

        addCallbackParam("msg", "删除成功");
    }

    /**
     * 
     * @Description 作业缓存刷新：删除redis中"DXP_FLOW_MD5"下选中作业的md5值
     */
    public void freshFlowCache() {
        // 获取选中行
        DataGridModel<DxpFlowInfo> linksGrid = this.getDataGridData();
        List<String> selected = linksGrid.getSelectKeys();
        DxpFlowInfo info = null;
        if (selected != null && selected.isEmpty() == false) {
            try {
                // Each selected guid is looked up to get its node guid, because the hash field is
                // "flowGuid;nodeGuid", for example "abc;n1". Guids with no flow record are
                // skipped. An exception ends the loop, so entries after it keep their cached MD5.
                for (String flowGuid : selected) {
                    info = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
                    // 清除缓存
                    if (null != info) {
                        new RedisCacheUtil().hdel("DXP_FLOW_MD5", new String[] {flowGuid + ";" + info.getNodeGuid()});
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                addCallbackParam("msg", "刷新失败：" + e.getMessage());
                return;
            }
        }

        addCallbackParam("msg", "刷新成功");
    }

    public DataGridModel<DxpFlowInfo> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<DxpFlowInfo>() {

                @Override
                public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // 根据选择的任务状态查询作业信息
                    // For status "6" every matching row is fetched, so the filter and the paging apply to the whole result.
                    boolean inExchangeOnly = "6".equals(status);
                    // total is queried only in the status "6" case and stays 0 otherwise. For
                    // example, status "6" with a total of 37 asks for rows 0 to 37 whatever page
                    // is shown, while any other status passes first and pageSize through
                    // unchanged.
                    int total = inExchangeOnly ? dxpFlowInfoService.findDxpFlowInfoCount(nodeGuid, dataBean, status,
                            generateBegin, generateEnd, groupGuid, ouguid, baseouguid, userSession.isAdmin(), "") : 0;
                    List<DxpFlowInfo> list = dxpFlowInfoService.findDxpFlowInfoList(inExchangeOnly ? 0 : first,
                            inExchangeOnly ? total : pageSize, dataBean, nodeGuid,
                            status, generateBegin, generateEnd, groupGuid, ouguid, baseouguid, userSession.isAdmin(),
                            sortField, sortOrder, "");
                    List<DxpFlowInfo> dxpFlowInExchangeInfos = new ArrayList<>();
                    for (DxpFlowInfo flowInfo : list) {
                        flowInfo.put("operaDate", flowInfo.getOperateDate());
                        // For integration type "4" the display name comes from the MSMQ type map
                        // keyed by getMsmQType; every other type is looked up by its integration
                        // type.
                        if ("4".equals(flowInfo.getIntegrationType())) {
                            flowInfo.put("flowintegrationtype",
                                    EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE
                                            .get(flowInfo.getMsmQType()));
                        }
                        else {
                            flowInfo.put("flowintegrationtype",
                                    EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_TYPE
                                            .get(flowInfo.getIntegrationType()));
                        }
                        flowInfo.put("generatestatusname",
                                EpointBoosterConstant.GENERATE_STATUS.get(flowInfo.getGenerateStatus()));
                        flowInfo.put("publishstatusname",
                                EpointBoosterConstant.PUBLISH_STATUS.get(flowInfo.getPublishStatus()));
                        // 作业状态
                        flowInfo.set("jobstatus", getStatus(flowInfo.getRowGuid()));
                        // Each row costs one error-count lookup and one or two getStatus calls, so
                        // the number of rows fetched drives the number of remote calls.
                        flowInfo.put("errorCount", schedulerLogService.findErrorCountByFlowGuid(flowInfo.getRowGuid()));
                        // status shows the live job status, fetched a second time, only when
                        // generation succeeded; other rows show their generate status name
                        // instead.
                        if ("生成成功".equals(flowInfo.get("generatestatusname"))) {
                            flowInfo.put("status", getStatus(flowInfo.getRowGuid()));
                        }
                        else {
                            flowInfo.put("status", flowInfo.get("generatestatusname"));
                        }
                        // Only rows whose displayed status is "交换中" are collected, and the list
                        // stays empty for any other status filter.
                        if ("6".equals(status) && "交换中".equals(flowInfo.get("status"))) {
                            dxpFlowInExchangeInfos.add(flowInfo);
                        }
                    }
                    if ("6".equals(status)) {
                        // In that case the row count is the number of rows kept from all fetched
                        // rows, not the database count, and the requested page is cut from them.
                        int kept = dxpFlowInExchangeInfos.size();
                        setRowCount(kept);
                        // Both bounds are capped at kept, so a page past the end yields an empty
                        // list: first 20, pageSize 10 and kept 14 give subList(14, 14). The copy
                        // detaches the result from the view that subList returns.
                        return new ArrayList<>(dxpFlowInExchangeInfos.subList(Math.min(first, kept),
                                Math.min(first + pageSize, kept)));
                    }
                    // For other statuses the count comes from a separate query with the same
                    // filters as the paged list.
                    int count = dxpFlowInfoService.findDxpFlowInfoCount(nodeGuid, dataBean, status, generateBegin,
                            generateEnd, groupGuid, ouguid, baseouguid, userSession.isAdmin(), "");
                    setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }

    /**
     * Parses the JSON reply of the job upload service into a Record. A success value of 1 yields
     * its status field, and any other value yields its msg field.
     */
    private String getStatus(String flowGuid) {
        // 获取job信息，成功时返回job状态，否则返回错误信息
        String result = dxpJobUploadApi.getJobStatus(flowGuid);
        Record record = JsonUtil.jsonToObject(result, Record.class);
        if (record.getInt("success") == 1) {
            return record.getStr("status");
        }
        else {
            return record.getStr("msg");
        }
    }

    /**
     * 导出作业文件
     */
    public void exportKTR() {
        // A blank flowGuid ends the call with no response and no log.
        String flowGuid = getRequestParameter("flowGuid");
        if (StringUtil.isNotBlank(flowGuid)) {
            // getJobFileArray receives the downloadtemp directory under the deploy path. The zip
            // is written to that same directory and named after the flow, so a flow named "orders"
            // gives downloadtemp/orders.zip.
            String filePath = ClassPathUtil.getDeployWarPath() + "downloadtemp";
            File[] files = dxpFlowInfoService.getJobFileArray(flowGuid, filePath);
            if (files.length > 0) {
                String flowName = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid).getFlowName();
                String zipName = flowName + ".zip";
                String zipFullName = filePath + File.separator + flowName + ".zip";
                // 压缩文件
                ZipUtil.doZip(files, zipFullName);
                InputStream in = null;
                try {
                    File file = FileManagerUtil.createFile(zipFullName);
                    // If the zip file is missing, or any step in this block throws, a placeholder
                    // object is sent under the name null.zip instead of the archive.
                    if (file.exists()) {
                        in = new FileInputStream(file);
                        sendRespose(in, zipName, ".zip");
                    }
                    else {
                        sendRespose(new Object(), "null.zip", ".zip");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    sendRespose(new Object(), "null.zip", ".zip");
                }
                // 关闭流
                finally {
                    // The stream is closed whether or not sending succeeded, and a failure to
                    // close is only printed.
                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // 删除文件
            for (File file : files) {
                // Removes each file returned by getJobFileArray. This loop and the log below run
                // whether or not a zip was sent, and also when the array is empty.
                FileManagerUtil.deleteFile(file.getAbsolutePath());
            }
            // The flow is looked up again to put its name in the log message.
            DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
            insertOperateLog("修改", "数据集成", userSession.getDisplayName() + "导出了作业，作业名：" + info.getFlowName(),
                    "dxp_sheduler");
        }
    }

    /**
     * 删除上传临时目录下该作业的文件，直至删除成功
     * 
     * @param flowGuid
     */
    public void checkFile(String flowGuid) {
        String basePath = ClassPathUtil.getDeployWarPath() + "uploadtemp";
        String filePath = basePath + File.separator + flowGuid;
        // Both paths are made absolute and normalized before the comparison, so ".." segments are
        // resolved. A flowGuid of "../x" points outside uploadtemp and returns. An empty flowGuid
        // or "." resolves to uploadtemp itself and also returns without deleting anything.
        Path base = new File(basePath).toPath().toAbsolutePath().normalize();
        Path target = new File(filePath).toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            return;
        }
        File file = FileManagerUtil.createFile(filePath);
        // One deletion attempt is made. It first runs System.gc(), giving unreachable streams
        // that still hold the file a chance to be finalized and release it.
        if (file.exists()) {
            System.gc();
            FileManagerUtil.deleteFile(filePath);
        }

    }

    /**
     * 
     * @Description 任务状态
     * @return
     */
    public List<SelectItem> getStatusSelectList() {
        return EpointBoosterConstant.getSelectFlowStatus();
    }
    
    /**
     * 
     * @Description 集成类型
     * @return
     */
    public List<SelectItem> getIntegrationTypeList() {
        return EpointBoosterConstant.getSelectIntegrationType();
    }

    public List<SelectItem> getNodeGuidList() {
        // Requests nodes of types "1" and "3" and passes the session's OU guid and admin flag on
        // to the service.
        String[] nodeType = {"1", "3"};
        return dxpFlowInfoService.getNodeListByType(nodeType, userSession.getOuGuid(), userSession.isAdmin());
    }

    public List<SelectItem> getLogStatusSelectList() {
        return EpointBoosterConstant.getSchedulerLogStatusSelectItem();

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getLogStatus() {
        return logStatus;
    }

    public void setLogStatus(String logStatus) {
        this.logStatus = logStatus;
    }

}
