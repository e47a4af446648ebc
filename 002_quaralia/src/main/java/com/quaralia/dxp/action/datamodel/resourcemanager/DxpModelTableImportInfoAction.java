/*
 * Backs a page that registers a source database table as a model table and creates a scheduled
 * integration flow that loads it into a presto data source. Data source selections travel as
 * "id;type" strings, and both pageLoad and save split or build them in that form. pageLoad fills
 * the user context and a default schedule. Under one SSO setup it also fixes the target data
 * source and node from a system parameter. The list getters feed the page's dropdowns from the
 * chosen node, source data source and category. save validates the input, follows the
 * presto→hive→HDFS relations to work out the file system address, then hands everything to
 * createFlow and logs the result.
 */
package com.quaralia.dxp.action.datamodel.resourcemanager;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableTypeApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.DataSourceExtendInfo;
import com.quaralia.dxp.doman.DxpModelTableImportInfo;
import com.quaralia.dxp.doman.DxpModelTableType;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodeltableimportinfoaction")
@Scope("request")
public class DxpModelTableImportInfoAction extends BaseController
{
    /**
     * 源数据源数据库操作接口
     */
    protected DataBaseApi fromDbApi;
    /**
     * 目标数据源数据库操作接口
     */
    protected DataBaseApi targetDbApi;
    /**
     * 数据库操作接口
     */
    @Autowired
    protected DxpFlowInfoApi api;
    /**
     * 模型关联表导入operation
     */
    @Autowired
    protected DxpModelTableImportInfoApi modelTableApi;
    /**
     * 数据源扩展Api
     */
    @Autowired
    protected DataSourceExtendInfoApi dsExtendApi;
    /**
     * 业务表分类信息Api
     */
    @Autowired
    protected DxpModelTableTypeApi typeApi;
    /**
     * 源数据源
     */
    protected String fromDs = "";
    /**
     * 目标数据源
     */
    protected String targetDs = "";
    /**
     * 流程名称
     */
    protected String flowName;
    /**
     * 流程编号
     */
    protected int flowNum = 1;
    /**
     * 源表名
     */
    protected String fromTableName;
    /**
     * 选择的表
     */
    protected String fromTable = "";

    /**
     * 流程占用内存大小
     */
    protected int memory = 64;

    /**
     * 当前ouGuid
     */
    protected String ouGuid = "";

    /**
     * 当前baseouguid
     */
    protected String baseOuGuid = "";

    /**
     * 是否为管理员标志
     */
    protected Boolean isAdmin = false;

    protected List<SelectItem> templateModel = new ArrayList<>();
    /**
     * 来源数据源列表
     */
    protected List<SelectItem> fromDSList = new ArrayList<>();

    /**
     * 目标数据源列表
     */
    protected List<SelectItem> targetDSList = new ArrayList<>();
    /**
     * 目标表列表
     */
    protected List<SelectItem> targetTableList = new ArrayList<>();
    /**
     * 来源表列表
     */
    protected List<SelectItem> fromTableList = new ArrayList<>();
    /**
     * 数据源类型列表
     */
    protected List<SelectItem> dataSourceTypeList = new ArrayList<>();

    /**
     * 数据源类别列表：0-RDBMS关系型数据库，1-NoSQL数据存储，2-无结构化数据存储，3-时间序列数据库
     */
    protected List<SelectItem> dataSourceCategoryList = new ArrayList<>();

    /**
     * 中文表名
     */
    private String chinesetablename;
    /**
     * 表类型
     */
    private String tabletypeguid;
    /**
     * 数据源类型
     */
    private String dataSourceType;
    /**
     * 数据源种类
     */

    private String dataSourceCategory = "0";

    /**
     * 调度类型列表
     */
    private List<SelectItem> schedulerItemList;

    /**
     * 调度信息
     */
    private DxpScheduler scheduler;

    /**
     * 节点标识
     */
    private String nodeGuid;

