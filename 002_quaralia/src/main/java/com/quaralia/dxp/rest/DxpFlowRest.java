/*
 * Exposes HTTP endpoints that create and query data-exchange jobs: database-to-database sync, SFTP
 * file transfer, HTTP API ingestion, data-exchange jobs with extra descriptive fields, and
 * database monitoring built from a CDC producer job feeding an Elasticsearch consumer job. Each
 * create handler parses the raw JSON body into a map, resolves the named data sources on the given
 * node (registering missing ones), validates the request, writes a flowConfig map to JSON, and
 * passes everything to a TemplateApi implementation. When the returned message contains 成功, the
 * handler updates the job's status. For monitoring, the producer must be created first, because
 * the consumer reads the Kafka topic from the producer job's stored config. The query endpoints
 * only translate request fields into calls on the injected APIs and reshape the results.
 */
package com.quaralia.dxp.rest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowGroupApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.action.api.DxpTranscountApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DataSourceExtendInfo;
import com.quaralia.dxp.doman.DxpFlowGroup;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.util.DxpCommonUtil;
import com.quaralia.dxp.util.ESManager;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceServiceInternal;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.map.HashedMap;
import org.apache.log4j.Logger;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds no request state: the only field is the logger, and every handler fetches its service
 * components from ContainerFactory on each call. Handlers can therefore be changed one at a time.
 * Nearly all of them report failure as a plain message string in the response body rather than as
 * an HTTP error status.
 */
@RestController
@RequestMapping("/rest/dxpFlowRest")
public class DxpFlowRest
{
    /**
     * Shared by all handlers. The create handlers pass request bodies through maskSecrets before
     * logging them.
     */
    private static final Logger log = Logger.getLogger(DxpFlowRest.class);

    /**
     * 创建数据集成作业接口
     */
    @RequestMapping("/createFlow")
    public String createFlow(@RequestBody String data) {
        // Flow of this handler: check the node, resolve or register the source and target data
        // sources, read the mapping and schedule fields, run three validations, build flowConfig,
        // then delegate to the TemplateApi picked from source type, target type and template code.
        // Data sources registered here stay in place even when a later validation returns early.
        DxpFlowInfoApi api = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
        DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
        DxpNodeApi nodeService = ContainerFactory.getContainInfo().getComponent(DxpNodeApi.class);
        String msg = "";
        // 默认最大内存设置为64m
        int memory = 64;
        // Commit-size defaults apply unless the request carries non-blank outputCommitSize or
        // insertCommitSize. memory stays fixed at 64 because nothing in the request can change it.
        int outputCommitSize = 1000;
        int insertCommitSize = 100;
        // Logged through maskSecrets, so any quoted JSON key containing password or pwd shows
        // ****** instead of its value.
        log.info("=======createFlow请求参数=======" + maskSecrets(data));
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        // 入参获取
        String nodeGuid = String.valueOf(dataJson.get("nodeGuid"));
        // 验证安装节点
        DxpNode node = nodeService.getNode(nodeGuid);
        // The node lookup decides everything else, since data-source names are resolved per node.
        // A missing node returns a readable message with a normal response.
        if (node == null) {
            return "创建失败！节点不存在";
        }
        // These unchecked casts assume the JSON parser produced nested maps. If sourceDataBase or
        // targetDataBase is absent, the later get("name") call throws NullPointerException.
        Map<String, String> sourceDataBase = (Map<String, String>) dataJson.get("sourceDataBase");
        Map<String, String> targetDataBase = (Map<String, String>) dataJson.get("targetDataBase");
        // 获取安装节点下的ou。
        String sourceOuGuid = String.valueOf(dataJson.get("sourceOuGuid"));
        String targetOuGuid = String.valueOf(dataJson.get("targetOuGuid"));
        DataSource sourceData = null;
        // Data sources are looked up by node and name. An existing one is reused by id and type.
        // Otherwise addDataSource registers it from the request map under sourceOuGuid, and a null
        // result stops the request with an error message.
        ViewDataSource sourceViewDataSource = dsExtendApi.getDsInfoByNodeGuidAndDsName(nodeGuid,
                sourceDataBase.get("name"));
        String fromDsId = "";
        String fromType = "";
        if (sourceViewDataSource != null) {
            fromDsId = String.valueOf(sourceViewDataSource.getDsID());
            fromType = sourceViewDataSource.getDsType();
        }
        else {
            sourceData = dsExtendApi.addDataSource(sourceDataBase, nodeGuid, sourceOuGuid);
            if (sourceData == null) {
                msg = "新增数据源异常！";
                log.error("======" + msg + "======");
                return msg;
            }
            fromDsId = String.valueOf(sourceData.getDsID());
            fromType = sourceData.getDsType();
        }
        DataSource targetData = null;
        // Resolved the same way as the source. A source already registered here is kept if the
        // target step fails.
        ViewDataSource targetViewDataSource = dsExtendApi.getDsInfoByNodeGuidAndDsName(nodeGuid,
                targetDataBase.get("name"));
        String targetDsId = "";
        String targettype = "";
        if (targetViewDataSource != null) {
            targetDsId = String.valueOf(targetViewDataSource.getDsID());
            targettype = targetViewDataSource.getDsType();
        }
        else {
            targetData = dsExtendApi.addDataSource(targetDataBase, nodeGuid, targetOuGuid);
            if (targetData == null) {
                msg = "新增目标数据源异常！";
                log.error("======" + msg + "======");
                return msg;
            }
            targetDsId = String.valueOf(targetData.getDsID());
            targettype = targetData.getDsType();
        }
        // DataBaseApi is keyed by id and type joined with a semicolon, e.g. id 42 and type mysql
        // give "42;mysql". Both handles are passed on to the template.
        DataBaseApi fromDbApi = api.getDataBaseApi(fromDsId + ";" + fromType);
        DataBaseApi targetDbApi = api.getDataBaseApi(targetDsId + ";" + targettype);
        // 获取前端请求数据--start
        String flowGuid = String.valueOf(dataJson.get("flowGuid"));
        String flowName = String.valueOf(dataJson.get("flowName"));
        String fromTable = sourceDataBase.get("tablename");
        // Uppercases the source table only when "oracle" appears after the first character of the
        // url. A jdbc:oracle:thin url matches at index 5, so "emp" becomes "EMP". The target table
        // name is never uppercased.
        if (sourceDataBase.get("url").indexOf("oracle") > 0) {
            fromTable = StringUtil.toUpperCase(sourceDataBase.get("tablename"));
        }
        String targetTable = targetDataBase.get("tablename");
        // String.valueOf on a missing key yields the text "null", which is what reaches jsonToList
        // in that case. The parsed list drives both the emptiness check and the primary-key check
        // below.
        List<ColumnLink> columnLinkList = JsonUtil
                .jsonToList(String.valueOf(dataJson.get("columnLinklist")), ColumnLink.class);
        List<Record> addColumnList = JsonUtil
                .jsonToList(String.valueOf(dataJson.get("addColumnlist")), Record.class);
        // 组建dxpscheduler对象
        Map<String, String> dxpschedulerMap = (Map<String, String>) dataJson.get("dxpScheduler");
        // Builds the schedule from the nested dxpScheduler map. A non-zero schedulertype makes the
        // job repeat ("Y"); 0 makes it run once ("N"). Every numeric field goes through
        // Integer.parseInt, so a missing key ("null") throws NumberFormatException. dayofmonth is
        // copied as a string.
        DxpScheduler dxpscheduler = new DxpScheduler();
        dxpscheduler.setRowguid(dxpschedulerMap.get("rowGuid"));
        dxpscheduler.setFlowguid(dxpschedulerMap.get("flowguid"));
        dxpscheduler.setSchedulertype(Integer.parseInt(String.valueOf(dxpschedulerMap.get("schedulertype"))));
        if (dxpscheduler.getSchedulertype() != 0) {
            dxpscheduler.setIsrepeat("Y");
        }
        else {
            dxpscheduler.setIsrepeat("N");
        }
        dxpscheduler.setIntervalSeconds(Integer.parseInt(String.valueOf(dxpschedulerMap.get("intervalseconds"))));
        dxpscheduler.setIntervalMinutes(Integer.parseInt(String.valueOf(dxpschedulerMap.get("intervalMinutes"))));
        dxpscheduler.setHour(Integer.parseInt(String.valueOf(dxpschedulerMap.get("hour"))));
        dxpscheduler.setMinutes(Integer.parseInt(String.valueOf(dxpschedulerMap.get("minutes"))));
        dxpscheduler.setWeekday(Integer.parseInt(String.valueOf(dxpschedulerMap.get("weekday"))));
        dxpscheduler.setDayofmonth(dxpschedulerMap.get("dayofmonth"));

        // 其他参数
        String isTruncate = String.valueOf(dataJson.get("isTruncate"));
        // These values are stored as text. An absent key becomes the literal "null" in both
        // flowConfig and the template call.
        String synHistoryData = String.valueOf(dataJson.get("synHistoryData"));
        String rowset = String.valueOf(dataJson.get("rowset"));
        String timefield = String.valueOf(dataJson.get("timefield"));
        String groupid = String.valueOf(dataJson.get("groupid"));

        // Overrides the default only when a value is present. For example, "500" becomes 500, and
        // an absent key keeps 1000. A non-numeric value throws NumberFormatException.
        if (StringUtil.isNotBlank(dataJson.get("outputCommitSize"))) {
            outputCommitSize = Integer.parseInt(String.valueOf(dataJson.get("outputCommitSize")));
        }
        if (StringUtil.isNotBlank(dataJson.get("insertCommitSize"))) {
            insertCommitSize = Integer.parseInt(String.valueOf(dataJson.get("insertCommitSize")));
        }

        String templatecode = String.valueOf(dataJson.get("templateCode"));
        // 前台返回结果，用于保存为配置信息
        String tableData = String.valueOf(dataJson.get("tableData"));
        String transModels = String.valueOf(dataJson.get("transModels"));
        // Unlike the other optional fields, a missing fullTransModels becomes an empty string
        // rather than "null". That keeps it blank for the override check further down.
        String fullTransModels = dataJson.get("fullTransModels") == null ? ""
                : String.valueOf(dataJson.get("fullTransModels"));
        String screencondition = String.valueOf(dataJson.get("screencondition"));
        String catalog = String.valueOf(dataJson.get("catalog"));

        // Filter conditions are parsed into records and passed unchanged to the template as
        // termList.
        List<Record> termList = JsonUtil.jsonToList(screencondition, Record.class);
        // 获取前端请求数据--end
        TemplateApi templateApi = api.getTemplateApi(fromType, targettype, templatecode);
        // 验证数据合法性
        // 1 字段映射为空验证
        if (columnLinkList.isEmpty()) {
            // The checks run in this order: a non-empty mapping, then a unique job name, then at
            // least one primary-key column. Each returns its own message on failure. The name
            // check passes flowGuid, presumably so a job can keep its own name.
            msg = "请配置字段映射关系！";
            log.error("======" + msg + "======");
            return msg;
        }
        // 2 作业名称重复验证
        if (api.isNameRepeat(flowGuid, flowName)) {
            msg = "流程名称重复，请重新填写流程名称";
            log.error("======" + msg + "======");
            return msg;
        }
        // 3主键存在验证
        boolean isPk = false;
        // Stops at the first mapping flagged as primary key. One flagged column is enough to pass.
        for (ColumnLink record : columnLinkList) {
            if (record.getIsPk()) {
                isPk = true;
                break;
            }
        }
        if (!isPk) {
            msg = "传入的字段映射中未指定主键！";
            log.error("======" + msg + "======");
            return msg;
        }
        // 全量转换模式
        if (StringUtil.isNotBlank(fullTransModels)) {
            // A non-blank fullTransModels replaces transModels everywhere after this point: in
            // flowConfig's transModel and in the argument to createFlow.
            transModels = fullTransModels;
        }

        // Applies the same repeat rule as when the scheduler was built, so isrepeat still follows
        // schedulertype.
        if (dxpscheduler.getSchedulertype() != 0) {
            dxpscheduler.setIsrepeat("Y");
        }
        else {
            dxpscheduler.setIsrepeat("N");
        }
        // Both sources are re-read by id so their org-unit guids are available, even for sources
        // registered moments ago by addDataSource.
        ViewDataSource fromDs = dsExtendApi.getDsInfoById(fromDsId);
        ViewDataSource targetDs = dsExtendApi.getDsInfoById(targetDsId);
        // 组合配置信息设置fromOuGuid/toOuGuid/templateCode
        Map<String, Object> flowConfig = new HashMap<String, Object>();
        // flowConfig is the persisted description of the job. Its keys are a contract with
        // whatever reads the config later, so renaming one (including the spelling
        // forntFieldLinks) changes the stored format.
        flowConfig.put("fromOuGuid", fromDs.getOuGuid());
        flowConfig.put("toOuGuid", targetDs.getOuGuid());
        flowConfig.put("templateCode", templatecode);
        flowConfig.put("rowSet", rowset);
        flowConfig.put("nodeGuid", nodeGuid);
        flowConfig.put("transModel", transModels);
        flowConfig.put("fromDsid", fromDsId);
        flowConfig.put("targetDsid", targetDsId);
        flowConfig.put("fromDbType", fromType);
        flowConfig.put("targetDbType", targettype);
        flowConfig.put("fromTableName", fromTable);
        flowConfig.put("targetTableName", targetTable);
        flowConfig.put("isTruncate", isTruncate);
        flowConfig.put("synHistoryData", synHistoryData);
        flowConfig.put("linkList", columnLinkList);
        flowConfig.put("forntFieldLinks", tableData);
        // Stores the concrete template class name, so the stored config records which
        // implementation built the job.
        flowConfig.put("templateClass", templateApi.getClass().getName());
        flowConfig.put("timefield", timefield);
        flowConfig.put("catalog", catalog);
        String configJson = JsonUtil.objectToJson(flowConfig);
        log.info("======创建集成作业接口configJson======" + configJson);
        // The template does the actual job creation and returns a message.
        // targetDataBase.get("tablename") is the same value as targetTable. memory and both commit
        // sizes come from the defaults or overrides above.
        msg = templateApi.createFlow(flowGuid, flowName, nodeGuid, configJson, fromTable,
                targetDataBase.get("tablename"), fromDbApi, targetDbApi, fromDs, targetDs, columnLinkList, addColumnList,
                termList, dxpscheduler, isTruncate, synHistoryData, transModels, rowset, timefield, groupid, memory,
                outputCommitSize, insertCommitSize);
        // Success is recognised only by the text 成功 in the returned message. In that case the
        // job's subscribe type is updated and changeJobStatus sets status "1" on the single-item
        // guid list. Any other message is returned unchanged.
        if (StringUtil.isNotBlank(msg) && msg.contains("成功")) {
            List<String> guidList = new ArrayList<String>();
            guidList.add(flowGuid);
            api.updateSubscribetype(flowGuid);
            api.changeJobStatus(guidList, "1", true);
        }
        log.info("======创建集成作业接口返回结果======" + msg);
        return msg;
    }

