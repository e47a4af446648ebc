/*
 * Backs a request-scoped page that lists data-development flows and runs bulk actions on them.
 * pageLoad fixes the flow-type filter and copies session scope (org unit, base unit, admin flag)
 * and an optional flowGuid into fields. The lazily built grid model later passes those fields,
 * plus filter fields the page binds through setters, to every list and count query. Row selections
 * read back from that same model drive starting or stopping jobs, deleting flows and evicting
 * cached flow hashes, and each action writes operate logs and returns a "msg" callback parameter.
 * The export methods zip files under the deploy path's downloadtemp folder, stream the zip and
 * then delete the staged files, with isInsideFolder checking each path built from a flow name or
 * guid.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.zip.ZipUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpScheduler;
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
 * DXP-数据开发主页面
 * 
 */
@RestController("dxpdagchilddeveloplistaction")
@Scope("request")
public class DxpDagChildDevelopListAction extends BaseController
{
    /**
     * api
     */
    private final DxpDevelopmentApi api;

    /**
     * Used by the row actions and exports for flow lookups, status changes, deletion and fetching
     * job files.
     */
    private final DxpFlowInfoApi dxpFlowInfoService;

    private final DxpSchedulerLogApi schedulerLogService;
    private final DxpSchedulerApi dxpSchedulerService;

    /**
     * dataBean
     */
    private DxpFlowInfo dataBean;

    /**
     * 作业状态
     */
    private String jobStatus;

    /**
     * 发布状态
     */
    private String publishStatus;

    /**
     * 交换状态
     */
    private String generateStatus;

    /**
     * 交换生效起始时间
     */
    private Date generateBegin;
    /**
     * 交换生效截至时间
     */
    private Date generateEnd;

    /**
     * 目录guid
     */
    private String groupGuid;

    /**
     * 批次guid
     */
    private String nodeguid;

    /**
     * 区划guid
     */
    private String ouguid;

    /**
     * 最顶层区划guid
     */
    private String baseouguid;

    /**
     * 是否管理员的标识
     */
    private Boolean isAdmin;

    /**
     * flow id
     */
    private String flowGuid;

    /**
     * Created once per request instance by getDataGridData; the action methods read selected keys
     * from this same instance.
     */
    private DataGridModel<DxpFlowInfo> model;

    public DxpDagChildDevelopListAction(DxpDevelopmentApi api, DxpFlowInfoApi dxpFlowInfoApi,
            DxpSchedulerLogApi schedulerLogService, DxpSchedulerApi dxpSchedulerApi)
    {
        this.api = api;
        this.dxpFlowInfoService = dxpFlowInfoApi;
        this.schedulerLogService = schedulerLogService;
        this.dxpSchedulerService = dxpSchedulerApi;
    }

    @Override
    public void pageLoad()
    {
        // A bean already bound from the posted form is kept, so its filter values survive; a new
        // one is created only when none was bound.
        if (dataBean == null)
        {
            dataBean = new DxpFlowInfo();
        }

        // The flow type is forced onto the filter bean on every load, replacing any bound value.
        // It is echoed as callback parameter flowType so the client filters by the same value.
        String flowType = "05";
        dataBean.setFlowType(flowType);
        addCallbackParam("flowType", flowType);
        // These are copied into fields because the anonymous grid model reads them later, inside
        // fetchData, for both the list and the count query.
        this.ouguid = userSession.getOuGuid();
        this.baseouguid = userSession.getBaseOUGuid();
        this.isAdmin = userSession.isAdmin();
        flowGuid = this.getRequestParameter("flowGuid");
    }

    /**
     * 作业调度
     * 
     */
    public void doJobWork(String operator)
    {
        // The selection comes from the grid model, so this needs the grid to have posted its
        // selected keys.
        List<String> selected = this.getDataGridData().getSelectKeys();
        String msg = "";

        // "start" sets status "1" and "stop" sets "0" through one batch call. Any other operator
        // leaves msg empty, and the loop below logs it with the stop wording.
        if ("start".equals(operator))
        {
            msg = dxpFlowInfoService.changeJobStatus(selected, "1");
        }
        else if ("stop".equals(operator))
        {
            msg = dxpFlowInfoService.changeJobStatus(selected, "0");
        }
        // One log entry is written per selected row, and each entry carries the single msg
        // returned by the batch call.
        for (String rowguid : selected)
        {
            DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(rowguid);
            info.put("flowtypename", EpointBoosterConstant.FLOW_TYPE.get(info.getFlowType()));

            if ("start".equals(operator))
            {
                insertOperateLog("删除", "流程开发", this.userSession.getDisplayName() + "启动作业," + "流程名称:"
                        + info.getFlowName() + ",结果：" + msg, "dxp_datadevelop");
            }
            else
            {
                insertOperateLog("删除", "流程开发", this.userSession.getDisplayName() + "停止作业," + "流程名称:"
                        + info.getFlowName() + ",结果：" + msg, "dxp_datadevelop");
            }
        }

        this.addCallbackParam("msg", msg);
    }