    /**
     * 表条件
     */
    private String condition;

    /**
     * Runs on every request, first load and postbacks alike. Each step that fails a check puts a
     * "msg" callback and returns early, which leaves targetDs and nodeGuid unset.
     */
    @Override
    public void pageLoad() {
        ouGuid = userSession.getOuGuid();
        baseOuGuid = userSession.getBaseOUGuid();
        isAdmin = userSession.isAdmin();
        // The default schedule is built only when no scheduler was bound from the request, so
        // values posted back are kept. Defaults are type 0, a 60-second interval, 12:00, weekday 0
        // and day of month "1".
        if (scheduler == null) {
            scheduler = new DxpScheduler();
            scheduler.setSchedulertype(0);
            scheduler.setIntervalSeconds(60);
            scheduler.setIntervalMinutes(0);
            scheduler.setHour(12);
            scheduler.setMinutes(0);
            scheduler.setWeekday(0);
            scheduler.setDayofmonth("1");
        }
        // The type is set to mysql only on the first load, so a type the user picks survives
        // postbacks.
        if (!isPostback()) {
            dataSourceType = "mysql";
        }
        // The target is resolved only while blank. This stops a target already chosen or bound
        // from being overwritten.
        if (StringUtil.isBlank(targetDs)) {
            // 针对工改目标数据源为presto，从系统参数获取目标数据源
            String loginUrl = ConfigUtil.getConfigValue("EpointSSOClient", "login_url");
            // The configuration lookup runs only when the SSO login URL ends with "loginga".
            // Otherwise targetDs stays blank here and nodeGuid stays unset.
            if (StringUtil.isNotBlank(loginUrl) && loginUrl.endsWith("loginga")) {
                String dwDatasourceName = configService.getFrameConfigValue("DwDatasourceName");
                if (StringUtil.isBlank(dwDatasourceName)) {
                    addCallbackParam("msg", "系统参数未配置，请联系管理员配置！参数名：DwDatasourceName");
                    return;
                }
                // The data source is looked up by the configured name with a null node guid.
                ViewDataSource vDs = dsExtendApi.getDsInfoByNodeGuidAndDsName(null, dwDatasourceName);
                if (vDs == null) {
                    addCallbackParam("msg", "系统参数配置数据源未找到，请联系管理员检查！参数名：DwDatasourceName");
                    return;
                }
                else {
                    // The type comparison ignores case, so "Presto" and "PRESTO" also pass.
                    if (!"presto".equalsIgnoreCase(vDs.getDsType())) {
                        addCallbackParam("msg", "系统参数配置数据源不是presto数据源，请联系管理员检查！参数名：DwDatasourceName");
                        return;
                    }
                    // Builds the "id;type" form that save splits; for example, id 15 gives
                    // "15;presto". Setting nodeGuid here also lets the data source list getters
                    // return items.
                    targetDs = vDs.getDsID() + ";" + vDs.getDsType();
                    nodeGuid = vDs.getNodeGuid();
                }
            }
        }
    }

