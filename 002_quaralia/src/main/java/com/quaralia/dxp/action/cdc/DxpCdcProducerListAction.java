/*
 * Backs a request-scoped list page of integration flows: pageLoad creates the filter bean if
 * needed, fixes its flow type to "08" and copies the session's ou GUIDs, and the two grid models
 * then query flows with those values and the page-bound filter fields. Each fetched row gets
 * display labels, a live job status and an error count, and the grid's row count is set.
 * Start/stop, delete and cache refresh act on the keys selected in the main grid and report
 * through a "msg" callback parameter. Export zips a flow's job files for download, and checkFile
 * deletes an upload temp file only when its path stays inside the upload folder.
 */
package com.quaralia.dxp.action.cdc;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 集成流程列表页面对应的后台
 */
@RestController("dxpcdcproducerlistaction")
@Scope("request")
public class DxpCdcProducerListAction extends BaseController {

    /**
     * 日志对象
     */
    private Logger log = Logger.getLogger(this.getClass());
    private final DxpFlowInfoApi dxpFlowInfoService;
    private final DxpSchedulerLogApi schedulerLogService;
    private final DxpJobUploadApi dxpJobUploadApi;
    /**
     * Filter bean shared by both grids; the delete grid blanks its flow type and integration type
     * on this same instance before querying.
     */
    private DxpFlowInfo dataBean;
    private String jobStatus;
    private String generateStatus;
    private Date generateBegin;
    private Date generateEnd;
    private String groupGuid;
    /**
     * Status filter; the value "6" makes both grids filter and page rows in memory instead of
     * relying on the query's paging and count.
     */
    private String status;
    private String nodeGuid;
    /**
     * Set from the session in pageLoad and passed to every list and count query, together with the
     * session's admin flag.
     */
    private String ouguid;
    private String baseouguid;

    private String logStatus;
    /**
     * Both grid models are built lazily on first access and then reused for the rest of the
     * request.
     */
    private DataGridModel<DxpFlowInfo> model;
    private DataGridModel<DxpFlowInfo> deleteModel;

    public DxpCdcProducerListAction(DxpFlowInfoApi dxpFlowInfoApi, DxpSchedulerLogApi schedulerLogService, DxpJobUploadApi dxpJobUploadApi) {
        this.dxpFlowInfoService = dxpFlowInfoApi;
        this.schedulerLogService = schedulerLogService;
        this.dxpJobUploadApi = dxpJobUploadApi;
    }

    @Override
    public void pageLoad() {
        if (dataBean == null) {
            dataBean = new DxpFlowInfo();
        }
        dataBean.setFlowType("08");
        ouguid = userSession.getOuGuid();
        baseouguid = userSession.getBaseOUGuid();

    }

    /**
     * 启动/停止作业
     */
    public void doJobWork(String operator, final String isStart) {

        // Selection always comes from the main grid model, whichever grid the page shows.
        List<String> selected = this.getDataGridData().getSelectKeys();
        String msg = "";
        // An operator other than "start" or "stop" calls nothing and sends an empty "msg".
        if ("start".equals(operator)) {
            // isStart equal to "1" passes true as the third argument; any other value, including
            // null, passes false.
            msg = this.dxpFlowInfoService.changeJobStatus(selected, "1", "1".equals(isStart));
            insertOperateLog("修改", "集成调度", userSession.getDisplayName() + "启动了作业，结果:" + msg, "dxp_sheduler");
        }
        else if ("stop".equals(operator)) {
            // Stopping uses the two-argument overload, with no start flag.
            msg = this.dxpFlowInfoService.changeJobStatus(selected, "0");
            insertOperateLog("修改", "集成调度", userSession.getDisplayName() + "停止了作业，结果：" + msg, "dxp_sheduler");
        }
        addCallbackParam("msg", msg);

    }

    /**
     * 删除作业方法
     */

