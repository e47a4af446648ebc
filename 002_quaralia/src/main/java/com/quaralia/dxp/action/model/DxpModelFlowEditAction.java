/*
 * Backs the page that edits an existing data-modelling flow, with request scope like the add page.
 * pageLoad loads the record named by the flowGuid request parameter into flowInfo and copies its
 * values into the bound fields. Every save method then writes the form fields back onto that same
 * object, so pageLoad must run first. save and save2 update the record in place, saveGuideModel
 * publishes it as a guide-model job, and othersave clones it into a new record. Results and errors
 * go back to the page as callback parameters.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableTypeApi;
import com.quaralia.dxp.doman.DxpModelFlowInfo;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodelfloweditaction")
@Scope("request")
public class DxpModelFlowEditAction extends BaseController
{

    private String flowName;
    private String flowGuid;
    private String nodeGuid;
    private String livyPath;
    private String hivedsid;
    private String prestodsid;
    private String groupGuid;
    private String describeinfo; // 描述
    private String modelType;

    /**
     * These config defaults are replaced by the stored values when pageLoad finds the record.
     */
    private int xms = Integer.parseInt(ConfigUtil.getConfigValue("xms"));
    private int xmx = Integer.parseInt(ConfigUtil.getConfigValue("xmx"));
    private String hdpType;

    /**
     * The record being edited, shared by all save methods. After pageLoad it is never null,
     * because a blank instance is created when no record matches.
     */
    private DxpModelFlowInfo flowInfo;
    private final DxpDevelopmentModelFlowApi modelapi;
    private final DxpModelTableTypeApi modelTypeApi;
    @Autowired
    private IDataSourceService dsService;

    @Autowired
    private DataSourceExtendInfoApi dsExtendApi;

    public DxpModelFlowEditAction(DxpDevelopmentModelFlowApi modelapi, DxpModelTableTypeApi modelTypeApi) {
        this.modelapi = modelapi;
        this.modelTypeApi = modelTypeApi;
    }

    @Override
    public void pageLoad() {
        flowGuid = this.getRequestParameter("flowGuid");
        flowInfo = modelapi.getDxpFlowInfoByFlowGuid(flowGuid);
        if (flowInfo != null) {
            flowName = flowInfo.getFlowName();
            // The ids are held as strings for the page selectors. save later parses prestodsid
            // back with Long.parseLong.
            hivedsid = String.valueOf(flowInfo.getHiveDsid());
            prestodsid = String.valueOf(flowInfo.getPrestoDsId());
            xms = flowInfo.getXms();
            xmx = flowInfo.getXmx();
            nodeGuid = flowInfo.getNodeGuid();
            groupGuid = flowInfo.getGroupGuid();
            describeinfo = flowInfo.getDscribeinfo();
            this.modelType = flowInfo.getFlowType();
        }
        else {
            // A blank instance lets the save methods run on an object, but it carries no row guid
            // from storage.
            flowInfo = new DxpModelFlowInfo();
        }
    }

    /**
     * Writes the form fields onto the loaded record and calls updateFlowInfo. As on the add page,
     * the Hive id comes from the Presto-Hive relation rather than from hivedsid. prestodsid is
     * parsed outside the try, so a non-numeric value throws instead of reaching the error
     * callback.
     */
    public void save() {
        flowInfo.setFlowName(flowName);
        flowInfo.setLivyPath(livyPath);
        flowInfo.setNodeGuid(nodeGuid);
        flowInfo.setXms(xms);
        flowInfo.setXmx(xmx);
        flowInfo.setBaseOuGuid(this.userSession.getBaseOUGuid());
        flowInfo.setOuGuid(this.userSession.getOuGuid());
        flowInfo.setGroupGuid(groupGuid);
        flowInfo.setDscribeinfo(describeinfo);
        // Other flow types keep the publish status that was loaded.
        if ("2".equals(flowInfo.getFlowType())) { // 指导模型开发将发布状态变更为需要发布状态
            flowInfo.setPublishStatus(1);
        }
        DxpPrestoHiveRelate hiveRelate = dsExtendApi.getPrestoHiveRelateByPrestoDsid(Long.parseLong(prestodsid));
        if (hiveRelate != null) {
            flowInfo.setHiveDsid(Integer.parseInt(String.valueOf(hiveRelate.getHivedsid())));
        }
        String result = "";
        try {
            // An update failure is reported through the error callback with the exception message.
            // The operation log is written only after the call returns.
            result = modelapi.updateFlowInfo(flowInfo, null);
            insertOperateLog("增加", "Hive数据开发", this.userSession.getDisplayName() + "新建了hive数仓开发流程：" + flowName + ",结果：" + result,
                    "dxp_sheduler");
            this.addCallbackParam("result", result);
        } catch (Exception e) {
            this.addCallbackParam("error", e.getMessage());
        }
    }

    /**
     * Prepares flowInfo exactly like save, then publishes instead of updating, passing the
     * flowGuid read during pageLoad. The result callback is the fixed text success whenever
     * publishGuideModelJob returns without throwing.
     */
    public void saveGuideModel() {
        flowInfo.setFlowName(flowName);
        flowInfo.setLivyPath(livyPath);
        flowInfo.setNodeGuid(nodeGuid);
        flowInfo.setXms(xms);
        flowInfo.setXmx(xmx);
        flowInfo.setBaseOuGuid(this.userSession.getBaseOUGuid());
        flowInfo.setOuGuid(this.userSession.getOuGuid());
        flowInfo.setGroupGuid(groupGuid);
        flowInfo.setDscribeinfo(describeinfo);
        if ("2".equals(flowInfo.getFlowType())) { // 指导模型开发将发布状态变更为需要发布状态
            flowInfo.setPublishStatus(1);
        }
        DxpPrestoHiveRelate hiveRelate = dsExtendApi.getPrestoHiveRelateByPrestoDsid(Long.parseLong(prestodsid));
        if (hiveRelate != null) {
            flowInfo.setHiveDsid(Integer.parseInt(String.valueOf(hiveRelate.getHivedsid())));
        }
        try {
            modelapi.publishGuideModelJob(flowGuid, flowName, flowInfo);
            insertOperateLog("增加", "Hive数据开发",
                    this.userSession.getDisplayName() + "新建了hive数仓开发流程：" + flowName + ",结果：" + "成功", "dxp_sheduler");
            this.addCallbackParam("result", "success");
        } catch (Exception e) {
            this.addCallbackParam("error", e.getMessage());
        }
    }

    /**
     * Saves a copy as a new flow. The clone gets a fresh UUID and the given type, so the loaded
     * record itself is not changed. The new guid goes back as modelGuid so the page can open the
     * copy. There is no exception handling here, so a failing create propagates to the caller.
     */
    public void othersave(String type, String historyGuid) {
        String result = "success";
        DxpModelFlowInfo otherInfo = (DxpModelFlowInfo) flowInfo.clone();
        otherInfo.setRowGuid(UUID.randomUUID().toString());
        otherInfo.setFlowType(type);
        otherInfo.setFlowName(flowName);
        otherInfo.setGroupGuid(groupGuid);
        otherInfo.setDscribeinfo(describeinfo);
        result = modelapi.createFlowInfo(otherInfo, null);
        insertOperateLog("增加", "数据建模", this.userSession.getDisplayName() + "新建了数据建模流程：" + flowName + ",结果：" + result,
                "dxp_sheduler");
        this.addCallbackParam("result", result);
        this.addCallbackParam("modelGuid", otherInfo.getRowGuid());
    }

    /**
     * Updates the loaded record's type, name, group and description in place. On failure the
     * result becomes the failure prefix plus the exception message, and that message is also sent
     * as error. The log is written in both cases, for example ending in 结果：保存失败！ followed by the
     * message.
     */
    public void save2(String type) {
        String result = "";
        try {
            flowInfo.setFlowType(type);
            flowInfo.setFlowName(flowName);
            flowInfo.setGroupGuid(groupGuid);
            flowInfo.setDscribeinfo(describeinfo);
            result = modelapi.updateFlowInfo(flowInfo, null);
        } catch (Exception e) {
            e.printStackTrace();
            result = "保存失败！" + e.getMessage();
            this.addCallbackParam("error", e.getMessage());
        }
        insertOperateLog("增加", "数据建模", this.userSession.getDisplayName() + "更新了数据建模流程：" + flowName + ",结果：" + result,
                "dxp_sheduler");
        this.addCallbackParam("result", result);
    }

    /**
     * Hive choices come from all hive2 sources through the frame data-source service, with no node
     * filter. getPrestoDs, by contrast, filters presto sources by the current nodeGuid.
     */
    public List<SelectItem> getHiveDs() {
        List<SelectItem> list = new ArrayList<>();
        List<DataSource> dsList = dsService.listDataSource("hive2");
        for (DataSource dataSource : dsList) {
            list.add(new SelectItem(dataSource.getDsID(), dataSource.getDsName()));
        }
        return list;
    }

    public List<SelectItem> getPrestoDs() {
        List<SelectItem> list = new ArrayList<>();
        List<ViewDataSource> dsList = dsExtendApi.getDataSourceByNodeGuidAndType(nodeGuid, "presto");
        for (ViewDataSource dataSource : dsList) {
            list.add(new SelectItem(dataSource.getDsID(), dataSource.getDsName()));
        }
        return list;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getFlowGuid() {
        return flowGuid;
    }

    public void setFlowGuid(String flowGuid) {
        this.flowGuid = flowGuid;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getLivyPath() {
        return livyPath;
    }

    public void setLivyPath(String livyPath) {
        this.livyPath = livyPath;
    }

    public int getXms() {
        return xms;
    }

    public void setXms(int xms) {
        this.xms = xms;
    }

    public int getXmx() {
        return xmx;
    }

    public void setXmx(int xmx) {
        this.xmx = xmx;
    }

    public String getHdpType() {
        return hdpType;
    }

    public void setHdpType(String hdpType) {
        this.hdpType = hdpType;
    }

    public String getHivedsid() {
        return hivedsid;
    }

    public void setHivedsid(String hivedsid) {
        this.hivedsid = hivedsid;
    }

    public String getPrestodsid() {
        return prestodsid;
    }

    public void setPrestodsid(String prestodsid) {
        this.prestodsid = prestodsid;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

    public DxpModelFlowInfo getFlowInfo() {
        return flowInfo;
    }

    public void setFlowInfo(DxpModelFlowInfo flowInfo) {
        this.flowInfo = flowInfo;
    }

    public String getDescribeinfo() {
        return describeinfo;
    }

    public void setDescribeinfo(String describeinfo) {
        this.describeinfo = describeinfo;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

}