    /**
     * 保存按钮事件
     */
    public void save() {
        // tableImportGuid starts blank, so the blank check below always assigns a new random UUID.
        String tableImportGuid = "";
        // For example, "12;mysql" gives id "12" and type "mysql". A value without ';' throws
        // ArrayIndexOutOfBoundsException on reading index 1.
        String fromDsId = fromDs.split(";")[0];
        String fromType = fromDs.split(";")[1];
        //校验xxljob是否正常配置可用
        String xxlUrl = ConfigUtil.getConfigValue("epoint.job.registry.addresses");
        if (StringUtil.isBlank(xxlUrl)) {
            addCallbackParam("failed", "epoint.job.registry.addresses未配置,请在epointfame.properties中配置该参数");
            return;
        }
        // A duplicate is matched on table, source data source id and condition together. So the
        // same table with a different condition is not treated as a duplicate.
        DxpModelTableImportInfo info = modelTableApi.findDxpModelTableImportInfoByGuid(null, fromTable, fromDsId,
                this.condition);
        if (info != null) {
            addCallbackParam("msg", "对应表元数据已存在，请勿重复导入！");
            return;
        }
        if (StringUtil.isBlank(tableImportGuid)) {
            tableImportGuid = UUID.randomUUID().toString();
        }
        // The Chinese-name check runs with the freshly generated guid, so an existing record with
        // the same Chinese name blocks the save.
        if (modelTableApi.checkIsChineseNameRepeat(chinesetablename, "", tableImportGuid, "")) {
            addCallbackParam("msg", "已经存在相同中文名的表或导入记录！请修改中文表名后重试！");
            return;
        }
        // Both database APIs are re-resolved from the current selections and passed on to
        // createFlow.
        fromDbApi = api.getDataBaseApi(fromDs);
        targetDbApi = api.getDataBaseApi(targetDs);
        //创建配置文件
        Map<String, Object> flowConfig = new HashMap<>();
        // These keys form the JSON flow configuration handed to createFlow. The organisation
        // values come from the session, not from the form.
        flowConfig.put("fromDsid", fromDsId);
        flowConfig.put("fromDbType", fromType);
        flowConfig.put("fromTableName", fromTable);
        flowConfig.put("condition", this.condition);
        flowConfig.put("ouguid", userSession.getOuGuid());
        flowConfig.put("baseouguid", userSession.getBaseOUGuid());
        String configJson = JsonUtil.objectToJson(flowConfig);
        //获取presto数据源关联的hive数据源的hdfs信息
        String dsid = targetDs.split(";")[0];
        DxpPrestoHiveRelate relate = dsExtendApi.getPrestoHiveRelateByPrestoDsid(Long.parseLong(dsid));
        if (relate == null) {
            addCallbackParam("msg", "对应presto数据源未关联hive数据源！");
            return;
        }
        // 根据hdfs关联获取对应的hive数据源
        ViewDataSource ds = dsExtendApi.getDsInfoById(String.valueOf(relate.getHivedsid()));
        String defaultFS = "";
        // HDFS details are resolved only for the exact, case-sensitive type "hive2". For any other
        // type, defaultFS stays "" and relate remains the presto-based relation.
        if ("hive2".equals(ds.getDsType())) {
            // relate is replaced by the hive-side relation. Its prestodsid is what createFlow
            // receives below.
            relate = dsExtendApi.getPrestoHiveRelateByHiveDsid(relate.getHivedsid());
            if (StringUtil.isBlank(relate.getHdfsdsid())) {
                addCallbackParam("msg", "对应hive数据源未关联hdfs数据源！");
                return;
            }
            DataSourceExtendInfo datasourceExt = dsExtendApi.getDataSourceExtendInfoByDsId(relate.getHdfsdsid());
            String clusterName = datasourceExt.getClusterName();
            if (StringUtil.isBlank(clusterName)) {
                addCallbackParam("msg", "对应HDFS的集群名称未配置！");
                return;
            }
            if (StringUtil.isBlank(datasourceExt.getNameNodes())) {
                addCallbackParam("msg", "对应HDFS的集群节点编号未配置！");
                return;
            }
            if (StringUtil.isBlank(datasourceExt.getRpcAddress())) {
                addCallbackParam("msg", "对应HDFS的集群节点rpc地址未配置！");
                return;
            }
            defaultFS = "hdfs://" + clusterName;
        }
        // createFlow returns a result message. The same message is written to the operation log
        // and returned to the page, whether or not the flow was created.
        String msg = modelTableApi.createFlow(tableImportGuid, flowName, configJson, fromTable, fromDs,
                String.valueOf(relate.getPrestodsid()), fromDbApi, targetDbApi, userSession.getUserGuid(), defaultFS,
                nodeGuid, scheduler, this.condition, tabletypeguid, chinesetablename);
        insertOperateLog("增加", "数据集成",
                userSession.getDisplayName() + "新增库表集成作业：" + flowName + ",结果：" + msg,
                "dxp_sheduler");
        addCallbackParam("msg", msg);
    }