    /**
     * 获取流程分组 无条件
     * 
     * @return
     */
    @RequestMapping("/getFlowGroupList")
    public String getFlowGroupList() {
        // Lists every group with empty filters, returning only guid, name and parent guid. The
        // client can rebuild the tree from parentguid.
        DxpFlowGroupApi api = ContainerFactory.getContainInfo().getComponent(DxpFlowGroupApi.class);
        List<DxpFlowGroup> list = api.findListByName("", "", "", true);
        List<Record> result = new ArrayList<>();
        // An empty group list gives an empty JSON array.
        for (DxpFlowGroup group : list) {
            Record record = new Record();
            record.put("rowguid", group.getRowGuid());
            record.put("name", group.getGroupName());
            record.put("parentguid", group.getParentGuid());
            result.add(record);
        }
        return JsonUtil.listToJson(result);
    }

    /**
     * 数据集成作业删除
     * 
     * @param data
     * @return
     */
    @RequestMapping("/deleteFlow")
    public String deleteFlow(@RequestBody String data) {
        // Expects guidList as a JSON array of flow guids inside the body.
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        String msg = "";
        DxpFlowInfoApi api = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
        List<String> selected = JsonUtil.jsonToList(String.valueOf(dataJson.get("guidList")), String.class);
        // A missing or empty list returns an empty string without calling the delete API.
        if (selected == null || selected.isEmpty()) {
            return msg;
        }
        // Any exception from the batch delete is logged, and its message is appended after 删除失败 in
        // the response.
        try {
            api.deleteIntegraFlowInfo(selected);
            msg = "删除成功";
        }
        catch (Exception e) {
            e.printStackTrace();
            log.error("======数据集成作业删除异常======", e);
            msg = "删除失败：" + e.getMessage();
        }
        return msg;
    }

    /**
     * 分页获取某个作业交换明细
     * 
     * @return
     */
    @RequestMapping("/getExecuteDetail")
    public String getExecuteDetail(@RequestBody String data) {
        // Paging is passed through unchanged: first is the offset and pageSize the count, e.g.
        // first 20 and pageSize 10 request the third page of ten. Both must be numeric, or
        // parseInt throws.
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        DxpTranscountApi api = ContainerFactory.getContainInfo().getComponent(DxpTranscountApi.class);
        return api.getExecuteDetailByFlowGuid(String.valueOf(dataJson.get("flowGuid")),
                Integer.parseInt(String.valueOf(dataJson.get("first"))),
                Integer.parseInt(String.valueOf(dataJson.get("pageSize"))));
    }

    /**
     * 获取某个作业交换明细数量
     * 
     * @return
     */
    @RequestMapping("/getExecuteDetailCount")
    public int getExecuteDetailCount(@RequestBody String data) {
        // Returns the raw count for the flow, to pair with the paged getExecuteDetail call.
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        DxpTranscountApi api = ContainerFactory.getContainInfo().getComponent(DxpTranscountApi.class);
        return api.getExecuteDetailCountByFlowGuid(String.valueOf(dataJson.get("flowGuid")));
    }

    /**
     * 验证作业是否生成成功
     * 
     * @param data
     * @return
     */
    @RequestMapping("/checkJobcreate")
    public String checkJobcreate(@RequestBody String data) {
        // Reports generation progress as JSON with success and description keys, looked up by
        // flowGuid.
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        DxpFlowInfoApi api = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
        DxpFlowInfo dxpFlowInfo = api.findDxpFlowInfoByGuid(String.valueOf(dataJson.get("flowGuid")));
        Map<String, Object> resultMap = new HashMap<>();
        // The success code repeats generateStatus: 1 generating, 2 generated, 3 generation failed,
        // -1 deleting, -2 deleted, -3 deletion failed. For any other status the map stays empty.
        if (dxpFlowInfo != null) {
            if (dxpFlowInfo.getGenerateStatus() == 1) {
                resultMap.put("success", 1);
                resultMap.put("description", "生成中");
            }
            else if (dxpFlowInfo.getGenerateStatus() == 2) {
                resultMap.put("success", 2);
                resultMap.put("description", "生成成功");
            }
            else if (dxpFlowInfo.getGenerateStatus() == 3) {
                resultMap.put("success", 3);
                resultMap.put("description", "生成失败");
            }
            else if (dxpFlowInfo.getGenerateStatus() == -1) {
                resultMap.put("success", -1);
                resultMap.put("description", "删除中");
            }
            else if (dxpFlowInfo.getGenerateStatus() == -2) {
                resultMap.put("success", -2);
                resultMap.put("description", "删除成功");
            }
            else if (dxpFlowInfo.getGenerateStatus() == -3) {
                resultMap.put("success", -3);
                resultMap.put("description", "删除失败");
            }
        }
        else {
            // 0 is used only when no flow exists for the guid.
            resultMap.put("success", 0);
            resultMap.put("description", "作业信息不存在，请检查flowGuid是否正确！");
        }
        return JsonUtil.objectToJson(resultMap);
    }

