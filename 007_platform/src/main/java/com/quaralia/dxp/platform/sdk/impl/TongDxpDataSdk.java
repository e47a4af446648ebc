/*
 * Implements the exchange-flow interface on top of a remote data exchange service. Each working
 * method reaches the service through a fresh TongDxpUtil built from its restUrl argument, so the
 * class keeps no state between calls besides its logger. The working methods send one or more
 * requests and parse the JSON replies with fastjson and JsonUtil. Most answer with a JSON map
 * whose success is 1 or 0 plus a description, while operations the service does not back return
 * the text "不支持", 0 or null. The table paths look up source and target data sources by exact name,
 * create missing ones through createDataSource and read them back, and resolve table names. They
 * then either modify an existing subscription or flow when an id is given and found, or create a
 * new one. The folder path registers a folder resource, publishes it with or without two approval
 * steps and subscribes it on the target node; its private helpers throw exceptions that the public
 * method turns into a failure reply.
 */
package com.quaralia.dxp.platform.sdk.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.platform.sdk.domain.Attachment;
import com.quaralia.dxp.platform.sdk.domain.ColumnLink;
import com.quaralia.dxp.platform.sdk.domain.ColunmMap;
import com.quaralia.dxp.platform.sdk.domain.DagHop;
import com.quaralia.dxp.platform.sdk.domain.DataBase;
import com.quaralia.dxp.platform.sdk.domain.DataSource;
import com.quaralia.dxp.platform.sdk.domain.DxpDataSouce;
import com.quaralia.dxp.platform.sdk.domain.DxpSdkTaskDimensionTable;
import com.quaralia.dxp.platform.sdk.domain.DxpSdkTaskSink;
import com.quaralia.dxp.platform.sdk.domain.DxpSdkTaskSource;
import com.quaralia.dxp.platform.sdk.domain.Frequency;
import com.quaralia.dxp.platform.sdk.domain.FtpConfig;
import com.quaralia.dxp.platform.sdk.domain.ModelFlowType;
import com.quaralia.dxp.platform.sdk.domain.ProcessDestInfo;
import com.quaralia.dxp.platform.sdk.domain.PubDbColumn;
import com.quaralia.dxp.platform.sdk.domain.SubDbColumn;
import com.quaralia.dxp.platform.sdk.domain.TableCountMap;
import com.quaralia.dxp.platform.sdk.domain.TableField;
import com.quaralia.dxp.platform.sdk.domain.TaskDestInfo;
import com.quaralia.dxp.platform.sdk.domain.Term;
import com.quaralia.dxp.platform.sdk.inface.DxpFlowInterface;
import com.quaralia.dxp.util.JsonUtil;
import com.quaralia.dxp.platform.util.StringAsUtil;
import com.quaralia.dxp.platform.util.TongDxpUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * DXP数据相关sdk
 */
public class TongDxpDataSdk implements DxpFlowInterface {
    /**
     * Only field of the class. Every working method creates its own TongDxpUtil from restUrl
     * instead of keeping one, so calls aimed at different service addresses share nothing but this
     * logger.
     */
    private Logger log = Logger.getLogger("DxpDataSdk");

    /**
     * Like most unsupported operations here, returns the plain marker text "不支持" rather than a
     * JSON map, so the reply carries no success or description field for a caller to read.
     */
    @Override
    public String createFlow(String restUrl, String flowGuid, String flowName, String fileName, String filePath,
                             String nodeGuid, Boolean startImmediate, Frequency frequency, String livyPath, int xms, int xmx,
                             String hdpType) {
        return "不支持";
    }

    /**
     * Removes a subscription and, when its publication is left with no subscribers, removes that
     * publication too. The subscription record is read before deletion because the publication id
     * is only available from it; once the delete has run, that record can no longer be listed. The
     * returned map is the service's delete reply with success rewritten to 1 or 0 and msg copied
     * into description.
     */
    @Override
    public String deleteJob(String restUrl, String id) {
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        String pubId = "";
        // List query with type 3, filtered by the subscription id. The log messages below pair
        // type 3 with subscriptions and type 2 with publications, and the same codes are passed to
        // the stop and delete calls.
        String pubSub = dxpsdk.getPubSubCommonList(3, 1, 0, "", "", "", null, "", "", id);
        // Cuts the list array out of the raw reply text instead of parsing the whole object. The
        // start is just past the 6 characters of list": and the end is the first ] anywhere in the
        // reply, plus one. For a reply {"data":{"list":[{"pubId":"p1"}]}} the cut text is
        // [{"pubId":"p1"}].
        pubSub = pubSub.substring(pubSub.indexOf("list\":") + 6, pubSub.indexOf("]") + 1);
        List<JSONObject> pubList = JsonUtil.jsonToList(pubSub, JSONObject.class);
        // An empty list leaves pubId blank, which skips the publication cleanup below while the
        // subscription is still stopped and deleted by id.
        if (!pubList.isEmpty()) {
            pubId = pubList.get(0).getString("pubId");
        }
        log.debug("删除订阅：" + id);
        // Stop is issued before delete and its reply is not inspected; only the delete reply
        // decides which branch runs.
        dxpsdk.stopPubSubCommon(id, 3);
        String result = dxpsdk.delPubSubCommon(id, 3);
        // resultMap is the service's own reply map. The keys success and description are
        // overwritten below, while any other keys in the reply, such as msg, stay in the returned
        // JSON.
        Map<String, Object> resultMap = JsonUtil.jsonToMap(result);
        // parseBoolean on toString accepts both a JSON boolean true and the string "true"; any
        // other value, such as false or "1", takes the failure branch.
        if (Boolean.parseBoolean(resultMap.get("success").toString())) {
            if (StringAsUtil.isNotBlank(pubId)) {
                // Second lookup uses list type 2 with the publication id, to read how many
                // subscriptions still point at that publication.
                pubSub = dxpsdk.getPubSubCommonList(2, 1, 0, "", "", "", null, "", "", pubId);
                pubSub = pubSub.substring(pubSub.indexOf("list\":") + 6, pubSub.indexOf("]") + 1);
                pubList = JsonUtil.jsonToList(pubSub, JSONObject.class);
                if (!pubList.isEmpty()) {
                    // subNum is read from the publication record after this subscription was
                    // deleted. With 0 the publication is stopped and deleted; with, say, 2 it is
                    // kept because other subscriptions still use it.
                    int subNum = pubList.get(0).getInteger("subNum");
                    if (subNum == 0) {
                        log.debug("删除发布：" + pubId);
                        dxpsdk.stopPubSubCommon(pubId, 2);
                        // When the publication is deleted, its reply replaces resultMap, so the
                        // description returned comes from this second delete rather than from the
                        // subscription delete.
                        result = dxpsdk.delPubSubCommon(pubId, 2);
                        resultMap = JsonUtil.jsonToMap(result);
                    }
                }
            }
            // success is set to 1 whenever the subscription delete succeeded, whatever the
            // publication delete replied; only the publication reply's msg flows into description
            // in that case.
            resultMap.put("success", 1);
            resultMap.put("description", resultMap.get("msg"));
            return JsonUtil.objectToJson(resultMap);
        } else {
            resultMap.put("success", 0);
            resultMap.put("description", resultMap.get("msg"));
            return JsonUtil.objectToJson(resultMap);
        }
    }

    /**
     * Lists exchange nodes for an organisation. A non-blank ouguid is turned into a user id by
     * taking the first user the user list returns for it, and that id, or an empty one, filters
     * the node list.
     */
    @Override
    public String getNodeList(String restUrl, String ouguid) {
        TongDxpUtil tongDxpUtil = new TongDxpUtil(restUrl);
        String userId = "";
        if (StringAsUtil.isNotBlank(ouguid)) {
            String userJson = tongDxpUtil.getUserList("", "", ouguid, 1);
            JSONObject user = JsonUtil.jsonToObject(userJson, JSONObject.class);
            // Reads data.datasList from the user reply. Only element 0 is used, so an organisation
            // with several users is represented by whichever user the service lists first.
            JSONArray userArray = user.getJSONObject("data").getJSONArray("datasList");
            if (!userArray.isEmpty()) {
                userId = userArray.getJSONObject(0).getString("id");
            }
        }
        // 若无对应用户信息，则查询全部节点
        String listJson = tongDxpUtil.getNodeList(userId);
        JSONObject record = JsonUtil.jsonToObject(listJson, JSONObject.class);
        // The node list sits in the data field; its text is parsed again into a list of
        // JSONObjects.
        List<JSONObject> list = JsonUtil.jsonToList(record.getString("data"), JSONObject.class);
        List<JSONObject> results = new ArrayList<>();
        // Each record whose type is not "M" is reshaped into rowguid, nodename and status.
        // Example: [{id:"a",type:"M"},{id:"b",name:"N1",state:1}] gives
        // [{"rowguid":"b","nodename":"N1","status":1}].
        for (JSONObject noderecord : list) {
            // 记录为管理节点时，过滤
            if ("M".equals(noderecord.getString("type"))) {
                continue;
            }
            JSONObject node = new JSONObject();
            node.put("rowguid", noderecord.getString("id"));
            node.put("nodename", noderecord.getString("name"));
            node.put("status", noderecord.getInteger("state"));
            results.add(node);
        }
        return JsonUtil.listToJson(results);
    }

    /**
     * Delegates to the four-argument overload with type 3, so the subscription start and stop
     * calls with code 3 are used rather than the code 1 flow calls.
     */
    @Override
    public String changeStatus(String restUrl, String id, int status) {
        return changeStatus(restUrl, id, 3, status);
    }

    @Override
    public String realTimeJobSwtich(String restUrl, int flag, String taskGuid, String userGuid, String commitType) {
        return "不支持";
    }

    @Override
    public String queryRealtimeTaskFunList(String restUrl, int first, int pageSize) {
        return "不支持";
    }

    @Override
    public String getRealtimeTaskStatus(String resturl, String rowGuid) {
        return "不支持";
    }

    @Override
    public String deleteRealTimeJob(String resturl, String rowGuid) {
        return "不支持";
    }

    @Override
    public String executeJobOnce(String restUrl, String flowGuid) {
        return "不支持";
    }

    /**
     * Reports a subscription's run state from the type 3 list. Status "1" becomes 启动, any other
     * value including a missing one becomes 停止, and no matching record gives 未知 with a message.
     * The reply has status and message keys but no success key.
     */
    @Override
    public String getJobStatus(String restUrl, String guid) {
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        // Uses the same list cut as deleteJob: the array is taken from after list": up to the
        // first ] in the reply, and only the first record's status is read.
        String pubSub = dxpsdk.getPubSubCommonList(3, 1, 0, "", "", "", null, "", "", guid);
        pubSub = pubSub.substring(pubSub.indexOf("list\":") + 6, pubSub.indexOf("]") + 1);
        List<JSONObject> pubList = JsonUtil.jsonToList(pubSub, JSONObject.class);
        String result = "";
        Map<String, Object> map = new HashMap<>();
        if (pubList.size() == 0) {
            map.put("status", "未知");
            map.put("message", "未找到对应订阅记录！");
        } else {
            String status = pubList.get(0).getString("status");
            if ("1".equals(status)) {
                map.put("status", "启动");
            } else {
                map.put("status", "停止");
            }
        }
        result = JsonUtil.objectToJson(map);
        return result;
    }

