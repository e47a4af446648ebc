/*
 * Serves a request-scoped list page for data-development flows, with query grids, job start and
 * stop, deletion, cache refresh, job-file export and dashboard charts. pageLoad fills the filter
 * bean and the organisation fields from the request and session, and all three grid callbacks pass
 * those fields to the development API. doJobWork acts on the keys selected in the scheduler grid,
 * while deleteFlow and freshFlowCache act on the keys selected in the main grid. The export
 * methods write job files into a temporary folder under the deploy path, zip and stream them, then
 * delete what they wrote. getChartsData merges seven days of scheduler-log counts with history
 * totals.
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
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.zip.ZipUtil;
import com.quaralia.dxp.action.api.DxpExecutecountApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpFlowRelateApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpExecuteCount;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.util.DxpCommonUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request scope gives each HTTP request a new instance, so the filter fields and the cached grid
 * models below last for a single request only.
 */
@RestController("dxpdatadeveloplistaction")
@Scope("request")
public class DxpDataDevelopListAction extends BaseController
{
 
    /**
     * 数据开发api
     */
    private final DxpDevelopmentApi api;

    /**
     * 数据流api
     */
    private final DxpFlowInfoApi dxpFlowInfoService;

    /**
     * 调度日志Service
     */
    private final DxpSchedulerLogApi schedulerLogService;

    /**
     * 执行统计service
     */
    private final DxpExecutecountApi dxpExecutecountService;
 
    /**
     * Scheduler lookups by flow id, used by checkSchedulerStatus to read each flow's repeat flag
     * and scheduler type.
     */
    private final DxpSchedulerApi dxpSchedulerService;
    /**
     * Supplies the related-flow rows for getDataGridData1.
     */
    private final DxpFlowRelateApi dxpFlowRelateApi;
    /**
     * Filter bean passed to every list and count query; pageLoad creates it when no binding has
     * set it and always overwrites its flow type.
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
     * 开始时间
     */
    private Date generateBegin;
    /**
     * Upper bound of the generation date range; it is paired with generateBegin and passed
     * unchanged to both list and count queries.
     */
    private Date generateEnd;
    /**
     * 所属分组
     */
    private String groupGuid;
    /**
     * Node filter passed to the list and count queries; it is set only through its setter.
     */
    private String nodeguid;
    /**
     * 组织标识
     */
    private String ouguid;
    /**
     * Base organisation id copied from the session in pageLoad and passed with ouguid and isAdmin
     * to every query, which scope the results to the user.
     */
    private String baseouguid;
    /**
     * Admin flag from the session; the development and log APIs receive it alongside the
     * organisation ids.
     */
    private Boolean isAdmin;
    /**
     * 执行日志状态
     */
    private String logStatus;
    /**
     * The main grid model, built on first access and then reused for the rest of the request.
     */
    private DataGridModel<DxpFlowInfo> model;
    /**
     * Model for the related-flow grid, lazily built like the main model.
     */
    private DataGridModel<Record> relateModel;
    /**
     * Model for the scheduler grid; doJobWork reads its selected keys, so start and stop act on
     * rows picked there.
     */
    private DataGridModel<DxpFlowInfo> schedulerModel;

    /**
     * Spring injects all six services through this single constructor.
     */
    public DxpDataDevelopListAction(DxpDevelopmentApi api, DxpFlowInfoApi dxpFlowInfoApi, DxpSchedulerLogApi schedulerLogService,
            DxpExecutecountApi dxpExecutecountApi, DxpSchedulerApi dxpSchedulerApi,DxpFlowRelateApi dxpFlowRelateApi)
    {
        this.api = api;
        this.dxpFlowInfoService = dxpFlowInfoApi;
        this.schedulerLogService = schedulerLogService;
        this.dxpExecutecountService = dxpExecutecountApi;
        this.dxpSchedulerService = dxpSchedulerApi;
        this.dxpFlowRelateApi =dxpFlowRelateApi;
    }

