/*
 * Wraps the remote exchange platform's HTTP interface for organizations, servers, nodes, data
 * sources, exchange tasks and processes, publish and subscribe, and resource registration and
 * approval. Most methods put their arguments into a map, post it as JSON through HttpClientUtil to
 * restIpConfig plus a fixed path, and return the reply text unparsed. externalCall and
 * createTrigger are the exceptions: they build a query string, then send a GET or a form POST.
 * Orchestration methods such as createSubScription, registerSourceTable, publishSourceTable,
 * passTableApply and the long tableSourceSub parse replies with fastjson and read their success,
 * msg and data fields. Each feeds an id from one reply into the next request and throws
 * RuntimeException when a step is judged failed. The base URL is the only state the calls share,
 * and lookup helpers page through the server list while pure helpers map database types to
 * queries, name casing, type codes and canvas maps.
 */
package com.quaralia.dxp.platform.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.platform.sdk.domain.Attachment;
import com.quaralia.dxp.platform.sdk.domain.ColumnLink;
import com.quaralia.dxp.platform.sdk.domain.ColunmMap;
import com.quaralia.dxp.platform.sdk.domain.DataBase;
import com.quaralia.dxp.platform.sdk.domain.DataSource;
import com.quaralia.dxp.platform.sdk.domain.ModifyServerIp;
import com.quaralia.dxp.platform.sdk.domain.ProcessDestInfo;
import com.quaralia.dxp.platform.sdk.domain.PubDbColumn;
import com.quaralia.dxp.platform.sdk.domain.ServerIp;
import com.quaralia.dxp.platform.sdk.domain.SubDbColumn;
import com.quaralia.dxp.platform.sdk.domain.TableField;
import com.quaralia.dxp.platform.sdk.domain.TaskDestInfo;
import com.quaralia.dxp.platform.sdk.domain.Term;
import com.quaralia.dxp.util.HttpClientUtil;
import com.quaralia.dxp.util.JsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 平台底座
 */

public class TongDxpUtil {
    /**
     * Per-instance Log4j logger named after the runtime class; the wrappers that log write their
     * request map or reply text through it at info level, so payloads holding passwords end up in
     * the log wherever a method logs its whole map.
     */
    private Logger log = Logger.getLogger(this.getClass());
    /**
     * Base address that every request method puts in front of its endpoint path; it is assigned
     * once in the constructor, so all calls on one instance go to the same host.
     */
    private String restIpConfig;

