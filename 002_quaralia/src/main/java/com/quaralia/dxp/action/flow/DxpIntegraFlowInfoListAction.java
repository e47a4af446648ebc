/*
 * Request-scoped REST controller for a page of scheduled integration flows: filter fields bound
 * from the request (dataBean, status, node, group, date range, unit ids) are read by two lazily
 * built grid models each time they fetch a page, one for live flows and one for the recycle bin.
 * pageLoad creates dataBean if absent and fills the user's unit ids; the recycle grid dereferences
 * dataBean, so it expects that to have happened. The start/stop, delete and cache-refresh actions
 * take the selected row keys from the main grid model, call the flow service, answer through a
 * "msg" callback parameter and write an operate log. Each row's job status comes from the upload
 * API as a JSON reply, and exportKTR zips a flow's job files and streams them back.
 */
package com.quaralia.dxp.action.flow;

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
 * 集成调度主页面
 */
@RestController("dxpintegraflowinfolistaction")
@Scope("request")
public class DxpIntegraFlowInfoListAction extends BaseController
{
    /**
     * Flow service used for listing, counting, deleting, starting and stopping flows and for
     * writing job files; injected through the constructor.
     */
    private final DxpFlowInfoApi dxpFlowInfoService;

    /**
     * Supplies the per-flow error count shown in each grid row.
     */
    private final DxpSchedulerLogApi schedulerLogService;

    /**
     * Returns the JSON job status that getStatus parses for each row.
     */
    private final DxpJobUploadApi dxpJobUploadApi;

    /**
     * 查询实体类
     */
    private DxpFlowInfo dataBean;

    /**
     * 作业状态搜索
     */
    private String jobStatus;

    /**
     * 生成状态
     */
    private String generateStatus;

    /**
     * Together with generateEnd, forms the date range passed unchanged to both the list and the
     * count queries of both grids.
     */
    private Date generateBegin;
    private Date generateEnd;

    /**
     * 流程分组
     */
    private String groupGuid;

    /**
     * 作业运行状态搜索
     */
    private String status;

    /**
     * 交换节点
     */
    private String nodeGuid;

    /**
     * 当前用户部门
     */
    private String ouguid;

    /**
     * Filled by pageLoad from the session and passed to every list and count query alongside
     * ouguid and the admin flag.
     */
    private String baseouguid;

    /**
     * 作业运行日志状态
     */
    private String logStatus;

    /**
     * Built once per controller by getDataGridData; because the bean is request scoped, each
     * request gets a fresh model that reads the current filter fields.
     */
    private DataGridModel<DxpFlowInfo> model;

    /**
     * 回收站model对象
     */
    private DataGridModel<DxpFlowInfo> deleteModel;

    /**
     * Logs delete failures only; the other handlers print stack traces instead.
     */
    private Logger log = Logger.getLogger(this.getClass());

    /**
     * All three collaborators arrive through the constructor and are held in final fields, so they
     * are set before any handler runs.
     */
    public DxpIntegraFlowInfoListAction(DxpFlowInfoApi dxpFlowInfoApi, DxpSchedulerLogApi schedulerLogService,
            DxpJobUploadApi dxpJobUploadApi)
    {
        this.dxpFlowInfoService = dxpFlowInfoApi;
        this.schedulerLogService = schedulerLogService;
        this.dxpJobUploadApi = dxpJobUploadApi;
    }

    /**
     * Runs on page load: the flow type is forced to "01" every time, overwriting any bound value,
     * and the unit ids are refreshed from the session so later grid fetches filter by the current
     * user.
     */
    public void pageLoad()
    {
        if (dataBean == null)
        {
            dataBean = new DxpFlowInfo();
        }
        this.dataBean.setFlowType("01");// 查找集成调度流程信息
        ouguid = userSession.getOuGuid();
        baseouguid = userSession.getBaseOUGuid();
    }

