/*
 * Backs a list page of data-model flows. It builds paged grid models over model records, adds
 * display fields to each row, and handles actions on the selected rows: starting or stopping jobs,
 * deleting, copying a model to the current user, toggling public visibility, and exporting. Spring
 * creates one instance per request. pageLoad fills the session identity and URL parameters that
 * the grid fetchers later read as query filters. The all, mine and public list getters share the
 * single model field, so whichever runs first in a request fixes the grid that doJobWork,
 * deleteFlow and setIsuse read from. Exports write temporary files under the deployed war folder,
 * stream a zip or JSON to the client, and then delete some of those files.
 */
package com.quaralia.dxp.action.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.bizlogic.orga.user.service.FrameUserService9;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.base.Field;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.xml.XMLNode;
import com.quaralia.core.utils.zip.ZipUtil;
import com.quaralia.dxp.action.api.DxpFlowGroupApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableTypeApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpGuideModelStep;
import com.quaralia.dxp.doman.DxpModelFlowInfo;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据建模list页面对应的后台
 *
 */
@RestController("dxpmodeldatadeveloplistaction")
@Scope("request")
public class DxpModelDataDevelopListAction extends BaseController {

    /**
     * Service clients injected through the constructor. api lists and counts the child job flows
     * of a model guid, and modelApi reads and writes the model records themselves.
     */
    private final DxpDevelopmentApi api;
    private final DxpDevelopmentModelFlowApi modelApi;
    /**
     * Flow-level service: finds the child flow guids of a model, deletes flows, produces job files
     * for export and resolves data sources.
     */
    private final DxpFlowInfoApi dxpFlowInfoService;
    /**
     * Scheduler-log service, used per row to tell whether a flow is running and to count its past
     * runs.
     */
    private final DxpSchedulerLogApi schedulerLogService;
    private final DxpSchedulerApi dxpSchedulerService;
    private final DxpFlowGroupApi flowGroupService;
    private final DxpModelTableTypeApi typeApi;

    /**
     * Filter bean bound from the search form. pageLoad makes sure it is non-null so the fetchers
     * can call set on it. When isgeneral is present, every fetch writes it into this bean before
     * querying.
     */
    private DxpModelFlowInfo dataBean;
    /**
     * Search-form filter passed unchanged to both the list and the count queries.
     */
    private String jobStatus;
    /**
     * Parsed with Integer.valueOf when not blank, so a non-numeric value throws
     * NumberFormatException during a fetch.
     */
    private String publishStatus;
    private String generateStatus;
    private Date generateBegin;
    private Date generateEnd;
    private String groupGuid;
    private String ispublic;
    /**
     * Node filter, passed to every list and count query except the child-flow grid.
     */
    private String nodeguid;
    /**
     * Session identity copied in pageLoad and passed to the queries to scope which models are
     * listed. These stay null if pageLoad has not run.
     */
    private String ouguid;
    private String baseouguid;
    private String userguid;
    private Boolean isAdmin;

    /**
     * Created directly rather than injected. Used per row to turn a creator guid into a display
     * name.
     */
    private FrameUserService9 userservice = new FrameUserService9();
    /**
     * Copies of URL parameters set in pageLoad. A non-blank urlstatus overrides the publishStatus
     * form filter in every non-recycle fetch because it is applied second.
     */
    private String urlstatus = "";
    private String isgeneral = "";

    /**
     * Lazily built grid models. model is shared by the all, mine and public getters, deleteModel
     * serves the recycle bin, and flowInfoModel lists the child jobs of one model.
     */
    private DataGridModel<DxpModelFlowInfo> model;
    private DataGridModel<DxpModelFlowInfo> deleteModel;
    private DataGridModel<DxpFlowInfo> flowInfoModel;

    /**
     * Receives the service clients. Every other field is request state, filled later by pageLoad
     * or by form binding.
     */
    public DxpModelDataDevelopListAction(DxpDevelopmentApi api, DxpFlowInfoApi dxpFlowInfoApi,
            DxpSchedulerLogApi schedulerLogService, DxpSchedulerApi dxpSchedulerApi,
            DxpDevelopmentModelFlowApi modelApi, DxpFlowGroupApi flowGroupService,
            DxpModelTableTypeApi typeApi) {
        super();
        this.api = api;
        this.dxpFlowInfoService = dxpFlowInfoApi;
        this.schedulerLogService = schedulerLogService;
        this.dxpSchedulerService = dxpSchedulerApi;
        this.modelApi = modelApi;
        this.flowGroupService = flowGroupService;
        this.typeApi = typeApi;
    }

    /**
     * 页面加载方法
     */
    @Override
    public void pageLoad() {
        // A new bean is created only when the form has not bound one, so the fetchers never meet a
        // null filter bean.
        if (dataBean == null) {
            dataBean = new DxpModelFlowInfo();
        }
        // 获取urlparam
        urlstatus = this.getRequestParameter("publishStatus");
        isgeneral = this.getRequestParameter("isgeneral");
        // Captured once here so the anonymous grid classes read plain fields when they build their
        // queries.
        ouguid = userSession.getOuGuid();
        baseouguid = userSession.getBaseOUGuid();
        this.isAdmin = userSession.isAdmin();
        userguid = userSession.getUserGuid();
    }