    public void deleteFlow()
    {
        List<String> selected = this.getDataGridData().getSelectKeys();
        List<String> flowNames = new ArrayList<>();
        // Names are collected before deleteFlowInfo runs so the log can still name each flow. A
        // null or empty selection skips both the deletion and the logging, but "删除成功" is still
        // returned.
        if (selected != null && !selected.isEmpty())
        {
            for (String rowguid : selected)
            {
                flowNames.add(dxpFlowInfoService.findDxpFlowInfoByGuid(rowguid).getFlowName());
            }
            dxpFlowInfoService.deleteFlowInfo(selected);
        }
        for (String flowname : flowNames)
        {
            insertOperateLog("删除", "流程开发", this.userSession.getDisplayName() + "删除交换," + "流程名称:" + flowname
                    + ",结果：" + "成功", "dxp_datadevelop");
        }
        this.addCallbackParam("msg", "删除成功");
    }

    /**
     * 刷新factory缓存
     */
    @SuppressWarnings("deprecation")
    public void freshFlowCache()
    {
        List<String> selected = this.getDataGridData().getSelectKeys();
        // An empty selection touches no cache and reports success.
        if (selected != null && !selected.isEmpty())
        {
            try
            {
                for (String guid : selected)
                {
                    // Rows whose lookup returns null are skipped and nothing is evicted for them.
                    DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(guid);
                    if (null != info)
                    {
                        // The hash field is the guid and the node guid joined by ";". For example,
                        // guid "a1" with node "n9" removes field "a1;n9" from hash DXP_FLOW_MD5.
                        new RedisCacheUtil().hdel("DXP_FLOW_MD5", guid + ";" + info.getNodeGuid());
                    }
                }
            }
            catch (Exception e)
            {
                // The first exception ends the loop, so rows handled before it stay evicted. The
                // early return keeps the success message from replacing the failure message.
                e.printStackTrace();
                this.addCallbackParam("msg", "刷新失败：" + e.getMessage());
                return;
            }
        }
        this.addCallbackParam("msg", "刷新成功");
    }