    public void deleteFlow() {
        List<String> selected = this.getDataGridData().getSelectKeys();
        // A null or empty selection skips the service call but still reports "删除成功".
        if (selected != null && !selected.isEmpty()) {
            try {
                this.dxpFlowInfoService.deleteIntegraFlowInfo(selected);
                insertOperateLog("删除", "数据集成", userSession.getDisplayName() + "删除作业成功：" + StringUtils.join(selected, ","), "dxp_sheduler");
            }
            catch (Exception e) {
                e.printStackTrace();
                log.error("删除失败", e);
                // The exception text is returned to the page, a failure entry is logged, and the
                // early return keeps the success message from being sent.
                addCallbackParam("msg", "删除失败：" + e.getMessage());
                insertOperateLog("删除", "数据集成", userSession.getDisplayName() + "删除作业异常：" + StringUtils.join(selected, ","), "dxp_sheduler");
                return;
            }
        }
        addCallbackParam("msg", "删除成功");
    }

    /**
     * 刷新作业缓存
     */

    public void freshFlowCache() {
        List<String> selected = this.getDataGridData().getSelectKeys();
        if (selected != null && !selected.isEmpty()) {
            try {
                // Each cached entry lives in the "DXP_FLOW_MD5" hash under flow GUID and node GUID
                // joined by ";", e.g. flow "f1" on node "n1" gives field "f1;n1". Flows that are
                // not found are skipped.
                for (String flowGuid : selected) {
                    DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
                    if (null != info) {
                        new RedisCacheUtil().hdel("DXP_FLOW_MD5", flowGuid + ";" + info.getNodeGuid());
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
                    // With status "6", -1 is passed for both first and page size, and paging is
                    // applied afterwards by MemoryUtil.memoryPage on the filtered rows. The final
                    // empty string is matched by the count query below.
                    List<DxpFlowInfo> list = dxpFlowInfoService.findDxpFlowInfoList("6".equals(status) ? -1 : first,
                            "6".equals(status) ? -1 : pageSize, dataBean, nodeGuid,
                            status, generateBegin, generateEnd, groupGuid, ouguid, baseouguid, userSession.isAdmin(),
                            sortField, sortOrder, "");
                    List<DxpFlowInfo> dxpFlowInExchangeInfos = new ArrayList<>();
                    // 根据模型进行目标模型的加工处理

                    for (DxpFlowInfo flowInfo : list) {
                        flowInfo.put("operaDate", flowInfo.getOperateDate());
                        // For integration type "4" the label is looked up by the row's MSMQ type;
                        // every other type is looked up by the integration type itself.
                        if ("4".equals(flowInfo.getIntegrationType())) {
                            flowInfo.put("flowintegrationtype", EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE.get(flowInfo.getMsmQType()));
                        }
                        else {
                            flowInfo.put("flowintegrationtype", EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_TYPE.get(flowInfo.getIntegrationType()));
                        }
                        flowInfo.put("generatestatusname", EpointBoosterConstant.GENERATE_STATUS.get(flowInfo.getGenerateStatus()));
                        flowInfo.put("publishstatusname", EpointBoosterConstant.PUBLISH_STATUS.get(flowInfo.getPublishStatus()));
                        // Each row costs one job-status call here plus one error-count query, and
                        // a second job-status call when generation succeeded.
                        flowInfo.set("jobstatus", getStatus(flowInfo.getRowGuid()));
                        flowInfo.put("errorCount", schedulerLogService.findErrorCountByFlowGuid(flowInfo.getRowGuid()));

                        // The displayed status is the live job status only for flows whose
                        // generation succeeded; otherwise it is the generation status label.
                        if ("生成成功".equals(flowInfo.get("generatestatusname"))) {
                            flowInfo.put("status", getStatus(flowInfo.getRowGuid()));
                        }
                        else {
                            flowInfo.put("status", flowInfo.get("generatestatusname"));
                        }
                        // Status 6 is filtered here, in memory, on all fetched rows.
                        if ("6".equals(status) && "交换中".equals(flowInfo.get("status"))) {
                            dxpFlowInExchangeInfos.add(flowInfo);
                        }
                    }
                    if ("6".equals(status)) {
                        // With status 6 the row count is the number of matches in all rows, not
                        // the query's total count.
                        this.setRowCount(dxpFlowInExchangeInfos.size());
                        // Example: 25 rows are in "交换中" with first 10 and page size 10, so the row
                        // count is 25 and rows 11 to 20 of the filtered list are returned.
                        return MemoryUtil.memoryPage(dxpFlowInExchangeInfos, first, pageSize);
                    }
                    // 根据搜索条件进行总数的查询
                    int count = dxpFlowInfoService.findDxpFlowInfoCount(nodeGuid, dataBean, status, generateBegin,
                            generateEnd, groupGuid, ouguid, baseouguid, userSession.isAdmin(), "");
                    // Outside status "6" the total comes from a separate count query with the same
                    // filters, so it can differ from the size of the returned page.
                    this.setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }

    public DataGridModel<DxpFlowInfo> getDeleteDataGridData() {
        if (deleteModel == null) {
            deleteModel = new DataGridModel<DxpFlowInfo>() {

                @Override
                public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Blanking these two fields means the delete grid does not filter by the flow
                    // type set in pageLoad or by integration type.
                    dataBean.setFlowType("");
                    dataBean.setIntegrationType("");
                    // This grid passes "-2" as the last argument to both the list and the count
                    // query, where the main grid passes an empty string.
                    List<DxpFlowInfo> list = dxpFlowInfoService.findDxpFlowInfoList("6".equals(status) ? -1 : first,
                            "6".equals(status) ? -1 : pageSize, dataBean, nodeGuid,
                            status, generateBegin, generateEnd, groupGuid, ouguid, baseouguid, userSession.isAdmin(),
                            sortField, sortOrder, String.valueOf(-2));
                    List<DxpFlowInfo> dxpFlowInExchangeInfos = new ArrayList<>();
                    for (DxpFlowInfo flowInfo : list) {
                        flowInfo.put("operaDate", flowInfo.getOperateDate());
                        // Rows whose integration type is a key of FLOW_INTEGRATIONTYPETYPE_TYPE
                        // are labelled "数据集成"; every other row, including a null type, is labelled
                        // "数据开发".
                        if (EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_TYPE.containsKey(flowInfo.getIntegrationType())) {
                            flowInfo.put("flowintegrationtype", "数据集成");
                        }
                        else {
                            flowInfo.put("flowintegrationtype", "数据开发");
                        }
                        flowInfo.put("generatestatusname", EpointBoosterConstant.GENERATE_STATUS.get(flowInfo.getGenerateStatus()));
                        flowInfo.put("publishstatusname", EpointBoosterConstant.PUBLISH_STATUS.get(flowInfo.getPublishStatus()));
                        flowInfo.set("jobstatus", getStatus(flowInfo.getRowGuid()));
                        flowInfo.put("errorCount", schedulerLogService.findErrorCountByFlowGuid(flowInfo.getRowGuid()));

                        if ("生成成功".equals(flowInfo.get("generatestatusname"))) {
                            flowInfo.put("status", getStatus(flowInfo.getRowGuid()));
                        }
                        else {
                            flowInfo.put("status", flowInfo.get("generatestatusname"));
                        }
                        if ("6".equals(status) && "交换中".equals(flowInfo.get("status"))) {
                            dxpFlowInExchangeInfos.add(flowInfo);
                        }
                    }
                    if ("6".equals(status)) {
                        this.setRowCount(dxpFlowInExchangeInfos.size());
                        return MemoryUtil.memoryPage(dxpFlowInExchangeInfos, first, pageSize);
                    }
                    // 根据搜索条件进行总数的查询
                    int count = dxpFlowInfoService.findDxpFlowInfoCount(nodeGuid, dataBean, status, generateBegin,
                            generateEnd, groupGuid, ouguid, baseouguid, userSession.isAdmin(), String.valueOf(-2));
                    this.setRowCount(count);
                    return list;
                }
            };
        }
        return deleteModel;
    }

    /**
     * 获取集成作业状态
     * 
     * @param flowGuid
     * @return
     */
    private String getStatus(String flowGuid) {
        // The job service answers with JSON that is parsed into a Record.
        String result = dxpJobUploadApi.getJobStatus(flowGuid);
        // 根据返回结果  转成集成流程作业在列表页面的显示状态
        Record record = JsonUtil.jsonToObject(result, Record.class);
        // Example: {"success":1,"status":"交换中"} returns "交换中", while a response with any other
        // success value returns its "msg" text instead.
        if (record.getInt("success") == 1) {
            return record.getStr("status");
        }
        return record.getStr("msg");
    }

    /**
     * 导出job
     */
    public void exportKTR() {
        // A blank flowGuid makes the method do nothing at all: no response is sent and no log is
        // written.
        String flowGuid = getRequestParameter("flowGuid");
        if (StringUtil.isNotBlank(flowGuid)) {
            // The folder name is appended directly to the deploy path with no separator added.
            String filePath = ClassPathUtil.getDeployWarPath() + "downloadtemp";
            File[] files = dxpFlowInfoService.getJobFileArray(flowGuid, filePath);
            // The zip is built and sent only when the service returned job files for the flow.
            if (files.length > 0) {
                DxpFlowInfo dxpFlowInfo = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
                String flowName = dxpFlowInfo.getFlowName();
                String zipName = flowName + ".zip";
                // Example: flow name "orders" produces "orders.zip" in the download temp folder
                // and is sent to the browser as "orders.zip".
                String zipFullName = filePath + File.separator + flowName + ".zip";
                ZipUtil.doZip(files, zipFullName);
                InputStream in = null;
                try {
                    File file = FileManagerUtil.createFile(zipFullName);
                    if (file.exists()) {
                        in = new FileInputStream(file);
                        sendRespose(in, zipName, ".zip");
                    }
                    // 文件不存在
                    else {
                        // A zip that does not exist is answered with a placeholder named
                        // "null.zip", and the same placeholder is sent when streaming fails.
                        sendRespose(new Object(), "null.zip", ".zip");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    sendRespose(new Object(), "null.zip", ".zip");
                }
                finally {
                    if (in != null) {
                        try {
                            // The stream is closed in finally so the zip file is released whether
                            // sending succeeded or failed.
                            in.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The individual job files are deleted after the response, whether or not a zip was
            // produced.
            for (File file : files) {
                FileManagerUtil.deleteFile(file.getAbsolutePath());
            }
            // The flow is looked up again here to put its name in the operation log.
            DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
            insertOperateLog("修改", "数据集成", userSession.getDisplayName() + "导出了作业，作业名：" + info.getFlowName(), "dxp_sheduler");
        }
    }

    /**
     * 删除上传临时文件，删除失败时记录日志
     * 
     * @param flowGuid
     */
    public void checkFile(final String flowGuid) {
        // The flowGuid parameter becomes a file name under the upload temp folder.
        String basePath = ClassPathUtil.getDeployWarPath() + "uploadtemp";
        String filePath = basePath + File.separator + flowGuid;
        // A value such as "../x" resolves outside the upload folder, fails this check, and nothing
        // is deleted.
        if (!isInsideFolder(basePath, filePath)) {
            return;
        }
        File file = FileManagerUtil.createFile(filePath);
        // One deletion attempt is made; a file that cannot be deleted is logged and left in place.
        if (file.exists()) {
            System.gc();
            FileManagerUtil.deleteFile(filePath);
            if (file.exists()) {
                log.warn("临时文件删除失败：" + filePath);
            }
        }

    }

    private boolean isInsideFolder(String basePath, String filePath) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // Canonical paths resolve "." and ".." first. The appended separator means the folder
            // itself or a sibling such as "uploadtemp2/a" does not count as inside.
            return target.startsWith(base + File.separator);
        }
        catch (IOException e) {
            log.error("路径解析失败", e);
            // A path that cannot be resolved is treated as outside, so checkFile deletes nothing.
            return false;
        }
    }

    public List<SelectItem> getStatusSelectList() {
        // The select lists are built entirely by EpointBoosterConstant; this controller adds no
        // filtering.
        return EpointBoosterConstant.getSelectFlowStatus();
    }

    public List<SelectItem> getIntegrationTypeList() {
        return EpointBoosterConstant.getSelectIntegrationType();
    }

    /**
     * 获取节点列表
     * 
     * @return
     */
    public List<SelectItem> getNodeGuidList() {
        // Only nodes of types "1" and "3" are listed, scoped by the session's ou GUID and admin
        // flag.
        String[] nodeType = new String[] { "1", "3" };
        return dxpFlowInfoService.getNodeListByType(nodeType, userSession.getOuGuid(), userSession.isAdmin());
    }

    /**
     * 日志状态筛选
     * 
     * @return
     */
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