    /**
     * 创建库表订阅关系，源、目标数据源不存在时先创建；传入已有订阅id时修改该订阅
     */
    @Override
    public String createIntegraFlow(String restUrl, String nodeGuid, DataBase sourceDataBase, DataBase targetDataBase,
                                    String sourceOuGuid, String targetOuGuid, String id, String planName, int pubMode, Boolean isTruncate,
                                    List<TableField> sourceFieldList, List<ColumnLink> columnLinks, List<Term> conditionList, int schedulerType,
                                    int intervalSeconds, int intervalMinutes, int hour, int minutes, int weekDay, int dayOfMonth) {
        // Works in a fixed order: split the node guids, fetch both data source lists, create
        // whichever of source or target is missing and read it back, resolve table names, build
        // the column mapping, then either modify the subscription named by id or create a new one.
        // Any failure returns success 0 at that step, but data sources created earlier in the same
        // call are not removed. On success the reply's flowguid is the passed id when modifying,
        // or the service's data value when creating.
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        Map<String, Object> resultMap = new HashMap<>();
        log.info("==============开始生成订阅关系================");
        String sourceNodeGuid = nodeGuid;
        String targetNodeGuid = nodeGuid;
        // Example: "n1;n2" makes n1 the source node and n2 the target node; a guid without ';' is
        // used for both ends.
        if (nodeGuid.contains(";")) {
            // 源端与目标端节点guid以;分隔
            sourceNodeGuid = nodeGuid.split(";")[0];
            targetNodeGuid = nodeGuid.split(";")[1];
        }
        // Both lists are fetched before any data source is created. A reply that does not contain
        // the text dataSourceList is treated as an error and returned verbatim as the description
        // with success 0.
        String sourceDatasourceStr = dxpsdk.getDataSourceList("", sourceDataBase.getName(), "", 1);
        if (sourceDatasourceStr.contains("dataSourceList")) {
            // The +16 skips the 16 characters of dataSourceList": so the cut starts at the array's
            // [, and it ends at the first ] in the reply, plus one.
            sourceDatasourceStr = sourceDatasourceStr.substring(sourceDatasourceStr.indexOf("dataSourceList\":") + 16,
                    sourceDatasourceStr.indexOf("]") + 1);
        } else {
            resultMap.put("success", 0);
            resultMap.put("description", sourceDatasourceStr);
            return JsonUtil.objectToJson(resultMap);
        }
        String targetDatasourceStr = dxpsdk.getDataSourceList("", targetDataBase.getName(), "", 1);
        if (targetDatasourceStr.contains("dataSourceList")) {
            targetDatasourceStr = targetDatasourceStr.substring(targetDatasourceStr.indexOf("dataSourceList\":") + 16,
                    targetDatasourceStr.indexOf("]") + 1);
        } else {
            resultMap.put("success", 0);
            resultMap.put("description", targetDatasourceStr);
            return JsonUtil.objectToJson(resultMap);
        }
        // Each array element becomes a DxpDataSouce; the fields read from it later in this method
        // are its id, name and logic node id.
        List<DxpDataSouce> sourceDataSourceList = JsonUtil.jsonToList(sourceDatasourceStr, DxpDataSouce.class);
        List<DxpDataSouce> targetDataSourceList = JsonUtil.jsonToList(targetDatasourceStr, DxpDataSouce.class);
        DxpDataSouce sourceDataSource = null;
        DxpDataSouce targetDataSource = null;
        // Only an entry whose name equals the requested database name exactly is accepted, so
        // other names the list query returns are ignored and a null result means not found.
        if (sourceDataSourceList != null && !sourceDataSourceList.isEmpty()) {
            for (DxpDataSouce dxpDataSouce : sourceDataSourceList) {
                if (sourceDataBase.getName().equals(dxpDataSouce.getName())) {
                    sourceDataSource = dxpDataSouce;
                    break;
                }
            }
        }
        // A null sourceDataSource here means no exact match. A data source is then created on the
        // source node, or on the first node whose type is not "M" when that guid is blank.
        if (StringAsUtil.isBlank(sourceDataSource)) {
            // 源数据源不存在，则创建
            log.info("源数据源不存在，创建新的数据源");
            String createdatasource = createDataSource(dxpsdk, sourceDataBase, sourceNodeGuid);
            Map<String, Object> resMap = JsonUtil.jsonToMap(createdatasource);
            log.info("创建源数据源：" + createdatasource);
            // The cast needs a Boolean under success, which both the service reply and
            // createDataSource's own no-node reply provide.
            if ((boolean) resMap.get("success")) {
                // The create reply is not used for the new id; the list is fetched again and
                // searched by name so the id, logic node id and name come from the stored record.
                sourceDatasourceStr = dxpsdk.getDataSourceList("", sourceDataBase.getName(), "", 1);
                if (sourceDatasourceStr.contains("dataSourceList")) {
                    sourceDatasourceStr = sourceDatasourceStr.substring(
                            sourceDatasourceStr.indexOf("dataSourceList\":") + 16,
                            sourceDatasourceStr.indexOf("]") + 1);
                    log.info("数据源集合：" + sourceDatasourceStr);
                    sourceDataSourceList = JsonUtil.jsonToList(sourceDatasourceStr, DxpDataSouce.class);
                    if (sourceDataSourceList != null && !sourceDataSourceList.isEmpty()) {
                        for (DxpDataSouce dxpDataSouce : sourceDataSourceList) {
                            if (sourceDataBase.getName().equals(dxpDataSouce.getName())) {
                                sourceDataSource = dxpDataSouce;
                                break;
                            }
                        }
                        // Creation reported success yet no exact name match came back, so the
                        // method stops with a not-found description.
                        if (StringAsUtil.isBlank(sourceDataSource)) {
                            // 获得源数据源失败
                            resultMap.put("success", 0);
                            resultMap.put("description", "创建失败！无法找到对应源数据源");
                            return JsonUtil.objectToJson(resultMap);
                        }
                    } else {
                        // 获得源数据源失败
                        resultMap.put("success", 0);
                        resultMap.put("description", "创建失败！无法找到对应源数据源");
                        return JsonUtil.objectToJson(resultMap);
                    }
                } else {
                    resultMap.put("success", 0);
                    resultMap.put("description", sourceDatasourceStr);
                    return JsonUtil.objectToJson(resultMap);
                }
            } else {
                resultMap.put("success", 0);
                resultMap.put("description", resMap.get("msg"));
                return JsonUtil.objectToJson(resultMap);
            }
        }

        // The target is matched and, if needed, created exactly like the source, but on the target
        // node guid and with target-specific messages.
        if (targetDataSourceList != null && !targetDataSourceList.isEmpty()) {
            for (DxpDataSouce dxpDataSouce : targetDataSourceList) {
                if (targetDataBase.getName().equals(dxpDataSouce.getName())) {
                    targetDataSource = dxpDataSouce;
                    break;
                }
            }
        }
        if (StringAsUtil.isBlank(targetDataSource)) {
            log.info("目标数据源不存在，创建新的数据源");
            String createdatasource = createDataSource(dxpsdk, targetDataBase, targetNodeGuid);
            Map<String, Object> resMap = JsonUtil.jsonToMap(createdatasource);
            log.info("创建目标数据源：" + createdatasource);
            // A false success from target creation returns the service msg; a source data source
            // created above in this call stays in place.
            if ((boolean) resMap.get("success")) {
                // 创建数据源成功，获取新创建数据源
                targetDatasourceStr = dxpsdk.getDataSourceList("", targetDataBase.getName(), "", 1);
                if (targetDatasourceStr.contains("dataSourceList")) {
                    targetDatasourceStr = targetDatasourceStr.substring(
                            targetDatasourceStr.indexOf("dataSourceList\":") + 16,
                            targetDatasourceStr.indexOf("]") + 1);
                    targetDataSourceList = JsonUtil.jsonToList(targetDatasourceStr, DxpDataSouce.class);
                    if (targetDataSourceList != null && !targetDataSourceList.isEmpty()) {
                        for (DxpDataSouce dxpDataSouce : targetDataSourceList) {
                            if (targetDataBase.getName().equals(dxpDataSouce.getName())) {
                                targetDataSource = dxpDataSouce;
                                break;
                            }
                        }
                        if (StringAsUtil.isBlank(targetDataSource)) {
                            // 获得目标数据源失败
                            resultMap.put("success", 0);
                            resultMap.put("description", "创建失败！无法找到对应目标数据源");
                            return JsonUtil.objectToJson(resultMap);
                        }
                    } else {
                        // 获得目标数据源失败
                        resultMap.put("success", 0);
                        resultMap.put("description", "创建失败！无法找到对应目标数据源");
                        return JsonUtil.objectToJson(resultMap);
                    }
                } else {
                    resultMap.put("success", 0);
                    resultMap.put("description", targetDatasourceStr);
                    return JsonUtil.objectToJson(resultMap);
                }
            } else {
                resultMap.put("success", 0);
                resultMap.put("description", resMap.get("msg"));
                return JsonUtil.objectToJson(resultMap);
            }
        }
        // getTableName's result overwrites the table name inside the caller's DataBase objects,
        // and every later step in this method reads the table name from there.
        sourceDataBase.setTablename(dxpsdk.getTableName(sourceDataBase));
        targetDataBase.setTablename(dxpsdk.getTableName(targetDataBase));

        // Builds the subscription column mapping from each link, keeping the raw type strings.
        // Example: a link from {name:"ID",type:"int"} to {name:"ID2",type:"varchar"} yields pub
        // ID/int and sub ID2/varchar. Unlike the publication columns built below, these types are
        // not passed through getType.
        List<SubDbColumn> columns = new ArrayList<>();
        for (ColumnLink link : columnLinks) {
            SubDbColumn subDbColumn = new SubDbColumn();
            subDbColumn.setPubColName(link.getSourceField().getName());
            subDbColumn.setPubColType(link.getSourceField().getType());
            subDbColumn.setSubColName(link.getTargetField().getName());
            subDbColumn.setSubColType(link.getTargetField().getType());
            columns.add(subDbColumn);
        }
        // 根据传入的id判断是否已经存在订阅关系，若存在则修改原订阅
        if (StringAsUtil.isNotBlank(id)) {
            // Edit path: the id is looked up as a type 3 subscription, and only a result of
            // exactly one record leads to modification. Zero or several records fall through to
            // creating a new subscription with the settings below.
            String pubSub = dxpsdk.getPubSubCommonList(3, 1, 0, "", "", "", null, "", "", id);
            pubSub = pubSub.substring(pubSub.indexOf("list\":") + 6, pubSub.indexOf("]") + 1);
            List<JSONObject> pubList = JsonUtil.jsonToList(pubSub, JSONObject.class);
            if (pubList.size() == 1) {
                JSONObject pubObject = pubList.get(0);
                // The subscription is stopped before modifySubDb and started again only when the
                // reply message contains 订阅成功; the start reply is not checked.
                dxpsdk.stopPubSubCommon(id, 3);
                // The publication id and the subscription id both come from the found record,
                // while the target logic node, target data source id and resolved target table
                // name say where the rows go.
                String result = dxpsdk.modifySubDb(pubObject.getString("pubId"), pubObject.getString("id"),
                        targetDataSource.getLogicNodeId(), "", planName, targetDataSource.getId(),
                        targetDataBase.getTablename(), columns, "");
                Map<String, Object> map = JsonUtil.jsonToMap(result);
                if (map.get("msg").toString().contains("订阅成功")) {
                    // 启动
                    dxpsdk.startPubSubCommon(id, 3);
                }
                // The outcome of the whole call follows the modify reply's success flag, and
                // flowguid is the id that was passed in.
                Map<String, Object> restMap = JsonUtil.jsonToMap(result);
                if ((Boolean) restMap.get("success")) {
                    resultMap.put("success", 1);
                    resultMap.put("description", restMap.get("msg"));
                    resultMap.put("flowguid", id);
                    return JsonUtil.objectToJson(resultMap);
                } else {
                    resultMap.put("success", 0);
                    resultMap.put("description", restMap.get("msg"));
                    return JsonUtil.objectToJson(resultMap);
                }
            }
        }
        // workMode 0 and an empty schedule time are sent for every subscription created here, so
        // timing comes only from intervalSeconds.
        int workMode = 0;
        String scheduleWorkTime = "";

        // Translates the caller's mode into the service's code: 1 becomes 0 after both data
        // sources are initialised, 2 becomes 1, and 3 and 4 both become 4. Mode 4 also sets
        // intervalSeconds to 999999999, which still fits in an int.
        if (pubMode == 1) {
            // 数据源初始化
            log.info(">>>>>>>>>>>数据源初始化<<<<<<<<<<<<");
            // Initialisation runs only for mode 1 and before the subscription exists; its replies
            // are not inspected.
            dxpsdk.initDataSource(sourceDataSource.getId());
            dxpsdk.initDataSource(targetDataSource.getId());
            // 基于触发器
            pubMode = 0;
        } else if (pubMode == 2) {
            // 基于客户端日志
            pubMode = 1;
        } else if (pubMode == 3) {
            // 按间隔时间抽取
            pubMode = 4;
        } else if (pubMode == 4) {
            // 直接同步
            pubMode = 4;
            // 间隔时间设置成很长 代表一直同步
            intervalSeconds = 999999999;
        } else {
            // Any other mode, including 0, stops here before the subscription request, although
            // data sources created earlier in this call remain.
            resultMap.put("success", 0);
            resultMap.put("description", "未知抽取模式,请检查pubMode的值");
            return JsonUtil.objectToJson(resultMap);
        }
        // The publication scope is a single entry with areaId "0".
        List<Map<String, String>> pubScopType = new ArrayList<>();
        Map<String, String> scopType = new HashMap<>();
        scopType.put("areaId", "0");
        pubScopType.add(scopType);
        // 列信息直接读取配置信息转换 ，但类型需要转换下
        List<PubDbColumn> columList = new ArrayList<>();
        PubDbColumn pubDbColumn;
        // Each source field becomes a publication column. Each of the four flags copies the
        // field's value when it is non-null and non-empty, otherwise "0". Example: isPk "1" and
        // isTime null give isPk "1", isTime "0", isFilePath "0" and isSign "0".
        for (TableField field : sourceFieldList) {
            pubDbColumn = new PubDbColumn();
            if (field.getIsFilePath() != null && !"".equals(field.getIsFilePath())) {
                // 是否是文件地址
                pubDbColumn.setIsFilePath(field.getIsFilePath());
            } else {
                pubDbColumn.setIsFilePath("0");
            }
            if (field.getIsPk() != null && !"".equals(field.getIsPk())) {
                // 是否是主键
                pubDbColumn.setIsPk(field.getIsPk());
            } else {
                // 默认不是
                pubDbColumn.setIsPk("0");
            }
            if (field.getIsSign() != null && !"".equals(field.getIsSign())) {
                // 是否是标识符
                pubDbColumn.setIsSign(field.getIsSign());
            } else {
                pubDbColumn.setIsSign("0");
            }
            if (field.getIsTime() != null && !"".equals(field.getIsTime())) {
                // 是否是时间列
                pubDbColumn.setIsTime(field.getIsTime());
            } else {
                pubDbColumn.setIsTime("0");
            }
            pubDbColumn.setName(field.getName());
            // The type is lower-cased here and again inside getType, then turned into a JDBC type
            // code string; "VARCHAR" becomes "12".
            pubDbColumn.setType(getType(field.getType().toLowerCase()));
            columList.add(pubDbColumn);
        }
        // A null condition list is replaced with an empty one, so the request below always carries
        // a list. Otherwise each Term's operator is translated in place, changing the caller's
        // objects. getSamble passes unknown text through unchanged, so the error branch is reached
        // only for a blank operator.
        if (conditionList == null) {
            conditionList = new ArrayList<>();
        } else {
            for (Term term : conditionList) {
                String samble = getSamble(term.getSamble());
                if (StringAsUtil.isNotBlank(samble)) {
                    // 修改算子
                    term.setSamble(samble);
                } else {
                    resultMap.put("success", 0);
                    resultMap.put("description", "所选条件中包含不支持的运算符：" + term.getSamble());
                    return JsonUtil.objectToJson(resultMap);

                }
            }
        }
        log.debug(">>>>>>>>>>>向第三方系统发送订阅请求<<<<<<<<<<<<");
        // The publication name drops underscores from the data source name: source "my_db" with
        // table "T1" gives "mydb_T1_资源库表发布". Other fixed values sent are 1, 2000 and the operation
        // list "I,U,D", together with the converted columns and conditions.
        String result = dxpsdk.createSubScription(
                sourceDataSource.getName().replace("_", "") + "_" + sourceDataBase.getTablename() + "_资源库表发布",
                sourceDataSource.getLogicNodeId(), "", 1, pubScopType, sourceDataSource.getId(), pubMode, 2000,
                workMode, intervalSeconds, scheduleWorkTime, sourceDataBase.getTablename(), "", 0, 0, "", columList,
                conditionList, "I,U,D", planName, targetDataSource.getLogicNodeId(), targetDataSource.getId(),
                targetDataBase.getTablename(), columns, "");
        log.debug(">>>>>>>>>>>订阅完成：" + result);
        Map<String, Object> restMap = JsonUtil.jsonToMap(result);
        // On creation flowguid is the service's data value, which is the id the other methods here
        // take as a subscription id.
        if ((Boolean) restMap.get("success")) {
            resultMap.put("success", 1);
            resultMap.put("description", restMap.get("msg"));
            resultMap.put("flowguid", restMap.get("data"));
            return JsonUtil.objectToJson(resultMap);
        } else {
            resultMap.put("success", 0);
            resultMap.put("description", restMap.get("msg"));
            return JsonUtil.objectToJson(resultMap);
        }
    }

