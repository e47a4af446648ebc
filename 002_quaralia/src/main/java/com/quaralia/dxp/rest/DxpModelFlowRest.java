/*
 * Exposes model endpoints that each take a raw JSON body, parse it with JsonUtil.jsonToMap and
 * look up their services from ContainerFactory on every call. Most endpoints answer with a JSON
 * map whose "success" is "1" or "0" and whose "description" holds a message. createJob first
 * registers a hive and a presto data source through addDatasource, then links the two in the
 * presto-hive relation, and finally inserts or updates the model flow record. The other endpoints
 * start or stop a model's flows, delete a model and its flows, list flows, return the model SQL,
 * page scheduler logs and build a demo model. The only shared state is xms and xmx, which are read
 * once when the controller is created.
 */
package com.quaralia.dxp.rest;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DataSourceExtendInfo;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpModelFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceServiceInternal;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.sso.client.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模型信息宽表 接口
 */
@RestController
@RequestMapping("/rest/dxpModelFlowRest")
public class DxpModelFlowRest
{
    /**
     * Request bodies are logged as received by every endpoint except createJob, which passes them
     * through maskSecrets first.
     */
    private static final Logger logger = Logger.getLogger(DxpModelFlowRest.class);

    /**
     * Read once when the controller is instantiated; if the configured text is not a decimal
     * integer, parseInt throws and the controller cannot be created. Copied only onto newly
     * created model records, never applied on update.
     */
    private int xms = Integer.parseInt(ConfigUtil.getConfigValue("xms"));
    /**
     * Same rule as xms; both values go together onto new records in createJob and getModelGuid.
     */
    private int xmx = Integer.parseInt(ConfigUtil.getConfigValue("xmx"));

    /**
     * 保存模型表（创建模型）
     * 如果选择了hive数据源，那么需要在hive-presto关联表添加数据
     * @param data
     * @return
     */
    @RequestMapping("/createJob")
    public String createJob(@RequestBody
    String data)
    {
        // Starts as success; each failure path overwrites "success" with "0" and adds a
        // description before returning.
        Map<String, String> result = new HashMap<>();
        result.put("success", "1");
        DxpDevelopmentModelFlowApi api = ContainerFactory.getContainInfo()
                .getComponent(DxpDevelopmentModelFlowApi.class);
        DataSourceExtendInfoApi dataSourceExtendInfoService = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
        // Stays null when flowType is "4". The later null check uses it to decide whether a
        // presto-hive relation is written, and the null is stored on the model as its hive id.
        Integer hivedsid = null;
        Integer prestodsid = 0;
        String msg = "";
        // Passwords are replaced by asterisks before logging, so credentials in the body do not
        // reach the log.
        logger.info("=======createJob请求参数=======" + maskSecrets(data));
        // 解析json数据
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);

        // String.valueOf turns an absent key into the text "null" rather than a null reference, so
        // a missing modelGuid is looked up as the string "null".
        String modelName = String.valueOf(dataJson.get("modelName"));
        String modelGuid = String.valueOf(dataJson.get("modelGuid"));

        String prestoName = String.valueOf(dataJson.get("prestoName"));
        String prestoJdbc = String.valueOf(dataJson.get("prestoJdbc"));
        String prestoDbname = String.valueOf(dataJson.get("prestoDbname"));

        String hiveName = String.valueOf(dataJson.get("hiveName"));
        String hiveJdbc = String.valueOf(dataJson.get("hiveJdbc"));
        String hiveUserName = String.valueOf(dataJson.get("hiveUserName"));
        String hivePasswd = String.valueOf(dataJson.get("hivePasswd"));
        String schemaName = String.valueOf(dataJson.get("hiveSchemaName"));
        String nodeGuid = String.valueOf(dataJson.get("nodeGuid"));
        String flowType = String.valueOf(dataJson.get("flowType"));
        String userguid = String.valueOf(dataJson.get("userguid"));
        String ouguid = String.valueOf(dataJson.get("ouguid"));
        String baseouguid = String.valueOf(dataJson.get("baseouguid"));