    /**
     * 启动，停止作业
     * 
     * @param operator:启动(start)，停止(stop)
     */
    public void doJobWork(String operator) {
        // Keys come from the shared model grid, so the selection refers to whichever list grid
        // this request built.
        List<String> selected = this.getDataGridData().getSelectKeys();
        String msg = "";
        // 所有的
        List<String> selectInfo = new ArrayList<String>();
        // The first pass validates every selected model and collects the rowguids of its child job
        // flows. Any rejection returns before a single status change, so one bad row blocks the
        // whole batch.
        for (String rowguid : selected) {
            DxpModelFlowInfo modelInfo = modelApi.getDxpFlowInfoByFlowGuid(rowguid);
            // 启动时
            if ("start".equals(operator) && modelInfo.getPublishStatus() != 1) {
                addCallbackParam("msg", "选中作业中存在未发布的作业无法启动");
                return;
            }

            // 数据治理的任务不能直接启动停止
            if ("3".equals(modelInfo.getFlowType()) || "4".equals(modelInfo.getFlowType())) {
                addCallbackParam("msg", "选中作业中：[" + modelInfo.getFlowName() + "]是数据治理的任务，无法直接启动停止！");
                return;
            }
            // For example, selecting two models with three and two child flows yields a five-entry
            // list, handled by one call below.
            List<DxpFlowInfo> list2 = api.findDevFlowInfoList(rowguid);
            for (DxpFlowInfo info : list2) {
                selectInfo.add(info.getRowGuid());
            }
        }
        // One batch call sets every collected child job to "1" for start or "0" for stop. Any
        // other operator value leaves msg empty and changes nothing.
        if ("start".equals(operator)) { //启动作业
            msg = modelApi.changeJobStatus(selectInfo, "1", false);
        } else if ("stop".equals(operator)) { //停止作业
            msg = modelApi.changeJobStatus(selectInfo, "0", false);
        }
        // Each selected model is read again to get its name for the operation log. Every entry
        // carries the same batch result message.
        for (String rowguid : selected) {
            DxpModelFlowInfo info = modelApi.getDxpFlowInfoByFlowGuid(rowguid);
            // Any operator other than "start" is logged as a stop.
            if ("start".equals(operator)) { //启动作业
                insertOperateLog("删除", "数据建模",
                        userSession.getDisplayName() + "启动作业,流程名称:" + info.getFlowName() + ",结果：" + msg,
                        "dxp_datadevelop");
            } else {
                insertOperateLog("删除", "数据建模",
                        userSession.getDisplayName() + "停止作业,流程名称:" + info.getFlowName() + ",结果：" + msg,
                        "dxp_datadevelop");
            }
        }
        addCallbackParam("msg", msg);
    }

    /**
     * 删除流程
     */
    public void deleteFlow1(String rowguid) {
        List<String> flowguids = new ArrayList<String>();
        // The name is read before deletion so the log can still use it. If the lookup yields null,
        // getFlowName throws before anything is deleted.
        String flowname = modelApi.getDxpFlowInfoByFlowGuid(rowguid).getFlowName();
        // The model row goes first. Its child flows are then found by the model guid and deleted
        // as one list.
        modelApi.deleteFlowInfo(rowguid);
        flowguids = dxpFlowInfoService.getFlowGuidByModelguid(rowguid);
        dxpFlowInfoService.deleteFlowInfo(flowguids);
        insertOperateLog("删除", "流程开发", userSession.getDisplayName() + "删除交换,流程名称:" + flowname + ",结果：成功",
                "dxp_datadevelop");
        addCallbackParam("msg", "删除成功");
    }

    /**
     * 删除流程
     */
    public void deleteFlow() {
        // Works on the selected keys of the shared grid. With no selection nothing is deleted, but
        // the success message is still sent.
        List<String> selected = this.getDataGridData().getSelectKeys();
        List<String> flowguids = new ArrayList<String>();
        List<String> flowNames = new ArrayList<String>();
        if (selected != null && !selected.isEmpty()) {

            for (String rowguid : selected) {
                // Per model, in order: remember the name, delete the model row, then delete every
                // child flow found by its guid.
                DxpModelFlowInfo modelFlowInfo = modelApi.getDxpFlowInfoByFlowGuid(rowguid);
                flowNames.add(modelFlowInfo.getFlowName());

                modelApi.deleteFlowInfo(rowguid);
                flowguids = dxpFlowInfoService.getFlowGuidByModelguid(rowguid);
                dxpFlowInfoService.deleteFlowInfo(flowguids);
                // Models of flow type "2" also have their guide-model step rows removed through
                // typeApi.
                if ("2".equals(modelFlowInfo.getFlowType())) {
                    typeApi.deleteGuidModelStep(rowguid);
                }
            }
        }
        // Logs are written only after all deletions, one per collected model name.
        for (String flowname : flowNames) {
            insertOperateLog("删除", "流程开发", userSession.getDisplayName() + "删除交换,流程名称:" + flowname + ",结果：成功",
                    "dxp_datadevelop");
        }
        addCallbackParam("msg", "删除成功");

    }