    /**
     * 启动/停止quartz作业
     * 
     */
    public void doJobWork(String operator, String isStart)
    {
        // Start and stop both act on the keys selected in the main grid, never the recycle grid.
        List<String> selected = getDataGridData().getSelectKeys();
        String msg = "";
        // An operator other than "start" or "stop" changes nothing, writes no log and returns an
        // empty msg.
        if ("start".equals(operator))
        {
            // The three-argument overload gets true only when isStart is exactly "1"; "0", any
            // other text or null all give false.
            msg = dxpFlowInfoService.changeJobStatus(selected, "1", "1".equals(isStart));// 启动

            insertOperateLog("修改", "集成调度",
                    userSession.getDisplayName() + "启动了作业，结果:" + msg,
                    "dxp_sheduler");
        }
        else if ("stop".equals(operator))
        {
            // Stop uses the two-argument overload with status "0" and no extra flag.
            msg = dxpFlowInfoService.changeJobStatus(selected, "0");
            insertOperateLog("修改", "集成调度",
                    userSession.getDisplayName() + "停止了作业，结果：" + msg,
                    "dxp_sheduler");
        }
        // Whatever branch ran, the service result text (or the empty string) is sent back as msg.
        addCallbackParam("msg", msg);
    }

    /**
     * 删除流程
     * 
     */
    public void deleteFlow()
    {
        // Deletion works from the main grid selection, so only rows visible in the live grid can
        // be removed here.
        List<String> selected = getDataGridData().getSelectKeys();// 要删除的数据的rowGuid

        // With a null or empty selection no service call or log is made and the reply is still
        // "删除成功".
        if (selected != null && !selected.isEmpty())
        {
            try
            {
                // All keys go in one call, so a failure reports the whole batch as failed and logs
                // the same key list as an error.
                dxpFlowInfoService.deleteIntegraFlowInfo(selected);
                insertOperateLog("删除", "数据集成",
                        userSession.getDisplayName() + "删除作业成功："
                                + StringUtils.join(selected, ","),
                        "dxp_sheduler");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                log.error("删除失败", e);
                addCallbackParam("msg", "删除失败：" + e.getMessage());
                insertOperateLog("删除", "数据集成",
                        userSession.getDisplayName() + "删除作业异常："
                                + StringUtils.join(selected, ","),
                        "dxp_sheduler");
                // Returning here keeps the success message below from replacing the failure
                // message.
                return;
            }

        }
        addCallbackParam("msg", "删除成功");
    }