    /**
     * 创建文件交换作业接口
     */
    @RequestMapping("/createFileJob")
    public String createFileJob(@RequestBody String data) {
        // Creates an SFTP-to-SFTP file job. Unlike createFlow it does not check the node, column
        // mappings or primary keys. It registers missing source and target SFTP data sources
        // directly through IDataSourceServiceInternal.
        DxpFlowInfoApi api = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
        DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
        IDataSourceServiceInternal dataSourceService = ContainerFactory.getContainInfo()
                .getComponent(IDataSourceServiceInternal.class);
        String msg = "";
        // 默认最大内存设置为64m
        int memory = 64;
        // Every connection detail comes from the nested ftpconfig map. A missing ftpconfig object
        // throws NullPointerException at its first get.
        log.info("=======createFileJob请求参数=======" + maskSecrets(data));
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        // 入参获取
        String nodeGuid = String.valueOf(dataJson.get("nodeGuid"));// 节点guid
        // Reused for both the source and the target registration. After the target branch it holds
        // the target data source.
        DataSource dataSource = null;
        DataSourceExtendInfo dataSourceExtendInfo = null;
        Map<String, String> ftpconfig = (Map<String, String>) dataJson.get("ftpconfig");
        // Looks up the source by node and ftpSourceName. When found, its id and type are reused
        // and no credentials from the request are applied.
        ViewDataSource sourceViewDataSource = dsExtendApi.getDsInfoByNodeGuidAndDsName(nodeGuid,
                ftpconfig.get("ftpSourceName"));
        String fromDsId = "";
        String fromType = "";
        if (sourceViewDataSource != null) {
            fromDsId = String.valueOf(sourceViewDataSource.getDsID());
            fromType = sourceViewDataSource.getDsType();
        }
        else {
            // A new source is always registered with type SFTP, isencry "0" and connType "0".
            // serverName joins ip and port with a colon, e.g. ip "host" and port "22" give
            // "host:22".
            dataSource = new DataSource();
            dataSource.setDsType("SFTP");
            dataSource.setDsName(ftpconfig.get("ftpSourceName"));
            dataSource.setLoginUser(ftpconfig.get("ftpSourceUser"));
            dataSource.setLoginPwd(ftpconfig.get("ftpSourcePassword"));
            dataSource.set("isencry", "0");
            dataSource.setConnType("0");
            dataSource.setServerName(ftpconfig.get("ftpSourceIp") + ":" + ftpconfig.get("ftpSourcePort"));
            dataSource.setDsDesc("");
            dataSource.setDbname("");
            // insertDataSource reports success with a blank message. Only then is the extension
            // record written, linking the new data-source id to the node and org unit with conType
            // "2" and the requested encoding.
            String message = dataSourceService.insertDataSource(dataSource);
            if (StringUtil.isBlank(message)) {
                dataSourceExtendInfo = new DataSourceExtendInfo();
                dataSourceExtendInfo.setRowGuid(UUID.randomUUID().toString());
                dataSourceExtendInfo.setDataSourceId(dataSource.getDsID());
                dataSourceExtendInfo.setNodeGuid(nodeGuid);
                dataSourceExtendInfo.setOuGuid(ftpconfig.get("ftpSourceOuGuid"));
                dataSourceExtendInfo.setConType("2");
                dataSourceExtendInfo.setSchemaName("");
                dataSourceExtendInfo.setZookeeperHostname("");
                dataSourceExtendInfo.setZookeeperPath("");
                dataSourceExtendInfo.setEncode(ftpconfig.get("ftpSourceEncode"));
                dsExtendApi.insert(dataSourceExtendInfo);
            }
            // The id and type are taken from the local object whether or not the extension record
            // was written.
            fromDsId = String.valueOf(dataSource.getDsID());
            fromType = dataSource.getDsType();
        }

        // The target is resolved the same way from the ftpTarget* keys. The new record also gets a
        // nodeguid entry, which the source branch does not set.
        ViewDataSource targetViewDataSource = dsExtendApi.getDsInfoByNodeGuidAndDsName(nodeGuid,
                ftpconfig.get("ftpTargetName"));
        String targetDsId = "";
        String targetType = "";
        if (targetViewDataSource != null) {
            targetDsId = String.valueOf(targetViewDataSource.getDsID());
            targetType = targetViewDataSource.getDsType();
        }
        else {
            dataSource = new DataSource();
            dataSource.setDsType("SFTP");
            dataSource.setDsName(ftpconfig.get("ftpTargetName"));
            dataSource.setLoginUser(ftpconfig.get("ftpTargetUser"));
            dataSource.setLoginPwd(ftpconfig.get("ftpTargetPassword"));
            dataSource.set("isencry", "0");
            dataSource.setConnType("0");
            dataSource.setServerName(ftpconfig.get("ftpTargetIp") + ":" + ftpconfig.get("ftpTargetPort"));
            dataSource.setDsDesc("");
            dataSource.setDbname("");
            dataSource.put("nodeguid", nodeGuid);
            String message = dataSourceService.insertDataSource(dataSource);
            if (StringUtil.isBlank(message)) {
                dataSourceExtendInfo = new DataSourceExtendInfo();
                dataSourceExtendInfo.setRowGuid(UUID.randomUUID().toString());
                dataSourceExtendInfo.setDataSourceId(dataSource.getDsID());
                dataSourceExtendInfo.setNodeGuid(nodeGuid);
                dataSourceExtendInfo.setOuGuid(ftpconfig.get("ftpTargetOuGuid"));
                dataSourceExtendInfo.setConType("2");
                dataSourceExtendInfo.setSchemaName("");
                dataSourceExtendInfo.setZookeeperHostname("");
                dataSourceExtendInfo.setZookeeperPath("");
                dataSourceExtendInfo.setEncode(ftpconfig.get("ftpTargetEncode"));
                dsExtendApi.insert(dataSourceExtendInfo);
            }
            targetDsId = String.valueOf(dataSource.getDsID());
            targetType = dataSource.getDsType();
        }

        // The template is chosen from the two data-source types with a null template code;
        // templatecode is still read from the request and saved in flowConfig.
        TemplateApi templateApi = api.getTemplateApi(fromType, targetType, null);
        // 获取前端请求数据--start
        String flowGuid = String.valueOf(dataJson.get("flowGuid"));
        String flowName = String.valueOf(dataJson.get("flowName"));

        // 验证数据合法性
        // 作业名称重复验证
        if (api.isNameRepeat(flowGuid, flowName)) {
            // Job names are checked only after both SFTP sources exist, so a name clash still
            // leaves new sources registered.
            msg = "流程名称重复，请重新填写流程名称";
            log.error("======" + msg + "======");
            return msg;
        }
        // 数据集成作业分组
        String groupid = String.valueOf(dataJson.get("groupid"));
        // 模板
        String templatecode = String.valueOf(dataJson.get("templateCode"));
        String transModels = String.valueOf(dataJson.get("transModels"));
        // 文件交换筛选条件
        String fileFilter = "";
        // fileFilter stays an empty string unless the request holds a non-blank value.
        if (dataJson.get("fileFilter") != null && StringUtil.isNotBlank(String.valueOf(dataJson.get("fileFilter")))) {
            fileFilter = String.valueOf(dataJson.get("fileFilter"));
        }
        // 组建dxpscheduler对象
        Map<String, String> dxpschedulerMap = (Map<String, String>) dataJson.get("dxpScheduler");
        // Uses the same schedule rules as createFlow: non-zero schedulertype means repeat, and
        // every numeric field must parse.
        DxpScheduler dxpscheduler = new DxpScheduler();
        dxpscheduler.setRowguid(dxpschedulerMap.get("rowGuid"));
        dxpscheduler.setFlowguid(dxpschedulerMap.get("flowguid"));
        dxpscheduler.setSchedulertype(Integer.parseInt(String.valueOf(dxpschedulerMap.get("schedulertype"))));
        if (dxpscheduler.getSchedulertype() != 0) {
            dxpscheduler.setIsrepeat("Y");
        }
        else {
            dxpscheduler.setIsrepeat("N");
        }
        dxpscheduler.setIntervalSeconds(Integer.parseInt(String.valueOf(dxpschedulerMap.get("intervalseconds"))));
        dxpscheduler.setIntervalMinutes(Integer.parseInt(String.valueOf(dxpschedulerMap.get("intervalMinutes"))));
        dxpscheduler.setHour(Integer.parseInt(String.valueOf(dxpschedulerMap.get("hour"))));
        dxpscheduler.setMinutes(Integer.parseInt(String.valueOf(dxpschedulerMap.get("minutes"))));
        dxpscheduler.setWeekday(Integer.parseInt(String.valueOf(dxpschedulerMap.get("weekday"))));
        dxpscheduler.setDayofmonth(dxpschedulerMap.get("dayofmonth"));
        // 获取前端请求数据--end
        ViewDataSource fromDs = dsExtendApi.getDsInfoById(fromDsId);
        // The source and target are re-read by id and passed to the template. In this handler the
        // org-unit guids in flowConfig come straight from ftpconfig.
        ViewDataSource targetDs = dsExtendApi.getDsInfoById(targetDsId);
        // 组合配置信息设置fromOuGuid/toOuGuid/templateCode
        Map<String, Object> flowConfig = new HashMap<String, Object>();
        // File jobs store their source and target paths in place of table names.
        flowConfig.put("fromOuGuid", ftpconfig.get("ftpSourceOuGuid"));
        flowConfig.put("toOuGuid", ftpconfig.get("ftpTargetOuGuid"));
        flowConfig.put("templateCode", templatecode);
        flowConfig.put("nodeGuid", nodeGuid);
        flowConfig.put("transModel", transModels);
        flowConfig.put("fileFilter", fileFilter);
        flowConfig.put("fromDsid", fromDsId);
        flowConfig.put("targetDsid", targetDsId);
        flowConfig.put("fromDbType", fromType);
        flowConfig.put("targetDbType", targetType);
        flowConfig.put("fromPath", ftpconfig.get("ftpSourcePath"));
        flowConfig.put("targetPath", ftpconfig.get("ftpTargetPath"));
        flowConfig.put("templateClass", templateApi.getClass().getName());
        String configJson = JsonUtil.objectToJson(flowConfig);
        // Literal arguments in this call are fixed and are not read from the request. memory is
        // the 64 set above.
        msg = templateApi.createFileFlow(flowGuid, flowName, nodeGuid, configJson, ftpconfig.get("ftpSourcePath"),
                ftpconfig.get("ftpTargetPath"), null, null, fromDs, targetDs, dxpscheduler, transModels, "0", "2",
                fileFilter, groupid, null, null, null, null, null, null, "1000", 30, 1000, memory, 1000, 100);
        log.info("======创建文件交换作业接口返回结果======" + msg);
        // Same success rule as createFlow: only a message containing 成功 triggers the
        // subscribe-type update and status "1".
        if (StringUtil.isNotBlank(msg) && msg.contains("成功")) {
            List<String> guidList = new ArrayList<String>();
            guidList.add(flowGuid);
            api.updateSubscribetype(flowGuid);
            api.changeJobStatus(guidList, "1", true);
        }
        return msg;
    }