    /**
     * Runs when the page loads and sets up the state that the grid callbacks read.
     */
    @Override
    public void pageLoad()
    {
        if (dataBean == null)
        {
            dataBean = new DxpFlowInfo();
        }
        // A blank flowtype parameter falls back to "01", so the query filter always holds a flow
        // type.
        String flowType = getRequestParameter("flowtype");
        this.publishStatus = getRequestParameter("publishStatus");
        if (StringUtil.isBlank(flowType))
        {
            dataBean.setFlowType("01");
        }
        else
        {
            dataBean.setFlowType(flowType);
        }
        // Sends back the raw request value, not the defaulted one, so the client gets a blank when
        // no parameter was given.
        this.addCallbackParam("flowType", flowType);
        // Organisation and admin data come from the logged-in session, not from request
        // parameters, and every later query scopes its results by them.
        this.ouguid = userSession.getOuGuid();
        this.baseouguid = userSession.getBaseOUGuid();
        this.isAdmin = userSession.isAdmin();
    }

    /**
     * 启动或者停止DXP作业
     */
    public void doJobWork(String operator, String isStart)
    {
        // Acts on the rows ticked in the scheduler grid, not the main grid.
        List<String> selected = getSchedulerDataGridData().getSelectKeys();
        String msg ="";
        // One batch call changes the status of all selected flows and returns a single message;
        // "start" passes "1" together with a flag that is true only when isStart is "1", and
        // "stop" passes "0".
        if ("start".equals(operator))
        {
            msg = dxpFlowInfoService.changeJobStatus(selected, "1", "1".equals(isStart));
        }
        else if ("stop".equals(operator))
        {
            msg = dxpFlowInfoService.changeJobStatus(selected, "0");
        }
        // Each selected flow is looked up again after the status change so its name can go into
        // the operation log, and every entry carries the same batch message.
        for (String rowguid : selected)
        {
            DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(rowguid);
            if ("start".equals(operator))
            {
                insertOperateLog("删除", "流程开发", userSession.getDisplayName()+"启动作业,流程名称:"+info.getFlowName()+",结果："+msg,
                        "dxp_datadevelop");
            }
            else
            {
                insertOperateLog("删除", "流程开发", userSession.getDisplayName()+"停止作业,流程名称:"+info.getFlowName()+",结果："+msg,
                        "dxp_datadevelop");
            }

        }
        addCallbackParam("msg", msg);
    }

    /**
     * 删除作业
     */
    public void deleteFlow()
    {
        // The selection comes from the main grid.
        List<String> selected = getDataGridData().getSelectKeys();
        List<String> flowNames = new ArrayList<>();
        // Flow names are read before the delete call because the records are needed to get the
        // names; the log loop afterwards uses this list.
        if (selected != null && !selected.isEmpty())
        {
            for (String rowguid : selected)
            {
                flowNames.add(dxpFlowInfoService.findDxpFlowInfoByGuid(rowguid).getFlowName());
            }
            dxpFlowInfoService.deleteFlowInfo(selected);
        }
        // One log entry is written per deleted flow; with no selection, nothing is logged but the
        // success message is still sent.
        for (String flowname : flowNames)
        {
            insertOperateLog("删除", "流程开发", userSession.getDisplayName()+"删除交换,流程名称:"+flowname+",结果：成功", "dxp_datadevelop");
        }
        addCallbackParam("msg", "删除成功");
    }