    /**
     * 注册并发布源表资源，在目标端创建资源订阅；传入已有订阅id时修改该订阅
     */
    @Override
    public String createTongFlow(String restUrl, String sourceNodeGuid, String targetNodeGuid, DataBase sourceDataBase,
                                 DataBase targetDataBase, String sourceOuGuid, String targetOuGuid, String id, String flowName, int pubMode,
                                 List<TableField> sourceFieldList, List<TableField> targetFieldList, int workMode, String intervalSeconds,
                                 String scheduleWorkTime, List<ColumnLink> columnLinks, List<Term> conditionList, int sharedType,
                                 String sharedCondition, String remark, int isPublic, String openConditions, String userId, boolean isApply,
                                 String examineUserId, String ssoId, Boolean isSynHistory) {
        // Registers a source table as a resource, publishes it and subscribes it into a target
        // table. Unlike createIntegraFlow, the node guids arrive as two arguments, the whole body
        // sits in one try so any runtime exception becomes a success 0 reply with its message, and
        // the success reply uses the key flowGuid rather than flowguid. Order: find or create both
        // data sources, resolve tables, refresh schemas, map the mode, register both tables, then
        // either update the subscription named by id or publish and subscribe anew.
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        Map<String, Object> resultMap = new HashMap<>();
        try {
            log.info("==============开始生成订阅关系================");
            // Data source lookup, creation and re-query follow the same steps and the same error
            // replies as in createIntegraFlow.
            String sourceDatasourceStr = dxpsdk.getDataSourceList("", sourceDataBase.getName(), "", 1);
            if (sourceDatasourceStr.contains("dataSourceList")) {
                sourceDatasourceStr = sourceDatasourceStr.substring(
                        sourceDatasourceStr.indexOf("dataSourceList\":") + 16,
                        sourceDatasourceStr.indexOf("]") + 1);
            } else {
                resultMap.put("success", 0);
                resultMap.put("description", sourceDatasourceStr);
                return JsonUtil.objectToJson(resultMap);
            }
            String targetDatasourceStr = dxpsdk.getDataSourceList("", targetDataBase.getName(), "", 1);
            if (targetDatasourceStr.contains("dataSourceList")) {
                targetDatasourceStr = targetDatasourceStr.substring(
                        targetDatasourceStr.indexOf("dataSourceList\":") + 16,
                        targetDatasourceStr.indexOf("]") + 1);
            } else {
                resultMap.put("success", 0);
                resultMap.put("description", targetDatasourceStr);
                return JsonUtil.objectToJson(resultMap);
            }
            List<DxpDataSouce> sourceDataSourceList = JsonUtil.jsonToList(sourceDatasourceStr, DxpDataSouce.class);
            List<DxpDataSouce> targetDataSourceList = JsonUtil.jsonToList(targetDatasourceStr, DxpDataSouce.class);
            DxpDataSouce sourceDataSource = null;
            DxpDataSouce targetDataSource = null;
            if (sourceDataSourceList != null && !sourceDataSourceList.isEmpty()) {
                for (DxpDataSouce dxpDataSouce : sourceDataSourceList) {
                    if (sourceDataBase.getName().equals(dxpDataSouce.getName())) {
                        sourceDataSource = dxpDataSouce;
                        break;
                    }
                }
            }
            if (StringAsUtil.isBlank(sourceDataSource)) {
                //源数据源不存在，则创建
                log.info("源数据源不存在，创建新的数据源");
                String createdatasource = createDataSource(dxpsdk, sourceDataBase, sourceNodeGuid);
                Map<String, Object> resMap = JsonUtil.jsonToMap(createdatasource);
                log.info("创建源数据源：" + createdatasource);
                if ((boolean) resMap.get("success")) {
                    //创建数据源成功，获取新创建数据源
                    sourceDatasourceStr = dxpsdk.getDataSourceList("", sourceDataBase.getName(), "", 1);
                    if (sourceDatasourceStr.contains("dataSourceList")) {
                        sourceDatasourceStr = sourceDatasourceStr.substring(
                                sourceDatasourceStr.indexOf("dataSourceList\":") + 16,
                                sourceDatasourceStr.indexOf("]") + 1);
                        log.info("数据源集合：" + sourceDatasourceStr);
                        sourceDataSourceList = JsonUtil.jsonToList(sourceDatasourceStr, DxpDataSouce.class);
                        if (sourceDataSourceList != null && !sourceDataSourceList.isEmpty()) {
                            for (DxpDataSouce dxpDataSouce : sourceDataSourceList) {
                                if (sourceDataBase.getName().equals(dxpDataSouce.getName())) {
                                    sourceDataSource = dxpDataSouce;
                                    break;
                                }
                            }
                            if (StringAsUtil.isBlank(sourceDataSource)) {
                                //获得源数据源失败
                                resultMap.put("success", 0);
                                resultMap.put("description", "创建失败！无法找到对应源数据源");
                                return JsonUtil.objectToJson(resultMap);
                            }
                        } else {
                            //获得源数据源失败
                            resultMap.put("success", 0);
                            resultMap.put("description", "创建失败！无法找到对应源数据源");
                            return JsonUtil.objectToJson(resultMap);
                        }

                    } else {
                        resultMap.put("success", 0);
                        resultMap.put("description", sourceDatasourceStr);
                        return JsonUtil.objectToJson(resultMap);
                    }
                } else {
                    resultMap.put("success", 0);
                    resultMap.put("description", resMap.get("msg"));
                    return JsonUtil.objectToJson(resultMap);
                }

            }

            if (targetDataSourceList != null && !targetDataSourceList.isEmpty()) {
                for (DxpDataSouce dxpDataSouce : targetDataSourceList) {
                    if (targetDataBase.getName().equals(dxpDataSouce.getName())) {
                        targetDataSource = dxpDataSouce;
                        break;
                    }
                }
            }
            if (StringAsUtil.isBlank(targetDataSource)) {
                log.info("目标数据源不存在，创建新的数据源");
                String createdatasource = createDataSource(dxpsdk, targetDataBase, targetNodeGuid);
                Map<String, Object> resMap = JsonUtil.jsonToMap(createdatasource);
                log.info("创建目标数据源：" + createdatasource);
                if ((boolean) resMap.get("success")) {
                    //创建数据源成功，获取新创建数据源
                    targetDatasourceStr = dxpsdk.getDataSourceList("", targetDataBase.getName(), "", 1);
                    if (targetDatasourceStr.contains("dataSourceList")) {
                        targetDatasourceStr = targetDatasourceStr.substring(
                                targetDatasourceStr.indexOf("dataSourceList\":") + 16,
                                targetDatasourceStr.indexOf("]") + 1);
                        targetDataSourceList = JsonUtil.jsonToList(targetDatasourceStr, DxpDataSouce.class);
                        if (targetDataSourceList != null && !targetDataSourceList.isEmpty()) {
                            for (DxpDataSouce dxpDataSouce : targetDataSourceList) {
                                if (targetDataBase.getName().equals(dxpDataSouce.getName())) {
                                    targetDataSource = dxpDataSouce;
                                    break;
                                }
                            }
                            if (StringAsUtil.isBlank(targetDataSource)) {
                                //获得目标数据源失败
                                resultMap.put("success", 0);
                                resultMap.put("description", "创建失败！无法找到对应目标数据源");
                                return JsonUtil.objectToJson(resultMap);
                            }
                        } else {
                            //获得目标数据源失败
                            resultMap.put("success", 0);
                            resultMap.put("description", "创建失败！无法找到对应目标数据源");
                            return JsonUtil.objectToJson(resultMap);
                        }
                    } else {
                        resultMap.put("success", 0);
                        resultMap.put("description", targetDatasourceStr);
                        return JsonUtil.objectToJson(resultMap);
                    }
                } else {
                    resultMap.put("success", 0);
                    resultMap.put("description", resMap.get("msg"));
                    return JsonUtil.objectToJson(resultMap);
                }
            }
            // Table names are resolved into the DataBase objects before the schema refresh and the
            // registrations, which both read them.
            sourceDataBase.setTablename(dxpsdk.getTableName(sourceDataBase));
            targetDataBase.setTablename(dxpsdk.getTableName(targetDataBase));

            // 刷新数据源对应schema
            dxpsdk.updateSchema(sourceDataSource.getId());
            // Schema refresh runs for both data sources on every call, whether they existed or
            // were just created, and its replies are not checked.
            dxpsdk.updateSchema(targetDataSource.getId());

            // Same mode translation as createIntegraFlow, but the interval is a string: mode 4
            // sets it to "99999999", and it is parsed with Integer.parseInt at publish time, so a
            // non-numeric interval in another mode ends in the catch block.
            if (pubMode == 1) {
                // 数据源初始化
                log.info(">>>>>>>>>>>数据源初始化<<<<<<<<<<<<");
                dxpsdk.initDataSource(sourceDataSource.getId());
                dxpsdk.initDataSource(targetDataSource.getId());
                // 基于触发器
                pubMode = 0;
            } else if (pubMode == 2) {
                // 基于客户端日志
                pubMode = 1;
            } else if (pubMode == 3) {
                // 按间隔时间抽取
                pubMode = 4;
            } else if (pubMode == 4) {
                // 直接同步
                pubMode = 4;
                // 间隔时间设置成很长 代表一直同步
                intervalSeconds = "99999999";
            } else {
                resultMap.put("success", 0);
                resultMap.put("description", "未知抽取模式,请检查pubMode的值");
                return JsonUtil.objectToJson(resultMap);
            }
            // 注册源表资源
            log.info("注册源表资源");
            // Resource names are derived from the database and table names: database "db1" with
            // table "T1" gives "资源_db1" and "资源_db1_T1".
            String sourcedbName = "资源_" + sourceDataBase.getName();
            String sourceTableName = sourcedbName + "_" + sourceDataBase.getTablename();
            // The registration reply carries dbId and tableId at its top level. Both ids of source
            // and target are needed by the canvas, publish and subscribe calls that follow.
            String sourceDbReg = dxpsdk.registerSourceTable(userId, sourcedbName, sourceTableName,
                    sourceDataBase.getTablename(), sourceDataSource.getId(), sourceDataSource.getDbType(),
                    sourceDataSource.getLogicNodeName(), dxpsdk.getSchema(sourceDataBase), sourceOuGuid,
                    "epointdxp", "", "0110-1231233", "12312312312", "123@123.com",
                    sourceDataSource.getLogicNodeId(), remark,
                    sourceDataBase.getCataId(), sourceDataBase.getCataCode(), sourceDataBase.getCataTitle(),
                    sourceFieldList, sharedType, sharedCondition, isPublic, openConditions);
            JSONObject sourceDbRegObj = JsonUtil.jsonToObject(sourceDbReg, JSONObject.class);
            String sourceDbId = sourceDbRegObj.getString("dbId");
            String sourceTableId = sourceDbRegObj.getString("tableId");
            // 注册目标表资源
            log.info("注册目标表资源");
            String targetdbName = "资源_" + targetDataBase.getName();
            String targetTableName = targetdbName + "_" + targetDataBase.getTablename();
            // The target table is registered the same way, with the target organisation, target
            // data source and target field list.
            String targetDbReg = dxpsdk.registerSourceTable(userId, targetdbName, targetTableName,
                    targetDataBase.getTablename(), targetDataSource.getId(), targetDataSource.getDbType(),
                    targetDataSource.getLogicNodeName(), dxpsdk.getSchema(targetDataBase), targetOuGuid,
                    "epointdxp", "", "0110-1231233", "12312312312", "123@123.com",
                    targetDataSource.getLogicNodeId(), remark, targetDataBase.getCataId(), targetDataBase.getCataCode(),
                    targetDataBase.getCataTitle(), targetFieldList, sharedType, sharedCondition, isPublic, openConditions);
            JSONObject targetDbRegObj = JsonUtil.jsonToObject(targetDbReg, JSONObject.class);
            String targetDbId = targetDbRegObj.getString("dbId");
            String targetTableId = targetDbRegObj.getString("tableId");
            // pubName is built from the matched data source name, which equals the requested
            // database name because matching is exact; "db1" and "T1" give "发布_db1_T1".
            String pubName = "发布_" + sourceDataSource.getName() + "_" + sourceDataBase.getTablename();

            // 判断是否传入订阅关系id
            if (StringAsUtil.isNotBlank(id)) {
                // Edit path: the id must resolve to a subscription detail whose success is true.
                // The subscription is then stopped first and started again only if the update
                // reply succeeds.
                String pubSub = dxpsdk.getSubTableDetail(id);
                JSONObject subObj = JsonUtil.jsonToObject(pubSub, JSONObject.class);
                if (subObj.getBoolean("success")) {
                    dxpsdk.subTableStop(userId, id);
                    String result = "";
                    // The published resource is found by pubName and table name, page 1 of 10,
                    // taking the first row; with total 0 the method returns failure while the
                    // subscription stays stopped.
                    String tableMyList = dxpsdk.getSourcePubTableMyList(userId, 1, 10, pubName,
                            sourceDataBase.getTablename(), "");
                    JSONObject tableMyListObj = JsonUtil.jsonToObject(tableMyList, JSONObject.class);
                    JSONObject myDataObj = tableMyListObj.getJSONObject("data");
                    if (myDataObj.getInteger("total") == 0) {
                        resultMap.put("success", 0);
                        resultMap.put("description", pubName + "发布资源未找到");
                        return JsonUtil.objectToJson(resultMap);
                    }
                    JSONObject pubObj = myDataObj.getJSONArray("datasList").getJSONObject(0);
                    // Canvas info is built from the registered table ids and names, the column
                    // links and the conditions as given; in this method operators are not
                    // translated by getSamble.
                    List<Map<String, Object>> canvasInfo = dxpsdk.getSubCanvasInfo(sourceTableId, targetTableId,
                            sourceDataBase.getTablename(), targetDataBase.getTablename(), columnLinks, conditionList);
                    // The server id for the update comes from the target data source's logic node
                    // name.
                    String serverId = dxpsdk.getServerIdByNode(targetDataSource.getLogicNodeName());
                    // rdsPubId from the found publication row is the publication the updated
                    // subscription is bound to, together with the source table id and target
                    // database id.
                    result = dxpsdk.updateSubTableDetail(userId, id, flowName, pubObj.getString("rdsPubId"),
                            sourceTableId, targetDbId, targetDataBase.getTablename(), "0", serverId, canvasInfo);
                    JSONObject obj = JsonUtil.jsonToObject(result, JSONObject.class);
                    if (obj.getBoolean("success")) {
                        dxpsdk.subTableStart(userId, id);
                    }
                    Map<String, Object> restMap = JsonUtil.jsonToMap(result);
                    if ((Boolean) restMap.get("success")) {
                        resultMap.put("success", 1);
                        resultMap.put("description", restMap.get("msg"));
                        resultMap.put("flowGuid", id);
                        return JsonUtil.objectToJson(resultMap);
                    } else {
                        resultMap.put("success", 0);
                        resultMap.put("description", restMap.get("msg"));
                        return JsonUtil.objectToJson(resultMap);
                    }

                } else {
                    // A failed detail lookup is only logged. Execution continues to the publish
                    // and subscribe steps, so a new subscription is created instead of editing the
                    // given one.
                    log.info("根据传入id查询对应订阅详情异常：" + subObj.getString("msg"));
                }

            }

            log.info("发布源表资源");

            // getNodeName returns "" for an unknown node id, and that empty name is then used for
            // the server lookup.
            String sourceNodeNmae = getNodeName(sourceNodeGuid, dxpsdk);
            String serverId = dxpsdk.getServerIdByNode(sourceNodeNmae);
            // 发布资源
            String pubId = "";
            // With isApply the publish call returns an application id, which passTableApply
            // approves under examineUserId to obtain the publication id; without it the
            // publication id comes back directly. Both calls send the same fixed arguments,
            // including 200, 2000 and the parsed interval.
            if (isApply) {
                String appOuId = dxpsdk.publishSourceTable(userId, sourceDbId, pubName, sourceTableName,
                        sourceDataBase.getTablename(), sourceTableId, "1", serverId, "0", "0", 0, sourceNodeGuid, pubMode, 1,
                        workMode, 200, 2000, Integer.parseInt(intervalSeconds), scheduleWorkTime, 0, "", sourceFieldList,
                        new ArrayList<>(), sourceDataBase.getCataId(), sourceDataBase.getCataCode(), sourceDataBase.getCataTitle());
                // 审核资源
                pubId = dxpsdk.passTableApply(userId, examineUserId, appOuId, sourceTableName, pubName, "");
            } else {
                pubId = dxpsdk.publishSourceTableWithOutApply(userId, sourceDbId, pubName, sourceTableName,
                        sourceDataBase.getTablename(), sourceTableId, "1", serverId, "0", "0", 0, sourceNodeGuid, pubMode,
                        1, workMode, 200, 2000, Integer.parseInt(intervalSeconds), scheduleWorkTime, 0, "", sourceFieldList,
                        new ArrayList<>(), sourceDataBase.getCataId(), sourceDataBase.getCataCode(), sourceDataBase.getCataTitle());
            }
            // 目标端创建订阅关系
            // 获得目标端节点名称
            String targetNodeName = getNodeName(targetNodeGuid, dxpsdk);
            // 根据节点名称获得serverId
            String targetServerId = dxpsdk.getServerIdByNode(targetNodeName);
            // The subscription is created under examineUserId with ssoId, from the publication and
            // both registered tables; the returned id is reported as flowGuid without checking a
            // success flag.
            String subId = dxpsdk.tableSourceSub(examineUserId, ssoId, sourceTableName, targetNodeGuid, targetOuGuid,
                    flowName, pubId, sourceDbId, sourceTableId, sourceDataBase.getTablename(), targetDbId,
                    targetDataBase.getTablename(), targetTableId, targetServerId, columnLinks, conditionList, isSynHistory, isApply);
            resultMap.put("success", 1);
            resultMap.put("flowGuid", subId);
            resultMap.put("description", "创建资源订阅成功");
            return JsonUtil.objectToJson(resultMap);
        } catch (Exception e) {
            log.error("创建订阅异常", e);
            resultMap.put("success", 0);
            resultMap.put("description", "创建资源订阅异常：" + e.getMessage());
            return JsonUtil.objectToJson(resultMap);
        }
    }

    /**
     * 批量删除订阅，返回最后一条的删除结果
     *
     * @return
     */
    @Override
    public String deleteIntegraFlow(String restUrl, List<String> guidList) {
        // Deletes each id in order through deleteJob and returns only the last reply; an empty
        // list returns "". Example: [a,b] returns b's reply even if deleting a failed.
        String msg = "";
        for (String id : guidList) {
            msg = deleteJob(restUrl, id);
        }
        return msg;
    }

    @Override
    public String getExecuteDetail(String restUrl, String flowGuid, int first, int pageSize) {
        return "不支持";
    }

    @Override
    public int getExecuteDetailCount(String restUrl, String flowGuid) {
        return 0;
    }

    @Override
    public String checkJobcreate(String restUrl, String flowGuid) {
        return "不支持";
    }

    @Override
    public String getErrorMsgList(String restUrl, String batchid) {
        return "不支持";
    }

    @Override
    public String createFileJob(String restUrl, String nodeGuid, String flowGuid, String flowName, int pubMode,
                                int schedulerType, int intervalSeconds, int intervalMinutes, int hour, int minutes, int weekDay,
                                int dayOfMonth, String transModels, FtpConfig ftpconfig) {
        return "不支持";
    }

    @Override
    public String createFile2TableJob(String restUrl, String nodeGuid, String flowGuid, String flowName, int pubMode,
                                      int schedulerType, int intervalSeconds, int intervalMinutes, int hour, int minutes, int weekDay,
                                      int dayOfMonth, String exchangeModels, String fileFilter, String fullTransModels, String syncModels,
                                      String filetype, String splitCharacter, String textQualifier, String afterFTP, FtpConfig ftpConfig,
                                      DataBase dataBase, List<ColumnLink> columnLinks, int memory) {
        return "不支持";
    }