    /**
     * 刷新缓存
     * 
     */
    public void freshFlowCache()
    {
        // Keys come from the main grid selection; each one is looked up again to learn its node.
        List<String> selected = getDataGridData().getSelectKeys();// 要刷新的数据的rowGuid

        if (selected != null && !selected.isEmpty())
        {
            try
            {
                for (String flowGuid : selected)
                {
                    DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
                    // A key with no matching flow is skipped without any message.
                    if (null != info)
                    {
                        // The hash field is "flowGuid;nodeGuid", e.g. flow "a1" on node "n7"
                        // removes field "a1;n7" from hash "DXP_FLOW_MD5". If an exception stops
                        // the loop, fields already removed stay removed and the reply is "刷新失败".
                        new RedisCacheUtil().hdel("DXP_FLOW_MD5", new String[] {flowGuid + ";" + info.getNodeGuid() });
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                addCallbackParam("msg", "刷新失败：" + e.getMessage());
                return;
            }

        }
        addCallbackParam("msg", "刷新成功");
    }

    /**
     * Lazily creates the main grid model; the grid calls fetchData with the paging and sort values
     * for each page.
     */
    public DataGridModel<DxpFlowInfo> getDataGridData()
    {
        if (model == null)
        {
            model = new DataGridModel<DxpFlowInfo>()
            {
                @Override
                public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    // The empty last argument selects the live flows, while the recycle grid
                    // passes "-2"; the count query below receives the same marker and filters so
                    // that totals match the list.
                    List<DxpFlowInfo> list = dxpFlowInfoService.findDxpFlowInfoList(
                            "6".equals(status) ? -1 : first,
                            "6".equals(status) ? -1 : pageSize,
                            dataBean,
                            nodeGuid,
                            status,
                            generateBegin,
                            generateEnd,
                            groupGuid,
                            ouguid,
                            baseouguid,
                            userSession.isAdmin(),
                            sortField,
                            sortOrder,
                            "");
                    List<DxpFlowInfo> dxpFlowInExchangeInfos = new ArrayList<DxpFlowInfo>();

                    // Each row is decorated in place with display fields through put, so the page
                    // reads labels rather than codes.
                    for (DxpFlowInfo flowInfo : list)// 用于页面显示的数据
                    {
                        flowInfo.put("operaDate", flowInfo.getOperateDate());
                        // Integration type "4" takes its label from the queue-type table keyed by
                        // the row's MsmQType; every other type is labeled from the
                        // integration-type table.
                        if ("4".equals(flowInfo.getIntegrationType()))
                        {
                            flowInfo.put("flowintegrationtype",
                                    EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE
                                            .get(flowInfo.getMsmQType()));
                        }
                        else
                        {
                            flowInfo.put(
                                    "flowintegrationtype",
                                    EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_TYPE
                                            .get(flowInfo.getIntegrationType()));
                        }
                        flowInfo.put(
                                "generatestatusname",
                                EpointBoosterConstant.GENERATE_STATUS
                                        .get(flowInfo.getGenerateStatus()));
                        flowInfo.put(
                                "publishstatusname",
                                EpointBoosterConstant.PUBLISH_STATUS
                                        .get(flowInfo.getPublishStatus()));
                        // This is one remote status call per row, and rows whose generation
                        // succeeded make a second call below.
                        flowInfo.set("jobstatus", getStatus(flowInfo.getRowGuid()));

                        // One error-count query is issued per row, so page size drives the number
                        // of log queries.
                        flowInfo.put(
                                "errorCount",
                                schedulerLogService.findErrorCountByFlowGuid(flowInfo.getRowGuid()));
                        // 作业状态判断
                        if ("生成成功".equals(flowInfo.get("generatestatusname")))
                        {
                            // Only a row whose generation label is "生成成功" shows the live job
                            // status; any other row shows its generation label as its status, e.g.
                            // a row not yet generated never contacts the scheduler for this field.
                            flowInfo.put("status", getStatus(flowInfo.getRowGuid()));
                        }
                        else
                        {
                            flowInfo.put("status", flowInfo.get("generatestatusname"));
                        }

                        // The "交换中" check compares against the derived status, so it can match
                        // only rows whose generation succeeded and whose live status is that text.
                        if ("6".equals(status) && "交换中".equals(flowInfo.get("status")))
                        {
                            dxpFlowInExchangeInfos.add(flowInfo);
                        }
                    }
                    // With status "6" every matching row is fetched, only rows whose derived status
                    // is "交换中" are kept and paged, and the row count is their number, not the
                    // result of the count query.
                    if ("6".equals(status))
                    {
                        this.setRowCount(dxpFlowInExchangeInfos.size());
                        return MemoryUtil.memoryPage(dxpFlowInExchangeInfos, first, pageSize);
                    }
                    // The count is taken with the same filters and empty marker as the list,
                    // giving the grid its total for paging.
                    int count = dxpFlowInfoService.findDxpFlowInfoCount(
                            nodeGuid,
                            dataBean,
                            status,
                            generateBegin,
                            generateEnd,
                            groupGuid,
                            ouguid,
                            baseouguid,
                            userSession.isAdmin(),
                            "");
                    this.setRowCount(count);
                    return list;
                }

            };
        }
        return model;
    }

    /**
     * 回收站dataGrid
     * 
     */
    public DataGridModel<DxpFlowInfo> getDeleteDataGridData()
    {
        // Lazily creates the recycle-bin grid model, which shares dataBean and every filter field
        // with the main grid.
        if (deleteModel == null)
        {
            deleteModel = new DataGridModel<DxpFlowInfo>()
            {
                @Override
                public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    // Clearing flow type and integration type on the shared bean widens this query
                    // to all types, and it also removes the "01" set by pageLoad, so the main grid
                    // keeps that wider filter until pageLoad runs again.
                    dataBean.setFlowType("");
                    dataBean.setIntegrationType("");
                    // The "-2" marker passed here and to the count query selects the recycle-bin
                    // rows instead of the live ones.
                    List<DxpFlowInfo> list = dxpFlowInfoService.findDxpFlowInfoList(
                            "6".equals(status) ? -1 : first,
                            "6".equals(status) ? -1 : pageSize,
                            dataBean,
                            nodeGuid,
                            status,
                            generateBegin,
                            generateEnd,
                            groupGuid,
                            ouguid,
                            baseouguid,
                            userSession.isAdmin(),
                            sortField,
                            sortOrder,
                            String.valueOf(-2));
                    List<DxpFlowInfo> dxpFlowInExchangeInfos = new ArrayList<DxpFlowInfo>();

                    for (DxpFlowInfo flowInfo : list)// 用于页面显示的数据
                    {
                        flowInfo.put("operaDate", flowInfo.getOperateDate());
                        // Here the label depends only on membership: a type found in the
                        // integration-type table reads "数据集成" and any other type, including null,
                        // reads "数据开发".
                        if (EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_TYPE
                                .containsKey(flowInfo.getIntegrationType()))
                        {
                            flowInfo.put("flowintegrationtype", "数据集成");
                        }
                        else
                        {
                            flowInfo.put("flowintegrationtype", "数据开发");
                        }

                        flowInfo.put(
                                "generatestatusname",
                                EpointBoosterConstant.GENERATE_STATUS
                                        .get(flowInfo.getGenerateStatus()));
                        flowInfo.put(
                                "publishstatusname",
                                EpointBoosterConstant.PUBLISH_STATUS
                                        .get(flowInfo.getPublishStatus()));
                        flowInfo.set("jobstatus", getStatus(flowInfo.getRowGuid()));

                        flowInfo.put(
                                "errorCount",
                                schedulerLogService.findErrorCountByFlowGuid(flowInfo.getRowGuid()));

                        // Same rule as the main grid: live status for generated rows, generation
                        // label otherwise.
                        if ("生成成功".equals(flowInfo.get("generatestatusname")))
                        {
                            flowInfo.put("status", getStatus(flowInfo.getRowGuid()));
                        }
                        else
                        {
                            flowInfo.put("status", flowInfo.get("generatestatusname"));
                        }

                        if ("6".equals(status) && "交换中".equals(flowInfo.get("status")))
                        {
                            dxpFlowInExchangeInfos.add(flowInfo);
                        }
                    }
                    // Same rule as the main grid: for status "6" the row count is the number of
                    // "交换中" rows kept from all matching rows.
                    if ("6".equals(status))
                    {
                        this.setRowCount(dxpFlowInExchangeInfos.size());
                        return MemoryUtil.memoryPage(dxpFlowInExchangeInfos, first, pageSize);
                    }
                    // The count uses the same "-2" marker and filters as the list so the recycle
                    // grid's total matches its pages.
                    int count = dxpFlowInfoService.findDxpFlowInfoCount(
                            nodeGuid,
                            dataBean,
                            status,
                            generateBegin,
                            generateEnd,
                            groupGuid,
                            ouguid,
                            baseouguid,
                            userSession.isAdmin(),
                            String.valueOf(-2));
                    this.setRowCount(count);
                    return list;
                }

            };
        }
        return deleteModel;
    }