    /**
     * 创建API交换作业接口
     */
    @RequestMapping("/createAPIFlow")
    public String createAPIFlow(@RequestBody String data) {
        // Creates a job that pulls from an HTTP API into a database table. Only the target is a
        // data source, and the template is chosen with the fixed source type "API".
        DxpFlowInfoApi api = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
        DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
        DxpNodeApi nodeService = ContainerFactory.getContainInfo().getComponent(DxpNodeApi.class);
        String msg = "";
        // 默认最大内存设置为64m
        int memory = 64;
        int outputCommitSize = 1000;
        // insertCommitSize defaults to 10 here, and this handler has no request override for it or
        // for outputCommitSize. Both values go into flowConfig and to the template.
        int insertCommitSize = 10;
        log.info("=======createAPIFlow请求参数=======" + maskSecrets(data));
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        // 入参获取
        String nodeGuid = String.valueOf(dataJson.get("nodeGuid"));// 节点guid
        // 验证安装节点
        DxpNode node = nodeService.getNode(nodeGuid);
        // The node must exist, because the target data source is resolved by name within that
        // node.
        if (node == null) {
            return "创建失败！节点不存在";
        }
        // A missing targetDataBase throws NullPointerException at the name lookup.
        Map<String, String> targetDataBase = (Map<String, String>) dataJson.get("targetDataBase");
        // 获取安装节点下的ou。
        String targetOuGuid = String.valueOf(dataJson.get("targetOuGuid"));
        DataSource targetData = null;
        ViewDataSource targetViewDataSource = dsExtendApi.getDsInfoByNodeGuidAndDsName(nodeGuid,
                targetDataBase.get("name"));
        String targetDsId = "";
        String targettype = "";
        if (targetViewDataSource != null) {
            targetDsId = String.valueOf(targetViewDataSource.getDsID());
            targettype = targetViewDataSource.getDsType();
        }
        else {
            // A missing target is registered from the request map. A null result stops the request
            // before any job fields are read.
            targetData = dsExtendApi.addDataSource(targetDataBase, nodeGuid, targetOuGuid);
            if (targetData == null) {
                msg = "新增目标数据源异常！";
                log.error("======" + msg + "======");
                return msg;
            }
            targetDsId = String.valueOf(targetData.getDsID());
            targettype = targetData.getDsType();
        }
        // There is no source DataBaseApi in this flow; only the target handle is built.
        DataBaseApi targetDbApi = api.getDataBaseApi(targetDsId + ";" + targettype);
        // 获取前端请求数据--start
        String flowGuid = String.valueOf(dataJson.get("flowGuid"));
        String flowName = String.valueOf(dataJson.get("flowName"));

        String targetTable = targetDataBase.get("tablename");
        List<ColumnLink> columnLinkList = JsonUtil
                .jsonToList(String.valueOf(dataJson.get("columnLinklist")), ColumnLink.class);
        List<Record> addColumnList = JsonUtil
                .jsonToList(String.valueOf(dataJson.get("addColumnlist")), Record.class);
        // 组建dxpscheduler对象
        Map<String, String> dxpschedulerMap = (Map<String, String>) dataJson.get("dxpScheduler");
        DxpScheduler dxpscheduler = new DxpScheduler();
        dxpscheduler.setRowguid(dxpschedulerMap.get("rowGuid"));
        dxpscheduler.setFlowguid(dxpschedulerMap.get("flowguid"));
        dxpscheduler.setSchedulertype(Integer.parseInt(String.valueOf(dxpschedulerMap.get("schedulertype"))));
        if (dxpscheduler.getSchedulertype() != 0) {
            dxpscheduler.setIsrepeat("Y");
        }
        else {
            dxpscheduler.setIsrepeat("N");
        }
        dxpscheduler.setIntervalSeconds(Integer.parseInt(String.valueOf(dxpschedulerMap.get("intervalseconds"))));
        dxpscheduler.setIntervalMinutes(Integer.parseInt(String.valueOf(dxpschedulerMap.get("intervalMinutes"))));
        dxpscheduler.setHour(Integer.parseInt(String.valueOf(dxpschedulerMap.get("hour"))));
        dxpscheduler.setMinutes(Integer.parseInt(String.valueOf(dxpschedulerMap.get("minutes"))));
        dxpscheduler.setWeekday(Integer.parseInt(String.valueOf(dxpschedulerMap.get("weekday"))));
        dxpscheduler.setDayofmonth(dxpschedulerMap.get("dayofmonth"));

        // 其他参数
        String isTruncate = String.valueOf(dataJson.get("isTruncate"));
        String rowset = String.valueOf(dataJson.get("rowset"));
        String groupid = String.valueOf(dataJson.get("groupid"));

        String templatecode = String.valueOf(dataJson.get("templateCode"));
        // 接口参数
        String apiUrl = String.valueOf(dataJson.get("apiUrl"));
        // HTTP request settings are kept as text. Absent keys become "null" and are stored that
        // way.
        String httpMethod = String.valueOf(dataJson.get("httpMethod"));
        String contentType = String.valueOf(dataJson.get("contentType"));
        String body = String.valueOf(dataJson.get("body"));
        String pageSizeField = String.valueOf(dataJson.get("pageSizeField"));
        String indexField = String.valueOf(dataJson.get("indexField"));
        String header = String.valueOf(dataJson.get("header"));
        // 增量同步参数
        String incrementMode = String.valueOf(dataJson.get("incrementMode"));
        // Incremental-sync settings are copied unchanged into flowConfig and the template call.
        String timestampField = String.valueOf(dataJson.get("timestampField"));
        String returnTimestamp = String.valueOf(dataJson.get("returnTimestamp"));
        // 前台返回结果，用于保存为配置信息
        String tableData = String.valueOf(dataJson.get("tableData"));
        String transModels = String.valueOf(dataJson.get("transModels"));

        // Chosen by the literal source type API together with the target type and the template
        // code.
        TemplateApi templateApi = api.getTemplateApi("API", targettype, templatecode);
        // 验证数据合法性
        // 1 字段映射为空验证
        if (columnLinkList.isEmpty()) {
            // Uses the same three checks, in the same order, as createFlow: non-empty mapping,
            // unique name, at least one primary-key column.
            msg = "请配置字段映射关系！";
            log.error("======" + msg + "======");
            return msg;
        }
        // 2 作业名称重复验证
        if (api.isNameRepeat(flowGuid, flowName)) {
            msg = "流程名称重复，请重新填写流程名称";
            log.error("======" + msg + "======");
            return msg;
        }
        // 3主键存在验证
        boolean isPk = false;
        for (ColumnLink record : columnLinkList) {
            if (record.getIsPk()) {
                isPk = true;
                break;
            }
        }
        if (!isPk) {
            msg = "传入的字段映射中未指定主键！";
            log.error("======" + msg + "======");
            return msg;
        }

        if (dxpscheduler.getSchedulertype() != 0) {
            dxpscheduler.setIsrepeat("Y");
        }
        else {
            dxpscheduler.setIsrepeat("N");
        }
        // Only the target is re-read; flowConfig has no fromOuGuid or fromDsid in this flow.
        ViewDataSource targetDs = dsExtendApi.getDsInfoById(targetDsId);
        // 获取前端请求数据--end
        // 组合配置信息
        Map<String, Object> flowConfig = new HashMap<String, Object>();
        flowConfig.put("toOuGuid", targetDs.getOuGuid());
        flowConfig.put("templateCode", templatecode);
        flowConfig.put("nodeGuid", nodeGuid);
        // transModel is stored as null, while the request's transModels still goes to
        // createAPIFlow as an argument.
        flowConfig.put("transModel", null);
        flowConfig.put("apiUrl", apiUrl);
        flowConfig.put("targetDsid", targetDsId);
        flowConfig.put("fromDbType", "API");
        flowConfig.put("targetDbType", targettype);
        flowConfig.put("targetTableName", targetTable);
        flowConfig.put("isTruncate", isTruncate);
        flowConfig.put("contentType", contentType);
        flowConfig.put("httpMethod", httpMethod);
        flowConfig.put("paramBody", body);
        flowConfig.put("indexField", indexField);
        flowConfig.put("pageSizeField", pageSizeField);
        flowConfig.put("timefield", "");
        flowConfig.put("linkList", columnLinkList);
        flowConfig.put("forntFieldLinks", tableData);
        flowConfig.put("templateClass", templateApi.getClass().getName());
        flowConfig.put("rowset", rowset);
        // 接口请求单独映射字段（为和其他交换区分）
        flowConfig.put("memory", memory);
        // These sizing keys appear only in API-job configs, so readers of other job configs will
        // not find them.
        flowConfig.put("outputCommitSize", outputCommitSize);
        flowConfig.put("insertCommitSize", insertCommitSize);
        flowConfig.put("header", header);
        flowConfig.put("incrementMode", incrementMode);
        flowConfig.put("timestampField", timestampField);
        flowConfig.put("returnTimestamp", returnTimestamp);

        String configJson = JsonUtil.objectToJson(flowConfig);
        log.info("======创建集成作业接口configJson======" + configJson);
        // Passes the HTTP settings, sizing values and incremental-sync fields to the template,
        // which returns the message checked next.
        msg = templateApi.createAPIFlow(flowGuid, flowName, nodeGuid, configJson, apiUrl, targetTable, targetDbApi,
                targetDs, columnLinkList, addColumnList, dxpscheduler, transModels, isTruncate, httpMethod, contentType,
                body, pageSizeField, indexField, groupid, rowset, memory, outputCommitSize, insertCommitSize, header,
                incrementMode, timestampField, returnTimestamp);
        // Success is detected only by the text 成功 in the message, as in the other create handlers.
        if (StringUtil.isNotBlank(msg) && msg.contains("成功")) {
            List<String> guidList = new ArrayList<String>();
            guidList.add(flowGuid);
            api.updateSubscribetype(flowGuid);
            api.changeJobStatus(guidList, "1", true);
        }
        log.info("======创建集成作业接口返回结果======" + msg);
        return msg;
    }

    /**
     * 分页获取某个作业全部交换明细
     * 
     * @return
     */
    @RequestMapping("/getExecuteAllDetail")
    public String getExecuteAllDetail(@RequestBody String data) {
        // Same paging contract as getExecuteDetail, backed by the all-detail query.
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        DxpTranscountApi api = ContainerFactory.getContainInfo().getComponent(DxpTranscountApi.class);
        return api.getExecuteAllDetailByFlowGuid(String.valueOf(dataJson.get("flowGuid")),
                Integer.parseInt(String.valueOf(dataJson.get("first"))),
                Integer.parseInt(String.valueOf(dataJson.get("pageSize"))));
    }
    
    /**
     * 获取某个作业的交换明细总量
     * @return
     */
    @RequestMapping("/getExecuteTotalCount")
    public String getExecuteTotalCount(@RequestBody String data){
        // Returns the total as the string the API produces; the endpoint does not parse or
        // reformat it.
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        DxpTranscountApi api = ContainerFactory.getContainInfo().getComponent(DxpTranscountApi.class);
        return api.getExecuteTotalCountByFlowGuid(String.valueOf(dataJson.get("flowGuid")));
    }

    /**
     * 获取开发作业表数据
     * 
     * @param data
     * @return
     */
    @RequestMapping("/getDxpFlowList")
    public String getDxpFlowList(@RequestBody String data) {
        // Pages development jobs with filters, then decorates each row with readable status
        // labels.
        DxpDevelopmentApi devApi = ContainerFactory.getContainInfo().getComponent(DxpDevelopmentApi.class);
        DxpSchedulerLogApi schedulerLogService = ContainerFactory.getContainInfo()
                .getComponent(DxpSchedulerLogApi.class);
        // Parsed as a Record so that typed getters read the paging and filter fields.
        Record dataJson = JsonUtil.jsonToObject(data, Record.class);
        // first, pageSize and publishstatus are read as ints and passed straight to the query as
        // offset, page size and publish-status filter.
        int first = dataJson.getInt("first");
        int pageSize = dataJson.getInt("pageSize");
        int publishstatus = dataJson.getInt("publishstatus");
        String flowType = dataJson.getStr("flowType");
        String flowName = dataJson.getStr("flowName");
        String governanceType = dataJson.getStr("governanceType");
        String jobstatus = dataJson.getStr("jobstatus");// 作业状态
        String logstatus = dataJson.getStr("logstatus");// 执行日志状态
        Boolean isGovernance = dataJson.getBoolean("isGovernance");

        // Only flowType and flowName are carried on the query bean; the other filters are separate
        // arguments.
        DxpFlowInfo dataBean = new DxpFlowInfo();
        dataBean.setFlowType(flowType);
        dataBean.setFlowName(flowName);
        // The returned page already respects first and pageSize; the loop below only reshapes each
        // row.
        List<DxpFlowInfo> list = devApi.findDevFlowInfoList(first, pageSize, dataBean, publishstatus, jobstatus,
                governanceType, logstatus, isGovernance);
        List<Record> resultList = new ArrayList<Record>();
        // Each row keeps only guid, name, status labels and three dates. The result keeps the
        // query's order.
        for (DxpFlowInfo flowInfo : list) {
            Record record = new Record();
            record.put("flowGuid", flowInfo.getRowGuid());
            record.put("flowName", flowInfo.getFlowName());
            // 查询此刻执行交换的log,交换中的log流程中存在则设置为交换中
            if (schedulerLogService.isFlowRunning(flowInfo.getRowGuid())) {
                // A flow the scheduler log reports as running always shows as exchanging, whatever
                // its stored job status.
                record.set("jobstatus", "交换中");
            }
            else {
                // Otherwise the stored jobstatus is translated through SCH_STATUS. A code with no
                // mapping leaves the label null.
                record.put("jobstatus", EpointBoosterConstant.SCH_STATUS.get(flowInfo.get("jobstatus")));
            }
            // The publish status is translated the same way, through PUBLISH_STATUS.
            record.put("publishstatus", EpointBoosterConstant.PUBLISH_STATUS.get(flowInfo.getPublishStatus()));
            record.put("generateDate", flowInfo.getGenerateDate());
            record.put("operateDate", flowInfo.getOperateDate());

            // The log status is translated through SCH_LOG_STATUS. A blank or unmapped result is
            // shown as 未执行 (not executed).
            String logstatusname = EpointBoosterConstant.SCH_LOG_STATUS.get(flowInfo.getInt("logstatus"));
            if (StringUtil.isBlank(logstatusname)) {
                logstatusname = "未执行";
            }
            record.put("logstatus", logstatusname);
            // The execute date is read from the row's executedate column, not from a bean getter.
            record.put("executeDate", flowInfo.getDate("executedate"));
            resultList.add(record);
        }
        return JsonUtil.listToJson(resultList);
    }

    /**
     * 获取开发作业数量
     * 
     * @param data
     * @return
     */
    @RequestMapping("/getDxpFlowCount")
    public int getDxpFlowCount(@RequestBody String data) {
        // Counts with the same filters as getDxpFlowList except flowName, which is never set on
        // the bean here. A name filter can therefore give a count larger than the list.
        DxpDevelopmentApi devApi = ContainerFactory.getContainInfo().getComponent(DxpDevelopmentApi.class);
        Record dataJson = JsonUtil.jsonToObject(data, Record.class);
        int publishstatus = dataJson.getInt("publishstatus");
        String flowType = dataJson.getStr("flowType");
        String governanceType = dataJson.getStr("governanceType");
        String jobstatus = dataJson.getStr("jobstatus");// 作业状态
        String logstatus = dataJson.getStr("logstatus");// 执行日志状态
        Boolean isGovernance = dataJson.getBoolean("isGovernance");

        DxpFlowInfo dataBean = new DxpFlowInfo();
        dataBean.setFlowType(flowType);
        return devApi.findDevFlowInfoCount(dataBean, publishstatus, jobstatus,
                governanceType, logstatus, isGovernance);
    }