    /**
     * 1. 根据节点IP获取serverId，创建或修改文件任务，并获取任务id
     * 2. 根据任务id、文件源路径、文件过滤、共享后处理模式、共享备份路径、订阅目录创建或修改文件流程
     * 3. 启动任务，启动订阅
     */
    @Override
    public String createFileJobForTong(String restUrl, String id, int intervalSeconds, String planName, String sourceNodeId,
                                       String targetNodeId, String sourecNodeIP, String targetNodeIP, String sourceFilePath,
                                       String targetFilePath, String backPath) {
        // Task and flow are both find-or-create: the task is looked up by its derived name and
        // modified when found, the flow by id when one is given. The task and the subscription are
        // started only after the flow reply succeeds, and their start replies are not checked.
        TongDxpUtil tongDxpUtil = new TongDxpUtil(restUrl);
        Map<String, Object> resultMap = new HashMap<>();
        String taskId = "";
        log.info("创建文件任务");
        // Server ids are resolved from the node IP addresses, not from node ids; the destination
        // server id feeds both the task and the flow destination.
        String resServerId = tongDxpUtil.getServerId(sourecNodeIP);
        String destServerId = tongDxpUtil.getServerId(targetNodeIP);
        log.info("sourceNodeId:" + sourceNodeId + ";sourecNodeIP:" + sourecNodeIP + ";resServerId:" + resServerId);
        log.info("targetNodeId:" + targetNodeId + ";targetNodeIP:" + targetNodeIP + ";destServerId:" + destServerId);
        TaskDestInfo destInfo = new TaskDestInfo();
        destInfo.setDestNodeId(targetNodeId);
        destInfo.setDestServerId(destServerId);
        List<TaskDestInfo> destList = new ArrayList<>();
        destList.add(destInfo);
        // The task name is planName plus "_文件任务", so "p" gives "p_文件任务". The first argument is 1
        // here and 0 in createDataJobForTong's database task lookup. A failed query falls through
        // to creating a task.
        String tasks = tongDxpUtil.getCommonTaskList(1, "", planName + "_文件任务", 1, sourceNodeId, targetNodeId,
                "", "");
        JSONObject tasksRecord = JsonUtil.jsonToObject(tasks, JSONObject.class);
        if (tasksRecord.getBoolean("success")) {
            JSONObject data = tasksRecord.getJSONObject("data");
            // total comes from data.total; with 0 the task list is not read and a new task is
            // added below.
            int total = data.getInteger("total");
            if (total > 0) {
                // 按任务名称查询，存在则修改任务，不存在则创建新任务
                JSONArray taskList = data.getJSONArray("taskList");
                // Only the first matching task is reused; its modify reply is not checked, so
                // taskId is kept whatever the modification returned.
                JSONObject task = (JSONObject) taskList.get(0);
                taskId = task.getString("taskId");
                // 修改任务
                tongDxpUtil.modifyFileTask(planName + "_文件任务", taskId, 0, "", intervalSeconds, destList);
            }
        }
        // Reached when no task matched or the lookup failed; a failed add returns the service's
        // msg and no flow is created.
        if (StringAsUtil.isBlank(taskId)) {
            // 创建文件任务
            String taskRes = tongDxpUtil.addFileTask(planName + "_文件任务", sourceNodeId, resServerId, 0, "",
                    intervalSeconds, destList);
            JSONObject taskRecord = JsonUtil.jsonToObject(taskRes, JSONObject.class);
            if (taskRecord.getBoolean("success")) {
                taskId = taskRecord.getString("data");
            } else {
                resultMap.put("success", 0);
                resultMap.put("description", taskRecord.getString("msg"));
                return JsonUtil.objectToJson(resultMap);
            }
        }
        log.info("任务创建成功，开始创建流程");
        // The flow destination repeats the task's destination node and server and adds
        // targetFilePath as the place files are written.
        ProcessDestInfo prodestInfo = new ProcessDestInfo();
        prodestInfo.setDestNodeId(targetNodeId);
        prodestInfo.setDestServerId(destServerId);
        prodestInfo.setDestPath(targetFilePath);
        List<ProcessDestInfo> prodestList = new ArrayList<>();
        prodestList.add(prodestInfo);
        // result stays empty unless the modify call below runs, which is how the next step chooses
        // between modifying and adding.
        String result = "";
        // 是否传入订阅id
        if (StringAsUtil.isNotBlank(id)) {
            // 根据订阅id查询对应订阅详情
            String pubSub = tongDxpUtil.getPubSubCommonList(1, 1, 1, "", "", "", null, "", "", id);
            // The id is checked with list arguments 1,1,1; only exactly one record leads to
            // modifyProcessFile, otherwise a new flow is added under taskId.
            pubSub = pubSub.substring(pubSub.indexOf("list\":") + 6, pubSub.indexOf("]") + 1);
            List<JSONObject> pubList = JsonUtil.jsonToList(pubSub, JSONObject.class);
            if (pubList.size() == 1) {
                // 若存在，则调用修改文件流程接口
                log.info("修改流程：" + id);
                // The flow watches sourceFilePath with the filter ".*", which matches every name,
                // and passes backPath along as the backup path.
                result = tongDxpUtil.modifyProcessFile(planName, id, sourceFilePath, ".*", 0, 0, "",
                        "timestamp", 1, backPath, prodestList);
            }
        }
        if (StringAsUtil.isBlank(result)) {
            // 创建文件流程
            result = tongDxpUtil.addProcessFile(planName, taskId, sourceFilePath, ".*", 0, 0, "",
                    "timestamp", 1, backPath, prodestList);
        }
        JSONObject record = JsonUtil.jsonToObject(result, JSONObject.class);
        // flowguid is the data value of the add or modify reply, and the same value starts the
        // subscription with code 1.
        if (record.getBoolean("success")) {
            resultMap.put("success", 1);
            resultMap.put("flowguid", record.getString("data"));
            resultMap.put("description", record.getString("msg"));
            // 启动任务
            tongDxpUtil.startTask(taskId);
            // 启动订阅
            tongDxpUtil.startPubSubCommon(record.getString("data"), 1);
            return JsonUtil.objectToJson(resultMap);
        } else {
            resultMap.put("success", 0);
            resultMap.put("description", record.getString("msg"));
            return JsonUtil.objectToJson(resultMap);
        }
    }

    /**
     * 创建库表直接发布任务与流程；传入已有流程id时修改该流程
     */
    @Override
    public String createDataJobForTong(String restUrl, String nodeGuid, DataBase sourceDataBase, DataBase targetDataBase,
            String sourceOuGuid, String targetOuGuid, String flowGuid, String taskName, String flowName,
            int pubMode, List<ColumnLink> columnLinks, List<Term> conditionList, int workType, String forverTime, boolean isCreateTrigger, String ssoId) {
        // Builds a database-to-database task and flow. Unlike createIntegraFlow, existing data
        // sources get a schema refresh while newly created ones do not, the target is looked up
        // only after the source is settled, and column types are converted with getType. The task
        // and the flow are each modified when found and created otherwise, and a target trigger
        // can be created before the task and subscription are started.
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        Map<String, Object> resultMap = new HashMap<>();
        log.info("==============开始生成库表直接发布流程================");
        String sourceNodeGuid = nodeGuid;
        String targetNodeGuid = nodeGuid;
        if (nodeGuid.contains(";")) {
            // 源端与目标端节点guid以;分隔
            sourceNodeGuid = nodeGuid.split(";")[0];
            targetNodeGuid = nodeGuid.split(";")[1];
        }
        // 判断是否存在源数据源
        String sourceDatasourceStr = dxpsdk.getDataSourceList("", sourceDataBase.getName(), "", 1);
        if (sourceDatasourceStr.contains("dataSourceList")) {
            sourceDatasourceStr = sourceDatasourceStr.substring(sourceDatasourceStr.indexOf("dataSourceList\":") + 16,
                    sourceDatasourceStr.indexOf("]") + 1);
        } else {
            resultMap.put("success", 0);
            resultMap.put("description", sourceDatasourceStr);
            return JsonUtil.objectToJson(resultMap);
        }
        List<DxpDataSouce> sourceDataSourceList = JsonUtil.jsonToList(sourceDatasourceStr, DxpDataSouce.class);
        DxpDataSouce sourceDataSource = null;
        DxpDataSouce targetDataSource = null;
        if (sourceDataSourceList != null && !sourceDataSourceList.isEmpty()) {
            for (DxpDataSouce dxpDataSouce : sourceDataSourceList) {
                if (sourceDataBase.getName().equals(dxpDataSouce.getName())) {
                    sourceDataSource = dxpDataSouce;
                    break;
                }
            }
        }
        if (StringAsUtil.isBlank(sourceDataSource)) {
            // 源数据源不存在，则创建
            log.info("源数据源不存在，创建新的数据源");
            String createdatasource = createDataSource(dxpsdk, sourceDataBase, sourceNodeGuid);
            Map<String, Object> resMap = JsonUtil.jsonToMap(createdatasource);
            log.info("创建源数据源：" + createdatasource);
            if ((boolean) resMap.get("success")) {
                // 创建数据源成功，获取新创建数据源
                sourceDatasourceStr = dxpsdk.getDataSourceList("", sourceDataBase.getName(), "", 1);
                if (sourceDatasourceStr.contains("dataSourceList")) {
                    sourceDatasourceStr = sourceDatasourceStr.substring(
                            sourceDatasourceStr.indexOf("dataSourceList\":") + 16,
                            sourceDatasourceStr.indexOf("]") + 1);
                    log.info("数据源集合：" + sourceDatasourceStr);
                    sourceDataSourceList = JsonUtil.jsonToList(sourceDatasourceStr, DxpDataSouce.class);
                    if (sourceDataSourceList != null && !sourceDataSourceList.isEmpty()) {
                        for (DxpDataSouce dxpDataSouce : sourceDataSourceList) {
                            if (sourceDataBase.getName().equals(dxpDataSouce.getName())) {
                                sourceDataSource = dxpDataSouce;
                                break;
                            }
                        }
                        if (StringAsUtil.isBlank(sourceDataSource)) {
                            // 获得源数据源失败
                            resultMap.put("success", 0);
                            resultMap.put("description", "创建失败！无法找到对应源数据源");
                            return JsonUtil.objectToJson(resultMap);
                        }
                    } else {
                        // 获得源数据源失败
                        resultMap.put("success", 0);
                        resultMap.put("description", "创建失败！无法找到对应源数据源");
                        return JsonUtil.objectToJson(resultMap);
                    }
                } else {
                    resultMap.put("success", 0);
                    resultMap.put("description", sourceDatasourceStr);
                    return JsonUtil.objectToJson(resultMap);
                }
            } else {
                resultMap.put("success", 0);
                resultMap.put("description", resMap.get("msg"));
                return JsonUtil.objectToJson(resultMap);
            }
        } else {
            // 更新数据源schema
            dxpsdk.updateSchema(sourceDataSource.getId());
        }
        // 判断是否存在目标数据源
        String targetDatasourceStr = dxpsdk.getDataSourceList("", targetDataBase.getName(), "", 1);
        // The target list is fetched only now, so a failure while creating the source means no
        // target lookup happens.
        if (targetDatasourceStr.contains("dataSourceList")) {
            targetDatasourceStr = targetDatasourceStr.substring(targetDatasourceStr.indexOf("dataSourceList\":") + 16,
                    targetDatasourceStr.indexOf("]") + 1);
        } else {
            resultMap.put("success", 0);
            resultMap.put("description", targetDatasourceStr);
            return JsonUtil.objectToJson(resultMap);
        }
        List<DxpDataSouce> targetDataSourceList = JsonUtil.jsonToList(targetDatasourceStr, DxpDataSouce.class);
        if (targetDataSourceList != null && !targetDataSourceList.isEmpty()) {
            for (DxpDataSouce dxpDataSouce : targetDataSourceList) {
                if (targetDataBase.getName().equals(dxpDataSouce.getName())) {
                    targetDataSource = dxpDataSouce;
                    break;
                }
            }
        }
        if (StringAsUtil.isBlank(targetDataSource)) {
            log.info("目标数据源不存在，创建新的数据源");
            String createdatasource = createDataSource(dxpsdk, targetDataBase, targetNodeGuid);
            Map<String, Object> resMap = JsonUtil.jsonToMap(createdatasource);
            log.info("创建目标数据源：" + createdatasource);
            if ((boolean) resMap.get("success")) {
                // 创建数据源成功，获取新创建数据源
                targetDatasourceStr = dxpsdk.getDataSourceList("", targetDataBase.getName(), "", 1);
                if (targetDatasourceStr.contains("dataSourceList")) {
                    targetDatasourceStr = targetDatasourceStr.substring(
                            targetDatasourceStr.indexOf("dataSourceList\":") + 16,
                            targetDatasourceStr.indexOf("]") + 1);
                    targetDataSourceList = JsonUtil.jsonToList(targetDatasourceStr, DxpDataSouce.class);
                    if (targetDataSourceList != null && !targetDataSourceList.isEmpty()) {
                        for (DxpDataSouce dxpDataSouce : targetDataSourceList) {
                            if (targetDataBase.getName().equals(dxpDataSouce.getName())) {
                                targetDataSource = dxpDataSouce;
                                break;
                            }
                        }
                        if (StringAsUtil.isBlank(targetDataSource)) {
                            // 获得目标数据源失败
                            resultMap.put("success", 0);
                            resultMap.put("description", "创建失败！无法找到对应目标数据源");
                            return JsonUtil.objectToJson(resultMap);
                        }
                    } else {
                        // 获得目标数据源失败
                        resultMap.put("success", 0);
                        resultMap.put("description", "创建失败！无法找到对应目标数据源");
                        return JsonUtil.objectToJson(resultMap);
                    }
                } else {
                    resultMap.put("success", 0);
                    resultMap.put("description", targetDatasourceStr);
                    return JsonUtil.objectToJson(resultMap);
                }
            } else {
                resultMap.put("success", 0);
                resultMap.put("description", resMap.get("msg"));
                return JsonUtil.objectToJson(resultMap);
            }
        } else {
            // 更新数据源schema
            dxpsdk.updateSchema(targetDataSource.getId());
        }

        // Resolved table names are stored into the DataBase objects before the flow creation reads
        // them.
        sourceDataBase.setTablename(dxpsdk.getTableName(sourceDataBase));
        targetDataBase.setTablename(dxpsdk.getTableName(targetDataBase));
        // Column mapping uses getType on both sides. Example: links from A (isPk "1"), B (isPk
        // "1", isTime "1") and C give pkColumn "A,B," and, in mode 2, timeColumn "B"; with several
        // time columns the last one wins.
        List<ColunmMap> columns = new ArrayList<>();
        String pkColumn = "";
        String timeColumn = "";
        for (ColumnLink link : columnLinks) {
            ColunmMap subDbColumn = new ColunmMap();
            subDbColumn.setResColumn(link.getSourceField().getName());
            subDbColumn.setResType(getType(link.getSourceField().getType()));
            subDbColumn.setDestColumn(link.getTargetField().getName());
            subDbColumn.setDestType(getType(link.getTargetField().getType()));
            columns.add(subDbColumn);
            String ispk = link.getSourceField().getIsPk();
            if (StringAsUtil.isNotBlank(ispk) && "1".equals(ispk)) {
                pkColumn += link.getSourceField().getName() + ",";
            }
            // The time column is picked only for mode 2, and this check runs before the mode is
            // translated below, so it reads the caller's value.
            if (pubMode == 2) {
                String isTime = link.getSourceField().getIsTime();
                if (StringAsUtil.isNotBlank(isTime) && "1".equals(isTime)) {
                    timeColumn = link.getSourceField().getName();

                }
            }
        }
        // Removes the trailing comma, so "A,B," becomes "A,B"; with no key columns the text stays
        // empty.
        if (StringAsUtil.isNotBlank(pkColumn)) {
            pkColumn = pkColumn.substring(0, pkColumn.length() - 1);
        }
        Map<String, String> exchangeMap = new HashMap<>();
        // Mode translation for this path: 1 stays 1 with trigger settings and data source
        // initialisation, 2 becomes 0 with the time column, 3 stays 3, and 4 becomes 3 with
        // forverTime "999999999". Every accepted mode sends pkColumn, and any other mode fails
        // before tasks are touched.
        if (pubMode == 1) {
            // 数据源初始化
            log.info(">>>>>>>>>>>数据源初始化<<<<<<<<<<<<");
            dxpsdk.initDataSource(sourceDataSource.getId());
            dxpsdk.initDataSource(targetDataSource.getId());
            // 基于触发器
            pubMode = 1;
            // The trigger operations "I,U,D" are sent only with mode 1; mode 2 sends timeColumn
            // instead, which stays empty when no linked source field has isTime "1".
            exchangeMap.put("pkColumn", pkColumn);
            exchangeMap.put("triggerFlag", "1");
            exchangeMap.put("triggerMode", "I,U,D");
        } else if (pubMode == 2) {
            // 基于客户端日志
            pubMode = 0;
            exchangeMap.put("pkColumn", pkColumn);
            exchangeMap.put("timeColumn", timeColumn);
        } else if (pubMode == 3) {
            // 按间隔时间抽取
            pubMode = 3;
            exchangeMap.put("pkColumn", pkColumn);
        } else if (pubMode == 4) {
            // 直接同步
            pubMode = 3;
            forverTime = "999999999";
            exchangeMap.put("pkColumn", pkColumn);
        } else {
            resultMap.put("success", 0);
            resultMap.put("description", "未知抽取模式,请检查pubMode的值");
            return JsonUtil.objectToJson(resultMap);
        }
        // Operator translation is the same as in createIntegraFlow and also rewrites the caller's
        // Term objects.
        if (conditionList == null) {
            conditionList = new ArrayList<>();
        } else {
            for (Term term : conditionList) {
                String samble = getSamble(term.getSamble());
                if (StringAsUtil.isNotBlank(samble)) {
                    // 修改算子
                    term.setSamble(samble);
                } else {
                    resultMap.put("success", 0);
                    resultMap.put("description", "所选条件中包含不支持的运算符：" + term.getSamble());
                    return JsonUtil.objectToJson(resultMap);
                }
            }
        }
        // 创建库表任务
        String taskId = "";
        log.info(taskName + "创建库表任务");
        // The task name is taskName plus "_库表任务". An existing task is modified with workType and
        // forverTime only; its mode and data sources are not sent again.
        String tasks = dxpsdk.getCommonTaskList(0, "", taskName + "_库表任务", 1, sourceNodeGuid, targetNodeGuid,
                "", "");
        JSONObject tasksRecord = JsonUtil.jsonToObject(tasks, JSONObject.class);
        if (tasksRecord.getBoolean("success")) {
            JSONObject data = tasksRecord.getJSONObject("data");
            int total = data.getInteger("total");
            if (total > 0) {
                // 按任务名称查询，存在则修改任务，不存在则创建新任务
                JSONArray taskList = data.getJSONArray("taskList");
                JSONObject task = (JSONObject) taskList.get(0);
                taskId = task.getString("taskId");
                // 修改任务
                dxpsdk.modifyDbTask(taskName + "_库表任务", taskId, workType, "", forverTime);
            }
        }
        if (StringAsUtil.isBlank(taskId)) {
            // Server ids are looked up from the data sources' logic node names before the task is
            // created.
            String sourceServer = dxpsdk.getServerIdByNodeId(sourceDataSource.getLogicNodeName());
            String targetServer = dxpsdk.getServerIdByNodeId(targetDataSource.getLogicNodeName());
            // 创建任务
            String taskRes = dxpsdk.addDbTask(taskName + "_库表任务", pubMode, sourceNodeGuid, targetNodeGuid,
                    sourceServer, targetServer, sourceDataSource.getId(), targetDataSource.getId(), workType, "",
                    forverTime);
            JSONObject taskRecord = JsonUtil.jsonToObject(taskRes, JSONObject.class);
            // The created task id is the data value of the add reply; a failed add returns its msg
            // and no flow is created.
            if (taskRecord.getBoolean("success")) {
                taskId = taskRecord.getString("data");
            } else {
                resultMap.put("success", 0);
                resultMap.put("description", taskRecord.getString("msg"));
                return JsonUtil.objectToJson(resultMap);
            }
        }
        log.info(flowName + "库表任务创建成功，开始创建流程");
        String result = "";
        // Every flow built here is sent with hasAttachment "false".
        Attachment attachment = new Attachment();
        attachment.setHasAttachment("false");

        // 判断是否传入流程id
        if (StringAsUtil.isNotBlank(flowGuid)) {
            // 根据流程id查询对应详情
            String pubSub = dxpsdk.getPubSubCommonList(1, 1, 0, "", "", "", null, "", "", flowGuid);
            // Edit path: flowGuid is checked with list arguments 1,1,0, and only a single match is
            // modified; the modify call receives the new mapping, conditions and exchange settings
            // but no table names.
            pubSub = pubSub.substring(pubSub.indexOf("list\":") + 6, pubSub.indexOf("]") + 1);
            List<JSONObject> pubList = JsonUtil.jsonToList(pubSub, JSONObject.class);
            if (pubList.size() == 1) {
                log.info("修改流程：" + flowGuid);
                result = dxpsdk.modifyProcessDb(flowName, flowGuid, 0, 0, "", 2000, exchangeMap, columns,
                        conditionList, attachment);
            }
        }
        // 未修改已有流程时，创建新流程
        if (StringAsUtil.isBlank(result)) {
            // A new flow is attached to taskId and carries both resolved table names.
            result = dxpsdk.addProcessDb(flowName, 0, 0, taskId, "", 2000, sourceDataBase.getTablename(),
                    targetDataBase.getTablename(), exchangeMap, columns, conditionList, attachment);
        }
        JSONObject record = JsonUtil.jsonToObject(result, JSONObject.class);
        if (record.getBoolean("success")) {
            resultMap.put("success", 1);
            resultMap.put("flowguid", record.getString("data"));
            resultMap.put("description", record.getString("msg"));
            // 是否创建目标端触发器
            if (isCreateTrigger) {
                // Trigger creation needs the new flow id. If it fails the reply is success 0 but
                // still carries flowguid, and neither the task nor the subscription is started.
                log.info(flowName + "创建目标端触发器");
                String createResult = dxpsdk.createTrigger(ssoId, record.getString("data"));
                JSONObject obj = JsonUtil.jsonToObject(createResult, JSONObject.class);
                if (!obj.getBoolean("success")) {
                    // 创建触发器失败
                    resultMap.put("success", 0);
                    resultMap.put("flowguid", record.getString("data"));
                    resultMap.put("description", "流程创建成功！但创建目标端触发器时失败！" + obj.getString("msg"));
                    return JsonUtil.objectToJson(resultMap);
                }

            }
            // The task is started before the subscription, and neither start reply is inspected.
            log.info(flowName + "库表任务创建成功，开始启动流程");
            // 启动任务
            dxpsdk.startTask(taskId);
            // 启动订阅
            dxpsdk.startPubSubCommon(record.getString("data"), 1);
            return JsonUtil.objectToJson(resultMap);
        } else {
            resultMap.put("success", 0);
            resultMap.put("description", record.getString("msg"));
            return JsonUtil.objectToJson(resultMap);
        }
    }