    /**
     * Stores the given address without validating it; a blank value only produces a log line, and
     * a null value still flows into every later string concatenation, giving URLs that start with
     * the text "null".
     */
    public TongDxpUtil(String url) {
        try {
            restIpConfig = url;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (StringAsUtil.isBlank(restIpConfig)) {
            log.info("请求接口地址头为空!!!请配置系统参数");
        }
        // Logged in both cases, after the blank warning, so the log shows exactly which prefix
        // later requests will use.
        log.info("请求接口地址头：" + restIpConfig);
    }

    /**
     * 组织->新增
     * 
     * @return
     */
    public String addOrg(String parenId, String levelInfo, String name, String code, String remark) {
        // Sends all five fields as given, nulls included, under the key parenId as spelled here;
        // the reply is returned untouched and no success flag is checked, so callers must parse it
        // themselves.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/org/add";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("parenId", parenId);
        map.put("levelInfo", levelInfo);
        map.put("name", name);
        map.put("code", code);
        map.put("remark", remark);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 组织->删除
     * 
     * @return
     */
    public String delOrg(String id) {
        // Deletion is keyed by id alone; the reply text comes back unparsed, as with the other
        // single-id wrappers in this class.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/org/del";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 组织->修改
     * 
     * @return
     */
    public String modifyOrg(String id, String name) {
        // Only id and name go into the request; levelInfo, code and remark from addOrg are not
        // part of this call.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/org/modify";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("name", name);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 组织->列表
     * 
     * @return
     */
    public String getOrgList() {
        // Posts an empty parameter map and logs the whole reply before returning it, which is the
        // only list call here that logs its result.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/org/list";

        Map<String, Object> map = new HashMap<String, Object>();

        String result = HttpClientUtil.requestJsonPost(url, map);
        log.info(result);
        return result;
    }

    /**
     * 用户->列表
     * 
     * @return
     */
    public String getUserList(String searchName, String id, String orgId, int curPageNum) {
        // Each string filter is added only when StringAsUtil reports it as not blank, so null and
        // empty filters are left out of the request rather than sent as empty values.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/user/list";

        Map<String, Object> map = new HashMap<String, Object>();
        if (StringAsUtil.isNotBlank(searchName)) {
            map.put("searchName", searchName);
        }
        if (StringAsUtil.isNotBlank(id)) {
            map.put("id", id);
        }
        if (StringAsUtil.isNotBlank(orgId)) {
            map.put("orgId", orgId);
        }
        // The page number is sent every time, with no range check, so zero or a negative value
        // reaches the server unchanged.
        map.put("curPageNum", curPageNum);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 服务管理->新增
     * 
     * @return
     */
    public String addServers(String name, String mngAgentPort, String mngAgentUser, String mngAgentPwd, String remark,
            List<ServerIp> ipList) {
        // The ServerIp objects are placed in the map as they are and serialized together with the
        // rest by HttpClientUtil; the agent password is part of the same map, and this method does
        // not log it.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/servers/add";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", name);
        map.put("mngAgentPort", mngAgentPort);
        map.put("mngAgentUser", mngAgentUser);
        map.put("mngAgentPwd", mngAgentPwd);
        map.put("remark", remark);
        map.put("serverIpList", ipList);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 服务管理->删除
     * 
     * @return
     */
    public String delServers(String id) {
        // Removes a server by id; the raw reply is returned for the caller to inspect.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/servers/del";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 服务管理->修改
     * 
     * @return
     */
    public String modifyServers(String id, String name, String mngAgentPort, String mngAgentUser, String mngAgentPwd,
            String remark, List<ModifyServerIp> ipList) {
        // Carries the same fields as addServers plus id, with ModifyServerIp elements in the list;
        // the key stays serverIpList in both calls.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/servers/modify";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("name", name);
        map.put("mngAgentPort", mngAgentPort);
        map.put("mngAgentUser", mngAgentUser);
        map.put("mngAgentPwd", mngAgentPwd);
        map.put("remark", remark);
        map.put("serverIpList", ipList);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 服务管理->列表
     * 
     * @return
     */
    public String getServersList(String serverName, String domainId, int curPageNum) {
        // All three filters are sent every time, empty strings included; getServerId, getIpByNode,
        // getServerIdByNode and getServerIdByNodeId pass both filters empty to walk every page,
        // while getServerIdByName passes a name.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/servers/list";

        Map<String, Object> map = new HashMap<String, Object>();

        map.put("serverName", serverName);
        map.put("domainId", domainId);
        map.put("curPageNum", curPageNum);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 节点->新增
     * 
     * @return
     */
    public String addNode(String parentId, String type, String name, String remark, String serverIds, String orgId) {
        // serverIds is a single string passed through unchanged, so any joining of several ids has
        // to be done by the caller.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/node/add";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("parentId", parentId);
        map.put("type", type);
        map.put("name", name);
        map.put("remark", remark);
        map.put("serverIds", serverIds);
        map.put("orgId", orgId);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 节点->删除
     * 
     * @return
     */
    public String delNode(String id) {
        // Deletes a node by id and returns the raw reply.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/node/del";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 节点->修改
     * 
     * @return
     */
    public String modifyNode(String id, String name, String type, String serverIds, String remark, int state,
            String clusterPort, String orgId) {
        // Sends every field including the int state, so a caller that only wants to change one
        // attribute still has to supply the current values of the others.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/node/modify";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("name", name);
        map.put("type", type);
        map.put("serverIds", serverIds);
        map.put("remark", remark);
        map.put("state", state);
        map.put("clusterPort", clusterPort);
        map.put("orgId", orgId);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 节点->列表
     * 
     * @return
     */
    public String getNodeList() {
        // Posts an empty map; the overload below adds userId only when it is not blank, so calling
        // it with a blank id posts the same request as this one.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/node/list";

        Map<String, Object> map = new HashMap<String, Object>();

        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 节点->列表
     * 
     * @return
     */
    public String getNodeList(String userId) {
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/node/list";

        Map<String, Object> map = new HashMap<String, Object>();
        // A null, empty or blank user id is simply left out instead of being sent as an empty
        // filter.
        if (StringAsUtil.isNotBlank(userId)) {
            map.put("userId",userId);
        }
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }
    /**
     * 数据源->新增
     * 
     * @return
     */
    public String addDataSource(String name, String logicNodeId, String dbType, String jdbcUrl, String jdbcUser,
            String jdbcPwd, String validConnSql, String schemaName, int minPoolSize, int maxPoolSize, String remark) {
        // Pool sizes are sent as given, with no check that the minimum stays below the maximum;
        // the JDBC password is in the map, and unlike modifyDataSource nothing is logged here.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/dataSource/add";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", name);
        map.put("logicNodeId", logicNodeId);
        map.put("dbType", dbType);
        map.put("jdbcUrl", jdbcUrl);
        map.put("jdbcUser", jdbcUser);
        map.put("jdbcPwd", jdbcPwd);
        map.put("validConnSql", validConnSql);
        map.put("schemaName", schemaName);
        map.put("minPoolSize", minPoolSize);
        map.put("maxPoolSize", maxPoolSize);
        map.put("remark", remark);

        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 数据源->删除
     * 
     * @return
     */
    public String delDataSource(String id) {
        // Deletes a data source by id and returns the raw reply.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/dataSource/del";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 数据源->修改
     * 
     * @return
     */
    public String modifyDataSource(String id, String name, String logicNodeId, String dbType, String jdbcUrl,
            String jdbcUser, String jdbcPwd, String validConnSql, String schemaName, int minPoolSize, int maxPoolSize,
            String remark) {
        // Builds the full request, password included, before the logging copy is made, so the map
        // that is posted always carries every field.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/dataSource/modify";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("name", name);
        map.put("logicNodeId", logicNodeId);
        map.put("dbType", dbType);
        map.put("jdbcUrl", jdbcUrl);
        map.put("jdbcUser", jdbcUser);
        map.put("jdbcPwd", jdbcPwd);
        map.put("validConnSql", validConnSql);
        map.put("schemaName", schemaName);
        map.put("minPoolSize", minPoolSize);
        map.put("maxPoolSize", maxPoolSize);
        map.put("remark", remark);
        // 日志中不输出数据库密码
        Map<String, Object> logMap = new HashMap<String, Object>(map);
        // The password is removed from the copy only; because logMap was built as a new HashMap
        // from map, the posted map still holds jdbcPwd.
        logMap.remove("jdbcPwd");
        log.info("开始修改数据源！" + JsonUtil.objectToJson(logMap));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 数据源->列表
     * 
     * @return
     */
    public String getDataSourceList(String dbType, String name, String logicNodeId, int curPageNum) {
        // All four filters are sent every time, empty or null values included.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/dataSource/list";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("dbType", dbType);
        map.put("name", name);
        map.put("logicNodeId", logicNodeId);
        map.put("curPageNum", curPageNum);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 数据源->获取schema列表
     * 
     * @return
     */
    public String getSchemaList(String dbType, String logicNodeId, String jdbcUrl, String jdbcUser, String jdbcPwd) {
        // Takes raw connection details instead of a stored data source id, so the schema list can
        // be read before the data source is saved.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/dataSource/getSchemaList";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("dbType", dbType);
        map.put("jdbcUrl", jdbcUrl);
        map.put("logicNodeId", logicNodeId);
        map.put("jdbcUser", jdbcUser);
        map.put("jdbcPwd", jdbcPwd);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 数据源->测试连接
     * 
     * @return
     */
    public String testDatasource(String dbType, String logicNodeId, String jdbcUrl, String jdbcUser, String jdbcPwd,
            String validConnSql) {
        // Same connection details as getSchemaList plus the validation query, which callers can
        // obtain from getValidConnSql for the chosen dbType.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/dataSource/testDatasource";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("dbType", dbType);
        map.put("logicNodeId", logicNodeId);
        map.put("jdbcUrl", jdbcUrl);
        map.put("jdbcUser", jdbcUser);
        map.put("jdbcPwd", jdbcPwd);
        map.put("validConnSql", validConnSql);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 数据源->获取平台能支持的所有数据源
     * 
     * @return
     */
    public String getAllSupportDataSourceType() {
        // Posts an empty map and returns the reply listing the data source types the platform
        // accepts.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/dataSource/getAllSupportDataSourceType";

        Map<String, Object> map = new HashMap<String, Object>();

        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 更新数据源库Schema
     * 
     * @return
     */
    public String updateSchema(String id) {
        // Refreshes the stored schema of one data source; createSubScription calls this on both
        // the publishing and the subscribing data source before creating the publication, and
        // ignores the reply.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/dataSource/updateSchema";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 初始化数据源
     * 
     * @return
     */
    public String initDataSource(String id) {
        // Sends only the data source id; the reply is returned unparsed.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/dataSource/initDataSource";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 取消初始化数据源
     * 
     * @return
     */
    public String unInitDataSource(String id) {
        // Counterpart of initDataSource, keyed by the same id field.
        String url = restIpConfig + "/cloud/wbService/external/infrastructure/dataSource/unInitDataSource";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 数据交换任务 -> 基础库交换任务->新增
     * 
     * @return
     */
    public String addDbTask(String taskName, int exchangeType, String resNodeId, String destNodeId, String resServerId,
            String destServerId, String resDatasourceId, String destDatasourceId, int workType, String discript,
            String forverTime) {
        // forverTime is already a String here, while the file task methods receive an int and
        // convert it.
        String url = restIpConfig + "/cloud/wbService/external/exchange/task/db/add";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("taskName", taskName);
        map.put("exchangeType", exchangeType);
        map.put("resNodeId", resNodeId);
        map.put("destNodeId", destNodeId);
        map.put("resServerId", resServerId);
        map.put("destServerId", destServerId);
        map.put("resDatasourceId", resDatasourceId);
        map.put("destDatasourceId", destDatasourceId);
        map.put("workType", workType);
        map.put("discript", discript);
        map.put("forverTime", forverTime);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 数据交换任务 -> 基础库交换任务->修改
     * 
     * @return
     */
    public String modifyDbTask(String taskName, String taskId, int workType, String discript, String forverTime) {
        // Only name, taskId, workType, description and forverTime are sent; the node, server and
        // data source ids given to addDbTask are not part of this request.
        String url = restIpConfig + "/cloud/wbService/external/exchange/task/db/modify";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("taskName", taskName);
        map.put("taskId", taskId);
        map.put("workType", workType);
        map.put("discript", discript);
        map.put("forverTime", forverTime);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 数据交换任务 -> 文件任务新增
     * 
     * @return
     */
    public String addFileTask(String taskName, String resNodeId, String resServerId, int workType, String discript,
            int forverTime, List<TaskDestInfo> destList) {
        // forverTime is converted with String.valueOf, so 30 is sent as "30"; the reply is logged
        // before it is returned.
        String url = restIpConfig + "/cloud/wbService/external/exchange/task/file/add";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("taskName", taskName);
        map.put("resNodeId", resNodeId);
        map.put("resServerId", resServerId);
        map.put("workType", workType);
        map.put("discript", discript);
        map.put("forverTime", String.valueOf(forverTime));
        map.put("destList", destList);
        String result = HttpClientUtil.requestJsonPost(url, map);
        log.info("创建文件任务返回：" + result);
        return result;
    }

    /**
     * 数据交换任务 -> 文件任务修改
     * 
     * @return
     */
    public String modifyFileTask(String taskName, String taskId, int workType, String discript, int forverTime,
            List<TaskDestInfo> destList) {
        // Mirrors addFileTask but identifies the task with taskId; the destination list is sent in
        // full each time.
        String url = restIpConfig + "/cloud/wbService/external/exchange/task/file/modify";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("taskName", taskName);
        map.put("taskId", taskId);
        map.put("workType", workType);
        map.put("discript", discript);
        map.put("forverTime", String.valueOf(forverTime));
        map.put("destList", destList);
        String result = HttpClientUtil.requestJsonPost(url, map);
        log.info("修改文件任务返回：" + result);
        return result;
    }

    /**
     * 数据交换任务 -> 公用任务删除
     * 
     * @return
     */
    public String delCommonTask(String taskId) {
        // Sends only taskId to the common endpoint; no task kind is included, so the same call
        // serves any task created above.
        String url = restIpConfig + "/cloud/wbService/external/exchange/task/common/del";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("taskId", taskId);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 数据交换任务 -> 公用任务列表
     * 
     * @return
     */
    public String getCommonTaskList(int dataType, String id, String taskName, int curPageNum, String resNodeId,
            String destNodeId, String resDomainId, String destDomainId) {
        // Every filter is sent every time, including empty values, so the server sees a blank
        // filter rather than a missing one.
        String url = restIpConfig + "/cloud/wbService/external/exchange/task/common/list";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("dataType", dataType);
        map.put("id", id);
        map.put("taskName", taskName);
        map.put("curPageNum", curPageNum);
        map.put("resNodeId", resNodeId);
        map.put("destNodeId", destNodeId);
        map.put("resDomainId", resDomainId);
        map.put("destDomainId", destDomainId);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 数据交换任务 -> 公用任务 开始任务
     * 
     * @return
     */
    public String startTask(String taskId) {
        // Starts a task by id; stopTask below uses the same single-key request on the stop
        // endpoint.
        String url = restIpConfig + "/cloud/wbService/external/exchange/task/common/start";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("taskId", taskId);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 数据交换任务 -> 公用任务 停止任务
     * 
     * @return
     */
    public String stopTask(String taskId) {
        // Sends taskId alone and returns the raw reply.
        String url = restIpConfig + "/cloud/wbService/external/exchange/task/common/stop";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("taskId", taskId);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 数据交换流程 -> 数据库交换流程新增
     * 
     * @return
     */
    public String addProcessDb(String processName, int isSsl, int isZip, String taskId, String propDesc, int fetchOp,
            String resTname, String destTname, Map<String,String> exchangeTypeValue, List<ColunmMap> columnMappedList, List<Term> termList,
            Attachment attachment) {
        // The map, column mapping list, terms and attachment are put in as objects and serialized
        // with the request; parseMode is fixed to "jdbc" and cannot be chosen by the caller.
        String url = restIpConfig + "/cloud/wbService/external/exchange/process/db/add";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("processName", processName);
        map.put("isSsl", isSsl);
        map.put("isZip", isZip);
        map.put("taskId", taskId);
        map.put("fetchOp", fetchOp);
        map.put("propDesc", propDesc);
        map.put("resTname", resTname);
        map.put("destTname", destTname);
        map.put("exchangeTypeValue", exchangeTypeValue);
        map.put("columnMappedList", columnMappedList);
        map.put("termList", termList);
        map.put("attachment", attachment);
        // Fixed value added last; any earlier key of the same name would be overwritten.
        map.put("parseMode", "jdbc");
        String result = HttpClientUtil.requestJsonPost(url, map);
        log.info("新增库表流程:" + result);
        return result;
    }

    /**
     * 数据交换流程 -> 数据库交换流程修改
     * 
     * @return
     */
    public String modifyProcessDb(String processName, String id, int isSsl, int isZip, String propDesc, int fetchOp,
            Map<String,String> exchangeTypeValue, List<ColunmMap> columnMappedList, List<Term> termList, Attachment attachment) {
        // Identifies the process with id; resTname, destTname, taskId and parseMode sent by
        // addProcessDb are not part of this request.
        String url = restIpConfig + "/cloud/wbService/external/exchange/process/db/modify";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("processName", processName);
        map.put("isSsl", isSsl);
        map.put("isZip", isZip);
        map.put("id", id);
        map.put("fetchOp", fetchOp);
        map.put("propDesc", propDesc);
        map.put("exchangeTypeValue", exchangeTypeValue);
        map.put("columnMappedList", columnMappedList);
        map.put("termList", termList);
        map.put("attachment", attachment);
        String result = HttpClientUtil.requestJsonPost(url, map);
        log.info("修改库表流程返回：" + result);
        return result;
    }

    /**
     * 数据交换流程 -> 直接交换文件->新增
     * 
     * @return
     */
    public String addProcessFile(String processName, String taskId, String resName, String defaultType, int isSsl,
            int isZip, String propDesc, String storeOp, int fetchOp, String backPath, List<ProcessDestInfo> destList) {
        // Fixed isLoad of 0 is added to the caller's values, and the full request is logged before
        // posting, so the payload appears in the log even if the post fails.
        String url = restIpConfig + "/cloud/wbService/external/exchange/process/file/add";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("processName", processName);
        map.put("taskId", taskId);
        map.put("resName", resName);
        map.put("defaultType", defaultType);
        map.put("isSsl", isSsl);
        map.put("isZip", isZip);
        map.put("propDesc", propDesc);
        map.put("storeOp", storeOp);
        map.put("fetchOp", fetchOp);
        map.put("backPath", backPath);
        map.put("destList", destList);
        // Constant that the caller cannot override; modifyProcessFile does not send this key.
        map.put("isLoad", 0);
        log.info("创建文件交换流程传参："+JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        log.info("创建文件交换流程返回："+result);
        return result;
    }

    /**
     * 数据交换流程 -> 直接交换文件->修改
     * 
     * @return
     */
    public String modifyProcessFile(String processName, String id, String resName, String defaultType, int isSsl,
            int isZip, String propDesc, String storeOp, int fetchOp, String backPath, List<ProcessDestInfo> destList) {
        // Same fields as addProcessFile apart from id replacing taskId and the missing isLoad; the
        // reply is logged.
        String url = restIpConfig + "/cloud/wbService/external/exchange/process/file/modify";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("processName", processName);
        map.put("id", id);
        map.put("resName", resName);
        map.put("defaultType", defaultType);
        map.put("isSsl", isSsl);
        map.put("isZip", isZip);
        map.put("propDesc", propDesc);
        map.put("storeOp", storeOp);
        map.put("fetchOp", fetchOp);
        map.put("backPath", backPath);
        map.put("destList", destList);
        String result = HttpClientUtil.requestJsonPost(url, map);
        log.info("修改直接交换文件返回："+result);
        return result;
    }

    /**
     * 数据发布 -> 数据库->新增
     * 
     * @return
     */
    public String addPubDb(String serverId, String name, String logicNodeId, String pubDesc, int pubScopeType,
            List<Map<String, String>> pubScope, String datasourceId, int pubMode, int batchdoSize, int workMode,
            int interval_time, String scheduleWorkTime, String tableName, String signValue, int triggerFlag,int isRelativeRootPath,
            String relativeRootPath,List<PubDbColumn> columList, List<Term> termList, String triggerMode) {
        // Sends every argument under its own key, with interval_time spelled with an underscore as
        // here; createSubScription calls this with an empty serverId and triggerFlag 0.
        String url = restIpConfig + "/cloud/wbService/external/exchange/pub/db/add";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("serverId", serverId);
        map.put("name", name);
        map.put("logicNodeId", logicNodeId);
        map.put("pubDesc", pubDesc);
        map.put("pubScopeType", pubScopeType);
        map.put("pubScope", pubScope);
        map.put("datasourceId", datasourceId);
        map.put("pubMode", pubMode);
        map.put("batchdoSize", batchdoSize);
        map.put("workMode", workMode);
        map.put("interval_time", interval_time);
        map.put("scheduleWorkTime", scheduleWorkTime);
        map.put("tableName", tableName);
        map.put("signValue", signValue);
        map.put("triggerFlag", triggerFlag);
        map.put("isRelativeRootPath", isRelativeRootPath);
        map.put("relativeRootPath", relativeRootPath);
        map.put("columList", columList);
        map.put("termList", termList);
        map.put("triggerMode", triggerMode);
        String result = HttpClientUtil.requestJsonPost(url, map);
        // The payload is logged only after the post has returned, so a post that does not return
        // leaves no log line.
        log.info("新增库表发布:" + JsonUtil.objectToJson(map));
        return result;
    }

    /**
     * 数据发布 -> 数据库->修改
     * 
     * @return
     */
    public String modifyPubDb(String serverId, String id, String name, String logicNodeId, String pubDesc,
            int pubScopeType, List<Map<String, String>> pubScope, String datasourceId, int pubMode, int batchdoSize,
            int workMode, int interval_time, String scheduleWorkTime, String tableName, String signValue,
            int triggerFlag, String relativeRootPath, List<PubDbColumn> columList, List<Term> termList,
            String triggerMode) {
        // Sends the same keys as addPubDb plus id, except isRelativeRootPath, which this signature
        // does not accept.
        String url = restIpConfig + "/cloud/wbService/external/exchange/pub/db/modify";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("serverId", serverId);
        map.put("id", id);
        map.put("name", name);
        map.put("logicNodeId", logicNodeId);
        map.put("pubDesc", pubDesc);
        map.put("pubScopeType", pubScopeType);
        map.put("pubScope", pubScope);
        map.put("datasourceId", datasourceId);
        map.put("pubMode", pubMode);
        map.put("batchdoSize", batchdoSize);
        map.put("workMode", workMode);
        map.put("interval_time", interval_time);
        map.put("scheduleWorkTime", scheduleWorkTime);
        map.put("tableName", tableName);
        map.put("signValue", signValue);
        map.put("triggerFlag", triggerFlag);
        map.put("relativeRootPath", relativeRootPath);
        map.put("columList", columList);
        map.put("termList", termList);
        map.put("triggerMode", triggerMode);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 数据订阅 -> 数据库->新增
     * 
     * @return
     */
    public String addSubDb(String pubId, String subNodeId, String subServerId, String subName, String subDataSourceId,
        String subTableName, List<SubDbColumn> columns, String remark) {
        // Creates a database subscription; unlike addPubDb, the column list and conditions are
        // turned into JSON strings before they are placed in the map.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sub/db/add";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("pubId", pubId);
        map.put("subNodeId", subNodeId);
        map.put("subServerId", subServerId);
        map.put("subName", subName);
        map.put("subDataSourceId", subDataSourceId);
        map.put("subTableName", subTableName);
        // columns travels as one JSON text value, so the server receives a string field rather
        // than a nested array.
        String colunmstr=JsonUtil.listToJson(columns);
        map.put("columns", colunmstr);
        map.put("remark", remark);
        // Conditions are always an empty JSON array built from a new list; this method takes no
        // terms from the caller.
        String conditions=JsonUtil.listToJson(new ArrayList<Term>());
        map.put("conditions", conditions);

        String result = HttpClientUtil.requestJsonPost(url, map);
        log.info("新增库表订阅:" + JsonUtil.objectToJson(map));
        return result;
    }

    /**
     * 数据订阅 -> 数据库->修改
     * 
     * @return
     */
    public String modifySubDb(String pubId, String subId, String subNodeId, String subServerId, String subName,
            String subDataSourceId, String subTableName, List<SubDbColumn> columns, String remark) {
        // Same shape as addSubDb plus subId, without the conditions key; columns is again sent as
        // a JSON string.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sub/db/modify";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("pubId", pubId);
        map.put("subId", subId);
        map.put("subNodeId", subNodeId);
        map.put("subServerId", subServerId);
        map.put("subName", subName);
        map.put("subDataSourceId", subDataSourceId);
        map.put("subTableName", subTableName);
        map.put("columns", JsonUtil.listToJson(columns));
        map.put("remark", remark);

        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 发布订阅公共 -> 公共接口列表
     * 
     * @return
     */
    public String getPubSubCommonList(int type, int curPageNum, int dataType, String name, String sourceDomainId,
        String sourceNodeId, Integer state, String destDomainId, String destNodeId, String id) {
        // type, curPageNum and dataType are always sent; each string filter is added only when it
        // is neither null nor empty, and state only when it is not null.
        String url = restIpConfig + "/cloud/wbService/external/exchange/pubSub/common/list";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", type);
        map.put("curPageNum", curPageNum);
        map.put("dataType", dataType);
        // "".equals(x) is tested first and never throws; null and "" are left out, but a filter of
        // a single space is sent.
        if (!"".equals(name) && name != null) {
            map.put("name", name);
        }
        if (!"".equals(sourceDomainId) && sourceDomainId != null) {
            map.put("sourceDomainId", sourceDomainId);
        }
        if (!"".equals(sourceNodeId) && sourceNodeId != null) {
            map.put("sourceNodeId", sourceNodeId);
        }
        // An Integer lets null mean "no filter" while 0 is still sent as a real value.
        if (state != null) {
            map.put("state", state);
        }
        if (!"".equals(destDomainId) && destDomainId != null) {
            map.put("destDomainId", destDomainId);
        }
        if (!"".equals(destNodeId) && destNodeId != null) {
            map.put("destNodeId", destNodeId);
        }
        if (!"".equals(id) && id != null) {
            map.put("id", id);
        }
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 发布订阅公共 -> 立即同步历史数据
     * 
     * @return
     */
    public String subHistory(String id) {
        // The argument is sent under the key subId; createSubScription passes the subscription id
        // taken from the addSubDb reply.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sub/db/subHis";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("subId", id);

        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 发布订阅公共 -> 启动
     * 
     * @return
     */
    public String startPubSubCommon(String id, int type) {
        // The int type is chosen by the caller; createSubScription passes 2 with a publication id
        // and 3 with a subscription id.
        String url = restIpConfig + "/cloud/wbService/external/exchange/pubSub/common/start";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("type", type);

        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 发布订阅公共 -> 停止
     * 
     * @return
     */
    public String stopPubSubCommon(String id, int type) {
        // Same request shape as startPubSubCommon, posted to the stop endpoint.
        String url = restIpConfig + "/cloud/wbService/external/exchange/pubSub/common/stop";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("type", type);

        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 发布订阅公共 -> 删除
     * 
     * @return
     */
    public String delPubSubCommon(String id, int type) {
        // Deletes by id and type; the reply is returned unparsed.
        String url = restIpConfig + "/cloud/wbService/external/exchange/pubSub/common/del";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("type", type);
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 一站式创建数据库交换流程（发布+订阅+启动+历史数据）
     * 
     * @return
     */
    public String createSubScription(String name, String logicNodeId, String pubDesc, int pubScopeType,
            List<Map<String, String>> pubScope, String datasourceId, int pubMode, int batchdoSize, int workMode,
            int interval_time, String scheduleWorkTime, String tableName, String signValue, int triggerFlag,int isRelativeRootPath,
            String relativeRootPath, List<PubDbColumn> columList, List<Term> termList, String triggerMode,
            String subName, String subNodeId, String subDataSourceId, String subTableName, List<SubDbColumn> columns,
            String remark) {
        // Stays empty unless a subscription request is made, so the caller gets "" when the
        // duplicate branch finds no matching publication.
        String createRes = "";
        log.info("开始新增发布任务：" + name);
        // Both schemas are refreshed before publishing; the replies are not checked, so a failed
        // refresh does not stop the flow.
        updateSchema(datasourceId);
        updateSchema(subDataSourceId);
        // serverId is passed as "" and triggerFlag as the literal 0, whatever the caller supplied
        // for triggerFlag.
        String pubres = addPubDb("", name, logicNodeId, pubDesc, pubScopeType, pubScope, datasourceId, pubMode,
            batchdoSize, workMode, interval_time, scheduleWorkTime, tableName, signValue, 0,isRelativeRootPath,relativeRootPath,
            columList, termList, triggerMode);
        log.info("发布任务：" + pubres);
        // The reply is parsed into a map so the success and msg fields can be tested.
        Map<String, Object> pubMap = JsonUtil.jsonToMap(pubres);
        // 发布失败且不是重名，或返回中无msg时，直接返回发布结果
        if (!Boolean.parseBoolean(pubMap.get("success").toString())
            && !"名字重复".equals(pubMap.get("msg").toString()) || !pubres.contains("msg")) {
            // Since && binds tighter than ||, a success reply containing msg continues, a failure
            // whose msg is 名字重复 continues to the duplicate lookup, and any reply text without msg
            // returns here even on success.
            return pubres;
        }
        // Parsed again; this map variable is later overwritten with the subscription reply.
        Map<String, Object> pubsucess = JsonUtil.jsonToMap(pubres);
        if ((Boolean) pubsucess.get("success")) {
            log.info("发布成功，开始订阅：" + subName);
            // On success the data field holds the new publication id, which becomes the pubId of
            // the subscription; the subscriber serverId is sent empty.
            createRes = addSubDb(pubsucess.get("data").toString(), subNodeId, "", subName, subDataSourceId,
                subTableName, columns, remark);
            // The publication is started before the subscription reply is examined, so it runs
            // even if the subscription fails.
            startPubSubCommon(pubsucess.get("data").toString(), 2);
            // From here the map holds the addSubDb reply, whose data field is the subscription id.
            pubsucess = JsonUtil.jsonToMap(createRes);
            // Success is detected by the message text containing 订阅成功 rather than by the success
            // flag.
            if (pubsucess.get("msg").toString().contains("订阅成功")) {
                log.info("订阅成功，启动：" + subName);
                // The subscription is started with type 3 before the history sync is requested.
                startPubSubCommon(pubsucess.get("data").toString(), 3);
                log.info("订阅成功，开始同步历史数据：" + subName + "(" + pubsucess.get("data").toString() + ")");
                // History sync is the last step; its reply is not checked.
                subHistory(pubsucess.get("data").toString());
            }
        }
        else {
            log.info("判断是否已经存在同样的发布：" + name);
            // Looks up an existing publication by name as type 2 on page 1 with dataType 0, using
            // logicNodeId as the source node and no state filter.
            String pubSub = getPubSubCommonList(2, 1, 0, name, "", logicNodeId, null, "", "", "");
            // Cuts the list array out of the raw text: for {"data":{"list":[{"id":"p1"}]}} the
            // start is just past list": and the end is the first ] in the whole text, giving
            // [{"id":"p1"}].
            pubSub = pubSub.substring(pubSub.indexOf("list\":") + 6, pubSub.indexOf("]") + 1);
            // The slice is parsed as generic JSONObjects so only the id field has to be read.
            List<JSONObject> pubList = JsonUtil.jsonToList(pubSub, JSONObject.class);
            // No match after a duplicate-name reply: the case is only logged and createRes stays
            // "".
            if (pubList.isEmpty()) {
                log.info("已经存在该发布但未找到：" + pubSub);
            }
            else {
                // The subscriber schema is refreshed again, and the first listed publication is
                // taken without comparing its name.
                updateSchema(subDataSourceId);
                createRes = addSubDb(pubList.get(0).getString("id"), subNodeId, "", subName, subDataSourceId,
                    subTableName, columns, remark);
                // As in the success path, the publication is started with type 2 before the
                // subscription reply is read.
                startPubSubCommon(pubList.get(0).getString("id"), 2);
                pubsucess = JsonUtil.jsonToMap(createRes);
                // Same message-text test as the success path; the start with type 3 and the
                // history sync follow only on a match.
                if (pubsucess.get("msg").toString().contains("订阅成功")) {
                    startPubSubCommon(pubsucess.get("data").toString(), 3);
                    log.info("订阅成功，开始同步历史数据：" + subName + "(" + pubsucess.get("data").toString() + ")");
                    subHistory(pubsucess.get("data").toString());
                }
            }
        }
        // Returns the addSubDb reply whenever a subscription was attempted, even if its message
        // lacked 订阅成功.
        return createRes;
    }

    /**
     * 根据数据库类型获取连接校验sql
     */
    public String getValidConnSql(String dbType) {
        // dbType must be non-null; it is lowercased first, so "MySQL" gives "select 1", while an
        // unlisted name such as "postgres" falls to the default.
        String sql = "";
        dbType=dbType.toLowerCase();
        switch (dbType) {
            case "oracle":
                sql = "select 1 from dual";// oracle sql
                break;
            // sybase and sqlserver share the same query text.
            case "sybase":
                sql = "select getdate()";// sybase sql
                break;
            case "sqlserver":
                sql = "select getdate()";// mssql sql
                break;
            case "mysql":
                sql = "select 1";// mysql sql
                break;
            case "db2":
                sql = "select  1 from sysibm.dual";// db2 sql
                break;
            case "mpp":
                sql = "select sysdate";// mpp sql
                break;
            case "zenith":
                sql = "select current_timestamp() from sys_dummy";// zenith
                                                                  // sql
                break;
            // Any type not listed gets the same query as oracle.
            default:
                sql = "select 1 from dual";// oracle sql
        }
        return sql;
    }

    /**
     * 获取schemaname
     * 
     * @param database
     * @return
     */
    public String getSchema(DataBase database) {
        // A non-blank stored schema name wins; otherwise oracle and zenith use the uppercased user
        // name, so "app_user" becomes "APP_USER", and every other type uses the database name.
        if (StringAsUtil.isNotBlank(database.getSchemaname())) {
            return database.getSchemaname();
        }
        // The type test is case-sensitive on the raw value, so "Oracle" with no schema name
        // returns the database name.
        if ("oracle".equals(database.getDbtype()) || "zenith".equals(database.getDbtype())) {
            return database.getUsername().toUpperCase();
        }
        return database.getDbname();
    }

    /**
     * 获取schemaname
     * 
     * @param database
     * @return
     */
    public String getSchema(DataSource database) {
        // Same rules as the DataBase overload applied to a DataSource; a change to one should be
        // mirrored in the other.
        if (StringAsUtil.isNotBlank(database.getSchemaname())) {
            return database.getSchemaname();
        }
        if ("oracle".equals(database.getDbtype()) || "zenith".equals(database.getDbtype())) {
            return database.getUsername().toUpperCase();
        }
        return database.getDbname();
    }

    /**
     * 根据数据库类型转换表名大小写
     */
    public String getTableName(DataBase database) {

        // The first assignment is replaced by each switch branch; dbtype is lowercased before
        // matching, so it must be non-null.
        String tableName = database.getTablename();
        String dbType = database.getDbtype().toLowerCase();
        // oracle, dm and zenith get upper case, mysql and mpp lower case: "Emp" on mysql becomes
        // "emp", on dm "EMP".
        switch (dbType) {
            case "oracle":
            case "dm":
            case "zenith":
                tableName = database.getTablename().toUpperCase();
                break;
            case "mysql":
            case "mpp":
                tableName = database.getTablename().toLowerCase();
                break;
            // Other types keep the name exactly as stored.
            default:
                tableName = database.getTablename();
                break;
        }
        return tableName;
    }

    /**
     * 根据ip查询出当前服务id
     * 
     * @return
     */
    public String getServerId(String ip) {

        // Pages start at 1 and the loop ends either when a server's ips list contains the address
        // or when the page number passes totalPageNum.
        int curPageNum = 1;
        String serverId = "";
        while (true) {
            // Both filters are empty, so every server is scanned page by page.
            String json = getServersList("", "", curPageNum);
            JSONObject record = JsonUtil.jsonToObject(json, JSONObject.class);
            String data = record.getString("data");
            JSONObject dataRec = JsonUtil.jsonToObject(data, JSONObject.class);
            // The reply must carry data.totalPageNum; getInteger gives an Integer that is unboxed
            // here, so a missing value throws.
            int totalPageNum = dataRec.getInteger("totalPageNum");
            // The check runs after the fetch: with totalPageNum 3 and no match, pages 1 to 4 are
            // requested and the fourth only ends the loop; with 0 pages one request returns "".
            if (curPageNum > totalPageNum) {
                break;
            }
            JSONArray datasList = dataRec.getJSONArray("datasList");

            // Each page's datasList entries are read as JSONObjects with ips and id fields.
            for (Object obj : datasList) {
                // The match is an exact test against each entry of a server's comma-separated ips
                // text, and the first hit in listing order wins.
                if (Arrays.asList(((JSONObject) obj).getString("ips").split(",")).contains(ip)) {
                    serverId = ((JSONObject) obj).getString("id");
                    break;
                }
            }
            // A match on this page stops the paging at once.
            if (StringAsUtil.isNotBlank(serverId)) {
                break;
            }
            curPageNum++;
        }
        // "" means no listed server has the address.
        return serverId;

    }

    /**
     * 根据nodename查询到节点下所有ip
     * 
     * @param NodeName
     * @return
     */

    public List<String> getIpByNode(String NodeName) {
        // Unlike getServerId it keeps scanning every page and collects the ips of all servers
        // whose nodeName equals the argument, in page and list order, duplicates kept.
        int curPageNum = 1;
        String serverId = "";
        List<String> ipList = new ArrayList<String>();
        while (true) {
            String json = getServersList("", "", curPageNum);
            JSONObject record = JsonUtil.jsonToObject(json, JSONObject.class);
            String data = record.getString("data");
            JSONObject dataRec = JsonUtil.jsonToObject(data, JSONObject.class);
            int totalPageNum = dataRec.getInteger("totalPageNum");
            if (curPageNum > totalPageNum) {
                break;
            }
            JSONArray datasList = dataRec.getJSONArray("datasList");

            for (Object obj : datasList) {
                // Each record must carry a nodeName, since equals is called on the value read from
                // the record.
                if (((JSONObject) obj).getString("nodeName").equals(NodeName)) {
                    String ips = ((JSONObject) obj).getString("ips");
                    // "a,b" adds "a" and "b"; "a" adds "a"; the split would give the same result
                    // for both shapes.
                    if (ips.contains(",")) {
                        String[] ip = ips.split(",");
                        for (String string : ip) {
                            ipList.add(string);
                        }
                    }
                    else {
                        ipList.add(ips);
                    }
                }
            }
            if (StringAsUtil.isNotBlank(serverId)) {
                break;
            }
            curPageNum++;
        }
        // An empty list means no server on any page belongs to that node.
        return ipList;
    }

    /**
     * 根据nodename查询出当前服务id
     * 
     * @return
     */
    public String getServerIdByNode(String nodeName) {

        // Returns the id of the first server whose nodeName equals the argument, straight from
        // inside the loop, and "" once the page number passes totalPageNum.
        int curPageNum = 1;
        String serverId = "";
        while (true) {
            String json = getServersList("", "", curPageNum);
            JSONObject record = JsonUtil.jsonToObject(json, JSONObject.class);
            String data = record.getString("data");
            JSONObject dataRec = JsonUtil.jsonToObject(data, JSONObject.class);
            int totalPageNum = dataRec.getInteger("totalPageNum");
            // Same end test as getServerId: with 2 pages and no match, page 3 is fetched and then
            // "" is returned.
            if (curPageNum > totalPageNum) {
                return "";
            }
            JSONArray datasList = dataRec.getJSONArray("datasList");

            for (Object obj : datasList) {
                // Calling equals on the argument lets records without nodeName be skipped without
                // error, but a null argument throws.
                if (nodeName.equals(((JSONObject) obj).getString("nodeName"))) {
                    String id = ((JSONObject) obj).getString("id");
                    return id;
                }
            }
            if (StringAsUtil.isNotBlank(serverId)) {
                break;
            }
            curPageNum++;
        }
        return "";

    }

    /**
     * 根据nodeId查询出当前服务id
     * 
     * @return
     */
    public String getServerIdByNodeId(String nodeId) {

        // The argument is compared with each record's nodeName field, the same field
        // getServerIdByNode reads, so a server is found only when that field holds the given
        // value.
        int curPageNum = 1;
        String serverId = "";
        while (true) {
            String json = getServersList("", "", curPageNum);
            JSONObject record = JsonUtil.jsonToObject(json, JSONObject.class);
            String data = record.getString("data");
            JSONObject dataRec = JsonUtil.jsonToObject(data, JSONObject.class);
            int totalPageNum = dataRec.getInteger("totalPageNum");
            if (curPageNum > totalPageNum) {
                return "";
            }
            JSONArray datasList = dataRec.getJSONArray("datasList");

            for (Object obj : datasList) {
                if (nodeId.equals(((JSONObject) obj).getString("nodeName"))) {
                    String id = ((JSONObject) obj).getString("id");
                    return id;
                }
            }
            if (StringAsUtil.isNotBlank(serverId)) {
                break;
            }
            curPageNum++;
        }
        return "";

    }

    /**
     * 根据服务名称查询服务id
     */
    public String getServerIdByName(String serverName) {
        // Only page 1 is read, with the name passed to the server as a filter; the first entry
        // returned wins even if its name is not an exact match.
        int curPageNum = 1;
        String json = getServersList(serverName, "", curPageNum);
        JSONObject record = JsonUtil.jsonToObject(json, JSONObject.class);
        String data = record.getString("data");
        JSONObject dataRec = JsonUtil.jsonToObject(data, JSONObject.class);
        JSONArray datasList = dataRec.getJSONArray("datasList");
        // At least one entry is required; an empty datasList makes this index lookup fail.
        String serverId = datasList.getJSONObject(0).getString("id");
        return serverId;
    }

    /**
     * 注册文件夹资源
     * folderName #文件夹资源名称 logicNodeId #上传逻辑节点ID logicNodeName #上传逻辑节点名称 storePath
     * #存储目录 sharedType #共享策略 sharedCondition#条件 updateCycle #更新说明 isPublic #是否无条件共享0否1是
     * fujianPath#附件存放路径 sourceSystem #资源所属系统 themeId#主题分类标识 areaId#区域分类标识 remark
     * #备注 cataId#资源编目ID（二级） cataCode#资源编目code
     * 
     * @return
     */
    public String registerFolder(String userId, String folderName, String logicNodeId, String logicNodeName,
            String storePath, int sharedType, String updateCycle, String sourceSystem, String sharedCondition,
            String remark, int isPublic, String themeId, String areaId, String fujianPath, String cataId,
            String cataCode, String sourceVersion, String orgId) {
        // Required fields are always sent; the optional ones below are added only when not blank.
        String url = restIpConfig + "/cloud/wbService/external/exchange/source/folder/add";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("orgId", orgId);
        map.put("folderName", folderName);
        map.put("logicNodeId", logicNodeId);
        map.put("logicNodeName", logicNodeName);
        map.put("storePath", storePath);
        map.put("sharedType", sharedType);
        map.put("sharedCondition", sharedCondition);
        map.put("updateCycle", updateCycle);
        map.put("isPublic", isPublic);
        map.put("remark", remark);
        // Leaving these keys out, rather than sending them empty, lets the server apply its own
        // defaults.
        if (StringAsUtil.isNotBlank(sourceSystem)) {
            map.put("sourceSystem", sourceSystem);
        }
        if (StringAsUtil.isNotBlank(themeId)) {
            map.put("themeId", themeId);
        }
        if (StringAsUtil.isNotBlank(areaId)) {
            // The areaId argument is sent under the plural key areaIds.
            map.put("areaIds", areaId);
        }
        if (StringAsUtil.isNotBlank(fujianPath)) {
            map.put("fujianPath", fujianPath);
        }
        if (StringAsUtil.isNotBlank(cataId)) {
            map.put("cataId", cataId);
        }
        if (StringAsUtil.isNotBlank(cataCode)) {
            map.put("cataCode", cataCode);
        }
        if (StringAsUtil.isNotBlank(sourceVersion)) {
            map.put("sourceVersion", sourceVersion);
        }
        // The request is logged before posting.
        log.info("注册文件夹资源:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 查询待发布资源 userId 人员id curPageNum countPerPage folderName #文件夹资源名称 startTime
     * endTime pubFlag
     */
    public String getToBeAnnouncedFolderList(String userId, int curPageNum, int countPerPage, String folderName,
            String startTime, String endTime, int pubFlag, String sign) {
        // All filters, paging values and pubFlag are sent every time, empty or not, and the
        // request is logged.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourcePub/folder/list";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("curPageNum", curPageNum);
        map.put("countPerPage", countPerPage);
        map.put("folderName", folderName);
        map.put("startTime", startTime);
        map.put("endTime", endTime);
        map.put("pubFlag", pubFlag);
        map.put("sign", sign);
        log.info("查询待发布文件夹资源列表:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    // 文件夹资源发布
    public String publishFolder(String userId, String pubType, String folderId, String cataId, String cataTitle,
            String cataCode, String name, int workMode, String intervalTime, String scheduleWorkTime, String fileSuffix,
            int isZip, int isOrder, String scope, String scopeIds, String sourceDomainId, String serverId) {
        // remark is always sent as an empty string; catalog fields, interval, schedule and
        // scopeIds are added only when not blank.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourcePub/folder/pubAdd";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("pubType", pubType);
        map.put("folderId", folderId);
        map.put("name", name);
        map.put("workMode", workMode);
        map.put("remark", "");
        map.put("fileSuffix", fileSuffix);
        map.put("isZip", isZip);
        map.put("isOrder", isOrder);
        map.put("scope", scope);
        map.put("sourceDomainId", sourceDomainId);
        map.put("serverId", serverId);
        // Optional catalog values are skipped when blank so a folder can be published without
        // catalog data.
        if (StringAsUtil.isNotBlank(cataId)) {
            map.put("cataId", cataId);
        }
        if (StringAsUtil.isNotBlank(cataTitle)) {
            map.put("cataTitle", cataTitle);
        }
        if (StringAsUtil.isNotBlank(cataCode)) {
            map.put("cataCode", cataCode);
        }
        if (StringAsUtil.isNotBlank(intervalTime)) {
            map.put("intervalTime", intervalTime);
        }
        if (StringAsUtil.isNotBlank(scheduleWorkTime)) {
            map.put("scheduleWorkTime", scheduleWorkTime);
        }
        if (StringAsUtil.isNotBlank(scopeIds)) {
            map.put("scopeIds", scopeIds);
        }
        log.info("文件夹资源发布:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    // 查询已发布的文件夹资源
    public String getPublishedFolderList(String userId, String curPageNum, String countPerPage, String folderName,
            String pubName) {
        // Paging values are Strings here, unlike the int paging of most list calls in this class.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourcePub/folder/myList";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("curPageNum", curPageNum);
        map.put("countPerPage", countPerPage);
        map.put("folderName", folderName);
        map.put("pubName", pubName);
        log.info("查询发布列表:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 查询待审核
     */
    public String getSourceApprovalList(String userId, int curPageNum, int countPerPage, String sourceName,
            String sourceType, String isApproval, String approvalResult, int applicationType, int applicationObject) {
        // publishSourceTable calls this with applicationType 1 and applicationObject 1,
        // passTableApply with 1 and 2, and the long tableSourceSub with 2 and 1, each on page 0
        // with sourceType "1" and "all" for both approval filters.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceApproval/list";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("curPageNum", curPageNum);
        map.put("countPerPage", countPerPage);
        map.put("sourceType", sourceType);
        map.put("sourceName", sourceName);
        map.put("isApproval", isApproval);
        map.put("approvalResult", approvalResult);
        map.put("applicationType", applicationType);
        map.put("applicationObject", applicationObject);
        log.info(" 查询待审核的:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;

    }

    // 资源审核
    public String sourceApproval(String userId, String Id, String departmentSuggest, String platformSuggest, int res) {
        // The Id argument goes under id and res under result; callers pass 1 and treat either
        // success or the message 操作失败，该资源已经审核！ as a pass.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceApproval/approval";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("id", Id);
        map.put("departmentSuggest", departmentSuggest);
        map.put("platformSuggest", platformSuggest);
        map.put("result", res);
        log.info("审核:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    // 文件夹我的订阅列表
    public String getSubFolderMyList(String userId, String curPageNum, String countPerPage, String subName,
            String resourceName) {
        // Paging values are Strings and are sent as given along with both name filters.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/folder/myList";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("curPageNum", curPageNum);
        map.put("countPerPage", countPerPage);
        map.put("subName", subName);
        map.put("resourceName", resourceName);
        log.info("文件夹资源已订阅列表:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    // 文件夹待订阅列表
    public String getSubFolderList(String userId, int curPageNum, String folderName, int isSub, int isApply) {
        // isSub and isApply ints are sent every time, and the request is logged.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/folder/list";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("curPageNum", curPageNum);
        map.put("folderName", folderName);
        map.put("isSub", isSub);
        map.put("isApply", isApply);
        log.info("文件夹资源待订阅列表:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 订阅文件夹资源
     */
    public String subscribeFolder(String userId, String pubId, String subName, String destFolderPath,
            String destFolderOrgId, String destDomainId, String destFolderNodeId, String destFolderServerId,
            String storeOp) {
        // Destination path, organization, domain, node and server ids are all sent as given;
        // storeOp is passed through unchanged.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/folder/sub";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("pubId", pubId);
        map.put("subName", subName);
        map.put("destFolderPath", destFolderPath);
        map.put("destFolderOrgId", destFolderOrgId);
        map.put("destDomainId", destDomainId);
        map.put("destFolderNodeId", destFolderNodeId);
        map.put("destFolderServerId", destFolderServerId);
        map.put("storeOp", storeOp);
        log.info("订阅文件夹资源:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    // 修改自己订阅的文件夹资源
    public String updateSubscribeFolder(String userId, String id, String serverId, String destFolderPath,
            String destDomainId, String folderName) {
        // Updates a subscription by id with a new server, destination path, domain and folder
        // name; the request is logged.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/folder/update";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("id", id);
        map.put("serverId", serverId);
        map.put("destFolderPath", destFolderPath);
        map.put("destDomainId", destDomainId);
        map.put("folderName", folderName);
        log.info("修改文件夹资源订阅信息:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;

    }

    /**
     * 查询文件夹资源订阅详情
     */
    public String getSubscribeFolderDetail(String id) {
        // The id argument is sent under the key subId.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/folder/myDetail";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("subId", id);
        log.info("查询文件夹资源订阅详情:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;

    }

    /**
     * 停止文件夹资源订阅
     * 
     * @param userId
     * @param subIds
     * @return
     */

    public String stopFolderSub(String userId, String subIds) {
        // subIds is one string passed through; stop, start and delete share this request shape.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/folder/stop";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("subIds", subIds);
        map.put("userId", userId);
        log.info("停止文件夹资源订阅:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 启动文件夹资源订阅
     * 
     * @param userId
     * @param subIds
     * @return
     */
    public String startFolderSub(String userId, String subIds) {
        // Same keys as stopFolderSub, posted to the start endpoint.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/folder/start";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("subIds", subIds);
        map.put("userId", userId);
        log.info("启动文件夹资源订阅:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 删除文件夹资源订阅
     * 
     * @param userId
     * @param subId
     * @return
     */
    public String delFolderSub(String userId, String subId) {
        // A single subId is still sent under the plural key subIds, matching stop and start.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/folder/delete";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("subIds", subId);
        map.put("userId", userId);
        log.info("删除文件夹资源订阅:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    // 查询库表资源注册列表
    public String getSourceDbList(String userId, int curPage, int pageSize, String dbName, String startTime,
            String endTime) {
        // Uses curPage and pageSize as paging keys; registerSourceTable calls it with page 1, size
        // 10 and a dbName filter, and reads data.total and data.sourceList.
        String url = restIpConfig + "/cloud/wbService/external/exchange/source/db/list";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("curPage", curPage);
        map.put("pageSize", pageSize);
        map.put("dbName", dbName);
        map.put("startTime", startTime);
        map.put("endTime", endTime);

        map.put("userId", userId);
        log.info("查询库表资源注册列表:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    // 注册数据库资源
    public String addSourceDb(String userId, String dbName, String dbId, String dbType, String logicNodeName,
            String schemaName, String orgId, String userName, String job, String tel, String phone, String email,
            String logicNodeId, String remark) {
        // id is always sent as an empty string; registerSourceTable passes its dsId into dbId, so
        // that key carries a data source id.
        String url = restIpConfig + "/cloud/wbService/external/exchange/source/db/addOrUpdate";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", "");
        map.put("dbId", dbId);// 数据库id
        map.put("dbType", dbType);
        map.put("dbName", dbName);
        map.put("logicNodeName", logicNodeName);
        map.put("logicNodeId", logicNodeId);
        map.put("remark", remark);
        map.put("schemaName", schemaName);
        map.put("orgId", orgId);
        map.put("userName", userName);
        map.put("job", job);
        map.put("tel", tel);
        map.put("phone", phone);
        map.put("email", email);

        map.put("userId", userId);
        log.info("注册数据库资源:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    // 查询数据库接口下的表
    public String getSourceTableList(String dbId, String name, String tableName, String cataTitle, int curPageNum,
            int countPerPage, String dbName, String startTime, String endTime, String status, String sourceState) {

        // The request carries dbId, dbName, tableName and the two paging values, plus an empty id;
        // registerSourceTable reads data.total and data.datasList from the reply.
        String url = restIpConfig + "/cloud/wbService/external/exchange/source/table/list";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", "");
        map.put("dbId", dbId);// 数据库id
        map.put("dbName", dbName);
        map.put("tableName", tableName);
        map.put("curPageNum", curPageNum);
        map.put("countPerPage", countPerPage);

        log.info("查询表资源注册列表:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    // 注册表资源
    public String addSourceTable(String userId, String dbSourceId, String name, String changeType, String expiryDate,
            String tableName, String schemaName, String areaIds, String areaName, String remark, String resNames,
            String colNames, String colTypes, String colLengths, String colIsPriKeys, String colIsNulls,
            String desensitizationTypes, String orgId, String updateCycle, int sharedType, String sharedCondition,
            int isPublic, String openConditions, String cataId, String cataCode, String cataTitle) {
        // Column details arrive as parallel comma-joined strings built by registerSourceTable,
        // where the i-th item of each string describes the same column.
        String url = restIpConfig + "/cloud/wbService/external/exchange/source/table/add";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("dbSourceId", dbSourceId);

        map.put("name", name);
        map.put("tableName", tableName);
        map.put("tableName", tableName);
        map.put("schemaName", schemaName);
        map.put("areaIds", areaIds);
        // The areaName argument is sent under the plural key areaNames.
        map.put("areaNames", areaName);
        map.put("remark", remark);
        map.put("resNames", resNames);

        map.put("colNames", colNames);

        map.put("colTypes", colTypes);

        map.put("colLengths", colLengths);

        map.put("colIsPriKeys", colIsPriKeys);

        map.put("colIsNulls", colIsNulls);

        map.put("desensitizationTypes", desensitizationTypes);

        map.put("orgId", orgId);

        map.put("updateCycle", updateCycle);
        map.put("sharedType", sharedType);
        map.put("sharedCondition", sharedCondition);
        map.put("isPublic", isPublic);
        map.put("openConditions", openConditions);
        map.put("cataId", cataId);
        map.put("cataCode", cataCode);
        map.put("cataTitle", cataTitle);

        // The whole request, including every column string, is logged before posting.
        log.info("注册表资源:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    // 查询待发布的表
    public String getSourcePubTableList(String userId, int curPageNum, int countPerPage, String searchName,
            String dbId, String status) {
        // All filters are sent every time, including empty ones.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourcePub/table/list";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("curPageNum", curPageNum);
        map.put("countPerPage", countPerPage);
        map.put("searchName", searchName);
        map.put("dbId", dbId);
        map.put("status", status);

        log.info("查询待发布表资源列表:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    // 查询已发布的表
    public String getSourcePubTableMyList(String userId, int curPageNum, int countPerPage, String searchName,
            String searchTableName, String pubName) {
        // publishSourceTable and publishSourceTableWithOutApply call this with the publication
        // name as searchName and the table name as searchTableName, and read data.total and
        // data.tableList.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourcePub/table/myList";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("curPageNum", curPageNum);
        map.put("countPerPage", countPerPage);
        map.put("searchName", searchName);
        map.put("searchTableName", searchTableName);
        map.put("pubName", pubName);

        log.info("查询已发布表资源列表:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * The page is a String; the long tableSourceSub passes "1" with the subscription name and
     * reads data.datasList.
     */
    public String getSubTableList(String userId, String curPageNum, String subName, String resourceName) {
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/table/myList";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("curPageNum", curPageNum);
        map.put("subName", subName);
        map.put("resourceName", resourceName);
        log.info("表资源已订阅列表:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;

    }

    /**
     * Fetches the caller's own subscription by subId from the myDetail endpoint.
     */
    public String getSubTableDetail(String subId) {
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/table/myDetail";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("subId", subId);
        log.info("表资源订阅详情:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;

    }

    /**
     * Same method name, different endpoint: it reads a table offered for subscription by id and
     * dbSourceId.
     */
    public String getSubTableDetail(String id, String dbSourceId) {

        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/table/detail";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("dbSourceId", dbSourceId);
        log.info("待订阅表资源详情:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;

    }

    // 查询待订阅的表
    public String getSourceSubTableList(String userId, int curPageNum, String pubName, String tableName, int isSub,
            int isApply) {
        // publishSourceTableWithOutApply and passTableApply call this with page 0, the publication
        // name, an empty table name and 0 for isSub and isApply, then take pubId from the first
        // tableList entry.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/table/list";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("curPageNum", curPageNum);
        map.put("pubName", pubName);
        map.put("tableName", tableName);
        map.put("isSub", isSub);
        map.put("isApply", isApply);

        log.info("查询待订阅表资源列表:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    // 表发布
    public String sourceTablePub(String userId, String id, String remark, int errorIsContinue, String pubType,
            String tableId, String name, String pubServerId, String pubDomainId, String scope, int lifeTime,
            String mngLogicNodeId, int pubMode, int workMode, int batchCount, int batchdoSize, int intervalTime,
            String scheduleWorkTime, String tableName, String triggerAllParam, Map<String, Object> canvasInfo,
            String signValue, int triggerFlag, String cataId, String cataCode, String cataTitle) {
        // canvasInfo is the nested map from getPubCanvasInfo; both publish methods pass "" for id,
        // remark and triggerAllParam.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourcePub/table/pubAdd";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("id", id);
        map.put("remark", remark);
        map.put("errorIsContinue", errorIsContinue);
        map.put("pubType", pubType);
        map.put("tableId", tableId);
        map.put("name", name);
        map.put("pubServerId", pubServerId);
        map.put("pubDomainId", pubDomainId);
        map.put("scope", scope);
        map.put("lifeTime", lifeTime);
        map.put("mngLogicNodeId", mngLogicNodeId);
        map.put("pubMode", pubMode);
        map.put("workMode", workMode);
        map.put("batchCount", batchCount);
        map.put("batchdoSize", batchdoSize);
        map.put("intervalTime", intervalTime);
        map.put("scheduleWorkTime", scheduleWorkTime);
        map.put("tableName", tableName);
        map.put("triggerAllParam", triggerAllParam);
        map.put("canvasInfo", canvasInfo);
        map.put("signValue", signValue);
        map.put("triggerFlag", triggerFlag);
        map.put("cataId", cataId);
        map.put("cataCode", cataCode);
        map.put("cataTitle", cataTitle);

        log.info("表资源发布:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    // 修改自己订阅的表信息
    public String updateSubTableDetail(String userId, String id, String name, String pubId, String pubTabId,
            String subDbId, String subTableName, String areaId, String serverId,
            List<Map<String, Object>> canvasInfo) {
        // canvasInfo is a list shaped like getSubCanvasInfo's result and is sent as nested
        // objects.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/table/update";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("id", id);
        map.put("name", name);
        map.put("pubId", pubId);
        map.put("pubTabId", pubTabId);
        map.put("subDbId", subDbId);
        map.put("subTableName", subTableName);
        map.put("areaId", areaId);
        map.put("serverId", serverId);
        map.put("canvasInfo", canvasInfo);

        log.info("修改表资源订阅信息:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;

    }

    /**
     * Builds the publish canvas for a single table: one tableInfos entry holding the field list
     * and query conditions, plus an empty relations list.
     */
    public Map<String, Object> getPubCanvasInfo(String tableName, List<TableField> fields, List<Term> conditions) {
        Map<String, Object> canvasInfo = new HashMap<String, Object>();
        List<Map<String, Object>> tableInfos = new ArrayList<Map<String, Object>>();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("tableName", tableName);
        // Fixed layout values and root settings; every call produces the same position and size.
        map.put("isMainTable", "0");
        map.put("x", "100");
        map.put("y", "100");
        map.put("width", "100");
        map.put("height", "100");
        map.put("fileRootType", "1");
        map.put("relativeRootPath", "");
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        // Each flag is parsed with Integer.parseInt, so a null or non-numeric value throws
        // NumberFormatException: isPk "1" gives IsPk 1 and IsPkName 是.
        for (TableField field : fields) {
            // LinkedHashMap keeps the keys in insertion order for each field entry.
            Map<String, Object> fieldMap = new LinkedHashMap<String, Object>();
            fieldMap.put("name", field.getName());
            fieldMap.put("type", field.getType());
            fieldMap.put("isFilePath", Integer.parseInt(field.getIsFilePath()));
            fieldMap.put("isFilePathName", getTrueOrFalseName(field.getIsFilePath()));
            // Custom-field flags are fixed to 0 and 否 for every field.
            fieldMap.put("isCustomField", 0);
            fieldMap.put("isCustomFieldName", "否");
            fieldMap.put("IsPk", Integer.parseInt(field.getIsPk()));
            fieldMap.put("IsPkName", getTrueOrFalseName(field.getIsPk()));
            fieldMap.put("IsTime", Integer.parseInt(field.getIsTime()));
            fieldMap.put("IsTimeName", getTrueOrFalseName(field.getIsTime()));
            fieldMap.put("IsSign", Integer.parseInt(field.getIsSign()));
            fieldMap.put("IsSignName", getTrueOrFalseName(field.getIsSign()));
            fieldMap.put("IsBatch", Integer.parseInt(field.getIsBatch()));
            fieldMap.put("IsBatchName", getTrueOrFalseName(field.getIsBatch()));
            fieldMap.put("dict", "");
            list.add(fieldMap);
        }
        map.put("fieldSelectArray", list);

        List<Map<String, Object>> condition = new ArrayList<Map<String, Object>>();
        // relConPart1：字段
        // relConPart2：值
        // operator：比较运算符
        for (Term term : conditions) {
            // A plain HashMap, so unlike the field entries these keys have no fixed order.
            Map<String, Object> termMap = new HashMap<String, Object>();
            termMap.put("relConPart1", term.getTermColumn());
            termMap.put("relConPart2", term.getVal());
            termMap.put("operator", term.getSamble());
            condition.add(termMap);
        }
        map.put("pubQueryCondition", condition);
        tableInfos.add(map);
        canvasInfo.put("tableInfos", tableInfos);
        // No relations are ever added because the canvas holds a single table.
        canvasInfo.put("relations", new ArrayList<Map<String, Object>>());
        return canvasInfo;
    }

    /**
     * Returns a one-element list that pairs the publishing and subscribing tables with their
     * column mapping and filter conditions.
     */
    public List<Map<String, Object>> getSubCanvasInfo(String pubTableId, String subTableId, String pubTableName,
            String subTableName, List<ColumnLink> columnLinks, List<Term> conditions) {
        List<Map<String, Object>> canvasInfo = new ArrayList<Map<String, Object>>();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("pubTableId", pubTableId);
        map.put("subTableId", subTableId);
        map.put("pubTableName", pubTableName);
        map.put("subTableName", subTableName);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        for (ColumnLink link : columnLinks) {
            Map<String, Object> fieldMap = new LinkedHashMap<String, Object>();
            fieldMap.put("pubFieldName", link.getSourceField().getName());
            // Type names go through getType, so "varchar" becomes "12" and an unknown name "1111".
            fieldMap.put("pubFieldType", getType(link.getSourceField().getType()));
            fieldMap.put("subFieldName", link.getTargetField().getName());
            fieldMap.put("subFieldType", getType(link.getTargetField().getType()));

            // File-path and audit flags are fixed to "0", with no transfer SQL and auto-connect
            // true.
            fieldMap.put("isFilePathField", "0");
            fieldMap.put("isAuditField", "0");
            fieldMap.put("dataTransferSql", "");
            fieldMap.put("isAutoConnect", true);
            list.add(fieldMap);

        }
        // The mapping list is stored as a JSON string, not as the nested list used by
        // getPubCanvasInfo.
        map.put("fieldMap", JsonUtil.listToJson(list));

        List<Map<String, Object>> condition = new ArrayList<Map<String, Object>>();
        // relConPart1：字段
        // relConPart2：值
        // operator：比较运算符
        int i = 1;
        // seq numbers follow list order starting at 1, so two terms get 1 and 2.
        for (Term term : conditions) {
            Map<String, Object> termMap = new LinkedHashMap<String, Object>();
            termMap.put("rightStr", term.getRightStr());
            termMap.put("leftStr", term.getLeftStr());
            termMap.put("relConPart1", term.getTermColumn());
            termMap.put("relConPart2", term.getVal());
            termMap.put("operator", term.getSamble());
            termMap.put("seq", i);
            condition.add(termMap);
            i++;
        }

        map.put("conditions", condition);
        // The single map is the only element of the returned list.
        canvasInfo.add(map);

        return canvasInfo;
    }

    // 启动表订阅
    public String subTableStart(String userId, String ids) {
        // ids is passed as one string; the long tableSourceSub sends a single subId here.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/table/start";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("ids", ids);

        log.info("表资源启动:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    // 停止表订阅
    public String subTableStop(String userId, String ids) {
        // Same request shape as subTableStart, posted to the stop endpoint.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/table/stop";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("ids", ids);

        log.info("表资源订阅停止:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    // 删除表订阅
    public String subTableDel(String userId, String ids) {
        // Same request shape as subTableStart, posted to the delete endpoint.
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/table/delete";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("ids", ids);

        log.info("表资源订阅删除:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * Passes every argument through; the long overload below calls this with areaId "0",
     * subTableType 0 and an empty autoCreateTableName.
     */
    public String tableSourceSub(String userId, String subNodeId, String subOrg, String name, String pubId,
            String pubDbId, String pubTabId, String subDbId, String subTableName, String subTabId, String areaId,
            String serverId, List<Map<String, Object>> canvasInfo, int subTableType, String autoCreateTableName) {

        // 表资源订阅
        String url = restIpConfig + "/cloud/wbService/external/exchange/sourceSub/table/sub";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("subNodeId", subNodeId);
        map.put("subOrg", subOrg);
        map.put("name", name);

        map.put("pubId", pubId);
        map.put("pubDbId", pubDbId);
        map.put("pubTabId", pubTabId);

        map.put("subDbId", subDbId);
        map.put("subTableName", subTableName);
        map.put("subTabId", subTabId);
        map.put("areaId", areaId);
        map.put("serverId", serverId);
        map.put("canvasInfo", canvasInfo);
        map.put("subTableType", subTableType);
        map.put("autoCreateTableName", autoCreateTableName);

        log.info("表资源订阅:" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(url, map);
        return result;
    }

    /**
     * 外部接口调用
     * 
     * @return
     */
    public String externalCall(String ssoId, String tourl, String subId) {
        // Values are joined as given with no URL encoding: ssoId "s1", tourl "/x.do" and subId "9"
        // give restIpConfig plus "/cloud/externalCall?ssoId=s1&tourl=/x.do?subId=9".
        String url = restIpConfig + "/cloud/externalCall?";
        url += "ssoId=" + ssoId;
        url += "&tourl=" + tourl;
        url += "?subId=" + subId;

        // Sent as GET; the long tableSourceSub parses the reply and reads success and error.
        String result = HttpClientUtil.requestGet(url);
        return result;
    }

    /**
     * 创建源端触发器
     * 
     * @return
     */
    public String createTrigger(String ssoId, String dbId) {
        // All parameters travel in the query string, and tourl is fixed to the trigger-building
        // path.
        String url = restIpConfig + "/cloud/externalCall?";
        url += "ssoId=" + ssoId;// 平台租户ssoId
        url += "&tourl=/process/buildSubTrigger.do";
        url += "&dbId=" + dbId;

        // Form POST with an empty map, since the query string already holds the data; the reply is
        // not parsed.
        String result = HttpClientUtil.requestFormPost(url, new HashMap<String, Object>());
        return result;
    }

    /**
     * 注册表资源
     * 
     * @param userId
     *            用户id
     * @param dbName：数据库名称
     * @param sourceTableName：资源名称
     * @param tableName：表名
     * @param dsId：数据源id
     * @param dbType：数据库类型
     * @param logicNodeName：逻辑节点名
     * @param schemaName：schema名
     * @param orgId：组织id
     * @param userName：用户名称
     * @param job：职务
     * @param tel：办公电话
     * @param phone：联系电话
     * @param email：邮箱
     * @param logicNodeId：逻辑节点ID
     * @param remark：备注
     * @param cataId：资源编目ID
     * @param cataCode：资源编目code
     * @param cataTitle：资源编目名称
     * @param sourceFieldList：字段列表
     * @param sharedType：0有条件共享1无条件共享2不共享
     * @param sharedCondition：共享条件
     * @param isPublic：是否授权1是0否
     * @param openConditions：开放条件
     * @return
     */
    public String registerSourceTable(String userId, String dbName, String sourceTableName, String tableName,
            String dsId, String dbType, String logicNodeName, String schemaName, String orgId, String userName,
            String job, String tel, String phone, String email, String logicNodeId, String remark, String cataId,
            String cataCode, String cataTitle, List<TableField> sourceFieldList, int sharedType,
            String sharedCondition, int isPublic, String openConditions) {
        // Collects the two ids that are serialized as the JSON text returned at the end.
        Map<String, Object> result = new HashMap<String, Object>();
        // Looks for an existing database resource by name on page 1 with size 10.
        String sourceDbList = getSourceDbList(userId, 1, 10, dbName, "", "");
        JSONObject sourceDbObj = JsonUtil.jsonToObject(sourceDbList, JSONObject.class);
        JSONObject dataObj = sourceDbObj.getJSONObject("data");
        String dbId = "";
        // When total is positive the first listed entry is used without comparing its name.
        if (dataObj.getInteger("total") > 0) {
            dbId = dataObj.getJSONArray("sourceList").getJSONObject(0).getString("id");
        }
        else {
            // No entry found: register the database with dsId as its dbId.
            String addDb = addSourceDb(userId, dbName, dsId, dbType, logicNodeName, schemaName, orgId, userName, job,
                    tel, phone, email, logicNodeId, remark);
            JSONObject addDbObj = JsonUtil.jsonToObject(addDb, JSONObject.class);
            // A false success flag aborts the whole registration with the server's msg.
            if (!addDbObj.getBoolean("success")) {
                throw new RuntimeException(addDbObj.getString("msg"));
            }
            // Lists again right after registering and takes the first entry, relying on the new
            // entry being listed.
            sourceDbList = getSourceDbList(userId, 1, 10, dbName, "", "");
            sourceDbObj = JsonUtil.jsonToObject(sourceDbList, JSONObject.class);
            dataObj = sourceDbObj.getJSONObject("data");
            dbId = dataObj.getJSONArray("sourceList").getJSONObject(0).getString("id");
        }
        result.put("dbId", dbId);
        // Looks up the table resources under that database id.
        String sourceTableList = getSourceTableList(dbId, sourceTableName, tableName, "", 1, 10, dbName, "", "", "", "");
        JSONObject sourceTableObj = JsonUtil.jsonToObject(sourceTableList, JSONObject.class);
        JSONObject tableDataObj = sourceTableObj.getJSONObject("data");
        String tableId = "";
        // Unlike the database lookup, this scan compares tableName exactly and case-sensitively,
        // so "EMP" does not match "emp".
        if (tableDataObj.getInteger("total") > 0) {
            JSONArray dataList = tableDataObj.getJSONArray("datasList");
            for (int i = 0; i < dataList.size(); i++) {
                if (tableName.equals(dataList.getJSONObject(i).getString("tableName"))) {
                    tableId = dataList.getJSONObject(i).getString("id");
                    break;
                }
            }
        }
        // Builds all column strings only when no match was found.
        if (StringAsUtil.isBlank(tableId)) {// 若未找到对应结果，则注册
            String resNames = "";
            String colNames = "";
            String colTypes = "";
            String colLengths = "";
            String colIsPriKeys = "";
            String colIsNulls = "";
            String desensitizationTypes = "";
            // Fields A (varchar, length 20) and B (int, length 10) give colNames "A,B", colTypes
            // "12,4" and colLengths "20,10"; an empty field list leaves every string "".
            for (int i = 0; i < sourceFieldList.size(); i++) {
                if (i == sourceFieldList.size() - 1) {
                    resNames += sourceFieldList.get(i).getName();
                    colNames += sourceFieldList.get(i).getName();
                    colTypes += getType(sourceFieldList.get(i).getType());
                    colLengths += sourceFieldList.get(i).getTypeLength();
                    colIsPriKeys += sourceFieldList.get(i).getIsPk();
                    colIsNulls += sourceFieldList.get(i).getIsNull();
                    desensitizationTypes += sourceFieldList.get(i).getIsDesensitization();
                }
                else {
                    resNames += sourceFieldList.get(i).getName() + ",";
                    colNames += sourceFieldList.get(i).getName() + ",";
                    colTypes += getType(sourceFieldList.get(i).getType()) + ",";
                    colLengths += sourceFieldList.get(i).getTypeLength() + ",";
                    colIsPriKeys += sourceFieldList.get(i).getIsPk() + ",";
                    colIsNulls += sourceFieldList.get(i).getIsNull() + ",";
                    desensitizationTypes += sourceFieldList.get(i).getIsDesensitization() + ",";
                }
            }
            // Fixed values: empty changeType and expiryDate, areaIds "0" with area name 公共域, and
            // updateCycle "8"; resNames and colNames carry the same text.
            String addTable = addSourceTable(userId, dbId, sourceTableName, "", "", tableName, schemaName, "0", "公共域",
                    remark, resNames, colNames, colTypes, colLengths, colIsPriKeys, colIsNulls, desensitizationTypes,
                    orgId, "8", sharedType, sharedCondition, isPublic, openConditions, cataId, cataCode, cataTitle);
            JSONObject addTableObj = JsonUtil.jsonToObject(addTable, JSONObject.class);
            // A false success flag aborts with the server's msg before any second lookup.
            if (!addTableObj.getBoolean("success")) {
                throw new RuntimeException(addTableObj.getString("msg"));
            }
            // After registering, the first datasList entry is taken without the exact-name check
            // used above.
            sourceTableList = getSourceTableList(dbId, sourceTableName, tableName, "", 1, 10, dbName, "", "", "", "");
            sourceTableObj = JsonUtil.jsonToObject(sourceTableList, JSONObject.class);
            tableDataObj = sourceTableObj.getJSONObject("data");
            tableId = tableDataObj.getJSONArray("datasList").getJSONObject(0).getString("id");
        }
        // Both ids come from list replies, never from the register replies themselves.
        result.put("tableId", tableId);
        // Serialized from a HashMap, so the key order of dbId and tableId in the text is not
        // fixed.
        return JsonUtil.objectToJson(result);
    }

    /**
     * 表发布
     * 
     * @param userId
     * @param dbId
     * @param pubName：发布名称
     * @param sourceName：注册后名称
     * @param tableName：表名
     * @param tableId：表id
     * @param pubType：0一次发布1增量发布2年度发布
     * @param pubServerId：发布服务/逻辑节点id
     * @param pubDomainId：发布逻辑节点id
     * @param scope：共享范围(公共域1,合作域2,内部域3,机密域4)
     * @param lifeTime：有效天数
     * @param sourceNodeId：中间交换逻辑节点id
     * @param pubMode：文件发送方式(全量1 增量2)
     * @param errorIsContinue：错误继续传输
     * @param workMode：0手动执行1周期执行2定时执行
     * @param batchCount：发布数据批数
     * @param batchdoSize：发布数据条数
     * @param intervalTime：间隔时间(秒)
     * @param scheduleWorkTime：工作计划时间
     * @param triggerFlag：是否创建触发器0否1是
     * @param signValue：过滤条件
     * @param fields：字段列表
     * @param conditions：发布中的条件
     * @param cataId：资源编目-id（二级）
     * @param cataCode：资源编目code
     * @param cataTitle：资源编目名称
     * @return
     */
    public String publishSourceTable(String userId, String dbId, String pubName, String sourceName, String tableName,
            String tableId, String pubType, String pubServerId, String pubDomainId, String scope, int lifeTime,
            String sourceNodeId, int pubMode, int errorIsContinue, int workMode, int batchCount, int batchdoSize,
            int intervalTime, String scheduleWorkTime, int triggerFlag, String signValue, List<TableField> fields,
            List<Term> conditions, String cataId, String cataCode, String cataTitle) {
        // 查询已发布的表资源
        String tableMyList = getSourcePubTableMyList(userId, 1, 10, pubName, tableName, "");
        // Finds out whether a publication with this name and table already exists; the answer
        // decides whether anything is published.
        JSONObject tableMyListObj = JsonUtil.jsonToObject(tableMyList, JSONObject.class);
        JSONObject myDataObj = tableMyListObj.getJSONObject("data");
        String appOuId = "";
        // With total 0 the table is published and the pending approval id is looked up; otherwise
        // "" is returned, and passTableApply then reads the existing pubId directly.
        if (myDataObj.getInteger("total") == 0) { // 若未发布，则发布
            Map<String, Object> canvasInfo = getPubCanvasInfo(tableName, fields, conditions);
            // id, remark and triggerAllParam are passed as empty strings, and the canvas is built
            // from the table name, fields and conditions.
            String tablePub = sourceTablePub(userId, "", "", errorIsContinue, pubType, tableId, pubName, pubServerId,
                    pubDomainId, scope, lifeTime, sourceNodeId, pubMode, workMode, batchCount, batchdoSize,
                    intervalTime, scheduleWorkTime, tableName, "", canvasInfo, signValue, triggerFlag, cataId, cataCode,
                    cataTitle);
            JSONObject tablePubObj = JsonUtil.jsonToObject(tablePub, JSONObject.class);
            // A failed publish is tolerated only when data.detailMsg equals 发布名称已存在！！; any other
            // failure throws with the msg field.
            if (!tablePubObj.getBoolean("success") && !"发布名称已存在！！".equals(tablePubObj.getJSONObject("data").getString("detailMsg"))) {
                throw new RuntimeException("库表发布失败：" + tablePubObj.getString("msg"));
            }
            // 查询待审核记录
            String approvalOuListResult = getSourceApprovalList(userId, 0, 10, sourceName, "1", "all", "all", 1, 1);
            // Queries the department approvals for the resource name with applicationType 1 and
            // applicationObject 1.
            JSONObject approvalOuRes = JsonUtil.jsonToObject(approvalOuListResult, JSONObject.class);
            JSONArray approvalOuDataList = approvalOuRes.getJSONObject("data").getJSONArray("datasList");
            // The first listed approval record is taken; an empty list throws.
            if (!approvalOuDataList.isEmpty()) {
                appOuId = approvalOuDataList.getJSONObject(0).getString("id");
            }
            else {
                throw new RuntimeException("未查询到待审核的库表发布记录");
            }
        }
        // Either the approval id or "" when the table was already published.
        return appOuId;
    }

    /**
     * 表发布,无审核
     * 
     * @param userId
     * @param dbId
     * @param pubName：发布名称
     * @param sourceName：注册后名称
     * @param tableName：表名
     * @param tableId：表id
     * @param pubType：0一次发布1增量发布2年度发布
     * @param pubServerId：发布服务/逻辑节点id
     * @param pubDomainId：发布逻辑节点id
     * @param scope：共享范围(公共域1,合作域2,内部域3,机密域4)
     * @param lifeTime：有效天数
     * @param sourceNodeId：中间交换逻辑节点id
     * @param pubMode：文件发送方式(全量1 增量2)
     * @param errorIsContinue：错误继续传输
     * @param workMode：0手动执行1周期执行2定时执行
     * @param batchCount：发布数据批数
     * @param batchdoSize：发布数据条数
     * @param intervalTime：间隔时间(秒)
     * @param scheduleWorkTime：工作计划时间
     * @param triggerFlag：是否创建触发器0否1是
     * @param signValue：过滤条件
     * @param fields：字段列表
     * @param conditions：发布中的条件
     * @param cataId：资源编目-id（二级）
     * @param cataCode：资源编目code
     * @param cataTitle：资源编目名称
     * @return
     */
    public String publishSourceTableWithOutApply(String userId, String dbId, String pubName, String sourceName,
            String tableName, String tableId, String pubType, String pubServerId, String pubDomainId, String scope,
            int lifeTime, String sourceNodeId, int pubMode, int errorIsContinue, int workMode, int batchCount,
            int batchdoSize, int intervalTime, String scheduleWorkTime, int triggerFlag, String signValue,
            List<TableField> fields, List<Term> conditions, String cataId, String cataCode, String cataTitle) {
        // 查询已发布的表资源
        String tableMyList = getSourcePubTableMyList(userId, 1, 10, pubName, tableName, "");
        // Same lookup as publishSourceTable, but this variant returns a publication id instead of
        // an approval id.
        JSONObject tableMyListObj = JsonUtil.jsonToObject(tableMyList, JSONObject.class);
        JSONObject myDataObj = tableMyListObj.getJSONObject("data");
        String pubId = "";
        // Publishes only when nothing is listed yet; the duplicate-name reply is tolerated in the
        // same way.
        if (myDataObj.getInteger("total") == 0) { // 若未发布，则发布
            Map<String, Object> canvasInfo = getPubCanvasInfo(tableName, fields, conditions);
            String tablePub = sourceTablePub(userId, "", "", errorIsContinue, pubType, tableId, pubName, pubServerId,
                    pubDomainId, scope, lifeTime, sourceNodeId, pubMode, workMode, batchCount, batchdoSize,
                    intervalTime, scheduleWorkTime, tableName, "", canvasInfo, signValue, triggerFlag, cataId, cataCode,
                    cataTitle);
            JSONObject tablePubObj = JsonUtil.jsonToObject(tablePub, JSONObject.class);
            if (!tablePubObj.getBoolean("success") && !"发布名称已存在！！".equals(tablePubObj.getJSONObject("data").getString("detailMsg"))) {
                throw new RuntimeException("库表发布失败：" + tablePubObj.getString("msg"));
            }
            // The new pubId is read from the subscribable-table list on page 0, first tableList
            // entry.
            tableMyList = getSourceSubTableList(userId, 0, pubName, "", 0, 0);
            tableMyListObj = JsonUtil.jsonToObject(tableMyList, JSONObject.class);
            myDataObj = tableMyListObj.getJSONObject("data");
            pubId = myDataObj.getJSONArray("tableList").getJSONObject(0).getString("pubId");
        }
        else {
            // When a publication already exists, the pubId comes from the first entry of the
            // published-table list.
            pubId = myDataObj.getJSONArray("tableList").getJSONObject(0).getString("pubId");
        }
        return pubId;
    }

    /**
     * 待审核数据
     * 
     * @param userId
     * @param examineUserId
     * @param appOuId
     * @param sourceName
     * @param pubName
     * @param tableName
     * @return
     */
    public String passTableApply(String userId, String examineUserId, String appOuId, String sourceName, String pubName,
            String tableName) {
        // The department approval is sent before appOuId is checked; its reply is read only in the
        // non-blank branch.
        String approvalResult = sourceApproval(userId, appOuId, "部门审核意见，通过", "平台审核意见，通过", 1);
        JSONObject approvalOuObj = JsonUtil.jsonToObject(approvalResult, JSONObject.class);
        String pubId = "";
        if (StringAsUtil.isNotBlank(appOuId)) { // 有待审核记录时，依次完成部门和平台审核
            String appPlatformId = "";
            // 判断审核结果是否成功
            if (approvalOuObj.getBoolean("success") || "操作失败，该资源已经审核！".equals(approvalOuObj.getString("msg"))) {
                // Platform approvals are listed as examineUserId with applicationObject 2, after
                // the department step.
                String approvalPlatformListResult = getSourceApprovalList(examineUserId, 0, 10, sourceName, "1", "all",
                        "all", 1, 2);
                JSONObject approvalPlatformRes = JsonUtil.jsonToObject(approvalPlatformListResult, JSONObject.class);
                JSONArray approvalPlatformDataList = approvalPlatformRes.getJSONObject("data")
                        .getJSONArray("datasList");
                // The first listed platform approval is taken; an empty list throws.
                if (!approvalPlatformDataList.isEmpty()) {
                    appPlatformId = approvalPlatformDataList.getJSONObject(0).getString("id");
                }
                else {
                    throw new RuntimeException("未查询到平台待审核的资源文件夹发布记录");
                }
                // Approves the platform record with result 1, as examineUserId.
                String approvalPlatResult = sourceApproval(examineUserId, appPlatformId, "部门审核意见，通过", "平台审核意见，通过", 1);
                JSONObject approvalPlatObj = JsonUtil.jsonToObject(approvalPlatResult, JSONObject.class);
                // Success or the already-approved message counts as passed; anything else throws
                // with the reply's msg.
                if (approvalPlatObj.getBoolean("success") || "操作失败，该资源已经审核！".equals(approvalPlatObj.getString("msg"))) {
                    // Once both approvals pass, pubId is read from the first subscribable-table
                    // entry for the publication name.
                    String tableMyList = getSourceSubTableList(userId, 0, pubName, "", 0, 0);
                    JSONObject tableMyListObj = JsonUtil.jsonToObject(tableMyList, JSONObject.class);
                    JSONObject myDataObj = tableMyListObj.getJSONObject("data");
                    pubId = myDataObj.getJSONArray("tableList").getJSONObject(0).getString("pubId");
                }
                else {
                    throw new RuntimeException("平台审核异常：" + approvalPlatObj.getString("msg"));
                }
            }
            else {
                // The department step failed for another reason, so the platform step is never
                // tried.
                throw new RuntimeException("部门审核异常：" + approvalOuObj.getString("msg"));
            }
        }
        else { // 若无待审核的，则查询已发布数据
            // A blank appOuId skips both approval checks and reads pubId from the subscribable
            // list directly.
            String tableMyList = getSourceSubTableList(userId, 0, pubName, "", 0, 0);
            JSONObject tableMyListObj = JsonUtil.jsonToObject(tableMyList, JSONObject.class);
            JSONObject myDataObj = tableMyListObj.getJSONObject("data");
            pubId = myDataObj.getJSONArray("tableList").getJSONObject(0).getString("pubId");
        }
        return pubId;
    }

    /**
     * 表资源订阅
     * 
     * @param userId
     * @param ssoId：平台租户ssoId
     * @param sourceName：资源名称
     * @param targetNodeId：逻辑节点Id
     * @param targetOuGuid：组织id
     * @param subName：订阅名称
     * @param pubId：发布id
     * @param pubDbId：发布数据库id
     * @param pubTabId：发布表id
     * @param pubTableName：发布表名
     * @param subDbId：订阅数据库id
     * @param subTableName：订阅表名
     * @param subTabId：订阅表id
     * @param serverId：服务id
     * @param columnLinks：拼装sql字段映射
     * @param conditions：拼装sql过滤条件
     * @param isSynHistory：是否同步历史数据
     * @param isApply：订阅部门是否需要审核
     * @return
     */
    public String tableSourceSub(String userId, String ssoId, String sourceName, String targetNodeId,
            String targetOuGuid, String subName, String pubId, String pubDbId, String pubTabId, String pubTableName,
            String subDbId, String subTableName, String subTabId, String serverId, List<ColumnLink> columnLinks,
            List<Term> conditions, Boolean isSynHistory, Boolean isApply) {
        // Converts the column links and conditions into the subscription canvas list expected by
        // the short overload.
        List<Map<String, Object>> canvasInfo = getSubCanvasInfo(pubTabId, subTabId, pubTableName, subTableName,
                columnLinks, conditions);
        // Sends the subscription with areaId "0", subTableType 0 and no auto-created table name.
        String subStr = tableSourceSub(userId, targetNodeId, targetOuGuid, subName, pubId, pubDbId, pubTabId, subDbId,
                subTableName, subTabId, "0", serverId, canvasInfo, 0, "");
        JSONObject subObj = JsonUtil.jsonToObject(subStr, JSONObject.class);
        String subId = "";
        // isSynHistory and isApply are Boolean objects that get unboxed in the branches below, so
        // both must be non-null.
        if (subObj.getBoolean("success")) {
            String dataMsg = subObj.getJSONObject("data").getString("dataMsg");
            // A success reply whose data.dataMsg contains 失败 is still treated as a failure.
            if (dataMsg != null && dataMsg.contains("失败")) {
                throw new RuntimeException(dataMsg);
            }
            // Reads the caller's subscriptions on page "1" filtered by the subscription name to
            // find the new id.
            String subTableList = getSubTableList(userId, "1", subName, "");
            JSONObject subTableListObj = JsonUtil.jsonToObject(subTableList, JSONObject.class);
            JSONArray subTableArray = subTableListObj.getJSONObject("data").getJSONArray("datasList");
            if (subTableListObj.getBoolean("success")) {
                if (!subTableArray.isEmpty()) {
                    // Only an exact name match sets subId; without one it stays "", and that empty
                    // value is what gets started.
                    for (int i = 0; i < subTableArray.size(); i++) {
                        if (subName.equals(subTableArray.getJSONObject(i).getString("name"))) {
                            subId = subTableArray.getJSONObject(i).getString("id");
                            break;
                        }
                    }
                    // With approval required, the subscribing department's pending record is
                    // looked up with applicationType 2 and applicationObject 1.
                    if (isApply) {
                        String approvalOuListResult = getSourceApprovalList(userId, 0, 10, sourceName, "1", "all",
                                "all", 2, 1);
                        JSONObject approvalOuRes = JsonUtil.jsonToObject(approvalOuListResult, JSONObject.class);
                        JSONArray approvalOuDataList = approvalOuRes.getJSONObject("data").getJSONArray("datasList");
                        if (!approvalOuDataList.isEmpty()) {
                            // The first listed record is approved with result 1 and no platform
                            // comment.
                            String appOuId = approvalOuDataList.getJSONObject(0).getString("id");
                            String approvalResult = sourceApproval(userId, appOuId, "订阅部门审核意见，通过", "", 1);
                            JSONObject approvalOuObj = JsonUtil.jsonToObject(approvalResult, JSONObject.class);
                            // With a blank record id neither branch runs, so the subscription is
                            // neither started nor reported.
                            if (StringAsUtil.isNotBlank(appOuId)) { // 校验订阅部门审核结果
                                if (approvalOuObj.getBoolean("success") || "操作失败，该资源已经审核！".equals(approvalOuObj.getString("msg"))) {
                                    log.info(subName + "发布订阅审核 通过，订阅流程完成！");
                                    // Started only after the approval step counts as passed.
                                    subTableStart(userId, subId);
                                    if(isSynHistory){
                                        log.info(subName + "订阅历史数据！");
                                        // History sync goes through externalCall with a fixed
                                        // target path and the subscription id.
                                        String synResult = externalCall(ssoId, "/subResource/subHistoryData.do", subId);
                                        JSONObject synObj = JsonUtil.jsonToObject(synResult, JSONObject.class);
                                        // The failure text is read from the error field, not msg
                                        // as in the other checks.
                                        if (!synObj.getBoolean("success")) {
                                            log.info(subName + "订阅历史数据异常！" + synResult);
                                            throw new RuntimeException(synObj.getString("error"));
                                        }
                                    }
                                }
                                else {
                                    throw new RuntimeException("订阅审核异常：" + approvalOuObj.getString("msg"));
                                }
                            }
                        }
                        else {
                            throw new RuntimeException("未查询到待审核的库表订阅记录");
                        }
                    }
                    else {//若订阅部门无需审核，则默认订阅流程完成
                        // Without approval the subscription is started at once, then history is
                        // synced if requested.
                        log.info(subName + "发布订阅无需审核，订阅流程完成！");
                        subTableStart(userId, subId);
                        if(isSynHistory){
                            log.info(subName + "订阅历史数据！");
                            String synResult = externalCall(ssoId, "/subResource/subHistoryData.do", subId);
                            JSONObject synObj = JsonUtil.jsonToObject(synResult, JSONObject.class);
                            if (!synObj.getBoolean("success")) {
                                log.info(subName + "订阅历史数据异常！" + synResult);
                                throw new RuntimeException(synObj.getString("error"));
                            }
                        }
                    }
                }
                else {
                    throw new RuntimeException("订阅异常：查询subId未找到对应值" + subTableListObj.getString("msg"));
                }
            }
            else {
                throw new RuntimeException("订阅 查询subId异常:" + subTableListObj.getString("msg"));
            }
        }
        else {
            throw new RuntimeException("订阅异常："+subObj.getString("msg"));
        }
        // The subscription id found by name, or "" when no listed entry matched exactly.
        return subId;
    }

    /**
     * 获取正确类型编码
     *
     * @param typename
     * 
     * @return String type
     */
    public String getType(String typename) {
        // Matches exact lowercase names only, so "VARCHAR" gives "1111" while "varchar" gives
        // "12"; a null name throws.
        int type;
        switch (typename) {
            case "array":
                type = 2003;
                break;
            case "bigint":
                type = -5;
                break;
            case "binary":
                type = -2;
                break;
            case "bit":
                type = -7;
                break;
            case "blob":
                type = 2004;
                break;
            case "boolean":
                type = 16;
                break;
            case "char":
                type = 1;
                break;
            case "clob":
                type = 2005;
                break;
            case "datalink":
                type = 70;
                break;
            // date and datetime share one code, as do integer and int below.
            case "date":
            case "datetime":
                type = 91;
                break;
            case "decimal":
                type = 3;
                break;
            case "distinct":
                type = 2001;
                break;
            case "double":
                type = 8;
                break;
            case "float":
                type = 6;
                break;
            case "integer":
            case "int":
                type = 4;
                break;
            case "nchar":
                type = -15;
                break;
            case "nclob":
                type = 2011;
                break;
            case "numeric":
                type = 2;
                break;
            case "timestamp":
                type = 93;
                break;
            case "nvarchar":
                type = -9;
                break;
            case "varchar":
                type = 12;
                break;
            case "varbinary":
                type = -3;
                break;
            default:
                // Every name not listed, uppercase variants included, falls back to this code.
                type = 1111;
                break;
        }
        // Returned as text because the callers join it into comma lists or put it into
        // string-valued map entries.
        return String.valueOf(type);
    }

    /**
     * Only the exact string "0" maps to 否; "1", "2", any other text and null all give 是.
     */
    public String getTrueOrFalseName(String value) {
        String name = "";
        if ("0".equals(value)) {
            name = "否";
        }
        else {
            name = "是";
        }
        return name;
    }

    public static void main(String[] args) {
    }

}