    /**
     * Returns the shared grid built on first use. If getMyDataGridData or getPublicDataGridData
     * ran first in this request, their grid is returned instead.
     */
    public DataGridModel<DxpModelFlowInfo> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<DxpModelFlowInfo>() {

                @Override
                public List<DxpModelFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // 审批时的状态传进来
                    int status = 9;
                    // Status starts at 9, is replaced by the form's publishStatus, then by the
                    // URL's publishStatus. For example, form "0" with URL "1" queries with status
                    // 1.
                    if (StringUtil.isNotBlank(publishStatus)) {
                        status = Integer.valueOf(publishStatus);
                    }

                    // 有数据时
                    if (StringUtil.isNotBlank(urlstatus)) {
                        status = Integer.valueOf(urlstatus);
                    }
                    // Written into the filter bean so the list and count queries both see it. Once
                    // set, it stays on the bean for later fetches in the same request.
                    if (StringUtil.isNotBlank(isgeneral)) {
                        dataBean.set("isgeneral", isgeneral);
                    }
                    // Fetches one page of models scoped by the org guids and admin flag from
                    // pageLoad, sorted by the grid's sort field and order.
                    List<DxpModelFlowInfo> list = modelApi.findDevFlowInfoList(first, pageSize, dataBean, nodeguid, "",
                            jobStatus, generateBegin, generateEnd, groupGuid, status, ouguid, baseouguid, isAdmin, "",
                            "", sortField, sortOrder);
                    // Each row gains display fields. This costs several service calls per row,
                    // including one scheduler count per child flow.
                    for (DxpModelFlowInfo flowInfo : list) {
                        // A non-blank job status becomes "交换中" when the scheduler log reports the
                        // flow running. Otherwise it becomes its label looked up in SCH_STATUS.
                        if (StringUtil.isNotBlank(flowInfo.get("jobstatus"))) {
                            if (schedulerLogService.isFlowRunning(flowInfo.getRowGuid())) {
                                flowInfo.set("jobstatus", "交换中");
                            }
                            else {
                                flowInfo.put("jobstatus", EpointBoosterConstant.SCH_STATUS.get(flowInfo.get("jobstatus")));
                            }
                        }
                        // The group guid is turned into a group name for display.
                        flowInfo.put("groupname", flowGroupService.getFlowGroupName(flowInfo.getGroupGuid()));
                        flowInfo.put("generatestatusname",
                                EpointBoosterConstant.GENERATE_STATUS.get(flowInfo.getGenerateStatus()));
                        // Only publish statuses 0 and 1 get a label. Any other value leaves
                        // publishstatusname unset.
                        if (0 == flowInfo.getPublishStatus()) {
                            flowInfo.put("publishstatusname", "草稿");
                        }
                        else if (1 == flowInfo.getPublishStatus()) {
                            flowInfo.put("publishstatusname", "已发布");
                        }
                        // 创建人名称的添加
                        if (StringUtil.isNotBlank(flowInfo.getUserGuid())) {
                            FrameUser user = userservice.getUserByUserField("userguid", flowInfo.getUserGuid());
                            if (user != null) {
                                flowInfo.set("createusername", user.getDisplayName());
                            }
                            // 是不是自己的
                            flowInfo.put("isMine", flowInfo.getUserGuid().equals(userSession.getUserGuid()));
                        }
                        // quotecount is always the string "0" in this grid.
                        flowInfo.set("quotecount", "0");
                        // executecount is the sum of scheduler runs over every child flow of the
                        // model. For example, child flows with 4 and 6 runs give 10, and a model
                        // with no child flows gives 0.
                        List<String> flowguids = dxpFlowInfoService.getFlowGuidByModelguid(flowInfo.getRowGuid());
                        int executecount = 0;
                        if (!flowguids.isEmpty()) {
                            for (String flowguid : flowguids) {
                                executecount += schedulerLogService.findSchedulerCount(flowguid, null, null, null);
                            }
                        }
                        flowInfo.set("executecount", executecount);

                        // haschild is true when the model has at least one child job flow.
                        int flowInfoCount = api.findDevFlowInfoCount(flowInfo.getRowGuid());
                        flowInfo.set("haschild", flowInfoCount > 0);
                        // generatedate is overwritten with its formatted string so the grid shows
                        // a readable timestamp.
                        flowInfo.set("generatedate",
                                EpointDateUtil.convertDate2String(flowInfo.getGenerateDate(), "yyyy-MM-dd HH:mm:ss"));
                    }
                    // The count uses the same filters as the list so the paging totals match. Note
                    // that the argument order differs from the list call: jobStatus comes before
                    // the empty string here.
                    int count = modelApi.findDevFlowInfoCount(dataBean, nodeguid, jobStatus, "", generateBegin,
                            generateEnd, groupGuid, status, ouguid, baseouguid, isAdmin, "", "");
                    this.setRowCount(count);

                    // Limits which row fields are synced to the page. createusername is added
                    // twice, and the set keeps it once.
                    Set<Field> fieldSet = new HashSet<>();
                    fieldSet.add(new Field("flowname"));
                    fieldSet.add(new Field("generatedate"));
                    fieldSet.add(new Field("createusername"));
                    fieldSet.add(new Field("publishstatusname"));
                    fieldSet.add(new Field("publishstatus"));
                    fieldSet.add(new Field("executecount"));
                    fieldSet.add(new Field("quotecount"));
                    fieldSet.add(new Field("nodeguid"));
                    fieldSet.add(new Field("flowtype"));
                    fieldSet.add(new Field("createusername"));
                    fieldSet.add(new Field("userguid"));
                    fieldSet.add(new Field("isMine"));
                    fieldSet.add(new Field("rowguid"));
                    this.setAllowFieldSyncSet(fieldSet);

                    return list;
                }

            };
        }
        return model;
    }

    /**
     * Same row handling as getDataGridData, but the list comes from findMyModelFlowInfoList scoped
     * by the current user guid. It shares the model field, so the first of these getters called in
     * a request decides which query the grid runs.
     */
    public DataGridModel<DxpModelFlowInfo> getMyDataGridData() {
        if (model == null) {
            model = new DataGridModel<DxpModelFlowInfo>() {

                @Override
                public List<DxpModelFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // 审批时的状态传进来
                    int status = 9;
                    if (StringUtil.isNotBlank(publishStatus)) {
                        status = Integer.valueOf(publishStatus);
                    }
                    // 有数据时
                    if (StringUtil.isNotBlank(urlstatus)) {
                        status = Integer.valueOf(urlstatus);
                    }
                    if (StringUtil.isNotBlank(isgeneral)) {
                        dataBean.set("isgeneral", isgeneral);
                    }
                    // 数据的查全，查要取的字段
                    List<DxpModelFlowInfo> list = modelApi.findMyModelFlowInfoList(first, pageSize, dataBean, nodeguid,
                            "", jobStatus, generateBegin, generateEnd, groupGuid, status, userguid, isAdmin, "",
                            sortField, sortOrder, "");
                    for (DxpModelFlowInfo flowInfo : list) {
                        if (StringUtil.isNotBlank(flowInfo.get("jobstatus"))) {
                            if (schedulerLogService.isFlowRunning(flowInfo.getRowGuid())) {
                                flowInfo.set("jobstatus", "交换中");
                            }
                            else {
                                flowInfo.put("jobstatus", EpointBoosterConstant.SCH_STATUS.get(flowInfo.get("jobstatus")));
                            }
                        }
                        flowInfo.put("groupname", flowGroupService.getFlowGroupName(flowInfo.getGroupGuid()));
                        flowInfo.put("generatestatusname",
                                EpointBoosterConstant.GENERATE_STATUS.get(flowInfo.getGenerateStatus()));
                        if (0 == flowInfo.getPublishStatus()) {
                            flowInfo.put("publishstatusname", "草稿");
                        }
                        else if (1 == flowInfo.getPublishStatus()) {
                            flowInfo.put("publishstatusname", "已发布");
                        }
                        if (StringUtil.isNotBlank(flowInfo.getUserGuid())) {
                            FrameUser user = userservice.getUserByUserField("userguid", flowInfo.getUserGuid());
                            if (user != null) {
                                flowInfo.set("createusername", user.getDisplayName());
                            }
                            // 是不是自己的
                            flowInfo.put("isMine", flowInfo.getUserGuid().equals(userSession.getUserGuid()));
                        }
                        flowInfo.set("quotecount", "0");
                        List<String> flowguids = dxpFlowInfoService.getFlowGuidByModelguid(flowInfo.getRowGuid());
                        int executecount = 0;
                        if (!flowguids.isEmpty()) {
                            for (String flowguid : flowguids) {
                                executecount += schedulerLogService.findSchedulerCount(flowguid, null, null, null);
                            }
                        }
                        flowInfo.set("executecount", executecount);

                        int flowInfoCount = api.findDevFlowInfoCount(flowInfo.getRowGuid());
                        flowInfo.set("haschild", flowInfoCount > 0);
                        flowInfo.set("generatedate",
                                EpointDateUtil.convertDate2String(flowInfo.getGenerateDate(), "yyyy-MM-dd HH:mm:ss"));
                    }
                    // The count passes the user guid together with the org guids, while the list
                    // call passes only the user guid.
                    int count = modelApi.findMyModelFlowInfoCount(dataBean, nodeguid, jobStatus, "", generateBegin,
                            generateEnd, groupGuid, status, userguid, ouguid, baseouguid, isAdmin, "", "");
                    this.setRowCount(count);
                    Set<Field> fieldSet = new HashSet<>();
                    fieldSet.add(new Field("flowname"));
                    fieldSet.add(new Field("generatedate"));
                    fieldSet.add(new Field("createusername"));
                    fieldSet.add(new Field("publishstatusname"));
                    fieldSet.add(new Field("publishstatus"));
                    fieldSet.add(new Field("executecount"));
                    fieldSet.add(new Field("quotecount"));
                    fieldSet.add(new Field("nodeguid"));
                    fieldSet.add(new Field("flowtype"));
                    fieldSet.add(new Field("createusername"));
                    fieldSet.add(new Field("userguid"));
                    fieldSet.add(new Field("isMine"));
                    fieldSet.add(new Field("rowguid"));
                    this.setAllowFieldSyncSet(fieldSet);
                    return list;
                }

            };
        }
        return model;
    }

    /**
     * @return 公开模型的数据model
     */
    public DataGridModel<DxpModelFlowInfo> getPublicDataGridData() {
        // Lists public models. Both the list and the count pass an empty user guid and "1" as the
        // final argument, and the count also blanks the org guids.
        if (model == null) {
            model = new DataGridModel<DxpModelFlowInfo>() {

                @Override
                public List<DxpModelFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // 审批时的状态传进来
                    int status = 9;
                    if (StringUtil.isNotBlank(publishStatus)) {
                        status = Integer.valueOf(publishStatus);
                    }
                    // 有数据时
                    if (StringUtil.isNotBlank(urlstatus)) {
                        status = Integer.valueOf(urlstatus);
                    }
                    if (StringUtil.isNotBlank(isgeneral)) {
                        dataBean.set("isgeneral", isgeneral);
                    }
                    // 数据的查全，查要取的字段
                    List<DxpModelFlowInfo> list = modelApi.findMyModelFlowInfoList(first, pageSize, dataBean, nodeguid,
                            "", jobStatus, generateBegin, generateEnd, groupGuid, status, "", isAdmin, "", sortField,
                            sortOrder, "1");
                    for (DxpModelFlowInfo flowInfo : list) {
                        if (StringUtil.isNotBlank(flowInfo.get("jobstatus"))) {
                            if (schedulerLogService.isFlowRunning(flowInfo.getRowGuid())) {
                                flowInfo.set("jobstatus", "交换中");
                            }
                            else {
                                flowInfo.put("jobstatus", EpointBoosterConstant.SCH_STATUS.get(flowInfo.get("jobstatus")));
                            }
                        }
                        flowInfo.put("groupname", flowGroupService.getFlowGroupName(flowInfo.getGroupGuid()));
                        flowInfo.put("generatestatusname",
                                EpointBoosterConstant.GENERATE_STATUS.get(flowInfo.getGenerateStatus()));
                        if (0 == flowInfo.getPublishStatus()) {
                            flowInfo.put("publishstatusname", "草稿");
                        }
                        else if (1 == flowInfo.getPublishStatus()) {
                            flowInfo.put("publishstatusname", "已发布");
                        }
                        if (StringUtil.isNotBlank(flowInfo.getUserGuid())) {
                            FrameUser user = userservice.getUserByUserField("userguid", flowInfo.getUserGuid());
                            if (user != null) {
                                flowInfo.set("createusername", user.getDisplayName());
                            }
                            // 是不是自己的
                            flowInfo.put("isMine", flowInfo.getUserGuid().equals(userSession.getUserGuid()));
                        }
                        flowInfo.set("quotecount", "0");
                        List<String> flowguids = dxpFlowInfoService.getFlowGuidByModelguid(flowInfo.getRowGuid());
                        int executecount = 0;
                        if (!flowguids.isEmpty()) {
                            for (String flowguid : flowguids) {
                                executecount += schedulerLogService.findSchedulerCount(flowguid, null, null, null);
                            }
                        }
                        flowInfo.set("executecount", executecount);

                        int flowInfoCount = api.findDevFlowInfoCount(flowInfo.getRowGuid());
                        flowInfo.set("haschild", flowInfoCount > 0);
                        flowInfo.set("generatedate",
                                EpointDateUtil.convertDate2String(flowInfo.getGenerateDate(), "yyyy-MM-dd HH:mm:ss"));
                    }
                    // The count mirrors the list call so the page total matches the public rows.
                    int count = modelApi.findMyModelFlowInfoCount(dataBean, nodeguid, jobStatus, "", generateBegin,
                            generateEnd, groupGuid, status, "", "", "", isAdmin, "", "1");
                    this.setRowCount(count);
                    Set<Field> fieldSet = new HashSet<>();
                    fieldSet.add(new Field("flowname"));
                    fieldSet.add(new Field("generatedate"));
                    fieldSet.add(new Field("createusername"));
                    fieldSet.add(new Field("publishstatusname"));
                    fieldSet.add(new Field("publishstatus"));
                    fieldSet.add(new Field("executecount"));
                    fieldSet.add(new Field("quotecount"));
                    fieldSet.add(new Field("nodeguid"));
                    fieldSet.add(new Field("flowtype"));
                    fieldSet.add(new Field("createusername"));
                    fieldSet.add(new Field("userguid"));
                    fieldSet.add(new Field("isMine"));
                    fieldSet.add(new Field("rowguid"));
                    this.setAllowFieldSyncSet(fieldSet);
                    return list;
                }

            };
        }
        return model;
    }

    /**
     * 回收站需要进行编辑时可以传入状态为-2
     * 
     * @return
     */
    public DataGridModel<DxpModelFlowInfo> getDeleteDataGridData() {
        // The recycle-bin grid keeps its own deleteModel field, so it never collides with the
        // shared list grid.
        if (deleteModel == null) {
            deleteModel = new DataGridModel<DxpModelFlowInfo>() {

                @Override
                public List<DxpModelFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // 回收站的状态
                    int status = -2;

                    // Status is fixed at -2 and, unlike the other grids, ignores both
                    // publishStatus and urlstatus.
                    if (StringUtil.isNotBlank(isgeneral)) {
                        dataBean.set("isgeneral", isgeneral);
                    }
                    // 数据的查全，查要取的字段
                    List<DxpModelFlowInfo> list = modelApi.findDevFlowInfoList(first, pageSize, dataBean, nodeguid, "",
                            jobStatus, generateBegin, generateEnd, groupGuid, status, ouguid, baseouguid, isAdmin, "",
                            "", sortField, sortOrder);
                    for (DxpModelFlowInfo flowInfo : list) {
                        if (StringUtil.isNotBlank(flowInfo.get("jobstatus"))) {
                            if (schedulerLogService.isFlowRunning(flowInfo.getRowGuid())) {
                                flowInfo.set("jobstatus", "交换中");
                            }
                            else {
                                flowInfo.put("jobstatus", EpointBoosterConstant.SCH_STATUS.get(flowInfo.get("jobstatus")));
                            }
                        }
                        // No groupname or haschild fields are computed here. Besides draft and
                        // published, status -2 is labelled "已删除".
                        flowInfo.put("generatestatusname",
                                EpointBoosterConstant.GENERATE_STATUS.get(flowInfo.getGenerateStatus()));
                        if (0 == flowInfo.getPublishStatus()) {
                            flowInfo.put("publishstatusname", "草稿");
                        }
                        else if (1 == flowInfo.getPublishStatus()) {
                            flowInfo.put("publishstatusname", "已发布");
                        }
                        else if (-2 == flowInfo.getPublishStatus()) {
                            flowInfo.put("publishstatusname", "已删除");
                        }
                        if (StringUtil.isNotBlank(flowInfo.getUserGuid())) {
                            FrameUser user = userservice.getUserByUserField("userguid", flowInfo.getUserGuid());
                            if (user != null) {
                                flowInfo.set("createusername", user.getDisplayName());
                            }
                            // 是不是自己的
                            flowInfo.put("isMine", flowInfo.getUserGuid().equals(userSession.getUserGuid()));
                        }
                        flowInfo.set("quotecount", "0");
                        List<String> flowguids = dxpFlowInfoService.getFlowGuidByModelguid(flowInfo.getRowGuid());
                        int executecount = 0;
                        if (!flowguids.isEmpty()) {
                            for (String flowguid : flowguids) {
                                executecount += schedulerLogService.findSchedulerCount(flowguid, null, null, null);
                            }
                        }
                        flowInfo.set("executecount", executecount);

                        flowInfo.set("generatedate",
                                EpointDateUtil.convertDate2String(flowInfo.getGenerateDate(), "yyyy-MM-dd HH:mm:ss"));
                    }
                    // The count uses the same -2 status and org scope as the list.
                    int count = modelApi.findDevFlowInfoCount(dataBean, nodeguid, jobStatus, "", generateBegin,
                            generateEnd, groupGuid, status, ouguid, baseouguid, isAdmin, "", "");
                    this.setRowCount(count);
                    Set<Field> fieldSet = new HashSet<>();
                    fieldSet.add(new Field("flowname"));
                    fieldSet.add(new Field("generatedate"));
                    fieldSet.add(new Field("createusername"));
                    fieldSet.add(new Field("publishstatusname"));
                    fieldSet.add(new Field("publishstatus"));
                    fieldSet.add(new Field("executecount"));
                    fieldSet.add(new Field("quotecount"));
                    fieldSet.add(new Field("nodeguid"));
                    fieldSet.add(new Field("flowtype"));
                    fieldSet.add(new Field("createusername"));
                    fieldSet.add(new Field("userguid"));
                    fieldSet.add(new Field("isMine"));
                    fieldSet.add(new Field("rowguid"));
                    this.setAllowFieldSyncSet(fieldSet);
                    return list;
                }

            };
        }
        return deleteModel;
    }

    /**
     * 查找子作业列表
     * 
     * @return
     */
    public DataGridModel<DxpFlowInfo> getFlowInfoGridData() {
        // Child-job grid for one model, keyed by the modelGuid request parameter, which is read on
        // every fetch.
        if (flowInfoModel == null) {
            flowInfoModel = new DataGridModel<DxpFlowInfo>() {
                @Override
                public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    String modelGuid = getRequestParameter("modelGuid");

                    // The parent model is read once so every child row can carry the model's flow
                    // type as modeltype.
                    DxpModelFlowInfo modelFlowInfo = modelApi.getDxpFlowInfoByFlowGuid(modelGuid);

                    List<DxpFlowInfo> list = api.findDevFlowInfoList(modelGuid);
                    for (DxpFlowInfo flowInfo : list) {
                        if (StringUtil.isNotBlank(flowInfo.get("jobstatus"))) {
                            if (schedulerLogService.isFlowRunning(flowInfo.getRowGuid())) {
                                flowInfo.set("jobstatus", "交换中");
                            }
                            else {
                                flowInfo.put("jobstatus", EpointBoosterConstant.SCH_STATUS.get(flowInfo.get("jobstatus")));
                            }
                        }
                        // Child rows get their flow type, generation and publish labels from
                        // constant maps, not from the inline branches used for models.
                        flowInfo.put("flowtypename", EpointBoosterConstant.FLOW_TYPE.get(flowInfo.getFlowType()));
                        flowInfo.put("generatestatusname",
                                EpointBoosterConstant.GENERATE_STATUS.get(flowInfo.getGenerateStatus()));
                        flowInfo.put("publishstatusname",
                                EpointBoosterConstant.PUBLISH_STATUS.get(flowInfo.getPublishStatus()));
                        flowInfo.put("modeltype", modelFlowInfo.getFlowType());
                    }

                    // The total counts all child flows of the model. The list call takes no first
                    // or pageSize, so the paging arguments are not used here.
                    int count = api.findDevFlowInfoCount(modelGuid);
                    this.setRowCount(count);
                    return list;
                }
            };
        }
        return flowInfoModel;
    }

    /**
     * ktr文件导出功能
     */
    @SuppressWarnings("resource")
    public void exportKTR() {
        // Exports one flow's job files as a zip named after the flow.
        String flowGuid = getRequestParameter("flowGuid");
        if (StringUtil.isNotBlank(flowGuid)) {
            // Job files are written into downloadtemp under the deployed war, and the zip goes
            // next to them.
            String filePath = ClassPathUtil.getDeployWarPath() + "downloadtemp";
            File[] files = dxpFlowInfoService.getJobFileArray(flowGuid, filePath);
            // With no job files, no zip is built and no response is sent, but the log entry below
            // is still written.
            if (files.length > 0) {
                String flowName = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid).getFlowName();
                String zipName = flowName + ".zip";
                String zipFullName = filePath + File.separator + flowName + ".zip";
                // Zips every job file into one archive named after the flow.
                ZipUtil.doZip(files, zipFullName);
                InputStream in = null;
                try {
                    File file = FileManagerUtil.createFile(zipFullName);
                    if (file.exists()) {
                        in = new FileInputStream(file);
                        this.sendRespose(in, zipName, ".zip");
                    }
                    else {
                        // If the zip is missing or streaming fails, a placeholder named null.zip
                        // is sent instead.
                        this.sendRespose(new Object(), "null.zip", ".zip");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    this.sendRespose(new Object(), "null.zip", ".zip");
                }
                finally {
                    // The stream is closed in finally so the zip handle is released even when
                    // sending fails.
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
                // Only the job files returned by getJobFileArray are deleted here.
                FileManagerUtil.deleteFile(file.getAbsolutePath());
            }
        }
        // The flow is looked up again to get its name for the export log.
        DxpFlowInfo info = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid);
        insertOperateLog("导出", "数据开发",
                userSession.getDisplayName() + "导出了作业，作业名：" + info.getFlowName(),
                "dxp_sheduler");
    }
    
    /**
     * 建模导出
     */
    @SuppressWarnings("resource")
    public void exportModel() {
        // allmodelguid is a comma-separated list of model guids. For example, "a,b" exports two
        // records.
        String allmodelguid = this.getRequestParameter("allmodelguid");
        if (StringUtil.isNotBlank(allmodelguid)) {
            String[] sGuid = allmodelguid.split(",");
            List<Record> list = new ArrayList<>();
            StringBuilder modelNames = new StringBuilder();
            for(String modelGuid : sGuid) {
                // Each record holds the model name and its raw flow config, so the download is a
                // JSON array of name and config pairs.
                Record record = new Record();
                DxpModelFlowInfo modelInfo = modelApi.getDxpFlowInfoByFlowGuid(modelGuid);
                modelNames.append(modelInfo.getFlowName()).append(";");
                record.put("modelName", modelInfo.getFlowName());
                record.put("config", modelInfo.getFlowConfig());
                list.add(record);
            }
            String json = JsonUtil.listToJson(list);
            try {
                // getBytes uses the platform default charset, so the encoding of the Chinese names
                // in the JSON depends on it.
                this.sendRespose(new ByteArrayInputStream(json.getBytes()), "模型导出.json", ".json");
            }
            catch (Exception e) {
                e.printStackTrace();
                this.sendRespose(new Object(), "null.zip", ".zip");
            }
            // modelNames has a semicolon after every name, for example "A;B;".
            insertOperateLog("导出", "模型管理",
                    userSession.getDisplayName() + "导出了作业，作业名：" + modelNames,
                    "dxp_model_flow_info");
        }
    }

    /**
     * 检验表是否存在
     * 
     * @param rowguid
     */
    public void checkTableIsExist(String rowguid) {
        // Resolves the flow's data source from getPrestoDsId and checks for its target table
        // there. No callback message is set when the table exists.
        DxpFlowInfo flow = dxpFlowInfoService.findDxpFlowInfoByGuid(rowguid);
        DataBaseApi dbApi = dxpFlowInfoService.getDataBaseApiByDsId(String.valueOf(flow.getPrestoDsId()));
        if (!dbApi.isExistTable(flow.getTargetTable())) {
            addCallbackParam("msg", "模型表不存在，请运行模型！");
        }
    }

    /**
     * 批量下载
     */
    public void batchDownload() {
        // ids is a semicolon-separated list of flow guids. Each flow's job files are copied into a
        // folder named after the flow, and all the folders are zipped together.
        String ids = getRequestParameter("ids");
        String[] flowGuids = ids.split(";");
        String filePath = ClassPathUtil.getDeployWarPath() + "downloadtemp";
        List<String> folderPaths = new ArrayList<String>();
        if (flowGuids != null && flowGuids.length > 0) {
            for (String flowGuid : flowGuids) {
                // Job files for each flow are written into downloadtemp before being copied into
                // the per-flow folder.
                File[] files = dxpFlowInfoService.getJobFileArray(flowGuid, filePath);
                if (files.length > 0) {
                    String flowName = dxpFlowInfoService.findDxpFlowInfoByGuid(flowGuid).getFlowName();
                    String folderPath = filePath + File.separator + flowName;
                    // A flow name that would resolve outside downloadtemp, for example one
                    // containing "..", is skipped, so no folder is created outside that directory.
                    if (!isInsideDir(filePath, folderPath)) {
                        continue;
                    }
                    folderPaths.add(folderPath);
                    FileManagerUtil.createFile(folderPath);  // 创建目录
                    for (File file1 : files) {
                        FileManagerUtil.copyFile(file1.getPath(), folderPath + File.separator, file1.getName(), true);
                    }

                }
            }
            // Only folders that passed the check are zipped. If none did, the zip is built from an
            // empty array.
            File[] allFiles = new File[folderPaths.size()];
            for (int i = 0; i < allFiles.length; i++) {
                allFiles[i] = FileManagerUtil.createFile(folderPaths.get(i));
            }
            // The zip name embeds the current time in yyyyMMddHHmmss form, so repeated downloads
            // in different seconds get distinct files.
            String zipName = "批量下载_" + EpointDateUtil.getCurrentDate("yyyyMMddHHmmss") + ".zip";
            String zipFullName = filePath + File.separator + zipName;
            ZipUtil.doZip(allFiles, zipFullName);
            InputStream in = null;
            try {
                File file = FileManagerUtil.createFile(zipFullName);
                // As in exportKTR, a missing zip or a streaming failure sends the null.zip
                // placeholder instead.
                if (file.exists()) {
                    in = new FileInputStream(file);
                    this.sendRespose(in, zipName, ".zip");
                }
                else {
                    this.sendRespose(new Object(), "null.zip", ".zip");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                this.sendRespose(new Object(), "null.zip", ".zip");
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // 删除文件
            for (File file : allFiles) {
                // The per-flow folders are deleted after the response has been sent.
                FileManagerUtil.deleteFile(file.getAbsolutePath());
            }
        }
    }

    /**
     * 判断路径是否位于指定目录之内
     */
    private boolean isInsideDir(String basePath, String path) {
        // Canonical paths resolve ".." and symbolic links. The base gets a trailing separator so a
        // sibling such as downloadtemp2 does not match downloadtemp, and the base itself also
        // fails the check. Any IOException yields false.
        try {
            return new File(path).getCanonicalPath()
                    .startsWith(new File(basePath).getCanonicalPath() + File.separator);
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除上传的临时文件（尝试一次）
     * 
     * @param flowGuid
     *            流程标识
     */
    public void checkFile(String flowGuid) {
        // The upload folder for a flow is uploadtemp plus the flow guid. The canonical-prefix test
        // rejects guids that would resolve outside uploadtemp.
        String basePath = ClassPathUtil.getDeployWarPath() + "uploadtemp";
        String filePath = basePath + File.separator + flowGuid;
        try {
            String baseCanonical = new File(basePath).getCanonicalPath();
            String targetCanonical = new File(filePath).getCanonicalPath();
            if (!targetCanonical.startsWith(baseCanonical + File.separator)) {
                return;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // System.gc is requested before a single delete attempt, and whether the delete succeeded
        // is not reported.
        File file = FileManagerUtil.createFile(filePath);
        if (file.exists()) {
            System.gc();
            FileManagerUtil.deleteFile(filePath);
        }
    }

    /**
     * 保存为我的模型
     * 
     * @param flowGuid
     */
    public void saveAsMine(String flowGuid) {
        try {
            // Copies another user's model into a new record owned by the current user. Copying
            // one's own model is refused.
            DxpModelFlowInfo modelInfo = modelApi.getDxpFlowInfoByFlowGuid(flowGuid);
            // A model with a null user guid throws here and ends in the catch block as an error
            // message.
            if (modelInfo.getUserGuid().equals(userSession.getUserGuid())) {
                addCallbackParam("msg", "无法保存自己创建的模型为我的模型！");
                return;
            }
            // 替换节点标识
            modelInfo.setFlowConfig(getMineConfig(modelInfo.getFlowConfig()));

            // The same object is reused with a new row guid, fresh dates, and owner and org taken
            // from the session. Publish status 0 makes the copy start as a draft.
            modelInfo.setRowGuid(UUID.randomUUID().toString());
            modelInfo.setGenerateDate(new Date());
            modelInfo.setUserGuid(userSession.getUserGuid());
            modelInfo.setOuGuid(userSession.getOuGuid());
            modelInfo.setBaseOuGuid(userSession.getBaseOUGuid());
            modelInfo.setOperateDate(new Date());
            modelInfo.setGenerateStatus(2);
            modelInfo.setPublishStatus(0);
            modelApi.insert(modelInfo);
            // For flow type "2", the source model's guide steps are copied too, each with a new
            // guid pointing at the copy.
            if ("2".equals(modelInfo.getFlowType())) {
                List<DxpGuideModelStep> stepList = typeApi.getGuidModelStepList(flowGuid);
                for (DxpGuideModelStep step : stepList) {
                    step.setRowguid(UUID.randomUUID().toString());
                    step.setModelguid(modelInfo.getRowGuid());
                    modelApi.insert(step);
                }
            }
            addCallbackParam("suc", "保存为我的模型成功！");
            insertOperateLog("增加", "数据建模",
                    userSession.getDisplayName() + "保存为我的模型,模型名称:" + modelInfo.getFlowName(),
                    "dxp_datadevelop");
        }
        catch (Exception e) {
            // Any failure, including a missing source model, is reported through the error
            // callback with the exception message.
            e.printStackTrace();
            addCallbackParam("error", "保存为我的模型失敗！" + e.getMessage());
        }
    }

    /**
     * 将配置中各节点的key替换为新的UUID
     * 
     * @param config
     * @return
     */
    private String getMineConfig(String config) {
        // A blank config is returned unchanged. Otherwise the config must be a JSON object with a
        // nodeDataArray array.
        if (StringUtil.isNotBlank(config)) {
            JSONObject jobject = JsonUtil.jsonToObject(config, JSONObject.class);
            JSONArray array = jobject.getJSONArray("nodeDataArray");
            for (int i = 0; i < array.size(); i++) {
                // Every occurrence of a node key in the raw text, including links that reference
                // it, gets one new UUID, and replaceAll treats the key as a regular expression.
                // For example, key "k1" appearing in a node and in two links becomes the same UUID
                // in all three places.
                config = config.replaceAll(array.getJSONObject(i).getString("key"), UUID.randomUUID().toString());
            }
        }
        return config;
    }

    /**
     * 获取节点list
     * 
     * @return 节点list
     */
    public List<SelectItem> getNodeGuidList() {
        // Builds the node choices from node types "2" and "3", scoped by the session org and admin
        // flag.
        String[] nodeType = { "2", "3" };
        return dxpFlowInfoService.getNodeListByType(nodeType, userSession.getOuGuid(),
                userSession.isAdmin());
    }

    /**
     * 检查数据当中不能关联的调度
     * 
     * @param data
     *            需要关联的数据
     */
    public void checkSchedulerStatus(String data) {
        // data is a JSON object whose data member is an array of records carrying rowguid and
        // flowname. A missing data member throws on toString.
        List<Record> ids = JsonUtil.jsonToList(JsonUtil.jsonToMap(data).get("data").toString(), Record.class);
        List<Record> indexs = new ArrayList<>();
        for (Record record : ids) {
            String id = record.getStr("rowguid");
            // Each flow is expected to have a scheduler. A null result throws on the next line.
            DxpScheduler scheduler = dxpSchedulerService.findByFlowId(id);
            // 不重复运行或调度类型为1的不能关联
            if ("N".equals(scheduler.getIsrepeat()) || scheduler.getSchedulertype() == EpointBoosterConstant.SCH_INTERVAL) {
                indexs.add(record);
            }
        }
        if (!indexs.isEmpty()) {
            // 有一个不能的就进行提示
            StringBuilder msg = new StringBuilder();
            // The loop breaks after the first entry, so the message names only the first blocked
            // flow. For example, blocked flows A and B produce a message that begins with "A".
            for (Iterator<Record> iterator = indexs.iterator(); iterator.hasNext();) {
                Record record = iterator.next();
                msg.append(record.getStr("flowname")).append(";");
                break;
            }
            // substring drops the semicolon appended after the name.
            String msgstr = msg.substring(0, msg.length() - 1) + "未配置间隔或配置了时间间隔调度，无法关联！";
            addCallbackParam("result", false);
            addCallbackParam("msg", msgstr);
        }
        else {
            addCallbackParam("result", true);
        }
    }

    /**
     * 应用
     */
    public void setIsuse() {
        // Reads the rows the page sent back through the shared grid's feedback data. Each row must
        // carry rowguid and isuse, or toString throws.
        List<Map<String, Object>> dataList = getDataGridData().getFeedbackdata();
        if (dataList != null && !dataList.isEmpty()) {
            for (Map<String, Object> map : dataList) {
                String rowguid = map.get("rowguid").toString();
                String isuse = map.get("isuse").toString();
                // Rows whose model can no longer be found are skipped without a message.
                DxpModelFlowInfo flowinfo = modelApi.getDxpFlowInfoByFlowGuid(rowguid);
                if (flowinfo != null) {
                    flowinfo.setIsuse(isuse);
                    modelApi.updateFlowInfo(flowinfo, null);
                }
            }
        }
    }

    /**
     * 返回content
     * 
     * @param modelguid
     * @return
     * @throws SQLException
     */
    public String getContent(String modelguid) throws SQLException {
        // Returns the model's raw flow config JSON. If the lookup yields null, this throws
        // NullPointerException.
        DxpModelFlowInfo modelFlow = modelApi.getDxpFlowInfoByFlowGuid(modelguid);
        return modelFlow.getFlowConfig();
    }

    public void changepublic(String ispublic) {
        // Selected keys are matched against the rows currently wrapped in the my-models grid. Keys
        // without a matching wrapped row are dropped.
        List<DxpModelFlowInfo> list = this.getMyDataGridData().getWrappedData();
        List<DxpModelFlowInfo> selectList = new ArrayList<>();
        List<String> selectRowList = this.getMyDataGridData().getSelectKeys();
        for (String rowguid : selectRowList) {
            for (DxpModelFlowInfo modelInfo : list) {
                if (modelInfo.getRowGuid().equals(rowguid)) {
                    selectList.add(modelInfo);
                }
            }
        }
        // Making models public requires every selected model to be published (status 1). The first
        // one that is not stops the whole change and is named in the message.
        if ("1".equals(ispublic)) {
            for (DxpModelFlowInfo info : selectList) {
                if (info.getPublishStatus() != 1) {
                    addCallbackParam("msg", info.getFlowName() + "模型未发布！不能公开");
                    return;
                }
            }
        }
        // Making models private skips the publish check, and the service's result message goes
        // straight to the page.
        addCallbackParam("msg", modelApi.changepublic(selectList, ispublic));
    }

    /**
     * 通过传入的字段和值来生成XmlNode
     * 
     * @param field
     * @param value
     * @return
     */
    public XMLNode getXmlNode(String field, String value) {

        return new XMLNode(field, value);
    }

    /**
     * 任务状态：检索条件用
     * 
     * @return 状态list
     */
    public List<SelectItem> getJobStatusSelectList() {
        return EpointBoosterConstant.getSchedulerStatusSelectItem();
    }

    /**
     * 生成状态：检索条件用
     * 
     * @return 状态list
     */
    public List<SelectItem> getGenerateStatusSelectList() {
        return EpointBoosterConstant.getGenerateStatusSelectItem();
    }

    public DxpModelFlowInfo getDataBean() {
        return dataBean;
    }

    public void setDataBean(DxpModelFlowInfo dataBean) {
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

    public String getIspublic() {
        return ispublic;
    }

    public void setIspublic(String ispublic) {
        this.ispublic = ispublic;
    }

}