    /**
     * Returns the IP list the util resolves for the node name as is, without wrapping it in a
     * result map.
     */
    @Override
    public List<String> getTongIps(String restUrl, String nodeName) {
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        return dxpsdk.getIpByNode(nodeName);
    }

    @Override
    public String getErrorList2(String restUrl, String flowGuid) {
        return "不支持";
    }

    @Override
    public String getChangeSuccessOrFailCount(String restUrl, String sourceouguid, String status) {
        return "不支持";
    }

    @Override
    public String getTOP10CountyCount(String restUrl) {
        return "不支持";
    }

    @Override
    public String queryHistoryDataCountList(String restUrl) {

        return "不支持";

    }

    @Override
    public String queryTodayDataCountList(String restUrl) {
        return "不支持";
    }

    @Override
    public String queryHistoryDataCountTop10List(String restUrl, String queryType) {
        return "不支持";
    }

    @Override
    public String queryTodayDataCountTop10List(String restUrl) {
        return "不支持";
    }

    @Override
    public String querySuccessAndFailCount(String restUrl) {
        return "不支持";
    }

    @Override
    public String getTodayDataExchangeAmount(String restUrl) {
        return "不支持";
    }

    @Override
    public String getDuringDateDataExchangeAmount(String restUrl, String queryType) {
        return "不支持";
    }

    @Override
    public String queryTransCount(String restUrl, String sourceOuguid) {
        return "不支持";
    }

    @Override
    public String getList(String restUrl, String queryType, String flowguid, String sourceouguid, String pageNumber,
            String pageSize) {
        return "不支持";
    }

    @Override
    public String getCount(String restUrl, String queryType, String flowguid, String sourceouguid) {
        return "不支持";
    }

    @Override
    public String getErrorMsgList(String restUrl, String flowguid, String queryType, int queryFlag, String pageNumber,
            String pageSize) {
        return "不支持";
    }

    @Override
    public String getErrorMsgListCount(String restUrl, String flowguid, String queryType, int queryFlag) {
        return "不支持";
    }

    @Override
    public String getRecentBatchInfoByFlowguid(String restUrl, String flowguid) {
        return "不支持";
    }

    @Override
    public String getRecentBatchStatusByFlowguid(String restUrl, String flowguid) {
        return "不支持";
    }

    /**
     * 在指定节点上创建数据源，未指定节点时使用第一个非管理节点
     *
     * @param dxpsdk
     * @param dataBase
     * @param nodeGuid
     * @return
     */
    private String createDataSource(TongDxpUtil dxpsdk, DataBase dataBase, String nodeGuid) {
        // Creates a data source for a DataBase and returns the service reply. A blank node guid is
        // replaced with the first node whose type is not "M". No nodes at all, or only "M" nodes,
        // produce a local reply with success false and msg, shaped so callers read it like the
        // service reply.
        String logicNodeId = nodeGuid;
        if (StringAsUtil.isBlank(logicNodeId)) {
            List<JSONObject> nodeList = getAllNode(dxpsdk);
            Map<String, Object> resultMap = new HashMap<>();
            if (nodeList.size() == 0) {
                // 节点为空，不执行任何任务
                resultMap.put("success", false);
                resultMap.put("msg", "未找到可用节点，创建源数据源失败！");
                return JsonUtil.objectToJson(resultMap);
            } else {
                // 找到第一个可用节点
                for (JSONObject jsonObject : nodeList) {
                    // 节点类型为M时，跳过
                    if (!"M".equals(jsonObject.getString("type"))) {
                        logicNodeId = jsonObject.getString("id");
                        break;
                    }
                }
                // When every node has type "M", logicNodeId stays blank and the message differs
                // from the one for an empty node list.
                if (StringAsUtil.isBlank(logicNodeId)) {
                    // 节点为空，不执行任何任务
                    resultMap.put("success", false);
                    resultMap.put("msg", "未找到可用交换节点，创建源数据源失败！");
                    return JsonUtil.objectToJson(resultMap);
                }
            }
        }
        // Four type names are rewritten to the service's names before the call; the first
        // comparison is case-sensitive while the other three ignore case, and any other name is
        // sent unchanged. The rewritten name also selects the connection validation SQL.
        String dataType = dataBase.getDbtype();
        if ("mysql".equals(dataType)) {
            dataType = "mysql5";
        } else if ("mpp".equalsIgnoreCase(dataType)) {
            dataType = "gaussdb";
        } else if ("zenith".equalsIgnoreCase(dataType)) {
            dataType = "gaussdb100";
        } else if ("dm".equalsIgnoreCase(dataType)) {
            dataType = "DM";
        }
        log.info("创建数据源:" + dataBase.getName() + "在节点：" + logicNodeId);
        // Every data source is created with the fixed numbers 5 and 25 and an empty last argument;
        // the schema is taken from the DataBase.
        String result = dxpsdk.addDataSource(dataBase.getName(), logicNodeId, dataType, dataBase.getUrl(),
                dataBase.getUsername(), dataBase.getPassword(), dxpsdk.getValidConnSql(dataType),
                dxpsdk.getSchema(dataBase), 5, 25, "");

        return result;
    }

    /**
     * Same node choice and type rewriting as the DataBase overload, for a DataSource;
     * createDxpDataSource calls it with the DataSource's own node guid.
     */
    private String createDataSource(TongDxpUtil dxpsdk, DataSource dataBase, String nodeGuid) {
        String logicNodeId = nodeGuid;
        if (StringAsUtil.isBlank(logicNodeId)) {
            List<JSONObject> nodeList = getAllNode(dxpsdk);
            Map<String, Object> resultMap = new HashMap<>();
            if (nodeList.size() == 0) {
                // 节点为空，不执行任何任务
                resultMap.put("success", false);
                resultMap.put("msg", "未找到可用节点，创建源数据源失败！");
                return JsonUtil.objectToJson(resultMap);
            } else {
                // 找到第一个可用节点
                for (JSONObject jsonObject : nodeList) {
                    // 节点类型为M时，跳过
                    if (!"M".equals(jsonObject.getString("type"))) {
                        logicNodeId = jsonObject.getString("id");
                        break;
                    }
                }
                if (StringAsUtil.isBlank(logicNodeId)) {
                    // 节点为空，不执行任何任务
                    resultMap.put("success", false);
                    resultMap.put("msg", "未找到可用交换节点，创建源数据源失败！");
                    return JsonUtil.objectToJson(resultMap);
                }
            }
        }
        String dataType = dataBase.getDbtype();
        if ("mysql".equals(dataType)) {
            dataType = "mysql5";
        } else if ("mpp".equalsIgnoreCase(dataType)) {
            dataType = "gaussdb";
        } else if ("zenith".equalsIgnoreCase(dataType)) {
            dataType = "gaussdb100";
        } else if ("dm".equalsIgnoreCase(dataType)) {
            dataType = "DM";
        }
        log.info("创建数据源:" + dataBase.getName() + "在节点：" + logicNodeId);
        String result = dxpsdk.addDataSource(dataBase.getName(), logicNodeId, dataType, dataBase.getUrl(),
                dataBase.getUsername(), dataBase.getPassword(), dxpsdk.getValidConnSql(dataType),
                dxpsdk.getSchema(dataBase), 5, 25, "");
        return result;
    }

    /**
     * Creates a data source and returns its stored record, found again by exact name. It returns
     * null when the create reply is not successful or no name matches, and throws only when the
     * list reply lacks dataSourceList; syncDataSource wraps its calls in try/catch.
     */
    private DxpDataSouce createDxpDataSource(TongDxpUtil dxpsdk, DataSource dataSourceInfo) {
        String createdatasource = createDataSource(dxpsdk, dataSourceInfo, dataSourceInfo.getNodeGuid());
        Map<String, Object> resMap = JsonUtil.jsonToMap(createdatasource);
        DxpDataSouce sourceDataSource = null;
        if ((boolean) resMap.get("success")) {
            // 创建数据源成功，获取新创建数据源
            String sourceDatasourceStr = dxpsdk.getDataSourceList("", dataSourceInfo.getName(), "", 1);
            if (sourceDatasourceStr.contains("dataSourceList")) {
                sourceDatasourceStr = sourceDatasourceStr.substring(
                        sourceDatasourceStr.indexOf("dataSourceList\":") + 16,
                        sourceDatasourceStr.indexOf("]") + 1);
                List<DxpDataSouce> sourceDataSourceList = JsonUtil.jsonToList(sourceDatasourceStr,
                        DxpDataSouce.class);
                if (sourceDataSourceList != null && !sourceDataSourceList.isEmpty()) {
                    for (DxpDataSouce dxpDataSouce : sourceDataSourceList) {
                        if (dataSourceInfo.getName().equals(dxpDataSouce.getName())) {
                            sourceDataSource = dxpDataSouce;
                            break;
                        }
                    }
                }
            } else {
                throw new RuntimeException("创建数据源【" + dataSourceInfo.getName() + "】失败：" + sourceDatasourceStr);
            }
        }
        return sourceDataSource;
    }

    /**
     * Fetches all nodes without a user filter and turns the data field into JSONObjects;
     * createDataSource uses it to choose a default node.
     */
    private List<JSONObject> getAllNode(TongDxpUtil dxpsdk) {
        String nodestr = dxpsdk.getNodeList();
        Map<String, Object> node = JsonUtil.jsonToMap(nodestr);
        // The data value's text form is parsed again as a JSON array.
        String data = node.get("data").toString();
        return JsonUtil.jsonToList(data, JSONObject.class);
    }