        // These three values are used only when flowType is "4", as the presto credentials and
        // schema.
        String schema = String.valueOf(dataJson.get("schema"));
        String username = String.valueOf(dataJson.get("username"));
        String password = String.valueOf(dataJson.get("password"));

        // 类型不为4时，新增一个hive数据源
        try {
            // flowType is compared as text, so any other value, including the "null" of a missing
            // field, registers a hive source. Each source is created in its own try, so the
            // description can name the one that failed and no later step runs.
            if (!"4".equals(flowType)) {
                hivedsid = addDatasource(hiveName, hiveJdbc, hiveUserName, hivePasswd, nodeGuid, schemaName, "");
            }
        }
        catch (Exception e) {
            logger.error("实际数据源新增异常", e);
            result.put("success", "0");
            result.put("description", "实际数据源" + hiveName + "新增异常");
            return JsonUtil.objectToJson(result);
        }
        try {
            // 类型为4时，使用传入的账号新增presto数据源
            if ("4".equals(flowType)) {
                // Type "4" registers presto with the caller's account and schema. Because
                // addDatasource reuses a source with the same name on the node, repeated calls
                // return the same dsid.
                prestodsid = addDatasource(prestoName, prestoJdbc, username, password, nodeGuid, schema, prestoDbname);
            }
            // 否则新增一个视图presto数据源
            else {
                // All other types register presto with fixed literal credentials and an empty
                // schema name, but still pass the requested database name.
                prestodsid = addDatasource(prestoName, prestoJdbc, "***empty***", "***empty***", nodeGuid, "",
                        prestoDbname);
            }
        }
        catch (Exception e) {
            logger.error("presto数据源新增异常", e);
            result.put("success", "0");
            result.put("description", "presto数据源" + prestoName + "新增异常");
            return JsonUtil.objectToJson(result);
        }
        try {
            // 如果选择了hive数据源，那么需要在hive-presto关联表添加数据
            if (hivedsid != null) {
                // The relation is keyed by the presto dsid; the String round trip widens the
                // Integer to long. An existing relation has its hive id overwritten, so there is
                // at most one row per presto source.
                DxpPrestoHiveRelate hiveRelate = dataSourceExtendInfoService
                        .getPrestoHiveRelateByPrestoDsid(Long.parseLong(String.valueOf(prestodsid)));
                if (hiveRelate != null) {
                    hiveRelate.setPrestodsid(prestodsid.longValue());
                    hiveRelate.setHivedsid(hivedsid.longValue());
                    dataSourceExtendInfoService.updatePrestoHiveRelate(hiveRelate);
                }
                else {
                    hiveRelate = new DxpPrestoHiveRelate();
                    hiveRelate.setRowguid(UUID.randomUUID().toString());
                    hiveRelate.setPrestodsid(prestodsid.longValue());
                    hiveRelate.setHivedsid(hivedsid.longValue());
                    dataSourceExtendInfoService.insertPrestoHiveRelate(hiveRelate);
                }
            }
            // 查询作业，存在即更新，没有则新增
            DxpModelFlowInfo modelFlowInfo = api.getDxpFlowInfoByFlowGuid(modelGuid);
            // The update keeps the original generate date, xms/xmx and publish status, and
            // replaces only the ownership, type and data source fields.
            if (modelFlowInfo != null) {
                modelFlowInfo.setFlowName(modelName);
                modelFlowInfo.setNodeGuid(nodeGuid);
                modelFlowInfo.setFlowType(flowType);
                modelFlowInfo.setOperateDate(new Date());
                modelFlowInfo.setHiveDsid(hivedsid);
                modelFlowInfo.setPrestoDsId(prestodsid);
                modelFlowInfo.setUserGuid(userguid);
                modelFlowInfo.setOuGuid(ouguid);
                modelFlowInfo.setBaseOuGuid(baseouguid);
                // A type "4" model has its stored SQL and flow config reset to empty strings,
                // which getFlowSqlByModelGuid then returns as "".
                if ("4".equals(flowType)) {
                    modelFlowInfo.setPrestoSql("");
                    modelFlowInfo.setFlowConfig("");
                }
                // The return value is not checked; the update is reported as successful unless the
                // call throws.
                api.updateFlowInfo(modelFlowInfo, null);
                msg = "【" + modelName + "】更新成功";
                result.put("success", "1");
                result.put("description", "【" + modelName + "】更新成功");
                result.put("modelGuid", modelGuid);
            }
            else {
                // The row guid comes from the request rather than being generated, so a repeat
                // call with the same modelGuid takes the update branch above.
                modelFlowInfo = new DxpModelFlowInfo();
                modelFlowInfo.setRowGuid(modelGuid);
                modelFlowInfo.setFlowName(modelName);
                modelFlowInfo.setGenerateDate(new Date());
                modelFlowInfo.setXms(xms);
                modelFlowInfo.setXmx(xmx);
                modelFlowInfo.setNodeGuid(nodeGuid);
                modelFlowInfo.setGenerateStatus(1);
                // 0 表示 未发布
                modelFlowInfo.setPublishStatus(0);
                modelFlowInfo.setFlowType(flowType);
                modelFlowInfo.setHiveDsid(hivedsid);
                modelFlowInfo.setPrestoDsId(prestodsid);
                modelFlowInfo.setUserGuid(userguid);
                modelFlowInfo.setOuGuid(ouguid);
                modelFlowInfo.setBaseOuGuid(baseouguid);

                // Only the exact string "success" counts as created; any other returned text is
                // appended to the failure description.
                String createResult = api.createFlowInfo(modelFlowInfo, null);
                if ("success".equals(createResult)) {
                    msg = "【" + modelName + "】创建成功";
                    logger.info("=======" + msg + "=======");
                    result.put("success", "1");
                    result.put("description", "【" + modelName + "】创建成功");
                    result.put("modelGuid", modelGuid);
                }
                else {
                    result.put("success", "0");
                    result.put("description", "模型创建失败！" + createResult);
                }
            }

            return JsonUtil.objectToJson(result);
        }
        catch (Exception e) {
            logger.error("模型异常", e);
            result.put("success", "0");
            result.put("description", "模型创建失败！");
            return JsonUtil.objectToJson(result);
        }

    }

    /**
     * 日志输出前隐去请求中的密码字段
     */
    private static String maskSecrets(String data)
    {
        // A null body is passed through unchanged, and the concatenation in the log then prints
        // "null".
        if (data == null) {
            return null;
        }
        // Masks only quoted string values of the keys hivePasswd and password, allowing spaces
        // around the colon. For example, {"password" : "abc"} becomes {"password" : "******"},
        // while other keys such as prestoJdbc are left as they are.
        return data.replaceAll("(\"(?:hivePasswd|password)\"\\s*:\\s*)\"[^\"]*\"", "$1\"******\"");
    }

    /**
     * 作业启动/停止
     * 
     * @param data
     * @return
     */
    @RequestMapping("/changeModelStatus")
    public String changeModelStatus(@RequestBody
    String data)
    {
        Map<String, String> result = new HashMap<>();
        result.put("success", "1");
        // Starts or stops every development flow under a model in one batch; the JSON result
        // reports the outcome.
        DxpDevelopmentApi api = ContainerFactory.getContainInfo().getComponent(DxpDevelopmentApi.class);
        DxpDevelopmentModelFlowApi modelApi = ContainerFactory.getContainInfo()
                .getComponent(DxpDevelopmentModelFlowApi.class);
        String msg = "";
        String operat = "";
        try {
            logger.info("=======changeModelStatus请求参数=======" + data);
            // 解析json数据
            Map<String, Object> dataJson = JsonUtil.jsonToMap(data);

            String modelGuid = String.valueOf(dataJson.get("modelGuid"));
            String operator = String.valueOf(dataJson.get("operator"));
            // The label only affects messages: "1" is shown as start and any other value as stop,
            // while the operator text itself is passed to changeJobStatus unchanged.
            if ("1".equals(operator)) {
                operat = "启动";
            }
            else {
                operat = "停止";
            }
            // Gathers the row guids of all development flows under the model and hands them to
            // changeJobStatus as a single list.
            List<DxpFlowInfo> list = api.findDevFlowInfoList(modelGuid);
            List<String> selectInfo = new ArrayList<>();
            for (DxpFlowInfo info : list) {
                selectInfo.add(info.getRowGuid());
            }
            // The returned message is appended to the description. If the failure happens before
            // this call, msg is still empty in the catch.
            msg = modelApi.changeJobStatus(selectInfo, operator, false);
            logger.info("=======" + msg + "=======");
            result.put("success", "1");
            result.put("description", "作业" + operat + "成功;" + msg);
        }
        catch (Exception e) {
            // operat is empty here if parsing the body failed before the operator was read.
            logger.error("作业" + operat + "失败", e);
            result.put("success", "0");
            result.put("description", "作业" + operat + "失败;" + msg);
        }

        return JsonUtil.objectToJson(result);
    }

    /**
     * 删除模型
     * 
     * @param data
     * @return
     */
    @RequestMapping("/deleteModel")
    public String deleteModel(@RequestBody
    String data)
    {
        Map<String, String> result = new HashMap<>();
        DxpDevelopmentModelFlowApi modelApi = ContainerFactory.getContainInfo()
                .getComponent(DxpDevelopmentModelFlowApi.class);
        DxpFlowInfoApi dxpFlowInfoService = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
        String msg = "";
        try {
            logger.info("=======deleteModel请求参数=======" + data);
            // 解析json数据
            Map<String, Object> dataJson = JsonUtil.jsonToMap(data);

            String modelGuid = String.valueOf(dataJson.get("modelGuid"));

            // Only the exact return value "error" stops the deletion; any other text is treated as
            // success.
            msg = modelApi.deleteFlowInfo(modelGuid);
            // 如果删除模型失败，那返回失败
            if ("error".equals(msg)) {
                result.put("success", "0");
                result.put("description", "模型删除失败;" + msg);
                return JsonUtil.objectToJson(result);
            }
            // 删除作业
            List<String> flowguids = dxpFlowInfoService.getFlowGuidByModelguid(modelGuid);
            dxpFlowInfoService.deleteFlowInfo(flowguids);

            result.put("success", "1");
            result.put("description", "模型删除成功");
        }
        catch (Exception e) {
            logger.error("模型删除失败", e);
            result.put("success", "0");
            result.put("description", "模型删除失败;" + msg);
        }

        return JsonUtil.objectToJson(result);
    }

    /**
     * 根据模型id获取作业信息
     * 
     * @param data
     * @return
     */
    @RequestMapping("/getFlowInfoByModelGuid")
    public String getFlowInfoByModelGuid(@RequestBody
    String data)
    {
        DxpDevelopmentApi api = ContainerFactory.getContainInfo().getComponent(DxpDevelopmentApi.class);
        logger.info("=======getFlowInfoByModelGuid请求参数=======" + data);
        // 解析json数据
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);

        String modelGuid = String.valueOf(dataJson.get("modelGuid"));
        // 获取作业信息
        List<DxpFlowInfo> list = api.findDevFlowInfoList(modelGuid);
        List<Record> resultList = new ArrayList<>();
        // 重新组成json对象

        for (DxpFlowInfo info : list) {
            Record record = new Record();
            record.put("flowguid", info.getRowGuid());
            record.put("flowname", info.getFlowName());
            record.put("nodeguid", info.getNodeGuid());
            record.put("hivedsid", info.getHiveDsid());
            record.put("prestodsid", info.getPrestoDsId());
            resultList.add(record);
        }
        return JsonUtil.listToJson(resultList);
    }

    /**
     * 根据模型id获取模型的presto SQL
     * 
     * @param data
     * @return
     */
    @RequestMapping("/getFlowSqlByModelGuid")
    public String getFlowSqlByModelGuid(@RequestBody
    String data)
    {
        DxpDevelopmentModelFlowApi api = ContainerFactory.getContainInfo()
                .getComponent(DxpDevelopmentModelFlowApi.class);
        logger.info("=======getFlowInfoByModelGuid请求参数=======" + data);
        // 解析json数据
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);

        String modelGuid = String.valueOf(dataJson.get("modelGuid"));
        // Returns the raw SQL text rather than a JSON map; an unknown modelGuid yields an empty
        // string.
        DxpModelFlowInfo flowInfo = api.getDxpFlowInfoByFlowGuid(modelGuid);
        if (flowInfo != null) {
            return flowInfo.getPrestoSql();
        }
        else {
            return "";
        }
    }

    /**
     * 分页查询模型作业的调度日志
     * 
     * @param data
     * @return
     */
    @RequestMapping("/getModelRunningStatus")
    public String getModelRunningStatus(@RequestBody
    String data)
    {
        DxpSchedulerLogApi api = ContainerFactory.getContainInfo().getComponent(DxpSchedulerLogApi.class);
        logger.info("=======getModelRunningStatus请求参数=======" + data);
        // 解析json数据
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);

        String flowguid = String.valueOf(dataJson.get("flowGuid"));
        // first and pageSize are required: a missing key makes toString throw a
        // NullPointerException, and non-numeric text makes parseInt throw. The remaining filters
        // are passed as null or empty.
        int first = Integer.parseInt(dataJson.get("first").toString());
        int pageSize = Integer.parseInt(dataJson.get("pageSize").toString());
        List<DxpSchedulerLog> list = api.findSchedulerLogList(first, pageSize, flowguid, null, null, "");

        return JsonUtil.listToJson(list);
    }

    /**
     * Returns the id of the data source named dsname on nodeGuid, creating it when absent. An
     * existing source is returned as is, without a connection test or any change to its
     * credentials. A new one is tested, inserted, and then given an extend-info row that ties it
     * to the node and schema. Failures throw RuntimeException, and createJob turns that into a "0"
     * result.
     */
    private Integer addDatasource(String dsname, String url, String username, String password, String nodeGuid,
            String schemaName, String dbname)
    {
        DataSourceExtendInfoApi dataSourceExtendInfoService = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
        IDataSourceServiceInternal datasourceService = ContainerFactory.getContainInfo()
                .getComponent(IDataSourceServiceInternal.class);
        ViewDataSource existingDs = dataSourceExtendInfoService.getDsInfoByNodeGuidAndDsName(nodeGuid, dsname);
        int dsid = 0;
        if (existingDs != null) {
            logger.info("数据源【" + dsname + "】已存在,dsid为" + existingDs.getDsID());
            dsid = existingDs.getDsID().intValue();
        }
        else {
            DataSourceConfig config = new DataSourceConfig();
            config.setDsName(dsname);
            config.setUrl(url);
            config.setUsername(username);
            config.setPassword(password);

            // The connection test is treated as passed only when it returns blank text; any
            // message aborts before anything is inserted.
            String result = DbKit.testConnection(config, config.getDsType());
            if (StringUtil.isNotBlank(result)) {
                throw new RuntimeException("数据源无法链接，请检查连接字符串");
            }
            DataSource dataSource = new DataSource();
            // Type, server name and database name are read back from the config after the url was
            // set on it, rather than taken from the request.
            dataSource.setDsType(config.getDatabase());
            dataSource.setDsName(dsname);
            dataSource.setLoginUser(username);
            dataSource.setLoginPwd(password);
            dataSource.set("isencry", "0");
            dataSource.setConnType("1");
            dataSource.setConnectionString(url);
            dataSource.setDsDesc("");
            dataSource.setServerName(config.getServerName());
            // The requested dbname is used only when it is non-blank and the url contains
            // "SSL=true". createJob's hive call passes "", so hive always takes the config's
            // dbname, while a presto url with "SSL=true" and a dbname keeps the requested one.
            if (StringUtil.isNotBlank(dbname) && url.contains("SSL=true")) {
                dataSource.setDbname(dbname);
            }
            else {
                dataSource.setDbname(config.getDbName());
            }
            String message = "";
            // A blank message means the insert succeeded. The new id is then read from the same
            // dataSource object for the extend-info row and the return value.
            message = datasourceService.insertDataSource(dataSource);
            DataSourceExtendInfo dataSourceExtendInfo = new DataSourceExtendInfo();
            if (StringUtil.isBlank(message)) {
                dataSourceExtendInfo.setRowGuid(UUID.randomUUID().toString());
            }
            else {
                throw new RuntimeException("新增数据源【" + dsname + "】失败");
            }
            dataSourceExtendInfo.setDataSourceId(dataSource.getDsID());
            dataSourceExtendInfo.setNodeGuid(nodeGuid);
            dataSourceExtendInfo.setOuGuid("");
            // Connection type "1" is set for every type except mongodb, HDFS and SFTP, which leave
            // it unset.
            if (!("mongodb".equals(dataSource.getDsType())) && !("HDFS".equals(dataSource.getDsType()))
                    && !("SFTP".equals(dataSource.getDsType()))) {
                dataSourceExtendInfo.setConType("1");
            }
            dataSourceExtendInfo.setSchemaName(schemaName);
            dataSourceExtendInfo.setZookeeperHostname("");
            dataSourceExtendInfo.setZookeeperPath("");
            dataSourceExtendInfo.setEncode("");
            dataSourceExtendInfoService.insert(dataSourceExtendInfo);
            dsid = dataSource.getDsID().intValue();

        }
        return dsid;
    }

    /**
     * 演示案例
     * 获取模型id
     */
    @RequestMapping("/getModelGuid")
    public String getModelGuid(@RequestBody
    String data)
    {
        // Builds a demo model and answers in plain text, not JSON: the new row guid on success or
        // a message starting with "创建失败！" otherwise, which callers must tell apart.
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        DxpDevelopmentModelFlowApi modelapi = ContainerFactory.getContainInfo()
                .getComponent(DxpDevelopmentModelFlowApi.class);
        DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
        IConfigService configService = ContainerFactory.getContainInfo().getComponent(IConfigService.class);
        DxpNodeApi nodeApi = ContainerFactory.getContainInfo().getComponent(DxpNodeApi.class);
        // 组装模型信息
        DxpModelFlowInfo flowInfo = new DxpModelFlowInfo();
        flowInfo.setFlowType(String.valueOf(dataJson.get("type")));
        // The name ends in the current time formatted yyyyMMddHHmmss, so two requests in the same
        // second get the same name, though each gets its own random guid.
        flowInfo.setFlowName("演示模型" + EpointDateUtil.getCurrentDate("yyyyMMddHHmmss"));
        flowInfo.setRowGuid(UUID.randomUUID().toString());
        // 查询节点
        DxpNode node = nodeApi.getMainNode();
        // A main node is required; without one nothing is created.
        if (node == null) {
            return "创建失败！节点域未配置，请联系管理员配置！";
        }
        flowInfo.setNodeGuid(node.getRowguid());
        flowInfo.setXms(xms);
        flowInfo.setXmx(xmx);
        // presto数据源从系统参数中获取
        String dwDatasourceName = configService.getFrameConfigValue("DwDatasourceName");
        if (com.quaralia.core.utils.string.StringUtil.isBlank(dwDatasourceName)) {
            return "创建失败！系统参数未配置，请联系管理员配置！参数名：DwDatasourceName";
        }
        // The configured data source is looked up by name with null passed as the node guid, and
        // it must exist and have type presto, compared ignoring case.
        ViewDataSource vDs = dsExtendApi.getDsInfoByNodeGuidAndDsName(null, dwDatasourceName);
        if (vDs == null) {
            return "创建失败！系统参数配置数据源未找到，请联系管理员检查！参数名：DwDatasourceName";
        }
        if (!"presto".equalsIgnoreCase(vDs.getDsType())) {
            return "创建失败！系统参数配置数据源不是presto数据源，请联系管理员检查！参数名：DwDatasourceName";
        }
        flowInfo.setPrestoDsId(vDs.getDsID().intValue());
        // hive数据源从presto关联表中获取
        DxpPrestoHiveRelate hiveRelate = dsExtendApi.getPrestoHiveRelateByPrestoDsid(vDs.getDsID());
        if (hiveRelate != null) {
            flowInfo.setHiveDsid(Integer.parseInt(String.valueOf(hiveRelate.getHivedsid())));
        }

        flowInfo.setPublishStatus(0);
        flowInfo.setGenerateDate(new Date());

        // As in createJob, only the exact string "success" is treated as created.
        String result = modelapi.createFlowInfo(flowInfo, null);
        if ("success".equals(result)) {
            return flowInfo.getRowGuid();
        }
        else {
            return "创建失败！" + result;
        }

    }
}