    /**
     * 结合ES：数据库监控历史数据信息上传
     * 
     * @param data
     * @return
     */
    @RequestMapping("/updateDatabaseMonitorHistory")
    public String updateDatabaseMonitorHistory(@RequestBody String data) {
        // Writes table row counts into an Elasticsearch index named after the data-source guid.
        // The index is created with three fields on first use.
        log.info("=======updateDatabaseMonitorHistory请求参数=======" + maskSecrets(data));
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        String dsguid = String.valueOf(dataJson.get("dsguid"));
        String esRestIpConfig = String.valueOf(dataJson.get("esRestIpConfig"));
        // A missing username or password arrives as the text "null" and is turned back into a real
        // null before ESManager receives it.
        String username = "null".equals(String.valueOf(dataJson.get("username"))) ? null
                : String.valueOf(dataJson.get("username"));
        String password = "null".equals(String.valueOf(dataJson.get("password"))) ? null
                : String.valueOf(dataJson.get("password"));
        // tableCountList must be a JSON array of objects with tableName, count and countDate.
        String tableContent = String.valueOf(dataJson.get("tableCountList"));
        String msg = "";
        try {
            // 历史索引字段定义
            String historyIndex = dsguid + "_history";
            // Index mapping: two keyword fields and one date field. The index name is dsguid plus
            // "_history", e.g. "abc_history", and the type name is the index name plus "list".
            List<Record> fieldList = new ArrayList<>();
            Record field1 = new Record();
            field1.put("field", "id_keyword");
            field1.put("type", "keyword");
            fieldList.add(field1);
            Record field2 = new Record();
            field2.put("field", "count_keyword");
            field2.put("type", "keyword");
            fieldList.add(field2);
            Record field3 = new Record();
            field3.put("field", "infodate_date");
            field3.put("type", "date");
            fieldList.add(field3);
            ESManager esManager = new ESManager(esRestIpConfig, username, password);
            // The index is created only when it does not already exist, so later calls only append
            // documents.
            if (!esManager.isIndexExist(historyIndex)) { // 判断索引是否存在
                esManager.addIndexAndType(historyIndex, historyIndex + "list", fieldList);
            }
            // Each table entry becomes one document, mapping tableName to id_keyword, count to
            // count_keyword and countDate to infodate_date.
            List<Map> tablelist = JsonUtil.jsonToList(tableContent, Map.class);
            List<Map<String, Object>> result = new ArrayList<>();
            for (int i = 0; i < tablelist.size(); i++) {
                Map<String, Object> logdata = new HashedMap();
                logdata.put("id_keyword", tablelist.get(i).get("tableName"));
                logdata.put("count_keyword", tablelist.get(i).get("count"));
                logdata.put("infodate_date", tablelist.get(i).get("countDate"));
                result.add(logdata);
            }
            // All documents are written in a single addDocument call after the loop.
            esManager.addDocument(historyIndex, historyIndex + "list", result);
            msg = "更新数据库监听历史数据成功。";
        }
        catch (Exception e) {
            // Any failure, whether creating the index, parsing or writing, ends with the same
            // failure message, and the exception is printed.
            e.printStackTrace();
            msg = "更新数据库监听历史数据失败！";
        }
        log.info("======updateDatabaseMonitorHistory结果======" + msg);
        return msg;
    }

