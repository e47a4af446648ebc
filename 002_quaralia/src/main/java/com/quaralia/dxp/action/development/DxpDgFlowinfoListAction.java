/*
 * Backs the development flow list page: it filters and pages flows, deletes selected flows, clears
 * their cached hash entries and exports a flow's job files as a zip. pageLoad fills the shared
 * filter state: dataBean's flow type, the publish status and the user's org and admin values. The
 * grid model reads that state on every fetch and passes it to both the list query and the count
 * query. The delete and cache refresh actions act on the grid's selected keys, so the grid model
 * built by getDataGridData must exist before they run. Delete and export each write an operation
 * log entry.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.zip.ZipUtil;
import com.quaralia.dxp.action.api.DxpExecutecountApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpFlowRelateApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 维度开发交换归档数据Action
 */
@RestController("dxpdgflowinfolistaction")
@Scope("request")
public class DxpDgFlowinfoListAction extends BaseController
{
    private final DxpDevelopmentApi api;
    private final DxpFlowInfoApi dxpFlowInfoService;
    private final DxpSchedulerLogApi schedulerLogService;
    private final DxpExecutecountApi dxpExecutecountService;
    private final DxpSchedulerApi dxpSchedulerService;
    private final DxpFlowRelateApi dxpFlowRelateApi;

    /**
     * Acts as the query template for the list and count queries; pageLoad always sets its flow
     * type before any fetch.
     */
    private DxpFlowInfo dataBean;

    /**
     * Filter values bound from the page; each fetch passes them unchanged to both the list and the
     * count query.
     */
    private String jobStatus;

    private String publishStatus;

    private String generateStatus;

    private Date generateBegin;

    private Date generateEnd;

    private String groupGuid;

    private String nodeguid;

    /**
     * ouguid, baseouguid and isAdmin come from the user session in pageLoad and limit which flows
     * the queries return.
     */
    private String ouguid;

    private String baseouguid;

    private Boolean isAdmin;

    private String logStatus;

    public DxpDgFlowinfoListAction(DxpDevelopmentApi api, DxpFlowInfoApi dxpFlowInfoApi,
            DxpSchedulerLogApi schedulerLogService, DxpExecutecountApi dxpExecutecountApi,
            DxpSchedulerApi dxpSchedulerApi, DxpFlowRelateApi dxpFlowRelateApi)
    {
        this.api = api;
        dxpFlowInfoService = dxpFlowInfoApi;
        this.schedulerLogService = schedulerLogService;
        dxpExecutecountService = dxpExecutecountApi;
        dxpSchedulerService = dxpSchedulerApi;
        this.dxpFlowRelateApi = dxpFlowRelateApi;
    }

    /**
     * Creates dataBean only when none was bound, so filter values already posted into it are kept.
     * A blank "flowtype" parameter falls back to "07". The callback still sends the raw parameter,
     * so in that case the page receives a blank value while the bean holds "07".
     */
    public void pageLoad()
    {
        if (dataBean == null) {
            dataBean = new DxpFlowInfo();
        }
        String flowType = getRequestParameter("flowtype");
        publishStatus = getRequestParameter("publishStatus");
        if (StringUtil.isBlank(flowType)) {
            dataBean.setFlowType("07");
        }
        else {
            dataBean.setFlowType(flowType);
        }
        addCallbackParam("flowType", flowType);
        ouguid = userSession.getOuGuid();
        baseouguid = userSession.getBaseOUGuid();
        isAdmin = userSession.isAdmin();
    }

    /**
     * Flow names are looked up before deleteFlowInfo runs so the log can still quote them, and one
     * log entry is written per selected flow. With no selection nothing is deleted or logged, but
     * "删除成功" is still returned.
     */
    public void deleteFlow() {
        List<String> selected = this.getDataGridData().getSelectKeys();
        List<String> flowNames = new ArrayList<String>();
        if (selected != null && !selected.isEmpty()) {
            for (String rowguid : selected) {
                flowNames.add(dxpFlowInfoService.findDxpFlowInfoByGuid(rowguid).getFlowName());
            }
            dxpFlowInfoService.deleteFlowInfo(selected);
        }
        for (String flowname : flowNames) {
            insertOperateLog("删除", "流程开发", userSession.getDisplayName() + "删除交换,流程名称:"+flowname+",结果：成功", "dxp_datadevelop");
        }
        addCallbackParam("msg", "删除成功");
    }