    /**
     * 字段类型名转换为JDBC类型编号
     *
     * @param typename
     * @return
     */
    private String getType(String typename) {
        // Lower-cases the name and maps it to a java.sql.Types code returned as a decimal string.
        // Example: "VARCHAR" gives "12", "date" and "datetime" both give the DATE code "91", and
        // an unlisted name such as "text" gives OTHER, "1111".
        typename = typename.toLowerCase();
        int type = 0;
        switch (typename) {
            case "array":
                type = Types.ARRAY;
                break;
            case "blob":
                type = Types.BLOB;
                break;
            case "bigint":
                type = Types.BIGINT;
                break;
            case "binary":
                type = Types.BINARY;
                break;
            case "bit":
                type = Types.BIT;
                break;
            case "char":
                type = Types.CHAR;
                break;
            case "clob":
                type = Types.CLOB;
                break;
            case "date":
            case "datetime":
                type = Types.DATE;
                break;
            case "decimal":
                type = Types.DECIMAL;
                break;
            case "distinct":
                type = Types.DISTINCT;
                break;
            case "datalink":
                type = Types.DATALINK;
                break;
            case "double":
                type = Types.DOUBLE;
                break;
            case "float":
                type = Types.FLOAT;
                break;
            case "timestamp":
                type = 93;
                break;
            case "integer":
            case "int":
                type = Types.INTEGER;
                break;
            case "boolean":
                type = 16;
                break;
            case "nchar":
                type = Types.NCHAR;
                break;
            case "nclob":
                type = Types.NCLOB;
                break;
            case "numeric":
                type = Types.NUMERIC;
                break;
            case "nvarchar":
                type = Types.NVARCHAR;
                break;
            case "varchar":
                type = Types.VARCHAR;
                break;
            case "varbinary":
                type = Types.VARBINARY;
                break;
            default:
                // 若不在上面的类型范围内，暂定为OTHER
                type = Types.OTHER;
        }
        return String.valueOf(type);

    }

    /**
     * Maps short operator names to SQL operators, so "gte" gives ">=" and "neq" gives "!=".
     * Unknown text is returned unchanged, so only an empty input yields an empty result; a null
     * input makes the string switch throw NullPointerException.
     */
    private String getSamble(String samble) {
        String type = "";
        switch (samble) {
            case "eq":
                type = "=";
                break;
            case "gt":
                type = ">";
                break;
            case "lt":
                type = "<";
                break;
            case "neq":
                type = "!=";
                break;
            case "gte":
                type = ">=";
                break;
            case "lte":
                type = "<=";
                break;
            case "like":
                type = "like";
                break;
            case "in":
                type = "in";
                break;
            default:
                type = samble;
                break;
        }
        return type;
    }

    /*
     * type：1为库表流程，其他为订阅
     */
    @Override
    public String changeStatus(String restUrl, String id, int type, int status) {
        // Any type other than 1 uses the subscription code 3, and any status other than 1 stops.
        // The reply is success 1 with 启动成功 or 停止成功, or success 0 with the service's msg appended
        // to the failure text.
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        String result = "";
        String operateMsg = "";
        if (status == 1) {
            log.debug("更改订阅状态为启动：" + id);
            operateMsg = "启动";
            if (type == 1) {
                result = dxpsdk.startPubSubCommon(id, 1);
            } else {
                result = dxpsdk.startPubSubCommon(id, 3);
            }
            log.info("启动任务：" + result);
        } else {
            log.debug("更改订阅状态为停止：" + id);
            operateMsg = "停止";
            if (type == 1) {
                result = dxpsdk.stopPubSubCommon(id, 1);
            } else {
                result = dxpsdk.stopPubSubCommon(id, 3);
            }
            log.info("停止任务：" + result);
        }
        // success is read through toString and parseBoolean, so only a true value, as boolean or
        // as text, counts as success.
        Map<String, Object> resultMap = JsonUtil.jsonToMap(result);
        Map<String, Object> map = new HashMap<>();
        if (Boolean.parseBoolean(resultMap.get("success").toString())) {
            map.put("success", 1);
            map.put("description", operateMsg + "成功");
            return JsonUtil.objectToJson(map);
        } else {
            map.put("success", 0);
            map.put("description", operateMsg + "失败！" + resultMap.get("msg").toString());
            return JsonUtil.objectToJson(map);
        }
    }

    @Override
    public String createAPIFlow(String restUrl, String nodeGuid, DataBase targetDataBase, String sourceOuGuid,
                                String targetOuGuid, String flowGuid, String flowName, int pubMode, Boolean isTruncate,
                                List<ColumnLink> columnLinks, String apiUrl, String httpMethod, String contentType, String body,
                                String header, String pageSizeField, String indexField, int incrementMode, String timestampField,
                                String returnTimestamp, int schedulerType, int intervalSeconds, int intervalMinutes, int hour, int minutes,
                                int weekDay, int dayOfMonth) {
        return "不支持";
    }

    @Override
    public String getBatchInfoByFlowguid(String restUrl, String flowguid, String pageNumber, String pageSize) {
        return "不支持";
    }

    @Override
    public String getBatchInfoCountByFlowguid(String restUrl, String flowguid) {

        return "不支持";
    }

    @Override
    public String createHistoryMonitor(String restUrl, String nodeGuid, DataBase sourceDataBase, String sourceOuGuid,
                                       String flowGuid, String flowName, String[] tableNames, String hbaseTablename, String columnFamilyName,
                                       int startJob) {

        return "不支持";
    }

    @Override
    public String editHistoryMonitor(String restUrl, String flowGuid, String[] tableNames, int startJob) {

        return "不支持";
    }

    @Override
    public String editHistoryMonitorStatus(String restUrl, String flowGuid, int flag) {

        return "不支持";
    }

    @Override
    public String deleteHistoryMonitor(String restUrl, String flowGuid) {

        return "不支持";
    }

    @Override
    public String getExecuteAllDetail(String restUrl, String flowGuid, int first, int pageSize) {
        return "不支持";
    }

    @Override
    public String getNodeStatus(String restUrl, String nodeguid) {
        return "不支持";
    }

    @Override
    public String getExecuteTotalCount(String restUrl, String flowGuid) {
        return "不支持";
    }

    @Override
    public String delFolderSub(String restUrl, String userId, String subId) {
        // Deletes a folder subscription and maps the reply to success 1 or 0; on failure the
        // service msg follows 删除失败：.
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        Map<String, Object> resultMap = new HashMap<>();
        String result = dxpsdk.delFolderSub(userId, subId);
        JSONObject obj = JsonUtil.jsonToObject(result, JSONObject.class);
        if (obj.getBoolean("success")) {
            resultMap.put("success", 1);
            resultMap.put("description", "删除成功");
        } else {
            resultMap.put("success", 0);
            resultMap.put("description", "删除失败：" + obj.getString("msg"));
        }
        return JsonUtil.objectToJson(resultMap);
    }

    @Override
    public String changeFolderSubStatus(String restUrl, String userId, String subId, int flag) {
        // flag 1 starts the folder subscription and any other value stops it; the reply has the
        // same shape as changeStatus.
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        String result = "";
        String operateMsg = "";
        if (flag == 1) {
            log.debug("更改订阅状态为启动：" + subId);
            operateMsg = "启动";
            result = dxpsdk.startFolderSub(userId, subId);
            log.info("启动任务：" + result);
        } else {
            log.debug("更改订阅状态为停止：" + subId);
            operateMsg = "停止";
            result = dxpsdk.stopFolderSub(userId, subId);
            log.info("停止任务：" + result);
        }
        Map<String, Object> resultMap = JsonUtil.jsonToMap(result);
        Map<String, Object> map = new HashMap<>();
        if (Boolean.parseBoolean(resultMap.get("success").toString())) {
            map.put("success", 1);
            map.put("description", operateMsg + "成功");
        } else {
            map.put("success", 0);
            map.put("description", operateMsg + "失败！" + resultMap.get("msg").toString());
        }
        return JsonUtil.objectToJson(map);
    }

    /**
     * @description 一体化文件夹类型资源新增
     * @param id               订阅id，若存在则编辑订阅：编辑后不需要重新走审核流程
     * @param workMode         发布方式
     * @param intervalSeconds  发布间隔时间，单位秒
     * @param scheduleWorkTime 定时时间
     * @param subName          订阅名称
     * @param targetOrgId      目标单位id
     * @param targetNodeId     目标节点id
     * @param targetFilePath   目标地址
     *
     */
    @Override
    public String createFolderJobForTong(String restUrl, String id, int workMode, String intervalSeconds,
                                         String scheduleWorkTime, String subName, String soureOrgId, String targetOrgId, String sourceNodeId,
                                         String targetNodeId, String sourceFilePath, String targetFilePath, int sharedType, String sharedCondition,
                                         String remark, int isPublic, String openConditions, String storeOp, String userId, boolean isApply,
                                         String examineUserId) {
        // With a non-blank id only the subscription's target path and name are updated, on the
        // server named in its current detail, and the other arguments are not used. Otherwise the
        // folder is registered, published with or without approval, and subscribed. Each helper
        // throws with a message on failure, which the catch returns as the description with
        // success 0.
        TongDxpUtil util = new TongDxpUtil(restUrl);
        Map<String, Object> resultMap = new HashMap<>();
        try {
            // 若id不为空，则编辑订阅
            if (StringAsUtil.isNotBlank(id)) {
                // The detail reply must contain data.subDetail; its subServer name is turned into
                // the server id the update is sent for.
                String subDetail = util.getSubscribeFolderDetail(id);
                JSONObject detail = JsonUtil.jsonToObject(subDetail, JSONObject.class);
                JSONObject subDetailObj = detail.getJSONObject("data").getJSONObject("subDetail");
                String serverId = util.getServerIdByName(subDetailObj.getString("subServer"));
                String result = util.updateSubscribeFolder(userId, id, serverId, targetFilePath, "0", subName);
                JSONObject editObj = JsonUtil.jsonToObject(result, JSONObject.class);
                if (editObj.getBoolean("success")) {
                    resultMap.put("success", 1);
                    resultMap.put("description", "订阅修改成功！");
                    resultMap.put("flowGuid", id);
                } else {
                    resultMap.put("success", 0);
                    resultMap.put("description", "订阅修改失敗！" + editObj.getString("msg"));
                }
                return JsonUtil.objectToJson(resultMap);
            }
            String logicNodeName = getNodeName(sourceNodeId, util);
            // Names derive from node name and path: node "N1" and path "/docs" give folder
            // "N1_/docs_文件夹资源" and publication "发布_N1_/docs_文件夹资源". The helpers search by these
            // names, so repeated calls with the same node and path look for the same records.
            String folderName = logicNodeName + "_" + sourceFilePath + "_" + "文件夹资源";
            // 注册资源
            String folderId = registerFolder(util, userId, folderName, sourceNodeId, logicNodeName,
                    sourceFilePath, sharedType, sharedCondition, remark, isPublic, soureOrgId);

            String publishName = "发布_" + folderName;
            String spId = "";
            // This fixed suffix list is sent with every folder publication made here.
            String fileSuffix = ".jpg,.gif,.png,.txt,.doc,.docx,.xls,.xlsx,.ceb,.zip,.rar";
            // 发布资源
            if (isApply) {
                // With isApply the publication yields an application id that passApply approves to
                // get the publication id; otherwise the id is read directly from the folder list.
                String appOuId = publishSource(util, userId, folderId, publishName, intervalSeconds,
                        scheduleWorkTime, workMode, fileSuffix, folderName);
                spId = passApply(util, userId, examineUserId, appOuId, folderName);
            } else {
                spId = publishSourceWithOutApply(util, userId, folderId, publishName, intervalSeconds,
                        scheduleWorkTime, workMode, fileSuffix, folderName);
            }
            // 订阅
            String subId = subScribe(util, examineUserId, spId, subName, targetFilePath, targetOrgId, targetNodeId,
                    storeOp);
            // subId comes from subScribe, which subscribes under examineUserId rather than userId,
            // and it is returned as flowGuid.
            resultMap.put("success", 1);
            resultMap.put("description", "订阅成功！");
            resultMap.put("flowGuid", subId);
            return JsonUtil.objectToJson(resultMap);
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("success", 0);
            resultMap.put("description", e.getMessage());
            return JsonUtil.objectToJson(resultMap);
        }

    }

    /**
     * 注册文件夹
     * @param util
     * @param userId
     * @param folderName
     * @param sourceNodeId
     * @param logicNodeName
     * @param sourceFilePath
     * @param sharedType
     * @param sharedCondition
     * @param remark
     * @param isPublic
     * @param soureOrgId
     * @return
     * @throws Exception
     */
    private String registerFolder(TongDxpUtil util, String userId, String folderName, String sourceNodeId,
            String logicNodeName, String sourceFilePath, int sharedType, String sharedCondition,
            String remark, int isPublic, String soureOrgId) throws Exception {
        // Finds the folder resource id by name, registering the folder only when neither lookup
        // finds it. Each stage takes the first row of data.datasList, and failures throw
        // exceptions carrying the service message.
        String folderId = "";
        // 通过文件夹名称查询是否已注册资源
        String folderSource = util.getToBeAnnouncedFolderList(userId, 0, 10, folderName, "", "", 0, "已注册");
        JSONObject folderObj = JsonUtil.jsonToObject(folderSource, JSONObject.class);
        if (folderObj.getBoolean("success")) {
            JSONArray folderJsonArray = folderObj.getJSONObject("data").getJSONArray("datasList");
            // 未查询到，尝试查询待备案，若仍未查询到，则注册后再查询
            if (folderJsonArray.size() <= 0) {
                // Second lookup by the same folder name, page 0 of 10, differing from the first
                // only in the argument 1 in place of 0.
                folderSource = util.getToBeAnnouncedFolderList(userId, 0, 10, folderName, "", "", 1, "已注册");
                folderObj = JsonUtil.jsonToObject(folderSource, JSONObject.class);
                if (folderObj.getBoolean("success")) {
                    folderJsonArray = folderObj.getJSONObject("data").getJSONArray("datasList");
                    if (folderJsonArray.size() <= 0) {
                        // Registration sends the folder name, node, path and sharing settings with
                        // fixed values. Afterwards the first lookup is repeated to obtain the id,
                        // because the registration reply is not used for it.
                        String registerResult = util.registerFolder(userId, folderName, sourceNodeId, logicNodeName,
                                sourceFilePath, sharedType, "8", "", sharedCondition, remark, isPublic, "", "0", "",
                                "", "", "", soureOrgId);
                        JSONObject regObj = JsonUtil.jsonToObject(registerResult, JSONObject.class);
                        if (regObj.getBoolean("success")) {
                            folderSource = util.getToBeAnnouncedFolderList(userId, 0, 10, folderName, "", "", 0,
                                    "已注册");
                            folderObj = JsonUtil.jsonToObject(folderSource, JSONObject.class);
                            if (folderObj.getBoolean("success")) {
                                folderJsonArray = folderObj.getJSONObject("data").getJSONArray("datasList");
                                if (folderJsonArray.size() > 0) {
                                    folderId = folderJsonArray.getJSONObject(0).getString("id");
                                } else {
                                    throw new Exception("注册文件夹资源无法查询到");
                                }
                            } else {
                                throw new Exception("查询文件夹资源失败:" + regObj.getString("msg"));
                            }
                        } else {
                            throw new Exception("注册文件夹资源失败:" + regObj.getString("msg"));
                        }
                    } else {
                        folderId = folderJsonArray.getJSONObject(0).getString("id");
                    }
                } else {
                    folderId = folderJsonArray.getJSONObject(0).getString("id");
                }
            } else {
                folderId = folderJsonArray.getJSONObject(0).getString("id");
            }
            return folderId;
        } else {
            throw new Exception("查询文件夹资源失败:" + folderObj.getString("msg"));
        }
    }

    /**
     * 需要審核 发布资源
     * @param util
     * @param userId
     * @param folderId
     * @param publishName
     * @param intervalSeconds
     * @param scheduleWorkTime
     * @param workMode
     * @param fileSuffix
     * @param folderName
     * @return
     * @throws Exception
     */
    private String publishSource(TongDxpUtil util, String userId, String folderId, String publishName,
            String intervalSeconds, String scheduleWorkTime, int workMode, String fileSuffix, String folderName)
            throws Exception {
        // Returns the application id of the folder's publication, publishing only when the
        // approval list has no record for the name, so a repeated call reuses the existing
        // application. The list is queried under userId with last argument 1, while passApply
        // queries it with 2 under the examining user.
        String appOuId = "";
        // 通过文件夹名查询是否已发布资源
        String approvalOuListResult = util.getSourceApprovalList(userId, 0, 10, folderName, "4", "all", "all", 1, 1);
        JSONObject approvalOuRes = JsonUtil.jsonToObject(approvalOuListResult, JSONObject.class);
        JSONArray approvalOuDataList = approvalOuRes.getJSONObject("data").getJSONArray("datasList");
        if (approvalOuDataList.size() <= 0) {
            // 进行发布
            String folderPubRes = util.publishFolder(userId, "0", folderId, "", "", "", publishName, workMode,
                    intervalSeconds, scheduleWorkTime, fileSuffix, 0, 0, "0", "", "0", "");
            // After a successful publish the list is read again because the publish reply is not
            // used for the id; finding no record then is an error.
            JSONObject pubResObj = JsonUtil.jsonToObject(folderPubRes, JSONObject.class);
            if (pubResObj.getBoolean("success")) {
                // 发布后重新查询发布记录
                approvalOuListResult = util.getSourceApprovalList(userId, 0, 10, folderName, "4", "all", "all", 1, 1);
                approvalOuRes = JsonUtil.jsonToObject(approvalOuListResult, JSONObject.class);
                approvalOuDataList = approvalOuRes.getJSONObject("data").getJSONArray("datasList");
                if (approvalOuDataList.size() > 0) {
                    appOuId = approvalOuDataList.getJSONObject(0).getString("id");
                } else {
                    throw new Exception("未查询到待审核的资源文件夹发布记录");
                }
            } else {
                throw new Exception("注册文件夹资源发布失败:" + pubResObj.getString("msg"));
            }
        } else {
            appOuId = approvalOuDataList.getJSONObject(0).getString("id");
        }
        return appOuId;
    }