    /**
     * 数据源扩展列表
     *
     * @return 数据源扩展列表
     */
    public List<SelectItem> getFromDSList() {
        // Returns an empty list until a node is known. After that, the node's data sources are
        // filtered by the selected dataSourceType.
        if (StringUtil.isBlank(nodeGuid)) {
            return new ArrayList<>();
        }
        return modelTableApi.getDataSourceItems(this.dataSourceType, nodeGuid);
    }

    /**
     * 数据源扩展列表
     *
     * @return 数据源扩展列表
     */
    public List<SelectItem> getTargetDsList() {
        if (StringUtil.isBlank(nodeGuid)) {
            return new ArrayList<>();
        }
        // The target list is restricted to presto data sources on the selected node.
        return modelTableApi.getDataSourceItems("presto", nodeGuid);
    }

    /**
     * 获取来源表实体列表
     *
     * @return 来源表实体列表
     */
    public List<SelectItem> getFromTableList() {
        // Rebuilt on every call by opening the source data source and listing its tables, with the
        // table name as both value and label. It stays empty when fromDs is blank or no database
        // API is returned.
        fromTableList = new ArrayList<>();
        if (StringUtil.isNotBlank(fromDs)) {
            fromDbApi = api.getDataBaseApi(fromDs);
            if (fromDbApi != null) {
                List<String> tableList = fromDbApi.getTables();
                for (String table : tableList) {
                    fromTableList.add(new SelectItem(table, table));
                }
            }
        }
        return fromTableList;
    }

    /**
     * @return java.util.List
     * @description 获取数据源类型
     */
    public List<SelectItem> getDatasourceType() {
        // Maps the category code to its data source types. An unknown code falls to default
        // without resetting, so the previously built list, or the initial empty list, is returned.
        if (StringUtil.isNotBlank(dataSourceCategory)) {
            switch (dataSourceCategory) {
                // RDBMS关系型
                case "0":
                    dataSourceTypeList = new ArrayList<>();
                    dataSourceTypeList.add(new SelectItem("mysql", "MYSQL"));
                    dataSourceTypeList.add(new SelectItem("oracle", "ORACLE"));
                    dataSourceTypeList.add(new SelectItem("sqlserver", "SQL SEVER"));
                    dataSourceTypeList.add(new SelectItem("mpp", "MPP"));
                    break;
                // NoSQL
                case "1":
                    dataSourceTypeList = new ArrayList<>();
                    dataSourceTypeList.add(new SelectItem("OTS", "OTS"));
                    dataSourceTypeList.add(new SelectItem("Hbase", "Hbase"));
                    dataSourceTypeList.add(new SelectItem("Phoenix", "Phoenix"));
                    dataSourceTypeList.add(new SelectItem("MongDB", "MongDB"));
                    dataSourceTypeList.add(new SelectItem("Hive", "Hive"));
                    dataSourceTypeList.add(new SelectItem("Cassandra", "Cassandra"));
                    break;
                // 非结构化数据存储
                case "2":
                    dataSourceTypeList = new ArrayList<>();
                    dataSourceTypeList.add(new SelectItem("TxtFile", "TxtFile"));
                    dataSourceTypeList.add(new SelectItem("FTP", "FTP"));
                    dataSourceTypeList.add(new SelectItem("HDFS", "HDFS"));
                    dataSourceTypeList.add(new SelectItem("Elasticsearch", "Elasticsearch"));
                    break;
                // 时间序列数据库
                case "3":
                    dataSourceTypeList = new ArrayList<>();
                    dataSourceTypeList.add(new SelectItem("openTSDB", "openTSDB"));
                    dataSourceTypeList.add(new SelectItem("TSDB", "TSDB"));
                    break;
                default:
                    break;
            }
        }
        return dataSourceTypeList;
    }

