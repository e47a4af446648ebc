/*
 * Serves the model-design page. pageLoad reads the flow record named by the flowGuid request
 * parameter into per-request fields such as modelGuid, modelFlow and flowName. Nearly every later
 * action reads those fields, so pageLoad must have run in the same request first. Step, hop, SQL
 * and preview actions work on the ModelTransMeta held in DxpDevelopmentCache.hiveJobList under
 * modelGuid, which initCache fills on the first page load. The menu builders turn table lists and
 * component groups into nested maps or JSON for the palette. runFLow either submits a JSON DAG to
 * an algorithm service and polls it, or runs the SQL of output steps. Progress reaches the browser
 * through log(), which pushes messages keyed by sessionId plus modelGuid.
 */
package com.quaralia.dxp.action.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpModelFlowInfo;
import com.quaralia.dxp.doman.DxpModelSubassembly;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.AlgorithmModelUtil;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.GetEdcDataUtil;
import com.quaralia.dxp.util.GetEianalyseDataUtil;
import com.quaralia.dxp.util.HttpClientUtil;
import com.quaralia.dxp.websocket.DxpPushKettleLog;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.third.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模型设计
 **/
@RestController("dxpmodeldesignjobaction")
@Scope("request")
public class DxpModelDesignJobAction extends BaseController
{
    /**
     * Main service for model flows: it loads and saves flow records, builds steps and hops in the
     * cached meta, and runs and publishes flows.
     */
    private final DxpDevelopmentModelFlowApi api;

    /**
     * Used for rights checks and for the DxpFlowInfo record that keeps an algorithm run's runguid
     * and operate date.
     */
    private final DxpFlowInfoApi flowApi;

    /**
     * Supplies the component groups and the components, filtered by rights, that appear in the
     * palette.
     */
    private final DxpDevelopSubassemblyApi subassemblyApi;

    private final DxpSchedulerLogApi schedulerLogApi;

    /**
     * Lists warehouse tables, files and modelling-result tables, filtered by user, OU, roles and
     * admin flag.
     */
    @Autowired
    private DxpModelTableImportInfoApi modelTableApi;

    /**
     * Resolves data sources and pairs a Presto data source with its Hive data source.
     */
    @Autowired
    private DataSourceExtendInfoApi dsExtendApi;

    /**
     * Taken from the flowGuid request parameter. It is the cache key in DxpDevelopmentCache and
     * part of the push-message recipient key.
     */
    private String modelGuid;

    private String flowName;

    /**
     * Flow record loaded in pageLoad. getDesignData, saveData and publishJob reload it, so after
     * those calls it reflects the stored state.
     */
    private DxpModelFlowInfo modelFlow;

    /**
     * HTTP session id. Joined with modelGuid it forms the channel key used by log() and passed to
     * runOutFlow, so messages reach only this session's view of this flow.
     */
    private String sessionId;

    private String hdpType;

    private String livyPath;

    private String designInfo;

    /**
     * Text form of the top-level "property" entry in the flow's config JSON. It stays null when
     * the config is blank or has no such entry.
     */
    private String property;

    private int xms;

    private int xmx;

    /**
     * Four services arrive through the constructor and the other two by field injection, so all
     * six are set before any action runs.
     */
    public DxpModelDesignJobAction(DxpDevelopmentModelFlowApi api, DxpSchedulerLogApi schedulerLogApi,
            DxpFlowInfoApi flowApi, IAttachService attachApi, DxpDevelopSubassemblyApi subassemblyApi)
    {
        this.api = api;
        this.flowApi = flowApi;
        this.subassemblyApi = subassemblyApi;
        this.schedulerLogApi = schedulerLogApi;
    }

    /**
     * Copies flow metadata into fields and sends it to the page as callback parameters. Every
     * other action relies on modelGuid, modelFlow and flowName set here.
     */
    public void pageLoad()
    {
        sessionId = request.getSession().getId();
        modelGuid = this.getRequestParameter("flowGuid");

        if (StringUtil.isNotBlank(modelGuid))
        {
            modelFlow = api.getDxpFlowInfoByFlowGuid(modelGuid);
            flowName = modelFlow.getFlowName();
            hdpType = modelFlow.getHdpType();
            livyPath = modelFlow.getLivyPath();

            String flowConfig = modelFlow.getFlowConfig();
            if (StringUtil.isNotBlank(flowConfig))
            {
                // The config is parsed only to read its top-level "property" key. toString turns a
                // nested object into its string form, not a structured value.
                Record record = JsonUtil.jsonToObject(flowConfig, Record.class);
                if (null != record && null != record.get("property"))
                {
                    property = record.get("property").toString();
                }
            }

            xms = modelFlow.getXms();
            xmx = modelFlow.getXmx();
        }
        // The cache is initialised only on the first, non-postback load that carries a flow id.
        // Later postbacks keep working on the meta that initJobCache placed in
        // DxpDevelopmentCache.
        if (!isPostback() && StringUtil.isNotBlank(modelGuid))
        {
            // 初始化流程缓存
            initCache(modelFlow);
        }
        this.addCallbackParam("nodeGuid", modelFlow.getNodeGuid());
        this.addCallbackParam("flowName", flowName);
        this.addCallbackParam("contextPath", getRequestContextPath());
        this.addCallbackParam("flowGuid", modelGuid);
        this.addCallbackParam("sessionId", sessionId);
        this.addCallbackParam("property", property);
        this.addCallbackParam("livyPath", livyPath);
        this.addCallbackParam("xms", xms);
        this.addCallbackParam("xmx", xmx);
        this.addCallbackParam("hdpType", hdpType);
        this.addCallbackParam("dsId", modelFlow.getHiveDsid());
        this.addCallbackParam("prestoDsId", modelFlow.getPrestoDsId());
        this.addCallbackParam("userName", userSession.getDisplayName());
        this.addCallbackParam("flowType", modelFlow.getFlowType());
    }

    /**
     * Adds a per-flow rights check on top of the base authorisation. A non-blank base result is
     * returned unchanged. Otherwise non-admins must pass checkModelFlowRight for the flowGuid with
     * their OU and base OU, and a failure returns the denial message.
     */
    @Override
    public String authorize(String cmd)
    {
        String result = super.authorize(cmd);
        if (StringUtil.isBlank(result))
        {
            String rowGuid = this.getRequestParameter("flowGuid");
            if (!userSession.isAdmin() && !flowApi.checkModelFlowRight(rowGuid, userSession.getOuGuid(),
                    userSession.getBaseOUGuid()))
            {
                result = "当前用户没有权限访问该信息！";
            }
        }
        return result;
    }