    /**
     * 获取数据源下的数据表下作业情况
     * 
     * @param data
     * @return
     */
    @RequestMapping("/getDatabaseMonitorTableList")
    public String getDatabaseMonitorTableList(@RequestBody String data) {
        // Returns the monitored tables for the flow's source data source as one
        // semicolon-separated string, taken from the CDC flow on the same node and server.
        log.info("=======getDatabaseMonitorTableList请求参数=======" + data);
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        String flowGuid = String.valueOf(dataJson.get("flowGuid"));
        String msg = "";
        DxpFlowInfoApi api = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
        DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
        try {
            // A missing flow or data source throws inside the try and produces the 获取表名失败 message.
            DxpFlowInfo flowInfo = api.findDxpFlowInfoByGuid(flowGuid);
            String fromdsid = String.valueOf(flowInfo.getFromDsid());
            ViewDataSource fromDs = dsExtendApi.getDsInfoById(fromdsid);
            // 获取cdc配置信息
            List<DxpFlowInfo> flowinfoList = api.findCdcFlow(flowInfo.getNodeGuid(), fromDs.getServerName());
            // Only the first CDC flow found for the node and server name is read. When none
            // exists, the response is an empty string.
            if (flowinfoList != null && !flowinfoList.isEmpty()) {
                // tableLinkData in that config is a JSON array with one entry per data source:
                // dsid, dsname and the tableLink array.
                JSONObject flowconfig = JsonUtil.jsonToObject(flowinfoList.get(0).getFlowConfig(),
                        JSONObject.class);
                String tableLinkData = flowconfig.getString("tableLinkData");
                if (StringUtil.isNotBlank(tableLinkData)) {
                    List<Record> tablelist = JsonUtil.jsonToList(tableLinkData, Record.class);
                    for (Record table : tablelist) {
                        // Matches on dsid as a string. The first matching entry wins, and its
                        // table list is joined with semicolons, e.g. [a, b] gives "a;b".
                        if (fromdsid.equals(table.getStr("dsid"))) {
                            List<String> tableLinks = JsonUtil.jsonToList(table.getStr("tableLink"), String.class);
                            msg = StringUtil.join(tableLinks, ";");
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any parse or lookup failure is reported as 获取表名失败 instead of an empty list.
            e.printStackTrace();
            msg = "获取表名失败！";
        }
        log.info("======getDatabaseMonitorTableList结果======" + msg);
        return msg;
    }

    /**
     * 创建数据交换作业接口
     * 
     * @param data
     * @return
     */
    @RequestMapping("/createDatatsFlow")
    public String createDatatsFlow(@RequestBody String data) {
        // Follows the same path as createFlow: node check, resolving data sources, Oracle
        // uppercasing, the three validations and the fullTransModels override. It also accepts
        // extra descriptive fields, which are stored in flowConfig and passed to createDatatsFlow.
        DxpFlowInfoApi api = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
        DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
        DxpNodeApi nodeService = ContainerFactory.getContainInfo().getComponent(DxpNodeApi.class);
        String msg = "";
        // 默认最大内存设置为64m
        int memory = 64;
        int outputCommitSize = 1000;
        int insertCommitSize = 100;
        // The masked body is logged with a plain prefix, not the ===== banners used elsewhere.
        log.info("createDatatsFlow请求参数：" + maskSecrets(data));
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        // 入参获取
        String nodeGuid = String.valueOf(dataJson.get("nodeGuid"));
        // 验证安装节点
        DxpNode node = nodeService.getNode(nodeGuid);
        if (node == null) {
            return "创建失败！节点不存在";
        }
        Map<String, String> sourceDataBase = (Map<String, String>) dataJson.get("sourceDataBase");
        Map<String, String> targetDataBase = (Map<String, String>) dataJson.get("targetDataBase");
        // 获取安装节点下的ou。
        String sourceOuGuid = String.valueOf(dataJson.get("sourceOuGuid"));
        String targetOuGuid = String.valueOf(dataJson.get("targetOuGuid"));
        DataSource sourceData = null;
        ViewDataSource sourceViewDataSource = dsExtendApi.getDsInfoByNodeGuidAndDsName(nodeGuid,
                sourceDataBase.get("name"));
        String fromDsId = "";
        String fromType = "";
        if (sourceViewDataSource != null) {
            fromDsId = String.valueOf(sourceViewDataSource.getDsID());
            fromType = sourceViewDataSource.getDsType();
        }
        else {
            sourceData = dsExtendApi.addDataSource(sourceDataBase, nodeGuid, sourceOuGuid);
            if (sourceData == null) {
                msg = "新增数据源异常！";
                log.error("======" + msg + "======");
                return msg;
            }
            fromDsId = String.valueOf(sourceData.getDsID());
            fromType = sourceData.getDsType();
        }
        DataSource targetData = null;
        ViewDataSource targetViewDataSource = dsExtendApi.getDsInfoByNodeGuidAndDsName(nodeGuid,
                targetDataBase.get("name"));
        String targetDsId = "";
        String targettype = "";
        if (targetViewDataSource != null) {
            targetDsId = String.valueOf(targetViewDataSource.getDsID());
            targettype = targetViewDataSource.getDsType();
        }
        else {
            targetData = dsExtendApi.addDataSource(targetDataBase, nodeGuid, targetOuGuid);
            if (targetData == null) {
                msg = "新增目标数据源异常！";
                log.error("======" + msg + "======");
                return msg;
            }
            targetDsId = String.valueOf(targetData.getDsID());
            targettype = targetData.getDsType();
        }
        DataBaseApi fromDbApi = api.getDataBaseApi(fromDsId + ";" + fromType);
        DataBaseApi targetDbApi = api.getDataBaseApi(targetDsId + ";" + targettype);
        // 获取前端请求数据--start
        String flowGuid = String.valueOf(dataJson.get("flowGuid"));
        String flowName = String.valueOf(dataJson.get("flowName"));
        String fromTable = sourceDataBase.get("tablename");
        // Same Oracle rule as createFlow: "oracle" must occur after the first character of the
        // source url.
        if (sourceDataBase.get("url").indexOf("oracle") > 0) {
            fromTable = StringUtil.toUpperCase(sourceDataBase.get("tablename"));
        }
        String targetTable = targetDataBase.get("tablename");
        List<ColumnLink> columnLinkList = JsonUtil.jsonToList(String.valueOf(dataJson.get("columnLinklist")), ColumnLink.class);
        List<Record> addColumnList = JsonUtil.jsonToList(String.valueOf(dataJson.get("addColumnlist")), Record.class);
        // 组建dxpscheduler对象
        Map<String, String> dxpschedulerMap = (Map<String, String>) dataJson.get("dxpScheduler");
        DxpScheduler dxpscheduler = new DxpScheduler();
        dxpscheduler.setRowguid(dxpschedulerMap.get("rowGuid"));
        dxpscheduler.setFlowguid(dxpschedulerMap.get("flowguid"));
        dxpscheduler.setSchedulertype(Integer.parseInt(String.valueOf(dxpschedulerMap.get("schedulertype"))));
        if (dxpscheduler.getSchedulertype() != 0) {
            dxpscheduler.setIsrepeat("Y");
        } else {
            dxpscheduler.setIsrepeat("N");
        }
        dxpscheduler.setIntervalSeconds(Integer.parseInt(String.valueOf(dxpschedulerMap.get("intervalseconds"))));
        dxpscheduler.setIntervalMinutes(Integer.parseInt(String.valueOf(dxpschedulerMap.get("intervalMinutes"))));
        dxpscheduler.setHour(Integer.parseInt(String.valueOf(dxpschedulerMap.get("hour"))));
        dxpscheduler.setMinutes(Integer.parseInt(String.valueOf(dxpschedulerMap.get("minutes"))));
        dxpscheduler.setWeekday(Integer.parseInt(String.valueOf(dxpschedulerMap.get("weekday"))));
        dxpscheduler.setDayofmonth(dxpschedulerMap.get("dayofmonth"));

        // 其他参数
        String isTruncate = String.valueOf(dataJson.get("isTruncate"));
        String synHistoryData = String.valueOf(dataJson.get("synHistoryData"));
        String rowset = String.valueOf(dataJson.get("rowset"));
        String timefield = String.valueOf(dataJson.get("timefield"));
        String groupid = String.valueOf(dataJson.get("groupid"));

        if (StringUtil.isNotBlank(dataJson.get("outputCommitSize"))) {
            outputCommitSize = Integer.parseInt(String.valueOf(dataJson.get("outputCommitSize")));
        }
        if (StringUtil.isNotBlank(dataJson.get("insertCommitSize"))) {
            insertCommitSize = Integer.parseInt(String.valueOf(dataJson.get("insertCommitSize")));
        }
        String templatecode = String.valueOf(dataJson.get("templateCode"));
        // 前台返回结果，用于保存为配置信息
        String tableData = String.valueOf(dataJson.get("tableData"));
        String transModels = String.valueOf(dataJson.get("transModels"));
        String fullTransModels = dataJson.get("fullTransModels") == null ? ""
                : String.valueOf(dataJson.get("fullTransModels"));
        String screencondition = String.valueOf(dataJson.get("screencondition"));
        String catalog = String.valueOf(dataJson.get("catalog"));
        // These descriptive fields are copied as text. Absent keys become "null" in both the
        // config and the template call.
        String url = String.valueOf(dataJson.get("url"));
        String flowNum = String.valueOf(dataJson.get("flowNum"));
        String stepNum = String.valueOf(dataJson.get("stepNum"));
        // 中文表名
        String chineseFromTable = String.valueOf(dataJson.get("chineseFromTable"));
        String chineseTargetTable = String.valueOf(dataJson.get("chineseTargetTable"));
        // 数据所属机构guid及ou
        String ouName = String.valueOf(dataJson.get("ouName"));
        String ouGuid = String.valueOf(dataJson.get("ouGuid"));
        // 操作详述
        String operateDescribe = String.valueOf(dataJson.get("operateDescribe"));
        // 自定义
        String custom = String.valueOf(dataJson.get("custom"));

        // screencondition is parsed into filter records, as in createFlow.
        List<Record> termList = JsonUtil.jsonToList(screencondition, Record.class);
        // 获取前端请求数据--end
        TemplateApi templateApi = api.getTemplateApi(fromType, targettype, templatecode);
        // 验证数据合法性
        // 1 字段映射为空验证
        if (columnLinkList.isEmpty()) {
            msg = "请配置字段映射关系！";
            log.error("======" + msg + "======");
            return msg;
        }
        // 2 作业名称重复验证
        if (api.isNameRepeat(flowGuid, flowName)) {
            msg = "流程名称重复，请重新填写流程名称";
            log.error("======" + msg + "======");
            return msg;
        }
        // 3主键存在验证
        boolean isPk = false;
        for (ColumnLink record : columnLinkList) {
            if (record.getIsPk()) {
                isPk = true;
                break;
            }
        }
        if (!isPk) {
            msg = "传入的字段映射中未指定主键！";
            log.error("======" + msg + "======");
            return msg;
        }
        // 全量转换模式
        if (StringUtil.isNotBlank(fullTransModels)) {
            transModels = fullTransModels;
        }

        if (dxpscheduler.getSchedulertype() != 0) {
            dxpscheduler.setIsrepeat("Y");
        } else {
            dxpscheduler.setIsrepeat("N");
        }
        // Both sources are re-read by id so their org-unit guids can go into flowConfig.
        ViewDataSource fromDs = dsExtendApi.getDsInfoById(fromDsId);
        ViewDataSource targetDs = dsExtendApi.getDsInfoById(targetDsId);
        // 组合配置信息设置fromOuGuid/toOuGuid/templateCode
        Map<String, Object> flowConfig = new HashMap<String, Object>();
        flowConfig.put("fromOuGuid", fromDs.getOuGuid());
        flowConfig.put("toOuGuid", targetDs.getOuGuid());
        flowConfig.put("templateCode", templatecode);
        flowConfig.put("rowSet", rowset);
        flowConfig.put("nodeGuid", nodeGuid);
        flowConfig.put("transModel", transModels);
        flowConfig.put("fromDsid", fromDsId);
        flowConfig.put("targetDsid", targetDsId);
        flowConfig.put("fromDbType", fromType);
        flowConfig.put("targetDbType", targettype);
        flowConfig.put("fromTableName", fromTable);
        flowConfig.put("targetTableName", targetTable);
        flowConfig.put("isTruncate", isTruncate);
        flowConfig.put("synHistoryData", synHistoryData);
        flowConfig.put("linkList", columnLinkList);
        flowConfig.put("forntFieldLinks", tableData);
        flowConfig.put("templateClass", templateApi.getClass().getName());
        flowConfig.put("timefield", timefield);
        flowConfig.put("catalog", catalog);
        // The keys from url through custom are the extras this job type adds on top of the
        // createFlow config.
        flowConfig.put("url", url);
        flowConfig.put("flowNum", flowNum);
        flowConfig.put("stepNum", stepNum);
        flowConfig.put("chineseFromTable", chineseFromTable);
        flowConfig.put("chineseTargetTable", chineseTargetTable);
        flowConfig.put("ouName", ouName);
        flowConfig.put("ouGuid", ouGuid);
        flowConfig.put("operateDescribe", operateDescribe);
        flowConfig.put("custom", custom);
        String configJson = JsonUtil.objectToJson(flowConfig);
        log.info("创建集成作业接口configJson：" + configJson);
        // The template receives the same core arguments as createFlow followed by the extra
        // descriptive fields, in this fixed order.
        msg = templateApi.createDatatsFlow(flowGuid, flowName, nodeGuid, configJson, fromTable, targetDataBase.get("tablename"),
                fromDbApi, targetDbApi, fromDs, targetDs, columnLinkList, addColumnList, termList, dxpscheduler, isTruncate, synHistoryData,
                transModels, rowset, timefield, groupid, memory, outputCommitSize, insertCommitSize, url, flowNum, stepNum, chineseFromTable, chineseTargetTable, ouName,
                ouGuid, operateDescribe, custom);
        // On a success message the subscribe type is updated and the job set to status "1", as in
        // createFlow.
        if (StringUtil.isNotBlank(msg) && msg.contains("成功")) {
            List<String> guidList = new ArrayList<>();
            guidList.add(flowGuid);
            api.updateSubscribetype(flowGuid);
            api.changeJobStatus(guidList, "1", true);
        }
        log.info("创建集成作业接口返回结果：" + msg);
        return msg;
    }

    /**
     * 数据库监控作业
     * 
     * @param data
     * @return
     */
    @RequestMapping("/createDatabaseMonitorFlow")
    public String createDatabaseMonitorFlow(@RequestBody String data) {
        // Creates both monitoring jobs in one request. First it creates or refreshes the node's
        // CDC producer for the source server, then it creates the consumer that writes into
        // Elasticsearch. The consumer reads its topic from the producer record.
        DxpFlowInfoApi api = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
        DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
        DxpNodeApi nodeService = ContainerFactory.getContainInfo().getComponent(DxpNodeApi.class);
        String msg = "";
        String result = "";
        log.info("=======createDatabaseMonitorFlow请求参数=======" + maskSecrets(data));
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        // 入参获取
        String nodeGuid = String.valueOf(dataJson.get("nodeGuid"));
        // 验证安装节点
        DxpNode node = nodeService.getNode(nodeGuid);
        if (node == null) {
            return "创建失败！节点不存在";
        }
        // Only a source database is needed. A missing one is registered under sourceOuGuid, and a
        // null result ends the request.
        Map<String, String> sourceDataBase = (Map<String, String>) dataJson.get("sourceDataBase");
        // 获取安装节点下的ou。
        String sourceOuGuid = String.valueOf(dataJson.get("sourceOuGuid"));
        DataSource sourceData = null;
        ViewDataSource sourceViewDataSource = dsExtendApi.getDsInfoByNodeGuidAndDsName(nodeGuid,
                sourceDataBase.get("name"));
        String fromDsId = "";
        String fromType = "";
        if (sourceViewDataSource != null) {
            fromDsId = String.valueOf(sourceViewDataSource.getDsID());
            fromType = sourceViewDataSource.getDsType();
        }
        else {
            sourceData = dsExtendApi.addDataSource(sourceDataBase, nodeGuid, sourceOuGuid);
            if (sourceData == null) {
                msg = "新增数据源异常！";
                log.info("======" + msg + "======");
                return msg;
            }
            fromDsId = String.valueOf(sourceData.getDsID());
            fromType = sourceData.getDsType();
        }

        DataBaseApi fromDbApi = api.getDataBaseApi(fromDsId + ";" + fromType);

        // Starts out as a fresh guid but is replaced by the existing producer's guid when a CDC
        // flow already exists for this node and server.
        String producerGuid = UUID.randomUUID().toString();
        // The producer name is a fixed prefix plus a 14-digit yyyyMMddHHmmss timestamp, so
        // repeated calls pass different names.
        String producerFlowName = "归集监控-cdc" + EpointDateUtil.getCurrentDate("yyyyMMddHHmmss");
        String groupid = String.valueOf(dataJson.get("groupid"));
        String tableContent = String.valueOf(dataJson.get("tableCountList"));
        // 默认最大内存设置为512m
        int memory = 512;

        // 任务层采集任务创建
        String rowset = "1000";
        // Both templates are loaded by class name through reflection and need a public no-argument
        // constructor. If loading or casting fails, the request ends with 未找到数据库日志监控任务模板.
        String proclassPath = "com.quaralia.dxp.action.template.api.impl.CdcProducerApiImpl";
        TemplateApi protemplateApi = null;
        try {
            Class<?> protemplate = Class.forName(proclassPath);
            protemplateApi = (TemplateApi) protemplate.newInstance();
        }
        catch (Exception e) {
            e.printStackTrace();
            return "未找到数据库日志监控任务模板，创建失败。";
        }
        // 获取数据源信息
        ViewDataSource fromDs = dsExtendApi.getDsInfoById(fromDsId);
        // 组合配置信息
        Map<String, Object> proflowConfig = new HashMap<String, Object>();
        // The producer config holds source identity, rowSet, node and template class. topicName
        // and tableLinkData are added after the table merge.
        proflowConfig.put("fromOuGuid", fromDs.getOuGuid());
        proflowConfig.put("rowSet", rowset);
        proflowConfig.put("nodeGuid", nodeGuid);
        proflowConfig.put("fromDsid", fromDsId);
        proflowConfig.put("fromDbType", fromType);
        proflowConfig.put("templateClass", protemplateApi.getClass().getName());

        // The Kafka data source comes from getKafkaDs with no arguments and is handed to the
        // producer template.
        ViewDataSource kafkaDs = dsExtendApi.getKafkaDs();
        String topicName = "";
        String tableLinkData = "";
        DxpFlowInfo info = new DxpFlowInfo();
        // info starts out holding only the server name of the source. When an existing CDC flow is
        // found, it is replaced by that flow's record.
        info.setCdcDsIp(fromDs.getServerName());
        // 获取cdc配置信息
        List<DxpFlowInfo> flowinfoList = api.findCdcFlow(nodeGuid, fromDs.getServerName());
        // At most one CDC producer is kept per node and source server. When one exists, its table
        // list, topic and guid are reused, so this call updates that producer instead of creating
        // a second one.
        if (flowinfoList != null && !flowinfoList.isEmpty()) {
            // 沿用原有配置信息
            info = flowinfoList.get(0);
            JSONObject flowconfig = JsonUtil.jsonToObject(info.getFlowConfig(), JSONObject.class);
            tableLinkData = flowconfig.getString("tableLinkData");
            topicName = flowconfig.getString("topicName");
            producerGuid = info.getRowGuid();
        }
        else {
            // A new producer gets a topic named cdctopic_ followed by the result of
            // getRandomEngilsh(5).
            topicName = "cdctopic_" + DxpCommonUtil.getRandomEngilsh(5);
        }
        // Starts empty, or from the existing producer's tableLinkData. Entries for other data
        // sources on the same server are kept.
        List<Map> tablelist = new ArrayList<Map>();
        if (StringUtil.isNotBlank(tableLinkData)) {
            tablelist = JsonUtil.jsonToList(tableLinkData, Map.class);
        }
        List<String> tableLinkList = new ArrayList<String>();
        // Collects only the table names from tableCountList, in request order. A missing tableName
        // throws NullPointerException.
        List<Map> monitorTables = JsonUtil.jsonToList(tableContent, Map.class);
        for (Map monitorTable : monitorTables) {
            tableLinkList.add(monitorTable.get("tableName").toString());
        }
        boolean exists = false;
        // Entries are matched by data-source name. The matching entry's tables are replaced by the
        // requested list rather than merged, e.g. stored [a, b] plus request [c] gives [c].
        for (Map map : tablelist) {
            String dsname = map.get("dsname").toString();
            if (dsname.equals(fromDs.getDsName())) {
                map.put("tableLink", tableLinkList);
                exists = true;
                break;
            }
        }
        // An unmatched data source is appended as a new entry with dsname, dsid and tableLink.
        if (!exists) {
            Map map = new HashedMap();
            map.put("dsname", fromDs.getDsName());// 数据源名称
            map.put("dsid", fromDs.getDsID());// 数据源ID
            map.put("tableLink", tableLinkList);// 数据源下所选择的表
            tablelist.add(map);
        }

        // 拼接需监控的表
        JSONArray tableArray = JSONArray.parseArray(JsonUtil.listToJson(tablelist));
        // Built by getCdcTables across every data-source entry, so the producer watches the tables
        // of all sources sharing this server, not only the current one.
        StringBuffer tableConfig = new StringBuffer();
        // The stream is sequential and getCdcTables appends to the shared buffer, so entries stay
        // in list order. Its return value is ignored.
        tableArray.stream().forEach(jsonobejct -> getCdcTables((JSONObject) jsonobejct, tableConfig));
        proflowConfig.put("topicName", topicName);
        proflowConfig.put("tableLinkData", JsonUtil.listToJson(tablelist));// 前台展示tablelinks
        String proconfigJson = JsonUtil.objectToJson(proflowConfig);
        log.info("======创建数据库监控作业接口configJson======" + proconfigJson);
        // The reused or new producerGuid goes to the template with the qualified table list and
        // the Kafka source. memory is 512 here.
        msg = protemplateApi.createCdcProducerFlow(producerGuid, producerFlowName, nodeGuid, proconfigJson, fromDbApi,
                fromDs, kafkaDs, topicName, tableConfig.toString(), rowset, groupid, memory);
        // A successful producer only gets status "1". This handler does not call
        // updateSubscribetype.
        if (StringUtil.isNotBlank(msg) && msg.contains("成功")) {
            List<String> guidList = new ArrayList<String>();
            guidList.add(producerGuid);
            api.changeJobStatus(guidList, "1", true);
        }
        log.info("======创建集成作业接口返回结果======" + msg);

        // The consumer's guid and name come from the request, separately from the generated
        // producer name.
        String flowGuid = String.valueOf(dataJson.get("flowGuid"));// 作业guid
        String flowName = String.valueOf(dataJson.get("flowName"));// 作业名称
        // 数据库监控配置信息
        String dsguid = String.valueOf(dataJson.get("dsguid"));
        String esRestIpConfig = String.valueOf(dataJson.get("esRestIpConfig"));
        // Same "null" text-to-null rule as updateDatabaseMonitorHistory.
        String username = "null".equals(String.valueOf(dataJson.get("username"))) ? null
                : String.valueOf(dataJson.get("username"));
        String password = "null".equals(String.valueOf(dataJson.get("password"))) ? null
                : String.valueOf(dataJson.get("password"));

        // 任务层消费者任务创建
        String classPath = "com.quaralia.dxp.action.template.api.impl.DataBaseMonitorWithCdcToESApiImpl";
        // The consumer template is loaded by reflection like the producer. A failure here happens
        // after the producer call has already run.
        TemplateApi templateApi = null;
        try {
            Class<?> template = Class.forName(classPath);
            templateApi = (TemplateApi) template.newInstance();
        }
        catch (Exception e) {
            e.printStackTrace();
            return "未找到数据库日志监控任务模板，创建失败。";
        }
        // The consumer config repeats the source keys and then adds the topic and consumer group.
        Map<String, Object> flowConfig = new HashMap<String, Object>();
        flowConfig.put("fromOuGuid", fromDs.getOuGuid());
        flowConfig.put("rowSet", rowset);
        flowConfig.put("nodeGuid", nodeGuid);
        flowConfig.put("fromDsid", fromDsId);
        flowConfig.put("fromDbType", fromType);
        flowConfig.put("templateClass", templateApi.getClass().getName());

        // 获取关联生成的topic与groupName
        DxpFlowInfo producerInfo = api.findDxpFlowInfoByGuid(producerGuid);
        // The topic is read back from the producer's stored config, so the producer record must
        // exist under producerGuid by this point.
        JSONObject producerConfig = JsonUtil.jsonToObject(producerInfo.getFlowConfig(), JSONObject.class);
        String topic = producerConfig.getString("topicName");
        // 根据作业信息获取groupName
        DxpFlowInfo consumerInfo = api.findDxpFlowInfoByGuid(flowGuid);
        // A new consumer gets a timestamped group name. An existing consumer keeps its stored
        // groupName, so the Kafka group stays the same across recreations.
        String group = "group_" + EpointDateUtil.getCurrentDate("yyyyMMddHHmmss");
        if (consumerInfo != null) {
            // 沿用原有配置信息
            JSONObject consumerConfig = JsonUtil.jsonToObject(consumerInfo.getFlowConfig(),
                    JSONObject.class);
            group = consumerConfig.getString("groupName");
        }
        flowConfig.put("topicName", topic);
        flowConfig.put("groupName", group);

        String configJson = JsonUtil.objectToJson(flowConfig);
        log.info("======创建数据库监控作业接口configJson======" + configJson);
        // The ES connection settings and the raw tableCountList go to the consumer template
        // together with the topic and group.
        msg = templateApi.createDataBaseMonitorFlow(flowGuid, flowName, nodeGuid, configJson, groupid, rowset,
                fromDbApi, fromDs, dsguid, esRestIpConfig, username, password, tableContent, topic, group, memory);
        // On success the consumer is set to status "0", then after a one-second sleep to "1",
        // which brings the job online. An interrupt during the sleep is only printed, and the
        // second status change still runs.
        if (StringUtil.isNotBlank(msg) && msg.contains("成功")) {
            List<String> guidList = new ArrayList<String>();
            guidList.add(flowGuid);
            api.changeJobStatus(guidList, "0", true);
            // 作业上线
            try {
                Thread.sleep(1000L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            api.changeJobStatus(guidList, "1", true);
        }
        log.info("======创建集成作业接口返回结果======" + msg);
        return msg;
    }

    /**
     * 数据库监控采集程序创建作业
     * 
     * @param data
     * @return
     */
    @RequestMapping("/createDatabaseMonitorProducerFlow")
    public String createDatabaseMonitorProducerFlow(@RequestBody String data) {
        // Creates or refreshes only the CDC producer and returns its guid on success, or an empty
        // string otherwise. That guid is what createDatabaseMonitorConsumerFlow expects as
        // producerGuid, so call this endpoint first.
        DxpFlowInfoApi api = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
        DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
        DxpNodeApi nodeService = ContainerFactory.getContainInfo().getComponent(DxpNodeApi.class);
        String msg = "";
        String result = "";
        log.info("=======createDatabaseMonitorProducerFlow请求参数=======" + maskSecrets(data));
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        // 入参获取
        String nodeGuid = String.valueOf(dataJson.get("nodeGuid"));
        // 验证安装节点
        DxpNode node = nodeService.getNode(nodeGuid);
        if (node == null) {
            return "创建失败！节点不存在";
        }
        Map<String, String> sourceDataBase = (Map<String, String>) dataJson.get("sourceDataBase");
        // 获取安装节点下的ou。
        String sourceOuGuid = String.valueOf(dataJson.get("sourceOuGuid"));
        DataSource sourceData = null;
        ViewDataSource sourceViewDataSource = dsExtendApi.getDsInfoByNodeGuidAndDsName(nodeGuid,
                sourceDataBase.get("name"));
        String fromDsId = "";
        String fromType = "";
        if (sourceViewDataSource != null) {
            fromDsId = String.valueOf(sourceViewDataSource.getDsID());
            fromType = sourceViewDataSource.getDsType();
        }
        else {
            sourceData = dsExtendApi.addDataSource(sourceDataBase, nodeGuid, sourceOuGuid);
            if (sourceData == null) {
                msg = "新增数据源异常！";
                log.info("======" + msg + "======");
                return msg;
            }
            fromDsId = String.valueOf(sourceData.getDsID());
            fromType = sourceData.getDsType();
        }

        DataBaseApi fromDbApi = api.getDataBaseApi(fromDsId + ";" + fromType);

        // A fresh guid is used only when no CDC flow exists yet for the node and server. The name
        // comes from the request, not from a timestamp.
        String flowGuid = UUID.randomUUID().toString();
        String flowName = String.valueOf(dataJson.get("flowName"));
        String groupid = String.valueOf(dataJson.get("groupid"));
        String tableContent = String.valueOf(dataJson.get("tableCountList"));
        // 默认最大内存设置为512m
        int memory = 512;

        // 任务层采集任务创建
        String rowset = "1000";
        // Loaded by reflection; a failure returns 未找到数据库日志监控任务模板 before any job is created.
        String classPath = "com.quaralia.dxp.action.template.api.impl.CdcProducerApiImpl";
        TemplateApi templateApi = null;
        try {
            Class<?> template = Class.forName(classPath);
            templateApi = (TemplateApi) template.newInstance();
        }
        catch (Exception e) {
            e.printStackTrace();
            return "未找到数据库日志监控任务模板，创建失败。";
        }
        // 获取数据源信息
        ViewDataSource fromDs = dsExtendApi.getDsInfoById(fromDsId);
        // 组合配置信息
        Map<String, Object> flowConfig = new HashMap<String, Object>();
        flowConfig.put("fromOuGuid", fromDs.getOuGuid());
        flowConfig.put("rowSet", rowset);
        flowConfig.put("nodeGuid", nodeGuid);
        flowConfig.put("fromDsid", fromDsId);
        flowConfig.put("fromDbType", fromType);
        flowConfig.put("templateClass", templateApi.getClass().getName());

        ViewDataSource kafkaDs = dsExtendApi.getKafkaDs();
        String topicName = "";
        String tableLinkData = "";
        DxpFlowInfo info = new DxpFlowInfo();
        info.setCdcDsIp(fromDs.getServerName());
        // 获取cdc配置信息
        List<DxpFlowInfo> flowinfoList = api.findCdcFlow(nodeGuid, fromDs.getServerName());
        // When a producer already exists, its tables, topic and guid are reused, and the returned
        // guid is that existing one.
        if (flowinfoList != null && !flowinfoList.isEmpty()) {
            // 沿用原有配置信息
            info = flowinfoList.get(0);
            JSONObject flowconfig = JsonUtil.jsonToObject(info.getFlowConfig(), JSONObject.class);
            tableLinkData = flowconfig.getString("tableLinkData");
            topicName = flowconfig.getString("topicName");

            flowGuid = info.getRowGuid();
        }
        else {
            topicName = "cdctopic_" + DxpCommonUtil.getRandomEngilsh(5);
        }
        List<Map> tablelist = new ArrayList<Map>();
        if (StringUtil.isNotBlank(tableLinkData)) {
            tablelist = JsonUtil.jsonToList(tableLinkData, Map.class);
        }
        List<String> tableLinkList = new ArrayList<String>();
        List<Map> monitorTables = JsonUtil.jsonToList(tableContent, Map.class);
        for (Map monitorTable : monitorTables) {
            tableLinkList.add(monitorTable.get("tableName").toString());
        }
        boolean exists = false;
        for (Map map : tablelist) {
            String dsname = map.get("dsname").toString();
            if (dsname.equals(fromDs.getDsName())) {
                map.put("tableLink", tableLinkList);
                exists = true;
                break;
            }
        }
        if (!exists) {
            Map map = new HashedMap();
            map.put("dsname", fromDs.getDsName());// 数据源名称
            map.put("dsid", fromDs.getDsID());// 数据源ID
            map.put("tableLink", tableLinkList);// 数据源下所选择的表
            tablelist.add(map);
        }

        // 拼接需监控的表
        JSONArray tableArray = JSONArray.parseArray(JsonUtil.listToJson(tablelist));
        StringBuffer tableConfig = new StringBuffer();
        // Builds the comma-separated list of qualified tables for every data source recorded on
        // this server.
        tableArray.stream().forEach(jsonobejct -> getCdcTables((JSONObject) jsonobejct, tableConfig));
        flowConfig.put("topicName", topicName);
        flowConfig.put("tableLinkData", JsonUtil.listToJson(tablelist));// 前台展示tablelinks
        String configJson = JsonUtil.objectToJson(flowConfig);
        log.info("======创建数据库监控作业接口configJson======" + configJson);
        msg = templateApi.createCdcProducerFlow(flowGuid, flowName, nodeGuid, configJson, fromDbApi, fromDs, kafkaDs,
                topicName, tableConfig.toString(), rowset, groupid, memory);
        // result is set only on a success message. Any other message is logged, and the caller
        // receives an empty string.
        if (StringUtil.isNotBlank(msg) && msg.contains("成功")) {
            List<String> guidList = new ArrayList<String>();
            guidList.add(flowGuid);
            api.changeJobStatus(guidList, "1", true);
            result = flowGuid;
        }
        log.info("======创建集成作业接口返回结果======" + msg);
        // Returns the guid rather than the message, unlike the other create handlers.
        return result;
    }

    /**
     * 数据库监控消费程序
     * 
     * @param data
     * @return
     */
    @RequestMapping("/createDatabaseMonitorConsumerFlow")
    public String createDatabaseMonitorConsumerFlow(@RequestBody String data) {
        // Creates only the Elasticsearch consumer for an existing producer. It needs producerGuid
        // from createDatabaseMonitorProducerFlow and otherwise follows the second half of
        // createDatabaseMonitorFlow.
        DxpFlowInfoApi api = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
        DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
        DxpNodeApi nodeService = ContainerFactory.getContainInfo().getComponent(DxpNodeApi.class);
        String msg = "";
        log.info("=======createDatabaseMonitorConsumerFlow请求参数=======" + maskSecrets(data));
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        // 入参获取
        String nodeGuid = String.valueOf(dataJson.get("nodeGuid"));
        // 验证安装节点
        DxpNode node = nodeService.getNode(nodeGuid);
        if (node == null) {
            return "创建失败！节点不存在";
        }
        Map<String, String> sourceDataBase = (Map<String, String>) dataJson.get("sourceDataBase");
        // 获取安装节点下的ou。
        String sourceOuGuid = String.valueOf(dataJson.get("sourceOuGuid"));
        DataSource sourceData = null;
        ViewDataSource sourceViewDataSource = dsExtendApi.getDsInfoByNodeGuidAndDsName(nodeGuid,
                sourceDataBase.get("name"));
        String fromDsId = "";
        String fromType = "";
        if (sourceViewDataSource != null) {
            fromDsId = String.valueOf(sourceViewDataSource.getDsID());
            fromType = sourceViewDataSource.getDsType();
        }
        else {
            sourceData = dsExtendApi.addDataSource(sourceDataBase, nodeGuid, sourceOuGuid);
            if (sourceData == null) {
                msg = "新增数据源异常！";
                log.info("======" + msg + "======");
                return msg;
            }
            fromDsId = String.valueOf(sourceData.getDsID());
            fromType = sourceData.getDsType();
        }

        DataBaseApi fromDbApi = api.getDataBaseApi(fromDsId + ";" + fromType);

        // 其他所需参数
        String producerGuid = String.valueOf(dataJson.get("producerGuid"));
        // flowGuid identifies the consumer job. When a flow with this guid already exists, its
        // groupName is reused.
        String flowGuid = String.valueOf(dataJson.get("flowGuid"));// 作业guid
        String flowName = String.valueOf(dataJson.get("flowName"));// 作业名称
        String groupid = String.valueOf(dataJson.get("groupid"));
        // 数据库监控配置信息
        String dsguid = String.valueOf(dataJson.get("dsguid"));
        String esRestIpConfig = String.valueOf(dataJson.get("esRestIpConfig"));
        // A missing username or password arrives as the text "null" and is converted to null.
        String username = "null".equals(String.valueOf(dataJson.get("username"))) ? null
                : String.valueOf(dataJson.get("username"));
        String password = "null".equals(String.valueOf(dataJson.get("password"))) ? null
                : String.valueOf(dataJson.get("password"));
        String tableContent = String.valueOf(dataJson.get("tableCountList"));
        // 默认最大内存设置为512m
        int memory = 512;

        // 任务层消费者任务创建
        String rowset = "1000";
        // Same reflective loading as the combined handler; a failure returns before any job is
        // created.
        String classPath = "com.quaralia.dxp.action.template.api.impl.DataBaseMonitorWithCdcToESApiImpl";
        TemplateApi templateApi = null;
        try {
            Class<?> template = Class.forName(classPath);
            templateApi = (TemplateApi) template.newInstance();
        }
        catch (Exception e) {
            e.printStackTrace();
            return "未找到数据库日志监控任务模板，创建失败。";
        }
        // 获取数据源信息
        ViewDataSource fromDs = dsExtendApi.getDsInfoById(fromDsId);
        // 组合配置信息
        Map<String, Object> flowConfig = new HashMap<String, Object>();
        flowConfig.put("fromOuGuid", fromDs.getOuGuid());
        flowConfig.put("rowSet", rowset);
        flowConfig.put("nodeGuid", nodeGuid);
        flowConfig.put("fromDsid", fromDsId);
        flowConfig.put("fromDbType", fromType);
        flowConfig.put("templateClass", templateApi.getClass().getName());

        // 获取关联生成的topic与groupName
        DxpFlowInfo producerInfo = api.findDxpFlowInfoByGuid(producerGuid);
        // The topic comes from the stored producer config. A producerGuid with no saved flow
        // leaves producerInfo null.
        JSONObject producerConfig = JsonUtil.jsonToObject(producerInfo.getFlowConfig(), JSONObject.class);
        String topic = producerConfig.getString("topicName");
        // 根据作业信息获取groupName
        DxpFlowInfo consumerInfo = api.findDxpFlowInfoByGuid(flowGuid);
        // A new consumer gets a group named group_ plus a 14-digit timestamp; an existing one
        // keeps its stored groupName.
        String group = "group_" + EpointDateUtil.getCurrentDate("yyyyMMddHHmmss");
        if (consumerInfo != null) {
            JSONObject consumerConfig = JsonUtil.jsonToObject(consumerInfo.getFlowConfig(),
                    JSONObject.class);
            group = consumerConfig.getString("groupName");
        }
        flowConfig.put("topicName", topic);
        flowConfig.put("groupName", group);

        String configJson = JsonUtil.objectToJson(flowConfig);
        log.info("======创建数据库监控作业接口configJson======" + configJson);
        // Same argument list as in createDatabaseMonitorFlow, with memory 512 and rowset "1000".
        msg = templateApi.createDataBaseMonitorFlow(flowGuid, flowName, nodeGuid, configJson, groupid, rowset,
                fromDbApi, fromDs, dsguid, esRestIpConfig, username, password, tableContent, topic, group, memory);
        // On success the job is set to status "0", then after one second to "1", matching the
        // combined handler.
        if (StringUtil.isNotBlank(msg) && msg.contains("成功")) {
            List<String> guidList = new ArrayList<String>();
            guidList.add(flowGuid);
            api.changeJobStatus(guidList, "0", true);
            try {
                Thread.sleep(1000L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            api.changeJobStatus(guidList, "1", true);
        }
        log.info("======创建集成作业接口返回结果======" + msg);
        return msg;
    }

    /**
     * 获取监控表
     */
    private StringBuffer getCdcTables(JSONObject jsonobejct, StringBuffer sBuffer) {
        // Appends one data-source entry's tables to the shared buffer in the form the CDC producer
        // expects. The result depends on the data-source type read from the registry by dsid.
        DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
        String dsid = jsonobejct.getString("dsid");
        JSONArray tables = jsonobejct.getJSONArray("tableLink");
        // The data source is fetched by dsid, so the name, schema and type used below come from
        // the registry rather than from the stored entry.
        ViewDataSource db = dsExtendApi.getDsInfoById(dsid);
        String dbname = db.getDbname();
        String schemaname = db.getSchemaName();
        // Adds a separating comma whenever the buffer already holds text, so entries from
        // successive data sources join into one list.
        if (sBuffer != null && sBuffer.length() > 0) {
            sBuffer.append(",");
        }

        // MySQL tables are written as database.table, e.g. database shop with tables a and b gives
        // "shop.a,shop.b".
        if ("mysql".equals(db.getDsType())) {// 库名.表名
            for (int i = 0; i < tables.size(); i++) {
                sBuffer.append(dbname).append(".").append(tables.get(i));
                if (i < tables.size() - 1) {
                    sBuffer.append(",");
                }
            }
        }
        else if ("oracle".equals(db.getDsType())) {// 库名.schema.表名
            // Oracle tables are written as DATABASE.SCHEMA.table, uppercasing only the database
            // and schema. For example, orcl, hr and EMP give "ORCL.HR.EMP".
            for (int i = 0; i < tables.size(); i++) {
                sBuffer.append(dbname.toUpperCase()).append(".").append(schemaname.toUpperCase()).append(".")
                        .append(tables.get(i));
                if (i < tables.size() - 1) {
                    sBuffer.append(",");
                }
            }
        }
        else if ("sqlserver".equals(db.getDsType())) {// schema.表名
            // SQL Server tables are written as schema.table, e.g. dbo and orders give
            // "dbo.orders". For any other type, no tables are added.
            for (int i = 0; i < tables.size(); i++) {
                sBuffer.append(schemaname).append(".").append(tables.get(i));
                if (i < tables.size() - 1) {
                    sBuffer.append(",");
                }
            }
        }

        // Returns the same buffer it received. Callers rely on the buffer being changed, not on
        // the return value.
        return sBuffer;
    }

    /**
     * 日志输出前遮盖请求参数中的密码字段
     */
    private static String maskSecrets(String data) {
        // A null body stays null, so logging prints "null" instead of throwing.
        if (data == null) {
            return null;
        }
        // Replaces the quoted value of any JSON key whose name contains password or pwd, in any
        // letter case. For example, "loginPwd":"abc" becomes "loginPwd":"******". Values that are
        // not quoted strings, and keys matching neither word, pass through unchanged.
        return data.replaceAll("(\"\\w*(?i:password|pwd)\\w*\"\\s*:\\s*)\"[^\"]*\"", "$1\"******\"");
    }

}