    /**
     * 业务表分类列表
     *
     * @return 分类列表
     */
    public List<SelectItem> getTypeList() {
        // Each table type becomes an item, with its rowguid as the value and its type name as the
        // label.
        List<SelectItem> items = new ArrayList<>();
        List<DxpModelTableType> list = typeApi.getTableTypeList();
        for (DxpModelTableType tableType : list) {
            items.add(new SelectItem(tableType.getRowguid(), tableType.getTypeName()));
        }
        return items;
    }


    /**
     * @return java.util.List
     * @description 获取数据源类别
     */
    public List<SelectItem> getDataSourceCategoryList() {
        // Rebuilt on each call, so a list passed to the setter is replaced by these four fixed
        // categories.
        dataSourceCategoryList = new ArrayList<>();
        dataSourceCategoryList.add(new SelectItem("0", "RDBMS关系型数据库"));
        dataSourceCategoryList.add(new SelectItem("1", "NoSQL数据存储"));
        dataSourceCategoryList.add(new SelectItem("2", "无结构化数据存储"));
        dataSourceCategoryList.add(new SelectItem("3", "时间序列数据库"));
        return dataSourceCategoryList;
    }

    /**
     * 查询调度方式下拉列表
     *
     * @return 调度方式下拉列表
     */
    public List<SelectItem> getSchedulerTypeSelectItem() {
        // Filled once per instance from the shared constant and reused on later calls.
        if (schedulerItemList == null) {
            schedulerItemList = new ArrayList<>();
            schedulerItemList.addAll(EpointBoosterConstant.getSchedulerTypeSelectItem());
        }
        return schedulerItemList;
    }

    /**
     * 查询节点编号下拉列表
     *
     * @return 节点编号下拉列表
     */
    public List<SelectItem> getNodeGuidList() {
        // Only nodes of types "2" and "3" are offered, filtered by the user's organisation unit
        // and admin flag.
        String[] nodeType = {"2", "3"};
        return api.getNodeListByType(nodeType, userSession.getOuGuid(), userSession.isAdmin());
    }

    public List<SelectItem> getWeekDaySelectItem() {
        return EpointBoosterConstant.getWeekDaySelectItem();
    }

    /*get/set*/

    public String getFromDs() {
        return fromDs;
    }

    public void setFromDs(String fromDs) {
        this.fromDs = fromDs;
    }

    public String getTargetDs() {
        return targetDs;
    }

    public void setTargetDs(String targetDs) {
        this.targetDs = targetDs;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public int getFlowNum() {
        return flowNum;
    }

    public void setFlowNum(int flowNum) {
        this.flowNum = flowNum;
    }

    public String getFromTableName() {
        return fromTableName;
    }

    public void setFromTableName(String fromTableName) {
        this.fromTableName = fromTableName;
    }


    public String getFromTable() {
        return fromTable;
    }

    public void setFromTable(String fromTable) {
        this.fromTable = fromTable;
    }

    public int getMemory() {
        return memory;
    }

    public void setMemory(int memory) {
        this.memory = memory;
    }


    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public DxpScheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(DxpScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setDataSourceCategoryList(List<SelectItem> dataSourceCategoryList) {
        this.dataSourceCategoryList = dataSourceCategoryList;
    }

    public String getDataSourceCategory() {
        return dataSourceCategory;
    }

    public void setDataSourceCategory(String dataSourceCategory) {
        this.dataSourceCategory = dataSourceCategory;
    }

    public String getChinesetablename() {
        return chinesetablename;
    }

    public void setChinesetablename(String chinesetablename) {
        this.chinesetablename = chinesetablename;
    }

    public String getTabletypeguid() {
        return tabletypeguid;
    }

    public void setTabletypeguid(String tabletypeguid) {
        this.tabletypeguid = tabletypeguid;
    }

}