    /**
     * Builds the left palette as nested maps. The first entry lists data sources, and its content
     * depends on the flow type. After it comes one entry for each component group whose plugin
     * type is "model".
     */
    public Record getLeftMenu()
    {
        Record record = new Record();
        // 左侧菜单
        List<Map<String, Object>> navList = new ArrayList<>();

        Map<String, Object> transMap = new HashMap<>();
        Map<String, Object> typetitle = new HashMap<String, Object>();
        List<Map<String, Object>> transList = new ArrayList<>();
        List<Map<String, Object>> typeList = new ArrayList<>();
        transMap.put("name", "数据来源");
        transMap.put("typeicon", "images/add-icon/input.png");

        Map<String, Object> flowMap = new HashMap<>();
        List<TableBasicInfo> tableList = null;
        // Flow type "3" takes tables from GetEdcDataUtil for the current user. Type "4" takes
        // tables from GetEianalyseDataUtil by the flow's Presto ds id. Any other type loads three
        // lists from modelTableApi, keyed by the Hive source paired with that Presto source.
        if ("3".equals(modelFlow.getFlowType()))
        {
            GetEdcDataUtil util = new GetEdcDataUtil();
            tableList = util.getHasRightTable("0", userSession.getUserGuid(), "", "");
            typeList.add(getTypeTitle("", tableList));
        }
        else if ("4".equals(modelFlow.getFlowType()))
        {
            GetEianalyseDataUtil util = new GetEianalyseDataUtil();
            tableList = util.getHasRightTable(String.valueOf(modelFlow.getPrestoDsId()));
            typeList.add(getTypeTitle("", tableList));
        }
        else
        {
            // Going through String.valueOf lets the id parse to Long whatever numeric type the
            // getter returns. A null id becomes "null" and fails to parse.
            Long prestoDsId = Long.parseLong(String.valueOf(modelFlow.getPrestoDsId()));
            DxpPrestoHiveRelate hiveRelate = dsExtendApi.getPrestoHiveRelateByPrestoDsid(prestoDsId);

            List<Record> datalist = modelTableApi.getDataTable(hiveRelate.getHivedsid(), prestoDsId,
                    userSession.getUserGuid(), userSession.getOuGuid(), userSession.getUserRoles(),
                    userSession.isAdmin());
            typeList.add(getTypeTitleByRecord("数据仓库", datalist));

            List<Record> filelist = modelTableApi.getDataFile(hiveRelate.getHivedsid(), prestoDsId,
                    userSession.getUserGuid(), userSession.getOuGuid(), userSession.getUserRoles(),
                    userSession.isAdmin());
            typeList.add(getTypeTitleByRecord("我的文件", filelist));

            List<Record> modellist = modelTableApi.getDataResultTable(hiveRelate.getHivedsid(), prestoDsId,
                    userSession.getUserGuid(), userSession.getOuGuid(), userSession.getUserRoles(),
                    userSession.isAdmin());
            typeList.add(getTypeTitleByRecord("建模结果", modellist));
        }

        transMap.put("typetitle", typeList);
        navList.add(transMap);
        record.put("navList", navList);

        // Groups whose plugin type is not "model" (compared case-insensitively) are skipped and
        // get no palette entry.
        List<DxpSubassemblyGroup> groupList = subassemblyApi.getDxpSubassemblyGroupList("model", "");
        for (DxpSubassemblyGroup dxpSubassemblyGroup : groupList)
        {
            transMap = new HashMap<>();
            typeList = new ArrayList<>();
            transMap.put("name", dxpSubassemblyGroup.getGroupName());
            transMap.put("typeicon", dxpSubassemblyGroup.getTypeIcon());
            flowMap = null;
            if ("model".equalsIgnoreCase(dxpSubassemblyGroup.getPluginType()))
            {
                List<DxpModelSubassembly> subassemblyList = subassemblyApi.getDxpModelSubassemblyWithRight(
                        userSession.getOuGuid(), userSession.isAdmin(), dxpSubassemblyGroup.getRowGuid(), "", 1, 0, 0);
                // "可视组件" components are listed flat under a single untitled typetitle. Any other
                // group with no components still gets a nav entry with an empty typetitle list.
                // Every remaining group is split by group type below.
                if (subassemblyList == null || subassemblyList.isEmpty()
                        || "可视组件".equals(dxpSubassemblyGroup.getGroupName()))
                {
                    if ("可视组件".equals(dxpSubassemblyGroup.getGroupName()))
                    {
                        transList = new ArrayList<>();
                        for (DxpModelSubassembly dxpSubassembly : subassemblyList)
                        {
                            flowMap = new HashMap<>();
                            flowMap.put("name", dxpSubassembly.getPluginName());
                            flowMap.put("guid", dxpSubassembly.getRowGuid());
                            flowMap.put("iconsmall", dxpSubassembly.getIconSmall());
                            flowMap.put("icon", dxpSubassembly.getIcon());
                            flowMap.put("url", dxpSubassembly.getUrl());

                            if ("数据目标".equals(dxpSubassemblyGroup.getGroupName()))
                            {
                                flowMap.put("maxLinks", "0");
                            }
                            else
                            {
                                flowMap.put("maxLinks", "");
                            }
                            // A negative maxInputLinks is sent as an empty string. Zero and
                            // positive limits are sent as numbers.
                            if (dxpSubassembly.getMaxInputLinks() < 0)
                            {
                                flowMap.put("maxInputLinks", "");
                            }
                            else
                            {
                                flowMap.put("maxInputLinks", dxpSubassembly.getMaxInputLinks());
                            }

                            flowMap.put("type", dxpSubassembly.getClassPath());
                            flowMap.put("introduce", dxpSubassembly.getIntroduce());
                            flowMap.put("grouptype", dxpSubassembly.getGroupType());
                            flowMap.put("modeltype", dxpSubassembly.getModelType());
                            transList.add(flowMap);
                        }
                        typetitle = new HashMap<String, Object>();
                        typetitle.put("list", transList);
                        typetitle.put("hasChild", false);
                        typeList.add(typetitle);
                    }
                }
                else
                {
                    // Makes one bucket for each type in MODEL_GROUP_TYPE_LIST, in list order, and
                    // each bucket becomes a typetitle even when empty. Components whose group type
                    // is not in the list appear in no bucket.
                    for (String modelgrouptype : EpointBoosterConstant.MODEL_GROUP_TYPE_LIST)
                    {
                        transList = new ArrayList<>();
                        for (DxpModelSubassembly dxpSubassembly : subassemblyList)
                        {
                            if (modelgrouptype.equals(dxpSubassembly.getGroupType()))
                            {
                                flowMap = new HashMap<>();
                                flowMap.put("name", dxpSubassembly.getPluginName());
                                flowMap.put("guid", dxpSubassembly.getRowGuid());
                                flowMap.put("iconsmall", dxpSubassembly.getIconSmall());
                                flowMap.put("icon", dxpSubassembly.getIcon());
                                flowMap.put("url", dxpSubassembly.getUrl());

                                flowMap.put("modeltype", dxpSubassembly.getModelType());

                                // The "数据目标" group is the only one whose items get maxLinks "0".
                                // All other groups send an empty string.
                                if ("数据目标".equals(dxpSubassemblyGroup.getGroupName()))
                                {
                                    flowMap.put("maxLinks", "0");
                                }
                                else
                                {
                                    flowMap.put("maxLinks", "");
                                }
                                if (dxpSubassembly.getMaxInputLinks() < 0)
                                {
                                    flowMap.put("maxInputLinks", "");
                                }
                                else
                                {
                                    flowMap.put("maxInputLinks", dxpSubassembly.getMaxInputLinks());
                                }

                                flowMap.put("type", dxpSubassembly.getClassPath());
                                flowMap.put("introduce", dxpSubassembly.getIntroduce());
                                flowMap.put("grouptype", dxpSubassembly.getGroupType());
                                transList.add(flowMap);
                            }
                        }
                        typetitle = new HashMap<String, Object>();
                        typetitle.put("list", transList);
                        // A title comes from MODEL_GROUP_TYPE_MAP[groupName][type] only for
                        // non-empty buckets outside "数据目标". That map must hold an entry for every
                        // such group name and type that occurs. The "数据目标" buckets and empty
                        // buckets get hasChild false and no title.
                        if (!transList.isEmpty() && !"数据目标".equals(dxpSubassemblyGroup.getGroupName()))
                        {
                            typetitle.put("hasChild", true);
                            typetitle.put("title", EpointBoosterConstant.MODEL_GROUP_TYPE_MAP
                                    .get(dxpSubassemblyGroup.getGroupName()).get(modelgrouptype));
                        }
                        else
                        {
                            typetitle.put("hasChild", false);
                        }
                        typeList.add(typetitle);
                    }
                }
                transMap.put("typetitle", typeList);
                navList.add(transMap);
            }
        }
        record.put("navList", navList);
        return record;
    }