    /**
     * 获取数据表格数据
     */
    public DataGridModel<DxpFlowInfo> getDataGridData()
    {
        // The model is built only on the first call. Later calls, including those from the action
        // methods, get the same instance and its selection.
        if (model == null)
        {
            model = new DataGridModel<DxpFlowInfo>()
            {
                @SuppressWarnings("deprecation")
                @Override
                public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    // With no publish status chosen, status defaults to 9. Otherwise publishStatus
                    // is parsed as an integer, and non-numeric text throws NumberFormatException.
                    int status = 9;
                    if (StringUtil.isNotBlank(publishStatus))
                    {
                        status = Integer.valueOf(publishStatus);
                    }
                    // first and pageSize page the query. Every other argument comes from the page
                    // fields that the setters and pageLoad fill.
                    List<DxpFlowInfo> list = api.findDevFlowInfoList(first, pageSize, dataBean, nodeguid, "2",
                            jobStatus, generateBegin, generateEnd, groupGuid, status, ouguid, baseouguid, isAdmin,
                            flowGuid, "");
                    for (DxpFlowInfo flowInfo : list)
                    {
                        // Rows with a blank jobstatus are left unchanged.
                        if (StringUtil.isNotBlank(flowInfo.get("jobstatus")))
                        {
                            // A running flow shows "交换中" whatever its stored status code is. Other
                            // rows get the code replaced by its display name from SCH_STATUS.
                            if (schedulerLogService.isFlowRunning(flowInfo.getRowGuid()))
                            {
                                flowInfo.set("jobstatus", "交换中"); // 流程运行中时显示交换中
                            }
                            else
                            {
                                flowInfo.put("jobstatus",
                                        EpointBoosterConstant.SCH_STATUS.get(flowInfo.get("jobstatus")));
                            }

                        }
                        // Display names are added under lowercase keys next to the raw codes, so
                        // the grid can show the text while the codes remain.
                        flowInfo.put("flowtypename",
                                EpointBoosterConstant.FLOW_TYPE.get(flowInfo.getFlowType()));
                        flowInfo.put("generatestatusname", EpointBoosterConstant.GENERATE_STATUS
                                .get(flowInfo.getGenerateStatus()));
                        flowInfo.put("publishstatusname", EpointBoosterConstant.PUBLISH_STATUS
                                .get(flowInfo.getPublishStatus()));
                    }
                    // The count uses the same filter values as the list query, so the pager total
                    // matches the filtered rows.
                    int count = api.findDevFlowInfoCount(dataBean, nodeguid, jobStatus, "2", generateBegin,
                            generateEnd, groupGuid, status, ouguid, baseouguid, isAdmin, flowGuid, "");
                    this.setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }

    /**
     * 导出ktr
     */
    public void exportKTR()
    {
        // The guid is read again from this request. When it is blank, no zip is built, but the log
        // lookup below still runs.
        flowGuid = this.getRequestParameter("flowGuid");
        if (StringUtil.isNotBlank(flowGuid))
        {
            // 获取临时目录
            String filePath = ClassPathUtil.getDeployWarPath() + "downloadtemp";
            File[] files = dxpFlowInfoService.getJobFileArray(flowGuid, filePath);
            // When there are no job files, no zip is built and no response is sent.
            if (files.length > 0)
            {
                // 压缩包命名
                String flowName = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid).getFlowName();
                String zipName = flowName + ".zip";
                // The zip path comes from the flow name. A name whose canonical path leaves
                // downloadtemp, such as one containing "../", fails the check, so no zip is
                // written and "null.zip" is sent.
                String zipFullName = filePath + File.separator + flowName + ".zip";
                boolean inTempFolder = isInsideFolder(filePath, zipFullName);
                if (inTempFolder)
                {
                    ZipUtil.doZip(files, zipFullName);
                }
                InputStream in = null;
                try
                {
                    // file stays null when the path failed the folder check, which leads to the
                    // placeholder response.
                    File file = inTempFolder ? FileManagerUtil.createFile(zipFullName) : null;
                    if (file != null && file.exists())
                    {
                        in = new FileInputStream(file);
                        sendRespose(in, zipName, ".zip");
                    }
                    else
                    {
                        // A placeholder named null.zip is sent when the zip is missing or building
                        // the response fails.
                        sendRespose(new Object(), "null.zip", ".zip");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    sendRespose(new Object(), "null.zip", ".zip");
                }
                finally
                {
                    // The stream is closed here in every case, after sendRespose has used it.
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // 删除文件
            for (File file : files)
            {
                // The fetched job files are deleted whether or not the zip was sent.
                FileManagerUtil.deleteFile(file.getAbsolutePath());
            }
        }
        // The log is written after the export attempt, whatever its outcome.
        DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
        // 记录日志
        insertOperateLog("导出", "数据开发", this.userSession.getDisplayName() + "导出了作业，作业名："
                + info.getFlowName(), "dxp_sheduler");
    }

    /**
     * 批量导出
     */
    public void batchDownload()
    {
        String ids = this.getRequestParameter("ids");

        // ids is a ";"-separated guid list; for example, "g1;g2" exports two flows.
        String[] flowGuids = ids.split(";");
        String filePath = ClassPathUtil.getDeployWarPath() + "downloadtemp";
        List<String> folderPaths = new ArrayList<>();
        if (flowGuids != null && flowGuids.length > 0)
        {
            for (String guid : flowGuids)
            {
                // 获取临时目录
                File[] files = dxpFlowInfoService.getJobFileArray(guid, filePath);
                // A guid with no job files adds no folder to the archive.
                if (files.length > 0)
                {
                    // 创建文件夹
                    String flowName = dxpFlowInfoService.findDxpFlowInfoByGuid(guid).getFlowName();
                    // Each flow gets a subfolder named after the flow. A name whose canonical path
                    // leaves downloadtemp is skipped, and the rest of the batch continues.
                    String folderPath = filePath + File.separator + flowName;
                    if (!isInsideFolder(filePath, folderPath))
                    {
                        continue;
                    }
                    folderPaths.add(folderPath);
                    FileManagerUtil.createFile(folderPath);

                    for (File file1 : files)
                    {
                        // Each job file is copied into the flow's subfolder so that the archive
                        // groups files by flow.
                        FileManagerUtil.copyFile(file1.getPath(), folderPath + File.separator, file1.getName(), true);
                    }
                }

            }
            // 压缩包命名
            File[] allFiles = new File[folderPaths.size()];
            // The archive is built from the subfolders rather than from the individual files.
            for (int i = 0; i < allFiles.length; i++)
            {
                allFiles[i] = FileManagerUtil.createFile(folderPaths.get(i));
            }
            // The archive name carries a timestamp to the second, so two batch exports in the same
            // second get the same name.
            String zipName = "批量下载_" + EpointDateUtil.getCurrentDate("yyyyMMddHHmmss") + ".zip";
            String zipFullName = filePath + File.separator + zipName;
            ZipUtil.doZip(allFiles, zipFullName);
            InputStream in = null;
            try
            {
                File file = FileManagerUtil.createFile(zipFullName);
                if (file.exists())
                {
                    in = new FileInputStream(file);
                    // The stream is closed in the finally block below, after sendRespose has used
                    // it.
                    sendRespose(in, zipName, ".zip");
                }
                else
                {
                    sendRespose(new Object(), "null.zip", ".zip");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                sendRespose(new Object(), "null.zip", ".zip");
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // 删除文件
            for (File file : allFiles)
            {
                // Removes each flow subfolder together with the copies inside it.
                FileManagerUtil.deleteFile(file.getAbsolutePath());
            }
        }
    }

    /**
     * 删除上传临时目录下该流程的文件夹
     * 
     * @param flowGuid
     */
    public void checkFile(String flowGuid)
    {
        String filePath = ClassPathUtil.getDeployWarPath() + "uploadtemp" + File.separator + flowGuid;
        // A guid whose canonical path leaves uploadtemp makes the method return without deleting
        // anything.
        if (!isInsideFolder(ClassPathUtil.getDeployWarPath() + "uploadtemp", filePath))
        {
            return;
        }
        File file = FileManagerUtil.createFile(filePath);
        // System.gc() runs before a single delete attempt. A folder that cannot be deleted is left
        // in place.
        if (file.exists())
        {
            System.gc();
            FileManagerUtil.deleteFile(filePath);
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. Requiring the base plus a separator
     * as prefix rejects the base itself and siblings: with base "/w/downloadtemp", the path
     * "/w/downloadtempx/a" is rejected. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(String basePath, String path)
    {
        try
        {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public List<SelectItem> getNodeGuidList()
    {
        String[] nodeType = {"2", "3"};
        // Reads the unit and admin flag straight from the session, so this works even before
        // pageLoad has filled the fields.
        return dxpFlowInfoService.getNodeListByType(nodeType, userSession.getOuGuid(), userSession.isAdmin());
    }

    public void checkSchedulerStatus(String data)
    {
        // data must be a JSON object whose "data" member is an array of records, each with rowguid
        // and flowname.
        List<Record> ids = JsonUtil.jsonToList(JsonUtil.jsonToMap(data).get("data").toString(), Record.class);
        List<Record> indexs = new ArrayList<>();
        for (Record record : ids)
        {
            String id = record.getStr("rowguid");
            DxpScheduler scheduler = dxpSchedulerService.findByFlowId(id);
            // A flow is flagged when its scheduler does not repeat ("N") or uses interval
            // scheduling.
            if (("N".equals(scheduler.getIsrepeat()) || scheduler.getSchedulertype() == EpointBoosterConstant.SCH_INTERVAL))
            {
                indexs.add(record);
            }
        }
        if (!indexs.isEmpty())
        {
            StringBuilder msg = new StringBuilder();
            for (Record record : indexs)
            {
                msg.append(record.getStr("flowname") + ";");
            }
            // The trailing ";" is cut before the notice is appended. For example, flows A and B
            // give "A;B未配置间隔或配置了时间间隔调度，无法关联！".
            msg = new StringBuilder(msg.toString().substring(0, msg.length() - 1) + "未配置间隔或配置了时间间隔调度，无法关联！");
            addCallbackParam("result", false);
            addCallbackParam("msg", msg);
        }
        else
        {
            // The result is true only when no selected flow was flagged.
            addCallbackParam("result", true);
        }
        return;
    }

    /**
     * 作业状态
     */
    public List<SelectItem> getJobStatusSelectList()
    {
        return EpointBoosterConstant.getSchedulerStatusSelectItem();
    }

    /**
     * 交换状态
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
}