    /**
     * 无需審核 发布资源
     * @param util
     * @param userId
     * @param folderId
     * @param publishName
     * @param intervalSeconds
     * @param scheduleWorkTime
     * @param workMode
     * @param fileSuffix
     * @param folderName
     * @return
     * @throws Exception
     */
    private String publishSourceWithOutApply(TongDxpUtil util, String userId, String folderId, String publishName,
            String intervalSeconds, String scheduleWorkTime, int workMode, String fileSuffix, String folderName)
            throws Exception {
        // Returns the spId of the folder's publication from the folder list, publishing first only
        // when that list is empty; the same list lookup gives the id after publishing.
        String pubId = "";
        // 通过文件夹名查询是否已发布资源
        String subFolderList = util.getSubFolderList(userId, 0, folderName, 0, 2);
        JSONObject subFolderListObj = JsonUtil.jsonToObject(subFolderList, JSONObject.class);
        JSONArray subFolderArray = subFolderListObj.getJSONObject("data").getJSONArray("datasList");
        if (subFolderArray.size() <= 0) {
            // 进行发布
            String folderPubRes = util.publishFolder(userId, "0", folderId, "", "", "", publishName, workMode,
                    intervalSeconds, scheduleWorkTime, fileSuffix, 0, 0, "0", "", "0", "");
            JSONObject pubResObj = JsonUtil.jsonToObject(folderPubRes, JSONObject.class);
            if (pubResObj.getBoolean("success")) {
                // 发布后重新查询发布记录
                subFolderList = util.getSubFolderList(userId, 0, folderName, 0, 2);
                subFolderListObj = JsonUtil.jsonToObject(subFolderList, JSONObject.class);
                subFolderArray = subFolderListObj.getJSONObject("data").getJSONArray("datasList");
                if (subFolderArray.size() > 0) {
                    pubId = subFolderArray.getJSONObject(0).getString("spId");
                } else {
                    throw new Exception("未查询到发布ID");
                }
            } else {
                throw new Exception("注册文件夹资源发布失败:" + pubResObj.getString("msg"));
            }
        } else {
            pubId = subFolderArray.getJSONObject(0).getString("spId");
        }
        return pubId;
    }

    /**
     * 审核 发布资源
     * @param util
     * @param userId
     * @param examineUserId
     * @param appOuId
     * @param folderName
     * @return
     * @throws Exception
     */
    private String passApply(TongDxpUtil util, String userId, String examineUserId,
            String appOuId, String folderName) throws Exception {
        // 审核
        String approvalResult = util.sourceApproval(userId, appOuId, "部门审核意见，通过", "平台审核意见，通过", 1);
        // Two approvals in order: the first under userId on appOuId, then the second record is
        // looked up under examineUserId and approved. A reply saying the resource was already
        // approved counts as success at both steps, so a repeated call moves on to reading spId.
        JSONObject approvalOuObj = JsonUtil.jsonToObject(approvalResult, JSONObject.class);
        String spId = "";
        String appPlatformId = "";
        // 部门审核成功
        if (approvalOuObj.getBoolean("success")
                || "操作失败，该资源已经审核！".equals(approvalOuObj.getString("msg"))) {
            // 查询待审核记录
            String approvalPlatformListResult = util.getSourceApprovalList(examineUserId, 0, 10, folderName, "4", "all",
                    "all", 1, 2);
            JSONObject approvalPlatformRes = JsonUtil.jsonToObject(approvalPlatformListResult, JSONObject.class);
            JSONArray approvalPlatformDataList = approvalPlatformRes.getJSONObject("data").getJSONArray("datasList");
            if (approvalPlatformDataList.size() <= 0) {
                throw new Exception("未查询到平台待审核的资源文件夹发布记录");
            }
            // Only the first record of the second approval list is approved.
            appPlatformId = approvalPlatformDataList.getJSONObject(0).getString("id");
            // 平台审核
            String approvalPlatResult = util.sourceApproval(examineUserId, appPlatformId, "部门审核意见，通过", "平台审核意见，通过",
                    1);
            JSONObject approvalPlatObj = JsonUtil.jsonToObject(approvalPlatResult, JSONObject.class);
            if (approvalPlatObj.getBoolean("success")
                    || "操作失败，该资源已经审核！".equals(approvalPlatObj.getString("msg"))) {
                // The publication id is read from the folder list after both approvals, from the
                // first row's spId.
                String subFolderList = util.getSubFolderList(userId, 0, folderName, 0, 2);
                JSONObject subFolderListObj = JsonUtil.jsonToObject(subFolderList, JSONObject.class);
                JSONArray subFolderArray = subFolderListObj.getJSONObject("data").getJSONArray("datasList");
                if (subFolderArray.size() > 0) {
                    spId = subFolderArray.getJSONObject(0).getString("spId");
                } else {
                    throw new Exception("未查询到发布ID");
                }
            } else {
                throw new Exception("平台审核异常：" + approvalPlatObj.getString("msg"));
            }
        } else {
            throw new Exception("部门审核异常：" + approvalOuObj.getString("msg"));
        }

        return spId;
    }

    /**
     * 订阅
     * @param util
     * @param userId
     * @param spId
     * @param subName
     * @param targetFilePath
     * @param targetOrgId
     * @param targetNodeId
     * @param storeOp
     * @return
     * @throws Exception
     */
    private String subScribe(TongDxpUtil util, String userId, String spId, String subName,
            String targetFilePath, String targetOrgId, String targetNodeId, String storeOp) throws Exception {
        // Subscribes the publication into targetFilePath on the target node. An already-subscribed
        // message is accepted like success, but a nested data.success of false throws with
        // dataMsg. The subscription id is then read from the user's subscription list filtered by
        // subName, first row.
        String subResult = util.subscribeFolder(userId, spId, subName, targetFilePath, targetOrgId, "0", targetNodeId,
                "", storeOp);
        JSONObject subResultObj = JsonUtil.jsonToObject(subResult, JSONObject.class);
        String subId = "";
        if (subResultObj.getBoolean("success")
                || "本服务器已经订阅，不能再次订阅！".equals(subResultObj.getString("msg"))) {
            // 返回信息中可能包含子订阅的结果
            if (subResultObj.getJSONObject("data").getBoolean("success") != null
                    && !subResultObj.getJSONObject("data").getBoolean("success")) {
                // The nested flag is checked only when present, so a reply whose data carries no
                // success key goes on to the list lookup.
                throw new Exception("订阅失败：" + subResultObj.getJSONObject("data").getString("dataMsg"));
            }
            // 查询订阅记录
            String subList = util.getSubFolderMyList(userId, "0", "10", subName, "");
            JSONObject subListObj = JsonUtil.jsonToObject(subList, JSONObject.class);
            JSONArray subListArray = subListObj.getJSONObject("data").getJSONArray("datasList");
            if (subListArray.size() > 0) {
                subId = subListArray.getJSONObject(0).getString("subId");
            } else {
                throw new Exception("未查询到订阅ID:" + subList);
            }

        } else {
            throw new Exception("订阅失败：" + subResultObj.getString("msg"));
        }
        return subId;
    }

    /**
     * Linear search of the full node list by id; returns that node's name, or "" when no id
     * matches.
     */
    private String getNodeName(String nodeId, TongDxpUtil dxpsdk) {
        String nodestr = dxpsdk.getNodeList();
        Map<String, Object> node = JsonUtil.jsonToMap(nodestr);
        String data = node.get("data").toString();
        List<JSONObject> nodeList = JsonUtil.jsonToList(data, JSONObject.class);
        for (JSONObject jsonObject : nodeList) {
            if (nodeId.equals(jsonObject.getString("id"))) {
                return jsonObject.getString("name");
            }
        }
        return "";
    }

    @Override
    public String createDagFlow(String restUrl, String flowGuid, String flowName, String userName,
            List<String> flowNodeList, List<DagHop> hopList, int schedulerType, int intervalSeconds,
            int intervalMinutes, int hour, int minutes, int weekDay, int dayOfMonth) {
        // Unlike the text stubs, answers with a JSON map of success 0 and a description.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", 0);
        resultMap.put("description", "东方通不支持DAG流程创建");
        return JsonUtil.objectToJson(resultMap);
    }

    @Override
    public String changeSourceStatus(String restUrl, String userId, String flowGuid, int flag) {
        // Starts (flag 1) or stops (any other flag) a table resource subscription under userId;
        // the reply has the same shape as changeStatus.
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        String result = "";
        String operateMsg = "";
        if (flag == 1) {
            log.debug("更改订阅状态为启动：" + flowGuid);
            operateMsg = "启动";
            result = dxpsdk.subTableStart(userId, flowGuid);
            log.info("启动任务：" + result);
        } else {
            log.debug("更改订阅状态为停止：" + flowGuid);
            operateMsg = "停止";
            result = dxpsdk.subTableStop(userId, flowGuid);
            log.info("停止任务：" + result);
        }
        Map<String, Object> resultMap = JsonUtil.jsonToMap(result);
        Map<String, Object> map = new HashMap<>();
        if (Boolean.parseBoolean(resultMap.get("success").toString())) {
            map.put("success", 1);
            map.put("description", operateMsg + "成功");
        } else {
            map.put("success", 0);
            map.put("description", operateMsg + "失败！" + resultMap.get("msg").toString());
        }
        return JsonUtil.objectToJson(map);
    }

    @Override
    public String deleteSouceDBFlow(String restUrl, String userId, String flowGuid) {
        // Counts as deleted only when the outer success is true and data.msg equals 删除订阅资源成功; any
        // other inner message is returned with success 0.
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        Map<String, Object> resultMap = new HashMap<>();
        String result = dxpsdk.subTableDel(userId, flowGuid);
        JSONObject obj = JsonUtil.jsonToObject(result, JSONObject.class);
        if (obj.getBoolean("success")) {
            if ("删除订阅资源成功".equals(obj.getJSONObject("data").getString("msg"))) {
                resultMap.put("success", 1);
                resultMap.put("description", "删除成功");
            } else {
                resultMap.put("success", 0);
                resultMap.put("description", obj.getJSONObject("data").getString("msg"));
            }
        } else {
            resultMap.put("success", 0);
            resultMap.put("description", "删除失败：" + obj.getString("msg"));
        }
        return JsonUtil.objectToJson(resultMap);
    }

    @Override
    public String getSourceSubStatus(String restUrl, String userId, String flowGuid) {
        // Reads the subscription's name from its detail, then scans the user's table subscription
        // list for the first entry with that name. No match keeps 未知 while still reporting success
        // 1.
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        Map<String, Object> resultMap = new HashMap<>();
        String subDetail = dxpsdk.getSubTableDetail(flowGuid);
        JSONObject subObj = JsonUtil.jsonToObject(subDetail, JSONObject.class);
        String status = "未知";
        if (subObj.getBoolean("success")) {
            String subName = subObj.getJSONObject("data").getString("subName");
            String subTableList = dxpsdk.getSubTableList(userId, "1", subName, "");
            JSONObject subTableListObj = JsonUtil.jsonToObject(subTableList, JSONObject.class);
            JSONArray subTableArray = subTableListObj.getJSONObject("data").getJSONArray("datasList");
            if (subTableListObj.getBoolean("success")) {
                if (subTableArray.size() > 0) {
                    for (int i = 0; i < subTableArray.size(); i++) {
                        if (subName.equals(subTableArray.getJSONObject(i).getString("name"))) {
                            status = subTableArray.getJSONObject(i).getString("status");
                            break;
                        }
                    }
                }
                resultMap.put("success", 1);
                resultMap.put("status", status);
                resultMap.put("description", "获取订阅状态成功！");
            } else {
                resultMap.put("success", 0);
                resultMap.put("description", "订阅 查询subId异常:" + subTableListObj.getString("msg"));
            }
        } else {
            resultMap.put("success", 0);
            resultMap.put("description", "根据传入flowGuid查询对应订阅详情异常：" + subObj.getString("msg"));
        }
        return JsonUtil.objectToJson(resultMap);
    }

    @Override
    public String getSourceFolderSubStatus(String restUrl, String userId, String flowGuid) {
        // Like getSourceSubStatus but for folder subscriptions: the name comes from
        // data.subDetail, and the list entry is matched by subId equal to flowGuid rather than by
        // name.
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        Map<String, Object> resultMap = new HashMap<>();
        String subDetail = dxpsdk.getSubscribeFolderDetail(flowGuid);
        JSONObject subObj = JsonUtil.jsonToObject(subDetail, JSONObject.class);
        String status = "未知";
        if (subObj.getBoolean("success")) {
            String subName = subObj.getJSONObject("data").getJSONObject("subDetail").getString("subName");
            String subList = dxpsdk.getSubFolderMyList(userId, "0", "10", subName, "");
            JSONObject subListObj = JsonUtil.jsonToObject(subList, JSONObject.class);
            JSONArray subListArray = subListObj.getJSONObject("data").getJSONArray("datasList");
            if (subListObj.getBoolean("success")) {
                if (!subListArray.isEmpty()) {
                    for (int i = 0; i < subListArray.size(); i++) {
                        if (flowGuid.equals(subListArray.getJSONObject(i).getString("subId"))) {
                            status = subListArray.getJSONObject(i).getString("status");
                            break;
                        }

                    }
                }
                resultMap.put("success", 1);
                resultMap.put("status", status);
                resultMap.put("description", "获取订阅状态成功！");
            } else {
                resultMap.put("success", 0);
                resultMap.put("description", "文件夹资源订阅 查询subId异常:" + subListObj.getString("msg"));
            }
        } else {
            resultMap.put("success", 0);
            resultMap.put("description", "根据传入flowGuid查询对应订阅详情异常：" + subObj.getString("msg"));
        }
        return JsonUtil.objectToJson(resultMap);
    }