    /**
     * A reduced palette. Data sources always come from GetEianalyseDataUtil whatever the flow
     * type, only the "数据组件" group is included, and every item gets maxLinks "".
     */
    public Record getEiaLeftMenu()
    {
        Record record = new Record();
        // 左侧菜单
        List<Map<String, Object>> navList = new ArrayList<>();

        Map<String, Object> transMap = new HashMap<>();
        Map<String, Object> typetitle = new HashMap<String, Object>();
        List<Map<String, Object>> transList = new ArrayList<>();
        List<Map<String, Object>> typeList = new ArrayList<>();
        transMap.put("name", "数据来源");
        transMap.put("typeicon", "images/add-icon/input.png");

        Map<String, Object> flowMap = new HashMap<>();
        List<TableBasicInfo> tableList = null;
        GetEianalyseDataUtil util = new GetEianalyseDataUtil();
        tableList = util.getHasRightTable(String.valueOf(modelFlow.getPrestoDsId()));
        typeList.add(getTypeTitle("", tableList));

        transMap.put("typetitle", typeList);
        navList.add(transMap);
        record.put("navList", navList);

        List<DxpSubassemblyGroup> groupList = subassemblyApi.getDxpSubassemblyGroupList("model", "");
        for (DxpSubassemblyGroup dxpSubassemblyGroup : groupList)
        {
            transMap = new HashMap<>();
            typeList = new ArrayList<>();
            transMap.put("name", dxpSubassemblyGroup.getGroupName());
            transMap.put("typeicon", dxpSubassemblyGroup.getTypeIcon());
            flowMap = null;
            if ("model".equalsIgnoreCase(dxpSubassemblyGroup.getPluginType())
                    && "数据组件".equals(dxpSubassemblyGroup.getGroupName()))
            {
                List<DxpModelSubassembly> subassemblyList = subassemblyApi.getDxpModelSubassemblyWithRight(
                        userSession.getOuGuid(), userSession.isAdmin(), dxpSubassemblyGroup.getRowGuid(), "", 1, 0, 0);
                // A null or empty component list still adds the group's nav entry, with an empty
                // typetitle list.
                if (subassemblyList != null && !subassemblyList.isEmpty())
                {
                    for (String modelgrouptype : EpointBoosterConstant.MODEL_GROUP_TYPE_LIST)
                    {
                        transList = new ArrayList<>();
                        for (DxpModelSubassembly dxpSubassembly : subassemblyList)
                        {
                            if (modelgrouptype.equals(dxpSubassembly.getGroupType()))
                            {
                                flowMap = new HashMap<>();
                                flowMap.put("name", dxpSubassembly.getPluginName());
                                flowMap.put("guid", dxpSubassembly.getRowGuid());
                                flowMap.put("iconsmall", dxpSubassembly.getIconSmall());
                                flowMap.put("icon", dxpSubassembly.getIcon());
                                flowMap.put("url", dxpSubassembly.getUrl());

                                flowMap.put("maxLinks", "");

                                if (dxpSubassembly.getMaxInputLinks() < 0)
                                {
                                    flowMap.put("maxInputLinks", "");
                                }
                                else
                                {
                                    flowMap.put("maxInputLinks", dxpSubassembly.getMaxInputLinks());
                                }

                                flowMap.put("type", dxpSubassembly.getClassPath());
                                flowMap.put("introduce", dxpSubassembly.getIntroduce());
                                flowMap.put("grouptype", dxpSubassembly.getGroupType());
                                transList.add(flowMap);
                            }
                        }
                        typetitle = new HashMap<String, Object>();
                        typetitle.put("list", transList);
                        // Titles are looked up the same way as in getLeftMenu, so
                        // MODEL_GROUP_TYPE_MAP must have an entry for "数据组件" and for every
                        // non-empty type.
                        if (!transList.isEmpty())
                        {
                            typetitle.put("hasChild", true);
                            typetitle.put("title", EpointBoosterConstant.MODEL_GROUP_TYPE_MAP
                                    .get(dxpSubassemblyGroup.getGroupName()).get(modelgrouptype));
                        }
                        else
                        {
                            typetitle.put("hasChild", false);
                        }
                        typeList.add(typetitle);
                    }
                }
                transMap.put("typetitle", typeList);
                navList.add(transMap);
            }
        }
        record.put("navList", navList);
        return record;
    }

    /**
     * Builds the JSON for the tree-style palette. allList holds data sources. dataComponent,
     * aiComponent and visualComponent hold components by category. treeList holds a flat copy of
     * every component. menuInfo holds the count for each section.
     */
    public String getLeftJsonnew()
    {
        JSONObject result = new JSONObject();
        List<Record> allList = new ArrayList<>();
        Record menuInfo = new Record();
        List<Record> visualComponent = new ArrayList<>();

        List<Record> dataComponent = new ArrayList<>();

        List<Record> aiComponent = new ArrayList<>();

        List<Record> treeList = new ArrayList<>();

        // The Presto source here comes from the DwDatasourceName frame setting, not from the flow
        // record. Without the setting the call throws before anything is built. The lookup also
        // runs for flow types 3 and 4, which do not use it.
        String dwDatasourceName = configService.getFrameConfigValue("DwDatasourceName");
        if (StringUtil.isBlank(dwDatasourceName))
        {
            throw new RuntimeException(
                    "创建失败！Presto数据源相关系统参数未配置，请联系管理员配置！参数名：DwDatasourceName");
        }

        ViewDataSource vDs = dsExtendApi.getDsInfoByNodeGuidAndDsName(null, dwDatasourceName);
        DxpPrestoHiveRelate hiveRelate = dsExtendApi.getPrestoHiveRelateByPrestoDsid(vDs.getDsID());

        int tableComponentCount = 0;
        List<Record> datalist = new ArrayList<>();
        List<Record> filelist = new ArrayList<>();
        List<Record> modellist = new ArrayList<>();
        // Type "3" records also carry partionType. Type "4" records do not, and both become plain
        // "数据仓库" groups through parseRecord.
        if ("3".equals(modelFlow.getFlowType()))
        {
            GetEdcDataUtil util = new GetEdcDataUtil();
            List<TableBasicInfo> tableList = util.getHasRightTable("0", userSession.getUserGuid(), "", "");
            for (TableBasicInfo basicInfo : tableList)
            {
                Record record = new Record();
                record.put("text", basicInfo.getTableName());
                record.put("id", basicInfo.getTableGuid());
                record.put("sql_tablename", basicInfo.getSqlTableName());
                record.put("partionType", basicInfo.getStr("partionType"));
                datalist.add(record);
            }
            allList.add(parseRecord(datalist, "数据仓库", "数据仓库"));
        }
        else if ("4".equals(modelFlow.getFlowType()))
        {
            GetEianalyseDataUtil util = new GetEianalyseDataUtil();
            List<TableBasicInfo> tableList = util.getHasRightTable(String.valueOf(modelFlow.getPrestoDsId()));
            for (TableBasicInfo basicInfo : tableList)
            {
                Record record = new Record();
                record.put("text", basicInfo.getTableName());
                record.put("id", basicInfo.getTableGuid());
                record.put("sql_tablename", basicInfo.getSqlTableName());
                datalist.add(record);
            }
            allList.add(parseRecord(datalist, "数据仓库", "数据仓库"));
        }
        else
        {
            datalist = modelTableApi.getDataTable(hiveRelate.getHivedsid(), vDs.getDsID(), userSession.getUserGuid(),
                    userSession.getOuGuid(), userSession.getUserRoles(), userSession.isAdmin());
            allList.add(parseRecord(datalist, "数据仓库", "数据仓库"));
            filelist = modelTableApi.getDataFile(hiveRelate.getHivedsid(), vDs.getDsID(), userSession.getUserGuid(),
                    userSession.getOuGuid(), userSession.getUserRoles(), userSession.isAdmin());
            allList.add(parseRecord(filelist, "我的文件", "我的文件"));
            modellist = modelTableApi.getDataResultTable(hiveRelate.getHivedsid(), vDs.getDsID(),
                    userSession.getUserGuid(), userSession.getOuGuid(), userSession.getUserRoles(),
                    userSession.isAdmin());
            allList.add(parseRecord(modellist, "建模结果", "建模结果"));

        }
        // For types 3 and 4 the file and result lists stay empty, so the resource count is just
        // the table count. For example, 5 tables, 2 files and 3 results give 10 in the other
        // branch.
        tableComponentCount = datalist.size() + filelist.size() + modellist.size();

        result.put("allList", allList);
        result.put("myList", new JSONArray());

        List<DxpSubassemblyGroup> groupList = subassemblyApi.getDxpSubassemblyGroupList("model", "");
        List<Record> scList = new ArrayList<>();
        // Data and AI components share this map, keyed by group type. Which section a key ends up
        // in depends only on whether it appears in MODEL_DATA_GROUP_TYPE_MAP or in
        // MODEL_ALGORITHM_GROUP_TYPE_MAP, and a key in both maps would show in both sections.
        Map<String, List> componentMap = new HashMap<>();
        for (DxpSubassemblyGroup dxpSubassemblyGroup : groupList)
        {
            if ("model".equalsIgnoreCase(dxpSubassemblyGroup.getPluginType()))
            {
                List<DxpModelSubassembly> subassemblyList = subassemblyApi.getDxpModelSubassemblyWithRight(
                        userSession.getOuGuid(), userSession.isAdmin(), dxpSubassemblyGroup.getRowGuid(), "", 1, 0, 0);
                for (DxpModelSubassembly dxpModelSubassembly : subassemblyList)
                {
                    Record record = new Record();
                    record.put("children", new ArrayList<>());
                    // A random UUID is generated on every call, so component ids differ between
                    // requests and are only usable within one response.
                    record.put("id", UUID.randomUUID().toString());
                    record.put("designpage", dxpModelSubassembly.getUrl());
                    record.put("url", dxpModelSubassembly.getUrl());
                    record.put("name", dxpModelSubassembly.getPluginName());
                    record.put("sfname", dxpModelSubassembly.getPluginName());
                    record.put("type", dxpModelSubassembly.getClassPath());
                    record.put("icon", dxpModelSubassembly.getIcon());
                    record.put("catalogy",
                            EpointBoosterConstant.MODEL_DATA_GROUP_TYPE_MAP.get(dxpModelSubassembly.getGroupType()));
                    // In this JSON, maxLinks carries the component's max input links. A negative
                    // value becomes "".
                    if (dxpModelSubassembly.getMaxInputLinks() < 0)
                    {
                        record.put("maxLinks", "");
                    }
                    else
                    {
                        record.put("maxLinks", dxpModelSubassembly.getMaxInputLinks());
                    }
                    // Only these four group names are sorted into sections. A component from any
                    // other "model" group appears only in treeList.
                    if ("数据组件".equals(dxpSubassemblyGroup.getGroupName()))
                    {
                        record.put("category", "data");
                        List<Record> list = componentMap.get(dxpModelSubassembly.getGroupType());
                        if (list == null)
                        {
                            list = new ArrayList<>();
                        }
                        list.add(record);
                        componentMap.put(dxpModelSubassembly.getGroupType(), list);
                    }
                    else if ("数据目标".equals(dxpSubassemblyGroup.getGroupName()))
                    {
                        record.put("category", "data");
                        scList.add(record);
                    }
                    else if ("智能组件".equals(dxpSubassemblyGroup.getGroupName()))
                    {
                        record.put("category", "ai");
                        record.put("modeltype", dxpModelSubassembly.getModelType());
                        List<Record> list = componentMap.get(dxpModelSubassembly.getGroupType());
                        if (list == null)
                        {
                            list = new ArrayList<>();
                        }
                        list.add(record);
                        componentMap.put(dxpModelSubassembly.getGroupType(), list);
                    }
                    else if ("可视组件".equals(dxpSubassemblyGroup.getGroupName()))
                    {
                        record.put("category", "visual");
                        visualComponent.add(record);
                    }
                    // Every model component, whatever its group, also goes into treeList as a
                    // clone, so treeList entries are separate Record instances from those in the
                    // section lists.
                    treeList.add((Record) record.clone());
                }
            }
        }
        int dataComponentCount = 0;
        // Components are added only for group types that have at least one component.
        // dataComponentCount counts just those, so "component" in menuInfo excludes types missing
        // from the data map.
        for (Map.Entry<String, String> entry : EpointBoosterConstant.MODEL_DATA_GROUP_TYPE_MAP.entrySet())
        {
            if (componentMap.get(entry.getKey()) != null)
            {
                dataComponent.add(
                        parseRecord(componentMap.get(entry.getKey()), entry.getKey(), EpointBoosterConstant.MODEL_DATA_GROUP_TYPE_MAP));
                dataComponentCount += componentMap.get(entry.getKey()).size();
            }
        }
        // Data-target components are always added under id "3", with the label taken from the data
        // map, even when scList is empty.
        dataComponent.add(parseRecord(scList, "3", EpointBoosterConstant.MODEL_DATA_GROUP_TYPE_MAP));

        // Sorting parses each group id with getInt, so every key reaching these lists, "3"
        // included, must be numeric for the order to come out.
        dataComponent.sort(Comparator.comparing(obj -> obj.getInt("id")));
        result.put("dataComponent", dataComponent);
        // 菜单信息
        menuInfo.put("resource", tableComponentCount);
        menuInfo.put("component", dataComponentCount + scList.size());

        int aiComponentCount = 0;
        // Same grouping as the data section, but driven by the algorithm map. The AI count is the
        // total of components in types that map lists.
        for (Map.Entry<String, String> entry : EpointBoosterConstant.MODEL_ALGORITHM_GROUP_TYPE_MAP.entrySet())
        {
            if (componentMap.get(entry.getKey()) != null)
            {
                aiComponent.add(parseRecord(componentMap.get(entry.getKey()), entry.getKey(),
                        EpointBoosterConstant.MODEL_ALGORITHM_GROUP_TYPE_MAP));
                aiComponentCount += componentMap.get(entry.getKey()).size();
            }
        }
        aiComponent.sort(Comparator.comparing(obj -> obj.getInt("id")));
        result.put("aiComponent", aiComponent);
        // 菜单信息
        menuInfo.put("ai", aiComponentCount);

        result.put("visualComponent", visualComponent);
        // 菜单信息
        menuInfo.put("visual", visualComponent.size());

        result.put("treeList", treeList);
        result.put("menuInfo", menuInfo);
        return result.toJSONString();
    }

