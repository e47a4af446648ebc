/*
 * Backs the page that creates a new data-modelling flow record, with request scope so each request
 * starts with fresh field state. pageLoad keeps the flow's row guid fixed across postbacks, and
 * the bound fields are filled from the form. save builds a DxpModelFlowInfo from those fields,
 * looks up the linked Hive source from the chosen Presto source and passes the record to
 * createFlowInfo. save2 builds a demo flow without form input: it takes the node and Presto source
 * from system configuration and returns either an error text or the new guid. The remaining
 * getters feed the page's data-source, week-day and layout selectors.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DxpModelFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodelflowaddaction")
@Scope("request")
public class DxpModelFlowAddAction extends BaseController
{

    private String flowName;
    private String flowGuid;
    private String nodeGuid;
    private String livyPath;
    private String hivedsid;
    private String prestodsid;
    private String groupId;
    private String modelType;

    /**
     * Heap sizes are read from the config keys xms and xmx when the bean is built. A missing or
     * non-numeric value makes Integer.parseInt throw, and the action cannot be created. The page
     * may overwrite both values through the setters.
     */
    private int xms = Integer.parseInt(ConfigUtil.getConfigValue("xms"));
    private int xmx = Integer.parseInt(ConfigUtil.getConfigValue("xmx"));
    private String hdpType;
    private final DxpDevelopmentModelFlowApi modelapi;
    private final DataSourceExtendInfoApi dsExtendApi;

    /**
     * Read only by save2, to look up the DwDatasourceName system parameter.
     */
    @Autowired
    private IConfigService configService;

    public DxpModelFlowAddAction(DataSourceExtendInfoApi dsExtendApi, DxpDevelopmentModelFlowApi modelapi) {
        this.dsExtendApi = dsExtendApi;
        this.modelapi = modelapi;
    }

    @Autowired
    private DxpNodeApi nodeApi;

    /**
     * Keeps one guid per page. The first load creates a random UUID and stores it in view data,
     * and each postback reads it back. save therefore stores the record under the same guid the
     * client already got through the flowGuid callback parameter. groupid is read from the request
     * on every load.
     */
    @Override
    public void pageLoad() {
        if (!isPostback()) {
            flowGuid = UUID.randomUUID().toString();
            this.addViewData("flowGuid", flowGuid);
        }
        else {
            flowGuid = this.getViewData("flowGuid");
        }
         this.addCallbackParam("flowGuid", flowGuid);
        groupId = this.getRequestParameter("groupid");
    }

    /**
     * 保存方法
     * 
     */
    public void save() {
        DxpModelFlowInfo flowInfo = new DxpModelFlowInfo();
        flowInfo.setRowGuid(flowGuid);
        flowInfo.setNodeGuid(nodeGuid);
        flowInfo.setFlowName(flowName);
        flowInfo.setLivyPath(livyPath);
        flowInfo.setXms(xms);
        flowInfo.setXmx(xmx);
        flowInfo.setHdpType(hdpType);
        flowInfo.setFlowType(modelType);
        // prestodsid must be a numeric string. Null or text such as "abc" throws
        // NumberFormatException here, outside the try, before anything is created.
        flowInfo.setPrestoDsId(Integer.parseInt(prestodsid));
        // The Hive source is not taken from the form. It is looked up from the Presto-Hive
        // relation, and when no relation exists the Hive id stays unset.
        DxpPrestoHiveRelate hiveRelate = dsExtendApi.getPrestoHiveRelateByPrestoDsid(Long.parseLong(prestodsid));
        if (hiveRelate != null) {
            flowInfo.setHiveDsid(Integer.parseInt(String.valueOf(hiveRelate.getHivedsid())));
        }
        // Every record created here gets generate status 1 and publish status 0.
        flowInfo.setGenerateStatus(1);
        flowInfo.setPublishStatus(0);
        flowInfo.setGenerateDate(new Date());
        flowInfo.setBaseOuGuid(this.userSession.getBaseOUGuid());
        flowInfo.setOuGuid(this.userSession.getOuGuid());
        flowInfo.setGroupGuid(groupId);
        flowInfo.setUserGuid(userSession.getUserGuid());
        String result = "";
        // Only the create call and the logging are inside the try. On an exception the stack trace
        // is printed and no result callback is added, so the page gets no result.
        try {
            result = modelapi.createFlowInfo(flowInfo, null);
            insertOperateLog("增加", "数据建模", this.userSession.getDisplayName() + "新建了数据建模流程：" + flowName + ",结果：" + result,
                    "dxp_sheduler");
            this.addCallbackParam("result", result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a demo flow of the given type without form input. The checks run in order, and the
     * first failure returns its message text instead of a guid: no main node, a blank
     * DwDatasourceName parameter, no data source with that name, or a source whose type is not
     * presto (compared ignoring case). On success the new row guid is returned, so callers can
     * only tell success from failure by the returned text.
     */
    public String save2(String type) {
        // 新建
        DxpModelFlowInfo flowInfo = new DxpModelFlowInfo();
        flowInfo.setFlowType(type);	
        // The name is the demo prefix plus a 14-digit yyyyMMddHHmmss timestamp. Two calls in the
        // same second get the same name but different guids.
        flowInfo.setFlowName("演示模型" + EpointDateUtil.getCurrentDate("yyyyMMddHHmmss"));
        flowInfo.setRowGuid(UUID.randomUUID().toString());
        DxpNode node = nodeApi.getMainNode();
        if (node == null) {
            return "创建失败！节点域未配置，请联系管理员配置！";
        }
        flowInfo.setNodeGuid(node.getRowguid());
        flowInfo.setXms(this.xms);
        flowInfo.setXmx(this.xmx);
        flowInfo.setHdpType(hdpType);
        String dwDatasourceName = configService.getFrameConfigValue("DwDatasourceName");
        if (StringUtil.isBlank(dwDatasourceName)) {
            return "创建失败！系统参数未配置，请联系管理员配置！参数名：DwDatasourceName";
        }
        // Passes null as the node guid, so only the configured name is given to the lookup.
        ViewDataSource vDs = dsExtendApi.getDsInfoByNodeGuidAndDsName(null, dwDatasourceName);
        if (vDs == null) {
            return "创建失败！系统参数配置数据源未找到，请联系管理员检查！参数名：DwDatasourceName";
        }
        if (!"presto".equalsIgnoreCase(vDs.getDsType())) {
            return "创建失败！系统参数配置数据源不是presto数据源，请联系管理员检查！参数名：DwDatasourceName";
        }
        // The data source id is narrowed from its Long form to an int for the Presto id.
        flowInfo.setPrestoDsId(vDs.getDsID().intValue());
        DxpPrestoHiveRelate hiveRelate = dsExtendApi.getPrestoHiveRelateByPrestoDsid(vDs.getDsID());
        if (hiveRelate != null) {
            flowInfo.setHiveDsid(Integer.parseInt(String.valueOf(hiveRelate.getHivedsid())));
        }
        flowInfo.setPublishStatus(0);
        flowInfo.setGenerateDate(new Date());
        flowInfo.setBaseOuGuid(this.userSession.getBaseOUGuid());
        flowInfo.setOuGuid(this.userSession.getOuGuid());
        flowInfo.setUserGuid(userSession.getUserGuid());
        // Any result other than the exact text "success" goes back to the caller unchanged, and no
        // operation log is written.
        String result = modelapi.createFlowInfo(flowInfo, null);
        if (!"success".equals(result)) {
            return result;
        }
        insertOperateLog("增加", "数据建模", this.userSession.getDisplayName() + "新建了数据建模流程：" + flowInfo.getFlowName() + ",结果：" + result,
                "dxp_sheduler");
        return flowInfo.getRowGuid();
    }

    /**
     * Falls back to "picture" when the modelcenterclass config value is blank.
     */
    public String getModelCenterClass() {
        String modelcenterclass = ConfigUtil.getConfigValue("modelcenterclass");
        if (StringUtil.isBlank(modelcenterclass)) {
            modelcenterclass = "picture";
        }
        return modelcenterclass;
    }

    /**
     * Lists the hive2 sources for the current nodeGuid as select items, with the source id as the
     * value and the source name as the text. getPrestoDs does the same for presto sources.
     */
    public List<SelectItem> getHiveDs() {
        List<SelectItem> list = new ArrayList<>();
        List<ViewDataSource> dsList = dsExtendApi.getDataSourceByNodeGuidAndType(nodeGuid, "hive2");
        for (ViewDataSource dataSource : dsList) {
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

    /**
     * Values 0 to 6 follow array order: 0 is Sunday and 6 is Saturday.
     */
    public List<SelectItem> getWeekDayCombobox() {
        String[] items = new String[] { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
        List<SelectItem> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            result.add(new SelectItem(i, items[i]));
        }
        return result;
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

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

}