    @Override
    public String syncDataSource(String restUrl, String oldDsName, DataSource dataSourceInfo) {
        // Finds the data source under oldDsName. An exact match is modified in place with the new
        // name and settings on its current node; no match or an empty list creates a new one. Both
        // paths refresh the schema on success and return the id as dsid.
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        Map<String, Object> resultMap = new HashMap<>();
        // 判断是否存在源数据源
        String sourceDatasourceStr = dxpsdk.getDataSourceList("", oldDsName, "", 1);
        // A list reply without dataSourceList returns failure with the raw reply appended to the
        // description.
        if (sourceDatasourceStr.contains("dataSourceList")) {
            sourceDatasourceStr = sourceDatasourceStr.substring(sourceDatasourceStr.indexOf("dataSourceList\":") + 16,
                    sourceDatasourceStr.indexOf("]") + 1);
        } else {
            resultMap.put("success", 0);
            resultMap.put("description", "查询数据源失败！" + sourceDatasourceStr);
            return JsonUtil.objectToJson(resultMap);
        }
        List<DxpDataSouce> sourceDataSourceList = JsonUtil.jsonToList(sourceDatasourceStr, DxpDataSouce.class);
        DxpDataSouce sourceDataSource = null;
        if (sourceDataSourceList != null && !sourceDataSourceList.isEmpty()) {
            for (DxpDataSouce dxpDataSouce : sourceDataSourceList) {
                if (oldDsName.equals(dxpDataSouce.getName())) {
                    sourceDataSource = dxpDataSouce;
                    break;
                }
            }
            // Only the first of createDataSource's four type renames is applied here, and the
            // validation SQL is chosen from the type name as given rather than the renamed one.
            String dataType = dataSourceInfo.getDbtype();
            if ("mysql".equals(dataSourceInfo.getDbtype())) {
                dataType = "mysql5";
            }
            // 不存在则新增，存在则修改
            if (sourceDataSource == null) {
                try {
                    sourceDataSource = createDxpDataSource(dxpsdk, dataSourceInfo);
                    dxpsdk.updateSchema(sourceDataSource.getId());
                    resultMap.put("success", 1);
                    resultMap.put("dsid", sourceDataSource.getId());
                    resultMap.put("description", "数据源新增成功！");
                } catch (Exception e) {
                    resultMap.put("success", 0);
                    resultMap.put("description", "新增数据源失败！" + e.getMessage());
                }
            } else {
                // The logic node is kept from the existing record; the name, type, URL,
                // credentials and schema come from dataSourceInfo.
                String result = dxpsdk.modifyDataSource(sourceDataSource.getId(), dataSourceInfo.getName(), sourceDataSource.getLogicNodeId(), dataType, dataSourceInfo.getUrl(),
                        dataSourceInfo.getUsername(), dataSourceInfo.getPassword(), dxpsdk.getValidConnSql(dataSourceInfo.getDbtype()),
                        dxpsdk.getSchema(dataSourceInfo), 5, 25, "");
                Map<String, Object> resultMap1 = JsonUtil.jsonToMap(result);
                // On a successful modify the schema is refreshed for the same id before success
                // and dsid are reported.
                if (Boolean.parseBoolean(resultMap1.get("success").toString())) {
                    dxpsdk.updateSchema(sourceDataSource.getId());
                    resultMap.put("success", 1);
                    resultMap.put("dsid", sourceDataSource.getId());
                    resultMap.put("description", "数据源修改成功！");
                } else {
                    resultMap.put("success", 0);
                    resultMap.put("description", resultMap1.get("msg").toString());
                }
            }
        } else {
            // A list with no entries is treated like no match, and a new data source is created
            // from dataSourceInfo.
            try {
                sourceDataSource = createDxpDataSource(dxpsdk, dataSourceInfo);
                dxpsdk.updateSchema(sourceDataSource.getId());
                resultMap.put("success", 1);
                resultMap.put("dsid", sourceDataSource.getId());
                resultMap.put("description", "数据源新增成功！");
            } catch (Exception e) {
                resultMap.put("success", 0);
                resultMap.put("description", "新增数据源失败！" + e.getMessage());
            }
        }

        return JsonUtil.objectToJson(resultMap);
    }

    @Override
    public String delDataSource(String restUrl, String dsId) {
        // Replies use the key msg for the text, not description as most other methods here do.
        TongDxpUtil util = new TongDxpUtil(restUrl);
        Map<String, Object> map = new HashMap<>();
        String result = util.delDataSource(dsId);
        JSONObject obj = JsonUtil.jsonToObject(result, JSONObject.class);
        if (obj.getBoolean("success")) {
            map.put("success", 1);
            map.put("msg", "删除数据源成功！");
        } else {
            map.put("success", 0);
            map.put("msg", "删除数据源失败！" + obj.getString("msg"));
        }
        return JsonUtil.objectToJson(map);
    }

    @Override
    public String delDataSource(String restUrl, String dsId, String dsName) {
        // A non-blank id is deleted directly. Otherwise the name is looked up; a match is deleted
        // by id, no match is reported as a successful deletion, and a list reply without
        // dataSourceList is returned as received.
        if (StringAsUtil.isNotBlank(dsId)) { return delDataSource(restUrl, dsId); }
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        // 判断是否存在源数据源
        String sourceDatasourceStr = dxpsdk.getDataSourceList("", dsName, "", 1);
        if (sourceDatasourceStr.contains("dataSourceList")) {
            sourceDatasourceStr = sourceDatasourceStr.substring(sourceDatasourceStr.indexOf("dataSourceList\":") + 16,
                    sourceDatasourceStr.indexOf("]") + 1);
        } else {
            return sourceDatasourceStr;
        }
        List<DxpDataSouce> sourceDataSourceList = JsonUtil.jsonToList(sourceDatasourceStr, DxpDataSouce.class);
        DxpDataSouce sourceDataSource = null;
        if (sourceDataSourceList != null && !sourceDataSourceList.isEmpty()) {
            for (DxpDataSouce dxpDataSouce : sourceDataSourceList) {
                if (dsName.equals(dxpDataSouce.getName())) {
                    sourceDataSource = dxpDataSouce;
                    break;
                }
            }
            // 若存在，则删除
            if (sourceDataSource != null) {
                return delDataSource(restUrl, sourceDataSource.getId());
            }
        }
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", 1);
        resultMap.put("msg", "删除数据源成功！");
        return JsonUtil.objectToJson(resultMap);

    }

    @Override
    public String getDxpFlowList(String restUrl, int first, int pageSize, String flowType, int publishstatus) {
        return "不支持";
    }

    @Override
    public int getDxpFlowCount(String restUrl, String flowType, int publishstatus) {
        return 0;
    }

    @Override
    public String queryTransCount(String restUrl) {
        return "不支持";
    }

    @Override
    public String createIntegraFlow(String restUrl, String nodeGuid, DataBase sourceDataBase, DataBase targetDataBase,
            String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName, int pubMode, Boolean isTruncate,
            List<TableField> sourceFieldList, List<ColumnLink> columnLinks, List<Term> conditionList, int schedulerType,
            int intervalSeconds, int intervalMinutes, int hour, int minutes, int weekDay, int dayOfMonth,
            String groupGuid, int insertCommitSize, int outputCommitSize) {
        // Delegates to the twenty-argument createIntegraFlow, passing flowGuid as the subscription
        // id and flowName as the plan name; groupGuid and the two commit sizes have no counterpart
        // there.
        return createIntegraFlow(restUrl, nodeGuid, sourceDataBase, targetDataBase, sourceOuGuid, targetOuGuid,
                flowGuid, flowName, pubMode, isTruncate, sourceFieldList, columnLinks, conditionList, schedulerType,
                intervalSeconds, intervalMinutes, hour, minutes, weekDay, dayOfMonth);
    }

    @Override
    public String getDxpFlowGroupList(String restUrl) {
        return "不支持";
    }

    @Override
    public String updateFlow(String restUrl, String flowGuid, String flowName, Boolean startImmediate,
            Frequency frequency, String livyPath, int xms, int xmx) {
        return "不支持";
    }

    @Override
    public String delDbJobForTong(String restUrl, String id) {
        // Stops and deletes a code 1 flow; unlike deleteJob it does not look up or remove a
        // publication.
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        log.debug("删除流程：" + id);
        dxpsdk.stopPubSubCommon(id, 1);
        String result = dxpsdk.delPubSubCommon(id, 1);
        Map<String, Object> resultMap = JsonUtil.jsonToMap(result);
        if (Boolean.parseBoolean(resultMap.get("success").toString())) {
            resultMap.put("success", 1);
            resultMap.put("description", resultMap.get("msg"));
            return JsonUtil.objectToJson(resultMap);
        } else {
            resultMap.put("success", 0);
            resultMap.put("description", resultMap.get("msg"));
            return JsonUtil.objectToJson(resultMap);
        }
    }

    @Override
    public String changeDbJobStatus(String restUrl, String flowGuid, int flag) {
        // Delegates with type 1, so flag 1 starts the flow and any other value stops it.
        return changeStatus(restUrl, flowGuid, 1, flag);
    }

    @Override
    public String getDbJobStatus(String restUrl, String flowGuid) {
        // Same as getJobStatus, but looks the id up with list type 1 and arguments 1,1,0.
        TongDxpUtil dxpsdk = new TongDxpUtil(restUrl);
        String pubSub = dxpsdk.getPubSubCommonList(1, 1, 0, "", "", "", null, "", "", flowGuid);
        pubSub = pubSub.substring(pubSub.indexOf("list\":") + 6, pubSub.indexOf("]") + 1);
        List<JSONObject> pubList = JsonUtil.jsonToList(pubSub, JSONObject.class);
        String result = "";
        Map<String, Object> map = new HashMap<>();
        if (pubList.size() == 0) {
            map.put("status", "未知");
            map.put("message", "未找到对应订阅记录！");
        } else {
            String status = pubList.get(0).getString("status");
            if ("1".equals(status)) {
                map.put("status", "启动");
            } else {
                map.put("status", "停止");
            }
        }
        result = JsonUtil.objectToJson(map);
        return result;
    }

    @Override
    public String createIntegraFlowWithWaterMark(String restUrl, String nodeGuid, DataBase sourceDataBase,
            DataBase targetDataBase, String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName,
            int pubMode, Boolean isTruncate, List<TableField> sourceFieldList, List<ColumnLink> columnLinks,
            List<Term> conditionList, int schedulerType, int intervalSeconds, int intervalMinutes, int hour,
            int minutes, int weekDay, int dayOfMonth, String groupGuid, int insertCommitSize, int outputCommitSize,
            String catalog) {
        return "不支持";
    }

    @Override
    public String queryHistoryDataCountList(String restUrl, String subscribetype) {
        return "不支持";
    }

    @Override
    public String queryTodayDataCountList(String restUrl, String subscribetype) {
        return "不支持";
    }

    @Override
    public String querySuccessAndFailCount(String restUrl, String subscribetype) {
        return "不支持";
    }

    @Override
    public String queryTransCount(String restUrl, String sourceouguid, String subscribetype) {
        return "不支持";
    }

    @Override
    public String getTodayDataExchangeAmount(String restUrl, String subscribetype) {
        return "不支持";
    }

    @Override
    public String getCountAndTimes(String restUrl, String queryType, String flowguid, String sourceouguid,
            String targetouguid) {
        return "不支持";
    }

    @Override
    public String getTransInfoByOuGuid(String restUrl, String ouguid) {
        return "不支持";
    }

    @Override
    public String createDatabaseMonitorFlow(String restUrl, String nodeGuid, DataBase sourceDataBase,
            String sourceOuGuid, String flowGuid, String flowName, String groupGuid, String dsguid,
            String esRestIpConfig, String username, String password, List<TableCountMap> tableCountList) {
        return "不支持";
    }

    @Override
    public String updateDatabaseMonitorHistory(String restUrl, String dsguid, String esRestIpConfig, String username,
            String password, List<TableCountMap> tableCountList) {
        return "不支持";
    }

    @Override
    public String getDatabaseMonitorTableList(String restUrl, String flowGuid) {
        return "不支持";
    }

    @Override
    public String getDxpFlowList(String restUrl, int first, int pageSize, String flowType, int publishstatus,
            String jobStatus, String logstatus, String governanceType) {
        return "不支持";
    }

    @Override
    public int getDxpFlowCount(String restUrl, String flowType, int publishstatus, String jobStatus, String logstatus,
            String governanceType) {
        return 0;
    }

    @Override
    public String createIntegraFlow(String restUrl, String nodeGuid, DataBase sourceDataBase, DataBase targetDataBase,
            String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName, int pubMode, Boolean isTruncate,
            int fullTransMode, List<TableField> sourceFieldList, List<ColumnLink> columnLinks, List<Term> conditionList,
            int schedulerType, int intervalSeconds, int intervalMinutes, int hour, int minutes, int weekDay,
            int dayOfMonth, String groupGuid, int insertCommitSize, int outputCommitSize) {
        return "不支持";
    }

    @Override
    public String queryTransCount(String restUrl, String sourceOuguid, Date startTime, Date endTime) {
        return "不支持";
    }

    @Override
    public String queryTransCount(String restUrl, String sourceOuguid, String subscribetype, Date startTime,
            Date endTime) {
        return "不支持";
    }

    @Override
    public String getTotalCountByFlowguid(String restUrl, String flowGuid) {
        return "不支持";
    }

    @Override
    public String queryWeeklyDataCountList(String restUrl, String subscribetype, String nodeguid) {
        return "不支持";
    }

    @Override
    public String queryTransCount(String restUrl, String sourceOuguid, String subscribetype, Date startTime,
            Date endTime, String nodeguid) {
        return "不支持";
    }

    @Override
    public String createIntegraFlowWithWaterMark(String restUrl, String nodeGuid, DataBase sourceDataBase,
            DataBase targetDataBase, String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName,
            int pubMode, Boolean isTruncate, List<TableField> sourceFieldList, List<ColumnLink> columnLinks,
            List<Term> conditionList, int schedulerType, int intervalSeconds, int intervalMinutes, int hour,
            int minutes, int weekDay, int dayOfMonth, String groupGuid, int insertCommitSize, int outputCommitSize,
            String catalog, String watermarkRestUrl, String userName, String userPwd) {
        // From here on, unsupported operations return null instead of the "不支持" text.
        return null;
    }

    @Override
    public String createIntegraFlowWithPseudoColumn(String restUrl, String nodeGuid, DataBase sourceDataBase,
            DataBase targetDataBase, String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName,
            int pubMode, Boolean isTruncate, List<TableField> sourceFieldList, List<ColumnLink> columnLinks,
            List<Term> conditionList, int schedulerType, int intervalSeconds, int intervalMinutes, int hour,
            int minutes, int weekDay, int dayOfMonth, String groupGuid, int insertCommitSize, int outputCommitSize,
            String catalog, String watermarkRestUrl, String userName, String userPwd, String pseudoColumnName,
            String tacticsId) {
        return null;
    }

    @Override
    public String createDataxFlow(String restUrl, String flowGuid, String flowName, String dataxJson, String nodeGuid,
            int xms, int xmx) {
        return null;
    }

    @Override
    public String createJob(String restUrl, String modelName, String modelGuid, String hiveName, String hiveJdbc,
            String prestoName, String prestoJdbc, String nodeGuid, String prestoDbname, String userguid, String ouguid,
            String baseouguid) {
        return null;
    }

    @Override
    public String createJob(String restUrl, String modelName, String modelGuid, String hiveName, String hiveJdbc,
            String hiveUserName, String hivePasswd, String hiveSchemaName, String prestoName, String prestoJdbc,
            String nodeGuid, String prestoDbname, ModelFlowType type, String userguid, String ouguid, String baseouguid) {
        return null;
    }

    @Override
    public String createJob(String restUrl, String modelName, String modelGuid, String hiveName, String hiveJdbc,
            String hiveUserName, String hivePasswd, String hiveSchemaName, String prestoName, String prestoJdbc,
            String prestoDsType, String prestoschema, String prestousername, String prestopassword, String nodeGuid,
            String prestoDbname, ModelFlowType type, String userguid, String ouguid, String baseouguid) {
        return null;
    }

    @Override
    public String createJob(String restUrl, String modelName, String modelGuid, String dsName, String dsJdbcUrl,
            String schema, String username, String password, String nodeGuid, String dbname, ModelFlowType type,
            String userguid, String ouguid, String baseouguid) {
        return null;
    }

    @Override
    public String changeModelStatus(String restUrl, String modelGuid, String operator) {
        return null;
    }

    @Override
    public String getFlowInfoByModelGuid(String restUrl, String modelGuid) {
        return null;
    }

    @Override
    public String getModelRunningStatus(String restUrl, String flowGuid, int first, int pageSize) {
        return null;
    }

    @Override
    public String getFlowSqlByModelGuid(String restUrl, String modelGuid) {
        return null;
    }

    @Override
    public String deleteModel(String restUrl, String modelGuid) {
        return null;
    }

    @Override
    public String getModelGuid(String restUrl, String type) {
        return null;
    }

    @Override
    public String createIntegraFlowWithDatats(String restUrl, String nodeGuid, DataBase sourceDataBase,
            DataBase targetDataBase, String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName,
            int pubMode, Boolean isTruncate, int fullTransMode, List<TableField> sourceFieldList,
            List<ColumnLink> columnLinks, List<Term> conditionList, int schedulerType, int intervalSeconds,
            int intervalMinutes, int hour, int minutes, int weekDay, int dayOfMonth, String groupGuid,
            int insertCommitSize, int outputCommitSize, String url, String flowNum, String stepNum,
            String chineseFromTable, String chineseTargetTable, String ouName, String ouGuid, String operateDescribe,
            String custom) {
        return null;
    }

    @Override
    public String createFlinkSqlTask(String restUrl, String taskGuid, String taskName, String nodeGuid,
            String sqlContent, List<DxpSdkTaskSource> taskSourceList, List<DxpSdkTaskSink> taskSinkList,
            List<DxpSdkTaskDimensionTable> taskDimensionTableList, List<String> functionGuidList) {
        return null;
    }
}