    /**
     * 初始化流程缓存
     * 
     * @param flowInfo
     */
    private void initCache(DxpModelFlowInfo flowInfo)
    {
        api.initJobCache(flowInfo);
    }

    /**
     * Turns TableBasicInfo rows into palette items that act as table-input steps: no upstream
     * links (maxInputLinks "0") and one outgoing link (maxLinks "1"). The guid is random on every
     * call. The partition fields pass through so preview can decide whether to add partition
     * filters.
     */
    private Map<String, Object> getTypeTitle(String title, List<TableBasicInfo> tableList)
    {
        Map<String, Object> flowMap = new HashMap<>();
        List<Map<String, Object>> transList = new ArrayList<>();
        for (TableBasicInfo tableBasicInfo : tableList)
        {
            flowMap = new HashMap<>();
            flowMap.put("name", tableBasicInfo.getTableName());
            flowMap.put("tablename", tableBasicInfo.getSqlTableName());
            flowMap.put("guid", UUID.randomUUID().toString());
            flowMap.put("tableid", String.valueOf(tableBasicInfo.getTableID()));
            flowMap.put("iconsmall", "images/add-icon/input.png");
            flowMap.put("icon", "images/icon/input-table.png");
            flowMap.put("url", "");

            flowMap.put("maxLinks", "1");
            flowMap.put("maxInputLinks", "0");
            flowMap.put("type", "com.quaralia.dxp.development.model.flow.steps.TableInputStep");
            flowMap.put("introduce", tableBasicInfo.getSqlTableName());
            flowMap.put("grouptype", "");
            flowMap.put("partionType", tableBasicInfo.getStr("partionType"));
            flowMap.put("isneedpartion", tableBasicInfo.getStr("isNeedPartion"));
            transList.add(flowMap);
        }
        Map<String, Object> typetitle = new HashMap<String, Object>();
        typetitle.put("title", title);
        typetitle.put("list", transList);
        typetitle.put("hasChild", false);
        return typetitle;
    }

    /**
     * Same item shape as getTypeTitle, but built from records with text, sql_tablename and id
     * keys. It carries no partition fields and marks the group hasChild true.
     */
    private Map<String, Object> getTypeTitleByRecord(String title, List<Record> tableList)
    {
        Map<String, Object> flowMap = new HashMap<>();
        List<Map<String, Object>> transList = new ArrayList<>();
        for (Record tableBasicInfo : tableList)
        {
            flowMap = new HashMap<>();
            flowMap.put("name", tableBasicInfo.get("text"));
            flowMap.put("tablename", tableBasicInfo.get("sql_tablename"));
            flowMap.put("guid", UUID.randomUUID().toString());
            flowMap.put("tableid", tableBasicInfo.get("id"));
            flowMap.put("iconsmall", "images/add-icon/input.png");
            flowMap.put("icon", "images/icon/input-table.png");
            flowMap.put("url", "");

            flowMap.put("maxLinks", "1");
            flowMap.put("maxInputLinks", "0");
            flowMap.put("type", "com.quaralia.dxp.development.model.flow.steps.TableInputStep");
            flowMap.put("introduce", tableBasicInfo.get("sql_tablename"));
            flowMap.put("grouptype", "");
            transList.add(flowMap);
        }
        Map<String, Object> typetitle = new HashMap<String, Object>();
        typetitle.put("title", title);
        typetitle.put("list", transList);
        typetitle.put("hasChild", true);
        return typetitle;
    }