    /**
     * 刷新缓存
     */
    public void freshFlowCache()
    {
        // The cache entry of a flow is a field of the DXP_FLOW_MD5 hash keyed as
        // flowGuid;nodeGuid, for example flow a1 on node n9 gives field a1;n9.
        List<String> selected = getDataGridData().getSelectKeys();
        if (selected != null && !selected.isEmpty())
        {
            // A failure stops the loop at once, so flows after the failing one keep their cache
            // entries, and the error text is returned instead of the success message.
            try
            {
                for (String flowGuid : selected)
                {
                    DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
                    // Guids with no flow record are skipped, because the field key needs the node
                    // guid.
                    if(null!=info) {
                        new RedisCacheUtil().hdel("DXP_FLOW_MD5", new String[] {flowGuid+";"+info.getNodeGuid()});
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
     * 初始化主表格DataGrid
     */
    public DataGridModel<DxpFlowInfo> getDataGridData()
    {
        // Builds the model once per request; the pager calls fetchData with the offset and page
        // size.
        if (model == null)
        {
            model = new DataGridModel<DxpFlowInfo>()
            {

                @Override
                public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    // A blank publishStatus becomes 9 and is sent to both queries; any other value
                    // is parsed as an integer, so non-numeric text throws NumberFormatException.
                    int status = 9;
                    if (StringUtil.isNotBlank(publishStatus))
                    {
                        status = Integer.valueOf(publishStatus);
                    }
                    // Runs the paged query with the shared filter fields; the blank strings go in
                    // the same argument positions as in the scheduler grid's call.
                    List<DxpFlowInfo> list = api.findDevFlowInfoList(first,
                            pageSize,
                            dataBean,
                            nodeguid,
                            "",
                            jobStatus,
                            generateBegin,
                            generateEnd,
                            groupGuid,
                            status,
                            ouguid,
                            baseouguid,
                            isAdmin,
                            "",logStatus);
                    // Rows with a stored job status are shown as running when the scheduler log
                    // says so; otherwise the stored code is replaced by its label from SCH_STATUS.
                    for (DxpFlowInfo flowInfo : list)
                    {
                        if (StringUtil.isNotBlank(flowInfo.get("jobstatus")))
                        {
                            if(schedulerLogService.isFlowRunning(flowInfo.getRowGuid())) {
                                flowInfo.set("jobstatus", "交换中");
                            }
                            else {
                                flowInfo.put("jobstatus", EpointBoosterConstant.SCH_STATUS.get(flowInfo.get("jobstatus")));
                            }
                        }
                        // Adds display names for flow type, generation status and publish status
                        // from the constant maps, keeping the raw codes as well.
                        flowInfo.put("flowtypename", EpointBoosterConstant.FLOW_TYPE.get(flowInfo.getFlowType()));
                        flowInfo.put("generatestatusname",
                                EpointBoosterConstant.GENERATE_STATUS.get(flowInfo.getGenerateStatus()));
                        flowInfo.put("publishstatusname",
                                EpointBoosterConstant.PUBLISH_STATUS.get(flowInfo.getPublishStatus()));

                    }
                    // Counts with the same filters so that the pager total matches the list query.
                    int count = api.findDevFlowInfoCount(dataBean,
                            nodeguid,
                            jobStatus,
                            "",
                            generateBegin,
                            generateEnd,
                            groupGuid,
                            status,
                            ouguid,
                            baseouguid,
                            isAdmin,
                            "",logStatus);
                    // The row count must be set before returning so the grid can work out the
                    // number of pages.
                    setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }

    /**
     * Related-flow grid for the flow given by the request's rowguid parameter.
     */
    public DataGridModel<Record> getDataGridData1()
    {
        if (relateModel == null)
        {
            relateModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    // The paging and sorting arguments are not used; the whole related list is
                    // returned on each fetch.
                    String flowGuid = getRequestParameter("rowguid");
                    return dxpFlowRelateApi.getRelateFlow(flowGuid);
                }
            };
        }
        return relateModel;
    }
    
    /**
     * Scheduler grid: status filtering uses live run state from the scheduler log, which the
     * database cannot filter on, so paging is done in memory.
     */
    public DataGridModel<DxpFlowInfo> getSchedulerDataGridData()
    {
        if (schedulerModel == null)
        {
            schedulerModel = new DataGridModel<DxpFlowInfo>()
            {
                @Override
                public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    // Passing -1 for offset and page size fetches every matching flow, with
                    // publish status 1 and "2" in the fifth argument, and no job-status filter in
                    // the query.
                    List<DxpFlowInfo> list = api.findDevFlowInfoList(-1,
                            -1,
                            dataBean,
                            nodeguid,
                            "2",
                            null,
                            generateBegin,
                            generateEnd,
                            groupGuid,
                            1,
                            ouguid,
                            baseouguid,
                            isAdmin,
                            "",logStatus);
                    // Holds the rows that pass the job-status filter; only this list is counted
                    // and paged.
                    List<DxpFlowInfo> dxpFlowInExchangeInfos = new ArrayList<>();
                    for (DxpFlowInfo flowInfo : list)
                    {
                        flowInfo.put("flowtypename", EpointBoosterConstant.FLOW_TYPE.get(flowInfo.getFlowType()));
                        if (StringUtil.isNotBlank(flowInfo.get("jobstatus")))
                        {
                            // A running flow gets the fixed running label and is kept only when
                            // the filter is "2" or blank.
                            if(schedulerLogService.isFlowRunning(flowInfo.getRowGuid())) {
                                flowInfo.set("jobstatus", "交换中");
                                if("2".equals(jobStatus) || StringUtil.isBlank(jobStatus))
                                {
                                    dxpFlowInExchangeInfos.add(flowInfo);
                                }
                            }
                            else {
                                // A flow that is not running but is reported as held by
                                // isFlowHanding gets the held label and is kept only when the
                                // filter is "3" or blank.
                                if(schedulerLogService.isFlowHanding(flowInfo.getRowGuid())) {
                                    flowInfo.set("jobstatus", "挂起");
                                        if("3".equals(jobStatus) || StringUtil.isBlank(jobStatus))
                                        {
                                            dxpFlowInExchangeInfos.add(flowInfo);
                                        }
                                }
                                else {
                                    // Otherwise the raw stored code is compared with the filter
                                    // before it is turned into a label; for example, filter "1"
                                    // keeps a flow stored as "1" and drops one stored as "0".
                                    if (StringUtil.isBlank(jobStatus) || jobStatus.equals(flowInfo.getStr("jobstatus")))
                                    {
                                        flowInfo.put("jobstatus", EpointBoosterConstant.SCH_STATUS.get(flowInfo.get("jobstatus")));
                                        dxpFlowInExchangeInfos.add(flowInfo);
                                    }
                                }
                            }
                        }
                    }
                    // The total comes from the filtered list; for example, 40 fetched rows of
                    // which 12 pass give a row count of 12, and memoryPage then returns the slice
                    // for first and pageSize.
                    setRowCount(dxpFlowInExchangeInfos.size());
                    return MemoryUtil.memoryPage(dxpFlowInExchangeInfos, first, pageSize);
                }
            };
        }
        return schedulerModel;
    }

    /**
     * 导出作业文件（zip）
     */
    public void exportKTR()
    {
        // Expects the flowGuid request parameter; a blank value skips the file work.
        String flowGuid = this.getRequestParameter("flowGuid");
        if (StringUtil.isNotBlank(flowGuid))
        {
            // Job files and the zip are written into the downloadtemp folder under the deployed
            // application path.
            String filePath = ClassPathUtil.getDeployWarPath() + "downloadtemp";
            // The service places the job files for the flow in filePath; when it returns none, no
            // response is streamed, though the files loop and the log still run.
            File[] files = dxpFlowInfoService.getJobFileArray(flowGuid, filePath);
            if (files.length > 0)
            {
                String flowName = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid).getFlowName();
                String zipName = flowName + ".zip";
                // The zip is named after the flow, so a second export of the same flow writes to
                // the same path.
                String zipFullName = filePath + File.separator + flowName + ".zip";
                ZipUtil.doZip(files, zipFullName);
                InputStream in = null;
                try
                {
                    File file = FileManagerUtil.createFile(zipFullName);
                    // When the zip was not created, a placeholder named null.zip is sent so the
                    // download request still gets an answer.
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
                    // The stream is closed in finally, after sendRespose has written it, so it is
                    // released on both paths.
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
            // Deletes the job files that getJobFileArray wrote for this export.
            for (File file : files)
            {
                FileManagerUtil.deleteFile(file.getAbsolutePath());
            }
        }
        // Writes an export log entry with the flow name.
        DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
        insertOperateLog("导出", "数据开发", userSession.getDisplayName()+"导出了作业，作业名："+info.getFlowName(), "dxp_sheduler");
    }

    public void batchDownload()
    {
        // ids holds flow guids joined by semicolons, for example g1;g2.
        String ids = this.getRequestParameter("ids");
        String[] flowGuids = ids.split(";");
        String filePath = ClassPathUtil.getDeployWarPath() + "downloadtemp";
        List<String> folderPaths = new ArrayList<>();
        if (flowGuids.length > 0)
        {
            // Each flow that has job files gets its own folder named after the flow, and its files
            // are copied into it.
            for (String flowGuid : flowGuids)
            {
                File[] files = dxpFlowInfoService.getJobFileArray(flowGuid, filePath);
                if (files.length > 0)
                {
                    String flowName = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid).getFlowName();
                    String folderPath = filePath + File.separator + flowName;
                    folderPaths.add(folderPath);
                    FileManagerUtil.createFile(folderPath);
                    for (File file1 : files)
                    {
                        FileManagerUtil.copyFile(file1.getPath(), folderPath + File.separator, file1.getName(), true);
                    }
                }
            }
            // Turns the collected folder paths into File objects to pass to the zip step.
            File[] allFiles = new File[folderPaths.size()];
            for (int i = 0; i < allFiles.length; i++)
            {
                allFiles[i] = FileManagerUtil.createFile(folderPaths.get(i));
            }
            // A timestamp to the second in the name keeps batch downloads from overwriting each
            // other.
            String zipName = "批量下载_" + EpointDateUtil.getCurrentDate("yyyyMMddHHmmss") + ".zip";
            String zipFullName = filePath + File.separator + zipName;
            ZipUtil.doZip(allFiles, zipFullName);
            InputStream in = null;
            try
            {
                File file = FileManagerUtil.createFile(zipFullName);
                // When the zip is missing, the same null.zip placeholder is sent as in exportKTR.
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
            // Deletes the per-flow folders created for this batch.
            for (File file : allFiles)
            {
                FileManagerUtil.deleteFile(file.getAbsolutePath());
            }
        }
    }

    /**
     * 删除临时文件
     * 
     * @param flowGuid
     */
    public void checkFile(String flowGuid)
    {
        // Targets a file named by flowGuid in the uploadtemp folder under the deploy path.
        String basePath = ClassPathUtil.getDeployWarPath() + "uploadtemp";
        String filePath = basePath + File.separator + flowGuid;
        // Refuses any name that resolves outside uploadtemp or to the folder itself, for example
        // ../x or a lone dot.
        if (!isInsideFolder(basePath, filePath))
        {
            return;
        }
        File file = FileManagerUtil.createFile(filePath);
        // Deletion is tried once when the file exists. System.gc() runs before the attempt so that
        // unreferenced streams still holding the file can be collected and let go of it.
        if (file.exists())
        {
            System.gc();
            FileManagerUtil.deleteFile(filePath);
        }
    }

    /**
     * Normalises both paths to absolute form, so ".." steps are resolved before the prefix test;
     * the target must lie strictly below the base.
     */
    private boolean isInsideFolder(String basePath, String filePath)
    {
        try
        {
            Path base = Paths.get(basePath).toAbsolutePath().normalize();
            Path target = Paths.get(filePath).toAbsolutePath().normalize();
            return target.startsWith(base) && !target.equals(base);
        }
        catch (InvalidPathException e)
        {
            // Path strings with invalid syntax count as outside the base.
            return false;
        }
    }

    public Map<String, Object> getChartsData()
    {
        // Start of today; the window is counted back from this date.
        Date currentDate =
                EpointDateUtil.getBeginOfDate(EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate()));
        // End of today, the upper bound of the log query.
        Date todayDate =
                EpointDateUtil.getEndOfDate(EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate()));
        // Going back six days from today gives seven calendar days including today.
        Date sevenDaysAgoDate = EpointDateUtil.getBeginOfDate(EpointDateUtil.addDay(currentDate, -6));
        List<DxpSchedulerLog> weekList = schedulerLogService.getWeekSchedulerLogSituation(sevenDaysAgoDate,
                todayDate,
                ouguid,
                baseouguid,
                isAdmin);
        Record totalCount = schedulerLogService.getTotalSchedulerLogCount();
        // The LinkedHashMap keeps the days in date order, and each of the seven days starts with
        // an empty log, so days without data still show as zero in the chart.
        LinkedHashMap<String, DxpSchedulerLog> timeMap = new LinkedHashMap<String, DxpSchedulerLog>();
        Date date;
        for (int i = 0; i < 7; i++)
        {
            date = EpointDateUtil.addDay(sevenDaysAgoDate, i);
            timeMap.put(EpointDateUtil.convertDate2String(date, "yyyy/MM/dd"), new DxpSchedulerLog());
        }
        String date1;
        // Each log row is filed under the day of its start time; a later row for the same day
        // replaces the earlier one, and rows outside the seven keys are dropped.
        for (DxpSchedulerLog chartRecord : weekList)
        {
            date1 = EpointDateUtil.convertDate2String(chartRecord.getStartTime(), "yyyy/MM/dd");
            if (timeMap.containsKey(date1))
            {
                timeMap.put(date1, chartRecord);
            }
        }
        return getOverallChartData(timeMap, totalCount);
    }

    /**
     * Builds the chart maps: daily points under dispatchData, a success and fail pair under
     * totalData, the formatted total run count, and the flow count.
     */
    private Map<String, Object> getOverallChartData(Map<String, DxpSchedulerLog> timeMap, Record totalCount)
    {
        Map<String, Object> result = new HashMap<String, Object>();
        List<Map<String, Object>> chart = new ArrayList<Map<String, Object>>();
        long totalNum = 0; // 总交换次数
        long totalSuccess = 0; // 总成功次数
        long totalFail = 0; // 总失败次数
        if (timeMap != null && !timeMap.isEmpty())
        {
            Map<String, Object> map;
            for (Map.Entry<String, DxpSchedulerLog> entry : timeMap.entrySet())
            {
                map = new HashMap<>();
                map.put("name", entry.getKey());
                // A missing fail or success value on a day's log becomes 0, so the empty
                // placeholder days give zero points.
                map.put("fail", entry.getValue().get("fail") == null ? 0 : entry.getValue().get("fail"));
                map.put("success", entry.getValue().get("success") == null ? 0 : entry.getValue().get("success"));
                chart.add(map);
            }
        }
        result.put("dispatchData", chart);
        // Totals add the history counts to the all-time log counts; for example, 120 successes in
        // logs plus 30 in history give 150.
        DxpExecuteCount dxpExecuteCount = dxpExecutecountService.getExecuteHistoryCount(null, ouguid, baseouguid, isAdmin);
        totalSuccess = totalCount.getLong("success");
        totalSuccess += dxpExecuteCount.getSuccessCount() == null ? 0 : dxpExecuteCount.getSuccessCount();
        totalFail = totalCount.getLong("fail");
        totalFail += dxpExecuteCount.getFailureCount() == null ? 0 : dxpExecuteCount.getFailureCount();
        // The overall total is successes plus failures, for example 150 plus 10 gives 160.
        totalNum = totalSuccess + totalFail;
        Map<String, Object> successMap = new HashMap<>();
        successMap.put("name", "成功");
        successMap.put("value", totalSuccess);
        Map<String, Object> failMap = new HashMap<>();
        failMap.put("name", "失败");
        failMap.put("value", totalFail);
        List<Map<String, Object>> totalChart = new ArrayList<Map<String, Object>>();
        totalChart.add(successMap);
        totalChart.add(failMap);
        result.put("totalData", totalChart);
        result.put("totalNum", DxpCommonUtil.getNumFormatter(totalNum));
        // The total-flow figure uses a separate count with "2" and publish status 1, without the
        // page's node, job, date, group or log filters.
        int count = api.findDevFlowInfoCount(dataBean, "", "", "2", null, null, "", 1, ouguid, baseouguid, isAdmin, "",
                "");
        result.put("totalFlow", count);
        return result;
    }

    /**
     * 获取有效节点信息
     */
    public List<SelectItem> getNodeGuidList()
    {
        // Node types "2" and "3" are requested, scoped to the session organisation and admin flag.
        String[] nodeType = {"2","3"};
        return dxpFlowInfoService.getNodeListByType(nodeType, userSession.getOuGuid(), userSession.isAdmin());
    }
    
    @SuppressWarnings("unchecked")
    public void checkSchedulerStatus(String data)
    {
        // data must be JSON holding a "data" array of rows, each with rowguid and flowname.
        List<Record> ids = JsonUtil.jsonToList(JsonUtil.jsonToMap(data).get("data").toString(), Record.class);
        List<Record> indexs = new ArrayList<Record>();
        
        for (Record record : ids)
        {
            String id = record.getStr("rowguid");
            DxpScheduler scheduler = dxpSchedulerService.findByFlowId(id);
            // A flow is flagged when its scheduler has isrepeat "N" or its scheduler type matches
            // SCH_INTERVAL.
            if("N".equals(scheduler.getIsrepeat()) || scheduler.getSchedulertype() == EpointBoosterConstant.SCH_INTERVAL) {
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
            // Joins the flagged flow names with semicolons and drops the last one, for example
            // A;B, and then appends the refusal text.
            String msgStr = msg.substring(0, msg.length() - 1) + "未配置间隔或配置了时间间隔调度，无法关联！";
            addCallbackParam("result", false);
            addCallbackParam("msg", msgStr);
        }
        else
        {
            addCallbackParam("result", true);
        }
    }
    
    /**
     * Options for the job-status filter; the scheduler grid compares the chosen value with flow
     * status codes.
     */
    public List<SelectItem> getJobStatusSelectList()
    {
        return EpointBoosterConstant.getSchedulerStatusSelectItem();
    }

    /**
     * Options for the log-status filter, which every list query receives as logStatus.
     */
    public List<SelectItem> getLogStatusSelectList()
    {
        return EpointBoosterConstant.getSchedulerLogStatusSelectItem();
    }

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

    /**
     * pageLoad overwrites this from the request parameter, and the main grid reads it in
     * fetchData.
     */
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

}