    /**
     * Each selected flow's field in the "DXP_FLOW_MD5" hash is removed. The field name joins the
     * flow guid and its node guid with ";", so guid "a1" with node "n2" gives "a1;n2". Guids with
     * no flow record are skipped.
     */
    public void freshFlowCache() {
        List<String> selected = this.getDataGridData().getSelectKeys();
        if (selected != null && !selected.isEmpty()) {
            try {
                for (String flowGuid : selected) {
                    DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
                    if (null != info) {
                        new RedisCacheUtil().hdel("DXP_FLOW_MD5", new String[] { flowGuid + ";" + info.getNodeGuid() });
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

    public DataGridModel<DxpFlowInfo> getDataGridData()
    {
        // Built lazily once per request-scoped instance; fetchData reads the filter fields each
        // time it runs, so later changes to them take effect on the next fetch.
        if (model == null) {
            model = new DataGridModel<DxpFlowInfo>() {
                @Override
                public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Without a publishStatus the queries get 9. Otherwise the text is parsed as
                    // an int, so a non-numeric value throws NumberFormatException.
                    int status = 9;
                    if (StringUtil.isNotBlank(publishStatus)) {
                        status = Integer.valueOf(publishStatus);
                    }
                    List<DxpFlowInfo> list = api.findDevFlowInfoList(first, pageSize, dataBean, nodeguid, "", jobStatus,
                            generateBegin, generateEnd, groupGuid, status, ouguid, baseouguid, isAdmin, "", logStatus);
                    for (DxpFlowInfo flowInfo : list) {
                        // Rows with a blank jobstatus are left as they are. Otherwise a running
                        // flow shows "交换中", and any other status code is replaced by its
                        // SCH_STATUS label.
                        if (StringUtil.isNotBlank(flowInfo.get("jobstatus"))) {
                            if (schedulerLogService.isFlowRunning(flowInfo.getRowGuid())) {
                                flowInfo.set("jobstatus", "交换中");
                            }
                            else {
                                flowInfo.put("jobstatus", EpointBoosterConstant.SCH_STATUS.get(flowInfo.get("jobstatus")));
                            }
                        }
                        // Adds display names for the type, generate and publish codes. The raw
                        // codes stay on the row under their own fields.
                        flowInfo.put("flowtypename",
                                EpointBoosterConstant.FLOW_TYPE.get(flowInfo.getFlowType()));
                        flowInfo.put("generatestatusname",
                                EpointBoosterConstant.GENERATE_STATUS.get(flowInfo.getGenerateStatus()));
                        flowInfo.put("publishstatusname",
                                EpointBoosterConstant.PUBLISH_STATUS.get(flowInfo.getPublishStatus()));
                    }
                    // The total row count comes from a separate query with the same filters, so
                    // paging still reflects every match and not only the current page.
                    int count = api.findDevFlowInfoCount(dataBean, nodeguid, jobStatus, "", generateBegin, generateEnd,
                            groupGuid, status, ouguid, baseouguid, isAdmin, "", logStatus);
                    this.setRowCount(count);
                    return list;
                }

            };
        }
        return model;
    }

    /**
     * Job files for "flowGuid" are written under the deploy path's "downloadtemp" folder and
     * zipped there as "<flowName>.zip". If the zip file exists it is streamed back under that
     * name. If it is missing, or any step throws, the response is a placeholder named "null.zip".
     */
    public void exportKTR() {
        String flowGuid = getRequestParameter("flowGuid");
        if (StringUtil.isNotBlank(flowGuid)) {
            String filePath = ClassPathUtil.getDeployWarPath() + "downloadtemp";
            File[] files = dxpFlowInfoService.getJobFileArray(flowGuid, filePath);
            if (files.length > 0) {
                String flowName = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid).getFlowName();
                String zipName = flowName + ".zip";
                String zipFullName = filePath + File.separator + flowName + ".zip";
                ZipUtil.doZip(files, zipFullName);
                InputStream in = null;
                try {
                    File file = FileManagerUtil.createFile(zipFullName);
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
                finally {
                    // The input stream is closed in finally, so it is released whether sending
                    // succeeded or threw.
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
            // The individual job files are deleted after the response is sent; only those files
            // are removed here, not the zip built from them.
            for (File file : files) {
                FileManagerUtil.deleteFile(file.getAbsolutePath());
            }
        }
        // The export is logged using the flow name looked up again by "flowGuid".
        DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
        insertOperateLog("导出", "数据开发", userSession.getDisplayName()+"导出了作业，作业名：" + info.getFlowName(), "dxp_sheduler");
    }

    /**
     * 判断目录是否存在,存在就删除
     * 
     * @param flowGuid
     */
    public void checkFile(String flowGuid) {
        // The folder checked is "<deploy path>uploadtemp/<flowGuid>".
        String filePath = ClassPathUtil.getDeployWarPath() + "uploadtemp" + File.separator + flowGuid;
        File file = FileManagerUtil.createFile(filePath);
        // Makes one delete attempt when the path exists. System.gc is called before the delete
        // attempt.
        if (file.exists()) {
            System.gc();
            FileManagerUtil.deleteFile(filePath);
        }
    }

    /**
     * 节点下拉
     * 
     * @return
     */
    public List<SelectItem> getNodeGuidList() {
        // Lists only nodes whose type is "2" or "3", scoped by the user's org and admin flag.
        String[] nodeType = { "2", "3" };
        return dxpFlowInfoService.getNodeListByType(nodeType, userSession.getOuGuid(), userSession.isAdmin());
    }

    public List<SelectItem> getJobStatusSelectList()
    {
        return EpointBoosterConstant.getSchedulerStatusSelectItem();
    }
    
    public List<SelectItem> getLogStatusSelectList()
    {
        return EpointBoosterConstant.getSchedulerLogStatusSelectItem();
    }

    /**
     * 生成状态
     * 
     * @return
     */

    public List<SelectItem> getGenerateStatusSelectList()
    {
        return EpointBoosterConstant.getGenerateStatusSelectItem();
    }

    public DxpFlowInfo getDataBean()
    {
        return dataBean;
    }

    public void setDataBean(DxpFlowInfo dataBean)
    {
        this.dataBean = dataBean;
    }

    public String getJobStatus()
    {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus)
    {
        this.jobStatus = jobStatus;
    }

    public String getGenerateStatus()
    {
        return generateStatus;
    }

    public void setGenerateStatus(String generateStatus)
    {
        this.generateStatus = generateStatus;
    }

    public Date getGenerateBegin()
    {
        return generateBegin;
    }

    public void setGenerateBegin(Date generateBegin)
    {
        this.generateBegin = generateBegin;
    }

    public Date getGenerateEnd()
    {
        return generateEnd;
    }

    public void setGenerateEnd(Date generateEnd)
    {
        this.generateEnd = generateEnd;
    }

    public String getGroupGuid()
    {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid)
    {
        this.groupGuid = groupGuid;
    }

    public String getNodeguid()
    {
        return nodeguid;
    }

    public void setNodeguid(String nodeguid)
    {
        this.nodeguid = nodeguid;
    }

    public String getPublishStatus()
    {
        return publishStatus;
    }

    public void setPublishStatus(String publishStatus)
    {
        this.publishStatus = publishStatus;
    }

    public String getLogStatus()
    {
        return logStatus;
    }

    public void setLogStatus(String logStatus)
    {
        this.logStatus = logStatus;
    }

    private DataGridModel<DxpFlowInfo> model;

    private DataGridModel<Record> relateModel;

    private DataGridModel<DxpFlowInfo> schedulerModel;

}