    /**
     * 获取jsonData
     * 
     * @throws SQLException
     * @return String
     */
    public String getDesignData()
            throws SQLException
    {
        // Reloads the record so the returned config is the stored one and modelFlow is refreshed
        // for later calls in the same request.
        modelFlow = api.getDxpFlowInfoByFlowGuid(modelGuid);
        return modelFlow.getFlowConfig();

    }

    /**
     * 保存jsonData
     * 
     * @param designData
     * @return String
     */
    public String saveData(String designData)
    {
        String result = "";
        try
        {
            result = api.saveDxpFlowInfo(modelGuid, designData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.log("保存失败：" + e.getMessage());
        }
        modelFlow = api.getDxpFlowInfoByFlowGuid(modelGuid);
        insertOperateLog("增加", "模型开发",
                userSession.getDisplayName() + "保存模型，模型名称：" + modelFlow.getFlowName(), "DXP_MODEL_FLOW_INFO");
        return result;
    }

    /**
     * Copies a design into another flow after the same rights check authorize applies. The
     * parameter shadows the field, so the target is whatever guid is passed. The target's config
     * gets fresh node keys, and its public, generate and publish statuses are set to "0", 2 and 0.
     */
    public String otherSaveData(String modelGuid, String designData)
    {
        String result = "";
        if (!userSession.isAdmin() && !flowApi.checkModelFlowRight(modelGuid, userSession.getOuGuid(),
                userSession.getBaseOUGuid()))
        {
            return "当前用户没有权限访问该信息！";
        }
        DxpModelFlowInfo info = api.getDxpFlowInfoByFlowGuid(modelGuid);
        info.setFlowConfig(getMineConfig(designData));
        info.setIsPublic("0");
        info.setGenerateStatus(2);
        info.setPublishStatus(0);
        result = api.updateFlowInfo(info, null);
        insertOperateLog("增加", "模型开发",
                userSession.getDisplayName() + "另存模型，模型名称：" + modelFlow.getFlowName(), "DXP_MODEL_FLOW_INFO");
        return result;
    }

    /**
     * Gives each node in nodeDataArray a new UUID by replacing its key everywhere in the raw JSON
     * text. References elsewhere, such as link endpoints, follow along: key "n1" in a node and in
     * "from":"n1" both become the same new UUID. A blank config is returned as is.
     */
    private String getMineConfig(String config)
    {

        if (StringUtil.isNotBlank(config))
        {
            JSONObject jobject = JsonUtil.jsonToObject(config, JSONObject.class);
            JSONArray array = jobject.getJSONArray("nodeDataArray");
            for (int i = 0; i < array.size(); i++)
            {
                config = config.replaceAll(array.getJSONObject(i).getString("key"), UUID.randomUUID().toString());
            }
        }
        return config;
    }

    /**
     * 创建一个步骤
     * 
     * @param nodeData
     * @return Record
     */
    public Record createEasyStep(String nodeData)
    {
        Record record = new Record();
        String result = "1";
        String sql = "";
        try
        {
            ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(modelGuid);
            if (null == meta)
            {
                throw new RuntimeException("流程初始化失败");
            }
            Record r = JsonUtil.jsonToObject(nodeData, Record.class);
            String stepType = r.getStr("type");

            if (StringUtil.isNotBlank(stepType))
            {
                // 表输入组件
                if (StringUtil.isNotBlank(r.getStr("id")))
                {
                    ModelStepMeta step = api.createInputStep(r, modelGuid);
                    sql = step.getSql().get(0);
                }
                else
                {
                    api.createEasyStep(r, modelGuid);
                }
            }
            else
            {
                throw new RuntimeException("组件异常");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = e.getMessage();
        }
        record.put("result", result);
        record.put("sql", sql);
        return record;
    }

    /**
     * 创建一个关系
     * 
     * @param fromId
     * @param toId
     * @return String
     */
    public String createEasyJobHop(String fromId, String toId)
    {
        String result = "1";
        try
        {
            ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(modelGuid);
            if (null == meta)
            {
                throw new RuntimeException("流程初始化失败");
            }

            api.createEasyJobHop(fromId, toId, modelGuid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = e.getMessage();

        }
        return result;
    }

    /**
     * 获得最终执行SQL
     * 
     * @param designData
     */
    public List<String> getFinalSql(String designData)
    {
        List<String> result = new ArrayList<>();
        try
        {
            ModelTransMeta meta = api.createJobMeta(designData, modelGuid, flowName,
                    String.valueOf(modelFlow.getHiveDsid()), String.valueOf(modelFlow.getPrestoDsId()),
                    modelFlow.getFlowType());
            if (null == meta)
            {
                throw new RuntimeException("流程初始化失败");
            }
            result = meta.getFinalSQL();
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取某个步骤的执行SQL
     * 
     * @param designData
     * @return String
     */
    public String getAssemblyFinalSql(String designData)
    {
        String result = "";
        try
        {
            ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(modelGuid);
            if (null == meta)
            {
                throw new RuntimeException("流程初始化失败");
            }
            Record record = JsonUtil.jsonToObject(designData, Record.class);
            result = meta.findStepById(record.getStr("key")).getSql().get(0);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = e.getMessage();
        }
        return result;
    }

    /**
     * 获得表预览数据
     * 
     * @param designData
     * @param pageSize
     */
    public Record getTablePreView(String designData, String pageSize)
    {
        Record result = new Record();
        try
        {
            result.put("count", 0);
            if (StringUtil.isBlank(pageSize))
            {
                pageSize = "100";
            }
            // 行数只接受整数，避免拼入SQL
            pageSize = String.valueOf(Integer.parseInt(pageSize.trim()));

            Record r = JsonUtil.jsonToObject(designData, Record.class);
            this.log("步骤：[" + r.getStr("name") + "]开始获取预览数据");
            ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(modelGuid);
            if (null == meta)
            {
                throw new RuntimeException("流程初始化失败");
            }
            ModelStepMeta stepMeta = meta.findStepById(r.getStr("key"));
            String columns = initDynamicColumn(stepMeta);
            result.put("columns", columns);

            // presto执行SQL
            String prestoSql = stepMeta.getPrestosql().get(0);
            // 非presto执行SQL
            String sql = stepMeta.getSql().get(0);
            // presto数据源默认分区
            String isPartion = ConfigUtil.getConfigValue("isPartion");

            // 表输入处理分区
            if (!"0".equals(r.getStr("isneedpartion")) && !"0".equals(isPartion) && "input".equals(stepMeta.getStepType())
                    && (stepMeta.getSql().get(0).contains("${PARTITION")
                            || !stepMeta.getSql().get(0).contains("where 1=1")))
            {
                // 获取表的分区字段
                Record detail = stepMeta.getStepValue();
                // Two filters are built from the table's partition values. The Presto one uses
                // literal values, and the other uses a placeholder chosen by partiontype. For
                // example, partition pt=v with type "day" gives " where 1=1  and pt='v'" and "
                // where 1=1  and pt='${PARTITIONDAYVALUE}'".
                Record partition = api.getPartitionfilter(meta.getDao(), detail.getStr("tablename"));
                StringBuilder partitionfilter = new StringBuilder(" where 1=1 ");
                StringBuilder zwPartitionfilter = new StringBuilder(" where 1=1 ");
                if (partition != null)
                {
                    for (Map.Entry<String, Object> entry : partition.entrySet())
                    {
                        partitionfilter.append(" and ").append(entry.getKey()).append("='")
                                .append(entry.getValue()).append("'");
                        zwPartitionfilter.append(" and ").append(entry.getKey());

                        if ("hour".equals(r.getStr("partiontype")))
                        {
                            zwPartitionfilter.append("='${PARTITIONHOURVALUE}'");
                        }
                        else if ("day".equals(r.getStr("partiontype")))
                        {
                            zwPartitionfilter.append("='${PARTITIONDAYVALUE}'");
                        }
                        else
                        {
                            zwPartitionfilter.append("='${PARTITIONVALUE}'");
                        }
                    }
                }
                // 自定义表输入且设置了分区取消参数化
                if (partition != null && !stepMeta.getSql().get(0).contains("${PARTITION"))
                {

                    prestoSql = stepMeta.getPrestosql().get(0) + partitionfilter;
                    sql = stepMeta.getSql().get(0) + zwPartitionfilter;

                }
                else
                {
                    // The statement is cut at its last " where". For example, "select * from t
                    // where 1=1 and pt='${PARTITIONVALUE}'" becomes "select * from t" before the
                    // new filter is appended.
                    if (sql.contains("where"))
                    {
                        sql = sql.substring(0, sql.lastIndexOf(" where"));
                    }
                    if (prestoSql.contains("where"))
                    {
                        prestoSql = prestoSql.substring(0, prestoSql.lastIndexOf(" where"));
                    }
                    prestoSql = prestoSql + partitionfilter;
                    sql = sql + zwPartitionfilter;

                }
                List<String> sqlList = new ArrayList<>();
                sqlList.add(sql);
                List<String> prestosqlList = new ArrayList<>();
                prestosqlList.add(prestoSql);
                // The rewritten statements are stored back into the cached step, so later
                // previews, counts and runs of this step use them.
                stepMeta.setSql(sqlList);
                stepMeta.setPrestosql(prestosqlList);
            }

            // The preview runs the step's Presto SQL, after any rewrite, as converted by
            // getExecuteSql for this flow type and user. A blank result ends with null instead of
            // a Record.
            String previewSql = api.getExecuteSql(modelFlow.getFlowType(), stepMeta.getPrestosql().get(0),
                    stepMeta.getFields(), userSession.getUserGuid(), "presto");
            if (StringUtil.isBlank(previewSql))
            {
                this.log("步骤：[" + r.getStr("name") + "]获取预览数据失败，当前步骤sql为空");
                return null;
            }

            // The total comes from wrapping the preview SQL in count(*), and it is computed before
            // the limit is applied.
            Long count = Long.parseLong(getCount(previewSql));

            previewSql = "select * from (" + previewSql + ") a limit " + pageSize;
            List<Record> list = meta.findList(previewSql);

            List<Record> resultRecord = new ArrayList<>();

            for (Record record : list)
            {
                Record row = new Record();
                for (Map.Entry<String, Object> entry : record.entrySet())
                {
                    // 格式化所有日期格式数据
                    if (entry.getValue() instanceof Date)
                    {
                        // 将Object转换成Date
                        String dateStr = EpointDateUtil.convertDate2String((Date) entry.getValue(),
                                "yyyy-MM-dd HH:mm:ss");
                        if (dateStr.endsWith("00:00:00"))
                        {
                            dateStr = EpointDateUtil.convertDate2String((Date) entry.getValue(),
                                    "yyyy-MM-dd");
                        }
                        record.put(entry.getKey(), dateStr);
                    }
                    // Qualified column names keep the part after the first dot. For example,
                    // "a.name" becomes "name" and "x.y.z" becomes "y".
                    if (entry.getKey().contains("."))
                    {
                        row.put(entry.getKey().split("\\.")[1], record.get(entry.getKey()));
                    }
                    else
                    {
                        row.put(entry.getKey(), record.get(entry.getKey()));
                    }
                }
                resultRecord.add(row);
            }
            String tableData = JSON.toJSONString(resultRecord);
            result.put("tableData", tableData);
            result.put("count", count);
            result.put("prestoSql", prestoSql);
            result.put("sql", sql);
            this.log("步骤：[" + r.getStr("name") + "]获取预览数据成功！");
        }
        catch (Exception e)
        {
            this.log("预览数据异常:" + ExceptionUtils.getFullStackTrace(e));
            result.put("error", "预览异常");
        }
        return result;
    }

    /**
     * 预览时动态添加列
     * 
     * @param stepMeta
     * @return String
     */
    private String initDynamicColumn(ModelStepMeta stepMeta)
    {
        List<Map<String, Object>> columnList = new ArrayList<>();
        addColumn(columnList, stepMeta);
        // 返回
        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        map.put("columns", columnList);
        return JSON.toJSONString(map);
    }

    /**
     * 循环添加列
     * 
     * @param columnList
     * @param stepMeta
     * @return void
     */
    private void addColumn(List<Map<String, Object>> columnList, ModelStepMeta stepMeta)
    {
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("type", "indexcolumn");
        idMap.put("width", "40");
        idMap.put("headerAlign", "center");
        idMap.put("align", "center");
        idMap.put("header", "序");
        columnList.add(idMap);

        List<Record> list = stepMeta.getFields();
        for (Record dxpTableField : list)
        {
            Map<String, Object> field1Map = new HashMap<>();
            field1Map.put("field", dxpTableField.getStr("name").toLowerCase());
            field1Map.put("width", "100");
            field1Map.put("headerAlign", "center");
            field1Map.put("header", StringUtil.isNotBlank(dxpTableField.getStr("text")) ? dxpTableField.getStr("text")
                    : dxpTableField.getStr("name"));
            columnList.add(field1Map);
        }
    }

    /**
     * 执行SQL
     * 
     * @param sql
     */
    public String executeSql(String sql)
    {
        String result = "执行成功";
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(modelGuid);
        if (null == meta)
        {
            result = "流程初始化失败";
        }
        else
        {
            try
            {
                meta.executeSQL(sql);
                log.info("执行完成");
            }
            catch (Exception e)
            {
                log.error("", e);
                result = e.getMessage();
            }
        }
        return result;
    }

    /**
     * 获取当前SQL总数
     * 
     * @param sql
     */
    public String getCount(String sql)
            throws SQLException
    {
        Long result = 0L;
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(modelGuid);
        if (null == meta)
        {
            result = 0L;
        }
        else
        {
            sql = "select count(*) from (" + sql + ")a";
            result = meta.queryLong(sql);
        }
        return String.valueOf(result);
    }

    /**
     * 获取步骤SQL总数
     * 
     * @param key
     */
    public int getCountByKey(String key)
    {
        int result = 0;
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(modelGuid);
        if (null != meta)
        {
            try
            {
                ModelStepMeta stepMeta = meta.findStepById(key);
                if (stepMeta != null && stepMeta.getPrestosql() != null && !stepMeta.getPrestosql().isEmpty())
                {
                    String sql = stepMeta.getPrestosql().get(0);
                    if (!StringUtil.isBlank(sql))
                    {
                        sql = "select count(*) from (" + sql + ")a";
                        result = meta.queryInt(sql);
                    }
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            result = 0;
        }
        return result;
    }

    /**
     * 删除一个步骤或关系
     * 
     * @param selectData
     */
    public Record deleteStepOrHop(String selectData)
    {
        String result = "1";
        Record record = new Record();
        try
        {

            Record r = JsonUtil.jsonToObject(selectData, Record.class);
            List<String> list = api.deleteStepOrHop(r, modelGuid);

            record.put("nextstep", list);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = e.getMessage();
        }
        record.put("result", result);
        return record;
    }

    /**
     * Runs the flow built from the submitted design. Every outcome is reported on the push channel
     * instead of being returned, and "processEnd" always comes last.
     */
    public void runFLow(String designData)
    {
        ModelTransMeta meta = null;
        try
        {
            meta = api.createJobMeta(designData, modelGuid, flowName, String.valueOf(modelFlow.getHiveDsid()),
                    String.valueOf(modelFlow.getPrestoDsId()), modelFlow.getFlowType());
            if (null == meta)
            {
                this.log("运行流程失败；流程初始化失败");
                return;
            }
            // 模型流程
            if ("2".equals(meta.getModelFlowType()) || "4".equals(meta.getModelFlowType())
                    || "5".equals(meta.getModelFlowType()))
            {
                DxpFlowInfo flowinfo = null;
                List<DxpFlowInfo> infoList = flowApi.getFlowInfoByModelguid(modelGuid);
                // A model has at most one DxpFlowInfo in use. The first run creates it, and later
                // runs take the first record returned.
                if (infoList == null || infoList.isEmpty())
                {
                    flowinfo = new DxpFlowInfo();
                    flowinfo.setRowGuid(UUID.randomUUID().toString());
                    flowinfo.setModelGuid(modelGuid);
                    flowinfo.setGenerateDate(new Date());
                    flowinfo.setFlowName(modelFlow.getFlowName());
                    flowinfo.setPublishStatus(0);
                    flowApi.saveRecord(flowinfo);
                }
                else
                {
                    flowinfo = infoList.get(0);
                }
                String runGuid = flowinfo.getAlgorithmRunguid();

                Record lastResult = null;
                if (StringUtil.isNotBlank(runGuid))
                {
                    lastResult = AlgorithmModelUtil.queryDagResult(runGuid);
                }
                // 如果状态为-1（执行中或未执行）
                if (lastResult != null && "-1".equals(lastResult.getStr("status")))
                {
                    String logPath = AlgorithmModelUtil.getLogPath(runGuid);
                    this.log(EpointDateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                            + "，存在未执行完的批次！请前往该地址查看运行结果。" + "<a href=\"" + logPath
                            + "\" target=\"_blank\" style=\"color:blue\">" + logPath + "</a>");
                    return;
                }
                Date now = new Date();
                // batchNum and the operatedate saved below come from the same instant, so a later
                // predict run can rebuild this batch number from the operate date.
                String batchNum = EpointDateUtil.convertDate2String(now, "yyyyMMddHHmmss");
                String finalJson = meta.getFinalJson(flowName, String.valueOf(modelFlow.getHiveDsid()), true);
                if (!StringUtil.isBlank(finalJson))
                {
                    // 如果包含模型结果选择，需要找对应的模型结果批次
                    if (finalJson.contains("hdfsmodelresultchoose"))
                    {
                        JSONObject obj = JsonUtil.jsonToObject(finalJson, JSONObject.class);
                        JSONArray steps = obj.getJSONObject("params").getJSONArray("dagstepjson");
                        for (int i = 0; i < steps.size(); i++)
                        {
                            // 判断节点是否为predict
                            if ("predict".equals(steps.getJSONObject(i).getString("step")))
                            {
                                String modelguid = steps.getJSONObject(i).getJSONObject("jsonparams")
                                        .getString("hdfsmodelresultchoose");
                                List<DxpFlowInfo> flowlist = flowApi.getFlowInfoByModelguid(modelguid);
                                if (flowlist != null && !flowlist.isEmpty())
                                {
                                    // 训练模型json
                                    String transJson = flowlist.get(0).getAlgorithmJson();
                                    // 训练模型运行批次
                                    String transBatchNum = EpointDateUtil.convertDate2String(flowlist.get(0).getOperateDate(), "yyyyMMddHHmmss");
                                    String transStepName = null;
                                    JSONArray transSteps = JsonUtil.jsonToObject(transJson, JSONObject.class)
                                            .getJSONObject("params").getJSONArray("dagstepjson");
                                    // 判断训练模型组件是否存在
                                    for (int j = 0; j < transSteps.size(); j++)
                                    {
                                        // Only the first training step whose component has
                                        // modelType "2" is used. If none exists, null is written
                                        // into hdfsmodelresultchoose.
                                        DxpModelSubassembly modelSub = subassemblyApi.getHiveSubassemblyByIntroduce(
                                                transSteps.getJSONObject(j).getString("step"));
                                        if ("2".equals(modelSub.getModelType()))
                                        {
                                            transStepName = "-" + transSteps.getJSONObject(j).getString("name") + "_"
                                                    + transBatchNum + "-模型结果";
                                            List<Record> modelResult = AlgorithmModelUtil.getModuleResult(transStepName,
                                                    0, 1);
                                            // 判断模型批次模型结果是否存在
                                            if (modelResult.isEmpty())
                                            {
                                                throw new RuntimeException(
                                                        EpointDateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                                                                + ",未找到模型结果：[" + transStepName
                                                                + "]+请确认训练模型上次运行记录是否成功运行。");
                                            }
                                            break;
                                        }
                                    }
                                    steps.getJSONObject(i).getJSONObject("jsonparams")
                                            .put("hdfsmodelresultchoose", transStepName);
                                    finalJson = JsonUtil.objectToJson(obj);
                                }
                                break;
                            }
                        }
                    }

                    this.log("运行参数: " + finalJson);
                    Record result = meta.runModelJson(finalJson, batchNum);
                    if ("1".equals(result.getStr("status")))
                    {
                        this.log(EpointDateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                                + "，启动成功！此处运行仅提供调试，不会输出到实际物理表中，请前往该地址查看运行详细日志。真实运行请将模型发布后，在任务调度中启用。" + "<a href=\""
                                + result.getStr("logUrl") + "\" target=\"_blank\" style=\"color:blue\">"
                                + result.getStr("logUrl") + "</a>");

                        // Saves the runguid for stop and status checks, and the start time as
                        // operatedate, which predict flows read as the training batch.
                        flowinfo.setAlgorithmRunguid(result.getStr("runguid"));
                        flowinfo.set("operatedate", EpointDateUtil.convertDate2String(now, "yyyy-MM-dd HH:mm:ss"));
                        flowApi.updateRecord(flowinfo);
                        flowApi.closeDao();

                        boolean exists = false;
                        int runStatus = -1;
                        Record dagResult = null;
                        try
                        {
                            // Blocks this request, polling every 5 seconds until the status is no
                            // longer -1 and the message no longer contains "未找到". Then it logs the
                            // outcome with a log download link.
                            while (runStatus == -1 || !exists)
                            {
                                dagResult = AlgorithmModelUtil.queryDagResult(result.getStr("runguid"));
                                runStatus = dagResult.getInt("status");
                                exists = !dagResult.getStr("msg").contains("未找到");
                                Thread.sleep(5000);
                            }
                            this.log(EpointDateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss") + "，执行"
                                    + dagResult.getStr("msg") + "<a href=\""
                                    + AlgorithmModelUtil.getLogDownloadPath(result.getStr("runguid"))
                                    + "\" target=\"_blank\" style=\"color:blue\"> 下载日志</a>");

                        }
                        catch (Exception e)
                        {
                            throw new RuntimeException(e);
                        }
                    }
                }
                else
                {
                    this.log("算法组件的参数JSON为空，请检查组件是否配置正确！！");
                }
            }
            else
            {
                // 获取当前时间戳
                String timestamp = EpointDateUtil.getCurrentDate("yyyyMMddHHmmss");
                // Only the last steps of the flow are run. Any that are not output steps are just
                // reported as skipped.
                List<ModelStepMeta> finalStep = meta.findLastStep();
                Date now = new Date();
                for (ModelStepMeta stepMeta : finalStep)
                {
                    this.log("开始运行步骤[" + stepMeta.getStepName() + "]");
                    if ("output".equals(stepMeta.getStepType()))
                    {
                        // Plugin type "1" outputs are handed to runOutFlow with the push key.
                        // Other outputs run each Presto statement, with @{CURRENTTIME} replaced by
                        // one timestamp shared by all steps, and then register the target table.
                        if ("1".equals(stepMeta.getPluginType()))
                        {
                            api.runOutFlow(sessionId + modelGuid, modelGuid, meta, stepMeta);
                        }
                        else
                        {
                            this.log("开始运行[" + stepMeta.getStepName() + "]");
                            for (String sql : stepMeta.getPrestosql())
                            {
                                sql = sql.replace("@{CURRENTTIME}", timestamp);
                                this.log("开始运行流程SQL：" + sql);
                                // 执行
                                meta.executeSQL(sql);
                                this.log("运行完成:" + sql);
                            }
                            boolean isSelectTable = stepMeta.getParams().getBoolean("isSelectTable");
                            String outTable = "";
                            // 选择表
                            if (isSelectTable)
                            {
                                outTable = stepMeta.getParams().getStr("tableName");
                            }
                            // 新表
                            else
                            {
                                String diyTableName = stepMeta.getParams().getStr("targetTableName");
                                // New target tables always carry the dxp_model_ prefix. For
                                // example, "sales" becomes "dxp_model_sales", and
                                // "dxp_model_sales" stays unchanged.
                                if (!diyTableName.startsWith("dxp_model_"))
                                {
                                    outTable = "dxp_model_" + diyTableName;
                                }
                                else
                                {
                                    outTable = diyTableName;
                                }
                            }
                            this.log("输出元数据:" + outTable);
                            api.createTable(modelGuid, meta, String.valueOf(modelFlow.getPrestoDsId()),
                                    String.valueOf(modelFlow.getHiveDsid()), outTable, stepMeta);
                            this.log(stepMeta.getStepName() + "运行完成！");
                        }
                        // One scheduler log row is written per output step, with the step id in
                        // flowGuid, status "1", and a start time shared by all steps.
                        DxpSchedulerLog log = new DxpSchedulerLog();
                        log.setRowguid(UUID.randomUUID().toString());
                        log.setFlowGuid(stepMeta.getStepId());
                        log.setStartTime(now);
                        log.setStatus("1");
                        api.insert(log);

                        this.log("运行步骤[" + stepMeta.getStepName() + "]完成，运行成功！");
                    }
                    else
                    {
                        this.log("步骤[" + stepMeta.getStepName() + "]非输出步骤，不会执行！");
                    }
                }

            }
        }
        catch (Exception e)
        {
            log.error("", e);
            this.log("运行流程异常：" + ExceptionUtils.getFullStackTrace(e));
        }
        finally
        {
            // This block runs on every exit, including the early returns, so the meta's dao is
            // closed and the page always gets the "processEnd" marker.
            if (meta != null)
            {
                meta.getDao().close();
            }
            this.log("processEnd");
        }

    }

    /**
     * 强制停止流程
     */
    public void stopJob()
    {
        String result = "success";

        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(modelGuid);

        try
        {
            // 模型流程
            if ("2".equals(meta.getModelFlowType()) || "4".equals(meta.getModelFlowType())
                    || "5".equals(meta.getModelFlowType()))
            {
                DxpFlowInfo flowinfo = null;
                List<DxpFlowInfo> infoList = flowApi.getFlowInfoByModelguid(modelGuid);
                if (infoList != null && !infoList.isEmpty())
                {
                    flowinfo = infoList.get(0);
                    if (StringUtil.isNotBlank(flowinfo.getAlgorithmRunguid()))
                    {
                        AlgorithmModelUtil.killTaskByRunGuid(flowinfo.getAlgorithmRunguid());
                    }
                    else
                    {
                        result = "未找到运行中的模型。";
                    }
                }
                else
                {
                    result = "未找到运行中的模型。";
                }
            }
            else
            {

                Process process = DxpDevelopmentCache.processList.get(modelGuid);
                if (null != process)
                {
                    process.destroy();
                }
            }
        }
        catch (Exception e)
        {
            result = "error";
            e.printStackTrace();
        }
        this.addCallbackParam("msg", result);
    }

    /**
     * Reloads the record, then publishes. It returns "success" or the error message, and an
     * operation log with that outcome is written either way.
     */
    public String publishJob(String designData)
    {
        String result = "success";
        try
        {
            modelFlow = api.getDxpFlowInfoByFlowGuid(modelGuid);
            api.publishJob(modelGuid, flowName, designData, modelFlow);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = e.getMessage();
        }
        insertOperateLog("增加", "流程开发", userSession.getDisplayName() + "发布流程,流程名称:" + flowName+",结果：" + result, "dxp_datadevelop");
        return result;

    }

    /**
     * Fetches step status from a local HTTP endpoint on the given port. Any failure, including a
     * non-numeric port, falls back to stepstatus.txt under KETTLE_HOME/logs/<batchNum>, and that
     * directory is deleted once read. Only the "stepInfo" value is returned, as JSON.
     */
    public String getStepInfo()
    {
        String result = "";
        String port = getRequestParameter("port");
        String batchNum = getRequestParameter("batchNum");
        try
        {
            // 端口只接受数字
            String url = "http://127.0.0.1:" + Integer.parseInt(port) + "/kettle";
            result = HttpClientUtil.requestGet(url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // 批次号不允许包含路径成分
            if (batchNum == null || (!batchNum.contains("..") && !batchNum.contains("/") && !batchNum.contains("\\")))
            {
                String filePath = EpointBoosterConstant.KETTLE_HOME + File.separator + "logs" + File.separator + batchNum;
                result = FileManagerUtil.getContentFromSystemByReader(filePath + File.separator + "stepstatus.txt", "utf-8");
                if (StringUtil.isNotBlank(result))
                {
                    FileManagerUtil.deleteFile(filePath);
                }
            }
        }
        String msg = "";
        if (StringUtil.isNotBlank(result))
        {
            Map<String, Object> map = JsonUtil.jsonToMap(result);
            msg = JsonUtil.objectToJson(map.get("stepInfo"));
        }
        return msg;
    }

    /**
     * 打印日志
     * 
     * @param content
     */
    private void log(String content)
    {
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put("toUserGuid", sessionId + modelGuid);
        messageMap.put("content", "[" + EpointDateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss") + "]:" + content);
        DxpPushKettleLog.BroadMsg(JSON.toJSON(messageMap));
    }

    private Record parseRecord(List<Record> list, String name, String catalogy)
    {
        List<Record> children = new ArrayList<>();
        Record record = new Record();
        record.set("catalogy", catalogy);
        record.set("id", "@guid()");
        record.set("name", catalogy);
        record.put("hasChild", "true");
        record.put("icon", "");
        for (Record rec : list)
        {
            Record datatable = new Record();
            datatable.put("children", new ArrayList<>());
            datatable.put("id", UUID.randomUUID().toString());
            datatable.put("maxLinks", "0");
            datatable.put("designpage", "");
            datatable.put("name", rec.getStr("text"));
            datatable.put("sfname", name);
            datatable.put("url", "dxp/datamodel/modelassembly/tableInput");
            datatable.put("type", "com.quaralia.dxp.development.model.flow.steps.TableInputStep");
            datatable.put("tableid", rec.getStr("id"));
            datatable.put("tablename", rec.getStr("sql_tablename"));
            datatable.put("icon", "images/component/data/database.png");
            datatable.put("classify", "local");
            children.add(datatable);
        }
        record.put("children", children);
        return record;
    }

    /**
     * Wraps a component list under a group-type id, with its label looked up in typeMap. The list
     * is stored as is, so later additions to it show up in the result.
     */
    private Record parseRecord(List<Record> list, String id, Map<String, String> typeMap)
    {
        Record record = new Record();
        record.set("id", id);
        record.set("name", typeMap.get(id));
        record.put("children", list);
        return record;
    }

    public String getFlowName()
    {
        return flowName;
    }

    public void setFlowName(String flowName)
    {
        this.flowName = flowName;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public String getHdpType()
    {
        return hdpType;
    }

    public void setHdpType(String hdpType)
    {
        this.hdpType = hdpType;
    }

    public String getModelGuid()
    {
        return modelGuid;
    }

    public void setModelGuid(String modelGuid)
    {
        this.modelGuid = modelGuid;
    }

    public DxpModelFlowInfo getModelFlow()
    {
        return modelFlow;
    }

    public void setModelFlow(DxpModelFlowInfo modelFlow)
    {
        this.modelFlow = modelFlow;
    }

    public String getLivyPath()
    {
        return livyPath;
    }

    public void setLivyPath(String livyPath)
    {
        this.livyPath = livyPath;
    }

    public String getDesignInfo()
    {
        return designInfo;
    }

    public void setDesignInfo(String designInfo)
    {
        this.designInfo = designInfo;
    }

    public String getProperty()
    {
        return property;
    }

    public void setProperty(String property)
    {
        this.property = property;
    }

    /**
     * Runs the same status poll as runFLow on its own thread. It reports through the outer
     * instance's log(), so that instance's sessionId and modelGuid decide where the message goes.
     */
    public class checkStatusThread extends Thread
    {
        private String runguid;

        /**
         * 构造函数
         *
         * @param runguid
         */
        public checkStatusThread(String runguid)
        {
            this.runguid = runguid;
        }

        @Override
        public void run()
        {
            int runStatus = -1;
            boolean exists = false;
            Record dagResult = new Record();
            try
            {
                // Stops once the status is no longer -1 and the message no longer contains "未找到",
                // sleeping 5 seconds between queries. Any failure is rethrown unchecked and ends
                // the thread.
                while (runStatus == -1 || !exists)
                {
                    dagResult = AlgorithmModelUtil.queryDagResult(runguid);
                    runStatus = dagResult.getInt("status");
                    exists = !dagResult.getStr("msg").contains("未找到");
                    Thread.sleep(5000);
                }
                DxpModelDesignJobAction.this.log(EpointDateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss") + "，执行"
                        + dagResult.getStr("msg") + "<a href=\"" + AlgorithmModelUtil.getLogDownloadPath(runguid)
                        + "\" target=\"_blank\" style=\"color:blue\"> 下载日志</a>");
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }
}