    /**
     * Parses the JSON reply into a Record: when "success" is 1 the "status" text is returned,
     * otherwise the "msg" text, so a failed lookup shows its error text as the row's status.
     */
    private String getStatus(String flowGuid)
    {
        String result = dxpJobUploadApi.getJobStatus(flowGuid);
        Record record = JsonUtil.jsonToObject(result, Record.class);
        if (record.getInt("success") == 1)
        {
            return record.getStr("status");
        }
        return record.getStr("msg");
    }

    /**
     * 导出kjb作业文件下载
     * 
     */
    public void exportKTR()
    {
        // A blank or missing flowGuid sends no response and writes no log.
        String flowGuid = getRequestParameter("flowGuid");
        if (StringUtil.isNotBlank(flowGuid))
        {
            // The service writes the flow's job files into the deployed application's downloadtemp
            // folder, which also receives the zip.
            String filePath = ClassPathUtil.getDeployWarPath() + "downloadtemp";
            File[] files = dxpFlowInfoService.getJobFileArray(flowGuid, filePath);
            // With no job files, no zip is built and nothing is streamed, but the export is still
            // logged.
            if (files.length > 0)
            {
                String flowName = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid).getFlowName();
                // The download name and the zip on disk both take the flow name, e.g. flow
                // "orders" gives "orders.zip" in downloadtemp.
                String zipName = flowName + ".zip";
                String zipFullName = filePath + File.separator + flowName + ".zip";
                ZipUtil.doZip(files, zipFullName);
                InputStream in = null;
                try
                {
                    // If the zip is missing or any step throws, a placeholder named "null.zip" is
                    // sent instead.
                    File file = FileManagerUtil.createFile(zipFullName);
                    if (file.exists())
                    {
                        in = new FileInputStream(file);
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
                    // The stream is closed only after sendRespose has written it out; a close
                    // failure is printed and ignored.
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
            // Only the job files returned by the service are deleted here; the zip built from them
            // is not among them.
            for (File file : files)
            {
                FileManagerUtil.deleteFile(file.getAbsolutePath());
            }
            // The flow is looked up again so the log entry can carry its name.
            DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
            insertOperateLog("修改", "数据集成",
                    userSession.getDisplayName() + "导出了作业，作业名：" + info.getFlowName(),
                    "dxp_sheduler");
        }
    }

    /**
     * 导入文件的及时删除
     * 
     */
    public void checkFile(String flowGuid)
    {
        // The target is uploadtemp under the deployed application, plus flowGuid as a relative
        // path.
        String basePath = ClassPathUtil.getDeployWarPath() + "uploadtemp";
        String filePath = basePath + File.separator
                + flowGuid;
        // A flowGuid such as "../x" resolves outside uploadtemp and returns without deleting
        // anything.
        if (!isUnderFolder(new File(basePath), new File(filePath)))
        {
            return;
        }
        File file = FileManagerUtil.createFile(filePath);
        // One delete attempt is made after a gc, so a file that cannot be deleted does not block the request.
        if (file.exists())// 确保文件删除再进行下一次操作
        {
            System.gc();
            FileManagerUtil.deleteFile(filePath);
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing; the appended separator means a
     * sibling such as "uploadtemp2/a" is rejected, as is the folder itself. Any IOException counts
     * as not inside.
     */
    private static boolean isUnderFolder(File folder, File file)
    {
        try
        {
            String folderPath = folder.getCanonicalPath();
            return file.getCanonicalPath().startsWith(folderPath + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * 获取作业状态
     * 
     */
    public List<SelectItem> getStatusSelectList()
    {

        // Options come straight from the shared constant tables, with no filtering by user.
        return EpointBoosterConstant.getSelectFlowStatus();
    }

    /**
     * 获取调度类型
     * 
     */
    public List<SelectItem> getIntegrationTypeList()
    {

        return EpointBoosterConstant.getSelectIntegrationType();
    }

    /**
     * 获取交换节点
     * 
     */
    public List<SelectItem> getNodeGuidList()
    {
        // Only node types "1" and "3" are requested, limited by the user's unit unless the admin
        // flag lets the service return more.
        String[] nodeType = {"1", "3" };

        return dxpFlowInfoService.getNodeListByType(nodeType, userSession.getOuGuid(), userSession.isAdmin());
    }

    /**
     * 运行状态
     * 
     */
    public List<SelectItem> getLogStatusSelectList()
    {
        // Log status options come from the constant tables; logStatus itself is not passed to
        // either grid query in this class.
        return EpointBoosterConstant.getSchedulerLogStatusSelectItem();
    }

    /**
     * These accessors let the framework bind request values into the filter fields; the grids read
     * them during fetchData, so values must be bound before the grid fetch runs.
     */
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

    /**
     * Returns the bound filter value; this no-argument getter is separate from the private
     * getStatus(String) that queries a job's live status.
     */
    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getNodeGuid()
    {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid)
    {
        this.nodeGuid = nodeGuid;
    }

    public String getLogStatus()
    {
        return logStatus;
    }

    public void setLogStatus(String logStatus)
    {
        this.logStatus = logStatus;
    }

}
